/*
 * Optionally hooks another mod's renderer for an electro-optical pod block entity and skips the
 * render call when ClientAimState asks for the pod head to be hidden. The mixin is pseudo and the
 * injection has require = 0, so a missing target class or method leaves the hook unapplied instead
 * of failing.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.client.ClientAimState;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.mcreator.myfirstmod.client.renderer.ElectroopticalpodRenderer", remap = false)
public abstract class ElectroOpticalPodRendererMixin {
    @Inject(
            method = "render(Lnet/mcreator/myfirstmod/block/entity/ElectroopticalpodBlockEntity;"
                    + "FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
            at = @At("HEAD"),
            cancellable = true,
            require = 0)
    private void stabilizedTurret$hidePodHeadInPodView(
            @Coerce Object pod,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight,
            int packedOverlay,
            CallbackInfo callback) {
        // The pod arrives as a coerced Object because its class is not compiled against. The
        // instanceof check recovers a BlockEntity for the visibility query, and anything else
        // renders normally.
        if (pod instanceof BlockEntity blockEntity
                && ClientAimState.shouldHidePodHead(blockEntity)) {
            callback.cancel();
        }
    }
}
