// Stand-in for net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity> {
    BlockEntityRenderer<T> create(Context context);

    /** What block entity renderers are built with. */
    class Context {
        public Font getFont() {
            return Minecraft.getInstance().font;
        }
    }
}
