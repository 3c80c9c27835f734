/*
 * Client screen that edits a bearing's settings as a local draft while the world stays visible: a
 * brass panel on the right holds tabs, toggle buttons and numeric fields, and BearingWorldEditor
 * handles the camera, handle dragging and drawing in the rest of the screen. Buttons, field
 * responders and world drags all replace `draft`. fillFields writes the draft into the fields, and
 * syncWidgets derives each widget's visibility and state. Each tick, refresh compares the
 * bearing's revision and assembled flag with the screen's copy, and either keeps local edits after
 * a confirmed apply or reloads the draft from the bearing. Field typing sessions, drags and button
 * edits each become one undo step in the history, and send submits the draft together with the
 * revision it was based on.
 */
package com.ralnevan.stabilizedturret.content.bearing.custom.client;

import com.ralnevan.stabilizedturret.client.StabilizerControllerScreen;
import com.ralnevan.stabilizedturret.content.bearing.custom.CustomBearingEntity;
import com.ralnevan.stabilizedturret.content.bearing.custom.CustomBearingMenu;
import com.ralnevan.stabilizedturret.content.bearing.custom.CustomBearingSettings;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.lwjgl.glfw.GLFW;

/**
 * The panel is a container screen, but every interaction edits `draft`; the bearing only changes
 * when send submits through the menu.
 */
public final class CustomBearingScreen extends AbstractContainerScreen<CustomBearingMenu> {
    private static final int PANEL_HEIGHT = 224;
    private static final int PANEL_PADDING = 9;
    private static final int CONTROLS_WIDTH = 166;
    private static final int HALF_BUTTON_WIDTH = 81;
    private static final int BUTTON_COLUMN_STEP = 85;
    private static final int FIELD_WIDTH = 52;
    private static final int FIELD_COLUMN_STEP = 57;
    /**
     * Offset, pivot, rotation and axis-angle fields all share FIELD_Y, because syncWidgets shows
     * only one of these groups at a time.
     */
    private static final int FIELD_LABEL_Y = 102;
    private static final int FIELD_Y = 113;
    private static final int DRIVE_FIELD_Y = 134;
    private static final int RETURN_ANGLE_Y = 153;
    private static final int FOOTER_BUTTON_Y = 196;
    private static final int WORLD_HINT_X = 9;
    private static final int WORLD_HINT_LINE_STEP = 12;
    private static final int LABEL_COLOR = 0xFF3D382F;
    /**
     * Index i of each key array labels field i of the matching EditBox array.
     */
    private static final String[] AXIS_ANGLE_KEYS = {"yaw", "tilt", "twist"};
    private static final String[] DRIVE_KEYS = {"negative_limit", "positive_limit", "speed"};

    /**
     * Owns the free camera, drag state, world capture and in-world drawing; endDrag reports the
     * settings from before a drag.
     */
    private final BearingWorldEditor world = new BearingWorldEditor();
    /**
     * Holds before/after pairs of settings; undo steps the draft back through them.
     */
    private final BearingEditControls.EditHistory history = new BearingEditControls.EditHistory();
    /**
     * Each array holds one field per column: X/Y/Z for the transform groups, and negative limit,
     * positive limit and speed for drive.
     */
    private final EditBox[] offset = new EditBox[3];
    private final EditBox[] pivot = new EditBox[3];
    private final EditBox[] rotation = new EditBox[3];
    private final EditBox[] axisAngles = new EditBox[3];
    private final EditBox[] drive = new EditBox[3];
    /**
     * Indexed by HandleMode ordinal, so handles[mode.ordinal()] is that mode's button.
     */
    private final Button[] handles = new Button[BearingEditControls.HandleMode.values().length];

    /**
     * Stays DEFAULT until refresh sees a bearing whose revision or assembled flag differs from the
     * screen's copy.
     */
    private CustomBearingSettings draft = CustomBearingSettings.DEFAULT;
    /**
     * Draft as it was before the first keystroke that changed it; finishFieldEdit turns the whole
     * typing session into one history step.
     */
    private @Nullable CustomBearingSettings fieldEditStart;
    /**
     * Settings that an apply is expected to produce; if the next sync matches them, refresh keeps
     * the local draft and history.
     */
    private @Nullable CustomBearingSettings submittedDraft;
    private Button transformTab;
    private Button driveTab;
    private Button selectMode;
    private Button showBody;
    private Button wingBearingMode;
    private Button followAxis;
    private Button assembly;
    private Button apply;
    private EditBox angle;
    private int controlsX;
    /**
     * Starts at Integer.MIN_VALUE, so a bearing reporting any other revision is loaded on the
     * first refresh.
     */
    private int revision = Integer.MIN_VALUE;
    private boolean assembled;
    private boolean editingDrive;
    private BearingEditControls.HandleMode handleMode = BearingEditControls.HandleMode.OFFSET;
    /**
     * Set while code writes field text, so the responders do not treat those writes as user edits.
     */
    private boolean filling;

    public CustomBearingScreen(CustomBearingMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void init() {
        // init also runs when the window is resized and rebuilds every widget, so any pending
        // typing session or drag is first committed to history.
        finishFieldEdit();
        finishDrag();
        // 184 = 9 padding + 166 controls + 9 padding.
        imageWidth = 184;
        imageHeight = PANEL_HEIGHT;
        super.init();
        // Overrides the centered position from super.init: the panel sits 8 px from the right
        // edge, leaving the left side for the world view and hints.
        leftPos = width - imageWidth - 8;
        controlsX = leftPos + PANEL_PADDING;

        transformTab = addRenderableWidget(button(controlsX, 32, HALF_BUTTON_WIDTH, "transform_tab", button -> showTab(false)));
        driveTab = addRenderableWidget(button(controlsX + BUTTON_COLUMN_STEP, 32, HALF_BUTTON_WIDTH, "drive_tab", button -> showTab(true)));
        selectMode = addRenderableWidget(button(controlsX, 56, CONTROLS_WIDTH, "dynamic", button -> {
            // Any mode other than DYNAMIC switches to DYNAMIC, so the button only cycles between
            // these two.
            CustomBearingSettings.Mode nextMode = draft.mode() == CustomBearingSettings.Mode.DYNAMIC
                    ? CustomBearingSettings.Mode.PHYSICAL
                    : CustomBearingSettings.Mode.DYNAMIC;
            edit(draft.withMode(nextMode));
        }));
        showBody = addRenderableWidget(button(controlsX, 78, CONTROLS_WIDTH, "shown",
                button -> edit(draft.withHidden(!draft.hidden()))));
        // Rebuilds Drive with only the wing-bearing flag flipped; edit only syncs widgets, so
        // fillFields is called to refresh the field text.
        wingBearingMode = addRenderableWidget(button(controlsX, 100, CONTROLS_WIDTH, "wing_bearing_off", button -> {
            CustomBearingSettings.Drive previous = draft.drive();
            edit(draft.withDrive(new CustomBearingSettings.Drive(
                    previous.negativeLimit(), previous.positiveLimit(), previous.rpm(), !previous.wingBearingMode())));
            fillFields();
        }));
        followAxis = addRenderableWidget(button(controlsX, 136, CONTROLS_WIDTH, "axis_independent",
                button -> edit(draft.withRotateAxisWithStructure(!draft.rotateAxisWithStructure()))));
        for (BearingEditControls.HandleMode mode : BearingEditControls.HandleMode.values()) {
            int index = mode.ordinal();
            // Two buttons per row: index 3 lands at x offset 3 % 2 * 85 = 85 and y 56 + 1 * 22 =
            // 78.
            handles[index] = addRenderableWidget(button(controlsX + index % 2 * BUTTON_COLUMN_STEP, 56 + (index / 2) * 22,
                    HALF_BUTTON_WIDTH, mode.label, button -> selectHandle(mode)));
        }

        for (int axis = 0; axis < 3; axis++) {
            int x = controlsX + axis * FIELD_COLUMN_STEP;
            // Copy of the loop variable that the lambdas can capture.
            int component = axis;
            String coordinate = String.valueOf("XYZ".charAt(axis));
            // Offset fields show the value multiplied by 16; typing 8 stores 0.5.
            offset[axis] = numberField(x, FIELD_Y, tr("offset").copy().append(" " + coordinate), () -> assembled,
                    value -> draft = draft.withPosition(BearingEditControls.withComponent(
                            draft.offset(), component, value / 16.0), draft.pivotOffset()));
            // The pivot field shows the absolute pivot (offset plus pivotOffset) times 16, but
            // stores it relative to the offset: with offset X 0.5, typing 12 stores 12 / 16 - 0.5
            // = 0.25.
            pivot[axis] = numberField(x, FIELD_Y, tr("pivot").copy().append(" " + coordinate), () -> assembled,
                    value -> draft = draft.withPosition(draft.offset(), BearingEditControls.withComponent(
                            draft.pivotOffset(), component, value / 16.0 - BearingEditControls.component(draft.offset(), component))));
            rotation[axis] = numberField(x, FIELD_Y, tr("rotation").copy().append(" " + coordinate), () -> assembled,
                    value -> changeRestAngle(component, value));
            axisAngles[axis] = numberField(x, FIELD_Y, tr(AXIS_ANGLE_KEYS[axis]), () -> assembled,
                    value -> changeAxisAngle(component, value));
            // Drive and angle fields only need a bearing, while transform fields also require it
            // to be assembled.
            drive[axis] = numberField(x, DRIVE_FIELD_Y, tr(DRIVE_KEYS[axis]), () -> menu.bearing() != null,
                    value -> changeDrive(component, value));
        }
        angle = numberField(controlsX + 2 * FIELD_COLUMN_STEP, RETURN_ANGLE_Y, tr("angle"), () -> menu.bearing() != null,
                value -> draft = draft.withAngle(value));

        apply = addRenderableWidget(button(controlsX, FOOTER_BUTTON_Y, HALF_BUTTON_WIDTH, "apply",
                button -> send(CustomBearingMenu.Action.APPLY)));
        assembly = addRenderableWidget(button(controlsX + BUTTON_COLUMN_STEP, FOOTER_BUTTON_Y, HALF_BUTTON_WIDTH, "assemble",
                button -> send(assembled ? CustomBearingMenu.Action.DISASSEMBLE : CustomBearingMenu.Action.ASSEMBLE)));
        refresh();
        fillFields();
        syncWidgets();
    }

    /**
     * The last argument is true only for the apply button.
     */
    private Button button(int x, int y, int width, String key, Button.OnPress action) {
        return StabilizerControllerScreen.createBrassButton(tr(key), action, x, topPos + y, width,
                19, key.equals("apply"));
    }

    private EditBox numberField(int x, int y, Component label, BooleanSupplier editable, DoubleConsumer changed) {
        EditBox field = new EditBox(font, x, topPos + y, FIELD_WIDTH, 16, label);
        field.setTextShadow(false);
        field.setTextColor(0xFFF4EACF);
        field.setTextColorUneditable(0xFF9D9585);
        // Eleven characters fit a value such as "-123456.000".
        field.setMaxLength(11);
        // Allows partial input such as "", "-" or "5."; text that Double.parseDouble rejects
        // throws NumberFormatException, which is swallowed so the draft stays unchanged.
        field.setFilter(text -> text.matches("[+-]?[0-9]*(\\.[0-9]*)?"));
        field.setResponder(text -> {
            // Ignores writes made by fillFields and changeDrive, and fields that are not editable
            // in the current state.
            if (filling || !editable.getAsBoolean()) {
                return;
            }
            CustomBearingSettings before = draft;
            try {
                changed.accept(Double.parseDouble(text));
            } catch (NumberFormatException ignored) {
            }
            // Only the first change that actually alters the draft opens a session; later
            // keystrokes extend it until focus moves or another edit finishes it.
            if (fieldEditStart == null && !before.equals(draft)) {
                fieldEditStart = before;
            }
        });
        return addRenderableWidget(field);
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        refresh();
        // The world editor is told whether keyboard input is free, meaning no focused edit box is
        // receiving it.
        world.tick(!(getFocused() instanceof EditBox field) || !field.isFocused());
    }

    private void refresh() {
        CustomBearingEntity bearing = menu.bearing();
        // Acts only on a new revision or a change in the assembled flag, not on every tick.
        if (bearing != null && (bearing.revision() != revision || assembled != bearing.assembled())) {
            // The sync counts as confirming this screen's own apply only if the assembled state is
            // unchanged and the bearing's settings equal the expected result.
            boolean applied = assembled == bearing.assembled() && bearing.settings().equals(submittedDraft);
            submittedDraft = null;
            // Any other change discards the pending field session, the drag, the undo history and
            // focus, and takes the bearing's settings as the new draft.
            if (!applied) {
                fieldEditStart = null;
                world.endDrag();
                history.clear();
                setFocused(null);
                draft = bearing.settings();
            }
            assembled = bearing.assembled();
            revision = bearing.revision();
            if (!applied) {
                fillFields();
            }
            syncWidgets();
        }
        // Called on every tick while a bearing exists, not only on changes.
        if (bearing != null) {
            world.start(bearing);
        }
    }

    private void showTab(boolean showDrive) {
        // Any drag in progress is recorded before the handles on screen change.
        finishDrag();
        editingDrive = showDrive;
        setFocused(null);
        fillFields();
        syncWidgets();
    }

    private void selectHandle(BearingEditControls.HandleMode mode) {
        if (handleMode == mode) {
            return;
        }
        finishDrag();
        // Clearing focus ends a typing session through the setFocused override.
        setFocused(null);
        handleMode = mode;
        fillFields();
        syncWidgets();
    }

    /**
     * Rebuilds every widget's visibility, activity and label from draft, assembled, editingDrive,
     * handleMode and the bearing, so it must run after any of these change.
     */
    private void syncWidgets() {
        CustomBearingEntity bearing = menu.bearing();
        boolean fireControlBound = bearing != null && bearing.isFireControlBound();
        // The tab for the page already shown is disabled, so only the other one can be pressed.
        transformTab.active = editingDrive;
        driveTab.active = !editingDrive;
        selectMode.visible = editingDrive;
        selectMode.active = bearing != null && !assembled && !fireControlBound;
        selectMode.setTooltip(fireControlBound ? Tooltip.create(tr("fire_control_bound")) : null);
        showBody.visible = editingDrive;
        showBody.active = bearing != null;
        wingBearingMode.visible = editingDrive;
        wingBearingMode.active = bearing != null && !fireControlBound;
        wingBearingMode.setMessage(tr(draft.drive().wingBearingMode() ? "wing_bearing_on" : "wing_bearing_off"));
        followAxis.visible = !editingDrive && assembled;
        followAxis.active = assembled;
        followAxis.setMessage(tr(draft.rotateAxisWithStructure() ? "axis_follow" : "axis_independent"));
        apply.active = bearing != null;
        assembly.active = bearing != null;
        selectMode.setMessage(tr(draft.mode() == CustomBearingSettings.Mode.DYNAMIC ? "dynamic" : "physical"));
        showBody.setMessage(tr(draft.hidden() ? "hidden" : "shown"));
        assembly.setMessage(tr(assembled ? "disassemble" : "assemble"));
        for (BearingEditControls.HandleMode mode : BearingEditControls.HandleMode.values()) {
            Button button = handles[mode.ordinal()];
            button.visible = !editingDrive;
            // The handle that is already selected is disabled, and none can be selected while
            // disassembled.
            button.active = assembled && mode != handleMode;
        }
        showFields(offset, !editingDrive && handleMode == BearingEditControls.HandleMode.OFFSET, assembled);
        showFields(pivot, !editingDrive && handleMode == BearingEditControls.HandleMode.PIVOT, assembled);
        showFields(rotation, !editingDrive && handleMode == BearingEditControls.HandleMode.ROTATION, assembled);
        showFields(axisAngles, !editingDrive && handleMode == BearingEditControls.HandleMode.AXIS_DIRECTION, assembled);
        // The drive fields and the angle field appear only on the drive tab with wing-bearing mode
        // on; editing them also needs a bearing that is not fire-control bound.
        boolean showDriveSettings = editingDrive && draft.drive().wingBearingMode();
        boolean driveEditable = showDriveSettings && bearing != null && !fireControlBound;
        showFields(drive, showDriveSettings, driveEditable);
        angle.setVisible(showDriveSettings);
        angle.setEditable(driveEditable);
        angle.active = driveEditable;
    }

    private static void showFields(EditBox[] fields, boolean visible, boolean editable) {
        for (EditBox field : fields) {
            field.setVisible(visible);
            field.setEditable(editable);
            // The active flag mirrors editable, so read-only fields also ignore clicks.
            field.active = editable;
        }
    }

    /**
     * When the axis follows the structure, the axis is turned by the same change as the rest
     * rotation: delta = new rest * conjugate(previous rest), and delta is applied before the old
     * axis rotation.
     */
    private void changeRestAngle(int axis, double value) {
        CustomBearingSettings previous = draft;
        draft = draft.withRestAngles(BearingEditControls.withComponent(draft.restAngles(), axis, value));
        CustomBearingEntity bearing = menu.bearing();
        if (bearing != null && draft.rotateAxisWithStructure()) {
            Direction facing = bearing.facing();
            Quaterniond delta = draft.restRotation().mul(previous.restRotation().conjugate());
            draft = draft.withAxisRotation(facing, previous.axisRotation(facing).premul(delta));
        }
    }

    /**
     * Replaces one of yaw, tilt and twist and keeps the other two.
     */
    private void changeAxisAngle(int axis, double value) {
        draft = draft.withAxisAngles(
                axis == 0 ? value : draft.yaw(),
                axis == 1 ? value : draft.tilt(),
                axis == 2 ? value : draft.axisTwist());
    }

    private void changeDrive(int field, double value) {
        CustomBearingSettings.Drive previous = draft.drive();
        draft = draft.withDrive(new CustomBearingSettings.Drive(
                field == 0 ? -Math.abs(value) : previous.negativeLimit(),
                field == 1 ? value : previous.positiveLimit(),
                field == 2 ? value : previous.rpm(),
                previous.wingBearingMode()));
        // The angle field is rewritten from the new draft, with the flag set so its responder
        // ignores the write.
        filling = true;
        angle.setValue(format(draft.angle()));
        filling = false;
    }

    /**
     * Writes every field, hidden ones included, so switching tabs or handles always shows current
     * values.
     */
    private void fillFields() {
        filling = true;
        for (int i = 0; i < 3; i++) {
            offset[i].setValue(format(BearingEditControls.component(draft.offset(), i) * 16.0));
        }
        // Matches the pivot responder: the fields show offset plus pivotOffset, not the stored
        // relative value.
        Vec3 pivotPosition = draft.pivotOffset().add(draft.offset());
        for (int i = 0; i < 3; i++) {
            pivot[i].setValue(format(BearingEditControls.component(pivotPosition, i) * 16.0));
        }
        for (int i = 0; i < 3; i++) {
            rotation[i].setValue(format(BearingEditControls.component(draft.restAngles(), i)));
        }
        axisAngles[0].setValue(format(draft.yaw()));
        axisAngles[1].setValue(format(draft.tilt()));
        axisAngles[2].setValue(format(draft.axisTwist()));
        drive[0].setValue(format(Math.abs(draft.drive().negativeLimit())));
        drive[1].setValue(format(draft.drive().positiveLimit()));
        drive[2].setValue(format(draft.drive().rpm()));
        angle.setValue(format(draft.angle()));
        filling = false;
    }

    private void send(CustomBearingMenu.Action action) {
        CustomBearingEntity bearing = menu.bearing();
        if (bearing == null) {
            return;
        }
        // Sessions are closed and the fields rewritten so partial text such as "5." is shown in
        // normalized form ("5.000") for the values being sent.
        finishFieldEdit();
        finishDrag();
        fillFields();
        // Only an apply while assembled expects a matching sync; assemble and disassemble change
        // the assembled flag, which always triggers a reload.
        if (action == CustomBearingMenu.Action.APPLY && assembled) {
            // Remember the expected result so the sync confirming this apply keeps the local edit state.
            CustomBearingSettings expected = draft.withMode(bearing.settings().mode());
            // If applying would change nothing, no distinguishing sync is expected, so nothing is
            // remembered.
            if (!expected.equals(bearing.settings())) {
                submittedDraft = expected;
            }
        }
        // The revision tells the menu which bearing state the draft was based on.
        menu.submit(action, draft, revision);
    }

    /**
     * Used by the toggle buttons: the open field session and drag are committed first, so each
     * click is its own undo step after them.
     */
    private void edit(CustomBearingSettings next) {
        finishFieldEdit();
        finishDrag();
        history.record(draft, next);
        draft = next;
        syncWidgets();
    }

    @Override
    public void setFocused(@Nullable GuiEventListener focused) {
        // Any change of focus closes the typing session, so each field visit forms one undo step.
        if (focused != getFocused()) {
            finishFieldEdit();
        }
        super.setFocused(focused);
    }

    private void finishFieldEdit() {
        if (fieldEditStart == null) {
            return;
        }
        history.record(fieldEditStart, draft);
        fieldEditStart = null;
    }

    /**
     * endDrag returns the settings from before the drag, or null if none was running; the return
     * value lets mouseReleased consume the release that ends a drag.
     */
    private boolean finishDrag() {
        @Nullable CustomBearingSettings before = world.endDrag();
        if (before == null) {
            return false;
        }
        history.record(before, draft);
        return true;
    }

    private void undo() {
        finishFieldEdit();
        finishDrag();
        // The history receives the current draft and returns the state to restore.
        draft = history.undo(draft);
        fillFields();
        syncWidgets();
    }

    /**
     * Returning false keeps the game running while the editor is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    Entity editorCamera() {
        return world.camera();
    }

    boolean isBearingHidden() {
        return draft.hidden();
    }

    /**
     * A preview is returned only when an assembled bearing's transform differs from the draft;
     * otherwise null.
     */
    @Nullable CustomBearingSettings preview() {
        CustomBearingEntity bearing = menu.bearing();
        return bearing != null && bearing.assembled() && !draft.hasSameTransform(bearing.settings())
                ? draft : null;
    }

    /**
     * Gives the world editor the render stage event together with the current screen size.
     */
    void captureWorld(RenderLevelStageEvent event) {
        world.capture(event, menu.bearing(), width, height);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float tick) {
        renderBg(graphics, tick, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float tick, int mouseX, int mouseY) {
        CustomBearingEntity bearing = menu.bearing();
        // The world is drawn first and the frame over it; on the drive tab no handle mode is
        // passed.
        world.draw(graphics, bearing, draft, editingDrive ? null : handleMode);
        StabilizerControllerScreen.renderBrassFrame(graphics, leftPos, topPos, leftPos + imageWidth, topPos + imageHeight);
        Button selectedTab = editingDrive ? driveTab : transformTab;
        int tabBottom = selectedTab.getY() + selectedTab.getHeight();
        // A 1 px rule two pixels below the selected tab marks the page shown.
        graphics.fill(selectedTab.getX(), tabBottom + 1, selectedTab.getX() + selectedTab.getWidth(), tabBottom + 2, 0xFF947436);
        int footerRuleY = topPos + FOOTER_BUTTON_Y - 5;
        graphics.fill(controlsX, footerRuleY, controlsX + CONTROLS_WIDTH, footerRuleY + 1, 0xFFBBA579);
        // The menu's feedback is asked for with a flag saying whether the draft differs from the
        // bearing's settings.
        renderWorldHints(graphics, menu.feedback(bearing != null && !draft.equals(bearing.settings())));
    }

    private void renderWorldHints(GuiGraphics graphics, @Nullable Component feedback) {
        // Hints use the strip left of the panel; if the panel reaches the left edge there is no
        // width and nothing is drawn.
        int hintWidth = leftPos - PANEL_PADDING - 7;
        if (hintWidth <= 0) {
            return;
        }
        ArrayList<FormattedCharSequence> lines = new ArrayList<>();
        if (assembled && !editingDrive) {
            lines.addAll(font.split(tr("world_shortcuts"), hintWidth));
        }
        lines.addAll(font.split(tr("world_help"), hintWidth));
        lines.addAll(font.split(tr("world_navigation"), hintWidth));
        // Lines are stacked up from the bottom: 5 lines on a 480-high screen start at 480 - 7 - 60
        // = 413, and the last one is drawn at 461.
        int y = height - 7 - WORLD_HINT_LINE_STEP * lines.size();
        for (FormattedCharSequence line : lines) {
            graphics.drawString(font, line, WORLD_HINT_X, y, 0xFFE1E8E9, true);
            y += WORLD_HINT_LINE_STEP;
        }
        if (feedback != null) {
            // Feedback wraps at the top-left, away from the hints at the bottom.
            graphics.drawWordWrap(font, feedback, WORLD_HINT_X, 11, hintWidth, 0xFFE1D4A9);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Container labels are drawn relative to leftPos and topPos, so this centers the title
        // within the panel.
        graphics.drawString(font, title, (imageWidth - font.width(title)) / 2, 12, 0xFFFFFFFF, false);
        int x = PANEL_PADDING;
        if (editingDrive) {
            if (draft.drive().wingBearingMode()) {
                drawFieldLabels(graphics, x, 123, DRIVE_KEYS);
                graphics.drawString(font, tr("angle"), x, 157, LABEL_COLOR, false);
                CustomBearingEntity bearing = menu.bearing();
                if (bearing != null) {
                    // The positive redstone side depends on the bearing's facing; the negative one
                    // is its opposite.
                    Direction side = CustomBearingSettings.positiveRedstoneSide(bearing.facing());
                    Component positive = tr("redstone_side." + side.getName());
                    Component negative = tr("redstone_side." + side.getOpposite().getName());
                    graphics.drawWordWrap(font, Component.translatable(
                            "screen.create_fire_control.custom_bearing.redstone_hint", positive, negative),
                            x, 172, CONTROLS_WIDTH, LABEL_COLOR);
                }
            }
        } else {
            switch (handleMode) {
                case OFFSET -> graphics.drawString(font, tr("offset"), x, FIELD_LABEL_Y, LABEL_COLOR, false);
                case PIVOT -> graphics.drawString(font, tr("pivot"), x, FIELD_LABEL_Y, LABEL_COLOR, false);
                case ROTATION -> graphics.drawString(font, tr("rotation"), x, FIELD_LABEL_Y, LABEL_COLOR, false);
                case AXIS_DIRECTION -> drawFieldLabels(graphics, x, FIELD_LABEL_Y, AXIS_ANGLE_KEYS);
                default -> {
                }
            }
            if (assembled) {
                // Translation handle modes get the movement step hint, all others the rotation
                // step hint.
                graphics.drawWordWrap(font, tr(handleMode.translation ? "move_steps" : "rotation_steps"),
                        x, 164, CONTROLS_WIDTH, LABEL_COLOR);
            }
        }
    }

    private void drawFieldLabels(GuiGraphics graphics, int x, int y, String[] keys) {
        for (int i = 0; i < keys.length; i++) {
            graphics.drawString(font, tr(keys[i]), x + FIELD_COLUMN_STEP * i, y, LABEL_COLOR, false);
        }
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        // Clicks outside the panel clear focus, which ends a typing session, and go to the world
        // editor, with no handle mode on the drive tab.
        if (!insidePanel(x, y)) {
            setFocused(null);
            return world.mousePressed(x, y, button, menu.bearing(), draft,
                    editingDrive ? null : handleMode, hasShiftDown());
        }
        return super.mouseClicked(x, y, button);
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        // Drag results replace the draft and refill the fields only when they differ; the history
        // step is written once, by finishDrag on release.
        if (world.mouseDragged(x, y, button, dx, dy, hasShiftDown(), value -> {
            if (!draft.equals(value)) {
                draft = value;
                fillFields();
            }
        })) {
            return true;
        }
        return super.mouseDragged(x, y, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        // A left release that ends a drag is consumed here, after the drag has been recorded.
        if (button == InputConstants.MOUSE_BUTTON_LEFT && finishDrag()) {
            return true;
        }
        return world.mouseReleased(button) || super.mouseReleased(x, y, button);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        // Scrolling outside the panel goes to the world editor first; if it does not use it, the
        // panel gets the scroll.
        return !insidePanel(x, y) && world.mouseScrolled(vertical)
                || super.mouseScrolled(x, y, horizontal, vertical);
    }

    private boolean insidePanel(double x, double y) {
        return x >= leftPos && x < leftPos + imageWidth && y >= topPos && y < topPos + imageHeight;
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        // Ctrl+Z without Shift or Alt undoes even while a field is focused, because it is checked
        // before the focus test.
        if (assembled && key == InputConstants.KEY_Z && (modifiers & GLFW.GLFW_MOD_CONTROL) != 0
                && (modifiers & (GLFW.GLFW_MOD_SHIFT | GLFW.GLFW_MOD_ALT)) == 0) {
            undo();
            return true;
        }
        // R and V choose a handle through forOperation (true for V) when Ctrl, Alt and Super are
        // not held; Shift is allowed.
        if (assembled && !editingDrive && (key == InputConstants.KEY_R || key == InputConstants.KEY_V)
                && (modifiers & (GLFW.GLFW_MOD_CONTROL | GLFW.GLFW_MOD_ALT | GLFW.GLFW_MOD_SUPER)) == 0) {
            selectHandle(handleMode.forOperation(key == InputConstants.KEY_V));
            return true;
        }
        // F and world keys only act when no edit box is taking input, so typing digits never moves
        // the camera.
        if (!(getFocused() instanceof EditBox field) || !field.isFocused()) {
            if (key == InputConstants.KEY_F) {
                world.focus(menu.bearing());
                return true;
            }
            if (world.key(key, scanCode, true)) {
                return true;
            }
        }
        return super.keyPressed(key, scanCode, modifiers);
    }

    @Override
    public boolean keyReleased(int key, int scanCode, int modifiers) {
        // Releases always reach the world editor first, even while typing, so a key pressed before
        // a field gained focus still gets its release.
        return world.key(key, scanCode, false) || super.keyReleased(key, scanCode, modifiers);
    }

    @Override
    public void removed() {
        // The world editor is closed before the screen is torn down.
        world.close();
        super.removed();
    }

    private static Component tr(String key) {
        return Component.translatable("screen.create_fire_control.custom_bearing." + key);
    }

    private static String format(double value) {
        // Locale.ROOT keeps '.' as the decimal separator in every locale, matching the field
        // filter; for example 0.5 * 16 gives "8.000".
        return String.format(Locale.ROOT, "%.3f", value);
    }
}
