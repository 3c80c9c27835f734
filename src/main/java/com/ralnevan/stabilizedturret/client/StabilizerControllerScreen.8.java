package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.client.remote.InputChordCapture;
import com.ralnevan.stabilizedturret.content.controller.AircraftRadarKeys;
import com.ralnevan.stabilizedturret.content.controller.FireControlWeaponInputs;
import com.ralnevan.stabilizedturret.content.controller.RemoteControllerCompat;
import com.ralnevan.stabilizedturret.content.remote.ControllerInput;
import com.ralnevan.stabilizedturret.network.AircraftRadarControlPayload;
import com.ralnevan.stabilizedturret.network.OpenControllerPayload;
import com.mojang.blaze3d.platform.InputConstants;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Settings screen for a stabilizer controller, split into pages that share one panel. Besides
 * drawing labels, it routes keyboard and mouse input to key capture for radar keys and
 * remote-controller keys.
 */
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

    private Page page = Page.HOME;
    private double viewAimOffsetX;
    private double viewAimOffsetY;
    private boolean virtualScopeEnabled;
    private double radarHudScale;
    private double radarHudX;
    private double radarHudY;
    /**
     * While this is non-null, key presses, key releases and mouse releases all go to radarCapture
     * instead of the screen.
     */
    private AircraftRadarControlPayload.Action capturingRadarKey;
    private final InputChordCapture radarCapture = new InputChordCapture();
    private final List<OpenControllerPayload.BoundDevice> devices;
    private int devicePage;
    /**
     * A non-null value makes the devices page show an unbind confirmation for this device.
     */
    private OpenControllerPayload.BoundDevice pendingUnbind;
    private OpenControllerPayload.BoundDevice pendingBearingRole;
    private OpenControllerPayload.BoundDevice pendingCannonMountMode;
    private String selectedBearingRole;
    /**
     * Non-null while a remote-controller key is being captured. It holds the controller type and
     * action that the key will be stored for.
     */
    private RemoteKeyDropdown capturingRemoteKey;
    private final InputChordCapture wirelessCapture = new InputChordCapture();

    /**
     * Left and top edges are inside, right and bottom edges are outside, so neighbouring panels
     * never both contain the same point.
     */
    private record PanelBounds(int left, int top, int right, int bottom) {
        private boolean contains(double x, double y) {
            return x >= this.left && x < this.right && y >= this.top && y < this.bottom;
        }
    }

    private void renderLabels(GuiGraphics graphics) {
        int y;
        int labelColor = -12765137;
        switch (this.page) {
            case HOME -> {
                this.drawCenteredNoShadow(graphics, this.title, this.width / 2, this.panelBounds().top + 12, 0xFFFFFF);
            }
            case FIRE_CONTROL -> {
                PanelBounds panel = this.panelBounds();
                int left = this.width / 2 - 125;
                this.drawCenteredNoShadow(graphics, Component.translatable("screen.create_fire_control.fire_control_settings"), this.width / 2, panel.top + 12, 0xFFFFFF);
            }
            case BEARING_GROUPS, BEARING_GROUP, BEARING_GLOBAL_SELECT, PITCH_SELECT, YAW_SELECT, SCOPE_PRESETS -> {
                this.drawCenteredNoShadow(graphics, this.pageTitle(), this.width / 2, this.panelBounds().top + 12, 0xFFFFFF);
            }
            case BEARING_GLOBAL -> {
                PanelBounds panel = this.panelBounds();
                int left = this.formLeft(panel);
                int top = panel.top;
                // Any role other than "PITCH", including null, shows the yaw labels.
                boolean pitch = "PITCH".equals(this.selectedBearingRole);
                this.drawCenteredNoShadow(graphics, this.pageTitle(), this.width / 2, top + 12, 0xFFFFFF);
                if (pitch) {
                    graphics.drawString(this.font, Component.translatable("screen.create_fire_control.depression"), left, top + 45, labelColor, false);
                    graphics.drawString(this.font, Component.translatable("screen.create_fire_control.elevation"), left, top + 70, labelColor, false);
                    graphics.drawString(this.font, Component.translatable("screen.create_fire_control.pitch_speed"), left, top + 95, labelColor, false);
                    graphics.drawString(this.font, Component.translatable("screen.create_fire_control.pitch_offset"), left, top + 150, labelColor, false);
                } else {
                    graphics.drawString(this.font, Component.translatable("screen.create_fire_control.yaw_speed"), left, top + 45, labelColor, false);
                    graphics.drawString(this.font, Component.translatable("screen.create_fire_control.yaw_limit_center"), left, top + 132, labelColor, false);
                    graphics.drawString(this.font, Component.translatable("screen.create_fire_control.yaw_offset"), left, top + 203, labelColor, false);
                }
            }
            case PITCH -> {
                PanelBounds panel = this.panelBounds();
                int left = this.formLeft(panel);
                int top = panel.top;
                this.drawCenteredNoShadow(graphics, Component.translatable("screen.create_fire_control.pitch_settings"), this.width / 2, top + 12, 0xFFFFFF);
                this.drawSelectedBearingLabel(graphics, panel, "PITCH");
                graphics.drawString(this.font, Component.translatable("screen.create_fire_control.depression"), left, top + 45, labelColor, false);
                graphics.drawString(this.font, Component.translatable("screen.create_fire_control.elevation"), left, top + 70, labelColor, false);
                graphics.drawString(this.font, Component.translatable("screen.create_fire_control.pitch_speed"), left, top + 95, labelColor, false);
                graphics.drawString(this.font, Component.translatable("screen.create_fire_control.pitch_offset"), left, top + 128, labelColor, false);
            }
            case YAW -> {
                PanelBounds panel = this.panelBounds();
                int left = this.formLeft(panel);
                int top = panel.top;
                this.drawCenteredNoShadow(graphics, Component.translatable("screen.create_fire_control.yaw_settings"), this.width / 2, top + 12, 0xFFFFFF);
                this.drawSelectedBearingLabel(graphics, panel, "YAW");
                graphics.drawString(this.font, Component.translatable("screen.create_fire_control.yaw_speed"), left, top + 49, labelColor, false);
                graphics.drawString(this.font, Component.translatable("screen.create_fire_control.yaw_limit_center"), left, top + 133, labelColor, false);
                graphics.drawString(this.font, Component.translatable("screen.create_fire_control.yaw_offset"), left, top + 202, labelColor, false);
            }
            case VIEW -> {
                PanelBounds panel = this.panelBounds();
                int left = this.formLeft(panel);
                int top = panel.top;
                this.drawCenteredNoShadow(graphics, Component.translatable("screen.create_fire_control.view_settings"), this.width / 2, top + 12, 0xFFFFFF);
                graphics.drawString(this.font, Component.translatable("screen.create_fire_control.third_person_height"), left, top + 40, labelColor, false);
                graphics.drawString(this.font, Component.translatable("screen.create_fire_control.scope_offset"), left, top + 59, this.virtualScopeEnabled ? 0x808080 : labelColor, false);
            }
            case AIM_POINT -> {
                PanelBounds panel = this.panelBounds();
                int left = this.formLeft(panel);
                int top = panel.top;
                this.drawCenteredNoShadow(graphics, Component.translatable("screen.create_fire_control.aim_point_settings"), this.width / 2, top + 12, 0xFFFFFF);
                graphics.drawString(this.font, Component.translatable("screen.create_fire_control.aim_point_preview"), left, top + 37, labelColor, false);
                graphics.drawString(this.font, Component.translatable("screen.create_fire_control.aim_point_help"), left, top + 153, -10331572, false);
            }
            case POD_CANNON -> {
                PanelBounds panel = this.panelBounds();
                int left = this.formLeft(panel);
                int top = panel.top;
                this.drawCenteredNoShadow(graphics, Component.translatable("screen.create_fire_control.pod_cannon_settings"), this.width / 2, top + 12, 0xFFFFFF);
                graphics.drawString(this.font, Component.translatable("screen.create_fire_control.pod_cannon_depression"), left, top + 61, labelColor, false);
                graphics.drawString(this.font, Component.translatable("screen.create_fire_control.pod_cannon_elevation"), left, top + 92, labelColor, false);
            }
            case RADAR -> {
                PanelBounds panel = this.panelBounds();
                int labelX = panel.left + 14;
                // Label rows begin below the radar preview, which ends at panel.top + 196, and are
                // spaced 26 pixels apart.
                int fieldsTop = panel.top + 208 + 6;
                this.drawCenteredNoShadow(graphics, Component.translatable("screen.create_fire_control.radar_settings"), this.width / 2, panel.top + 12, 0xFFFFFF);
                graphics.drawString(this.font, Component.translatable("screen.create_fire_control.radar_preview"), panel.left + 14, panel.top + 35, labelColor, false);
                graphics.drawString(this.font, Component.translatable("screen.create_fire_control.radar_range"), labelX, fieldsTop, labelColor, false);
                graphics.drawString(this.font, Component.translatable("screen.create_fire_control.radar_depression"), labelX, fieldsTop + 26, labelColor, false);
                graphics.drawString(this.font, Component.translatable("screen.create_fire_control.radar_elevation"), labelX, fieldsTop + 52, labelColor, false);
                graphics.drawString(this.font, Component.translatable("screen.create_fire_control.radar_hud_scale"), labelX, fieldsTop + 78, labelColor, false);
                graphics.drawString(this.font, Component.translatable("screen.create_fire_control.radar_hud_x"), labelX, fieldsTop + 104, labelColor, false);
                graphics.drawString(this.font, Component.translatable("screen.create_fire_control.radar_hud_y"), labelX, fieldsTop + 130, labelColor, false);
                graphics.drawString(this.font, Component.translatable("screen.create_fire_control.aa_proximity_fuse_range"), labelX, fieldsTop + 156, labelColor, false);
            }
            case AIRCRAFT -> {
                PanelBounds panel = this.panelBounds();
                int labelX = panel.left + 14;
                int fieldsTop = panel.top + 94 + 6;
                graphics.drawString(this.font, Component.translatable("screen.create_fire_control.aircraft_fuse_range"), labelX, fieldsTop, labelColor, false);
                graphics.drawString(this.font, Component.translatable("screen.create_fire_control.aircraft_fuse_safety"), labelX, fieldsTop + 24, labelColor, false);
                graphics.drawString(this.font, Component.translatable("screen.create_fire_control.rwr_range"), labelX, fieldsTop + 48, labelColor, false);
                graphics.drawString(this.font, Component.translatable("screen.create_fire_control.rwr_scale"), labelX, fieldsTop + 72, labelColor, false);
            }
            case AIRCRAFT_RADAR -> {
                PanelBounds panel = this.panelBounds();
                int labelX = this.formLeft(panel);
                // The rows start from the same offset used for the aircraft radar page's fields,
                // so labels stay level with their fields when that offset changes.
                int fieldsTop = panel.top + this.aircraftRadarFieldsTop() + 6;
                graphics.drawString(this.font, StabilizerControllerScreen.aircraftAngleLabel("screen.create_fire_control.aircraft_radar_max_horizontal", 10.0, 280.0), labelX, fieldsTop, labelColor, false);
                graphics.drawString(this.font, StabilizerControllerScreen.aircraftAngleLabel("screen.create_fire_control.aircraft_radar_max_vertical", 2.0, 280.0), labelX, fieldsTop + 24, labelColor, false);
                graphics.drawString(this.font, StabilizerControllerScreen.aircraftAngleLabel("screen.create_fire_control.aircraft_radar.dogfight_angle", 1.0, 90.0), labelX, fieldsTop + 48, labelColor, false);
                graphics.drawString(this.font, StabilizerControllerScreen.aircraftAngleLabel("screen.create_fire_control.aircraft_radar.helmet_angle", 1.0, 90.0), labelX, fieldsTop + 72, labelColor, false);
                graphics.drawString(this.font, Component.translatable("screen.create_fire_control.aircraft_min_target_speed"), labelX, fieldsTop + 96, labelColor, false);
                graphics.drawString(this.font, Component.translatable("screen.create_fire_control.aircraft_hud_scale"), labelX, fieldsTop + 120, labelColor, false);
                graphics.drawString(this.font, Component.translatable("screen.create_fire_control.aircraft_hud_x"), labelX, fieldsTop + 144, labelColor, false);
                graphics.drawString(this.font, Component.translatable("screen.create_fire_control.aircraft_hud_y"), labelX, fieldsTop + 168, labelColor, false);
            }
            case RADAR_SEARCH_PRESETS, RADAR_DISTANCE_PRESETS -> {
                PanelBounds panel = this.panelBounds();
                int right = this.contentRight(panel);
                y = panel.top + 38;
                // Search presets label yaw and pitch columns, and distance presets label a single
                // column. The break leaves the switch so the distance label is skipped.
                if (this.page == Page.RADAR_SEARCH_PRESETS) {
                    graphics.drawString(this.font, StabilizerControllerScreen.radarText("yaw"), right - 188, y, labelColor, false);
                    graphics.drawString(this.font, StabilizerControllerScreen.radarText("pitch"), right - 121, y, labelColor, false);
                    break;
                }
                graphics.drawString(this.font, StabilizerControllerScreen.radarText("distance"), right - 121, y, labelColor, false);
            }
            case INPUTS -> this.renderInputLabels(graphics);
            case WEAPON_INPUTS -> this.renderWeaponInputLabels(graphics);
            case RADAR_KEYS -> {
                PanelBounds panel = this.panelBounds();
                y = panel.top + 45;
                // One label row per action, 25 pixels apart, in the order of
                // AircraftRadarKeys.ACTIONS.
                for (AircraftRadarControlPayload.Action action : AircraftRadarKeys.ACTIONS) {
                    graphics.drawString(this.font, StabilizerControllerScreen.radarKeyLabel(action), this.formLeft(panel), y, labelColor, false);
                    y += 25;
                }
            }
            case DEVICES -> this.renderDeviceLabels(graphics);
            default -> {
            }
        }
    }

    private void renderDeviceLabels(GuiGraphics graphics) {
        PanelBounds panel = this.panelBounds();
        this.drawCenteredNoShadow(graphics, Component.translatable("screen.create_fire_control.devices"), this.width / 2, panel.top + 12, 0xFFFFFF);
        // Only one confirmation is shown at a time, in this priority: unbind, then bearing role,
        // then cannon mount mode. Each returns early, hiding the device list and the page counter.
        if (this.pendingUnbind != null) {
            this.drawCenteredNoShadow(graphics, Component.translatable("screen.create_fire_control.unbind_confirm_title"), this.width / 2, panel.top + 60, -12765137);
            this.drawCenteredNoShadow(graphics, this.deviceDisplayName(this.pendingUnbind), this.width / 2, panel.top + 86, -12765137);
            this.drawCenteredNoShadow(graphics, Component.translatable("screen.create_fire_control.unbind_bearing_warning"), this.width / 2, panel.top + 112, -8768468);
            return;
        }
        if (this.pendingBearingRole != null) {
            this.drawCenteredNoShadow(graphics, Component.translatable("screen.create_fire_control.choose_bearing_role"), this.width / 2, panel.top + 46, -12765137);
            this.drawCenteredNoShadow(graphics, this.deviceDisplayName(this.pendingBearingRole), this.width / 2, panel.top + 60, -12765137);
            return;
        }
        if (this.pendingCannonMountMode != null) {
            this.drawCenteredNoShadow(graphics, Component.translatable("screen.create_fire_control.choose_cannon_mount_mode"), this.width / 2, panel.top + 46, -12765137);
            this.drawCenteredNoShadow(graphics, this.deviceDisplayName(this.pendingCannonMountMode), this.width / 2, panel.top + 60, -12765137);
            return;
        }
        // An empty list shows only the empty message. The page counter below is still drawn.
        if (this.devices.isEmpty()) {
            this.drawCenteredNoShadow(graphics, Component.translatable("screen.create_fire_control.devices_empty"), this.width / 2, panel.top + 105, -12765137);
        } else {
            // Six devices per page. Page 1 covers indices 6 to 11, and end is clamped to the list
            // size, so the last page may show fewer rows.
            int start = this.devicePage * 6;
            int end = Math.min(this.devices.size(), start + 6);
            for (int i = start; i < end; ++i) {
                OpenControllerPayload.BoundDevice device = this.devices.get(i);
                String position = " [" + device.targetPos().getX() + ", " + device.targetPos().getY() + ", " + device.targetPos().getZ() + "]";
                // The physical marker is appended only for devices whose subLevel flag is set.
                String physical = device.subLevel() ? " ? " + Component.translatable("screen.create_fire_control.device_physical").getString() : "";
                String label = this.deviceDisplayName(device).getString() + position + physical;
                // Bearings and cannon mounts have an extra control button, leaving less room for the label
                int labelRight = isBearingDevice(device.slot()) || isCannonMountDevice(device.slot()) ? panel.right - 64 - 4 - 60 : panel.right - 64 - 4;
                // At least 24 pixels are kept so a narrow panel still shows a clipped prefix.
                // Without this floor the width could go to zero or below.
                int labelWidth = Math.max(24, labelRight - (panel.left + 14) - 8);
                String clipped = this.font.plainSubstrByWidth(label, labelWidth);
                // Rows are placed relative to the first entry of the page, 25 pixels apart.
                graphics.drawString(this.font, clipped, panel.left + 14, panel.top + 45 + (i - start) * 25, -12765137, false);
            }
        }
        // The page index is zero-based, so one is added for display.
        this.drawCenteredNoShadow(graphics, Component.translatable("screen.create_fire_control.device_page", this.devicePage + 1, this.devicePageCount()), this.width / 2, panel.bottom - 49, -10331572);
    }

    private Component deviceDisplayName(OpenControllerPayload.BoundDevice device) {
        // Locale.ROOT keeps the lowercase translation key the same whatever the user's default
        // locale is.
        Component type = Component.translatable("screen.create_fire_control.device_type." + device.slot().toLowerCase(Locale.ROOT));
        MutableComponent result = Component.empty().append(type);
        if (isCannonMountDevice(device.slot())) {
            // Any podMode other than "POD_CONTROL", including null, shows the default mode.
            String mode = "POD_CONTROL".equals(device.podMode()) ? "pod_control" : "default";
            result.append(" (").append(Component.translatable("screen.create_fire_control.cannon_mount_mode." + mode)).append(")");
        }
        return result.append(" | ").append(Component.translatable(device.translationKey()));
    }

    private Component inputActionLabel(int action) {
        return FireControlWeaponInputs.label(action);
    }

    private void drawCenteredNoShadow(GuiGraphics graphics, Component text, int centerX, int y, int color) {
        // Integer halving shifts text with an odd width one pixel left of true centre.
        graphics.drawString(this.font, text, centerX - this.font.width(text) / 2, y, color, false);
    }

    private void renderAimPointPreview(GuiGraphics graphics) {
        PanelBounds panel = this.panelBounds();
        int left = panel.left + 14;
        int top = panel.top + 50;
        int right = this.contentRight(panel);
        int bottom = top + 96;
        graphics.fill(left, top, right, bottom, -13026762);
        graphics.fill(left + 2, top + 2, right - 2, bottom - 2, -9338774);
        for (int x = left + 22; x < right; x += 22) {
            graphics.fill(x, top + 2, x + 1, bottom - 2, 678394219);
        }
        for (int y = top + 18; y < bottom; y += 18) {
            graphics.fill(left + 2, y, right - 2, y + 1, 678394219);
        }
        int centerX = (left + right) / 2;
        int centerY = (top + bottom) / 2;
        // Offsets are percentages of the preview box measured from its centre. In a 200-pixel-wide
        // box, an offset of 10 puts the view reticle 20 pixels right of centre. The offset is
        // rounded before scaling.
        int desiredX = centerX + (int)Math.round((double)(right - left) * StabilizerControllerScreen.roundAimOffset(this.viewAimOffsetX) / 100.0);
        int desiredY = centerY + (int)Math.round((double)(bottom - top) * StabilizerControllerScreen.roundAimOffset(this.viewAimOffsetY) / 100.0);
        ThirdPersonAimHudRenderer.drawViewReticle(graphics, desiredX, desiredY);
        // The cannon reticle stays at the centre, so the gap between the two reticles shows the
        // configured offset.
        ThirdPersonAimHudRenderer.drawCannonReticle(graphics, centerX, centerY);
    }

    private void renderRadarPreview(GuiGraphics graphics) {
        PanelBounds panel = this.panelBounds();
        int left = panel.left + 14;
        int top = panel.top + 48;
        // The preview is never narrower than 80 pixels, even when the content area is smaller.
        int previewWidth = Math.max(80, this.contentRight(panel) - left);
        int previewHeight = 148;
        graphics.fill(left, top, left + previewWidth, top + previewHeight, -13026762);
        graphics.fill(left + 2, top + 2, left + previewWidth - 2, top + previewHeight - 2, -9735062);
        // The HUD is 84 pixels at scale 100, clamped between 32 and the preview's smaller side
        // minus 8. With height 148, scale 150 gives 126, and scale 200 is capped at 140. If the
        // preview is tiny, the 32-pixel minimum wins.
        int size = Math.max(32, Math.min(Math.min(previewWidth, previewHeight) - 8, (int)Math.round(84.0 * this.radarHudScale / 100.0)));
        // Positions are percentages of the space left after the HUD and a 4-pixel margin on each
        // side. With width 200 and size 84, availableX is 108, so X = 50 places the HUD 54 pixels
        // past the margin.
        int availableX = previewWidth - size - 8;
        int availableY = previewHeight - size - 8;
        int x = left + 4 + (int)Math.round((double)availableX * this.radarHudX / 100.0);
        int y = top + 4 + (int)Math.round((double)availableY * this.radarHudY / 100.0);
        RadarHudRenderer.renderPreview(graphics, x, y, size);
    }

    /**
     * Radar-key capture is checked first, then remote-key capture. Default screen handling only
     * runs when neither is active.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Every key is consumed while a radar key is being captured, so Escape clears the binding
        // instead of closing the screen.
        if (this.capturingRadarKey != null) {
            // Escape clears the radar key
            if (keyCode == 256) {
                this.setRadarKey("");
            } else if (this.radarCapture.press(RadarKeyHandler.channel(InputConstants.getKey(keyCode, scanCode)))) {
                this.rebuildPage();
            }
            return true;
        }
        if (this.capturingRemoteKey == null) {
            return super.keyPressed(keyCode, scanCode, modifiers);
        }
        RemoteKeyDropdown capture = this.capturingRemoteKey;
        // Escape (GLFW 256) clears the remote binding. Returning before super keeps the screen
        // open.
        if (keyCode == 256) {
            this.selectRemoteKey(capture.type(), capture.action(), "");
            return true;
        }
        // Wireless controllers take a chord that is finished on key or mouse release. The other
        // controller types take a single key, translated to a signal right away.
        if (capture.type() == RemoteControllerCompat.Type.WIRELESS) {
            if (this.wirelessCapture.press(ControllerInput.channel(false, keyCode))) {
                this.rebuildPage();
            }
            return true;
        }
        // Backspace and Delete clear the key
        if (keyCode == 259 || keyCode == 261) {
            this.selectRemoteKey(capture.type(), capture.action(), "");
            return true;
        }
        // Backspace and Delete only clear non-wireless bindings. The wireless branch above has
        // already returned, so there they become part of the chord.
        String signal = ControllerKeyMappingCompat.signalForKeyboardKey(capture.type(), keyCode, scanCode);
        // A null signal means the key has no mapping for this controller type. The capture stays
        // active and a hint appears above the hotbar, so the user can try another key.
        if (signal == null) {
            if (this.minecraft != null && this.minecraft.player != null) {
                this.minecraft.player.displayClientMessage(Component.translatable(capture.type() == RemoteControllerCompat.Type.ADVANCED
                    ? "message.create_fire_control.advanced_key_not_bound"
                    : "message.create_fire_control.normal_key_not_bound"), true);
            }
            return true;
        }
        this.selectRemoteKey(capture.type(), capture.action(), signal);
        return true;
    }

    @Override
    public boolean keyReleased(int key, int scan, int modifiers) {
        if (this.capturingRadarKey != null) {
            // Releasing a key ends radar capture; the released channel is handed to
            // finishRadarCapture.
            this.finishRadarCapture(RadarKeyHandler.channel(InputConstants.getKey(key, scan)));
            return true;
        }
        if (this.capturingRemoteKey != null && this.capturingRemoteKey.type() == RemoteControllerCompat.Type.WIRELESS) {
            this.finishWirelessCapture(ControllerInput.channel(false, key));
            return true;
        }
        return super.keyReleased(key, scan, modifiers);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        if (this.capturingRadarKey != null) {
            // Mouse buttons end the capture the same way as keys, through the mouse variant of the
            // channel.
            this.finishRadarCapture(ControllerInput.channel(true, button));
            return true;
        }
        if (this.capturingRemoteKey != null && this.capturingRemoteKey.type() == RemoteControllerCompat.Type.WIRELESS) {
            this.finishWirelessCapture(ControllerInput.channel(true, button));
            return true;
        }
        return super.mouseReleased(x, y, button);
    }

    private void finishWirelessCapture(String channel) {
        // An empty result leaves the capture running, so no empty binding is stored.
        List<String> keys = this.wirelessCapture.release(channel);
        if (!keys.isEmpty()) {
            RemoteKeyDropdown capture = this.capturingRemoteKey;
            // The held inputs are stored as one string joined with "+", in the order release
            // returns them. Two inputs become "first+second".
            this.selectRemoteKey(capture.type(), capture.action(), String.join("+", keys));
        }
    }

    /**
     * Records which controller type and action a key capture belongs to. Key handling reads only
     * type and action.
     */
    private record RemoteKeyDropdown(
        RemoteControllerCompat.Type type,
        int action,
        int x,
        int y,
        int buttonWidth
    ) {
    }
}
