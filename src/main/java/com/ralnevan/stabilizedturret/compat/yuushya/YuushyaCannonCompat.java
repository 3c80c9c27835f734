/*
 * Swaps Yuushya item and show blocks in place for medium cannon barrel variants and back, keeping
 * their block-entity data. initialize widens the valid-block sets of both Yuushya block entity
 * types to include the barrel blocks, so the swapped blocks can carry those block entities.
 * setBarrel snapshots the block entity's NBT, builds the target state by copying shared
 * properties, picks a cannon axis from adjacent medium cannon blocks when enabling, then places
 * the block, reloads the data and runs the cannon placement hook.
 */
package com.ralnevan.stabilizedturret.compat.yuushya;

import com.ralnevan.stabilizedturret.content.cannon.compat.YuushyaMediumCannonBarrelBlock;
import com.ralnevan.stabilizedturret.content.cannon.compat.YuushyaShowMediumCannonBarrelBlock;
import com.ralnevan.stabilizedturret.mixin.BlockEntityTypeAccessor;
import com.ralnevan.stabilizedturret.registry.ModCbcContent;
import com.yuushya.modelling.blockentity.itemblock.ItemBlockEntity;
import com.yuushya.modelling.blockentity.showblock.ShowBlockEntity;
import com.yuushya.modelling.registries.BlockEntityRegistry;
import com.yuushya.modelling.registries.BlockRegistry;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

import riftyboi.cbcmodernwarfare.cannons.medium_cannon.MediumcannonBlock;

public final class YuushyaCannonCompat {

    /**
     * Key removed from the saved data when reverting, so cannon behaviour data does not carry over
     * to the plain block.
     */
    public static final String CANNON_BEHAVIOR_TAG = "StabilizedTurretCannonBehavior";

    public static void initialize() {
        // A null entry means the barrel blocks were not registered, so no valid blocks are added.
        if (ModCbcContent.YUUSHYA_MEDIUM_CANNON_BARREL == null) {
            return;
        }

        addValidBlock(BlockEntityRegistry.ITEM_BLOCK_ENTITY.get(), ModCbcContent.YUUSHYA_MEDIUM_CANNON_BARREL.get());
        addValidBlock(
                BlockEntityRegistry.SHOW_BLOCK_ENTITY.get(),
                ModCbcContent.YUUSHYA_SHOW_MEDIUM_CANNON_BARREL.get()
        );
    }

    /**
     * True for either barrel variant; false whenever the item barrel entry is null.
     */
    public static boolean isBarrel(final BlockState state) {
        return ModCbcContent.YUUSHYA_MEDIUM_CANNON_BARREL != null
                && (state.is(ModCbcContent.YUUSHYA_MEDIUM_CANNON_BARREL.get())
                || state.is(ModCbcContent.YUUSHYA_SHOW_MEDIUM_CANNON_BARREL.get()));
    }

    public static void setBarrel(final ServerLevel level, final BlockPos pos, final boolean enabled) {
        final BlockState sourceState = level.getBlockState(pos);
        final BlockEntity sourceEntity = level.getBlockEntity(pos);
        final boolean itemBlock = sourceEntity instanceof ItemBlockEntity;
        final boolean showBlock = sourceEntity instanceof ShowBlockEntity;
        // Only positions holding a Yuushya item or show block entity are converted.
        if (!itemBlock && !showBlock) {
            return;
        }

        final boolean alreadyEnabled = isBarrel(sourceState);
        // Asking for the current form does nothing; for example, enabling an existing barrel
        // returns here.
        if (enabled == alreadyEnabled) {
            return;
        }
        // Enabling requires the source to be the plain Yuushya block matching its block-entity
        // kind; any other block carrying that entity is left alone.
        if (enabled
                && (!itemBlock || !sourceState.is(BlockRegistry.ITEM_BLOCK.get()))
                && (!showBlock || !sourceState.is(BlockRegistry.SHOW_BLOCK.get()))) {
            return;
        }

        // Captured before setBlock, which replaces the block entity.
        final CompoundTag data = sourceEntity.saveWithoutMetadata(level.registryAccess());
        BlockState targetState;
        if (enabled) {
            final Block targetBlock = itemBlock
                    ? ModCbcContent.YUUSHYA_MEDIUM_CANNON_BARREL.get()
                    : ModCbcContent.YUUSHYA_SHOW_MEDIUM_CANNON_BARREL.get();
            targetState = copySharedProperties(sourceState, targetBlock.defaultBlockState());
            final Direction.Axis cannonAxis = inferCannonAxis(level, pos, sourceState);
            targetState = itemBlock
                    ? targetState.setValue(YuushyaMediumCannonBarrelBlock.CANNON_AXIS, cannonAxis)
                    : targetState.setValue(YuushyaShowMediumCannonBarrelBlock.CANNON_AXIS, cannonAxis);
        } else {
            data.remove(CANNON_BEHAVIOR_TAG);
            final Block targetBlock = itemBlock
                    ? BlockRegistry.ITEM_BLOCK.get()
                    : BlockRegistry.SHOW_BLOCK.get();
            targetState = copySharedProperties(sourceState, targetBlock.defaultBlockState());
        }

        // Replacing the block yields a new block entity; the saved data is loaded into it only if
        // it is again a Yuushya type.
        level.setBlock(pos, targetState, Block.UPDATE_ALL);
        final BlockEntity targetEntity = level.getBlockEntity(pos);
        if (targetEntity instanceof ItemBlockEntity || targetEntity instanceof ShowBlockEntity) {
            targetEntity.loadWithComponents(data, level.registryAccess());
            targetEntity.setChanged();
            level.sendBlockUpdated(pos, targetState, targetState, Block.UPDATE_ALL);
            if (enabled) {
                // Runs the medium cannon placement hook only for newly created barrels, not when
                // reverting.
                MediumcannonBlock.onPlace(level, pos);
            }
        }
    }

    /**
     * Copies the type's valid blocks into a new mutable set, adds the block, then writes the set
     * back through the accessor.
     */
    private static void addValidBlock(final BlockEntityType<?> type, final Block block) {
        final Set<Block> validBlocks = new HashSet<>(type.getValidBlocks());
        validBlocks.add(block);
        ((BlockEntityTypeAccessor) type).stabilizedTurret$setValidBlocks(validBlocks);
    }

    private static Direction.Axis inferCannonAxis(
            final ServerLevel level,
            final BlockPos pos,
            final BlockState sourceState
    ) {
        // Checks the four horizontal neighbours in Direction order; the first medium cannon block
        // facing along that axis and able to connect back toward this position decides the axis.
        for (Direction direction : Direction.values()) {
            if (direction.getAxis() == Direction.Axis.Y) {
                continue;
            }

            final BlockState neighborState = level.getBlockState(pos.relative(direction));
            if (neighborState.getBlock() instanceof MediumcannonBlock cannonBlock
                    && cannonBlock.getFacing(neighborState).getAxis() == direction.getAxis()
                    && cannonBlock.canConnectToSide(neighborState, direction.getOpposite())) {
                return direction.getAxis();
            }
        }
        // With no such neighbour, the axis follows the source's horizontal facing, so the source
        // state must carry HORIZONTAL_FACING.
        return sourceState.getValue(BlockStateProperties.HORIZONTAL_FACING).getAxis();
    }

    /**
     * Only properties present on both states are copied; the rest keep the target's defaults.
     */
    private static BlockState copySharedProperties(final BlockState source, final BlockState target) {
        BlockState result = target;
        for (Property<?> property : source.getProperties()) {
            if (result.hasProperty(property)) {
                result = copyProperty(source, result, property);
            }
        }
        return result;
    }

    /**
     * Raw types let a value read from one state be set on another without capturing the wildcard
     * type.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static BlockState copyProperty(
            final BlockState source,
            final BlockState target,
            final Property property
    ) {
        return target.setValue(property, source.getValue(property));
    }

    private YuushyaCannonCompat() {
    }
}
