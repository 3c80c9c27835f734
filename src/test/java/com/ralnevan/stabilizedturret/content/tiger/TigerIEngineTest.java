package com.ralnevan.stabilizedturret.content.tiger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnevan.stabilizedturret.client.GasTurbineScreen;
import com.ralnevan.stabilizedturret.content.turbine.EngineControlSettings;
import com.ralnevan.stabilizedturret.content.turbine.EngineDriveBehavior;
import com.ralnevan.stabilizedturret.content.turbine.EngineTestRig;
import com.ralnevan.stabilizedturret.content.turbine.EngineTransitionRule;
import com.ralnevan.stabilizedturret.network.SetTigerIEngineSettingsPayload;
import com.ralnevan.stabilizedturret.registry.ModItems;
import com.simibubi.create.Create;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.launch.Launcher;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

class TigerIEngineTest {
    @Test
    void engineDrivesItsTwoPortsFromTheScreenSettingsAndLinks() {
        Launcher.Instance game = Launcher.start();
        ServerLevel level = game.server.overworld;
        BlockPos pos = new BlockPos(5040, 64, 0);
        // The two transmitters use the same items in swapped order, which gives two different
        // frequencies.
        var toggle = new EngineTestRig.Transmitter(ModItems.TIGER_I_ENGINE.get(), ModItems.MZ_LOADER.get());
        var drive = new EngineTestRig.Transmitter(ModItems.MZ_LOADER.get(), ModItems.TIGER_I_ENGINE.get());
        try {
            // Placed by a player looking south, the engine faces the player: north, so its left port is west.
            EngineTestRig.place(game, ModItems.TIGER_I_ENGINE.get(), pos);
            var engine = assertInstanceOf(TigerIEngineBlockEntity.class, level.getBlockEntity(pos));
            assertEquals(Direction.NORTH, level.getBlockState(pos).getValue(TigerIEngineBlock.FACING));
            // The engine's west port is the same object that resolvePortSource finds from the west
            // neighbour.
            assertSame(engine.port(Direction.WEST), TigerIEngineBlockEntity.resolvePortSource(level, pos, pos.west()));
            // The front side has no port.
            assertNull(engine.port(Direction.NORTH));

            EngineTestRig.sneakUse(game, pos);
            NetworkRegistry.flush();
            EngineTestRig.press(assertInstanceOf(GasTurbineScreen.class, Minecraft.getInstance().screen), "gui.done");
            game.server.tickServer();
            // Done closes the screen once the server has ticked.
            assertNull(Minecraft.getInstance().screen);

            // Left target 200 and right target -100, on the drive link's channel.
            var behavior = new EngineDriveBehavior(List.of(), 200F, 1024F, 1024F, -100F, 1024F, 1024F,
                    EngineTransitionRule.DEFAULT, EngineTransitionRule.DEFAULT, drive.channel());
            PacketDistributor.sendToServer(new SetTigerIEngineSettingsPayload(pos, null,
                    new EngineControlSettings(120F, "", List.of(behavior), false, 128F, 128F, 256F, toggle.channel())));
            game.server.tickServer();
            assertEquals(120F, engine.getSoundVolume());
            Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, toggle);
            Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, drive);
            // Three ticks let both link signals arrive and the behaviour take effect.
            for (int i = 0; i < 3; i++) game.server.tickServer();

            // The engine itself generates nothing; each port turns its own side.
            assertTrue(engine.isEngineEnabled());
            assertEquals(0F, engine.getGeneratedSpeed());
            assertEquals(200F, Math.abs(engine.halfShaftSpeed(Direction.WEST)));
            // Dividing by the sign of the west port makes the check independent of which way west
            // turns: if west is -200, east must be 100 to give -100.
            assertEquals(-100F, engine.halfShaftSpeed(Direction.EAST) / Math.signum(engine.halfShaftSpeed(Direction.WEST)));
            // halfShaftSpeed for a side matches what the port on that side generates.
            assertEquals(engine.port(Direction.WEST).getGeneratedSpeed(), engine.halfShaftSpeed(Direction.WEST));
        } finally {
            // Links, screen and block are removed even if an assertion failed.
            Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(level, drive);
            Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(level, toggle);
            Minecraft.getInstance().setScreen(null);
            level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        }
    }
}
