// Stand-in for Sable's SableClientConfig (not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable;

import java.util.function.Supplier;

/** Sable's client settings. */
public final class SableClientConfig {
    /** Multiplier of the sub-level camera's zoom speed. */
    public static final Supplier<Double> ZOOM_SENSITIVITY = () -> 1.0;

    private SableClientConfig() {
    }
}
