/*
 * Keeps the client's remote view of one tracked weapon: server payloads start the view and drive
 * it, and each frame the weapon is drawn from the last samples. accept builds a client-only copy
 * of the weapon's entity type and feeds each sample into a shared WeaponViewMotion keyed to a
 * local tick clock. RenderFrameEvent.Pre samples that motion once per frame, poses the copy and
 * draws its exhaust. The AFTER_ENTITIES render stage then draws the copy from the same cached
 * frame. yaw and pitch orbit a camera around the weapon. The view clears on a level change, on
 * player death or absence, or after more than 20 ticks without an accepted sample.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.content.controller.AirToAirMissileFlight;
import com.ralnevan.stabilizedturret.content.controller.LandAttackMissileFlight;
import com.ralnevan.stabilizedturret.content.controller.MianbaoRackScale;
import com.ralnevan.stabilizedturret.network.WeaponViewPayload;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = "create_fire_control", value = Dist.CLIENT)
public final class ClientWeaponViewState {
    /**
     * Client-only copy of the watched weapon, created from the payload's entity type and never
     * added to the level here; null while no view is active, and discarded by clear.
     */
    private static Entity visual;
    /**
     * Level the copy was built for; isActive compares it with the current client level, so a world
     * or dimension switch turns the view off even before tick clears it.
     */
    private static ClientLevel level;
    private static final WeaponViewMotion MOTION = new WeaponViewMotion();
    private static Vec3 framePosition = Vec3.ZERO;
    private static Vec3 frameVelocity = Vec3.ZERO;
    /**
     * Set by prepareFrame and reset only by clear, so once a frame is prepared, weaponPosition
     * returns the cached sample and does not resample; prepareExhaust refreshes it at the start of
     * every frame.
     */
    private static boolean frameReady;
    private static ClientLevel clockLevel;
    /**
     * Local tick counter that is reset to zero whenever the client level instance changes; it is
     * the time base for MOTION and for the staleness timeout.
     */
    private static long clientTick;
    /**
     * clientTick at the last sample MOTION accepted; for example, clientTick 125 against
     * receivedTick 104 gives 21, which exceeds 20 and clears the view.
     */
    private static long receivedTick;
    private static float yaw;
    private static float pitch;

    /**
     * Payloads for another dimension are ignored, a null id ends the view, and a sample with a
     * non-finite position or velocity is dropped without ending it.
     */
    public static void accept(WeaponViewPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !mc.level.dimension().location().equals(payload.dimension())) return;
        ensureClockLevel();
        if (payload.id() == null) { clear(); return; }
        if (!finite(payload.position()) || !finite(payload.velocity())) return;
        // The copy is rebuilt when there is none, when the level changed, or when the payload
        // tracks a different UUID.
        if (visual == null || level != mc.level || !visual.getUUID().equals(payload.id())) {
            clear();
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(payload.entityType()).orElse(null);
            visual = type == null ? null : type.create(mc.level);
            if (visual == null) return;
            level = mc.level;
            visual.setId(-4_000_000);
            // The copy takes the tracked weapon's UUID, which observes, suppressDuplicate and the
            // age setters match on.
            visual.setUUID(payload.id());
            WeaponViewExhaust.beginObservation(payload.id());
            MathematicalMissileVisuals.beginObservation(payload.id());
            visual.noPhysics = true;
            visual.setNoGravity(true);
            visual.setSilent(true);
            // Starts the copy's flight age from the mathematical model or, failing that, from the
            // long-range remote visual, but only when AirToAirMissileFlight manages that source.
            Entity source = MathematicalMissileVisuals.find(payload.id());
            if (source == null) source = MissileLongRangeEffects.getRemoteVisual(payload.id());
            if (source != null && AirToAirMissileFlight.managed(source))
                AirToAirMissileFlight.acceptAge(visual, AirToAirMissileFlight.poweredAge(source));
            visual.getPersistentData().putBoolean("CreateFireControlRemoteVisual", true);
            // The camera starts behind the direction of travel, for example velocity (0,0,1) gives
            // yaw 0. Below a speed of about 1e-4 it keeps the player's camera yaw, and pitch 15
            // places it above the weapon.
            yaw = payload.velocity().lengthSqr() > 1.0e-8
                    ? (float) Math.toDegrees(Math.atan2(-payload.velocity().x, payload.velocity().z))
                    : mc.gameRenderer.getMainCamera().getYRot();
            pitch = 15f;
        }
        MianbaoRackScale.apply(visual, payload.scale());
        // receivedTick moves only when MOTION accepts the sample, so rejected samples do not keep
        // a stale view alive; the sample is stamped with tick plus partial tick.
        if (MOTION.accept(payload.serverTick(), payload.position(), payload.velocity(),
                clientTime(mc.getTimer().getGameTimeDeltaPartialTick(true)))) receivedTick = clientTick;
    }

    public static boolean isActive() {
        return visual != null && level == Minecraft.getInstance().level;
    }

    public static void acceptAirAge(UUID id, int age) {
        if (visual != null && visual.getUUID().equals(id)) AirToAirMissileFlight.acceptAge(visual, age);
    }

    public static void acceptLandAge(UUID id, int age) {
        if (visual != null && visual.getUUID().equals(id)) LandAttackMissileFlight.acceptAge(visual, age);
    }

    public static float yaw() {
        return yaw;
    }

    public static float pitch() {
        return pitch;
    }

    static Vec3 weaponVelocity() {
        return frameReady ? frameVelocity : MOTION.velocity();
    }

    public static Vec3 weaponPosition(float partialTick) {
        if (!frameReady) prepareFrame(partialTick);
        return framePosition;
    }

    private static void ensureClockLevel() {
        ClientLevel current = Minecraft.getInstance().level;
        if (clockLevel != current) { clockLevel = current; clientTick = 0L; }
    }

    /**
     * Clamps the partial tick so time stays within the current tick; for example, tick 40 with
     * partial 0.25 gives 40.25.
     */
    private static double clientTime(float partial) {
        return clientTick + Math.clamp(partial, 0f, 1f);
    }

    static long animationTick() { ensureClockLevel(); return clientTick; }

    @SubscribeEvent
    public static void clock(ClientTickEvent.Pre event) {
        ensureClockLevel();
        if (clockLevel != null && !Minecraft.getInstance().isPaused()) clientTick++;
    }

    private static void prepareFrame(float partial) {
        framePosition = MOTION.sample(clientTime(partial));
        frameVelocity = MOTION.velocity();
        frameReady = true;
    }

    public static Vec3 cameraPosition(float partialTick) {
        // Distance is 1.5 × max(7, 3·width + height); for example, a 0.5 × 2 box gives max(7, 3.5)
        // = 7, so the camera sits 10.5 blocks back along the view direction.
        double distance = 1.5D * Math.max(7.0D, visual.getBbWidth() * 3.0D + visual.getBbHeight());
        return weaponPosition(partialTick).subtract(Vec3.directionFromRotation(pitch, yaw).scale(distance));
    }

    /**
     * Mouse deltas move the view by 0.15 degrees per unit; pitch stops short of ±90 so the view
     * direction never points straight up or down. The method returns false when no view is active.
     */
    public static boolean turn(double yawInput, double pitchInput) {
        if (!isActive()) return false;
        yaw = Mth.wrapDegrees(yaw + (float) yawInput * .15f);
        pitch = Mth.clamp(pitch + (float) pitchInput * .15f, -89.9f, 89.9f);
        return true;
    }

    /**
     * True for any other entity that carries the watched UUID, such as the level's own instance,
     * while the view draws its copy.
     */
    public static boolean suppressDuplicate(Entity entity) {
        return isActive() && entity != visual && visual.getUUID().equals(entity.getUUID());
    }

    public static boolean observes(UUID id) {
        return isActive() && visual.getUUID().equals(id);
    }

    static boolean isObservedModel(Entity model) {
        return visual == model && isActive();
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        WeaponViewExhaust.tick();
        // Clears the view on a level change, when the player is missing or dead, or after more
        // than 20 ticks without an accepted sample.
        if (visual != null && (mc.level != level || mc.player == null
                || !mc.player.isAlive() || clientTick - receivedTick > 20L)) clear();
        WeaponViewSound.tick(visual);
    }

    @SubscribeEvent
    public static void prepareExhaust(RenderFrameEvent.Pre event) {
        if (!isActive()) return; net.minecraft.client.Minecraft mc=net.minecraft.client.Minecraft.getInstance();
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(true);
        prepareFrame(partial);
        prepareModel(weaponPosition(partial));
        WeaponViewExhaust.renderFrame(visual, weaponPosition(partial), frameVelocity);
    }

    private static void prepareModel(Vec3 world) {
        Vec3 velocity = weaponVelocity();
        visual.setPos(world);
        visual.setDeltaMovement(velocity);
        // Takes rotation from the mathematical model when one exists, or otherwise from the
        // velocity direction. Previous rotations are set equal to current ones so the renderer
        // interpolates nothing.
        Entity mathematicalModel = MathematicalMissileVisuals.find(visual.getUUID());
        if (mathematicalModel != null) {
            visual.setYRot(mathematicalModel.getYRot()); visual.setXRot(mathematicalModel.getXRot());
            visual.yRotO = mathematicalModel.yRotO; visual.xRotO = mathematicalModel.xRotO;
        } else {
            visual.setYRot((float)Math.toDegrees(Math.atan2(velocity.x, velocity.z)));
            visual.setXRot((float)Math.toDegrees(Math.atan2(velocity.y, velocity.horizontalDistance()))); visual.yRotO=visual.getYRot(); visual.xRotO=visual.getXRot();
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Exhaust particles draw after the level, and the copy draws after entities.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            WeaponViewExhaust.renderParticles(event); return;
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || !isActive()) return;
        Minecraft mc = Minecraft.getInstance();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(true);
        Vec3 world = weaponPosition(partial);
        prepareModel(world);
        Vec3 relative = world.subtract(event.getCamera().getPosition());
        // The frame's model-view matrix is pushed for the draw, and the finally block pops it even
        // if rendering throws.
        RenderSystem.getModelViewStack().pushMatrix().set(event.getModelViewMatrix());
        RenderSystem.applyModelViewMatrix();
        try {
            PoseStack pose = new PoseStack();
            MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
            // Draws at the camera-relative offset with full-bright light, so the copy is lit the
            // same way everywhere.
            mc.getEntityRenderDispatcher().render(visual, relative.x, relative.y, relative.z,
                    visual.getYRot(), partial, pose, buffers, LightTexture.FULL_BRIGHT);
            buffers.endBatch();
        } finally {
            RenderSystem.getModelViewStack().popMatrix(); RenderSystem.applyModelViewMatrix();
        }
    }

    private static boolean finite(Vec3 value) {
        return Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z);
    }

    public static void clear() {
        // Sound and exhaust end first; the copy is then discarded and the frame cache and motion
        // samples are reset.
        WeaponViewSound.clear(); WeaponViewExhaust.endObservation();
        if (visual != null) visual.discard();
        visual = null;
        level = null;
        frameReady = false;
        MOTION.clear();
    }

    public static float requiredTrailFarDistance() {
        // Returns the larger of the two exhaust systems' required far distances.
        return Math.max(WeaponViewExhaust.requiredFarDistance(), MianbaoMissileExhaust.requiredFarDistance());
    }

    private ClientWeaponViewState() {
    }
}
