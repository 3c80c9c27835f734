// Stand-in for com.cbc_terminal_ballistics.util.CBCReflect (host/library code not served by any registry): only the members this mod calls.
package com.cbc_terminal_ballistics.util;

import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import rbasamoyai.createbigcannons.block_armor_properties.BlockArmorPropertiesHandler;
import rbasamoyai.createbigcannons.config.CBCConfigs;
import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile;
import rbasamoyai.createbigcannons.munitions.config.components.BallisticPropertiesComponent;

/** Reads Create Big Cannons' block armor values, its munition settings and (by reflection) a round's ballistic properties. */
public final class CBCReflect {
    public static double armorHardness(Level level, BlockState state, BlockPos pos, double fallback) {
        return BlockArmorPropertiesHandler.getProperties(state).hardness(level, state, pos, true);
    }

    public static double armorToughness(Level level, BlockState state, BlockPos pos, double fallback) {
        return BlockArmorPropertiesHandler.getProperties(state).toughness(level, state, pos, true);
    }

    public static double baseProjectileBounceChance() {
        return CBCConfigs.server().munitions.baseProjectileBounceChance.getF();
    }

    /** The penetration rating of a cannon round; 0 for anything else. */
    public static double projectilePenetration(Entity projectile) {
        if (!(projectile instanceof AbstractCannonProjectile)) return 0.0;
        try {
            Method properties = AbstractCannonProjectile.class.getDeclaredMethod("getBallisticProperties");
            properties.setAccessible(true);
            return ((BallisticPropertiesComponent) properties.invoke(projectile)).penetration();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private CBCReflect() {
    }
}
