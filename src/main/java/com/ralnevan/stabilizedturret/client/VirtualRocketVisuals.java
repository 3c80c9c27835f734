/*
 * Keeps client-side proxy entities for rockets that the server reports in salvo payloads, works
 * out their flight each tick from the last reported state, and draws them with line trails or
 * hands their exhaust to the ribbon renderer. accept creates or refreshes one Visual per rocket id
 * and removes the ids the payload lists. tick advances each Visual, expires rockets whose total
 * age reaches 300 ticks, and drops fading trails after 40 ticks. render draws the proxies, then
 * the line trails, after the level stage. All three share ACTIVE, FADING and the tracked level,
 * and ensureLevel wipes them whenever the client level instance changes.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.config.MissileSettings;
import com.ralnevan.stabilizedturret.content.controller.MianbaoRocketFlight;
import com.ralnevan.stabilizedturret.content.controller.MianbaoRocketPodCompat;
import com.ralnevan.stabilizedturret.network.RocketSalvoPayload;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = "create_fire_control", value = Dist.CLIENT)
public final class VirtualRocketVisuals {
    /**
     * Most positions kept per line trail; updateTrail drops the oldest once the deque grows past
     * this, so a trail spans at most 64 ticks.
     */
    private static final int TRAIL_POINTS = 64;
    /**
     * Live rockets keyed by server UUID; accept stops adding new ids once 192 are held, while
     * existing ids still get updated.
     */
    private static final Map<UUID, Visual> ACTIVE = new HashMap<>();
    /**
     * Trails of removed rockets, oldest first, capped at 192 by evicting the head and pruned by
     * tick once 40 ticks old.
     */
    private static final ArrayDeque<FadingTrail> FADING = new ArrayDeque<>();
    /**
     * Compared by reference, so any new ClientLevel instance, including null, triggers a full
     * reset.
     */
    private static ClientLevel trackedLevel;
    /**
     * Rocket removed while the weapon view observed it; emitting reports false for this id until
     * accept receives a new state for it.
     */
    private static UUID stoppedObservedRocket;
    // Client-only proxies get negative ids so they never collide with server entity ids.
    private static int nextId = -2_000_000;

    /**
     * Applies one salvo payload: listed removals first, then each rocket state, creating a proxy
     * entity for ids not yet seen.
     */
    public static void accept(RocketSalvoPayload payload) {
        ClientLevel level = Minecraft.getInstance().level;
        // A payload for another dimension is dropped before ensureLevel, so it neither resets nor
        // fills the current level's map.
        if (level == null || !level.dimension().location().equals(payload.dimension())) return;
        ensureLevel(level);
        // Removals run before states, so an id that is both removed and reported in one payload
        // comes back as a fresh proxy.
        for (UUID id : payload.removed()) remove(id, level.getGameTime());
        for (RocketSalvoPayload.State state : payload.rockets()) {
            // Age 300 is the expiry threshold used in tick, so a state that would expire at once
            // is never turned into a proxy.
            if (!finite(state.position()) || !finite(state.velocity()) || state.age() < 0
                    || state.age() >= 300 || !Double.isFinite(state.firstDrag())
                    || !Double.isFinite(state.drop())) continue;
            Visual visual = ACTIVE.get(state.id());
            if (visual == null) {
                if (ACTIVE.size() >= 192) continue;
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(state.entityType()).orElse(null);
                // An unknown entity type id, or a type that creates no entity, drops the state
                // silently; a later payload can try again.
                Entity proxy = type == null ? null : type.create(level);
                if (proxy == null) continue;
                proxy.setId(nextId--);
                proxy.setUUID(state.id());
                proxy.getPersistentData().putBoolean("CreateFireControlRemoteVisual", true);
                proxy.getPersistentData().putBoolean("CreateFireControlVirtualRocketVisual", true);
                // The proxy is moved only by update, so it gets no physics, gravity or sounds of
                // its own.
                proxy.noPhysics = true;
                proxy.setNoGravity(true);
                proxy.setSilent(true);
                visual = new Visual(proxy);
                ACTIVE.put(state.id(), visual);
            }
            visual.state = state;
            if (state.id().equals(stoppedObservedRocket)) stoppedObservedRocket = null;
            visual.receivedAt = level.getGameTime();
            // Ticks between the server's stamp and now, clamped to 0..5: client at 1003 with stamp
            // 1000 gives 3, a 20-tick-old stamp still gives 5, and a stamp ahead of the client
            // gives 0.
            visual.delay = Mth.clamp(
                    level.getGameTime() - payload.serverTick(),
                    0L,
                    5L);
            // Places the proxy right away so it has a real position and rotation before its first
            // tick or frame.
            visual.update(level.getGameTime());
        }
    }

    /**
     * Clears particles, proxies, fading trails and the stopped id when the level changes, so
     * nothing from a previous world is drawn in the next.
     */
    private static void ensureLevel(ClientLevel level) {
        if (trackedLevel == level) return;
        VirtualRocketParticles.clear();
        ACTIVE.clear();
        FADING.clear();
        trackedLevel = level;
        stoppedObservedRocket = null;
    }

    /**
     * Returns null for an unknown id so callers can tell "no data" apart from "not emitting".
     */
    static Boolean emitting(UUID id, long now) {
        if (id.equals(stoppedObservedRocket)) return false;
        Visual visual = ACTIVE.get(id);
        return visual == null ? null : visual.emitting(now);
    }

    private static void remove(UUID id, long now) {
        Visual visual = ACTIVE.remove(id);
        if (visual == null) return;
        // Remembered so emitting keeps answering false for the observed rocket after its Visual is
        // gone.
        if (ClientWeaponViewState.observes(id)) stoppedObservedRocket = id;
        // A last non-emitting submit with start and end at the same point ends the ribbon exhaust
        // where the rocket stopped.
        if (MianbaoMissileExhaust.ribbonEnabled(visual.proxy)) {
            Vec3 position = visual.proxy.position();
            MianbaoMissileExhaust.submit(
                    visual.proxy, id, position, position, visual.proxy.getDeltaMovement(), false);
        }
        visual.proxy.discard();
        if (visual.trail.isEmpty()) return;
        if (FADING.size() >= 192) FADING.removeFirst();
        // Snapshot of the points, stamped with the removal tick that the 40-tick fade counts from.
        FADING.addLast(new FadingTrail(List.copyOf(visual.trail), now));
    }

    /**
     * Each client tick advances every live rocket by one tick and ages out trails.
     */
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        ClientLevel level = Minecraft.getInstance().level;
        // Runs before the null check, so leaving the world also clears every shared collection.
        ensureLevel(level);
        if (level == null) return;
        VirtualRocketParticles.tick(level);
        long now = level.getGameTime();
        List<UUID> expired = new ArrayList<>();
        for (Map.Entry<UUID, Visual> entry : ACTIVE.entrySet()) {
            Visual visual = entry.getValue();
            // Server age at receipt plus ticks extrapolated since: a state of age 290 received
            // with delay 3 reaches 290 + 10 = 300 seven ticks later and expires.
            if (visual.state.age() + visual.elapsed(now) >= 300) {
                expired.add(entry.getKey());
            } else {
                visual.update(now);
                visual.updateTrail(entry.getKey(), now);
            }
        }
        // Removal waits until iteration ends, because remove changes ACTIVE.
        expired.forEach(id -> remove(id, now));
        FADING.removeIf(trail -> now - trail.stoppedAt >= 40);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Draws once per frame, at the AFTER_LEVEL stage only.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || (ACTIVE.isEmpty() && FADING.isEmpty())) return;
        // The shared model-view stack is reset to identity and the event's matrix goes into the
        // PoseStack instead; the finally block restores the stack even if drawing throws.
        RenderSystem.getModelViewStack().pushMatrix().identity();
        RenderSystem.applyModelViewMatrix();
        try {
            PoseStack pose = new PoseStack();
            pose.mulPose(event.getModelViewMatrix());
            MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
            Vec3 camera = event.getCamera().getPosition();
            float partialTick = Mth.clamp(event.getPartialTick().getGameTimeDeltaPartialTick(false), 0.0F, 1.0F);
            List<Visual> visible = new ArrayList<>(ACTIVE.values());
            // Sorting by entity type keeps rockets of one type next to each other in the draw
            // order.
            visible.sort(Comparator.comparing(visual -> visual.state.entityType()));
            // Rotate the start of the draw order each tick so per-tick work is spread across rockets.
            int offset = visible.isEmpty() ? 0
                    : Math.floorMod(minecraft.level.getGameTime(), visible.size());
            for (int i = 0; i < visible.size(); i++) {
                Visual visual = visible.get((i + offset) % visible.size());
                Entity proxy = visual.proxy;
                // The rocket the weapon view is following is not drawn, and neither is its trail
                // below.
                if (ClientWeaponViewState.observes(proxy.getUUID())) continue;
                Vec3 world = visual.position(minecraft.level.getGameTime(), partialTick);
                // Rockets more than 20,000 blocks from the camera are skipped; comparing squared
                // distances avoids a square root.
                if (world.distanceToSqr(camera) > 20_000.0 * 20_000.0) continue;
                long now = minecraft.level.getGameTime();
                // Particles spawn at most once per game tick per rocket, however many frames fall
                // in that tick, and only for rockets without a ribbon.
                if (!visual.ribbon && visual.lastParticleTick != now) {
                    visual.lastParticleTick = now;
                    VirtualRocketParticles.trail(minecraft.level, world, proxy.getDeltaMovement(), camera);
                }
                Vec3 relative = world.subtract(camera);
                minecraft.getEntityRenderDispatcher().render(
                        proxy, relative.x, relative.y, relative.z, proxy.getYRot(), partialTick,
                        pose, buffers, LightTexture.FULL_BRIGHT);
            }
            // Entity buffers are flushed before the line pass starts.
            buffers.endBatch();
            // allMatch is true for an empty list, so with no fading trails and only ribbon
            // rockets, or none at all, the line pass is skipped.
            if (FADING.isEmpty() && visible.stream().allMatch(visual -> visual.ribbon)) return;
            VertexConsumer lines = buffers.getBuffer(RenderType.lines());
            for (Visual visual : visible) {
                if (visual.ribbon || ClientWeaponViewState.observes(visual.proxy.getUUID())) continue;
                drawTrail(lines, pose, camera, visual.trail, 1.0D);
            }
            for (FadingTrail trail : FADING) {
                // Fades linearly from 1 to 0 over 40 ticks: 10 ticks after removal gives 0.75.
                double fade = 1.0D - (minecraft.level.getGameTime() - trail.stoppedAt) / 40.0D;
                drawTrail(lines, pose, camera, trail.points, fade);
            }
            buffers.endBatch(RenderType.lines());
        } finally {
            RenderSystem.getModelViewStack().popMatrix();
            RenderSystem.applyModelViewMatrix();
        }
    }

    /**
     * Turns each consecutive pair of points into one line segment; alpha grows with index, so
     * segments toward the newest end of the deque are more opaque: index 1 gives 12 + 1.6 = 13,
     * index 64 gives 114, capped at 120, and all are scaled by fade.
     */
    private static void drawTrail(
            VertexConsumer lines, PoseStack pose, Vec3 camera, Iterable<Vec3> points, double fade) {
        Vec3 previous = null;
        int index = 0;
        for (Vec3 point : points) {
            // A segment whose end lies past 20,000 blocks is skipped, but previous and index still
            // advance so the next segment stays joined.
            if (previous != null && point.distanceToSqr(camera) < 20_000.0 * 20_000.0) {
                // The lines render type reads the normal as the segment's direction.
                Vec3 normal = point.subtract(previous).normalize();
                int alpha = Mth.clamp((int) (fade * (12.0D + index * 1.6D)), 0, 120);
                Vec3 a = previous.subtract(camera);
                Vec3 b = point.subtract(camera);
                lines.addVertex(pose.last().pose(), (float) a.x, (float) a.y, (float) a.z)
                        .setColor(210, 210, 205, alpha)
                        .setNormal(pose.last(), (float) normal.x, (float) normal.y, (float) normal.z);
                lines.addVertex(pose.last().pose(), (float) b.x, (float) b.y, (float) b.z)
                        .setColor(210, 210, 205, alpha)
                        .setNormal(pose.last(), (float) normal.x, (float) normal.y, (float) normal.z);
            }
            previous = point;
            index++;
        }
    }

    private static boolean finite(Vec3 vector) {
        return Double.isFinite(vector.x) && Double.isFinite(vector.y) && Double.isFinite(vector.z);
    }

    /**
     * One rocket's proxy plus the last server state and when it arrived; positions are recomputed
     * from that state and the elapsed ticks, never built up step by step.
     */
    private static final class Visual {
        final Entity proxy;
        final ArrayDeque<Vec3> trail = new ArrayDeque<>();
        /**
         * Starts at the minimum so the first frame always spawns particles.
         */
        private long lastParticleTick = Long.MIN_VALUE;
        /**
         * Set by updateTrail each tick; while true the exhaust is drawn as a ribbon and line
         * trails and particles are skipped.
         */
        private boolean ribbon;
        RocketSalvoPayload.State state;
        long receivedAt;
        long delay;

        Visual(Entity proxy) {
            this.proxy = proxy;
        }

        /**
         * Ticks since receipt plus the catch-up delay, never negative: received at 1000 with delay
         * 3, at tick 1004 this gives 7.
         */
        long elapsed(long now) {
            return Math.max(0, now - receivedAt + delay);
        }

        /**
         * Visually guided rockets move in a straight line at the reported velocity; others follow
         * the flight model from their age at receipt.
         */
        Vec3 position(long now, float partialTick) {
            if (MianbaoRocketPodCompat.isVisualGuidedRocket(state.entityType())) {
                return state.position().add(state.velocity().scale(elapsed(now) + partialTick));
            }
            return MianbaoRocketFlight.positionAt(
                    state.position(), state.velocity(), state.age(), elapsed(now) + partialTick,
                    state.firstDrag(), state.drop(), firstGravity());
        }

        double firstGravity() {
            // rocket_he_tanshe starts with no gravity; every other type uses 0.05.
            return state.entityType().getPath().equals("rocket_he_tanshe") ? 0.0D : 0.05D;
        }

        boolean emitting(long now) {
            // Powered while total age stays below the configured powered ticks for this type.
            return state.age() + elapsed(now) < MissileSettings.poweredTicks(state.entityType().getPath());
        }

        void updateTrail(UUID id, long now) {
            // Rechecked every tick; switching to ribbon clears any line trail already built.
            ribbon = MianbaoMissileExhaust.ribbonEnabled(proxy);
            if (ribbon) {
                trail.clear();
                if (!ClientWeaponViewState.observes(id)) {
                    // Submits the segment from the current proxy position to where it will be by
                    // the end of this tick.
                    MianbaoMissileExhaust.submit(
                            proxy, id, proxy.position(), position(now, 1.0F),
                            proxy.getDeltaMovement(), emitting(now));
                }
                return;
            }
            trail.addLast(proxy.position());
            if (trail.size() > TRAIL_POINTS) trail.removeFirst();
        }

        void update(long now) {
            // Whole-tick position; velocity uses whole elapsed ticks, so a partial tick never
            // reaches the velocity model.
            Vec3 world = position(now, 0.0F);
            Vec3 velocity = MianbaoRocketPodCompat.isVisualGuidedRocket(state.entityType())
                    ? state.velocity()
                    : MianbaoRocketFlight.velocityAt(
                    state.velocity(), state.age(), (int) elapsed(now), state.firstDrag(),
                    state.drop(), firstGravity());
            // Yaw comes from atan2(x, z) and pitch from height over horizontal speed: velocity (0,
            // 1, 1) gives yaw 0 and pitch 45 degrees.
            float yaw = (float) Math.toDegrees(Math.atan2(velocity.x, velocity.z));
            float pitch = (float) Math.toDegrees(Math.atan2(velocity.y, velocity.horizontalDistance()));
            // Saves the old position before moving, so frames interpolate from the previous tick;
            // the old rotation is then set equal to the new one, so rotation does not interpolate.
            proxy.setOldPosAndRot();
            proxy.setPos(world.x, world.y, world.z);
            proxy.setDeltaMovement(velocity);
            proxy.setYRot(yaw);
            proxy.setXRot(pitch);
            proxy.yRotO = yaw;
            proxy.xRotO = pitch;
        }
    }

    private record FadingTrail(List<Vec3> points, long stoppedAt) {
    }

    private VirtualRocketVisuals() {
    }
}
