/*
 * A block that carries a Yuushya block entity together with Yuushya's facing and lit properties,
 * and joins cannon structures as a medium-cannon barrel. The barrel lies along the world axis
 * stored in CANNON_AXIS. getFacing reports the positive end of that axis, and canConnectToSide
 * accepts only the two sides on it. The material is a fixed value whatever the level or position.
 * Nothing is drawn as a baked block model; the block entity renderer draws the model.
 */
package com.ralnevan.stabilizedturret.content.cannon.compat;

import com.mojang.serialization.MapCodec;
import com.yuushya.modelling.block.blockstate.YuushyaBlockStates;
import com.yuushya.modelling.registries.BlockEntityRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;

import riftyboi.cbcmodernwarfare.cannons.medium_cannon.MediumcannonBlock;
import riftyboi.cbcmodernwarfare.cannons.medium_cannon.material.MediumcannonMaterial;
import riftyboi.cbcmodernwarfare.index.CBCModernWarfareMediumcannonMaterials;

/**
 * A Yuushya item block turned into a medium-cannon barrel. It keeps the Yuushya block entity and
 * the shared state properties, and connects along CANNON_AXIS to the cannon blocks beside it.
 */
public class YuushyaMediumCannonBarrelBlock extends BaseEntityBlock implements MediumcannonBlock {
    /**
     * Reuses the vanilla AXIS property, so the only values are X, Y and Z. A barrel has an axis
     * but no sign of its own.
     */
    public static final EnumProperty<Direction.Axis> CANNON_AXIS = BlockStateProperties.AXIS;
    /**
     * Built only from the properties constructor; block state plays no part in the codec.
     */
    public static final MapCodec<YuushyaMediumCannonBarrelBlock> CODEC = simpleCodec(YuushyaMediumCannonBarrelBlock::new);

    public YuushyaMediumCannonBarrelBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Every property added in createBlockStateDefinition needs a default here. A barrel placed
        // with no other data faces north, has LIT 0 and lies along Z.
        registerDefaultState(stateDefinition.any()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH)
                .setValue(YuushyaBlockStates.LIT, 0)
                .setValue(CANNON_AXIS, Direction.Axis.Z));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // These must be the three properties the default state sets; setValue on a property the
        // state definition lacks throws during construction.
        builder.add(BlockStateProperties.HORIZONTAL_FACING, YuushyaBlockStates.LIT, CANNON_AXIS);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // The Yuushya block entity renderer draws the model.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The block entity type is taken from the Yuushya registry, so this block gets the same
        // block entity type as the item block.
        return BlockEntityRegistry.ITEM_BLOCK_ENTITY.get().create(pos, state);
    }

    @Override
    public Direction getFacing(BlockState state) {
        // Always the positive end of the axis: a Z barrel reports SOUTH, an X barrel EAST and a Y
        // barrel UP. The negative direction is never returned.
        return Direction.fromAxisAndDirection(state.getValue(CANNON_AXIS), Direction.AxisDirection.POSITIVE);
    }

    @Override
    public boolean canConnectToSide(BlockState state, Direction side) {
        // Both ends of the axis connect. A Z barrel joins on NORTH and SOUTH and refuses the other
        // four sides.
        return side.getAxis() == state.getValue(CANNON_AXIS);
    }

    /** The same material as the medium breeches, so a barrel joins their cannons. */
    @Override
    public MediumcannonMaterial getMediumcannonMaterialInLevel(LevelAccessor level, BlockState state, BlockPos pos) {
        // Level and position are not read, so every barrel reports this material wherever it
        // stands.
        return CBCModernWarfareMediumcannonMaterials.NETHERSTEEL;
    }
}
