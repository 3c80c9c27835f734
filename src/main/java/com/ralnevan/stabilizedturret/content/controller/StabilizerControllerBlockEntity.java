/*
 * Runs a vehicle's fire control on the server: each tick it rechecks its bindings, keeps the
 * redstone-link receivers on the network and reads held and pulsed inputs from them and from bound
 * remote terminals. It then updates the radar picture and the optical and air-to-ground locks, and
 * only after that drives the turret bearings, the electro-optical pod and the weapons that fire
 * while a key is held. Devices live either in the single-slot map or in one list per kind. Binding
 * and unbinding reset the cached own structure. sync saves the entity and sends the full saved tag
 * to clients, which load it in onDataPacket but never run the tick logic. Aim arrives from outside
 * through setDesiredAimRay and the pod and free-look setters, and it steers only while fresh.
 */
package com.ralnevan.stabilizedturret.content.controller;

import com.ralnevan.stabilizedturret.compat.mianbao.MountedHeavyMachineGunCompat;
import com.ralnevan.stabilizedturret.content.bearing.BearingHeadVisibility;
import com.ralnevan.stabilizedturret.content.bearing.BearingStabilizer;
import com.ralnevan.stabilizedturret.content.bearing.MovingAimRay;
import com.ralnevan.stabilizedturret.content.bearing.PreviewBearingSettings;
import com.ralnevan.stabilizedturret.content.bearing.YawLimits;
import com.ralnevan.stabilizedturret.content.bearing.custom.CustomBearingEntity;
import com.ralnevan.stabilizedturret.content.bearing.custom.CustomBearingFireControl;
import com.ralnevan.stabilizedturret.content.display.ConnectedDisplayBlockEntity;
import com.ralnevan.stabilizedturret.content.iff.FireControlMissileOwnership;
import com.ralnevan.stabilizedturret.content.iff.IffIdentification;
import com.ralnevan.stabilizedturret.content.iff.IffStructureTopology;
import com.ralnevan.stabilizedturret.content.loader.MzLoaderAutomation;
import com.ralnevan.stabilizedturret.content.magazine.FoldingMagazineLaunches;
import com.ralnevan.stabilizedturret.content.remote.ControllerChords;
import com.ralnevan.stabilizedturret.content.remote.ControllerInput;
import com.ralnevan.stabilizedturret.network.AimGroupSessionPayload;
import com.ralnevan.stabilizedturret.network.AircraftRadarControlPayload;
import com.ralnevan.stabilizedturret.network.BombSightPayload;
import com.ralnevan.stabilizedturret.network.RemoteInputStatePayload;
import com.ralnevan.stabilizedturret.network.ScopeOrientationPayload;
import com.ralnevan.stabilizedturret.network.TargetLockTelemetry;
import com.ralnevan.stabilizedturret.registry.ModBlockEntities;
import com.simibubi.create.Create;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlock;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;

/**
 * Block entity of the fire-control computer. It holds the bound devices, the per-bearing and
 * general settings, the input mappings and the live aim, radar and weapon state, and hands the
 * work on to the helpers of this package. Bindings, settings and input mappings round-trip
 * through NBT; aim, locks and contacts are live state and are not saved.
 */
public class StabilizerControllerBlockEntity extends BlockEntity implements BlockEntitySubLevelActor {
    /** Input action slots, see FireControlWeaponInputs and the controller screen. */
    private static final int ACTION_COUNT = FireControlWeaponInputs.ACTION_COUNT;
    /**
     * Action numbers that the switch in onActionPressed handles. Some are taken from
     * FireControlWeaponInputs so the ground slots are defined in one place. Other action numbers
     * still reach onActionPressed, where FireControlWeaponInputs may turn them into a weapon
     * selection or they fall to the empty default.
     */
    private static final int ACTION_SCOPE = 0, ACTION_THERMAL = 1, ACTION_OPTICAL_LOCK = 2,
            ACTION_GROUND_FIRE = FireControlWeaponInputs.GROUND_FIRE, ACTION_RADAR_LOCK = 5,
            ACTION_AIRCRAFT_FIRE = 6, ACTION_AIRCRAFT_WEAPON_CYCLE = 7, ACTION_AIRCRAFT_TARGET_CYCLE = 8,
            ACTION_POD_VIEW = 9, ACTION_AIR_TO_GROUND_LOCK = 10, ACTION_COUNTERMEASURE = 11,
            ACTION_FREE_LOOK = 12, ACTION_TELEVISION_GUIDANCE = 13, ACTION_MACHINE_GUN = 14,
            ACTION_LASER_RANGE = 15, ACTION_AIRCRAFT_WEAPON_CYCLE_UP = 16,
            ACTION_GROUND_TARGET_CYCLE = FireControlWeaponInputs.RESERVED_GROUND_TARGET_CYCLE,
            ACTION_WEAPON_VIEW = FireControlWeaponInputs.WEAPON_VIEW;
    /** Frequency slots handed out in turn by sneak-clicking the block with an item. */
    private static final int[] ASSIGNABLE_FREQUENCIES = {0, 1, 2, 3, 5, 6, 7, 8, 9, 10, 11, 12, 13, 15};

    /**
     * Tag keys of the saved data. A single slot is stored under BINDING_PREFIX plus the slot name,
     * for example Binding_SEAT. Each list kind is a ListTag under its own key and is left out when
     * it is empty.
     */
    private static final String BINDING_PREFIX = "Binding_";
    private static final String MISSILE_BINDINGS = "MissileLauncherBindings";
    private static final String CANNON_BINDINGS = "CannonMountBindings";
    private static final String AA_MISSILE_BINDINGS = "AaMissileLauncherBindings";
    private static final String AIRCRAFT_RACK_BINDINGS = "AircraftMissileRackBindings";
    private static final String COUNTERMEASURE_BINDINGS = "CountermeasureLauncherBindings";
    private static final String YAW_BEARING_BINDINGS = "YawBearingBindings";
    private static final String PITCH_BEARING_BINDINGS = "PitchBearingBindings";
    private static final String REMOTE_WEAPON_STATION_BINDINGS = "RemoteWeaponStationBindings";
    private static final String CANNON_TURRET_POD_BINDINGS = "CannonTurretPodBindings";
    private static final String IFF_TRANSPONDER_BINDINGS = "IffTransponderBindings";
    private static final String POD_CONTROLLED_MOUNTS = "PodControlledCannonMounts";
    /**
     * Bearing settings are saved as one list for all bearings, and each entry carries its own Ref
     * and Slot.
     */
    private static final String BEARING_SETTINGS = "BearingSettings";
    private static final String BEARING_NEUTRAL_ANGLES = "BearingNeutralAngles";
    /**
     * Frequencies are saved as a list indexed by action. The three remote key maps are compounds
     * keyed by the action number written in decimal.
     */
    private static final String FREQUENCIES = "Frequencies";
    private static final String NORMAL_REMOTE_KEYS = "NormalRemoteKeys";
    private static final String ADVANCED_REMOTE_KEYS = "AdvancedRemoteKeys";
    private static final String WIRELESS_REMOTE_KEYS = "WirelessRemoteKeys";

    /** Aim input older than this many ticks no longer steers the turret. */
    private static final long AIM_INPUT_TIMEOUT = 10L;
    /** The pod's laser spot is held this long after its last aim input. */
    private static final long POD_INPUT_TIMEOUT = 40L;
    /**
     * In blocks. An optical lock whose point gets farther than this from the observer is dropped.
     * The test compares squares, 2048 × 2048 = 4194304.
     */
    private static final double OPTICAL_LOCK_RANGE = 2048.0;
    /**
     * In blocks. A locked ground target farther than this from the radar origin is not offered for
     * launch, but the lock itself stays.
     */
    private static final double AIR_TO_GROUND_RANGE = 8192.0;

    /** Single-binding slots, keyed by slot. */
    private final Map<BindingSlot, BindingRef> bindings = new EnumMap<>(BindingSlot.class);
    /**
     * Multi-binding slots, one list per kind. Each list keeps insertion order and holds no
     * duplicate refs. That order decides which device measuredAim takes first, which reference
     * frames the scope, and where round-robin firing starts.
     */
    private final List<BindingRef> yawBearings = new ArrayList<>();
    private final List<BindingRef> pitchBearings = new ArrayList<>();
    private final List<BindingRef> cannonMounts = new ArrayList<>();
    private final List<BindingRef> missileLaunchers = new ArrayList<>();
    private final List<BindingRef> aaLaunchers = new ArrayList<>();
    private final List<BindingRef> aircraftRacks = new ArrayList<>();
    private final List<BindingRef> cannonTurretPods = new ArrayList<>();
    private final List<BindingRef> countermeasureLaunchers = new ArrayList<>();
    private final List<BindingRef> remoteWeaponStations = new ArrayList<>();
    private final List<BindingRef> iffTransponders = new ArrayList<>();
    /** Cannon mounts aimed and fired by the electro-optical pod instead of the turret. */
    private final List<BindingRef> podControlledMounts = new ArrayList<>();
    /**
     * Per-bearing overrides keyed by ref. A bearing with no entry falls back to the general
     * settings in getBearingSettings. Entries are pruned once the bearing is no longer among the
     * bound bearings.
     */
    private final Map<BindingRef, BearingSettings> bearingSettings = new HashMap<>();
    /**
     * Joint angle captured the first time maintainBearing finds the bearing able to report one. A
     * role change removes the entry so the angle is captured again.
     */
    private final Map<BindingRef, Double> bearingNeutralAngles = new HashMap<>();

    // General settings, edited on the controller screen.
    private double depressionLimit = 20.0;
    /**
     * In degrees. The setters and loadAdditional hold elevation to 0..89, depression to 0..90 and
     * both speeds to 0..720 degrees per second.
     */
    private double elevationLimit = 45.0;
    private double yawSpeed = 120.0;
    private double pitchSpeed = 90.0;
    /**
     * General defaults for bearings with no stored settings. Yaw bearings take the yaw reversal,
     * head hiding, offset and these limits; pitch bearings take the pitch ones.
     */
    private YawLimits yawLimits = YawLimits.UNLIMITED;
    private boolean yawReversed;
    private boolean pitchReversed;
    private boolean yawBearingHeadHidden;
    private boolean pitchBearingHeadHidden;
    /**
     * Clamped to ±64 by its setter and on load.
     */
    private double thirdPersonHeight;
    /**
     * In degrees, clamped to ±45 on each axis.
     */
    private double viewAimOffsetX;
    private double viewAimOffsetY;
    /**
     * Offsets in blocks, each axis held within ±20 by clampOffset.
     */
    private Vec3 yawOffset = Vec3.ZERO;
    private Vec3 pitchOffset = Vec3.ZERO;
    private Vec3 scopeOffset = Vec3.ZERO;
    private ScopePreset scopePreset = ScopePreset.DEFAULT;
    /**
     * When off, stale aim input no longer keeps the turret on its last point or direction. The
     * flag is also passed to every bearing stabilizer as the world-stabilization switch.
     */
    private boolean stabilizerEnabled = true;
    private boolean stabilizerReactionEnabled = true;
    private double cannonRecoilMagnitude = CannonRecoilSettings.DEFAULT;
    private boolean mobileShotCompensationEnabled = true;
    private boolean headAimEnabled = true;
    private boolean remoteHeadAimEnabled;
    private boolean virtualScopeEnabled;
    private double podCannonDepression = 10.0;
    private double podCannonElevation = 60.0;
    /**
     * Ground radar range in blocks (200..20000). Depression and elevation bound the ground radar's
     * vertical window in degrees.
     */
    private double radarRange = 2000.0;
    private double radarDepression = 10.0;
    private double radarElevation = 75.0;
    /**
     * Fuse ranges are clamped to 0..10.
     */
    private double aaProximityFuseRange = 5.0;
    /**
     * Scale 40..150; X and Y are screen percentages 0..100.
     */
    private double radarHudScale = 70.0;
    private double radarHudX = 1.0;
    private double radarHudY = 1.0;
    private AircraftRadarPresets aircraftRadarPresets = AircraftRadarPresets.DEFAULT;
    private AircraftRadarAngles aircraftRadarAngles = AircraftRadarAngles.DEFAULT;
    private AircraftRadarCaptureAngles aircraftRadarCaptureAngles = AircraftRadarCaptureAngles.DEFAULT;
    private double aircraftProximityFuseRange = 5.0;
    private double aircraftFuseSafetySeconds = 1.0;
    /**
     * In metres per second, 0..2000. addContact drops aircraft contacts, but not missiles, whose
     * speed relative to this vehicle is below it.
     */
    private double aircraftRadarMinimumTargetSpeed;
    private double aircraftRadarHudScale = 100.0;
    private double aircraftRadarHudX = 98.0;
    private double aircraftRadarHudY = 50.0;
    /**
     * Range in blocks, 200..100000; scale 40..180.
     */
    private double rwrRange = 2000.0;
    private double rwrScale = 100.0;
    private boolean aircraftRocketSalvoMode;
    private AircraftRadarKeys aircraftRadarKeys = AircraftRadarKeys.DEFAULT;
    /**
     * Saved setting. Turning it off in handleAircraftRadarInput drops the radar lock and returns
     * to SEARCH mode.
     */
    private boolean aircraftRadarPowered = true;

    // Input mappings.
    private final WirelessPulseReceiver[] receivers = new WirelessPulseReceiver[ACTION_COUNT];
    /**
     * One String array per terminal type, ACTION_COUNT long and filled with "" by the constructor.
     * Every type therefore always has an entry, and no element is ever null.
     */
    private final Map<RemoteControllerCompat.Type, String[]> remoteKeys =
            new EnumMap<>(RemoteControllerCompat.Type.class);
    /**
     * Index into ASSIGNABLE_FREQUENCIES of the action that the next sneak-click fills. It wraps to
     * 0 after the last entry.
     */
    private int nextFrequency;
    /**
     * False until linkReceivers adds the receivers to the Create link network on the next server
     * tick. readInputs and unlinkReceivers reset it so the receivers are added again.
     */
    private boolean receiversLinked;
    /**
     * Held state from the previous poll, kept to find the rising edge of a held key.
     */
    private final boolean[] heldActions = new boolean[ACTION_COUNT];
    /**
     * Set by a receiver callback between polls. pollInputs treats it as a press and clears it.
     */
    private final boolean[] pulsedActions = new boolean[ACTION_COUNT];
    /**
     * Wireless channels that were active on the last poll. They are compared with the current ones
     * to find new chord presses.
     */
    private Set<String> wirelessInputs = Set.of();
    /**
     * Filled by ControllerChords.queueBindingPresses. pollInputs skips these keys when it builds
     * the held state.
     */
    private final Set<String> wirelessChordKeys = new HashSet<>();

    // Weapon selection.
    private FireControlWeaponInputs.GroundWeapon selectedGroundWeapon = FireControlWeaponInputs.GroundWeapon.ANTI_TANK;
    private MianbaoAircraftCompat.WeaponType selectedAircraftWeapon = MianbaoAircraftCompat.WeaponType.FAR;
    /**
     * Incremented on every aircraft weapon change and after each infrared launch, and read through
     * getInfraredSelectionEpoch.
     */
    private int infraredSelectionEpoch;
    /**
     * Round-robin cursors: the rack and the countermeasure launcher tried first on the next shot.
     */
    private int nextRack;
    private int nextCountermeasure;

    // Per-player view state (scope, thermal, pod view, free look).
    private final Map<UUID, ViewState> views = new HashMap<>();

    // Aim input.
    @Nullable private Vec3 desiredOrigin;
    /**
     * Unit vector. setDesiredAimRay normalises it and ignores a near-zero input.
     */
    @Nullable private Vec3 desiredDirection;
    @Nullable private Vec3 desiredTarget;
    /**
     * Whether the head-aim ray hit something. Only then does aimTarget use desiredTarget as a
     * world point.
     */
    private boolean desiredHit;
    /**
     * The body the ray hit and the hit point in that body's local coordinates. The optical and
     * air-to-ground searches lock onto these.
     */
    @Nullable private UUID desiredHitSubLevel;
    private Vec3 desiredHitLocal = Vec3.ZERO;
    @Nullable private MovingAimRay movingAimRay;
    /**
     * Game tick of the last head-aim input. Long.MIN_VALUE means none yet, which aimFresh treats
     * as stale.
     */
    private long lastAimInput = Long.MIN_VALUE;
    /**
     * Reset to Long.MIN_VALUE by every head-aim input, so free look ends as soon as ordinary aim
     * resumes.
     */
    private long lastFreeLookInput = Long.MIN_VALUE;
    /** Last commanded world direction, held while no fresh input arrives. */
    @Nullable private Vec3 heldAimDirection;
    /**
     * World point paired with heldAimDirection. It may be null when the held aim had no hit point.
     */
    @Nullable private Vec3 heldAimTarget;

    // Electro-optical pod.
    @Nullable private Vec3 podTarget;
    /**
     * Unit direction from the pod camera to podTarget.
     */
    @Nullable private Vec3 podDesiredDirection;
    private long lastPodInput = Long.MIN_VALUE;

    // Optical lock.
    private boolean opticalSearching;
    /**
     * The body that was hit when the lock was taken. The lock follows the point opticalLockLocal
     * on this body.
     */
    @Nullable private UUID opticalLockId;
    /**
     * The whole connected structure of the locked body. It is used only for the lock's bounds.
     */
    private Set<UUID> opticalLockMembers = Set.of();
    @Nullable private Vec3 opticalLockLocal;
    @Nullable private Vec3 opticalLockTarget;
    /**
     * Target position on the previous tick. Subtracting it gives opticalLockVelocity in blocks per
     * tick.
     */
    @Nullable private Vec3 opticalLockPrevious;
    @Nullable private AABB opticalLockBounds;
    private boolean opticalLockObscured;
    private Vec3 opticalLockVelocity = Vec3.ZERO;
    /**
     * A new random id each time a lock is taken, so a viewer can tell one acquisition from the
     * next.
     */
    @Nullable private UUID opticalCameraAcquisitionId;
    /**
     * Tick the search began. updateOpticalLock cancels the search after 100 ticks without a hit.
     */
    private long opticalSearchStarted = Long.MIN_VALUE;

    // Air-to-ground lock.
    private boolean airToGroundSearching;
    @Nullable private GroundTargetSnapshot airToGroundTarget;

    // Radar.
    private final RadarVisibility radarVisibility = new RadarVisibility();
    /**
     * Keeps contacts across short gaps in the scan and moves them with RadarContact.extrapolated
     * while they are missing.
     */
    private final RadarContactMemory<UUID, RadarContact> radarMemory = new RadarContactMemory<>(64);
    private List<RadarContact> radarContacts = List.of();
    /**
     * Each contact's centre from the previous scan, keyed by contact key. addContact derives the
     * per-tick velocity from it.
     */
    private final Map<UUID, Vec3> previousContactCenters = new HashMap<>();
    private long radarContactSampleTick = Long.MIN_VALUE;
    @Nullable private UUID radarLockedSubLevelId;
    /**
     * Lock asked for by input. updateRadar passes it to RadarLockMemory and then clears it.
     */
    @Nullable private UUID requestedRadarLock;
    /**
     * Replaced by a new random id whenever the locked contact changes.
     */
    @Nullable private UUID radarCameraAcquisitionId;
    @Nullable private Vec3 previousRadarOrigin;
    /**
     * Radar origin displacement over the last tick. It is subtracted from contact velocity before
     * the aircraft minimum-speed test.
     */
    private Vec3 radarVelocity = Vec3.ZERO;
    /**
     * In degrees, kept within 0..360 by the modulo in updateRadar.
     */
    private float radarSweep;
    private AircraftRadarMode aircraftRadarMode = AircraftRadarMode.SEARCH;
    /**
     * Null until first needed; getAircraftRadarSector builds it from the preset angles. Changes to
     * presets or angles set it back to null so it is rebuilt.
     */
    @Nullable private AircraftRadarSector aircraftRadarSector;
    @Nullable private UUID aircraftSelectedTargetId;
    /**
     * Tick the helmet search started, or NO_HELMET_SEARCH while none is running.
     */
    private long aircraftHelmetSearchStart = AircraftRadarMode.NO_HELMET_SEARCH;
    @Nullable private Vec3 helmetSightDirection;

    // Own structure cache.
    private Set<UUID> ownSubLevels = Set.of();
    /**
     * Tick ownSubLevels was computed. Long.MIN_VALUE forces a recompute; binding changes and every
     * load set it.
     */
    private long ownSubLevelsAt = Long.MIN_VALUE;

    // Laser rangefinder.
    @Nullable private LaserRangeCompensation laserRange;

    // Rocket pod impact prediction.
    private RocketImpactPrediction rocketImpact = RocketImpactPrediction.unavailable();
    /**
     * Tick rocketImpact was computed, so the prediction runs at most once a tick.
     */
    private long rocketImpactAt = Long.MIN_VALUE;

    /**
     * Holds state between calls; requestedDirection asks it each time whether the target sits too
     * close to the muzzle to count.
     */
    private final TurretAimConvergence.NearTargetGuard nearTargetGuard = new TurretAimConvergence.NearTargetGuard();

    public StabilizerControllerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.STABILIZER_CONTROLLER.get(), pos, state);
        for (int action = 0; action < ACTION_COUNT; action++) {
            final int index = action;
            // The callback ignores its argument and marks only its own action as pulsed. The loop
            // index is copied to a final local so the lambda can capture it.
            receivers[action] = new WirelessPulseReceiver(this, rising -> pulsedActions[index] = true);
        }
        for (RemoteControllerCompat.Type type : RemoteControllerCompat.Type.values()) {
            String[] keys = new String[ACTION_COUNT];
            // Every action starts unmapped ("") for every terminal type.
            Arrays.fill(keys, "");
            remoteKeys.put(type, keys);
        }
    }

    // ---------------------------------------------------------------- nested types

    /** One bound device as listed on the controller screen and in the binding overlays. */
    public record BoundDevice(BindingSlot slot, int index, BindingRef ref, @Nullable String podMode,
                              int podOrder, boolean podReversed) {
    }

    /** Settings of one bound yaw or pitch bearing. */
    public record BearingSettings(double depression, double elevation, double speed, boolean reversed,
                                  boolean headHidden, Vec3 offset, YawLimits yawLimits) {
        /** Depression 0..90, elevation 0..89, speed 0..720, offsets within ±32 on each axis (±20 stored for a non-custom bearing). */
        public BearingSettings {
            // A NaN or infinite value falls back to the defaults 20, 45 and 90 before clamping. A
            // NaN depression becomes 20, and an elevation of 95 becomes 89.
            depression = Mth.clamp(finiteOr(depression, 20.0), 0.0, 90.0);
            elevation = Mth.clamp(finiteOr(elevation, 45.0), 0.0, 89.0);
            speed = Mth.clamp(finiteOr(speed, 90.0), 0.0, 720.0);
            // A null offset becomes zero. Each axis is made finite (NaN to 0) and clamped to ±32.
            offset = offset == null ? Vec3.ZERO : new Vec3(
                    Mth.clamp(finiteOr(offset.x, 0.0), -32.0, 32.0),
                    Mth.clamp(finiteOr(offset.y, 0.0), -32.0, 32.0),
                    Mth.clamp(finiteOr(offset.z, 0.0), -32.0, 32.0));
            // Null limits become UNLIMITED, so yawLimits is never null.
            yawLimits = yawLimits == null ? YawLimits.UNLIMITED : yawLimits;
        }

        CompoundTag save(BindingSlot slot, BindingRef ref) {
            // Written through PreviewBearingSettings so both share one tag layout. Ref and Slot
            // are added so loadAdditional can match the entry to its bearing.
            CompoundTag tag = new PreviewBearingSettings(depression, elevation, speed, reversed, headHidden,
                    offset, yawLimits).save();
            tag.put("Ref", ref.save());
            tag.putString("Slot", slot.name());
            return tag;
        }

        static BearingSettings load(CompoundTag tag) {
            PreviewBearingSettings settings = PreviewBearingSettings.load(tag);
            // The loaded values pass through this record's constructor again, so out-of-range
            // stored data is clamped.
            return new BearingSettings(settings.depression(), settings.elevation(), settings.speed(),
                    settings.reversed(), settings.headHidden(), settings.offset(), settings.limits());
        }

        PreviewBearingSettings preview() {
            return new PreviewBearingSettings(depression, elevation, speed, reversed, headHidden, offset, yawLimits);
        }
    }

    /**
     * A radar contact: a connected structure (keyed by its smallest member id) or a missile. The
     * velocity is in blocks per tick.
     */
    public record RadarContact(UUID subLevelId, Set<UUID> memberIds, Vec3 center, Vec3 velocity, AABB bounds,
                               double distance, boolean missile) {
        public RadarContact {
            // Copied into an immutable set, so a later change to the caller's set cannot alter a
            // stored contact.
            memberIds = Set.copyOf(memberIds);
        }

        RadarContact extrapolated(double ticks) {
            // Moves the centre and the box by velocity × ticks; distance and velocity stay as
            // measured. A contact moving (1, 0, 0) per tick, extrapolated 3 ticks, shifts 3 blocks
            // along X.
            Vec3 shift = velocity.scale(ticks);
            return new RadarContact(subLevelId, memberIds, center.add(shift), velocity, bounds.move(shift),
                    distance, missile);
        }
    }

    /** A locked ground target: structure id, its members, world center and bounds. */
    public record GroundTargetSnapshot(UUID id, Set<UUID> memberIds, Vec3 center, AABB bounds) {
        public GroundTargetSnapshot {
            memberIds = Set.copyOf(memberIds);
        }
    }

    /** Predicted impact of the next rocket pod salvo, with the trajectory parameters used. */
    public record RocketImpactPrediction(boolean available, Vec3 position, boolean trajectoryAvailable,
                                         Vec3 origin, Vec3 initialVelocity, double firstDrag,
                                         double flightDrop, double firstGravity) {
        /**
         * One shared instance, with both available and trajectoryAvailable false.
         */
        private static final RocketImpactPrediction UNAVAILABLE = new RocketImpactPrediction(false, Vec3.ZERO,
                false, Vec3.ZERO, Vec3.ZERO, 0.99, 0.025, 0.05);

        public static RocketImpactPrediction unavailable() {
            return UNAVAILABLE;
        }
    }

    /**
     * Per-player toggles. view() and pollInputs create one lazily, and serverTick drops it once
     * the player no longer operates this controller.
     */
    private static final class ViewState {
        boolean scope;
        boolean thermal;
        boolean podView;
        boolean freeLook;
        boolean weaponView;
    }

    /**
     * Every setter clamp goes through this, so a NaN or infinite input takes the fallback before
     * clamping.
     */
    private static double finiteOr(double value, double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }

    /** World-space box around a sub-level's plot, transformed by its logical pose. */
    public static AABB subLevelWorldBounds(SubLevel subLevel) {
        // The plot's box in the sub-level's own block coordinates.
        BoundingBox3ic plot = subLevel.getPlot().getBoundingBox();
        double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY, minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
        // The plot box holds inclusive block coordinates, so the far faces sit one block further.
        // All eight corners are transformed and the axis-aligned box around them is returned.
        for (int corner = 0; corner < 8; corner++) {
            // Bits 0, 1 and 2 of corner choose min or max + 1 on X, Y and Z, so corners 0..7 cover
            // all eight combinations. Corner 5 (binary 101) is (maxX + 1, minY, maxZ + 1).
            Vector3d point = new Vector3d(
                    (corner & 1) == 0 ? plot.minX() : plot.maxX() + 1.0,
                    (corner & 2) == 0 ? plot.minY() : plot.maxY() + 1.0,
                    (corner & 4) == 0 ? plot.minZ() : plot.maxZ() + 1.0);
            // transformPosition writes the world position back into point.
            subLevel.logicalPose().transformPosition(point);
            minX = Math.min(minX, point.x);
            minY = Math.min(minY, point.y);
            minZ = Math.min(minZ, point.z);
            maxX = Math.max(maxX, point.x);
            maxY = Math.max(maxY, point.y);
            maxZ = Math.max(maxZ, point.z);
        }
        // For a rotated body this box is larger than the body, since it encloses all eight turned
        // corners.
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    // ---------------------------------------------------------------- lifecycle

    @Override
    public void onLoad() {
        super.onLoad();
        // Registers the controller so ControllerTracker lookups can find it; setRemoved removes it
        // again.
        ControllerTracker.add(this);
    }

    @Override
    public void setRemoved() {
        // The controller leaves the tracker first, so lookups during teardown cannot find it.
        ControllerTracker.remove(this);
        // The receivers leave the link network before anything else is torn down.
        unlinkReceivers();
        if (level != null && !level.isClientSide) {
            // Views are closed only on the server; operators() is empty on a client level anyway.
            for (ServerPlayer player : operators()) {
                closeScope(player);
                closePodView(player);
            }
            // Turns off automatic fire on every bound mount, so no cannon keeps firing after its
            // controller is gone.
            cannonMounts.forEach(mount -> CannonMountCompat.setAutomaticFire(level, mount, false));
        }
        // Per-controller state held in other classes is cleared here, keyed by this controller.
        views.clear();
        RadarLockMemory.clear(this);
        InfraredTargeting.clear(this);
        AntiRadiationTargeting.clear(this);
        super.setRemoved();
    }

    /** Runs on both sides; only the server copy acts. */
    public static void tick(Level level, BlockPos pos, BlockState state, StabilizerControllerBlockEntity controller) {
        if (!level.isClientSide) controller.serverTick();
    }

    private void serverTick() {
        // Order matters. Bindings are refreshed and inputs read first, then the radar and the
        // locks are updated, and only then are the turret, pod and weapons driven, so each step
        // sees this tick's state.
        long now = level.getGameTime();
        // Once every 20 ticks the bindings are checked against the world.
        if (now % 20L == 0L) removeInvalidBindings();
        linkReceivers(now);
        pollInputs(now);
        updateRadar(now);
        updateOpticalLock(now);
        updateAirToGroundLock(now);
        driveTurret(now);
        drivePod(now);
        driveDirectWeapons();
        // Drops the views of players who left or who neither sit in the seat nor control remotely.
        views.keySet().removeIf(id -> {
            Player player = level.getPlayerByUUID(id);
            return !(player instanceof ServerPlayer serverPlayer) || !isOperator(serverPlayer);
        });
        AirborneWeaponViewHandler.observeControllerInput(this);
    }

    private void removeInvalidBindings() {
        if (level == null) return;
        boolean changed = false;
        // Wireless terminals follow their processor when it is moved or replaced.
        for (BindingSlot hub : List.of(BindingSlot.WIRELESS_CONTROLLER_HUB)) {
            // WIRELESS_CONTROLLER_HUB is the only slot this loop visits.
            BindingRef ref = bindings.get(hub);
            if (ref != null) {
                // refreshWirelessTerminal returns the same object when nothing changed; a
                // different object is stored and counts as a change.
                BindingRef refreshed = ref.refreshWirelessTerminal(level);
                if (refreshed != ref) {
                    bindings.put(hub, refreshed);
                    changed = true;
                }
            }
        }
        // Single slots whose target no longer matches the world are dropped.
        changed |= bindings.entrySet().removeIf(entry -> !entry.getValue().isSameTarget(level));
        for (List<BindingRef> list : bindingLists()) {
            changed |= list.removeIf(ref -> !ref.isSameTarget(level));
        }
        // Air-defense launchers are also dropped when the launcher is no longer present, even if
        // the ref's target still matches.
        changed |= aaLaunchers.removeIf(ref -> !MianbaoAirDefenseCompat.isBoundLauncherPresent(level, ref));
        // Pod control cannot outlive the mount binding. This and the settings pruning below do not
        // set changed, so on their own they send no update.
        podControlledMounts.removeIf(ref -> !cannonMounts.contains(ref));
        List<BindingRef> boundBearings = getAllFireControlBearingBindings();
        bearingSettings.keySet().removeIf(ref -> !boundBearings.contains(ref));
        bearingNeutralAngles.keySet().removeIf(ref -> !boundBearings.contains(ref));
        // Resetting the stamp makes the next own-structure query rebuild from the new bindings.
        if (changed) {
            ownSubLevelsAt = Long.MIN_VALUE;
            sync();
        }
    }

    /** Drops every binding at pos in level, as when that block is broken. */
    public void invalidateBindingsAt(Level level, BlockPos pos) {
        // Acts only when level is on the same server and in the same dimension as this controller,
        // so a break elsewhere cannot match a ref at the same coordinates.
        if (level == null || pos == null || this.level == null || level.getServer() != this.level.getServer()
                || !level.dimension().equals(this.level.dimension())) return;
        boolean changed = bindings.entrySet().removeIf(entry -> entry.getValue().matches(level, pos));
        for (List<BindingRef> list : bindingLists()) {
            changed |= list.removeIf(ref -> ref.matches(level, pos));
        }
        // Only slot and list removals set changed. Pruning pod control, settings and angles alone
        // triggers no sync.
        podControlledMounts.removeIf(ref -> ref.matches(level, pos));
        bearingSettings.keySet().removeIf(ref -> ref.matches(level, pos));
        bearingNeutralAngles.keySet().removeIf(ref -> ref.matches(level, pos));
        if (changed) {
            ownSubLevelsAt = Long.MIN_VALUE;
            sync();
        }
    }

    /**
     * Every list-valued binding kind. podControlledMounts is not here because its entries are refs
     * from cannonMounts.
     */
    private List<List<BindingRef>> bindingLists() {
        return List.of(yawBearings, pitchBearings, cannonMounts, missileLaunchers, aaLaunchers,
                aircraftRacks, cannonTurretPods, countermeasureLaunchers, remoteWeaponStations,
                iffTransponders);
    }

    /**
     * Flag 3 notifies neighbours and sends the change to clients, which then receive the tag from
     * getUpdatePacket.
     */
    private void sync() {
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    // ---------------------------------------------------------------- NBT

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Each single slot is written under BINDING_PREFIX plus the slot name, for example
        // Binding_POD.
        bindings.forEach((slot, ref) -> tag.put(BINDING_PREFIX + slot.name(), ref.save()));
        saveList(tag, MISSILE_BINDINGS, missileLaunchers);
        saveList(tag, CANNON_BINDINGS, cannonMounts);
        saveList(tag, AA_MISSILE_BINDINGS, aaLaunchers);
        saveList(tag, AIRCRAFT_RACK_BINDINGS, aircraftRacks);
        saveList(tag, COUNTERMEASURE_BINDINGS, countermeasureLaunchers);
        saveList(tag, YAW_BEARING_BINDINGS, yawBearings);
        saveList(tag, PITCH_BEARING_BINDINGS, pitchBearings);
        saveList(tag, REMOTE_WEAPON_STATION_BINDINGS, remoteWeaponStations);
        saveList(tag, CANNON_TURRET_POD_BINDINGS, cannonTurretPods);
        saveList(tag, IFF_TRANSPONDER_BINDINGS, iffTransponders);
        saveList(tag, POD_CONTROLLED_MOUNTS, podControlledMounts);
        ListTag settings = new ListTag();
        // The slot stored with each entry is PITCH for pitch bearings and YAW for every other ref.
        bearingSettings.forEach((ref, value) -> settings.add(value.save(
                pitchBearings.contains(ref) ? BindingSlot.PITCH : BindingSlot.YAW, ref)));
        // Empty lists are left out; loadAdditional reads a missing list as empty.
        if (!settings.isEmpty()) tag.put(BEARING_SETTINGS, settings);
        ListTag neutral = new ListTag();
        bearingNeutralAngles.forEach((ref, angle) -> {
            CompoundTag entry = new CompoundTag();
            entry.put("Ref", ref.save());
            entry.putDouble("Angle", angle);
            neutral.add(entry);
        });
        if (!neutral.isEmpty()) tag.put(BEARING_NEUTRAL_ANGLES, neutral);

        tag.putDouble("DepressionLimit", depressionLimit);
        tag.putDouble("ElevationLimit", elevationLimit);
        tag.putDouble("YawSpeed", yawSpeed);
        tag.putDouble("PitchSpeed", pitchSpeed);
        CompoundTag limits = new CompoundTag();
        yawLimits.save(limits);
        tag.put("YawLimits", limits);
        tag.putBoolean("YawReversed", yawReversed);
        tag.putBoolean("PitchReversed", pitchReversed);
        tag.putBoolean("YawBearingHeadHidden", yawBearingHeadHidden);
        tag.putBoolean("PitchBearingHeadHidden", pitchBearingHeadHidden);
        tag.putDouble("ThirdPersonHeight", thirdPersonHeight);
        tag.putDouble("ViewAimOffsetX", viewAimOffsetX);
        tag.putDouble("ViewAimOffsetY", viewAimOffsetY);
        putVec(tag, "YawOffset", yawOffset);
        putVec(tag, "PitchOffset", pitchOffset);
        putVec(tag, "ScopeOffset", scopeOffset);
        tag.putString("ScopePreset", scopePreset.serializedName());
        tag.putBoolean("StabilizerEnabled", stabilizerEnabled);
        tag.putBoolean("StabilizerReactionEnabled", stabilizerReactionEnabled);
        tag.putDouble(CannonRecoilSettings.TAG, cannonRecoilMagnitude);
        tag.putBoolean("MobileShotCompensation", mobileShotCompensationEnabled);
        tag.putBoolean("HeadAimEnabled", headAimEnabled);
        tag.putBoolean("RemoteHeadAimEnabled", remoteHeadAimEnabled);
        tag.putBoolean("VirtualScopeEnabled", virtualScopeEnabled);
        tag.putDouble("PodCannonDepression", podCannonDepression);
        tag.putDouble("PodCannonElevation", podCannonElevation);
        tag.putDouble("RadarRange", radarRange);
        tag.putDouble("RadarDepression", radarDepression);
        tag.putDouble("RadarElevation", radarElevation);
        tag.putDouble("AaProximityFuseRange", aaProximityFuseRange);
        tag.putDouble("RadarHudScale", radarHudScale);
        tag.putDouble("RadarHudX", radarHudX);
        tag.putDouble("RadarHudY", radarHudY);
        tag.put(AircraftRadarPresets.TAG, aircraftRadarPresets.save());
        aircraftRadarAngles.save(tag);
        aircraftRadarCaptureAngles.save(tag);
        tag.putDouble("AircraftProximityFuseRange", aircraftProximityFuseRange);
        tag.putDouble("AircraftFuseSafetySeconds", aircraftFuseSafetySeconds);
        tag.putDouble("AircraftRadarMinimumTargetSpeed", aircraftRadarMinimumTargetSpeed);
        tag.putDouble("AircraftRadarHudScale", aircraftRadarHudScale);
        tag.putDouble("AircraftRadarHudX", aircraftRadarHudX);
        tag.putDouble("AircraftRadarHudY", aircraftRadarHudY);
        tag.putDouble("RwrRange", rwrRange);
        tag.putDouble("RwrScale", rwrScale);
        tag.putBoolean("AircraftRocketSalvoMode", aircraftRocketSalvoMode);
        tag.putBoolean("AircraftRadarPowered", aircraftRadarPowered);
        tag.putString("SelectedGroundWeapon", selectedGroundWeapon.name());
        tag.putString("SelectedAircraftWeapon", selectedAircraftWeapon.name());
        tag.putInt("NextFrequency", nextFrequency);
        // Frequencies and key maps are written last. writeInputs is shared with inputUiState.
        writeInputs(tag, registries);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Cleared first so a client update does not keep bindings the server has dropped.
        bindings.clear();
        for (BindingSlot slot : BindingSlot.values()) {
            BindingRef ref = BindingRef.load(tag, BINDING_PREFIX + slot.name());
            // Only single slots are taken from the per-slot keys. List slots stored under such
            // keys are picked up by the legacy loop below.
            if (ref != null && isSingleSlot(slot)) bindings.put(slot, ref);
        }
        loadList(tag, MISSILE_BINDINGS, missileLaunchers);
        loadList(tag, CANNON_BINDINGS, cannonMounts);
        loadList(tag, AA_MISSILE_BINDINGS, aaLaunchers);
        loadList(tag, AIRCRAFT_RACK_BINDINGS, aircraftRacks);
        loadList(tag, COUNTERMEASURE_BINDINGS, countermeasureLaunchers);
        loadList(tag, YAW_BEARING_BINDINGS, yawBearings);
        loadList(tag, PITCH_BEARING_BINDINGS, pitchBearings);
        loadList(tag, REMOTE_WEAPON_STATION_BINDINGS, remoteWeaponStations);
        loadList(tag, CANNON_TURRET_POD_BINDINGS, cannonTurretPods);
        loadList(tag, IFF_TRANSPONDER_BINDINGS, iffTransponders);
        loadList(tag, POD_CONTROLLED_MOUNTS, podControlledMounts);
        // Older data held one binding per list slot under the single-binding key.
        for (BindingSlot slot : List.of(BindingSlot.YAW, BindingSlot.PITCH, BindingSlot.MISSILE_LAUNCHER,
                BindingSlot.CANNON_MOUNT, BindingSlot.AA_MISSILE_LAUNCHER, BindingSlot.AIRCRAFT_MISSILE_RACK,
                BindingSlot.COUNTERMEASURE_LAUNCHER)) {
            BindingRef legacy = BindingRef.load(tag, BINDING_PREFIX + slot.name());
            List<BindingRef> list = listFor(slot);
            // A legacy entry is added only if the list lacks it, so data holding both formats does
            // not load a duplicate.
            if (legacy != null && list != null && !list.contains(legacy)) list.add(legacy);
        }
        bearingSettings.clear();
        ListTag settings = tag.getList(BEARING_SETTINGS, Tag.TAG_COMPOUND);
        for (int i = 0; i < settings.size(); i++) {
            CompoundTag entry = settings.getCompound(i);
            // An entry without its Ref cannot be matched to a bearing and is skipped.
            if (!entry.contains("Ref", Tag.TAG_COMPOUND)) continue;
            bearingSettings.put(BindingRef.loadTag(entry.getCompound("Ref")), BearingSettings.load(entry));
        }
        bearingNeutralAngles.clear();
        ListTag neutral = tag.getList(BEARING_NEUTRAL_ANGLES, Tag.TAG_COMPOUND);
        for (int i = 0; i < neutral.size(); i++) {
            CompoundTag entry = neutral.getCompound(i);
            double angle = entry.getDouble("Angle");
            // A non-finite angle is skipped, so maintainBearing captures the angle again.
            if (entry.contains("Ref", Tag.TAG_COMPOUND) && Double.isFinite(angle))
                bearingNeutralAngles.put(BindingRef.loadTag(entry.getCompound("Ref")), angle);
        }

        // Each number goes through readDouble, which gives the default for a missing, non-numeric
        // or non-finite value, and is then clamped to the range its setter uses.
        depressionLimit = Mth.clamp(readDouble(tag, "DepressionLimit", 20.0), 0.0, 90.0);
        elevationLimit = Mth.clamp(readDouble(tag, "ElevationLimit", 45.0), 0.0, 89.0);
        yawSpeed = Mth.clamp(readDouble(tag, "YawSpeed", 120.0), 0.0, 720.0);
        pitchSpeed = Mth.clamp(readDouble(tag, "PitchSpeed", 90.0), 0.0, 720.0);
        yawLimits = tag.contains("YawLimits", Tag.TAG_COMPOUND) ? YawLimits.load(tag.getCompound("YawLimits"))
                : YawLimits.UNLIMITED;
        yawReversed = tag.getBoolean("YawReversed");
        pitchReversed = tag.getBoolean("PitchReversed");
        yawBearingHeadHidden = tag.getBoolean("YawBearingHeadHidden");
        pitchBearingHeadHidden = tag.getBoolean("PitchBearingHeadHidden");
        thirdPersonHeight = Mth.clamp(readDouble(tag, "ThirdPersonHeight", 0.0), -64.0, 64.0);
        viewAimOffsetX = Mth.clamp(readDouble(tag, "ViewAimOffsetX", 0.0), -45.0, 45.0);
        viewAimOffsetY = Mth.clamp(readDouble(tag, "ViewAimOffsetY", 0.0), -45.0, 45.0);
        yawOffset = clampOffset(readVec(tag, "YawOffset"), 20.0);
        pitchOffset = clampOffset(readVec(tag, "PitchOffset"), 20.0);
        scopeOffset = clampOffset(readVec(tag, "ScopeOffset"), 20.0);
        scopePreset = ScopePreset.fromSerializedName(tag.getString("ScopePreset"));
        // These flags default to true, so they read as true unless the key is present; getBoolean
        // alone would give false for data without the key.
        stabilizerEnabled = !tag.contains("StabilizerEnabled") || tag.getBoolean("StabilizerEnabled");
        stabilizerReactionEnabled = !tag.contains("StabilizerReactionEnabled")
                || tag.getBoolean("StabilizerReactionEnabled");
        cannonRecoilMagnitude = CannonRecoilSettings.read(tag);
        mobileShotCompensationEnabled = !tag.contains("MobileShotCompensation")
                || tag.getBoolean("MobileShotCompensation");
        headAimEnabled = !tag.contains("HeadAimEnabled") || tag.getBoolean("HeadAimEnabled");
        remoteHeadAimEnabled = tag.getBoolean("RemoteHeadAimEnabled");
        virtualScopeEnabled = tag.getBoolean("VirtualScopeEnabled");
        podCannonDepression = Mth.clamp(readDouble(tag, "PodCannonDepression", 10.0), 0.0, 90.0);
        podCannonElevation = Mth.clamp(readDouble(tag, "PodCannonElevation", 60.0), 0.0, 90.0);
        // Same ranges as the setters: radar range 200..20000 blocks, angles 0..90 degrees.
        radarRange = Mth.clamp(readDouble(tag, "RadarRange", 2000.0), 200.0, 20_000.0);
        radarDepression = Mth.clamp(readDouble(tag, "RadarDepression", 10.0), 0.0, 90.0);
        radarElevation = Mth.clamp(readDouble(tag, "RadarElevation", 75.0), 0.0, 90.0);
        aaProximityFuseRange = Mth.clamp(readDouble(tag, "AaProximityFuseRange", 5.0), 0.0, 10.0);
        radarHudScale = Mth.clamp(readDouble(tag, "RadarHudScale", 70.0), 40.0, 150.0);
        radarHudX = Mth.clamp(readDouble(tag, "RadarHudX", 1.0), 0.0, 100.0);
        radarHudY = Mth.clamp(readDouble(tag, "RadarHudY", 1.0), 0.0, 100.0);
        // Angles are loaded first because migrate needs them when the tag has no presets compound.
        aircraftRadarAngles = AircraftRadarAngles.load(tag).clamped();
        aircraftRadarPresets = tag.contains(AircraftRadarPresets.TAG, Tag.TAG_COMPOUND)
                ? AircraftRadarPresets.load(tag.getCompound(AircraftRadarPresets.TAG), AircraftRadarPresets.DEFAULT)
                : AircraftRadarPresets.migrate(tag, aircraftRadarAngles);
        aircraftRadarCaptureAngles = AircraftRadarCaptureAngles.load(tag);
        aircraftProximityFuseRange = Mth.clamp(readDouble(tag, "AircraftProximityFuseRange", 5.0), 0.0, 10.0);
        aircraftFuseSafetySeconds = Mth.clamp(readDouble(tag, "AircraftFuseSafetySeconds", 1.0), 0.0, 10.0);
        aircraftRadarMinimumTargetSpeed = Mth.clamp(readDouble(tag, "AircraftRadarMinimumTargetSpeed", 0.0),
                0.0, 2_000.0);
        aircraftRadarHudScale = Mth.clamp(readDouble(tag, "AircraftRadarHudScale", 100.0), 40.0, 180.0);
        aircraftRadarHudX = Mth.clamp(readDouble(tag, "AircraftRadarHudX", 98.0), 0.0, 100.0);
        aircraftRadarHudY = Mth.clamp(readDouble(tag, "AircraftRadarHudY", 50.0), 0.0, 100.0);
        rwrRange = Mth.clamp(readDouble(tag, "RwrRange", 2000.0), 200.0, 100_000.0);
        rwrScale = Mth.clamp(readDouble(tag, "RwrScale", 100.0), 40.0, 180.0);
        aircraftRocketSalvoMode = tag.getBoolean("AircraftRocketSalvoMode");
        aircraftRadarPowered = !tag.contains("AircraftRadarPowered") || tag.getBoolean("AircraftRadarPowered");
        selectedGroundWeapon = readEnum(FireControlWeaponInputs.GroundWeapon.class,
                tag.getString("SelectedGroundWeapon"), FireControlWeaponInputs.GroundWeapon.ANTI_TANK);
        selectedAircraftWeapon = readEnum(MianbaoAircraftCompat.WeaponType.class,
                tag.getString("SelectedAircraftWeapon"), MianbaoAircraftCompat.WeaponType.FAR);
        // floorMod keeps the stored cursor inside ASSIGNABLE_FREQUENCIES for negative or too large
        // values. A stored 15 with 14 entries becomes 1.
        nextFrequency = Math.floorMod(tag.getInt("NextFrequency"), ASSIGNABLE_FREQUENCIES.length);
        readInputs(tag, registries);
        // The cached own structure is invalid after any load, including an update packet on a
        // client.
        ownSubLevelsAt = Long.MIN_VALUE;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients receive the whole saved tag without the id and position metadata.
        return saveWithoutMetadata(registries);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet,
                             HolderLookup.Provider registries) {
        // A client reloads every saved field from the packet; live aim and radar state are not in
        // the tag.
        if (packet.getTag() != null) loadAdditional(packet.getTag(), registries);
    }

    /** Writes the frequencies and every remote key mapping under the keys the screen reads. */
    private void writeInputs(CompoundTag tag, HolderLookup.Provider registries) {
        // Each receiver saves into a temporary holder under "Frequency" and only that sub-tag is
        // kept, so the list holds one compound per action in action order.
        ListTag frequencies = new ListTag();
        for (WirelessPulseReceiver receiver : receivers) {
            CompoundTag holder = new CompoundTag();
            receiver.save(holder, "Frequency", registries);
            frequencies.add(holder.getCompound("Frequency"));
        }
        tag.put(FREQUENCIES, frequencies);
        tag.put(NORMAL_REMOTE_KEYS, keysTag(RemoteControllerCompat.Type.NORMAL));
        tag.put(ADVANCED_REMOTE_KEYS, keysTag(RemoteControllerCompat.Type.ADVANCED));
        tag.put(WIRELESS_REMOTE_KEYS, keysTag(RemoteControllerCompat.Type.WIRELESS));
        aircraftRadarKeys.save(tag);
    }

    private void readInputs(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag frequencies = tag.getList(FREQUENCIES, Tag.TAG_COMPOUND);
        for (int action = 0; action < ACTION_COUNT; action++) {
            CompoundTag holder = new CompoundTag();
            // Actions past the end of the stored list are loaded from an empty compound.
            holder.put("Frequency", action < frequencies.size() ? frequencies.getCompound(action) : new CompoundTag());
            receivers[action].load(holder, "Frequency", registries);
        }
        readKeys(tag, NORMAL_REMOTE_KEYS, RemoteControllerCompat.Type.NORMAL);
        readKeys(tag, ADVANCED_REMOTE_KEYS, RemoteControllerCompat.Type.ADVANCED);
        readKeys(tag, WIRELESS_REMOTE_KEYS, RemoteControllerCompat.Type.WIRELESS);
        aircraftRadarKeys = AircraftRadarKeys.load(tag);
        // Makes linkReceivers add the receivers to the network again on the next tick, with the
        // frequencies just loaded.
        receiversLinked = false;
    }

    private CompoundTag keysTag(RemoteControllerCompat.Type type) {
        CompoundTag keys = new CompoundTag();
        String[] values = remoteKeys.get(type);
        // Keys are the action numbers in decimal, from "0" up to ACTION_COUNT - 1.
        for (int action = 0; action < ACTION_COUNT; action++) keys.putString(Integer.toString(action), values[action]);
        return keys;
    }

    private void readKeys(CompoundTag tag, String key, RemoteControllerCompat.Type type) {
        CompoundTag stored = tag.getCompound(key);
        String[] values = remoteKeys.get(type);
        for (int action = 0; action < ACTION_COUNT; action++) {
            String value = stored.getString(Integer.toString(action));
            // A stored key the type does not accept is replaced by "", which leaves the action
            // unmapped.
            values[action] = acceptsKey(type, value) ? value : "";
        }
        // Older mappings kept the anti-air fire key in slot 4; it now belongs to the ground fire slot.
        FireControlWeaponInputs.migrateGroundFireKeys(values);
    }

    private static void saveList(CompoundTag tag, String key, List<BindingRef> refs) {
        ListTag list = new ListTag();
        refs.forEach(ref -> list.add(ref.save()));
        if (!list.isEmpty()) tag.put(key, list);
    }

    /**
     * Clears the list first, then skips duplicate refs, keeping the first occurrence.
     */
    private static void loadList(CompoundTag tag, String key, List<BindingRef> refs) {
        refs.clear();
        ListTag list = tag.getList(key, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            BindingRef ref = BindingRef.loadTag(list.getCompound(i));
            if (!refs.contains(ref)) refs.add(ref);
        }
    }

    private static void putVec(CompoundTag tag, String key, Vec3 value) {
        tag.putDouble(key + "X", value.x);
        tag.putDouble(key + "Y", value.y);
        tag.putDouble(key + "Z", value.z);
    }

    /**
     * Missing components read as 0.
     */
    private static Vec3 readVec(CompoundTag tag, String key) {
        return new Vec3(tag.getDouble(key + "X"), tag.getDouble(key + "Y"), tag.getDouble(key + "Z"));
    }

    private static double readDouble(CompoundTag tag, String key, double fallback) {
        // Any numeric tag type is accepted. A missing key and a NaN or infinite value both give
        // the fallback.
        double value = tag.contains(key, Tag.TAG_ANY_NUMERIC) ? tag.getDouble(key) : fallback;
        return Double.isFinite(value) ? value : fallback;
    }

    private static <E extends Enum<E>> E readEnum(Class<E> type, String name, E fallback) {
        // Linear search by exact constant name. An unknown or empty name gives the fallback rather
        // than the exception valueOf throws.
        for (E value : type.getEnumConstants()) if (value.name().equals(name)) return value;
        return fallback;
    }

    /**
     * Each axis is made finite (NaN to 0) and clamped to ±limit. (25, NaN, -3) with limit 20 gives
     * (20, 0, -3).
     */
    private static Vec3 clampOffset(Vec3 value, double limit) {
        return new Vec3(Mth.clamp(finiteOr(value.x, 0.0), -limit, limit),
                Mth.clamp(finiteOr(value.y, 0.0), -limit, limit),
                Mth.clamp(finiteOr(value.z, 0.0), -limit, limit));
    }

    // ---------------------------------------------------------------- bindings

    @Nullable
    private List<BindingRef> listFor(BindingSlot slot) {
        // Null marks a single slot, which is kept in the bindings map instead.
        return switch (slot) {
            case YAW -> yawBearings;
            case PITCH -> pitchBearings;
            case CANNON_MOUNT -> cannonMounts;
            case MISSILE_LAUNCHER -> missileLaunchers;
            case AA_MISSILE_LAUNCHER -> aaLaunchers;
            case AIRCRAFT_MISSILE_RACK -> aircraftRacks;
            case CANNON_TURRET_POD -> cannonTurretPods;
            case COUNTERMEASURE_LAUNCHER -> countermeasureLaunchers;
            case REMOTE_WEAPON_STATION -> remoteWeaponStations;
            case IFF_TRANSPONDER -> iffTransponders;
            default -> null;
        };
    }

    private boolean isSingleSlot(BindingSlot slot) {
        return listFor(slot) == null;
    }

    /**
     * BEARING is the unassigned role; YAW and PITCH are the roles driveTurret commands.
     */
    private static boolean isBearingRole(BindingSlot slot) {
        return slot == BindingSlot.BEARING || slot == BindingSlot.YAW || slot == BindingSlot.PITCH;
    }

    private boolean isBearingBound(BindingRef ref) {
        return yawBearings.contains(ref) || pitchBearings.contains(ref) || ref.equals(bindings.get(BindingSlot.BEARING));
    }

    /**
     * Binds ref in slot. List slots collect distinct references, single slots replace their
     * binding. A bearing holds one role at a time, so binding it in a bearing role moves it.
     */
    public boolean bind(BindingSlot slot, BindingRef ref) {
        // LASER_DESIGNATOR can never be bound through this method.
        if (level == null || ref == null || slot == BindingSlot.LASER_DESIGNATOR) return false;
        if (ref.isCustomBearing()) {
            CustomBearingEntity custom = ref.resolveCustomBearing(level);
            // A custom bearing can only take a bearing role, and its own fire control must accept
            // this controller.
            if (custom == null || !isBearingRole(slot) || !custom.fireControl().bind(this)) return false;
            // A custom bearing that is already bound keeps its role.
            if (isBearingBound(ref)) return true;
        }
        // A forward indicator binds only while one is present at the ref.
        if (slot == BindingSlot.FORWARD_INDICATOR && !ForwardIndicatorCompat.isPresent(level, ref)) return false;
        // Taking the ref out of YAW, PITCH and BEARING before adding it keeps one role per
        // bearing. The two-argument remove clears BEARING only if it holds this very ref.
        if (isBearingRole(slot)) {
            yawBearings.remove(ref);
            pitchBearings.remove(ref);
            bindings.remove(BindingSlot.BEARING, ref);
        }
        List<BindingRef> list = listFor(slot);
        if (list != null) {
            if (!list.contains(ref)) list.add(ref);
        } else {
            bindings.put(slot, ref);
        }
        // A newly bound yaw or pitch bearing is put under stabilizer control at once, before the
        // next tick.
        if (slot == BindingSlot.YAW) maintainBearing(ref, true);
        if (slot == BindingSlot.PITCH) maintainBearing(ref, false);
        ownSubLevelsAt = Long.MIN_VALUE;
        sync();
        return true;
    }

    /**
     * Removes the binding at index of slot, provided it points at targetPos. Single slots only
     * have index 0.
     */
    public boolean unbindDevice(BindingSlot slot, int index, BlockPos targetPos) {
        if (slot == null || targetPos == null) return false;
        BindingRef removed = null;
        List<BindingRef> list = listFor(slot);
        if (list != null) {
            // The index is used only while the device at it still sits at targetPos.
            if (index >= 0 && index < list.size() && list.get(index).pos().equals(targetPos)) {
                removed = list.remove(index);
            } else {
                // The screen's index can be stale after another edit; fall back to the position.
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).pos().equals(targetPos)) {
                        removed = list.remove(i);
                        break;
                    }
                }
            }
        } else {
            BindingRef current = bindings.get(slot);
            // A single slot matches only index 0 with its current position.
            if (index == 0 && current != null && current.pos().equals(targetPos)) removed = bindings.remove(slot);
        }
        if (removed == null) return false;
        // release runs only after something was removed.
        release(removed, slot);
        ownSubLevelsAt = Long.MIN_VALUE;
        sync();
        return true;
    }

    /** Hands a removed binding back: bearings stop being driven, mounts stop firing. */
    private void release(BindingRef ref, BindingSlot slot) {
        if (level == null) return;
        // Pod gimbal bearings are released the same way as turret bearings.
        if (isBearingRole(slot) || slot == BindingSlot.POD_YAW || slot == BindingSlot.POD_PITCH) {
            bearingSettings.remove(ref);
            bearingNeutralAngles.remove(ref);
            CustomBearingEntity custom = ref.resolveCustomBearing(level);
            // A custom bearing is handed back to its own fire control; a swivel bearing is taken
            // off the stabilizer.
            if (custom != null) custom.fireControl().unbind(this);
            else if (ref.resolve(level) instanceof SwivelBearingBlockEntity bearing) BearingStabilizer.disable(bearing);
        }
        if (slot == BindingSlot.CANNON_MOUNT) {
            podControlledMounts.remove(ref);
            CannonMountCompat.setAutomaticFire(level, ref, false);
        }
    }

    /**
     * Moves the bearing at index of sourceRole (which must sit at targetPos) into role. The
     * unassigned BEARING slot holds one bearing, so moving one there replaces it.
     */
    public void assignBearingRole(BindingSlot sourceRole, int index, BlockPos targetPos, BindingSlot role) {
        // Both roles must be bearing roles and must differ. A wrong index or position also leaves
        // everything unchanged.
        if (!isBearingRole(sourceRole) || !isBearingRole(role) || sourceRole == role || targetPos == null) return;
        BindingRef ref;
        List<BindingRef> source = listFor(sourceRole);
        if (source == null) {
            ref = bindings.get(sourceRole);
            // The unassigned BEARING slot only has index 0.
            if (index != 0 || ref == null || !ref.pos().equals(targetPos)) return;
            bindings.remove(sourceRole);
        } else {
            if (index < 0 || index >= source.size() || !source.get(index).pos().equals(targetPos)) return;
            ref = source.remove(index);
        }
        List<BindingRef> target = listFor(role);
        if (target == null) {
            bindings.put(role, ref);
        } else if (!target.contains(ref)) {
            target.add(ref);
        }
        // Settings were made for the old role, and the neutral angle is captured again.
        bearingSettings.remove(ref);
        bearingNeutralAngles.remove(ref);
        // The swivel bearing leaves the stabilizer here. maintainBearing below puts it back under
        // the new role, except when it moved to BEARING, where it stays off.
        if (level != null && ref.resolve(level) instanceof SwivelBearingBlockEntity bearing) {
            BearingStabilizer.disable(bearing);
        }
        if (role == BindingSlot.YAW) maintainBearing(ref, true);
        if (role == BindingSlot.PITCH) maintainBearing(ref, false);
        // This does not reset the own-structure cache, since the set of bound refs stays the same.
        sync();
    }

    /** The single binding of slot, or the first one of a list slot. */
    @Nullable
    public BindingRef getBinding(BindingSlot slot) {
        List<BindingRef> list = listFor(slot);
        // getFirst needs a non-empty list, hence the check.
        if (list != null) return list.isEmpty() ? null : list.getFirst();
        return bindings.get(slot);
    }

    /**
     * Devices come in BindingSlot order. For a list slot the index is the list position, which
     * unbindDevice and assignBearingRole expect back.
     */
    public List<BoundDevice> getBoundDevices() {
        List<BoundDevice> result = new ArrayList<>();
        for (BindingSlot slot : BindingSlot.values()) {
            List<BindingRef> list = listFor(slot);
            if (list == null) {
                BindingRef ref = bindings.get(slot);
                if (ref != null) result.add(new BoundDevice(slot, 0, ref, null, -1, false));
                continue;
            }
            for (int i = 0; i < list.size(); i++) {
                BindingRef ref = list.get(i);
                if (slot == BindingSlot.CANNON_MOUNT) {
                    // podOrder is the mount's position in podControlledMounts. It is -1, with mode
                    // DEFAULT, when the turret aims the mount.
                    int order = podControlledMounts.indexOf(ref);
                    result.add(new BoundDevice(slot, i, ref, order >= 0 ? "POD_CONTROL" : "DEFAULT", order,
                            order >= 0 && mountFacesAwayFromPod(ref)));
                } else {
                    result.add(new BoundDevice(slot, i, ref, null, -1, false));
                }
            }
        }
        return List.copyOf(result);
    }

    /** A pod-controlled cannon whose barrel points against the pod's base direction. */
    private boolean mountFacesAwayFromPod(BindingRef mount) {
        BindingRef pod = bindings.get(BindingSlot.POD);
        if (level == null || pod == null) return false;
        Vec3 cannon = CannonMountCompat.getAssembledCannonDirection(level, mount);
        Vec3 base = ElectroOpticalPodCompat.baseWorldDirection(level, pod);
        // A negative dot product means the directions are more than 90 degrees apart. If either
        // direction is unknown the answer is false.
        return cannon != null && base != null && cannon.dot(base) < 0.0;
    }

    public boolean hasBearingBinding(BindingRef ref) {
        return ref != null && isBearingBound(ref);
    }

    public List<BindingRef> getAllFireControlBearingBindings() {
        // Order: yaw bearings, pitch bearings, the unassigned bearing, then the pod yaw and pod
        // pitch bearings.
        List<BindingRef> result = new ArrayList<>(yawBearings);
        result.addAll(pitchBearings);
        BindingRef unassigned = bindings.get(BindingSlot.BEARING);
        if (unassigned != null) result.add(unassigned);
        BindingRef podYaw = bindings.get(BindingSlot.POD_YAW);
        BindingRef podPitch = bindings.get(BindingSlot.POD_PITCH);
        if (podYaw != null) result.add(podYaw);
        if (podPitch != null) result.add(podPitch);
        return List.copyOf(result);
    }

    /**
     * Each getter returns an immutable copy, so callers cannot change the bindings through it.
     */
    public List<BindingRef> getYawBearingBindings() { return List.copyOf(yawBearings); }
    public List<BindingRef> getPitchBearingBindings() { return List.copyOf(pitchBearings); }
    public List<BindingRef> getCannonMountBindings() { return List.copyOf(cannonMounts); }
    public List<BindingRef> getMissileLaunchers() { return List.copyOf(missileLaunchers); }
    public List<BindingRef> getAaMissileLaunchers() { return List.copyOf(aaLaunchers); }
    public List<BindingRef> getAircraftMissileRacks() { return List.copyOf(aircraftRacks); }
    /**
     * The rocket pod is a single slot but is offered as a list of zero or one element.
     */
    public List<BindingRef> getAircraftRocketPods() {
        BindingRef pod = bindings.get(BindingSlot.AIRCRAFT_ROCKET_POD);
        return pod == null ? List.of() : List.of(pod);
    }
    public List<BindingRef> getCannonTurretPods() { return List.copyOf(cannonTurretPods); }
    public List<BindingRef> getCountermeasureLaunchers() { return List.copyOf(countermeasureLaunchers); }
    public List<BindingRef> getRemoteWeaponStations() { return List.copyOf(remoteWeaponStations); }
    public List<BindingRef> getIffTransponderBindings() { return List.copyOf(iffTransponders); }

    public boolean hasRemoteWeaponStations() {
        // Counts only stations that still are remote weapon stations at their position.
        return level != null && remoteWeaponStations.stream()
                .anyMatch(ref -> MianbaoRemoteWeaponStationCompat.isStation(level, ref.pos()));
    }

    public boolean hasRemoteTerminal() {
        return RemoteTerminalDetector.hasAnyTerminal(this);
    }

    /**
     * Switches the cannon mount at targetPos between turret aiming and pod control. Only an
     * assembled cannon can change mode; false means it is missing or unassembled.
     */
    public boolean setCannonMountPodControl(BlockPos targetPos, boolean podControl) {
        if (level == null || targetPos == null) return false;
        // The first cannon mount at targetPos is used.
        BindingRef mount = cannonMounts.stream().filter(ref -> ref.pos().equals(targetPos)).findFirst().orElse(null);
        if (mount == null || !CannonMountCompat.hasAssembledCannon(level, mount)) return false;
        if (podControl) {
            if (!podControlledMounts.contains(mount)) podControlledMounts.add(mount);
        } else if (podControlledMounts.remove(mount)) {
            // Returning a mount to turret control also switches off the automatic fire that pod
            // control may have set.
            CannonMountCompat.setAutomaticFire(level, mount, false);
        }
        sync();
        return true;
    }

    /**
     * Group of the bearing at index: each yaw bearing forms its own group, and a pitch bearing
     * belongs to the yaw bearing whose turret body carries it. -1 means no group.
     */
    public int getBearingGroupIndex(BindingSlot slot, int index) {
        // A yaw bearing's group is simply its index, or -1 when the index is out of range.
        if (slot == BindingSlot.YAW) return index >= 0 && index < yawBearings.size() ? index : -1;
        if (slot != BindingSlot.PITCH || level == null || index < 0 || index >= pitchBearings.size()) return -1;
        // The pitch bearing must sit on the child body of a yaw bearing. A pitch bearing on the
        // body that yaw bearing 2 turns gets group 2.
        UUID carrier = pitchBearings.get(index).subLevelId();
        if (carrier == null) return -1;
        for (int yaw = 0; yaw < yawBearings.size(); yaw++) {
            if (carrier.equals(yawBearings.get(yaw).physicalBearingChildId(level))) return yaw;
        }
        return -1;
    }

    // ---------------------------------------------------------------- bearing settings

    /** Stored settings of a bound bearing, or defaults built from the general settings. */
    public BearingSettings getBearingSettings(BindingSlot slot, BindingRef ref) {
        BearingSettings stored = ref == null ? null : bearingSettings.get(ref);
        boolean yaw = slot == BindingSlot.YAW;
        if (stored == null) {
            // Defaults: a yaw bearing gets depression 90 and elevation 89 with the general yaw
            // speed, reversal, head hiding, offset and limits. A pitch bearing gets the general
            // depression and elevation limits, the pitch values and unlimited yaw.
            stored = yaw
                    ? new BearingSettings(90.0, 89.0, yawSpeed, yawReversed, yawBearingHeadHidden, yawOffset, yawLimits)
                    : new BearingSettings(depressionLimit, elevationLimit, pitchSpeed, pitchReversed,
                    pitchBearingHeadHidden, pitchOffset, YawLimits.UNLIMITED);
        }
        // The stored settings are returned unchanged when no custom bearing is live at the ref.
        CustomBearingEntity custom = ref == null || level == null ? null : ref.resolveCustomBearing(level);
        // A live custom bearing reports its own offset.
        return custom == null ? stored : new BearingSettings(stored.depression(), stored.elevation(), stored.speed(),
                stored.reversed(), stored.headHidden(), custom.settings().offset(), stored.yawLimits());
    }

    /**
     * Applies one bearing's settings. Only the offset axes whose bit is set in offsetMask (1 = X,
     * 2 = Y, 4 = Z) are taken; the others keep their current value.
     */
    public void setBearingSettings(BindingSlot slot, BlockPos bearingPos, double depression, double elevation,
                                   double speed, boolean reversed, boolean headHidden, Vec3 offset,
                                   YawLimits limits, int offsetMask) {
        // Only the YAW and PITCH lists can be edited; any other slot is ignored.
        List<BindingRef> refs = slot == BindingSlot.YAW ? yawBearings : slot == BindingSlot.PITCH ? pitchBearings : null;
        if (refs == null || bearingPos == null) return;
        BindingRef ref = refs.stream().filter(candidate -> candidate.pos().equals(bearingPos)).findFirst().orElse(null);
        if (ref == null) return;
        BearingSettings current = getBearingSettings(slot, ref);
        // With mask 5 (X and Z), offset (1, 2, 3) over a current (0, 9, 0) gives (1, 9, 3).
        Vec3 nextOffset = new Vec3((offsetMask & 1) != 0 ? offset.x : current.offset().x,
                (offsetMask & 2) != 0 ? offset.y : current.offset().y,
                (offsetMask & 4) != 0 ? offset.z : current.offset().z);
        // Pitch bearings always store unlimited yaw limits.
        storeBearingSettings(slot, ref, new BearingSettings(depression, elevation, speed, reversed, headHidden,
                nextOffset, slot == BindingSlot.YAW ? limits : YawLimits.UNLIMITED));
        sync();
    }

    /**
     * Applies the fields selected by mask to every bearing of slot: 1 depression (and the left yaw
     * limit), 2 elevation (and the right yaw limit), 4 speed, 8 reversal, 0x10 head hiding,
     * 0x20/0x40/0x80 the offset axes and 0x100 the yaw limit center.
     */
    public void applyGlobalBearingSettings(BindingSlot slot, int mask, double depression, double elevation,
                                           double speed, boolean reversed, boolean headHidden, Vec3 offset,
                                           YawLimits limits) {
        // A mask of 0 changes nothing and sends no update.
        List<BindingRef> refs = slot == BindingSlot.YAW ? yawBearings : slot == BindingSlot.PITCH ? pitchBearings : null;
        if (refs == null || mask == 0) return;
        boolean yaw = slot == BindingSlot.YAW;
        // storeBearingSettings calls maintainBearing, so each bearing is driven with its new
        // settings during this loop.
        for (BindingRef ref : List.copyOf(refs)) {
            BearingSettings current = getBearingSettings(slot, ref);
            YawLimits currentLimits = current.yawLimits();
            // For a yaw bearing, bits 1 and 2 also select the left and right limits and 0x100 the
            // centre. Mask 3 takes depression, elevation and both limits; mask 0x100 alone changes
            // only the centre.
            YawLimits nextLimits = yaw ? new YawLimits(
                    (mask & 1) != 0 ? limits.left() : currentLimits.left(),
                    (mask & 2) != 0 ? limits.right() : currentLimits.right(),
                    (mask & 0x100) != 0 ? limits.centerDirection() : currentLimits.centerDirection())
                    : YawLimits.UNLIMITED;
            storeBearingSettings(slot, ref, new BearingSettings(
                    (mask & 1) != 0 ? depression : current.depression(),
                    (mask & 2) != 0 ? elevation : current.elevation(),
                    (mask & 4) != 0 ? speed : current.speed(),
                    (mask & 8) != 0 ? reversed : current.reversed(),
                    (mask & 0x10) != 0 ? headHidden : current.headHidden(),
                    new Vec3((mask & 0x20) != 0 ? offset.x : current.offset().x,
                            (mask & 0x40) != 0 ? offset.y : current.offset().y,
                            (mask & 0x80) != 0 ? offset.z : current.offset().z),
                    nextLimits));
        }
        sync();
    }

    /** Structure preview edit of one bearing's settings, including a custom bearing's pivot. */
    public void setPreviewBearingSettings(BindingSlot slot, BindingRef ref, PreviewBearingSettings settings) {
        // A ref outside the YAW and PITCH lists is not found in List.of() and is refused.
        List<BindingRef> refs = slot == BindingSlot.YAW ? yawBearings : slot == BindingSlot.PITCH ? pitchBearings : List.of();
        if (level == null || ref == null || settings == null || !refs.contains(ref) || !ref.isSameTarget(level)
                || !settings.finite()) return;
        // Non-finite settings are refused before clamping.
        PreviewBearingSettings clamped = settings.clamped();
        CustomBearingEntity custom = ref.resolveCustomBearing(level);
        // The custom bearing gets both the offset and the pivot offset; storeBearingSettings then
        // calls setOffsets again with the offset and null.
        if (custom != null) custom.fireControl().setOffsets(clamped.offset(), clamped.pivotOffset());
        storeBearingSettings(slot, ref, new BearingSettings(clamped.depression(), clamped.elevation(), clamped.speed(),
                clamped.reversed(), clamped.headHidden(), clamped.offset(),
                slot == BindingSlot.YAW ? clamped.limits() : YawLimits.UNLIMITED));
        sync();
    }

    private void storeBearingSettings(BindingSlot slot, BindingRef ref, BearingSettings settings) {
        // Custom bearings take offsets within ±32 and the others within ±20, as the screen offers them.
        if (!ref.isCustomBearing()) settings = new BearingSettings(settings.depression(), settings.elevation(), settings.speed(),
                settings.reversed(), settings.headHidden(), clampOffset(settings.offset(), 20.0), settings.yawLimits());
        // Stored first; then a live custom bearing gets the offset and the bearing is maintained,
        // so the new settings act at once.
        bearingSettings.put(ref, settings);
        CustomBearingEntity custom = level == null ? null : ref.resolveCustomBearing(level);
        if (custom != null) custom.fireControl().setOffsets(settings.offset(), null);
        maintainBearing(ref, slot == BindingSlot.YAW);
    }

    // ---------------------------------------------------------------- general settings

    public double getDepressionLimitDegrees() { return depressionLimit; }
    /**
     * Plain getters. The values are already clamped by the setters and by loadAdditional.
     */
    public double getElevationLimitDegrees() { return elevationLimit; }
    public double getYawSpeedDegreesPerSecond() { return yawSpeed; }
    public double getPitchSpeedDegreesPerSecond() { return pitchSpeed; }
    public YawLimits getYawLimits() { return yawLimits; }
    public boolean isYawReversed() { return yawReversed; }
    public boolean isPitchReversed() { return pitchReversed; }
    public boolean isYawBearingHeadHidden() { return yawBearingHeadHidden; }
    public boolean isPitchBearingHeadHidden() { return pitchBearingHeadHidden; }
    public double getThirdPersonHeight() { return thirdPersonHeight; }
    public double getViewAimOffsetX() { return viewAimOffsetX; }
    public double getViewAimOffsetY() { return viewAimOffsetY; }
    public Vec3 getYawOffset() { return yawOffset; }
    public Vec3 getPitchOffset() { return pitchOffset; }
    public Vec3 getScopeOffset() { return scopeOffset; }
    public ScopePreset getScopePreset() { return scopePreset; }
    public boolean isStabilizerEnabled() { return stabilizerEnabled; }
    public boolean isStabilizerReactionEnabled() { return stabilizerReactionEnabled; }
    public double getCannonRecoilMagnitude() { return cannonRecoilMagnitude; }
    public boolean isMobileShotCompensationEnabled() { return mobileShotCompensationEnabled; }
    public boolean isHeadAimEnabled() { return headAimEnabled; }
    public boolean isRemoteHeadAimEnabled() { return remoteHeadAimEnabled; }
    public double getPodCannonDepressionLimitDegrees() { return podCannonDepression; }
    public double getPodCannonElevationLimitDegrees() { return podCannonElevation; }
    public double getRadarRange() { return radarRange; }
    public double getRadarDepression() { return radarDepression; }
    public double getRadarElevation() { return radarElevation; }
    public double getAaProximityFuseRange() { return aaProximityFuseRange; }
    public double getRadarHudScale() { return radarHudScale; }
    public double getRadarHudX() { return radarHudX; }
    public double getRadarHudY() { return radarHudY; }
    public AircraftRadarPresets getAircraftRadarPresets() { return aircraftRadarPresets; }
    /** Aperture limits with the search angles of the selected preset. */
    public AircraftRadarAngles getAircraftRadarSettingsAngles() { return aircraftRadarPresets.angles(aircraftRadarAngles); }
    public AircraftRadarCaptureAngles getAircraftRadarCaptureAngles() { return aircraftRadarCaptureAngles; }
    public double getAircraftProximityFuseRange() { return aircraftProximityFuseRange; }
    public double getAircraftFuseSafetySeconds() { return aircraftFuseSafetySeconds; }
    public double getAircraftRadarMinimumTargetSpeed() { return aircraftRadarMinimumTargetSpeed; }
    public double getAircraftRadarHudScale() { return aircraftRadarHudScale; }
    public double getAircraftRadarHudX() { return aircraftRadarHudX; }
    public double getAircraftRadarHudY() { return aircraftRadarHudY; }
    public double getRwrRange() { return rwrRange; }
    public double getRwrScale() { return rwrScale; }
    public boolean isAircraftRocketSalvoMode() { return aircraftRocketSalvoMode; }
    public AircraftRadarKeys getAircraftRadarKeys() { return aircraftRadarKeys; }

    /**
     * Each setter keeps the old value for a non-finite input, clamps to the same range
     * loadAdditional uses, and calls sync, so every change is saved and sent to clients.
     */
    public void setDepressionLimitDegrees(double value) { depressionLimit = Mth.clamp(finiteOr(value, depressionLimit), 0.0, 90.0); sync(); }
    public void setElevationLimitDegrees(double value) { elevationLimit = Mth.clamp(finiteOr(value, elevationLimit), 0.0, 89.0); sync(); }
    public void setYawSpeedDegreesPerSecond(double value) { yawSpeed = Mth.clamp(finiteOr(value, yawSpeed), 0.0, 720.0); sync(); }
    public void setPitchSpeedDegreesPerSecond(double value) { pitchSpeed = Mth.clamp(finiteOr(value, pitchSpeed), 0.0, 720.0); sync(); }
    /**
     * Null limits mean UNLIMITED and a null preset means DEFAULT.
     */
    public void setYawLimits(YawLimits limits) { yawLimits = limits == null ? YawLimits.UNLIMITED : limits; sync(); }
    public void setYawReversed(boolean value) { yawReversed = value; sync(); }
    public void setPitchReversed(boolean value) { pitchReversed = value; sync(); }
    public void setYawBearingHeadHidden(boolean value) { yawBearingHeadHidden = value; sync(); }
    public void setPitchBearingHeadHidden(boolean value) { pitchBearingHeadHidden = value; sync(); }
    public void setThirdPersonHeight(double value) { thirdPersonHeight = Mth.clamp(finiteOr(value, thirdPersonHeight), -64.0, 64.0); sync(); }
    public void setViewAimOffsetX(double value) { viewAimOffsetX = Mth.clamp(finiteOr(value, viewAimOffsetX), -45.0, 45.0); sync(); }
    public void setViewAimOffsetY(double value) { viewAimOffsetY = Mth.clamp(finiteOr(value, viewAimOffsetY), -45.0, 45.0); sync(); }
    public void setYawOffset(Vec3 value) { yawOffset = clampOffset(value, 20.0); sync(); }
    public void setPitchOffset(Vec3 value) { pitchOffset = clampOffset(value, 20.0); sync(); }
    public void setScopeOffset(Vec3 value) { scopeOffset = clampOffset(value, 20.0); sync(); }
    public void setScopePreset(ScopePreset value) { scopePreset = value == null ? ScopePreset.DEFAULT : value; sync(); }
    public void setStabilizerEnabled(boolean value) { stabilizerEnabled = value; sync(); }
    public void setStabilizerReactionEnabled(boolean value) { stabilizerReactionEnabled = value; sync(); }
    /**
     * The recoil range is kept in CannonRecoilSettings and shared with reading the tag.
     */
    public void setCannonRecoilMagnitude(double value) { cannonRecoilMagnitude = CannonRecoilSettings.clamp(value); sync(); }
    public void setMobileShotCompensationEnabled(boolean value) { mobileShotCompensationEnabled = value; sync(); }
    public void setHeadAimEnabled(boolean value) { headAimEnabled = value; sync(); }
    public void setRemoteHeadAimEnabled(boolean value) { remoteHeadAimEnabled = value; sync(); }
    public void setVirtualScopeEnabled(boolean value) { virtualScopeEnabled = value; sync(); }
    public void setRadarRange(double value) { radarRange = Mth.clamp(finiteOr(value, radarRange), 200.0, 20_000.0); sync(); }
    public void setRadarDepression(double value) { radarDepression = Mth.clamp(finiteOr(value, radarDepression), 0.0, 90.0); sync(); }
    public void setRadarElevation(double value) { radarElevation = Mth.clamp(finiteOr(value, radarElevation), 0.0, 90.0); sync(); }
    public void setAaProximityFuseRange(double value) { aaProximityFuseRange = Mth.clamp(finiteOr(value, aaProximityFuseRange), 0.0, 10.0); sync(); }
    public void setRadarHudScale(double value) { radarHudScale = Mth.clamp(finiteOr(value, radarHudScale), 40.0, 150.0); sync(); }
    public void setRadarHudX(double value) { radarHudX = Mth.clamp(finiteOr(value, radarHudX), 0.0, 100.0); sync(); }
    public void setRadarHudY(double value) { radarHudY = Mth.clamp(finiteOr(value, radarHudY), 0.0, 100.0); sync(); }
    /**
     * A null argument is ignored, yet the cached sector is still cleared, so
     * getAircraftRadarSector rebuilds it from the current angles.
     */
    public void setAircraftRadarPresets(AircraftRadarPresets value) { if (value != null) aircraftRadarPresets = value; aircraftRadarSector = null; sync(); }
    public void setAircraftRadarSettingsAngles(AircraftRadarAngles value) { if (value != null) aircraftRadarAngles = value.clamped(); aircraftRadarSector = null; sync(); }
    /**
     * A null argument is ignored; no sector reset is needed for capture angles.
     */
    public void setAircraftRadarCaptureAngles(AircraftRadarCaptureAngles value) { if (value != null) aircraftRadarCaptureAngles = value; sync(); }
    public void setAircraftProximityFuseRange(double value) { aircraftProximityFuseRange = Mth.clamp(finiteOr(value, aircraftProximityFuseRange), 0.0, 10.0); sync(); }
    public void setAircraftFuseSafetySeconds(double value) { aircraftFuseSafetySeconds = Mth.clamp(finiteOr(value, aircraftFuseSafetySeconds), 0.0, 10.0); sync(); }
    public void setAircraftRadarMinimumTargetSpeed(double value) { aircraftRadarMinimumTargetSpeed = Mth.clamp(finiteOr(value, aircraftRadarMinimumTargetSpeed), 0.0, 2_000.0); sync(); }
    public void setAircraftRadarHudScale(double value) { aircraftRadarHudScale = Mth.clamp(finiteOr(value, aircraftRadarHudScale), 40.0, 180.0); sync(); }
    public void setAircraftRadarHudX(double value) { aircraftRadarHudX = Mth.clamp(finiteOr(value, aircraftRadarHudX), 0.0, 100.0); sync(); }
    public void setAircraftRadarHudY(double value) { aircraftRadarHudY = Mth.clamp(finiteOr(value, aircraftRadarHudY), 0.0, 100.0); sync(); }
    public void setRwrRange(double value) { rwrRange = Mth.clamp(finiteOr(value, rwrRange), 200.0, 100_000.0); sync(); }
    public void setRwrScale(double value) { rwrScale = Mth.clamp(finiteOr(value, rwrScale), 40.0, 180.0); sync(); }
    public void setAircraftRocketSalvoMode(boolean value) { aircraftRocketSalvoMode = value; sync(); }

    /** Pod-controlled cannon limits, each 0..90 degrees. */
    public void setPodCannonLimits(double depression, double elevation) {
        podCannonDepression = Mth.clamp(finiteOr(depression, podCannonDepression), 0.0, 90.0);
        podCannonElevation = Mth.clamp(finiteOr(elevation, podCannonElevation), 0.0, 90.0);
        sync();
    }

    // ---------------------------------------------------------------- input mappings

    /** The frequency item's name for slot first or second of action, or "-" when unset. */
    public Component getFrequencyName(int action, boolean first) {
        // Actions outside 0..ACTION_COUNT - 1 count as unset.
        ItemStack stack = action >= 0 && action < ACTION_COUNT ? receivers[action].getFrequency(first) : ItemStack.EMPTY;
        return stack.isEmpty() ? Component.literal("-") : stack.getHoverName().copy();
    }

    /** Puts the held item into the first frequency slot of the next action in turn; returns that action. */
    public int assignNextFrequency(ItemStack stack) {
        // Cycles through ASSIGNABLE_FREQUENCIES: calls 1 to 14 fill actions 0, 1, 2, 3, 5, 6 and
        // so on up to 15, and call 15 starts again at action 0. The cursor advances even when
        // setFrequency then refuses a null stack.
        int action = ASSIGNABLE_FREQUENCIES[Math.floorMod(nextFrequency, ASSIGNABLE_FREQUENCIES.length)];
        nextFrequency = (nextFrequency + 1) % ASSIGNABLE_FREQUENCIES.length;
        setFrequency(action, true, stack);
        return action;
    }

    public void setFrequency(int action, boolean first, ItemStack stack) {
        if (action < 0 || action >= ACTION_COUNT || stack == null) return;
        WirelessPulseReceiver receiver = receivers[action];
        // The network key changes with the frequency, so the receiver leaves under the old key.
        boolean linked = receiversLinked && level != null && !level.isClientSide;
        if (linked) Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(level, receiver);
        receiver.setFrequency(first, stack);
        // The receiver rejoins only while it still has a frequency, so clearing it leaves it off
        // the network.
        if (linked && receiver.hasConfiguredFrequency()) Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, receiver);
        sync();
    }

    /** The 46 remote key mappings of a terminal type; "" marks an unmapped action. */
    public List<String> getRemoteKeys(RemoteControllerCompat.Type type) {
        // List.of copies the array, so later edits do not show in the returned list. The array
        // never holds null, which List.of would reject.
        return List.of(remoteKeys.get(type));
    }

    /** Maps action to key for the terminal type. An empty key clears it; a malformed key is refused. */
    public boolean setRemoteKey(RemoteControllerCompat.Type type, int action, String key) {
        if (type == null || action < 0 || action >= ACTION_COUNT || key == null || !acceptsKey(type, key)) return false;
        remoteKeys.get(type)[action] = key;
        sync();
        return true;
    }

    private static boolean acceptsKey(RemoteControllerCompat.Type type, String key) {
        // Wireless keys are input chords; the other remotes send the Drive-By-Wire signal names.
        return key.isEmpty() || DriveByWireCompat.accepts(type, key);
    }

    public boolean setAircraftRadarKey(AircraftRadarControlPayload.Action action, String key) {
        // An action with no binding tag cannot be saved, so it is refused.
        if (action == null || action.bindingTag() == null || key == null || !AircraftRadarKeys.accepts(key)) return false;
        aircraftRadarKeys = aircraftRadarKeys.with(action, key);
        sync();
        return true;
    }

    /** Input state shown on the controller screen: frequencies, every key mapping and the bound terminal types. */
    public CompoundTag inputUiState() {
        CompoundTag tag = new CompoundTag();
        // With no level there are no registries to save the frequencies with, so the tag stays
        // empty.
        if (level == null) return tag;
        writeInputs(tag, level.registryAccess());
        // The screen offers key buttons only for the terminal types the server accepts keys for.
        for (RemoteControllerCompat.Type type : RemoteControllerCompat.Type.values())
            tag.putBoolean(type.name() + "Available", RemoteTerminalDetector.hasTerminal(this, level, type));
        // The weapon selection pages list the weapons that the bound launchers, stations, racks and pods fire.
        List<Integer> ground = new ArrayList<>(), aircraft = new ArrayList<>();
        // Anti-tank is offered when a missile launcher is bound or a bound station carries a heavy
        // cannon.
        if (!missileLaunchers.isEmpty() || remoteWeaponStations.stream()
                .anyMatch(station -> MianbaoRemoteWeaponStationCompat.isHeavyCannonStation(level, station.pos())))
            ground.add(FireControlWeaponInputs.action(FireControlWeaponInputs.GroundWeapon.ANTI_TANK));
        // One entry per AA launcher, so two launchers carrying the same round add the same action
        // twice.
        for (BindingRef launcher : aaLaunchers) ground.add(FireControlWeaponInputs.action(MianbaoAirDefenseCompat.hasOrdinaryRound(level, launcher)
                ? FireControlWeaponInputs.GroundWeapon.AIR_DEFENSE : FireControlWeaponInputs.GroundWeapon.HIGH_SPEED_AIR_DEFENSE));
        // Each rack adds every weapon type it holds, in the order MianbaoAircraftRackCompat
        // reports them.
        for (BindingRef rack : aircraftRacks)
            MianbaoAircraftRackCompat.weaponsAt(level, rack).forEach(type -> aircraft.add(FireControlWeaponInputs.action(type)));
        // The rocket pod is offered while a rocket pod slot is bound, whatever its ammunition.
        if (!getAircraftRocketPods().isEmpty()) aircraft.add(FireControlWeaponInputs.action(MianbaoAircraftCompat.WeaponType.ROCKET_POD));
        tag.putIntArray("GroundWeaponActions", ground);
        tag.putIntArray("AircraftWeaponActions", aircraft);
        return tag;
    }

    private void linkReceivers(long now) {
        // On the first tick after load or reset every receiver with a frequency is added; after
        // that their network entries are refreshed every 10 ticks.
        if (!receiversLinked) {
            for (WirelessPulseReceiver receiver : receivers) {
                if (receiver.hasConfiguredFrequency()) Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, receiver);
            }
            receiversLinked = true;
        } else if (now % 10L == 0L) {
            for (WirelessPulseReceiver receiver : receivers) {
                if (receiver.hasConfiguredFrequency()) Create.REDSTONE_LINK_NETWORK_HANDLER.updateNetworkOf(level, receiver);
            }
        }
    }

    private void unlinkReceivers() {
        if (receiversLinked && level != null && !level.isClientSide) {
            for (WirelessPulseReceiver receiver : receivers) {
                if (receiver.hasConfiguredFrequency()) Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(level, receiver);
            }
        }
        // Set false even on a client or with no level, so the next server tick adds the receivers
        // again.
        receiversLinked = false;
    }

    /**
     * Reads the redstone-link frequencies and every bound terminal's mapped keys. A rising edge
     * runs the action once; hold actions follow the held state. A held wireless chord keeps its
     * keys from their single-key bindings.
     */
    private void pollInputs(long now) {
        // Held state starts from the redstone-link receivers and is then OR-ed with each bound
        // terminal's mapped keys.
        boolean[] held = new boolean[ACTION_COUNT];
        for (int action = 0; action < ACTION_COUNT; action++) held[action] = receivers[action].isPowered();
        BitSet presses = new BitSet();
        for (RemoteControllerCompat.Type type : RemoteControllerCompat.Type.values()) {
            // A terminal type counts only if its hub slot is bound and a terminal of that type is
            // detected.
            BindingRef hub = getBinding(RemoteTerminalDetector.slotFor(type));
            if (hub == null || !RemoteTerminalDetector.hasTerminal(this, level, type)) continue;
            Map<String, Integer> signals = FireControlInputRouter.signals(level, hub.pos(), type);
            String[] keys = remoteKeys.get(type);
            boolean wireless = type == RemoteControllerCompat.Type.WIRELESS;
            if (wireless) {
                Set<String> inputs = new HashSet<>();
                // A channel is active when its signal is above 0.
                signals.forEach((channel, signal) -> { if (signal > 0) inputs.add(channel); });
                ControllerChords.queueBindingPresses(keys, wirelessInputs, inputs, wirelessChordKeys, presses);
                // Kept for the next poll, which compares against it to find newly pressed chords.
                wirelessInputs = inputs;
            }
            for (int action = 0; action < ACTION_COUNT; action++) {
                // A mapped key counts as held when its signal is above 0. Wireless keys that are
                // part of a chord are skipped.
                if (!keys[action].isEmpty() && !(wireless && wirelessChordKeys.contains(keys[action]))
                        && ControllerInput.signal(signals, keys[action]) > 0) held[action] = true;
            }
        }
        for (int action = 0; action < ACTION_COUNT; action++) {
            // An action fires on a link pulse, a queued chord press, or a rising edge of the held
            // state, that is held now but not on the last poll. Holding a key for ten ticks fires
            // it once, on the first tick.
            boolean pressed = pulsedActions[action] || presses.get(action) || held[action] && !heldActions[action];
            // Pulses are consumed on every poll whether or not they fired.
            pulsedActions[action] = false;
            heldActions[action] = held[action];
            if (pressed) onActionPressed(action);
        }
        List<ServerPlayer> operators = operators();
        // Free look and weapon view follow the held keys directly. Every operator gets a view
        // here, even one who never pressed anything.
        for (ServerPlayer operator : operators) {
            ViewState view = views.computeIfAbsent(operator.getUUID(), id -> new ViewState());
            view.freeLook = held[ACTION_FREE_LOOK];
            view.weaponView = held[ACTION_WEAPON_VIEW];
        }
    }

    // ---------------------------------------------------------------- operators and views

    /** Players operating this controller: those in its seat and those controlling it remotely. */
    private List<ServerPlayer> operators() {
        List<ServerPlayer> result = new ArrayList<>();
        // On a client, or without a server, the list is empty.
        if (level == null || level.isClientSide || level.getServer() == null) return result;
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            // Seated players come first, in server player-list order; remote operators follow
            // unless already listed.
            if (player.level().dimension().equals(level.dimension()) && isSeat(player.getVehicle())) result.add(player);
        }
        for (ServerPlayer player : RemoteControlTracker.findActivePlayers(this)) {
            if (!result.contains(player)) result.add(player);
        }
        return result;
    }

    private boolean isOperator(ServerPlayer player) {
        return isSeat(player.getVehicle()) || RemoteControlTracker.findInputController(player) == this;
    }

    /** Whether vehicle is the seat entity standing on this controller's bound seat. */
    public boolean isSeat(@Nullable Entity vehicle) {
        BindingRef seat = bindings.get(BindingSlot.SEAT);
        // False without a bound seat, a vehicle or a level.
        return vehicle != null && seat != null && level != null && seat.matchesEntityPosition(level, vehicle);
    }

    public boolean isSeatedMissileOperator(ServerPlayer player) {
        return player != null && player.isAlive() && !player.isSpectator() && isSeat(player.getVehicle());
    }

    private ViewState view(ServerPlayer player) {
        return views.computeIfAbsent(player.getUUID(), id -> new ViewState());
    }

    /** The scope needs a scope reference and an operating player. */
    public boolean canUseScope(ServerPlayer player) {
        return player != null && !getScopeReferenceBindings().isEmpty() && isOperator(player);
    }

    public boolean isScopeEnabled(ServerPlayer player) {
        ViewState view = player == null ? null : views.get(player.getUUID());
        // A scope flag set earlier is ignored once the player can no longer use the scope.
        return view != null && view.scope && canUseScope(player);
    }

    public void closeScope(ServerPlayer player) {
        ViewState view = player == null ? null : views.get(player.getUUID());
        if (view != null) {
            view.scope = false;
            // Closing the scope also turns thermal off.
            view.thermal = false;
        }
    }

    public boolean isPodViewEnabled(ServerPlayer player) {
        ViewState view = player == null ? null : views.get(player.getUUID());
        // False once the pod is unbound, even while the flag is still set.
        return view != null && view.podView && bindings.get(BindingSlot.POD) != null;
    }

    public void closePodView(ServerPlayer player) {
        ViewState view = player == null ? null : views.get(player.getUUID());
        if (view != null) view.podView = false;
    }

    /** Thermal imaging works through the scope or the pod camera. */
    public boolean isThermalEnabled(ServerPlayer player) {
        ViewState view = player == null ? null : views.get(player.getUUID());
        // Needs the thermal flag plus an open scope or an open pod view.
        return view != null && view.thermal && (isScopeEnabled(player) || isPodViewEnabled(player));
    }

    public boolean isFreeLookHeld(ServerPlayer player) {
        ViewState view = player == null ? null : views.get(player.getUUID());
        return view != null && view.freeLook;
    }

    /** Drops every view this player had open on this controller. */
    public void releaseViews(ServerPlayer player) {
        // Removing the entry drops every toggle at once; the next input creates a fresh view.
        if (player != null) views.remove(player.getUUID());
    }

    /** The seated or remote operator holding the weapon view key, if any. */
    @Nullable
    public ServerPlayer getWeaponViewOperator() {
        for (ServerPlayer player : operators()) {
            ViewState view = views.get(player.getUUID());
            // The first operator in operators() order whose weapon view key is held.
            if (view != null && view.weaponView) return player;
        }
        return null;
    }

    /** The operator whose sight steers sight-based actions: a seated one first. */
    @Nullable
    private ServerPlayer primaryOperator() {
        List<ServerPlayer> operators = operators();
        // Falls back to the first remote operator when nobody sits in the seat, and null with no
        // operator.
        return operators.stream().filter(player -> isSeat(player.getVehicle())).findFirst()
                .orElse(operators.isEmpty() ? null : operators.getFirst());
    }

    // ---------------------------------------------------------------- actions

    private void onActionPressed(int action) {
        // Weapon-selection actions are checked first and return early, so they never reach the
        // switch.
        FireControlWeaponInputs.GroundWeapon ground = FireControlWeaponInputs.groundWeapon(action);
        if (ground != null) {
            selectGroundWeapon(ground);
            return;
        }
        MianbaoAircraftCompat.WeaponType aircraft = FireControlWeaponInputs.aircraftWeapon(action);
        if (aircraft != null) {
            selectAircraftWeapon(aircraft);
            return;
        }
        ServerPlayer operator = primaryOperator();
        switch (action) {
            // The scope toggles for each operator who can use it. Thermal, in the next case,
            // toggles for every operator.
            case ACTION_SCOPE -> operators().forEach(player -> {
                if (canUseScope(player)) view(player).scope = !view(player).scope;
            });
            case ACTION_THERMAL -> operators().forEach(player -> view(player).thermal = !view(player).thermal);
            case ACTION_OPTICAL_LOCK -> toggleOpticalLock();
            case ACTION_GROUND_FIRE -> fireGroundWeapon();
            case ACTION_RADAR_LOCK -> {
                if (operator != null) toggleRadarLock(operator, null);
            }
            case ACTION_AIRCRAFT_FIRE -> fireAircraftWeapon();
            case ACTION_AIRCRAFT_WEAPON_CYCLE -> cycleAircraftWeapon(1);
            case ACTION_AIRCRAFT_WEAPON_CYCLE_UP -> cycleAircraftWeapon(-1);
            case ACTION_AIRCRAFT_TARGET_CYCLE -> {
                // In TRACK mode, cycling the target also requests a lock on the new one.
                aircraftSelectedTargetId = RadarTargetCycle.next(radarContacts, aircraftSelectedTargetId);
                if (aircraftRadarMode == AircraftRadarMode.TRACK) requestedRadarLock = aircraftSelectedTargetId;
            }
            case ACTION_GROUND_TARGET_CYCLE -> {
                // Ground cycling sets the lock id at once as well as requesting it.
                UUID next = RadarTargetCycle.next(radarContacts, radarLockedSubLevelId);
                requestedRadarLock = next;
                radarLockedSubLevelId = next;
            }
            case ACTION_POD_VIEW -> {
                // Pod view toggles only while a pod is bound.
                if (bindings.get(BindingSlot.POD) != null) {
                    operators().forEach(player -> view(player).podView = !view(player).podView);
                }
            }
            case ACTION_AIR_TO_GROUND_LOCK -> {
                // With an anti-radiation weapon selected and loaded, the same key searches for
                // emitters; otherwise it toggles the air-to-ground lock.
                if (isAntiRadiationWeaponSelected()) AntiRadiationTargeting.toggle(this, operator);
                else toggleAirToGroundLock();
            }
            case ACTION_COUNTERMEASURE -> fireCountermeasures();
            case ACTION_TELEVISION_GUIDANCE -> {
                // Television guidance and laser ranging use the primary operator, so with no
                // operator they do nothing.
                if (operator != null) MianbaoOpticalMissileHandler.toggleView(operator, this);
            }
            case ACTION_LASER_RANGE -> {
                if (operator != null) requestLaserRange(operator, null);
            }
            default -> {
            }
        }
    }

    private void selectGroundWeapon(FireControlWeaponInputs.GroundWeapon weapon) {
        // Picking the current weapon again does nothing. A change stops automatic fire on every
        // mount and is saved.
        if (selectedGroundWeapon == weapon) return;
        selectedGroundWeapon = weapon;
        cannonMounts.forEach(mount -> CannonMountCompat.setAutomaticFire(level, mount, false));
        sync();
    }

    private void selectAircraftWeapon(MianbaoAircraftCompat.WeaponType weapon) {
        if (selectedAircraftWeapon == weapon) return;
        selectedAircraftWeapon = weapon;
        // A new selection starts a new infrared epoch, so seeker frames of the old one are refused.
        infraredSelectionEpoch++;
        // A running air-to-ground search and the anti-radiation state are dropped; an existing
        // air-to-ground lock stays.
        airToGroundSearching = false;
        AntiRadiationTargeting.clear(this);
        sync();
    }

    /** Steps through the aircraft weapons that have ammunition, wrapping around. */
    private void cycleAircraftWeapon(int step) {
        // Walks the enum from the current weapon in steps of step, in either direction. With five
        // constants, index 4 and step 1 it tries 0, 1, 2, 3 and finally 4 itself. Nothing changes
        // when no type has ammunition.
        MianbaoAircraftCompat.WeaponType[] types = MianbaoAircraftCompat.WeaponType.values();
        int start = selectedAircraftWeapon.ordinal();
        for (int i = 1; i <= types.length; i++) {
            MianbaoAircraftCompat.WeaponType candidate = types[Math.floorMod(start + i * step, types.length)];
            if (getAircraftAmmoCount(candidate) > 0) {
                selectAircraftWeapon(candidate);
                return;
            }
        }
    }

    public FireControlWeaponInputs.GroundWeapon getSelectedGroundWeapon() { return selectedGroundWeapon; }
    public MianbaoAircraftCompat.WeaponType getSelectedAircraftWeapon() { return selectedAircraftWeapon; }
    public int getInfraredSelectionEpoch() { return infraredSelectionEpoch; }

    public boolean hasAircraftEquipment() {
        return !aircraftRacks.isEmpty() || bindings.get(BindingSlot.AIRCRAFT_ROCKET_POD) != null || !cannonTurretPods.isEmpty()
                || !countermeasureLaunchers.isEmpty() || bindings.get(BindingSlot.AIRCRAFT_RADAR) != null;
    }

    /**
     * Rocket pods are counted from the rocket pod slot; every other type is summed over all
     * aircraft racks.
     */
    public int getAircraftAmmoCount(MianbaoAircraftCompat.WeaponType type) {
        if (level == null || type == null) return 0;
        int total = 0;
        if (type == MianbaoAircraftCompat.WeaponType.ROCKET_POD) {
            for (BindingRef pod : getAircraftRocketPods()) total += MianbaoRocketPodCompat.ammoCount(level, pod);
            return total;
        }
        for (BindingRef rack : aircraftRacks) total += MianbaoAircraftRackCompat.ammoCount(level, rack, type);
        return total;
    }

    /** Whether the selected aircraft weapon of this type has what its guidance needs. */
    public boolean isAircraftWeaponGuidanceReady(MianbaoAircraftCompat.WeaponType type) {
        if (type == null || level == null) return false;
        // The checks run in this order, so a type that passes more than one test is judged by the
        // first. A type matching none needs no target.
        if (MianbaoAircraftCompat.isInfrared(type)) return InfraredTargeting.target(this) != null;
        if (MianbaoAircraftCompat.isRadarGuided(type)) return getAircraftGuidanceTargetId() != null;
        if (MianbaoAircraftCompat.isAirToGround(type)) return airToGroundTarget != null;
        if (MianbaoAircraftCompat.isAntiRadiation(type)) return AntiRadiationTargeting.target(this) != null;
        if (MianbaoAircraftCompat.isLaserGuided(type)) return getPodGuidanceTarget() != null;
        return true;
    }

    public boolean isInfraredWeaponArmed() {
        // Armed means an infrared weapon is selected and some rack still holds it.
        return MianbaoAircraftCompat.isInfrared(selectedAircraftWeapon) && getAircraftAmmoCount(selectedAircraftWeapon) > 0;
    }

    public boolean isAntiRadiationWeaponSelected() {
        return MianbaoAircraftCompat.isAntiRadiation(selectedAircraftWeapon)
                && getAircraftAmmoCount(selectedAircraftWeapon) > 0;
    }

    /** Drops the infrared track once a missile has taken it, so the next shot needs a new lock. */
    public void resetInfraredLockAfterLaunch() {
        // Bumping the epoch after the clear means the next infrared lock starts a new selection.
        InfraredTargeting.clear(this);
        infraredSelectionEpoch++;
    }

    /** Anti-tank missiles ride the measured aim beam. */
    public boolean isMianbaoMissileGuidanceReady() {
        // Ready only with anti-tank selected and a measured aim direction.
        return selectedGroundWeapon == FireControlWeaponInputs.GroundWeapon.ANTI_TANK && getMeasuredAimDirection() != null;
    }

    /** Ordinary air-defense rounds ride the measured aim beam too. */
    public boolean isOrdinaryAaGuidanceReady() {
        return selectedGroundWeapon.acceptsAaRound(true) && getMeasuredAimDirection() != null;
    }

    private void fireGroundWeapon() {
        if (level == null) return;
        // At most one round per press: the first launcher or station that fires ends the method.
        switch (selectedGroundWeapon) {
            case ANTI_TANK -> {
                for (BindingRef launcher : missileLaunchers) {
                    // Empty launchers are skipped, and a launch that reports false moves on to the
                    // next launcher.
                    if (MianbaoMissileCompat.getAmmoCount(level, launcher) <= 0) continue;
                    if (AirborneWeaponViewHandler.launch(this, () -> MianbaoMissileCompat.fireOne(level, launcher))) return;
                }
                for (BindingRef station : remoteWeaponStations) {
                    // Stations are tried only after no missile launcher fired.
                    if (!MianbaoRemoteWeaponStationCompat.isAntiTankMissileLoaded(level, station)) continue;
                    Entity missile = MianbaoRemoteWeaponStationCompat.fireAntiTankMissile(level, station);
                    if (missile != null) {
                        // The station's missile is handed to this controller's beam guidance.
                        MianbaoMissileGuidanceHandler.adopt(missile, this);
                        return;
                    }
                }
            }
            case AIR_DEFENSE, HIGH_SPEED_AIR_DEFENSE -> {
                // acceptsAaRound(true) says whether the selection takes ordinary rounds; each
                // launcher must carry the matching kind.
                boolean ordinary = selectedGroundWeapon.acceptsAaRound(true);
                for (BindingRef launcher : aaLaunchers) {
                    // Ordinary rounds ride the aim beam; the other launchers need a radar lock.
                    if (MianbaoAirDefenseCompat.hasOrdinaryRound(level, launcher) != ordinary) continue;
                    if (!ordinary && getRadarContact(radarLockedSubLevelId) == null) continue;
                    if (AirborneWeaponViewHandler.launch(this, () -> MianbaoAirDefenseCompat.fireOne(level, launcher, this))) return;
                }
            }
        }
    }

    private void fireAircraftWeapon() {
        if (level == null) return;
        MianbaoAircraftCompat.WeaponType type = selectedAircraftWeapon;
        // Rocket pods bypass the guidance check and the rack loop.
        if (type == MianbaoAircraftCompat.WeaponType.ROCKET_POD) {
            fireRocketPods();
            return;
        }
        // Guided types need a target first. Without one nothing fires and the rack cursor stays
        // where it is.
        if (!isAircraftWeaponGuidanceReady(type)) return;
        for (int i = 0; i < aircraftRacks.size(); i++) {
            // Starts at nextRack and wraps: with 3 racks and nextRack 2 it tries racks 2, 0 and 1.
            BindingRef rack = aircraftRacks.get(Math.floorMod(nextRack + i, aircraftRacks.size()));
            if (MianbaoAircraftRackCompat.ammoCount(level, rack, type) <= 0) continue;
            // Wrapped in a supplier so the launch can run now or be handed to the folding magazine
            // doors to run later.
            Supplier<Boolean> fire = () -> AirborneWeaponViewHandler.launch(this, () -> MianbaoAircraftRackCompat.fireOne(this, rack, type));
            // A rack bound to folding magazine doors fires once the doors are open.
            if (level instanceof ServerLevel server && FoldingMagazineLaunches.defer(server, rack, fire::get, () -> {}) || fire.get()) {
                // Reached whether the launch was deferred to the doors or fired now, and the
                // cursor moves past this rack. With 3 racks, firing rack 2 sets nextRack to 0.
                nextRack = Math.floorMod(nextRack + i + 1, aircraftRacks.size());
                return;
            }
        }
    }

    /** One rocket, or in salvo mode every rocket left in the pod. */
    private void fireRocketPods() {
        BindingRef pod = bindings.get(BindingSlot.AIRCRAFT_ROCKET_POD);
        if (pod == null || MianbaoRocketPodCompat.ammoCount(level, pod) <= 0) return;
        // The first rocket always fires; the loop below fires the rest only in salvo mode.
        if (!MianbaoRocketPodCompat.fireOne(level, pod) || !aircraftRocketSalvoMode) return;
        // The salvo plays the native launch sound once, for the first rocket.
        try (MianbaoRocketPodSoundGuard.Scope ignored = MianbaoRocketPodSoundGuard.suppressNativeLaunchSounds()) {
            // The remaining count is read once, so the loop fires at most that many rockets and
            // stops at the first failure.
            for (int remaining = MianbaoRocketPodCompat.ammoCount(level, pod); remaining > 0; remaining--) {
                if (!MianbaoRocketPodCompat.fireOne(level, pod)) break;
            }
        }
    }

    private void fireCountermeasures() {
        if (level == null || countermeasureLaunchers.isEmpty()) return;
        // Same round-robin as the racks, so repeated presses rotate through the launchers.
        for (int i = 0; i < countermeasureLaunchers.size(); i++) {
            BindingRef launcher = countermeasureLaunchers.get(
                    Math.floorMod(nextCountermeasure + i, countermeasureLaunchers.size()));
            if (MianbaoCountermeasureCompat.canFire(level, launcher)
                    && MianbaoCountermeasureCompat.fireOne(level, launcher) != null) {
                // The cursor moves past the launcher that fired.
                nextCountermeasure = Math.floorMod(nextCountermeasure + i + 1, countermeasureLaunchers.size());
                return;
            }
        }
    }

    /** The next aircraft rack holding the selected bomb, in firing order. */
    @Nullable
    public BindingRef getNextAircraftBombRack() {
        // Same round-robin start as fireAircraftWeapon, so this is the rack the next bomb press
        // would release from.
        if (level == null || !MianbaoBombCompat.isBomb(selectedAircraftWeapon) || aircraftRacks.isEmpty()) return null;
        for (int i = 0; i < aircraftRacks.size(); i++) {
            BindingRef rack = aircraftRacks.get(Math.floorMod(nextRack + i, aircraftRacks.size()));
            if (MianbaoAircraftRackCompat.ammoCount(level, rack, selectedAircraftWeapon) > 0) return rack;
        }
        return null;
    }

    /** The first aircraft rack loaded with an anti-radiation missile; its seeker frames the search. */
    @Nullable
    public BindingRef getAntiRadiationSearchRack() {
        if (level == null) return null;
        // The first rack in list order; the round-robin cursor is not used here.
        for (BindingRef rack : aircraftRacks) {
            if (MianbaoAircraftRackCompat.ammoCount(level, rack, MianbaoAircraftCompat.WeaponType.ANTI_RADIATION) > 0) return rack;
        }
        return null;
    }

    public BombSightPayload getBombSightPayload() {
        // The own structure is passed along, presumably so the sight can leave its own bodies out.
        return BombSightPayload.from(this, getOwnControlledSubLevelIds());
    }

    /** Applies the held fire keys to the weapons that fire while held. */
    private void driveDirectWeapons() {
        // Reads the held state that this tick's pollInputs left.
        boolean machineGun = heldActions[ACTION_MACHINE_GUN];
        // A station taken over from its own control seat is aimed and fired by that seat.
        for (BindingRef station : remoteWeaponStations) {
            if (!MianbaoRemoteWeaponStationControlHandler.isDirectlyControlled(level, station))
                MianbaoRemoteWeaponStationCompat.tickFireControl(level, station, machineGun);
        }
        if (machineGun) {
            // Cannon turret pods fire only while the machine gun key is held.
            for (BindingRef pod : cannonTurretPods) MianbaoCannonTurretPodCompat.tickPoweredFire(level, pod);
        }
        // Turret cannons fire while the ground fire key is held with no missile weapon selected,
        // or while the machine gun key is held.
        boolean cannonFire = heldActions[ACTION_GROUND_FIRE] && missileLaunchers.isEmpty() && aaLaunchers.isEmpty()
                || machineGun;
        // Every mount gets an explicit on or off each tick, so releasing the key stops fire on the
        // next tick.
        for (BindingRef mount : cannonMounts) {
            boolean podControlled = podControlledMounts.contains(mount);
            // A pod-controlled mount also needs a bound pod and at least one pod-controlled mount.
            boolean fire = podControlled ? cannonFire && isPodControlledCannonActive() : cannonFire;
            CannonMountCompat.setAutomaticFire(level, mount, fire);
            // Guns mounted on a bound cannon leave their own trigger to the controller.
            if (CannonMountCompat.getMountedCannonEntity(level, mount) instanceof PitchOrientedContraptionEntity cannon) {
                // The mounted machine gun follows the same fire decision as its cannon.
                MountedHeavyMachineGunCompat.tickFireControl(cannon, fire);
            }
        }
    }

    // ---------------------------------------------------------------- aim input

    /** Head-aim ray of the operator, with the hit point and, for a hit on a body, its local anchor. */
    public void setDesiredAimRay(Vec3 origin, Vec3 direction, Vec3 target, boolean hit, @Nullable UUID hitSubLevelId,
                                 Vec3 hitSubLevelLocal, double halfTanX, double halfTanY,
                                 @Nullable Vec3 lockReference) {
        // A near-zero direction is ignored and the previous aim stays.
        if (level == null || direction.lengthSqr() < 1.0e-8) return;
        desiredOrigin = origin;
        desiredDirection = direction.normalize();
        desiredTarget = target;
        desiredHit = hit;
        desiredHitSubLevel = hitSubLevelId;
        desiredHitLocal = hitSubLevelLocal == null ? Vec3.ZERO : hitSubLevelLocal;
        // Stamps the tick; the aim stays fresh for AIM_INPUT_TIMEOUT ticks after it.
        lastAimInput = level.getGameTime();
        // Head aim ends free look at once.
        lastFreeLookInput = Long.MIN_VALUE;
    }

    public void setMovingAimRay(@Nullable MovingAimRay ray) {
        // Null clears it, and aimTarget then uses the plain hit point.
        movingAimRay = ray;
    }

    /** While free look is held the turret keeps its aim; only the view direction is recorded. */
    public void setDesiredFreeLookDirection(Vec3 origin, Vec3 direction, double halfTanX, double halfTanY) {
        if (level == null || direction.lengthSqr() < 1.0e-8) return;
        // Only the tick is kept. driveTurret holds the turret's last direction while it is recent.
        lastFreeLookInput = level.getGameTime();
    }

    /** Pod view aim: the pod camera turns toward target, which also becomes the laser spot. */
    public void setDesiredPodWorldTarget(Vec3 target, double halfTanX, double halfTanY) {
        if (level == null) return;
        Vec3 camera = getPodCameraPosition();
        // A target within 0.001 block of the camera gives no direction and is ignored.
        if (camera == null || target.distanceToSqr(camera) < 1.0e-6) return;
        podTarget = target;
        podDesiredDirection = target.subtract(camera).normalize();
        lastPodInput = level.getGameTime();
    }

    private boolean aimFresh(long now) {
        // Fresh for 11 ticks: input at tick 100 counts through tick 110. A clock earlier than the
        // stamp counts as stale.
        return lastAimInput != Long.MIN_VALUE && now >= lastAimInput && now - lastAimInput <= AIM_INPUT_TIMEOUT;
    }

    /** The world point the turret should hit: optical lock, then a fresh head-aim hit, then the held point. */
    @Nullable
    private Vec3 aimTarget(long now) {
        // An optical lock overrides any head aim.
        if (opticalLockTarget != null) return opticalLockTarget;
        if (aimFresh(now) && headAimEnabled) {
            if (movingAimRay != null) {
                Vec3 moving = movingAimRay.currentTarget(level);
                if (moving != null) return moving;
            }
            // A fresh ray that hit nothing gives no target point, so the turret aims by direction
            // alone.
            return desiredHit ? desiredTarget : null;
        }
        // Stale input keeps the last point only while the stabilizer is on.
        return stabilizerEnabled ? heldAimTarget : null;
    }

    @Nullable
    private Vec3 aimDirection(long now) {
        // With a lock, the direction runs from the operator's ray origin to the lock point. A lock
        // sitting on that origin falls through to head aim.
        if (opticalLockTarget != null && desiredOrigin != null) {
            Vec3 toLock = opticalLockTarget.subtract(desiredOrigin);
            if (toLock.lengthSqr() > 1.0e-8) return toLock.normalize();
        }
        // Same freshness and head-aim rules as aimTarget, then the held direction.
        if (aimFresh(now) && headAimEnabled && desiredDirection != null) return desiredDirection;
        return stabilizerEnabled ? heldAimDirection : null;
    }

    // ---------------------------------------------------------------- turret

    /** One measured weapon ray: where it starts, where it points and the body it rides on. */
    private record Aim(Vec3 origin, Vec3 direction, @Nullable UUID bodyId, @Nullable BindingRef mount) {
    }

    private void driveTurret(long now) {
        // All bound bearings are maintained first on every tick, even when there is no aim to
        // command.
        yawBearings.forEach(ref -> maintainBearing(ref, true));
        pitchBearings.forEach(ref -> maintainBearing(ref, false));
        Vec3 direction = aimDirection(now);
        Vec3 target = aimTarget(now);
        // While free look is held the turret keeps the direction it had.
        boolean freeLook = lastFreeLookInput != Long.MIN_VALUE && now - lastFreeLookInput <= AIM_INPUT_TIMEOUT;
        // Free look replaces both direction and target with the held ones, but only once a
        // direction is held.
        if (freeLook && heldAimDirection != null) {
            direction = heldAimDirection;
            target = heldAimTarget;
        }
        // With no direction from any source nothing is commanded; the bearings keep the state
        // maintainBearing gave them.
        if (direction == null) return;
        // Whatever is commanded now becomes the held aim for later ticks.
        heldAimDirection = direction;
        heldAimTarget = target;
        // Fallback measurement for bearings whose own body carries no cannon.
        Aim primary = measuredAim();
        for (BindingRef yaw : yawBearings) {
            // Each bearing is measured by the cannon on the body it turns, so separate turrets
            // converge on their own. Without one it uses the primary aim, and with neither the
            // bearing is skipped.
            Aim measured = aimOnBody(yaw.physicalBearingChildId(level));
            if (measured == null) measured = primary;
            if (measured == null) continue;
            commandBearing(yaw, true, measured.direction(), requestedDirection(measured, target, direction));
        }
        for (BindingRef pitch : pitchBearings) {
            Aim measured = aimOnBody(pitch.physicalBearingChildId(level));
            if (measured == null) measured = primary;
            if (measured == null) continue;
            commandBearing(pitch, false, measured.direction(), requestedDirection(measured, target, direction));
        }
        // Remote weapon stations and cannon pods point themselves.
        Vec3 point = target != null ? target : desiredOrigin == null ? null : desiredOrigin.add(direction.scale(512.0));
        // Without a target, the point 512 blocks along the direction from the operator's ray
        // origin is used; with no origin either, stations and pods are not pointed.
        if (point != null) {
            for (BindingRef station : remoteWeaponStations) {
                if (!MianbaoRemoteWeaponStationControlHandler.isDirectlyControlled(level, station))
                    MianbaoRemoteWeaponStationCompat.pointMuzzleAt(level, station, point);
            }
            for (BindingRef pod : cannonTurretPods) MianbaoCannonTurretPodCompat.pointMuzzleAt(level, pod, point);
        }
    }

    /**
     * The direction the weapon must take: a ballistic launch direction for a cannon with a world
     * target, the straight line to the target otherwise, or the plain aim direction when the
     * target is too close to the muzzle.
     */
    private Vec3 requestedDirection(Aim measured, @Nullable Vec3 target, Vec3 direction) {
        // The near-target guard can reject the target as too close to the muzzle, and it is then
        // treated as absent.
        boolean worldTarget = target != null
                && !nearTargetGuard.update(measured.origin(), measured.origin().add(measured.direction()), target);
        // Only a cannon gets a ballistic solution; launchers, stations and the indicator aim
        // straight.
        if (worldTarget && measured.mount() != null) {
            CannonBallisticsCompat.ShotProfile profile = CannonBallisticsCompat.analyze(level, measured.mount());
            if (profile != null) {
                // Without mobile shot compensation, the carrier's velocity is set to zero before
                // solving.
                if (!mobileShotCompensationEnabled) profile = CannonBallisticsCompat.withCarrierVelocity(profile, Vec3.ZERO);
                Vec3 launch = CannonBallisticsCompat.solveLaunchDirection(profile, target);
                // A missing or near-zero solution falls through to the straight-line direction.
                if (launch != null && launch.lengthSqr() > 1.0e-8) return launch.normalize();
            }
        }
        Vec3 requested = TurretAimConvergence.requestedDirection(worldTarget, worldTarget ? target : Vec3.ZERO,
                measured.origin(), direction);
        // Guards against a zero result, for example a target sitting exactly at the muzzle.
        if (requested.lengthSqr() < 1.0e-8) requested = direction;
        // Without a world point, a cannon takes the elevation the laser rangefinder measured.
        return !worldTarget && measured.mount() != null && laserRange != null
                ? LaserRangeCompensation.raise(requested, laserRange.elevationRadians()) : requested;
    }

    /** Commands a yaw or pitch bearing from the measured toward the requested direction. */
    private void commandBearing(BindingRef ref, boolean azimuth, Vec3 measured, Vec3 requested) {
        // The settings come from the role the caller states, so pod bearings read YAW or PITCH
        // settings too.
        BearingSettings settings = getBearingSettings(azimuth ? BindingSlot.YAW : BindingSlot.PITCH, ref);
        CustomBearingEntity custom = ref.resolveCustomBearing(level);
        if (custom != null) {
            // A custom bearing gets the measured and requested directions with a sign of -1 when
            // reversed; its own fire control does the rest.
            custom.fireControl().aim(this, customSettings(azimuth, settings), measured, requested,
                    settings.reversed() ? -1.0 : 1.0, List.of(), null);
            return;
        }
        // A missing or unassembled swivel bearing is not commanded.
        if (!(ref.resolve(level) instanceof SwivelBearingBlockEntity bearing) || !bearing.isAssembled()) return;
        Vec3 effective = settings.reversed()
                ? ConnectedDisplayBlockEntity.reversedBearingRequest(bearing, measured, requested) : requested;
        // The stabilizer flag is passed on, so the bearing only holds against hull motion while it
        // is on.
        BearingStabilizer.commandFiniteAim(bearing, measured, effective, azimuth, settings.speed(),
                settings.depression(), settings.elevation(), settings.offset(), List.of(), null, stabilizerEnabled);
    }

    /** Keeps a bound bearing under stabilizer control with its settings and captures its neutral angle. */
    private void maintainBearing(@Nullable BindingRef ref, boolean azimuth) {
        // Server only. A null ref, as from an unbound pod slot, is ignored.
        if (level == null || level.isClientSide || ref == null) return;
        BearingSettings settings = getBearingSettings(azimuth ? BindingSlot.YAW : BindingSlot.PITCH, ref);
        CustomBearingEntity custom = ref.resolveCustomBearing(level);
        if (custom != null) {
            custom.fireControl().maintain(this, customSettings(azimuth, settings));
            // The neutral angle is captured once, on the first call where the bearing reports a
            // finite angle.
            if (!bearingNeutralAngles.containsKey(ref) && Double.isFinite(custom.fireControl().currentAngle())) {
                bearingNeutralAngles.put(ref, custom.fireControl().currentAngle());
                // setChanged without sync: the angle is saved but not sent to clients.
                setChanged();
            }
            return;
        }
        if (!(ref.resolve(level) instanceof SwivelBearingBlockEntity bearing) || !bearing.isAssembled()) return;
        // Chooses the stabilizer implementation from the reaction setting on every call, so a
        // settings change reaches bound bearings on the next tick.
        BearingStabilizer.setImplementation(bearing, stabilizerReactionEnabled);
        // Only yaw bearings get yaw limits.
        if (azimuth) BearingStabilizer.setYawLimits(bearing, settings.yawLimits());
        // The servo stays decoupled from the contraption; world stabilization follows the setting.
        BearingStabilizer.maintainBinding(bearing, azimuth, true, stabilizerEnabled, false,
                settings.speed(), settings.depression(), settings.elevation(), settings.offset());
        // Same one-time capture as for custom bearings, read from the physical joint.
        if (!bearingNeutralAngles.containsKey(ref)) {
            double angle = BearingStabilizer.capturePhysicalJointAngle(bearing);
            if (Double.isFinite(angle)) {
                bearingNeutralAngles.put(ref, angle);
                setChanged();
            }
        }
        // Head visibility is set on the plate's block entity when it supports it.
        BlockPos plate = bearing.getPlatePos();
        if (plate != null && bearing.getLevel().getBlockEntity(plate) instanceof BearingHeadVisibility visibility) {
            visibility.stabilizedTurret$setBearingHeadHidden(settings.headHidden());
        }
    }

    private CustomBearingFireControl.Settings customSettings(boolean azimuth, BearingSettings settings) {
        // Per-bearing speed, angles and limits combined with the controller-wide stabilizer flags.
        return new CustomBearingFireControl.Settings(azimuth, stabilizerEnabled, stabilizerReactionEnabled,
                settings.speed(), settings.depression(), settings.elevation(), settings.yawLimits());
    }

    /** The weapon on the given body: its cannon, else nothing. */
    @Nullable
    private Aim aimOnBody(@Nullable UUID body) {
        if (body == null || level == null) return null;
        for (BindingRef mount : cannonMounts) {
            // A mount matches when the body is either the mount's own body or the body of the
            // cannon it carries.
            if (!body.equals(mount.subLevelId()) && !body.equals(CannonMountCompat.getMountedCannonSubLevelId(level, mount))) continue;
            Aim aim = cannonAim(mount);
            if (aim != null) return aim;
        }
        return null;
    }

    @Nullable
    private Aim cannonAim(BindingRef mount) {
        // Both the barrel direction and the muzzle position are needed; an unassembled cannon or a
        // zero direction gives null.
        Vec3 direction = CannonMountCompat.getAssembledCannonDirection(level, mount);
        Vec3 muzzle = CannonBallisticsCompat.getMuzzlePosition(level, mount);
        if (direction == null || muzzle == null || direction.lengthSqr() < 1.0e-8) return null;
        // The body recorded is the cannon's body, not the mount's.
        return new Aim(muzzle, direction.normalize(), CannonMountCompat.getMountedCannonSubLevelId(level, mount), mount);
    }

    /**
     * The measured weapon ray: the first assembled cannon, then a missile launcher, an air-defense
     * launcher, a remote weapon station and finally the forward indicator.
     */
    @Nullable
    private Aim measuredAim() {
        if (level == null) return null;
        for (BindingRef mount : cannonMounts) {
            // Pod-controlled cannons are skipped, since the pod aims them.
            if (podControlledMounts.contains(mount)) continue;
            Aim aim = cannonAim(mount);
            if (aim != null) return aim;
        }
        for (BindingRef launcher : missileLaunchers) {
            Vec3 origin = MianbaoMissileCompat.getLauncherMuzzlePosition(level, launcher);
            Vec3 direction = MianbaoMissileCompat.getLauncherDirection(level, launcher);
            if (origin != null && direction != null && direction.lengthSqr() > 1.0e-8)
                return new Aim(origin, direction.normalize(), launcher.subLevelId(), null);
        }
        for (BindingRef launcher : aaLaunchers) {
            Vec3 origin = MianbaoAirDefenseCompat.getLauncherMuzzlePosition(level, launcher);
            Vec3 direction = MianbaoAirDefenseCompat.getLauncherDirection(level, launcher);
            if (origin != null && direction != null && direction.lengthSqr() > 1.0e-8)
                return new Aim(origin, direction.normalize(), launcher.subLevelId(), null);
        }
        for (BindingRef station : remoteWeaponStations) {
            Vec3 origin = MianbaoRemoteWeaponStationCompat.getMuzzlePosition(level, station);
            Vec3 direction = MianbaoRemoteWeaponStationCompat.getMuzzleDirection(level, station);
            if (origin != null && direction != null && direction.lengthSqr() > 1.0e-8)
                return new Aim(origin, direction.normalize(), station.subLevelId(), null);
        }
        // Null when no bound device can report a direction.
        BindingRef indicator = bindings.get(BindingSlot.FORWARD_INDICATOR);
        Vec3 forward = ForwardIndicatorCompat.worldDirection(level, indicator);
        Vec3 center = indicator == null ? null : indicator.worldCenter(level);
        return forward != null && center != null && forward.lengthSqr() > 1.0e-8
                ? new Aim(center, forward.normalize(), indicator.subLevelId(), null) : null;
    }

    @Nullable
    public Vec3 getMeasuredAimOrigin() {
        Aim aim = measuredAim();
        return aim == null ? null : aim.origin();
    }

    @Nullable
    public Vec3 getMeasuredAimDirection() {
        Aim aim = measuredAim();
        return aim == null ? null : aim.direction();
    }

    /**
     * Tick-stamped cache of getMeasuredAimGroups.
     */
    private List<AimGroupSessionPayload.GroupAim> aimGroupsCache = List.of();
    private long aimGroupsAt = Long.MIN_VALUE;

    /**
     * One aim per turret cannon, with its ballistic arc and predicted impact; without cannons the
     * measured weapon ray alone. Computed once per tick.
     */
    public List<AimGroupSessionPayload.GroupAim> getMeasuredAimGroups() {
        if (level == null) return List.of();
        long now = level.getGameTime();
        // A second call in the same tick returns the same list.
        if (aimGroupsAt == now) return aimGroupsCache;
        List<AimGroupSessionPayload.GroupAim> groups = new ArrayList<>();
        Set<UUID> own = getOwnControlledSubLevelIds();
        for (BindingRef mount : cannonMounts) {
            if (podControlledMounts.contains(mount)) continue;
            Aim aim = cannonAim(mount);
            if (aim == null) continue;
            CannonBallisticsCompat.ShotProfile profile = CannonBallisticsCompat.analyze(level, mount);
            AimGroupSessionPayload.BallisticAim ballistic = null;
            // The arc is computed only on a server level and for a cannon with a positive muzzle
            // speed.
            if (profile != null && profile.muzzleSpeed() > 0.0 && level instanceof ServerLevel server) {
                // Launch velocity is the forward vector times the muzzle speed plus the carrier's
                // velocity. Forward (0, 0, 1) at speed 4 on a carrier moving (1, 0, 0) gives (1,
                // 0, 4).
                Vec3 velocity = profile.currentForward().scale(profile.muzzleSpeed()).add(profile.carrierVelocity());
                Vec3 impact = CannonBallisticsCompat.predictImpact(server, profile, own);
                // The arc is sent only when velocity, gravity and drag are finite and drag is not
                // negative. The impact point is added only when it is finite, and zeros are sent
                // otherwise.
                if (finite(velocity) && Double.isFinite(profile.gravity()) && Double.isFinite(profile.drag())
                        && profile.drag() >= 0.0) {
                    // Flight ticks are clamped to 1..1200.
                    ballistic = new AimGroupSessionPayload.BallisticAim(velocity.x, velocity.y, velocity.z,
                            profile.gravity(), profile.drag(), profile.quadraticDrag(),
                            Mth.clamp(profile.maxFlightTicks(), 1, 1200), impact != null && finite(impact),
                            impact != null && finite(impact) ? impact.x : 0.0,
                            impact != null && finite(impact) ? impact.y : 0.0,
                            impact != null && finite(impact) ? impact.z : 0.0);
                }
            }
            groups.add(new AimGroupSessionPayload.GroupAim(aim.origin().x, aim.origin().y, aim.origin().z,
                    aim.direction().x, aim.direction().y, aim.direction().z, ballistic));
        }
        // Without a usable turret cannon, the single measured aim is sent with no arc.
        if (groups.isEmpty()) {
            Aim aim = measuredAim();
            if (aim != null) groups.add(new AimGroupSessionPayload.GroupAim(aim.origin().x, aim.origin().y,
                    aim.origin().z, aim.direction().x, aim.direction().y, aim.direction().z));
        }
        aimGroupsCache = List.copyOf(groups);
        aimGroupsAt = now;
        return aimGroupsCache;
    }

    private static boolean finite(Vec3 value) {
        // Null counts as not finite.
        return value != null && Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z);
    }

    /** Head aim can steer something: a yaw/pitch pair with a measured weapon, a station or a pod. */
    public boolean isHeadAimReady() {
        // With head aim on, ready means a yaw and pitch pair plus a measured weapon, or a station,
        // or a pod.
        return headAimEnabled && (!yawBearings.isEmpty() && !pitchBearings.isEmpty() && measuredAim() != null
                || hasRemoteWeaponStations() || bindings.get(BindingSlot.POD) != null);
    }

    public Component getHeadAimStatusMessage() {
        // Reasons are tested in order, so with both bearings missing the message names the yaw
        // bearing.
        String reason;
        if (!headAimEnabled) reason = "disabled";
        else if (isHeadAimReady()) reason = "ready";
        else if (yawBearings.isEmpty()) reason = "missing_yaw";
        else if (pitchBearings.isEmpty()) reason = "missing_pitch";
        else reason = "missing_weapon";
        return Component.translatable("message.create_fire_control.head_aim." + reason);
    }

    // ---------------------------------------------------------------- scope

    /** The bodies the scope rides on: the turret cannons, else the pitch bearings, else the yaw bearings. */
    public List<BindingRef> getScopeReferenceBindings() {
        // Pod-controlled mounts are included here, unlike in measuredAim.
        if (!cannonMounts.isEmpty()) return List.copyOf(cannonMounts);
        if (!pitchBearings.isEmpty()) return List.copyOf(pitchBearings);
        return List.copyOf(yawBearings);
    }

    /**
     * Mean world center of the scope references, shifted by the scope offset as seen in the first
     * reference's frame. The virtual scope instead sits on the elevation bearing's axis where the
     * cannons pivot.
     */
    @Nullable
    public Vec3 getScopePosition() {
        if (level == null) return null;
        // The virtual scope takes the first pitch bearing's axis; isVirtualScopeEnabled guarantees
        // that list is not empty.
        VirtualScopeGeometry.Axis elevation = isVirtualScopeEnabled() ? bearingAxis(pitchBearings.getFirst()) : null;
        // The camera axis is built from that axis and the nearest cannon pitch axis, and its pivot
        // is the scope position.
        if (elevation != null) return VirtualScopeGeometry.cameraAxis(elevation, VirtualScopeGeometry.nearestCannonAxis(elevation.pivot(),
                cannonMounts.stream().map(mount -> CannonMountCompat.getMountedCannonPitchAxis(level, mount)).filter(Objects::nonNull).toList())).pivot();
        List<BindingRef> references = getScopeReferenceBindings();
        Vec3 sum = Vec3.ZERO;
        int valid = 0;
        // Unresolved references are skipped; the mean uses only those with a world centre.
        for (BindingRef reference : references) {
            Vec3 center = reference.worldCenter(level);
            if (center == null) continue;
            sum = sum.add(center);
            valid++;
        }
        if (valid == 0) return null;
        Vec3 mean = sum.scale(1.0 / valid);
        // The offset is turned with the first reference's body: its projected centre plus offset,
        // minus its projected centre, is added to the mean. On an unrotated body, offset (0, 1, 0)
        // lifts the mean by one block.
        BindingRef frame = references.getFirst();
        Vec3 local = Vec3.atCenterOf(frame.pos());
        Vec3 center = project(frame.subLevelId(), local);
        Vec3 shifted = project(frame.subLevelId(), local.add(scopeOffset));
        // If the first reference's body cannot be projected, the mean is returned without the
        // offset.
        return center == null || shifted == null ? mean : mean.add(shifted.subtract(center));
    }

    /** A bearing's rotation axis in the world. */
    @Nullable
    private VirtualScopeGeometry.Axis bearingAxis(BindingRef ref) {
        CustomBearingEntity custom = ref.resolveCustomBearing(level);
        if (custom != null) {
            Vector3d axis = custom.fireControl().worldAxis();
            return new VirtualScopeGeometry.Axis(custom.fireControl().worldPivot(), new Vec3(axis.x, axis.y, axis.z));
        }
        if (!(ref.resolve(level) instanceof SwivelBearingBlockEntity bearing)) return null;
        // A swivel bearing's pivot is its block centre, and its axis points toward the centre one
        // block along FACING, both projected into the world.
        Vec3 local = Vec3.atCenterOf(ref.pos());
        Vec3 pivot = project(ref.subLevelId(), local);
        Vec3 ahead = project(ref.subLevelId(), local.add(Vec3.atLowerCornerOf(bearing.getBlockState().getValue(SwivelBearingBlock.FACING).getNormal())));
        return pivot == null || ahead == null ? null : new VirtualScopeGeometry.Axis(pivot, ahead.subtract(pivot));
    }

    @Nullable
    private Vec3 project(@Nullable UUID subLevelId, Vec3 local) {
        // No sub-level means the point is already in world coordinates.
        if (subLevelId == null) return local;
        SubLevel subLevel = SubLevelContainer.getContainer(level).getSubLevel(subLevelId);
        // An unknown or removed body gives null.
        if (subLevel == null || subLevel.isRemoved()) return null;
        Vector3d world = subLevel.logicalPose().transformPosition(new Vector3d(local.x, local.y, local.z));
        return new Vec3(world.x, world.y, world.z);
    }

    /** Hull and turret headings for the scope, from the first yaw bearing and the measured barrel. */
    public ScopeOrientationPayload getScopeOrientation() {
        // Inactive without a yaw bearing. Otherwise measured from the first yaw bearing, the
        // measured barrel direction, and the cannon's body when the measurement came from a
        // cannon.
        if (level == null || yawBearings.isEmpty()) return ScopeOrientationPayload.inactive();
        BindingRef yaw = yawBearings.getFirst();
        Aim aim = measuredAim();
        UUID cannonBody = aim == null || aim.mount() == null ? null
                : CannonMountCompat.getMountedCannonSubLevelId(level, aim.mount());
        return ScopeOrientationResolver.measure(level, yaw, aim == null ? null : aim.direction(), cannonBody,
                getBearingSettings(BindingSlot.YAW, yaw).yawLimits());
    }

    /** APFSDS rounds left for the first cannon with a loader that reports them, or -1. */
    public int getScopeApfsdsReserve() {
        if (level == null) return -1;
        for (BindingRef mount : cannonMounts) {
            // The first mount reporting a non-negative count wins.
            int reserve = MzLoaderAutomation.getScopeApfsdsReserve(level, mount);
            if (reserve >= 0) return reserve;
        }
        return -1;
    }

    public boolean isVirtualScopeEnabled() {
        // The saved switch applies only while a pitch bearing and an assembled cannon exist.
        return virtualScopeEnabled && virtualScopeUnavailableReason().isEmpty();
    }

    /** Empty when the virtual scope can be used, otherwise the message key suffix saying why not. */
    public String virtualScopeUnavailableReason() {
        // The pitch bearing is checked first, so with neither present this key is the one shown.
        if (pitchBearings.isEmpty()) return "virtual_scope.requires_pitch_bearing";
        if (level == null || cannonMounts.stream().noneMatch(mount -> CannonMountCompat.hasAssembledCannon(level, mount)))
            return "virtual_scope.requires_cannon";
        return "";
    }

    /** Bodies of the own vehicle that would block the virtual scope camera. */
    public List<UUID> getVirtualScopeHiddenSubLevels() {
        // Sorted so the list order is stable between calls.
        return getOwnControlledSubLevelIds().stream().sorted().toList();
    }

    /** The mounted cannon entities, hidden in front of the virtual scope camera. */
    public List<UUID> getVirtualScopeHiddenEntities() {
        // Only mounts whose cannon entity resolves contribute an id.
        if (level == null) return List.of();
        List<UUID> result = new ArrayList<>();
        for (BindingRef mount : cannonMounts) {
            UUID cannon = CannonMountCompat.getMountedCannonEntityUuid(level, mount);
            if (cannon != null) result.add(cannon);
        }
        return List.copyOf(result);
    }

    // ---------------------------------------------------------------- electro-optical pod

    @Nullable
    public Vec3 getPodCameraPosition() {
        BindingRef pod = bindings.get(BindingSlot.POD);
        return level == null || pod == null ? null : ElectroOpticalPodCompat.worldPosition(level, pod);
    }

    /** The direction the pod is asked to look; its current model direction when idle. */
    public Vec3 getPodDesiredWorldDirection() {
        if (podDesiredDirection != null) return podDesiredDirection;
        BindingRef pod = bindings.get(BindingSlot.POD);
        Vec3 model = level == null || pod == null ? null : ElectroOpticalPodCompat.modelWorldDirection(level, pod);
        // Vec3.ZERO when there is neither a request nor a pod direction.
        return model == null ? Vec3.ZERO : model;
    }

    /** The pod's laser spot, held for a while after the last pod aim input. */
    @Nullable
    public Vec3 getPodGuidanceTarget() {
        if (level == null || podTarget == null || bindings.get(BindingSlot.POD) == null) return null;
        long now = level.getGameTime();
        // Held for 41 ticks after the last pod input, then null. An input at tick 200 guides
        // through tick 240.
        return now >= lastPodInput && now - lastPodInput <= POD_INPUT_TIMEOUT ? podTarget : null;
    }

    public boolean isPodControlledCannonActive() {
        // Needs a pod-controlled mount and a bound pod.
        return !podControlledMounts.isEmpty() && bindings.get(BindingSlot.POD) != null;
    }

    private void drivePod(long now) {
        BindingRef pod = bindings.get(BindingSlot.POD);
        if (pod == null) return;
        // The pod model is pointed each tick while a direction is requested, and stays put
        // otherwise.
        if (podDesiredDirection != null) ElectroOpticalPodCompat.pointModelAt(level, pod, podDesiredDirection);
        // The pod's gimbal bearings follow the same direction.
        Vec3 model = ElectroOpticalPodCompat.modelWorldDirection(level, pod);
        // The gimbal bearings are commanded from the model's actual direction toward the requested
        // one.
        if (podDesiredDirection != null && model != null) {
            BindingRef podYaw = bindings.get(BindingSlot.POD_YAW);
            BindingRef podPitch = bindings.get(BindingSlot.POD_PITCH);
            if (podYaw != null) {
                maintainBearing(podYaw, true);
                commandBearing(podYaw, true, model, podDesiredDirection);
            }
            if (podPitch != null) {
                maintainBearing(podPitch, false);
                commandBearing(podPitch, false, model, podDesiredDirection);
            }
        }
        Vec3 target = getPodGuidanceTarget();
        // Pod-controlled cannons move only while the laser spot is held.
        if (target == null) return;
        for (BindingRef mount : podControlledMounts) {
            // The ballistic solution comes first; without one the cannon is pointed straight at
            // the target. Both use the pod cannon limits.
            Vec3 launch = getCannonBallisticLaunchDirection(mount, CannonBallisticsCompat.analyze(level, mount), target);
            if (launch != null) {
                CannonMountCompat.pointAssembledCannonAlong(level, mount, launch, podCannonDepression, podCannonElevation);
            } else {
                CannonMountCompat.pointAssembledCannonAt(level, mount, target, podCannonDepression, podCannonElevation);
            }
        }
    }

    /** Ballistic launch direction from a cannon's shot profile to target, or null. */
    @Nullable
    public Vec3 getCannonBallisticLaunchDirection(BindingRef mount, @Nullable CannonBallisticsCompat.ShotProfile profile,
                                                 Vec3 target) {
        if (level == null || mount == null || profile == null || !finite(target)) return null;
        // Without mobile shot compensation, the carrier's velocity is set to zero.
        CannonBallisticsCompat.ShotProfile used = mobileShotCompensationEnabled ? profile
                : CannonBallisticsCompat.withCarrierVelocity(profile, Vec3.ZERO);
        Vec3 direction = CannonBallisticsCompat.solveLaunchDirection(used, target);
        // A near-zero result counts as no solution.
        return direction == null || direction.lengthSqr() < 1.0e-10 ? null : direction.normalize();
    }

    // ---------------------------------------------------------------- own structure

    /** Every sub-level of the structure this controller and its bound devices belong to. */
    public Set<UUID> getOwnControlledSubLevelIds() {
        if (level == null) return Set.of();
        long now = level.getGameTime();
        // Reused for 20 ticks and rebuilt on the twentieth. A MIN_VALUE stamp or a clock earlier
        // than the stamp forces a rebuild.
        if (ownSubLevelsAt != Long.MIN_VALUE && now >= ownSubLevelsAt && now - ownSubLevelsAt < 20L) return ownSubLevels;
        Set<UUID> direct = new HashSet<>();
        SubLevel containing = Sable.HELPER.getContaining(this);
        // Direct members are the body this controller sits on and the body of every bound device.
        if (containing != null) direct.add(containing.getUniqueId());
        bindings.values().forEach(ref -> {
            if (ref.subLevelId() != null) direct.add(ref.subLevelId());
        });
        for (List<BindingRef> list : bindingLists()) {
            list.forEach(ref -> {
                if (ref.subLevelId() != null) direct.add(ref.subLevelId());
            });
        }
        // Every connected structure touching a direct member is added whole, so a body joined by a
        // bearing counts as own even with nothing bound on it.
        Set<UUID> own = new HashSet<>(direct);
        for (Set<UUID> group : topology()) {
            if (group.stream().anyMatch(direct::contains)) own.addAll(group);
        }
        // Stored as an immutable copy, so callers cannot alter the cache.
        ownSubLevels = Set.copyOf(own);
        ownSubLevelsAt = now;
        return ownSubLevels;
    }

    /**
     * Sub-levels grouped into physically connected structures (chains and assembled bearings), as
     * IffStructureTopology groups them.
     */
    private List<Set<UUID>> topology() {
        // A LinkedHashSet drops the equal groups that each member of one structure yields, in
        // first-seen order; a structure of three bodies appears once, not three times.
        Set<Set<UUID>> groups = new LinkedHashSet<>();
        for (SubLevel subLevel : SubLevelContainer.getContainer(level).getAllSubLevels()) {
            if (subLevel != null && !subLevel.isRemoved()) {
                groups.add(IffStructureTopology.physicallyConnected(level, subLevel.getUniqueId()));
            }
        }
        return List.copyOf(groups);
    }

    /** The connected structure holding id, or just id when it is unknown. */
    private Set<UUID> structureOf(UUID id) {
        // Used for both the optical and the air-to-ground lock.
        return IffStructureTopology.physicallyConnected(level, id);
    }

    private static AABB union(AABB a, AABB b) {
        return new AABB(Math.min(a.minX, b.minX), Math.min(a.minY, b.minY), Math.min(a.minZ, b.minZ),
                Math.max(a.maxX, b.maxX), Math.max(a.maxY, b.maxY), Math.max(a.maxZ, b.maxZ));
    }

    /** World box around the own structure, used by the radar warning receiver. */
    public AABB getRwrReceiverBounds() {
        // Union of the world boxes of all own bodies still present.
        AABB bounds = null;
        if (level != null) {
            SubLevelContainer container = SubLevelContainer.getContainer(level);
            for (UUID id : getOwnControlledSubLevelIds()) {
                SubLevel subLevel = container.getSubLevel(id);
                if (subLevel == null || subLevel.isRemoved()) continue;
                AABB part = subLevelWorldBounds(subLevel);
                bounds = bounds == null ? part : union(bounds, part);
            }
        }
        if (bounds != null) return bounds;
        // Without any own body, a one-block box (±0.5) around this block's centre, projected out
        // of its sub-level.
        Vec3 center = level == null ? Vec3.atCenterOf(worldPosition)
                : Sable.HELPER.projectOutOfSubLevel(level, Vec3.atCenterOf(worldPosition));
        return new AABB(center, center).inflate(0.5);
    }

    // ---------------------------------------------------------------- optical lock

    private void toggleOpticalLock() {
        // A second press cancels either a held lock or a running search.
        if (opticalLockId != null || opticalSearching) {
            clearOpticalLock();
            return;
        }
        opticalSearching = true;
        // The search starts now and is timed from this tick.
        opticalSearchStarted = level.getGameTime();
    }

    private void clearOpticalLock() {
        // Resets every lock field, including the velocity and the acquisition id.
        opticalSearching = false;
        opticalLockId = null;
        opticalLockMembers = Set.of();
        opticalLockLocal = null;
        opticalLockTarget = null;
        opticalLockPrevious = null;
        opticalLockBounds = null;
        opticalLockObscured = false;
        opticalLockVelocity = Vec3.ZERO;
        opticalCameraAcquisitionId = null;
    }

    /**
     * A search locks onto the foreign body under the operator's aim ray; the lock then follows
     * that body point and is dropped when the body is gone, out of range or hidden too long.
     */
    private void updateOpticalLock(long now) {
        if (opticalSearching) {
            // A search lasting over 100 ticks without a valid hit is cancelled.
            if (now - opticalSearchStarted > 100L) {
                clearOpticalLock();
            } else if (aimFresh(now) && desiredHit && desiredHitSubLevel != null
                    && !getOwnControlledSubLevelIds().contains(desiredHitSubLevel)) {
                // Reached only on a fresh head-aim hit on a body outside the own structure; the
                // search ends and the lock takes that body and point.
                opticalSearching = false;
                opticalLockId = desiredHitSubLevel;
                // The whole connected structure is kept for the bounds, while the lock point stays
                // on the body that was hit.
                opticalLockMembers = structureOf(desiredHitSubLevel);
                opticalLockLocal = desiredHitLocal;
                opticalCameraAcquisitionId = UUID.randomUUID();
            }
        }
        if (opticalLockId == null) return;
        SubLevel body = SubLevelContainer.getContainer(level).getSubLevel(opticalLockId);
        // A removed body or a missing local point ends the lock.
        if (body == null || body.isRemoved() || opticalLockLocal == null) {
            clearOpticalLock();
            return;
        }
        Vector3d world = body.logicalPose().transformPosition(
                new Vector3d(opticalLockLocal.x, opticalLockLocal.y, opticalLockLocal.z));
        Vec3 target = new Vec3(world.x, world.y, world.z);
        Vec3 observer = opticalObserver();
        // A non-finite position or a target beyond OPTICAL_LOCK_RANGE from the observer ends the
        // lock. With no observer the range is not checked.
        if (!finite(target) || observer != null && observer.distanceToSqr(target) > OPTICAL_LOCK_RANGE * OPTICAL_LOCK_RANGE) {
            clearOpticalLock();
            return;
        }
        // Velocity is this tick's point minus last tick's, so the first tick of a lock reports
        // zero.
        opticalLockVelocity = opticalLockPrevious == null ? Vec3.ZERO : target.subtract(opticalLockPrevious);
        opticalLockPrevious = target;
        opticalLockTarget = target;
        AABB bounds = null;
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        // The bounds cover every member still present, and are null when none is left.
        for (UUID member : opticalLockMembers) {
            SubLevel part = container.getSubLevel(member);
            if (part == null || part.isRemoved()) continue;
            AABB box = subLevelWorldBounds(part);
            bounds = bounds == null ? box : union(bounds, box);
        }
        opticalLockBounds = bounds;
        // Obscuration is only tested with an observer; without one the lock counts as visible.
        opticalLockObscured = observer != null && !OpticalVisibilityRaycast.isClear(level, observer, target,
                opticalLockId, getOwnControlledSubLevelIds());
    }

    /** Where the optical sight looks from: the pod camera, the scope, or the measured weapon. */
    @Nullable
    private Vec3 opticalObserver() {
        // Pod camera first, then the scope, then the measured weapon origin.
        Vec3 pod = getPodCameraPosition();
        if (pod != null) return pod;
        Vec3 scope = getScopePosition();
        return scope != null ? scope : getMeasuredAimOrigin();
    }

    public boolean hasOpticalLock() { return opticalLockId != null && opticalLockTarget != null; }
    public boolean isOpticalSearching() { return opticalSearching; }
    public boolean isOpticalLockObscured() { return opticalLockObscured; }
    @Nullable public Vec3 getOpticalLockTarget() { return opticalLockTarget; }
    @Nullable public AABB getOpticalLockBounds() { return opticalLockBounds; }
    @Nullable public UUID getOpticalLockTargetId() { return opticalLockId; }
    @Nullable public UUID getOpticalCameraAcquisitionId() { return opticalCameraAcquisitionId; }

    public TargetLockTelemetry getOpticalLockTelemetry() {
        // UNAVAILABLE when no lock point is held.
        return opticalLockTarget == null ? TargetLockTelemetry.UNAVAILABLE
                : getTargetLockTelemetry(opticalLockTarget, opticalLockVelocity);
    }

    /** Distance, closing rate and height above ground of a target seen from this vehicle. */
    public TargetLockTelemetry getTargetLockTelemetry(Vec3 target, Vec3 velocity) {
        if (level == null || target == null || velocity == null) return TargetLockTelemetry.UNAVAILABLE;
        // Falls back to the radar origin when there is no optical observer.
        Vec3 observer = opticalObserver();
        if (observer == null) observer = getRadarOrigin();
        // Ground height is looked up only on a server level; otherwise NaN is passed on.
        double ground = SubLevelContainer.getContainer(level).getLevel() instanceof ServerLevel root
                ? MathematicalMissileManager.groundHeight(root, target.x, target.z) : Double.NaN;
        return TargetLockTelemetry.measure(observer, getAircraftVelocity(), target, velocity, ground);
    }

    /**
     * Cache for getLockTargetVelocity: lockCenters holds the last centre seen per id across ticks,
     * and lockVelocities the answers given in the current tick.
     */
    private final Map<UUID, Vec3> lockCenters = new HashMap<>();
    private final Map<UUID, Vec3> lockVelocities = new HashMap<>();
    private long lockCentersAt = Long.MIN_VALUE;

    /** Per-tick velocity of a locked target, from a radar contact or from its centre one tick ago. */
    public Vec3 getLockTargetVelocity(UUID id, Vec3 center) {
        if (id == null || center == null || level == null) return Vec3.ZERO;
        RadarContact contact = getRadarContact(id);
        // A radar contact's velocity takes precedence over the sampled one.
        if (contact != null) return contact.velocity();
        long now = level.getGameTime();
        // The first call of a new tick empties the answers of the previous tick.
        if (lockCentersAt != now) {
            lockCentersAt = now;
            lockVelocities.clear();
        }
        Vec3 known = lockVelocities.get(id);
        // Later calls in the same tick return the same velocity, even with a different centre.
        if (known != null) return known;
        // Once more than 64 ids are tracked, all are forgotten, and their next velocity reads
        // zero.
        if (lockCenters.size() > 64) lockCenters.clear();
        Vec3 previous = lockCenters.put(id, center);
        // A centre of (10, 0, 0) after (8, 0, 0) gives (2, 0, 0) blocks per tick; the first sample
        // of an id gives zero.
        Vec3 velocity = previous == null ? Vec3.ZERO : center.subtract(previous);
        lockVelocities.put(id, velocity);
        return velocity;
    }

    // ---------------------------------------------------------------- air-to-ground lock

    private void toggleAirToGroundLock() {
        // A second press cancels the lock or the search.
        if (airToGroundTarget != null || airToGroundSearching) {
            airToGroundTarget = null;
            airToGroundSearching = false;
            return;
        }
        airToGroundSearching = true;
    }

    private void updateAirToGroundLock(long now) {
        // Only a fresh head-aim hit on a body outside the own structure is taken.
        if (airToGroundSearching && aimFresh(now) && desiredHit && desiredHitSubLevel != null
                && !getOwnControlledSubLevelIds().contains(desiredHitSubLevel)) {
            Set<UUID> members = structureOf(desiredHitSubLevel);
            // The key is the structure's smallest member id, the same rule updateRadar uses for
            // contact keys.
            UUID key = members.stream().min(UUID::compareTo).orElse(desiredHitSubLevel);
            airToGroundTarget = resolveGroundTarget(key, members);
            // The search continues until a snapshot can be resolved.
            airToGroundSearching = airToGroundTarget == null;
        } else if (airToGroundTarget != null) {
            // An existing lock is refreshed every tick and becomes null once no member is left.
            airToGroundTarget = resolveGroundTarget(airToGroundTarget.id(), airToGroundTarget.memberIds());
        }
    }

    /** Current centre and bounds of a ground structure, or null once none of its members is left. */
    @Nullable
    public GroundTargetSnapshot resolveGroundTarget(UUID id, Set<UUID> members) {
        if (level == null || id == null) return null;
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        // The key id is always a candidate, even when the members omit it.
        Set<UUID> candidates = new HashSet<>(members == null ? Set.of() : members);
        candidates.add(id);
        AABB bounds = null;
        Set<UUID> live = new HashSet<>();
        for (UUID member : candidates) {
            SubLevel part = container.getSubLevel(member);
            if (part == null || part.isRemoved()) continue;
            AABB box = subLevelWorldBounds(part);
            // Bodies whose box centre is not finite are left out.
            if (!finite(box.getCenter())) continue;
            bounds = bounds == null ? box : union(bounds, box);
            live.add(member);
        }
        // The snapshot keeps only the live members, so later refreshes stop looking for vanished
        // ones.
        return bounds == null ? null : new GroundTargetSnapshot(id, live, bounds.getCenter(), bounds);
    }

    @Nullable public GroundTargetSnapshot getAirToGroundTargetSnapshot() { return airToGroundTarget; }
    public boolean isAirToGroundSearching() { return airToGroundSearching; }

    /** The locked ground target if a launch can reach it. */
    @Nullable
    public GroundTargetSnapshot getAirToGroundLaunchTargetSnapshot() {
        if (airToGroundTarget == null) return null;
        Vec3 origin = getRadarOrigin();
        // Compared squared. A target 9000 blocks from the radar is not returned, though the lock
        // itself remains.
        return origin.distanceToSqr(airToGroundTarget.center()) <= AIR_TO_GROUND_RANGE * AIR_TO_GROUND_RANGE
                ? airToGroundTarget : null;
    }

    // ---------------------------------------------------------------- radar

    public boolean hasAircraftRadar() {
        BindingRef radar = bindings.get(BindingSlot.AIRCRAFT_RADAR);
        // Needs the radar's chunk loaded and a radar block still standing there.
        return level != null && radar != null && level.hasChunkAt(radar.pos())
                && MianbaoAircraftCompat.isRadar(level.getBlockState(radar.pos()));
    }

    /**
     * Aircraft radar mode depends only on a bound, present aircraft radar.
     */
    public boolean isAircraftRadarMode() { return hasAircraftRadar(); }

    public boolean isAircraftRadarActive() { return hasAircraftRadar() && aircraftRadarPowered; }

    public boolean isRadarActive() {
        if (level == null) return false;
        // The aircraft radar follows its power switch; the ground radar is active while its radar
        // bearing emits.
        return isAircraftRadarMode() ? aircraftRadarPowered
                : GroundRadarEmitters.isEmitting(level, bindings.get(BindingSlot.RADAR_BEARING));
    }

    /** World position of the bound radar, or of this controller without one. */
    public Vec3 getRadarOrigin() {
        if (level == null) return Vec3.atCenterOf(worldPosition);
        // Without a resolvable radar, this block's centre projected out of its sub-level is used.
        BindingRef radar = bindings.get(isAircraftRadarMode() ? BindingSlot.AIRCRAFT_RADAR : BindingSlot.RADAR_BEARING);
        Vec3 center = radar == null ? null : radar.worldCenter(level);
        return center != null ? center : Sable.HELPER.projectOutOfSubLevel(level, Vec3.atCenterOf(worldPosition));
    }

    /** Aircraft nose direction: the forward indicator, else this block's front turned with its body. */
    public Vec3 getAircraftRadarForward() {
        if (level != null) {
            Vec3 indicator = ForwardIndicatorCompat.worldDirection(level, bindings.get(BindingSlot.FORWARD_INDICATOR));
            if (indicator != null && indicator.lengthSqr() > 1.0e-8) return indicator.normalize();
        }
        // The nose is the opposite of the block's FACING, or SOUTH without that property, then
        // turned with the body the controller sits on.
        Direction facing = getBlockState().hasProperty(StabilizerControllerBlock.FACING)
                ? getBlockState().getValue(StabilizerControllerBlock.FACING).getOpposite() : Direction.SOUTH;
        return bodyDirection(new Vec3(facing.getStepX(), facing.getStepY(), facing.getStepZ()));
    }

    public Vec3 getAircraftRadarUp() {
        return bodyDirection(new Vec3(0.0, 1.0, 0.0));
    }

    /**
     * Off a body, or when the turned vector is near zero, the local direction is returned as it
     * is.
     */
    private Vec3 bodyDirection(Vec3 local) {
        SubLevel body = level == null ? null : Sable.HELPER.getContaining(this);
        if (body == null || body.isRemoved()) return local;
        Vector3d world = body.logicalPose().transformNormal(new Vector3d(local.x, local.y, local.z));
        Vec3 result = new Vec3(world.x, world.y, world.z);
        return result.lengthSqr() < 1.0e-8 ? local : result.normalize();
    }

    /** Velocity of this vehicle at the radar, in blocks per tick. */
    public Vec3 getAircraftVelocity() {
        if (level == null) return Vec3.ZERO;
        // Sampled at the radar origin on the body that contains this controller.
        return CannonBallisticsCompat.sampleBodyVelocity(level, Sable.HELPER.getContaining(this), getRadarOrigin());
    }

    public double getAircraftRadarRange() { return aircraftRadarPresets.distance(); }
    public AircraftRadarMode getAircraftRadarMode() { return aircraftRadarMode; }
    @Nullable public UUID getAircraftSelectedTargetId() { return aircraftSelectedTargetId; }
    public long getAircraftHelmetSearchStart() { return aircraftHelmetSearchStart; }
    public float getRadarSweepDegrees() { return radarSweep; }
    public List<RadarContact> getRadarContacts() { return radarContacts; }
    public long getRadarContactSampleTick() { return radarContactSampleTick; }
    @Nullable public UUID getRadarLockedSubLevelId() { return radarLockedSubLevelId; }
    @Nullable public UUID getRadarCameraAcquisitionId() { return radarCameraAcquisitionId; }

    public AircraftRadarSector getAircraftRadarSector() {
        // Built lazily from the preset's search angles with zero slew.
        if (aircraftRadarSector == null) aircraftRadarSector = new AircraftRadarSector(getAircraftRadarSettingsAngles(), 0.0, 0.0);
        return aircraftRadarSector;
    }

    /** The radar-locked aircraft target that radar-guided missiles are handed. */
    @Nullable
    public UUID getAircraftGuidanceTargetId() {
        // Only in aircraft radar mode, and only while the locked id is a current contact.
        return isAircraftRadarMode() && getRadarContact(radarLockedSubLevelId) != null ? radarLockedSubLevelId : null;
    }

    /** The contact whose key or one of whose members is id. */
    @Nullable
    public RadarContact getRadarContact(@Nullable UUID id) {
        if (id == null) return null;
        for (RadarContact contact : radarContacts) {
            // A member id finds the same contact as the structure's key.
            if (contact.subLevelId().equals(id) || contact.memberIds().contains(id)) return contact;
        }
        return null;
    }

    /**
     * Locks target, or without one releases the held lock or locks the contact nearest the player's
     * sight; locking the same contact again unlocks.
     */
    public void toggleRadarLock(ServerPlayer player, @Nullable UUID target) {
        // Nothing happens while the radar is off.
        if (!isRadarActive()) return;
        UUID wanted = target;
        if (wanted == null && player != null) {
            // Without a target the held lock is chosen, which the check below then releases;
            // without a lock, the contact nearest the player's line of sight.
            wanted = radarLockedSubLevelId != null ? radarLockedSubLevelId
                    : RadarTargetCycle.nearestToSight(radarContacts, player.getEyePosition(), player.getLookAngle());
        }
        RadarContact contact = getRadarContact(wanted);
        if (contact == null) return;
        // Comparison is by key, so locking again through any member id of the locked structure
        // also unlocks.
        if (contact.subLevelId().equals(radarLockedSubLevelId)) {
            requestedRadarLock = null;
            radarLockedSubLevelId = null;
            RadarLockMemory.clearLock(this);
            if (aircraftRadarMode == AircraftRadarMode.TRACK) aircraftRadarMode = AircraftRadarMode.SEARCH;
            return;
        }
        // The lock is only requested here; updateRadar confirms it through RadarLockMemory.
        requestedRadarLock = contact.subLevelId();
        if (isAircraftRadarMode()) {
            aircraftRadarMode = AircraftRadarMode.TRACK;
            aircraftSelectedTargetId = contact.subLevelId();
        }
    }

    public void cancelAircraftHelmetSearch() {
        // Leaving helmet search falls back to SEARCH only when HELMET was the mode.
        aircraftHelmetSearchStart = AircraftRadarMode.NO_HELMET_SEARCH;
        helmetSightDirection = null;
        if (aircraftRadarMode == AircraftRadarMode.HELMET) aircraftRadarMode = AircraftRadarMode.SEARCH;
    }

    /** Aircraft radar controls: presets, mode, lock, scan slewing, power, helmet sight and target cycling. */
    public void handleAircraftRadarInput(ServerPlayer player, AircraftRadarControlPayload.Action action,
                                         Vec3 sightDirection, @Nullable Vec3 sightOrigin) {
        // Ignored without a bound and present aircraft radar.
        if (level == null || action == null || !hasAircraftRadar()) return;
        long now = level.getGameTime();
        switch (action) {
            case CYCLE_SEARCH -> {
                aircraftRadarPresets = aircraftRadarPresets.nextSearch();
                aircraftRadarSector = null;
            }
            case CYCLE_DISTANCE -> aircraftRadarPresets = aircraftRadarPresets.nextDistance();
            case CYCLE_MODE -> {
                // Switching mode starts or stops the helmet search timer and drops any lock.
                aircraftRadarMode = aircraftRadarMode.nextSearchMode();
                aircraftHelmetSearchStart = aircraftRadarMode == AircraftRadarMode.HELMET ? now
                        : AircraftRadarMode.NO_HELMET_SEARCH;
                requestedRadarLock = null;
                radarLockedSubLevelId = null;
                RadarLockMemory.clearLock(this);
            }
            case LOCK -> {
                // LOCK toggles. In TRACK it returns to SEARCH and unlocks; otherwise it locks the
                // selected target, or the contact nearest the sight from sightOrigin or the
                // player's eyes.
                if (aircraftRadarMode == AircraftRadarMode.TRACK) {
                    aircraftRadarMode = AircraftRadarMode.SEARCH;
                    requestedRadarLock = null;
                    radarLockedSubLevelId = null;
                    RadarLockMemory.clearLock(this);
                } else {
                    UUID target = aircraftSelectedTargetId != null ? aircraftSelectedTargetId
                            : RadarTargetCycle.nearestToSight(radarContacts,
                            sightOrigin != null ? sightOrigin : player.getEyePosition(), sightDirection);
                    if (getRadarContact(target) != null) {
                        requestedRadarLock = getRadarContact(target).subLevelId();
                        aircraftRadarMode = AircraftRadarMode.TRACK;
                    }
                }
            }
            case AIM -> {
                // Only a finite, non-zero sight direction updates the helmet axis.
                if (finite(sightDirection) && sightDirection.lengthSqr() > 1.0e-8) {
                    helmetSightDirection = sightDirection.normalize();
                }
            }
            // The scan keys slew the sector one unit along one axis; SLEW_SCAN uses the sight's x
            // and y as the amounts.
            case SCAN_UP -> aircraftRadarSector = getAircraftRadarSector().slew(0.0, 1.0);
            case SCAN_DOWN -> aircraftRadarSector = getAircraftRadarSector().slew(0.0, -1.0);
            case SCAN_LEFT -> aircraftRadarSector = getAircraftRadarSector().slew(-1.0, 0.0);
            case SCAN_RIGHT -> aircraftRadarSector = getAircraftRadarSector().slew(1.0, 0.0);
            case SLEW_SCAN -> {
                if (finite(sightDirection)) aircraftRadarSector = getAircraftRadarSector().slew(sightDirection.x, sightDirection.y);
            }
            case TOGGLE_POWER -> {
                // Powering down drops the lock and returns to SEARCH; powering up changes nothing
                // else.
                aircraftRadarPowered = !aircraftRadarPowered;
                if (!aircraftRadarPowered) {
                    requestedRadarLock = null;
                    radarLockedSubLevelId = null;
                    aircraftRadarMode = AircraftRadarMode.SEARCH;
                }
            }
            case CYCLE_TARGET -> aircraftSelectedTargetId = RadarTargetCycle.next(radarContacts, aircraftSelectedTargetId);
        }
        // Presets and power are saved settings; the rest is live state.
        if (action == AircraftRadarControlPayload.Action.CYCLE_SEARCH
                || action == AircraftRadarControlPayload.Action.CYCLE_DISTANCE
                || action == AircraftRadarControlPayload.Action.TOGGLE_POWER) sync();
    }

    /**
     * Scans structures and missiles in range, keeps the visible ones, remembers them through short
     * gaps and maintains the lock and selection.
     */
    private void updateRadar(long now) {
        // With the radar off, contacts, memory and lock are cleared once. The origin history is
        // always reset, so the first active tick does not take a stale origin as motion.
        if (!isRadarActive()) {
            if (!radarContacts.isEmpty() || radarLockedSubLevelId != null) {
                radarContacts = List.of();
                radarMemory.clear();
                radarLockedSubLevelId = null;
                previousContactCenters.clear();
            }
            previousRadarOrigin = null;
            return;
        }
        boolean aircraft = isAircraftRadarMode();
        Vec3 origin = getRadarOrigin();
        // This tick's origin minus last tick's, in blocks per tick.
        if (previousRadarOrigin != null) radarVelocity = origin.subtract(previousRadarOrigin);
        previousRadarOrigin = origin;
        Set<UUID> own = getOwnControlledSubLevelIds();
        // The own structure's IFF channels. A structure sharing an enabled channel is skipped as
        // friendly.
        Set<String> iffChannels = IffIdentification.channelsForStructure(level, own);
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        List<RadarContact> found = new ArrayList<>();
        Set<UUID> scanned = new HashSet<>();
        // Each connected structure is one candidate, keyed by its smallest member id, with one box
        // around all its live members.
        for (Set<UUID> cluster : topology()) {
            if (cluster.stream().anyMatch(own::contains)
                    || IffIdentification.sharesEnabledChannel(level, iffChannels, cluster)) continue;
            AABB bounds = null;
            Set<UUID> members = new HashSet<>();
            for (UUID id : cluster) {
                SubLevel member = container.getSubLevel(id);
                if (member == null || member.isRemoved()) continue;
                AABB part = subLevelWorldBounds(member);
                bounds = bounds == null ? part : union(bounds, part);
                members.add(id);
            }
            UUID key = members.stream().min(UUID::compareTo).orElse(null);
            if (bounds == null || key == null) continue;
            // scanned records every key considered this tick, whether or not it passes the sensor
            // limits.
            scanned.add(key);
            addContact(found, key, members, bounds.getCenter(), bounds, origin, aircraft, false);
        }
        if (container.getLevel() instanceof ServerLevel root) {
            List<Entity> missiles = new ArrayList<>();
            // Candidates are all entities of the root level plus the mathematical missiles; seen
            // removes an entity that appears in both.
            root.getAllEntities().forEach(missiles::add);
            missiles.addAll(MathematicalMissileManager.missiles(root));
            Set<UUID> seen = new HashSet<>();
            for (Entity entity : missiles) {
                if (!entity.isAlive() || !seen.add(entity.getUUID())) continue;
                if (!(MianbaoMissileCompat.isGuidedMissile(entity) || MianbaoAirDefenseCompat.isMissile(entity)
                        || MianbaoAircraftCompat.isMissile(entity) || MianbaoCruiseMissileCompat.isRadarMissile(entity))) continue;
                // Missiles that FireControlMissileOwnership excludes for this controller are left
                // out.
                if (FireControlMissileOwnership.isExcludedFromAircraftRadar(this, own, iffChannels, entity)) continue;
                Vec3 center = MianbaoMissileCompat.getWorldPosition(entity);
                // The entity's box is moved to the missile's reported world position.
                AABB bounds = entity.getBoundingBox().move(center.subtract(entity.position()));
                scanned.add(entity.getUUID());
                addContact(found, entity.getUUID(), Set.of(), center, bounds, origin, aircraft, true);
            }
        }
        // Line-of-sight check over the candidates, with the lock and the selection passed through
        // lockPriority; contacts not reported visible are removed.
        Set<UUID> visible = radarVisibility.scan(level, origin, own, found.stream()
                .map(contact -> new RadarVisibility.Target(contact.subLevelId(), contact.center(), contact.bounds(),
                        contact.memberIds())).toList(),
                RadarVisibility.lockPriority(radarLockedSubLevelId, aircraftSelectedTargetId));
        found.removeIf(contact -> !visible.contains(contact.subLevelId()));
        // Contacts missing from a scan are kept for a mode-dependent number of ticks and
        // extrapolated meanwhile.
        radarContacts = radarMemory.update(now, aircraft ? RadarContactMemory.AIRCRAFT_TICKS : RadarContactMemory.GROUND_TICKS,
                List.copyOf(found), RadarContact::subLevelId, RadarContact::extrapolated);
        radarContactSampleTick = now;
        // Centre history is kept only for keys scanned this tick or still remembered as contacts.
        previousContactCenters.keySet().removeIf(id -> !scanned.contains(id) && getRadarContact(id) == null);
        UUID previousLock = radarLockedSubLevelId;
        // A requested lock takes precedence over keeping the previous one; RadarLockMemory decides
        // what is actually held.
        radarLockedSubLevelId = RadarLockMemory.updateLock(this,
                requestedRadarLock != null ? requestedRadarLock : previousLock, now);
        // Losing the lock leaves TRACK for SEARCH, and a new lock gets a fresh camera acquisition
        // id.
        if (radarLockedSubLevelId == null) {
            requestedRadarLock = null;
            if (aircraftRadarMode == AircraftRadarMode.TRACK) aircraftRadarMode = AircraftRadarMode.SEARCH;
        } else if (!radarLockedSubLevelId.equals(previousLock)) {
            radarCameraAcquisitionId = UUID.randomUUID();
        }
        requestedRadarLock = null;
        aircraftSelectedTargetId = RadarLockMemory.updateSelection(this, aircraftSelectedTargetId, now);
        // Acquisition modes lock the first contact they capture.
        if (aircraft && aircraftRadarMode.isAcquisition() && radarLockedSubLevelId == null && !radarContacts.isEmpty()) {
            // In an acquisition mode with no lock, the first contact is requested and the mode
            // switches to TRACK; the next tick's updateRadar confirms the lock.
            requestedRadarLock = radarContacts.getFirst().subLevelId();
            aircraftRadarMode = AircraftRadarMode.TRACK;
            aircraftHelmetSearchStart = AircraftRadarMode.NO_HELMET_SEARCH;
        }
        // One sweep takes AircraftRadarMode.CAPTURE_SWEEP_TICKS in acquisition, two seconds otherwise.
        float step = aircraft && aircraftRadarMode.isAcquisition() ? 360.0F / AircraftRadarMode.CAPTURE_SWEEP_TICKS : 9.0F;
        radarSweep = (radarSweep + step) % 360.0F;
    }

    /** Adds a contact that the current radar mode can see, with its velocity from the last scan. */
    private void addContact(List<RadarContact> found, UUID key, Set<UUID> members, Vec3 center, AABB bounds,
                            Vec3 origin, boolean aircraft, boolean missile) {
        // Non-finite positions and contacts closer than one block are dropped.
        if (!finite(center) || !finite(bounds.getCenter())) return;
        Vec3 offset = center.subtract(origin);
        double distance = offset.length();
        if (distance < 1.0) return;
        Vec3 direction = offset.scale(1.0 / distance);
        // SEARCH filters by range and scan sector, DOGFIGHT and HELMET by capture range and a cone
        // around the nose or helmet sight, and TRACK by range and the sector's mechanical limits.
        if (aircraft) {
            AircraftRadarSector.Frame frame = AircraftRadarSector.Frame.of(getAircraftRadarForward(), getAircraftRadarUp());
            switch (aircraftRadarMode) {
                case SEARCH -> {
                    if (distance > getAircraftRadarRange() || !getAircraftRadarSector().contains(frame.bearing(direction))) return;
                }
                case DOGFIGHT, HELMET -> {
                    Vec3 axis = aircraftRadarMode == AircraftRadarMode.HELMET && helmetSightDirection != null
                            ? helmetSightDirection : getAircraftRadarForward();
                    double cone = aircraftRadarMode == AircraftRadarMode.HELMET
                            ? aircraftRadarCaptureAngles.helmet() : aircraftRadarCaptureAngles.dogfight();
                    // A contact 40 degrees off the axis is rejected when the cone is 30.
                    if (distance > AircraftRadarMode.CAPTURE_RANGE
                            || Math.toDegrees(Math.acos(Mth.clamp(direction.dot(axis), -1.0, 1.0))) > cone) return;
                }
                case TRACK -> {
                    if (distance > getAircraftRadarRange()
                            || !getAircraftRadarSector().withinMechanicalLimits(frame.bearing(direction))) return;
                }
            }
        } else {
            // Elevation from the direction's y: y = 0.5 gives 30 degrees, inside the default
            // window of 10 below and 75 above.
            double elevation = Math.toDegrees(Math.asin(Mth.clamp(direction.y, -1.0, 1.0)));
            if (distance > radarRange || elevation < -radarDepression || elevation > radarElevation) return;
        }
        // The centre is recorded before the speed test, so a slow contact still has history on the
        // next scan.
        Vec3 previous = previousContactCenters.put(key, center);
        // In blocks per tick. A speed of 0.5 relative to this vehicle is 10 m/s, which the test
        // below rejects with a minimum of 15.
        Vec3 velocity = previous == null ? Vec3.ZERO : center.subtract(previous);
        // Slow targets are ignored by the aircraft radar; the limit is in metres per second.
        if (aircraft && !missile && velocity.subtract(radarVelocity).length() * 20.0 < aircraftRadarMinimumTargetSpeed) return;
        found.add(new RadarContact(key, members, center, velocity, bounds, distance, missile));
    }

    /** Seeker visibility of a missile target; a preflight check only accepts a finished clear line. */
    public boolean isMissileLockVisible(Vec3 origin, UUID id, Vec3 center, AABB bounds, Set<UUID> members,
                                        boolean preflight) {
        // CLEAR is always accepted, PENDING only outside a preflight check, and every other result
        // is refused.
        if (level == null || origin == null || id == null) return false;
        RadarVisibility.Result result = radarVisibility.checkNow(level, origin, getOwnControlledSubLevelIds(),
                new RadarVisibility.Target(id, center, bounds, members == null ? Set.of() : members));
        return result == RadarVisibility.Result.CLEAR || !preflight && result == RadarVisibility.Result.PENDING;
    }

    public boolean isMissileLockPending(UUID id) {
        // Still waiting for the visibility check on this id.
        return id != null && radarVisibility.isPending(id);
    }

    @Nullable
    public Vec3 getInfraredAircraftOrigin() {
        // Muzzle of the first rack loaded with the selected weapon, else the radar origin.
        if (level != null) {
            for (BindingRef rack : aircraftRacks) {
                if (MianbaoAircraftRackCompat.ammoCount(level, rack, selectedAircraftWeapon) <= 0) continue;
                Vec3 muzzle = MianbaoAircraftCompat.muzzle(level, rack);
                if (muzzle != null) return muzzle;
            }
        }
        return getRadarOrigin();
    }

    public Vec3 getInfraredAircraftForward() {
        return getAircraftRadarForward();
    }

    // ---------------------------------------------------------------- cannons and rockets

    /** The turret cannon the lock lead is computed for. */
    @Nullable
    public BindingRef getPrimaryLockLeadCannon() {
        // The first assembled turret cannon in binding order, skipping pod-controlled mounts.
        if (level == null) return null;
        for (BindingRef mount : cannonMounts) {
            if (!podControlledMounts.contains(mount) && CannonMountCompat.hasAssembledCannon(level, mount)) return mount;
        }
        return null;
    }

    /**
     * Where the sight must point so the cannon's launch direction meets the lead intercept: along
     * the launch direction, at the distance of the optical target when one is locked, otherwise
     * at the intercept distance.
     */
    @Nullable
    public Vec3 getCannonLockLeadSightPoint(BindingRef cannon, CannonBallisticsCompat.ShotProfile profile,
                                           CannonLeadSolver.Solution solution, @Nullable Vec3 opticalTarget) {
        // The distance runs from the muzzle to the optical target, or else to the intercept. A
        // zero or NaN distance fails the !(distance > 1e-6) test and gives null.
        if (cannon == null || profile == null || solution == null || solution.launchDirection() == null) return null;
        Vec3 launch = solution.launchDirection();
        if (launch.lengthSqr() < 1.0e-10) return null;
        Vec3 reference = opticalTarget != null ? opticalTarget : solution.intercept();
        double distance = reference == null ? 0.0 : reference.distanceTo(profile.muzzle());
        if (!(distance > 1.0e-6)) return null;
        // Muzzle at the origin, launch (0, 0, 2) normalised to (0, 0, 1), reference 300 blocks
        // away: the sight point is (0, 0, 300).
        Vec3 point = profile.muzzle().add(launch.normalize().scale(distance));
        return finite(point) ? point : null;
    }

    /** Laser range to the sampled or aimed point, stored as a sight compensation and reported. */
    public void requestLaserRange(ServerPlayer player, @Nullable RemoteInputStatePayload.RangeSample sample) {
        if (level == null || player == null) return;
        Vec3 point;
        // A sample that already hit gives the point directly. Otherwise a ray up to 4096 blocks is
        // cast from the sample, or from the optical observer along the head-aim direction.
        if (sample != null && sample.hit()) {
            point = sample.target();
        } else {
            Vec3 origin = sample != null ? sample.origin() : opticalObserver();
            Vec3 direction = sample != null ? sample.direction() : desiredDirection;
            if (origin == null || direction == null || direction.lengthSqr() < 1.0e-8) return;
            // Only colliding blocks stop the ray; fluids are ignored and level.clip does not test
            // entities.
            BlockHitResult hit = level.clip(new ClipContext(origin, origin.add(direction.normalize().scale(4096.0)),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
            if (hit.getType() == HitResult.Type.MISS) {
                player.displayClientMessage(Component.translatable("message.create_fire_control.laser_range.no_return"), true);
                return;
            }
            point = hit.getLocation();
        }
        BindingRef cannon = getPrimaryLockLeadCannon();
        CannonBallisticsCompat.ShotProfile profile = cannon == null ? null : CannonBallisticsCompat.analyze(level, cannon);
        // Compensation is stored only when a turret cannon can be analysed; otherwise any earlier
        // compensation is cleared.
        laserRange = profile == null ? null : LaserRangeCompensation.measure(profile, point);
        Vec3 from = opticalObserver();
        // The distance is from the optical observer, or from the player's eyes with none, rounded
        // to whole blocks.
        double distance = from == null ? player.getEyePosition().distanceTo(point) : from.distanceTo(point);
        player.displayClientMessage(Component.translatable("message.create_fire_control.laser_range.distance",
                Math.round(distance)), true);
    }

    /** Next rocket pod salvo's impact point and trajectory parameters; computed at most once a tick. */
    public RocketImpactPrediction getRocketImpactPrediction() {
        // Unavailable unless the rocket pod is selected.
        if (level == null || selectedAircraftWeapon != MianbaoAircraftCompat.WeaponType.ROCKET_POD) {
            return RocketImpactPrediction.unavailable();
        }
        long now = level.getGameTime();
        if (rocketImpactAt == now) return rocketImpact;
        rocketImpactAt = now;
        // Reset first, so every early return below reports unavailable for this tick.
        rocketImpact = RocketImpactPrediction.unavailable();
        BindingRef pod = bindings.get(BindingSlot.AIRCRAFT_ROCKET_POD);
        if (pod == null || MianbaoRocketPodCompat.ammoCount(level, pod) <= 0 || !(SubLevelContainer.getContainer(level).getLevel() instanceof ServerLevel root)) return rocketImpact;
        Vec3 origin = MianbaoRocketPodCompat.muzzle(level, pod);
        Vec3 direction = MianbaoRocketPodCompat.launchDirection(level, pod);
        if (origin == null || direction == null || direction.lengthSqr() < 1.0e-8) return rocketImpact;
        // Initial velocity is the launch direction times the muzzle speed, plus the carrier's
        // velocity at the muzzle.
        Vec3 velocity = direction.normalize().scale(MianbaoRocketPodCompat.muzzleSpeed(level, pod))
                .add(MianbaoRocketPodCompat.carrierVelocityAtMuzzle(level, pod));
        double firstDrag = MianbaoRocketPodCompat.firstTickDrag(level, pod);
        double drop = MianbaoRocketPodCompat.flightDrop(level, pod);
        double gravity = MianbaoRocketPodCompat.firstGravity(level, pod);
        Vec3 impact = MianbaoRocketPodCompat.predictImpact(root, origin, velocity, firstDrag, drop, gravity,
                getOwnControlledSubLevelIds());
        // The trajectory is reported even when no impact point was found.
        rocketImpact = new RocketImpactPrediction(impact != null, impact == null ? Vec3.ZERO : impact, true,
                origin, velocity, firstDrag, drop, gravity);
        return rocketImpact;
    }

    /** A heavy cannon station this controller is aiming must not be turned by anything else. */
    public boolean blocksCompetingHeavyCannonAim(Level level, BlockPos pos) {
        // Blocks only while this controller holds an aim direction and has a level.
        if (heldAimDirection == null || this.level == null) return false;
        for (BindingRef station : remoteWeaponStations) {
            // The station must be bound at pos, still match in level, and carry a heavy cannon.
            if (station.pos().equals(pos) && station.isSameTarget(level)
                    && MianbaoRemoteWeaponStationCompat.isHeavyCannonStation(level, pos)) return true;
        }
        return false;
    }

    /** Whether cannon is the assembled cannon on one of this controller's mounts. */
    public boolean controlsCannonContraption(PitchOrientedContraptionEntity cannon) {
        if (level == null || cannon == null) return false;
        for (BindingRef mount : cannonMounts) {
            // Identity comparison against the entity on each bound mount.
            if (CannonMountCompat.getMountedCannonEntity(level, mount) == cannon) return true;
        }
        return false;
    }
}
