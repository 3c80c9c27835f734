/*
 * Shows the sub-level bodies around a host block, either a stabilizer controller or a connected
 * display, as a rotatable orthographic 3D view, lists the devices the server reports, and lets the
 * player edit a device's bearing settings. `init` asks the server for state. `accept` sends each
 * incoming state payload to the open screen whose host position, body and display flag match, and
 * `receive` stores it, confirms any pending save and restarts hull sampling when the bodies or
 * materials change. `tick` re-requests state every 40 ticks and feeds a few queued hull sections
 * per tick to the renderer. `render` draws those sections with device outlines and a north arrow.
 * The `closed` flag keeps payloads, ticks and draws from touching the screen before `init` and
 * after `removed`.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.client.preview.PreviewModelResources;
import com.ralnevan.stabilizedturret.client.preview.StructureHullCache;
import com.ralnevan.stabilizedturret.client.preview.StructurePreviewMaterials;
import com.ralnevan.stabilizedturret.client.preview.StructurePreviewRenderer;
import com.ralnevan.stabilizedturret.content.bearing.PreviewBearingSettings;
import com.ralnevan.stabilizedturret.content.bearing.YawLimits;
import com.ralnevan.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.ralnevan.stabilizedturret.content.display.ConnectedDisplayBlockEntity;
import com.ralnevan.stabilizedturret.network.RequestStructurePreviewPayload;
import com.ralnevan.stabilizedturret.network.StructurePreviewSettingsPayload;
import com.ralnevan.stabilizedturret.network.StructurePreviewStatePayload;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class StructurePreviewScreen extends Screen {
    /**
     * A sidebar label and its y position. `mouseScrolled` replaces these records with shifted
     * copies when the editor scrolls.
     */
    private record Label(Component text, int y) {
    }

    /**
     * An editor box with its inclusive range. `validEditor` re-checks these ranges before saving
     * and each tick, to decide whether the apply button is active.
     */
    private record NumericField(EditBox box, double min, double max) {
    }

    /**
     * The screen that `onClose` restores.
     */
    private final Screen parent;
    private final BlockPos hostPos;
    private final UUID hostBody;
    /**
     * Part of the host identity, together with `hostPos` and `hostBody`: it is sent in every
     * request and settings payload, and `accept` needs it to match.
     */
    private final boolean display;
    /**
     * Called with the device entry from the server's state once a pending save has been confirmed.
     */
    private final Consumer<StructurePreviewStatePayload.Device> onSaved;
    private final StructurePreviewRenderer renderer = new StructurePreviewRenderer();
    /**
     * Latest server state. It is null until the first payload arrives, and `removed` sets it back
     * to null.
     */
    private StructurePreviewStatePayload state;
    private StructurePreviewMaterials materials;
    /**
     * Transform of each live body relative to the reference body. `updateMatrices` rebuilds it in
     * the order of `state.bodies()`.
     */
    private final Map<UUID, Matrix4f> bodyMatrices = new LinkedHashMap<>();
    /**
     * Sampled hull sections by key. Each sampling restart clears it.
     */
    private final Map<StructureHullCache.SectionKey, StructureHullCache.Section> completed = new LinkedHashMap<>();
    /**
     * Sections waiting to be sampled, with `sampled` as the index of the next one. New sections
     * are appended at the end, so a running pass picks them up without starting over.
     */
    private List<StructureHullCache.SectionKey> queue = List.of();
    private int sampled;
    /**
     * Ticks counted while the screen is open. It paces state requests, the save timeout, the
     * unavailable status and scheduled resampling.
     */
    private int ticks;
    /**
     * Tick at which a full resample is due. It is set 1200 ticks after each `startSampling`, and
     * the resample only happens once the queue is drained.
     */
    private int nextSample = 1200;
    private int listPage;
    /**
     * Compared each tick with `PreviewModelResources.generation()`. On a change the renderer is
     * closed and everything is resampled.
     */
    private int modelGeneration = PreviewModelResources.generation();
    /**
     * True while `center` and `radius` match the current bounds. Clearing it makes the next `fit`
     * call, at the latest on the next render, frame the scene again.
     */
    private boolean fitted;
    /**
     * `key()` of the highlighted device. It picks the highlight colour and whether the north arrow
     * is shown.
     */
    private String selectedKey;
    /**
     * Key of a device whose save awaits confirmation; `pendingSettings` holds the values sent.
     * While it is set, `openEditor` and view clicks do nothing.
     */
    private String pendingKey;
    private PreviewBearingSettings pendingSettings;
    private int pendingSince;
    /**
     * Device whose settings are being edited. A non-null value switches the sidebar to the wider
     * editor layout.
     */
    private StructurePreviewStatePayload.Device editing;
    /**
     * Working copies of the edited settings. Field responders write only values within each
     * field's range, and `save` builds the payload from these copies.
     */
    private double depression, elevation, speed, ox, oy, oz, leftLimit, rightLimit, px, py, pz;
    private boolean reversed, hidden;
    private int centerDirection;
    /**
     * Index of the preset view, cycled 0 to 5 by the view button.
     */
    private int fixedView;
    /**
     * Camera angles in degrees. `zoom` divides the orthographic half-size, and the pan values
     * shift the image in view units after rotation.
     */
    private double yaw = -35, pitch = 25, zoom = 1, panX, panY;
    private Vector3f center = new Vector3f();
    private float radius = 4;
    private double pressX, pressY;
    /**
     * Mouse button that started a view drag, or -1 when none did.
     */
    private int draggingButton = -1;
    /**
     * Set once the pointer moves more than 3 pixels from the press point. It stops a release from
     * counting as a click or opening the transparency popup.
     */
    private boolean dragged;
    /**
     * Pixels the editor rows are scrolled upward. `buildEditor` subtracts it from the first row
     * position, so a rebuild keeps the scroll.
     */
    private int editorScroll;
    private Component status = text("loading");
    private final List<AbstractWidget> sideWidgets = new ArrayList<>();
    private final List<Label> sideLabels = new ArrayList<>();
    private final List<NumericField> numericFields = new ArrayList<>();
    private Button applyButton;
    private boolean sidebarCollapsed;
    private Button drawerToggle;
    private Button outlineToggle;
    private boolean showDeviceBoxes = true;
    /**
     * Starts true, so a payload arriving before `init` is ignored. `init` clears it, and `removed`
     * sets it again.
     */
    private boolean closed = true;
    /**
     * Identity map because widgets are keyed by object. It feeds this screen's own tooltip drawing
     * in `render`.
     */
    private final Map<AbstractWidget, Component> previewTooltips = new IdentityHashMap<>();

    /**
     * A null `body` means the host block sits in the main level rather than inside a sub-level;
     * `available` and `boxMatrix` rely on that.
     */
    public StructurePreviewScreen(Screen parent, BlockPos pos, UUID body, boolean display,
                                  Consumer<StructurePreviewStatePayload.Device> onSaved) {
        super(text("title"));
        this.parent = parent;
        hostPos = pos;
        hostBody = body;
        this.display = display;
        this.onSaved = onSaved;
    }

    /**
     * Every screen string uses the same translation key prefix.
     */
    public static Component text(String key, Object... args) {
        return Component.translatable("screen.create_fire_control.preview." + key, args);
    }

    /**
     * Checked each tick; `tick` closes the screen when it fails. With no body, the host must be
     * outside every sub-level and must still be a controller or display block entity. With a body,
     * that sub-level must exist, must not be removed and must still contain `pos`.
     */
    public static boolean available(BlockPos pos, UUID body) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return false;
        }
        if (body == null) {
            BlockEntity host = level.getBlockEntity(pos);
            return Sable.HELPER.getContaining(level, pos) == null
                    && (host instanceof StabilizerControllerBlockEntity ||
                    host instanceof ConnectedDisplayBlockEntity);
        }
        SubLevel sub = SubLevelContainer.getContainer(level).getSubLevel(body);
        if (sub == null || sub.isRemoved()) {
            return false;
        }
        SubLevel containing = Sable.HELPER.getContaining(sub.getLevel(), pos);
        return containing != null && body.equals(containing.getUniqueId());
    }

    /**
     * Forwards the payload only when the current screen previews the same host, so replies for
     * another host or for a closed preview are dropped.
     */
    public static void accept(StructurePreviewStatePayload payload) {
        if (Minecraft.getInstance().screen instanceof StructurePreviewScreen screen &&
                screen.hostPos.equals(payload.pos()) &&
                Objects.equals(screen.hostBody, payload.body()) &&
                screen.display == payload.display()) {
            screen.receive(payload);
        }
    }

    /**
     * Geometry is rebuilt only when the body list or the derived materials differ. A payload that
     * merely repeats them, as the 40-tick polling mostly does, updates `state` without restarting
     * sampling.
     */
    private void receive(StructurePreviewStatePayload payload) {
        if (closed) {
            return;
        }
        boolean first = state == null;
        StructurePreviewMaterials nextMaterials = StructurePreviewMaterials.from(payload);
        boolean changed = first || !state.bodies().equals(payload.bodies()) ||
                !nextMaterials.equals(materials);
        materials = nextMaterials;
        state = payload;
        if (first) {
            status = text("ready");
        }
        // Resolves a pending save. It is confirmed when the device's settings equal what was sent;
        // for a custom pivot, both sides are first passed through `withOffsets`. A missing device
        // or a changed geometry revision ends it as stale. Any other payload leaves it waiting
        // until the 120-tick timeout in `tick`.
        if (pendingKey != null) {
            StructurePreviewStatePayload.Device match = payload.devices().stream()
                    .filter(device -> key(device).equals(pendingKey))
                    .findFirst().orElse(null);
            PreviewBearingSettings received = match == null ? null : match.settings();
            boolean offsetOnly = pendingSettings.pivotOffset() != null;
            boolean saved = received != null && (offsetOnly
                    ? pendingSettings.withOffsets(pendingSettings.offset(), pendingSettings.pivotOffset())
                            .equals(received.withOffsets(received.offset(), received.pivotOffset()))
                    : pendingSettings.equals(received));
            // A custom pivot whose geometry revision moved on can no longer be confirmed.
            boolean assemblyChanged = offsetOnly && (received == null ||
                    received.geometryRevision() != pendingSettings.geometryRevision());
            if (saved || match == null || assemblyChanged) {
                if (saved) {
                    onSaved.accept(match);
                }
                status = text(saved ? "saved" : "stale");
                pendingKey = null;
                pendingSettings = null;
                editing = null;
                editorScroll = 0;
            }
        }
        // New bodies or materials need fresh matrices and a new sampling pass, which also refits
        // the camera.
        if (changed) {
            updateMatrices(1.0F);
            startSampling();
        }
        // While the editor is open, polling payloads do not rebuild the widgets, so text the
        // player is typing is not overwritten.
        if (first || editing == null) {
            rebuild();
        }
    }

    /**
     * Sent from `init` when no state exists yet, every 40 ticks and by the resample button. The
     * `closed` check stops a late call after `removed`.
     */
    private void request() {
        if (!closed) {
            PacketDistributor.sendToServer(new RequestStructurePreviewPayload(hostPos, hostBody, display));
        }
    }

    @Override
    protected void init() {
        closed = false;
        contextButton = null;
        rebuild();
        if (state == null) {
            request();
        }
    }

    /**
     * The editor is wider than the list. For example, at width 640 the editor gets 640/4 = 160
     * (within 142 to 176) and the list gets 640/5 = 128 (within 116 to 148).
     */
    private int sidebarWidth() {
        if (sidebarCollapsed) {
            return 0;
        }
        return editing != null
                ? Math.min(176, Math.max(142, width / 4))
                : Math.min(148, Math.max(116, width / 5));
    }

    private int sideX() { return width - sidebarWidth() - 12; }

    /**
     * The list sidebar is drawn over the full-width view, and `inView` excludes it from view
     * input. Only the editor shrinks the view to the left of the sidebar. The view is at least 48
     * pixels wide.
     */
    private int viewWidth() { return Math.max(48, sidebarCollapsed ? width - 16 :
            editing == null ? width - 16 : sideX() - 16); }

    /**
     * Leaves room for three footer text lines of `lineHeight + 3` plus a 12-pixel margin. With a
     * line height of 9 and a height of 240 this gives 240 - 36 - 12 = 192.
     */
    private int footerTop() { return height - 3 * (font.lineHeight + 3) - 12; }

    /**
     * The view starts at y 52 and stops 5 pixels above the footer, for example 192 - 57 = 135. It
     * is at least 30 pixels high.
     */
    private int viewHeight() { return Math.max(30, footerTop() - 5 - 52); }

    private int contentTop() {
        return 56;
    }

    private int contentBottom() {
        return footerTop() - 31;
    }

    /**
     * In list mode the frame shrinks to fit the rows. For example, with 3 rows it ends at 56 + 22
     * + 66 + 27 = 171, unless the footer limit is lower.
     */
    private int sidebarBottom() {
        if (editing != null) {
            return footerTop() - 5;
        }
        int rows = state == null ? 0 : Math.min(listCapacity(), state.devices().size());
        // Room for the visible rows plus the paging row.
        return Math.min(footerTop() - 5, contentTop() + 22 + rows * 22 + 27);
    }

    /**
     * Rows of 22 pixels fit between the header and the paging row. For example, with
     * `contentBottom` 161: (161 - 56 - 29) / 22 = 3. At least one row is always allowed.
     */
    private int listCapacity() {
        return Math.max(1, (contentBottom() - contentTop() - 29) / 22);
    }

    private static BrassBuilder brass(Component message, Button.OnPress action) {
        return new BrassBuilder(message, action);
    }

    /**
     * Immutable builder: `bounds` returns a new copy, and `build` passes the last flag as true
     * only for a button whose message equals the apply text.
     */
    private record BrassBuilder(Component message, Button.OnPress action,
                                int x, int y, int width, int height) {
        BrassBuilder(Component message, Button.OnPress action) {
            this(message, action, 0, 0, 0, 0);
        }

        BrassBuilder bounds(int x, int y, int width, int height) {
            return new BrassBuilder(message, action, x, y, width, height);
        }

        Button build() {
            return StabilizerControllerScreen.createBrassButton(
                    message, action, x, y, width, height, message.equals(text("apply")));
        }
    }

    /**
     * Throws away all widgets and recreates them from the screen fields. It runs on layout
     * changes, paging and opening or closing the editor, which is why editor values live in fields
     * rather than in the boxes.
     */
    private void rebuild() {
        clearWidgets();
        sideWidgets.clear();
        sideLabels.clear();
        numericFields.clear();
        previewTooltips.clear();
        applyButton = null;
        addRenderableWidget(brass(text("back"), b -> onClose())
                .bounds(width - 62, 8, 54, 18).build());
        addRenderableWidget(brass(text("reset"), b -> {
            yaw = -35;
            pitch = 25;
            zoom = 1;
            panX = panY = 0;
            fitted = false;
            fit();
        }).bounds(8, 29, 42, 18).build());
        addRenderableWidget(brass(text("resample"), b -> {
            startSampling();
            request();
        }).bounds(54, 29, 58, 18).build());
        // `drawerToggle` now refers to the freshly built button, so focus moves to the replacement
        // instead of a removed widget.
        drawerToggle = addRenderableWidget(brass(Component.literal(sidebarCollapsed ? "<" : ">"), b -> {
            sidebarCollapsed = !sidebarCollapsed;
            contextButton = null;
            rebuild();
            setFocused(drawerToggle);
        }).bounds(sidebarCollapsed ? width - 20 : sideX() - 14, 55, 14, 28).build());
        tooltip(drawerToggle, text(sidebarCollapsed ? "show_devices" : "collapse"));
        int controlsRight = sidebarCollapsed ? width - 8 : sideX() - 4;
        // The preset view button appears only when at least 264 pixels are free for the top
        // control row; otherwise the outline toggle moves into its slot.
        boolean fixedViewVisible = controlsRight >= 264;
        if (fixedViewVisible) {
            addRenderableWidget(brass(text("view"), b -> {
            // Presets 0 to 3 are level views at yaw 0, 180, 90 and -90. Presets 4 and 5 look
            // straight down the vertical axis at pitch 90 and -90, with yaw 0.
            fixedView = (fixedView + 1) % 6;
            yaw = switch (fixedView) {
                case 1 -> 180;
                case 2 -> 90;
                case 3 -> -90;
                default -> 0;
            };
            pitch = fixedView == 4 ? 90 : fixedView == 5 ? -90 : 0;
        }).bounds(116, 29, 58, 18).build());
        }
        int toggleX = fixedViewVisible ? 178 : 116;
        // The toggle gets between 42 and 82 pixels. Under 68 pixels it uses the short label, both
        // when built and when clicked.
        int toggleWidth = Math.min(82, Math.max(42, controlsRight - toggleX));
        outlineToggle = addRenderableWidget(brass(
            toggle(toggleWidth < 68 ? "outlines_short" : "outlines", showDeviceBoxes), b -> {
            showDeviceBoxes = !showDeviceBoxes;
            contextButton = null;
            b.setMessage(toggle(toggleWidth < 68 ? "outlines_short" : "outlines", showDeviceBoxes));
        }).bounds(toggleX, 29, toggleWidth, 18).build());
        tooltip(outlineToggle, text("outlines_hint"));
        // The sidebar content needs state, and nothing is built inside a collapsed drawer.
        if (state == null || sidebarCollapsed) {
            return;
        }
        if (editing != null) {
            buildEditor();
        } else {
            buildDeviceList();
        }
    }

    private void buildDeviceList() {
        int capacity = listCapacity();
        // Pages are the ceiling of devices over capacity. For example, 7 devices with capacity 3
        // give 3 pages, and page 2 shows only index 6. The page is clamped because the scroll
        // wheel can step past either end.
        int pages = Math.max(1, (state.devices().size() + capacity - 1) / capacity);
        listPage = Math.clamp(listPage, 0, pages - 1);
        for (int i = listPage * capacity;
             i < Math.min(state.devices().size(), (listPage + 1) * capacity); i++) {
            StructurePreviewStatePayload.Device d = state.devices().get(i);
            int y = contentTop() + 22 + (i - listPage * capacity) * 22;
            // Numbers run from 1 across the whole list, not per page, matching the number shown in
            // the editor header.
            Component label = roleName(d).copy().append(" " + (i + 1));
            Component shortLabel = Component.literal(font.plainSubstrByWidth(label.getString(), sidebarWidth() - 24));
            // Every row selects its device, but only editable devices open the editor.
            Button b = brass(shortLabel, ignored -> {
                selectedKey = key(d);
                if (d.editable()) {
                    openEditor(d);
                }
            }).bounds(sideX() + 9, y, sidebarWidth() - 18, 19).build();
            tooltip(b, Component.translatable(d.name()).copy()
                    .append("\n" + d.pos().toShortString())
                    .append("\n")
                    .append(text(d.editable() ? "right_click" : "device_only")));
            sideWidgets.add(addRenderableWidget(b));
        }
        if (pages > 1) {
            int finalPages = pages;
            addRenderableWidget(brass(Component.literal("<"), ignored -> {
                        // Paging wraps around: stepping back from page 0 goes to the last page.
                        listPage = (listPage + finalPages - 1) % finalPages;
                        rebuild();
                    }).bounds(sideX() + 9, sidebarBottom() - 25, 24, 18).build());
            addRenderableWidget(brass(Component.literal(">"), ignored -> {
                        listPage = (listPage + 1) % finalPages;
                        rebuild();
                    }).bounds(width - 45, sidebarBottom() - 25, 24, 18).build());
        }
    }

    private static Component roleName(StructurePreviewStatePayload.Device d) {
        return Component.translatable("screen.create_fire_control.device_type." +
                d.role().toLowerCase(Locale.ROOT));
    }

    private void openEditor(StructurePreviewStatePayload.Device device) {
        // Refused while a save is pending, and for devices without editable settings.
        if (pendingKey != null || !device.editable() || device.settings() == null) {
            return;
        }
        editing = device;
        selectedKey = key(device);
        editorScroll = 0;
        sidebarCollapsed = false;
        PreviewBearingSettings s = device.settings();
        depression = s.depression();
        elevation = s.elevation();
        speed = s.speed();
        ox = s.offset().x;
        oy = s.offset().y;
        oz = s.offset().z;
        // Pivot values are loaded only for a custom pivot. Otherwise the pivot fields are neither
        // shown nor sent, because `save` sends a null pivot.
        if (s.pivotOffset() != null) {
            px = s.pivotOffset().x;
            py = s.pivotOffset().y;
            pz = s.pivotOffset().z;
        }
        reversed = s.reversed();
        hidden = s.headHidden();
        leftLimit = s.limits().left();
        rightLimit = s.limits().right();
        centerDirection = s.limits().centerDirection();
        rebuild();
    }

    /**
     * Rows are 27 pixels apart, start below the header and are shifted up by `editorScroll`.
     * Offsets allow ±32 with a custom pivot and ±20 without. Yaw devices get left and right limits
     * and a centre direction, other roles get depression and elevation, and the hide-head toggle
     * exists only without a custom pivot.
     */
    private void buildEditor() {
        int y = contentTop() + 22 - editorScroll;
        boolean customPivot = editing.settings().pivotOffset() != null;
        double maximum = customPivot ? 32.0 : 20.0;
        field("offset_x", y, ox, -maximum, maximum, v -> ox = v);
        y += 27;
        field("offset_y", y, oy, -maximum, maximum, v -> oy = v);
        y += 27;
        field("offset_z", y, oz, -maximum, maximum, v -> oz = v);
        y += 27;
        if (customPivot) {
            field("pivot_x", y, px, -maximum, maximum, v -> px = v);
            y += 27;
            field("pivot_y", y, py, -maximum, maximum, v -> py = v);
            y += 27;
            field("pivot_z", y, pz, -maximum, maximum, v -> pz = v);
            y += 27;
        }
        field("speed", y, speed, 0, 720, v -> speed = v);
        y += 27;
        if (editing.role().equals("YAW")) {
            field("left", y, leftLimit, 0, 180, v -> leftLimit = v);
            y += 27;
            field("right", y, rightLimit, 0, 180, v -> rightLimit = v);
            y += 27;
            Button b = brass(centerText(), button -> {
                // Cycles 0 to 3, which `centerText` maps to east, south, west and north.
                centerDirection = (centerDirection + 1) % 4;
                button.setMessage(centerText());
            }).bounds(sideX() + 5, y, sidebarWidth() - 10, 20).build();
            sideWidgets.add(addRenderableWidget(b));
            y += 27;
        } else {
            field("depression", y, depression, 0, 90, v -> depression = v);
            y += 27;
            field("elevation", y, elevation, 0, 89, v -> elevation = v);
            y += 27;
        }
        sideWidgets.add(addRenderableWidget(brass(toggle("reverse", reversed), b -> {
            reversed = !reversed;
            b.setMessage(toggle("reverse", reversed));
        }).bounds(sideX() + 5, y, sidebarWidth() - 10, 20).build()));
        y += 27;
        if (!customPivot) {
            sideWidgets.add(addRenderableWidget(brass(toggle("hide_head", hidden), b -> {
                        hidden = !hidden;
                        b.setMessage(toggle("hide_head", hidden));
                    }).bounds(sideX() + 5, y, sidebarWidth() - 10, 20).build()));
        }
        // Apply and cancel share the footer row in equal halves.
        applyButton = addRenderableWidget(brass(text("apply"), b -> save())
                .bounds(sideX() + 9, footerTop() - 28,
                        (sidebarWidth() - 23) / 2, 18).build());
        // Cancelling leaves the working copies unsent; the next `openEditor` reloads them from the
        // device.
        addRenderableWidget(brass(Component.translatable("gui.cancel"), b -> {
            editing = null;
            editorScroll = 0;
            rebuild();
        }).bounds(sideX() + 14 + (sidebarWidth() - 23) / 2, footerTop() - 28,
                (sidebarWidth() - 23) / 2, 18).build());
        updateEditorVisibility();
    }

    private Component toggle(String key, boolean value) {
        return text(key).copy().append(": ").append(Component.translatable(
                value ? "options.on" : "options.off"));
    }

    private Component centerText() {
        return text("center").copy().append(": ").append(Component.translatable(
                "screen.create_fire_control.yaw_center_" +
                new String[]{"east", "south", "west", "north"}[centerDirection]));
    }

    private void field(String key, int y, double value, double min, double max,
                       DoubleConsumer setter) {
        // Boxes are right-aligned 23 pixels from the screen edge and at most 66 pixels wide.
        int boxWidth = Math.min(66, sidebarWidth() / 2 - 4);
        EditBox box = new EditBox(font, width - 23 - boxWidth, y, boxWidth, 19, text(key));
        box.setMaxLength(14);
        // Shows three decimals without trailing zeros but keeps one digit after the point: 1.5
        // becomes "1.500", then "1.5"; 2 becomes "2.000", then "2.", then "2.0".
        box.setValue(String.format(Locale.ROOT, "%.3f", value)
                .replaceAll("0+$", "").replaceAll("\\.$", ".0"));
        // The filter accepts partial input such as "", "-" or ".". The responder then marks it
        // red, because it does not parse.
        box.setFilter(s -> s.matches("-?[0-9]*(\\.[0-9]*)?"));
        // Out-of-range or unparsable text turns red and is not passed on, so the field keeps its
        // last valid value while `validEditor` blocks saving.
        box.setResponder(s -> {
            try {
                double v = Double.parseDouble(s);
                boolean valid = Double.isFinite(v) && v >= min && v <= max;
                box.setTextColor(valid ? 0xFFFFFF : 0xFF7777);
                if (valid) {
                    setter.accept(v);
                }
            } catch (NumberFormatException ignored) {
                box.setTextColor(0xFF7777);
            }
        });
        tooltip(box, text("range", min, max));
        sideWidgets.add(addRenderableWidget(box));
        numericFields.add(new NumericField(box, min, max));
        // The label sits 6 pixels below the box top, level with its text.
        sideLabels.add(new Label(text(key), y + 6));
    }

    /**
     * Widgets reaching outside the scroll region are hidden rather than clipped, since widgets are
     * drawn without a scissor.
     */
    private void updateEditorVisibility() {
        for (AbstractWidget w : sideWidgets) {
            w.visible = w.getY() >= contentTop() + 20 &&
                    w.getY() + w.getHeight() <= contentBottom();
        }
    }

    /**
     * Parses the box text again instead of trusting the working copies, which still hold the last
     * valid value while the box shows red text.
     */
    private boolean validEditor() {
        for (NumericField field : numericFields) {
            try {
                double v = Double.parseDouble(field.box().getValue());
                if (!Double.isFinite(v) || v < field.min() || v > field.max()) {
                    return false;
                }
            } catch (NumberFormatException ignored) {
                return false;
            }
        }
        return true;
    }

    /**
     * Does nothing without an editor, while another save is pending, or while any field is
     * invalid.
     */
    private void save() {
        if (editing == null || pendingKey != null || !validEditor()) {
            return;
        }
        pendingKey = key(editing);
        pendingSince = ticks;
        status = text("saving");
        // The geometry revision the editor was opened with is sent along.
        pendingSettings = new PreviewBearingSettings(depression, elevation, speed, reversed, hidden,
                        new Vec3(ox, oy, oz), new YawLimits(leftLimit, rightLimit, centerDirection),
                        editing.settings().pivotOffset() == null ? null : new Vec3(px, py, pz),
                        editing.settings().geometryRevision())
                .clamped();
        PacketDistributor.sendToServer(new StructurePreviewSettingsPayload(
                hostPos, hostBody, display, editing.role(), editing.pos(), editing.body(), pendingSettings));
    }

    /**
     * Identifies a device across payloads by role, body (which may print as null) and packed
     * position.
     */
    private static String key(StructurePreviewStatePayload.Device d) {
        return d.role() + ":" + d.body() + ":" + d.pos().asLong();
    }

    /**
     * Every body matrix is relative to this sub-level. It is the host body when there is one;
     * otherwise it is the first live body in the state's list.
     */
    private SubLevel reference() {
        if (minecraft == null || minecraft.level == null) {
            return null;
        }
        ClientSubLevelContainer container = SubLevelContainer.getContainer(minecraft.level);
        if (hostBody != null) {
            return container.getSubLevel(hostBody);
        }
        if (state == null) {
            return null;
        }
        for (UUID id : state.bodies()) {
            SubLevel body = container.getSubLevel(id);
            if (body != null && !body.isRemoved()) {
                return body;
            }
        }
        return null;
    }

    /**
     * Called with the frame's partial tick in `render`, and with 1.0 before picking and fitting.
     * Removed or missing bodies get no matrix, so they are neither drawn nor fitted.
     */
    private void updateMatrices(float partialTick) {
        bodyMatrices.clear();
        SubLevel reference = reference();
        if (reference == null || state == null) {
            return;
        }
        ClientSubLevelContainer container = SubLevelContainer.getContainer(minecraft.level);
        for (UUID id : state.bodies()) {
            SubLevel sub = container.getSubLevel(id);
            if (sub != null && !sub.isRemoved()) {
                bodyMatrices.put(id, StructurePreviewRenderer.bodyMatrix(sub, reference, partialTick));
            }
        }
    }

    /**
     * Restarts hull sampling from scratch. The renderer keeps only sections that are in the new
     * queue, the next timed resample is scheduled, and the camera is refitted.
     */
    private void startSampling() {
        if (closed) {
            return;
        }
        if (minecraft == null || minecraft.level == null || state == null) {
            return;
        }
        queue = new ArrayList<>();
        completed.clear();
        sampled = 0;
        includeLoadedSections();
        renderer.retainSections(queue);
        nextSample = ticks + 1200;
        fitted = false;
        fit();
    }

    /**
     * A hash set removes duplicates while new sections are appended in order. Sections already in
     * the queue keep their index, so `sampled` stays valid.
     */
    private void includeLoadedSections() {
        Set<StructureHullCache.SectionKey> included = new HashSet<>(queue);
        ClientSubLevelContainer container = SubLevelContainer.getContainer(minecraft.level);
        for (UUID id : state.bodies()) {
            SubLevel body = container.getSubLevel(id);
            if (body == null || body.isRemoved()) {
                continue;
            }
            for (StructureHullCache.SectionKey section : StructureHullCache.sections(body)) {
                if (included.add(section)) {
                    queue.add(section);
                }
            }
        }
    }

    /**
     * Steps in order: close if the host is gone, poll the server, time out a pending save, wait
     * for the first state, pick up newly loaded sections, react to model reloads, run a due
     * resample, sample within a budget, sync entities, and refresh the apply button.
     */
    @Override
    public void tick() {
        if (closed) {
            return;
        }
        ticks++;
        if (!available(hostPos, hostBody)) {
            onClose();
            return;
        }
        if (ticks % 40 == 0) {
            request();
        }
        // With no answer after 120 ticks, the pending save is dropped and reported as unavailable,
        // which lets the editor open again.
        if (pendingKey != null && ticks - pendingSince > 120) {
            pendingKey = null;
            pendingSettings = null;
            status = text("unavailable");
        }
        if (state == null) {
            // Without state, the status turns unavailable after 120 ticks, and nothing below runs.
            if (ticks > 120) {
                status = text("unavailable");
            }
            return;
        }
        if (ticks % 20 == 0) {
            // Queue sections that became loaded after the initial scan.
            includeLoadedSections();
        }
        if (modelGeneration != PreviewModelResources.generation()) {
            modelGeneration = PreviewModelResources.generation();
            renderer.close();
            startSampling();
        }
        // The timed resample waits until the current pass has finished, so an unfinished pass is
        // not thrown away.
        if (ticks >= nextSample && sampled >= queue.size()) {
            startSampling();
        }
        // Each tick samples at most 8 sections and stops early once 4 ms have passed. The deadline
        // is checked after each section, so at least one is sampled per tick while the queue is
        // not empty.
        long deadline = System.nanoTime() + 4_000_000L;
        for (int count = 0; sampled < queue.size() && count < 8; count++) {
            StructureHullCache.SectionKey key = queue.get(sampled++);
            SubLevel body = SubLevelContainer.getContainer(minecraft.level).getSubLevel(key.body());
            if (body != null && !body.isRemoved()) {
                StructureHullCache.Section section = StructureHullCache.sample(
                        minecraft.level, body, key, materials);
                completed.put(key, section);
                // Each section is handed to the renderer as soon as it is sampled.
                renderer.publishSection(section);
            }
            // Finishing the queue clears `fitted` so the next `fit` includes the bounds the
            // renderer now holds.
            if (sampled == queue.size()) {
                fitted = false;
            }
            if (System.nanoTime() >= deadline) {
                break;
            }
        }
        // A change in the renderer's entity count also refits the view.
        int entityCount = renderer.entityCount();
        renderer.updateEntities(new HashSet<>(state.bodies()), new HashSet<>(state.opaqueBodies()));
        if (entityCount != renderer.entityCount()) {
            fitted = false;
        }
        if (sampled >= queue.size()) {
            // `renderer.tick()` is called only when no sections are waiting.
            renderer.tick();
        }
        if (applyButton != null) {
            applyButton.active = pendingKey == null && validEditor();
        }
    }

    /**
     * Frames the scene from the eight corners of each body's plot box, measured from its centre
     * block and mapped through its matrix. Using max + 1 covers the far faces of the blocks: a box
     * from 0 to 2 around origin 1 spans -1 to 2. The radius is 0.55 times the diagonal, but at
     * least 2.
     */
    private void fit() {
        if (fitted || state == null || reference() == null) {
            return;
        }
        updateMatrices(1.0F);
        Vector3f min = new Vector3f(Float.POSITIVE_INFINITY);
        Vector3f max = new Vector3f(Float.NEGATIVE_INFINITY);
        ClientSubLevelContainer container = SubLevelContainer.getContainer(minecraft.level);
        for (Map.Entry<UUID, Matrix4f> entry : bodyMatrices.entrySet()) {
            SubLevel body = container.getSubLevel(entry.getKey());
            // Entries come from the `updateMatrices` call just above, which adds only bodies
            // present in the container.
            BoundingBox3ic b = body.getPlot().getBoundingBox();
            BlockPos origin = body.getPlot().getCenterBlock();
            // Skips empty plots, whose min lies above their max, so they do not stretch the
            // bounds.
            if (b.minX() > b.maxX() || b.minY() > b.maxY() || b.minZ() > b.maxZ()) {
                continue;
            }
            for (int i = 0; i < 8; i++) {
                Vector3f p = new Vector3f(((i & 1) == 0 ? b.minX() : b.maxX() + 1) - origin.getX(),
                        ((i & 2) == 0 ? b.minY() : b.maxY() + 1) - origin.getY(),
                        ((i & 4) == 0 ? b.minZ() : b.maxZ() + 1) - origin.getZ());
                entry.getValue().transformPosition(p);
                min.min(p);
                max.max(p);
            }
        }
        // Let the renderer grow the bounds with what it already holds.
        renderer.expandBounds(min, max, bodyMatrices);
        // With no finite bounds, `fitted` stays false and the next render tries again.
        if (Float.isFinite(min.x)) {
            center = min.add(max, new Vector3f()).mul(0.5F);
            radius = Math.max(2.0F, min.distance(max) * 0.55F);
            fitted = true;
        }
    }

    /**
     * Applied right to left: move the centre to the origin, turn by yaw, tilt by pitch, then pan
     * in the screen plane, so panning does not depend on the view angle.
     */
    private Matrix4f camera() {
        return new Matrix4f().translate((float) panX, (float) panY, 0).rotateX((float) Math.toRadians(pitch))
                .rotateY((float) Math.toRadians(yaw)).translate(-center.x, -center.y, -center.z);
    }

    /**
     * The half-height is `radius / zoom` and the width follows the view's aspect ratio. For
     * example, radius 4 at zoom 2 in a 300 by 150 view spans ±4 by ±2. The depth range of ±16 ×
     * radius does not change with zoom.
     */
    private Matrix4f projection() {
        float r = (float) (radius / zoom);
        float aspect = (float) viewWidth() / viewHeight();
        return new Matrix4f().setOrtho(-r * aspect, r * aspect, -r, r, -radius * 16, radius * 16);
    }

    /**
     * Devices with no body are in the main level: they use the reference transform with a zero
     * origin. Moving back 0.035 and scaling by 1.07 makes the unit box span -0.035 to 1.035,
     * slightly enclosing the block.
     */
    private Matrix4f boxMatrix(StructurePreviewStatePayload.Device device) {
        Matrix4f body = bodyMatrices.get(device.body());
        BlockPos origin;
        if (device.body() == null) {
            SubLevel ref = reference();
            if (ref == null) {
                return null;
            }
            body = StructurePreviewRenderer.bodyMatrix(null, ref, 1.0F);
            origin = BlockPos.ZERO;
        } else {
            SubLevel sub = SubLevelContainer.getContainer(minecraft.level).getSubLevel(device.body());
            if (body == null || sub == null) {
                return null;
            }
            origin = sub.getPlot().getCenterBlock();
        }
        return new Matrix4f(body).translate(device.pos().getX() - origin.getX() - 0.035F,
                device.pos().getY() - origin.getY() - 0.035F,
                device.pos().getZ() - origin.getZ() - 0.035F).scale(1.07F);
    }

    /**
     * Mouse coordinates are turned into clip-space coordinates of the view: a point in the view's
     * centre maps to (0, 0) and the top edge to y = 1. The device with the smallest `pickDepth`
     * wins, and a device is chosen only if its depth is below positive infinity.
     */
    private StructurePreviewStatePayload.Device pick(double mx, double my) {
        if (state == null || !inView(mx, my)) {
            return null;
        }
        updateMatrices(1.0F);
        Matrix4f clip = projection().mul(camera());
        double x = ((mx - 8) / viewWidth()) * 2.0 - 1.0;
        double y = 1.0 - ((my - 52) / viewHeight()) * 2.0;
        double depth = Double.POSITIVE_INFINITY;
        StructurePreviewStatePayload.Device selected = null;
        for (StructurePreviewStatePayload.Device d : state.devices()) {
            Matrix4f model = boxMatrix(d);
            if (model == null) {
                continue;
            }
            double candidate = StructurePreviewRenderer.pickDepth(new Matrix4f(clip).mul(model), x, y);
            if (candidate < depth) {
                depth = candidate;
                selected = d;
            }
        }
        return selected;
    }

    private boolean inSidePanel(double x, double y) {
        // The side panel stops 6 pixels from the right edge and starts at y 29, level with the top
        // buttons.
        return !sidebarCollapsed && x >= sideX() && x < width - 6 && y >= 29 && y < sidebarBottom();
    }

    private boolean inView(double x, double y) {
        // The list sidebar overlays the view, so its area is excluded here.
        return x >= 8 && x < 8 + viewWidth() && y >= 52 && y < 52 + viewHeight() && !inSidePanel(x, y);
    }

    /**
     * The transparency popup is not a registered widget: `render` and `mouseClicked` drive it
     * directly, so `rebuild` leaves it alone. Scrolling, Escape, a click elsewhere and layout
     * changes discard it.
     */
    private Button contextButton;

    /**
     * The width fits either state of the label, capped by the view width. The position is the
     * press point, clamped so the popup stays inside the view.
     */
    private void openTransparency(double x, double y, StructurePreviewRenderer.Target target) {
        contextTarget = target;
        int labelWidth = Math.max(font.width(toggle("transparency_short", true)),
                font.width(toggle("transparency_short", false)));
        int popupWidth = Math.min(viewWidth() - 8, Math.max(48, labelWidth + 12));
        contextButton = StabilizerControllerScreen.createBrassButton(
                transparencyText(),
                b -> {
                    renderer.toggleTransparency(contextTarget);
                    b.setMessage(transparencyText());
                },
                Math.clamp((int) x, 12, Math.max(12, 8 + viewWidth() - popupWidth - 4)),
                Math.clamp((int) y, 56, Math.max(56, 52 + viewHeight() - 20)),
                popupWidth, 16, false);
    }

    private void tooltip(AbstractWidget widget, Component text) {
        previewTooltips.put(widget, text);
    }
    /**
     * `rightClickTarget` is what a right press in empty space hit. It becomes `contextTarget`,
     * which the popup toggles, only if the release happens without dragging.
     */
    private StructurePreviewRenderer.Target contextTarget;
    private StructurePreviewRenderer.Target rightClickTarget;

    private Component transparencyText() {
        return toggle("transparency_short", renderer.transparent(contextTarget));
    }

    /**
     * Screen anchor in pixels, the 2D direction of north in screen axes with y pointing down, and
     * the view-space z of north.
     */
    private record NorthArrow(float x, float y, float dx, float dy, float depth) {
    }

    /**
     * Shown only when the selected device is a yaw device. North is -Z in the device box's model
     * space, and `transformDirection` ignores translation, so only rotation affects the direction.
     */
    private NorthArrow northArrow() {
        if (closed || state == null || selectedKey == null) {
            return null;
        }
        for (StructurePreviewStatePayload.Device device : state.devices()) {
            if (!device.role().equals("YAW") || !key(device).equals(selectedKey)) {
                continue;
            }
            Matrix4f model = boxMatrix(device);
            if (model == null) {
                return null;
            }
            Matrix4f view = camera().mul(model);
            // Anchor the arrow at the centre of the device's box.
            Vector3f anchor = projection().mul(view)
                    .transformProject(new Vector3f(0.5F, 0.5F, 0.5F));
            Vector3f north = view.transformDirection(new Vector3f(0, 0, -1)).normalize();
            // Maps normalised device coordinates into the view rectangle, flipping y because
            // screen y grows downward.
            return new NorthArrow(8 + (anchor.x + 1) * viewWidth() / 2,
                    52 + (1 - anchor.y) * viewHeight() / 2, north.x, -north.y, north.z);
        }
        return null;
    }

    private static void northStroke(GuiGraphics g, float x1, float y1, float x2, float y2,
                                    int halfWidth, int color) {
        // Draw the segment as one rectangle rotated into place.
        g.pose().pushPose();
        g.pose().translate(x1, y1, 0);
        g.pose().mulPose(new Quaternionf().rotationZ((float) Math.atan2(y2 - y1, x2 - x1)));
        int length = (int) Math.ceil(Math.hypot(x2 - x1, y2 - y1));
        g.fill(-halfWidth, -halfWidth, length + halfWidth, halfWidth + 1, color);
        g.pose().popPose();
    }

    /**
     * Draws in pixels around the anchor, clipped to the view. A shaft from 4 to 22 pixels has two
     * head strokes, drawn in three passes from wide to narrow. The label goes 36 pixels along the
     * arrow and is clamped inside the view.
     */
    private void renderNorthArrow(GuiGraphics g) {
        NorthArrow arrow = northArrow();
        if (arrow == null) {
            return;
        }
        float length = (float) Math.hypot(arrow.dx, arrow.dy);
        int left = 8, top = 52, right = 8 + viewWidth(), bottom = 52 + viewHeight();
        g.enableScissor(left, top, right, bottom);
        g.pose().pushPose();
        g.pose().translate(arrow.x, arrow.y, 0);
        float labelX;
        float labelY;
        try {
            // Below 0.08, north points almost along the viewing axis, so a flat direction would be
            // meaningless.
            if (length > 0.08F) {
                float dx = arrow.dx / length;
                float dy = arrow.dy / length;
                // Outline, light and red passes, each narrower than the last.
                g.pose().mulPose(new Quaternionf().rotationZ((float) Math.atan2(dy, dx)));
                for (int pass = 0; pass < 3; pass++) {
                    int color = pass == 0 ? 0xFF10151B : pass == 1 ? 0xFFFFF3D4 : 0xFFFF5549;
                    int halfWidth = 2 - pass;
                    northStroke(g, 4, 0, 22, 0, halfWidth, color);
                    northStroke(g, 16, -4, 22, 0, halfWidth, color);
                    northStroke(g, 16, 4, 22, 0, halfWidth, color);
                }
                g.fill(-2, -2, 3, 3, 0xFFFFF3D4);
                g.fill(-1, -1, 2, 2, 0xFFFF5549);
                labelX = arrow.x + dx * 36;
                labelY = arrow.y + dy * 36;
            } else {
                // North points almost straight into or out of the screen: draw a marker instead.
                g.fill(-6, -6, 7, 7, 0xFF10151B);
                g.fill(-5, -5, 6, 6, 0xFFFFF3D4);
                g.fill(-4, -4, 5, 5, 0xFFB82D29);
                // The sign of north's view-space z chooses a dot or a cross, which tells apart the
                // two directions along the viewing axis.
                if (arrow.depth > 0) {
                    g.fill(-1, -1, 2, 2, 0xFFFFF3D4);
                } else {
                    northStroke(g, -2, -2, 2, 2, 0, 0xFFFFF3D4);
                    northStroke(g, -2, 2, 2, -2, 0, 0xFFFFF3D4);
                }
                labelX = arrow.x + 22;
                labelY = arrow.y;
            }
        } finally {
            // Popped in `finally` so the pose stack stays balanced even if a draw call throws.
            g.pose().popPose();
        }
        Component label = text("north");
        int labelWidth = font.width(label);
        int textX = Math.clamp(Math.round(labelX - labelWidth / 2F), left + 4,
                Math.max(left + 4, right - labelWidth - 4));
        int textY = Math.clamp(Math.round(labelY - font.lineHeight / 2F), top + 4,
                Math.max(top + 4, bottom - font.lineHeight - 4));
        g.fill(textX - 3, textY - 2, textX + labelWidth + 3,
                textY + font.lineHeight + 2, 0xE610151B);
        g.drawString(font, label, textX, textY, 0xFFFFF3D4, false);
        // Queued drawing is flushed while the scissor is still on, so the label is clipped too.
        g.flush();
        g.disableScissor();
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        if (closed) {
            return;
        }
        g.fill(0, 0, width, height, 0xFF252A2F);
        StabilizerControllerScreen.renderBrassFrame(g, 1, 1, width - 1, height - 1);
        g.fill(6, 50, 10 + viewWidth(), 54 + viewHeight(), 0xFF76664A);
        g.fill(8, 52, 8 + viewWidth(), 52 + viewHeight(), 0xFF151B21);
        g.drawString(font, title, 12, 12, 0xFFE6D5AC, false);
        updateMatrices(pt);
        fit();
        if (state != null) {
            List<StructurePreviewRenderer.Box> boxes = new ArrayList<>();
            // The selected device's colour overrides its role colour.
            for (StructurePreviewStatePayload.Device d : showDeviceBoxes ? state.devices() : List.<StructurePreviewStatePayload.Device>of()) {
                Matrix4f matrix = boxMatrix(d);
                if (matrix == null) {
                    continue;
                }
                // The selected device is orange. Otherwise yaw devices are blue, pitch devices
                // green and any other role yellow.
                int color = key(d).equals(selectedKey) ? 0xFFBD52 :
                        d.role().equals("YAW") ? 0x57B5FF :
                        d.role().equals("PITCH") ? 0x64E7A5 : 0xE9D577;
                boxes.add(new StructurePreviewRenderer.Box(matrix, color));
            }
            renderer.draw(g, 8, 52, viewWidth(), viewHeight(), camera(),
                    projection(), bodyMatrices, boxes);
            renderNorthArrow(g);
        }
        if (!sidebarCollapsed) {
            StabilizerControllerScreen.renderBrassFrame(g, sideX(), 29, width - 6, sidebarBottom());
        }
        super.render(g, mx, my, pt);
        if (!sidebarCollapsed) {
            g.drawString(font, text(editing == null ? "devices" : "edit_one"),
                    sideX() + 10, 39, 0xFFF4EBD5, false);
        }
        if (editing != null && !sidebarCollapsed) {
            // Labels are clipped to the same scroll region that `updateEditorVisibility` uses for
            // the widgets.
            g.enableScissor(sideX() + 8, contentTop() + 20, width - 14, contentBottom());
            for (Label label : sideLabels) {
                g.drawString(font, label.text, sideX() + 10, label.y, 0xFF3D382F, false);
            }
            g.disableScissor();
            // Finds the editor's device number by key. It falls back to 1 if the device is no
            // longer in the state.
            int number = 1;
            for (int i = 0; i < state.devices().size(); i++) {
                if (key(state.devices().get(i)).equals(key(editing))) {
                    number = i + 1;
                    break;
                }
            }
            g.drawString(font, roleName(editing).copy().append(" " + number), sideX() + 10, 62, 0xFF3D382F, false);
        } else if (state != null && !sidebarCollapsed) {
            g.drawString(font, text("count", state.devices().size()), sideX() + 10, 62, 0xFF3D382F, false);
        }
        // Sampling progress takes priority. After that comes the status, or "saving" while a save
        // is pending.
        Component progress = sampled < queue.size() ? text("sampling", sampled, queue.size()) :
                state == null ? status : pendingKey != null ? text("saving") : status;
        int footer = footerTop() + 5;
        int line = font.lineHeight + 3;
        g.fill(8, footerTop(), width - 8, footerTop() + 1, 0xFF947436);
        g.drawString(font, font.plainSubstrByWidth(text("help").getString(), width - 24), 12, footer, 0xFF4B4438, false);
        g.drawString(font, font.plainSubstrByWidth(text("legend").getString(), width - 24), 12, footer + line, 0xFF4B4438, false);
        g.drawString(font, font.plainSubstrByWidth(progress.getString(), width - 24), 12, footer + line * 2, 0xFF3D382F, false);
        if (contextButton != null) {
            contextButton.render(g, mx, my, pt);
        }
        Component hovered = null;
        // If several widgets overlap, the last match wins. No tooltip is shown while the pointer
        // is on the context popup.
        for (Map.Entry<AbstractWidget, Component> entry : previewTooltips.entrySet()) {
            if (entry.getKey().visible && entry.getKey().isMouseOver(mx, my)) {
                hovered = entry.getValue();
            }
        }
        if (contextButton != null && contextButton.isMouseOver(mx, my)) {
            hovered = null;
        }
        if (hovered != null) {
            renderPreviewTooltip(g, hovered, mx, my);
        }
    }

    /**
     * Wraps text to between 60 and 210 pixels and keeps the box 8 pixels inside the screen. It is
     * drawn 600 units forward, with flushes before and after, so it covers widgets already queued.
     */
    private void renderPreviewTooltip(GuiGraphics g, Component message, int mouseX, int mouseY) {
        List<FormattedCharSequence> lines = this.font.split(message,
                Math.min(210, Math.max(60, width - 30)));
        int tipWidth = lines.stream().mapToInt(this.font::width).max().orElse(0) + 10;
        int tipHeight = lines.size() * (this.font.lineHeight + 2) + 8;
        int x = Math.clamp(mouseX + 10, 8, Math.max(8, width - tipWidth - 8));
        int y = Math.clamp(mouseY + 12, 8, Math.max(8, height - tipHeight - 8));
        g.flush();
        g.pose().pushPose();
        g.pose().translate(0, 0, 600);
        try {
            g.fill(x - 1, y - 1, x + tipWidth + 1, y + tipHeight + 1, 0xB0B8903D);
            g.fill(x, y, x + tipWidth, y + tipHeight, 0xC021211D);
            for (int i = 0; i < lines.size(); i++) {
                g.drawString(this.font, lines.get(i), x + 5, y + 4 + i * (this.font.lineHeight + 2),
                        0xFFF4EBD5, false);
            }
            g.flush();
        } finally {
            g.pose().popPose();
        }
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // render() paints its own opaque background.
    }

    /**
     * Click priority: the context popup, the drawer toggle (which sits outside the side panel),
     * side panel widgets, then clicks outside the view. A pending save swallows view clicks. Left
     * and middle presses start a drag; a right press picks a device or a transparency target.
     */
    @Override
    public boolean mouseClicked(double x, double y, int button) {
        draggingButton = -1;
        if (contextButton != null) {
            if (contextButton.mouseClicked(x, y, button)) {
                return true;
            }
            contextButton = null;
        }
        if (drawerToggle != null && drawerToggle.mouseClicked(x, y, button)) {
            return true;
        }
        if (inSidePanel(x, y)) {
            return super.mouseClicked(x, y, button);
        }
        if (!inView(x, y)) {
            return super.mouseClicked(x, y, button);
        }
        if (pendingKey != null) {
            return true;
        }
        pressX = x;
        pressY = y;
        dragged = false;
        if (button == 0 || button == 2) {
            draggingButton = button;
        }
        if (button == 1) {
            StructurePreviewStatePayload.Device d = pick(x, y);
            if (d != null) {
                selectedKey = key(d);
                rightClickTarget = null;
                if (d.editable()) {
                    openEditor(d);
                }
            } else {
                // Pick the transparency target on press; the popup opens on release.
                draggingButton = button;
                rightClickTarget = renderer.pickTarget(projection().mul(camera()),
                        bodyMatrices, ((x - 8) / viewWidth()) * 2.0 - 1.0,
                        1.0 - ((y - 52) / viewHeight()) * 2.0);
            }
            return true;
        }
        // Left and middle presses in the view are consumed so they are not passed on to widgets.
        return button == 0 || button == 2;
    }

    /**
     * Only the button that started the drag is handled. Left dragging turns the view by 0.65
     * degrees per pixel, with pitch clamped to ±90. Middle dragging pans by 2 × radius / zoom /
     * viewHeight per pixel, so the image follows the pointer. A right drag only marks the gesture
     * as dragged.
     */
    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        if (draggingButton != button || (button != 0 && button != 1 && button != 2)) {
            return super.mouseDragged(x, y, button, dx, dy);
        }
        dragged |= Math.hypot(x - pressX, y - pressY) > 3;
        if (button == 0) {
            yaw += dx * 0.65;
            pitch = Math.clamp(pitch + dy * 0.65, -90, 90);
        } else if (button == 2) {
            panX += dx * radius / zoom * 2.0 / viewHeight();
            panY -= dy * radius / zoom * 2.0 / viewHeight();
        }
        return true;
    }

    /**
     * A right release without dragging opens the popup at the press point. A left release without
     * dragging is a click: with the editor open, an editable device switches the editor to it, a
     * non-editable device closes the editor and is selected, and empty space changes nothing.
     * Without the editor, the pick becomes the selection, or clears it.
     */
    @Override
    public boolean mouseReleased(double x, double y, int button) {
        if (draggingButton == 1 && button == 1) {
            draggingButton = -1;
            if (!dragged && rightClickTarget != null) {
                openTransparency(pressX, pressY, rightClickTarget);
            }
            rightClickTarget = null;
            return true;
        }
        boolean clicked = draggingButton == 0 && button == 0 && inView(x, y) && !dragged;
        draggingButton = -1;
        if (clicked) {
            if (pendingKey != null) {
                return true;
            }
            StructurePreviewStatePayload.Device d = pick(x, y);
            if (editing != null) {
                if (d != null && d.editable()) {
                    openEditor(d);
                } else if (d != null) {
                    editing = null;
                    selectedKey = key(d);
                    rebuild();
                }
            } else {
                selectedKey = d == null ? null : key(d);
            }
            return true;
        }
        return super.mouseReleased(x, y, button);
    }

    /**
     * In the view, each notch multiplies zoom by 1.15, within 0.15 to 30. Over the editor, each
     * notch scrolls 23 pixels, limited by the lowest widget bottom. Widgets and labels are moved
     * in place rather than rebuilt, so typed text survives. Over the list, the wheel turns pages.
     */
    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        contextButton = null;
        if (inView(x, y)) {
            zoom = Math.clamp(zoom * Math.pow(1.15, vertical), 0.15, 30.0);
            return true;
        }
        if (!sidebarCollapsed && x >= sideX() && editing != null) {
            int bottom = sideWidgets.stream()
                    .mapToInt(widget -> widget.getY() + widget.getHeight())
                    .max().orElse(contentBottom());
            // For example, if the lowest widget ends at 250 with scroll 0 and `contentBottom` is
            // 161, at most 89 pixels can be scrolled.
            int maxScroll = Math.max(0, bottom + editorScroll - contentBottom());
            int next = Math.clamp(editorScroll - (int) Math.round(vertical * 23),
                    0, maxScroll);
            int delta = editorScroll - next;
            editorScroll = next;
            for (AbstractWidget w : sideWidgets) {
                w.setY(w.getY() + delta);
            }
            for (int i = 0; i < sideLabels.size(); i++) {
                Label l = sideLabels.get(i);
                sideLabels.set(i, new Label(l.text, l.y + delta));
            }
            updateEditorVisibility();
            return true;
        }
        if (!sidebarCollapsed && x >= sideX() && state != null) {
            // Wheel down goes to the next page, wheel up to the previous one.
            listPage += vertical > 0 ? -1 : 1;
            rebuild();
            return true;
        }
        return super.mouseScrolled(x, y, horizontal, vertical);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // Key 256 is the GLFW Escape key. With a popup open, Escape closes only the popup and
        // keeps the screen.
        if (key == 256 && contextButton != null) {
            contextButton = null;
            return true;
        }
        return super.keyPressed(key, scan, modifiers);
    }

    @Override
    public void removed() {
        closed = true;
        renderer.dispose();
        StructureHullCache.clear();
        completed.clear();
        queue = List.of();
        sampled = 0;
        bodyMatrices.clear();
        state = null;
        materials = null;
        editing = null;
        pendingKey = null;
        pendingSettings = null;
        contextButton = null;
        contextTarget = null;
        rightClickTarget = null;
        sideWidgets.clear();
        sideLabels.clear();
        numericFields.clear();
        previewTooltips.clear();
        clearWidgets();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
