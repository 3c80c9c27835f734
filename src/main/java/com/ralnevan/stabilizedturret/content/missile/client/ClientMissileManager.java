/*
 * Keeps client-side copies of missiles and flares that the server simulates without entities. The
 * copies are filled from state payloads and advanced once per client tick. accept merges a payload
 * into two static maps keyed by id, and tick extrapolates missile positions and drops expired
 * flares. The renderer reads the maps only through the snapshot accessors. All state belongs to
 * one level and dimension, and it is emptied whenever either of them changes or the level goes
 * away.
 */
package com.ralnevan.stabilizedturret.content.missile.client;

import com.ralnevan.stabilizedturret.StabilizedTurret;
import com.ralnevan.stabilizedturret.network.VirtualMissileStatePayload;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "create_fire_control", value = Dist.CLIENT)
public final class ClientMissileManager {
    /**
     * Keyed by the missile id from the payload. Entries are created in accept, updated in place by
     * later payloads, and dropped only by a Removed entry or by clear.
     */
    private static final Map<UUID, Missile> MISSILES = new HashMap<>();
    /**
     * Flares are keyed by id. Unlike missiles, they leave the map by age in tick, not through the
     * Removed list.
     */
    private static final Map<UUID, Flare> FLARES = new HashMap<>();
    /**
     * dimension and level record which world the maps belong to. Both are compared against the
     * current ones to detect a switch that must empty the maps.
     */
    private static ResourceLocation dimension;
    private static ClientLevel level;

    /**
     * A payload for any dimension other than the one the client shows is dropped whole. Removals
     * are applied before additions, so an id that appears in both lists of one payload ends up
     * present and freshly read.
     */
    public static void accept(VirtualMissileStatePayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || !minecraft.level.dimension().location().equals(payload.dimension())) return;
        // The stored dimension starts as null, so the first payload also clears.
        if (!payload.dimension().equals(dimension)) clear();
        level = minecraft.level;
        dimension = payload.dimension();
        long now = level.getGameTime();
        CompoundTag root = payload.data();
        ListTag removed = root.getList("Removed", Tag.TAG_COMPOUND);
        for (Tag value : removed) MISSILES.remove(((CompoundTag) value).getUUID("Id"));

        ListTag missiles = root.getList("Missiles", Tag.TAG_COMPOUND);
        for (Tag value : missiles) {
            CompoundTag tag = (CompoundTag) value;
            UUID id = tag.getUUID("Id");
            Missile missile = MISSILES.get(id);
            if (missile == null) {
                missile = Missile.read(tag, now);
                MISSILES.put(id, missile);
                StabilizedTurret.LOGGER.info("Received virtual ballistic missile {} at {}",
                        id, missile.position());
                // The sound starts only when an id is first seen. Later updates to a known missile
                // don't restart it.
                minecraft.getSoundManager().play(new MissileSoundInstance(id, missile.position()));
            } else {
                missile.accept(tag, now);
            }
        }

        ListTag flares = root.getList("Flares", Tag.TAG_COMPOUND);
        for (Tag value : flares) {
            CompoundTag tag = (CompoundTag) value;
            // putIfAbsent keeps the first copy of a flare, so later payloads that repeat its id
            // never change its motion or birth time.
            FLARES.putIfAbsent(tag.getUUID("Id"), Flare.read(tag));
        }
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            clear();
            return;
        }
        // A different level object means all held state belongs to another world, so it is cleared
        // even before any payload arrives.
        if (level != minecraft.level) {
            clear();
            level = minecraft.level;
            dimension = level.dimension().location();
        }
        long now = level.getGameTime();
        MISSILES.values().forEach(missile -> missile.tick(now));
        // Expiry uses a strict comparison. A flare born at 100 with life 20 survives through tick
        // 120 and is removed at 121.
        FLARES.values().removeIf(flare -> now - flare.birth() > flare.life());
    }

    /**
     * These return immutable copies, so the renderer can iterate over them while accept or tick
     * change the maps.
     */
    public static Collection<Missile> missiles() { return List.copyOf(MISSILES.values()); }
    public static Collection<Flare> flares() { return List.copyOf(FLARES.values()); }
    /**
     * Returns null for an unknown or already removed id.
     */
    public static Missile get(UUID id) { return MISSILES.get(id); }
    public static void clear() { MISSILES.clear(); FLARES.clear(); }

    /**
     * Holds one missile's latest server snapshot, a smoothed rendered position, and a bounded
     * trail of past rendered positions.
     */
    public static final class Missile {
        private static final int CORRECTION_TICKS = 5;
        private final UUID id;
        private Vec3 authoritativePosition, renderedPosition, velocity, direction;
        private String phase;
        private long serverTime, lastClientTime;
        private int age, correctionTicks;
        private final ArrayDeque<Vec3> trail = new ArrayDeque<>();

        /**
         * The rendered position starts at the extrapolated point, so a missile received late
         * appears where it should be now. The trail is seeded with that point.
         */
        private Missile(UUID id, Vec3 position, Vec3 velocity, Vec3 direction, String phase, long serverTime, int age, long now) {
            this.id = id; this.authoritativePosition = position; this.velocity = velocity; this.direction = direction;
            this.phase = phase; this.serverTime = serverTime; this.age = age; this.lastClientTime = now;
            this.renderedPosition = predict(now); this.trail.addLast(renderedPosition);
        }

        private static Missile read(CompoundTag tag, long now) {
            return new Missile(tag.getUUID("Id"), vector(tag, "P"), vector(tag, "V"), vector(tag, "D"),
                    tag.getString("Phase"), tag.getLong("Time"), tag.getInt("Age"), now);
        }

        /**
         * Replaces the snapshot but leaves renderedPosition alone. Resetting correctionTicks makes
         * the next five ticks ease the drawn position onto the new prediction instead of jumping.
         */
        private void accept(CompoundTag tag, long now) {
            authoritativePosition = vector(tag, "P");
            velocity = vector(tag, "V");
            direction = vector(tag, "D");
            phase = tag.getString("Phase");
            serverTime = tag.getLong("Time");
            age = tag.getInt("Age");
            correctionTicks = CORRECTION_TICKS;
            if (lastClientTime == Long.MIN_VALUE) lastClientTime = now;
        }

        /**
         * The rendered position is first dead-reckoned by velocity times the ticks since the last
         * call, then pulled toward the prediction. With correctionTicks at 5, the remaining gap is
         * closed by 1/5, then 1/4, 1/3, 1/2 and 1/1, so on the fifth tick it lands on the
         * prediction. After that it simply follows predict.
         */
        private void tick(long now) {
            Vec3 predicted = predict(now);
            long elapsed = Math.max(0L, now - lastClientTime);
            renderedPosition = renderedPosition.add(velocity.scale(elapsed));
            if (correctionTicks > 0) {
                renderedPosition = renderedPosition.add(predicted.subtract(renderedPosition).scale(1.0 / correctionTicks--));
            } else {
                renderedPosition = predicted;
            }
            lastClientTime = now;
            // 0.04 is a squared distance, so a new sample needs at least 0.2 blocks of movement.
            // When the configured limit is exceeded, the oldest samples are dropped first.
            if (trail.isEmpty() || trail.peekLast().distanceToSqr(renderedPosition) >= 0.04) {
                trail.addLast(renderedPosition);
                int limit = ClientMissileConfig.TRAIL_SAMPLES.get();
                while (trail.size() > limit) trail.removeFirst();
            }
        }

        /**
         * Extrapolates linearly from the server snapshot, treating Time as the same clock as
         * client game time. With P.y 100, V.y 2, Time 500 and now 503 it returns y 106. A negative
         * gap is clamped to 0.
         */
        private Vec3 predict(long now) { return authoritativePosition.add(velocity.scale(Math.max(0L, now - serverTime))); }

        public UUID id() { return id; }
        public Vec3 position() { return renderedPosition; }
        public Vec3 predicted(long now) { return renderedPosition; }
        public Vec3 v() { return velocity; }
        public Vec3 direction() { return direction; }
        public String phase() { return phase; }
        public int age() { return age; }
        public List<Vec3> trail() { return new ArrayList<>(trail); }
    }

    /**
     * A flare stores only its launch state. Its position is recomputed on demand from that state
     * and never stored.
     */
    public record Flare(UUID id, Vec3 p, Vec3 v, long birth, int life, float heat, long seed, double drag, double gravity) {
        /**
         * Drag defaults to 0.98 and gravity to 0.04 when the payload omits them.
         */
        private static Flare read(CompoundTag tag) {
            return new Flare(tag.getUUID("Id"), vector(tag, "P"), vector(tag, "V"), tag.getLong("Time"),
                    tag.getInt("Lifetime"), tag.getFloat("Heat"), tag.getLong("Seed"),
                    tag.contains("Drag") ? number(tag, "Drag") : 0.98,
                    tag.contains("Gravity") ? number(tag, "Gravity") : 0.04);
        }

        /**
         * Uses closed-form sums. After n ticks the offset is v times the sum of drag^1..drag^n,
         * minus gravity times the sum over k of (1 - drag^k)/(1 - drag). For drag 0.98 and n 2,
         * velocitySum is 0.98 + 0.9604 = 1.9404 and gravitySum is (2 - 1.9404)/0.02 = 2.98.
         */
        public Vec3 position(long now) {
            double ticks = Math.max(0L, now - birth);
            if (ticks == 0.0) return p;
            // At drag 1 the general form divides by zero, so its limit is used: velocity sum n and
            // gravity sum n(n+1)/2, which is 3 at n 2.
            if (Math.abs(1.0 - drag) < 1.0E-8) {
                return p.add(v.scale(ticks)).add(0.0, -gravity * ticks * (ticks + 1.0) * 0.5, 0.0);
            }
            double dragPower = Math.pow(drag, ticks);
            double velocitySum = drag * (1.0 - dragPower) / (1.0 - drag);
            double gravitySum = (ticks - velocitySum) / (1.0 - drag);
            return p.add(v.scale(velocitySum)).add(0.0, -gravity * gravitySum, 0.0);
        }
    }

    private static double number(CompoundTag tag, String key) { return tag.getDouble(key); }
    /**
     * Reads the keys prefix plus X, Y and Z, such as PX, PY and PZ. CompoundTag returns 0 for any
     * absent key.
     */
    private static Vec3 vector(CompoundTag tag, String prefix) {
        return new Vec3(number(tag, prefix + "X"), number(tag, prefix + "Y"), number(tag, prefix + "Z"));
    }
    private ClientMissileManager() {}
}
