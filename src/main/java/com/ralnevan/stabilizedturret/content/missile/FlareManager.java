/*
 * Tracks the decoy flares of one server level in a UUID-keyed map that keeps insertion order.
 * maybeDispense releases bursts from a missile, tick drops flares whose lifetime has run out by
 * game time, and all or nearby return copies for readers.
 */
package com.ralnevan.stabilizedturret.content.missile;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

public final class FlareManager {
    private final ServerLevel level;
    private final Map<UUID, VirtualFlare> flares = new LinkedHashMap<>();

    FlareManager(ServerLevel level) {
        this.level = level;
    }

    void maybeDispense(VirtualMissile missile) {
        if (!MissilePhysicsConfig.FLARE_ENABLED.get() || !phaseAllows(missile.phase())) {
            return;
        }
        // A burst is released only on ages that are multiples of the interval. For example, an
        // interval of 5 fires at ages 0, 5, 10 and so on.
        if (missile.age() % MissilePhysicsConfig.FLARE_BURST_INTERVAL.get() != 0) {
            return;
        }
        RandomSource random = level.getRandom();
        // Configured values are divided by 20, matching the game's 20 ticks per second.
        double dispersion = MissilePhysicsConfig.FLARE_DISPERSION.get() / 20.0;
        double backward = MissilePhysicsConfig.FLARE_BACKWARD_IMPULSE.get() / 20.0;
        for (int i = 0; i < MissilePhysicsConfig.FLARE_COUNT_PER_BURST.get(); i++) {
            Vec3 spread = new Vec3(random.nextGaussian(), random.nextGaussian(), random.nextGaussian()).scale(dispersion);
            // Each flare inherits the missile's velocity, pushed backward along its heading, plus
            // Gaussian scatter.
            Vec3 velocity = missile.velocity().subtract(missile.direction().scale(backward)).add(spread);
            UUID id = UUID.randomUUID();
            flares.put(id, new VirtualFlare(id, missile.position(), velocity, level.getGameTime(), MissilePhysicsConfig.FLARE_LIFETIME.get(),
                    MissilePhysicsConfig.FLARE_HEAT.get().floatValue(), random.nextLong(), 0.98, 0.04));
        }
    }

    private static boolean phaseAllows(VirtualMissile.Phase phase) {
        // A phase is allowed when it equals the configured start phase or comes after it in the
        // order BOOST, MIDCOURSE, TERMINAL. Any other phase is refused.
        return switch (MissilePhysicsConfig.FLARE_START_PHASE.get()) {
            case BOOST -> phase == VirtualMissile.Phase.BOOST || phase == VirtualMissile.Phase.MIDCOURSE || phase == VirtualMissile.Phase.TERMINAL;
            case MIDCOURSE -> phase == VirtualMissile.Phase.MIDCOURSE || phase == VirtualMissile.Phase.TERMINAL;
            case TERMINAL -> phase == VirtualMissile.Phase.TERMINAL;
        };
    }

    void tick() {
        flares.values().removeIf(flare -> flare.expired(level.getGameTime()));
    }

    public Collection<VirtualFlare> all() {
        return List.copyOf(flares.values());
    }

    public Collection<VirtualFlare> nearby(Vec3 position, double radius) {
        // Comparing squared distances avoids a square root. Positions are taken at the current
        // game time, and flares exactly at the radius count as nearby.
        double radiusSqr = radius * radius;
        return flares.values().stream()
                .filter(flare -> flare.positionAt(level.getGameTime()).distanceToSqr(position) <= radiusSqr)
                .toList();
    }
}
