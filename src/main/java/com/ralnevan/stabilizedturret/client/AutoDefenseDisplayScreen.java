/*
 * Client screen for editing one turret's auto-defense settings. The constructor copies the opening
 * payload into mutable fields. init() builds toggle buttons, numeric boxes and a slider whose
 * callbacks write straight back into those fields, and the Done button sends every field to the
 * server in a single AutoDefenseSettingsPayload. Widgets other than the preview and Done buttons
 * sit in a scrollable band: setScroll moves their Y positions and hides the ones outside the band.
 * render clips that band with a scissor and then redraws the two fixed buttons on top. Below 324
 * pixels of screen height the layout turns compact and moves Done into the title bar.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.network.AutoDefenseSettingsPayload;
import com.ralnevan.stabilizedturret.network.OpenAutoDefenseDisplayPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.DoubleConsumer;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public final class AutoDefenseDisplayScreen extends Screen {
    private static final int MAX_PANEL_WIDTH = 380;
    /**
     * Normal and compact panel heights; panelHeight also caps them at the screen height minus both
     * margins.
     */
    private static final int NORMAL_PANEL_HEIGHT = 308;
    private static final int COMPACT_PANEL_HEIGHT = 276;
    private static final int PANEL_MARGIN = 8;
    private static final int CONTENT_MARGIN = 18;
    private static final int COLUMN_GAP = 8;
    /**
     * Kept for the block position, sub-level id and device list, which the preview button and the
     * Done payload read.
     */
    private final OpenAutoDefenseDisplayPayload initial;
    private boolean automaticAttack;
    private boolean scanStructures;
    private boolean scanLiving;
    private boolean scanMissiles;
    private boolean automaticMissileDefense;
    /**
     * A value of 0 or less means unlimited; the slider maps its far right position to 0.
     */
    private double automaticMissileDefenseRange;
    /**
     * No widget edits this; the Done button sends it back as it arrived in the payload.
     */
    private double missileProximityRange;

    private boolean yawReversed;
    private boolean pitchReversed;
    private double radarRange;
    private double cannonFireRange;
    private int cannonFirePower;

    private int mapUpdateIntervalSeconds;
    /**
     * Cycled 128, 256, 512 by its button.
     */
    private int mapResolution;
    private double yawSpeed;
    private double pitchSpeed;
    private double depressionLimit;
    private double elevationLimit;

    private EditBox rangeBox;
    private EditBox fireRangeBox;
    private EditBox mapUpdateIntervalBox;
    private EditBox yawBox;
    private EditBox pitchBox;
    private EditBox depressionBox;
    private EditBox elevationBox;
    private DefenseRangeSlider defenseRangeSlider;
    private Button structurePreviewButton;
    private Button doneButton;
    /**
     * Widgets that scroll with the content. It is filled at the end of init() and excludes the
     * preview and Done buttons.
     */
    private final List<AbstractWidget> contentWidgets = new ArrayList<>();
    /**
     * Pixels the content is scrolled down. The widgets have already been moved by this amount, and
     * render subtracts it from the label positions itself.
     */
    private int scrollOffset;
    /**
     * Set by a left click on the scroll track and cleared on any mouse release.
     */
    private boolean draggingScroll;

    /**
     * Edits go to these copies, so nothing reaches the server until Done is pressed.
     */
    public AutoDefenseDisplayScreen(OpenAutoDefenseDisplayPayload initial) {
        super(Component.translatable("screen.create_fire_control.auto_defense.title"));
        this.initial = initial;
        this.automaticAttack = initial.automaticAttack();
        this.scanStructures = initial.scanStructures();
        this.scanLiving = initial.scanLiving();
        this.scanMissiles = initial.scanMissiles();
        this.automaticMissileDefense = initial.automaticMissileDefense();
        this.automaticMissileDefenseRange = initial.automaticMissileDefenseRange();
        this.missileProximityRange = initial.missileProximityRange();
        this.radarRange = initial.radarRange();
        this.yawSpeed = initial.yawSpeed();
        this.pitchSpeed = initial.pitchSpeed();
        this.depressionLimit = initial.depressionLimit();
        this.elevationLimit = initial.elevationLimit();
        this.yawReversed = initial.yawReversed();
        this.pitchReversed = initial.pitchReversed();
        this.cannonFireRange = initial.cannonFireRange();
        this.cannonFirePower = initial.cannonFirePower();
        this.mapUpdateIntervalSeconds = initial.mapUpdateIntervalSeconds();
        this.mapResolution = initial.mapResolution();
    }

    @Override
    protected void init() {
        // init() recreates every widget at its unscrolled position, so the scroll list and the
        // offset must start empty and at zero to match.
        contentWidgets.clear();
        scrollOffset = 0;
        int panelWidth = panelWidth();
        int left = (width - panelWidth) / 2;
        int top = panelTop();
        int contentWidth = panelWidth - CONTENT_MARGIN * 2;
        // Example with a 380-wide panel: contentWidth 344, columnWidth 168, fieldWidth min(76,
        // max(58, 84)) = 76, so each field starts 92 pixels into its column.
        int columnWidth = (contentWidth - COLUMN_GAP) / 2;
        int firstColumn = left + CONTENT_MARGIN;
        int secondColumn = firstColumn + columnWidth + COLUMN_GAP;
        // Fields are half a column wide, clamped to 58..76 pixels, and right-aligned in their
        // column so a label fits to their left.
        int fieldWidth = Math.min(76, Math.max(58, columnWidth / 2));
        int firstField = firstColumn + columnWidth - fieldWidth;
        int secondField = secondColumn + columnWidth - fieldWidth;

        structurePreviewButton = null;
        // The preview button exists only when there is a sub-level id or some device has a custom
        // bearing. In compact layout it sits 128 from the right edge, to the left of the Done
        // button that shares the title bar.
        if (initial.subLevelId() != null || initial.devices().stream().anyMatch(OpenAutoDefenseDisplayPayload.Device::customBearing)) {
            structurePreviewButton = addRenderableWidget(brass(StructurePreviewScreen.text("entry"),
                    button -> minecraft.setScreen(new StructurePreviewScreen(this, initial.pos(), initial.subLevelId(),
                            true, devices -> {
                    })), left + panelWidth - (compactLayout() ? 128 : 64), top + 9, 52, 16));
            // Availability is checked again on every frame in render.
            structurePreviewButton.visible = StructurePreviewScreen.available(initial.pos(), initial.subLevelId());
        }

        addRenderableWidget(brass(toggleText(), button -> {
            automaticAttack = !automaticAttack;
            button.setMessage(toggleText());
        }, firstColumn, top + 32, columnWidth, 20));

        addRenderableWidget(brass(defenseToggleText(), button -> {
            automaticMissileDefense = !automaticMissileDefense;
            button.setMessage(defenseToggleText());
        }, secondColumn, top + 32, columnWidth, 20));

        int filterGap = 4;
        // Three filter buttons with 4-pixel gaps; the last takes the remainder so the row fills
        // contentWidth. Example: contentWidth 244 gives 78, 78 and 80.
        int filterWidth = (contentWidth - filterGap * 2) / 3;
        addRenderableWidget(brass(filterText(0), button -> {
            scanStructures = !scanStructures;
            button.setMessage(filterText(0));
        }, firstColumn, top + 76, filterWidth, 18));
        addRenderableWidget(brass(filterText(1), button -> {
            scanLiving = !scanLiving;
            button.setMessage(filterText(1));
        }, firstColumn + filterWidth + filterGap, top + 76, filterWidth, 18));
        addRenderableWidget(brass(filterText(2), button -> {
            scanMissiles = !scanMissiles;
            button.setMessage(filterText(2));
        }, firstColumn + (filterWidth + filterGap) * 2, top + 76,
                contentWidth - filterWidth * 2 - filterGap * 2, 18));

        // The radar range field sits in the second column; its label is drawn in the first column
        // by render.
        rangeBox = numericBox(secondField, top + 102, fieldWidth, radarRange, value -> radarRange = value);
        defenseRangeSlider = addRenderableWidget(new DefenseRangeSlider(firstColumn, top + 126, contentWidth, 20,
                automaticMissileDefenseRange, value -> automaticMissileDefenseRange = value));
        yawBox = numericBox(firstField, top + 150, fieldWidth, yawSpeed, value -> yawSpeed = value);
        pitchBox = numericBox(secondField, top + 150, fieldWidth, pitchSpeed, value -> pitchSpeed = value);
        yawBox.setTooltip(Tooltip.create(Component.translatable("screen.create_fire_control.auto_defense.yaw_speed")));
        pitchBox.setTooltip(Tooltip.create(Component.translatable("screen.create_fire_control.auto_defense.pitch_speed")));
        depressionBox = numericBox(firstField, top + 174, fieldWidth, depressionLimit, value -> depressionLimit = value);
        elevationBox = numericBox(secondField, top + 174, fieldWidth, elevationLimit, value -> elevationLimit = value);
        addRenderableWidget(brass(reverseText(true), button -> {
            yawReversed = !yawReversed;
            button.setMessage(reverseText(true));
        }, firstColumn, top + 198, columnWidth, 20));
        addRenderableWidget(brass(reverseText(false), button -> {
            pitchReversed = !pitchReversed;
            button.setMessage(reverseText(false));
        }, secondColumn, top + 198, columnWidth, 20));
        fireRangeBox = numericBox(firstField, top + 222, fieldWidth, cannonFireRange, value -> cannonFireRange = value);
        fireRangeBox.setTooltip(Tooltip.create(Component.translatable("screen.create_fire_control.auto_defense.fire_range")));
        EditBox powerBox = integerBox(secondField, top + 222, fieldWidth, cannonFirePower, value -> cannonFirePower = value);
        powerBox.setTooltip(Tooltip.create(Component.translatable("screen.create_fire_control.auto_defense.fire_power")));
        mapUpdateIntervalBox = integerBox(firstField, top + 246, fieldWidth, mapUpdateIntervalSeconds,
                value -> mapUpdateIntervalSeconds = value);
        addRenderableWidget(brass(resolutionText(), button -> {
            // Any value other than 128 or 256 wraps to 128.
            mapResolution = mapResolution == 128 ? 256 : mapResolution == 256 ? 512 : 128;
            button.setMessage(resolutionText());
        }, secondColumn, top + 246, columnWidth, 20));

        // In compact layout Done is a small button in the title bar; otherwise it is centred 30
        // pixels above the panel bottom.
        int doneY = compactLayout() ? top + 8 : top + panelHeight() - 30;
        int doneX = compactLayout() ? left + panelWidth - 68 : width / 2 - 60;
        // Sends every current field value, edited or not, then closes the screen.
        doneButton = addRenderableWidget(StabilizerControllerScreen.createBrassButton(Component.translatable("gui.done"), button -> {
            PacketDistributor.sendToServer(new AutoDefenseSettingsPayload(initial.pos(), initial.subLevelId(),
                    automaticAttack, scanStructures, scanLiving, scanMissiles, automaticMissileDefense,
                    automaticMissileDefenseRange, missileProximityRange, radarRange, yawSpeed, pitchSpeed,
                    depressionLimit, elevationLimit, yawReversed, pitchReversed, cannonFireRange,
                    cannonFirePower, mapUpdateIntervalSeconds, mapResolution));
            onClose();
        }, doneX, doneY, compactLayout() ? 60 : 120, compactLayout() ? 18 : 22, true));
        // This has to run after Done exists, because contentBottom reads the Done button's Y in
        // normal layout.
        for (var child : children()) if (child instanceof AbstractWidget widget && widget != structurePreviewButton
                && widget != doneButton) contentWidgets.add(widget);
        // A widget stays visible while any part of it overlaps the band between the title
        // separator (top + 29) and contentBottom.
        for (AbstractWidget widget : contentWidgets) widget.visible =
                widget.getY() + widget.getHeight() > top + 29 && widget.getY() < contentBottom();
    }

    private Button brass(Component message, Button.OnPress action, int x, int y, int width, int height) {
        return StabilizerControllerScreen.createBrassButton(message, action, x, y, width, height, false);
    }

    private int panelWidth() {
        // Screen width minus both margins, clamped to 280..380. A 300-wide screen gets 284; a
        // 200-wide screen still gets 280, which is wider than the screen.
        return Math.max(280, Math.min(MAX_PANEL_WIDTH, width - PANEL_MARGIN * 2));
    }

    private int panelHeight() {
        // The panel is capped at the screen height minus 16, with a floor of 80. At height 200 the
        // compact panel shrinks from 276 to 184.
        return Math.min(compactLayout() ? COMPACT_PANEL_HEIGHT : NORMAL_PANEL_HEIGHT, Math.max(80, height - PANEL_MARGIN * 2));
    }

    /**
     * 324 is the normal panel height plus both 8-pixel margins; anything shorter cannot hold the
     * full panel.
     */
    private boolean compactLayout() { return height < 324; }

    private int panelTop() {
        int panelHeight = panelHeight();
        // Centres the panel vertically while keeping 8 pixels clear, and the upper bound wins.
        // Example: height 300 and panel 276 give min(16, 12) = 12.
        return Math.max(8, Math.min(height - panelHeight - 8, height / 2 - panelHeight / 2));
    }

    private EditBox numericBox(int x, int y, int width, double initialValue, DoubleConsumer setter) {
        EditBox box = new EditBox(font, x, y, width, 20, Component.empty());
        // Locale.ROOT keeps a dot as the decimal separator, which the filter below requires.
        box.setValue(String.format(Locale.ROOT, "%.1f", initialValue));
        // Accepts digits with at most one dot. A minus sign is rejected, so negative values cannot
        // be typed.
        box.setFilter(value -> value.isEmpty() || value.matches("[0-9]*\\.?[0-9]*"));
        // Partial text such as "" or "." fails to parse and is ignored, so the field keeps the
        // last value that did parse.
        box.setResponder(value -> {
            try {
                setter.accept(Double.parseDouble(value));
            } catch (NumberFormatException ignored) {
            }
        });
        addRenderableWidget(box);
        return box;
    }

    private EditBox integerBox(int x, int y, int width, int initialValue, IntConsumer setter) {
        EditBox box = new EditBox(font, x, y, width, 20, Component.empty());
        box.setValue(Integer.toString(initialValue));
        // Digits only. A number too large for an int throws in parseInt, and the catch below keeps
        // the previous value.
        box.setFilter(value -> value.isEmpty() || value.matches("[0-9]*"));
        box.setResponder(value -> {
            try {
                setter.accept(Integer.parseInt(value));
            } catch (NumberFormatException ignored) {
            }
        });
        addRenderableWidget(box);
        return box;
    }

    private Component toggleText() {
        return Component.translatable("screen.create_fire_control.auto_defense.attack",
                Component.translatable(automaticAttack ? "options.on" : "options.off"));
    }

    private Component defenseToggleText() {
        return Component.translatable("screen.create_fire_control.auto_defense.missile_defense",
                Component.translatable(automaticMissileDefense ? "options.on" : "options.off"));
    }

    private Component filterText(int category) {
        String key = switch (category) {
            case 0 -> "screen.create_fire_control.auto_defense.filter.structures";
            case 1 -> "screen.create_fire_control.auto_defense.filter.living";
            default -> "screen.create_fire_control.auto_defense.filter.missiles";
        };
        boolean enabled = switch (category) {
            case 0 -> scanStructures;
            case 1 -> scanLiving;
            default -> scanMissiles;
        };
        return Component.literal(enabled ? "[√] " : "[ ] ").append(Component.translatable(key));
    }

    private Component resolutionText() {
        // The resolution is passed as both format arguments of the translation.
        return Component.translatable("screen.create_fire_control.auto_defense.map_resolution_value",
                mapResolution, mapResolution);
    }

    private Component reverseText(boolean yaw) {
        boolean reversed = yaw ? yawReversed : pitchReversed;
        return Component.translatable(yaw ? "screen.create_fire_control.auto_defense.yaw_reverse"
                : "screen.create_fire_control.auto_defense.pitch_reverse",
                Component.translatable(reversed ? "options.on" : "options.off"));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Re-evaluated each frame because preview availability can change while the screen is
        // open.
        if (structurePreviewButton != null) structurePreviewButton.visible =
                StructurePreviewScreen.available(initial.pos(), initial.subLevelId());
        // renderBackground is overridden to do nothing, so this translucent fill is the only
        // dimming behind the panel.
        graphics.fill(0, 0, width, height, 0x68000000);
        int panelWidth = panelWidth();
        int left = (width - panelWidth) / 2;
        int top = panelTop();
        int right = left + panelWidth;
        int bottom = top + panelHeight();
        int contentWidth = panelWidth - CONTENT_MARGIN * 2;
        int columnWidth = (contentWidth - COLUMN_GAP) / 2;
        int firstColumn = left + CONTENT_MARGIN;
        int secondColumn = firstColumn + columnWidth + COLUMN_GAP;
        // Layers from the outside in: drop shadow, dark border, brass rim, inner frame, parchment
        // content area from top + 28, title bar, and a brass separator at top + 27..29.
        graphics.fill(left + 4, top + 5, right + 5, bottom + 6, 0x90000000);
        graphics.fill(left, top, right, bottom, 0xFF342F28);
        graphics.fill(left + 2, top + 2, right - 2, bottom - 2, 0xFFB8903D);
        graphics.fill(left + 5, top + 5, right - 5, bottom - 5, 0xFF76664A);
        graphics.fill(left + 7, top + 28, right - 7, bottom - 7, 0xFFE2D2AC);
        graphics.fill(left + 7, top + 7, right - 7, top + 27, 0xFF4B4438);
        graphics.fill(left + 8, top + 27, right - 8, top + 29, 0xFF947436);
        // Draws a two-pixel rivet in each of the four corners.
        for (int x : new int[]{left + 4, right - 6}) for (int y : new int[]{top + 4, bottom - 6}) {
            graphics.fill(x, y, x + 2, y + 2, 0xFFDEC36C);
            graphics.fill(x + 1, y + 1, x + 2, y + 2, 0xFF5A4828);
        }
        // Clips widgets and labels to the scrolling band. super.render draws the preview and Done
        // buttons too, but they lie outside the band, so they are redrawn unclipped below.
        graphics.enableScissor(left + 7, top + 29, right - 7, contentBottom());
        super.render(graphics, mouseX, mouseY, partialTick);
        // Labels are plain text rather than widgets, so they must be shifted by the scroll offset
        // here.
        top -= scrollOffset;
        graphics.drawString(font, Component.translatable("screen.create_fire_control.auto_defense.filter"),
                firstColumn, top + 59, 0xFF3D382F, false);
        graphics.drawString(font, Component.translatable("screen.create_fire_control.auto_defense.range"),
                firstColumn, top + 108, 0xFF3D382F, false);
        // The same field-width formula as in init(), minus a 4-pixel gap, so labels end before the
        // right-aligned fields.
        int labelWidth = columnWidth - Math.min(76, Math.max(58, columnWidth / 2)) - 4;
        fieldLabel(graphics, "yaw_speed", firstColumn, top + 156, labelWidth);
        fieldLabel(graphics, "pitch_speed", secondColumn, top + 156, labelWidth);
        graphics.drawString(font, Component.translatable("screen.create_fire_control.auto_defense.depression"),
                firstColumn, top + 180, 0xFF3D382F, false);
        graphics.drawString(font, Component.translatable("screen.create_fire_control.auto_defense.elevation"),
                secondColumn, top + 180, 0xFF3D382F, false);
        graphics.drawString(font, Component.translatable("screen.create_fire_control.auto_defense.fire_range_short"),
                firstColumn, top + 228, 0xFF3D382F, false);
        fieldLabel(graphics, "fire_power", secondColumn, top + 228, labelWidth);
        graphics.drawString(font, Component.translatable("screen.create_fire_control.auto_defense.map_update_interval_short"),
                firstColumn, top + 252, 0xFF3D382F, false);
        graphics.disableScissor();
        // Back to the unscrolled top, because the title and scroll bar do not move.
        top = panelTop();
        // In compact layout the title is centred between left + 10 and 6 pixels before the
        // leftmost title-bar button.
        int titleRight = compactLayout()
                ? (structurePreviewButton != null ? structurePreviewButton.getX() - 6 : doneButton.getX() - 6)
                : right - 7;
        int titleCenter = compactLayout() ? (left + 10 + titleRight) / 2 : width / 2;
        graphics.drawString(font, title, titleCenter - font.width(title) / 2, top + 12, 0xFFFFFFFF, false);
        if (structurePreviewButton != null) structurePreviewButton.render(graphics, mouseX, mouseY, partialTick);
        doneButton.render(graphics, mouseX, mouseY, partialTick);
        if (maxScroll() > 0) {
            int trackTop = top + 32;
            int trackBottom = contentBottom() - 3;
            int trackX = right - 11;
            graphics.fill(trackX, trackTop, trackX + 2, trackBottom, 0xFF76664A);
            // The handle's offset is the scroll fraction times the track length minus the 12-pixel
            // handle. Example: a 150-pixel track, maxScroll 90 and offset 45 put it 69 pixels
            // down.
            int handle = trackTop + (int) ((double) scrollOffset / maxScroll() * Math.max(0, trackBottom - trackTop - 12));
            graphics.fill(trackX - 1, handle, trackX + 3, handle + 12, 0xFFB8903D);
        }
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Compact layout ends at the panel's inner bottom edge; normal layout ends 6 pixels above
     * Done. Normal layout needs doneButton to be set before this is called.
     */
    private int contentBottom() { return compactLayout() ? panelTop() + panelHeight() - 7 : doneButton.getY() - 6; }

    /**
     * 267 is the fixed content height measured from panelTop. Example: screen height 200 gives top
     * 8 and contentBottom 185, so maxScroll is 8 + 267 - 185 = 90; at height 400 it is 0.
     */
    private int maxScroll() {
        int contentHeight = 267;
        return Math.max(0, panelTop() + contentHeight - contentBottom());
    }

    private void fieldLabel(GuiGraphics graphics, String key, int x, int y, int width) {
        Component full = Component.translatable("screen.create_fire_control.auto_defense." + key);
        // Falls back to the "_short" translation when the full label does not fit in the given
        // width.
        Component label = font.width(full) <= width ? full
                : Component.translatable("screen.create_fire_control.auto_defense." + key + "_short");
        graphics.drawString(font, label, x, y, 0xFF3D382F, false);
    }

    private void setScroll(int next) {
        // Clamps to 0..maxScroll, so wheel and drag input can overshoot safely.
        next = Math.clamp(next, 0, maxScroll());
        // Scrolling down makes next larger and delta negative, which moves the widgets up.
        int delta = scrollOffset - next;
        scrollOffset = next;
        for (AbstractWidget widget : contentWidgets) {
            widget.setY(widget.getY() + delta);
            widget.visible = widget.getY() + widget.getHeight() > panelTop() + 29 && widget.getY() < contentBottom();
        }
    }

    private void scrollFromMouse(double y) {
        int top = panelTop() + 32;
        int bottom = contentBottom() - 3;
        // Subtracting 6, half the handle, makes the handle centre follow the cursor. The track
        // minus the handle maps to 0..maxScroll. Example: top 40, bottom 182, maxScroll 90 and y
        // 111 give round(65 / 130 * 90) = 45.
        setScroll((int) Math.round((y - top - 6.0) / Math.max(1, bottom - top - 12) * maxScroll()));
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        int left = (width - panelWidth()) / 2;
        // Wheel input scrolls only over the content band and only when there is overflow;
        // otherwise it goes to the default handling.
        if (x >= left + 7 && x < left + panelWidth() - 7 && y >= panelTop() + 29 && y < contentBottom()
                && maxScroll() > 0) {
            // 24 pixels per wheel step. Wheel up (positive) lowers the offset.
            setScroll(scrollOffset - (int) Math.round(vertical * 24.0));
            return true;
        }
        return super.mouseScrolled(x, y, horizontal, vertical);
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        int right = (width + panelWidth()) / 2;
        // The hit area spans right-14 to right-7, wider than the 2-pixel bar and covering the
        // handle's right-12 to right-8.
        if (button == 0 && maxScroll() > 0 && x >= right - 14 && x < right - 7 && y >= panelTop() + 32
                && y < contentBottom() - 3) {
            draggingScroll = true;
            scrollFromMouse(y);
            return true;
        }
        // A widget half scrolled under the title or footer stays visible, so clicks outside the
        // band go only to the preview and Done buttons and never reach the clipped part.
        if (y < panelTop() + 29 || y >= contentBottom()) {
            if (structurePreviewButton != null && structurePreviewButton.mouseClicked(x, y, button)) return true;
            return doneButton.mouseClicked(x, y, button);
        }
        return super.mouseClicked(x, y, button);
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double deltaX, double deltaY) {
        if (draggingScroll && button == 0) {
            scrollFromMouse(y);
            return true;
        }
        return super.mouseDragged(x, y, button, deltaX, deltaY);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        // Clears the drag on any button release, even one outside the track.
        draggingScroll = false;
        return super.mouseReleased(x, y, button);
    }

    /**
     * Maps 0..1 to a range of 50..10,000 in steps of 10, with the far right meaning unlimited (0).
     */
    private static final class DefenseRangeSlider extends AbstractSliderButton {
        private final DoubleConsumer consumer;

        private DefenseRangeSlider(int x, int y, int width, int height, double range, DoubleConsumer consumer) {
            super(x, y, width, height, Component.empty(), toSlider(range));
            this.consumer = consumer;
            // Builds the label from the starting position.
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            double range = fromSlider(value);
            setMessage(Component.translatable("screen.create_fire_control.auto_defense.defense_range",
                    range <= 0.0 ? Component.translatable("screen.create_fire_control.connected_display.range.unlimited")
                            : formatRange(range)));
        }

        @Override
        protected void applyValue() {
            double range = fromSlider(value);
            // Pushes the snapped range to the screen field through the consumer.
            consumer.accept(range);
            updateMessage();
        }

        @Override
        public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            int x = getX(), y = getY(), right = x + width;
            graphics.fill(x, y, right, y + height, 0xFF514C42);
            graphics.fill(x + 1, y + 1, right - 1, y + height - 1,
                    isHovered() ? 0xFFEAD9AE : 0xFFD8C59B);
            int track = y + height - 5;
            // The handle travels over the width minus a 7-pixel inset on each side.
            int handle = x + 7 + (int) Math.round(value * (width - 14));
            graphics.fill(x + 7, track - 1, right - 7, track + 1, 0xFF5B554A);
            graphics.fill(handle - 3, track - 3, handle + 4, track + 4, 0xFF493F31);
            graphics.fill(handle - 2, track - 2, handle + 3, track + 3, 0xFFC9A34A);
            var font = Minecraft.getInstance().font;
            graphics.drawString(font, getMessage(), x + (width - font.width(getMessage())) / 2,
                    y + 3, 0xFF2F2A23, false);
        }

        private static double toSlider(double range) {
            // 0 or less and 10,000 or more both map to the far right, so a stored 10,000 comes
            // back as unlimited.
            if (range <= 0.0 || range >= 10_000.0) return 1.0;
            return Math.max(0.0, Math.min(1.0, (range - 50.0) / 9_950.0));
        }

        private static double fromSlider(double value) {
            // Example: 0.5 gives round(497.5) = 498, so 50 + 4980 = 5030. The largest finite value
            // is 9990.
            if (value >= 0.999) return 0.0;
            return 50.0 + Math.round(value * 9_950.0 / 10.0) * 10.0;
        }

        private static Component formatRange(double range) {
            // 1,000 or more is shown in kilometres with one decimal place; anything less is shown
            // in whole metres.
            return range >= 1_000.0
                    ? Component.translatable("screen.create_fire_control.connected_display.range.kilometers",
                    String.format(Locale.ROOT, "%.1f", range / 1_000.0))
                    : Component.translatable("screen.create_fire_control.connected_display.range.meters",
                    String.format(Locale.ROOT, "%.0f", range));
        }
    }
}
