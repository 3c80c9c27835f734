// Stand-in for dev.ryanhcode.sable.render.dynamic_shade.SableDynamicDirectionalShading (host/library code not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.render.dynamic_shade;

public class SableDynamicDirectionalShading {
}
