// Stand-in for net.minecraft.client.renderer.ItemBlockRenderTypes (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client.renderer;

import net.minecraft.world.level.block.state.BlockState;

/** No per-block layers are registered, so every block draws in the solid layer. */
public class ItemBlockRenderTypes {
    public static RenderType getChunkRenderType(BlockState state) {
        return RenderType.solid();
    }
}
