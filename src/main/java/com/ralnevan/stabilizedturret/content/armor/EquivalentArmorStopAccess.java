package com.ralnevan.stabilizedturret.content.armor;

import net.minecraft.world.phys.BlockHitResult;

/** Lets the stopping hit of an impact be pinned and cleared. */
public interface EquivalentArmorStopAccess {

    /**
     * Pins a stopping hit; fireControl$clearStop releases it.
     */
    void fireControl$pinStop(BlockHitResult stop);

    void fireControl$clearStop();
}
