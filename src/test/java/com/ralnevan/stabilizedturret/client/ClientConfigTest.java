/*
 * Checks the client-side config files and the screens that open them. The first test requires the
 * exact set of six client files, each loaded and present on disk. It then rewrites keys in three
 * of them, reloads them through the config tracker and checks the values the reader methods
 * derive, restoring each file's text in finally. The second test presses the shortcut button on
 * the title screen, toggles a client setting through the config screens, and checks where the
 * pause screen places the button and that the button can be switched off. The screen helpers are
 * shared with FireControlConfigScreenTest.
 */
package com.ralnevan.stabilizedturret.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnevan.stabilizedturret.config.AircraftHitEffectConfig;
import com.ralnevan.stabilizedturret.config.FireControlSettings;
import com.ralnevan.stabilizedturret.content.missile.client.ClientMissileConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.createmod.catnip.gui.widget.BoxWidget;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.launch.Launcher;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.junit.jupiter.api.Test;

class ClientConfigTest {
    @Test
    void clientConfigFilesLoadAndTheirValuesReachTheirReaders() throws Exception {
        Launcher.Instance game = Launcher.start();
        // Only CLIENT-type configs, keyed by file name; toMap would throw if two configs shared a
        // name.
        Map<String, ModConfig> files = game.container.getConfigs().stream()
                .filter(config -> config.getType() == ModConfig.Type.CLIENT)
                .collect(Collectors.toMap(ModConfig::getFileName, config -> config));
        assertEquals(Set.of("create_fire_control-client.toml", "create_fire_control-visuals-client.toml",
                "create_fire_control-effects-client.toml", "create_fire_control-tiger-i-sound.toml",
                "create_fire_control-ztz99a-sound.toml", "create_fire_control-missiles-client.toml"), files.keySet());
        files.values().forEach(config -> assertTrue(((ModConfigSpec) config.getSpec()).isLoaded()
                && Files.isRegularFile(config.getFullPath()), config::toString));

        ModConfig visuals = files.get(ClientVisualConfig.FILE);
        ModConfig scope = files.get("create_fire_control-client.toml");
        ModConfig effects = files.get(AircraftHitEffectConfig.FILE);
        // Original file texts are kept so the finally block can write them back; Map.of requires
        // the three configs to be distinct.
        Map<ModConfig, String> original = Map.of(visuals, read(visuals), scope, read(scope), effects, read(effects));
        try {
            edit(visuals, "textColor", "\"#FF0000\"", "lifetimeMultiplier", "0.5");
            edit(scope, "maxZoom", "4", "minZoom", "9");
            edit(effects, "aircraftHitEmissionSeconds", "2.0", "aircraftHitParticleLifetimeSeconds", "0.05");

            // The alpha of the argument (0x80) is kept and the RGB comes from the configured
            // "#FF0000", giving 0x80FF0000.
            assertEquals(0x80FF0000, ClientVisualConfig.hudTextColor(0x80FFFFFF));
            // Lifetime multiplier 0.5 times 100 gives 50.
            assertEquals(50, ClientVisualConfig.smokeLifetime(100));
            // maxZoom was set to 4 and minZoom to 9, so a requested zoom of 10 comes back as 4.0
            // and the minimum also reads 4: the reader caps the minimum at the maximum.
            ClientScopeConfig.setZoom(10);
            assertEquals(4.0, ClientScopeConfig.getZoom());
            assertEquals(4, ClientScopeConfig.getMinZoom());
            // 2.0 seconds at 20 ticks per second is 40 ticks; 0.05 seconds is 1 tick.
            assertEquals(40, AircraftHitEffectConfig.emissionTicks());
            assertEquals(1, AircraftHitEffectConfig.particleLifetimeTicks());
            // The missiles file was not edited, so its distance keeps the value 32000.
            assertEquals(32_000.0, ClientMissileConfig.MAX_DISTANCE.get());
        } finally {
            for (Map.Entry<ModConfig, String> file : original.entrySet()) {
                Files.writeString(file.getKey().getFullPath(), file.getValue());
                // Reloading after writing the original text back brings the in-memory values back
                // in line with the file.
                ConfigTracker.INSTANCE.reload(file.getKey());
            }
        }
    }

    @Test
    void titleAndPauseScreenButtonsOpenTheConfigMenuAndItsClientPages() {
        Launcher.start();
        Minecraft minecraft = Minecraft.getInstance();
        // The HUD flag is saved first so the toggle made below can be undone.
        boolean hud = ClientVisualConfig.SHOW_AIRCRAFT_HUD.get();
        try {
            minecraft.setScreen(new TitleScreen());
            FireControlConfigButton button = configButton(minecraft.screen);
            // On the title screen the button sits at half the width minus 124.
            assertEquals(minecraft.screen.width / 2 - 124, button.getX());
            button.onPress();
            FireControlConfigMenu menu = assertInstanceOf(FireControlConfigMenu.class, minecraft.screen);

            FireControlConfigScreenTest.click(menu, "client");
            FireControlConfigScreen categories = assertInstanceOf(FireControlConfigScreen.class, minecraft.screen);
            // The client page has four category rows; the third one is opened.
            assertEquals(4, categories.getList().children().size());
            ((BoxWidget) categories.getList().children().get(2).getGuiListeners().getFirst()).onClick(0, 0);
            FireControlConfigScreenTest.edit("aircraftHud", "showAircraftHud", null);
            FireControlConfigScreenTest.click(minecraft.screen, "save");
            FireControlConfigScreenTest.click(minecraft.screen, "confirm");
            // Pressing the row toggled the flag, and save plus confirm applied it.
            assertEquals(!hud, ClientVisualConfig.showAircraftHud());

            // The pause menu has no mods button: the shortcut goes beside return-to-menu, unless switched off.
            minecraft.setScreen(new PauseScreen(true));
            // On the pause screen the offset is 126 instead of 124.
            assertEquals(minecraft.screen.width / 2 - 126, configButton(minecraft.screen).getX());
            FireControlSettings.SHOW_PAUSE_BUTTON.set(false);
            // A new pause screen is opened after the setting changes, and the check runs on that
            // new screen's widgets.
            minecraft.setScreen(new PauseScreen(true));
            assertTrue(minecraft.screen.children().stream().noneMatch(FireControlConfigButton.class::isInstance));
        } finally {
            FireControlSettings.SHOW_PAUSE_BUTTON.set(true);
            ClientVisualConfig.SHOW_AIRCRAFT_HUD.set(hud);
            minecraft.setScreen(null);
        }
    }

    private static FireControlConfigButton configButton(Screen screen) {
        // Fails with NoSuchElementException when the screen has no such button.
        return screen.children().stream().filter(FireControlConfigButton.class::isInstance)
                .map(FireControlConfigButton.class::cast).findFirst().orElseThrow();
    }

    private static String read(ModConfig config) throws Exception {
        return Files.readString(config.getFullPath());
    }

    /** Changes two keys in the file on disk, as a player would, and has the host reload it. */
    private static void edit(ModConfig config, String key, String value, String key2, String value2) throws Exception {
        // Edits the file on disk rather than the spec values, so the reload path itself is
        // exercised.
        Path file = config.getFullPath();
        // Multiline replacement of the rest of each "key =" line, keeping the indent, e.g. "
        // maxZoom = 8.0" becomes "  maxZoom = 4"; a key that is not in the file leaves the text
        // unchanged.
        String text = read(config).replaceAll("(?m)^(\\s*" + key + "\\s*=).*$", "$1 " + value)
                .replaceAll("(?m)^(\\s*" + key2 + "\\s*=).*$", "$1 " + value2);
        Files.writeString(file, text);
        ConfigTracker.INSTANCE.reload(config);
    }
}
