/*
 * Counts the rounds available to a launcher block entity and picks a heavy rocket's muzzle speed.
 * If the block entity is a Container with at least one slot, only the stack in slot 0 counts, and
 * only when its item id has the expected namespace and an accepted path. Otherwise the counts come
 * from numeric values in the block entity's persistent data, floored and clamped per key.
 */
package com.ralnevan.stabilizedturret.content.controller;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

final class MianbaoLauncherAmmo {
    private static ItemStack slotZero(BlockEntity launcher) {
        return hasInventorySlot(launcher) ? ((Container) launcher).getItem(0) : null;
    }

    static boolean hasInventorySlot(BlockEntity launcher) {
        return launcher instanceof Container container && container.getContainerSize() > 0;
    }

    /**
     * An empty stack never matches. Otherwise both the namespace and the path must be equal to the
     * given values.
     */
    private static boolean is(ItemStack stack, String path) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return !stack.isEmpty() && id.getNamespace().equals("mianbaos_modernwarfare") && id.getPath().equals(path);
    }

    /**
     * The two type-4 launcher paths accept only antitankmissile_1 and skip missile2ammo. Other
     * launchers also accept antitankmissile_2.
     */
    static int antiTank(BlockEntity launcher, String blockPath) {
        ItemStack stack = slotZero(launcher);
        boolean fourth = blockPath.equals("antitankmissilelaunchersixing")
                || blockPath.equals("antitank_missile_launcher_type_4");
        if (stack != null) {
            // An item that is not accepted gives 0. It does not fall back to the persistent data.
            return !is(stack, "antitankmissile_1") && (fourth || !is(stack, "antitankmissile_2")) ? 0 : stack.getCount();
        }
        return legacy(launcher, "missile1ammo", Integer.MAX_VALUE)
                + (fourth ? 0 : legacy(launcher, "missile2ammo", Integer.MAX_VALUE));
    }

    static int airDefense(BlockEntity launcher) {
        ItemStack stack = slotZero(launcher);
        if (stack != null) {
            return !is(stack, "portableantiairmissile_2") && !OrdinaryAirDefenseLauncher.isRound(stack)
                    ? 0 : stack.getCount();
        }
        return legacy(launcher, "missileammo", Integer.MAX_VALUE);
    }

    static int rocketPod(BlockEntity launcher, boolean heavy) {
        return rocketPod(launcher, heavy, false);
    }

    /**
     * With modern set, a launcher without an inventory slot has no persistent-data fallback and
     * gives 0.
     */
    static int rocketPod(BlockEntity launcher, boolean heavy, boolean modern) {
        ItemStack stack = slotZero(launcher);
        if (stack != null) {
            boolean accepted = heavy
                    ? isHeavyRound(stack)
                    : is(stack, "rockets") || modern && is(stack, "rockets_visual_guided");
            return accepted ? stack.getCount() : 0;
        }
        if (modern) {
            return 0;
        }
        // Heavy launchers add three keys capped at 5 each, for at most 15. Light launchers read
        // one key capped at 36.
        return heavy
                ? legacy(launcher, "高爆", 5) + legacy(launcher, "火焰", 5) + legacy(launcher, "制导", 5)
                : legacy(launcher, "rockets", 36);
    }

    static boolean hasVisualGuidedRound(BlockEntity launcher) {
        ItemStack stack = launcher == null ? null : slotZero(launcher);
        return stack != null && is(stack, "rockets_visual_guided");
    }

    /**
     * Returns 9.0 for a heavy round in slot 0, otherwise 10.0. Without a slot, it returns 9.0 only
     * when the first of the three heavy keys is nonzero and the other two are zero.
     */
    static double heavyMuzzleSpeed(BlockEntity launcher) {
        ItemStack stack = slotZero(launcher);
        if (stack != null) {
            return isHeavyRound(stack) ? 9.0 : 10.0;
        }
        CompoundTag data = launcher.getPersistentData();
        return data.getDouble("高爆") != 0.0 && data.getDouble("火焰") == 0.0 && data.getDouble("制导") == 0.0
                ? 9.0 : 10.0;
    }

    private static boolean isHeavyRound(ItemStack stack) {
        return is(stack, "farrocketsexplosion") || is(stack, "farrocketsfire")
                || is(stack, "farrocketlaserguided");
    }

    /**
     * Floors the stored double and clamps it to 0..maximum. For example, 7.9 with maximum 5 gives
     * 5, and −2.0 gives 0.
     */
    private static int legacy(BlockEntity launcher, String key, int maximum) {
        return Math.max(0, Math.min(maximum, (int) Math.floor(launcher.getPersistentData().getDouble(key))));
    }

    private MianbaoLauncherAmmo() {
    }
}
