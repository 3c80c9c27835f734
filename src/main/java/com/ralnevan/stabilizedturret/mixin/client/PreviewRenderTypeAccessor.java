/*
 * Reads the composite state held by RenderType's CompositeRenderType subclass, for a render type
 * cast to this interface.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * The target is named by string because the nested class is not public and cannot be written as a
 * class literal.
 */
@Mixin(targets = "net.minecraft.client.renderer.RenderType$CompositeRenderType")
public interface PreviewRenderTypeAccessor {
    @Accessor("state")
    RenderType.CompositeState createFireControl$previewState();
}
