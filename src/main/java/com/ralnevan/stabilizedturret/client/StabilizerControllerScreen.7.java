package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.content.bearing.PreviewBearingSettings;
import com.ralnevan.stabilizedturret.content.controller.AircraftRadarKeys;
import com.ralnevan.stabilizedturret.content.controller.AircraftRadarPresets;
import com.ralnevan.stabilizedturret.network.ControllerBearingSettingsPayload;
import com.ralnevan.stabilizedturret.network.ControllerGlobalBearingSettingsPayload;
import com.ralnevan.stabilizedturret.network.OpenControllerPayload;
import com.ralnevan.stabilizedturret.network.StructurePreviewStatePayload;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class StabilizerControllerScreen extends Screen {
    /**
     * Each group lists its actions in display order. The INPUTS page height counts every entry
     * here.
     */
    private static final InputGroup[] INPUT_GROUPS = new InputGroup[]{
            new InputGroup("air", new int[]{6, 16, 7, 9, 10, 11, 13, 45}),
            new InputGroup("ground", new int[]{0, 15, 2, 3, 43, 5}),
            new InputGroup("other", new int[]{12, 1, 14})
    };

    private final OpenControllerPayload initial;
    private Page page = Page.HOME;
    private final List<AircraftRadarPresets.Search> aircraftSearchPresets;
    private final List<Double> aircraftDistancePresets;
    private boolean stabilizerReactionEnabled;
    private final List<OpenControllerPayload.BoundDevice> devices;
    private String selectedBearingRole;
    private final List<CustomPacketPayload> pendingBearingSettings = new ArrayList<>();
    private final List<AbstractWidget> contentWidgets = new ArrayList<>();
    private double scrollOffset;
    private PageScrollSlider scrollSlider;

    private record PanelBounds(int left, int top, int right, int bottom) {
        /**
         * Left and top edges are inclusive, right and bottom exclusive.
         */
        private boolean contains(double x, double y) {
            return x >= left && x < right && y >= top && y < bottom;
        }
    }

    private record PanelSize(int width, int height) {
    }

    /**
     * Applies a preview update to the queued settings and the device list. Updates with null
     * settings are ignored. Queued per-bearing payloads for the same role and position are dropped
     * first. If a global payload for the role is still queued, a fresh per-bearing payload is
     * appended after it so the bearing keeps these values when the queue is sent in order.
     */
    private void acceptStructurePreview(StructurePreviewStatePayload.Device updated) {
        PreviewBearingSettings s = updated.settings();
        if (s == null) return;
        pendingBearingSettings.removeIf(p -> p instanceof ControllerBearingSettingsPayload old
                && old.role().equals(updated.role()) && old.bearingPos().equals(updated.pos()));
        if (pendingBearingSettings.stream().anyMatch(p -> p instanceof ControllerGlobalBearingSettingsPayload old
                && old.role().equals(updated.role()))) {
            pendingBearingSettings.add(new ControllerBearingSettingsPayload(initial.pos(), initial.controllerSubLevelId(),
                    updated.role(), updated.pos(), s.depression(), s.elevation(), s.speed(), s.reversed(),
                    s.headHidden(), s.offset().x, s.offset().y, s.offset().z, s.limits()));
        }
        // Rebuilds every bound device matching role and target position, keeping its binding
        // fields and replacing only the bearing settings.
        for (int i = 0; i < devices.size(); i++) {
            OpenControllerPayload.BoundDevice d = devices.get(i);
            if (d.slot().equals(updated.role()) && d.targetPos().equals(updated.pos())) {
                devices.set(i, new OpenControllerPayload.BoundDevice(d.slot(), d.index(), d.translationKey(),
                        d.targetPos(), d.subLevel(), d.podMode(), d.podOrder(), d.podReversed(), d.bearingGroup(),
                        s.depression(), s.elevation(), s.speed(), s.reversed(), s.headHidden(),
                        s.offset().x, s.offset().y, s.offset().z, s.limits()));
            }
        }
    }

    /**
     * Left empty so the default screen background is not drawn behind the panel.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    private void renderPanel(GuiGraphics graphics) {
        PanelBounds panel = viewportPanelBounds();
        renderBrassFrame(graphics, panel.left(), panel.top(), panel.right(), panel.bottom());
    }

    public static void renderBrassFrame(GuiGraphics graphics, int left, int top, int right, int bottom) {
        PanelBounds panel = new PanelBounds(left, top, right, bottom);

        // Fills are layered in order: drop shadow, dark rim, brass band, inner plate, content
        // area, header band, then header divider. Each later fill paints over the earlier ones.
        graphics.fill(panel.left() + 4, panel.top() + 5, panel.right() + 5, panel.bottom() + 6, 0x90000000);
        graphics.fill(panel.left(), panel.top(), panel.right(), panel.bottom(), 0xFF342F28);
        graphics.fill(panel.left() + 2, panel.top() + 2, panel.right() - 2, panel.bottom() - 2, 0xFFB8903D);
        graphics.fill(panel.left() + 5, panel.top() + 5, panel.right() - 5, panel.bottom() - 5, 0xFF76664A);
        graphics.fill(panel.left() + 7, panel.top() + 28, panel.right() - 7, panel.bottom() - 7, 0xFFE2D2AC);
        graphics.fill(panel.left() + 7, panel.top() + 7, panel.right() - 7, panel.top() + 27, 0xFF4B4438);
        graphics.fill(panel.left() + 8, panel.top() + 27, panel.right() - 8, panel.top() + 29, 0xFF947436);

        drawBolt(graphics, panel.left() + 4, panel.top() + 4);
        drawBolt(graphics, panel.right() - 6, panel.top() + 4);
        drawBolt(graphics, panel.left() + 4, panel.bottom() - 6);
        drawBolt(graphics, panel.right() - 6, panel.bottom() - 6);
    }

    // Full-height panel, shifted up by the current scroll offset.
    private PanelBounds panelBounds() {
        PanelBounds viewport = viewportPanelBounds();
        int desiredHeight = desiredPanelSize().height();
        int top = viewport.top() - (int) Math.round(scrollOffset);
        return new PanelBounds(viewport.left(), top, viewport.right(), top + desiredHeight);
    }

    private PanelBounds viewportPanelBounds() {
        PanelSize desired = desiredPanelSize();
        return centeredPanel(desired.width(), desired.height());
    }

    /**
     * Sizes that depend on list lengths grow per entry. Four search presets give 112 + 4 * 27 =
     * 220 px. The INPUTS height counts every group header and every action row.
     */
    private PanelSize desiredPanelSize() {
        return switch (page) {
            case HOME -> new PanelSize(278, 214);
            case FIRE_CONTROL -> new PanelSize(278, stabilizerReactionEnabled ? 352 : 286);
            case BEARING_GROUPS, BEARING_GROUP, BEARING_GLOBAL_SELECT, PITCH_SELECT, YAW_SELECT -> new PanelSize(328, 300);
            // Any role other than "PITCH", null included, gets the yaw size. pageTitle uses the
            // same test.
            case BEARING_GLOBAL -> new PanelSize(328, "PITCH".equals(selectedBearingRole) ? 360 : 376);
            case PITCH -> new PanelSize(328, 278);
            case YAW -> new PanelSize(328, 337);
            case VIEW -> new PanelSize(328, 236);
            case AIM_POINT -> new PanelSize(328, 260);
            case SCOPE_PRESETS -> new PanelSize(278, 226);
            case POD_CANNON -> new PanelSize(328, 200);
            case RADAR -> new PanelSize(328, 430);
            case AIRCRAFT -> new PanelSize(328, 232);
            case AIRCRAFT_RADAR -> new PanelSize(328, aircraftRadarFieldsTop() + 232);
            case RADAR_SEARCH_PRESETS -> new PanelSize(328, 112 + aircraftSearchPresets.size() * 27);
            case RADAR_DISTANCE_PRESETS -> new PanelSize(328, 112 + aircraftDistancePresets.size() * 27);
            case INPUTS -> new PanelSize(370, 62 + INPUT_GROUPS.length * 20 + 66
                    + Arrays.stream(INPUT_GROUPS).mapToInt(group -> group.actions().length).sum() * inputRowHeight());
            // Reserves at least one row even when there are no weapon actions.
            case WEAPON_INPUTS -> new PanelSize(370, 90 + Math.max(1, weaponInputActions().length) * inputRowHeight());
            case RADAR_KEYS -> new PanelSize(370, 77 + AircraftRadarKeys.ACTIONS.size() * 25);
            case DEVICES -> new PanelSize(328, 270);
        };
    }

    /**
     * Margins scale with the screen and are clamped to 12..28 px horizontally and 10..24 px
     * vertically. A 480 px wide screen gives a 20 px margin and at most 440 px of panel width. The
     * panel never shrinks below 8 px.
     */
    private PanelBounds centeredPanel(int desiredWidth, int desiredHeight) {
        int horizontalMargin = Math.max(12, Math.min(28, width / 24));
        int verticalMargin = Math.max(10, Math.min(24, height / 28));
        int panelWidth = Math.min(desiredWidth, Math.max(8, width - horizontalMargin * 2));
        int panelHeight = Math.min(desiredHeight, Math.max(8, height - verticalMargin * 2));
        int left = (width - panelWidth) / 2;
        int top = (height - panelHeight) / 2;
        return new PanelBounds(left, top, left + panelWidth, top + panelHeight);
    }

    private int formLeft(PanelBounds panel) {
        return panel.left() + 14;
    }

    private int formWidth(PanelBounds panel) {
        return Math.max(120, Math.min(300, contentRight(panel) - formLeft(panel)));
    }

    private int contentRight(PanelBounds panel) {
        // Leaves 10 px for the scroll slider whenever the page can scroll.
        return panel.right() - 14 - (maximumScrollOffset() > 0.0 ? 10 : 0);
    }

    private int contentTop(PanelBounds viewport) {
        // The aircraft radar page keeps a preview strip above its scrolling content.
        return viewport.top() + (page == Page.AIRCRAFT_RADAR ? 42 + aircraftPreviewHeight() + 6 : 29);
    }

    /**
     * The panel size can change with the page or window, so the kept offset is clamped to the new
     * maximum. When nothing scrolls, the offset resets to 0 and no slider is added.
     */
    private void installScrollSlider() {
        double maximum = maximumScrollOffset();
        if (maximum <= 0.0) {
            scrollOffset = 0.0;
            return;
        }
        scrollOffset = Math.max(0.0, Math.min(maximum, scrollOffset));
        PanelBounds viewport = viewportPanelBounds();
        int top = contentTop(viewport) + 4;
        scrollSlider = new PageScrollSlider(viewport.right() - 14, top, 8,
                Math.max(32, viewport.bottom() - top - 9), scrollOffset / maximum);
        addRenderableWidget(scrollSlider);
    }

    /**
     * The extra 22 px lets the last row scroll clear of the bottom frame. A 352 px page on a 300
     * px tall screen has a 10 px margin, a 280 px viewport, and so a maximum of 352 - 280 + 22 =
     * 94.
     */
    private double maximumScrollOffset() {
        PanelSize desired = desiredPanelSize();
        PanelBounds viewport = viewportPanelBounds();
        int viewportHeight = viewport.bottom() - viewport.top();
        return desired.height() > viewportHeight ? desired.height() - viewportHeight + 22.0 : 0.0;
    }

    /**
     * Widgets are moved by the difference of the rounded offsets, matching the rounding in
     * panelBounds, so repeated fractional scrolls never drift them from the panel.
     */
    private void setScrollOffset(double requested, boolean updateSlider) {
        double maximum = maximumScrollOffset();
        double next = Math.max(0.0, Math.min(maximum, requested));
        int delta = (int) Math.round(scrollOffset) - (int) Math.round(next);
        scrollOffset = next;
        if (delta != 0) {
            for (AbstractWidget widget : contentWidgets) {
                widget.setY(widget.getY() + delta);
            }
            // A focused number box that scrolls outside the visible content area, between
            // contentTop and 7 px above the viewport bottom, loses focus.
            if (getFocused() instanceof AircraftNumberBox box) {
                PanelBounds viewport = viewportPanelBounds();
                if (box.getY() < contentTop(viewport) || box.getY() + box.getHeight() > viewport.bottom() - 7) {
                    setFocused(null);
                }
            }
        }
        if (updateSlider && scrollSlider != null) {
            scrollSlider.setScrollFraction(maximum <= 0.0 ? 0.0 : next / maximum);
        }
    }

    /**
     * Repaints the header band and divider at the same offsets as renderBrassFrame so content
     * scrolled upward is hidden behind the title.
     */
    private void renderHeaderOverlay(GuiGraphics graphics) {
        PanelBounds panel = viewportPanelBounds();
        graphics.fill(panel.left() + 7, panel.top() + 7, panel.right() - 7, panel.top() + 27, 0xFF4B4438);
        graphics.fill(panel.left() + 8, panel.top() + 27, panel.right() - 8, panel.top() + 29, 0xFF947436);
        drawCenteredNoShadow(graphics, pageTitle(), width / 2, panel.top() + 12, 0xFFFFFF);
    }

    private Component pageTitle() {
        return switch (page) {
            case HOME -> title;
            case FIRE_CONTROL -> Component.translatable("screen.create_fire_control.fire_control_settings");
            case BEARING_GROUPS -> Component.translatable("screen.create_fire_control.bearing_groups");
            case BEARING_GROUP -> Component.translatable("screen.create_fire_control.bearing_group_details");
            case BEARING_GLOBAL_SELECT -> Component.translatable("screen.create_fire_control.global_bearing_settings");
            case BEARING_GLOBAL -> Component.translatable("PITCH".equals(selectedBearingRole)
                    ? "screen.create_fire_control.pitch_settings" : "screen.create_fire_control.yaw_settings");
            case PITCH_SELECT -> Component.translatable("screen.create_fire_control.pitch_select");
            case YAW_SELECT -> Component.translatable("screen.create_fire_control.yaw_select");
            case PITCH -> Component.translatable("screen.create_fire_control.pitch_settings");
            case YAW -> Component.translatable("screen.create_fire_control.yaw_settings");
            case VIEW -> Component.translatable("screen.create_fire_control.view_settings");
            case AIM_POINT -> Component.translatable("screen.create_fire_control.aim_point_settings");
            case SCOPE_PRESETS -> Component.translatable("screen.create_fire_control.scope_preset_title");
            case POD_CANNON -> Component.translatable("screen.create_fire_control.pod_cannon_settings");
            case RADAR -> Component.translatable("screen.create_fire_control.radar_settings");
            case AIRCRAFT -> Component.translatable("screen.create_fire_control.aircraft_systems_title");
            case AIRCRAFT_RADAR -> radarText("settings");
            case RADAR_SEARCH_PRESETS -> radarText("search_presets");
            case RADAR_DISTANCE_PRESETS -> radarText("distance_presets");
            case INPUTS -> Component.translatable("screen.create_fire_control.input_bindings");
            case WEAPON_INPUTS -> Component.translatable("screen.create_fire_control.weapon_switch_options");
            case RADAR_KEYS -> radarText("keys");
            case DEVICES -> Component.translatable("screen.create_fire_control.devices");
        };
    }

    /**
     * A 2x2 light square with its bottom-right pixel darkened.
     */
    private static void drawBolt(GuiGraphics graphics, int x, int y) {
        graphics.fill(x, y, x + 2, y + 2, 0xFFDEC36C);
        graphics.fill(x + 1, y + 1, x + 2, y + 2, 0xFF5A4828);
    }

    /**
     * Both desiredPanelSize and pageTitle switch over every constant without a default, so a new
     * page must be added to each.
     */
    private enum Page {
        HOME,
        FIRE_CONTROL,
        BEARING_GROUPS,
        BEARING_GROUP,
        BEARING_GLOBAL_SELECT,
        BEARING_GLOBAL,
        PITCH_SELECT,
        YAW_SELECT,
        PITCH,
        YAW,
        VIEW,
        AIM_POINT,
        SCOPE_PRESETS,
        POD_CANNON,
        RADAR,
        AIRCRAFT,
        AIRCRAFT_RADAR,
        RADAR_SEARCH_PRESETS,
        RADAR_DISTANCE_PRESETS,
        INPUTS,
        WEAPON_INPUTS,
        RADAR_KEYS,
        DEVICES
    }
}
