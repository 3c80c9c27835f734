// Stand-in for net.minecraft.client.renderer.chunk.RenderChunkRegion (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client.renderer.chunk;

import net.minecraft.world.level.Level;

/** The slice of a level a chunk section is built from. */
public class RenderChunkRegion {
    private final Level level;

    public RenderChunkRegion(Level level) {
        this.level = level;
    }
}
