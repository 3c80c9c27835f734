// Stand-in for net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.world.level.block.entity.BlockEntity;

/** No block entity renderers are registered, so lookups give null. */
public class BlockEntityRenderDispatcher {
    public <E extends BlockEntity> BlockEntityRenderer<E> getRenderer(E blockEntity) {
        return null;
    }
}
