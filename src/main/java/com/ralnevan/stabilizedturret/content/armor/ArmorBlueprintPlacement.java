/*
 * Places a batch of poly blocks for a player as one all-or-nothing step. Block sets are captured
 * as NeoForge snapshots and then checked in turn: placement events, the caller's validation, a
 * recheck of each block entity's document and of entity obstruction, and finally the item cost.
 * Any failure throws an IllegalArgumentException with a short key and restores the snapshots in
 * reverse order. On success it returns a Runnable that replays the deferred place callbacks and
 * neighbour notifications, publishes geometry and syncs the inventory; callers run it after their
 * own commit succeeds.
 */
package com.ralnevan.stabilizedturret.content.armor;

import com.ralnevan.stabilizedturret.copypoly.Copypoly;
import com.ralnevan.stabilizedturret.copypoly.PolyBlockEntity;
import com.ralnevan.stabilizedturret.copypoly.api.PolyShape;
import com.ralnevan.stabilizedturret.copypoly.geometry.Polyhedron;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.EventHooks;

final class ArmorBlueprintPlacement {
    private ArmorBlueprintPlacement() {
    }

    /**
     * Stages documents as not stand-alone and without collision boxes.
     */
    static Runnable place(ServerPlayer player, Map<BlockPos, PolyShape> placements, Runnable validation) {
        return place(player, placements, validation, false);
    }

    static Runnable place(
            ServerPlayer player,
            Map<BlockPos, PolyShape> placements,
            Runnable validation,
            boolean standAlone
    ) {
        // With an empty map, stageDocument receives null collision for every position.
        return place(player, placements, validation, standAlone, Map.of());
    }

    static Runnable place(
            ServerPlayer player,
            Map<BlockPos, PolyShape> placements,
            Runnable validation,
            boolean standAlone,
            Map<BlockPos, List<Polyhedron.Box>> collision
    ) {
        var level = player.serverLevel();
        // The level's snapshot list is shared and gets cleared and restored here, so a capture or
        // restore already in progress would be mixed into this batch.
        if (level.captureBlockSnapshots || level.restoringBlockSnapshots || !level.capturedBlockSnapshots.isEmpty()) {
            throw new IllegalArgumentException("busy");
        }

        var inventory = player.getInventory();
        var placeable = Copypoly.ITEM.get();
        // Costs one poly item per position. Creative players pay nothing.
        var cost = placements.size();
        if (!player.isCreative() && inventory.countItem(placeable) < cost) {
            throw new IllegalArgumentException("blueprint_inventory");
        }

        var polyState = Copypoly.POLY.get().defaultBlockState();
        // Insertion order follows the placement map, which fixes the order of later checks and
        // geometry publication.
        var documents = new LinkedHashMap<BlockPos, PolyBlockEntity>();
        var snapshots = List.<BlockSnapshot>of();
        var committed = false;
        try {
            // While capture is on, setBlock records snapshots and defers onPlace and neighbour
            // updates; the returned Runnable replays them.
            level.captureBlockSnapshots = true;
            try {
                for (var entry : placements.entrySet()) {
                    var pos = entry.getKey();
                    // Each target must be empty, accept the block and yield a PolyBlockEntity;
                    // otherwise the batch aborts as a space error.
                    if (!level.isEmptyBlock(pos) || !level.setBlock(pos, polyState, 3)
                            || !(level.getBlockEntity(pos) instanceof PolyBlockEntity polyBlock)) {
                        throw new IllegalArgumentException("blueprint_space");
                    }
                    polyBlock.stageDocument(entry.getValue(), standAlone, collision.get(pos));
                    // Any entity in the new block's space aborts the batch.
                    if (!level.isUnobstructed(polyState, pos, CollisionContext.empty())) {
                        throw new IllegalArgumentException("blueprint_entity");
                    }
                    documents.put(pos, polyBlock);
                }
            } finally {
                // This runs even on a throw, so the snapshots of every block set so far are kept
                // for rollback and the level's list is left empty.
                level.captureBlockSnapshots = false;
                snapshots = List.copyOf(level.capturedBlockSnapshots);
                level.capturedBlockSnapshots.clear();
            }

            // One snapshot fires the single-place event and several fire the multi-place event,
            // both with UP as the face. Either can be cancelled.
            var denied = snapshots.size() == 1
                    ? EventHooks.onBlockPlace(player, snapshots.getFirst(), Direction.UP)
                    : EventHooks.onMultiBlockPlace(player, snapshots, Direction.UP);
            if (denied) {
                throw new IllegalArgumentException("permission");
            }

            // Validation may throw to abort. Because it runs arbitrary code, each block entity is
            // then checked again: still present, not removed and holding the requested document.
            validation.run();
            for (var entry : documents.entrySet()) {
                var polyBlock = entry.getValue();
                if (level.getBlockEntity(entry.getKey()) != polyBlock || polyBlock.isRemoved() ||
                        !polyBlock.document().equals(placements.get(entry.getKey()))) {
                    throw new IllegalArgumentException("changed");
                }
                if (!level.isUnobstructed(polyState, entry.getKey(), CollisionContext.empty())) {
                    throw new IllegalArgumentException("blueprint_entity");
                }
            }

            if (!player.isCreative()) {
                // Items are counted again because they may have changed since the early check;
                // exactly cost matching items are then removed.
                if (inventory.countItem(placeable) < cost) {
                    throw new IllegalArgumentException("blueprint_inventory");
                }
                ContainerHelper.clearOrCountMatchingItems(inventory, stack -> stack.is(placeable), cost, false);
                inventory.setChanged();
            }
            committed = true;
        } finally {
            // Snapshots are restored newest first so overlapping changes unwind correctly. Flag 50
            // combines client sync, known shape and suppressed drops.
            if (!committed) {
                level.restoringBlockSnapshots = true;
                try {
                    for (var snapshot : snapshots.reversed()) {
                        snapshot.restore(50);
                    }
                } finally {
                    level.restoringBlockSnapshots = false;
                }
            }
        }

        // An effectively final copy is needed for capture in the lambda.
        var accepted = snapshots;
        return () -> {
            for (var snapshot : accepted) {
                var pos = snapshot.getPos();
                polyState.onPlace(level, pos, snapshot.getState(), false);
                // 512 is the update recursion limit passed to the notification.
                level.markAndNotifyBlock(
                        pos,
                        level.getChunkAt(pos),
                        snapshot.getState(),
                        polyState,
                        snapshot.getFlags(),
                        512
                );
            }
            documents.values().forEach(PolyBlockEntity::publishGeometryChange);
            player.inventoryMenu.broadcastChanges();
        };
    }
}
