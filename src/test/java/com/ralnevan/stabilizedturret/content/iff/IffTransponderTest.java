/*
 * Checks that an IFF transponder's INDICATOR block state follows its channel and the channels of
 * other transponders. Two transponders are placed at A and B. A's channel is set through the
 * client screen, and B's by sending SetIffChannelPayload directly. After each change the test runs
 * one server tick before it asserts, because the change is only applied on that tick. The
 * indicator is OFF with no channel, RED with a channel that no other transponder shares, and GREEN
 * once another transponder is on the same channel.
 */
package com.ralnevan.stabilizedturret.content.iff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ralnevan.stabilizedturret.client.IffTransponderScreen;
import com.ralnevan.stabilizedturret.network.SetIffChannelPayload;
import com.ralnevan.stabilizedturret.registry.ModBlocks;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.fml.launch.Launcher;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

class IffTransponderTest {
    /**
     * The two transponders differ only by two blocks along x.
     */
    static final BlockPos A = new BlockPos(5000, 64, 0), B = new BlockPos(5002, 64, 0);

    @Test
    void channelFromTheScreenAndPayloadDrivesTheFriendFoeIndicator() {
        Launcher.Instance game = Launcher.start();
        var level = game.server.overworld;
        var player = game.server.player;
        // The player stands south of A, on the same side as the SOUTH face that the right-click
        // below hits.
        player.setPos(A.getX() + 1.5, A.getY(), A.getZ() + 2.5);
        level.setBlockAndUpdate(A, ModBlocks.IFF_TRANSPONDER.get().defaultBlockState());
        level.setBlockAndUpdate(B, ModBlocks.IFF_TRANSPONDER.get().defaultBlockState());
        try {
            // The tick lets both block entities exist before they are cast. A fresh transponder
            // has no channel, so its indicator starts OFF.
            game.server.tickServer();
            var a = (IffTransponderBlockEntity) level.getBlockEntity(A);
            var b = (IffTransponderBlockEntity) level.getBlockEntity(B);
            assertEquals(IffTransponderBlock.Indicator.OFF, level.getBlockState(A).getValue(IffTransponderBlock.INDICATOR));

            // Right-click opens the channel screen; Done sends the typed channel.
            player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                    new BlockHitResult(A.getCenter(), Direction.SOUTH, A, false));
            // Pending network traffic is flushed before the client's screen is read, so the screen
            // is already open when the assertion checks for it.
            NetworkRegistry.flush();
            var screen = assertInstanceOf(IffTransponderScreen.class, Minecraft.getInstance().screen);
            // The screen's first EditBox is taken as the channel field.
            screen.children().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast)
                    .findFirst().orElseThrow().setValue("Blue7");
            // The Done button is found by its "gui.done" translation key rather than by its
            // position among the children.
            screen.children().stream().filter(c -> c instanceof AbstractButton button
                            && button.getMessage().getContents() instanceof TranslatableContents t
                            && t.getKey().equals("gui.done"))
                    .map(AbstractButton.class::cast).findFirst().orElseThrow().onPress();
            // The tick processes what Done sent. The screen closes and A stores "Blue7", but with
            // no other transponder on "Blue7" its indicator is RED.
            game.server.tickServer();
            assertNull(Minecraft.getInstance().screen);
            assertEquals("Blue7", a.getChannel());
            assertEquals(IffTransponderBlock.Indicator.RED, level.getBlockState(A).getValue(IffTransponderBlock.INDICATOR));

            // A second transponder on the same channel is a friend to both.
            PacketDistributor.sendToServer(new SetIffChannelPayload(B, null, "Blue7"));
            game.server.tickServer();
            // A counts only other transponders as friends, so two transponders on one channel give
            // A a count of 1.
            assertEquals(1, a.getFriendlyTransponderCount());
            assertEquals(IffTransponderBlock.Indicator.GREEN, level.getBlockState(A).getValue(IffTransponderBlock.INDICATOR));
            assertEquals(IffTransponderBlock.Indicator.GREEN, level.getBlockState(B).getValue(IffTransponderBlock.INDICATOR));

            // An invalid channel is refused; clearing the channel turns the indicator off and A loses its friend.
            PacketDistributor.sendToServer(new SetIffChannelPayload(B, null, "no-dash"));
            game.server.tickServer();
            assertEquals("Blue7", b.getChannel());
            // An empty channel clears B's channel. B turns OFF, and A, now alone on "Blue7", falls
            // back to RED.
            PacketDistributor.sendToServer(new SetIffChannelPayload(B, null, ""));
            game.server.tickServer();
            assertEquals(IffTransponderBlock.Indicator.OFF, level.getBlockState(B).getValue(IffTransponderBlock.INDICATOR));
            assertEquals(IffTransponderBlock.Indicator.RED, level.getBlockState(A).getValue(IffTransponderBlock.INDICATOR));
        } finally {
            // Cleanup runs even when an assertion fails: it closes any screen and sets both
            // positions back to air.
            Minecraft.getInstance().setScreen(null);
            level.setBlockAndUpdate(A, Blocks.AIR.defaultBlockState());
            level.setBlockAndUpdate(B, Blocks.AIR.defaultBlockState());
        }
    }
}
