/*
 * On the client's continueAttack, this hook checks whether the player is breaking a block with
 * Create's wrench in the main hand. If the crosshair block is one FoldingMagazineBlock reports as
 * a magazine, it stops the current block break and skips the rest of continueAttack. In every
 * other case continueAttack runs unchanged.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.content.magazine.FoldingMagazineBlock;
import com.simibubi.create.AllItems;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 主手持扳手对准弹匣方块持续攻击时，停止并取消方块破坏。
 */
@Mixin(Minecraft.class)
abstract class FoldingMagazineWrenchMixin {

    @Inject(method = "continueAttack", at = @At("HEAD"), cancellable = true)
    private void createFireControl$preventHeldWrenchMining(boolean destroyingBlock,
                                                           CallbackInfo callback) {
        Minecraft client = (Minecraft) (Object) this;
        // Leaves vanilla behavior alone when no block is being destroyed, when the player or game
        // mode is missing, or when the main hand holds anything but the wrench.
        if (!destroyingBlock || client.player == null || client.gameMode == null
                || !AllItems.WRENCH.isIn(client.player.getMainHandItem())) return;

        if (client.hitResult instanceof BlockHitResult hit
                && hit.getType() == HitResult.Type.BLOCK
                && FoldingMagazineBlock.isMagazine(
                        client.player.level().getBlockState(hit.getBlockPos()))) {
            // Ends the break already in progress; cancelling alone would only skip this tick's
            // continuation.
            client.gameMode.stopDestroyBlock();
            callback.cancel();
        }
    }
}
