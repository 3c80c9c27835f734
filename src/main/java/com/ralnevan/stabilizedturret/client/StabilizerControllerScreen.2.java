package com.ralnevan.stabilizedturret.client;
import com.ralnevan.stabilizedturret.content.bearing.YawLimits;
import com.ralnevan.stabilizedturret.content.controller.ScopePreset;
import com.ralnevan.stabilizedturret.network.OpenControllerPayload;
import java.util.List;
import java.util.function.DoubleConsumer;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

public final class StabilizerControllerScreen extends Screen {
    private final OpenControllerPayload initial;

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

    private double depression;
    private double elevation;
    private double yawSpeed;
    private YawLimits yawLimits;
    private double pitchSpeed;
    private boolean yawReversed;
    private boolean pitchReversed;
    private boolean yawBearingHeadHidden;
    private boolean pitchBearingHeadHidden;
    private double yawOffsetX;
    private double yawOffsetY;
    private double yawOffsetZ;
    private double pitchOffsetX;
    private double pitchOffsetY;
    private double pitchOffsetZ;
    private boolean virtualScopeEnabled;
    private ScopePreset scopePreset;
    private boolean stabilizerEnabled;
    private boolean stabilizerReactionEnabled;
    private boolean mobileShotCompensationEnabled;
    private boolean headAimEnabled;
    private boolean remoteHeadAimEnabled;
    private final List<OpenControllerPayload.BoundDevice> devices;
    private String selectedBearingRole;
    private BlockPos selectedBearingPos;
    private int selectedBearingGroup;
    private int globalBearingMask;

    private enum ButtonTone {
        NORMAL,
        GREEN,
        RED
    }

    private record PanelBounds(int left, int top, int right, int bottom) {
        private boolean contains(final double x, final double y) {
            return x >= this.left && x < this.right && y >= this.top && y < this.bottom;
        }
    }

    /**
     * Builds the fire-control page top to bottom. Rows sit 30 px apart, and the recoil control
     * takes 36 px. The optional compensation and recoil rows push every later row down, so the
     * layout depends on stabilizerReactionEnabled when the page is built.
     */
    private void buildFireControlPage() {
        PanelBounds panel = panelBounds();
        int left = formLeft(panel);
        int controlWidth = formWidth(panel);
        int gap = 10;
        // The right button gets whatever width the left one leaves, so an odd width still fills
        // the row exactly. For example, a controlWidth of 211 gives 100 px on the left, a 10 px
        // gap and 101 px on the right.
        int leftButtonWidth = (controlWidth - gap) / 2;
        int rightButtonWidth = controlWidth - gap - leftButtonWidth;
        int top = panel.top() + 42;
        addRenderableWidget(
            styledButton(
                toggleText("stabilizer", stabilizerEnabled),
                button -> {
                    stabilizerEnabled = !stabilizerEnabled;
                    button.setMessage(toggleText("stabilizer", stabilizerEnabled));
                    ((StabilizerControllerScreen.BrassButton) button).setTone(
                        stabilizerEnabled ? ButtonTone.GREEN : ButtonTone.NORMAL
                    );
                },
                left,
                top,
                leftButtonWidth,
                20
            ).setTone(stabilizerEnabled ? ButtonTone.GREEN : ButtonTone.NORMAL)
        );
        addRenderableWidget(
            styledButton(
                toggleText("head_aim", headAimEnabled),
                button -> {
                    headAimEnabled = !headAimEnabled;
                    button.setMessage(toggleText("head_aim", headAimEnabled));
                    ((StabilizerControllerScreen.BrassButton) button).setTone(
                        headAimEnabled ? ButtonTone.GREEN : ButtonTone.NORMAL
                    );
                },
                left + leftButtonWidth + gap,
                top,
                rightButtonWidth,
                20
            ).setTone(headAimEnabled ? ButtonTone.GREEN : ButtonTone.NORMAL)
        );
        addRenderableWidget(
            styledButton(
                toggleText("remote_head_aim", remoteHeadAimEnabled),
                button -> {
                    // 没有远程终端时拒绝开启，并在动作栏提示
                    if (!initial.remoteTerminalAvailable()) {
                        remoteHeadAimEnabled = false;
                        button.setMessage(toggleText("remote_head_aim", false));
                        ((StabilizerControllerScreen.BrassButton) button).setTone(ButtonTone.RED);
                        // The client or player can be missing while the screen is open, so the
                        // action-bar message (overlay flag true) is only sent when both exist.
                        if (minecraft != null && minecraft.player != null) {
                            minecraft.player.displayClientMessage(
                                Component.translatable("message.create_fire_control.remote_terminal_missing"),
                                true
                            );
                        }
                        // This return keeps the normal toggle below from turning the option back
                        // on.
                        return;
                    }
                    remoteHeadAimEnabled = !remoteHeadAimEnabled;
                    button.setMessage(toggleText("remote_head_aim", remoteHeadAimEnabled));
                    ((StabilizerControllerScreen.BrassButton) button).setTone(
                        remoteHeadAimEnabled ? ButtonTone.GREEN : ButtonTone.NORMAL
                    );
                },
                left,
                top + 30,
                controlWidth,
                20
            ).setTone(!initial.remoteTerminalAvailable()
                ? ButtonTone.RED
                : (remoteHeadAimEnabled ? ButtonTone.GREEN : ButtonTone.NORMAL))
        );
        // The label and tooltip depend on the reaction mode. Reopening the page rebuilds it, which
        // adds or removes the compensation and recoil rows.
        BrassButton implementation = styledButton(stabilizerImplementationText(), button -> {
            stabilizerReactionEnabled = !stabilizerReactionEnabled;
            openPage(Page.FIRE_CONTROL);
        }, left, top + 60, controlWidth, 20);
        implementation.setTooltip(stabilizerImplementationTooltip());
        addRenderableWidget(implementation);
        int nextRow = top + 90;
        BrassButton virtualScope = styledButton(
            toggleText("virtual_scope", virtualScopeEnabled),
            button -> {
                virtualScopeEnabled = !virtualScopeEnabled;
                button.setMessage(toggleText("virtual_scope", virtualScopeEnabled));
                ((StabilizerControllerScreen.BrassButton) button).setTone(
                    virtualScopeEnabled ? ButtonTone.GREEN : ButtonTone.NORMAL
                );
            },
            left,
            nextRow,
            controlWidth,
            20
        ).setTone(virtualScopeEnabled ? ButtonTone.GREEN : ButtonTone.NORMAL);
        // An already enabled scope stays clickable so it can be turned off even when a reason now
        // blocks enabling it. An empty reason means the scope is available.
        virtualScope.active = virtualScopeEnabled || initial.virtualScopeUnavailableReason().isEmpty();
        // A non-empty reason is turned into a message key by adding the
        // "message.create_fire_control." prefix, so every reason string needs a matching
        // translation.
        virtualScope.setTooltip(Tooltip.create(Component.translatable(initial.virtualScopeUnavailableReason().isEmpty()
            ? "screen.create_fire_control.virtual_scope.tooltip"
            : "message.create_fire_control." + initial.virtualScopeUnavailableReason())));
        addRenderableWidget(virtualScope);
        nextRow += 30;
        if (stabilizerReactionEnabled) {
            BrassButton compensation = styledButton(toggleText("mobile_shot_compensation", mobileShotCompensationEnabled), button -> {
                mobileShotCompensationEnabled = !mobileShotCompensationEnabled;
                button.setMessage(toggleText("mobile_shot_compensation", mobileShotCompensationEnabled));
                ((StabilizerControllerScreen.BrassButton) button).setTone(
                    mobileShotCompensationEnabled ? ButtonTone.GREEN : ButtonTone.NORMAL
                );
            }, left, nextRow, controlWidth, 20)
                .setTone(mobileShotCompensationEnabled ? ButtonTone.GREEN : ButtonTone.NORMAL);
            compensation.setTooltip(Tooltip.create(Component.translatable("screen.create_fire_control.mobile_shot_compensation.tooltip")));
            addRenderableWidget(compensation);
            nextRow += 30;
            cannonRecoilControl(left, nextRow);
            nextRow += 36;
        }
        addRenderableWidget(
            styledButton(
                scopePresetText(),
                button -> openPage(Page.SCOPE_PRESETS),
                left,
                nextRow,
                controlWidth,
                20
            )
        );
        addRenderableWidget(
            styledButton(
                Component.translatable("gui.back"),
                button -> openPage(Page.HOME),
                left + (controlWidth - 120) / 2,
                nextRow + 32,
                120,
                20
            )
        );
    }

    /**
     * Opens settings for one axis role and skips pages that would offer no real choice.
     * selectedBearingPos set to null means no single bearing is chosen.
     */
    private void openBearingSettingsPage(final String role) {
        final List<OpenControllerPayload.BoundDevice> candidates = bearingDevices(role);
        // 只有重炮武器站时没有可选轴承，直接进入对应轴的设置页
        if (candidates.isEmpty() && hasExclusiveHeavyCannonConfiguration()) {
            selectedBearingRole = role;
            selectedBearingPos = null;
            openPage("PITCH".equals(role) ? Page.PITCH : Page.YAW);
            return;
        }
        // 只有唯一候选且没有多台轴承时跳过分组页
        final boolean multipleBearings = bearingDevices("YAW").size() > 1 || bearingDevices("PITCH").size() > 1;
        if (!multipleBearings && candidates.size() == 1) {
            selectBearing(candidates.get(0), role);
            openPage("PITCH".equals(role) ? Page.PITCH : Page.YAW);
            return;
        }
        selectedBearingRole = role;
        selectedBearingPos = null;
        selectedBearingGroup = 0;
        openPage(Page.BEARING_GROUPS);
    }

    /**
     * True only when exactly one remote weapon station is bound, it has this heavy-cannon
     * translation key, and no bearing, cannon mount or missile launcher of any kind is bound.
     */
    private boolean hasExclusiveHeavyCannonConfiguration() {
        final List<OpenControllerPayload.BoundDevice> stations = devices.stream()
            .filter(device -> "REMOTE_WEAPON_STATION".equals(device.slot()))
            .toList();
        return stations.size() == 1
            && "block.mianbaos_modernwarfare.heavycannonweaponstation".equals(stations.get(0).translationKey())
            && devices.stream().noneMatch(device -> "YAW".equals(device.slot())
                || "PITCH".equals(device.slot())
                || "CANNON_MOUNT".equals(device.slot())
                || "MISSILE_LAUNCHER".equals(device.slot())
                || "AA_MISSILE_LAUNCHER".equals(device.slot()));
    }

    /**
     * Presets are laid out in two columns 130 px apart and rows 28 px apart. For example, index 5
     * lands at left + 130, top + 56.
     */
    private void buildScopePresetsPage() {
        PanelBounds panel = panelBounds();
        // The 250 px grid (two 120 px buttons and a 10 px gap) is centered on the screen, and left
        // + 65 centers the back button under it.
        int left = width / 2 - 125;
        int top = panel.top() + 42;
        ScopePreset[] presets = ScopePreset.values();
        for (int index = 0; index < presets.length; index++) {
            final ScopePreset preset = presets[index];
            int x = left + (index % 2) * 130;
            int y = top + (index / 2) * 28;
            addRenderableWidget(
                styledButton(Component.translatable(preset.translationKey()), button -> {
                    scopePreset = preset;
                    // Reopening the page rebuilds the buttons so the green tone moves to the newly
                    // chosen preset.
                    openPage(Page.SCOPE_PRESETS);
                }, x, y, 120, 20)
                    .setTone(scopePreset == preset ? ButtonTone.GREEN : ButtonTone.NORMAL)
            );
        }
        addRenderableWidget(
            styledButton(
                Component.translatable("gui.back"),
                button -> openPage(Page.FIRE_CONTROL),
                left + 65,
                top + 122,
                120,
                20
            )
        );
    }

    private void buildBearingGroupsPage() {
        PanelBounds panel = panelBounds();
        final List<OpenControllerPayload.BoundDevice> yaws = bearingDevices("YAW");
        // A negative bearingGroup means the device has no group.
        final boolean hasGroupMetadata = yaws.stream().anyMatch(device -> device.bearingGroup() >= 0);
        // With group metadata, the count is the highest group index plus one. For example, groups
        // 0 and 2 give three buttons, and the empty group 1 shows the default label. Without
        // metadata there is one group per yaw bearing. At least one button is always shown.
        final int groupCount = hasGroupMetadata
            ? Math.max(1, yaws.stream().mapToInt(device -> device.bearingGroup() + 1).max().orElse(1))
            : Math.max(1, yaws.size());
        final int left = panel.left() + 14;
        // This local hides Screen.width. Buttons are never narrower than 120 px.
        final int width = Math.max(120, contentRight(panel) - left);
        final int top = panel.top() + 48;
        for (int index = 0; index < groupCount; index++) {
            // The lambda gets its own final copy of the loop index.
            final int group = index;
            final List<OpenControllerPayload.BoundDevice> groupYaws = groupDevices("YAW", group);
            // With no yaw bearings at all, the single group shows only the default label.
            final Component label = yaws.isEmpty()
                ? Component.translatable("screen.create_fire_control.bearing_group_default")
                : Component.translatable("screen.create_fire_control.bearing_group", index + 1)
                    .append(" | ")
                    .append(groupYaws.isEmpty()
                        ? Component.translatable("screen.create_fire_control.bearing_group_default")
                        : Component.literal(groupYaws.stream()
                            .map(this::deviceDisplayName)
                            .map(Component::getString)
                            .reduce((leftText, rightText) -> leftText + ", " + rightText)
                            .orElse("")));
            addRenderableWidget(styledButton(label, button -> {
                selectedBearingGroup = group;
                openPage(Page.BEARING_GROUP);
            }, left, top + index * 28, width, 20));
        }
        addBearingFooter(Page.HOME);
    }

    private void buildBearingGroupPage() {
        PanelBounds panel = panelBounds();
        final List<OpenControllerPayload.BoundDevice> yaws = groupDevices("YAW", selectedBearingGroup);
        final List<OpenControllerPayload.BoundDevice> allPitches = bearingDevices("PITCH");
        // Pitch bearings without a group (negative index) appear in every group, next to the
        // pitches assigned to this group.
        final List<OpenControllerPayload.BoundDevice> pitches = allPitches.stream()
            .filter(device -> device.bearingGroup() < 0 || device.bearingGroup() == selectedBearingGroup)
            .toList();
        final int left = panel.left() + 14;
        final int width = Math.max(120, contentRight(panel) - left);
        final int top = panel.top() + 48;
        int row = 0;
        for (final OpenControllerPayload.BoundDevice yaw : yaws) {
            // Yaw labels always use index 0. Pitch labels are numbered by their position in the
            // filtered list.
            addRenderableWidget(styledButton(bearingSelectionLabel(yaw, 0), button -> {
                selectBearing(yaw, "YAW");
                openPage(Page.YAW);
            }, left, top + row++ * 28, width, 20));
        }
        for (int index = 0; index < pitches.size(); index++) {
            final OpenControllerPayload.BoundDevice pitch = pitches.get(index);
            addRenderableWidget(styledButton(bearingSelectionLabel(pitch, index), button -> {
                selectBearing(pitch, "PITCH");
                openPage(Page.PITCH);
            }, left, top + row++ * 28, width, 20));
        }
        // When the group has nothing to list, one placeholder button leads back to the group
        // overview.
        if (row == 0) {
            addRenderableWidget(styledButton(Component.translatable("screen.create_fire_control.bearing_selection_empty"),
                button -> openPage(Page.BEARING_GROUPS), left, top, width, 20));
        }
        addBearingFooter(Page.BEARING_GROUPS);
    }

    /**
     * Edits one axis role for all of its bearings at once. Each change sets its bit in
     * globalBearingMask and is copied into the local device list right away.
     */
    private void buildGlobalBearingPage() {
        final PanelBounds panel = panelBounds();
        final int left = formLeft(panel);
        final int top = panel.top();
        final boolean pitch = "PITCH".equals(selectedBearingRole);
        int buttonTop;
        int offsetTop;
        // Clears any single-bearing selection so edits here apply to the whole role.
        selectedBearingPos = null;

        // 水平轴全局页显示转动限位；俯仰页只保留俯角/仰角与速度。
        if (pitch) {
            globalNumericBox(
                    left + formWidth(panel) - 60,
                    top + 42,
                    depression,
                    value -> {
                        depression = value;
                        // Bit meanings: 1 depression, 2 elevation, 4 speed, 8 reversed, 0x10 head
                        // hidden, 0x20/0x40/0x80 offset X/Y/Z. For yaw, 0x100 covers the center
                        // direction, and bits 1 and 2 also carry the left and right yaw limits.
                        globalBearingMask |= 1;
                        updateLocalGlobalDeviceValues("PITCH", 1);
                    }
            );
            globalNumericBox(
                    left + formWidth(panel) - 60,
                    top + 67,
                    elevation,
                    value -> {
                        elevation = value;
                        globalBearingMask |= 2;
                        updateLocalGlobalDeviceValues("PITCH", 2);
                    }
            );
            globalNumericBox(
                    left + formWidth(panel) - 60,
                    top + 92,
                    pitchSpeed,
                    value -> {
                        pitchSpeed = value;
                        globalBearingMask |= 4;
                        updateLocalGlobalDeviceValues("PITCH", 4);
                    }
            );
            // The pitch layout has three numeric rows. The yaw layout has a speed row and the
            // taller limit controls, so its buttons and offsets start lower.
            buttonTop = top + 118;
            offsetTop = top + 180;
        } else {
            globalNumericBox(
                    left + formWidth(panel) - 60,
                    top + 42,
                    yawSpeed,
                    value -> {
                        yawSpeed = value;
                        globalBearingMask |= 4;
                        updateLocalGlobalDeviceValues("YAW", 4);
                    }
            );
            yawLimitControls(left, top + 67, true);
            buttonTop = top + 174;
            offsetTop = top + 221;
        }

        addRenderableWidget(styledButton(
                toggleText("hide_bearing_head", pitch ? pitchBearingHeadHidden : yawBearingHeadHidden),
                button -> {
                    if (pitch) {
                        pitchBearingHeadHidden = !pitchBearingHeadHidden;
                    } else {
                        yawBearingHeadHidden = !yawBearingHeadHidden;
                    }
                    // 0x10 and 16 are the same bit, so the flag recorded in the mask and the field
                    // written to the devices match.
                    globalBearingMask |= 0x10;
                    updateLocalGlobalDeviceValues(pitch ? "PITCH" : "YAW", 16);
                    button.setMessage(toggleText(
                            "hide_bearing_head",
                            pitch ? pitchBearingHeadHidden : yawBearingHeadHidden
                    ));
                },
                left,
                buttonTop,
                (formWidth(panel) - 8) / 2,
                20
        ));

        addRenderableWidget(styledButton(
                toggleText(pitch ? "pitch_reversed" : "yaw_reversed", pitch ? pitchReversed : yawReversed),
                button -> {
                    if (pitch) {
                        pitchReversed = !pitchReversed;
                    } else {
                        yawReversed = !yawReversed;
                    }
                    globalBearingMask |= 8;
                    updateLocalGlobalDeviceValues(pitch ? "PITCH" : "YAW", 8);
                    button.setMessage(toggleText(
                            pitch ? "pitch_reversed" : "yaw_reversed",
                            pitch ? pitchReversed : yawReversed
                    ));
                },
                left + (formWidth(panel) + 8) / 2,
                buttonTop,
                (formWidth(panel) - 8) / 2,
                20
        ));

        // The axisIndex values 0, 1 and 2 select X, Y and Z for the markers and must match the
        // offset bit used in each callback.
        offsetControlGlobal(left, offsetTop, 0,
                Component.translatable("screen.create_fire_control.offset_x"), pitch ? pitchOffsetX : yawOffsetX, value -> {
                    if (pitch) pitchOffsetX = value; else yawOffsetX = value;
                    globalBearingMask |= 0x20; updateLocalGlobalDeviceValues(pitch ? "PITCH" : "YAW", 32);
                });
        offsetControlGlobal(left, offsetTop + 25, 1,
                Component.translatable("screen.create_fire_control.offset_y"), pitch ? pitchOffsetY : yawOffsetY, value -> {
                    if (pitch) pitchOffsetY = value; else yawOffsetY = value;
                    globalBearingMask |= 0x40; updateLocalGlobalDeviceValues(pitch ? "PITCH" : "YAW", 64);
                });
        offsetControlGlobal(left, offsetTop + 50, 2,
                Component.translatable("screen.create_fire_control.offset_z"), pitch ? pitchOffsetZ : yawOffsetZ, value -> {
                    if (pitch) pitchOffsetZ = value; else yawOffsetZ = value;
                    globalBearingMask |= 0x80; updateLocalGlobalDeviceValues(pitch ? "PITCH" : "YAW", 128);
                });

        addBearingFooter(Page.BEARING_GLOBAL_SELECT);
    }

    private void buildGlobalBearingSelectionPage() {
        final PanelBounds panel = panelBounds();
        final int left = panel.left() + 14;
        final int width = Math.max(120, contentRight(panel) - left);
        final int top = panel.top() + 54;
        addRenderableWidget(styledButton(
                Component.translatable("screen.create_fire_control.yaw_settings"),
                button -> {
                    selectedBearingRole = "YAW";
                    selectedBearingPos = null;
                    // Resetting the mask stops edits made for the other role from being sent as
                    // changes to this one.
                    globalBearingMask = 0;
                    openPage(Page.BEARING_GLOBAL);
                },
                left,
                top,
                width,
                22
        ));
        addRenderableWidget(styledButton(
                Component.translatable("screen.create_fire_control.pitch_settings"),
                button -> {
                    selectedBearingRole = "PITCH";
                    selectedBearingPos = null;
                    globalBearingMask = 0;
                    openPage(Page.BEARING_GLOBAL);
                },
                left,
                top + 32,
                width,
                22
        ));
        addBearingFooter(Page.HOME);
    }

    private void globalNumericBox(
        int x,
        int y,
        double value,
        java.util.function.DoubleConsumer consumer
    ) {
        numericBox(x, y, value, consumer, false);
    }

    /**
     * Rewrites every local device whose slot equals role. Only fields whose bit is set in mask
     * take the screen value; all others keep the device's own value. A mask of 0 rebuilds the
     * entries with their values unchanged.
     */
    private void updateLocalGlobalDeviceValues(String role, int mask) {
        // 把 mask 标记的字段写入本地列表中该角色的所有设备，其余字段保持设备原值
        final boolean pitch = "PITCH".equals(role);
        for (int index = 0; index < devices.size(); index++) {
            final OpenControllerPayload.BoundDevice device = devices.get(index);
            if (role.equals(device.slot())) {
                final double nextDepression = (mask & 1) != 0
                    ? depression
                    : device.depression();
                final double nextElevation = (mask & 2) != 0
                    ? elevation
                    : device.elevation();
                final double nextSpeed = (mask & 4) != 0
                    ? (pitch ? pitchSpeed : yawSpeed)
                    : device.speed();
                final boolean nextReversed = (mask & 8) != 0
                    ? (pitch ? pitchReversed : yawReversed)
                    : device.reversed();
                final boolean nextHeadHidden = (mask & 0x10) != 0
                    ? (pitch ? pitchBearingHeadHidden : yawBearingHeadHidden)
                    : device.headHidden();
                final double nextOffsetX = (mask & 0x20) != 0
                    ? (pitch ? pitchOffsetX : yawOffsetX)
                    : device.offsetX();
                final double nextOffsetY = (mask & 0x40) != 0
                    ? (pitch ? pitchOffsetY : yawOffsetY)
                    : device.offsetY();
                final double nextOffsetZ = (mask & 0x80) != 0
                    ? (pitch ? pitchOffsetZ : yawOffsetZ)
                    : device.offsetZ();
                // A new BoundDevice replaces the entry at the same index, so list order and every
                // field not covered by the mask stay the same.
                devices.set(index, new OpenControllerPayload.BoundDevice(
                    device.slot(),
                    device.index(),
                    device.translationKey(),
                    device.targetPos(),
                    device.subLevel(),
                    device.podMode(),
                    device.podOrder(),
                    device.podReversed(),
                    device.bearingGroup(),
                    nextDepression,
                    nextElevation,
                    nextSpeed,
                    nextReversed,
                    nextHeadHidden,
                    nextOffsetX,
                    nextOffsetY,
                    nextOffsetZ,
                    pitch
                        ? device.yawLimits()
                        : new YawLimits(
                            (mask & 1) != 0 ? yawLimits.left() : device.yawLimits().left(),
                            (mask & 2) != 0 ? yawLimits.right() : device.yawLimits().right(),
                            (mask & 0x100) != 0
                                ? yawLimits.centerDirection()
                                : device.yawLimits().centerDirection()
                        )
                ));
            }
        }
    }

    private void offsetControlGlobal(
        int left,
        int y,
        int axisIndex,
        Component axis,
        double value,
        java.util.function.DoubleConsumer consumer
    ) {
        OffsetSlider slider = offsetControl(left, y, axis, value, consumer);
        // The markers show where each bearing of the role currently sits on this axis. They are
        // taken from the device list when the page is built.
        slider.setMarkers(globalOffsetMarkers("PITCH".equals(selectedBearingRole), axisIndex));
    }

    private List<Double> globalOffsetMarkers(boolean pitch, int axisIndex) {
        final String role = pitch ? "PITCH" : "YAW";
        return devices.stream()
            .filter(device -> role.equals(device.slot()))
            .map(device -> axisIndex == 0 ? device.offsetX() : axisIndex == 1 ? device.offsetY() : device.offsetZ())
            .filter(Double::isFinite)
            .toList();
    }

    /**
     * Lists every bearing of the role. If there are none, a single button returns to the home
     * page.
     */
    private void buildBearingSelectionPage(String role) {
        PanelBounds panel = panelBounds();
        final List<OpenControllerPayload.BoundDevice> candidates = bearingDevices(role);
        final int left = panel.left() + 14;
        final int width = Math.max(120, contentRight(panel) - left);
        final int top = panel.top() + 48;
        for (int index = 0; index < candidates.size(); index++) {
            final OpenControllerPayload.BoundDevice device = candidates.get(index);
            final int y = top + index * 28;
            addRenderableWidget(styledButton(bearingSelectionLabel(device, index), button -> {
                selectBearing(device, role);
                openPage("PITCH".equals(role) ? Page.PITCH : Page.YAW);
            }, left, y, width, 20));
        }
        if (candidates.isEmpty()) {
            addRenderableWidget(styledButton(
                Component.translatable("screen.create_fire_control.bearing_selection_empty"),
                button -> openPage(Page.HOME),
                left,
                top,
                width,
                20
            ));
        }
        addBearingFooter(Page.HOME);
    }

    /**
     * The footer is 250 px wide: two 120 px buttons with a 10 px gap. It sits 32 px above the
     * viewport bottom and is centered horizontally. In a viewport narrower than 250 px it starts
     * at the viewport's left edge.
     */
    private void addBearingFooter(Page backPage) {
        final PanelBounds viewport = viewportPanelBounds();
        final int footerWidth = 250;
        final int left = viewport.left() + Math.max(0, (viewport.right() - viewport.left() - footerWidth) / 2);
        final int footerY = viewport.bottom() - 32;
        addFixedWidget(styledButton(Component.translatable("gui.back"), button -> openPage(backPage),
            left, footerY, 120, 20));
        addFixedWidget(styledButton(Component.translatable("gui.done"), button -> saveAndClose(),
            left + 130, footerY, 120, 20).setTone(ButtonTone.GREEN));
    }
}
