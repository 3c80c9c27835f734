package com.ralnevan.stabilizedturret.content.loader;

import com.ralnevan.stabilizedturret.content.controller.BindingRef;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** A loader that can feed cartridges into a bound cannon. */
public interface CannonAutoLoader {
    /**
     * Null while the loader is not placed in a level.
     */
    @Nullable
    Level getLevel();

    BlockPos getBlockPos();

    boolean isRemoved();

    /** True while a loading cycle is running. */
    boolean isBusy();

    /** Number of loaded rounds. */
    int getSlotCount();

    /** Number of loaded standard APFSDS rounds. */
    int getApfsdsCount();

    /** Non-destructively reports the cartridge that will next enter the breech. */
    ItemStack getNextCartridge();

    @Nullable
    BindingRef getCannonMountBinding();

    /**
     * Replaces any previous binding.
     */
    void bindCannonMount(BindingRef binding);

    /** Starts an automatic load cycle for the given cannon. */
    boolean startAutomaticCycle(UUID cannonUuid);

    /** Starts an automatic load cycle that opens the breech after the given delay. */
    boolean startAutomaticCycle(UUID cannonUuid, int openDelayTicks);

    ResourceLocation requiredBreechId();

    /**
     * Returns true only if a detonation was started; the AZ loader refuses while empty or already
     * detonating.
     */
    boolean beginDetonation();

    void cancelDetonation();
}
