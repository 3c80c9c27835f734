/*
 * Places the diesel engine through the test rig and checks that it builds a multi-cell structure
 * with block entities on the controller and on both side ports. It then drives the engine through
 * its settings screen, a settings payload and Create's redstone link network. One drive behaviour
 * is bound to the drive transmitter's channel, and the toggle transmitter's channel goes in as the
 * enable link. With both in place the controller must be enabled with no speed of its own while
 * the west and east ports turn. The client's synced copy is ticked to check the fan animation, and
 * clearing only the controller afterwards must take the other cells with it.
 */
package com.ralnevan.stabilizedturret.content.diesel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnevan.stabilizedturret.client.GasTurbineScreen;
import com.ralnevan.stabilizedturret.content.turbine.EngineControlSettings;
import com.ralnevan.stabilizedturret.content.turbine.EngineDriveBehavior;
import com.ralnevan.stabilizedturret.content.turbine.EngineTestRig;
import com.ralnevan.stabilizedturret.content.turbine.EngineTransitionRule;
import com.ralnevan.stabilizedturret.network.SetZtz99aDieselEngineSettingsPayload;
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

class Ztz99aDieselEngineTest {
    @Test
    void engineBuildsItsCellsAndDrivesBothOutputPortsFromSettingsAndLinks() {
        Launcher.Instance game = Launcher.start();
        ServerLevel level = game.server.overworld;
        BlockPos pos = new BlockPos(5050, 64, 0);
        // Both transmitters use the same two items in opposite order; the toggle's channel goes
        // into the settings and the drive's channel into the behaviour.
        var toggle = new EngineTestRig.Transmitter(ModItems.ZTZ99A_DIESEL_ENGINE.get(), ModItems.AZ_LOADER.get());
        var drive = new EngineTestRig.Transmitter(ModItems.AZ_LOADER.get(), ModItems.ZTZ99A_DIESEL_ENGINE.get());
        try {
            // Facing north (towards the player): cells run north of the controller, ports west and east.
            EngineTestRig.place(game, ModItems.ZTZ99A_DIESEL_ENGINE.get(), pos);
            assertEquals(Ztz99aDieselEnginePart.P0_P0_M2, level.getBlockState(pos.north(2)).getValue(Ztz99aDieselEngineBlock.PART));
            var left = assertInstanceOf(Ztz99aDieselEngineBlockEntity.class, level.getBlockEntity(pos.west()));
            var right = assertInstanceOf(Ztz99aDieselEngineBlockEntity.class, level.getBlockEntity(pos.east()));
            var engine = (Ztz99aDieselEngineBlockEntity) level.getBlockEntity(pos);
            // The controller and both ports carry block entities, while the cell just north of the
            // controller has none.
            assertNull(level.getBlockEntity(pos.north()));

            EngineTestRig.sneakUse(game, pos.east());
            // The flush runs before the client's screen is read, so the result of the sneak-use
            // has reached the client.
            NetworkRegistry.flush();
            EngineTestRig.press(assertInstanceOf(GasTurbineScreen.class, Minecraft.getInstance().screen), "gui.done");
            game.server.tickServer();
            assertNull(Minecraft.getInstance().screen);

            // The checks below expect the left port at 300 in magnitude and the right port at half
            // the left, in line with the 300 and 150 given here.
            var behavior = new EngineDriveBehavior(List.of(), 300F, 1024F, 1024F, 150F, 1024F, 1024F,
                    EngineTransitionRule.DEFAULT, EngineTransitionRule.DEFAULT, drive.channel());
            PacketDistributor.sendToServer(new SetZtz99aDieselEngineSettingsPayload(pos, null,
                    new EngineControlSettings(90F, "", List.of(behavior), false, 128F, 128F, 256F, toggle.channel())));
            game.server.tickServer();
            // The first settings value, 90, is read back as the controller's sound volume after
            // one server tick.
            assertEquals(90F, engine.getSoundVolume());
            // The transmitters join the link network only after the settings naming their channels
            // were applied; the three ticks that follow come before any speed is read.
            Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, toggle);
            Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, drive);
            for (int i = 0; i < 3; i++) game.server.tickServer();

            // The controller has no shaft; the west port turns at the left speed, the east one at the right.
            assertTrue(engine.isEngineEnabled());
            assertEquals(0F, engine.getGeneratedSpeed());
            assertEquals(300F, Math.abs(left.getGeneratedSpeed()));
            // The halving keeps the sign: a left speed of -300 requires a right speed of -150.
            assertEquals(left.getGeneratedSpeed() / 2, right.getGeneratedSpeed());
            // The west port outputs fully toward west and not at all toward east, the side facing
            // the controller.
            assertEquals(1F, left.getOutputModifier(Direction.WEST));
            assertEquals(0F, left.getOutputModifier(Direction.EAST));

            // The client's synced copy of the running controller turns its two fans, a quarter loop in 5 client ticks.
            var client = (Ztz99aDieselEngineBlockEntity) Minecraft.getInstance().level.getBlockEntity(pos);
            for (int i = 0; i < 5; i++) game.server.tickClient();
            // Five client ticks at partial tick 1 give 0.25 seconds, so the animation clock
            // advances a twentieth of a second per tick.
            assertEquals(0.25F, client.getModelAnimationSeconds(1F));
            assertEquals(180F, Ztz99aDieselModelAnimation.angle(0, client.getModelAnimationSeconds(1F)));
            // At the same moment the second fan's angle is the negative of the first, so the two
            // turn in opposite directions.
            assertEquals(-180F, Ztz99aDieselModelAnimation.angle(1, client.getModelAnimationSeconds(1F)));
        } finally {
            Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(level, drive);
            Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(level, toggle);
            Minecraft.getInstance().setScreen(null);
            level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        }
        // Only the controller was set to air, so these checks show that its removal also cleared
        // the cell two blocks north and the east port.
        assertTrue(level.getBlockState(pos.north(2)).isAir());
        assertTrue(level.getBlockState(pos.east()).isAir());
    }
}
