/*
 * Invokes EmptyTextureStateShard.cutoutTexture, which returns a texture state's location or an
 * empty Optional when it has none.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import java.util.Optional;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(RenderStateShard.EmptyTextureStateShard.class)
public interface PreviewTextureStateAccessor {
    /**
     * Called on the shard read through PreviewRenderStateAccessor, the last step from render type
     * to texture location.
     */
    @Invoker("cutoutTexture")
    Optional<ResourceLocation> createFireControl$previewTextureLocation();
}
