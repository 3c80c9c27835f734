// Stand-in for com.yuushya.modelling.client.anvilcraft.rendering.CachedRegion (host/library code not served by any registry): only the members this mod calls.
package com.yuushya.modelling.client.anvilcraft.rendering;

import com.yuushya.modelling.blockentity.transformData.TransformItemData;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;

public final class CachedRegion {
    /** Red, green and blue of the item's tint, each 0 to 1. */
    public static float[] getColorComponents(TransformItemData itemData, BakedModel model, BakedQuad quad) {
        int color = itemData.color;
        return new float[] {((color >> 16) & 0xFF) / 255.0F, ((color >> 8) & 0xFF) / 255.0F, (color & 0xFF) / 255.0F};
    }

    private CachedRegion() {
    }
}
