/*
 * A single RETURN hook on getFov narrows the returned field of view by the scope zoom factor while
 * the optical view is active. Any other view gets the vanilla value.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.client.ClientAimState;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 狙击镜渲染放大。
 *
 * <p>在 {@link GameRenderer#getFov} 的 RETURN 处，将返回的 FOV 半角正切
 * 除以倍率再 atan，得到放大后的 FOV。</p>
 */
@Mixin(GameRenderer.class)
public abstract class GameRendererScopeZoomMixin {

    /**
     * 在光学视野下放大渲染视野。
     *
     * <p>公式 {@code fov' = 2·atan(tan(fov/2) / zoom)}，画面中心区域的
     * 放大倍率约等于 zoom。</p>
     */
    @Inject(method = "getFov", at = @At("RETURN"), cancellable = true)
    private void stabilizedTurret$applyScopeMagnification(
            Camera camera,
            float partialTick,
            boolean useFovSetting,
            CallbackInfoReturnable<Double> callback) {

        // 只有光学视野才进行 FOV 放大。
        if (!ClientAimState.isOpticalView()) return;

        // The returned FOV is in degrees and is converted to radians before the tangent is taken.
        double fov = callback.getReturnValue();
        double zoom = ClientAimState.getScopeZoom();

        // fov' = 2·atan(tan(fov·0.5) / zoom)
        double effectiveFov = 2.0 * Math.atan(Math.tan(Math.toRadians(fov) * 0.5) / zoom);
        // Example: fov 70 and zoom 4 give tan(35°) ≈ 0.700, then 0.175, then atan ≈ 9.93°, so the
        // new FOV is about 19.9°. A zoom of 1 leaves the FOV unchanged.
        double newFov = Math.toDegrees(effectiveFov);
        callback.setReturnValue(newFov);
    }
}
