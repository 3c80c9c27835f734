/*
 * Holds client-side visual helpers for a ballistic missile. The first helper is a per-thread scope
 * that marks particle emission as scaled and can bind the missile being drawn. The second emits a
 * ring of launch smoke where the exhaust meets the ground. The third scatters flight-smoke
 * particles over a disc at the missile's tail. Callers open a scope with beginScaledParticles,
 * emit particles, then close it with endScaledParticles. scalingParticles and circularTailPosition
 * read the thread-local state only while a scope is open. Nested scopes on one thread share the
 * outermost scope's missile and sample counter.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.content.controller.MianbaoBallisticMissileCompat;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Client-only visual transform rules for the DF-26 ballistic missile. */
public final class Df26BallisticMissileVisuals {
    public static final float PARTICLE_SCALE = 9.0F;
    public static final float EXHAUST_PARTICLE_SCALE = 4.5F;

    public static final float FLAME_PARTICLE_SCALE = 2.0F;
    /** Flame length in blocks. */
    public static final double FLAME_LENGTH = 8.0;

    public static final float FLIGHT_SMOKE_PARTICLE_RADIUS = 1.5F;

    /** Radius of the disc over which flight smoke is spread around the tail. */
    private static final double FLIGHT_SMOKE_DISTRIBUTION_RADIUS = 1.5;

    /** Nesting depth of scaled-particle scopes on this thread. */
    private static final ThreadLocal<Integer> SCALE_DEPTH = ThreadLocal.withInitial(() -> 0);

    /**
     * Bound only by the outermost scope and null otherwise, in which case circularTailPosition
     * returns positions unchanged.
     */
    private static final ThreadLocal<Entity> CURRENT_MISSILE = new ThreadLocal<>();
    /**
     * Counts tail samples taken in the current outermost scope so each one gets a distinct seed.
     * It resets when that scope opens.
     */
    private static final ThreadLocal<Integer> TAIL_SAMPLE = ThreadLocal.withInitial(() -> 0);

    /** Opens a scaled-particle scope without binding a missile. */
    public static void beginScaledParticles() {
        SCALE_DEPTH.set(SCALE_DEPTH.get() + 1);
    }

    /**
     * Only the outermost scope binds the missile and resets the counter, so inner scopes keep the
     * outer missile even if passed another.
     */
    public static void beginScaledParticles(Entity missile) {
        if (SCALE_DEPTH.get() == 0) {
            CURRENT_MISSILE.set(missile);
            TAIL_SAMPLE.set(0);
        }
        beginScaledParticles();
    }

    /**
     * Each call must pair with a begin. At depth zero, or below it after an unmatched end, all
     * three thread-locals are removed so the next scope starts clean.
     */
    public static void endScaledParticles() {
        int next = SCALE_DEPTH.get() - 1;
        if (next <= 0) {
            SCALE_DEPTH.remove();
            CURRENT_MISSILE.remove();
            TAIL_SAMPLE.remove();
        } else {
            SCALE_DEPTH.set(next);
        }
    }

    public static boolean scalingParticles()
    {
        return SCALE_DEPTH.get() > 0;
    }


    /**
     * Emits a ring of launch smoke where the exhaust meets the ground, every other tick during the first 180 ticks.
     */
    public static void emitReliableGroundSmoke(
            Entity missile,
            ClientLevel level,
            Vec3 nozzle,
            Vec3 exhaustEnd,
            Vec3 missileForward,
            int flameAge
    ) {
        // Only even ages from 0 to 180 emit, which gives 91 bursts (0, 2, ..., 180).
        if (missile == null || level == null || nozzle == null || exhaustEnd == null || missileForward == null
                || flameAge < 0 || flameAge > 180 || (flameAge & 1) != 0) return;

        // No smoke when the exhaust only hits the launcher block itself.
        BlockHitResult groundHit = level.clip(new ClipContext(
                nozzle,
                exhaustEnd,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                missile
        ));
        if (groundHit.getType() == HitResult.Type.BLOCK) {
            ResourceLocation blockId =
                    BuiltInRegistries.BLOCK.getKey(level.getBlockState(groundHit.getBlockPos()).getBlock());
            if (blockId != null
                    && "mianbaos_modernwarfare".equals(blockId.getNamespace())
                    && "ballistic_missile_launcher".equals(blockId.getPath())) return;
        }

        // If this particle id is not registered as a ParticleOptions, nothing is emitted.
        Object reliableCandidate = BuiltInRegistries.PARTICLE_TYPE.get(ResourceLocation.fromNamespaceAndPath(
                "mianbaos_modernwarfare",
                "ballistic_launch_smoke"
        ));
        if (!(reliableCandidate instanceof ParticleOptions reliableSmoke)) return;

        // On a block hit, the ring sits at the hit point and spreads across the hit face.
        // Otherwise it centres on the exhaust end, oriented along the missile's forward direction.
        Vec3 burstCenter = groundHit.getType() == HitResult.Type.BLOCK ? groundHit.getLocation() : exhaustEnd;
        Vec3 ground = groundHit.getType() == HitResult.Type.BLOCK
                ? new Vec3(groundHit.getDirection().getStepX(), groundHit.getDirection().getStepY(), groundHit.getDirection().getStepZ())
                : missileForward.normalize();
        // A zero-length direction falls back to straight up, so the later normalisation and cross
        // products stay defined.
        if (ground.lengthSqr() < 1.0E-8) ground = new Vec3(0, 1, 0);
        ground = ground.normalize();

        // The ring grows denser and faster over the first 32 ticks.
        double descentBlend = Math.min(1.0, (flameAge + 1) / 32.0);
        // Age 0 gives blend 1/32 and 14 particles, age 15 gives 0.5 and 22, and from age 31 on the
        // blend is 1, giving 30.
        int reliableCount = 14 + (int) (descentBlend * 16.0);

        // The seed axis must not be parallel to the normal, so near-vertical normals use x and the
        // cross product never vanishes.
        Vec3 axisSeed = Math.abs(ground.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 tangentU = ground.cross(axisSeed).normalize();
        Vec3 tangentV = ground.cross(tangentU).normalize();
        // A random starting angle keeps successive rings from lining up, and particles are then
        // spaced evenly around the circle.
        double rotation = level.random.nextDouble() * Math.PI * 2.0;
        for (int i = 0; i < reliableCount; i++) {
            double angle = rotation + Math.PI * 2.0 * i / reliableCount;
            Vec3 horizontal = tangentU.scale(Math.cos(angle)).add(tangentV.scale(Math.sin(angle)));
            // Each particle spawns 0.75 to 1.05 blocks off the surface and 0.20 to 0.75 blocks out
            // from the centre.
            Vec3 spawn = burstCenter
                    .add(ground.scale(0.75 + level.random.nextDouble() * 0.3))
                    .add(horizontal.scale(0.20 + level.random.nextDouble() * 0.55));
            // Outward speed is (0.26 + 0.52 × blend) times a factor of 0.7 to 1.2. At blend 1 that
            // is 0.546 to 0.936, plus a lift of 0.035 to 0.08 along the normal.
            Vec3 velocity = horizontal
                    .scale((0.26 + descentBlend * 0.52) * (0.7 + level.random.nextDouble() * 0.5))
                    .add(ground.scale(0.035 + level.random.nextDouble() * 0.045));
            level.addAlwaysVisibleParticle(
                    reliableSmoke,
                    true,
                    spawn.x,
                    spawn.y,
                    spawn.z,
                    velocity.x,
                    velocity.y,
                    velocity.z
            );
        }
    }

    /**
     * Spreads flight smoke of the current missile over a disc around its tail; other particles keep their position.
     */
    public static Vec3 circularTailPosition(ParticleOptions particle, Vec3 position) {
        // Outside a missile-bound scope this returns the position unchanged.
        Entity missile = CURRENT_MISSILE.get();
        if (missile == null || particle == null || position == null) {
            return position;
        }
        ResourceLocation particleId = BuiltInRegistries.PARTICLE_TYPE.getKey(particle.getType());
        if (particleId == null || !"mianbaos_modernwarfare".equals(particleId.getNamespace())
                || !"ballistic_flight_smoke".equals(particleId.getPath()))
            return position;

        Quaternionf rotation = MianbaoBallisticMissileCompat.renderRotation(missile);
        // Without a render rotation for the missile, the particle keeps its position.
        if (rotation == null)
            return position;

        // The disc is spanned by the missile's rotated local x and z axes.
        Vector3f crossingVector = rotation.transform(new Vector3f(1, 0, 0));
        Vector3f verticalVector = rotation.transform(new Vector3f(0, 0, 1));
        Vec3 crossing = new Vec3(crossingVector.x, crossingVector.y, crossingVector.z).normalize();
        Vec3 vertical = new Vec3(verticalVector.x, verticalVector.y, verticalVector.z).normalize();

        // Incrementing after each read gives every call in one scope a new sample index, so
        // particles in the same tick land in different spots.
        int sample = TAIL_SAMPLE.get();
        TAIL_SAMPLE.set(sample + 1);
        // Deterministic per missile, tick and sample index.
        long seed = missile.getUUID().getLeastSignificantBits() ^ ((long) missile.tickCount << 32)
                ^ (sample * -7046029254386353131L);
        // u takes 21 bits starting at bit 11, and v takes 20 bits starting at bit 36. Each is
        // scaled to the range 0 to 1.
        double u = (seed >>> 11 & 0x1fffffL) / (double) 0x1fffffL;
        double v = (seed >>> 36 & 0xfffffL) / (double) 0xfffffL;
        // Taking the square root of u spreads points evenly over the disc area instead of bunching
        // them at the centre. The radius reaches at most 1.5 blocks.
        double localRadius = Math.sqrt(u) * FLIGHT_SMOKE_DISTRIBUTION_RADIUS;
        double azimuth = v * Math.PI * 2.0;
        return position
                .add(crossing.scale(Math.cos(azimuth) * localRadius))
                .add(vertical.scale(Math.sin(azimuth) * localRadius));
    }

    /** Convenience wrapper for the common synchronous emission case. */
    public static void withScaledParticles(Runnable emission) {
        // Binds no missile, so tail repositioning applies only inside an outer missile scope. The
        // finally block closes the scope even if emission throws.
        beginScaledParticles();
        try {
            emission.run();
        } finally {
            endScaledParticles();
        }
    }

    /**
     * Static helpers only; the class cannot be instantiated.
     */
    private Df26BallisticMissileVisuals() {}
}
