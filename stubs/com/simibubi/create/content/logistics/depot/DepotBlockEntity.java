// Stand-in for Create's DepotBlockEntity (not served by any registry): only the members this mod calls.
package com.simibubi.create.content.logistics.depot;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** A depot holding one item stack. */
public class DepotBlockEntity extends SmartBlockEntity {
    /**
     * This stub keeps one plain stack; Create's depot keeps its held item in a depot behaviour
     * that also has an output buffer, and this stub has neither.
     */
    private ItemStack heldItem = ItemStack.EMPTY;

    public DepotBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public ItemStack getHeldItem() {
        return heldItem;
    }

    public void setHeldItem(ItemStack stack) {
        heldItem = stack;
        notifyUpdate();
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        if (!heldItem.isEmpty()) tag.put("HeldItem", heldItem.save(registries));
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        heldItem = tag.contains("HeldItem") ? ItemStack.parseOptional(registries, tag.getCompound("HeldItem"))
                : ItemStack.EMPTY;
    }
}
