/*
 * A vanilla lectern holding a wireless controller. placeController turns a book-less lectern into
 * this block, and sneak-use turns it back; both directions copy the horizontal facing. Shape and
 * collision are borrowed from the matching lectern state. The block entity keeps the mounted
 * stack, normal use starts a lectern session through ControllerSessions, and replacing the block
 * stops that session and drops the stored controller.
 */
package com.ralnevan.stabilizedturret.content.remote;

import com.ralnevan.stabilizedturret.registry.ModBlocks;
import com.ralnevan.stabilizedturret.registry.ModItems;
import com.mojang.serialization.MapCodec;
import com.simibubi.create.AllSoundEvents;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class WirelessLecternControllerBlock extends BaseEntityBlock {
    public static final MapCodec<WirelessLecternControllerBlock> CODEC = simpleCodec(WirelessLecternControllerBlock::new);
    /**
     * Reusing the vanilla horizontal FACING property lets the value move directly to and from
     * LecternBlock.FACING.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    public WirelessLecternControllerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock renders as invisible by default, so MODEL is needed for the block model
        // to show.
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new WirelessLecternControllerBlockEntity(pos, state);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is expressed as the rotation it amounts to for the current facing, so it
        // reuses rotate.
        return rotate(state, mirror.getRotation(state.getValue(FACING)));
    }

    /**
     * Builds the plain lectern with the same facing; it is used both for borrowed shapes and when
     * reverting the block.
     */
    private static BlockState lectern(BlockState state) {
        return Blocks.LECTERN.defaultBlockState().setValue(LecternBlock.FACING, state.getValue(FACING));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return lectern(state).getShape(level, pos, context);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return lectern(state).getCollisionShape(level, pos, context);
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        // Comparators always read a full-strength 15 from this block, whatever is stored in it.
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        return 15;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (player.isSpectator()) return InteractionResult.PASS;
        // Sneak-use reverts to a plain lectern. Replacing the block triggers onRemove, which stops
        // the session and drops the controller item, so nothing is handed to the player directly
        // here.
        if (player.isShiftKeyDown()) {
            if (!player.mayBuild()) return InteractionResult.PASS;
            if (!level.isClientSide) {
                AllSoundEvents.CONTROLLER_TAKE.playOnServer(level, pos);
                level.setBlockAndUpdate(pos, lectern(state));
            }
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        // The reach check uses 0.4 of the player's interaction range; players farther away fall
        // through with PASS.
        if (!WirelessLecternControllerBlockEntity.playerInRange(player, level, pos)) return InteractionResult.PASS;
        if (player instanceof ServerPlayer server && level.getBlockEntity(pos) instanceof WirelessLecternControllerBlockEntity mounted)
            ControllerSessions.useLectern(server, mounted);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
        // Changes that keep this block, such as a new facing, are ignored; only a real replacement
        // drops the item and ends the session.
        if (!state.is(next.getBlock())) {
            if (!level.isClientSide && level.getBlockEntity(pos) instanceof WirelessLecternControllerBlockEntity mounted) {
                ControllerSessions.stopLectern(level, pos);
                if (!mounted.controller().isEmpty()) Block.popResource(level, pos, mounted.controller().copy());
            }
            super.onRemove(state, level, pos, next, moving);
        }
    }

    @Override
    public ItemStack getCloneItemStack(BlockState state, HitResult hit, LevelReader level, BlockPos pos, Player player) {
        // Pick-block gives a plain lectern rather than a separate item for this block.
        return new ItemStack(Items.LECTERN);
    }

    public static boolean placeController(ServerPlayer player, InteractionHand hand, BlockPos pos) {
        // This overload plays the sound and treats sneaking as a refusal.
        return placeController(player, hand, pos, true);
    }

    public static boolean placeController(ServerPlayer player, InteractionHand hand, BlockPos pos, boolean feedback) {
        ServerLevel level = player.serverLevel();
        BlockState state = level.getBlockState(pos);
        // Placement is refused if the player cannot build, if the target is not a lectern, or if
        // the lectern holds a book. Sneaking blocks placement only when feedback is true, so calls
        // without feedback still work while the player is sneaking.
        if (!player.mayBuild() || feedback && player.isShiftKeyDown()
                || !state.is(Blocks.LECTERN) || state.getValue(LecternBlock.HAS_BOOK)) return false;
        ItemStack held = player.getItemInHand(hand);
        if (!held.is(ModItems.WIRELESS_CONTROLLER.get())) return false;

        BlockState mounted = ModBlocks.WIRELESS_LECTERN_CONTROLLER.get()
                .defaultBlockState()
                .setValue(FACING, state.getValue(LecternBlock.FACING));
        // A single copy is taken before the block changes, because held is shrunk afterwards.
        ItemStack placed = held.copyWithCount(1);
        // If the block cannot be set, the method returns false before anything is taken from the
        // player.
        if (!level.setBlockAndUpdate(pos, mounted)) return false;
        // The controller is stored and one item is used up (not in creative) only when the new
        // block entity is found here.
        if (level.getBlockEntity(pos) instanceof WirelessLecternControllerBlockEntity blockEntity) {
            blockEntity.setController(placed);
            if (!player.isCreative()) held.shrink(1);
            // broadcastChanges pushes the changed hand slot to the client straight away.
            player.containerMenu.broadcastChanges();
            if (feedback) AllSoundEvents.CONTROLLER_PUT.playOnServer(level, pos);
        }
        return true;
    }

    public static void swapControllers(ServerPlayer player, InteractionHand hand, WirelessLecternControllerBlockEntity mounted) {
        if (!player.mayBuild()) return;
        ItemStack held = player.getItemInHand(hand);
        // The mounted stack is copied before setController replaces it, so the player receives the
        // earlier controller unchanged.
        ItemStack previous = mounted.controller().copy();
        mounted.setController(held);
        player.setItemInHand(hand, previous);
        player.containerMenu.broadcastChanges();
        AllSoundEvents.CONTROLLER_PUT.playOnServer(player.level(), mounted.getBlockPos());
    }
}
