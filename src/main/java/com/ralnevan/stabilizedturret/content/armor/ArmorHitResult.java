/*
 * Extends BlockHitResult with the surface normal at a sub-block hit. Both copy methods are
 * overridden, so a result rebuilt with a new direction or position stays an ArmorHitResult and
 * keeps the same normal.
 */
package com.ralnevan.stabilizedturret.content.armor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Sub-block hit result carrying a surface normal. */
public final class ArmorHitResult extends BlockHitResult {
    private final Vec3 normal;

    public ArmorHitResult(
            Vec3 location,
            Direction direction,
            BlockPos pos,
            boolean inside,
            Vec3 normal) {
        // The position is stored through immutable(), so a mutable BlockPos passed in can change
        // later without moving the hit.
        super(location, direction, pos.immutable(), inside);
        this.normal = normal;
    }

    /** The surface normal at the hit. */
    public Vec3 normal() {
        return normal;
    }

    @Override
    public ArmorHitResult withDirection(Direction direction) {
        return new ArmorHitResult(
                getLocation(),
                direction,
                getBlockPos(),
                isInside(),
                normal);
    }

    @Override
    public ArmorHitResult withPosition(BlockPos pos) {
        return new ArmorHitResult(
                getLocation(),
                getDirection(),
                pos,
                isInside(),
                normal);
    }
}
