// Stand-in for riftyboi.cbcmodernwarfare.cannons.medium_cannon.breech.MediumcannonBreechBlockEntity (host/library code not served by any registry): only the members this mod calls.
package riftyboi.cbcmodernwarfare.cannons.medium_cannon.breech;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import riftyboi.cbcmodernwarfare.cannons.medium_cannon.MediumcannonBlockEntity;
import riftyboi.cbcmodernwarfare.munitions.medium_cannon.MediumcannonCartridgeItem;

public class MediumcannonBreechBlockEntity extends MediumcannonBlockEntity {
    private ItemStack inputBuffer = ItemStack.EMPTY;
    private boolean open;

    public MediumcannonBreechBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** The round in the chamber; empty when none. */
    public ItemStack getInputBuffer() {
        return inputBuffer;
    }

    public void setInputBuffer(ItemStack stack) {
        inputBuffer = stack;
    }

    public void clearInputBuffer() {
        inputBuffer = ItemStack.EMPTY;
    }

    public boolean isOpen() {
        return open;
    }

    /** Starts opening a closed breech or closing an open one; the stand-in's breech moves at once. */
    public void toggleOpening() {
        open = !open;
    }

    /** Positive while opening, negative while closing, 0 at rest; the stand-in's breech is always at rest. */
    public int getOpenDirection() {
        return 0;
    }

    /** A shot spends the chambered round: a cartridge leaves its spent casing in the chamber. */
    public void handleFiring() {
        inputBuffer = inputBuffer.getItem() instanceof MediumcannonCartridgeItem cartridge ? cartridge.getSpentItem(inputBuffer) : ItemStack.EMPTY;
    }

    /** How far the breech is open, from 0 (closed) to 1. */
    public float getOpenProgress(float partialTicks) {
        return open ? 1.0F : 0.0F;
    }
}
