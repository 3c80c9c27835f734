// Stand-in for Create's SmartBlockEntity (not served by any registry): only the members this mod calls.
package com.simibubi.create.foundation.blockEntity;

import java.util.ArrayList;
import java.util.List;

import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A block entity made of behaviours. The behaviours are collected once, at construction, through
 * {@link #addBehaviours}; they are initialised on the first tick (or an explicit
 * {@link #initialize()}), ticked with the block entity and saved with it. Its data is written
 * through {@link #write} and read through {@link #read}.
 */
public abstract class SmartBlockEntity extends BlockEntity {
    private final List<BlockEntityBehaviour> behaviours = new ArrayList<>();
    private boolean initialized;

    public SmartBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        addBehaviours(behaviours);
    }

    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    public void initialize() {
        initialized = true;
        for (BlockEntityBehaviour behaviour : behaviours) behaviour.initialize();
    }

    public void tick() {
        if (!initialized && getLevel() != null) initialize();
        for (BlockEntityBehaviour behaviour : behaviours) behaviour.tick();
    }

    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        for (BlockEntityBehaviour behaviour : behaviours) behaviour.write(tag, registries, clientPacket);
    }

    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        for (BlockEntityBehaviour behaviour : behaviours) behaviour.read(tag, registries, clientPacket);
    }

    /** Writes the data that is safe to copy into an item or blueprint. */
    public void writeSafe(CompoundTag tag, HolderLookup.Provider registries) {
    }

    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        write(tag, registries, false);
    }

    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        read(tag, registries, false);
    }

    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        write(tag, registries, true);
        return tag;
    }

    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /** Sends the client data to watching players, as a block update of the unchanged state. */
    public void sendData() {
        if (level != null && !level.isClientSide) level.sendBlockUpdated(getBlockPos(), getBlockState(), getBlockState(), 3);
    }

    /** Marks the block entity changed and sends its data. */
    public void notifyUpdate() {
        setChanged();
        sendData();
    }

    public void setRemoved() {
        super.setRemoved();
        remove();
        invalidate();
    }

    /** Runs when the block entity is removed from the level for good. */
    public void remove() {
        for (BlockEntityBehaviour behaviour : behaviours) behaviour.remove();
    }

    /** Runs when the block entity stops being valid, removed or unloaded. */
    public void invalidate() {
        for (BlockEntityBehaviour behaviour : behaviours) behaviour.unload();
    }
}
