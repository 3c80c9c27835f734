/*
 * Rotates a bore direction by the shortest-arc rotation that turns a sampled bore into its sampled
 * sight direction. History keeps these rotations per tick. For a fractional tick it blends the two
 * samples around it by slerp before applying the result.
 */
package com.ralnevan.stabilizedturret.content.controller;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Applies a bore-to-sight rotation, taken from sampled bore and sight directions, to a bore direction.
 */
public final class CannonSightDirection {
    private CannonSightDirection() {
    }

    public static Vec3 direction(Vec3 consistentBore, Vec3 representativeBore, Vec3 representativeSight) {
        Quaterniond correction = correction(representativeBore, representativeSight);
        Vector3d ray = correction.transform(vector(consistentBore.normalize()));
        return new Vec3(ray.x, ray.y, ray.z).normalize();
    }

    private static Quaterniond correction(Vec3 bore, Vec3 sight) {
        return new Quaterniond().rotationTo(vector(bore.normalize()), vector(sight.normalize()));
    }

    public static final class History {
        private record Sample(int tick, Quaterniond correction) {
        }

        private final List<Sample> samples = new ArrayList<>();

        /**
         * A new sample replaces any sample at the same tick; the list stays sorted by tick and
         * keeps at most the 24 newest ticks.
         */
        public void add(int tick, Vec3 bore, Vec3 sight) {
            samples.removeIf(sample -> sample.tick() == tick);
            samples.add(new Sample(tick, correction(bore, sight)));
            samples.sort(Comparator.comparingInt(Sample::tick));
            while (samples.size() > 24) samples.removeFirst();
        }

        public Vec3 direction(Vec3 bore, double tick) {
            if (samples.isEmpty()) return bore.normalize();
            // A tick before the first sample uses the newest sample, as does any tick past the
            // last.
            if (tick < samples.getFirst().tick()) tick = samples.getLast().tick();
            Quaterniond selected = new Quaterniond(samples.getFirst().correction());
            // Exactly at the first tick, the first correction is used. Otherwise the first sample
            // at or after the tick is slerped with its predecessor; e.g. samples at 10 and 14 with
            // tick 11 give fraction 0.25. Distinct ticks keep the divisor nonzero.
            if (tick > samples.getFirst().tick()) {
                selected.set(samples.getLast().correction());
                for (int index = 1; index < samples.size(); index++) {
                    Sample previous = samples.get(index - 1);
                    Sample next = samples.get(index);
                    if (tick > next.tick()) continue;
                    double fraction = Math.clamp((tick - previous.tick()) / (double) (next.tick() - previous.tick()), 0.0, 1.0);
                    selected.set(previous.correction()).slerp(next.correction(), fraction);
                    break;
                }
            }
            Vector3d ray = selected.transform(CannonSightDirection.vector(bore.normalize()));
            return new Vec3(ray.x, ray.y, ray.z).normalize();
        }
    }

    private static Vector3d vector(Vec3 value) {
        return new Vector3d(value.x, value.y, value.z);
    }
}
