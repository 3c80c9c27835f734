package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.client.remote.InputChordCapture;
import com.ralnevan.stabilizedturret.content.bearing.YawLimits;
import com.ralnevan.stabilizedturret.content.controller.AircraftRadarAngles;
import com.ralnevan.stabilizedturret.content.controller.AircraftRadarPresets;
import com.ralnevan.stabilizedturret.content.controller.CannonRecoilSettings;
import com.ralnevan.stabilizedturret.content.controller.RemoteControllerCompat;
import com.ralnevan.stabilizedturret.content.controller.ScopePreset;
import com.ralnevan.stabilizedturret.network.AircraftRadarControlPayload;
import com.ralnevan.stabilizedturret.network.OpenControllerPayload;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;

/**
 * Settings screen for one controller. It works on local copies of the opened payload, and page
 * switches rebuild every widget from those fields.
 */
public final class StabilizerControllerScreen extends Screen {

    /**
     * Colour style for styledButton. On the home page, Done is GREEN and Cancel is RED.
     */
    private enum ButtonTone {
        NORMAL,
        GREEN,
        RED
    }
    /**
     * Identifies one remote-key dropdown. action is an input action index and must stay below
     * INPUT_ACTION_COUNT.
     */
    private record RemoteKeyDropdown(RemoteControllerCompat.Type type, int action, int x, int y, int buttonWidth) {
    }
    private record PanelBounds(int left, int top, int right, int bottom) {
        /**
         * The range is half-open: left and top count as inside, right and bottom do not. So two
         * panels that share an edge never both claim the same point.
         */
        private boolean contains(double x, double y) {
            return x >= left && x < right && y >= top && y < bottom;
        }
    }
    private static final int PANEL_OUTLINE = -13357272;
    private static final int PANEL_BRASS = -4681667;
    private static final int PANEL_INNER_BORDER = -9017782;
    private static final int PANEL_BACKGROUND = -1912148;
    private static final int PANEL_HEADER = -11844552;
    private static final int LABEL_COLOR = -12765137;
    private static final int EDIT_BOX_LABEL_BASELINE_OFFSET = 6;
    private static final int RADAR_FIELDS_TOP = 208;
    private static final int AIRCRAFT_PREVIEW_TOP = 42;
    private static final int RADAR_PRESET_ROW_HEIGHT = 27;
    /**
     * Sizes inputFrequencies and the padding of both remote key lists. Every action index used in
     * INPUT_GROUPS and the INPUT_ACTION_ constants must be below this. The highest one used now is
     * 45.
     */
    private static final int INPUT_ACTION_COUNT = 46;

    private record InputGroup(String name, int[] actions) {
    }

    /**
     * Each group lists input action indices, not array positions. Raising an index to 46 or more
     * would overrun inputFrequencies.
     */
    private static final InputGroup[] INPUT_GROUPS = {new InputGroup("air", new int[]{6, 16, 7, 9, 10, 11, 13, 45}),
            new InputGroup("ground", new int[]{0, 15, 2, 3, 43, 5}), new InputGroup("other", new int[]{12, 1, 14})};
    private static final int INPUT_ACTION_FREE_LOOK = 12;
    private static final int INPUT_ACTION_TELEVISION_GUIDANCE = 13;
    private static final int INPUT_ACTION_LASER_RANGE = 15;
    private static final int DEVICES_PER_PAGE = 6;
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
    /**
     * Change this only through openPage, so that staged bearing settings and any key capture are
     * handled first.
     */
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
    private AircraftRadarControlPayload.Action capturingRadarKey;
    private final InputChordCapture radarCapture = new InputChordCapture();
    private double aircraftRadarMaxAzimuth;
    private double aircraftRadarMaxElevation;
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
    private final List<String> normalRemoteKeys;
    private final List<String> advancedRemoteKeys;
    private final List<String> wirelessRemoteKeys = new ArrayList<>();
    private CompoundTag inputState;
    private boolean aircraftWeaponInputs;
    /**
     * Holds two stacks for each input action, indexed [action][0 or 1].
     */
    private final ItemStack[][] inputFrequencies = new ItemStack[INPUT_ACTION_COUNT][2];
    private final List<OpenControllerPayload.BoundDevice> devices;
    private int devicePage;
    private OpenControllerPayload.BoundDevice pendingUnbind;
    private OpenControllerPayload.BoundDevice pendingBearingRole;
    private OpenControllerPayload.BoundDevice pendingCannonMountMode;
    private String selectedBearingRole;
    private BlockPos selectedBearingPos;
    private int selectedBearingGroup;
    private int globalBearingMask;
    private int selectedBearingOffsetMask;
    /**
     * Bearing payloads gathered by stageBearingSettings each time a page is left.
     */
    private final List<CustomPacketPayload> pendingBearingSettings = new ArrayList<>();
    private RemoteKeyDropdown openRemoteKeyDropdown;
    private RemoteKeyDropdown capturingRemoteKey;
    private final InputChordCapture wirelessCapture = new InputChordCapture();
    private final List<AbstractWidget> contentWidgets = new ArrayList<>();
    private final List<AbstractWidget> fixedWidgets = new ArrayList<>();
    private double scrollOffset;
    private PageScrollSlider scrollSlider;
    private Button structurePreviewButton;

    public StabilizerControllerScreen(OpenControllerPayload initial) {
        super(Component.translatable("screen.create_fire_control.controller"));
        this.initial = initial;
        depression = initial.depression();
        elevation = initial.elevation();
        yawSpeed = initial.yawSpeed();
        yawLimits = initial.yawLimits();
        pitchSpeed = initial.pitchSpeed();
        yawReversed = initial.yawReversed();
        pitchReversed = initial.pitchReversed();
        yawBearingHeadHidden = initial.yawBearingHeadHidden();
        pitchBearingHeadHidden = initial.pitchBearingHeadHidden();
        thirdPersonHeight = initial.thirdPersonHeight();
        viewAimOffsetX = initial.viewAimOffsetX();
        viewAimOffsetY = initial.viewAimOffsetY();
        yawOffsetX = initial.yawOffsetX();
        yawOffsetY = initial.yawOffsetY();
        yawOffsetZ = initial.yawOffsetZ();
        pitchOffsetX = initial.pitchOffsetX();
        pitchOffsetY = initial.pitchOffsetY();
        pitchOffsetZ = initial.pitchOffsetZ();
        scopeOffsetX = initial.scopeOffsetX();
        scopeOffsetY = initial.scopeOffsetY();
        scopeOffsetZ = initial.scopeOffsetZ();
        virtualScopeEnabled = initial.virtualScopeEnabled();
        scopePreset = ScopePreset.fromNetworkId(initial.scopePreset());
        radarRange = initial.radarRange();
        radarDepression = initial.radarDepression();
        radarElevation = initial.radarElevation();
        aaProximityFuseRange = initial.aaProximityFuseRange();
        radarHudScale = initial.radarHudScale();
        radarHudX = initial.radarHudX();
        radarHudY = initial.radarHudY();
        AircraftRadarPresets presets = initial.aircraftRadarPresets();
        // The preset lists are copied into new ArrayLists, so edits on this screen never write
        // into the payload's lists.
        aircraftSearchPresets = new ArrayList<>(presets.searches());
        aircraftDistancePresets = new ArrayList<>(presets.distances());
        aircraftSearchIndex = presets.searchIndex();
        aircraftDistanceIndex = presets.distanceIndex();
        AircraftRadarAngles angles = initial.aircraftRadarAngles();
        aircraftRadarMaxAzimuth = angles.maxAzimuth();
        aircraftRadarMaxElevation = angles.maxElevation();
        aircraftRadarDogfightAngle = initial.aircraftRadarCaptureAngles().dogfight();
        aircraftRadarHelmetAngle = initial.aircraftRadarCaptureAngles().helmet();
        aircraftProximityFuseRange = initial.aircraftProximityFuseRange();
        aircraftFuseSafetySeconds = initial.aircraftFuseSafetySeconds();
        aircraftRadarMinimumTargetSpeed = initial.aircraftRadarMinimumTargetSpeed();
        aircraftRadarHudScale = initial.aircraftRadarHudScale();
        aircraftRadarHudX = initial.aircraftRadarHudX();
        aircraftRadarHudY = initial.aircraftRadarHudY();
        rwrRange = initial.rwrRange();
        rwrScale = initial.rwrScale();
        aircraftRocketSalvoMode = initial.aircraftRocketSalvoMode();
        stabilizerEnabled = initial.stabilizerEnabled();
        stabilizerReactionEnabled = initial.stabilizerReactionEnabled();
        // The recoil value is clamped on load, so an out-of-range value from the payload never
        // reaches the widgets.
        cannonRecoilMagnitude = CannonRecoilSettings.clamp(initial.cannonRecoilMagnitude());
        mobileShotCompensationEnabled = initial.mobileShotCompensationEnabled();
        headAimEnabled = initial.headAimEnabled();
        remoteHeadAimEnabled = initial.remoteHeadAimEnabled();
        podCannonDepression = initial.podCannonDepression();
        podCannonElevation = initial.podCannonElevation();
        scopeFirst = initial.scopeFirst();
        scopeSecond = initial.scopeSecond();
        thermalFirst = initial.thermalFirst();
        thermalSecond = initial.thermalSecond();
        opticalLockFirst = initial.opticalLockFirst();
        opticalLockSecond = initial.opticalLockSecond();
        missileFireFirst = initial.missileFireFirst();
        missileFireSecond = initial.missileFireSecond();
        aaMissileFireFirst = initial.aaMissileFireFirst();
        aaMissileFireSecond = initial.aaMissileFireSecond();
        radarLockFirst = initial.radarLockFirst();
        radarLockSecond = initial.radarLockSecond();
        aircraftMissileFireFirst = initial.aircraftMissileFireFirst();
        aircraftMissileFireSecond = initial.aircraftMissileFireSecond();
        aircraftWeaponCycleFirst = initial.aircraftWeaponCycleFirst();
        aircraftWeaponCycleSecond = initial.aircraftWeaponCycleSecond();
        aircraftTargetCycleFirst = initial.aircraftTargetCycleFirst();
        aircraftTargetCycleSecond = initial.aircraftTargetCycleSecond();
        podViewFirst = initial.podViewFirst();
        podViewSecond = initial.podViewSecond();
        airToGroundLockFirst = initial.airToGroundLockFirst();
        airToGroundLockSecond = initial.airToGroundLockSecond();
        countermeasureFireFirst = initial.countermeasureFireFirst();
        countermeasureFireSecond = initial.countermeasureFireSecond();
        freeLookFirst = initial.freeLookFirst();
        freeLookSecond = initial.freeLookSecond();
        televisionGuidanceFirst = initial.televisionGuidanceFirst();
        televisionGuidanceSecond = initial.televisionGuidanceSecond();
        laserRangeFirst = initial.laserRangeFirst();
        laserRangeSecond = initial.laserRangeSecond();
        normalRemoteKeys = new ArrayList<>(initial.normalRemoteKeys());
        advancedRemoteKeys = new ArrayList<>(initial.advancedRemoteKeys());
        // Pad so every input action has a remote key slot
        while (normalRemoteKeys.size() < INPUT_ACTION_COUNT) normalRemoteKeys.add("");
        while (advancedRemoteKeys.size() < INPUT_ACTION_COUNT) advancedRemoteKeys.add("");
        // This runs after the key lists are padded, so it sees INPUT_ACTION_COUNT slots in each
        // list.
        loadInputState(initial.inputState());
        devices = new ArrayList<>(initial.devices());
    }

    @Override protected void init() {
        // A fresh init starts at the top of the page. A scroll offset carried over from an earlier
        // layout could point past the rebuilt content.
        scrollOffset = 0;
        buildPage();
    }

    private void openPage(Page requested) {
        // This must run while page still names the page being left, so that page's edits are
        // staged before the switch.
        stageBearingSettings();
        // A key capture begun on the old page would otherwise keep listening on the new one.
        capturingRadarKey = null;
        capturingRemoteKey = null;
        radarCapture.clear();
        page = requested;
        scrollOffset = 0;
        // Old widgets must go before building. Otherwise the children() loop in buildPage would
        // count them as content too.
        clearWidgets();
        buildPage();
    }

    private void buildPage() {
        // These per-page references are reset because only the page being built may set them
        // again.
        structurePreviewButton = null;
        contentWidgets.clear();
        fixedWidgets.clear();
        scrollSlider = null;
        switch (page) {
            case HOME -> buildHomePage();
            case FIRE_CONTROL -> buildFireControlPage();
            case BEARING_GROUPS -> buildBearingGroupsPage();
            case BEARING_GROUP -> buildBearingGroupPage();
            case BEARING_GLOBAL_SELECT -> buildGlobalBearingSelectionPage();
            case BEARING_GLOBAL -> buildGlobalBearingPage();
            case PITCH_SELECT -> buildBearingSelectionPage("PITCH");
            case YAW_SELECT -> buildBearingSelectionPage("YAW");
            case PITCH -> buildPitchPage();
            case YAW -> buildYawPage();
            case VIEW -> buildViewPage();
            case AIM_POINT -> buildAimPointPage();
            case SCOPE_PRESETS -> buildScopePresetsPage();
            case POD_CANNON -> buildPodCannonPage();
            case RADAR -> buildRadarPage();
            case AIRCRAFT -> buildAircraftPage();
            case AIRCRAFT_RADAR -> buildAircraftRadarPage();
            case RADAR_SEARCH_PRESETS -> buildAircraftPresetPage(true);
            case RADAR_DISTANCE_PRESETS -> buildAircraftPresetPage(false);
            case INPUTS -> buildInputsPage();
            case WEAPON_INPUTS -> buildWeaponInputsPage();
            case RADAR_KEYS -> buildRadarKeysPage();
            case DEVICES -> buildDevicesPage();
        }
        // Everything not pinned in place scrolls with the page
        for (GuiEventListener child : children()) {
            if (child instanceof AbstractWidget widget && !fixedWidgets.contains(widget)) contentWidgets.add(widget);
        }
        // This runs after collection, so the slider itself is never part of contentWidgets.
        installScrollSlider();
    }

    private void buildHomePage() {
        PanelBounds panel = panelBounds();
        // The preview entry appears only for a controller on a sub-level or one with a custom
        // bearing device.
        if (initial.controllerSubLevelId() != null
                || devices.stream().anyMatch(StabilizerControllerScreen::customBearing)) {
            PanelBounds visible = viewportPanelBounds();
            // The button is placed from the visible viewport, not the full panel: 64 in from the
            // right edge, 9 down, 52x16.
            structurePreviewButton = addRenderableWidget(styledButton(
                    StructurePreviewScreen.text("entry"),
                    b -> minecraft.setScreen(new StructurePreviewScreen(
                            this,
                            initial.pos(),
                            initial.controllerSubLevelId(),
                            false,
                            this::acceptStructurePreview)),
                    visible.right - 64,
                    visible.top + 9,
                    52,
                    16));
            // Pinned, so it stays put while the page scrolls.
            fixedWidgets.add(structurePreviewButton);
            // The button is always added when the condition holds, but it is hidden when the
            // preview is not available.
            structurePreviewButton.visible = StructurePreviewScreen.available(
                    initial.pos(),
                    initial.controllerSubLevelId());
        }
        // Two 120-wide columns with a 10 gap make 250, centred. For example, width 400 gives left
        // 75, a second column at 205, and a right edge at 325.
        int left = width / 2 - 125;
        int top = panel.top + 42;
        // With more than one yaw or pitch bearing, the home page offers group and global settings
        // instead of single pitch and yaw buttons.
        boolean multipleBearings = bearingDevices("YAW").size() > 1
                || bearingDevices("PITCH").size() > 1;
        if (multipleBearings) {
            addRenderableWidget(styledButton(
                    Component.translatable("screen.create_fire_control.bearing_group_details"),
                    button -> openBearingSettingsPage("YAW"), left, top, 120, 20));
            addRenderableWidget(styledButton(
                    Component.translatable("screen.create_fire_control.global_bearing_settings"),
                    button -> {
                        // Clear any earlier selection and mask, so the global selection page
                        // starts with nothing chosen.
                        selectedBearingRole = null;
                        selectedBearingPos = null;
                        globalBearingMask = 0;
                        openPage(Page.BEARING_GLOBAL_SELECT);
                    }, left + 130, top, 120, 20));
            // Rows step by 30: a 20-high button plus a 10 gap.
            top += 30;
        } else {
            addRenderableWidget(styledButton(
                    Component.translatable("screen.create_fire_control.pitch_settings"),
                    button -> openBearingSettingsPage("PITCH"), left, top, 120, 20));
            addRenderableWidget(styledButton(
                    Component.translatable("screen.create_fire_control.yaw_settings"),
                    button -> openBearingSettingsPage("YAW"), left + 130, top, 120, 20));
            top += 30;
        }
        addRenderableWidget(styledButton(
                Component.translatable("screen.create_fire_control.view_settings"),
                button -> openPage(Page.VIEW), left, top, 120, 20));
        addRenderableWidget(styledButton(
                Component.translatable("screen.create_fire_control.fire_control_settings"),
                button -> openPage(Page.FIRE_CONTROL), left + 130, top, 120, 20));
        addRenderableWidget(styledButton(
                Component.translatable("screen.create_fire_control.radar_settings"),
                button -> openPage(Page.RADAR), left, top + 30, 120, 20));
        addRenderableWidget(styledButton(
                Component.translatable("screen.create_fire_control.devices"),
                button -> openPage(Page.DEVICES), left + 130, top + 30, 120, 20));
        addRenderableWidget(styledButton(
                Component.translatable("screen.create_fire_control.aircraft_settings"),
                button -> openPage(Page.AIRCRAFT), left, top + 60, 120, 20));
        addRenderableWidget(styledButton(
                Component.translatable("screen.create_fire_control.input_bindings"),
                button -> openPage(Page.INPUTS), left + 130, top + 60, 120, 20));
        // Done goes through saveAndClose. Cancel calls onClose directly and skips it.
        addRenderableWidget(styledButton(
                Component.translatable("gui.done"), button -> saveAndClose(),
                left, top + 90, 120, 20).setTone(ButtonTone.GREEN));
        addRenderableWidget(styledButton(
                Component.translatable("gui.cancel"), button -> onClose(),
                left + 130, top + 90, 120, 20).setTone(ButtonTone.RED));
    }

}
