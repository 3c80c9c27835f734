/*
 * Drives the fire-control config screen as a player would: open the menu, type into the search
 * box, press or type into a row, go back, then save and confirm. The first test runs with the
 * local server and checks the changed setting, the file on disk, the cleared pending changes and
 * the state snapshot sent out. The second test detaches the current server so the client relies on
 * what the server sends. It checks that the remote view replaces local values, that a
 * non-operator's save sends nothing, and that an operator's save sends only reported keys. It also
 * checks that logging out restores the local values. The edit, click and openServerPage helpers
 * are package-private and shared with ClientConfigTest.
 */
package com.ralnevan.stabilizedturret.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnevan.stabilizedturret.config.FireControlSettings;
import com.ralnevan.stabilizedturret.config.FireControlSettings.TrajectoryMode;
import com.ralnevan.stabilizedturret.network.FireControlConfigStatePayload;
import com.ralnevan.stabilizedturret.network.SetFireControlConfigPayload;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import net.createmod.catnip.config.ui.ConfigHelper;
import net.createmod.catnip.config.ui.ConfigScreenList;
import net.createmod.catnip.gui.widget.BoxWidget;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.fml.launch.Launcher;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class FireControlConfigScreenTest {
    @Test
    void operatorSavesServerSettingsFromTheConfigScreen() throws Exception {
        Launcher.Instance game = Launcher.start();
        TrajectoryMode before = FireControlSettings.MISSILE_TRAJECTORY_MODE.get();
        // Picks whichever of the two modes is not current, so one press on the row must switch to
        // it.
        TrajectoryMode other = before == TrajectoryMode.ENTITY ? TrajectoryMode.MATHEMATICAL : TrajectoryMode.ENTITY;
        int blocks = FireControlSettings.ARMOR_MAX_EDIT_BLOCKS.get();
        try {
            openServerPage();
            edit("flight", "trajectoryMode", null);
            edit("polyhedralArmor", "maxEditBlocks", "100");
            // Clears earlier deliveries so that the snapshots read below come only from this save;
            // flush then delivers the queued payloads.
            NetworkRegistry.clearDelivered();
            saveAndConfirm();
            NetworkRegistry.flush();

            assertEquals(other, FireControlSettings.missileTrajectoryMode());
            assertTrue(ConfigHelper.changes.isEmpty());
            String saved = Files.readString(game.container.getConfigs().stream()
                    .filter(config -> config.getFileName().equals(FireControlSettings.SERVER_FILE))
                    .findFirst().orElseThrow().getFullPath());
            assertTrue(saved.contains("trajectoryMode = \"" + other + "\"") && saved.contains("maxEditBlocks = 100"), saved);
            // Snapshot values use dotted keys and store enums by name.
            assertEquals(other.name(), snapshots().getLast().getString("flight.trajectoryMode"));
            assertEquals(100, FireControlSettings.armorMaxEditBlocks());
        } finally {
            // Restores both settings through the same save path used by the screen.
            FireControlSettings.saveServerChanges(Map.of("flight.trajectoryMode", before, "polyhedralArmor.maxEditBlocks", blocks));
            Minecraft.getInstance().setScreen(null);
        }
    }

    /** A client of a server in another process: no server runs beside it, so it shows what the server sends. */
    @Test
    void remoteServerValuesAreShownEditedThroughThePayloadAndReplacedByOwnOnDisconnect() {
        Launcher.Instance game = Launcher.start();
        boolean ownRaycast = FireControlSettings.RADAR_RAYCAST.get();
        TrajectoryMode ownMode = FireControlSettings.MISSILE_TRAJECTORY_MODE.get();
        TrajectoryMode other = ownMode == TrajectoryMode.ENTITY ? TrajectoryMode.MATHEMATICAL : TrajectoryMode.ENTITY;
        // With no current server the client acts as if connected to a server in another process;
        // the finally block puts the server back.
        ServerLifecycleHooks.setCurrentServer(null);
        try {
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(game.server.clientPlayer));
            // Nothing is editable until the server reports its state.
            assertFalse(FireControlSettings.canEditServer());
            CompoundTag serverValues = FireControlSettings.encode(Map.of("radar.raycast", !ownRaycast, "flight.trajectoryMode", ownMode));
            // The boolean is the operator flag; false here makes the page read-only.
            PacketDistributor.sendToPlayer(game.server.player, new FireControlConfigStatePayload(serverValues, false));
            NetworkRegistry.flush();
            assertEquals(!ownRaycast, FireControlSettings.radarRaycastEnabled());
            // The server's value replaces the local one both in the reader and in the spec value.
            assertEquals(!ownRaycast, FireControlSettings.RADAR_RAYCAST.get());

            // Read-only for a non-operator: saving sends nothing.
            openServerPage();
            edit("flight", "trajectoryMode", null);
            NetworkRegistry.clearDelivered();
            saveAndConfirm();
            NetworkRegistry.flush();
            // The save was refused, so nothing at all was delivered.
            assertTrue(NetworkRegistry.getDelivered().isEmpty());

            // Promoted to operator: the change goes to the server, without settings the server did not report.
            PacketDistributor.sendToPlayer(game.server.player, new FireControlConfigStatePayload(serverValues, true));
            NetworkRegistry.flush();
            openServerPage();
            edit("flight", "trajectoryMode", null);
            edit("polyhedralArmor", "maxEditBlocks", "100");
            NetworkRegistry.clearDelivered();
            saveAndConfirm();
            NetworkRegistry.flush();
            CompoundTag sent = NetworkRegistry.getDelivered().stream().map(delivery -> delivery.payload())
                    .filter(SetFireControlConfigPayload.class::isInstance).map(payload -> ((SetFireControlConfigPayload) payload).values())
                    .findFirst().orElseThrow();
            assertEquals(other.name(), sent.getString("flight.trajectoryMode"));
            // maxEditBlocks was edited but is not in the values the server reported, so it is left
            // out of the payload.
            assertFalse(sent.contains("polyhedralArmor.maxEditBlocks"));
            assertEquals(other, FireControlSettings.missileTrajectoryMode());

            // Logging out drops the remote view, so local values return and editing is allowed
            // again.
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(game.server.clientPlayer));
            assertEquals(ownRaycast, FireControlSettings.RADAR_RAYCAST.get());
            assertEquals(ownMode, FireControlSettings.MISSILE_TRAJECTORY_MODE.get());
            assertTrue(FireControlSettings.canEditServer());
        } finally {
            ServerLifecycleHooks.setCurrentServer(game.server.server);
            // Clears any remote view left if an assertion failed before logout.
            FireControlSettings.clearRemoteView();
            FireControlSettings.saveServerChanges(Map.of("radar.raycast", ownRaycast, "flight.trajectoryMode", ownMode));
            Minecraft.getInstance().setScreen(null);
        }
    }

    /** The config menu, its server button, then the first category (missiles and radar: the whole server spec). */
    static FireControlConfigScreen openServerPage() {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.setScreen(new FireControlConfigMenu(null));
        click(minecraft.screen, "server");
        FireControlConfigScreen categories = assertInstanceOf(FireControlConfigScreen.class, minecraft.screen);
        ((BoxWidget) categories.getList().children().getFirst().getGuiListeners().getFirst()).onClick(0, 0);
        return assertInstanceOf(FireControlConfigScreen.class, minecraft.screen);
    }

    /** On the open page: opens the group's page, presses the setting's row or types into it, and goes back. */
    static void edit(String group, String setting, String typed) {
        // Search and press open the group's page; the second search then looks for the row inside
        // that page.
        press(find(group));
        ConfigScreenList.Entry row = find(setting);
        // A null text means pressing the row's control, which toggles or cycles it; otherwise the
        // text replaces the control's contents.
        if (typed == null) press(row);
        else type((EditBox) row.getGuiListeners().getFirst(), typed);
        click(Minecraft.getInstance().screen, "back");
    }

    /** Types the query into the page's search box and returns the first row left. */
    private static ConfigScreenList.Entry find(String query) {
        FireControlConfigScreen page = assertInstanceOf(FireControlConfigScreen.class, Minecraft.getInstance().screen);
        // Uses the page's first edit box as the search box; the list then shows only rows matching
        // the query, and the first is taken.
        type(page.children().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast).findFirst().orElseThrow(), query);
        return page.getList().children().getFirst();
    }

    private static void type(EditBox box, String text) {
        Screen screen = Minecraft.getInstance().screen;
        screen.setFocused(box);
        // One backspace per character of the current value empties the box before typing, so old
        // text never mixes with the new.
        for (int i = box.getValue().length(); i > 0; i--) screen.keyPressed(GLFW.GLFW_KEY_BACKSPACE, 0, 0);
        // Typing goes through the screen's key handlers, as a real player's typing would, not by
        // setting the value directly.
        text.chars().forEach(c -> screen.charTyped((char) c, 0));
    }

    private static void press(ConfigScreenList.Entry row) {
        AbstractWidget control = (AbstractWidget) row.getGuiListeners().getFirst();
        // Clicks at the control's own top-left corner, which lies inside its bounds.
        control.mouseClicked(control.getX(), control.getY(), 0);
    }

    private static void saveAndConfirm() {
        click(Minecraft.getInstance().screen, "save");
        click(Minecraft.getInstance().screen, "confirm");
    }

    static void click(Screen screen, String key) {
        // Buttons are matched by their translated label, so the key must exist in the menu's
        // translations.
        String label = FireControlConfigMenu.text(key).getString();
        screen.children().stream().filter(BoxWidget.class::isInstance).map(BoxWidget.class::cast)
                .filter(widget -> widget.getMessage().getString().equals(label))
                .findFirst().orElseThrow(() -> new AssertionError("no " + key + " button on " + screen)).onClick(0, 0);
    }

    private static List<CompoundTag> snapshots() {
        // Collects the state values of each snapshot payload in delivery order; other payload
        // types are skipped.
        return NetworkRegistry.getDelivered().stream().map(delivery -> delivery.payload())
                .filter(FireControlConfigStatePayload.WithAirToAirHitEffect.class::isInstance)
                .map(payload -> ((FireControlConfigStatePayload.WithAirToAirHitEffect) payload).state().values())
                .toList();
    }
}
