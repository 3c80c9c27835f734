/*
 * Spawns smoke and flame trail particles for aircraft bodies named in effect payloads, keeping one
 * emitter per body UUID. start creates or replaces an emitter and emits an opening burst. motion
 * feeds later world positions for the same body. The client tick handler resolves each emitter's
 * current center and fills the path covered since the previous tick with particles. Emitters live
 * in an insertion-ordered map capped at 16 and are cleared whenever the client level changes. They
 * stay in the map until their particles expire, so requiredFarDistance can widen the far distance
 * enough to cover every trail.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.config.AircraftHitEffectConfig;
import com.ralnevan.stabilizedturret.mixin.client.ParticleEngineSpriteAccessor;
import com.ralnevan.stabilizedturret.network.AircraftHitEffectPayload;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.LinkedHashMap;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.joml.Vector3d;

/// Drives Mianbao's own smoke and flame textures in local aircraft space.
@EventBusSubscriber(modid = "create_fire_control", value = Dist.CLIENT)
public final class AircraftHitParticles {
    /**
     * Once 16 emitters exist, start drops the oldest entry before adding another.
     */
    private static final int MAX_EMITTERS = 16;
    /**
     * Upper bound on interpolated emission points per emitter per tick, which limits particle
     * count at high speed.
     */
    private static final int MAX_SAMPLES_PER_TICK = 5;
    /**
     * Insertion order matters: start removes a body's emitter and puts it back, so the first entry
     * is the oldest one started and is the one evicted.
     */
    private static final LinkedHashMap<UUID, Emitter> EMITTERS = new LinkedHashMap<>();
    /**
     * Level the emitters belong to; switchLevel clears the map whenever this changes.
     */
    private static ClientLevel trackedLevel;

    /**
     * Rejects payloads for another dimension or with non-finite centers or scale before any state
     * changes. An existing emitter for the same body is removed first, so a repeat hit replaces
     * it, takes the newest slot in the order and is not counted twice against the cap.
     */
    public static void start(AircraftHitEffectPayload payload) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || !level.dimension().location().equals(payload.dimension())
                || !finite(payload.localCenter()) || !finite(payload.worldCenter())
                || !Float.isFinite(payload.scale())) {
            return;
        }
        // Runs before the map is touched, so emitters from a previous level are cleared rather
        // than mixed with new ones.
        switchLevel(level);
        Emitter previous = EMITTERS.remove(payload.body());
        if (EMITTERS.size() >= MAX_EMITTERS) EMITTERS.pollFirstEntry();
        var emitter = new Emitter(payload, level.getGameTime(), previous);
        EMITTERS.put(payload.body(), emitter);
        // Re-resolves the center from the live body when it is present, overriding the payload's
        // world center.
        emitter.position = emitter.center(level);
        // The opening burst always includes black smoke.
        emitter.emit(level, emitter.position, true);
    }

    /**
     * Only updates an emitter that start already created; motion for unknown bodies or for a level
     * other than the tracked one is ignored.
     */
    public static void motion(AircraftHitEffectPayload.Motion payload) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || level != trackedLevel || !level.dimension().location().equals(payload.dimension())
                || !finite(payload.worldCenter())) return;
        var emitter = EMITTERS.get(payload.body());
        if (emitter != null) emitter.acceptPosition(payload.worldCenter(), level.getGameTime());
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        var minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        // Runs even when level is null, so leaving a world clears all emitters.
        switchLevel(level);
        if (level == null || minecraft.isPaused() || EMITTERS.isEmpty()) return;
        long now = level.getGameTime();
        // Expiry is at least emissionEnd plus particleLifetime, so emitters that have stopped
        // emitting stay until their last particles die and keep their trailBounds in
        // requiredFarDistance.
        EMITTERS.values().removeIf(emitter -> now >= emitter.expiryTick());
        for (var emitter : EMITTERS.values()) {
            if (now >= emitter.emissionEnd) continue;
            emitter.tick(level, now);
        }
    }

    /**
     * Returns 0 when the normal render distance already covers every trail, otherwise a widened
     * far distance. Per axis it takes the larger gap from the camera to the trail box, giving the
     * farthest corner. Example: 12 chunks gives 192 blocks; a corner 300 blocks off in x and 400
     * in z gives 500, so the result is 1012.
     */
    public static float requiredFarDistance() {
        var minecraft = Minecraft.getInstance();
        if (trackedLevel == null || trackedLevel != minecraft.level || EMITTERS.isEmpty()) return 0.0F;
        var camera = minecraft.gameRenderer.getMainCamera().getPosition();
        double far = minecraft.options.getEffectiveRenderDistance() * 16.0;
        for (var emitter : EMITTERS.values()) {
            var bounds = emitter.trailBounds;
            if (bounds == null) continue;
            double x = Math.max(Math.abs(camera.x - bounds.minX), Math.abs(camera.x - bounds.maxX));
            double y = Math.max(Math.abs(camera.y - bounds.minY), Math.abs(camera.y - bounds.maxY));
            double z = Math.max(Math.abs(camera.z - bounds.minZ), Math.abs(camera.z - bounds.maxZ));
            far = Math.max(far, Math.sqrt(x * x + y * y + z * z));
        }
        return far > minecraft.options.getEffectiveRenderDistance() * 16.0
                ? (float) Math.min(20512.0, far + 512.0) : 0.0F;
    }

    /**
     * Any change, including to or from null, clears every emitter.
     */
    private static void switchLevel(ClientLevel level) {
        if (trackedLevel == level) return;
        trackedLevel = level;
        EMITTERS.clear();
    }

    private static boolean finite(Vec3 value) {
        return Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z);
    }

    /**
     * Places particles at localCenter transformed by the body's pose while the body exists on the
     * client, and otherwise at a position smoothed between motion samples.
     */
    private static final class Emitter {
        private final UUID body;
        private final Vec3 localCenter;
        private final float scale;
        private final long emissionEnd;
        private final int particleLifetime;
        private final long expiryTick;
        private Vec3 position;
        private Vec3 remoteFrom;
        private Vec3 remoteTo;
        private long lastMotionTick;
        private AABB trailBounds;

        Emitter(AircraftHitEffectPayload payload, long now, Emitter previous) {
            body = payload.body();
            localCenter = payload.localCenter();
            // Scales particle size, drift, sampling step and the teleport threshold.
            scale = Mth.clamp(payload.scale(), 0.65F, 5.0F);
            position = payload.worldCenter();
            remoteFrom = position;
            remoteTo = position;
            lastMotionTick = now;
            emissionEnd = now + AircraftHitEffectConfig.emissionTicks();
            particleLifetime = AircraftHitEffectConfig.particleLifetimeTicks();
            // Keep already-spawned trail particles alive when a replacement occurs.
            expiryTick = previous == null ? emissionEnd + particleLifetime
                    : Math.max(emissionEnd + particleLifetime, previous.expiryTick);
            // Carrying the bounds over keeps the far distance covering particles left by the
            // replaced emitter.
            if (previous != null) trailBounds = previous.trailBounds;
        }

        long expiryTick() {
            return expiryTick;
        }

        /**
         * The new segment starts from the smoothed position at this moment, so a sample arriving
         * mid-interpolation does not make the trail jump.
         */
        private void acceptPosition(Vec3 next, long now) {
            remoteFrom = remoteCenter(now);
            remoteTo = next;
            // Smooth between samples over two ticks, then hold instead of extrapolating.
            lastMotionTick = now;
        }

        /**
         * Progress grows by half per tick: one tick after a sample the center is halfway from
         * remoteFrom to remoteTo, and from two ticks on it stays at remoteTo.
         */
        private Vec3 remoteCenter(long now) {
            double progress = (now - lastMotionTick) / 2.0;
            return remoteFrom.lerp(remoteTo, Mth.clamp(progress, 0.0, 1.0));
        }

        void tick(ClientLevel level, long now) {
            var next = center(level);
            double distance = position.distanceTo(next);
            // At scale 1 a move over 48 blocks is treated as a teleport: position snaps and only
            // the new center is emitted, so no trail is drawn across the gap.
            if (distance > 48.0 * scale) {
                position = next;
                distance = 0.0;
            }
            // Continuous tail at high speed; black smoke only every third tick when nearly static.
            int samples = Mth.clamp(Mth.ceil(distance / (0.8 * scale)), 1, MAX_SAMPLES_PER_TICK);
            boolean smoke = samples > 1 || now % 3L == 0L;
            // With scale 1 and a 2.0-block step, samples is ceil(2.5) = 3, giving points at 1/3,
            // 2/3 and the full step; i starts at 1 so last tick's end point is not emitted again.
            for (int i = 1; i <= samples; i++) emit(level, position.lerp(next, (double) i / samples), smoke);
            position = next;
        }

        /**
         * Uses the body's render pose at partial tick 1 when the body exists, is not removed and
         * the transform is finite; otherwise falls back to the smoothed remote position at the
         * current game time.
         */
        Vec3 center(ClientLevel level) {
            ClientSubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container != null && container.getSubLevel(body) instanceof ClientSubLevel subLevel
                    && !subLevel.isRemoved()) {
                Vector3d transformed = subLevel.renderPose(1.0F)
                        .transformPosition(new Vector3d(localCenter.x, localCenter.y, localCenter.z));
                if (transformed.isFinite()) return new Vec3(transformed.x, transformed.y, transformed.z);
            }
            return remoteCenter(level.getGameTime());
        }

        /**
         * Each emitted point grows trailBounds, which never shrinks. One particle is added per
         * layer whose sprite set is registered; layers with no sprite set are skipped.
         */
        void emit(ClientLevel level, Vec3 origin, boolean smoke) {
            var point = new AABB(origin, origin);
            trailBounds = trailBounds == null ? point : trailBounds.minmax(point);
            var engine = Minecraft.getInstance().particleEngine;
            var sprites = ((ParticleEngineSpriteAccessor) engine).createFireControl$getSpriteSets();
            for (var layer : Layer.ALL) {
                if (layer == Layer.BLACK_SMOKE && !smoke) continue;
                var sprite = sprites.get(layer.id);
                if (sprite != null) {
                    engine.add(new EffectParticle(level, sprite, layer, origin, scale, particleLifetime));
                }
            }
        }
    }

    /**
     * Each layer gives a sprite id, the frame span passed to the sprite set, the last frame the
     * animation reaches, a size multiplier and a random drift speed.
     */
    private enum Layer {
        BLACK_SMOKE("newtrailsmokeblack", 30, 30, 10.0F, 0.025),
        FIRE_TRAIL("fireballtanshetrailsmoke", 123, 15, 4.0F, 0.009),
        FIRE_CORE("headattackminetanshetrail_1", 8, 7, 4.0F, 0.005);

        static final Layer[] ALL = values();

        final ResourceLocation id;
        final int frames;
        final int lastFrame;
        final float size;
        final double drift;

        Layer(String id, int frames, int lastFrame, float size, double drift) {
            this.id = ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", id);
            this.frames = frames;
            this.lastFrame = lastFrame;
            this.size = size;
            this.drift = drift;
        }
    }

    private static final class EffectParticle extends TextureSheetParticle {
        private final SpriteSet sprites;
        private final Layer layer;

        /**
         * x and z get a random velocity within plus or minus drift, y only 0 to drift, so
         * particles spread sideways and rise. Example: FIRE_TRAIL at scale 2 has drift 0.018 per
         * tick.
         */
        EffectParticle(ClientLevel level, SpriteSet sprites, Layer layer, Vec3 origin, float scale,
                       int lifetime) {
            super(level, origin.x, origin.y, origin.z);
            this.sprites = sprites;
            this.layer = layer;
            hasPhysics = false;
            this.lifetime = lifetime;
            quadSize *= layer.size * scale;
            double drift = layer.drift * scale;
            xd = (random.nextDouble() - 0.5) * drift * 2.0;
            yd = random.nextDouble() * drift;
            zd = (random.nextDouble() - 0.5) * drift * 2.0;
            setSpriteFromAge(sprites);
        }

        @Override
        public void tick() {
            xo = x;
            yo = y;
            zo = z;
            // Removed on the tick age reaches lifetime, so each particle ticks at most lifetime
            // times.
            if (++age >= lifetime) {
                remove();
                return;
            }
            setPos(x + xd, y + yd, z + zd);
            // Frame runs from 0 toward lastFrame at age lifetime - 1. Example: BLACK_SMOKE with
            // lifetime 40 at age 20 gives round(600 / 39) = 15.
            int frame = Math.round((float) (age * layer.lastFrame) / (lifetime - 1));
            setSprite(sprites.get(frame, layer.frames));
            // Opaque until the last 15% of life, then a linear fade: lifetime 40 fades over 6
            // ticks, so at age 37 alpha is 0.5.
            alpha = Math.min(1.0F, (lifetime - age) / (lifetime * 0.15F));
        }

        public void sable$initialKickOut() {}

        public void sable$moveWithInheritedVelocity() {}

        @Override
        public void render(VertexConsumer vertices, Camera camera, float partialTick) {
            // Not drawn beyond 20000 blocks; past 900 blocks the quad grows linearly, so at 1800
            // blocks it is twice its size.
            double distance = Math.sqrt(camera.getPosition().distanceToSqr(x, y, z));
            if (distance > 20000.0) return;
            float originalSize = quadSize;
            // Enlarge distant quads so far-off trails stay visible.
            quadSize *= (float) Math.max(1.0, distance / 900.0);
            // The finally block restores the size, so enlargement never builds up across frames,
            // even if rendering throws.
            try {
                super.render(vertices, camera, partialTick);
            } finally {
                quadSize = originalSize;
            }
        }

        @Override
        protected int getLightColor(float partialTick) {
            // Packed block and sky light of 0xF0 each gives full brightness whatever the
            // surroundings.
            return 0x00F000F0;
        }

        @Override
        public ParticleRenderType getRenderType() {
            return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
        }
    }

    private AircraftHitParticles() {
    }
}
