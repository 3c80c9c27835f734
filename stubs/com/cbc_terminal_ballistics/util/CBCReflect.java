// Stand-in for com.cbc_terminal_ballistics.util.CBCReflect (host/library code not served by any registry): only the members this mod calls.
package com.cbc_terminal_ballistics.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import rbasamoyai.createbigcannons.block_armor_properties.BlockArmorPropertiesHandler;

/** Reads Create Big Cannons' block armor values. */
public final class CBCReflect {
    public static double armorHardness(Level level, BlockState state, BlockPos pos, double fallback) {
        return BlockArmorPropertiesHandler.getProperties(state).hardness(level, state, pos, true);
    }

    public static double armorToughness(Level level, BlockState state, BlockPos pos, double fallback) {
        return BlockArmorPropertiesHandler.getProperties(state).toughness(level, state, pos, true);
    }

    private CBCReflect() {
    }
}
