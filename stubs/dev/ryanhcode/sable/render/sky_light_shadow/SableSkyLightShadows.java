// Stand-in for dev.ryanhcode.sable.render.sky_light_shadow.SableSkyLightShadows (host/library code not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.render.sky_light_shadow;

public class SableSkyLightShadows {
}
