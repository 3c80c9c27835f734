/*
 * Decides whether a server player may edit a block entity or block position close to them. Each
 * check compares a player to a target: it looks at spectator mode and build permission, and for
 * block entities also at same server and dimension. It then measures the squared world-space
 * distance against a limit of 8 blocks and applies the level's bounds, loaded and interaction
 * checks. A block entity inside a sub-level is measured from its centre transformed through that
 * sub-level's logical pose. The position overload asks Sable for a sub-level-aware distance
 * instead. Any failed check yields false.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.content.controller.StabilizerControllerBlockEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

final class C2SWriteAuthorization {

    /**
     * Kept squared so it compares directly with squared distances; 64 means a reach of 8 blocks.
     */
    private static final double INTERACTION_DISTANCE_SQUARED = 64.0D;

    static boolean canEditNearby(ServerPlayer player, StabilizerControllerBlockEntity blockEntity) {
        // The cast is needed so the call resolves to the BlockEntity overload instead of recursing
        // into this one.
        return canEditNearby(player, (BlockEntity) blockEntity);
    }

    static boolean canEditNearby(ServerPlayer player, BlockEntity blockEntity) {
        // Cheap rejections come first: a null, removed or level-less block entity, or one on
        // another server or in another dimension than the player, cannot be edited.
        if (player.isSpectator() || !player.mayBuild()
                || blockEntity == null
                || blockEntity.isRemoved()
                || blockEntity.getLevel() == null
                || blockEntity.getLevel().getServer() != player.getServer()
                || !blockEntity.getLevel().dimension().equals(player.level().dimension())) {
            return false;
        }

        // Project the block centre out of its sub-level into world space.
        Vec3 localCenter = Vec3.atCenterOf(blockEntity.getBlockPos());
        SubLevel containingSubLevel = Sable.HELPER.getContaining(blockEntity);
        Vec3 worldCenter;
        // Outside any sub-level the block's own centre is already its world position.
        if (containingSubLevel == null) {
            worldCenter = localCenter;
        } else {
            // A removed sub-level is refused rather than projected through its pose.
            if (containingSubLevel.isRemoved()) {
                return false;
            }
            Vector3d transformed = containingSubLevel.logicalPose().transformPosition(
                    new Vector3d(localCenter.x, localCenter.y, localCenter.z));
            worldCenter = new Vec3(transformed.x, transformed.y, transformed.z);
        }

        // Non-finite projected coordinates fail here. For example, a centre at (0.5, 64.5, 0.5)
        // with the player at (0.5, 64.5, 8.5) gives exactly 64 and passes, but one block farther
        // fails.
        if (!Double.isFinite(worldCenter.x) || !Double.isFinite(worldCenter.y)
                || !Double.isFinite(worldCenter.z)
                || player.position().distanceToSqr(worldCenter) > INTERACTION_DISTANCE_SQUARED) {
            return false;
        }

        // The projected centre is floored to a world block, so bounds, loading and interaction are
        // checked where the block sits now in world space.
        BlockPos worldPos = BlockPos.containing(worldCenter);
        ServerLevel level = player.serverLevel();
        return level.isInWorldBounds(worldPos)
                && level.isLoaded(worldPos)
                && level.mayInteract(player, worldPos);
    }

    /**
     * Has no block-entity, removal or dimension checks; the position is read in the player's own
     * level. The sub-level-aware distance is tested last, after the cheaper level checks.
     */
    static boolean canEditNearby(ServerPlayer player, BlockPos pos) {
        if (player.isSpectator() || !player.mayBuild()) {
            return false;
        }
        ServerLevel level = player.serverLevel();
        return level.isInWorldBounds(pos)
                && level.isLoaded(pos)
                && level.mayInteract(player, pos)
                && Sable.HELPER.distanceSquaredWithSubLevels(
                        level, player.position(), Vec3.atCenterOf(pos))
                        <= INTERACTION_DISTANCE_SQUARED;
    }

    private C2SWriteAuthorization() {
    }
}
