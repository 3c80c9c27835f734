/*
 * Checks the three-cell gas turbine. The first test places it as a player, sends settings, and
 * opens and closes its screen from the far cell. It then drives the turbine with a toggle link and
 * a drive link, checking speed, the two shafts' output modifiers, and that the engine stays on
 * after the toggle is released. The second test sets two behaviours directly and traces how the
 * magnitude ramps when one behaviour hands over to the other, at the rates each transition rule
 * selects. Each test removes its links and block in a finally block.
 */
package com.ralnevan.stabilizedturret.content.turbine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnevan.stabilizedturret.client.GasTurbineScreen;
import com.ralnevan.stabilizedturret.network.SetGasTurbineSettingsPayload;
import com.ralnevan.stabilizedturret.registry.ModBlocks;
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

class GasTurbineTest {
    @Test
    void placedTurbineTakesSettingsAndDrivesItsShaftsFromRedstoneLinks() {
        Launcher.Instance game = Launcher.start();
        ServerLevel level = game.server.overworld;
        BlockPos control = new BlockPos(5030, 64, 0);
        // The same two items in swapped order give the toggle and drive links different
        // frequencies.
        EngineTestRig.Transmitter toggle = new EngineTestRig.Transmitter(ModItems.GAS_TURBINE.get(), ModItems.TIGER_I_ENGINE.get());
        EngineTestRig.Transmitter drive = new EngineTestRig.Transmitter(ModItems.TIGER_I_ENGINE.get(), ModItems.GAS_TURBINE.get());
        try {
            // Placed facing south from a player north of it: the turbine runs three cells south.
            EngineTestRig.place(game, ModItems.GAS_TURBINE.get(), control);
            // control is the first cell; CENTER lies one cell south and POSITIVE two cells south.
            assertEquals(GasTurbinePart.CENTER, level.getBlockState(control.south()).getValue(GasTurbineBlock.PART));
            assertEquals(GasTurbinePart.POSITIVE, level.getBlockState(control.south(2)).getValue(GasTurbineBlock.PART));
            var turbine = assertInstanceOf(GasTurbineBlockEntity.class, level.getBlockEntity(control));
            // Only the control cell has a block entity.
            assertNull(level.getBlockEntity(control.south()));

            // Settings with a toggle link and one behaviour on its own link: left 256, right -128, instant.
            var behavior = new EngineDriveBehavior(List.of(), 256F, 1024F, 1024F, -128F, 1024F, 1024F,
                    EngineTransitionRule.DEFAULT, EngineTransitionRule.DEFAULT, drive.channel());
            // Sound volume 100, the single behaviour, and the toggle link's channel for switching
            // the engine on.
            PacketDistributor.sendToServer(new SetGasTurbineSettingsPayload(control,
                    new EngineControlSettings(100F, "", List.of(behavior), false, 128F, 128F, 256F, toggle.channel())));
            game.server.tickServer();
            assertEquals(100F, turbine.getSoundVolume());

            // Sneak-use with an empty hand on any cell opens the engine screen; Done sends its settings
            // back, links included.
            EngineTestRig.sneakUse(game, control.south(2));
            NetworkRegistry.flush();
            var screen = assertInstanceOf(GasTurbineScreen.class, Minecraft.getInstance().screen);
            EngineTestRig.press(screen, "gui.done");
            game.server.tickServer();
            assertNull(Minecraft.getInstance().screen);

            Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, toggle);
            game.server.tickServer();
            // The toggle's rising edge turns the engine on, but with no behaviour link active the
            // speed stays 0.
            assertTrue(turbine.isEngineEnabled());
            assertEquals(0F, turbine.getSpeed());
            Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, drive);
            game.server.tickServer();
            game.server.tickServer();
            // The left (counter-clockwise, east) shaft turns at full speed and the right one at minus half.
            assertEquals(256F, turbine.getCurrentMagnitude());
            assertEquals(Math.abs(turbine.getGeneratedSpeed()), 256F);
            assertEquals(turbine.getGeneratedSpeed(), turbine.getSpeed());
            // Each modifier is that side's target over the magnitude: 256 / 256 = 1 on the east
            // side and -128 / 256 = -0.5 on the west side.
            assertEquals(1F, turbine.getOutputModifier(Direction.EAST));
            assertEquals(-0.5F, turbine.getOutputModifier(Direction.WEST));

            // Releasing the drive link drops the targets to zero; the toggle link's falling edge keeps the engine on.
            Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(level, drive);
            // Removing the toggle is a falling edge, and that leaves the engine on.
            Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(level, toggle);
            // Twelve ticks give the magnitude time to fall to 0 after the drive link is gone.
            for (int i = 0; i < 12; i++) game.server.tickServer();
            assertTrue(turbine.isEngineEnabled());
            assertEquals(0F, turbine.getCurrentMagnitude());
            assertEquals(0F, turbine.getSpeed());
        } finally {
            Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(level, drive);
            Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(level, toggle);
            Minecraft.getInstance().setScreen(null);
            level.setBlockAndUpdate(control, Blocks.AIR.defaultBlockState());
        }
        // Removing only the control cell also cleared the far cell, so the turbine goes as a
        // whole.
        assertTrue(level.getBlockState(control.south(2)).isAir());
    }

    @Test
    void aChangeOfBehaviourRampsWithTheRatesItsTransitionRulesPick() {
        Launcher.Instance game = Launcher.start();
        ServerLevel level = game.server.overworld;
        BlockPos control = new BlockPos(5036, 64, 0);
        // Each link here uses one item twice; the three items differ, so the three frequencies do
        // too.
        var toggle = new EngineTestRig.Transmitter(ModItems.GAS_TURBINE.get(), ModItems.GAS_TURBINE.get());
        var cruise = new EngineTestRig.Transmitter(ModItems.TIGER_I_ENGINE.get(), ModItems.TIGER_I_ENGINE.get());
        var sprint = new EngineTestRig.Transmitter(ModItems.ZTZ99A_DIESEL_ENGINE.get(), ModItems.ZTZ99A_DIESEL_ENGINE.get());
        try {
            // Placed directly, facing south, so no player placement or screen is involved.
            level.setBlockAndUpdate(control, ModBlocks.GAS_TURBINE.get().defaultBlockState().setValue(GasTurbineBlock.FACING, Direction.SOUTH));
            var turbine = (GasTurbineBlockEntity) level.getBlockEntity(control);
            // Cruise changes instantly and hands over to the next behaviour's rates when left;
            // sprint ramps 40 per second (2 per tick) and, by default, keeps its own rates when left.
            var cruising = new EngineDriveBehavior(List.of(), 100F, 1024F, 1024F, 100F, 1024F, 1024F,
                    EngineTransitionRule.DEFAULT, EngineTransitionRule.INCOMING, cruise.channel());
            var sprinting = new EngineDriveBehavior(List.of(), 300F, 40F, 40F, 300F, 40F, 40F,
                    EngineTransitionRule.DEFAULT, EngineTransitionRule.DEFAULT, sprint.channel());
            // applySettings is called on the block entity directly and returns true here.
            assertTrue(turbine.applySettings(new EngineControlSettings(100F, "", List.of(cruising, sprinting),
                    false, 128F, 128F, 256F, toggle.channel())));
            Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, toggle);
            Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, cruise);
            for (int i = 0; i < 2; i++) game.server.tickServer();
            // With only cruise active, the magnitude sits at cruise's 100 after two ticks.
            assertEquals(100F, turbine.getCurrentMagnitude());

            Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, sprint);
            for (int i = 0; i < 4; i++) game.server.tickServer();
            // Leaving cruise uses the incoming behaviour's rates, so with sprint's link added the
            // magnitude climbs 2 per tick: 100 + 4 × 2 = 108.
            assertEquals(108F, turbine.getCurrentMagnitude(), 1e-3F);
            Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(level, sprint);
            for (int i = 0; i < 2; i++) game.server.tickServer();
            // Leaving sprint keeps sprint's own rate, so the way back to cruise's 100 falls 2 per
            // tick: 108 - 2 × 2 = 104, not an instant drop to 100.
            assertEquals(104F, turbine.getCurrentMagnitude(), 1e-3F);
        } finally {
            // All three links are unregistered, even ones that were already removed, before the
            // block is cleared.
            for (var link : List.of(toggle, cruise, sprint)) Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(level, link);
            level.setBlockAndUpdate(control, Blocks.AIR.defaultBlockState());
        }
    }
}
