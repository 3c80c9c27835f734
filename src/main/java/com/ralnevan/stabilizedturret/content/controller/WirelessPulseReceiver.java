/*
 * Connects a controller to Create's wireless redstone network as a receive-only link tuned by two
 * frequency items. The network calls setReceivedStrength, and the receiver reports only rising
 * edges, from zero to positive, to the owner's callback. The owner sets frequencies, can poll
 * isPowered, and saves or loads both frequency items under a key of its choosing.
 */
package com.ralnevan.stabilizedturret.content.controller;

import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;

import java.util.function.Consumer;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

final class WirelessPulseReceiver implements IRedstoneLinkable {
    private final StabilizerControllerBlockEntity owner;
    private final Consumer<Boolean> risingEdgeCallback;
    private RedstoneLinkNetworkHandler.Frequency first = RedstoneLinkNetworkHandler.Frequency.EMPTY;
    private RedstoneLinkNetworkHandler.Frequency second = RedstoneLinkNetworkHandler.Frequency.EMPTY;
    private int receivedStrength;

    WirelessPulseReceiver(StabilizerControllerBlockEntity owner, Consumer<Boolean> risingEdgeCallback) {
        this.owner = owner;
        this.risingEdgeCallback = risingEdgeCallback;
    }

    @Override
    public int getTransmittedStrength() {
        // Receive-only, so it never transmits a signal.
        return 0;
    }

    @Override
    public void setReceivedStrength(int strength) {
        // Without a configured frequency the receiver stays unpowered.
        if (!hasConfiguredFrequency()) {
            receivedStrength = 0;
            return;
        }
        boolean rising = receivedStrength == 0 && strength > 0;
        receivedStrength = strength;
        if (rising) risingEdgeCallback.accept(true);
    }

    @Override
    public boolean isListening() {
        return hasConfiguredFrequency();
    }

    @Override
    public boolean isAlive() {
        // Alive only while the owner is still the block entity at its position in a loaded chunk,
        // so a replaced or unloaded controller is no longer treated as a live link.
        return owner.getLevel() != null && !owner.isRemoved()
                && owner.getLevel().isLoaded(owner.getBlockPos())
                && owner.getLevel().getBlockEntity(owner.getBlockPos()) == owner;
    }

    @Override
    public Couple<RedstoneLinkNetworkHandler.Frequency> getNetworkKey() {
        // The network key is the pair of frequency items in first-then-second order.
        return Couple.create(first, second);
    }

    @Override
    public BlockPos getLocation() {
        return owner.getBlockPos();
    }

    void setFrequency(boolean firstSlot, ItemStack stack) {
        ItemStack filtered = stack.copy();
        // The count is forced to 1 so that any stack of the same item gives the same frequency; an
        // empty stack stays empty.
        filtered.setCount(filtered.isEmpty() ? 0 : 1);
        if (firstSlot) first = RedstoneLinkNetworkHandler.Frequency.of(filtered);
        else second = RedstoneLinkNetworkHandler.Frequency.of(filtered);
        // Resetting the strength means the next signal on the new frequency counts as a rising
        // edge.
        receivedStrength = 0;
    }

    boolean hasConfiguredFrequency() {
        // One configured slot is enough; the other may stay EMPTY.
        return !first.getStack().isEmpty() || !second.getStack().isEmpty();
    }

    boolean isPowered() {
        return hasConfiguredFrequency() && receivedStrength > 0;
    }

    ItemStack getFrequency(boolean firstSlot) {
        return (firstSlot ? first : second).getStack();
    }

    void save(CompoundTag root, String key, HolderLookup.Provider registries) {
        CompoundTag data = new CompoundTag();
        data.put("First", first.getStack().saveOptional(registries));
        data.put("Second", second.getStack().saveOptional(registries));
        root.put(key, data);
    }

    void load(CompoundTag root, String key, HolderLookup.Provider registries) {
        // A missing key leaves the current frequencies unchanged. Received strength is never
        // saved, so it does not survive reloading.
        if (!root.contains(key)) return;
        CompoundTag data = root.getCompound(key);
        first = RedstoneLinkNetworkHandler.Frequency.of(ItemStack.parseOptional(registries,
                data.getCompound("First")));
        second = RedstoneLinkNetworkHandler.Frequency.of(ItemStack.parseOptional(registries,
                data.getCompound("Second")));
    }
}
