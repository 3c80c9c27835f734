// Stand-in for net.minecraft.client.renderer.chunk.RenderRegionCache (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client.renderer.chunk;

public class RenderRegionCache {
}
