package com.ralnevan.stabilizedturret.client;

import java.util.Arrays;

/**
 * Client-side, per-kind gate for rocket particle sprites: each kind may spawn at most {@code perTick}
 * particles per tick and keep at most {@code maxLive} alive at once. A ticket frees its slot when closed;
 * tickets handed out before {@link #clear()} free nothing.
 */
public final class RocketParticleBudget {

    public enum Kind {
        FLAME(24, 96, 5),
        SMOKE(8, 128, 32),
        EXPLOSION(12, 192, 50),
        FLARE_GLOW(32, 256, 12),
        FLARE_SPARK(24, 48, 3),
        FLARE_SMOKE(8, 128, 32);

        public final int perTick;
        public final int maxLive;
        public final int lifetime;

        Kind(int perTick, int maxLive, int lifetime) {
            this.perTick = perTick;
            this.maxLive = maxLive;
            this.lifetime = lifetime;
        }

    }

    private final int[] live = new int[Kind.values().length];
    private final int[] spawned = new int[Kind.values().length];
    /**
     * Long.MIN_VALUE acts as "no tick seen yet", so the first acquire always resets the per-tick
     * counts.
     */
    private long currentTick = Long.MIN_VALUE;
    private long generation;

    public Ticket acquire(Kind kind, long tick) {
        // Per-tick counts reset lazily on the first acquire of a different tick, whether that tick
        // is later or earlier.
        if (tick != currentTick) {
            Arrays.fill(spawned, 0);
            currentTick = tick;
        }

        int index = kind.ordinal();
        // Null means the spawn is refused; the caller has no ticket and nothing to close.
        if (live[index] >= kind.maxLive || spawned[index] >= kind.perTick) return null;
        live[index]++;
        spawned[index]++;
        return new Ticket(index, generation);
    }

    public void clear() {
        // Raising the generation turns close() on every older ticket into a no-op, so they cannot
        // push live counts below zero after the reset.
        ++generation;
        currentTick = Long.MIN_VALUE;
        Arrays.fill(live, 0);
        Arrays.fill(spawned, 0);
    }

    public int live(Kind kind) {
        return live[kind.ordinal()];
    }

    public final class Ticket implements AutoCloseable {
        private final int index;
        private final long acquiredGeneration;
        private boolean closed;

        private Ticket(int index, long generation) {
            this.index = index;
            this.acquiredGeneration = generation;
        }

        @Override
        public void close() {
            // A repeated close frees the slot only once.
            if (closed) return;
            closed = true;
            if (acquiredGeneration == generation) {
                --live[index];
            }
        }
    }
}
