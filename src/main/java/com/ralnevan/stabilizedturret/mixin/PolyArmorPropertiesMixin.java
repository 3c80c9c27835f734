/*
 * Makes Create Big Cannons' block armor lookup return a provider passed through
 * EquivalentArmor.wrap. Poly blocks get PolyArmorProperties.INSTANCE in place of the normal
 * lookup. Every other block keeps the provider the handler found, and that provider is wrapped as
 * the method returns.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.content.armor.EquivalentArmor;
import com.ralnevan.stabilizedturret.content.armor.PolyArmorProperties;
import com.ralnevan.stabilizedturret.copypoly.PolyBlock;

import net.minecraft.world.level.block.Block;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import rbasamoyai.createbigcannons.block_armor_properties.BlockArmorPropertiesHandler;
import rbasamoyai.createbigcannons.block_armor_properties.BlockArmorPropertiesProvider;

@Mixin(value = BlockArmorPropertiesHandler.class, remap = false)
public abstract class PolyArmorPropertiesMixin {
    @Inject(method = "getProperties(Lnet/minecraft/world/level/block/Block;)Lrbasamoyai/createbigcannons/block_armor_properties/BlockArmorPropertiesProvider;",
            at = @At("HEAD"), cancellable = true)
    private static void fireControl$armor(Block block, CallbackInfoReturnable<BlockArmorPropertiesProvider> cir) {
        // Setting the return value cancels at the head, so the RETURN handler below never runs for
        // this call and the poly provider is wrapped exactly once.
        if (block instanceof PolyBlock) cir.setReturnValue(EquivalentArmor.wrap(PolyArmorProperties.INSTANCE));
    }

    @Inject(method = "getProperties(Lnet/minecraft/world/level/block/Block;)Lrbasamoyai/createbigcannons/block_armor_properties/BlockArmorPropertiesProvider;",
            at = @At("RETURN"), cancellable = true)
    private static void fireControl$allBlockThickness(Block block, CallbackInfoReturnable<BlockArmorPropertiesProvider> cir) {
        // Runs at the returns of the unmodified lookup, so it only ever sees non-poly blocks.
        cir.setReturnValue(EquivalentArmor.wrap(cir.getReturnValue()));
    }
}
