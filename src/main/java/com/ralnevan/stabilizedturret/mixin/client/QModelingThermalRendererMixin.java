/*
 * Redirects how the QModeling workspace renderer draws its geometry when the thermal bridge asks
 * for native geometry. Both isBackendOn checks in render() are rewritten. A thermal or preview
 * pass goes down the immediate native-geometry path instead of the Flywheel instance path. The
 * whole render() call is wrapped so that, in that mode, the original body runs inside
 * QModelingThermalRenderBridge.render with the buffer source the bridge supplies.
 * renderNativeGeometry() is routed through QModelingThermalGeometryCache. An active
 * PreviewCaptureScope overrides thermal mode in both places and keeps the normal buffers.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.client.compat.QModelingThermalGeometryCache;
import com.ralnevan.stabilizedturret.client.compat.QModelingThermalRenderBridge;
import com.ralnevan.stabilizedturret.client.preview.PreviewCaptureScope;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;

@Pseudo
@Mixin(targets = "qwxon.qmodeling.client.render.WorkspaceBlockEntityRenderer", remap = false)
public abstract class QModelingThermalRendererMixin {
    @ModifyExpressionValue(
            method = "render(Lqwxon/qmodeling/block/entity/WorkspaceBlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
            at = @At(
                    value = "INVOKE",
                    target = "Ldev/engine_room/flywheel/api/backend/BackendManager;isBackendOn()Z"
            ),
            require = 0
    )
    private boolean createFireControl$enableThermalGeometry(boolean backendOn) {
        // The backend counts as on only when Flywheel reports it on, thermal native geometry is
        // off and no preview capture is running. With the bridge in native mode, for example, this
        // returns false even on a live backend, so the renderer falls back to drawing geometry
        // itself.
        return backendOn && !QModelingThermalRenderBridge.useNativeGeometry() && !PreviewCaptureScope.active();
    }

    @ModifyExpressionValue(
            method = "render(Lqwxon/qmodeling/block/entity/WorkspaceBlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lqwxon/qmodeling/client/render/WorkspaceFlywheelVisual;shouldRenderNativeGeometry(Lqwxon/qmodeling/block/entity/WorkspaceBlockEntity;)Z"
            ),
            require = 0
    )
    private boolean createFireControl$previewNativeGeometry(boolean nativeGeometry) {
        // A preview capture forces native geometry, whatever QModeling decided, so captured images
        // contain the model even when Flywheel would normally draw it.
        return nativeGeometry || PreviewCaptureScope.active();
    }

    @WrapMethod(
            method = "render(Lqwxon/qmodeling/block/entity/WorkspaceBlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V"
    )
    private void createFireControl$drawThermalGeometry(
            @Coerce Object workspace,
            float partialTick,
            PoseStack pose,
            MultiBufferSource buffers,
            int light,
            int overlay,
            Operation<Void> original
    ) {
        // This is the same condition that made isBackendOn read false above, so the
        // bridge-supplied buffers are used exactly when the native path was forced for thermal
        // rendering.
        if (QModelingThermalRenderBridge.useNativeGeometry() && !PreviewCaptureScope.active()) {
            // The lambda replays the original call with every argument unchanged except the buffer
            // source, which becomes the one the bridge passes in.
            QModelingThermalRenderBridge.render(
                    buffers,
                    thermalBuffers -> original.call(workspace, partialTick, pose, thermalBuffers, light, overlay)
            );
        } else {
            // Outside thermal mode, or during a preview, the original render runs with the
            // caller's buffers untouched.
            original.call(workspace, partialTick, pose, buffers, light, overlay);
        }
    }

    @WrapMethod(
            method = "renderNativeGeometry(Lqwxon/qmodeling/block/entity/WorkspaceBlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V"
    )
    private void createFireControl$cacheThermalGeometry(
            @Coerce Object workspace,
            float partialTick,
            PoseStack pose,
            MultiBufferSource buffers,
            int light,
            int overlay,
            Operation<Void> original
    ) {
        // The cache receives the workspace and render state and may run the callback with a pose
        // and source of its own. The original draw only happens when the cache invokes it, with
        // partial tick, light and overlay passed through unchanged.
        QModelingThermalGeometryCache.render(
                workspace,
                pose,
                buffers,
                light,
                overlay,
                (localPose, source) -> original.call(workspace, partialTick, localPose, source, light, overlay)
        );
    }
}
