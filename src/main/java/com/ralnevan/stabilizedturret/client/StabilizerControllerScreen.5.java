package com.ralnevan.stabilizedturret.client;
import com.ralnevan.stabilizedturret.content.bearing.YawLimits;
import com.ralnevan.stabilizedturret.content.controller.CannonRecoilSettings;
import com.ralnevan.stabilizedturret.network.AssignBearingRolePayload;
import com.ralnevan.stabilizedturret.network.OpenControllerPayload;
import com.ralnevan.stabilizedturret.network.SetCannonMountModePayload;
import com.ralnevan.stabilizedturret.network.SetWirelessFrequencyPayload;
import com.ralnevan.stabilizedturret.network.UnbindDevicePayload;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.DoubleConsumer;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client screen for the controller at initial.pos(). It edits local copies of the controller's
 * settings and devices and sends a packet to the server for each change.
 */
public final class StabilizerControllerScreen extends Screen {
    private final OpenControllerPayload initial;
    private YawLimits yawLimits;
    private double cannonRecoilMagnitude;
    private Component scopeFirst;
    private Component scopeSecond;
    private Component thermalFirst;
    private Component thermalSecond;
    private Component opticalLockFirst;
    private Component opticalLockSecond;
    private Component missileFireFirst;
    private Component missileFireSecond;
    private Component aaMissileFireFirst;
    private Component aaMissileFireSecond;
    private Component radarLockFirst;
    private Component radarLockSecond;
    private Component aircraftMissileFireFirst;
    private Component aircraftMissileFireSecond;
    private Component aircraftWeaponCycleFirst;
    private Component aircraftWeaponCycleSecond;
    private Component aircraftTargetCycleFirst;
    private Component aircraftTargetCycleSecond;
    private Component podViewFirst;
    private Component podViewSecond;
    private Component airToGroundLockFirst;
    private Component airToGroundLockSecond;
    private Component countermeasureFireFirst;
    private Component countermeasureFireSecond;
    private Component freeLookFirst;
    private Component freeLookSecond;
    private Component televisionGuidanceFirst;
    private Component televisionGuidanceSecond;
    private Component laserRangeFirst;
    private Component laserRangeSecond;
    /**
     * A local mirror of the bound devices, changed in place as edits are sent so the page can be
     * redrawn at once.
     */
    private final List<OpenControllerPayload.BoundDevice> devices;
    private int devicePage;
    private OpenControllerPayload.BoundDevice pendingUnbind;
    private OpenControllerPayload.BoundDevice pendingBearingRole;
    private OpenControllerPayload.BoundDevice pendingCannonMountMode;
    /**
     * Holds the bits of yaw fields edited in global mode, as set in yawLimitControls.
     */
    private int globalBearingMask;

    /**
     * Colour variants for styled buttons. GREEN marks the selected yaw center direction.
     */
    private enum ButtonTone {
        NORMAL,
        GREEN,
        RED
    }

    private void addBearingRoleButton(String role, int x, int y) {
        addRenderableWidget(styledButton(
                Component.translatable("screen.create_fire_control.device_type." + role.toLowerCase(Locale.ROOT)),
                b -> assignBearingRole(role),
                x,
                y,
                120,
                20));
    }

    private void setCannonMountMode(boolean podControl) {
        OpenControllerPayload.BoundDevice selected = pendingCannonMountMode;
        if (selected == null) {
            return;
        }
        PacketDistributor.sendToServer(new SetCannonMountModePayload(initial.pos(), selected.targetPos(), podControl));
        // Relies on record equality. The packet is sent even when the device is no longer found in
        // the local list.
        int selectedIndex = devices.indexOf(selected);
        if (selectedIndex >= 0) {
            // Updates the local copy so the page shows the new mode without waiting for a new
            // payload from the server.
            devices.set(selectedIndex, new OpenControllerPayload.BoundDevice(
                    selected.slot(),
                    selected.index(),
                    selected.translationKey(),
                    selected.targetPos(),
                    selected.subLevel(),
                    podControl ? "POD_CONTROL" : "DEFAULT",
                    selected.podOrder(),
                    selected.podReversed()));
        }
        pendingCannonMountMode = null;
        rebuildPage();
    }

    private void assignBearingRole(String role) {
        OpenControllerPayload.BoundDevice selected = pendingBearingRole;
        if (selected == null) {
            return;
        }
        // Picking the role the device already has sends nothing and only closes the role
        // selection.
        if (role.equals(selected.slot())) {
            pendingBearingRole = null;
            rebuildPage();
            return;
        }
        PacketDistributor.sendToServer(new AssignBearingRolePayload(
                initial.pos(), selected.slot(), selected.index(), selected.targetPos(), role));
        // The device is removed before counting, so roleIndex is the number of devices already in
        // the target role. With two YAW devices present, the moved one becomes YAW index 2 and is
        // appended last.
        devices.remove(selected);
        int roleIndex = (int) devices.stream()
                .filter(device -> role.equals(device.slot()))
                .count();
        devices.add(new OpenControllerPayload.BoundDevice(
                role,
                roleIndex,
                selected.translationKey(),
                selected.targetPos(),
                selected.subLevel()));
        // Moving a bearing out of BEARING can leave a gap, so the remaining unassigned bearings
        // are renumbered from 0.
        renumberUnassignedBearings();
        pendingBearingRole = null;
        rebuildPage();
    }

    private void renumberUnassignedBearings() {
        int bearingIndex = 0;
        for (int i = 0; i < devices.size(); i++) {
            OpenControllerPayload.BoundDevice device = devices.get(i);
            if ("BEARING".equals(device.slot())) {
                devices.set(i, new OpenControllerPayload.BoundDevice(
                        device.slot(),
                        bearingIndex++,
                        device.translationKey(),
                        device.targetPos(),
                        device.subLevel()));
            }
        }
    }

    private static boolean isBearingDevice(String slot) {
        return "BEARING".equals(slot) || "YAW".equals(slot) || "PITCH".equals(slot);
    }

    private static boolean isCannonMountDevice(String slot) {
        return "CANNON_MOUNT".equals(slot);
    }

    private void requestUnbind(OpenControllerPayload.BoundDevice device) {
        // YAW and PITCH unbinds wait for a confirmation step. Every other slot is unbound at once
        // and sent with confirmed set to false.
        if ("YAW".equals(device.slot()) || "PITCH".equals(device.slot())) {
            pendingUnbind = device;
            rebuildPage();
            return;
        }
        sendUnbind(device, false);
        removeLocalDevice(device);
        rebuildPage();
    }

    private void sendUnbind(OpenControllerPayload.BoundDevice device, boolean confirmed) {
        PacketDistributor.sendToServer(new UnbindDevicePayload(
                initial.pos(), device.slot(), device.index(), device.targetPos(), confirmed));
    }

    private void removeLocalDevice(OpenControllerPayload.BoundDevice removed) {
        // Matches on slot, index and position rather than whole-record equality.
        devices.removeIf(device -> device.slot().equals(removed.slot())
                && device.index() == removed.index()
                && device.targetPos().equals(removed.targetPos()));
        // Keep the per-type indices of the remaining weapon devices contiguous
        int missileIndex = 0;
        int aaMissileIndex = 0;
        int aircraftRackIndex = 0;
        int aircraftRocketPodIndex = 0;
        int cannonTurretPodIndex = 0;
        int countermeasureLauncherIndex = 0;
        int remoteWeaponStationIndex = 0;
        // New indices follow list order, counting separately for each weapon type. Slots not
        // listed here keep their index.
        for (int i = 0; i < devices.size(); i++) {
            OpenControllerPayload.BoundDevice device = devices.get(i);
            if ("MISSILE_LAUNCHER".equals(device.slot())) {
                devices.set(i, new OpenControllerPayload.BoundDevice(device.slot(), missileIndex++,
                        device.translationKey(), device.targetPos(), device.subLevel()));
            } else if ("AA_MISSILE_LAUNCHER".equals(device.slot())) {
                devices.set(i, new OpenControllerPayload.BoundDevice(device.slot(), aaMissileIndex++,
                        device.translationKey(), device.targetPos(), device.subLevel()));
            } else if ("AIRCRAFT_MISSILE_RACK".equals(device.slot())) {
                devices.set(i, new OpenControllerPayload.BoundDevice(device.slot(), aircraftRackIndex++,
                        device.translationKey(), device.targetPos(), device.subLevel()));
            } else if ("AIRCRAFT_ROCKET_POD".equals(device.slot())) {
                devices.set(i, new OpenControllerPayload.BoundDevice(device.slot(), aircraftRocketPodIndex++,
                        device.translationKey(), device.targetPos(), device.subLevel()));
            } else if ("CANNON_TURRET_POD".equals(device.slot())) {
                devices.set(i, new OpenControllerPayload.BoundDevice(device.slot(), cannonTurretPodIndex++,
                        device.translationKey(), device.targetPos(), device.subLevel()));
            } else if ("COUNTERMEASURE_LAUNCHER".equals(device.slot())) {
                devices.set(i, new OpenControllerPayload.BoundDevice(device.slot(), countermeasureLauncherIndex++,
                        device.translationKey(), device.targetPos(), device.subLevel()));
            } else if ("REMOTE_WEAPON_STATION".equals(device.slot())) {
                devices.set(i, new OpenControllerPayload.BoundDevice(device.slot(), remoteWeaponStationIndex++,
                        device.translationKey(), device.targetPos(), device.subLevel()));
            }
        }
        // Keeps the current page in range after a removal. With 7 devices on page 1, removing one
        // leaves 6, which fit on a single page, so the page drops to 0.
        devicePage = Math.min(devicePage, Math.max(0, devicePageCount() - 1));
    }

    private int devicePageCount() {
        int rows = 6;
        // This is a ceiling division over six rows per page. 13 devices give (13 + 5) / 6 = 3
        // pages, and an empty list still counts as one page.
        return Math.max(1, (devices.size() + rows - 1) / rows);
    }

    /**
     * All widgets are recreated from the fields, so any state change must be stored in a field
     * before this is called.
     */
    private void rebuildPage() {
        clearWidgets();
        buildPage();
    }

    private OffsetSlider offsetControl(int left, int y, Component axis, double current, DoubleConsumer consumer) {
        // When editingCustomBearing() is true, the offset range widens from 20 to 32.
        double limit = editingCustomBearing() ? 32.0 : 20.0;
        int fullWidth = formWidth(panelBounds());
        // The box is right-aligned in the form, and the slider fills the rest less a 10 px gap,
        // with a minimum width of 50. A form width of 200 gives the box at left + 140 and a slider
        // 130 wide.
        int boxX = left + fullWidth
                - 60;
        int boxWidth = 60;
        int sliderWidth = Math.max(50, fullWidth - 10
                - boxWidth);
        // The box is built before the slider, so its responder reaches the slider through this
        // array. The null check covers any call that comes before the slider is stored.
        OffsetSlider[] sliderRef = new OffsetSlider[1];
        EditBox box = numericBox(boxX, y + 3, current, value -> {
            consumer.accept(value);
            if (sliderRef[0] != null) {
                sliderRef[0].setActualValue(value);
            }
        }, true, limit);
        OffsetSlider slider = new OffsetSlider(left, y, sliderWidth, 26, axis, current, limit, value -> {
            consumer.accept(value);
            box.setValue(formatOffset(value, limit));
        });
        sliderRef[0] = slider;
        addRenderableWidget(slider);
        return slider;
    }

    private void yawLimitControls(int left, int y, boolean global) {
        yawLimitControl(
                left,
                y,
                Component.translatable("screen.create_fire_control.yaw_left_limit"),
                yawLimits.left(),
                value -> {
                    yawLimits = new YawLimits(value, yawLimits.right(), yawLimits.centerDirection());
                    if (global) {
                        // In global mode each edited yaw field sets its own bit: 1 for the left
                        // limit, 2 for the right limit and 0x100 for the center direction.
                        globalBearingMask |= 1;
                        updateLocalGlobalDeviceValues("YAW", 1);
                    }
                });
        yawLimitControl(
                left,
                y + 30,
                Component.translatable("screen.create_fire_control.yaw_right_limit"),
                yawLimits.right(),
                value -> {
                    yawLimits = new YawLimits(yawLimits.left(), value, yawLimits.centerDirection());
                    if (global) {
                        globalBearingMask |= 2;
                        updateLocalGlobalDeviceValues("YAW", 2);
                    }
                });
        List<BrassButton> buttons = new ArrayList<>();
        // The array index is the value stored as centerDirection: 0 east, 1 south, 2 west, 3
        // north.
        String[] directions = {"east", "south", "west", "north"};
        int totalWidth = formWidth(panelBounds());
        for (int i = 0; i < 4; i++) {
            int direction = i;
            // Splits the form width into four buttons with 6 px gaps, multiplying before dividing
            // so the remainder is spread out. With a width of 200, buttons start at 0, 51, 103 and
            // 154 and are each 45 wide.
            int buttonX = left + i * (totalWidth + 6) / 4;
            int buttonWidth = (totalWidth + 6) / 4 - 6;
            BrassButton button = styledButton(
                    Component.translatable(
                            "screen.create_fire_control.yaw_center_" + directions[i]),
                    ignored -> {
                        yawLimits = new YawLimits(yawLimits.left(), yawLimits.right(), direction);
                        if (global) {
                            globalBearingMask |= 0x100;
                            updateLocalGlobalDeviceValues("YAW", 0x100);
                        }
                        // Buttons are added in direction order, so list index j matches the
                        // direction. The list is complete by the time any button can be clicked.
                        for (int j = 0; j < buttons.size(); j++) {
                            buttons.get(j).setTone(j == direction
                                    ? ButtonTone.GREEN
                                    : ButtonTone.NORMAL);
                        }
                    },
                    buttonX,
                    y + 76,
                    buttonWidth,
                    20).setTone(i == yawLimits.centerDirection() ? ButtonTone.GREEN : ButtonTone.NORMAL);
            button.setTooltip(Tooltip.create(Component.translatable("screen.create_fire_control.yaw_center_hint")));
            buttons.add(addRenderableWidget(button));
        }
    }

    private void yawLimitControl(int left, int y, Component label, double current, DoubleConsumer consumer) {
        int fullWidth = formWidth(panelBounds());
        int boxX = left + fullWidth
                - 60;
        int boxWidth = 60;
        int sliderWidth = Math.max(50, fullWidth - 10
                - boxWidth);
        YawLimitSlider[] sliderRef = new YawLimitSlider[1];
        EditBox[] boxRef = new EditBox[1];
        EditBox box = numericBox(boxX, y + 3, current, value -> {
            // Unsigned boxes take only digits and one point, but a run of over 300 digits still
            // parses to Infinity. Such a value is dropped instead of being clamped.
            if (!Double.isFinite(value)) {
                return;
            }
            double clamped = YawLimits.clamp(value);
            consumer.accept(clamped);
            if (sliderRef[0] != null) {
                sliderRef[0].setActualValue(clamped);
            }
            // The text is rewritten only when clamping changed the number. Rewriting it every time
            // would reformat partial input such as "1." into "1.00" while the user is typing.
            if (boxRef[0] != null && clamped != value) {
                boxRef[0].setValue(String.format(Locale.ROOT, "%.2f", clamped));
            }
        }, false);
        boxRef[0] = box;
        box.setTooltip(Tooltip.create(Component.translatable("screen.create_fire_control.yaw_limit_hint")));
        YawLimitSlider slider = new YawLimitSlider(left, y, sliderWidth, 26, label, current, value -> {
            consumer.accept(value);
            box.setValue(String.format(Locale.ROOT, "%.2f", value));
        });
        slider.setTooltip(Tooltip.create(Component.translatable("screen.create_fire_control.yaw_limit_hint")));
        sliderRef[0] = slider;
        addRenderableWidget(slider);
    }

    private void aimOffsetControl(int left, int y, Component axis, double current, DoubleConsumer consumer) {
        int fullWidth = formWidth(panelBounds());
        int boxX = left + fullWidth
                - 60;
        int boxWidth = 60;
        int sliderWidth = Math.max(50, fullWidth - 10
                - boxWidth);
        AimOffsetSlider[] sliderRef = new AimOffsetSlider[1];
        EditBox box = numericBox(boxX, y + 3, current, value -> {
            double clamped = roundAimOffset(value);
            consumer.accept(clamped);
            if (sliderRef[0] != null) {
                sliderRef[0].setActualValue(clamped);
            }
        }, true);
        AimOffsetSlider slider = new AimOffsetSlider(left, y, sliderWidth, 26, axis, current, value -> {
            consumer.accept(value);
            box.setValue(formatAimOffset(value));
        });
        sliderRef[0] = slider;
        addRenderableWidget(slider);
    }

    private EditBox numericBox(int x, int y, double value, DoubleConsumer consumer, boolean signed) {
        // Uses the same default limit of 20 as a non-custom offset.
        return numericBox(x, y, value, consumer, signed, 20.0);
    }

    private EditBox numericBox(int x, int y, double value, DoubleConsumer consumer, boolean signed, double limit) {
        EditBox box = new EditBox(font, x, y, 60, 20, Component.empty());
        // Signed boxes are formatted through formatOffset with their limit. Unsigned boxes show
        // two decimals.
        box.setValue(signed ? formatOffset(value, limit) : String.format(Locale.ROOT, "%.2f", value));
        configureNumericBox(box, signed);
        box.setResponder(text -> {
            // Partial input allowed by the filter, such as "-", "." or "-.", throws
            // NumberFormatException. It is ignored, and the last parsed value stays in effect.
            try {
                consumer.accept(Double.parseDouble(text));
            } catch (NumberFormatException ignored) {
            }
        });
        addRenderableWidget(box);
        return box;
    }

    private void aircraftNumberBox(int x, int y, double value, double minimum, double maximum, DoubleConsumer consumer) {
        AircraftNumberBox box = new AircraftNumberBox(font, x, y, value, minimum, maximum, consumer);
        configureNumericBox(box, false);
        addRenderableWidget(box);
    }

    private static Component aircraftAngleLabel(String key, double minimum, double maximum) {
        return Component.translatable(key, formatAircraftNumber(minimum), formatAircraftNumber(maximum));
    }

    /**
     * BigDecimal.valueOf goes through Double.toString. Stripping zeros and printing in plain form
     * turns 45.0 into "45" and 12.5 into "12.5", without scientific notation.
     */
    private static String formatAircraftNumber(double value) {
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    private static void configureNumericBox(EditBox box, boolean signed) {
        box.setTextShadow(false);
        box.setTextColor(0xFFF4EACF);
        box.setTextColorUneditable(0xFF9D9585);
        // The pattern allows every prefix of a decimal number, with a leading minus sign only for
        // signed boxes. Exponents, "NaN" and "Infinity" can never be typed.
        box.setFilter(value -> value.isEmpty()
                || value.matches(signed ? "-?[0-9]*\\.?[0-9]*" : "[0-9]*\\.?[0-9]*"));
    }

    private void cannonRecoilControl(int left, int y) {
        int fullWidth = formWidth(panelBounds());
        int boxX = left + fullWidth
                - 60;
        int boxWidth = 60;
        int sliderWidth = Math.max(50, fullWidth - 10
                - boxWidth);
        CannonRecoilSlider[] sliderRef = new CannonRecoilSlider[1];
        EditBox box = numericBox(boxX, y + 3, cannonRecoilMagnitude, value -> {
            // The box can hold anything up to 100, so the value is clamped before it is stored and
            // passed to the slider.
            cannonRecoilMagnitude = CannonRecoilSettings.clamp(value);
            if (sliderRef[0] != null) {
                sliderRef[0].setActualValue(cannonRecoilMagnitude);
            }
        }, false);
        Component label = Component.translatable("screen.create_fire_control.cannon_recoil_magnitude");
        Tooltip tooltip = Tooltip.create(Component.translatable(
                "screen.create_fire_control.cannon_recoil_magnitude.tooltip"));
        box.setMessage(label);
        // Six characters is enough for the largest accepted value written out in full, "100.00".
        box.setMaxLength(6);
        box.setFilter(value -> {
            // An empty box or a lone "." is allowed while the user is still typing. The
            // responder's parse fails on these, and the value is left unchanged.
            if (value.isEmpty() || value.equals(".")) {
                return true;
            }
            // Accepts at most two digits after the point. Anything that parses above 100 is
            // refused as the user types.
            if (!value.matches("[0-9]*\\.?[0-9]{0,2}")) {
                return false;
            }
            try {
                return Double.parseDouble(value) <= 100.0;
            } catch (NumberFormatException ignored) {
                return false;
            }
        });
        // EditBox.setValue drops text the filter rejects, so the initial value must already pass
        // it. formatRecoil strips trailing zeros to keep it short: 12.50 becomes "12.5" and 100.00
        // becomes "100".
        box.setValue(formatRecoil(cannonRecoilMagnitude));
        box.setTooltip(tooltip);
        CannonRecoilSlider slider = new CannonRecoilSlider(left, y, sliderWidth, 26, label,
                cannonRecoilMagnitude, value -> {
                    cannonRecoilMagnitude = value;
                    box.setValue(formatRecoil(value));
                });
        slider.setTooltip(tooltip);
        sliderRef[0] = slider;
        addRenderableWidget(slider);
    }

    private static String formatRecoil(double value) {
        return String.format(Locale.ROOT, "%.2f", CannonRecoilSettings.clamp(value))
                .replaceAll("\\.?0+$", "");
    }

    private Button frequencyButton(int x, int y, int channel, boolean first, int buttonWidth) {
        // The channel number selects which label pair is shown. Any channel without its own case
        // uses the scope pair.
        Component current = switch (channel) {
            case 1 -> first ? thermalFirst : thermalSecond;
            case 2 -> first ? opticalLockFirst : opticalLockSecond;
            case 3 -> first ? missileFireFirst : missileFireSecond;
            case 4 -> first ? aaMissileFireFirst : aaMissileFireSecond;
            case 5 -> first ? radarLockFirst : radarLockSecond;
            case 6 -> first ? aircraftMissileFireFirst : aircraftMissileFireSecond;
            case 7 -> first ? aircraftWeaponCycleFirst : aircraftWeaponCycleSecond;
            case 8 -> first ? aircraftTargetCycleFirst : aircraftTargetCycleSecond;
            case 9 -> first ? podViewFirst : podViewSecond;
            case 10 -> first ? airToGroundLockFirst : airToGroundLockSecond;
            case 11 -> first ? countermeasureFireFirst : countermeasureFireSecond;
            case 12 -> first ? freeLookFirst : freeLookSecond;
            case 13 -> first ? televisionGuidanceFirst : televisionGuidanceSecond;
            case 15 -> first ? laserRangeFirst : laserRangeSecond;
            default -> first ? scopeFirst : scopeSecond;
        };
        return addRenderableWidget(styledButton(
                frequencyText(first, current),
                b -> {
                    PacketDistributor.sendToServer(new SetWirelessFrequencyPayload(
                            initial.pos(), channel, first));
                    // Shows "-" when there is no player or the main hand is empty. Otherwise it
                    // shows a copy of the held item's name.
                    Component heldName = minecraft == null || minecraft.player == null
                            || minecraft.player.getMainHandItem().isEmpty()
                            ? Component.literal("-")
                            : minecraft.player.getMainHandItem().getHoverName().copy();
                    // This must select the same field for each channel as the switch above, or the
                    // label would change after the page is rebuilt.
                    switch (channel) {
                        case 1 -> {
                            if (first) {
                                thermalFirst = heldName;
                            } else {
                                thermalSecond = heldName;
                            }
                        }
                        case 2 -> {
                            if (first) {
                                opticalLockFirst = heldName;
                            } else {
                                opticalLockSecond = heldName;
                            }
                        }
                        case 3 -> {
                            if (first) {
                                missileFireFirst = heldName;
                            } else {
                                missileFireSecond = heldName;
                            }
                        }
                        case 4 -> {
                            if (first) {
                                aaMissileFireFirst = heldName;
                            } else {
                                aaMissileFireSecond = heldName;
                            }
                        }
                        case 5 -> {
                            if (first) {
                                radarLockFirst = heldName;
                            } else {
                                radarLockSecond = heldName;
                            }
                        }
                        case 6 -> {
                            if (first) {
                                aircraftMissileFireFirst = heldName;
                            } else {
                                aircraftMissileFireSecond = heldName;
                            }
                        }
                        case 7 -> {
                            if (first) {
                                aircraftWeaponCycleFirst = heldName;
                            } else {
                                aircraftWeaponCycleSecond = heldName;
                            }
                        }
                        case 8 -> {
                            if (first) {
                                aircraftTargetCycleFirst = heldName;
                            } else {
                                aircraftTargetCycleSecond = heldName;
                            }
                        }
                        case 9 -> {
                            if (first) {
                                podViewFirst = heldName;
                            } else {
                                podViewSecond = heldName;
                            }
                        }
                        case 10 -> {
                            if (first) {
                                airToGroundLockFirst = heldName;
                            } else {
                                airToGroundLockSecond = heldName;
                            }
                        }
                        case 11 -> {
                            if (first) {
                                countermeasureFireFirst = heldName;
                            } else {
                                countermeasureFireSecond = heldName;
                            }
                        }
                        case 12 -> {
                            if (first) {
                                freeLookFirst = heldName;
                            } else {
                                freeLookSecond = heldName;
                            }
                        }
                        case 13 -> {
                            if (first) {
                                televisionGuidanceFirst = heldName;
                            } else {
                                televisionGuidanceSecond = heldName;
                            }
                        }
                        case 15 -> {
                            if (first) {
                                laserRangeFirst = heldName;
                            } else {
                                laserRangeSecond = heldName;
                            }
                        }
                        default -> {
                            if (first) {
                                scopeFirst = heldName;
                            } else {
                                scopeSecond = heldName;
                            }
                        }
                    }
                    // Updates the clicked button right away. Other buttons for the same channel
                    // pick up the new name only when the page is rebuilt.
                    b.setMessage(frequencyText(first, heldName));
                },
                x,
                y,
                buttonWidth,
                20));
    }
}
