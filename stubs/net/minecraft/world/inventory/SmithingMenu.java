// Stand-in for Minecraft's SmithingMenu (not served by any registry): template, base and addition slots turned into a result by a smithing recipe.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SmithingRecipe;
import net.minecraft.world.item.crafting.SmithingRecipeInput;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class SmithingMenu extends ItemCombinerMenu {
    private RecipeHolder<SmithingRecipe> selectedRecipe;

    public SmithingMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        // With a null menu type, getType throws UnsupportedOperationException here, unlike
        // Minecraft, which passes its smithing menu type.
        super(null, containerId, inventory, access);
    }

    @Override
    protected boolean isValidBlock(BlockState state) {
        // Any non-air block keeps the menu open in this stub; Minecraft requires a smithing table.
        return !state.isAir();
    }

    @Override
    protected boolean mayPickup(Player player, boolean hasStack) {
        // Minecraft also checks that the recipe still matches the current inputs before allowing
        // the result to be taken.
        return selectedRecipe != null;
    }

    @Override
    protected void onTake(Player player, ItemStack stack) {
        shrinkStackInSlot(0);
        shrinkStackInSlot(1);
        shrinkStackInSlot(2);
    }

    private SmithingRecipeInput createRecipeInput() {
        return new SmithingRecipeInput(inputSlots.getItem(0), inputSlots.getItem(1), inputSlots.getItem(2));
    }

    private void shrinkStackInSlot(int slot) {
        ItemStack stack = inputSlots.getItem(slot);
        if (!stack.isEmpty()) {
            stack.shrink(1);
            inputSlots.setItem(slot, stack);
        }
    }

    /** Selects the first loaded smithing recipe that the slots match, and shows what it makes. */
    @Override
    public void createResult() {
        SmithingRecipeInput input = createRecipeInput();
        selectedRecipe = player.level().getRecipeManager().getRecipeFor(RecipeType.SMITHING, input, player.level()).orElse(null);
        resultSlots.setItem(0, selectedRecipe == null ? ItemStack.EMPTY
                : selectedRecipe.value().assemble(input, player.level().registryAccess()));
    }
}
