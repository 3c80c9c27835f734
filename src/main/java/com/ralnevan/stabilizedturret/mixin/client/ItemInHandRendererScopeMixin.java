/*
 * Cancels first-person hand and held-item rendering at the start of renderHandsWithItems whenever
 * the optical aim view, television guidance or the weapon view is active.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.client.ClientAimState;
import com.ralnevan.stabilizedturret.client.ClientTelevisionGuidanceState;
import com.ralnevan.stabilizedturret.client.ClientWeaponViewState;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hides the first-person hands and held items while an optical, television
 * guidance or weapon view is active.
 */
@Mixin(ItemInHandRenderer.class)
public abstract class ItemInHandRendererScopeMixin {
    @Inject(method = "renderHandsWithItems", at = @At("HEAD"), cancellable = true)
    private void stabilizedTurret$hideScopedHands(
            float partialTicks, PoseStack poseStack,
            MultiBufferSource.BufferSource buffer,
            LocalPlayer player, int combinedLight, CallbackInfo ci
    ) {
        // Any one of the three states is enough, and cancelling at HEAD skips both hands and their
        // items for that frame.
        if (ClientAimState.isOpticalView()
                || ClientTelevisionGuidanceState.isActive()
                || ClientWeaponViewState.isActive()) {
            ci.cancel();
        }
    }
}
