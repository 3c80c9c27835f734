// Stand-in for Create's BasinBlockEntity (not served by any registry): only the members this mod calls.
package com.simibubi.create.content.processing.basin;

import java.util.ArrayList;
import java.util.List;

import com.simibubi.create.content.processing.burner.BlazeBurnerBlock;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.filtering.FilteringBehaviour;
import com.simibubi.create.foundation.item.SmartInventory;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A basin: nine input slots, nine output slots and an output filter. Outputs are accepted while
 * they fit into the output slots.
 */
public class BasinBlockEntity extends SmartBlockEntity {
    protected final SmartInventory inputInventory = new SmartInventory(9, this);
    protected final SmartInventory outputInventory = new SmartInventory(9, this);
    protected final FilteringBehaviour filtering = new FilteringBehaviour(this);
    protected boolean contentsChanged;

    public BasinBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public static BlazeBurnerBlock.HeatLevel getHeatLevelOf(BlockState state) {
        return state.hasProperty(BlazeBurnerBlock.HEAT_LEVEL) ? state.getValue(BlazeBurnerBlock.HEAT_LEVEL)
                : BlazeBurnerBlock.HeatLevel.NONE;
    }

    public boolean canContinueProcessing() {
        return true;
    }

    public SmartInventory getInputInventory() {
        return inputInventory;
    }

    public FilteringBehaviour getFilter() {
        return filtering;
    }

    /** Puts the outputs into the output slots; false, and nothing put, when they do not all fit. */
    public boolean acceptOutputs(List<ItemStack> outputItems, List<?> outputFluids, boolean simulate) {
        if (!outputFluids.isEmpty()) return false;
        List<ItemStack> placed = new ArrayList<>();
        for (ItemStack output : outputItems) {
            ItemStack rest = output.copy();
            for (int slot = 0; slot < outputInventory.getSlots() && !rest.isEmpty(); slot++)
                rest = outputInventory.insertItem(slot, rest, true);
            if (!rest.isEmpty()) return false;
            placed.add(output);
        }
        if (simulate) return true;
        for (ItemStack output : placed) {
            ItemStack rest = output.copy();
            for (int slot = 0; slot < outputInventory.getSlots() && !rest.isEmpty(); slot++)
                rest = outputInventory.insertItem(slot, rest, false);
        }
        return true;
    }

    /**
     * What a mixer or press over the basin (Create's basin operators, not stood in here) does when the contents change:
     * applies the first recipe of its type, of those the server loaded, that the contents match; false when none does.
     */
    public boolean process(RecipeType<? extends BasinRecipe> type) {
        for (RecipeHolder<? extends BasinRecipe> recipe : level.getRecipeManager().getAllRecipesFor(type))
            if (BasinRecipe.match(this, recipe.value())) return BasinRecipe.apply(this, recipe.value());
        return false;
    }

    public void notifyChangeOfContents() {
        contentsChanged = true;
    }
}
