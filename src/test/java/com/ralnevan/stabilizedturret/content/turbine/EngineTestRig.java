/*
 * Helpers the engine tests share so that each step acts like a real player: placing an item,
 * sneak-using a block, pressing a screen button by its translation key, and a fixed-strength link
 * transmitter. place and sneakUse both go through the player's gameMode, so the blocks run their
 * normal use logic. Transmitter gives each test a frequency and a matching engine channel from the
 * same two items.
 */
package com.ralnevan.stabilizedturret.content.turbine;

import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler.Frequency;

import net.createmod.catnip.data.Couple;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.launch.Launcher;

/** Shared steps of the engine tests: placing an engine as a player, pressing a screen button, a link transmitter. */
public final class EngineTestRig {
    private EngineTestRig() {}

    /** Places the item on stone from a player standing north of pos and looking south. */
    public static void place(Launcher.Instance game, Item item, BlockPos pos) {
        ServerPlayer player = game.server.player;
        ServerLevel level = game.server.overworld;
        // The stone below is what the click lands on; the engine goes into the cell above its top
        // face.
        level.setBlockAndUpdate(pos.below(), Blocks.STONE.defaultBlockState());
        player.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() - 2.5);
        // Yaw 0 looks south, toward pos from the player's spot 2.5 blocks north of it.
        player.setYRot(0.0F);
        ItemStack stack = new ItemStack(item);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // Taking 0.5 off the centre of pos gives the top face of the stone, matching the UP face
        // named in the hit.
        player.gameMode.useItemOn(player, level, stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos).subtract(0, 0.5, 0), Direction.UP, pos.below(), false));
        // The hand is emptied afterwards, so later sneak-uses happen with nothing held.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // One tick lets the placement settle before the test inspects the block.
        game.server.tickServer();
    }

    /** Sneak-uses the block with an empty hand, as a player opening an engine screen. */
    public static void sneakUse(Launcher.Instance game, BlockPos pos) {
        ServerPlayer player = game.server.player;
        player.setShiftKeyDown(true);
        player.gameMode.useItemOn(player, game.server.overworld, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        // The shift flag is cleared again so it does not carry into later steps.
        player.setShiftKeyDown(false);
    }

    /**
     * Finds the first button whose message is translatable text with the given key and calls
     * onPress on it directly; if no button matches, it fails with an AssertionError naming the
     * key.
     */
    public static void press(Screen screen, String key) {
        screen.children().stream().filter(c -> c instanceof AbstractButton button
                        && button.getMessage().getContents() instanceof TranslatableContents t && t.getKey().equals(key))
                .map(AbstractButton.class::cast).findFirst().orElseThrow(() -> new AssertionError("no button " + key))
                .onPress();
    }

    /** A redstone link sending full strength on a two-item frequency. */
    public record Transmitter(Item first, Item second) implements IRedstoneLinkable {
        /**
         * Builds the engine-side channel from the same two items as the network key, so settings
         * given this channel listen to this transmitter.
         */
        public EngineRedstoneChannel channel() {
            return new EngineRedstoneChannel(new ItemStack(first), new ItemStack(second));
        }

        /**
         * 15 is full redstone strength.
         */
        @Override public int getTransmittedStrength() { return 15; }
        @Override public void setReceivedStrength(int power) {}
        /**
         * It only transmits and never listens, so any strength it receives is ignored.
         */
        @Override public boolean isListening() { return false; }
        @Override public boolean isAlive() { return true; }
        /**
         * The key is ordered first then second, so Transmitter(a, b) and Transmitter(b, a) are
         * different frequencies.
         */
        @Override public Couple<Frequency> getNetworkKey() {
            return Couple.create(Frequency.of(new ItemStack(first)), Frequency.of(new ItemStack(second)));
        }
        @Override public BlockPos getLocation() { return BlockPos.ZERO; }
    }
}
