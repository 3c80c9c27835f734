/*
 * Reads the texture state stored in a RenderType.CompositeState. With the other two preview
 * accessors, code can go from a render type to its state, to that state's texture, and to the
 * texture's location.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RenderType.CompositeState.class)
public interface PreviewRenderStateAccessor {
    @Accessor("textureState")
    RenderStateShard.EmptyTextureStateShard createFireControl$previewTexture();
}
