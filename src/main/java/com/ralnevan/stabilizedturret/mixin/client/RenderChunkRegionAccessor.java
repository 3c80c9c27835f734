/*
 * Accessor that exposes the level held by a RenderChunkRegion, letting chunk-build code reach the
 * full Level behind a region.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import net.minecraft.client.renderer.chunk.RenderChunkRegion;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RenderChunkRegion.class)
public interface RenderChunkRegionAccessor {
    @Accessor("level")
    Level stabilizedTurret$getLevel();
}
