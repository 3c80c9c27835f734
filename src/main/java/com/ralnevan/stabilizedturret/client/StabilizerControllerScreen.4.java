package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.client.remote.FireControlFrequencyScreen;
import com.ralnevan.stabilizedturret.client.remote.InputChordCapture;
import com.ralnevan.stabilizedturret.content.controller.AircraftRadarAngles;
import com.ralnevan.stabilizedturret.content.controller.AircraftRadarKeys;
import com.ralnevan.stabilizedturret.content.controller.AircraftRadarPresets;
import com.ralnevan.stabilizedturret.content.controller.FireControlWeaponInputs;
import com.ralnevan.stabilizedturret.content.controller.RemoteControllerCompat;
import com.ralnevan.stabilizedturret.network.AircraftRadarControlPayload;
import com.ralnevan.stabilizedturret.network.FireControlInputsStatePayload;
import com.ralnevan.stabilizedturret.network.OpenControllerPayload;
import com.ralnevan.stabilizedturret.network.SetFireControlInputPayload;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public final class StabilizerControllerScreen extends Screen {
    /**
     * Each action id indexes the 46-entry per-action tables (inputFrequencies, the remote key
     * lists), so ids must stay in 0..45. The order here is the order rows appear on the inputs
     * page.
     */
    private static final InputGroup[] INPUT_GROUPS = new InputGroup[]{
            new InputGroup("air", new int[]{6, 16, 7, 9, 10, 11, 13, 45}),
            new InputGroup("ground", new int[]{0, 15, 2, 3, 43, 5}),
            new InputGroup("other", new int[]{12, 1, 14}),
    };

    private record InputGroup(String name, int[] actions) {
    }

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

    private Page page = Page.HOME;
    private double elevation;
    private final List<AircraftRadarPresets.Search> aircraftSearchPresets;
    private final List<Double> aircraftDistancePresets;
    private int aircraftSearchIndex;
    private int aircraftDistanceIndex;
    private AircraftRadarControlPayload.Action capturingRadarKey;
    private final InputChordCapture radarCapture = new InputChordCapture();
    private double aircraftRadarMaxAzimuth;
    private double aircraftRadarMaxElevation;
    private final List<String> normalRemoteKeys;
    private final List<String> advancedRemoteKeys;
    private final List<String> wirelessRemoteKeys = new ArrayList<>();
    private CompoundTag inputState;
    private boolean aircraftWeaponInputs;
    /**
     * One row per action id 0..45, with two frequency item slots per action. Filled by
     * loadInputState.
     */
    private final ItemStack[][] inputFrequencies = new ItemStack[46][2];

    private final List<OpenControllerPayload.BoundDevice> devices;
    private int devicePage;
    private OpenControllerPayload.BoundDevice pendingUnbind;

    private OpenControllerPayload.BoundDevice pendingBearingRole;

    private OpenControllerPayload.BoundDevice pendingCannonMountMode;

    private RemoteKeyDropdown capturingRemoteKey;
    private final InputChordCapture wirelessCapture = new InputChordCapture();
    private double scrollOffset;
    private enum ButtonTone {
        NORMAL,
        GREEN,
        RED
    }

    /**
     * Builds the list editor for radar search presets (azimuth and elevation) or distance presets.
     * Each preset row is 27 px tall, starting 53 px below the panel top.
     */
    private void buildAircraftPresetPage(boolean search) {
        PanelBounds panel = panelBounds();
        int right = contentRight(panel);
        int slotLeft = formLeft(panel);
        int count = search ? aircraftSearchPresets.size() : aircraftDistancePresets.size();
        int selected = search ? aircraftSearchIndex : aircraftDistanceIndex;
        for (int index = 0; index < count; index++) {
            // Copy of the loop index so the button and number-box callbacks can capture it.
            int preset = index;
            int row = panel.top + 53 + index * 27;
            BrassButton load = styledButton(radarText("preset", index + 1), b -> {
                if (search) {
                    aircraftSearchIndex = preset;
                } else {
                    aircraftDistanceIndex = preset;
                }
                rebuildPage();
            }, slotLeft, row, 66, 20);
            load.setTone(index == selected ? ButtonTone.GREEN : ButtonTone.NORMAL);
            addRenderableWidget(load);
            if (search) {
                AircraftRadarPresets.Search angle = aircraftSearchPresets.get(index);
                // Each callback re-reads the stored preset, so editing one angle keeps the other
                // angle's latest value.
                aircraftNumberBox(right - 188, row, angle.azimuth(), 10.0, 180.0,
                        value -> aircraftSearchPresets.set(preset,
                                new AircraftRadarPresets.Search(value, aircraftSearchPresets.get(preset).elevation())));
                aircraftNumberBox(right - 121, row, angle.elevation(), 2.0, 180.0,
                        value -> aircraftSearchPresets.set(preset,
                                new AircraftRadarPresets.Search(aircraftSearchPresets.get(preset).azimuth(), value)));
            } else {
                // Distances are stored in metres and edited in kilometres. For example, 1.5 km is
                // stored as 1500.0, and the 0.2 to 200 km range covers 200 to 200000 m.
                aircraftNumberBox(right - 121, row, aircraftDistancePresets.get(index) / 1000.0,
                        0.2, 200.0, value -> aircraftDistancePresets.set(preset, value * 1000.0));
            }
            BrassButton remove = styledButton(radarText("remove"), b -> {
                // Clears focus before the rebuild replaces every widget on the page.
                setFocused(null);
                if (search) {
                    aircraftSearchPresets.remove(preset);
                    aircraftSearchIndex = activeAfterRemoval(
                            aircraftSearchIndex, preset, aircraftSearchPresets.size());
                } else {
                    aircraftDistancePresets.remove(preset);
                    aircraftDistanceIndex = activeAfterRemoval(
                            aircraftDistanceIndex, preset, aircraftDistancePresets.size());
                }
                // Removing a row shortens the page by 27 px, so the scroll offset is pulled back
                // within range.
                scrollOffset = Math.min(scrollOffset, maximumScrollOffset());
                rebuildPage();
            }, right - 53, row, 53, 20);
            remove.setTone(ButtonTone.RED);
            addRenderableWidget(remove);
            // The last preset can never be removed. aircraftRadarAngles and the add button both
            // read the list at the selected index, so the list must never become empty.
            remove.active = count > 1;
        }

        int button = panel.top + 53 + count * 27;
        BrassButton add = styledButton(radarText("add"), b -> {
            setFocused(null);
            if (search) {
                // A new preset starts as a copy of the currently selected one.
                aircraftSearchPresets.add(aircraftSearchPresets.get(aircraftSearchIndex));
            } else {
                aircraftDistancePresets.add(aircraftDistancePresets.get(aircraftDistanceIndex));
            }
            rebuildPage();
        }, slotLeft, button, formWidth(panel), 20);
        addRenderableWidget(add);
        // The list is capped at 32 presets.
        add.active = count < 32;
        aircraftFooter(panel, button + 26, Page.AIRCRAFT_RADAR);
    }

    /**
     * Keeps the selected index pointing at the same preset after a removal. count is the size
     * after removal, and the result stays within 0..count-1. For example, with active 3, removed 1
     * and count 4, the result is 2. Removing the active preset keeps its index unless it was the
     * last one.
     */
    private static int activeAfterRemoval(int active, int removed, int count) {
        return Math.min(count - 1, removed < active ? active - 1 : active);
    }

    private static Component radarText(String key, Object... arguments) {
        return Component.translatable("screen.create_fire_control.aircraft_radar." + key, arguments);
    }

    /**
     * The preview takes a third of the screen height, clamped to 64..148 px. For example, height
     * 240 gives 80, so the fields start at 42 + 80 + 42 = 164.
     */
    private int aircraftPreviewHeight() {
        return Math.clamp(height / 3, 64, 148);
    }

    private int aircraftRadarFieldsTop() {
        return 42 + aircraftPreviewHeight() + 42;
    }

    private AircraftRadarAngles aircraftRadarAngles() {
        AircraftRadarPresets.Search search = aircraftSearchPresets.get(aircraftSearchIndex);
        return new AircraftRadarAngles(aircraftRadarMaxAzimuth, aircraftRadarMaxElevation,
                search.azimuth(), search.elevation());
    }

    private int inputRowHeight() {
        // Several terminals put their key buttons on a second line below the action label
        return inputTerminalTypes().size() > 1
                ? 42
                : 22;
    }

    private List<RemoteControllerCompat.Type> inputTerminalTypes() {
        return Arrays.stream(RemoteControllerCompat.Type.values())
                .filter(this::hasBoundHub)
                .toList();
    }

    /**
     * Requires a loaded client level for the registry lookup. A missing entry reads as an empty
     * key string.
     */
    private void loadInputState(CompoundTag state) {
        inputState = state.copy();
        wirelessRemoteKeys.clear();
        ListTag frequencies = state.getList("Frequencies", 10);
        for (int action = 0; action < 46; action++) {
            wirelessRemoteKeys.add(state.getCompound("WirelessRemoteKeys").getString(Integer.toString(action)));
            for (int slot = 0; slot < 2; slot++) {
                inputFrequencies[action][slot] = ItemStack.parseOptional(
                        Minecraft.getInstance().level.registryAccess(),
                        frequencies.getCompound(action).getCompound(slot == 0 ? "First" : "Second"));
            }
        }
    }

    /**
     * Replies for a controller at another position are ignored. normalRemoteKeys and
     * advancedRemoteKeys must already hold 46 entries, because they are updated with set.
     */
    public void acceptInputState(FireControlInputsStatePayload payload) {
        if (!initial.pos().equals(payload.pos())) {
            return;
        }
        loadInputState(payload.state());
        for (int action = 0; action < 46; action++) {
            normalRemoteKeys.set(action, payload.state().getCompound("NormalRemoteKeys").getString(Integer.toString(action)));
            advancedRemoteKeys.set(action, payload.state().getCompound("AdvancedRemoteKeys").getString(Integer.toString(action)));
        }
        // A rejected binding still reloads the server state above, so the shown key reverts to
        // what the server kept.
        if (!payload.accepted()) {
            minecraft.player.displayClientMessage(Component.translatable(
                    "message.create_fire_control.remote_key_binding.invalid_key"), true);
        }
        // Only the pages that show key bindings are rebuilt.
        if (page == Page.INPUTS || page == Page.WEAPON_INPUTS || page == Page.RADAR_KEYS) {
            rebuildPage();
        }
    }

    /**
     * The vertical steps here (20 per group header, 22 for the weapon switch button, 22 more for
     * radar keys on "air", then inputRowHeight per action) must match renderInputLabels, which
     * draws the labels at the same y values.
     */
    private void buildInputsPage() {
        PanelBounds panel = panelBounds();
        int left = panel.left + 14;
        int right = contentRight(panel);
        int y = panel.top + 34;
        List<RemoteControllerCompat.Type> terminals = inputTerminalTypes();
        for (InputGroup group : INPUT_GROUPS) {
            y += 20;
            if (!group.name().equals("other")) {
                boolean aircraft = group.name().equals("air");
                addRenderableWidget(styledButton(Component.translatable("screen.create_fire_control.weapon_switch_options"), b -> {
                    aircraftWeaponInputs = aircraft;
                    openPage(Page.WEAPON_INPUTS);
                }, left, y, right - left, 18));
                y += 22;
                if (aircraft) {
                    addRenderableWidget(styledButton(radarText("keys"), b -> openPage(Page.RADAR_KEYS),
                            left, y, right - left, 18));
                    y += 22;
                }
            }
            for (int action : group.actions()) {
                buildInputRow(action, left, right, y, terminals);
                y += inputRowHeight();
            }
        }
        addRenderableWidget(styledButton(Component.translatable("gui.back"), b -> openPage(Page.HOME),
                right - 56, y + 2, 56, 18));
    }

    /**
     * With one terminal, its 118 px key button plus a 4 px gap sits beside the frequency slots on
     * the same line, so the slots move 122 px left. With several terminals, the key buttons share
     * the full width on a second line 20 px lower, with 4 px gaps. For example, 300 px across
     * three terminals gives buttons 97 px wide.
     */
    private void buildInputRow(int action, int left, int right, int y,
            List<RemoteControllerCompat.Type> terminals) {
        int frequencyWidth = 22;
        int frequencyX = right - 2 * frequencyWidth - (terminals.size() == 1 ? 122 : 0);
        for (int slot = 0; slot < 2; slot++) {
            // Both slots open the same frequency screen, which receives both stacks for this
            // action.
            addRenderableWidget(styledButton(Component.empty(),
                    b -> minecraft.setScreen(new FireControlFrequencyScreen(this, initial.pos(), action,
                            inputFrequencies[action][0], inputFrequencies[action][1])),
                    frequencyX + slot * frequencyWidth, y,
                    frequencyWidth - 2, 18));
        }
        for (int index = 0; index < terminals.size(); index++) {
            RemoteControllerCompat.Type type = terminals.get(index);
            int bw = terminals.size() == 1 ? 118
                    : (right - left - 4 * (terminals.size() - 1)) / terminals.size();
            int bx = terminals.size() == 1 ? right - bw : left + index * (bw + 4);
            int by = terminals.size() == 1 ? y : y + 20;
            // Wireless keys are captured on this screen as a chord. While capturing, the button
            // shows the keys pressed so far.
            if (type == RemoteControllerCompat.Type.WIRELESS) {
                String key = wirelessRemoteKeys.get(action);
                Component value = capturingRemoteKey != null && capturingRemoteKey.type() == type
                        && capturingRemoteKey.action() == action
                        ? wirelessCapture.preview(Component.translatable("screen.create_fire_control.press_key"))
                        : key.isEmpty() ? Component.literal("-")
                        : ControllerKeyMappingCompat.displayKey(type, key);
                addRenderableWidget(styledButton(Component.translatable(
                        "screen.create_fire_control.input.terminal_wireless").append(value), b -> {
                    wirelessCapture.clear();
                    // Stores the button position so the capture popup can be placed at this
                    // button.
                    capturingRemoteKey = new RemoteKeyDropdown(type, action, bx, by, bw);
                    rebuildPage();
                }, bx, by, bw, 18));
            } else {
                Button button = remoteKeyButton(type, action, bx, by, bw);
                button.setHeight(18);
            }
        }
    }

    /**
     * Returns nothing until the first input state has arrived. Ids with no weapon for the chosen
     * category are dropped, as are duplicates.
     */
    private int[] weaponInputActions() {
        if (inputState == null) {
            return new int[0];
        }
        return Arrays.stream(inputState.getIntArray(
                        aircraftWeaponInputs ? "AircraftWeaponActions" : "GroundWeaponActions"))
                .filter(action -> aircraftWeaponInputs
                        ? FireControlWeaponInputs.aircraftWeapon(action) != null
                        : FireControlWeaponInputs.groundWeapon(action) != null)
                .distinct()
                .toArray();
    }

    private void buildWeaponInputsPage() {
        PanelBounds panel = panelBounds();
        int left = panel.left + 14;
        int right = contentRight(panel);
        int y = panel.top + 56;
        List<RemoteControllerCompat.Type> terminals = inputTerminalTypes();
        for (int action : weaponInputActions()) {
            buildInputRow(action, left, right, y, terminals);
            y += inputRowHeight();
        }
        // Reserves one row for the "empty" text drawn by renderWeaponInputLabels.
        if (weaponInputActions().length == 0) {
            y += 22;
        }
        addRenderableWidget(styledButton(Component.translatable("gui.back"), b -> openPage(Page.INPUTS),
                right - 56, y + 6, 56, 18));
    }

    private void buildRadarKeysPage() {
        PanelBounds panel = panelBounds();
        int right = contentRight(panel);
        int y = panel.top + 40;
        AircraftRadarKeys keys = AircraftRadarKeys.load(inputState);
        for (AircraftRadarControlPayload.Action action : AircraftRadarKeys.ACTIONS) {
            String key = keys.key(action);
            Component value = action == capturingRadarKey
                    ? radarCapture.preview(Component.translatable("screen.create_fire_control.press_key"))
                    : key.isEmpty() ? Component.literal("-")
                    : ControllerKeyMappingCompat.displayKey(RemoteControllerCompat.Type.WIRELESS, key);
            addRenderableWidget(styledButton(value, b -> {
                radarCapture.clear();
                capturingRadarKey = action;
                rebuildPage();
            }, right - 100, y, 100, 20));
            y += 25;
        }
        addRenderableWidget(styledButton(Component.translatable("gui.back"), b -> openPage(Page.INPUTS),
                right - 106, y + 4, 106, 20));
    }

    /**
     * The binding is identified by the action's position in AircraftRadarKeys.ACTIONS. The page
     * shows the stored key again once the server replies through acceptInputState.
     */
    private void setRadarKey(String channel) {
        ItemStack empty = ItemStack.EMPTY;
        PacketDistributor.sendToServer(new SetFireControlInputPayload(initial.pos(),
                AircraftRadarKeys.ACTIONS.indexOf(capturingRadarKey), -2,
                channel, empty, empty));
        capturingRadarKey = null;
        radarCapture.clear();
        rebuildPage();
    }

    private void finishRadarCapture(String channel) {
        List<String> keys = radarCapture.release(channel);
        if (!keys.isEmpty()) {
            // Only a non-empty chord is sent. Its keys are joined with '+', so keys "a" and "b"
            // become "a+b".
            setRadarKey(String.join("+", keys));
        }
    }

    /**
     * AIM and SLEW_SCAN throw here, so callers must pass only bindable actions.
     */
    private static Component radarKeyLabel(AircraftRadarControlPayload.Action action) {
        return Component.translatable(switch (action) {
            case AIM -> throw new IllegalArgumentException("Radar action is not a key binding");
            case CYCLE_TARGET -> "screen.create_fire_control.input.action.8";
            case SLEW_SCAN -> throw new IllegalArgumentException("Radar action is not a key binding");
            case TOGGLE_POWER -> "key.create_fire_control.radar_toggle_power";
            case CYCLE_MODE -> "key.create_fire_control.radar_mode";
            case CYCLE_SEARCH -> "key.create_fire_control.radar_search_preset";
            case CYCLE_DISTANCE -> "key.create_fire_control.radar_distance_preset";
            case SCAN_UP -> "key.create_fire_control.radar_scan_up";
            case SCAN_DOWN -> "key.create_fire_control.radar_scan_down";
            case SCAN_LEFT -> "key.create_fire_control.radar_scan_left";
            case SCAN_RIGHT -> "key.create_fire_control.radar_scan_right";
            case LOCK -> "key.create_fire_control.radar_lock";
        });
    }

    private void renderInputRow(GuiGraphics graphics, int action, int left, int frequencyX, int y) {
        String action_text = inputActionLabel(action).getString();
        // The label is cut to fit before the frequency slots, leaving a 6 px margin.
        graphics.drawString(font, font.plainSubstrByWidth(action_text, frequencyX - left - 6), left, y + 5, 0xFF3D382F, false);
        for (int index = 0; index < 2; index++) {
            // The slots are 22 px apart. The 2 px offset centres each item on its 20 px button.
            graphics.renderItem(inputFrequencies[action][index], frequencyX + index * 22 + 2, y + 1);
        }
    }

    private void renderWeaponInputLabels(GuiGraphics graphics) {
        PanelBounds panel = panelBounds();
        int left = panel.left + 14;
        int right = contentRight(panel);
        int y = panel.top + 56;
        // 44 is two 22 px frequency slots, matching buildInputRow.
        int frequencyX = right - 44 - (inputTerminalTypes().size() == 1 ? 122 : 0);
        graphics.drawString(font, Component.translatable("screen.create_fire_control.input.category."
                + (aircraftWeaponInputs ? "air" : "ground")), left, panel.top + 35, 0xFF3D382F, false);
        int[] actions = weaponInputActions();
        if (actions.length == 0) {
            graphics.drawString(font, Component.translatable("screen.create_fire_control.weapon_switch_empty"),
                    left, y + 5, 0xFF3D382F, false);
        }
        for (int action : actions) {
            renderInputRow(graphics, action, left, frequencyX, y);
            y += inputRowHeight();
        }
    }

    /**
     * The y steps must match buildInputsPage, or labels drift away from their buttons.
     */
    private void renderInputLabels(GuiGraphics graphics) {
        PanelBounds panel = panelBounds();
        int left = panel.left + 14;
        int right = contentRight(panel);
        int y = panel.top + 34;
        int frequencyWidth = 22;
        int frequencyX = right - 2 * frequencyWidth - (inputTerminalTypes().size() == 1 ? 122 : 0);
        for (InputGroup group : INPUT_GROUPS) {
            Component category = Component.translatable("screen.create_fire_control.input.category." + group.name());
            graphics.fill(left, y + 14, right, y + 15, 0xFFB39C70);
            graphics.drawString(font, category, left, y + 3, 0xFF76603A, false);
            y += 20;
            if (!group.name().equals("other")) {
                y += 22;
            }
            if (group.name().equals("air")) {
                y += 22;
            }
            for (int action : group.actions()) {
                renderInputRow(graphics, action, left, frequencyX, y);
                y += inputRowHeight();
            }
        }
    }

    private void buildDevicesPage() {
        PanelBounds panel = panelBounds();
        // Only one confirmation view shows at a time, checked in this order: unbind, bearing role,
        // cannon mount mode.
        if (pendingUnbind != null) {
            addRenderableWidget(styledButton(Component.translatable("screen.create_fire_control.unbind_confirm"), b -> {
                sendUnbind(pendingUnbind, true);
                // The device is dropped from the local list right after sending, without waiting
                // for a server reply.
                removeLocalDevice(pendingUnbind);
                pendingUnbind = null;
                rebuildPage();
            }, width / 2 - 125, panel.bottom - 62, 120, 20)).setTone(ButtonTone.RED);
            addRenderableWidget(styledButton(Component.translatable("gui.cancel"), b -> {
                pendingUnbind = null;
                rebuildPage();
            }, width / 2 + 5, panel.bottom - 62, 120, 20));
            return;
        }
        if (pendingBearingRole != null) {
            int buttonLeft = width / 2 - 125;
            int buttonTop = panel.top + 72;
            addBearingRoleButton("YAW", buttonLeft, buttonTop);
            addBearingRoleButton("PITCH", buttonLeft + 130, buttonTop);
            addRenderableWidget(styledButton(Component.translatable("gui.cancel"), b -> {
                pendingBearingRole = null;
                rebuildPage();
            }, width / 2 - 60, panel.bottom - 46, 120, 20));
            return;
        }
        if (pendingCannonMountMode != null) {
            int buttonLeft = width / 2 - 125;
            int buttonTop = panel.top + 72;
            addRenderableWidget(styledButton(Component.translatable(
                    "screen.create_fire_control.cannon_mount_mode.default"),
                    b -> setCannonMountMode(false), buttonLeft, buttonTop, 120, 20));
            addRenderableWidget(styledButton(Component.translatable(
                    "screen.create_fire_control.cannon_mount_mode.pod_control"),
                    b -> setCannonMountMode(true), buttonLeft + 130, buttonTop, 120, 20));
            addRenderableWidget(styledButton(Component.translatable("gui.cancel"), b -> {
                pendingCannonMountMode = null;
                rebuildPage();
            }, width / 2 - 60, panel.bottom - 46, 120, 20));
            return;
        }
        int pages = devicePageCount();
        // The device list can shrink, so the page index is clamped again. With no devices, pages
        // is 0 and the result is still 0.
        devicePage = Math.max(0, Math.min(devicePage, pages - 1));
        // Six devices per page. For example, page 2 of 14 devices shows indices 12 and 13.
        int first = devicePage * 6;
        int last = Math.min(devices.size(), first + 6);
        for (int index = first; index < last; index++) {
            OpenControllerPayload.BoundDevice device = devices.get(index);
            int row = index - first;
            if (isBearingDevice(device.slot()) || isCannonMountDevice(device.slot())) {
                addRenderableWidget(styledButton(Component.translatable("screen.create_fire_control.assign_role"), b -> {
                    // A device matching both checks is treated as a cannon mount.
                    if (isCannonMountDevice(device.slot())) {
                        pendingCannonMountMode = device;
                    } else {
                        pendingBearingRole = device;
                    }
                    rebuildPage();
                }, panel.right - 128, panel.top + 39 + row * 25, 56, 20));
            }
            addRenderableWidget(styledButton(Component.translatable("screen.create_fire_control.unbind"), b -> requestUnbind(device),
                    panel.right - 68, panel.top + 39 + row * 25, 54, 20)).setTone(ButtonTone.RED);
        }
        BrassButton previous = styledButton(Component.translatable("gui.previous"), b -> {
            devicePage--;
            rebuildPage();
        }, panel.left + 14, panel.bottom - 55, 80, 20);
        previous.active = devicePage > 0;
        addRenderableWidget(previous);
        BrassButton next = styledButton(Component.translatable("gui.next"), b -> {
            devicePage++;
            rebuildPage();
        }, panel.right - 94, panel.bottom - 55, 80, 20);
        next.active = devicePage + 1 < pages;
        addRenderableWidget(next);
        addRenderableWidget(styledButton(Component.translatable("gui.back"), b -> openPage(Page.HOME),
                width / 2 - 60, panel.bottom - 29, 120, 20));
    }

    private record RemoteKeyDropdown(RemoteControllerCompat.Type type, int action, int x, int y, int buttonWidth) {
    }

    private record PanelBounds(int left, int top, int right, int bottom) {
        /**
         * The right and bottom edges are exclusive.
         */
        private boolean contains(double x, double y) {
            return x >= left && x < right && y >= top && y < bottom;
        }
    }

}
