/*
 * Wraps an arbitrary owner block entity in a medium cannon block entity built from the owner's
 * type, position and state, so that an ItemCannonBehavior can live on it. The constructor runs
 * initialize(), and the behaviour itself is created in addBehaviours. Callers read the behaviour
 * through behavior(), which first copies the owner's level and block state onto this host and then
 * recomputes the six face connection flags from the live world. Any change marked on this host is
 * passed on to the owner.
 */
package com.ralnevan.stabilizedturret.content.cannon.compat;

import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import rbasamoyai.createbigcannons.cannons.ItemCannonBehavior;

import riftyboi.cbcmodernwarfare.cannons.medium_cannon.MediumcannonBlock;
import riftyboi.cbcmodernwarfare.cannons.medium_cannon.MediumcannonBlockEntity;

public final class YuushyaCannonBehaviorHost extends MediumcannonBlockEntity {

    /**
     * The owner is the source of truth for level, position and block state, and it receives every
     * setChanged call made on this host.
     */
    private final BlockEntity owner;
    /**
     * Assigned in addBehaviours, which appends it to the behaviour list.
     */
    private ItemCannonBehavior behavior;

    public YuushyaCannonBehaviorHost(final BlockEntity owner) {
        super(owner.getType(), owner.getBlockPos(), owner.getBlockState());
        this.owner = owner;
        // The owner may not have a level yet, so the level is copied only when one exists;
        // behavior() copies it again later.
        if (owner.getLevel() != null) {
            this.setLevel(owner.getLevel());
        }
        this.initialize();
    }

    @Override
    public void addBehaviours(final List<BlockEntityBehaviour> behaviours) {
        this.behavior = new ItemCannonBehavior(this);
        behaviours.add(this.behavior);
    }

    public ItemCannonBehavior behavior() {
        // The level is reassigned only when the owner has one and it differs, so a host built
        // before the owner was placed picks up the level on first use.
        if (this.owner.getLevel() != null && this.getLevel() != this.owner.getLevel()) {
            this.setLevel(this.owner.getLevel());
        }
        // The state is copied on every call so that facing and connection queries see the owner's
        // current block.
        this.setBlockState(this.owner.getBlockState());
        this.synchronizeConnections();
        return this.behavior;
    }

    private void synchronizeConnections() {
        // Returns early on the client, when the owner's block is not a medium cannon, or when the
        // owner is no longer the block entity at its own position; in each of these cases the face
        // flags keep their previous values.
        if (!(this.owner.getLevel() instanceof ServerLevel level)
                || !(this.owner.getBlockState().getBlock() instanceof MediumcannonBlock ownBlock)
                || level.getBlockEntity(this.owner.getBlockPos()) != this.owner) {
            return;
        }
        final BlockState ownState = this.owner.getBlockState();
        final Direction.Axis axis = ownBlock.getFacing(ownState).getAxis();
        // Only the two faces along the facing axis can connect, and the other four are set to
        // false. For example, facing north gives axis Z, so only NORTH and SOUTH are tested.
        for (final Direction direction : Direction.values()) {
            boolean connected = false;
            if (direction.getAxis() == axis) {
                final BlockPos neighborPos = this.owner.getBlockPos().relative(direction);
                final BlockState neighborState = level.getBlockState(neighborPos);
                if (neighborState.getBlock() instanceof MediumcannonBlock neighborBlock) {
                    // Both blocks must accept the shared face, and their materials in the level
                    // must be equal.
                    connected = ownBlock.canConnectToSide(ownState, direction)
                            && neighborBlock.canConnectToSide(neighborState, direction.getOpposite())
                            && ownBlock.getMediumcannonMaterialInLevel(level, ownState, this.owner.getBlockPos())
                                    == neighborBlock.getMediumcannonMaterialInLevel(level, neighborState, neighborPos);
                }
            }
            this.behavior.setConnectedFace(direction, connected);
            // A face that is not connected also loses its weld, so a weld never survives a broken
            // joint.
            if (!connected) {
                this.behavior.setWelded(direction, false);
            }
        }
    }

    @Override
    public void setChanged() {
        // Forwarded so that the owner, the block entity actually in the world, is marked for
        // saving.
        super.setChanged();
        this.owner.setChanged();
    }
}
