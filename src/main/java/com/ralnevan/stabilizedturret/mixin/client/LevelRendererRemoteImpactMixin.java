/*
 * Once LevelRenderer.setupRender returns, passes the renderer's visible-section list, the frame's
 * camera and its frustum to RemoteImpactRenderManager, which adds remote impact sections to that
 * list.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.client.RemoteImpactRenderManager;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
public abstract class LevelRendererRemoteImpactMixin {
    /**
     * Shadowed private list that is changed in place; being final, the reference itself is never
     * replaced.
     */
    @Shadow
    @Final
    private ObjectArrayList<SectionRenderDispatcher.RenderSection> visibleSections;

    /** Appends remote impact sections to the visible list after each render setup. */
    @Inject(method = "setupRender", at = @At("RETURN"))
    private void stabilizedTurret$appendRemoteImpactSections(
            Camera camera,
            Frustum frustum,
            boolean hasCapturedFrustum,
            boolean spectator,
            CallbackInfo ci
    ) {
        // Runs at RETURN, so it acts on the list as setupRender leaves it for this frame.
        RemoteImpactRenderManager.appendVisibleSections(visibleSections, camera, frustum);
    }
}
