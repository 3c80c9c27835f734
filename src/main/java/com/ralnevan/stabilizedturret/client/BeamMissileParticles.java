/*
 * Picks out missiles handled by fire control and their exhaust particle types, and re-creates that
 * exhaust as a wrapper particle drawn at half size and 30% of its own alpha. spawn builds the real
 * particle through the engine's particle factory, reached through a mixin accessor, then adds a
 * wrapper to the engine that drives the real particle's ticking, bounds, removal and rendering.
 * Size is scaled once at creation, while opacity is lowered only for the length of each draw.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.content.controller.MianbaoMissileCompat;
import com.ralnevan.stabilizedturret.content.controller.OrdinaryAirDefenseGuidance;
import com.ralnevan.stabilizedturret.mixin.client.NativeMissileParticleFactory;
import com.ralnevan.stabilizedturret.mixin.client.ParticleAccessor;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

/**
 * Re-spawns missile exhaust particles at half size and reduced opacity for
 * missiles managed by fire control.
 */
public final class BeamMissileParticles {
    private static final float SIZE_SCALE = 0.5F;
    private static final float OPACITY = 0.3F;
    private static final String REMOTE_VISUAL_TAG = "CreateFireControlRemoteVisual";

    /**
     * Both conditions must hold: an ordinary air-defence type or a guided missile from the compat
     * layer, and at least one of the remote-visual tag, the guided tag or the long-range
     * suppression check.
     */
    public static boolean isManaged(Entity entity) {
        return entity != null
            && (OrdinaryAirDefenseGuidance.isOrdinaryType(entity.getType())
                || MianbaoMissileCompat.isGuidedMissile(entity))
            && (entity.getPersistentData().getBoolean(REMOTE_VISUAL_TAG)
                || entity.getPersistentData().getBoolean("CreateFireControlGuided")
                || MissileLongRangeEffects.shouldSuppressNativeMissile(entity));
    }

    public static boolean isExhaust(ParticleOptions options) {
        ResourceLocation id = BuiltInRegistries.PARTICLE_TYPE.getKey(options.getType());
        // Only these three particle paths in that namespace count as exhaust; a type with no
        // registry key is rejected.
        return id != null
            && id.getNamespace().equals("mianbaos_modernwarfare")
            && switch (id.getPath()) {
                case "newrocketmissiletrailsmall",
                    "rocketmissiletrail_3", "newsmoke_2" -> true;
                default -> false;
            };
    }

    public static void spawn(ClientLevel level, ParticleOptions options, double x, double y,
        double z, double vx, double vy, double vz) {
        // A multiplier of 1 gives half the native size.
        spawn(level, options, x, y, z, vx, vy, vz, 1F);
    }

    public static void spawn(ClientLevel level, ParticleOptions options, double x, double y,
        double z, double vx, double vy, double vz, float sizeMultiplier) {
        ParticleEngine engine = Minecraft.getInstance().particleEngine;
        Particle original = ((NativeMissileParticleFactory) engine)
            .createFireControl$makeParticle(options, x, y, z, vx, vy, vz);
        // When the factory returns null for these options, nothing is added.
        if (original != null) {
            engine.add(new ExhaustParticle(level, x, y, z, original, sizeMultiplier));
        }
    }

    private static final class ExhaustParticle extends Particle {
        private final Particle original;

        private ExhaustParticle(ClientLevel level, double x, double y, double z,
            Particle original, float sizeMultiplier) {
            super(level, x, y, z);
            this.original = original;
            // The scale is applied once, here: a multiplier of 2 gives 0.5 × 2 = 1, the native
            // size, and 1 gives half size.
            original.scale(SIZE_SCALE * sizeMultiplier);
        }

        @Override
        public ParticleRenderType getRenderType() {
            return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
        }

        @Override
        public AABB getBoundingBox() {
            // While the superclass constructor runs, original is still null, so the wrapper's own
            // box is returned then.
            return original == null ? super.getBoundingBox() : original.getBoundingBox();
        }

        @Override
        public void tick() {
            original.tick();
            // The wrapper lives exactly as long as the inner particle.
            if (!original.isAlive()) {
                remove();
            }
        }

        @Override
        public void remove() {
            super.remove();
            // Removal is mirrored, so removing the wrapper from outside also ends the inner
            // particle.
            original.remove();
        }

        @Override
        public void render(VertexConsumer buffer, Camera camera, float partialTick) {
            ParticleAccessor mutable = (ParticleAccessor) original;
            float nativeAlpha = mutable.createFireControl$getAlpha();
            // The stored alpha is restored in finally, even if rendering throws; otherwise the 0.3
            // factor would compound every frame (0.3, 0.09, ...).
            mutable.createFireControl$setAlpha(nativeAlpha * OPACITY);
            try {
                original.render(buffer, camera, partialTick);
            } finally {
                mutable.createFireControl$setAlpha(nativeAlpha);
            }
        }
    }

    private BeamMissileParticles() {
    }
}
