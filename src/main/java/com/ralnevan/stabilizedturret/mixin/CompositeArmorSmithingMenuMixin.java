/*
 * Lets smithing composite armor use a whole stack of plates at once. createResult builds the
 * preview from the full count in the addition slot. When the result is taken, the number of plates
 * used is worked out at the start of onTake, then shared through @Share with the wrapped
 * shrinkStackInSlot. That call removes exactly that many plates from slot 2 instead of one. The
 * shared count starts at 0 and is set only for a composite recipe, so other recipes and other
 * slots shrink as vanilla does.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.content.armor.ArmorUpgrade;
import com.ralnevan.stabilizedturret.content.armor.CompositeArmorSmithingRecipe;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalIntRef;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.ItemCombinerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SmithingMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.SmithingRecipe;
import net.minecraft.world.item.crafting.SmithingRecipeInput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SmithingMenu.class)
public abstract class CompositeArmorSmithingMenuMixin extends ItemCombinerMenu {

    /**
     * The recipe chosen for the current inputs; it may be null when nothing matches.
     */
    @Shadow
    private RecipeHolder<SmithingRecipe> selectedRecipe;

    /**
     * Exists so the class compiles against ItemCombinerMenu's constructor.
     */
    protected CompositeArmorSmithingMenuMixin(final MenuType<?> type, final int id, final Inventory inventory,
                                              final ContainerLevelAccess access) {
        super(type, id, inventory, access);
    }

    @WrapOperation(
            method = "createResult",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/item/crafting/SmithingRecipe;assemble(Lnet/minecraft/world/item/crafting/RecipeInput;Lnet/minecraft/core/HolderLookup$Provider;)Lnet/minecraft/world/item/ItemStack;"))
    private ItemStack fireControl$previewBatch(final SmithingRecipe recipe, final RecipeInput input,
                                               final HolderLookup.Provider registries,
                                               final Operation<ItemStack> original) {
        // The composite recipe gets the whole addition stack size, so the preview shows the
        // upgrade for every plate offered rather than one.
        if (recipe instanceof CompositeArmorSmithingRecipe upgrade && input instanceof SmithingRecipeInput smithing) {
            return upgrade.assemble(smithing, smithing.addition().getCount());
        }
        return original.call(recipe, input, registries);
    }

    @Inject(method = "onTake", at = @At("HEAD"))
    private void fireControl$countPlates(final Player player, final ItemStack result, final CallbackInfo ci,
                                         @Share("platesUsed") final LocalIntRef platesUsed) {
        // Gating on selectedRecipe leaves platesUsed at 0 for any other recipe.
        if (selectedRecipe != null && selectedRecipe.value() instanceof CompositeArmorSmithingRecipe) {
            // Slot 1 is the item being upgraded and slot 2 the plates; ArmorUpgrade works out how
            // many plates that item can take from the count offered.
            platesUsed.set(ArmorUpgrade.platesUsed(inputSlots.getItem(1), inputSlots.getItem(2).getCount()));
        }
    }

    @WrapOperation(
            method = "onTake",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/inventory/SmithingMenu;shrinkStackInSlot(I)V"))
    private void fireControl$consumeBatch(final SmithingMenu menu, final int slot, final Operation<Void> original,
                                          @Share("platesUsed") final LocalIntRef platesUsed) {
        // Only the plate slot with a positive count takes the batch path; template and base slots
        // always shrink by one.
        if (slot == 2 && platesUsed.get() > 0) {
            ItemStack plates = inputSlots.getItem(slot);
            // For example, with 5 plates and platesUsed 3, two plates stay in the slot.
            plates.shrink(platesUsed.get());
            // A stack shrunk to nothing is stored as ItemStack.EMPTY rather than left as an empty
            // stack.
            inputSlots.setItem(slot, plates.isEmpty() ? ItemStack.EMPTY : plates);
        } else {
            original.call(menu, slot);
        }
    }
}
