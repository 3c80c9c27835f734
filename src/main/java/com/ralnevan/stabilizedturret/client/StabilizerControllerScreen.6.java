package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.content.bearing.YawLimits;
import com.ralnevan.stabilizedturret.content.controller.AircraftRadarCaptureAngles;
import com.ralnevan.stabilizedturret.content.controller.AircraftRadarPresets;
import com.ralnevan.stabilizedturret.content.controller.DriveByWireCompat;
import com.ralnevan.stabilizedturret.content.controller.FireControlWeaponInputs;
import com.ralnevan.stabilizedturret.content.controller.RemoteControllerCompat;
import com.ralnevan.stabilizedturret.content.controller.ScopePreset;
import com.ralnevan.stabilizedturret.network.ControllerBearingSettingsPayload;
import com.ralnevan.stabilizedturret.network.ControllerGlobalBearingSettingsPayload;
import com.ralnevan.stabilizedturret.network.ControllerSettingsPayload;
import com.ralnevan.stabilizedturret.network.OpenControllerPayload;
import com.ralnevan.stabilizedturret.network.RemoteKeyBindingResultPayload;
import com.ralnevan.stabilizedturret.network.SetFireControlInputPayload;
import com.ralnevan.stabilizedturret.network.SetPodCannonLimitsPayload;
import com.ralnevan.stabilizedturret.network.SetRemoteKeyBindingPayload;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Controller settings screen. It edits a local copy of the controller state from the open payload
 * and only sends changes to the server in saveAndClose or when a remote key is picked.
 */
public final class StabilizerControllerScreen extends Screen {
    private final OpenControllerPayload initial;

    /**
     * Only PITCH, YAW and BEARING_GLOBAL cause bearing settings to be staged on save. The other
     * pages only edit fields carried by the main settings payload.
     */
    private enum Page { HOME, FIRE_CONTROL, BEARING_GROUPS, BEARING_GROUP, BEARING_GLOBAL_SELECT, BEARING_GLOBAL, PITCH_SELECT, YAW_SELECT, PITCH, YAW, VIEW, AIM_POINT, SCOPE_PRESETS, POD_CANNON, RADAR, AIRCRAFT, AIRCRAFT_RADAR, RADAR_SEARCH_PRESETS, RADAR_DISTANCE_PRESETS, INPUTS, WEAPON_INPUTS, RADAR_KEYS, DEVICES }

    private Page page = Page.HOME;
    private double depression;
    private double elevation;
    private double yawSpeed;
    private YawLimits yawLimits;
    private double pitchSpeed;
    private boolean yawReversed;
    private boolean pitchReversed;
    private boolean yawBearingHeadHidden;
    private boolean pitchBearingHeadHidden;
    private double thirdPersonHeight;
    private double viewAimOffsetX;
    private double viewAimOffsetY;
    private double yawOffsetX;
    private double yawOffsetY;
    private double yawOffsetZ;
    private double pitchOffsetX;
    private double pitchOffsetY;
    private double pitchOffsetZ;
    private double scopeOffsetX;
    private double scopeOffsetY;
    private double scopeOffsetZ;
    private boolean virtualScopeEnabled;
    private ScopePreset scopePreset;
    private double radarRange;
    private double radarDepression;
    private double radarElevation;
    private double aaProximityFuseRange;
    private double radarHudScale;
    private double radarHudX;
    private double radarHudY;
    private final List<AircraftRadarPresets.Search> aircraftSearchPresets;
    private final List<Double> aircraftDistancePresets;
    private int aircraftSearchIndex;
    private int aircraftDistanceIndex;
    private double aircraftRadarDogfightAngle;
    private double aircraftRadarHelmetAngle;
    private double aircraftProximityFuseRange;
    private double aircraftFuseSafetySeconds;
    private double aircraftRadarMinimumTargetSpeed;
    private double aircraftRadarHudScale;
    private double aircraftRadarHudX;
    private double aircraftRadarHudY;
    private double rwrRange;
    private double rwrScale;
    private boolean aircraftRocketSalvoMode;
    private boolean stabilizerEnabled;
    private boolean stabilizerReactionEnabled;
    private double cannonRecoilMagnitude;
    private boolean mobileShotCompensationEnabled;
    private boolean headAimEnabled;
    private boolean remoteHeadAimEnabled;
    private double podCannonDepression;
    private double podCannonElevation;
    private final List<String> normalRemoteKeys;
    private final List<String> advancedRemoteKeys;
    private CompoundTag inputState;
    private final List<OpenControllerPayload.BoundDevice> devices;
    private String selectedBearingRole;
    private BlockPos selectedBearingPos;
    private int globalBearingMask;
    private int selectedBearingOffsetMask;
    /**
     * Filled by stageBearingSettings and sent after the main settings payload in saveAndClose.
     */
    private final List<CustomPacketPayload> pendingBearingSettings = new ArrayList<>();
    /**
     * Kept separate from capturingRemoteKey. selectRemoteKey clears both so neither menu survives
     * a selection.
     */
    private RemoteKeyDropdown openRemoteKeyDropdown;
    private RemoteKeyDropdown capturingRemoteKey;
    private PageScrollSlider scrollSlider;
    private Button structurePreviewButton;

    private enum ButtonTone { NORMAL, GREEN, RED }

    private record RemoteKeyDropdown(RemoteControllerCompat.Type type, int action, int x, int y, int buttonWidth) {}
    private record RemoteKeyDropdownLayout(int x, int y, int width, int height, int columns, int cellWidth, int cellHeight, int gap) {}
    private record PanelBounds(int left, int top, int right, int bottom) {
        /**
         * Left and top edges count as inside, right and bottom edges do not, so adjacent panels
         * never both claim a point.
         */
        private boolean contains(double mouseX, double mouseY) {
            return mouseX >= this.left && mouseX < this.right && mouseY >= this.top && mouseY < this.bottom;
        }
    }

    /**
     * Builds the button for one remote action. It is disabled when no hub of this type is bound,
     * and keys must have an entry at action.
     */
    private Button remoteKeyButton(
            RemoteControllerCompat.Type type,
            int action,
            int x,
            int y,
            int buttonWidth
    ) {
        boolean available = this.hasBoundHub(type);
        List<String> keys = type == RemoteControllerCompat.Type.ADVANCED
                ? this.advancedRemoteKeys
                : this.normalRemoteKeys;
        Component terminal = Component.translatable(type == RemoteControllerCompat.Type.ADVANCED
                ? "screen.create_fire_control.input.terminal_advanced"
                : "screen.create_fire_control.input.terminal_normal");
        Button button = this.addRenderableWidget(this.styledButton(
                Component.empty().append(terminal).append(this.remoteKeyText(
                        type,
                        action,
                        keys.get(action),
                        available
                )),
                ignored -> {
                    // Pressing starts key capture for this action. remoteKeyText then shows the
                    // press-key prompt until a key is selected.
                    this.capturingRemoteKey = new RemoteKeyDropdown(
                            type,
                            action,
                            x,
                            y,
                            buttonWidth
                    );
                    if (this.minecraft != null && this.minecraft.player != null) {
                        // The true flag puts the prompt in the action bar instead of chat.
                        this.minecraft.player.displayClientMessage(
                                Component.translatable("message.create_fire_control.press_binding_key"),
                                true
                        );
                    }
                    this.rebuildPage();
                },
                x,
                y,
                buttonWidth,
                20
        ));
        button.setTooltip(Tooltip.create(this.remoteBindingTooltip(
                type,
                action,
                keys.get(action),
                available
        )));
        button.active = available;
        return button;
    }

    /**
     * Draws the key picker: a frame, then the unbind cell in slot 0, then one cell per key in
     * row-major order.
     */
    private void buildRemoteKeyDropdown(RemoteKeyDropdown dropdown) {
        RemoteKeyDropdownLayout layout = this.remoteKeyDropdownLayout(dropdown);
        String[] keys = DriveByWireCompat.keys(dropdown.type());
        // The frame has no action and extends 4 px past the grid on every side. It is added first
        // so the cells draw over it.
        this.addRenderableWidget(this.styledButton(
                Component.empty(),
                ignored -> {},
                layout.x() - 4,
                layout.y() - 4,
                layout.width() + 8,
                layout.height() + 8
        ));
        // The unbind cell sends an empty key, which clears the binding.
        BrassButton unbind = this.addRenderableWidget(this.styledButton(
                Component.translatable("screen.create_fire_control.remote_unbind"),
                ignored -> this.selectRemoteKey(dropdown.type(), dropdown.action(), ""),
                layout.x(),
                layout.y(),
                layout.cellWidth(),
                layout.cellHeight()
        ));
        unbind.setTone(ButtonTone.RED);
        unbind.setTooltip(Tooltip.create(this.remoteBindingTooltip(
                dropdown.type(),
                dropdown.action(),
                "",
                true
        )));
        for (int i = 0; i < keys.length; i++) {
            // Slot 0 holds the unbind button, so keys start at the next cell
            int item = i + 1;
            // With 2 columns, key 0 goes to item 1 (column 1, row 0) and key 1 goes to item 2
            // (column 0, row 1).
            int column = item % layout.columns();
            int row = item / layout.columns();
            String key = keys[i];
            Button option = this.addRenderableWidget(this.styledButton(
                    this.remoteKeyName(dropdown.type(), key),
                    ignored -> this.selectRemoteKey(dropdown.type(), dropdown.action(), key),
                    layout.x() + column * (layout.cellWidth() + layout.gap()),
                    layout.y() + row * (layout.cellHeight() + layout.gap()),
                    layout.cellWidth(),
                    layout.cellHeight()
            ));
            option.setTooltip(Tooltip.create(this.remoteBindingTooltip(
                    dropdown.type(),
                    dropdown.action(),
                    key,
                    true
            )));
        }
    }

    private RemoteKeyDropdownLayout remoteKeyDropdownLayout(RemoteKeyDropdown dropdown) {
        PanelBounds panel = this.panelBounds();
        // Advanced starts at 4 columns and everything else at 2. The loop only ever drops columns
        // and never goes below 2.
        int columns = dropdown.type() == RemoteControllerCompat.Type.ADVANCED ? 4 : 2;
        // Never narrower than 120 px, so a tiny panel still fits two 54 px cells and a gap.
        int availableWidth = Math.max(120, panel.right() - panel.left() - 20);
        // Example: a 200 px panel gives availableWidth 180. 4 columns need 4*54+3*2 = 222, which
        // is too wide. 3 columns need 166, which fits.
        while (columns > 2 && columns * 54 + (columns - 1) * 2 > availableWidth) {
            columns--;
        }
        int cellWidth = 54;
        int cellHeight = 16;
        int gap = 2;
        // Cells stretch to fill the width but never shrink below 54. For the 3-column example,
        // (180-4)/3 gives 58.
        cellWidth = Math.max(cellWidth, (availableWidth - ((columns - 1) * gap)) / columns);
        // The +1 is the unbind slot.
        int entries = DriveByWireCompat.keys(dropdown.type()).length + 1;
        // Ceiling division. For example, 11 entries in 3 columns gives 4 rows, and the height is
        // 4*16+3*2 = 70.
        int rows = (entries + columns - 1) / columns;
        int width = columns * cellWidth + (columns - 1) * gap;
        int height = rows * cellHeight + (rows - 1) * gap;
        // Right-aligns the menu with the button's right edge and keeps it 8 px inside the panel.
        // If the menu is wider than the panel, the left margin wins.
        int x = Math.max(
                panel.left() + 8,
                Math.min(dropdown.x() + dropdown.buttonWidth() - width, panel.right() - 8 - width)
        );
        // Opens directly below the 20 px button.
        int y = dropdown.y() + 20;
        // Open upwards when the menu would run past the bottom of the panel
        if (y + height > panel.bottom() - 34) {
            y = dropdown.y() - height;
        }
        // Applied after the upward flip, so the menu never covers the 30 px header band, even if
        // it then overruns the bottom.
        y = Math.max(panel.top() + 30, y);
        return new RemoteKeyDropdownLayout(x, y, width, height, columns, cellWidth, cellHeight, gap);
    }

    private void selectRemoteKey(RemoteControllerCompat.Type type, int action, String key) {
        // Wireless bindings go through the fire-control input payload with empty item stacks.
        // Normal and advanced bindings go through the remote binding payload.
        if (type == RemoteControllerCompat.Type.WIRELESS) {
            PacketDistributor.sendToServer(new SetFireControlInputPayload(
                    this.initial.pos(),
                    action,
                    type.ordinal(),
                    key,
                    ItemStack.EMPTY,
                    ItemStack.EMPTY
            ));
        } else {
            PacketDistributor.sendToServer(new SetRemoteKeyBindingPayload(
                    this.initial.pos(),
                    action,
                    type == RemoteControllerCompat.Type.ADVANCED,
                    key
            ));
        }
        this.openRemoteKeyDropdown = null;
        this.capturingRemoteKey = null;
        // The local key lists are not updated here. They change only when the server answers in
        // acceptRemoteKeyBindingResult.
        this.rebuildPage();
    }

    /**
     * Server reply to a binding request. The reply is dropped if it is for another controller
     * position or its action index is outside the key list.
     */
    public void acceptRemoteKeyBindingResult(RemoteKeyBindingResultPayload payload) {
        if (!this.initial.pos().equals(payload.pos())
                || payload.action() < 0 || payload.action() >= this.normalRemoteKeys.size()) return;
        // Only a saved result changes the local binding. Every other result is only reported in
        // the action bar.
        if (payload.result() == RemoteKeyBindingResultPayload.Result.SAVED) {
            List<String> keys = payload.advanced() ? this.advancedRemoteKeys : this.normalRemoteKeys;
            keys.set(payload.action(), payload.key());
        }
        if (this.minecraft != null && this.minecraft.player != null) {
            this.minecraft.player.displayClientMessage(
                    Component.translatable(payload.result().translationKey()),
                    true
            );
        }
        // Rebuilds only on pages that show binding buttons, so other pages keep their widget
        // state.
        if (this.page == Page.INPUTS || this.page == Page.WEAPON_INPUTS || this.page == Page.RADAR_KEYS) this.rebuildPage();
    }

    private boolean hasBoundHub(RemoteControllerCompat.Type type) {
        // Reads the boolean "<TYPE>Available" from the input state. A missing tag reads as false,
        // and a null state means no hub.
        return this.inputState != null && this.inputState.getBoolean(type.name() + "Available");
    }

    private Component remoteKeyText(
            RemoteControllerCompat.Type type,
            int action,
            String key,
            boolean available
    ) {
        // Being unavailable takes priority over the capture prompt, so a disabled button never
        // shows press-key.
        if (!available) {
            return Component.translatable("screen.create_fire_control.hub_not_bound");
        }
        if (this.capturingRemoteKey != null
                && this.capturingRemoteKey.type() == type
                && this.capturingRemoteKey.action() == action) {
            return Component.translatable("screen.create_fire_control.press_key");
        }
        return key == null || key.isEmpty()
                ? Component.literal("-")
                : Component.empty()
                .append(ControllerKeyMappingCompat.displayKey(type, key))
                .append(" -> ")
                .append(this.remoteKeyName(type, key));
    }
    private Component remoteKeyName(RemoteControllerCompat.Type type, String key) {
        // Shows "-" both for an unbound key and for a key with no display translation.
        if (key == null || key.isEmpty()) return Component.literal("-");
        String translationKey = DriveByWireCompat.displayTranslationKey(type, key);
        return translationKey.isEmpty() ? Component.literal("-") : Component.translatable(translationKey);
    }
    private Component remoteBindingTooltip(
            RemoteControllerCompat.Type type,
            int action,
            String key,
            boolean available
    ) {
        // Weapon-selection actions share one description filled with the action's label. Every
        // other action has its own description key built from its index.
        Component actionDescription = FireControlWeaponInputs.isSelection(action)
                ? Component.translatable(
                        "screen.create_fire_control.weapon_switch_description",
                        this.inputActionLabel(action))
                : Component.translatable("screen.create_fire_control.input.action." + action + ".description");
        // The key line shows, in order of priority: missing terminal, unbound, then the key's own
        // description. The remote requirements line is always appended.
        Component keyDescription = !available ? Component.translatable(
                "screen.create_fire_control.remote_key.terminal_missing"
        ) : key == null || key.isEmpty() ? Component.translatable(
                "screen.create_fire_control.remote_key.unbound"
        ) : Component.translatable(DriveByWireCompat.descriptionKey(type, key));
        return Component.translatable(
                "screen.create_fire_control.input.binding_tooltip",
                actionDescription,
                keyDescription.copy().append("\n").append(Component.translatable(
                        "screen.create_fire_control.input.remote_requirements"
                ))
        );
    }

    private BrassButton styledButton(
            Component message,
            Button.OnPress onPress,
            int x,
            int y,
            int width,
            int height
    ) {
        return new BrassButton(x, y, width, height, message, onPress);
    }

    /**
     * Shared factory for other screens. When accept is true the button gets the green tone,
     * otherwise the normal one.
     */
    public static Button createBrassButton(
            Component message,
            Button.OnPress onPress,
            int x,
            int y,
            int width,
            int height,
            boolean accept
    ) {
        return new BrassButton(x, y, width, height, message, onPress)
                .setTone(accept ? ButtonTone.GREEN : ButtonTone.NORMAL);
    }

    private Component frequencyText(boolean first, Component name) {
        // First maps to frequency "A", everything else to "B".
        return Component.translatable(
                "screen.create_fire_control.input.frequency",
                first ? "A" : "B",
                name
        );
    }

    private Component toggleText(String translationKey, boolean enabled) {
        return Component.translatable(
                "screen.create_fire_control." + translationKey,
                Component.translatable(enabled ? "options.on" : "options.off")
        );
    }

    private Component scopePresetText() {
        return Component.translatable(
                "screen.create_fire_control.scope_preset",
                Component.translatable(this.scopePreset.translationKey())
        );
    }

    private Component stabilizerImplementationText() {
        return this.toggleText("stabilizer_implementation", this.stabilizerReactionEnabled);
    }

    private Tooltip stabilizerImplementationTooltip() {
        return Tooltip.create(Component.translatable(this.stabilizerReactionEnabled
                ? "screen.create_fire_control.stabilizer_implementation.reaction.tooltip"
                : "screen.create_fire_control.stabilizer_implementation.no_reaction.tooltip"));
    }

    private void saveAndClose() {
        // Elevation is clamped to 0..89 and written back to the field before sending.
        // stageBearingSettings then reuses the clamped value, so both payloads carry the same
        // figure.
        this.elevation = Math.max(0.0, Math.min(89.0, this.elevation));
        // Aim offsets are rounded to 3 decimals within ±45. Yaw, pitch and scope offsets are
        // rounded within ±20 here, whatever limit the bearing page allowed.
        PacketDistributor.sendToServer(new ControllerSettingsPayload(
                this.initial.pos(),
                this.initial.controllerSubLevelId(),
                this.depression,
                this.elevation,
                this.yawSpeed,
                this.pitchSpeed,
                this.yawReversed,
                this.pitchReversed,
                this.yawBearingHeadHidden,
                this.pitchBearingHeadHidden,
                this.thirdPersonHeight,
                roundAimOffset(this.viewAimOffsetX),
                roundAimOffset(this.viewAimOffsetY),
                roundOffset(this.yawOffsetX),
                roundOffset(this.yawOffsetY),
                roundOffset(this.yawOffsetZ),
                roundOffset(this.pitchOffsetX),
                roundOffset(this.pitchOffsetY),
                roundOffset(this.pitchOffsetZ),
                roundOffset(this.scopeOffsetX),
                roundOffset(this.scopeOffsetY),
                roundOffset(this.scopeOffsetZ),
                this.scopePreset.ordinal(),
                this.stabilizerEnabled,
                this.stabilizerReactionEnabled,
                this.cannonRecoilMagnitude,
                this.mobileShotCompensationEnabled,
                this.headAimEnabled,
                this.remoteHeadAimEnabled,
                this.radarRange,
                this.radarDepression,
                this.radarElevation,
                this.aaProximityFuseRange,
                this.radarHudScale,
                this.radarHudX,
                this.radarHudY,
                new AircraftRadarPresets(
                        this.aircraftSearchPresets,
                        this.aircraftDistancePresets,
                        this.aircraftSearchIndex,
                        this.aircraftDistanceIndex
                ),
                this.aircraftRadarAngles(),
                new AircraftRadarCaptureAngles(
                        this.aircraftRadarDogfightAngle,
                        this.aircraftRadarHelmetAngle
                ),
                this.aircraftProximityFuseRange,
                this.aircraftFuseSafetySeconds,
                this.aircraftRadarMinimumTargetSpeed,
                this.aircraftRadarHudScale,
                this.aircraftRadarHudX,
                this.aircraftRadarHudY,
                this.rwrRange,
                this.rwrScale,
                this.aircraftRocketSalvoMode,
                this.virtualScopeEnabled
        ));
        // Pod cannon limits are clamped to 0..90 only in the payload. The fields keep whatever was
        // typed.
        PacketDistributor.sendToServer(new SetPodCannonLimitsPayload(
                this.initial.pos(),
                Math.max(0.0, Math.min(90.0, this.podCannonDepression)),
                Math.max(0.0, Math.min(90.0, this.podCannonElevation))
        ));
        // Staging must run before the loop, because it adds the bearing payload for the page that
        // is open at save time.
        this.stageBearingSettings();
        for (CustomPacketPayload payload : this.pendingBearingSettings) {
            PacketDistributor.sendToServer(payload);
        }
        // Payloads are sent in this order: main settings, pod limits, then bearing settings.
        this.onClose();
    }

    /**
     * Queues a bearing payload only when the selected role is PITCH or YAW and a bearing page is
     * open. Otherwise nothing is added.
     */
    private void stageBearingSettings() {
        boolean pitchRole = "PITCH".equals(this.selectedBearingRole);
        boolean yawRole = "YAW".equals(this.selectedBearingRole);
        if (!pitchRole && !yawRole
                || this.page != Page.PITCH && this.page != Page.YAW && this.page != Page.BEARING_GLOBAL) return;
        // A yaw bearing has no pitch limits, so 180 is sent for both depression and elevation in
        // its place.
        double depression = pitchRole ? this.depression : 180.0;
        double elevation = pitchRole ? this.elevation : 180.0;
        double speed = pitchRole ? this.pitchSpeed : this.yawSpeed;
        boolean reversed = pitchRole ? this.pitchReversed : this.yawReversed;
        boolean bearingHeadHidden = pitchRole ? this.pitchBearingHeadHidden : this.yawBearingHeadHidden;
        boolean customLimit = this.editingCustomBearing();
        // Custom bearings allow offsets up to ±32, and all others up to ±20.
        double offsetLimit = customLimit ? 32.0 : 20.0;
        double offsetX = roundOffset(pitchRole ? this.pitchOffsetX : this.yawOffsetX, offsetLimit);
        double offsetY = roundOffset(pitchRole ? this.pitchOffsetY : this.yawOffsetY, offsetLimit);
        double offsetZ = roundOffset(pitchRole ? this.pitchOffsetZ : this.yawOffsetZ, offsetLimit);
        // Global edits apply to every bearing whose bit is set in globalBearingMask. No payload is
        // sent when the mask is 0.
        if (this.page == Page.BEARING_GLOBAL) {
            if (this.globalBearingMask != 0) {
                this.pendingBearingSettings.add(new ControllerGlobalBearingSettingsPayload(
                        this.initial.pos(),
                        this.initial.controllerSubLevelId(),
                        this.selectedBearingRole,
                        this.globalBearingMask,
                        depression,
                        elevation,
                        speed,
                        reversed,
                        bearingHeadHidden,
                        offsetX,
                        offsetY,
                        offsetZ,
                        this.yawLimits
                ));
            }
            // The mask is cleared even when nothing was queued, so a later save never resends the
            // same group selection.
            this.globalBearingMask = 0;
            return;
        }
        // A single-bearing edit needs a selected bearing position and sends nothing without one.
        if (this.selectedBearingPos == null) return;
        this.pendingBearingSettings.add(new ControllerBearingSettingsPayload(
                this.initial.pos(),
                this.initial.controllerSubLevelId(),
                this.selectedBearingRole,
                this.selectedBearingPos,
                depression,
                elevation,
                speed,
                reversed,
                bearingHeadHidden,
                offsetX,
                offsetY,
                offsetZ,
                this.yawLimits,
                customLimit ? this.selectedBearingOffsetMask : 7
        ));
        // Mirrors the values just sent into the local device list, so reopening the page shows
        // them without a reply from the server. Only entries matching both role and position are
        // replaced.
        for (int i = 0; i < this.devices.size(); i++) {
            OpenControllerPayload.BoundDevice device = this.devices.get(i);
            if (this.selectedBearingRole.equals(device.slot())
                    && this.selectedBearingPos.equals(device.targetPos())) {
                this.devices.set(
                        i,
                        new OpenControllerPayload.BoundDevice(
                                device.slot(),
                                device.index(),
                                device.translationKey(),
                                device.targetPos(),
                                device.subLevel(),
                                device.podMode(),
                                device.podOrder(),
                                device.podReversed(),
                                device.bearingGroup(),
                                depression,
                                elevation,
                                speed,
                                reversed,
                                bearingHeadHidden,
                                offsetX,
                                offsetY,
                                offsetZ,
                                pitchRole ? device.yawLimits() : this.yawLimits
                        )
                );
            }
        }
    }

    private static double roundOffset(double value) {
        return roundOffset(value, 20.0);
    }

    private static double roundOffset(double value, double limit) {
        // Rounds to 3 decimals, then clamps. For example, 1.23456 gives 1.235, and 25.0 with the
        // default limit gives 20.0.
        return Math.clamp(Math.round(value * 1000.0) / 1000.0, -limit, limit);
    }

    private static String formatOffset(double value, double limit) {
        // Locale.ROOT keeps the decimal point a dot in every client language.
        return String.format(Locale.ROOT, "%.3f", roundOffset(value, limit));
    }

    private static double roundAimOffset(double value) {
        // Same 3-decimal rounding, clamped to ±45. For example, -50.0 gives -45.0, and 0.0004
        // gives 0.0.
        return Math.max(-45.0, Math.min(45.0, Math.round(value * 1000.0) / 1000.0));
    }

    private static String formatAimOffset(double value) {
        return String.format(Locale.ROOT, "%.3f", roundAimOffset(value));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Dims the world behind the panel with a translucent black fill.
        graphics.fill(0, 0, this.width, this.height, 0x68000000);
        this.renderPanel(graphics);
        PanelBounds viewport = this.viewportPanelBounds();
        // The aircraft preview is drawn before the scissor, so scrolling content never clips it.
        if (this.page == Page.AIRCRAFT_RADAR) this.renderAircraftPreview(graphics, viewport);
        graphics.enableScissor(
                viewport.left() + 7,
                this.contentTop(viewport),
                viewport.right() - (this.scrollSlider == null ? 7 : 17),
                viewport.bottom() - 7
        );
        // Previews are drawn inside the clip and before the widgets, so widgets draw on top of
        // them.
        if (this.page == Page.AIM_POINT) this.renderAimPointPreview(graphics);
        else if (this.page == Page.RADAR) this.renderRadarPreview(graphics);
        super.render(graphics, mouseX, mouseY, partialTick);
        this.renderLabels(graphics);
        graphics.disableScissor();
        // The slider is drawn after the scissor is disabled, so it is never clipped by the content
        // area.
        if (this.scrollSlider != null) this.scrollSlider.render(graphics, mouseX, mouseY, partialTick);
        // The header is drawn last, over any content scrolled under it.
        this.renderHeaderOverlay(graphics);
        if (this.structurePreviewButton != null) {
            // Visibility is rechecked every frame, so the button appears as soon as a structure
            // preview becomes available.
            this.structurePreviewButton.visible = StructurePreviewScreen.available(
                    this.initial.pos(),
                    this.initial.controllerSubLevelId()
            );
            this.structurePreviewButton.render(graphics, mouseX, mouseY, partialTick);
        }
        graphics.flush();
    }

    /**
     * Draws a 1 px frame with the HUD preview inset 4 px inside it, and the title 10 px above.
     * aircraftDistanceIndex must index aircraftDistancePresets.
     */
    private void renderAircraftPreview(GuiGraphics graphics, PanelBounds viewport) {
        int left = this.formLeft(viewport);
        int top = viewport.top() + 42;
        int right = viewport.right() - 14;
        int bottom = top + this.aircraftPreviewHeight();
        graphics.drawString(
                this.font,
                Component.translatable("screen.create_fire_control.aircraft_preview"),
                left,
                top - 10,
                0xFF3D382F,
                false
        );
        graphics.fill(left, top, right, bottom, 0xFF4A504D);
        graphics.fill(left + 1, top + 1, right - 1, bottom - 1, 0xFF76817B);
        AircraftRadarHud.renderPreview(
                graphics,
                left + 4,
                top + 4,
                right - left - 8,
                bottom - top - 8,
                this.aircraftRadarHudScale,
                this.aircraftRadarHudX,
                this.aircraftRadarHudY,
                this.aircraftDistancePresets.get(this.aircraftDistanceIndex),
                this.aircraftRadarAngles()
        );
    }
}
