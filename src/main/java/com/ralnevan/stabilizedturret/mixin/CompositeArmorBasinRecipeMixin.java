/*
 * Sends Create basin matching and applying for composite armor recipes to
 * CompositeArmorBasin.process. match checks with simulate set to true, and apply runs the same
 * check with it set to false, so both paths share one rule. Setting a return value cancels
 * Create's own method, and the recipe's required heat is passed through. Any other recipe returns
 * early and Create handles it as usual. For example, a CompositeArmorMixingRecipe in apply returns
 * process(basin, requiredHeat, false) instead of Create's result.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.content.armor.CompositeArmorBasin;
import com.ralnevan.stabilizedturret.content.armor.CompositeArmorCompactingRecipe;
import com.ralnevan.stabilizedturret.content.armor.CompositeArmorMixingRecipe;
import com.simibubi.create.content.processing.basin.BasinBlockEntity;
import com.simibubi.create.content.processing.basin.BasinRecipe;

import net.minecraft.world.item.crafting.Recipe;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = BasinRecipe.class, remap = false)
public abstract class CompositeArmorBasinRecipeMixin {

    /**
     * Uses simulate = true, so matching is meant only to test the basin.
     */
    @Inject(method = "match", at = @At("HEAD"), cancellable = true)
    private static void fireControl$matchUpgrade(BasinBlockEntity basin, Recipe<?> recipe,
                                                 CallbackInfoReturnable<Boolean> cir) {
        fireControl$processUpgrade(basin, recipe, cir, true);
    }

    /**
     * The full descriptor selects the two-argument apply overload.
     */
    @Inject(method = "apply(Lcom/simibubi/create/content/processing/basin/BasinBlockEntity;Lnet/minecraft/world/item/crafting/Recipe;)Z",
            at = @At("HEAD"), cancellable = true)
    private static void fireControl$applyUpgrade(BasinBlockEntity basin, Recipe<?> recipe,
                                                 CallbackInfoReturnable<Boolean> cir) {
        fireControl$processUpgrade(basin, recipe, cir, false);
    }

    @Unique
    private static void fireControl$processUpgrade(BasinBlockEntity basin, Recipe<?> recipe,
                                                   CallbackInfoReturnable<Boolean> cir, boolean simulate) {
        // Both the BasinRecipe type and one of the two composite classes are required; a plain
        // Recipe or another BasinRecipe leaves the return value unset.
        if (!(recipe instanceof BasinRecipe upgrade)
                || !(upgrade instanceof CompositeArmorCompactingRecipe || upgrade instanceof CompositeArmorMixingRecipe)) {
            return;
        }
        cir.setReturnValue(CompositeArmorBasin.process(basin, upgrade.getRequiredHeat(), simulate));
    }
}
