/*
 * Runs a free-flying editor view through a marker entity that exists only in the client level.
 * start places it one block above the player's eye and saves the view rotation so resetView can
 * return to it. active requires the same level object, so a level change deactivates the camera
 * without stop. Mouse look, pan and dolly move it directly. tick turns held movement keys into a
 * smoothed velocity.
 */
package com.ralnevan.stabilizedturret.copypoly.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.ClientHooks;
import net.neoforged.neoforge.client.event.CalculatePlayerTurnEvent;

import org.lwjgl.glfw.GLFW;

/** Free-flying editor camera backed by a local, client-only entity. */
final class WorldEditorCamera {
    private final Set<KeyMapping> held = new HashSet<>();
    private CameraEntity camera;
    private ClientLevel level;
    private Vec3 initialPosition;
    private float initialYaw, initialPitch;
    private double speed = 0.40;
    private Vec3 velocity = Vec3.ZERO;

    void start() {
        Minecraft mc = Minecraft.getInstance();
        // Does nothing if a camera already exists or there is no level or player.
        if (camera != null || mc.level == null || mc.player == null) return;
        level = mc.level;
        Camera view = mc.gameRenderer.getMainCamera();
        Entity gameplayCamera = mc.getCameraEntity();
        float eyeHeight = gameplayCamera == null ? mc.player.getEyeHeight() : gameplayCamera.getEyeHeight();
        camera = new CameraEntity(level, eyeHeight);
        // The entity position is its feet, so subtracting the eye height places the camera's eye
        // one block above the player's eye.
        initialPosition = mc.player.getEyePosition().add(0, 1, 0).subtract(0, eyeHeight, 0);
        initialYaw = view.getYRot();
        initialPitch = view.getXRot();
        resetView();
        // Clear the player's movement input so no stale movement, jump or sneak state keeps acting.
        suppressPlayerInput(mc.player.input);
    }

    /**
     * Compares level identity, so the entity is reported only while the level it was created in is
     * current.
     */
    boolean active() { Minecraft mc = Minecraft.getInstance(); return camera != null && mc.level == level; }
    Entity entity() { return active() ? camera : null; }

    void focus(Vec3 point) {
        if (!active()) return;
        camera.lookAt(EntityAnchorArgument.Anchor.EYES, point);
        // Syncs the old position and rotation so render interpolation does not blend from the
        // pre-focus view.
        camera.setOldPosAndRot();
    }

    void stop() { clear(); camera = null; level = null; }

    void resetView() {
        if (camera == null) return;
        clear();
        // Reset also clears held keys and velocity first, so the view starts still.
        camera.absMoveTo(initialPosition.x, initialPosition.y, initialPosition.z, initialYaw, initialPitch);
        camera.setOldPosAndRot();
    }

    /** Applies Minecraft's first-person mouse-look curve, speed setting, and inversion setting locally. */
    void look(double dx, double dy) {
        if (!active()) return;
        Minecraft mc = Minecraft.getInstance();
        Window window = mc.getWindow();
        double sensitivity = mouseSensitivity();
        // Rescales the GUI-space deltas using the screen and GUI-scaled sizes before applying the
        // sensitivity.
        double rawX = CameraMouseInput.rawDelta(dx, window.getScreenWidth(), window.getGuiScaledWidth());
        double rawY = CameraMouseInput.rawDelta(dy, window.getScreenHeight(), window.getGuiScaledHeight());
        camera.turn(rawX * sensitivity, rawY * sensitivity * (mc.options.invertYMouse().get() ? -1 : 1));
        // Copying the new rotation into the previous one makes the turn show at once, with no
        // partial-tick lag.
        camera.yRotO = camera.getYRot();
        camera.xRotO = camera.getXRot();
    }

    /** Translates along the camera's screen axes, independent of view rotation. */
    void pan(double dx, double dy) {
        if (!active()) return;
        Window window = Minecraft.getInstance().getWindow();
        dx = CameraMouseInput.rawDelta(dx, window.getScreenWidth(), window.getGuiScaledWidth());
        dy = CameraMouseInput.rawDelta(dy, window.getScreenHeight(), window.getGuiScaledHeight());
        Vec3 forward = Vec3.directionFromRotation(camera.getXRot(), camera.getYRot());
        // Right is horizontal, taken from yaw alone. Up is right × forward, so panning stays in
        // the view plane even when pitched. dy is negated because screen y grows downward.
        Vec3 right = Vec3.directionFromRotation(0f, camera.getYRot() + 90f);
        Vec3 up = right.cross(forward).normalize();
        camera.setPos(camera.position().add(right.scale(dx * 0.025d * mouseSensitivity()))
                .add(up.scale(-dy * 0.025d * mouseSensitivity())));
        // Zeroing the velocity stops leftover keyboard drift from adding to the drag.
        velocity = Vec3.ZERO;
        camera.setOldPosAndRot();
    }

    /** Moves the camera along its current view direction. */
    void dolly(double amount) {
        if (!active()) return;
        // Moves 1.6 blocks per unit of amount along the full pitched view direction.
        camera.setPos(camera.position().add(Vec3.directionFromRotation(camera.getXRot(), camera.getYRot()).scale(amount * 1.6d)));
        velocity = Vec3.ZERO;
        camera.setOldPosAndRot();
    }

    private double mouseSensitivity() {
        Options options = Minecraft.getInstance().options;
        // Passes the options through the NeoForge turn hook, so its listeners can change the
        // sensitivity, then converts it to a multiplier.
        CalculatePlayerTurnEvent event = ClientHooks.getTurnPlayerValues(options.sensitivity().get(), options.smoothCamera);
        return CameraMouseInput.multiplier(event.getMouseSensitivity());
    }

    void tick(boolean enabled) {
        if (!active()) return;
        Minecraft mc = Minecraft.getInstance();
        // Stored before moving, so rendering interpolates from the previous tick's position.
        camera.setOldPosAndRot();
        // Without focus, release events can be missed, so held keys are dropped and movement
        // stops.
        if (!mc.isWindowActive()) { clear(); enabled = false; }
        if (!enabled) { velocity = Vec3.ZERO; return; }

        Options o = mc.options;
        double forward = (down(o.keyUp) ? 1 : 0) - (down(o.keyDown) ? 1 : 0);
        double side = (down(o.keyRight) ? 1 : 0) - (down(o.keyLeft) ? 1 : 0);
        double vertical = (down(o.keyJump) ? 1 : 0) - (down(o.keyShift) ? 1 : 0);
        Vec3 step = step(camera.getYRot(), camera.getXRot(), forward, side, vertical,
                speed * (down(o.keySprint) ? 3 : 1));
        // The factor 1 − e^−0.7 is about 0.50, so each tick closes about half the gap to the
        // target step. Walking targets 0.40 blocks per tick, and sprinting targets 1.2.
        velocity = velocity.lerp(step, 1 - Math.exp(-0.7000000000000001));
        camera.setPos(camera.position().add(velocity));
    }

    /**
     * Forward follows the pitched view, side is horizontal, and vertical is world Y. The sum is
     * normalized, so forward plus side moves at speed rather than speed·√2. Opposing or no keys
     * give a near-zero vector, which returns ZERO instead of normalizing it.
     */
    static Vec3 step(float yaw, float pitch, double forward, double side, double vertical, double speed) {
        Vec3 direction = Vec3.directionFromRotation(pitch, yaw).scale(forward)
                .add(Vec3.directionFromRotation(0f, yaw + 90f).scale(side))
                .add(0, vertical, 0);
        return direction.lengthSqr() < 1.0e-10 ? Vec3.ZERO : direction.normalize().scale(speed);
    }

    /** Put Minecraft's shared input intention back to a neutral state. */
    static void suppressPlayerInput(Input input) {
        input.shiftKeyDown = false;
        input.jumping = false;
        input.right = false;
        input.left = false;
        input.down = false;
        input.up = false;
        input.leftImpulse = 0f;
        input.forwardImpulse = 0f;

        // Also zeroes the player's movement fields and jump flag, so the player stands still while
        // the editor is in use.
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) {
            player.zza = 0f;
            player.xxa = 0f;
            player.setJumping(false);
        }
    }

    private KeyMapping[] bindings() {
        Options o = Minecraft.getInstance().options;
        return new KeyMapping[] { o.keyUp, o.keyDown, o.keyLeft, o.keyRight, o.keyJump, o.keyShift, o.keySprint };
    }

    /**
     * Records a press or release for every movement binding matching the key. Several bindings can
     * share a key. Returns whether any matched.
     */
    boolean key(int key, int scan, boolean down) {
        boolean handled = false;
        for (KeyMapping binding : bindings()) {
            if (!binding.matches(key, scan)) continue;
            if (down) held.add(binding); else held.remove(binding);
            handled = true;
        }
        return handled;
    }

    void clear() { held.clear(); velocity = Vec3.ZERO; }

    private boolean down(KeyMapping binding) {
        // Keys reported through key() count as held; otherwise poll the bound key or mouse button directly.
        if (held.contains(binding)) return true;
        InputConstants.Key input = binding.getKey();
        long window = Minecraft.getInstance().getWindow().getWindow();
        // Negative key values mean the binding is unbound, so they are not polled.
        if (input.getType() == InputConstants.Type.KEYSYM && input.getValue() >= 0) {
            return InputConstants.isKeyDown(window, input.getValue());
        }
        if (input.getType() == InputConstants.Type.MOUSE && input.getValue() >= 0) {
            return GLFW.glfwGetMouseButton(window, input.getValue()) == GLFW.GLFW_PRESS;
        }
        return false;
    }

    /** A tiny, silent, gravity-free camera anchor. */
    private static final class CameraEntity extends Marker {
        private final EntityDimensions dimensions;

        CameraEntity(ClientLevel level, float eyeHeight) {
            super(EntityType.MARKER, level);
            dimensions = EntityDimensions.fixed(0.01f, 0.01f).withEyeHeight(eyeHeight);
            // Recomputes the size from the fixed 0.01 box with the eye height passed in.
            refreshDimensions();
            setNoGravity(true);
            setSilent(true);
        }

        @Override
        public EntityDimensions getDimensions(Pose pose) {
            // Entity's constructor may call getDimensions before this subclass field exists.
            return dimensions == null ? super.getDimensions(pose) : dimensions;
        }
    }
}
