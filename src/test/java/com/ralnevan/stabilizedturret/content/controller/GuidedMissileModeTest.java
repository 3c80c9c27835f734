/*
 * Tests the "cfc missile mode" command and the route capture it affects. An operator source at
 * permission 2 sets the default missile route to entity or math. The choice is written to the
 * server config file and confirmed by translated feedback, whose first argument is the mode's own
 * translation. With no argument the command reports the current mode along with the active
 * mathematical missile count. A permission-0 source is rejected with a CommandSyntaxException. The
 * second test shows that a tag captured under math keeps its route after the default changes. Each
 * test restores the earlier mode in finally.
 */
package com.ralnevan.stabilizedturret.content.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.ralnevan.stabilizedturret.config.FireControlSettings;

import java.nio.file.Files;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.launch.Launcher;

import org.junit.jupiter.api.Test;

class GuidedMissileModeTest {
    @Test
    void operatorReportsAndSetsTheDefaultMissileRoute() throws Exception {
        Launcher.Instance game = Launcher.start();
        CommandSourceStack operator = source(game, 2);
        FireControlSettings.TrajectoryMode before = FireControlSettings.MISSILE_TRAJECTORY_MODE.get();
        try {
            // Switches to the entity route and checks it in three places: the config value,
            // mathematicalMissileFlight, and the translated feedback.
            game.server.commands.execute("cfc missile mode entity", operator);
            assertEquals(FireControlSettings.TrajectoryMode.ENTITY, FireControlSettings.MISSILE_TRAJECTORY_MODE.get());
            assertFalse(FireControlSettings.mathematicalMissileFlight());
            assertTranslation(operator.lastFeedback(), "commands.create_fire_control.missile_mode.saved",
                    "config.create_fire_control.enum.entity");
            // Finds the server config by file name and checks that the change was written to disk
            // as trajectoryMode = "ENTITY".
            ModConfig serverFile = game.container.getConfigs().stream()
                    .filter(config -> config.getFileName().equals(FireControlSettings.SERVER_FILE)).findFirst().orElseThrow();
            assertTrue(Files.readString(serverFile.getFullPath()).contains("trajectoryMode = \"ENTITY\""));

            // With no mode argument the command only reports: its first argument is the mode and
            // its second is MathematicalMissileManager.activeCount().
            game.server.commands.execute("cfc missile mode", operator);
            TranslatableContents report = assertTranslation(operator.lastFeedback(),
                    "commands.create_fire_control.missile_mode.current", "config.create_fire_control.enum.entity");
            assertEquals(MathematicalMissileManager.activeCount(), report.getArgs()[1]);
            String reply = operator.lastFeedback().getString();
            // The rendered English text starts with the route label and opens the parenthesis that
            // holds the count.
            assertTrue(reply.startsWith("Default missile route: Entity ("), reply);

            game.server.commands.execute("cfc missile mode math", operator);
            assertTrue(FireControlSettings.mathematicalMissileFlight());
        } finally {
            FireControlSettings.saveServerChanges(Map.of("flight.trajectoryMode", before));
        }
    }

    @Test
    void onlyOperatorsMayRunItAndCapturedRoutesKeepTheirRoute() throws Exception {
        Launcher.Instance game = Launcher.start();
        CommandSourceStack player = source(game, 0);
        // A permission-0 source is refused before anything changes.
        assertThrows(CommandSyntaxException.class, () -> game.server.commands.execute("cfc missile mode entity", player));

        FireControlSettings.TrajectoryMode before = FireControlSettings.MISSILE_TRAJECTORY_MODE.get();
        try {
            game.server.commands.execute("cfc missile mode math", source(game, 2));
            // captureRoute returns true for this tag under math and keeps returning true after the
            // default switches to entity, so a missile already in flight keeps its math route. A
            // fresh tag captured under entity returns false.
            CompoundTag inFlight = new CompoundTag();
            assertTrue(GuidedMissileMode.captureRoute(inFlight, FireControlSettings::mathematicalMissileFlight));
            game.server.commands.execute("cfc missile mode entity", source(game, 2));
            assertTrue(GuidedMissileMode.captureRoute(inFlight, FireControlSettings::mathematicalMissileFlight));
            assertFalse(GuidedMissileMode.captureRoute(new CompoundTag(), FireControlSettings::mathematicalMissileFlight));
        } finally {
            FireControlSettings.saveServerChanges(Map.of("flight.trajectoryMode", before));
        }
    }

    /**
     * Builds a source at the player's position, acting as the player, with the given permission
     * level.
     */
    private static CommandSourceStack source(Launcher.Instance game, int permission) {
        return new CommandSourceStack(game.server.server, game.server.overworld, game.server.player.position(),
                game.server.player, permission);
    }

    /**
     * Checks the feedback key and that argument 0 is a translatable component with the expected
     * mode key. Returns the contents so callers can read further arguments.
     */
    private static TranslatableContents assertTranslation(Component message, String key, String modeKey) {
        TranslatableContents contents = (TranslatableContents) message.getContents();
        assertEquals(key, contents.getKey());
        TranslatableContents mode = (TranslatableContents) ((Component) contents.getArgs()[0]).getContents();
        assertEquals(modeKey, mode.getKey());
        return contents;
    }
}
