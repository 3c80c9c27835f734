package com.ralnevan.stabilizedturret.content.controller;

/**
 * Marks a fire-control launch in progress on this thread, so that the native missile code's own
 * forceload commands and chunk tickets are held back while the launch runs. Scopes nest.
 */
public final class FireControlMissileCommandGuard {
    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);

    private FireControlMissileCommandGuard() {
    }

    public static Scope enter() {
        DEPTH.get()[0]++;
        return new Scope();
    }

    /** A launch for one bound device; the guard is the same as for any other launch. */
    public static Scope enter(BindingRef ref) {
        return enter();
    }

    public static boolean isLaunching() {
        return DEPTH.get()[0] > 0;
    }

    public static final class Scope implements AutoCloseable {
        private Scope() {
        }

        @Override
        public void close() {
            DEPTH.get()[0]--;
        }
    }
}
