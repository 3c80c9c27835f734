package com.ralnevan.stabilizedturret.client;
import com.ralnevan.stabilizedturret.content.bearing.YawLimits;
import com.ralnevan.stabilizedturret.network.OpenControllerPayload;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

public final class StabilizerControllerScreen extends Screen {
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
    private enum ButtonTone {
        NORMAL,
        GREEN,
        RED
    }
    private record PanelBounds(int left, int top, int right, int bottom) {
        private boolean contains(double x, double y) {
            // The left and top edges are inside, and the right and bottom edges are outside.
            return x >= left && x < right && y >= top && y < bottom;
        }
    }

    private Page page = Page.HOME;
    private double depression, elevation, yawSpeed;
    private YawLimits yawLimits;
    private double pitchSpeed;
    private boolean yawReversed, pitchReversed;
    private boolean yawBearingHeadHidden, pitchBearingHeadHidden;
    private double thirdPersonHeight;
    private double viewAimOffsetX, viewAimOffsetY;
    private double yawOffsetX, yawOffsetY, yawOffsetZ;
    private double pitchOffsetX, pitchOffsetY, pitchOffsetZ;
    private double scopeOffsetX, scopeOffsetY, scopeOffsetZ;
    private boolean virtualScopeEnabled;
    private double radarRange, radarDepression, radarElevation;
    private double aaProximityFuseRange;
    private double radarHudScale, radarHudX, radarHudY;
    private double aircraftRadarMaxAzimuth, aircraftRadarMaxElevation, aircraftRadarDogfightAngle,
            aircraftRadarHelmetAngle, aircraftProximityFuseRange, aircraftFuseSafetySeconds;
    private double aircraftRadarMinimumTargetSpeed, aircraftRadarHudScale, aircraftRadarHudX, aircraftRadarHudY;
    private double rwrRange, rwrScale;
    private boolean aircraftRocketSalvoMode;
    private double podCannonDepression, podCannonElevation;
    private final List<OpenControllerPayload.BoundDevice> devices;
    private String selectedBearingRole;
    private BlockPos selectedBearingPos;
    // Bits 1, 2 and 4 mark the X, Y and Z offsets edited on the selected bearing.
    private int selectedBearingOffsetMask;
    private final List<AbstractWidget> fixedWidgets = new ArrayList<>();
    /**
     * The widget is both rendered and recorded in fixedWidgets.
     */
    private <T extends AbstractWidget> T addFixedWidget(T widget) { addRenderableWidget(widget); fixedWidgets.add(widget); return widget; }
    private List<OpenControllerPayload.BoundDevice> bearingDevices(String role) { return devices.stream().filter(d -> role.equals(d.slot())).toList(); }
    /**
     * Devices with a negative bearingGroup have no group and are listed under every group. If no
     * candidate carries group metadata at all, every device in the role is returned. For example,
     * groups 0, 1 and -1 asked for group 1 give the devices in groups 1 and -1.
     */
    private List<OpenControllerPayload.BoundDevice> groupDevices(String role, int group) { List<OpenControllerPayload.BoundDevice> candidates = bearingDevices(role); boolean hasGroupMetadata = candidates.stream().anyMatch(d -> d.bearingGroup() >= 0); return candidates.stream().filter(d -> !hasGroupMetadata || d.bearingGroup() < 0 || d.bearingGroup() == group).toList(); }
    /**
     * Selecting a bearing always clears the edited-offset mask, so offsets edited on the previous
     * bearing are not reported for this one.
     */
    private void selectBearing(OpenControllerPayload.BoundDevice device, String role) {
        selectedBearingRole = role; selectedBearingPos = device.targetPos(); selectedBearingOffsetMask = 0;
        // A non-finite depression (pitch) or speed (yaw) means the device carries no settings to
        // load. The screen then keeps its current values for that role, but the selection and the
        // cleared mask still apply.
        if ("PITCH".equals(role) && Double.isFinite(device.depression())) { depression = device.depression(); elevation = device.elevation(); pitchSpeed = device.speed(); pitchReversed = device.reversed(); pitchBearingHeadHidden = device.headHidden(); pitchOffsetX = device.offsetX(); pitchOffsetY = device.offsetY(); pitchOffsetZ = device.offsetZ(); }
        else if ("YAW".equals(role) && Double.isFinite(device.speed())) { yawSpeed = device.speed(); yawLimits = device.yawLimits(); yawReversed = device.reversed(); yawBearingHeadHidden = device.headHidden(); yawOffsetX = device.offsetX(); yawOffsetY = device.offsetY(); yawOffsetZ = device.offsetZ(); }
    }
    private static boolean customBearing(OpenControllerPayload.BoundDevice device) { return device.translationKey().equals("block.create_fire_control.custom_bearing"); }
    /**
     * This is true only on a yaw or pitch settings page, and only when a custom bearing is bound
     * in the selected role at the selected position.
     */
    private boolean editingCustomBearing() { return (page == Page.YAW || page == Page.PITCH) && devices.stream().anyMatch(d -> customBearing(d) && d.slot().equals(selectedBearingRole) && d.targetPos().equals(selectedBearingPos)); }
    /**
     * displayIndex is zero-based and shown one-based, e.g. index 0 at 3, 64, -2 reads "1. name [3,
     * 64, -2]".
     */
    private Component bearingSelectionLabel(OpenControllerPayload.BoundDevice device, int displayIndex) {
        return Component.literal((displayIndex + 1) + ". ").append(deviceDisplayName(device)).append(Component.literal(" [" + device.targetPos().getX() + ", " + device.targetPos().getY() + ", " + device.targetPos().getZ() + "]"));
    }

    private void drawSelectedBearingLabel(GuiGraphics graphics, PanelBounds panel, String role) {
        // A null selectedBearingPos matches the first device bound to the role. Nothing is drawn
        // when the role has no device.
        OpenControllerPayload.BoundDevice selected = devices.stream()
                .filter(device -> role.equals(device.slot()))
                .filter(device -> selectedBearingPos == null || selectedBearingPos.equals(device.targetPos()))
                .findFirst().orElse(null);
        if (selected == null) return;
        // The name is cut to the panel width minus 28 pixels so it stays inside the panel.
        String text = font.plainSubstrByWidth(deviceDisplayName(selected).getString(), panel.right - panel.left - 28);
        drawCenteredNoShadow(graphics, Component.literal(text), (panel.left + panel.right) / 2, panel.top + 29, 0xFF625A4C);
    }

    private void buildPitchPage() {
        PanelBounds panel = panelBounds();
        int left = formLeft(panel);
        int formWidth = formWidth(panel);
        int top = panel.top;
        int boxX = left + formWidth - 60;
        numericBox(boxX, top + 39, depression, value -> depression = value, false);
        // Elevation is clamped to 0..89 as it is typed, while depression and speed are stored as
        // entered.
        numericBox(boxX, top + 64, elevation, value -> elevation = Math.max(0, Math.min(89, value)), false);
        numericBox(boxX, top + 89, pitchSpeed, value -> pitchSpeed = value, false);
        int gap = 8;
        // The odd pixel goes to the right button. For example, a width of 201 gives 96 + 8 + 97.
        int leftButtonWidth = (formWidth - gap) / 2;
        int rightButtonWidth = formWidth - gap - leftButtonWidth;
        // The tone is set both at build time and on each toggle, so the colour matches the state
        // after a page rebuild. Reversed shows red.
        addRenderableWidget(styledButton(toggleText("pitch_reversed", pitchReversed), button -> {
            pitchReversed = !pitchReversed; button.setMessage(toggleText("pitch_reversed", pitchReversed));
            ((BrassButton) button).setTone(pitchReversed ? ButtonTone.RED : ButtonTone.NORMAL);
        }, left + leftButtonWidth + gap, top + 112, rightButtonWidth, 20).setTone(pitchReversed ? ButtonTone.RED : ButtonTone.NORMAL));
        // A hidden head shows green, unhidden shows normal.
        addRenderableWidget(styledButton(toggleText("hide_bearing_head", pitchBearingHeadHidden), button -> {
            pitchBearingHeadHidden = !pitchBearingHeadHidden; button.setMessage(toggleText("hide_bearing_head", pitchBearingHeadHidden));
            ((BrassButton) button).setTone(pitchBearingHeadHidden ? ButtonTone.GREEN : ButtonTone.NORMAL);
        }, left, top + 112, leftButtonWidth, 20).setTone(pitchBearingHeadHidden ? ButtonTone.GREEN : ButtonTone.NORMAL));
        // Each axis sets its own mask bit, so only the offsets actually edited are marked for the
        // selected bearing.
        offsetControl(left, top + 155, Component.translatable("screen.create_fire_control.offset_x"), pitchOffsetX, value -> { pitchOffsetX = value; selectedBearingOffsetMask |= 1; });
        offsetControl(left, top + 180, Component.translatable("screen.create_fire_control.offset_y"), pitchOffsetY, value -> { pitchOffsetY = value; selectedBearingOffsetMask |= 2; });
        offsetControl(left, top + 205, Component.translatable("screen.create_fire_control.offset_z"), pitchOffsetZ, value -> { pitchOffsetZ = value; selectedBearingOffsetMask |= 4; });
        addRenderableWidget(styledButton(Component.translatable("gui.back"), button -> backFromBearingSettings(), left + 90, top + 238, 120, 20));
    }

    private void buildYawPage() {
        PanelBounds panel = panelBounds();
        int left = formLeft(panel);
        int formWidth = formWidth(panel);
        int top = panel.top;
        numericBox(left + formWidth - 60, top + 43, yawSpeed, value -> yawSpeed = value, false);
        yawLimitControls(left, top + 68, false);
        int gap = 8;
        int leftButtonWidth = (formWidth - gap) / 2;
        int rightButtonWidth = formWidth - gap - leftButtonWidth;
        addRenderableWidget(styledButton(toggleText("yaw_reversed", yawReversed), button -> {
            yawReversed = !yawReversed; button.setMessage(toggleText("yaw_reversed", yawReversed));
            ((BrassButton) button).setTone(yawReversed ? ButtonTone.RED : ButtonTone.NORMAL);
        }, left + leftButtonWidth + gap, top + 174, rightButtonWidth, 20).setTone(yawReversed ? ButtonTone.RED : ButtonTone.NORMAL));
        addRenderableWidget(styledButton(toggleText("hide_bearing_head", yawBearingHeadHidden), button -> {
            yawBearingHeadHidden = !yawBearingHeadHidden; button.setMessage(toggleText("hide_bearing_head", yawBearingHeadHidden));
            ((BrassButton) button).setTone(yawBearingHeadHidden ? ButtonTone.GREEN : ButtonTone.NORMAL);
        }, left, top + 174, leftButtonWidth, 20).setTone(yawBearingHeadHidden ? ButtonTone.GREEN : ButtonTone.NORMAL));
        // These are the same mask bits as on the pitch page, since only one bearing is selected at
        // a time.
        offsetControl(left, top + 214, Component.translatable("screen.create_fire_control.offset_x"), yawOffsetX, value -> { yawOffsetX = value; selectedBearingOffsetMask |= 1; });
        offsetControl(left, top + 239, Component.translatable("screen.create_fire_control.offset_y"), yawOffsetY, value -> { yawOffsetY = value; selectedBearingOffsetMask |= 2; });
        offsetControl(left, top + 264, Component.translatable("screen.create_fire_control.offset_z"), yawOffsetZ, value -> { yawOffsetZ = value; selectedBearingOffsetMask |= 4; });
        addRenderableWidget(styledButton(Component.translatable("gui.back"), button -> backFromBearingSettings(), left + 90, top + 297, 120, 20));
    }
    /**
     * With more than one yaw or more than one pitch bearing bound, Back returns to the group page,
     * since that is where the bearing was picked. Otherwise it returns home.
     */
    private void backFromBearingSettings() { boolean multipleBearings = bearingDevices("YAW").size() > 1 || bearingDevices("PITCH").size() > 1; openPage(multipleBearings ? Page.BEARING_GROUP : Page.HOME); }
    private void buildViewPage() {
        PanelBounds panel = panelBounds();
        int left = formLeft(panel);
        int formWidth = formWidth(panel);
        int top = panel.top;
        numericBox(left + formWidth - 60, top + 34, thirdPersonHeight, value -> thirdPersonHeight = value, false);
        // This must be read before the first offset control is added, or the locking loop would
        // miss or over-reach widgets.
        int offsetWidgetsStart = children().size();
        // Scope offsets do not touch the bearing offset mask.
        offsetControl(left, top + 70, Component.translatable("screen.create_fire_control.offset_x"), scopeOffsetX, value -> scopeOffsetX = value);
        offsetControl(left, top + 96, Component.translatable("screen.create_fire_control.offset_y"), scopeOffsetY, value -> scopeOffsetY = value);
        offsetControl(left, top + 122, Component.translatable("screen.create_fire_control.offset_z"), scopeOffsetZ, value -> scopeOffsetZ = value);
        // Only the widgets added by the three offset controls lie between offsetWidgetsStart and
        // the current child count. That is why the start index is taken before those controls are
        // built and the locking runs before the buttons below are added. With virtual scope on,
        // they are deactivated, given a tooltip and greyed out.
        if (virtualScopeEnabled) for (int i = offsetWidgetsStart; i < children().size(); i++) if (children().get(i) instanceof AbstractWidget widget) { widget.active = false; widget.setTooltip(Tooltip.create(Component.translatable("screen.create_fire_control.virtual_scope.offset_locked"))); if (widget instanceof EditBox box) { box.setEditable(false); box.setTextColor(0x808080); box.setTextColorUneditable(0x808080); } }
        int gap = 8;
        int leftButtonWidth = (formWidth - gap) / 2;
        int rightButtonWidth = formWidth - gap - leftButtonWidth;
        addRenderableWidget(styledButton(Component.translatable("screen.create_fire_control.aim_point_settings"), button -> openPage(Page.AIM_POINT), left, top + 151, leftButtonWidth, 20));
        addRenderableWidget(styledButton(Component.translatable("screen.create_fire_control.pod_cannon_settings"), button -> openPage(Page.POD_CANNON), left + leftButtonWidth + gap, top + 151, rightButtonWidth, 20));
        addRenderableWidget(styledButton(Component.translatable("gui.back"), button -> openPage(Page.HOME), left + 90, top + 183, 120, 20));
    }

    private void buildPodCannonPage() {
        PanelBounds panel = panelBounds();
        int left = formLeft(panel); int formWidth = formWidth(panel); int top = panel.top;
        // Pod cannon limits are clamped to 0..90 degrees on entry.
        numericBox(left + formWidth - 60, top + 55, podCannonDepression, value -> podCannonDepression = Math.max(0, Math.min(90, value)), false);
        numericBox(left + formWidth - 60, top + 86, podCannonElevation, value -> podCannonElevation = Math.max(0, Math.min(90, value)), false);
        addRenderableWidget(styledButton(Component.translatable("gui.back"), button -> openPage(Page.VIEW), left + 90, top + 132, 120, 20));
    }

    private void buildAimPointPage() {
        PanelBounds panel = panelBounds();
        int left = formLeft(panel);
        int top = panel.top;
        aimOffsetControl(left, top + 166, Component.translatable("screen.create_fire_control.aim_offset_x"), viewAimOffsetX, value -> viewAimOffsetX = value);
        aimOffsetControl(left, top + 194, Component.translatable("screen.create_fire_control.aim_offset_y"), viewAimOffsetY, value -> viewAimOffsetY = value);
        addRenderableWidget(styledButton(Component.translatable("gui.back"), button -> openPage(Page.VIEW), left + 90, top + 226, 120, 20));
    }

    private void buildRadarPage() {
        PanelBounds panel = panelBounds();
        int top = panel.top;
        int boxX = contentRight(panel) - 60;
        int fieldsTop = top + 208;
        // Each radar value is clamped in its callback, so the stored fields stay within the ranges
        // shown here. For example, a range of 50 is stored as 200.
        numericBox(boxX, fieldsTop, radarRange, value -> radarRange = Math.max(200, Math.min(20_000, value)), false);
        numericBox(boxX, fieldsTop + 26, radarDepression, value -> radarDepression = Math.max(0, Math.min(90, value)), false);
        numericBox(boxX, fieldsTop + 52, radarElevation, value -> radarElevation = Math.max(0, Math.min(90, value)), false);
        numericBox(boxX, fieldsTop + 78, radarHudScale, value -> radarHudScale = Math.max(40, Math.min(150, value)), false);
        numericBox(boxX, fieldsTop + 104, radarHudX, value -> radarHudX = Math.max(0, Math.min(100, value)), false);
        numericBox(boxX, fieldsTop + 130, radarHudY, value -> radarHudY = Math.max(0, Math.min(100, value)), false);
        numericBox(boxX, fieldsTop + 156, aaProximityFuseRange, value -> aaProximityFuseRange = Math.max(0, Math.min(10, value)), false);
        // Back is centred on the screen rather than on the form, being 120 wide at width / 2 - 60.
        addRenderableWidget(styledButton(Component.translatable("gui.back"), button -> openPage(Page.HOME), width / 2 - 60, top + 396, 120, 20));
    }
    private void buildAircraftPage() {
        PanelBounds panel = panelBounds();
        int boxX = contentRight(panel) - 60, fieldsTop = panel.top + 94;
        int toggleX = formLeft(panel);
        addRenderableWidget(styledButton(radarText("settings"), b -> openPage(Page.AIRCRAFT_RADAR), toggleX, panel.top + 36, formWidth(panel), 20));
        // The salvo toggle sits 32 pixels above the first number box, and green means salvo mode
        // is on.
        addRenderableWidget(styledButton(toggleText("aircraft_rocket_salvo_mode", aircraftRocketSalvoMode), button -> { aircraftRocketSalvoMode = !aircraftRocketSalvoMode; button.setMessage(toggleText("aircraft_rocket_salvo_mode", aircraftRocketSalvoMode)); ((BrassButton) button).setTone(aircraftRocketSalvoMode ? ButtonTone.GREEN : ButtonTone.NORMAL); }, toggleX, fieldsTop - 32, formWidth(panel), 20).setTone(aircraftRocketSalvoMode ? ButtonTone.GREEN : ButtonTone.NORMAL));
        aircraftNumberBox(boxX, fieldsTop, aircraftProximityFuseRange, 0, 10, value -> aircraftProximityFuseRange = value);
        aircraftNumberBox(boxX, fieldsTop + 24, aircraftFuseSafetySeconds, 0, 10, value -> aircraftFuseSafetySeconds = value);
        aircraftNumberBox(boxX, fieldsTop + 48, rwrRange, 200, 100_000, value -> rwrRange = value);
        aircraftNumberBox(boxX, fieldsTop + 72, rwrScale, 40, 180, value -> rwrScale = value);
        aircraftFooter(panel, fieldsTop + 104, Page.HOME);
    }
    private void buildAircraftRadarPage() {
        // Two buttons share the form width with a 6-pixel gap, e.g. 200 gives two buttons of 97.
        PanelBounds panel = panelBounds(); int boxX = contentRight(panel) - 60, fieldsTop = panel.top + aircraftRadarFieldsTop(), left = formLeft(panel), buttonWidth = (formWidth(panel) - 6) / 2;
        addRenderableWidget(styledButton(radarText("search_presets"), b -> openPage(Page.RADAR_SEARCH_PRESETS), left, fieldsTop - 29, buttonWidth, 20));
        addRenderableWidget(styledButton(radarText("distance_presets"), b -> openPage(Page.RADAR_DISTANCE_PRESETS), left + buttonWidth + 6, fieldsTop - 29, buttonWidth, 20));
        aircraftNumberBox(boxX, fieldsTop, aircraftRadarMaxAzimuth, 10, 280, value -> aircraftRadarMaxAzimuth = value);
        aircraftNumberBox(boxX, fieldsTop + 24, aircraftRadarMaxElevation, 2, 280, value -> aircraftRadarMaxElevation = value);
        aircraftNumberBox(boxX, fieldsTop + 48, aircraftRadarDogfightAngle, 1, 90, value -> aircraftRadarDogfightAngle = value);
        aircraftNumberBox(boxX, fieldsTop + 72, aircraftRadarHelmetAngle, 1, 90, value -> aircraftRadarHelmetAngle = value);
        aircraftNumberBox(boxX, fieldsTop + 96, aircraftRadarMinimumTargetSpeed, 0, 2_000, value -> aircraftRadarMinimumTargetSpeed = value);
        aircraftNumberBox(boxX, fieldsTop + 120, aircraftRadarHudScale, 40, 180, value -> aircraftRadarHudScale = value);
        aircraftNumberBox(boxX, fieldsTop + 144, aircraftRadarHudX, 0, 100, value -> aircraftRadarHudX = value);
        aircraftNumberBox(boxX, fieldsTop + 168, aircraftRadarHudY, 0, 100, value -> aircraftRadarHudY = value);
        aircraftFooter(panel, fieldsTop + 198, Page.AIRCRAFT);
    }
    /**
     * Back opens the given page without saving, while Done saves and closes.
     */
    private void aircraftFooter(PanelBounds panel, int footerY, Page back) {
        int left = formLeft(panel), buttonWidth = (formWidth(panel) - 6) / 2;
        addRenderableWidget(styledButton(Component.translatable("gui.back"), b -> openPage(back), left, footerY, buttonWidth, 20));
        addRenderableWidget(styledButton(Component.translatable("gui.done"), b -> saveAndClose(), left + buttonWidth + 6, footerY, buttonWidth, 20).setTone(ButtonTone.GREEN));
    }
}
