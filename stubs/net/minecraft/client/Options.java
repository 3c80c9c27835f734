// Stand-in for net.minecraft.client.Options (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.sounds.SoundSource;

import org.lwjgl.glfw.GLFW;

/** Default client options and key mappings. */
public class Options {
    public final KeyMapping keyUp = key("key.forward", GLFW.GLFW_KEY_W, "key.categories.movement");
    public final KeyMapping keyLeft = key("key.left", GLFW.GLFW_KEY_A, "key.categories.movement");
    public final KeyMapping keyDown = key("key.back", GLFW.GLFW_KEY_S, "key.categories.movement");
    public final KeyMapping keyRight = key("key.right", GLFW.GLFW_KEY_D, "key.categories.movement");
    public final KeyMapping keyJump = key("key.jump", GLFW.GLFW_KEY_SPACE, "key.categories.movement");
    public final KeyMapping keyShift = key("key.sneak", GLFW.GLFW_KEY_LEFT_SHIFT, "key.categories.movement");
    public final KeyMapping keySprint = key("key.sprint", GLFW.GLFW_KEY_LEFT_CONTROL, "key.categories.movement");
    public final KeyMapping keyInventory = key("key.inventory", GLFW.GLFW_KEY_E, "key.categories.inventory");
    /**
     * keyUse is a mouse binding, and unlike the game's own keyMappings array, the array below
     * leaves it out.
     */
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_RIGHT, "key.categories.gameplay");
    public final KeyMapping[] keyMappings = {keyUp, keyLeft, keyDown, keyRight, keyJump, keyShift, keySprint, keyInventory};
    public boolean hideGui;
    public boolean smoothCamera;
    private final OptionInstance<Double> sensitivity = new OptionInstance<>(0.5D);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);
    private final OptionInstance<Boolean> invertYMouse = new OptionInstance<>(false);
    private CameraType cameraType = CameraType.FIRST_PERSON;

    private static KeyMapping key(String name, int keyCode, String category) {
        return new KeyMapping(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public OptionInstance<Double> sensitivity() {
        return sensitivity;
    }

    public OptionInstance<Integer> renderDistance() {
        return renderDistance;
    }

    public OptionInstance<Boolean> invertYMouse() {
        return invertYMouse;
    }

    /**
     * This stub always returns the player's render distance; the game also caps it at the server's
     * view distance once the server sends one.
     */
    public int getEffectiveRenderDistance() {
        return renderDistance.get();
    }

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType type) {
        cameraType = type;
    }

    /**
     * This stub returns 1.0 for every source and ignores the argument; the game returns that
     * source's volume option.
     */
    public float getSoundSourceVolume(SoundSource source) {
        return 1.0F;
    }
}
