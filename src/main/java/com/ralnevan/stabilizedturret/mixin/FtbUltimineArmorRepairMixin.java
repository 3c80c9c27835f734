/*
 * Intercepts the Ultimine right-click dispatch for one case: a PolyBlock right-clicked while
 * holding a composite armour plate. That case runs ArmorRepair.repair over Ultimine's cached
 * selection. The repair's integer result becomes the dispatcher's return value, which skips the
 * remaining handlers. Any other block or held item falls through to the original dispatch.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.content.armor.ArmorRepair;
import com.ralnevan.stabilizedturret.copypoly.PolyBlock;
import com.ralnevan.stabilizedturret.registry.ModItems;

import dev.ftb.mods.ftbultimine.FTBUltiminePlayerData;
import dev.ftb.mods.ftbultimine.api.shape.ShapeContext;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Runs composite armour plate repair on poly blocks through Ultimine before its other right-click
 * handlers.
 */
@Mixin(targets = "dev.ftb.mods.ftbultimine.rightclick.RightClickDispatcher", remap = false)
public abstract class FtbUltimineArmorRepairMixin {

    @Inject(method = "dispatchRightClick", at = @At("HEAD"), cancellable = true)
    private void fireControl$repairBeforeCopycatHandlers(ShapeContext ctx, InteractionHand hand,
            FTBUltiminePlayerData data, CallbackInfoReturnable<Integer> cir) {
        ServerPlayer player = ctx.player();
        // Both the clicked block and the item in the used hand must match, otherwise dispatch
        // continues normally.
        if (!(ctx.origState().getBlock() instanceof PolyBlock)
                || !player.getItemInHand(hand).is(ModItems.COMPOSITE_ARMOR_PLATE.get()))
            return;

        // Passes the clicked position and face, the cached selection and the context's block limit
        // to the repair.
        cir.setReturnValue(ArmorRepair.repair(player, hand, ctx.origPos(), ctx.face(),
                data.cachedPositions(), ctx.maxBlocks()));
    }
}
