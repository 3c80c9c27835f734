/*
 * Lets the player edit a fire-control controller's settings on a client screen with many pages.
 * The screen starts from an OpenControllerPayload snapshot that the constructor copies into
 * mutable fields, and it reaches the server only through network payloads. All navigation goes
 * through openPage. It first queues any pending bearing edits, then clears the widgets and calls
 * buildPage, which builds the chosen page, splits its widgets into scrolling and fixed ones, and
 * adds a scroll bar when the page is taller than the visible panel. render draws the brass frame,
 * clips content to the viewport and draws per-page labels whose offsets must match the builders.
 * While capturingRadarKey or capturingRemoteKey is set, key, mouse and wheel events feed key
 * capture instead of widgets, and server replies arrive through acceptInputState and
 * acceptRemoteKeyBindingResult.
 */
package com.ralnevan.stabilizedturret.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.ralnevan.stabilizedturret.client.remote.FireControlFrequencyScreen;
import com.ralnevan.stabilizedturret.client.remote.InputChordCapture;
import com.ralnevan.stabilizedturret.content.bearing.PreviewBearingSettings;
import com.ralnevan.stabilizedturret.content.bearing.YawLimits;
import com.ralnevan.stabilizedturret.content.controller.AircraftRadarAngles;
import com.ralnevan.stabilizedturret.content.controller.AircraftRadarCaptureAngles;
import com.ralnevan.stabilizedturret.content.controller.AircraftRadarKeys;
import com.ralnevan.stabilizedturret.content.controller.AircraftRadarPresets;
import com.ralnevan.stabilizedturret.content.controller.CannonRecoilSettings;
import com.ralnevan.stabilizedturret.content.controller.DriveByWireCompat;
import com.ralnevan.stabilizedturret.content.controller.FireControlWeaponInputs;
import com.ralnevan.stabilizedturret.content.controller.RemoteControllerCompat;
import com.ralnevan.stabilizedturret.content.controller.ScopePreset;
import com.ralnevan.stabilizedturret.content.remote.ControllerInput;
import com.ralnevan.stabilizedturret.network.AircraftRadarControlPayload;
import com.ralnevan.stabilizedturret.network.AssignBearingRolePayload;
import com.ralnevan.stabilizedturret.network.ControllerBearingSettingsPayload;
import com.ralnevan.stabilizedturret.network.ControllerGlobalBearingSettingsPayload;
import com.ralnevan.stabilizedturret.network.ControllerSettingsPayload;
import com.ralnevan.stabilizedturret.network.FireControlInputsStatePayload;
import com.ralnevan.stabilizedturret.network.OpenControllerPayload;
import com.ralnevan.stabilizedturret.network.RemoteKeyBindingResultPayload;
import com.ralnevan.stabilizedturret.network.SetCannonMountModePayload;
import com.ralnevan.stabilizedturret.network.SetFireControlInputPayload;
import com.ralnevan.stabilizedturret.network.SetPodCannonLimitsPayload;
import com.ralnevan.stabilizedturret.network.SetRemoteKeyBindingPayload;
import com.ralnevan.stabilizedturret.network.SetWirelessFrequencyPayload;
import com.ralnevan.stabilizedturret.network.StructurePreviewStatePayload;
import com.ralnevan.stabilizedturret.network.UnbindDevicePayload;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.DoubleConsumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Every editable value lives in a plain field. Page builders read these fields to create widgets
 * whose callbacks write back into them, so a rebuild always shows the in-memory state rather than
 * the server's.
 */
public final class StabilizerControllerScreen extends Screen {

    /**
     * Fill colour family for BrassButton. Toggles use GREEN for on; RED marks reversed directions,
     * destructive actions and a missing remote terminal.
     */
    private enum ButtonTone {
        NORMAL,
        GREEN,
        RED
    }
    /**
     * Names the terminal type and input action being bound, plus the position and width of the
     * button that started it, so remoteKeyDropdownLayout can anchor a menu beside that button. The
     * same record also marks an active capture in capturingRemoteKey.
     */
    private record RemoteKeyDropdown(RemoteControllerCompat.Type type, int action, int x, int y, int buttonWidth) {
    }
    /**
     * Rectangle in screen coordinates with exclusive right and bottom edges, as contains shows;
     * mouseScrolled uses contains to decide whether the wheel scrolls the page.
     */
    private record PanelBounds(int left, int top, int right, int bottom) {
        private boolean contains(double x, double y) {
            return x >= left && x < right && y >= top && y < bottom;
        }
    }
    /**
     * Packed ARGB colours for the brass frame, which renderBrassFrame applies from the outermost
     * layer inward.
     */
    private static final int PANEL_OUTLINE = -13357272;
    private static final int PANEL_BRASS = -4681667;
    private static final int PANEL_INNER_BORDER = -9017782;
    private static final int PANEL_BACKGROUND = -1912148;
    private static final int PANEL_HEADER = -11844552;
    /**
     * Text colour shared by field labels on every page and by the device list.
     */
    private static final int LABEL_COLOR = -12765137;
    /**
     * Added to a field row's top when drawing its label, so 8-pixel text sits centred beside a
     * 20-pixel edit box.
     */
    private static final int EDIT_BOX_LABEL_BASELINE_OFFSET = 6;
    /**
     * Offset from the panel top to the first radar field. buildRadarPage and renderLabels both add
     * it, which leaves room above for the preview that renderRadarPreview draws 48 pixels down and
     * 148 pixels tall.
     */
    private static final int RADAR_FIELDS_TOP = 208;
    /**
     * Offset of the aircraft HUD preview below the viewport top. It feeds both the field layout
     * and contentTop, so both move together when it changes.
     */
    private static final int AIRCRAFT_PREVIEW_TOP = 42;
    /**
     * Row pitch of the radar preset lists. Used to place rows and by desiredPanelSize to grow the
     * panel by one row per preset.
     */
    private static final int RADAR_PRESET_ROW_HEIGHT = 27;
    /**
     * Number of input actions. It sizes inputFrequencies, the padded remote key lists and the
     * loops in loadInputState and acceptInputState.
     */
    private static final int INPUT_ACTION_COUNT = 46;

    /**
     * Named block of input actions. The name picks the category translation and the buttons placed
     * before the rows: "air" gets weapon-switch and radar-key buttons, "ground" only
     * weapon-switch, "other" none.
     */
    private record InputGroup(String name, int[] actions) {
    }

    /**
     * Action ids in display order per category. buildInputsPage, renderInputLabels and the INPUTS
     * panel height all walk this array, so changing it moves rows, labels and panel size together.
     */
    private static final InputGroup[] INPUT_GROUPS = {new InputGroup("air", new int[]{6, 16, 7, 9, 10, 11, 13, 45}),
            new InputGroup("ground", new int[]{0, 15, 2, 3, 43, 5}), new InputGroup("other", new int[]{12, 1, 14})};
    /**
     * Named action ids that frequencyButton uses as switch labels, so these channels map to their
     * own name fields.
     */
    private static final int INPUT_ACTION_FREE_LOOK = 12;
    private static final int INPUT_ACTION_TELEVISION_GUIDANCE = 13;
    private static final int INPUT_ACTION_LASER_RANGE = 15;
    /**
     * Rows per device page. buildDevicesPage, renderDeviceLabels and devicePageCount all slice the
     * device list by this count.
     */
    private static final int DEVICES_PER_PAGE = 6;
    /**
     * Snapshot received when the screen opened. Pages keep reading it for the controller position,
     * sub-level id and availability flags; the editable values are copied out into the fields
     * below.
     */
    private final OpenControllerPayload initial;
    /**
     * Only PITCH, YAW and BEARING_GLOBAL cause bearing settings to be staged on save. The other
     * pages only edit fields carried by the main settings payload.
     *
     * Both desiredPanelSize and pageTitle switch over every constant without a default, so a new
     * page must be added to each.
     */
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
     * Current page, read by buildPage, desiredPanelSize, renderLabels and stageBearingSettings. It
     * changes through openPage, so staging can see the page being left.
     */
    private Page page = Page.HOME;
    /**
     * The pitch and yaw fields are shared editing buffers. selectBearing overwrites them with one
     * bearing's stored values, the global page writes them to every bearing of a role, and
     * saveAndClose also sends them in the main settings payload.
     */
    private double depression;
    private double elevation;
    private double yawSpeed;
    /**
     * Left limit, right limit and centre direction of yaw travel. Every edit replaces the whole
     * record.
     */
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
    /**
     * Selected scope preset; saveAndClose sends its ordinal.
     */
    private ScopePreset scopePreset;
    /**
     * Ground radar values, clamped as typed on the radar page: range 200 to 20000, angles 0 to 90,
     * HUD scale 40 to 150, HUD position 0 to 100, fuse range 0 to 10.
     */
    private double radarRange;
    private double radarDepression;
    private double radarElevation;
    private double aaProximityFuseRange;
    private double radarHudScale;
    private double radarHudX;
    private double radarHudY;
    /**
     * Mutable copies of the radar preset lists. The index fields below pick the active entry;
     * activeAfterRemoval keeps them inside the list after a removal.
     */
    private final List<AircraftRadarPresets.Search> aircraftSearchPresets;
    private final List<Double> aircraftDistancePresets;
    private int aircraftSearchIndex;
    private int aircraftDistanceIndex;
    /**
     * Non-null while the screen waits for a key chord for this radar action; the input handlers
     * then feed radarCapture instead of widgets.
     */
    private AircraftRadarControlPayload.Action capturingRadarKey;
    /**
     * Collects the chord for capturingRadarKey. It is cleared when capture starts, ends or the
     * page changes.
     */
    private final InputChordCapture radarCapture = new InputChordCapture();
    /**
     * Aircraft radar and systems values. Each stays within the minimum and maximum passed to its
     * AircraftNumberBox.
     */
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
    /**
     * Pod cannon limits, clamped to 0..90 as typed and again when sent.
     */
    private double podCannonDepression;
    private double podCannonElevation;
    /**
     * Display names for the two wireless frequency slots of each channel, shown and updated by
     * frequencyButton; First and Second pair with the A and B labels of frequencyText.
     */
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
     * Remote key ids per input action, one list per terminal type. An empty string means unbound.
     */
    private final List<String> normalRemoteKeys;
    private final List<String> advancedRemoteKeys;
    /**
     * Wireless chord strings per action, rebuilt by loadInputState from the input state.
     */
    private final List<String> wirelessRemoteKeys = new ArrayList<>();
    /**
     * Copy of the server's input-state compound. It supplies the weapon action lists, hub
     * availability flags and radar keys.
     */
    private CompoundTag inputState;
    /**
     * Picks which weapon action list the WEAPON_INPUTS page shows: aircraft when true, ground when
     * false. The button that opens that page sets it.
     */
    private boolean aircraftWeaponInputs;
    /**
     * Item stacks of the two frequency slots for each action, indexed [action][slot], drawn over
     * the frequency buttons by renderInputRow.
     */
    private final ItemStack[][] inputFrequencies = new ItemStack[INPUT_ACTION_COUNT][2];
    /**
     * Local copy of the bound devices. It is edited in place as roles, modes, unbinds and bearing
     * settings change, so pages show the result before the server replies.
     */
    private final List<OpenControllerPayload.BoundDevice> devices;
    /**
     * Zero-based devices page, clamped whenever the list shrinks.
     */
    private int devicePage;
    /**
     * Modal sub-states of the devices page. buildDevicesPage and renderDeviceLabels check unbind,
     * then bearing role, then cannon mount mode, and stop at the first one set.
     */
    private OpenControllerPayload.BoundDevice pendingUnbind;
    private OpenControllerPayload.BoundDevice pendingBearingRole;
    private OpenControllerPayload.BoundDevice pendingCannonMountMode;
    /**
     * Role of the bearing being edited, "YAW" or "PITCH"; stageBearingSettings does nothing for
     * any other value.
     */
    private String selectedBearingRole;
    /**
     * Position of the bearing being edited. It is null on the global page and in the heavy-cannon
     * shortcut, where no per-bearing payload is queued.
     */
    private BlockPos selectedBearingPos;
    /**
     * Group opened from the groups page, kept so backFromBearingSettings returns to the same
     * group.
     */
    private int selectedBearingGroup;
    /**
     * Fields changed on the global page. Bit 1 is depression or left limit, 2 elevation or right
     * limit, 4 speed, 8 reversal, 0x10 head hiding, 0x20/0x40/0x80 the X/Y/Z offsets, and 0x100
     * the centre direction.
     */
    private int globalBearingMask;
    // Bits 1, 2 and 4 mark the X, Y and Z offsets edited on the selected bearing.
    private int selectedBearingOffsetMask;
    /**
     * Bearing payloads queued by stageBearingSettings and acceptStructurePreview. They are sent in
     * list order on save and dropped on cancel.
     */
    private final List<CustomPacketPayload> pendingBearingSettings = new ArrayList<>();
    /**
     * When non-null, mouseClicked treats clicks as picks in the menu laid out by
     * remoteKeyDropdownLayout instead of passing them to widgets.
     */
    private RemoteKeyDropdown openRemoteKeyDropdown;
    /**
     * Action and terminal currently waiting for a key. The key-button labels show the press-key
     * prompt for it.
     */
    private RemoteKeyDropdown capturingRemoteKey;
    /**
     * Collects the chord for a wireless binding until a release completes it.
     */
    private final InputChordCapture wirelessCapture = new InputChordCapture();
    /**
     * Widgets that setScrollOffset moves; buildPage fills it with every child not marked fixed.
     */
    private final List<AbstractWidget> contentWidgets = new ArrayList<>();
    /**
     * Widgets pinned to the viewport, such as footers and the structure preview button.
     */
    private final List<AbstractWidget> fixedWidgets = new ArrayList<>();
    /**
     * Pixels the content is scrolled, from 0 to maximumScrollOffset. panelBounds subtracts it from
     * the panel top, so widgets built during a rebuild land at their scrolled position.
     */
    private double scrollOffset;
    /**
     * Present only while the page overflows the viewport.
     */
    private PageScrollSlider scrollSlider;
    /**
     * Set only on the home page when a preview can be offered; render re-renders it outside the
     * clip.
     */
    private Button structurePreviewButton;

    /**
     * Copies every value out of the payload, so edits stay local until a payload is sent.
     */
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
        // Converts the network id into a preset.
        scopePreset = ScopePreset.fromNetworkId(initial.scopePreset());
        radarRange = initial.radarRange();
        radarDepression = initial.radarDepression();
        radarElevation = initial.radarElevation();
        aaProximityFuseRange = initial.aaProximityFuseRange();
        radarHudScale = initial.radarHudScale();
        radarHudX = initial.radarHudX();
        radarHudY = initial.radarHudY();
        // The preset lists are copied so they can be added to, removed from and edited; the stored
        // indices are taken as given.
        AircraftRadarPresets presets = initial.aircraftRadarPresets();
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
        // Clamped so the recoil slider and box start inside the range CannonRecoilSettings allows.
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
        // Copied so acceptInputState and acceptRemoteKeyBindingResult can set entries in place.
        normalRemoteKeys = new ArrayList<>(initial.normalRemoteKeys());
        advancedRemoteKeys = new ArrayList<>(initial.advancedRemoteKeys());
        // Pad so every input action has a remote key slot
        while (normalRemoteKeys.size() < INPUT_ACTION_COUNT) normalRemoteKeys.add("");
        while (advancedRemoteKeys.size() < INPUT_ACTION_COUNT) advancedRemoteKeys.add("");
        // Reads item stacks through the client level's registries, so a level must be loaded when
        // the screen is built.
        loadInputState(initial.inputState());
        devices = new ArrayList<>(initial.devices());
    }

    /**
     * Runs when the screen first opens and again on resize. The scroll position is reset because
     * panel geometry depends on the window size.
     */
    @Override protected void init() {
        scrollOffset = 0;
        buildPage();
    }

    /**
     * Every page change goes through here. Staging must run before page is reassigned, because
     * stageBearingSettings decides what to queue from the page being left.
     */
    private void openPage(Page requested) {
        stageBearingSettings();
        // Ends any capture, so a half-entered chord cannot carry over to a page where its action
        // is not shown.
        capturingRadarKey = null;
        capturingRemoteKey = null;
        radarCapture.clear();
        page = requested;
        scrollOffset = 0;
        // Removes all widgets, including the scroll bar, before the next page is built.
        clearWidgets();
        buildPage();
    }

    /**
     * Builds the widgets for page and then sorts them. Builders must use addFixedWidget for
     * anything that should stay put, because every other child is collected into contentWidgets
     * and moved by setScrollOffset.
     */
    private void buildPage() {
        // These references belong to the previous build. Clearing them keeps render and the input
        // handlers from touching widgets that are no longer children.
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
        // Added last, so the bar is not in contentWidgets and does not move with the content.
        installScrollSlider();
    }

    /**
     * Home page: a fixed two-column grid of navigation buttons, plus the structure preview entry
     * when there is something to preview.
     */
    private void buildHomePage() {
        PanelBounds panel = panelBounds();
        // The preview is offered for a controller on a sub-level, or when any bound device is a
        // custom bearing.
        if (initial.controllerSubLevelId() != null
                || devices.stream().anyMatch(StabilizerControllerScreen::customBearing)) {
            PanelBounds visible = viewportPanelBounds();
            // Placed in the viewport's header band, 64 pixels from the right edge, above the
            // content area; that is why mouseClicked tests it separately.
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
            // Fixed, so it stays in the header while the page scrolls.
            fixedWidgets.add(structurePreviewButton);
            // Initial visibility only. render recomputes it every frame because availability can
            // change while the screen is open.
            structurePreviewButton.visible = StructurePreviewScreen.available(
                    initial.pos(),
                    initial.controllerSubLevelId());
        }
        // Centres a 250-pixel grid: two 120-pixel buttons with a 10-pixel gap.
        int left = width / 2 - 125;
        int top = panel.top + 42;
        // With more than one yaw or pitch bearing, the home page offers group details and global
        // settings instead of the single pitch and yaw buttons.
        boolean multipleBearings = bearingDevices("YAW").size() > 1
                || bearingDevices("PITCH").size() > 1;
        if (multipleBearings) {
            addRenderableWidget(styledButton(
                    Component.translatable("screen.create_fire_control.bearing_group_details"),
                    button -> openBearingSettingsPage("YAW"), left, top, 120, 20));
            addRenderableWidget(styledButton(
                    Component.translatable("screen.create_fire_control.global_bearing_settings"),
                    button -> {
                        // Starts the global flow with no bearing selected and no field flagged, so
                        // nothing is staged until a value changes.
                        selectedBearingRole = null;
                        selectedBearingPos = null;
                        globalBearingMask = 0;
                        openPage(Page.BEARING_GLOBAL_SELECT);
                    }, left + 130, top, 120, 20));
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
        // Done saves and closes. Cancel only closes, so staged bearing edits and field edits are
        // dropped, while unbinds, role and mode changes and key bindings were already sent when
        // made.
        addRenderableWidget(styledButton(
                Component.translatable("gui.done"), button -> saveAndClose(),
                left, top + 90, 120, 20).setTone(ButtonTone.GREEN));
        addRenderableWidget(styledButton(
                Component.translatable("gui.cancel"), button -> onClose(),
                left + 130, top + 90, 120, 20).setTone(ButtonTone.RED));
    }

    /**
     * Fire-control page. Its rows shift down when the reaction implementation adds the
     * compensation and recoil rows.
     */
    private void buildFireControlPage() {
        PanelBounds panel = panelBounds();
        int left = formLeft(panel);
        int controlWidth = formWidth(panel);
        int gap = 10;
        // Splits a row into two buttons. With controlWidth 300 and gap 10 both are 145 wide; an
        // odd remainder goes to the right button.
        int leftButtonWidth = (controlWidth - gap) / 2;
        int rightButtonWidth = controlWidth - gap - leftButtonWidth;
        int top = panel.top() + 42;
        addRenderableWidget(
            styledButton(
                toggleText("stabilizer", stabilizerEnabled),
                button -> {
                    // Toggles flip the field and restyle the same button in place, with no page
                    // rebuild.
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
                        // With no remote terminal, the field is forced off and the button shown
                        // red. A value that arrived on in the payload is turned off by the first
                        // click.
                        remoteHeadAimEnabled = false;
                        button.setMessage(toggleText("remote_head_aim", false));
                        ((StabilizerControllerScreen.BrassButton) button).setTone(ButtonTone.RED);
                        if (minecraft != null && minecraft.player != null) {
                            minecraft.player.displayClientMessage(
                                Component.translatable("message.create_fire_control.remote_terminal_missing"),
                                true
                            );
                        }
                        return;
                    }
                    // Normal toggle path when a terminal is available.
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
        // Switching the implementation rebuilds the page because it adds or removes two rows and
        // changes the panel height: 352 versus 286, the 66 pixels being the 30-pixel compensation
        // row and the 36-pixel recoil row.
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
        // An enabled virtual scope can always be switched off; switching it on requires an empty
        // unavailable reason.
        virtualScope.active = virtualScopeEnabled || initial.virtualScopeUnavailableReason().isEmpty();
        // When a reason is given, the tooltip shows it as a message key; otherwise it shows the
        // normal description.
        virtualScope.setTooltip(Tooltip.create(Component.translatable(initial.virtualScopeUnavailableReason().isEmpty()
            ? "screen.create_fire_control.virtual_scope.tooltip"
            : "message.create_fire_control." + initial.virtualScopeUnavailableReason())));
        addRenderableWidget(virtualScope);
        nextRow += 30;
        // Compensation and recoil apply only with the reaction implementation, so they are built
        // only then.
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
            // The recoil row takes 36 pixels because its slider is 26 tall.
            cannonRecoilControl(left, nextRow);
            nextRow += 36;
        }
        // Opens the preset grid; the label names the current preset.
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
     * Routes the pitch or yaw button. The exclusive heavy-cannon case and a single candidate go
     * straight to the settings page; otherwise the groups page opens.
     */
    private void openBearingSettingsPage(final String role) {
        final List<OpenControllerPayload.BoundDevice> candidates = bearingDevices(role);
        // 只有重炮武器站时没有可选轴承，直接进入对应轴的设置页
        if (candidates.isEmpty() && hasExclusiveHeavyCannonConfiguration()) {
            // No bearing position is selected, so leaving the page queues no per-bearing payload.
            // The values still go out in the main settings payload on Done.
            selectedBearingRole = role;
            selectedBearingPos = null;
            openPage("PITCH".equals(role) ? Page.PITCH : Page.YAW);
            return;
        }
        // 只有唯一候选且没有多台轴承时跳过分组页
        final boolean multipleBearings = bearingDevices("YAW").size() > 1 || bearingDevices("PITCH").size() > 1;
        // selectBearing loads that bearing's stored values into the editing fields before the page
        // is built.
        if (!multipleBearings && candidates.size() == 1) {
            selectBearing(candidates.get(0), role);
            openPage("PITCH".equals(role) ? Page.PITCH : Page.YAW);
            return;
        }
        // The group list starts at group 0 with no bearing chosen yet.
        selectedBearingRole = role;
        selectedBearingPos = null;
        selectedBearingGroup = 0;
        openPage(Page.BEARING_GROUPS);
    }

    /**
     * True only when exactly one remote weapon station is bound, it carries one specific
     * heavy-cannon station translation key, and no yaw, pitch, cannon mount or missile launcher is
     * bound.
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
     * Scope preset grid. The chosen preset is shown green, and Back returns to the fire-control
     * page.
     */
    private void buildScopePresetsPage() {
        PanelBounds panel = panelBounds();
        int left = width / 2 - 125;
        int top = panel.top() + 42;
        ScopePreset[] presets = ScopePreset.values();
        for (int index = 0; index < presets.length; index++) {
            final ScopePreset preset = presets[index];
            // Two columns 130 pixels apart and rows 28 pixels apart; for example, index 3 lands at
            // column 1, row 1.
            int x = left + (index % 2) * 130;
            int y = top + (index / 2) * 28;
            addRenderableWidget(
                styledButton(Component.translatable(preset.translationKey()), button -> {
                    // Rebuilt through openPage so the green tone moves to the new choice; staging
                    // does nothing on this page.
                    scopePreset = preset;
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

    /**
     * One button per bearing group, leading to that group's bearing list.
     */
    private void buildBearingGroupsPage() {
        PanelBounds panel = panelBounds();
        final List<OpenControllerPayload.BoundDevice> yaws = bearingDevices("YAW");
        final boolean hasGroupMetadata = yaws.stream().anyMatch(device -> device.bearingGroup() >= 0);
        // With group metadata the count is the highest group index plus one, so groups 0 and 2
        // give three rows, one possibly without its own yaws. Without metadata each yaw gets a
        // row. At least one row is always shown.
        final int groupCount = hasGroupMetadata
            ? Math.max(1, yaws.stream().mapToInt(device -> device.bearingGroup() + 1).max().orElse(1))
            : Math.max(1, yaws.size());
        final int left = panel.left() + 14;
        final int width = Math.max(120, contentRight(panel) - left);
        final int top = panel.top() + 48;
        for (int index = 0; index < groupCount; index++) {
            final int group = index;
            final List<OpenControllerPayload.BoundDevice> groupYaws = groupDevices("YAW", group);
            // The label is the group number followed by its yaw names joined by commas, or the
            // default text when the group has no yaws or no yaw is bound at all.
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
        // Footer is pinned to the viewport and returns home.
        addBearingFooter(Page.HOME);
    }

    /**
     * Lists the selected group's yaws, then pitches that belong to the group or have no group.
     * Picking one selects it and opens its settings page.
     */
    private void buildBearingGroupPage() {
        PanelBounds panel = panelBounds();
        final List<OpenControllerPayload.BoundDevice> yaws = groupDevices("YAW", selectedBearingGroup);
        final List<OpenControllerPayload.BoundDevice> allPitches = bearingDevices("PITCH");
        final List<OpenControllerPayload.BoundDevice> pitches = allPitches.stream()
            .filter(device -> device.bearingGroup() < 0 || device.bearingGroup() == selectedBearingGroup)
            .toList();
        final int left = panel.left() + 14;
        final int width = Math.max(120, contentRight(panel) - left);
        final int top = panel.top() + 48;
        // row counts buttons across both loops, so pitch buttons follow the yaw buttons 28 pixels
        // apart.
        int row = 0;
        for (final OpenControllerPayload.BoundDevice yaw : yaws) {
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
        // With nothing listed, a placeholder button leads back to the group list.
        if (row == 0) {
            addRenderableWidget(styledButton(Component.translatable("screen.create_fire_control.bearing_selection_empty"),
                button -> openPage(Page.BEARING_GROUPS), left, top, width, 20));
        }
        addBearingFooter(Page.BEARING_GROUPS);
    }

    /**
     * Global page for one role. Edits apply to every bearing of that role and are queued as one
     * masked payload when the page is left.
     */
    private void buildGlobalBearingPage() {
        final PanelBounds panel = panelBounds();
        final int left = formLeft(panel);
        final int top = panel.top();
        final boolean pitch = "PITCH".equals(selectedBearingRole);
        int buttonTop;
        int offsetTop;
        // No single bearing stays selected here, since the edits cover all bearings of the role.
        selectedBearingPos = null;

        // 水平轴全局页显示转动限位；俯仰页只保留俯角/仰角与速度。
        if (pitch) {
            // Each field updates the shared value, flags its bit in globalBearingMask and copies
            // the value into every local device of the role, so markers and later selections
            // reflect it.
            globalNumericBox(
                    left + formWidth(panel) - 60,
                    top + 42,
                    depression,
                    value -> {
                        depression = value;
                        // Bit 1 is depression for pitch; for yaw the same bit marks the left
                        // limit.
                        globalBearingMask |= 1;
                        updateLocalGlobalDeviceValues("PITCH", 1);
                    }
            );
            globalNumericBox(
                    left + formWidth(panel) - 60,
                    top + 67,
                    elevation,
                    value -> {
                        // Elevation is kept between 0 and 89 degrees.
                        elevation = Math.max(0, Math.min(89, value));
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
            // The pitch layout has no yaw-limit block, so its buttons and offsets start higher;
            // the panel is 360 tall instead of 376.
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
            // global=true makes the limit controls set bits 1, 2 and 0x100 and push the values to
            // every yaw device.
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
                    // Bit 0x10 flags head hiding; bit 8 below flags reversal.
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

        // Offset sliders show each bearing's current value on this axis as a marker. Bits 0x20,
        // 0x40 and 0x80 flag X, Y and Z.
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

        // Back goes to the role chooser of the global flow.
        addBearingFooter(Page.BEARING_GLOBAL_SELECT);
    }

    /**
     * Chooses yaw or pitch for the global page and resets the mask, so every visit starts with no
     * field flagged.
     */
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

    /**
     * Thin wrapper over numericBox for unsigned fields on the global page.
     */
    private void globalNumericBox(
        int x,
        int y,
        double value,
        java.util.function.DoubleConsumer consumer
    ) {
        numericBox(x, y, value, consumer, false);
    }

    /**
     * Keeps the local device list in step with global edits. Bits 1 and 2 mean depression and
     * elevation for pitch, but left and right limit for yaw.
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
                // Records are rebuilt with the full constructor, carrying pod and group fields
                // unchanged. Pitch devices keep their yaw limits; for yaw devices bits 1, 2 and
                // 0x100 replace the left limit, right limit and centre direction.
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

    /**
     * Adds an offset control and marks each bearing of the selected role on the slider.
     */
    private void offsetControlGlobal(
        int left,
        int y,
        int axisIndex,
        Component axis,
        double value,
        java.util.function.DoubleConsumer consumer
    ) {
        OffsetSlider slider = offsetControl(left, y, axis, value, consumer);
        slider.setMarkers(globalOffsetMarkers("PITCH".equals(selectedBearingRole), axisIndex));
    }

    /**
     * Non-finite offsets, which devices without stored values carry, are dropped so they draw no
     * marker.
     */
    private List<Double> globalOffsetMarkers(boolean pitch, int axisIndex) {
        final String role = pitch ? "PITCH" : "YAW";
        return devices.stream()
            .filter(device -> role.equals(device.slot()))
            .map(device -> axisIndex == 0 ? device.offsetX() : axisIndex == 1 ? device.offsetY() : device.offsetZ())
            .filter(Double::isFinite)
            .toList();
    }

    /**
     * Lists bound bearings of one role with their positions. The number in each label is the
     * position in this list, starting at 1.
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
        // With no candidates, a placeholder button returns home.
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
     * Back and Done buttons pinned to the bottom of the viewport.
     */
    private void addBearingFooter(Page backPage) {
        final PanelBounds viewport = viewportPanelBounds();
        final int footerWidth = 250;
        // Centres the 250-pixel footer; a 328-wide viewport puts it 39 pixels in from the left.
        final int left = viewport.left() + Math.max(0, (viewport.right() - viewport.left() - footerWidth) / 2);
        final int footerY = viewport.bottom() - 32;
        addFixedWidget(styledButton(Component.translatable("gui.back"), button -> openPage(backPage),
            left, footerY, 120, 20));
        addFixedWidget(styledButton(Component.translatable("gui.done"), button -> saveAndClose(),
            left + 130, footerY, 120, 20).setTone(ButtonTone.GREEN));
    }

    /**
     * Adds a widget that buildPage leaves out of contentWidgets, so it keeps its position while
     * the page scrolls.
     */
    private <T extends AbstractWidget> T addFixedWidget(T widget) { addRenderableWidget(widget); fixedWidgets.add(widget); return widget; }
    /**
     * Devices of one slot, in list order.
     */
    private List<OpenControllerPayload.BoundDevice> bearingDevices(String role) { return devices.stream().filter(d -> role.equals(d.slot())).toList(); }
    /**
     * A device without group metadata (a negative group) belongs to every group. When no candidate
     * has metadata, every candidate is returned for any group.
     */
    private List<OpenControllerPayload.BoundDevice> groupDevices(String role, int group) { List<OpenControllerPayload.BoundDevice> candidates = bearingDevices(role); boolean hasGroupMetadata = candidates.stream().anyMatch(d -> d.bearingGroup() >= 0); return candidates.stream().filter(d -> !hasGroupMetadata || d.bearingGroup() < 0 || d.bearingGroup() == group).toList(); }
    /**
     * Makes device the selected bearing and clears the per-axis offset flags. Stored values are
     * copied into the editing fields only when finite; otherwise the fields keep what they held.
     */
    private void selectBearing(OpenControllerPayload.BoundDevice device, String role) {
        selectedBearingRole = role; selectedBearingPos = device.targetPos(); selectedBearingOffsetMask = 0;
        if ("PITCH".equals(role) && Double.isFinite(device.depression())) { depression = device.depression(); elevation = device.elevation(); pitchSpeed = device.speed(); pitchReversed = device.reversed(); pitchBearingHeadHidden = device.headHidden(); pitchOffsetX = device.offsetX(); pitchOffsetY = device.offsetY(); pitchOffsetZ = device.offsetZ(); }
        else if ("YAW".equals(role) && Double.isFinite(device.speed())) { yawSpeed = device.speed(); yawLimits = device.yawLimits(); yawReversed = device.reversed(); yawBearingHeadHidden = device.headHidden(); yawOffsetX = device.offsetX(); yawOffsetY = device.offsetY(); yawOffsetZ = device.offsetZ(); }
    }
    /**
     * Compares the translation key against the custom bearing block.
     */
    private static boolean customBearing(OpenControllerPayload.BoundDevice device) { return device.translationKey().equals("block.create_fire_control.custom_bearing"); }
    /**
     * True on the single pitch or yaw page when the selected bearing is a custom bearing. Offsets
     * may then range over ±32 instead of ±20, and only the axes actually edited are sent.
     */
    private boolean editingCustomBearing() { return (page == Page.YAW || page == Page.PITCH) && devices.stream().anyMatch(d -> customBearing(d) && d.slot().equals(selectedBearingRole) && d.targetPos().equals(selectedBearingPos)); }
    /**
     * Builds text such as "2. <type | name> [10, 64, -3]".
     */
    private Component bearingSelectionLabel(OpenControllerPayload.BoundDevice device, int displayIndex) {
        return Component.literal((displayIndex + 1) + ". ").append(deviceDisplayName(device)).append(Component.literal(" [" + device.targetPos().getX() + ", " + device.targetPos().getY() + ", " + device.targetPos().getZ() + "]"));
    }

    /**
     * Draws the name of the bearing being edited under the header. With no position selected it
     * uses the first device of the role, and it draws nothing if the role has none.
     */
    private void drawSelectedBearingLabel(GuiGraphics graphics, PanelBounds panel, String role) {
        OpenControllerPayload.BoundDevice selected = devices.stream()
                .filter(device -> role.equals(device.slot()))
                .filter(device -> selectedBearingPos == null || selectedBearingPos.equals(device.targetPos()))
                .findFirst().orElse(null);
        if (selected == null) return;
        // Clipped to the panel width less 28 pixels, so long names stay inside the frame.
        String text = font.plainSubstrByWidth(deviceDisplayName(selected).getString(), panel.right - panel.left - 28);
        drawCenteredNoShadow(graphics, Component.literal(text), (panel.left + panel.right) / 2, panel.top + 29, 0xFF625A4C);
    }

    /**
     * Widget rows here match the label offsets in renderLabels' PITCH case; moving one means
     * moving the other.
     */
    private void buildPitchPage() {
        PanelBounds panel = panelBounds();
        int left = formLeft(panel);
        int formWidth = formWidth(panel);
        int top = panel.top;
        int boxX = left + formWidth - 60;
        // Depression and speed take the typed value as is; elevation is limited to 0..89.
        numericBox(boxX, top + 39, depression, value -> depression = value, false);
        numericBox(boxX, top + 64, elevation, value -> elevation = Math.max(0, Math.min(89, value)), false);
        numericBox(boxX, top + 89, pitchSpeed, value -> pitchSpeed = value, false);
        int gap = 8;
        int leftButtonWidth = (formWidth - gap) / 2;
        int rightButtonWidth = formWidth - gap - leftButtonWidth;
        // Reversal shows red when on, unlike the other toggles, which show green.
        addRenderableWidget(styledButton(toggleText("pitch_reversed", pitchReversed), button -> {
            pitchReversed = !pitchReversed; button.setMessage(toggleText("pitch_reversed", pitchReversed));
            ((BrassButton) button).setTone(pitchReversed ? ButtonTone.RED : ButtonTone.NORMAL);
        }, left + leftButtonWidth + gap, top + 112, rightButtonWidth, 20).setTone(pitchReversed ? ButtonTone.RED : ButtonTone.NORMAL));
        addRenderableWidget(styledButton(toggleText("hide_bearing_head", pitchBearingHeadHidden), button -> {
            pitchBearingHeadHidden = !pitchBearingHeadHidden; button.setMessage(toggleText("hide_bearing_head", pitchBearingHeadHidden));
            ((BrassButton) button).setTone(pitchBearingHeadHidden ? ButtonTone.GREEN : ButtonTone.NORMAL);
        }, left, top + 112, leftButtonWidth, 20).setTone(pitchBearingHeadHidden ? ButtonTone.GREEN : ButtonTone.NORMAL));
        // Each axis edit sets its bit in selectedBearingOffsetMask, which stageBearingSettings
        // sends for custom bearings.
        offsetControl(left, top + 155, Component.translatable("screen.create_fire_control.offset_x"), pitchOffsetX, value -> { pitchOffsetX = value; selectedBearingOffsetMask |= 1; });
        offsetControl(left, top + 180, Component.translatable("screen.create_fire_control.offset_y"), pitchOffsetY, value -> { pitchOffsetY = value; selectedBearingOffsetMask |= 2; });
        offsetControl(left, top + 205, Component.translatable("screen.create_fire_control.offset_z"), pitchOffsetZ, value -> { pitchOffsetZ = value; selectedBearingOffsetMask |= 4; });
        addRenderableWidget(styledButton(Component.translatable("gui.back"), button -> backFromBearingSettings(), left + 90, top + 238, 120, 20));
    }

    /**
     * Yaw counterpart of the pitch page. Rows match the YAW label offsets in renderLabels, and the
     * panel is taller because of the limit controls.
     */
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
        offsetControl(left, top + 214, Component.translatable("screen.create_fire_control.offset_x"), yawOffsetX, value -> { yawOffsetX = value; selectedBearingOffsetMask |= 1; });
        offsetControl(left, top + 239, Component.translatable("screen.create_fire_control.offset_y"), yawOffsetY, value -> { yawOffsetY = value; selectedBearingOffsetMask |= 2; });
        offsetControl(left, top + 264, Component.translatable("screen.create_fire_control.offset_z"), yawOffsetZ, value -> { yawOffsetZ = value; selectedBearingOffsetMask |= 4; });
        addRenderableWidget(styledButton(Component.translatable("gui.back"), button -> backFromBearingSettings(), left + 90, top + 297, 120, 20));
    }
    /**
     * Returns to the group list under the same condition that led into it; otherwise goes home.
     */
    private void backFromBearingSettings() { boolean multipleBearings = bearingDevices("YAW").size() > 1 || bearingDevices("PITCH").size() > 1; openPage(multipleBearings ? Page.BEARING_GROUP : Page.HOME); }
    /**
     * View settings: third-person height, scope offsets and links to the aim point and pod cannon
     * pages.
     */
    private void buildViewPage() {
        PanelBounds panel = panelBounds();
        int left = formLeft(panel);
        int formWidth = formWidth(panel);
        int top = panel.top;
        numericBox(left + formWidth - 60, top + 34, thirdPersonHeight, value -> thirdPersonHeight = value, false);
        // Records the child count before the scope offset controls, so exactly the widgets they
        // add (a box and a slider per axis) can be locked.
        int offsetWidgetsStart = children().size();
        offsetControl(left, top + 70, Component.translatable("screen.create_fire_control.offset_x"), scopeOffsetX, value -> scopeOffsetX = value);
        offsetControl(left, top + 96, Component.translatable("screen.create_fire_control.offset_y"), scopeOffsetY, value -> scopeOffsetY = value);
        offsetControl(left, top + 122, Component.translatable("screen.create_fire_control.offset_z"), scopeOffsetZ, value -> scopeOffsetZ = value);
        // With the virtual scope on, these widgets are greyed and made read-only; renderLabels
        // greys the scope offset label under the same flag.
        if (virtualScopeEnabled) for (int i = offsetWidgetsStart; i < children().size(); i++) if (children().get(i) instanceof AbstractWidget widget) { widget.active = false; widget.setTooltip(Tooltip.create(Component.translatable("screen.create_fire_control.virtual_scope.offset_locked"))); if (widget instanceof EditBox box) { box.setEditable(false); box.setTextColor(0x808080); box.setTextColorUneditable(0x808080); } }
        int gap = 8;
        int leftButtonWidth = (formWidth - gap) / 2;
        int rightButtonWidth = formWidth - gap - leftButtonWidth;
        addRenderableWidget(styledButton(Component.translatable("screen.create_fire_control.aim_point_settings"), button -> openPage(Page.AIM_POINT), left, top + 151, leftButtonWidth, 20));
        addRenderableWidget(styledButton(Component.translatable("screen.create_fire_control.pod_cannon_settings"), button -> openPage(Page.POD_CANNON), left + leftButtonWidth + gap, top + 151, rightButtonWidth, 20));
        addRenderableWidget(styledButton(Component.translatable("gui.back"), button -> openPage(Page.HOME), left + 90, top + 183, 120, 20));
    }

    /**
     * Both limits are clamped to 0..90 as typed, and again in saveAndClose.
     */
    private void buildPodCannonPage() {
        PanelBounds panel = panelBounds();
        int left = formLeft(panel); int formWidth = formWidth(panel); int top = panel.top;
        numericBox(left + formWidth - 60, top + 55, podCannonDepression, value -> podCannonDepression = Math.max(0, Math.min(90, value)), false);
        numericBox(left + formWidth - 60, top + 86, podCannonElevation, value -> podCannonElevation = Math.max(0, Math.min(90, value)), false);
        addRenderableWidget(styledButton(Component.translatable("gui.back"), button -> openPage(Page.VIEW), left + 90, top + 132, 120, 20));
    }

    /**
     * The preview box spans 50 to 146 below the panel top, so the two sliders sit under it at 166
     * and 194.
     */
    private void buildAimPointPage() {
        PanelBounds panel = panelBounds();
        int left = formLeft(panel);
        int top = panel.top;
        aimOffsetControl(left, top + 166, Component.translatable("screen.create_fire_control.aim_offset_x"), viewAimOffsetX, value -> viewAimOffsetX = value);
        aimOffsetControl(left, top + 194, Component.translatable("screen.create_fire_control.aim_offset_y"), viewAimOffsetY, value -> viewAimOffsetY = value);
        addRenderableWidget(styledButton(Component.translatable("gui.back"), button -> openPage(Page.VIEW), left + 90, top + 226, 120, 20));
    }

    /**
     * Fields start below the preview. Clamping on each keystroke means typing 150 into the range
     * stores 200 while the text stays as typed.
     */
    private void buildRadarPage() {
        PanelBounds panel = panelBounds();
        int top = panel.top;
        int boxX = contentRight(panel) - 60;
        int fieldsTop = top + RADAR_FIELDS_TOP;
        numericBox(boxX, fieldsTop, radarRange, value -> radarRange = Math.max(200, Math.min(20_000, value)), false);
        numericBox(boxX, fieldsTop + 26, radarDepression, value -> radarDepression = Math.max(0, Math.min(90, value)), false);
        numericBox(boxX, fieldsTop + 52, radarElevation, value -> radarElevation = Math.max(0, Math.min(90, value)), false);
        numericBox(boxX, fieldsTop + 78, radarHudScale, value -> radarHudScale = Math.max(40, Math.min(150, value)), false);
        numericBox(boxX, fieldsTop + 104, radarHudX, value -> radarHudX = Math.max(0, Math.min(100, value)), false);
        numericBox(boxX, fieldsTop + 130, radarHudY, value -> radarHudY = Math.max(0, Math.min(100, value)), false);
        numericBox(boxX, fieldsTop + 156, aaProximityFuseRange, value -> aaProximityFuseRange = Math.max(0, Math.min(10, value)), false);
        addRenderableWidget(styledButton(Component.translatable("gui.back"), button -> openPage(Page.HOME), width / 2 - 60, top + 396, 120, 20));
    }
    private void buildAircraftPage() {
        PanelBounds panel = panelBounds();
        // boxX keeps the number boxes against the content's right edge; fieldsTop is shared with
        // the AIRCRAFT labels in renderLabels.
        int boxX = contentRight(panel) - 60, fieldsTop = panel.top + 94;
        int toggleX = formLeft(panel);
        addRenderableWidget(styledButton(radarText("settings"), b -> openPage(Page.AIRCRAFT_RADAR), toggleX, panel.top + 36, formWidth(panel), 20));
        // Salvo toggle sits 32 pixels above the first field.
        addRenderableWidget(styledButton(toggleText("aircraft_rocket_salvo_mode", aircraftRocketSalvoMode), button -> { aircraftRocketSalvoMode = !aircraftRocketSalvoMode; button.setMessage(toggleText("aircraft_rocket_salvo_mode", aircraftRocketSalvoMode)); ((BrassButton) button).setTone(aircraftRocketSalvoMode ? ButtonTone.GREEN : ButtonTone.NORMAL); }, toggleX, fieldsTop - 32, formWidth(panel), 20).setTone(aircraftRocketSalvoMode ? ButtonTone.GREEN : ButtonTone.NORMAL));
        // AircraftNumberBox clamps to the given minimum and maximum before calling the consumer,
        // so these fields never hold out-of-range values.
        aircraftNumberBox(boxX, fieldsTop, aircraftProximityFuseRange, 0, 10, value -> aircraftProximityFuseRange = value);
        aircraftNumberBox(boxX, fieldsTop + 24, aircraftFuseSafetySeconds, 0, 10, value -> aircraftFuseSafetySeconds = value);
        aircraftNumberBox(boxX, fieldsTop + 48, rwrRange, 200, 100_000, value -> rwrRange = value);
        aircraftNumberBox(boxX, fieldsTop + 72, rwrScale, 40, 180, value -> rwrScale = value);
        aircraftFooter(panel, fieldsTop + 104, Page.HOME);
    }
    /**
     * Fields start below the fixed preview strip. aircraftRadarFieldsTop grows with the window
     * height, so the layout and the AIRCRAFT_RADAR labels move together.
     */
    private void buildAircraftRadarPage() {
        PanelBounds panel = panelBounds(); int boxX = contentRight(panel) - 60, fieldsTop = panel.top + aircraftRadarFieldsTop(), left = formLeft(panel), buttonWidth = (formWidth(panel) - 6) / 2;
        // Two half-width buttons just above the fields open the preset lists.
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
     * Back and Done split the form width with a 6-pixel gap.
     */
    private void aircraftFooter(PanelBounds panel, int footerY, Page back) {
        int left = formLeft(panel), buttonWidth = (formWidth(panel) - 6) / 2;
        addRenderableWidget(styledButton(Component.translatable("gui.back"), b -> openPage(back), left, footerY, buttonWidth, 20));
        addRenderableWidget(styledButton(Component.translatable("gui.done"), b -> saveAndClose(), left + buttonWidth + 6, footerY, buttonWidth, 20).setTone(ButtonTone.GREEN));
    }

    /**
     * Editable list of search or distance presets: a load button, value boxes and a remove button
     * per row, and an add button below.
     */
    private void buildAircraftPresetPage(boolean search) {
        PanelBounds panel = panelBounds();
        int right = contentRight(panel);
        int slotLeft = formLeft(panel);
        int count = search ? aircraftSearchPresets.size() : aircraftDistancePresets.size();
        int selected = search ? aircraftSearchIndex : aircraftDistanceIndex;
        for (int index = 0; index < count; index++) {
            int preset = index;
            // Rows start 53 pixels below the panel top and step by RADAR_PRESET_ROW_HEIGHT,
            // matching the height formula in desiredPanelSize.
            int row = panel.top + 53 + index * RADAR_PRESET_ROW_HEIGHT;
            BrassButton load = styledButton(radarText("preset", index + 1), b -> {
                if (search) {
                    aircraftSearchIndex = preset;
                } else {
                    aircraftDistanceIndex = preset;
                }
                // rebuildPage instead of openPage keeps the scroll position and skips staging.
                rebuildPage();
            }, slotLeft, row, 66, 20);
            load.setTone(index == selected ? ButtonTone.GREEN : ButtonTone.NORMAL);
            addRenderableWidget(load);
            if (search) {
                AircraftRadarPresets.Search angle = aircraftSearchPresets.get(index);
                // Each edit replaces the record in this slot, reading the other angle back from
                // the list so the pair stays consistent.
                aircraftNumberBox(right - 188, row, angle.azimuth(), 10.0, 180.0,
                        value -> aircraftSearchPresets.set(preset,
                                new AircraftRadarPresets.Search(value, aircraftSearchPresets.get(preset).elevation())));
                aircraftNumberBox(right - 121, row, angle.elevation(), 2.0, 180.0,
                        value -> aircraftSearchPresets.set(preset,
                                new AircraftRadarPresets.Search(aircraftSearchPresets.get(preset).azimuth(), value)));
            } else {
                // Distances are shown divided by 1000 and stored multiplied back: a stored 5000
                // shows as 5, and typing 7.5 stores 7500. The box range 0.2 to 200 stores 200 to
                // 200000.
                aircraftNumberBox(right - 121, row, aircraftDistancePresets.get(index) / 1000.0,
                        0.2, 200.0, value -> aircraftDistancePresets.set(preset, value * 1000.0));
            }
            BrassButton remove = styledButton(radarText("remove"), b -> {
                // Clearing focus first lets a focused number box normalise and write through its
                // captured index before the list shifts.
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
                // The panel loses one row, so the scroll position is pulled back under the new
                // maximum.
                scrollOffset = Math.min(scrollOffset, maximumScrollOffset());
                rebuildPage();
            }, right - 53, row, 53, 20);
            remove.setTone(ButtonTone.RED);
            addRenderableWidget(remove);
            // The last preset cannot be removed, so the active index always points at an entry.
            remove.active = count > 1;
        }

        // The add button sits one row below the last preset.
        int button = panel.top + 53 + count * RADAR_PRESET_ROW_HEIGHT;
        BrassButton add = styledButton(radarText("add"), b -> {
            setFocused(null);
            if (search) {
                // A new preset starts as a copy of the active one.
                aircraftSearchPresets.add(aircraftSearchPresets.get(aircraftSearchIndex));
            } else {
                aircraftDistancePresets.add(aircraftDistancePresets.get(aircraftDistanceIndex));
            }
            rebuildPage();
        }, slotLeft, button, formWidth(panel), 20);
        addRenderableWidget(add);
        // At most 32 presets per list.
        add.active = count < 32;
        aircraftFooter(panel, button + 26, Page.AIRCRAFT_RADAR);
    }

    /**
     * Keeps the active preset on the same entry after a removal, inside the shortened list. Active
     * 3, removed 1, new count 4 gives 2; removing the active last entry 3 of 4 gives min(2, 3) =
     * 2, the new last entry.
     */
    private static int activeAfterRemoval(int active, int removed, int count) {
        return Math.min(count - 1, removed < active ? active - 1 : active);
    }

    /**
     * Builds translations under the aircraft_radar key prefix.
     */
    private static Component radarText(String key, Object... arguments) {
        return Component.translatable("screen.create_fire_control.aircraft_radar." + key, arguments);
    }

    /**
     * A 240-pixel-high window gives 80; the result stays between 64 and 148.
     */
    private int aircraftPreviewHeight() {
        return Math.clamp(height / 3, 64, 148);
    }

    /**
     * Preview top plus its height plus 42 pixels for the preset buttons; with an 80-pixel preview
     * the fields start 164 pixels below the panel top.
     */
    private int aircraftRadarFieldsTop() {
        return AIRCRAFT_PREVIEW_TOP + aircraftPreviewHeight() + 42;
    }

    /**
     * Combines the global maximum angles with the active search preset's azimuth and elevation;
     * used when saving and for the preview.
     */
    private AircraftRadarAngles aircraftRadarAngles() {
        AircraftRadarPresets.Search search = aircraftSearchPresets.get(aircraftSearchIndex);
        return new AircraftRadarAngles(aircraftRadarMaxAzimuth, aircraftRadarMaxElevation,
                search.azimuth(), search.elevation());
    }

    /**
     * One terminal type gives 22-pixel rows; with two or more, the key buttons wrap to a second
     * line at y + 20, making 42.
     */
    private int inputRowHeight() {
        // Several terminals put their key buttons on a second line below the action label
        return inputTerminalTypes().size() > 1
                ? 42
                : 22;
    }

    /**
     * Terminal types, in enum order, that the input state marks available; their count decides the
     * row layout.
     */
    private List<RemoteControllerCompat.Type> inputTerminalTypes() {
        return Arrays.stream(RemoteControllerCompat.Type.values())
                .filter(this::hasBoundHub)
                .toList();
    }

    /**
     * Replaces the input-state copy and rebuilds wirelessRemoteKeys and inputFrequencies for every
     * action. Missing entries read as empty strings and empty compounds.
     */
    private void loadInputState(CompoundTag state) {
        inputState = state.copy();
        wirelessRemoteKeys.clear();
        // List entries are compounds (NBT type 10), one per action, each holding First and Second
        // stacks.
        ListTag frequencies = state.getList("Frequencies", 10);
        for (int action = 0; action < INPUT_ACTION_COUNT; action++) {
            wirelessRemoteKeys.add(state.getCompound("WirelessRemoteKeys").getString(Integer.toString(action)));
            for (int slot = 0; slot < 2; slot++) {
                // An empty compound gives an empty stack.
                inputFrequencies[action][slot] = ItemStack.parseOptional(
                        Minecraft.getInstance().level.registryAccess(),
                        frequencies.getCompound(action).getCompound(slot == 0 ? "First" : "Second"));
            }
        }
    }

    /**
     * Server reply after an input change, ignored for other controllers. It reloads wireless keys,
     * frequencies and both remote key lists from the state.
     */
    public void acceptInputState(FireControlInputsStatePayload payload) {
        if (!initial.pos().equals(payload.pos())) {
            return;
        }
        loadInputState(payload.state());
        for (int action = 0; action < INPUT_ACTION_COUNT; action++) {
            normalRemoteKeys.set(action, payload.state().getCompound("NormalRemoteKeys").getString(Integer.toString(action)));
            advancedRemoteKeys.set(action, payload.state().getCompound("AdvancedRemoteKeys").getString(Integer.toString(action)));
        }
        // The binding was refused; the reloaded state shows what the server kept.
        if (!payload.accepted()) {
            minecraft.player.displayClientMessage(Component.translatable(
                    "message.create_fire_control.remote_key_binding.invalid_key"), true);
        }
        // Only input pages show these values, so other pages are left untouched.
        if (page == Page.INPUTS || page == Page.WEAPON_INPUTS || page == Page.RADAR_KEYS) {
            rebuildPage();
        }
    }

    /**
     * Walks INPUT_GROUPS adding the weapon-switch and radar-key buttons and one row per action.
     * The y steps must stay identical to renderInputLabels so labels line up with buttons.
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
        // Placed after the last row, so it scrolls with the list.
        addRenderableWidget(styledButton(Component.translatable("gui.back"), b -> openPage(Page.HOME),
                right - 56, y + 2, 56, 18));
    }

    /**
     * Adds the two frequency buttons and one key button per available terminal for a single
     * action.
     */
    private void buildInputRow(int action, int left, int right, int y,
            List<RemoteControllerCompat.Type> terminals) {
        int frequencyWidth = 22;
        // Frequency buttons sit 44 pixels from the right edge, moved a further 122 left when one
        // terminal's 118-pixel key button shares the line.
        int frequencyX = right - 2 * frequencyWidth - (terminals.size() == 1 ? 122 : 0);
        for (int slot = 0; slot < 2; slot++) {
            // Both slots open the same frequency screen with both current stacks. The buttons
            // carry no text because renderInputRow draws the item icons over them.
            addRenderableWidget(styledButton(Component.empty(),
                    b -> minecraft.setScreen(new FireControlFrequencyScreen(this, initial.pos(), action,
                            inputFrequencies[action][0], inputFrequencies[action][1])),
                    frequencyX + slot * frequencyWidth, y,
                    frequencyWidth - 2, 18));
        }
        for (int index = 0; index < terminals.size(); index++) {
            RemoteControllerCompat.Type type = terminals.get(index);
            // One terminal gives a 118-pixel button at the right of the row. Several split the
            // full width with 4-pixel gaps on a second line: 300 pixels and 3 terminals give
            // 97-pixel buttons at left, left + 101 and left + 202.
            int bw = terminals.size() == 1 ? 118
                    : (right - left - 4 * (terminals.size() - 1)) / terminals.size();
            int bx = terminals.size() == 1 ? right - bw : left + index * (bw + 4);
            int by = terminals.size() == 1 ? y : y + 20;
            // Wireless bindings are captured as key chords inside this screen, not picked from a
            // hub key list.
            if (type == RemoteControllerCompat.Type.WIRELESS) {
                String key = wirelessRemoteKeys.get(action);
                // The button being captured shows the chord so far; an empty binding shows "-".
                Component value = capturingRemoteKey != null && capturingRemoteKey.type() == type
                        && capturingRemoteKey.action() == action
                        ? wirelessCapture.preview(Component.translatable("screen.create_fire_control.press_key"))
                        : key.isEmpty() ? Component.literal("-")
                        : ControllerKeyMappingCompat.displayKey(type, key);
                addRenderableWidget(styledButton(Component.translatable(
                        "screen.create_fire_control.input.terminal_wireless").append(value), b -> {
                    // Starts a fresh chord for this action; the rebuild swaps the label to the
                    // prompt.
                    wirelessCapture.clear();
                    capturingRemoteKey = new RemoteKeyDropdown(type, action, bx, by, bw);
                    rebuildPage();
                }, bx, by, bw, 18));
            } else {
                // Normal and advanced terminals go through remoteKeyButton, which starts a
                // single-key capture.
                Button button = remoteKeyButton(type, action, bx, by, bw);
                button.setHeight(18);
            }
        }
    }

    /**
     * Reads the weapon action ids for the current category from the input state. Only ids
     * FireControlWeaponInputs recognises are kept, without duplicates; the result is empty when no
     * state is loaded.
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
        // An empty list reserves one row for the empty message drawn by renderWeaponInputLabels.
        if (weaponInputActions().length == 0) {
            y += 22;
        }
        addRenderableWidget(styledButton(Component.translatable("gui.back"), b -> openPage(Page.INPUTS),
                right - 56, y + 6, 56, 18));
    }

    /**
     * One capture button per radar action, 25 pixels apart; renderLabels draws radarKeyLabel at
     * the same rows.
     */
    private void buildRadarKeysPage() {
        PanelBounds panel = panelBounds();
        int right = contentRight(panel);
        int y = panel.top + 40;
        // Radar keys are stored in the input state; an unbound action has an empty key.
        AircraftRadarKeys keys = AircraftRadarKeys.load(inputState);
        for (AircraftRadarControlPayload.Action action : AircraftRadarKeys.ACTIONS) {
            String key = keys.key(action);
            // The action being captured shows the chord so far.
            Component value = action == capturingRadarKey
                    ? radarCapture.preview(Component.translatable("screen.create_fire_control.press_key"))
                    : key.isEmpty() ? Component.literal("-")
                    : ControllerKeyMappingCompat.displayKey(RemoteControllerCompat.Type.WIRELESS, key);
            // Starts capture for this action. The key, mouse and wheel handlers then feed
            // radarCapture until a release completes the chord.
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
     * Sends the chord for the captured radar action, identified by its index in
     * AircraftRadarKeys.ACTIONS and -2 in the terminal field, with empty stacks. An empty channel
     * clears the binding. Capture then ends and the page rebuilds.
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

    /**
     * Runs on every key or button release. Once release returns the chord's keys, they are sent as
     * one string joined by "+".
     */
    private void finishRadarCapture(String channel) {
        List<String> keys = radarCapture.release(channel);
        if (!keys.isEmpty()) {
            setRadarKey(String.join("+", keys));
        }
    }

    /**
     * AIM and SLEW_SCAN throw, so AircraftRadarKeys.ACTIONS must not contain them for the radar
     * key page to render. CYCLE_TARGET reuses the label of input action 8.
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

    /**
     * Draws the action label clipped to end 6 pixels before the frequency buttons, and the two
     * frequency items inset 2 and 1 pixels inside their 20-pixel buttons.
     */
    private void renderInputRow(GuiGraphics graphics, int action, int left, int frequencyX, int y) {
        String action_text = inputActionLabel(action).getString();
        graphics.drawString(font, font.plainSubstrByWidth(action_text, frequencyX - left - 6), left, y + 5, LABEL_COLOR, false);
        for (int index = 0; index < 2; index++) {
            graphics.renderItem(inputFrequencies[action][index], frequencyX + index * 22 + 2, y + 1);
        }
    }

    /**
     * Mirrors buildWeaponInputsPage: same start row, same row height and the same 44 plus 122
     * frequency offset.
     */
    private void renderWeaponInputLabels(GuiGraphics graphics) {
        PanelBounds panel = panelBounds();
        int left = panel.left + 14;
        int right = contentRight(panel);
        int y = panel.top + 56;
        int frequencyX = right - 44 - (inputTerminalTypes().size() == 1 ? 122 : 0);
        graphics.drawString(font, Component.translatable("screen.create_fire_control.input.category."
                + (aircraftWeaponInputs ? "air" : "ground")), left, panel.top + 35, LABEL_COLOR, false);
        int[] actions = weaponInputActions();
        if (actions.length == 0) {
            graphics.drawString(font, Component.translatable("screen.create_fire_control.weapon_switch_empty"),
                    left, y + 5, LABEL_COLOR, false);
        }
        for (int action : actions) {
            renderInputRow(graphics, action, left, frequencyX, y);
            y += inputRowHeight();
        }
    }

    /**
     * Mirrors buildInputsPage's y arithmetic: 20 for the category title, 22 for the weapon-switch
     * button on air and ground, another 22 for the radar-keys button on air, then one row per
     * action.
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
            // Thin rule under each category title.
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

    /**
     * Devices page with three confirmation sub-states. When none is pending, it lists one page of
     * devices with assign and unbind buttons.
     */
    private void buildDevicesPage() {
        PanelBounds panel = panelBounds();
        if (pendingUnbind != null) {
            addRenderableWidget(styledButton(Component.translatable("screen.create_fire_control.unbind_confirm"), b -> {
                // Sends the confirmed unbind first, then removes the device locally and shows the
                // list again.
                sendUnbind(pendingUnbind, true);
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
            // Yaw and pitch choices sit side by side; choosing the current role only closes the
            // chooser.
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
        // Clamps the page after removals; 7 devices give 2 pages, so a stored page 3 becomes 1.
        devicePage = Math.max(0, Math.min(devicePage, pages - 1));
        int first = devicePage * DEVICES_PER_PAGE;
        int last = Math.min(devices.size(), first + DEVICES_PER_PAGE);
        for (int index = first; index < last; index++) {
            OpenControllerPayload.BoundDevice device = devices.get(index);
            int row = index - first;
            // Bearings get a role button and cannon mounts a mode button, both labelled assign
            // role; the click opens the matching sub-state.
            if (isBearingDevice(device.slot()) || isCannonMountDevice(device.slot())) {
                addRenderableWidget(styledButton(Component.translatable("screen.create_fire_control.assign_role"), b -> {
                    if (isCannonMountDevice(device.slot())) {
                        pendingCannonMountMode = device;
                    } else {
                        pendingBearingRole = device;
                    }
                    rebuildPage();
                }, panel.right - 128, panel.top + 39 + row * 25, 56, 20));
            }
            // Yaw and pitch unbinds ask for confirmation first; other devices are unbound at once.
            addRenderableWidget(styledButton(Component.translatable("screen.create_fire_control.unbind"), b -> requestUnbind(device),
                    panel.right - 68, panel.top + 39 + row * 25, 54, 20)).setTone(ButtonTone.RED);
        }
        BrassButton previous = styledButton(Component.translatable("gui.previous"), b -> {
            devicePage--;
            rebuildPage();
        }, panel.left + 14, panel.bottom - 55, 80, 20);
        // Previous and Next are disabled at the first and last page.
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

    /**
     * Role button labelled with the device-type translation of the role.
     */
    private void addBearingRoleButton(String role, int x, int y) {
        addRenderableWidget(styledButton(
                Component.translatable("screen.create_fire_control.device_type." + role.toLowerCase(Locale.ROOT)),
                b -> assignBearingRole(role),
                x,
                y,
                120,
                20));
    }

    /**
     * Sends the new mode for the pending cannon mount, mirrors it in the local list and closes the
     * sub-state.
     */
    private void setCannonMountMode(boolean podControl) {
        OpenControllerPayload.BoundDevice selected = pendingCannonMountMode;
        if (selected == null) {
            return;
        }
        PacketDistributor.sendToServer(new SetCannonMountModePayload(initial.pos(), selected.targetPos(), podControl));
        // indexOf uses record equality; when no equal entry is found, the local list is left as
        // is.
        int selectedIndex = devices.indexOf(selected);
        if (selectedIndex >= 0) {
            // The eight-argument constructor keeps slot, index, position, pod order and reversal,
            // with POD_CONTROL or DEFAULT as the new mode.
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

    /**
     * Moves a bearing into the yaw or pitch role. The server is told first; then the local entry
     * is removed and re-added at the end with the next index of its new role.
     */
    private void assignBearingRole(String role) {
        OpenControllerPayload.BoundDevice selected = pendingBearingRole;
        if (selected == null) {
            return;
        }
        // Picking the role the device already has only closes the chooser.
        if (role.equals(selected.slot())) {
            pendingBearingRole = null;
            rebuildPage();
            return;
        }
        PacketDistributor.sendToServer(new AssignBearingRolePayload(
                initial.pos(), selected.slot(), selected.index(), selected.targetPos(), role));
        devices.remove(selected);
        // Counted after the removal, so a role with two members gives the newcomer index 2.
        int roleIndex = (int) devices.stream()
                .filter(device -> role.equals(device.slot()))
                .count();
        devices.add(new OpenControllerPayload.BoundDevice(
                role,
                roleIndex,
                selected.translationKey(),
                selected.targetPos(),
                selected.subLevel()));
        // Keeps the unassigned BEARING indices contiguous after one leaves that slot.
        renumberUnassignedBearings();
        pendingBearingRole = null;
        rebuildPage();
    }

    /**
     * Renumbers BEARING entries by list order; for example, indices 0, 1, 2 after index 1 leaves
     * become 0, 1.
     */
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

    /**
     * Slots that can take the yaw or pitch role.
     */
    private static boolean isBearingDevice(String slot) {
        return "BEARING".equals(slot) || "YAW".equals(slot) || "PITCH".equals(slot);
    }

    private static boolean isCannonMountDevice(String slot) {
        return "CANNON_MOUNT".equals(slot);
    }

    /**
     * Yaw and pitch unbinds go through a confirmation state; everything else is sent unconfirmed
     * and removed at once.
     */
    private void requestUnbind(OpenControllerPayload.BoundDevice device) {
        if ("YAW".equals(device.slot()) || "PITCH".equals(device.slot())) {
            pendingUnbind = device;
            rebuildPage();
            return;
        }
        sendUnbind(device, false);
        removeLocalDevice(device);
        rebuildPage();
    }

    /**
     * Identifies the device by slot, index and position; confirmed is true only after the bearing
     * warning was accepted.
     */
    private void sendUnbind(OpenControllerPayload.BoundDevice device, boolean confirmed) {
        PacketDistributor.sendToServer(new UnbindDevicePayload(
                initial.pos(), device.slot(), device.index(), device.targetPos(), confirmed));
    }

    /**
     * Removes the entries matching slot, index and position, then renumbers the weapon slots in
     * list order.
     */
    private void removeLocalDevice(OpenControllerPayload.BoundDevice removed) {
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
        // Each of the seven weapon slot types counts separately: missile launchers 0, 1, 2 after 1
        // is removed become 0, 1. Other slots keep their indices.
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
        // Pulls the page back when the last page has emptied.
        devicePage = Math.min(devicePage, Math.max(0, devicePageCount() - 1));
    }

    /**
     * Ceiling of size / 6, never less than 1: 13 devices give 3 pages, and an empty list gives 1.
     */
    private int devicePageCount() {
        int rows = DEVICES_PER_PAGE;
        return Math.max(1, (devices.size() + rows - 1) / rows);
    }

    /**
     * Rebuilds the current page without staging or resetting the scroll position; used for changes
     * within one page.
     */
    private void rebuildPage() {
        clearWidgets();
        buildPage();
    }

    /**
     * Builds a linked text box and slider for one offset axis. The range is ±32 for a custom
     * bearing on its own page and ±20 everywhere else.
     */
    private OffsetSlider offsetControl(int left, int y, Component axis, double current, DoubleConsumer consumer) {
        double limit = editingCustomBearing() ? 32.0 : 20.0;
        int fullWidth = formWidth(panelBounds());
        int boxX = left + fullWidth
                - 60;
        int boxWidth = 60;
        // The slider fills the form width minus the 60-pixel box and a 10-pixel gap, never under
        // 50; a 300-pixel form gives 230.
        int sliderWidth = Math.max(50, fullWidth - 10
                - boxWidth);
        // The box is created before the slider, so its responder reaches the slider through this
        // one-element array, filled in afterwards.
        OffsetSlider[] sliderRef = new OffsetSlider[1];
        EditBox box = numericBox(boxX, y + 3, current, value -> {
            consumer.accept(value);
            // setActualValue only moves the handle and relabels it, so typing does not echo back
            // into the box.
            if (sliderRef[0] != null) {
                sliderRef[0].setActualValue(value);
            }
        }, true, limit);
        // A slider move rewrites the box text, which runs the box responder with the same value
        // and puts the handle where it already is.
        OffsetSlider slider = new OffsetSlider(left, y, sliderWidth, 26, axis, current, limit, value -> {
            consumer.accept(value);
            box.setValue(formatOffset(value, limit));
        });
        sliderRef[0] = slider;
        addRenderableWidget(slider);
        // Returned so callers can add markers.
        return slider;
    }

    /**
     * Left and right limit controls plus four centre-direction buttons. With global set, each
     * change flags its bit and is pushed to every local yaw device.
     */
    private void yawLimitControls(int left, int y, boolean global) {
        yawLimitControl(
                left,
                y,
                Component.translatable("screen.create_fire_control.yaw_left_limit"),
                yawLimits.left(),
                value -> {
                    yawLimits = new YawLimits(value, yawLimits.right(), yawLimits.centerDirection());
                    if (global) {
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
        // Kept so a centre click can recolour all four buttons in place without a rebuild.
        List<BrassButton> buttons = new ArrayList<>();
        String[] directions = {"east", "south", "west", "north"};
        int totalWidth = formWidth(panelBounds());
        for (int i = 0; i < 4; i++) {
            int direction = i;
            // Four equal buttons with 6-pixel gaps; a 300-pixel form gives a 76-pixel stride and
            // 70-pixel buttons.
            int buttonX = left + i * (totalWidth + 6) / 4;
            int buttonWidth = (totalWidth + 6) / 4 - 6;
            BrassButton button = styledButton(
                    Component.translatable(
                            "screen.create_fire_control.yaw_center_" + directions[i]),
                    ignored -> {
                        // Direction index 0 to 3 follows the order of directions: east, south,
                        // west, north.
                        yawLimits = new YawLimits(yawLimits.left(), yawLimits.right(), direction);
                        if (global) {
                            globalBearingMask |= 0x100;
                            updateLocalGlobalDeviceValues("YAW", 0x100);
                        }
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

    /**
     * Text box and slider for one yaw limit. Typed values are clamped with YawLimits.clamp, and
     * the box is rewritten to two decimals when clamping changed them; the rewrite re-enters the
     * responder with an unchanged value and stops there.
     */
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
            // Values that parse to non-finite numbers are ignored.
            if (!Double.isFinite(value)) {
                return;
            }
            double clamped = YawLimits.clamp(value);
            consumer.accept(clamped);
            if (sliderRef[0] != null) {
                sliderRef[0].setActualValue(clamped);
            }
            if (boxRef[0] != null && clamped != value) {
                boxRef[0].setValue(String.format(Locale.ROOT, "%.2f", clamped));
            }
        }, false);
        boxRef[0] = box;
        box.setTooltip(Tooltip.create(Component.translatable("screen.create_fire_control.yaw_limit_hint")));
        // Slider values arrive already clamped and rounded to hundredths by
        // YawLimitSlider.applyValue.
        YawLimitSlider slider = new YawLimitSlider(left, y, sliderWidth, 26, label, current, value -> {
            consumer.accept(value);
            box.setValue(String.format(Locale.ROOT, "%.2f", value));
        });
        slider.setTooltip(Tooltip.create(Component.translatable("screen.create_fire_control.yaw_limit_hint")));
        sliderRef[0] = slider;
        addRenderableWidget(slider);
    }

    /**
     * Text box and slider for a view aim offset in percent. Both sides pass through
     * roundAimOffset, so values stay within ±45 in 0.001 steps.
     */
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

    /**
     * The default limit of 20 only affects how signed offsets are formatted.
     */
    private EditBox numericBox(int x, int y, double value, DoubleConsumer consumer, boolean signed) {
        return numericBox(x, y, value, consumer, signed, 20.0);
    }

    /**
     * Creates a 60×20 numeric box. The consumer runs on every text change that parses; partial
     * text such as "", "-" or "." fails to parse and leaves the last value in place.
     */
    private EditBox numericBox(int x, int y, double value, DoubleConsumer consumer, boolean signed, double limit) {
        EditBox box = new EditBox(font, x, y, 60, 20, Component.empty());
        // Signed offsets show three decimals after clamping to the limit; other values show two.
        box.setValue(signed ? formatOffset(value, limit) : String.format(Locale.ROOT, "%.2f", value));
        configureNumericBox(box, signed);
        box.setResponder(text -> {
            try {
                consumer.accept(Double.parseDouble(text));
            } catch (NumberFormatException ignored) {
            }
        });
        addRenderableWidget(box);
        return box;
    }

    /**
     * Adds a box that clamps typed values itself and restores the clamped text when focus leaves.
     */
    private void aircraftNumberBox(int x, int y, double value, double minimum, double maximum, DoubleConsumer consumer) {
        AircraftNumberBox box = new AircraftNumberBox(font, x, y, value, minimum, maximum, consumer);
        configureNumericBox(box, false);
        addRenderableWidget(box);
    }

    /**
     * Fills the range into the label, such as 10 and 280 for the horizontal limit.
     */
    private static Component aircraftAngleLabel(String key, double minimum, double maximum) {
        return Component.translatable(key, formatAircraftNumber(minimum), formatAircraftNumber(maximum));
    }

    /**
     * Plain decimal without trailing zeros: 10.0 gives "10" and 0.25 gives "0.25". toPlainString
     * avoids exponent forms such as "1E+2".
     */
    private static String formatAircraftNumber(double value) {
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    /**
     * Shared styling, plus a filter that allows digits with at most one point and, when signed, a
     * leading minus.
     */
    private static void configureNumericBox(EditBox box, boolean signed) {
        box.setTextShadow(false);
        box.setTextColor(0xFFF4EACF);
        box.setTextColorUneditable(0xFF9D9585);
        box.setFilter(value -> value.isEmpty()
                || value.matches(signed ? "-?[0-9]*\\.?[0-9]*" : "[0-9]*\\.?[0-9]*"));
    }

    /**
     * Recoil percentage control: a box limited to two decimals and at most 100, linked to a
     * slider.
     */
    private void cannonRecoilControl(int left, int y) {
        int fullWidth = formWidth(panelBounds());
        int boxX = left + fullWidth
                - 60;
        int boxWidth = 60;
        int sliderWidth = Math.max(50, fullWidth - 10
                - boxWidth);
        CannonRecoilSlider[] sliderRef = new CannonRecoilSlider[1];
        EditBox box = numericBox(boxX, y + 3, cannonRecoilMagnitude, value -> {
            cannonRecoilMagnitude = CannonRecoilSettings.clamp(value);
            if (sliderRef[0] != null) {
                sliderRef[0].setActualValue(cannonRecoilMagnitude);
            }
        }, false);
        Component label = Component.translatable("screen.create_fire_control.cannon_recoil_magnitude");
        Tooltip tooltip = Tooltip.create(Component.translatable(
                "screen.create_fire_control.cannon_recoil_magnitude.tooltip"));
        box.setMessage(label);
        // Six characters fit the widest accepted text, "100.00".
        box.setMaxLength(6);
        // Replaces the filter set by configureNumericBox. An empty field or a lone point is
        // allowed while typing; otherwise the text needs at most two decimals and a value no
        // greater than 100.
        box.setFilter(value -> {
            if (value.isEmpty() || value.equals(".")) {
                return true;
            }
            if (!value.matches("[0-9]*\\.?[0-9]{0,2}")) {
                return false;
            }
            try {
                return Double.parseDouble(value) <= 100.0;
            } catch (NumberFormatException ignored) {
                return false;
            }
        });
        // Set again after the new filter, so the box shows formatRecoil's trimmed text.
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

    /**
     * Two decimals with trailing zeros and a bare point removed: 12.50 gives "12.5", 100.00 gives
     * "100" and 0.00 gives "0".
     */
    private static String formatRecoil(double value) {
        return String.format(Locale.ROOT, "%.2f", CannonRecoilSettings.clamp(value))
                .replaceAll("\\.?0+$", "");
    }

    /**
     * Button for one wireless frequency slot of a channel. Pressing it sends the slot to the
     * server and shows the main-hand item's name, or "-" when the hand is empty, in the matching
     * field.
     */
    private Button frequencyButton(int x, int y, int channel, boolean first, int buttonWidth) {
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
            case INPUT_ACTION_FREE_LOOK -> first ? freeLookFirst : freeLookSecond;
            case INPUT_ACTION_TELEVISION_GUIDANCE -> first ? televisionGuidanceFirst : televisionGuidanceSecond;
            case INPUT_ACTION_LASER_RANGE -> first ? laserRangeFirst : laserRangeSecond;
            // Channel 0 and any channel not listed use the scope pair.
            default -> first ? scopeFirst : scopeSecond;
        };
        return addRenderableWidget(styledButton(
                frequencyText(first, current),
                b -> {
                    PacketDistributor.sendToServer(new SetWirelessFrequencyPayload(
                            initial.pos(), channel, first));
                    // With no player or an empty main hand the slot shows "-".
                    Component heldName = minecraft == null || minecraft.player == null
                            || minecraft.player.getMainHandItem().isEmpty()
                            ? Component.literal("-")
                            : minecraft.player.getMainHandItem().getHoverName().copy();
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
                        case INPUT_ACTION_FREE_LOOK -> {
                            if (first) {
                                freeLookFirst = heldName;
                            } else {
                                freeLookSecond = heldName;
                            }
                        }
                        case INPUT_ACTION_TELEVISION_GUIDANCE -> {
                            if (first) {
                                televisionGuidanceFirst = heldName;
                            } else {
                                televisionGuidanceSecond = heldName;
                            }
                        }
                        case INPUT_ACTION_LASER_RANGE -> {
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
                    b.setMessage(frequencyText(first, heldName));
                },
                x,
                y,
                buttonWidth,
                20));
    }

    /**
     * Key-menu geometry: outer size, column count, cell size and gap.
     */
    private record RemoteKeyDropdownLayout(int x, int y, int width, int height, int columns, int cellWidth, int cellHeight, int gap) {}

    /**
     * Key button for a normal or advanced terminal. The label shows terminal, bound key and its
     * meaning; without a bound hub the button is disabled and says so.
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
                    // Enters single-key capture for this action and prompts the player.
                    // keyPressed, mouseClicked or mouseScrolled then turn the input into a
                    // terminal signal.
                    this.capturingRemoteKey = new RemoteKeyDropdown(
                            type,
                            action,
                            x,
                            y,
                            buttonWidth
                    );
                    if (this.minecraft != null && this.minecraft.player != null) {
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
        // Disabled without a hub, so capture cannot start for a terminal that is not present.
        button.active = available;
        return button;
    }

    /**
     * Builds the key menu for one action: a backdrop button, a red unbind cell, then one cell per
     * key of the terminal type.
     */
    private void buildRemoteKeyDropdown(RemoteKeyDropdown dropdown) {
        RemoteKeyDropdownLayout layout = this.remoteKeyDropdownLayout(dropdown);
        String[] keys = DriveByWireCompat.keys(dropdown.type());
        // A no-op button behind the cells that draws the menu frame 4 pixels outside the grid.
        this.addRenderableWidget(this.styledButton(
                Component.empty(),
                ignored -> {},
                layout.x() - 4,
                layout.y() - 4,
                layout.width() + 8,
                layout.height() + 8
        ));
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
            // Grid position of the entry; with 4 columns, item 5 lands in column 1 of row 1.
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

    /**
     * Fits the menu inside the panel. Advanced terminals start at 4 columns, others at 2; columns
     * are dropped while 54-pixel cells cannot fit, then cells widen to fill the width.
     */
    private RemoteKeyDropdownLayout remoteKeyDropdownLayout(RemoteKeyDropdown dropdown) {
        PanelBounds panel = this.panelBounds();
        int columns = dropdown.type() == RemoteControllerCompat.Type.ADVANCED ? 4 : 2;
        int availableWidth = Math.max(120, panel.right() - panel.left() - 20);
        // An available width of 160 fits 2 columns but not 3 (3 × 54 + 4 = 166), so 4 columns drop
        // to 2.
        while (columns > 2 && columns * 54 + (columns - 1) * 2 > availableWidth) {
            columns--;
        }
        int cellWidth = 54;
        int cellHeight = 16;
        int gap = 2;
        // An available width of 350 with 4 columns gives cells of (350 − 6) / 4 = 86 pixels.
        cellWidth = Math.max(cellWidth, (availableWidth - ((columns - 1) * gap)) / columns);
        // One extra entry for the unbind cell.
        int entries = DriveByWireCompat.keys(dropdown.type()).length + 1;
        int rows = (entries + columns - 1) / columns;
        int width = columns * cellWidth + (columns - 1) * gap;
        int height = rows * cellHeight + (rows - 1) * gap;
        // Right-aligned with the originating button, then kept at least 8 pixels inside both panel
        // edges.
        int x = Math.max(
                panel.left() + 8,
                Math.min(dropdown.x() + dropdown.buttonWidth() - width, panel.right() - 8 - width)
        );
        int y = dropdown.y() + 20;
        // Open upwards when the menu would run past the bottom of the panel
        if (y + height > panel.bottom() - 34) {
            // Moves the menu above the button, so its bottom meets the button's top.
            y = dropdown.y() - height;
        }
        // Never higher than just below the header band.
        y = Math.max(panel.top() + 30, y);
        return new RemoteKeyDropdownLayout(x, y, width, height, columns, cellWidth, cellHeight, gap);
    }

    /**
     * Sends the chosen key. Wireless bindings go through the fire-control input payload with the
     * terminal's ordinal and empty stacks; the others go through the remote key binding payload.
     * An empty key unbinds. Local key lists are not changed here; they follow the server's
     * replies.
     */
    private void selectRemoteKey(RemoteControllerCompat.Type type, int action, String key) {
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
        // Closes the menu and ends capture before the rebuild, so labels drop the prompt.
        this.openRemoteKeyDropdown = null;
        this.capturingRemoteKey = null;
        this.rebuildPage();
    }

    /**
     * Ignores results for other controllers or out-of-range actions. A SAVED result stores the key
     * in the normal or advanced list; every result is shown in the action bar.
     */
    public void acceptRemoteKeyBindingResult(RemoteKeyBindingResultPayload payload) {
        if (!this.initial.pos().equals(payload.pos())
                || payload.action() < 0 || payload.action() >= this.normalRemoteKeys.size()) return;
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
        if (this.page == Page.INPUTS || this.page == Page.WEAPON_INPUTS || this.page == Page.RADAR_KEYS) this.rebuildPage();
    }

    /**
     * Reads the "<TYPE>Available" flag, such as "ADVANCEDAvailable", from the input state; false
     * when no state is loaded.
     */
    private boolean hasBoundHub(RemoteControllerCompat.Type type) {
        return this.inputState != null && this.inputState.getBoolean(type.name() + "Available");
    }

    /**
     * Priority: missing hub, then the prompt for the exact action and type being captured, then
     * "-" for unbound, otherwise "<key> -> <name>".
     */
    private Component remoteKeyText(
            RemoteControllerCompat.Type type,
            int action,
            String key,
            boolean available
    ) {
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
    /**
     * Translated meaning of a key, or "-" when the key is empty or has no display translation.
     */
    private Component remoteKeyName(RemoteControllerCompat.Type type, String key) {
        if (key == null || key.isEmpty()) return Component.literal("-");
        String translationKey = DriveByWireCompat.displayTranslationKey(type, key);
        return translationKey.isEmpty() ? Component.literal("-") : Component.translatable(translationKey);
    }
    /**
     * Two-part tooltip. The first part says what the action does, using shared text with the
     * action label for weapon selections; the second says what the key means, followed by the
     * remote requirements note.
     */
    private Component remoteBindingTooltip(
            RemoteControllerCompat.Type type,
            int action,
            String key,
            boolean available
    ) {
        Component actionDescription = FireControlWeaponInputs.isSelection(action)
                ? Component.translatable(
                        "screen.create_fire_control.weapon_switch_description",
                        this.inputActionLabel(action))
                : Component.translatable("screen.create_fire_control.input.action." + action + ".description");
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

    /**
     * Every button on this screen is a BrassButton, so its tone can be set after creation.
     */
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
     * Lets other screens reuse the brass style; accept selects the green tone.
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

    /**
     * Passes "A" for the first slot or "B" for the second, plus the name, to the frequency
     * translation.
     */
    private Component frequencyText(boolean first, Component name) {
        return Component.translatable(
                "screen.create_fire_control.input.frequency",
                first ? "A" : "B",
                name
        );
    }

    /**
     * Fills the on or off word into a page-specific translation.
     */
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

    /**
     * The tooltip depends on the current implementation; the page rebuilds when it changes, so the
     * tooltip stays current.
     */
    private Tooltip stabilizerImplementationTooltip() {
        return Tooltip.create(Component.translatable(this.stabilizerReactionEnabled
                ? "screen.create_fire_control.stabilizer_implementation.reaction.tooltip"
                : "screen.create_fire_control.stabilizer_implementation.no_reaction.tooltip"));
    }

    /**
     * Sends the main settings, then the pod cannon limits, then each queued bearing payload in
     * queue order, and closes.
     */
    private void saveAndClose() {
        // Elevation is clamped once more before sending; 95 becomes 89.
        this.elevation = Math.max(0.0, Math.min(89.0, this.elevation));
        // Offsets go out rounded to 0.001 and clamped to ±20, aim offsets to ±45.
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
        // Pod limits are clamped to 0..90 again in case a typed value bypassed the page.
        PacketDistributor.sendToServer(new SetPodCannonLimitsPayload(
                this.initial.pos(),
                Math.max(0.0, Math.min(90.0, this.podCannonDepression)),
                Math.max(0.0, Math.min(90.0, this.podCannonElevation))
        ));
        // Stages the page being left, so edits on an open pitch, yaw or global page are included.
        this.stageBearingSettings();
        // Payloads go out in the order queued, so a bearing edited twice is sent twice, latest
        // last.
        for (CustomPacketPayload payload : this.pendingBearingSettings) {
            PacketDistributor.sendToServer(payload);
        }
        this.onClose();
    }

    /**
     * Queues a bearing payload for the page being left and mirrors per-bearing edits into the
     * local device list. It runs on every page change and on save.
     */
    private void stageBearingSettings() {
        boolean pitchRole = "PITCH".equals(this.selectedBearingRole);
        boolean yawRole = "YAW".equals(this.selectedBearingRole);
        // Only the single pitch or yaw page and the global page queue anything.
        if (!pitchRole && !yawRole
                || this.page != Page.PITCH && this.page != Page.YAW && this.page != Page.BEARING_GLOBAL) return;
        // Yaw payloads carry a fixed 180.0 in the depression and elevation fields.
        double depression = pitchRole ? this.depression : 180.0;
        double elevation = pitchRole ? this.elevation : 180.0;
        double speed = pitchRole ? this.pitchSpeed : this.yawSpeed;
        boolean reversed = pitchRole ? this.pitchReversed : this.yawReversed;
        boolean bearingHeadHidden = pitchRole ? this.pitchBearingHeadHidden : this.yawBearingHeadHidden;
        // Custom bearings on their own page allow offsets up to ±32; other offsets are rounded and
        // clamped to ±20, so 25 becomes 20.
        boolean customLimit = this.editingCustomBearing();
        double offsetLimit = customLimit ? 32.0 : 20.0;
        double offsetX = roundOffset(pitchRole ? this.pitchOffsetX : this.yawOffsetX, offsetLimit);
        double offsetY = roundOffset(pitchRole ? this.pitchOffsetY : this.yawOffsetY, offsetLimit);
        double offsetZ = roundOffset(pitchRole ? this.pitchOffsetZ : this.yawOffsetZ, offsetLimit);
        if (this.page == Page.BEARING_GLOBAL) {
            // Sent only when at least one field changed; the mask tells which fields apply.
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
            // Cleared even when nothing was queued, so returning and leaving again does not resend
            // earlier changes.
            this.globalBearingMask = 0;
            return;
        }
        // Without a selected bearing, as in the heavy-cannon shortcut, nothing is queued.
        if (this.selectedBearingPos == null) return;
        // Non-custom bearings send mask 7, all three offset axes; custom bearings send only the
        // axes edited.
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
        // Mirrors the staged values into the local record so reopening this bearing shows them;
        // pitch devices keep their own yaw limits.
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

    /**
     * Rounds to three decimals, then clamps: 12.34567 gives 12.346, and −25 with limit 20 gives
     * −20.
     */
    private static double roundOffset(double value, double limit) {
        return Math.clamp(Math.round(value * 1000.0) / 1000.0, -limit, limit);
    }

    private static String formatOffset(double value, double limit) {
        return String.format(Locale.ROOT, "%.3f", roundOffset(value, limit));
    }

    /**
     * Rounds to three decimals and clamps to ±45.
     */
    private static double roundAimOffset(double value) {
        return Math.max(-45.0, Math.min(45.0, Math.round(value * 1000.0) / 1000.0));
    }

    private static String formatAimOffset(double value) {
        return String.format(Locale.ROOT, "%.3f", roundAimOffset(value));
    }

    /**
     * Draw order matters here: frame, fixed preview, clipped content and labels, scroll bar,
     * header overlay, then the preview button on top.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, this.width, this.height, 0x68000000);
        this.renderPanel(graphics);
        PanelBounds viewport = this.viewportPanelBounds();
        // The aircraft preview sits above the content area, outside the clip, so it stays put
        // while the fields scroll.
        if (this.page == Page.AIRCRAFT_RADAR) this.renderAircraftPreview(graphics, viewport);
        // Clips content to the panel interior below the header; the right edge leaves room for the
        // scroll bar when there is one.
        graphics.enableScissor(
                viewport.left() + 7,
                this.contentTop(viewport),
                viewport.right() - (this.scrollSlider == null ? 7 : 17),
                viewport.bottom() - 7
        );
        if (this.page == Page.AIM_POINT) this.renderAimPointPreview(graphics);
        else if (this.page == Page.RADAR) this.renderRadarPreview(graphics);
        // Draws every widget, fixed ones included, inside the clip.
        super.render(graphics, mouseX, mouseY, partialTick);
        // Labels are drawn inside the same clip at scrolled positions, matching their widgets.
        this.renderLabels(graphics);
        graphics.disableScissor();
        // Drawn after the clip is lifted, because the bar lies in the strip the clip leaves out.
        if (this.scrollSlider != null) this.scrollSlider.render(graphics, mouseX, mouseY, partialTick);
        // Repaints the header band and a fixed title over anything that scrolled up under it.
        this.renderHeaderOverlay(graphics);
        // Drawn again after the overlay because it sits inside the header band, which the overlay
        // paints over.
        if (this.structurePreviewButton != null) {
            this.structurePreviewButton.visible = StructurePreviewScreen.available(
                    this.initial.pos(),
                    this.initial.controllerSubLevelId()
            );
            this.structurePreviewButton.render(graphics, mouseX, mouseY, partialTick);
        }
        graphics.flush();
    }

    /**
     * Frames the preview area and has AircraftRadarHud draw the HUD at the current scale and
     * position, with the active distance preset and the current angles.
     */
    private void renderAircraftPreview(GuiGraphics graphics, PanelBounds viewport) {
        int left = this.formLeft(viewport);
        int top = viewport.top() + AIRCRAFT_PREVIEW_TOP;
        int right = viewport.right() - 14;
        int bottom = top + this.aircraftPreviewHeight();
        graphics.drawString(
                this.font,
                Component.translatable("screen.create_fire_control.aircraft_preview"),
                left,
                top - 10,
                LABEL_COLOR,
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

    /**
     * Desired panel size before it is fitted to the window.
     */
    private record PanelSize(int width, int height) {
    }

    /**
     * Applies bearing settings returned from the structure preview. A queued per-bearing payload
     * for the same role and position is dropped, and a new one is queued only when a global
     * payload for that role is pending, so it goes out after that one. The local device record is
     * always updated.
     */
    private void acceptStructurePreview(StructurePreviewStatePayload.Device updated) {
        PreviewBearingSettings s = updated.settings();
        // Nothing to apply without settings.
        if (s == null) return;
        pendingBearingSettings.removeIf(p -> p instanceof ControllerBearingSettingsPayload old
                && old.role().equals(updated.role()) && old.bearingPos().equals(updated.pos()));
        if (pendingBearingSettings.stream().anyMatch(p -> p instanceof ControllerGlobalBearingSettingsPayload old
                && old.role().equals(updated.role()))) {
            pendingBearingSettings.add(new ControllerBearingSettingsPayload(initial.pos(), initial.controllerSubLevelId(),
                    updated.role(), updated.pos(), s.depression(), s.elevation(), s.speed(), s.reversed(),
                    s.headHidden(), s.offset().x, s.offset().y, s.offset().z, s.limits()));
        }
        for (int i = 0; i < devices.size(); i++) {
            OpenControllerPayload.BoundDevice d = devices.get(i);
            if (d.slot().equals(updated.role()) && d.targetPos().equals(updated.pos())) {
                devices.set(i, new OpenControllerPayload.BoundDevice(d.slot(), d.index(), d.translationKey(),
                        d.targetPos(), d.subLevel(), d.podMode(), d.podOrder(), d.podReversed(), d.bearingGroup(),
                        s.depression(), s.elevation(), s.speed(), s.reversed(), s.headHidden(),
                        s.offset().x, s.offset().y, s.offset().z, s.limits()));
            }
        }
    }

    /**
     * Left empty so the framework draws no default background; render dims the screen itself.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    private void renderPanel(GuiGraphics graphics) {
        PanelBounds panel = viewportPanelBounds();
        renderBrassFrame(graphics, panel.left(), panel.top(), panel.right(), panel.bottom());
    }

    /**
     * Layered frame: a drop shadow offset by 4 and 5 pixels, outline, brass band, inner border,
     * content background from 28 pixels down, a header band from 7 to 27, a 2-pixel separator and
     * four corner bolts.
     */
    public static void renderBrassFrame(GuiGraphics graphics, int left, int top, int right, int bottom) {
        PanelBounds panel = new PanelBounds(left, top, right, bottom);

        graphics.fill(panel.left() + 4, panel.top() + 5, panel.right() + 5, panel.bottom() + 6, 0x90000000);
        graphics.fill(panel.left(), panel.top(), panel.right(), panel.bottom(), PANEL_OUTLINE);
        graphics.fill(panel.left() + 2, panel.top() + 2, panel.right() - 2, panel.bottom() - 2, PANEL_BRASS);
        graphics.fill(panel.left() + 5, panel.top() + 5, panel.right() - 5, panel.bottom() - 5, PANEL_INNER_BORDER);
        graphics.fill(panel.left() + 7, panel.top() + 28, panel.right() - 7, panel.bottom() - 7, PANEL_BACKGROUND);
        graphics.fill(panel.left() + 7, panel.top() + 7, panel.right() - 7, panel.top() + 27, PANEL_HEADER);
        graphics.fill(panel.left() + 8, panel.top() + 27, panel.right() - 8, panel.top() + 29, 0xFF947436);

        drawBolt(graphics, panel.left() + 4, panel.top() + 4);
        drawBolt(graphics, panel.right() - 6, panel.top() + 4);
        drawBolt(graphics, panel.left() + 4, panel.bottom() - 6);
        drawBolt(graphics, panel.right() - 6, panel.bottom() - 6);
    }

    // Full-height panel, shifted up by the current scroll offset.
    private PanelBounds panelBounds() {
        PanelBounds viewport = viewportPanelBounds();
        int desiredHeight = desiredPanelSize().height();
        // A scrollOffset of 40 puts the panel top 40 pixels above the viewport top, so everything
        // laid out from it appears scrolled.
        int top = viewport.top() - (int) Math.round(scrollOffset);
        return new PanelBounds(viewport.left(), top, viewport.right(), top + desiredHeight);
    }

    /**
     * Visible panel rectangle, centred and fitted to the window; scrolling does not change it.
     */
    private PanelBounds viewportPanelBounds() {
        PanelSize desired = desiredPanelSize();
        return centeredPanel(desired.width(), desired.height());
    }

    /**
     * Full content size per page. Some heights depend on state: the fire-control implementation,
     * the bearing role, preset counts, terminal count, weapon action count, and the window height
     * on the aircraft radar page.
     */
    private PanelSize desiredPanelSize() {
        return switch (page) {
            case HOME -> new PanelSize(278, 214);
            case FIRE_CONTROL -> new PanelSize(278, stabilizerReactionEnabled ? 352 : 286);
            case BEARING_GROUPS, BEARING_GROUP, BEARING_GLOBAL_SELECT, PITCH_SELECT, YAW_SELECT -> new PanelSize(328, 300);
            case BEARING_GLOBAL -> new PanelSize(328, "PITCH".equals(selectedBearingRole) ? 360 : 376);
            case PITCH -> new PanelSize(328, 278);
            case YAW -> new PanelSize(328, 337);
            case VIEW -> new PanelSize(328, 236);
            case AIM_POINT -> new PanelSize(328, 260);
            case SCOPE_PRESETS -> new PanelSize(278, 226);
            case POD_CANNON -> new PanelSize(328, 200);
            case RADAR -> new PanelSize(328, 430);
            case AIRCRAFT -> new PanelSize(328, 232);
            case AIRCRAFT_RADAR -> new PanelSize(328, aircraftRadarFieldsTop() + 232);
            case RADAR_SEARCH_PRESETS -> new PanelSize(328, 112 + aircraftSearchPresets.size() * RADAR_PRESET_ROW_HEIGHT);
            case RADAR_DISTANCE_PRESETS -> new PanelSize(328, 112 + aircraftDistancePresets.size() * RADAR_PRESET_ROW_HEIGHT);
            // With one terminal type: 62 + 3 × 20 + 66 + 17 × 22 = 562, where 66 covers the three
            // extra 22-pixel buttons.
            case INPUTS -> new PanelSize(370, 62 + INPUT_GROUPS.length * 20 + 66
                    + Arrays.stream(INPUT_GROUPS).mapToInt(group -> group.actions().length).sum() * inputRowHeight());
            case WEAPON_INPUTS -> new PanelSize(370, 90 + Math.max(1, weaponInputActions().length) * inputRowHeight());
            case RADAR_KEYS -> new PanelSize(370, 77 + AircraftRadarKeys.ACTIONS.size() * 25);
            case DEVICES -> new PanelSize(328, 270);
        };
    }

    /**
     * Centres a panel no larger than the desired size while keeping window margins. A 400 × 300
     * window and a 328 × 430 page give margins 16 and 10 and a 328 × 280 panel at left 36, top 10.
     */
    private PanelBounds centeredPanel(int desiredWidth, int desiredHeight) {
        int horizontalMargin = Math.max(12, Math.min(28, width / 24));
        int verticalMargin = Math.max(10, Math.min(24, height / 28));
        int panelWidth = Math.min(desiredWidth, Math.max(8, width - horizontalMargin * 2));
        int panelHeight = Math.min(desiredHeight, Math.max(8, height - verticalMargin * 2));
        int left = (width - panelWidth) / 2;
        int top = (height - panelHeight) / 2;
        return new PanelBounds(left, top, left + panelWidth, top + panelHeight);
    }

    /**
     * Form rows start 14 pixels inside the panel.
     */
    private int formLeft(PanelBounds panel) {
        return panel.left() + 14;
    }

    /**
     * Form width is kept between 120 and 300 pixels.
     */
    private int formWidth(PanelBounds panel) {
        return Math.max(120, Math.min(300, contentRight(panel) - formLeft(panel)));
    }

    /**
     * Reserves 10 pixels for the scroll bar when the page scrolls.
     */
    private int contentRight(PanelBounds panel) {
        return panel.right() - 14 - (maximumScrollOffset() > 0.0 ? 10 : 0);
    }

    /**
     * Top of the scrolling area: 29 pixels below the viewport top, or below the preview strip on
     * the aircraft radar page.
     */
    private int contentTop(PanelBounds viewport) {
        return viewport.top() + (page == Page.AIRCRAFT_RADAR ? AIRCRAFT_PREVIEW_TOP + aircraftPreviewHeight() + 6 : 29);
    }

    /**
     * Adds a vertical scroll bar only when the page overflows, otherwise resets the offset. The
     * stored offset is clamped because the window or the page may have shrunk.
     */
    private void installScrollSlider() {
        double maximum = maximumScrollOffset();
        if (maximum <= 0.0) {
            scrollOffset = 0.0;
            return;
        }
        scrollOffset = Math.max(0.0, Math.min(maximum, scrollOffset));
        PanelBounds viewport = viewportPanelBounds();
        int top = contentTop(viewport) + 4;
        // The bar is 8 wide, 14 pixels in from the right edge and at least 32 tall.
        scrollSlider = new PageScrollSlider(viewport.right() - 14, top, 8,
                Math.max(32, viewport.bottom() - top - 9), scrollOffset / maximum);
        addRenderableWidget(scrollSlider);
    }

    /**
     * Overflow plus 22 pixels of bottom margin; a 430-pixel page in a 280-pixel viewport can
     * scroll 172 pixels.
     */
    private double maximumScrollOffset() {
        PanelSize desired = desiredPanelSize();
        PanelBounds viewport = viewportPanelBounds();
        int viewportHeight = viewport.bottom() - viewport.top();
        return desired.height() > viewportHeight ? desired.height() - viewportHeight + 22.0 : 0.0;
    }

    /**
     * Clamps the request and moves every content widget by the change in the rounded offset,
     * keeping widgets and panelBounds in agreement.
     */
    private void setScrollOffset(double requested, boolean updateSlider) {
        double maximum = maximumScrollOffset();
        double next = Math.max(0.0, Math.min(maximum, requested));
        // Going from 0 to 28 gives a delta of −28, moving widgets up 28 pixels.
        int delta = (int) Math.round(scrollOffset) - (int) Math.round(next);
        scrollOffset = next;
        if (delta != 0) {
            for (AbstractWidget widget : contentWidgets) {
                widget.setY(widget.getY() + delta);
            }
            // A number box scrolled out of view loses focus, which also normalises its text.
            if (getFocused() instanceof AircraftNumberBox box) {
                PanelBounds viewport = viewportPanelBounds();
                if (box.getY() < contentTop(viewport) || box.getY() + box.getHeight() > viewport.bottom() - 7) {
                    setFocused(null);
                }
            }
        }
        // updateSlider is false when the bar itself caused the change, so the value is not fed
        // back.
        if (updateSlider && scrollSlider != null) {
            scrollSlider.setScrollFraction(maximum <= 0.0 ? 0.0 : next / maximum);
        }
    }

    /**
     * Keeps the header and title fixed while content labels scroll under the clip.
     */
    private void renderHeaderOverlay(GuiGraphics graphics) {
        PanelBounds panel = viewportPanelBounds();
        graphics.fill(panel.left() + 7, panel.top() + 7, panel.right() - 7, panel.top() + 27, PANEL_HEADER);
        graphics.fill(panel.left() + 8, panel.top() + 27, panel.right() - 8, panel.top() + 29, 0xFF947436);
        drawCenteredNoShadow(graphics, pageTitle(), width / 2, panel.top() + 12, 0xFFFFFF);
    }

    /**
     * Title per page; HOME uses the screen title.
     */
    private Component pageTitle() {
        return switch (page) {
            case HOME -> title;
            case FIRE_CONTROL -> Component.translatable("screen.create_fire_control.fire_control_settings");
            case BEARING_GROUPS -> Component.translatable("screen.create_fire_control.bearing_groups");
            case BEARING_GROUP -> Component.translatable("screen.create_fire_control.bearing_group_details");
            case BEARING_GLOBAL_SELECT -> Component.translatable("screen.create_fire_control.global_bearing_settings");
            case BEARING_GLOBAL -> Component.translatable("PITCH".equals(selectedBearingRole)
                    ? "screen.create_fire_control.pitch_settings" : "screen.create_fire_control.yaw_settings");
            case PITCH_SELECT -> Component.translatable("screen.create_fire_control.pitch_select");
            case YAW_SELECT -> Component.translatable("screen.create_fire_control.yaw_select");
            case PITCH -> Component.translatable("screen.create_fire_control.pitch_settings");
            case YAW -> Component.translatable("screen.create_fire_control.yaw_settings");
            case VIEW -> Component.translatable("screen.create_fire_control.view_settings");
            case AIM_POINT -> Component.translatable("screen.create_fire_control.aim_point_settings");
            case SCOPE_PRESETS -> Component.translatable("screen.create_fire_control.scope_preset_title");
            case POD_CANNON -> Component.translatable("screen.create_fire_control.pod_cannon_settings");
            case RADAR -> Component.translatable("screen.create_fire_control.radar_settings");
            case AIRCRAFT -> Component.translatable("screen.create_fire_control.aircraft_systems_title");
            case AIRCRAFT_RADAR -> radarText("settings");
            case RADAR_SEARCH_PRESETS -> radarText("search_presets");
            case RADAR_DISTANCE_PRESETS -> radarText("distance_presets");
            case INPUTS -> Component.translatable("screen.create_fire_control.input_bindings");
            case WEAPON_INPUTS -> Component.translatable("screen.create_fire_control.weapon_switch_options");
            case RADAR_KEYS -> radarText("keys");
            case DEVICES -> Component.translatable("screen.create_fire_control.devices");
        };
    }

    /**
     * 2×2 highlight with one darker pixel.
     */
    private static void drawBolt(GuiGraphics graphics, int x, int y) {
        graphics.fill(x, y, x + 2, y + 2, 0xFFDEC36C);
        graphics.fill(x + 1, y + 1, x + 2, y + 2, 0xFF5A4828);
    }

    /**
     * Draws per-page labels at the same scrolled offsets as the widgets; each y here pairs with a
     * widget row in the matching builder.
     */
    private void renderLabels(GuiGraphics graphics) {
        int y;
        int labelColor = LABEL_COLOR;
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
                // Labels sit EDIT_BOX_LABEL_BASELINE_OFFSET below each field's top and 26 pixels
                // apart, like the boxes.
                int fieldsTop = panel.top + RADAR_FIELDS_TOP + EDIT_BOX_LABEL_BASELINE_OFFSET;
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
                int fieldsTop = panel.top + 94 + EDIT_BOX_LABEL_BASELINE_OFFSET;
                graphics.drawString(this.font, Component.translatable("screen.create_fire_control.aircraft_fuse_range"), labelX, fieldsTop, labelColor, false);
                graphics.drawString(this.font, Component.translatable("screen.create_fire_control.aircraft_fuse_safety"), labelX, fieldsTop + 24, labelColor, false);
                graphics.drawString(this.font, Component.translatable("screen.create_fire_control.rwr_range"), labelX, fieldsTop + 48, labelColor, false);
                graphics.drawString(this.font, Component.translatable("screen.create_fire_control.rwr_scale"), labelX, fieldsTop + 72, labelColor, false);
            }
            case AIRCRAFT_RADAR -> {
                PanelBounds panel = this.panelBounds();
                int labelX = this.formLeft(panel);
                // Uses the same fields top as buildAircraftRadarPage, so it follows the preview
                // height.
                int fieldsTop = panel.top + this.aircraftRadarFieldsTop() + EDIT_BOX_LABEL_BASELINE_OFFSET;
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
                if (this.page == Page.RADAR_SEARCH_PRESETS) {
                    graphics.drawString(this.font, StabilizerControllerScreen.radarText("yaw"), right - 188, y, labelColor, false);
                    graphics.drawString(this.font, StabilizerControllerScreen.radarText("pitch"), right - 121, y, labelColor, false);
                    // Search presets get yaw and pitch headings; the break skips the distance
                    // heading.
                    break;
                }
                graphics.drawString(this.font, StabilizerControllerScreen.radarText("distance"), right - 121, y, labelColor, false);
            }
            case INPUTS -> this.renderInputLabels(graphics);
            case WEAPON_INPUTS -> this.renderWeaponInputLabels(graphics);
            case RADAR_KEYS -> {
                PanelBounds panel = this.panelBounds();
                y = panel.top + 45;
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

    /**
     * Mirrors buildDevicesPage: same sub-state order and early returns, then one label per listed
     * device, 25 pixels apart.
     */
    private void renderDeviceLabels(GuiGraphics graphics) {
        PanelBounds panel = this.panelBounds();
        this.drawCenteredNoShadow(graphics, Component.translatable("screen.create_fire_control.devices"), this.width / 2, panel.top + 12, 0xFFFFFF);
        if (this.pendingUnbind != null) {
            this.drawCenteredNoShadow(graphics, Component.translatable("screen.create_fire_control.unbind_confirm_title"), this.width / 2, panel.top + 60, LABEL_COLOR);
            this.drawCenteredNoShadow(graphics, this.deviceDisplayName(this.pendingUnbind), this.width / 2, panel.top + 86, LABEL_COLOR);
            this.drawCenteredNoShadow(graphics, Component.translatable("screen.create_fire_control.unbind_bearing_warning"), this.width / 2, panel.top + 112, -8768468);
            return;
        }
        if (this.pendingBearingRole != null) {
            this.drawCenteredNoShadow(graphics, Component.translatable("screen.create_fire_control.choose_bearing_role"), this.width / 2, panel.top + 46, LABEL_COLOR);
            this.drawCenteredNoShadow(graphics, this.deviceDisplayName(this.pendingBearingRole), this.width / 2, panel.top + 60, LABEL_COLOR);
            return;
        }
        if (this.pendingCannonMountMode != null) {
            this.drawCenteredNoShadow(graphics, Component.translatable("screen.create_fire_control.choose_cannon_mount_mode"), this.width / 2, panel.top + 46, LABEL_COLOR);
            this.drawCenteredNoShadow(graphics, this.deviceDisplayName(this.pendingCannonMountMode), this.width / 2, panel.top + 60, LABEL_COLOR);
            return;
        }
        if (this.devices.isEmpty()) {
            this.drawCenteredNoShadow(graphics, Component.translatable("screen.create_fire_control.devices_empty"), this.width / 2, panel.top + 105, LABEL_COLOR);
        } else {
            int start = this.devicePage * DEVICES_PER_PAGE;
            int end = Math.min(this.devices.size(), start + DEVICES_PER_PAGE);
            for (int i = start; i < end; ++i) {
                OpenControllerPayload.BoundDevice device = this.devices.get(i);
                String position = " [" + device.targetPos().getX() + ", " + device.targetPos().getY() + ", " + device.targetPos().getZ() + "]";
                String physical = device.subLevel() ? " ? " + Component.translatable("screen.create_fire_control.device_physical").getString() : "";
                String label = this.deviceDisplayName(device).getString() + position + physical;
                // Bearings and cannon mounts have an extra control button, leaving less room for the label
                int labelRight = isBearingDevice(device.slot()) || isCannonMountDevice(device.slot()) ? panel.right - 64 - 4 - 60 : panel.right - 64 - 4;
                // A 328-wide panel leaves 178 pixels for the labels of bearings and cannon mounts,
                // and 238 for other devices.
                int labelWidth = Math.max(24, labelRight - (panel.left + 14) - 8);
                String clipped = this.font.plainSubstrByWidth(label, labelWidth);
                graphics.drawString(this.font, clipped, panel.left + 14, panel.top + 45 + (i - start) * 25, LABEL_COLOR, false);
            }
        }
        // The page indicator counts from 1.
        this.drawCenteredNoShadow(graphics, Component.translatable("screen.create_fire_control.device_page", this.devicePage + 1, this.devicePageCount()), this.width / 2, panel.bottom - 49, -10331572);
    }

    /**
     * Text such as "<type> (<mode>) | <block name>"; the mode part appears only for cannon mounts.
     */
    private Component deviceDisplayName(OpenControllerPayload.BoundDevice device) {
        Component type = Component.translatable("screen.create_fire_control.device_type." + device.slot().toLowerCase(Locale.ROOT));
        MutableComponent result = Component.empty().append(type);
        if (isCannonMountDevice(device.slot())) {
            String mode = "POD_CONTROL".equals(device.podMode()) ? "pod_control" : "default";
            result.append(" (").append(Component.translatable("screen.create_fire_control.cannon_mount_mode." + mode)).append(")");
        }
        return result.append(" | ").append(Component.translatable(device.translationKey()));
    }

    private Component inputActionLabel(int action) {
        return FireControlWeaponInputs.label(action);
    }

    /**
     * Centres by measured text width, without shadow.
     */
    private void drawCenteredNoShadow(GuiGraphics graphics, Component text, int centerX, int y, int color) {
        graphics.drawString(this.font, text, centerX - this.font.width(text) / 2, y, color, false);
    }

    /**
     * Draws a gridded box with the cannon reticle at its centre and the view reticle shifted by
     * the aim offsets, read as a percent of the box size.
     */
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
        // A 300-pixel-wide box with an X offset of 10 puts the view reticle 30 pixels right of
        // centre.
        int desiredX = centerX + (int)Math.round((double)(right - left) * StabilizerControllerScreen.roundAimOffset(this.viewAimOffsetX) / 100.0);
        int desiredY = centerY + (int)Math.round((double)(bottom - top) * StabilizerControllerScreen.roundAimOffset(this.viewAimOffsetY) / 100.0);
        ThirdPersonAimHudRenderer.drawViewReticle(graphics, desiredX, desiredY);
        ThirdPersonAimHudRenderer.drawCannonReticle(graphics, centerX, centerY);
    }

    private void renderRadarPreview(GuiGraphics graphics) {
        PanelBounds panel = this.panelBounds();
        int left = panel.left + 14;
        int top = panel.top + 48;
        int previewWidth = Math.max(80, this.contentRight(panel) - left);
        int previewHeight = 148;
        graphics.fill(left, top, left + previewWidth, top + previewHeight, -13026762);
        graphics.fill(left + 2, top + 2, left + previewWidth - 2, top + previewHeight - 2, -9735062);
        // HUD size is 84 pixels scaled by radarHudScale percent, between 32 and the preview size
        // minus 8; a scale of 150 gives 126.
        int size = Math.max(32, Math.min(Math.min(previewWidth, previewHeight) - 8, (int)Math.round(84.0 * this.radarHudScale / 100.0)));
        int availableX = previewWidth - size - 8;
        int availableY = previewHeight - size - 8;
        // HUD X and Y are percentages of the free space, so 0 is top-left and 100 bottom-right.
        int x = left + 4 + (int)Math.round((double)availableX * this.radarHudX / 100.0);
        int y = top + 4 + (int)Math.round((double)availableY * this.radarHudY / 100.0);
        RadarHudRenderer.renderPreview(graphics, x, y, size);
    }

    /**
     * Routes key presses during capture. Returning true before super keeps keys such as Escape
     * from also acting on the screen.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (this.capturingRadarKey != null) {
            // Escape clears the radar key
            if (keyCode == 256) {
                this.setRadarKey("");
            } else if (this.radarCapture.press(RadarKeyHandler.channel(InputConstants.getKey(keyCode, scanCode)))) {
                // Other keys join the chord; the page rebuilds only when press reports a change.
                this.rebuildPage();
            }
            return true;
        }
        // Without a capture, keys reach the widgets as usual.
        if (this.capturingRemoteKey == null) {
            return super.keyPressed(keyCode, scanCode, modifiers);
        }
        RemoteKeyDropdown capture = this.capturingRemoteKey;
        // Escape sends an empty key, which clears the binding and ends capture.
        if (keyCode == 256) {
            this.selectRemoteKey(capture.type(), capture.action(), "");
            return true;
        }
        // Wireless keys join the chord; keyReleased completes it.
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
        // Maps the key to a terminal signal. A key the terminal cannot use shows a message and
        // leaves capture running.
        String signal = ControllerKeyMappingCompat.signalForKeyboardKey(capture.type(), keyCode, scanCode);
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

    /**
     * A release completes a radar or wireless chord; other releases go to the screen.
     */
    @Override
    public boolean keyReleased(int key, int scan, int modifiers) {
        if (this.capturingRadarKey != null) {
            this.finishRadarCapture(RadarKeyHandler.channel(InputConstants.getKey(key, scan)));
            return true;
        }
        if (this.capturingRemoteKey != null && this.capturingRemoteKey.type() == RemoteControllerCompat.Type.WIRELESS) {
            this.finishWirelessCapture(ControllerInput.channel(false, key));
            return true;
        }
        return super.keyReleased(key, scan, modifiers);
    }

    /**
     * Mouse buttons can be part of a chord, and releasing one completes it.
     */
    @Override
    public boolean mouseReleased(double x, double y, int button) {
        if (this.capturingRadarKey != null) {
            this.finishRadarCapture(ControllerInput.channel(true, button));
            return true;
        }
        if (this.capturingRemoteKey != null && this.capturingRemoteKey.type() == RemoteControllerCompat.Type.WIRELESS) {
            this.finishWirelessCapture(ControllerInput.channel(true, button));
            return true;
        }
        return super.mouseReleased(x, y, button);
    }

    /**
     * Sends the finished chord joined by "+" once release returns its keys.
     */
    private void finishWirelessCapture(String channel) {
        List<String> keys = this.wirelessCapture.release(channel);
        if (!keys.isEmpty()) {
            RemoteKeyDropdown capture = this.capturingRemoteKey;
            this.selectRemoteKey(capture.type(), capture.action(), String.join("+", keys));
        }
    }

	/**
	 * Static entry, so other screens can draw a plain Button in the brass style.
	 */
	public static void renderBrassButton(GuiGraphics graphics, Button button, boolean green) {
		BrassButton.draw(graphics, button, green ? ButtonTone.GREEN : ButtonTone.NORMAL);
	}

	/**
	 * Click order: radar capture, remote capture, scroll bar, structure preview button, then
	 * either widgets inside the viewport or, with a key menu open, hit-testing of the menu cells.
	 */
	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		// While a radar key is being captured, every mouse button joins the chord and nothing else
		// reacts.
		if (capturingRadarKey != null) {
			if (radarCapture.press(ControllerInput.channel(true, button))) rebuildPage();
			return true;
		}
		if (capturingRemoteKey != null) {
			RemoteKeyDropdown capture = capturingRemoteKey;
			if (capture.type() == RemoteControllerCompat.Type.WIRELESS) {
				if (wirelessCapture.press(ControllerInput.channel(true, button))) rebuildPage();
				return true;
			}
			// Non-wireless captures bind a single mouse button through the terminal's mapping.
			String signal = ControllerKeyMappingCompat.signalForMouseButton(capture.type(), button);
			if (signal == null) {
				if (minecraft != null && minecraft.player != null) {
					minecraft.player.displayClientMessage(Component.translatable(capture.type() == RemoteControllerCompat.Type.ADVANCED
						? "message.create_fire_control.advanced_key_not_bound"
						: "message.create_fire_control.normal_key_not_bound"), true);
				}
			} else {
				selectRemoteKey(capture.type(), capture.action(), signal);
			}
			return true;
		}
		// The bar takes focus and dragging starts here, since it lies outside the area where
		// clicks reach widgets.
		if (scrollSlider != null && scrollSlider.isMouseOver(mouseX, mouseY)) {
			if (scrollSlider.mouseClicked(mouseX, mouseY, button)) {
				setFocused(scrollSlider);
				setDragging(true);
				return true;
			}
			return false;
		}
		// The preview button sits in the header, outside the content viewport, so it is tested
		// before the viewport check.
		if (openRemoteKeyDropdown == null
			&& structurePreviewButton != null
			&& structurePreviewButton.mouseClicked(mouseX, mouseY, button)) {
			return true;
		}
		// Clicks outside the content area, including over widgets hidden by the clip, are not
		// passed on.
		if (openRemoteKeyDropdown == null) {
			boolean handled = isInsideContentViewport(mouseX, mouseY)
				&& super.mouseClicked(mouseX, mouseY, button);
			// A left click on nothing takes focus from a number box, which normalises its text.
			if (!handled && button == 0 && getFocused() instanceof AircraftNumberBox) {
				setFocused(null);
			}
			return handled;
		}
		RemoteKeyDropdown dropdown = openRemoteKeyDropdown;
		RemoteKeyDropdownLayout layout = remoteKeyDropdownLayout(dropdown);
		boolean inside = mouseX >= layout.x() - 4 && mouseX < layout.x() + layout.width() + 4
			&& mouseY >= layout.y() - 4 && mouseY < layout.y() + layout.height() + 4;
		// A click outside the menu closes it.
		if (!inside) {
			openRemoteKeyDropdown = null;
			rebuildPage();
			return true;
		}
		// Only the left button picks an entry; other buttons are swallowed.
		if (button != 0) return true;
		int localX = (int) mouseX - layout.x();
		int localY = (int) mouseY - layout.y();
		// Cells 86 wide with a 2-pixel gap give an 88-pixel stride. x = 90 is column 1, 2 pixels
		// into the cell; x = 87 falls in the gap and is ignored.
		int column = localX / (layout.cellWidth() + layout.gap());
		int row = localY / (layout.cellHeight() + layout.gap());
		boolean inCell = localX >= 0 && localY >= 0
			&& column >= 0 && column < layout.columns()
			&& row >= 0 && localX % (layout.cellWidth() + layout.gap()) < layout.cellWidth()
			&& localY % (layout.cellHeight() + layout.gap()) < layout.cellHeight();
		if (!inCell) return true;
		// Entry 0 clears the binding; later entries map onto the key list.
		int entry = row * layout.columns() + column;
		String[] keys = DriveByWireCompat.keys(dropdown.type());
		// Cells past the last key do nothing.
		if (entry == 0) selectRemoteKey(dropdown.type(), dropdown.action(), "");
		else if (entry <= keys.length) selectRemoteKey(dropdown.type(), dropdown.action(), keys[entry - 1]);
		return true;
	}

	/**
	 * During capture, wheel events count as chord input; otherwise they scroll the page 28 pixels
	 * per notch while the pointer is over the panel.
	 */
	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		if (capturingRadarKey != null) {
			// The wheel has no release, so a wheel press completes the chord at once.
			String channel = ControllerInput.scrollChannel(scrollY);
			if (radarCapture.press(channel)) {
				rebuildPage();
				finishRadarCapture(channel);
			}
			return true;
		}
		if (capturingRemoteKey != null) {
			RemoteKeyDropdown capture = capturingRemoteKey;
			if (capture.type() == RemoteControllerCompat.Type.WIRELESS) {
				String wheel = ControllerInput.scrollChannel(scrollY);
				// An empty channel is skipped.
				if (!wheel.isEmpty() && wirelessCapture.press(wheel)) finishWirelessCapture(wheel);
				return true;
			}
			// Non-wireless terminals bind a wheel direction when the mapping has one; otherwise
			// the capture keeps waiting.
			String signal = ControllerKeyMappingCompat.signalForMouseScroll(capture.type(), scrollY);
			if (signal != null) selectRemoteKey(capture.type(), capture.action(), signal);
			return true;
		}
		if (maximumScrollOffset() > 0.0D
			&& viewportPanelBounds().contains(mouseX, mouseY)) {
			// A positive scrollY lowers the offset and reveals content above.
			setScrollOffset(scrollOffset - scrollY * 28.0D, true);
			return true;
		}
		return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
	}

	/**
	 * On the aircraft pages, focusing a content widget, for example through keyboard navigation,
	 * scrolls just far enough to bring it into view.
	 */
	@Override
	public void setFocused(GuiEventListener focused) {
		super.setFocused(focused);
		if ((page != Page.AIRCRAFT && page != Page.AIRCRAFT_RADAR && page != Page.RADAR_SEARCH_PRESETS && page != Page.RADAR_DISTANCE_PRESETS)
			|| !(focused instanceof AbstractWidget widget)
			|| !contentWidgets.contains(widget)) return;
		PanelBounds viewport = viewportPanelBounds();
		int top = contentTop(viewport);
		int bottom = viewport.bottom() - 7;
		// With the content top at 100 and a widget at y = 90, the page scrolls back 10 pixels.
		if (widget.getY() < top) setScrollOffset(scrollOffset + widget.getY() - top, true);
		else if (widget.getBottom() > bottom) setScrollOffset(scrollOffset + widget.getBottom() - bottom, true);
	}

	/**
	 * Clicks count only inside the clipped content area, excluding the header and the scroll-bar
	 * strip.
	 */
	private boolean isInsideContentViewport(double mouseX, double mouseY) {
		PanelBounds viewport = viewportPanelBounds();
		int right = viewport.right() - (scrollSlider == null ? 7 : 17);
		return mouseX >= viewport.left() + 7
			&& mouseX < right
			&& mouseY >= contentTop(viewport)
			&& mouseY < viewport.bottom() - 7;
	}

	/**
	 * The game keeps running while this screen is open.
	 */
	@Override
	public boolean isPauseScreen() {
		return false;
	}

	/**
	 * Number box that clamps to a range and rewrites its text to the accepted value when it loses
	 * focus.
	 */
	private static final class AircraftNumberBox extends EditBox {
		/**
		 * Last clamped value reported to the consumer.
		 */
		private double acceptedValue;
		/**
		 * True when the text may differ from acceptedValue.
		 */
		private boolean needsNormalization;

		private AircraftNumberBox(Font font, int x, int y, double initialValue,
			double min, double max, DoubleConsumer consumer) {
			super(font, x, y, 60, 20, Component.empty());
			acceptedValue = initialValue;
			setValue(formatAircraftNumber(acceptedValue));
			setResponder(text -> {
				// Set before parsing, so text that cannot be parsed, such as a lone point, is also
				// restored on blur.
				needsNormalization = true;
				try {
					double typed = Double.parseDouble(text);
					acceptedValue = Math.clamp(typed, min, max);
					// With a range of 10 to 280, typing 500 stores 280; the text still reads 500
					// until focus leaves.
					needsNormalization = typed != acceptedValue;
					consumer.accept(acceptedValue);
				} catch (NumberFormatException ignored) {
				}
			});
		}

		/**
		 * Normalises only on the change from focused to unfocused.
		 */
		@Override
		public void setFocused(boolean focused) {
			boolean underFocus = isFocused();
			super.setFocused(focused);
			if (underFocus && !focused && needsNormalization) {
				setValue(formatAircraftNumber(acceptedValue));
			}
		}
	}

	/**
	 * Slider that maps ±limit onto 0..1, with optional marker ticks at other devices' offsets.
	 */
	private static final class OffsetSlider extends AbstractSliderButton {
		private final Component axis;
		private final DoubleConsumer consumer;
		private final double limit;
		private List<Double> markers = List.of();

		private OffsetSlider(int x, int y, int width, int height, Component axis,
			double actual, double limit, DoubleConsumer consumer) {
			super(x, y, width, height, Component.empty(), toSlider(actual, limit));
			this.axis = axis;
			this.consumer = consumer;
			this.limit = limit;
			updateMessage();
		}

		private void setActualValue(double actual) {
			value = toSlider(actual, limit);
			updateMessage();
		}

		/**
		 * Markers go through the same clamp and mapping as the handle; non-finite values are
		 * dropped.
		 */
		private void setMarkers(List<Double> actualValues) {
			markers = actualValues == null ? List.of() : actualValues.stream()
				.filter(Double::isFinite)
				.map(actual -> toSlider(actual, limit))
				.toList();
		}

		@Override
		protected void updateMessage() {
			setMessage(Component.empty().append(axis).append(": " + formatOffset(toActual(value), limit)));
		}

		/**
		 * Snaps to 0.001 steps before reporting, so the shown and sent values match.
		 */
		@Override
		protected void applyValue() {
			double actual = roundOffset(toActual(value), limit);
			value = toSlider(actual, limit);
			consumer.accept(actual);
			updateMessage();
		}

		@Override
		public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
			int left = getX();
			int top = getY();
			int right = left + width;
			int bottom = top + height;
			graphics.fill(left, top, right, bottom, 0xFF514C42);
			graphics.fill(left + 1, top + 1, right - 1, bottom - 1,
				!active ? 0xFFAAAAAA : isHovered() ? 0xFFEAD9AE : 0xFFD8C59B);
			int trackY = top + 19;
			graphics.fill(left + 7, trackY - 1, right - 7, trackY + 2, 0xFF5B554A);
			for (double marker : markers) {
				// Markers and handle share a track inset 7 pixels on each side.
				int markerX = left + 7 + (int) Math.round(marker * (width - 14));
				graphics.fill(markerX - 2, trackY - 4, markerX + 3, trackY + 5, 0xFF3F7A9E);
			}
			int handleX = left + 7 + (int) Math.round(value * (width - 14));
			graphics.fill(handleX - 3, trackY - 5, handleX + 4, trackY + 6, 0xFF493F31);
			graphics.fill(handleX - 2, trackY - 4, handleX + 3, trackY + 5,
				active ? 0xFFC9A34A : 0xFF888888);
			Font font = Minecraft.getInstance().font;
			graphics.drawString(font, getMessage(), left + (width - font.width(getMessage())) / 2, top + 3,
				active ? 0xFF2F2A23 : 0xFF666666, false);
		}

		/**
		 * With limit 20, an actual value of 5 maps to (5 + 20) / 40 = 0.625; toActual reverses it.
		 */
		private static double toSlider(double actual, double limit) {
			return (roundOffset(actual, limit) + limit) / (2.0D * limit);
		}

		private double toActual(double slider) {
			return slider * (2.0D * limit) - limit;
		}
	}

	/**
	 * Slider over 0..180 degrees for one yaw limit.
	 */
	private static final class YawLimitSlider extends AbstractSliderButton {
		private final Component axis;
		private final DoubleConsumer consumer;
		private List<Double> markers = List.of();

		private YawLimitSlider(int x, int y, int width, int height, Component axis,
			double actual, DoubleConsumer consumer) {
			super(x, y, width, height, Component.empty(), toSlider(actual));
			this.axis = axis;
			this.consumer = consumer;
			updateMessage();
		}

		private void setActualValue(double actual) {
			value = toSlider(actual);
			updateMessage();
		}

		private void setMarkers(List<Double> actualValues) {
			markers = actualValues == null ? List.of() : actualValues.stream()
				.filter(Double::isFinite)
				.map(YawLimitSlider::toSlider)
				.toList();
		}

		/**
		 * Values of 180 or more show the unlimited text instead of degrees.
		 */
		@Override
		protected void updateMessage() {
			setMessage(Component.empty().append(axis).append(": " + (toActual(value) >= 180.0D
				? Component.translatable("screen.create_fire_control.yaw_unlimited").getString()
				: String.format(Locale.ROOT, "%.2f°", toActual(value)))));
		}

		/**
		 * Clamps through YawLimits and rounds to hundredths before reporting.
		 */
		@Override
		protected void applyValue() {
			double actual = Math.round(YawLimits.clamp(toActual(value)) * 100.0D) / 100.0D;
			value = toSlider(actual);
			consumer.accept(actual);
			updateMessage();
		}

		@Override
		public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
			int left = getX();
			int top = getY();
			int right = left + width;
			int bottom = top + height;
			graphics.fill(left, top, right, bottom, 0xFF514C42);
			graphics.fill(left + 1, top + 1, right - 1, bottom - 1,
				isHovered() ? 0xFFEAD9AE : 0xFFD8C59B);
			int trackY = top + 19;
			graphics.fill(left + 7, trackY - 1, right - 7, trackY + 2, 0xFF5B554A);
			for (double marker : markers) {
				int markerX = left + 7 + (int) Math.round(marker * (width - 14));
				graphics.fill(markerX - 2, trackY - 4, markerX + 3, trackY + 5, 0xFF3F7A9E);
			}
			int handleX = left + 7 + (int) Math.round(value * (width - 14));
			graphics.fill(handleX - 3, trackY - 5, handleX + 4, trackY + 6, 0xFF493F31);
			graphics.fill(handleX - 2, trackY - 4, handleX + 3, trackY + 5, 0xFFC9A34A);
			Font font = Minecraft.getInstance().font;
			graphics.drawString(font, getMessage(), left + (width - font.width(getMessage())) / 2, top + 3,
				0xFF2F2A23, false);
		}

		/**
		 * Maps 90 to 0.5 and 180 to 1.
		 */
		private static double toSlider(double actual) {
			return YawLimits.clamp(actual) / 180.0D;
		}

		private static double toActual(double slider) {
			return slider * 180.0D;
		}
	}

	/**
	 * Slider whose 0..1 value is the recoil percentage divided by 100.
	 */
	private static final class CannonRecoilSlider extends AbstractSliderButton {
		private final Component label;
		private final DoubleConsumer consumer;

		private CannonRecoilSlider(int x, int y, int width, int height, Component label,
			double percent, DoubleConsumer consumer) {
			super(x, y, width, height, Component.empty(), CannonRecoilSettings.clamp(percent) / 100.0D);
			this.label = label;
			this.consumer = consumer;
			updateMessage();
		}

		private void setActualValue(double percent) {
			value = CannonRecoilSettings.clamp(percent) / 100.0D;
			updateMessage();
		}

		@Override
		protected void updateMessage() {
			setMessage(Component.empty().append(label).append(": " + formatRecoil(value * 100.0D)));
		}

		/**
		 * Rounds to hundredths of a percent; a slider value of 0.123456 reports 12.35.
		 */
		@Override
		protected void applyValue() {
			double percent = Math.round(value * 100.0D * 100.0D) / 100.0D;
			value = percent / 100.0D;
			consumer.accept(percent);
			updateMessage();
		}

		@Override
		public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
			int left = getX(), top = getY(), right = left + width;
			graphics.fill(left, top, right, top + height, 0xFF514C42);
			graphics.fill(left + 1, top + 1, right - 1, top + height - 1,
				isHovered() ? 0xFFEAD9AE : 0xFFD8C59B);
			int trackY = top + 19;
			graphics.fill(left + 7, trackY - 1, right - 7, trackY + 2, 0xFF5B554A);
			int handleX = left + 7 + (int) Math.round(value * (width - 14));
			graphics.fill(handleX - 3, trackY - 5, handleX + 4, trackY + 6, 0xFF493F31);
			graphics.fill(handleX - 2, trackY - 4, handleX + 3, trackY + 5, 0xFFC9A34A);
			Font font = Minecraft.getInstance().font;
			graphics.drawString(font, getMessage(), left + (width - font.width(getMessage())) / 2, top + 3,
				0xFF2F2A23, false);
		}
	}

	/**
	 * Slider over −45..45 percent for a view aim offset.
	 */
	private static final class AimOffsetSlider extends AbstractSliderButton {
		private final Component axis;
		private final DoubleConsumer consumer;

		private AimOffsetSlider(int x, int y, int width, int height, Component axis,
			double actual, DoubleConsumer consumer) {
			super(x, y, width, height, Component.empty(), toSlider(actual));
			this.axis = axis;
			this.consumer = consumer;
			updateMessage();
		}

		private void setActualValue(double actual) {
			value = toSlider(actual);
			updateMessage();
		}

		@Override
		protected void updateMessage() {
			setMessage(Component.empty()
				.append(axis)
				.append(": " + formatAimOffset(toActual(value)) + "%"));
		}

		@Override
		protected void applyValue() {
			double actual = roundAimOffset(toActual(value));
			value = toSlider(actual);
			consumer.accept(actual);
			updateMessage();
		}

		@Override
		public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
			int left = getX();
			int top = getY();
			int right = left + width;
			int bottom = top + height;
			graphics.fill(left, top, right, bottom, 0xFF514C42);
			graphics.fill(left + 1, top + 1, right - 1, bottom - 1,
				isHovered() ? 0xFFEAD9AE : 0xFFD8C59B);
			int trackY = top + 19;
			graphics.fill(left + 7, trackY - 1, right - 7, trackY + 2, 0xFF5B554A);
			int handleX = left + 7 + (int) Math.round(value * (width - 14));
			graphics.fill(handleX - 3, trackY - 5, handleX + 4, trackY + 6, 0xFF493F31);
			graphics.fill(handleX - 2, trackY - 4, handleX + 3, trackY + 5, 0xFF73C6D0);
			Font font = Minecraft.getInstance().font;
			graphics.drawString(font, getMessage(), left + (width - font.width(getMessage())) / 2, top + 3,
				0xFF2F2A23, false);
		}

		/**
		 * Maps 0 to 0.5 and 45 to 1.
		 */
		private static double toSlider(double actual) {
			return (roundAimOffset(actual) + 45.0D) / 90.0D;
		}

		private static double toActual(double slider) {
			return slider * 90.0D - 45.0D;
		}
	}

	/**
	 * Button drawn in the brass style, in the tone set by setTone.
	 */
	private static final class BrassButton extends Button {
		private ButtonTone tone = ButtonTone.NORMAL;

		private BrassButton(int x, int y, int width, int height, Component message,
			OnPress onPress) {
			super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
		}

		/**
		 * Returns this, so a tone can be chained onto styledButton.
		 */
		private BrassButton setTone(ButtonTone tone) {
			this.tone = tone;
			return this;
		}

		@Override
		protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
			draw(graphics, this, tone);
		}

		/**
		 * Draws a border, a brass rim, the tone fill (grey when inactive, lighter when hovered), a
		 * highlight line and the centred label.
		 */
		private static void draw(GuiGraphics graphics, Button button, ButtonTone tone) {
			final int fill = switch (tone) {
				case NORMAL -> button.isHovered() ? 0xFF777064 : 0xFF5F5A50;
				case GREEN -> button.isHovered() ? 0xFF64815A : 0xFF506C49;
				case RED -> button.isHovered() ? 0xFF8A6258 : 0xFF704E47;
			};
			int background = button.active ? fill : 0xFF4A4842;
			int x = button.getX(), y = button.getY(), width = button.getWidth(), height = button.getHeight();
			graphics.fill(x, y, x + width, y + height, 0xFF302C26);
			graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFFB8903D);
			graphics.fill(x + 2, y + 2, x + width - 2, y + height - 2, background);
			graphics.fill(x + 3, y + 3, x + width - 3, y + 4, 0x35FFFFFF);
			// Clips the label to the button interior so long text does not spill over.
			graphics.enableScissor(x + 4, y + 2, x + width - 4, y + height - 2);
			Font font = Minecraft.getInstance().font;
			graphics.drawString(font, button.getMessage(),
				x + (width - font.width(button.getMessage())) / 2, y + (height - 8) / 2,
				button.active ? 0xFFF4EBD5 : 0xFF9A958A, false);
			graphics.disableScissor();
		}
	}

	/**
	 * Vertical scroll bar whose 0..1 value is scrollOffset divided by the maximum. It is an inner
	 * class because it calls the screen's setScrollOffset.
	 */
	private final class PageScrollSlider extends AbstractSliderButton {

		private PageScrollSlider(int x, int y, int width, int height, double value) {
			super(x, y, width, height, Component.empty(), value);
			updateMessage();
		}

		private void setScrollFraction(double fraction) {
			value = Math.max(0.0D, Math.min(1.0D, fraction));
			updateMessage();
		}

		@Override
		protected void updateMessage() {
			setMessage(Component.empty());
		}

		/**
		 * Passes false so setScrollOffset does not write the value back into this bar.
		 */
		@Override
		protected void applyValue() {
			setScrollOffset(value * maximumScrollOffset(), false);
		}

		/**
		 * Follows the pointer's Y rather than the slider's usual horizontal mapping.
		 */
		@Override
		public void onClick(double mouseX, double mouseY) {
			setValueFromMouse(mouseY);
		}

		@Override
		protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) {
			setValueFromMouse(mouseY);
		}

		/**
		 * Maps Y with 5 pixels of padding at each end; with top 100 and height 200, mouse Y 200
		 * gives (200 − 105) / 190 = 0.5.
		 */
		private void setValueFromMouse(double mouseY) {
			value = Math.max(0.0D, Math.min(1.0D,
				(mouseY - getY() - 5.0D) / Math.max(1.0D, height - 10.0D)));
			applyValue();
		}

		@Override
		public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
			int left = getX();
			int top = getY();
			int right = left + width;
			int bottom = top + height;
			graphics.fill(left, top, right, bottom, 0xFF302C26);
			graphics.fill(left + 1, top + 1, right - 1, bottom - 1, 0xFFB8903D);
			int trackX = left + width / 2;
			graphics.fill(trackX - 1, top + 3, trackX + 2, bottom - 3, 0xFF514C42);
			// The handle travels the same padded span used for the mouse.
			int handleY = top + 5 + (int) Math.round(value * (height - 10));
			graphics.fill(left + 2, handleY - 4, right - 2, handleY + 5,
				isHovered() ? 0xFFEAD9AE : 0xFFD8C59B);
		}
	}

}
