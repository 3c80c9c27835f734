/*
 * Raises the far plane returned by getDepthFar to the largest distance reported by the same four
 * effect sources the fog hook uses. This keeps those distant effects from being clipped by the
 * depth range.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.client.AircraftHitParticles;
import com.ralnevan.stabilizedturret.client.ClientWeaponViewState;
import com.ralnevan.stabilizedturret.client.MathematicalMissileVisuals;
import com.ralnevan.stabilizedturret.client.RemoteImpactRenderManager;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(GameRenderer.class)
public abstract class GameRendererRemoteImpactMixin {

    /**
     * 将相机远平面延伸到远距离效果所需的最大距离，不会小于原值。
     */
    @Inject(method = "getDepthFar", at = @At("RETURN"), cancellable = true)
    private void stabilizedTurret$extendRemoteImpactFarPlane(
            CallbackInfoReturnable<Float> callback) {
        // The four sources are combined by max in two pairs; the grouping does not change the
        // result.
        float missileFarPlane = Math.max(
                MathematicalMissileVisuals.antiRadiationFarDistance(),
                ClientWeaponViewState.requiredTrailFarDistance());
        float farPlane = Math.max(
                RemoteImpactRenderManager.requiredFarDistance(),
                AircraftHitParticles.requiredFarDistance());
        // Example: with a vanilla far plane of 512, an impact distance of 1500 and the others at
        // 0, the result is 1500. If every source reports 0 or less, the vanilla value is kept.
        callback.setReturnValue(Math.max(callback.getReturnValue(),
                Math.max(missileFarPlane, farPlane)));
    }
}
