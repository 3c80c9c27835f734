// Stand-in for net.minecraft.tags.FluidTags (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.tags;

public class FluidTags {
}
