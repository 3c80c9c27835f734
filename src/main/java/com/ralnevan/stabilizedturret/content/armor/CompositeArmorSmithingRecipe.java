/*
 * Smithing recipe that needs an empty template slot, an upgradable base and a composite armor
 * plate, and produces the base upgraded through ArmorUpgrade. It has no fields, so both codecs are
 * unit codecs that always produce the shared instance and write nothing. The vanilla assemble
 * applies one plate, and an overload takes a plate count for callers that apply several at once.
 */
package com.ralnevan.stabilizedturret.content.armor;

import com.ralnevan.stabilizedturret.copypoly.Copypoly;
import com.ralnevan.stabilizedturret.registry.ModArmorUpgrades;
import com.ralnevan.stabilizedturret.registry.ModItems;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SmithingRecipe;
import net.minecraft.world.item.crafting.SmithingRecipeInput;
import net.minecraft.world.level.Level;

/** Upgrades armor with a composite plate; the template slot must be empty. */
public final class CompositeArmorSmithingRecipe implements SmithingRecipe {

    /** Stateless instance shared by both codecs. */
    private static final CompositeArmorSmithingRecipe INSTANCE = new CompositeArmorSmithingRecipe();

    /**
     * MapCodec.unit and StreamCodec.unit read and write no data; every decode returns INSTANCE.
     */
    public static final RecipeSerializer<CompositeArmorSmithingRecipe> SERIALIZER =
            new RecipeSerializer<>() {
                @Override
                public MapCodec<CompositeArmorSmithingRecipe> codec() {
                    return MapCodec.unit(INSTANCE);
                }

                @Override
                public StreamCodec<RegistryFriendlyByteBuf, CompositeArmorSmithingRecipe> streamCodec() {
                    return StreamCodec.unit(INSTANCE);
                }
            };

    @Override
    public boolean matches(SmithingRecipeInput input, Level level) {
        // matches accepts any base for which ArmorUpgrade.canUpgrade holds, which can be broader
        // than the Copypoly-only check in isBaseIngredient.
        return isTemplateIngredient(input.template())
                && ArmorUpgrade.canUpgrade(input.base())
                && isAdditionIngredient(input.addition());
    }

    @Override
    public ItemStack assemble(SmithingRecipeInput input, HolderLookup.Provider registries) {
        return assemble(input, 1);
    }

    /** Upgrades the base by the given number of plates. */
    public ItemStack assemble(SmithingRecipeInput input, int plates) {
        // Checks the template and addition again but not the base; an unsuitable base is left to
        // ArmorUpgrade.upgraded.
        if (!isTemplateIngredient(input.template()) || !isAdditionIngredient(input.addition()))
            return ItemStack.EMPTY;
        return ArmorUpgrade.upgraded(input.base(), plates);
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        // The preview result is a default Copypoly item upgraded by one plate, not the player's
        // actual base.
        return ArmorUpgrade.upgraded(Copypoly.ITEM.get().getDefaultInstance(), 1);
    }

    /**
     * Empty stacks are the only accepted template, so the template slot must stay empty.
     */
    @Override public boolean isTemplateIngredient(ItemStack stack) { return stack.isEmpty(); }
    @Override public boolean isBaseIngredient(ItemStack stack) { return stack.is(Copypoly.ITEM.get()); }
    @Override public boolean isAdditionIngredient(ItemStack stack) {
        return stack.is(ModItems.COMPOSITE_ARMOR_PLATE.get());
    }
    @Override public boolean isIncomplete() { return false; }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return ModArmorUpgrades.SMITHING.get();
    }
}
