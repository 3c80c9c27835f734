/*
 * Tracks, per thread, how deeply Create contraption rendering is nested, so that code can ask
 * whether it is running inside one; enter and exit calls are meant to come in pairs.
 */
package com.ralnevan.stabilizedturret.client.compat;

public final class YuushyaCannonRenderContext {
    private static final ThreadLocal<Integer> CREATE_CONTRAPTION_DEPTH =
            ThreadLocal.withInitial(() -> 0);

    public static void enterCreateContraption() {
        CREATE_CONTRAPTION_DEPTH.set(CREATE_CONTRAPTION_DEPTH.get() + 1);
    }

    public static void exitCreateContraption() {
        // At zero or below, the thread's value is removed, so an extra exit leaves the depth at
        // zero.
        int depth = CREATE_CONTRAPTION_DEPTH.get() - 1;
        if (depth <= 0) {
            CREATE_CONTRAPTION_DEPTH.remove();
            return;
        }
        CREATE_CONTRAPTION_DEPTH.set(depth);
    }

    public static boolean isRenderingCreateContraption() {
        return CREATE_CONTRAPTION_DEPTH.get() > 0;
    }

    private YuushyaCannonRenderContext() {}
}
