/*
 * Drives the HUD handlers the way the server would. Each test sends session payloads to the
 * player, delivers them with a flush, and posts a GUI render event into a GuiGraphics that only
 * records what is drawn. It then asserts on the recorded textures, translated texts and colours.
 * The radar and aimSession helpers build payloads by reflecting over record components, so a test
 * names only the fields it cares about. Each test sends inactive sessions in a finally block so
 * its state does not reach later renders.
 */
package com.ralnevan.stabilizedturret.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.ralnevan.stabilizedturret.copypoly.Copypoly;
import com.ralnevan.stabilizedturret.network.AimSessionPayload;
import com.ralnevan.stabilizedturret.network.RadarSessionPayload;
import com.ralnevan.stabilizedturret.network.TargetLockTelemetry;
import com.ralnevan.stabilizedturret.network.TelevisionGuidanceStatePayload;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.fml.launch.Launcher;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

class HudRenderingTest {
    /**
     * Textures the handlers are expected to blit; Blit equality compares the location exactly, so
     * a renamed texture fails the contains checks below.
     */
    private static final ResourceLocation TELEVISION_HUD =
            ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", "textures/screens/suo_ding_zhun_xing_3.png");
    private static final ResourceLocation RADAR_GRID =
            ResourceLocation.fromNamespaceAndPath("create_fire_control", "textures/gui/radar_grid.png");
    private static final ResourceLocation RWR_DIAL =
            ResourceLocation.fromNamespaceAndPath("create_fire_control", "textures/gui/rwr_dial.png");

    /**
     * Each test instance starts the game harness; its server field supplies the player that
     * payloads go to and whose tooltips are read.
     */
    private final Launcher.Instance game = Launcher.start();

    @Test
    void hudsDrawWhatTheServersSessionStatesAsk() throws Exception {
        try {
            // Television guidance: the seeker picture over the whole GUI (1920x1080 at scale 3) and the time left.
            send(new TelevisionGuidanceStatePayload(true, new UUID(7000, 9), 100));
            // The radar session is active as well, so this render also checks that television
            // guidance takes priority over the scope.
            send(radar(Map.of("active", true)));
            RecordingGui gui = render();
            // 1920x1080 at GUI scale 3 gives 640x360 GUI units, so the picture starts at 0,0 and
            // covers 640 by 360.
            assertTrue(gui.blits.contains(new Blit(TELEVISION_HUD, 0, 0, 640, 360)), gui.blits.toString());
            // The time text is taken as the first translatable drawn, so any text drawn before it
            // in this render breaks the lookup.
            TranslatableContents time = gui.texts.getFirst();
            assertEquals("hud.create_fire_control.television.time_remaining", time.getKey());
            // The 100 sent in the payload must come out as the string argument "5.0", that is 100
            // divided by 20 with one decimal.
            assertArrayEquals(new Object[] {"5.0"}, time.getArgs());
            // The radar scope stays hidden under television guidance.
            assertTrue(gui.blits.stream().noneMatch(blit -> blit.texture().equals(RADAR_GRID)), gui.blits.toString());

            // Guidance over: the ground radar scope (70% size, placed 1% into the free space) shows.
            send(new TelevisionGuidanceStatePayload(false, null, 0));
            gui = render();
            // The free space is 640-148=492 across and 360-148=212 down; 1% of each, rounded,
            // gives the expected corner at 5,2.
            assertTrue(gui.blits.contains(new Blit(RADAR_GRID, 5, 2, 148, 148)), gui.blits.toString());
            assertTrue(gui.blits.stream().noneMatch(blit -> blit.texture().equals(TELEVISION_HUD)));

            // Aircraft radar with an emitting radar around: the RWR dial at the left of the screen.
            send(radar(Map.of("active", true, "aircraftMode", true, "threats", List.of(new RadarSessionPayload.Threat(
                    new UUID(7000, 10), RadarSessionPayload.ThreatType.RFL, 7100, 90, 0, false)))));
            // Aircraft mode plus one emitting threat must bring up the dial at 14,151, drawn 76 by
            // 76.
            gui = render();
            assertTrue(gui.blits.contains(new Blit(RWR_DIAL, 14, 151, 76, 76)), gui.blits.toString());

            // With a screen open no HUD draws.
            Minecraft.getInstance().setScreen(new Screen(Component.literal("test")) {});
            gui = render();
            // Both lists must be empty, so not even text may be drawn while any screen is open.
            assertEquals(List.of(), gui.blits);
            assertEquals(List.of(), gui.texts);
        } finally {
            // Cleanup runs even after a failed assertion. The screen is closed first, then
            // guidance and radar return to inactive so later renders start from nothing.
            Minecraft.getInstance().setScreen(null);
            send(new TelevisionGuidanceStatePayload(false, null, 0));
            send(RadarSessionPayload.inactive());
        }
    }

    @Test
    void scopedThermalSessionDrawsTheScopeHudInWhiteHot() throws Exception {
        try {
            // Only active, scoped and thermal are set; every other aim field takes the neutral
            // value that aimSession picks for its type.
            send(aimSession(Map.of("active", true, "scoped", true, "thermal", true)));
            assertTrue(ClientAimState.isThermal());
            // Without a shader pack the thermal view takes the native fixed-light route.
            assertTrue(ThermalRenderMode.isNativeThermal());
            RecordingGui gui = render();
            assertTrue(gui.texts.stream().anyMatch(text -> text.getKey().equals("hud.create_fire_control.scope.stabilizer")));
            // colors keeps the last colour drawn under each key, so this checks that the final
            // white_hot label is opaque white.
            assertEquals(0xFFFFFFFF, gui.colors.get("hud.create_fire_control.scope.white_hot"));

            send(aimSession(Map.of("active", true, "scoped", true, "thermal", false)));
            assertTrue(ClientAimState.isOpticalView() && !ClientAimState.isThermal());
            gui = render();
            // Switching thermal off while staying scoped must change that label's colour away from
            // opaque white.
            assertTrue(gui.colors.get("hud.create_fire_control.scope.white_hot") != 0xFFFFFFFF);
        } finally {
            send(aimSession(Map.of("active", false)));
        }
    }

    @Test
    void polyArmorTooltipShowsItsArmorLevel() {
        // The item is looked up by Copypoly.ARMOR_ID in the built-in registry, and its tooltip is
        // built for the harness's client player with normal flags.
        ItemStack armor = new ItemStack(BuiltInRegistries.ITEM.get(Copypoly.ARMOR_ID));
        List<Component> lines = armor.getTooltipLines(Item.TooltipContext.EMPTY, game.server.clientPlayer, TooltipFlag.NORMAL);
        // The armour level must be the last tooltip line, a translatable carrying two integer
        // arguments.
        TranslatableContents level = (TranslatableContents) lines.getLast().getContents();
        assertEquals("tooltip.create_fire_control.armor_level", level.getKey());
        assertArrayEquals(new Object[] {1, 100}, level.getArgs());
    }

    /**
     * Posts one RenderGuiEvent.Post to the NeoForge bus; each listener that draws HUD elements
     * writes into the fresh RecordingGui, which is returned for assertions.
     */
    private static RecordingGui render() {
        RecordingGui gui = new RecordingGui();
        // The delta tracker reports one whole game tick and no partial tick, so time-based drawing
        // sees a fixed step.
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(gui, new DeltaTracker() {
            @Override
            public float getGameTimeDeltaTicks() {
                return 1.0F;
            }

            @Override
            public float getGameTimeDeltaPartialTick(boolean runsNormally) {
                return 0.0F;
            }
        }));
        return gui;
    }

    /** Sends a payload to the player and delivers it (between server ticks). */
    private void send(CustomPacketPayload payload) {
        // The flush delivers the queued payload to the client at once, so the next render already
        // sees the new session.
        PacketDistributor.sendToPlayer(game.server.player, payload);
        NetworkRegistry.flush();
    }

    /** An aim session with the given fields, nothing else set. */
    private static AimSessionPayload aimSession(Map<String, Object> fields) throws Exception {
        // Record components come in declaration order, which is also the canonical constructor's
        // parameter order, so values and types line up with it.
        RecordComponent[] components = AimSessionPayload.class.getRecordComponents();
        Object[] values = new Object[components.length];
        Class<?>[] types = new Class<?>[components.length];
        for (int i = 0; i < components.length; i++) {
            Class<?> type = types[i] = components[i].getType();
            // No cannon entity is named by id -1.
            Object unset = type == boolean.class ? Boolean.FALSE
                    : type == int.class ? Integer.valueOf(components[i].getName().equals("cannonEntityId") ? -1 : 0)
                    : type == double.class ? Double.valueOf(0.0) : type == List.class ? List.of()
                    : type == TargetLockTelemetry.class ? TargetLockTelemetry.UNAVAILABLE : null;
            // A name in fields overrides the default, and a name matching no component is ignored;
            // a component of an unlisted type defaults to null.
            values[i] = fields.getOrDefault(components[i].getName(), unset);
        }
        // The canonical constructor is found by the component types and invoked reflectively, so
        // new record fields need no change here as long as their defaults fit.
        return AimSessionPayload.class.getDeclaredConstructor(types).newInstance(values);
    }

    /** The inactive radar session with the given fields changed. */
    private static RadarSessionPayload radar(Map<String, Object> changes) throws Exception {
        // Fields not named in changes are copied from the inactive session through each
        // component's accessor.
        RadarSessionPayload base = RadarSessionPayload.inactive();
        RecordComponent[] components = RadarSessionPayload.class.getRecordComponents();
        Object[] values = new Object[components.length];
        Class<?>[] types = new Class<?>[components.length];
        for (int i = 0; i < components.length; i++) {
            types[i] = components[i].getType();
            // Values are passed as given, so each must already have its component's type or the
            // constructor call throws.
            values[i] = changes.containsKey(components[i].getName())
                    ? changes.get(components[i].getName()) : components[i].getAccessor().invoke(base);
        }
        return RadarSessionPayload.class.getDeclaredConstructor(types).newInstance(values);
    }

    /**
     * Only the texture, position and drawn size are kept; UV coordinates and texture sizes are
     * dropped, so equality ignores them.
     */
    record Blit(ResourceLocation texture, int x, int y, int width, int height) {
    }

    /** GUI drawing that records the textures and translated texts drawn into it. */
    static final class RecordingGui extends GuiGraphics {
        /**
         * blits and texts keep draw order, while colors maps each translation key to the colour of
         * its latest drawString.
         */
        final List<Blit> blits = new ArrayList<>();
        final List<TranslatableContents> texts = new ArrayList<>();
        final Map<String, Integer> colors = new java.util.HashMap<>();

        RecordingGui() {
            // The super constructor needs the live client and its buffer source, so a RecordingGui
            // can only be made after the game has started.
            super(Minecraft.getInstance(), Minecraft.getInstance().renderBuffers().bufferSource());
        }

        @Override
        public void blit(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
            blits.add(new Blit(texture, x, y, width, height));
        }

        @Override
        public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
                int textureWidth, int textureHeight) {
            blits.add(new Blit(texture, x, y, width, height));
        }

        @Override
        public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
            blits.add(new Blit(texture, x, y, width, height));
        }

        @Override
        public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
            // Literal and other non-translatable text is ignored, so only keyed HUD strings can be
            // asserted.
            if (text.getContents() instanceof TranslatableContents translatable) {
                texts.add(translatable);
                colors.put(translatable.getKey(), color);
            }
            return x;
        }
    }
}
