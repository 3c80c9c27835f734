/*
 * Wraps the item overrides returned by PolyModel so a damaged-item model from PolyArmorModel takes
 * precedence. After getOverrides returns, the original overrides are captured and replaced by an
 * anonymous ItemOverrides. Its resolve asks PolyArmorModel.damagedItem first and falls back to the
 * original resolve when that gives null.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.client.armor.PolyArmorModel;
import com.ralnevan.stabilizedturret.copypoly.client.PolyModel;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = PolyModel.class, remap = false)
public abstract class PolyArmorModelMixin {
    @Inject(method = "getOverrides", at = @At("RETURN"), cancellable = true)
    private void fireControl$damagedItem(CallbackInfoReturnable<ItemOverrides> cir) {
        var original = cir.getReturnValue();
        PolyModel model = (PolyModel) (Object) this;
        // A new wrapper is built on every getOverrides call, and each one holds the model and
        // original overrides from that same call.
        cir.setReturnValue(new ItemOverrides() {
            @Override
            public BakedModel resolve(
                BakedModel base,
                ItemStack stack,
                ClientLevel level,
                LivingEntity entity,
                int seed
            ) {
                BakedModel damaged = PolyArmorModel.damagedItem(model, stack);
                // A non-null damaged model bypasses the original overrides entirely for that
                // stack.
                return damaged != null ? damaged : original.resolve(base, stack, level, entity, seed);
            }
        });
    }
}
