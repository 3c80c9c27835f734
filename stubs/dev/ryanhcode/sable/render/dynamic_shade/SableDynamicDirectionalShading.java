// Stand-in for Sable's SableDynamicDirectionalShading (not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.render.dynamic_shade;

/** Directional shading of rotated sub-level faces. */
public final class SableDynamicDirectionalShading {
    private SableDynamicDirectionalShading() {
    }

    public static boolean isEnabled() {
        return false;
    }
}
