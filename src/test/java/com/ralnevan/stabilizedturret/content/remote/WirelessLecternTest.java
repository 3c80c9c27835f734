/*
 * Runs a wireless controller through its whole lectern life cycle on a live game server: mounting
 * it on a plain lectern, keeping it through save and load, running a control session from it,
 * swapping it for another controller and taking it off again. Every step goes through the use
 * helper, which right-clicks the block with the main-hand item, so the block runs its normal use
 * logic. A link receiver on Create's redstone link network records each strength the session
 * sends. The steps must run in this order: the session needs the mounted controller, and the
 * removal relies on the sneak flag the swap left set.
 */
package com.ralnevan.stabilizedturret.content.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnevan.stabilizedturret.client.remote.WirelessControllerClient;
import com.ralnevan.stabilizedturret.registry.ModBlocks;
import com.ralnevan.stabilizedturret.registry.ModItems;
import com.simibubi.create.Create;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.launch.Launcher;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class WirelessLecternTest {
    @Test
    void lecternTakesTheControllerRunsItsSessionSwapsAndGivesItBack() {
        Launcher.Instance game = Launcher.start();
        ServerLevel level = game.server.overworld;
        ServerPlayer player = game.server.player;
        // A spot of its own, away from the positions the other tests use, so their blocks and
        // links do not meet.
        BlockPos pos = new BlockPos(6010, 64, 0);
        Vec3 home = player.position();
        // The lectern faces east so the mounted block can be checked for taking that facing over.
        level.setBlockAndUpdate(pos, Blocks.LECTERN.defaultBlockState().setValue(LecternBlock.FACING, Direction.EAST));
        player.moveTo(6010.5, 64, 1.5);
        // The client-side player is moved as well, so both sides agree that the player stands
        // beside the lectern when the session runs.
        game.server.clientPlayer.moveTo(6010.5, 64, 1.5);
        // A controller whose W key sends on the iron-nugget frequency.
        ItemStack first = new ItemStack(ModItems.WIRELESS_CONTROLLER.get());
        CompoundTag data = new CompoundTag();
        // key_87 names the key by its GLFW code, and 87 is GLFW_KEY_W, which is how the later W
        // press finds this binding; the binding is built in data and then written onto the stack.
        ControllerSettings.putBindings(data, List.of(new ControllerSettings.Binding("key_87", "W",
                new ItemStack(Items.IRON_NUGGET), ItemStack.EMPTY, true)), level.registryAccess());
        ControllerSettings.write(first, data);
        // The id is read back after each step to show that the same controller moved: onto the
        // lectern, through save and load, back to the hand and into the drop.
        UUID firstId = ControllerSettings.ensureId(first);
        player.setItemInHand(InteractionHand.MAIN_HAND, first);
        // The receiver sits at the lectern's position and records every strength it is given in
        // received, which the W and Tab checks read as a sequence.
        WirelessControllerTest.Receiver receiver = new WirelessControllerTest.Receiver(pos);
        Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, receiver);
        try {
            // The controller goes onto the empty lectern, which keeps its facing; the hand is emptied.
            use(player, pos);
            assertTrue(level.getBlockState(pos).is(ModBlocks.WIRELESS_LECTERN_CONTROLLER.get()));
            assertEquals(Direction.EAST, level.getBlockState(pos).getValue(WirelessLecternControllerBlock.FACING));
            // The test keeps this reference and reads inUse and controller from it again after the
            // session and the swap.
            var mounted = (WirelessLecternControllerBlockEntity) level.getBlockEntity(pos);
            assertEquals(firstId, ControllerSettings.id(mounted.controller()));
            assertTrue(player.getMainHandItem().isEmpty());

            // Saved and loaded, the lectern keeps the controller.
            var loaded = (WirelessLecternControllerBlockEntity) BlockEntity.loadStatic(pos, mounted.getBlockState(),
                    mounted.saveWithFullMetadata(level.registryAccess()), level.registryAccess());
            // loadStatic builds a fresh block entity from the saved tag, so this checks that the
            // controller survives the tag round trip without touching the live block entity.
            assertEquals(firstId, ControllerSettings.id(loaded.controller()));

            // Using it with an empty hand operates the mounted controller: the lectern shows its user, the
            // client's session runs on for the controller it sees there, and its W press drives the link.
            // The exit key ends the session and releases the link.
            use(player, pos);
            // Flushing delivers the queued packets, so the client learns of the session before the
            // ticks run.
            NetworkRegistry.flush();
            assertTrue(mounted.inUse());
            // The server-side session state records which lectern it runs from.
            assertEquals(pos, ControllerSessions.apiState(player).orElseThrow().lectern());
            // Twelve ticks give the client time to start its own session from the controller it
            // sees on the lectern before that is checked.
            game.tick(12);
            assertTrue(WirelessControllerClient.active());
            WirelessControllerTest.key(GLFW.GLFW_KEY_W, GLFW.GLFW_PRESS);
            // received holds 0 and only then MAX_SIGNAL_STRENGTH, so the press added exactly one
            // full-strength entry.
            assertEquals(List.of(0, ControllerSettings.MAX_SIGNAL_STRENGTH), receiver.received);
            // Tab acts as the exit key here: it appends a final 0 to received, and the lectern is
            // no longer in use.
            WirelessControllerTest.key(GLFW.GLFW_KEY_TAB, GLFW.GLFW_PRESS);
            assertEquals(List.of(0, ControllerSettings.MAX_SIGNAL_STRENGTH, 0), receiver.received);
            assertFalse(mounted.inUse());

            // Sneak-use with another controller swaps the two.
            ItemStack second = new ItemStack(ModItems.WIRELESS_CONTROLLER.get());
            UUID secondId = ControllerSettings.ensureId(second);
            player.setItemInHand(InteractionHand.MAIN_HAND, second);
            // The shift flag stays set after this use, so the empty-hand use that follows is also
            // a sneak-use.
            player.setShiftKeyDown(true);
            use(player, pos);
            // Both ids are checked, so each controller is shown to end up on the other side.
            assertEquals(secondId, ControllerSettings.id(mounted.controller()));
            assertEquals(firstId, ControllerSettings.id(player.getMainHandItem()));

            // Sneak-use with an empty hand turns it back into a lectern and drops the mounted controller.
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            use(player, pos);
            assertTrue(level.getBlockState(pos).is(Blocks.LECTERN));
            // inflate(1) widens the search to the block and its neighbours; exactly one item
            // entity there means only the mounted controller was dropped.
            List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1));
            assertEquals(1, drops.size());
            assertEquals(secondId, ControllerSettings.id(drops.getFirst().getItem()));
            // The drop is discarded so it does not stay in the world after the test.
            drops.getFirst().discard();
        } finally {
            // The cleanup runs even when an assertion fails: it unregisters the receiver, clears
            // sneak and the hand, sends both players home and removes the block.
            Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(level, receiver);
            player.setShiftKeyDown(false);
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            player.moveTo(home);
            game.server.clientPlayer.moveTo(home);
            level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        }
    }

    /**
     * Right-clicks the top face at the block's centre with whatever the main hand holds; whether
     * this is a sneak-use depends only on the player's shift flag at the time.
     */
    private static void use(ServerPlayer player, BlockPos pos) {
        player.gameMode.useItemOn(player, player.serverLevel(), player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }
}
