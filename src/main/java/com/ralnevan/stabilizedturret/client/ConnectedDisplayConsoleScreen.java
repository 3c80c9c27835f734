/*
 * Client screen for a connected display console, split into a pannable, zoomable top-down map on
 * the left and a fixed-layout control panel on the right. The constructor and acceptState decode a
 * server-sent CompoundTag into a DisplayState snapshot, and tick asks the server for a fresh
 * snapshot on every fifth call. Panel clicks, slider drags, map clicks and map right-clicks each
 * go back as a ConnectedDisplayConsoleActionPayload carrying the console position and sub-level
 * id. Each frame, render first eases the view toward its target centre and zoom, then draws map
 * tiles, the overlay and the scaled panel. The panel is laid out in a 420x600 design space, and
 * mouseClicked tests the same design rectangles that renderPanel draws. Closing the screen sends
 * RELEASE_CONTROL and frees the map texture.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.content.controller.MianbaoBallisticMissileCompat;
import com.ralnevan.stabilizedturret.content.controller.MianbaoCruiseMissileCompat;
import com.ralnevan.stabilizedturret.network.ConnectedDisplayConsoleActionPayload;
import com.ralnevan.stabilizedturret.network.OpenConnectedDisplayConsolePayload;
import com.ralnevan.stabilizedturret.network.RequestConnectedDisplayConsoleStatePayload;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

public final class ConnectedDisplayConsoleScreen extends Screen {
    /**
     * The panel is laid out in these design units, and panelScale converts them to screen pixels,
     * so every panel rectangle and hit test below uses this coordinate space.
     */
    private static final float DESIGN_W = 420.0F;
    private static final float DESIGN_H = 600.0F;
    /**
     * Design width kept free for the map when choosing the panel scale, so the panel never fills
     * the whole width on narrow windows unless the 0.25 scale floor forces it.
     */
    private static final float MIN_MAP_DESIGN_W = 190.0F;

    private static final int HEADER_COLOR = 0xFF0E1B2A;
    private static final int PANEL_COLOR = 0xFF0D1A29;
    private static final int SECTION_COLOR = 0xFF102131;
    private static final int CONTROL_COLOR = 0xFF162A3B;
    private static final int ACTIVE_COLOR = 0xFF0E6F8A;
    private static final int TEXT_COLOR = 0xFFEAF4F8;
    private static final int MUTED_COLOR = 0xFF8DA8B8;
    private static final int GREEN = 0xFF5DE1FF;
    private static final int AMBER = 0xFFFFBD59;
    private static final int RED = 0xFFFF6570;

    /**
     * Latest accepted snapshot; it supplies the console key for every outgoing packet and the
     * display position used as the map's home point.
     */
    private OpenConnectedDisplayConsolePayload payload;
    /**
     * Decoded from payload on every accepted update; setSlider also writes into it so the slider
     * track moves before the server answers.
     */
    private DisplayState state;
    /**
     * World X/Z currently at the map centre; the target fields below are what animateMapView eases
     * this toward.
     */
    private double viewCenterX;
    private double viewCenterZ;
    private double targetViewCenterX;
    private double targetViewCenterZ;
    /**
     * Half of the visible world width in blocks; the Z half-span is always derived from it through
     * the map's aspect ratio, so blocks stay square on screen.
     */
    private double mapHalfSpanX;
    private double targetMapHalfSpanX;
    /**
     * Zero means no frame has been animated yet, so the first render only records the time.
     */
    private long lastMapAnimationNanos;
    /**
     * Set once the user drags or zooms the map; while set, acceptState stops re-centring the view
     * on the display.
     */
    private boolean panned;
    /**
     * True during the glide back home started by a middle click; animateMapView clears it when the
     * view arrives.
     */
    private boolean returningHome;
    /**
     * mapPressed marks a left press on the map, and mapDragging turns on once the pointer moves 3
     * pixels, so release can tell a click from a drag.
     */
    private boolean mapPressed;
    private boolean mapDragging;
    private double mapPressX;
    private double mapPressY;
    @Nullable
    private Slider activeSlider;
    /**
     * Counts tick calls between state requests.
     */
    private int refreshTicks;

    public ConnectedDisplayConsoleScreen(OpenConnectedDisplayConsolePayload payload) {
        super(Component.translatable("screen.create_fire_control.connected_display.console.title"));
        this.payload = payload;
        // Initial zoom shows the radar range as the half-width, with a floor of 100 blocks; for
        // example, a radar range of 2000 gives a view spanning 4000 blocks across.
        this.state = DisplayState.read(payload.displayState());
        this.viewCenterX = payload.displayX();
        this.viewCenterZ = payload.displayZ();
        this.targetViewCenterX = this.viewCenterX;
        this.targetViewCenterZ = this.viewCenterZ;
        this.mapHalfSpanX = Math.max(100.0, this.state.radarRange);
        this.targetMapHalfSpanX = this.mapHalfSpanX;
    }

    /**
     * Identity of a console is its block position plus its sub-level id, and Objects.equals lets a
     * null sub-level id match another null.
     */
    public boolean matches(OpenConnectedDisplayConsolePayload update) {
        return this.payload.consolePos().equals(update.consolePos())
                && Objects.equals(this.payload.consoleSubLevelId(), update.consoleSubLevelId());
    }

    public void acceptState(OpenConnectedDisplayConsolePayload update) {
        // Updates for another console are dropped, so a stale or foreign packet cannot replace
        // this screen's state.
        if (!this.matches(update))
            return;
        this.payload = update;
        this.state = DisplayState.read(update.displayState());
        // The view follows the display only until the user pans or zooms.
        if (!this.panned) {
            this.targetViewCenterX = update.displayX();
            this.targetViewCenterZ = update.displayZ();
            // During a return-home glide only the target moves, so the glide keeps heading toward
            // a moving display instead of jumping to it.
            if (!this.returningHome) {
                this.viewCenterX = this.targetViewCenterX;
                this.viewCenterZ = this.targetViewCenterZ;
            }
        }
    }

    @Override
    public void tick() {
        // The pre-increment means the request goes out on the fifth call and the counter restarts
        // at zero, giving one request per five ticks.
        if (++this.refreshTicks < 5)
            return;
        this.refreshTicks = 0;
        PacketDistributor.sendToServer(new RequestConnectedDisplayConsoleStatePayload(
                this.payload.consolePos(),
                this.payload.consoleSubLevelId()));
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Animation runs before any geometry is computed, so tiles, overlay and later hit tests
        // all use the same view for this frame.
        this.animateMapView();
        float panelScale = this.panelScale();
        float panelW = DESIGN_W * panelScale;
        // The panel is right-aligned, and the map takes everything to its left and below the
        // scaled 30-unit header.
        float panelX = this.width - panelW;
        float panelTop = 30.0F * panelScale;
        // Clamping to at least one pixel keeps the world-to-screen divisions finite when the panel
        // covers the whole width.
        float mapW = Math.max(1.0F, panelX);
        float mapH = Math.max(1.0F, this.height - panelTop);

        double halfX = this.visibleHalfSpanX();
        // Keeps blocks square: with mapW 600, mapH 300 and halfX 1000, halfZ is 500, so both axes
        // show 2000/600 blocks per pixel horizontally and 1000/300 vertically, which are equal.
        double halfZ = halfX * mapH / mapW;
        g.fill(0, 0, this.width, this.height, 0xFF10171E);

        // Tiles are asked for around the current view centre at the radar height; an empty list
        // skips all tile drawing.
        List<XaeroDisplayMapCompat.ConsoleMapTile> tiles = XaeroDisplayMapCompat.consoleMapTiles(
                this,
                new Vec3(this.viewCenterX, this.payload.radarY(), this.viewCenterZ),
                halfX,
                halfZ,
                (int) Math.ceil(mapW),
                (int) Math.ceil(mapH));
        if (!tiles.isEmpty()) {
            // The scissor keeps tiles that reach past the view from painting over the header or
            // the panel.
            g.enableScissor(
                    0,
                    (int) Math.ceil(panelTop),
                    Math.max(1, (int) Math.floor(mapW)),
                    this.height);
            // Pending GuiGraphics draws must be flushed before raw buffer drawing so they keep
            // their order on screen.
            g.flush();
            Matrix4f matrix = g.pose().last().pose();
            for (XaeroDisplayMapCompat.ConsoleMapTile tile : tiles) {
                // The same world-to-screen formula as mapPoint, applied to each tile's two
                // corners.
                float left = (float) (mapW * 0.5 + (tile.minX() - this.viewCenterX) * mapW / (halfX * 2.0));
                float right = (float) (mapW * 0.5 + (tile.minX() + tile.size() - this.viewCenterX) * mapW / (halfX * 2.0));
                float top = (float) (panelTop + mapH * 0.5 + (tile.minZ() - this.viewCenterZ) * mapH / (halfZ * 2.0));
                float bottom = (float) (panelTop + mapH * 0.5 + (tile.minZ() + tile.size() - this.viewCenterZ) * mapH / (halfZ * 2.0));
                // A tile either has a resource location and is blitted as a whole 512x512 texture,
                // or carries a raw texture id that is drawn through texturedOpaque.
                if (tile.textureLocation() != null) {
                    // Rounding outward to whole pixels makes neighbouring tiles overlap by up to a
                    // pixel instead of leaving seams; the width and height never drop below one.
                    int left0 = (int) Math.floor(left);
                    int top0 = (int) Math.floor(top);
                    int right0 = (int) Math.ceil(right);
                    int bottom0 = (int) Math.ceil(bottom);
                    g.blit(tile.textureLocation(), left0, top0, Math.max(1, right0 - left0), Math.max(1, bottom0 - top0), 0.0F, 0.0F, 512, 512, 512, 512);
                } else {
                    // texturedOpaque bypasses the GuiGraphics batch, so anything still queued is
                    // flushed first.
                    g.flush();
                    texturedOpaque(matrix, left, top, right, bottom, tile.textureId());
                }
            }
            g.flush();
            g.disableScissor();
        }

        // A translucent tint goes over the tiles before the markers, and the header is filled
        // after the overlay so labels that spill upward past the map edge are covered.
        g.fill(0, (int) panelTop, (int) mapW, this.height, 0x6608111B);
        this.renderMapOverlay(g, mapW, panelTop, mapH, halfX, halfZ);
        g.fill(0, 0, (int) mapW, (int) panelTop, HEADER_COLOR);
        g.drawString(this.font, Component.translatable("screen.create_fire_control.connected_display.title"), 16, (int) (10.0F * panelScale), TEXT_COLOR, false);
        // The radar and zoom labels sit at fixed offsets from the map's right edge, clamped to 4
        // pixels so they stay on screen on very narrow maps.
        g.drawString(this.font, Component.translatable(
                        "screen.create_fire_control.connected_display.console.radar",
                        formatRange(this.state.radarRange)),
                Math.max(4, (int) mapW - 170), (int) (10.0F * panelScale), GREEN, false);
        g.drawString(this.font, Component.translatable(
                        "screen.create_fire_control.connected_display.console.zoom",
                        formatRange(halfX)),
                Math.max(4, (int) mapW - 82), (int) (10.0F * panelScale), TEXT_COLOR, false);

        // renderPanel draws in design units under this translate and scale, and the mouse position
        // is converted the same way so hover tests match what is drawn.
        g.pose().pushPose();
        g.pose().translate(panelX, 0.0F, 0.0F);
        g.pose().scale(panelScale, panelScale, 1.0F);
        this.renderPanel(g, (mouseX - panelX) / panelScale, mouseY / panelScale);
        g.pose().popPose();
    }

    /**
     * Draws the map markers in layers, each batch flushed before the next so later layers sit on
     * top: telemetry lines, contact markers, strike numbers, the manual aim cross, unbound strike
     * crosses, missile circles and finally the display marker.
     */
    private void renderMapOverlay(
            GuiGraphics g,
            float mapW,
            float panelTop,
            float mapH,
            double halfX,
            double halfZ) {
        // MapGeometry draws straight to the buffer, so queued GUI draws are flushed first to keep
        // the tint underneath.
        g.flush();
        MapGeometry lines = new MapGeometry(g.pose().last().pose());
        // A line from each missile to its target point is drawn only when both ends are inside the
        // map, since mapPoint does no clipping.
        for (Telemetry entry : this.state.telemetry) {
            Point missile = this.mapPoint(entry.x, entry.z, mapW, panelTop, mapH, halfX, halfZ);
            Point target = this.mapPoint(entry.tx, entry.tz, mapW, panelTop, mapH, halfX, halfZ);
            if (missile.visible && target.visible)
                lines.line(missile.x, missile.y, target.x, target.y, 0xCCFFD36A, 1.2F);
        }
        lines.flush();

        MapGeometry contactMarkers = new MapGeometry(g.pose().last().pose());
        for (Contact contact : this.state.contacts) {
            Point point = this.mapPoint(contact.x, contact.z, mapW, panelTop, mapH, halfX, halfZ);
            if (!point.visible)
                continue;
            // Missile contacts get an amber triangle, living contacts a circle and the rest a
            // slightly shorter triangle; selected or strike-assigned contacts also get two bracket
            // bars.
            int color = contact.missile ? AMBER : GREEN;
            if (contact.missile) {
                contactMarkers.line(point.x, point.y - 4.0F, point.x - 3.5F, point.y + 3.0F, color, 1.2F);
                contactMarkers.line(point.x - 3.5F, point.y + 3.0F, point.x + 3.5F, point.y + 3.0F, color, 1.2F);
                contactMarkers.line(point.x + 3.5F, point.y + 3.0F, point.x, point.y - 4.0F, color, 1.2F);
            } else if (contact.living) {
                contactMarkers.circle(point.x, point.y, 3.0F, color, 1.2F);
            } else {
                contactMarkers.line(point.x, point.y - 3.8F, point.x - 3.5F, point.y + 3.0F, color, 1.2F);
                contactMarkers.line(point.x - 3.5F, point.y + 3.0F, point.x + 3.5F, point.y + 3.0F, color, 1.2F);
                contactMarkers.line(point.x + 3.5F, point.y + 3.0F, point.x, point.y - 3.8F, color, 1.2F);
            }
            if (contact.selected || contact.strikeTarget) {
                contactMarkers.line(point.x - 6.0F, point.y - 5.0F, point.x - 6.0F, point.y + 5.0F, GREEN, 1.3F);
                contactMarkers.line(point.x + 6.0F, point.y - 5.0F, point.x + 6.0F, point.y + 5.0F, GREEN, 1.3F);
            }
        }
        contactMarkers.flush();

        // Strike numbers are text, so they are drawn through GuiGraphics after the contact
        // geometry has been flushed.
        for (Contact contact : this.state.contacts) {
            if (contact.strikeNumber <= 0)
                continue;
            Point point = this.mapPoint(contact.x, contact.z, mapW, panelTop, mapH, halfX, halfZ);
            if (point.visible)
                g.drawString(this.font, Integer.toString(contact.strikeNumber), Math.round(point.x) + 6, Math.round(point.y) - 8, 0xFFFFE9A6, false);
        }
        // The manual aim point is not drawn in cruise multi-select mode, where strike targets take
        // its place.
        if (this.state.manualAim != null && !this.state.cruiseMulti) {
            Point aim = this.mapPoint(this.state.manualAim.x, this.state.manualAim.z, mapW, panelTop, mapH, halfX, halfZ);
            if (aim.visible)
                drawRedCross(g, aim);
        }
        // Strikes bound to a contact are already labelled by that contact's number; only
        // position-only strikes get a cross and a number here.
        for (StrikeTarget strike : this.state.strikeTargets) {
            if (strike.targetId != null)
                continue;
            Point point = this.mapPoint(strike.x, strike.z, mapW, panelTop, mapH, halfX, halfZ);
            if (!point.visible)
                continue;
            drawRedCross(g, point);
            g.drawString(this.font, Integer.toString(strike.number), Math.round(point.x) + 7, Math.round(point.y) - 10, 0xFFFFE9A6, false);
        }

        MapGeometry missileMarkers = new MapGeometry(g.pose().last().pose());
        for (Telemetry entry : this.state.telemetry) {
            Point point = this.mapPoint(entry.x, entry.z, mapW, panelTop, mapH, halfX, halfZ);
            if (point.visible)
                missileMarkers.circle(point.x, point.y, 2.8F, 0xFFFFF1A8, 1.2F);
        }
        missileMarkers.flush();

        // The display marker is two nested fills, 5x5 and 3x3 pixels, centred on the rounded
        // screen point.
        Point display = this.mapPoint(this.payload.displayX(), this.payload.displayZ(), mapW, panelTop, mapH, halfX, halfZ);
        if (display.visible) {
            int x = Math.round(display.x);
            int y = Math.round(display.y);
            g.fill(x - 2, y - 2, x + 3, y + 3, 0xFF5B0909);
            g.fill(x - 1, y - 1, x + 2, y + 2, RED);
        }
    }

    /**
     * Each cross is its own MapGeometry flushed at once, because it is drawn between text draws
     * that go through GuiGraphics.
     */
    private static void drawRedCross(GuiGraphics g, Point point) {
        g.flush();
        MapGeometry geometry = new MapGeometry(g.pose().last().pose());
        geometry.line(point.x - 5.0F, point.y - 5.0F, point.x + 5.0F, point.y + 5.0F, RED, 2.0F);
        geometry.line(point.x - 5.0F, point.y + 5.0F, point.x + 5.0F, point.y - 5.0F, RED, 2.0F);
        geometry.flush();
    }

    /**
     * Linear world-to-screen mapping for the map area; visible is an inclusive bounds test. With
     * centre 0, halfX 500 and mapW 500, x = 250 lands at 250 + 250 * 500 / 1000 = 375.
     */
    private Point mapPoint(
            double x,
            double z,
            float mapW,
            float panelTop,
            float mapH,
            double halfX,
            double halfZ) {
        float screenX = (float) (mapW * 0.5 + (x - this.viewCenterX) * mapW / (halfX * 2.0));
        float screenY = (float) (panelTop + mapH * 0.5 + (z - this.viewCenterZ) * mapH / (halfZ * 2.0));
        return new Point(screenX, screenY,
                screenX >= 0.0F && screenX <= mapW && screenY >= panelTop && screenY <= panelTop + mapH);
    }

    /**
     * Everything here is in design units, and each control's rectangle must stay identical to the
     * hit test in mouseClicked or clicks will land on the wrong control.
     */
    private void renderPanel(GuiGraphics g, float mx, float my) {
        g.fill(0, 0, (int) DESIGN_W, (int) DESIGN_H, PANEL_COLOR);
        g.fill(0, 0, (int) DESIGN_W, 30, HEADER_COLOR);
        g.drawString(this.font, Component.translatable(
                        "screen.create_fire_control.connected_display.console.target_and_fire_control"),
                16, 11, TEXT_COLOR, false);
        if (this.state.hasTarget()) {
            // The header summary is cut to 190 design units so it fits beside the title.
            String summary = this.font.plainSubstrByWidth(this.targetSummary().getString(), 190);
            g.drawString(this.font, summary, 120, 11, AMBER, false);
        }

        g.drawString(this.font, Component.translatable(
                        "screen.create_fire_control.connected_display.weapon_selection"),
                16, 42, TEXT_COLOR, false);
        this.drawButton(g, 16, 58, 105, 89, Component.translatable(
                        "screen.create_fire_control.connected_display.weapon.cannon"),
                this.state.weapon.equals("CANNON"), mx, my, false);
        this.drawButton(g, 115, 58, 204, 89, Component.translatable(
                        "screen.create_fire_control.connected_display.weapon.air_defense"),
                this.state.weapon.equals("AIR_DEFENSE"), mx, my, false);
        this.drawButton(g, 214, 58, 303, 89, Component.translatable(
                        "screen.create_fire_control.connected_display.weapon.cruise"),
                this.state.weapon.equals("CRUISE"), mx, my, false);
        this.drawButton(g, 313, 58, 404, 89, Component.translatable(
                        "screen.create_fire_control.connected_display.weapon.ballistic"),
                this.state.weapon.equals("BALLISTIC"), mx, my, false);

        g.fill(16, 100, 404, 132, SECTION_COLOR);
        g.renderOutline(16, 100, 388, 32, 0xFF35546B);
        // The missile section shows ballistic information only when the ballistic weapon is
        // selected; for every other weapon, including cannon and air defence, it shows cruise
        // information.
        boolean ballistic = this.state.weapon.equals("BALLISTIC");
        Component selectedType = ballistic
                ? (this.state.ballisticAvailable
                ? availableMissileName(ballisticName(this.state.ballisticType))
                : Component.translatable("screen.create_fire_control.connected_display.ballistic.unavailable.short"))
                : (this.state.cruiseAvailable
                ? availableMissileName(cruiseName(this.state.cruiseType))
                : Component.translatable("screen.create_fire_control.connected_display.cruise.unavailable.short"));
        Component missileStatus = Component.translatable(ballistic
                        ? "screen.create_fire_control.connected_display.ballistic_model"
                        : "screen.create_fire_control.connected_display.missile_model",
                selectedType);
        boolean missileAvailable = ballistic ? this.state.ballisticAvailable : this.state.cruiseAvailable;
        g.drawString(this.font, missileStatus, 26, 112, missileAvailable ? GREEN : MUTED_COLOR, false);

        // Each slider gets a title row and a track 23 units below it; the progress helpers turn
        // the stored values back into a 0..1 track position.
        this.drawSlider(g, Slider.RADAR,
                Component.translatable("screen.create_fire_control.connected_display.radar_display_range"),
                formatRange(this.state.radarRange), this.state.radarProgress(), 146, 169, 0xFF00C940, mx, my);
        this.drawSlider(g, Slider.DEFENSE,
                Component.translatable("screen.create_fire_control.connected_display.defense_range"),
                formatDefenseRange(this.state.defenseRange), this.state.defenseProgress(), 196, 219, AMBER, mx, my);
        this.drawSlider(g, Slider.PROXIMITY,
                Component.translatable("screen.create_fire_control.connected_display.proximity_range"),
                Component.translatable("screen.create_fire_control.connected_display.range.meters",
                        decimal("%.1f", this.state.proximityRange)),
                this.state.proximityProgress(), 246, 269, RED, mx, my);

        this.drawButton(g, 16, 291, 202, 325, Component.translatable(
                        "screen.create_fire_control.connected_display.automatic_fire", toggle(this.state.automaticAttack)),
                this.state.automaticAttack, mx, my, false);
        this.drawButton(g, 218, 291, 404, 325, Component.translatable(
                        "screen.create_fire_control.connected_display.automatic_defense", toggle(this.state.automaticDefense)),
                this.state.automaticDefense, mx, my, false);

        g.fill(16, 336, 404, 384, SECTION_COLOR);
        g.drawString(this.font, Component.translatable(
                        "screen.create_fire_control.connected_display.current_strike_target"),
                26, 347, TEXT_COLOR, false);
        // The multi-select toggle exists only for the cruise weapon, which matches the weapon
        // check on its hit test.
        if (this.state.weapon.equals("CRUISE")) {
            this.drawButton(g, 277, 342, 394, 369, Component.translatable(
                            "screen.create_fire_control.connected_display.multi_select", toggle(this.state.cruiseMulti)),
                    this.state.cruiseMulti, mx, my, false);
        }
        g.drawString(this.font, this.targetSummary(), 26, 367,
                this.state.hasTarget() ? 0xFFFFD36A : MUTED_COLOR, false);

        // The fire button is drawn with the fire style, and its label depends on the weapon and
        // the multi-select mode through fireText.
        this.drawButton(g, 16, 395, 404, 435, this.fireText(), false, mx, my, true);
        this.drawButton(g, 16, 443, 404, 477,
                Component.translatable("screen.create_fire_control.connected_display.cancel_target"),
                false, mx, my, false);

        g.fill(16, 488, 404, 596, SECTION_COLOR);
        g.drawString(this.font, Component.translatable(this.state.weapon.equals("BALLISTIC")
                ? "screen.create_fire_control.connected_display.telemetry.ballistic"
                : "screen.create_fire_control.connected_display.telemetry.cruise"), 26, 499, TEXT_COLOR, false);
        // Only the first telemetry entry is shown in detail; the entry line also shows how many
        // entries there are.
        if (this.state.telemetry.isEmpty()) {
            g.drawString(this.font, Component.translatable(
                            "screen.create_fire_control.connected_display.telemetry.empty"),
                    26, 520, MUTED_COLOR, false);
        } else {
            Telemetry entry = this.state.telemetry.get(0);
            // The velocity magnitude is multiplied by 20, the same tick-to-second factor used when
            // age is shown in seconds below.
            double speed = Math.sqrt(entry.vx * entry.vx + entry.vy * entry.vy + entry.vz * entry.vz) * 20.0;
            // Heading comes from atan2(vx, vz) in degrees, wrapped into 0..359: vz = 1 gives 0, vx
            // = 1 gives 90, vz = -1 gives 180 and vx = -1 gives -90, which wraps to 270.
            double heading = Math.floorMod(
                    (int) Math.round(Math.toDegrees(Math.atan2(entry.vx, entry.vz))),
                    360);
            // Ballistic telemetry is named after the selected ballistic type, while cruise entries
            // use each entry's own type key.
            Component missileName = this.state.weapon.equals("BALLISTIC")
                    ? ballisticName(this.state.ballisticType)
                    : cruiseName(entry.type);
            g.drawString(this.font, Component.translatable(
                            "screen.create_fire_control.connected_display.telemetry.entry",
                            missileName, this.state.telemetry.size()),
                    26, 518, 0xFFFFD36A, false);
            g.drawString(this.font, Component.translatable(
                            "screen.create_fire_control.connected_display.telemetry.position",
                            decimal("%.0f", entry.x),
                            decimal("%.0f", entry.y),
                            decimal("%.0f", entry.z)),
                    26, 537, TEXT_COLOR, false);
            g.drawString(this.font, Component.translatable(
                            "screen.create_fire_control.connected_display.telemetry.flight",
                            decimal("%.0f", heading),
                            decimal("%.1f", speed),
                            decimal("%.1f", entry.age / 20.0)),
                    26, 556, TEXT_COLOR, false);
            g.drawString(this.font, Component.translatable(
                            "screen.create_fire_control.connected_display.telemetry.target",
                            decimal("%.0f", entry.tx),
                            decimal("%.0f", entry.ty),
                            decimal("%.0f", entry.tz)),
                    26, 575, GREEN, false);
        }
    }

    /**
     * Progress is clamped to 0..1 over a 372-unit track starting at x 24; for example, progress
     * 0.5 puts fillEnd at 24 + 186 = 210, and the 9-unit knob is centred there.
     */
    private void drawSlider(
            GuiGraphics g,
            Slider slider,
            Component title,
            Component value,
            double progress,
            int titleY,
            int trackY,
            int color,
            float mx,
            float my) {
        g.drawString(this.font, title, 24, titleY, TEXT_COLOR, false);
        g.drawString(this.font, value, 350, titleY, color, false);
        g.fill(24, trackY, 396, trackY + 6, 0xFF294255);
        int fillEnd = 24 + (int) Math.round(372.0 * Math.max(0.0, Math.min(1.0, progress)));
        g.fill(24, trackY, fillEnd, trackY + 6, color);
        int knobColor = slider == this.activeSlider ? 0xFFFFFFFF : 0xFF8FEAFF;
        g.fill(fillEnd - 4, trackY - 5, fillEnd + 5, trackY + 11, knobColor);
    }

    /**
     * Active style takes precedence over fire style, and hovering brightens whichever style
     * applies; the label is centred and shifted up 4 units.
     */
    private void drawButton(
            GuiGraphics g,
            int left,
            int top,
            int right,
            int bottom,
            Component label,
            boolean active,
            float mx,
            float my,
            boolean fire) {
        boolean hovered = inside(mx, my, left, top, right, bottom);
        int fill = active ? ACTIVE_COLOR : fire ? 0xFFB86A1A : CONTROL_COLOR;
        if (hovered)
            fill = active ? 0xFF168BA8 : fire ? 0xFFD88B28 : 0xFF1F3B51;
        int border = active ? GREEN : fire ? AMBER : 0xFF35546B;
        roundedFill(g, left, top, right, bottom, 5, fill);
        roundedOutline(g, left, top, right, bottom, 5, border);
        g.drawCenteredString(this.font, label, (left + right) / 2, (top + bottom) / 2 - 4,
                fire ? 0xFFFFD69D : TEXT_COLOR);
    }

    /**
     * Draws a filled rectangle with rounded corners. The radius is clamped between 1 and half the
     * shorter side, and at least four row bands are used for each corner.
     */
    private static void roundedFill(
            GuiGraphics g,
            int left,
            int top,
            int right,
            int bottom,
            int radius,
            int color) {
        int r = Math.max(1, Math.min(radius, Math.min((right - left) / 2, (bottom - top) / 2)));
        int samples = Math.max(4, r);
        // The middle band spans the full width; the bands add the corner rows, each inset to
        // follow a circle.
        g.fill(left, top + r, right, bottom - r, color);
        // Each band's inset is r minus the circle's half-chord at the band's middle row. With r 5
        // and 5 bands, the top band's middle is 4.5 above the circle centre, so sqrt(25 - 20.25)
        // rounds to 2 and the inset is 3; the last upper band's inset is 0.
        for (int index = 0; index < samples; index++) {
            int upperTop = top + r * index / samples;
            int upperBottom = top + r * (index + 1) / samples;
            double upperCenter = (upperTop + upperBottom) * 0.5 - (top + r);
            int upperInset = Math.max(0, r - (int) Math.round(Math.sqrt(Math.max(0.0, r * r - upperCenter * upperCenter))));
            g.fill(left + upperInset, upperTop, right - upperInset, upperBottom, color);

            // Lower bands mirror the upper ones: here the first band sits next to the straight
            // middle section with inset 0, and the last band at the bottom edge is inset the most.
            int lowerTop = bottom - r + r * index / samples;
            int lowerBottom = bottom - r + r * (index + 1) / samples;
            double lowerCenter = (lowerTop + lowerBottom) * 0.5 - (bottom - r);
            int lowerInset = Math.max(0, r - (int) Math.round(Math.sqrt(Math.max(0.0, r * r - lowerCenter * lowerCenter))));
            g.fill(left + lowerInset, lowerTop, right - lowerInset, lowerBottom, color);
        }
    }

    /**
     * Draws four straight one-pixel edges that stop r short of each corner, so the corners of the
     * outline are left open over the rounded fill.
     */
    private static void roundedOutline(
            GuiGraphics g,
            int left,
            int top,
            int right,
            int bottom,
            int radius,
            int color) {
        int r = Math.max(1, Math.min(radius, Math.min((right - left) / 2, (bottom - top) / 2)));
        g.fill(left + r, top, right - r, top + 1, color);
        g.fill(left + r, bottom - 1, right - r, bottom, color);
        g.fill(left, top + r, left + 1, bottom - r, color);
        g.fill(right - 1, top + r, right, bottom - r, color);
    }

    /**
     * Presses left of the panel act on the map and are ignored over the header; everything else is
     * tested in design coordinates against the panel controls.
     */
    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        float scale = this.panelScale();
        float panelX = this.width - DESIGN_W * scale;
        if (mx < panelX) {
            float panelTop = 30.0F * scale;
            if (my < panelTop)
                return false;
            // A middle click starts a glide back to the display and re-enables auto-follow once
            // panned is cleared.
            if (button == GLFW.GLFW_MOUSE_BUTTON_MIDDLE) {
                this.panned = false;
                this.returningHome = true;
                this.targetViewCenterX = this.payload.displayX();
                this.targetViewCenterZ = this.payload.displayZ();
                return true;
            }
            if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
                this.cancelMapPoint(mx, my);
                return true;
            }
            // A left press on the map only arms it; mouseReleased decides whether it was a click,
            // and mouseDragged decides whether it became a pan.
            if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT)
                return false;
            this.returningHome = false;
            this.mapPressed = true;
            this.mapDragging = false;
            this.mapPressX = mx;
            this.mapPressY = my;
            return true;
        }
        if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT)
            return false;

        // Converts to design units exactly as render does for the panel, so the rectangles below
        // match those in renderPanel.
        double x = (mx - panelX) / scale;
        double y = my / scale;
        if (inside(x, y, 16, 58, 105, 89))
            this.sendSimple(ConnectedDisplayConsoleActionPayload.Action.SELECT_CANNON);
        else if (inside(x, y, 115, 58, 204, 89))
            this.sendSimple(ConnectedDisplayConsoleActionPayload.Action.SELECT_AIR_DEFENSE);
        else if (inside(x, y, 214, 58, 303, 89))
            this.sendSimple(ConnectedDisplayConsoleActionPayload.Action.SELECT_CRUISE);
        else if (inside(x, y, 313, 58, 404, 89))
            this.sendSimple(ConnectedDisplayConsoleActionPayload.Action.SELECT_BALLISTIC);
        else if (this.state.weapon.equals("CRUISE") && inside(x, y, 16, 100, 404, 132))
            this.sendSimple(ConnectedDisplayConsoleActionPayload.Action.CYCLE_CRUISE_TYPE);
        else if (this.state.weapon.equals("BALLISTIC") && inside(x, y, 16, 100, 404, 132))
            this.sendSimple(ConnectedDisplayConsoleActionPayload.Action.CYCLE_BALLISTIC_TYPE);
        else if (inside(x, y, 24, 160, 396, 186))
            this.setSlider(Slider.RADAR, x);
        else if (inside(x, y, 24, 210, 396, 236))
            this.setSlider(Slider.DEFENSE, x);
        else if (inside(x, y, 24, 260, 396, 286))
            this.setSlider(Slider.PROXIMITY, x);
        else if (inside(x, y, 16, 291, 202, 325))
            this.sendSimple(ConnectedDisplayConsoleActionPayload.Action.TOGGLE_AUTOMATIC_ATTACK);
        else if (inside(x, y, 218, 291, 404, 325))
            this.sendSimple(ConnectedDisplayConsoleActionPayload.Action.TOGGLE_AUTOMATIC_DEFENSE);
        else if (this.state.weapon.equals("CRUISE") && inside(x, y, 277, 342, 394, 369))
            this.sendSimple(ConnectedDisplayConsoleActionPayload.Action.TOGGLE_CRUISE_MULTI);
        else if (inside(x, y, 16, 395, 404, 435))
            this.sendSimple(ConnectedDisplayConsoleActionPayload.Action.FIRE);
        else if (inside(x, y, 16, 443, 404, 477))
            this.sendSimple(ConnectedDisplayConsoleActionPayload.Action.CLEAR_TARGET);
        else
            return false;
        // Any matched control consumes the click; a miss falls through to false from the final
        // else.
        return true;
    }

    /**
     * Slider drags continue even after the pointer leaves the track, because setSlider clamps the
     * ratio.
     */
    @Override
    public boolean mouseDragged(
            double mx,
            double my,
            int button,
            double dragX,
            double dragY) {
        float scale = this.panelScale();
        float panelX = this.width - DESIGN_W * scale;
        if (this.activeSlider != null && button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            this.setSlider(this.activeSlider, (mx - panelX) / scale);
            return true;
        }
        if (this.mapPressed && button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            // Movement under 3 pixels from the press point does not pan, so a slightly shaky click
            // still selects.
            if (!this.mapDragging && Math.hypot(mx - this.mapPressX, my - this.mapPressY) >= 3.0)
                this.mapDragging = true;
            if (this.mapDragging) {
                float mapW = Math.max(1.0F, panelX);
                float mapH = Math.max(1.0F, this.height - 30.0F * scale);
                double halfX = this.visibleHalfSpanX();
                double halfZ = halfX * mapH / mapW;
                // Drag pixels become world units through 2 * halfX / mapW; with halfX 500 and mapW
                // 500 that is 2 blocks per pixel, and subtracting makes the map follow the cursor.
                this.viewCenterX -= dragX * halfX * 2.0 / mapW;
                this.viewCenterZ -= dragY * halfZ * 2.0 / mapH;
                // The target is moved with the view so the animation does not pull the map back,
                // and panned stops updates from re-centring it.
                this.targetViewCenterX = this.viewCenterX;
                this.targetViewCenterZ = this.viewCenterZ;
                this.panned = true;
            }
            return true;
        }
        return super.mouseDragged(mx, my, button, dragX, dragY);
    }

    /**
     * Releasing ends a slider drag first; otherwise a map press that never became a drag is
     * treated as a click on the map.
     */
    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        if (this.activeSlider != null && button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            this.activeSlider = null;
            return true;
        }
        if (this.mapPressed && button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            boolean click = !this.mapDragging;
            this.mapPressed = false;
            this.mapDragging = false;
            if (click)
                this.selectMapPoint(mx, my);
            return true;
        }
        return super.mouseReleased(mx, my, button);
    }

    /**
     * Only vertical scrolling over the map area zooms; anything else is passed to Screen.
     */
    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        float scale = this.panelScale();
        float mapW = Math.max(1.0F, this.width - DESIGN_W * scale);
        float mapH = Math.max(1.0F, this.height - 30.0F * scale);
        if (mx < 0.0 || mx > mapW || my < 30.0F * scale || my > this.height || sy == 0.0)
            return super.mouseScrolled(mx, my, sx, sy);
        // Zoom is computed from the target span and centre rather than the animated ones, so
        // several quick scroll steps build on each other instead of on a half-finished animation.
        double oldX = this.targetMapHalfSpanX;
        double oldZ = oldX * mapH / mapW;
        // Each scroll step scales the span by 0.8 to the power sy, clamped to 25..50000 blocks;
        // with sy 1, a 1000 half-span becomes 800.
        double newX = Math.max(25.0, Math.min(50000.0, oldX * Math.pow(0.8, sy)));
        // Already at a clamp limit, so the scroll is consumed without moving the view.
        if (Math.abs(newX - oldX) < 0.001)
            return true;
        double newZ = newX * mapH / mapW;
        // Keep the world point under the cursor fixed while zooming
        double fx = mx / mapW - 0.5;
        double fy = (my - 30.0F * scale) / mapH - 0.5;
        // With the cursor at three quarters of the width, fx is 0.25; with oldX 1000 the anchor is
        // the centre plus 500, and after zooming to 800 the new centre is the anchor minus 400,
        // which is the old centre plus 100.
        double anchorX = this.targetViewCenterX + fx * oldX * 2.0;
        double anchorZ = this.targetViewCenterZ + fy * oldZ * 2.0;
        this.targetViewCenterX = anchorX - fx * newX * 2.0;
        this.targetViewCenterZ = anchorZ - fy * newZ * 2.0;
        this.targetMapHalfSpanX = newX;
        this.returningHome = false;
        this.panned = true;
        return true;
    }

    /**
     * Sends the clicked world point together with the nearest visible contact within 11 pixels
     * (121 squared), if any. Because the comparison is <=, a later contact at the same distance
     * wins.
     */
    private void selectMapPoint(double mx, double my) {
        float scale = this.panelScale();
        float mapW = Math.max(1.0F, this.width - DESIGN_W * scale);
        float panelTop = 30.0F * scale;
        float mapH = Math.max(1.0F, this.height - panelTop);
        if (mx < 0.0 || mx > mapW || my < panelTop || my > this.height)
            return;
        double halfX = this.visibleHalfSpanX();
        double halfZ = halfX * mapH / mapW;
        Contact best = null;
        double bestDistance = 121.0;
        for (Contact contact : this.state.contacts) {
            Point point = this.mapPoint(contact.x, contact.z, mapW, panelTop, mapH, halfX, halfZ);
            double distance = (point.x - mx) * (point.x - mx) + (point.y - my) * (point.y - my);
            if (point.visible && distance <= bestDistance) {
                best = contact;
                bestDistance = distance;
            }
        }
        // The world point is computed from the animated view centre, the inverse of mapPoint, so
        // it matches what the user clicked on.
        double worldX = this.viewCenterX + (mx / mapW - 0.5) * halfX * 2.0;
        double worldZ = this.viewCenterZ + ((my - panelTop) / mapH - 0.5) * halfZ * 2.0;
        PacketDistributor.sendToServer(new ConnectedDisplayConsoleActionPayload(
                this.payload.consolePos(),
                this.payload.consoleSubLevelId(),
                ConnectedDisplayConsoleActionPayload.Action.MAP_POINT,
                worldX,
                worldZ,
                best == null ? null : best.id,
                best != null && best.living));
    }

    /**
     * Finds the nearest cancellable marker within 11 pixels of a right-click and asks the server
     * to cancel it; nothing is sent when no marker is close enough.
     */
    private void cancelMapPoint(double mx, double my) {
        float scale = this.panelScale();
        float mapW = Math.max(1.0F, this.width - DESIGN_W * scale);
        float panelTop = 30.0F * scale;
        float mapH = Math.max(1.0F, this.height - panelTop);
        if (mx < 0.0 || mx > mapW || my < panelTop || my > this.height)
            return;
        double halfX = this.visibleHalfSpanX();
        double halfZ = halfX * mapH / mapW;
        double bestDistance = 121.0;
        UUID targetId = null;
        boolean living = false;
        double targetX = 0.0;
        double targetZ = 0.0;
        boolean found = false;
        // In multi-select mode only strike targets are candidates, while otherwise the manual aim
        // point and the selected contacts are.
        if (this.state.cruiseMulti) {
            for (StrikeTarget strike : this.state.strikeTargets) {
                double worldX = strike.x;
                double worldZ = strike.z;
                // A bound strike is tested where its contact is now, found by matching both id and
                // living flag; if the contact is missing, the stored strike position is used.
                if (strike.targetId != null) {
                    Contact actual = this.state.contacts.stream()
                            .filter(contact -> strike.targetId.equals(contact.id)
                                    && strike.living == contact.living)
                            .findFirst()
                            .orElse(null);
                    if (actual != null) {
                        worldX = actual.x;
                        worldZ = actual.z;
                    }
                }
                Point point = this.mapPoint(worldX, worldZ, mapW, panelTop, mapH, halfX, halfZ);
                double distance = squaredDistance(point, mx, my);
                if (point.visible && distance <= bestDistance) {
                    bestDistance = distance;
                    targetId = strike.targetId;
                    living = strike.living;
                    // The packet carries the strike's stored coordinates, even when the hit test
                    // used the contact's live position.
                    targetX = strike.x;
                    targetZ = strike.z;
                    found = true;
                }
            }
        } else {
            if (this.state.manualAim != null) {
                Point point = this.mapPoint(
                        this.state.manualAim.x,
                        this.state.manualAim.z,
                        mapW,
                        panelTop,
                        mapH,
                        halfX,
                        halfZ);
                double distance = squaredDistance(point, mx, my);
                if (point.visible && distance <= bestDistance) {
                    bestDistance = distance;
                    targetX = this.state.manualAim.x;
                    targetZ = this.state.manualAim.z;
                    found = true;
                }
            }
            // Selected contacts are tested after the aim point, so on an equal distance the
            // contact wins.
            for (Contact contact : this.state.contacts) {
                if (!contact.selected)
                    continue;
                Point point = this.mapPoint(contact.x, contact.z, mapW, panelTop, mapH, halfX, halfZ);
                double distance = squaredDistance(point, mx, my);
                if (point.visible && distance <= bestDistance) {
                    bestDistance = distance;
                    targetId = contact.id;
                    living = contact.living;
                    targetX = contact.x;
                    targetZ = contact.z;
                    found = true;
                }
            }
        }
        if (!found)
            return;
        PacketDistributor.sendToServer(new ConnectedDisplayConsoleActionPayload(
                this.payload.consolePos(),
                this.payload.consoleSubLevelId(),
                ConnectedDisplayConsoleActionPayload.Action.CANCEL_MAP_POINT,
                targetX,
                targetZ,
                targetId,
                living));
    }

    private static double squaredDistance(Point point, double x, double y) {
        double dx = point.x - x;
        double dy = point.y - y;
        return dx * dx + dy * dy;
    }

    /**
     * Turns a design-space x into a 0..1 ratio over the 24..396 track, stores the rounded value in
     * the local state at once and sends it to the server.
     */
    private void setSlider(Slider slider, double panelX) {
        this.activeSlider = slider;
        double ratio = Math.max(0.0, Math.min(1.0, (panelX - 24.0) / 372.0));
        double value;
        ConnectedDisplayConsoleActionPayload.Action action;
        switch (slider) {
            case RADAR -> {
                // Radar range runs from 100 to 10000 in steps of 10; a ratio of 0.5 gives 5050,
                // which divides to 505, rounds to 505 and returns 5050.
                value = Math.round((100.0 + ratio * 9900.0) / 10.0) * 10.0;
                this.state.radarRange = value;
                action = ConnectedDisplayConsoleActionPayload.Action.SET_RADAR_RANGE;
            }
            case DEFENSE -> {
                // The far end of the track means unlimited range (0)
                value = ratio >= 0.999 ? 0.0 : 50.0 + Math.round(ratio * 9950.0 / 10.0) * 10.0;
                this.state.defenseRange = value;
                action = ConnectedDisplayConsoleActionPayload.Action.SET_DEFENSE_RANGE;
            }
            case PROXIMITY -> {
                // Proximity range runs from 1 to 30 in half steps; a ratio of 0.5 gives 15.5,
                // which doubles to 31 and halves back to 15.5.
                value = Math.round((1.0 + ratio * 29.0) * 2.0) / 2.0;
                this.state.proximityRange = value;
                action = ConnectedDisplayConsoleActionPayload.Action.SET_PROXIMITY_RANGE;
            }
            // All three slider constants are handled above; this branch only completes the switch
            // so value and action are definitely assigned.
            default -> throw new IllegalStateException();
        }
        // The value goes in the first numeric slot, with 0, no target id and false filling the
        // rest.
        PacketDistributor.sendToServer(new ConnectedDisplayConsoleActionPayload(
                this.payload.consolePos(), this.payload.consoleSubLevelId(), action, value, 0.0, null, false));
    }

    private void sendSimple(ConnectedDisplayConsoleActionPayload.Action action) {
        PacketDistributor.sendToServer(ConnectedDisplayConsoleActionPayload.simple(
                this.payload.consolePos(), this.payload.consoleSubLevelId(), action));
    }

    /**
     * The same 25..50000 bounds as mouseScrolled, applied to the animated span so drawing and hit
     * tests never use a span outside them.
     */
    private double visibleHalfSpanX() {
        return Math.max(25.0, Math.min(50000.0, this.mapHalfSpanX));
    }

    /**
     * Exponential easing that does not depend on frame rate; at 60 frames per second delta is
     * about 0.0167, and the blend 1 - exp(-0.2) moves about 18 percent of the remaining distance
     * each frame.
     */
    private void animateMapView() {
        long now = System.nanoTime();
        if (this.lastMapAnimationNanos == 0L) {
            this.lastMapAnimationNanos = now;
            return;
        }
        // The step is capped at 0.1 seconds, so after a stall the view moves at most 1 -
        // exp(-1.2), about 70 percent of the way, instead of jumping.
        double delta = Math.min(0.1, (now - this.lastMapAnimationNanos) / 1_000_000_000.0);
        this.lastMapAnimationNanos = now;
        double blend = 1.0 - Math.exp(-12.0 * delta);
        this.viewCenterX += (this.targetViewCenterX - this.viewCenterX) * blend;
        this.viewCenterZ += (this.targetViewCenterZ - this.viewCenterZ) * blend;
        this.mapHalfSpanX += (this.targetMapHalfSpanX - this.mapHalfSpanX) * blend;
        // The zoom snaps to its target once within 0.01 blocks, so the easing comes to an end.
        if (Math.abs(this.targetMapHalfSpanX - this.mapHalfSpanX) < 0.01)
            this.mapHalfSpanX = this.targetMapHalfSpanX;
        // The return-home glide ends within 0.05 blocks of the target, which lets acceptState
        // resume moving the view directly.
        if (this.returningHome
                && Math.hypot(this.targetViewCenterX - this.viewCenterX, this.targetViewCenterZ - this.viewCenterZ) < 0.05) {
            this.viewCenterX = this.targetViewCenterX;
            this.viewCenterZ = this.targetViewCenterZ;
            this.returningHome = false;
        }
    }

    /**
     * Fits the 600-unit panel height and the panel plus minimum map width, with a floor of 0.25. A
     * 1280x720 window gives heightFit 1.2 and widthFit 1280 / 610 ≈ 2.1, so the scale is 1.2, the
     * panel is 504 pixels wide and the map 776.
     */
    private float panelScale() {
        float heightFit = this.height / DESIGN_H;
        float widthFit = this.width / (DESIGN_W + MIN_MAP_DESIGN_W);
        return Math.max(0.25F, Math.min(heightFit, widthFit));
    }

    /**
     * An unrecognised weapon string falls back to the cannon label.
     */
    private Component fireText() {
        return switch (this.state.weapon) {
            case "CANNON" -> Component.translatable("screen.create_fire_control.connected_display.fire.cannon");
            case "AIR_DEFENSE" -> Component.translatable("screen.create_fire_control.connected_display.fire.air_defense");
            case "CRUISE" -> this.state.cruiseMulti
                    ? Component.translatable("screen.create_fire_control.connected_display.fire.cruise_multiple")
                    : Component.translatable("screen.create_fire_control.connected_display.fire.cruise_single");
            case "BALLISTIC" -> Component.translatable("screen.create_fire_control.connected_display.fire.ballistic");
            default -> Component.translatable("screen.create_fire_control.connected_display.fire.cannon");
        };
    }

    /**
     * Precedence is multi-select count against capacity, then the manual aim point, then the first
     * selected contact, and otherwise the not-selected text.
     */
    private Component targetSummary() {
        if (this.state.cruiseMulti)
            return Component.translatable("screen.create_fire_control.connected_display.targets_selected",
                    this.state.strikeTargets.size(), this.state.cruiseCapacity);
        if (this.state.manualAim != null)
            return Component.translatable(
                    "screen.create_fire_control.connected_display.map_point_summary",
                    decimal("%.0f", this.state.manualAim.x),
                    decimal("%.0f", this.state.manualAim.z));
        Contact target = this.state.contacts.stream().filter(Contact::selected).findFirst().orElse(null);
        if (target == null)
            return Component.translatable("screen.create_fire_control.connected_display.not_selected");
        return Component.translatable(
                "screen.create_fire_control.connected_display.target_summary",
                targetName(target.missile, target.living),
                decimal("%.0f", target.distance),
                decimal("%.1f", target.closing));
    }

    /**
     * Unknown type keys are shown as the raw key text instead of a translation.
     */
    private static Component cruiseName(String key) {
        MianbaoCruiseMissileCompat.Type type = MianbaoCruiseMissileCompat.Type.byKey(key);
        return type == null
                ? Component.literal(key)
                : Component.translatable("screen.create_fire_control.connected_display.missile_type." + type.key());
    }

    private static Component ballisticName(String key) {
        MianbaoBallisticMissileCompat.Type type = MianbaoBallisticMissileCompat.Type.byKey(key);
        return type == null
                ? Component.literal(key)
                : Component.translatable("screen.create_fire_control.connected_display.missile_type." + type.key());
    }

    private static Component availableMissileName(Component missile) {
        return Component.translatable("screen.create_fire_control.connected_display.missile_type.available", missile);
    }

    /**
     * The missile flag outranks living, so a contact flagged as both is named as a missile.
     */
    private static Component targetName(boolean missile, boolean living) {
        String key = missile ? "cruise_missile" : living ? "living" : "sable";
        return Component.translatable("screen.create_fire_control.connected_display.target_name." + key);
    }

    private static Component toggle(boolean value) {
        return Component.translatable(value
                ? "screen.create_fire_control.connected_display.state.enabled"
                : "screen.create_fire_control.connected_display.state.disabled");
    }

    /**
     * Ranges of 1000 or more are shown in kilometres with one decimal, so 2500 gives 2.5; smaller
     * ranges are whole metres, so 999 gives 999.
     */
    private static Component formatRange(double meters) {
        return meters >= 1000.0
                ? Component.translatable("screen.create_fire_control.connected_display.range.kilometers",
                decimal("%.1f", meters / 1000.0))
                : Component.translatable("screen.create_fire_control.connected_display.range.meters",
                decimal("%.0f", meters));
    }

    /**
     * Zero or less is shown as unlimited, which matches the far end of the defence slider.
     */
    private static Component formatDefenseRange(double meters) {
        return meters <= 0.0
                ? Component.translatable("screen.create_fire_control.connected_display.range.unlimited")
                : formatRange(meters);
    }

    /**
     * Locale.ROOT keeps the decimal separator a dot whatever the system locale.
     */
    private static String decimal(String pattern, double value) {
        return String.format(Locale.ROOT, pattern, value);
    }

    /**
     * Edges are inclusive, so rectangles sharing an edge both match there, and the order of tests
     * in mouseClicked decides which one wins.
     */
    private static boolean inside(
            double x,
            double y,
            double left,
            double top,
            double right,
            double bottom) {
        return x >= left && x <= right && y >= top && y <= bottom;
    }

    /**
     * Screen position of a world point plus whether it falls inside the map area.
     */
    private record Point(float x, float y, boolean visible) {
    }

    private enum Slider {
        RADAR,
        DEFENSE,
        PROXIMITY
    }

    /**
     * Draws a raw texture id as one quad covering the full UV range, with blending and depth
     * testing off, then turns blending back on with the default function and re-enables depth
     * testing.
     */
    private static void texturedOpaque(
            Matrix4f matrix,
            float left,
            float top,
            float right,
            float bottom,
            int texture) {
        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderTexture(0, texture);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        BufferBuilder buffer = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_TEX);
        buffer.addVertex(matrix, left, top, 0.0F).setUv(0.0F, 0.0F);
        buffer.addVertex(matrix, right, top, 0.0F).setUv(1.0F, 0.0F);
        buffer.addVertex(matrix, right, bottom, 0.0F).setUv(1.0F, 1.0F);
        buffer.addVertex(matrix, left, bottom, 0.0F).setUv(0.0F, 1.0F);
        BufferUploader.drawWithShader(buffer.buildOrThrow());
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
    }

    /**
     * Manual aim point decoded from the snapshot; the map uses only x and z.
     */
    private record AimPoint(double x, double y, double z) {
    }

    /**
     * A null targetId means a position-only strike; number is the strike's 1-based position in the
     * snapshot list.
     */
    private record StrikeTarget(@Nullable UUID targetId, boolean living, double x, double y, double z, int number) {
    }

    /**
     * One in-flight missile: its position, velocity, target point (tx, ty, tz), type key and age
     * in ticks.
     */
    private record Telemetry(
            String type,
            double x,
            double y,
            double z,
            double vx,
            double vy,
            double vz,
            double tx,
            double ty,
            double tz,
            int age) {
    }

    /**
     * A radar contact. selected, strikeTarget and strikeNumber are worked out in DisplayState.read
     * from the snapshot's selection and strike list.
     */
    private record Contact(
            UUID id,
            boolean living,
            boolean missile,
            double x,
            double y,
            double z,
            double distance,
            double closing,
            boolean selected,
            boolean strikeTarget,
            int strikeNumber) {
    }

    /**
     * Mutable snapshot of the console state, replaced as a whole on each accepted update; between
     * updates, only setSlider changes its range fields.
     */
    private static final class DisplayState {
        private boolean automaticAttack;
        private boolean automaticDefense;
        private double radarRange;
        private double defenseRange;
        private double proximityRange;
        private int mapUpdateIntervalSeconds;
        private String weapon;
        private String cruiseType;
        private String ballisticType;
        private boolean cruiseAvailable;
        private boolean ballisticAvailable;
        private boolean cruiseMulti;
        private int cruiseCapacity;
        @Nullable
        private AimPoint manualAim;
        private List<Contact> contacts = List.of();
        private List<StrikeTarget> strikeTargets = List.of();
        private List<Telemetry> telemetry = List.of();

        /**
         * Missing keys fall back to defaults: radar 2000, proximity 5, weapon CANNON and ballistic
         * type native, while booleans read as false and the other numbers as 0.
         */
        static DisplayState read(CompoundTag tag) {
            DisplayState state = new DisplayState();
            state.automaticAttack = tag.getBoolean("AutomaticAttack");
            state.automaticDefense = tag.getBoolean("AutomaticMissileDefense");
            state.radarRange = tag.contains("RadarRange") ? tag.getDouble("RadarRange") : 2000.0;
            state.defenseRange = tag.getDouble("AutomaticMissileDefenseRange");
            state.proximityRange = tag.contains("MissileProximityRange")
                    ? tag.getDouble("MissileProximityRange") : 5.0;
            // The stored interval is never below one second.
            state.mapUpdateIntervalSeconds = Math.max(1, tag.getInt("MapUpdateIntervalSeconds"));
            state.weapon = tag.getString("SelectedWeapon");
            if (state.weapon.isEmpty())
                state.weapon = "CANNON";
            state.cruiseType = tag.getString("SelectedCruiseType");
            state.ballisticType = tag.getString("SelectedBallisticType");
            if (state.ballisticType.isEmpty())
                state.ballisticType = "native";
            // Cruise missiles count as available when the available-types string is non-empty.
            state.cruiseAvailable = !tag.getString("AvailableCruiseTypes").isEmpty();
            state.ballisticAvailable = tag.getBoolean("BallisticAvailable");
            // Multi-select counts only while the cruise weapon is selected, so other weapons never
            // show multi-select markers or summaries.
            state.cruiseMulti = tag.getBoolean("CruiseMultiSelect") && state.weapon.equals("CRUISE");
            state.cruiseCapacity = Math.max(0, tag.getInt("CruiseSalvoCapacity"));
            if (tag.contains("ManualAimX"))
                state.manualAim = new AimPoint(
                        tag.getDouble("ManualAimX"),
                        tag.getDouble("ManualAimY"),
                        tag.getDouble("ManualAimZ"));

            // A contact is selected only when both its UUID and its living flag match, so the same
            // UUID can appear as different kinds of contact.
            UUID selected = tag.hasUUID("SelectedTarget") ? tag.getUUID("SelectedTarget") : null;
            boolean selectedLiving = tag.getBoolean("SelectedTargetLiving");
            List<StrikeTarget> strikes = new java.util.ArrayList<>();
            // Strikes are numbered 1, 2, 3 and so on in list order, and these numbers are the
            // labels drawn on the map.
            int strikeNumber = 1;
            for (Tag raw : tag.getList("CruiseStrikeTargets", Tag.TAG_COMPOUND)) {
                CompoundTag entry = (CompoundTag) raw;
                strikes.add(new StrikeTarget(
                        entry.hasUUID("Target") ? entry.getUUID("Target") : null,
                        entry.getBoolean("Living"),
                        entry.getDouble("X"),
                        entry.getDouble("Y"),
                        entry.getDouble("Z"),
                        strikeNumber++));
            }
            state.strikeTargets = List.copyOf(strikes);

            List<Contact> contacts = new java.util.ArrayList<>();
            for (Tag raw : tag.getList("Contacts", Tag.TAG_COMPOUND)) {
                CompoundTag entry = (CompoundTag) raw;
                UUID id = entry.getUUID("Id");
                boolean living = entry.getBoolean("Living");
                int strike = 0;
                // A contact takes the number of the first strike with the same id and living flag;
                // 0 means it is not a strike target.
                for (StrikeTarget candidate : strikes) {
                    if (id.equals(candidate.targetId) && living == candidate.living) {
                        strike = candidate.number;
                        break;
                    }
                }
                contacts.add(new Contact(
                        id,
                        living,
                        entry.getBoolean("Missile"),
                        entry.getDouble("X"),
                        entry.getDouble("Y"),
                        entry.getDouble("Z"),
                        entry.getDouble("Distance"),
                        entry.getDouble("Closing"),
                        id.equals(selected) && living == selectedLiving,
                        strike > 0,
                        strike));
            }
            state.contacts = List.copyOf(contacts);

            List<Telemetry> telemetry = new java.util.ArrayList<>();
            // Telemetry is read from the ballistic or cruise list according to the selected
            // weapon, and ballistic entries get the fixed type "ballistic".
            String key = state.weapon.equals("BALLISTIC") ? "BallisticTelemetry" : "CruiseTelemetry";
            for (Tag raw : tag.getList(key, Tag.TAG_COMPOUND)) {
                CompoundTag entry = (CompoundTag) raw;
                telemetry.add(new Telemetry(
                        state.weapon.equals("BALLISTIC") ? "ballistic" : entry.getString("Type"),
                        entry.getDouble("X"),
                        entry.getDouble("Y"),
                        entry.getDouble("Z"),
                        entry.getDouble("VX"),
                        entry.getDouble("VY"),
                        entry.getDouble("VZ"),
                        entry.getDouble("TX"),
                        entry.getDouble("TY"),
                        entry.getDouble("TZ"),
                        entry.getInt("Age")));
            }
            state.telemetry = List.copyOf(telemetry);
            return state;
        }

        /**
         * True when any kind of target is set: a manual aim point, a selected contact or at least
         * one strike.
         */
        boolean hasTarget() {
            return this.manualAim != null
                    || this.contacts.stream().anyMatch(Contact::selected)
                    || !this.strikeTargets.isEmpty();
        }

        /**
         * These are the inverses of setSlider's mappings, so 5050 radar gives 0.5, and a defence
         * range of 0 (unlimited) puts the knob at the far end.
         */
        double radarProgress() {
            return (this.radarRange - 100.0) / 9900.0;
        }

        double defenseProgress() {
            return this.defenseRange <= 0.0 ? 1.0 : (this.defenseRange - 50.0) / 9950.0;
        }

        double proximityProgress() {
            return (this.proximityRange - 1.0) / 29.0;
        }
    }

    /**
     * Collects thick lines as screen-space quads and draws them in one position-colour batch,
     * using the pose matrix captured when it is created. Callers flush GuiGraphics first and call
     * flush once when done.
     */
    private static final class MapGeometry {
        private final Matrix4f matrix;
        private final List<Quad> quads = new java.util.ArrayList<>();

        private MapGeometry(Matrix4f matrix) {
            this.matrix = matrix;
        }

        /**
         * A line becomes a quad offset by half its width along its normal; a horizontal line of
         * width 1.2 gets a normal of (0, 0.6). Lines shorter than 0.001 are skipped to avoid
         * dividing by zero.
         */
        void line(float x1, float y1, float x2, float y2, int color, float width) {
            float dx = x2 - x1;
            float dy = y2 - y1;
            float length = (float) Math.sqrt(dx * dx + dy * dy);
            if (length < 0.001F)
                return;
            float normalX = -dy / length * width * 0.5F;
            float normalY = dx / length * width * 0.5F;
            this.quads.add(new Quad(
                    x1 + normalX, y1 + normalY,
                    x2 + normalX, y2 + normalY,
                    x2 - normalX, y2 - normalY,
                    x1 - normalX, y1 - normalY,
                    color));
        }

        /**
         * Approximates the circle with a 12-segment polyline that starts and ends at angle 0, so
         * the ring closes.
         */
        void circle(float x, float y, float radius, int color, float width) {
            int segments = 12;
            float lastX = x + radius;
            float lastY = y;
            for (int i = 1; i <= segments; i++) {
                double angle = Math.PI * 2.0 * i / segments;
                float nextX = x + (float) Math.cos(angle) * radius;
                float nextY = y + (float) Math.sin(angle) * radius;
                this.line(lastX, lastY, nextX, nextY, color, width);
                lastX = nextX;
                lastY = nextY;
            }
        }

        /**
         * Does nothing when empty. Blending is enabled so translucent colours such as the
         * telemetry lines mix with the map, and the depth test is off during the draw and
         * re-enabled after it.
         */
        void flush() {
            if (this.quads.isEmpty())
                return;
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableDepthTest();
            RenderSystem.setShader(GameRenderer::getPositionColorShader);
            BufferBuilder buffer = Tesselator.getInstance().begin(
                    VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.POSITION_COLOR);
            for (Quad quad : this.quads) {
                buffer.addVertex(this.matrix, quad.x1, quad.y1, 0.0F).setColor(quad.color);
                buffer.addVertex(this.matrix, quad.x2, quad.y2, 0.0F).setColor(quad.color);
                buffer.addVertex(this.matrix, quad.x3, quad.y3, 0.0F).setColor(quad.color);
                buffer.addVertex(this.matrix, quad.x4, quad.y4, 0.0F).setColor(quad.color);
            }
            BufferUploader.drawWithShader(buffer.buildOrThrow());
            RenderSystem.enableDepthTest();
        }
    }

    /**
     * Corners in drawing order: the two ends on one side of the line, then the two on the other
     * side in reverse.
     */
    private record Quad(
            float x1,
            float y1,
            float x2,
            float y2,
            float x3,
            float y3,
            float x4,
            float y4,
            int color) {
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Intentionally empty: render() paints the whole screen itself.
    }

    /**
     * Returning false keeps the game running while the console is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Escape or the inventory key closes the console.
     */
    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        if (key == GLFW.GLFW_KEY_ESCAPE
                || (this.minecraft != null && this.minecraft.options.keyInventory.matches(key, scanCode))) {
            this.onClose();
            return true;
        }
        return super.keyPressed(key, scanCode, modifiers);
    }

    /**
     * Tells the server to release control only while a connection exists, then frees the map
     * texture registered for this screen.
     */
    @Override
    public void removed() {
        if (this.minecraft != null && this.minecraft.getConnection() != null) {
            PacketDistributor.sendToServer(ConnectedDisplayConsoleActionPayload.simple(
                    this.payload.consolePos(),
                    this.payload.consoleSubLevelId(),
                    ConnectedDisplayConsoleActionPayload.Action.RELEASE_CONTROL));
        }
        XaeroDisplayMapCompat.releaseConsoleTexture(this);
        super.removed();
    }
}
