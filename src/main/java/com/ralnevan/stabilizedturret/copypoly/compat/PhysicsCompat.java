/*
 * Passes a block's collision-shape change on to the physics integration, but only for a
 * server-side level and only when the mod with id "sable" is loaded.
 */
package com.ralnevan.stabilizedturret.copypoly.compat;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;

public final class PhysicsCompat {
    private PhysicsCompat() {}

    public static void shapeChanged(Level level, BlockPos pos) {
        // The loaded check comes before any use of SablePhysicsCompat, so that class and its
        // imports from the optional mod are not loaded when the mod is absent.
        if (level instanceof ServerLevel server && ModList.get().isLoaded("sable")) {
            SablePhysicsCompat.shapeChanged(server, pos);
        }
    }
}
