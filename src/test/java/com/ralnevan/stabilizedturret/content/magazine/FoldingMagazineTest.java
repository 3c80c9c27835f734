/*
 * Drives a running game server through the folding magazine's behaviour. The scenarios are placing
 * a two-block row, toggling it on rising redstone, breaking it, resizing it with a wrench, binding
 * it to a rack so a deferred launch waits for the doors, and putting a block material on its face.
 * Each test places magazines through place, advances the world with tickServer, and then checks
 * block states, block entities and collision shapes. Each test works at its own x coordinate and
 * sets what it placed back to air in a finally block, so later tests start on empty ground.
 */
package com.ralnevan.stabilizedturret.content.magazine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnevan.stabilizedturret.content.controller.BindingRef;
import com.ralnevan.stabilizedturret.registry.ModBlocks;
import com.ralnevan.stabilizedturret.registry.ModItems;

import com.simibubi.create.AllItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.fml.launch.Launcher;

import org.junit.jupiter.api.Test;

class FoldingMagazineTest {
    /** A redstone power source as the host's redstone block would be. */
    static final Block POWER = new Block(BlockBehaviour.Properties.of()) {
        @Override
        protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
            return 15;
        }
    };

    @Test
    void placedRowFoldsOpenAndShutOnRisingRedstone() {
        Launcher.Instance game = Launcher.start();
        ServerLevel level = game.server.overworld;
        ServerPlayer player = game.server.player;
        // The power cell is north of back and touches only back, yet the test also expects front
        // to open. That shows the signal reaches every member of the row.
        BlockPos back = new BlockPos(5010, 64, 0), front = back.south(), power = back.north();
        try {
            // Facing south on the floor, a row runs south and the leaves lie to the east.
            place(game, back);
            place(game, front);
            BlockState state = level.getBlockState(back);
            assertEquals(Direction.SOUTH, state.getValue(FoldingMagazineBlock.FACING));
            var orientation = FoldingMagazineOrientation.of(state);
            assertEquals(FoldingMagazineGeometry.Part.BACK, FoldingMagazineBlock.part(level, back, orientation));
            assertEquals(FoldingMagazineGeometry.Part.FRONT, FoldingMagazineBlock.part(level, front, orientation));
            // The leaf cell is two blocks east of back. While closed it holds a space block with
            // collision, and the cell above back has none; opening swaps the two.
            BlockPos leaf = back.east(2), above = back.above();
            assertTrue(level.getBlockState(leaf).is(ModBlocks.FOLDING_MAGAZINE_SPACE.get()));
            assertFalse(collision(level, leaf).isEmpty());
            assertTrue(collision(level, above).isEmpty());

            level.setBlockAndUpdate(power, POWER.defaultBlockState());
            // A single tick after the power change is enough for OPEN to be set on both members.
            game.server.tickServer();
            assertTrue(level.getBlockState(back).getValue(FoldingMagazineBlock.OPEN));
            assertTrue(level.getBlockState(front).getValue(FoldingMagazineBlock.OPEN));
            // After DURATION / 2 further ticks the door must report fully open. isFullyOpen is
            // judged against the level's game time, so the ticks must advance game time for this
            // to pass.
            for (int i = 0; i < FoldingMagazineGeometry.DURATION / 2; i++) game.server.tickServer();
            var door = (FoldingMagazineBlockEntity) level.getBlockEntity(front);
            assertTrue(door.isFullyOpen(level.getGameTime()));
            // Open, the leaves stand up over the anchor and clear the far cell.
            assertTrue(collision(level, leaf).isEmpty());
            assertFalse(collision(level, above).isEmpty());

            // Only a rising edge toggles: power off keeps it open, power on again closes the row.
            level.setBlockAndUpdate(power, Blocks.AIR.defaultBlockState());
            game.server.tickServer();
            assertTrue(level.getBlockState(front).getValue(FoldingMagazineBlock.OPEN));
            level.setBlockAndUpdate(power, POWER.defaultBlockState());
            game.server.tickServer();
            assertFalse(level.getBlockState(back).getValue(FoldingMagazineBlock.OPEN));
            assertFalse(level.getBlockState(front).getValue(FoldingMagazineBlock.OPEN));

            // Breaking one member breaks the row, and each member drops its magazine.
            assertTrue(player.gameMode.destroyBlock(front));
            assertTrue(level.getBlockState(back).isAir());
            // Drops are collected within 3 blocks of back and discarded before the assertion, so
            // no items linger even if the count is wrong. The expected sum of 2 is one magazine
            // per member.
            var drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(back).inflate(3));
            drops.forEach(ItemEntity::discard);
            assertEquals(2, drops.stream().filter(drop -> drop.getItem().is(ModItems.FOLDING_MAGAZINE.get()))
                    .mapToInt(drop -> drop.getItem().getCount()).sum());
        } finally {
            // Only the power, front and back cells are cleared; the stone that place put under
            // each member is left.
            level.setBlockAndUpdate(power, Blocks.AIR.defaultBlockState());
            level.setBlockAndUpdate(front, Blocks.AIR.defaultBlockState());
            level.setBlockAndUpdate(back, Blocks.AIR.defaultBlockState());
        }
    }

    @Test
    void wrenchResizesTheRowAndABoundRackLaunchesOnceTheDoorsAreOpen() {
        Launcher.Instance game = Launcher.start();
        ServerLevel level = game.server.overworld;
        ServerPlayer player = game.server.player;
        BlockPos back = new BlockPos(5020, 64, 0), front = back.south(), rackPos = back.west(2);
        // A plain block is registered under the rack's id when no block has that id yet. The check
        // keeps a second run in the same game from registering it twice.
        ResourceLocation rackId = ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", "stacked_double_rack");
        if (!BuiltInRegistries.BLOCK.containsKey(rackId))
            BuiltInRegistries.BLOCK.register(rackId, new Block(BlockBehaviour.Properties.of()));
        try {
            place(game, back);
            place(game, front);
            // A wrench left-click shrinks the whole row by one.
            player.setItemInHand(InteractionHand.MAIN_HAND, AllItems.WRENCH.asStack());
            // A START_DESTROY_BLOCK action with the wrench in hand is the left-click. The build
            // height and sequence 0 fill the remaining arguments of handleBlockBreakAction.
            player.gameMode.handleBlockBreakAction(front, ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK, Direction.UP,
                    level.getMaxBuildHeight(), 0);
            var door = (FoldingMagazineBlockEntity) level.getBlockEntity(back);
            assertEquals(FoldingMagazineGeometry.DEFAULT_WIDTH - 1, door.dimensions().width());
            assertEquals(door.dimensions(), ((FoldingMagazineBlockEntity) level.getBlockEntity(front)).dimensions());

            // Wrench the rack, then the magazine: the pair is bound.
            level.setBlockAndUpdate(rackPos, BuiltInRegistries.BLOCK.get(rackId).defaultBlockState());
            // The order matters: the rack is wrenched first and the magazine second, with the
            // wrench still in hand from the resize.
            for (BlockPos clicked : new BlockPos[] {rackPos, back})
                player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
                        new BlockHitResult(Vec3.atCenterOf(clicked), Direction.UP, clicked, false));
            BindingRef rack = BindingRef.capture(level, rackPos);
            // boundDoors from the rack must list exactly back, the magazine that was clicked, and
            // not front.
            assertEquals(java.util.List.of(back), FoldingMagazineLaunches.boundDoors(level, rack).stream()
                    .map(BindingRef::pos).toList());

            // A launch through the rack opens the row first and fires once it is fully open, then closes it.
            int[] fired = {0};
            // defer returns true and sets OPEN on the row within the call itself, before any tick.
            assertTrue(FoldingMagazineLaunches.defer(level, rack, () -> fired[0]++, () -> fired[0] = -100));
            assertTrue(level.getBlockState(front).getValue(FoldingMagazineBlock.OPEN));
            game.server.tickServer();
            // After one tick the doors are still moving, so the launch has not run.
            assertEquals(0, fired[0]);
            for (int i = 0; i < FoldingMagazineGeometry.DURATION / 2; i++) game.server.tickServer();
            // Within DURATION / 2 more ticks the row is fully open and the launch has run exactly
            // once.
            assertEquals(1, fired[0]);
            // Three more ticks are enough for the row to close again after firing.
            for (int i = 0; i < 3; i++) game.server.tickServer();
            assertFalse(level.getBlockState(back).getValue(FoldingMagazineBlock.OPEN));
            assertFalse(level.getBlockState(front).getValue(FoldingMagazineBlock.OPEN));
        } finally {
            // Wrenching the rack again ends the binding session.
            player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(rackPos), Direction.UP, rackPos, false));
            // The wrench is taken away only after it ends the session.
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            level.setBlockAndUpdate(rackPos, Blocks.AIR.defaultBlockState());
            level.setBlockAndUpdate(front, Blocks.AIR.defaultBlockState());
            level.setBlockAndUpdate(back, Blocks.AIR.defaultBlockState());
        }
    }

    @Test
    void usingTheWornMaterialAgainTurnsTheFaceTexture() {
        Launcher.Instance game = Launcher.start();
        ServerLevel level = game.server.overworld;
        ServerPlayer player = game.server.player;
        BlockPos pos = new BlockPos(5030, 64, 0);
        try {
            place(game, pos);
            var door = (FoldingMagazineBlockEntity) level.getBlockEntity(pos);
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_BLOCK, 8));
            // The first click puts the material on, each further click turns its texture a quarter.
            for (int clicks = 0; clicks <= 4; clicks++) {
                player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
                        new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
                assertTrue(door.getMaterial().is(Blocks.IRON_BLOCK));
                if (clicks == 1) assertEquals(1, door.textureRotation());
            }
            // Four quarter turns make a full turn, so the rotation wraps back to 0.
            assertEquals(0, door.textureRotation());
        } finally {
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        }
    }

    /**
     * Puts stone under pos and stands the player 2.5 blocks north of the cell's centre with yaw 0,
     * facing south. It then uses a fresh magazine on the stone's top face and empties the hand. It
     * runs one tick before requiring the magazine to be at pos.
     */
    static void place(Launcher.Instance game, BlockPos pos) {
        ServerPlayer player = game.server.player;
        ServerLevel level = game.server.overworld;
        level.setBlockAndUpdate(pos.below(), Blocks.STONE.defaultBlockState());
        player.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() - 2.5);
        player.setYRot(0.0F);
        ItemStack stack = new ItemStack(ModItems.FOLDING_MAGAZINE.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        player.gameMode.useItemOn(player, level, stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos).subtract(0, 0.5, 0), Direction.UP, pos.below(), false));
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        game.server.tickServer();
        assertTrue(level.getBlockState(pos).is(ModBlocks.FOLDING_MAGAZINE.get()), "not placed at " + pos);
    }

    /**
     * An empty collision context asks for the shape without reference to any entity.
     */
    static net.minecraft.world.phys.shapes.VoxelShape collision(ServerLevel level, BlockPos pos) {
        return level.getBlockState(pos).getCollisionShape(level, pos, CollisionContext.empty());
    }
}
