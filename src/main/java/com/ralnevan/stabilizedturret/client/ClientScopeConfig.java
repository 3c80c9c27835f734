/*
 * Holds client-side zoom limits for the weapon sight and the optical pod in a NeoForge config
 * spec, together with each one's current zoom in a static field. The getters re-clamp the stored
 * zoom into the current limits on every read, so changed limits take effect at the next read. The
 * setters round requests to whole steps before clamping. Until the spec is loaded, the limits come
 * from the declared defaults.
 */
package com.ralnevan.stabilizedturret.client;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class ClientScopeConfig {
    public static final ModConfigSpec SPEC;
    private static final ModConfigSpec.IntValue SCOPE_MIN_ZOOM;
    private static final ModConfigSpec.IntValue SCOPE_MAX_ZOOM;
    private static final ModConfigSpec.IntValue POD_MIN_ZOOM;
    private static final ModConfigSpec.IntValue POD_MAX_ZOOM;
    /**
     * NaN marks an unset zoom, and clamp turns any non-finite value into the minimum, so the first
     * getZoom returns the minimum (1 by default).
     */
    private static double scopeZoom = Double.NaN;
    private static double podZoom = Double.NaN;

    static {
        final ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        b.comment("Client-only fire-control sight settings").push("scope");
        SCOPE_MIN_ZOOM = b
            .comment("Minimum sight magnification. If greater than the maximum, the maximum takes precedence.")
            .defineInRange("minZoom", 1, 1, 100);
        SCOPE_MAX_ZOOM = b
            .comment("Maximum sight magnification available with the mouse wheel.")
            .defineInRange("maxZoom", 32, 1, 100);
        POD_MIN_ZOOM = b
            .comment("Minimum optical pod magnification. If greater than the maximum, the maximum takes precedence.")
            .defineInRange("podMinZoom", 1, 1, 100);
        POD_MAX_ZOOM = b
            .comment("Maximum optical pod magnification available with the mouse wheel.")
            .defineInRange("podMaxZoom", 32, 1, 100);
        b.pop();
        SPEC = b.build();
    }

    public static double getZoom() {
        // The clamped value is written back, so a later lowering of the maximum also shrinks the
        // stored zoom.
        scopeZoom = clamp(scopeZoom, getMinZoom(), getMaxZoom());
        return scopeZoom;
    }

    public static void setZoom(final double zoom) {
        // Non-finite requests are ignored. Math.rint rounds half to even, so 2.5 becomes 2 and 3.5
        // becomes 4, and 40 with a maximum of 32 becomes 32.
        if (Double.isFinite(zoom))
            scopeZoom = clamp(Math.rint(zoom), getMinZoom(), getMaxZoom());
    }

    public static double getPodZoom() {
        podZoom = clamp(podZoom, getPodMinZoom(), getPodMaxZoom());
        return podZoom;
    }

    public static void setPodZoom(final double zoom) {
        if (Double.isFinite(zoom))
            podZoom = clamp(Math.rint(zoom), getPodMinZoom(), getPodMaxZoom());
    }

    public static int getMinZoom() {
        // A configured minimum above the maximum is lowered to it. With a minimum of 50 and a
        // maximum of 32, the range collapses to exactly 32.
        return Math.min(value(SCOPE_MIN_ZOOM), getMaxZoom());
    }

    public static int getMaxZoom() {
        return value(SCOPE_MAX_ZOOM);
    }

    public static int getPodMinZoom() {
        return Math.min(value(POD_MIN_ZOOM), getPodMaxZoom());
    }

    public static int getPodMaxZoom() {
        return value(POD_MAX_ZOOM);
    }

    private static int value(final ModConfigSpec.IntValue value) {
        // Before the spec is loaded, the declared default is read instead of the stored value.
        return SPEC.isLoaded() ? value.get() : value.getDefault();
    }

    private static double clamp(final double zoom, final int min, final int max) {
        // A non-finite zoom falls back to the minimum. Otherwise the zoom is bounded above by max
        // and then below by min.
        return Double.isFinite(zoom) ? Math.max(min, Math.min(max, zoom)) : min;
    }

    private ClientScopeConfig() {}
}
