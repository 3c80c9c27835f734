// Stand-in for Sable's SableSkyLightShadows (not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.render.sky_light_shadow;

/** Sky-light shadows cast by sub-levels. */
public final class SableSkyLightShadows {
    private SableSkyLightShadows() {
    }

    public static boolean isEnabled() {
        return false;
    }
}
