/*
 * Runs a fire-control console as a block entity that binds bearings, cannon mounts, missile
 * launchers, a radar bearing, a forward indicator and transponders, turns radar scans into
 * contacts and drives weapons at them. Each server tick it keeps force-load tickets, prunes dead
 * bindings, refreshes missile availability and holds bearings; while the radar bearing spins it
 * scans every two ticks and picks a target, preferring missile threats, then contacts already
 * under interceptor guidance, then automatic or selected contacts, then a map point. engage and
 * aimTurretGroups turn that target into bearing commands, cannon fire flags and launches. Every
 * visible change goes through sync, and clients rebuild their state in loadAdditional.
 */
package com.ralnevan.stabilizedturret.content.display;
import com.ralnevan.stabilizedturret.StabilizedTurret;
import com.ralnevan.stabilizedturret.client.ClientRadarMemory;
import com.ralnevan.stabilizedturret.client.ClientRadarVisibility;
import com.ralnevan.stabilizedturret.compat.synaxis.SynaxisWeldCompat;
import com.ralnevan.stabilizedturret.config.FireControlSettings;
import com.ralnevan.stabilizedturret.content.bearing.BearingHeadVisibility;
import com.ralnevan.stabilizedturret.content.bearing.BearingStabilizer;
import com.ralnevan.stabilizedturret.content.bearing.PreviewBearingSettings;
import com.ralnevan.stabilizedturret.content.bearing.YawLimits;
import com.ralnevan.stabilizedturret.content.bearing.custom.CustomBearingEntity;
import com.ralnevan.stabilizedturret.content.bearing.custom.CustomBearingFireControl;
import com.ralnevan.stabilizedturret.content.controller.BindingRef;
import com.ralnevan.stabilizedturret.content.controller.BindingSlot;
import com.ralnevan.stabilizedturret.content.controller.CannonBallisticsCompat;
import com.ralnevan.stabilizedturret.content.controller.CannonMountCompat;
import com.ralnevan.stabilizedturret.content.controller.ForwardIndicatorCompat;
import com.ralnevan.stabilizedturret.content.controller.GroundRadarEmitters;
import com.ralnevan.stabilizedturret.content.controller.MathematicalMissileManager;
import com.ralnevan.stabilizedturret.content.controller.MianbaoAirDefenseCompat;
import com.ralnevan.stabilizedturret.content.controller.MianbaoAircraftCompat;
import com.ralnevan.stabilizedturret.content.controller.MianbaoBallisticMissileCompat;
import com.ralnevan.stabilizedturret.content.controller.MianbaoCruiseMissileCompat;
import com.ralnevan.stabilizedturret.content.controller.RadarVisibility;
import com.ralnevan.stabilizedturret.content.controller.RwrThreat;
import com.ralnevan.stabilizedturret.content.controller.SableMissileFuze;
import com.ralnevan.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.ralnevan.stabilizedturret.content.iff.FireControlMissileOwnership;
import com.ralnevan.stabilizedturret.content.iff.IffIdentification;
import com.ralnevan.stabilizedturret.registry.ModBlockEntities;
import com.mojang.serialization.Codec;
import com.simibubi.create.content.contraptions.bearing.MechanicalBearingBlockEntity;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.SubLevelHelper;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlock;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class ConnectedDisplayBlockEntity extends BlockEntity {
    /**
     * Registry of loaded server-side displays that the static lookups (binding invalidation,
     * findLoaded, RWR threats, ground radar bindings, the other-display pass in scan) walk. It is
     * weak-keyed, so a display dropped without setRemoved can still be collected. Every reader
     * iterates a copy, because work done inside the loops, such as sync, must not disturb
     * iteration of the live set.
     */
    private static final Set<ConnectedDisplayBlockEntity> ACTIVE_DISPLAYS =
            Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Region ticket type for root-level chunks kept loaded while automatic missile defense is on;
     * the UUID argument is this display's defenseVehicleTicketOwner, so add and remove calls of
     * different displays never cancel each other.
     */
    private static final TicketType<UUID> DEFENSE_VEHICLE_TICKET =
            TicketType.create("create_fire_control_connected_display_defense", UUID::compareTo);
    /**
     * Sub-level force-load ticket type whose argument is the string from defenseSubLevelTicketKey;
     * the same key must be passed to both addForceLoadTicket and removeForceLoadTicket for a
     * ticket to be released.
     */
    private static final SubLevelLoadingTicketType<String> DEFENSE_SUBLEVEL_TICKET = SubLevelLoadingTicketType.create(
            ResourceLocation.fromNamespaceAndPath("create_fire_control", "connected_display_defense"), Codec.STRING);

    /**
     * Strips every binding matching the given level and position from all loaded displays on the
     * same server and dimension. Null arguments return at once. The auxiliary maps keyed by
     * bearing refs are pruned too, but only removals from the binding lists and the slot map count
     * as a change that triggers a sync.
     */
    public static void invalidateBindingsAt(Level level, BlockPos pos) {
        if (level == null || pos == null)
            return;
        for (var display : Set.copyOf(ACTIVE_DISPLAYS)) {
            var displayLevel = display == null ? null : display.getLevel();
            if (display == null || display.isRemoved() || displayLevel == null
                    || displayLevel.getServer() != level.getServer()
                    || !displayLevel.dimension().equals(level.dimension()))
                continue;
            // Each removeIf reports whether it removed anything; the results are OR-ed so a single
            // sync covers all lists.
            boolean changed = display.bindings.entrySet().removeIf(entry -> entry.getValue().matches(level, pos));
            changed |= display.yawBearings.removeIf(ref -> ref.matches(level, pos));
            changed |= display.pitchBearings.removeIf(ref -> ref.matches(level, pos));
            // These three maps only hold extra data for bearings in the yaw and pitch lists, so
            // their removals are already covered by the change flags of those lists.
            display.pitchOffsets.keySet().removeIf(ref -> ref.matches(level, pos));
            display.previewBearingSettings.keySet().removeIf(ref -> ref.matches(level, pos));
            display.bearingNeutralAngles.keySet().removeIf(ref -> ref.matches(level, pos));
            changed |= display.cannonMounts.removeIf(ref -> ref.matches(level, pos));
            changed |= display.aaLaunchers.removeIf(ref -> ref.matches(level, pos));
            changed |= display.cruiseLaunchers.removeIf(ref -> ref.matches(level, pos));
            changed |= display.ballisticLaunchers.removeIf(ref -> ref.matches(level, pos));
            changed |= display.iffTransponders.removeIf(ref -> ref.matches(level, pos));
            if (changed) {
                // Long.MIN_VALUE makes updateCruiseAvailability treat availability as never
                // checked, so the next server tick recounts launcher types and salvo capacity
                // without waiting out the 10-tick throttle.
                display.lastCruiseAvailabilityCheck = Long.MIN_VALUE;
                display.sync();
            }
        }
    }

    /**
     * Finds the loaded display whose block sits at ref's position in the entity's server and
     * dimension. It returns null for null arguments, for a client-side entity (its level has no
     * server) and when no registered display matches.
     */
    @Nullable
    static ConnectedDisplayBlockEntity findLoaded(BindingRef ref, Entity entity) {
        if (ref == null || entity == null || entity.level().getServer() == null)
            return null;
        for (var display : Set.copyOf(ACTIVE_DISPLAYS)) {
            var displayLevel = display == null ? null : display.getLevel();
            if (display == null || display.isRemoved() || displayLevel == null
                    || displayLevel.getServer() != entity.level().getServer()
                    || !displayLevel.dimension().equals(entity.level().dimension()))
                continue;
            // A position match alone is not enough; the ref must also confirm that it targets the
            // display's level, which separates equal positions on different sub-levels.
            if (display.getBlockPos().equals(ref.pos()) && ref.isSameTarget(displayLevel))
                return display;
        }
        return null;
    }

    /**
     * Snapshot of the registry, so callers may iterate while displays load or unload.
     */
    public static List<ConnectedDisplayBlockEntity> loadedDisplays() {
        return List.copyOf(ACTIVE_DISPLAYS);
    }

    // Snaps any requested resolution to one of 128, 256 or 512.
    public static int normalizeMapResolution(int resolution) {
        // Examples: 0 or any negative value becomes 128, 200 becomes 256, 300 or 4096 become 512.
        if (resolution <= 128)
            return 128;
        if (resolution <= 256)
            return 256;
        return 512;
    }

    /**
     * The four weapon modes the console switches between; the selected mode decides which request
     * method requestContextFire calls and whether automatic attack may engage a contact
     * (canAutomaticallyAttack never auto-engages with CRUISE or BALLISTIC). Each constant carries
     * a display label.
     */
    public enum WeaponCategory {
        CANNON("火炮"),
        AIR_DEFENSE("防空导弹"),
        CRUISE("巡航导弹"),
        BALLISTIC("弹道导弹");

        private final String displayName;

        WeaponCategory(String displayName) {
            this.displayName = displayName;
        }

        public String displayName() {
            return this.displayName;
        }
    }

    /**
     * One entry of a cruise salvo plan. A null targetKey means a fixed map point; with a key,
     * point is the contact centre at selection time and is used as a fallback when the contact is
     * no longer published at launch.
     */
    public record CruiseStrikeTarget(@Nullable TargetKey targetKey, Vec3 point) {
        @Nullable
        public TargetKey targetKey() {
            return targetKey;
        }
    }

    /**
     * One aiming unit built by turretGroups: a pitch bearing (or, for leftover devices, only a yaw
     * bearing) with the cannon mounts and AA launchers whose sub-levels sit closest beneath it,
     * plus the forward indicator when it belongs to this unit. Groups sharing a yaw bearing are
     * later merged into aim clusters.
     */
    private record TurretGroup(
        @Nullable BindingRef yaw, @Nullable BindingRef pitch,
        List<BindingRef> cannonMounts, List<BindingRef> aaLaunchers,
        @Nullable BindingRef forwardIndicator
    ) {
        @Nullable public BindingRef yaw() { return yaw; }
        @Nullable public BindingRef pitch() { return pitch; }
        @Nullable public BindingRef forwardIndicator() { return forwardIndicator; }
    }

    /**
     * A cruise launch waiting in pendingCruiseLaunches. fixedPoint is set only for map-point
     * strikes (targetKey null); initialTarget is the live contact centre or the point at queue
     * time and is what the launcher is told to fly to unless the ground height is refined first.
     */
    private record PendingCruiseLaunch(long launchAt, MianbaoCruiseMissileCompat.Type type,
            @Nullable TargetKey targetKey, @Nullable Vec3 fixedPoint, Vec3 initialTarget) {}

    /**
     * Identity of a contact. Structures are keyed by the smallest UUID among their sub-levels,
     * living entities and missiles by their entity UUID; living separates the two namespaces, so a
     * missile and a structure are both false and a player is true.
     */
    public record TargetKey(UUID id, boolean living) {
    }

    /**
     * Scans run every 2 ticks, so the displacement between two scans spans 2 ticks; addContact and
     * scan therefore halve it to get a per-tick velocity. Example: a contact that moved 3 blocks
     * between scans gets a velocity of 1.5 blocks per tick.
     */
    private static final int SCAN_INTERVAL = 2;
    /**
     * A tracked contact survives 40 ticks without being seen again before updateTrackedContacts
     * drops it, unless another expiry rule removes it sooner.
     */
    private static final int CONTACT_HOLD_TICKS = 40;
    /**
     * Minimum ticks between AA launches in automatic missile defense; manual AA fire through
     * engage waits 20 ticks instead, and the request methods only enforce a 2-tick gap.
     */
    private static final int MISSILE_DEFENSE_FIRE_INTERVAL_TICKS = 4;
    private static final int MANUAL_MISSILE_FIRE_INTERVAL_TICKS = 20;
    /**
     * How long a queued map-point cruise launch may wait for a ground height before it is dropped
     * and the terrain status turns UNAVAILABLE.
     */
    private static final int CRUISE_TERRAIN_READ_TIMEOUT_TICKS = 60;
    /**
     * Length of the launch path, in blocks, that clearOfOwnStructure checks against the display's
     * own structure for non-defense AA launches.
     */
    private static final double OWN_STRUCTURE_CLEARANCE_DISTANCE = 32.0;
    /**
     * Random per-instance owner for the root-chunk region tickets; it is not saved, so it only
     * matches tickets this instance added.
     */
    private final UUID defenseVehicleTicketOwner = UUID.randomUUID();
    private final Set<ChunkPos> defenseVehicleTicketChunks = new HashSet<>();
    private final Set<UUID> defenseSubLevelTicketIds = new HashSet<>();

    /**
     * Range limits enforced by the setters and again by loadAdditional, so values from packets or
     * saves always land inside them.
     */
    public static final double MIN_RANGE = 100.0;
    public static final double MAX_RANGE = 10000.0;
    public static final double MIN_CANNON_FIRE_RANGE = 20.0;
    public static final double MAX_CANNON_FIRE_RANGE = 600.0;
    public static final int MIN_CANNON_FIRE_POWER = 1;
    public static final int MAX_CANNON_FIRE_POWER = 15;
    public static final int DEFAULT_CANNON_FIRE_POWER = MAX_CANNON_FIRE_POWER;
    public static final double MIN_MISSILE_DEFENSE_RANGE = 50.0;
    public static final double MAX_MISSILE_DEFENSE_RANGE = 10000.0;
    /**
     * A missile defense range of 0 means no limit: isWithinMissileDefenseRange accepts every
     * distance when the range is at most zero.
     */
    public static final double UNLIMITED_MISSILE_DEFENSE_RANGE = 0.0;
    public static final double MIN_MISSILE_PROXIMITY_RANGE = 1.0;
    public static final double MAX_MISSILE_PROXIMITY_RANGE = 30.0;
    public static final double DEFAULT_MISSILE_PROXIMITY_RANGE = 5.0;
    public static final int MIN_MAP_UPDATE_INTERVAL_SECONDS = 1;
    public static final int MAX_MAP_UPDATE_INTERVAL_SECONDS = 60;
    public static final int DEFAULT_MAP_UPDATE_INTERVAL_SECONDS = 30;
    public static final int DEFAULT_MAP_RESOLUTION = 256;
    /**
     * serverTick clears the video flag once this many ticks have passed since
     * godModeVideoStartedAt.
     */
    public static final long GOD_MODE_VIDEO_DURATION_TICKS = 4242L;

    /**
     * Holds only the single-instance slots (radar bearing and forward indicator); every
     * multi-device slot lives in its own list below, and loadAdditional restores only those two
     * slot keys.
     */
    private final Map<BindingSlot, BindingRef> bindings = new HashMap<>();
    private final List<BindingRef> yawBearings = new ArrayList<>();
    private final List<BindingRef> pitchBearings = new ArrayList<>();
    /**
     * Saved offset for each pitch bearing, kept in step with pitchBearings (bind puts zero,
     * removeInvalidBindings and loadAdditional prune and fill it). getPitchOffset prefers a custom
     * bearing's live offset and then the preview settings over this map.
     */
    private final Map<BindingRef, Vec3> pitchOffsets = new HashMap<>();
    /**
     * Per-bearing overrides of speed, limits, reversal, head visibility, offsets and yaw limits; a
     * missing entry means getPreviewBearingSettings builds one from the display-wide settings.
     */
    private final Map<BindingRef, PreviewBearingSettings> previewBearingSettings = new HashMap<>();
    private final List<BindingRef> cannonMounts = new ArrayList<>();
    private final List<BindingRef> aaLaunchers = new ArrayList<>();
    private final List<BindingRef> cruiseLaunchers = new ArrayList<>();
    private final List<BindingRef> ballisticLaunchers = new ArrayList<>();
    private final List<BindingRef> iffTransponders = new ArrayList<>();
    /**
     * Last scanned centre per contact, used by addContact to estimate velocity; pruned to the
     * tracked keys after every scan.
     */
    private final Map<TargetKey, Vec3> previousCenters = new HashMap<>();
    /**
     * Every contact still being held, including ones missed by recent scans; insertion-ordered.
     * contacts is the sorted, capped snapshot derived from it.
     */
    private final Map<TargetKey, Contact> trackedContacts = new LinkedHashMap<>();
    /**
     * Game tick each tracked contact was last seen; drives the 40-tick hold and the freshness test
     * for RWR threats.
     */
    private final Map<TargetKey, Long> contactLastSeen = new HashMap<>();
    /**
     * Live missile telemetry keyed by missile id, fed from outside through updateCruiseTelemetry
     * and updateBallisticTelemetry. These maps are written only into the client update tag, not by
     * saveAdditional.
     */
    private final Map<UUID, CruiseTelemetry> cruiseTelemetry = new LinkedHashMap<>();
    private final Map<UUID, BallisticTelemetry> ballisticTelemetry = new LinkedHashMap<>();
    /**
     * Published contact list: immutable, at most 64 entries, missiles first, then by distance and
     * id. Target selection, clicks and client rendering all read this list rather than
     * trackedContacts.
     */
    private List<Contact> contacts = List.of();
    private final RadarVisibility radarVisibility = new RadarVisibility();
    private java.util.Set<MianbaoCruiseMissileCompat.Type> availableCruiseTypes = java.util.Set.of();
    private java.util.Set<MianbaoBallisticMissileCompat.Type> availableBallisticTypes = java.util.Set.of();
    /**
     * Ordered cruise salvo plan used in multi-select mode; its length never exceeds
     * cruiseSalvoCapacity after trimCruiseStrikeTargets runs.
     */
    private final List<CruiseStrikeTarget> cruiseStrikeTargets = new ArrayList<>();
    private boolean cruiseMultiSelect;
    /**
     * Number of bound cruise launchers currently holding the selected cruise type, recomputed by
     * updateCruiseAvailability; it caps both the salvo plan and how many targets one request
     * launches at.
     */
    private int cruiseSalvoCapacity;
    private WeaponCategory selectedWeapon = WeaponCategory.CANNON;
    private MianbaoCruiseMissileCompat.Type selectedCruiseType = MianbaoCruiseMissileCompat.Type.CRUISE;
    private MianbaoBallisticMissileCompat.Type selectedBallisticType = MianbaoBallisticMissileCompat.Type.NATIVE;
    /**
     * World point picked on the map when no contact was clicked; the click handlers keep it and
     * selectedTarget mutually exclusive.
     */
    @Nullable private Vec3 manualAimPoint;
    private boolean automaticAttack;
    private boolean scanStructureContacts = true;
    private boolean scanLivingContacts = true;
    private boolean scanMissileContacts = true;
    private boolean automaticMissileDefense;
    private double automaticMissileDefenseRange = UNLIMITED_MISSILE_DEFENSE_RANGE;
    private double missileProximityRange = DEFAULT_MISSILE_PROXIMITY_RANGE;
    private double radarRange = 2000.0;
    private double cannonFireRange = MAX_CANNON_FIRE_RANGE;
    private int cannonFirePower = DEFAULT_CANNON_FIRE_POWER;
    private int mapUpdateIntervalSeconds = DEFAULT_MAP_UPDATE_INTERVAL_SECONDS;
    private int mapResolution = DEFAULT_MAP_RESOLUTION;
    private double yawSpeed = 120.0;
    private double pitchSpeed = 90.0;
    private double depressionLimit = 20.0;
    private double elevationLimit = 45.0;
    private boolean yawReversed;
    private boolean pitchReversed;
    private boolean godModeVideoPlaying;
    /**
     * Long.MIN_VALUE whenever the video is not playing.
     */
    private long godModeVideoStartedAt = Long.MIN_VALUE;
    @Nullable private TargetKey selectedTarget;
    /**
     * Manual cannon fire window: manualFireTarget is the contact being fired on (null for a map
     * point) and manualFireUntil the tick the window closes. Living targets get Long.MAX_VALUE, so
     * their fire lasts until the target is lost; structures and points get 100 ticks.
     */
    @Nullable private TargetKey manualFireTarget;
    private long manualFireUntil = Long.MIN_VALUE;
    /**
     * Long.MIN_VALUE forces a scan on the first active tick.
     */
    private long lastScan = Long.MIN_VALUE;
    /**
     * Previous radar origin and the radar's own per-tick velocity, used to make closing rates
     * relative to a moving radar. The origin is reset to null while the radar is off, so the first
     * scan after restart keeps the old velocity instead of measuring a jump.
     */
    private Vec3 previousRadarOrigin;
    private Vec3 radarVelocity = Vec3.ZERO;
    /**
     * Countdown that switches cannon fire off when engage stops renewing it; engage sets 2 while
     * cannons should fire and 0 otherwise.
     */
    private int cannonPulseTicks;
    /**
     * Tick of the last missile launch of any kind; the request methods and engage use it as a
     * shared cooldown.
     */
    private long lastMissileFire = Long.MIN_VALUE;
    private final ArrayDeque<PendingCruiseLaunch> pendingCruiseLaunches = new ArrayDeque<>();
    /**
     * Earliest tick the next queued cruise launch may fire, enforcing a 2-tick spacing between
     * salvo missiles.
     */
    private long nextCruiseLaunchAt;
    /**
     * Deadline for the current ground-height wait; 0 means no wait is running.
     */
    private long cruiseTerrainReadDeadline;
    private CruiseTerrainStatus cruiseTerrainStatus = CruiseTerrainStatus.NONE;
    /**
     * Last tick each mount's fire diagnostic was logged, limiting log lines to one per mount every
     * 20 ticks.
     */
    private final Map<BindingRef, Long> lastCannonFireDiagnostics = new HashMap<>();
    /**
     * Bearing angle captured the first time this display maintained it.
     */
    private final Map<BindingRef, Double> bearingNeutralAngles = new HashMap<>();

    @Nullable
    private ServerLevel defenseVehicleTicketLevel;
    @Nullable
    private ServerSubLevelContainer defenseSubLevelTicketContainer;
    @Nullable
    private String defenseSubLevelTicketKey;
    /**
     * Tick when automatic fire on a structure first became ready or first launched; serverTick
     * moves to the next contact 100 ticks later. Long.MIN_VALUE means no window is open.
     */
    private long automaticStructureFireStartedAt = Long.MIN_VALUE;
    /**
     * Tick of the last availability recount; Long.MIN_VALUE forces a recount on the next call.
     */
    private long lastCruiseAvailabilityCheck = Long.MIN_VALUE;
    /**
     * Index of the cruise launcher tried first on the next launch, so salvo missiles rotate across
     * launchers.
     */
    private int cruiseRoundRobin;

    /**
     * Cached grouping of all sub-levels into connected structures, reused for up to 100 ticks
     * while the set of registered sub-level ids stays the same.
     */
    private List<Set<UUID>> cachedTopology = List.of();
    private Set<UUID> cachedTopologyIds = Set.of();
    private long cachedTopologyAt = Long.MIN_VALUE;

    /**
     * Cached turret groups, reused for up to 10 ticks while turretTopologyHash is unchanged.
     */
    private List<TurretGroup> cachedTurretGroups = List.of();
    private long cachedTurretGroupsAt = Long.MIN_VALUE;
    private int cachedTurretTopologyHash;

    /**
     * Progress of the ground-height wait for a map-point cruise launch, shown on the console. read
     * parses the synced name; any unknown or missing value becomes NONE.
     */
    public enum CruiseTerrainStatus {
        NONE,
        READING,
        UNAVAILABLE;

        public static CruiseTerrainStatus read(CompoundTag tag) {
            return switch (tag.getString("CruiseTerrainStatus")) {
                case "READING" -> READING;
                case "UNAVAILABLE" -> UNAVAILABLE;
                default -> NONE;
            };
        }

        @Nullable
        public Component message() {
            // NONE yields null, which callers take as no message to show.
            return switch (this) {
                case NONE -> null;
                case READING -> Component.translatable("screen.create_fire_control.connected_display.cruise.terrain_reading");
                case UNAVAILABLE -> Component.translatable("screen.create_fire_control.connected_display.cruise.terrain_unavailable");
            };
        }
    }

    public ConnectedDisplayBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CONNECTED_DISPLAY.get(), pos, state);
    }

    /**
     * Registers only on the server, so client copies never appear in the cross-display lookups.
     */
    @Override
    public void onLoad() {
        super.onLoad();
        if (level != null && !level.isClientSide)
            ACTIVE_DISPLAYS.add(this);
    }

    /**
     * Unregisters first, then releases missile guidance and every force-load ticket before the
     * base class marks the entity removed.
     */
    @Override
    public void setRemoved() {
        ACTIVE_DISPLAYS.remove(this);
        AutoDefenseMissileGuidance.releaseDisplay(this);
        releaseDefenseVehicleTickets();
        super.setRemoved();
    }

    /**
     * Ticker entry; all logic runs on the server and clients only render synced state.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, ConnectedDisplayBlockEntity display) {
        if (!level.isClientSide)
            display.serverTick();
    }

    private void serverTick() {
        // Adding again each tick is harmless for a set and keeps every ticking server display in
        // the registry.
        ACTIVE_DISPLAYS.add(this);
        // These maintenance steps run before the radar check, so tickets, binding pruning,
        // launcher availability and bearing upkeep continue even while the radar bearing is
        // stopped.
        maintainDefenseVehicleTickets();
        removeInvalidBindings();
        updateCruiseAvailability();
        maintainBoundBearings();
        long now = level.getGameTime();
        if (godModeVideoPlaying && now - godModeVideoStartedAt >= GOD_MODE_VIDEO_DURATION_TICKS) {
            godModeVideoPlaying = false;
            godModeVideoStartedAt = Long.MIN_VALUE;
            sync();
        }
        // Queued cruise launches are released here before the radar check, so a salvo already
        // ordered still launches while the radar is off.
        tickPendingCruiseLaunch(now);
        // Decrement first, then compare: with engage setting 2 each tick, the counter never
        // reaches 0 here; once engage stops renewing it, fire switches off on the second following
        // tick.
        if (cannonPulseTicks > 0 && --cannonPulseTicks == 0)
            setCannonFire(false);
        // With the radar stopped, all tracking state is wiped, cannon fire and missile guidance
        // stop, manual fire ends and the bearings return to neutral; selection and map point are
        // left as they are.
        if (!isRadarActive()) {
            radarVisibility.clear();
            trackedContacts.clear();
            contactLastSeen.clear();
            previousCenters.clear();
            previousRadarOrigin = null;
            updateContacts(List.of());
            setCannonFire(false);
            AutoDefenseMissileGuidance.releaseDisplay(this);
            manualFireTarget = null;
            manualFireUntil = Long.MIN_VALUE;
            returnBearingsToNeutral();
            return;
        }
        // Scans on the first active tick and then every SCAN_INTERVAL ticks; engagement below
        // still runs every tick against the last published contacts.
        if (lastScan == Long.MIN_VALUE || now - lastScan >= SCAN_INTERVAL) {
            scan(now);
            lastScan = now;
        }
        // Highest priority: under automatic missile defense, the nearest incoming missile that
        // guidance still allows a launch at takes over the selection and is engaged as missile
        // defense.
        Contact missileThreat = automaticMissileDefense ? nextMissileThreat() : null;
        if (missileThreat != null) {
            // Syncs only when the selection really changes, and drops any map point so the console
            // shows the threat.
            if (!missileThreat.key().equals(selectedTarget)) {
                selectedTarget = missileThreat.key();
                manualAimPoint = null;
                sync();
            }
            engage(missileThreat, now, false, true);
            return;
        }
        Contact target = selectedContact();
        if (automaticMissileDefense) {
            // Second priority: keep engaging a missile that already has an interceptor launched at
            // it, preferring the selected one, so guidance continues even when no fresh launch is
            // allowed.
            Contact trackedThreat = target != null && target.missile()
                    && AutoDefenseMissileGuidance.hasLaunched(this, target) ? target : nextTrackedMissileThreat();
            if (trackedThreat != null) {
                if (!trackedThreat.key().equals(selectedTarget)) {
                    selectedTarget = trackedThreat.key();
                    manualAimPoint = null;
                    sync();
                }
                engage(trackedThreat, now, false, true);
                return;
            }
            // A missile selected without any interceptor in flight is dropped here; without
            // automatic attack the turret then idles at neutral instead of following it.
            if (target != null && target.missile()) {
                selectedTarget = null;
                manualAimPoint = null;
                target = null;
                setCannonFire(false);
                sync();
                if (!automaticAttack) {
                    returnBearingsToNeutral();
                    return;
                }
            }
        }
        if (automaticAttack) {
            // Structures are only fired on for 100 ticks before moving on to the next contact.
            boolean advance = target == null
                    || !canAutomaticallyAttack(target)
                    || (!target.key().living() && automaticStructureFireStartedAt != Long.MIN_VALUE
                    && now - automaticStructureFireStartedAt >= 100);
            // The structure window is opened in engage when a cannon becomes ready or a launch
            // succeeds. Example: opened at tick 500, from tick 600 on the next eligible contact is
            // taken; resetting the start time lets the new contact begin its own window.
            if (advance) {
                var next = nextAutomaticContact(selectedTarget);
                var nextKey = next == null ? null : next.key();
                // Objects.equals covers the null cases, so sync only runs when the chosen key
                // actually differs.
                if (!Objects.equals(selectedTarget, nextKey)) {
                    selectedTarget = nextKey;
                    sync();
                }
                target = next;
                automaticStructureFireStartedAt = Long.MIN_VALUE;
            } else
                target = selectedContact();
            // No eligible contact remains, so the stale selection is cleared.
            if (target == null && selectedTarget != null) {
                selectedTarget = null;
                sync();
            }
        }
        // Manual fire on a contact continues only while that contact is the current target; living
        // targets have no deadline, other contacts stop at manualFireUntil.
        boolean manualFiring = target != null
                && manualFireTarget != null
                && manualFireTarget.equals(target.key())
                && (target.key().living() || now < manualFireUntil);
        // Firing at a map point needs the cannon weapon, no contact target, a map point, no manual
        // contact and an open window from requestManualFire.
        boolean manualPointFiring = target == null && selectedWeapon == WeaponCategory.CANNON && manualAimPoint != null
                && manualFireTarget == null && now < manualFireUntil;
        // Clears manual fire state that no longer applies, so a later target cannot inherit an old
        // window.
        if (manualFireTarget != null && !manualFiring) {
            manualFireTarget = null;
            manualFireUntil = Long.MIN_VALUE;
        } else if (manualFireTarget == null && manualFireUntil != Long.MIN_VALUE && !manualPointFiring)
            manualFireUntil = Long.MIN_VALUE;
        // Without a target, a non-automatic selection is dropped and cannons stop; with the cannon
        // weapon and a map point the turret aims at the point, otherwise the bearings go to
        // neutral.
        if (target == null) {
            if (selectedTarget != null && !automaticAttack) {
                selectedTarget = null;
                sync();
            }
            setCannonFire(false);
            if (selectedWeapon == WeaponCategory.CANNON && manualAimPoint != null) {
                Vec3 resolvedAimPoint = resolveCannonMapAimPoint(manualAimPoint);
                // The point is snapped to the terrain surface; a sync happens only when that moved
                // it by more than 1e-4 blocks (1e-8 squared).
                if (resolvedAimPoint.distanceToSqr(manualAimPoint) > 1.0e-8) {
                    manualAimPoint = resolvedAimPoint;
                    sync();
                }
                engageFixedCannonPoint(resolvedAimPoint, manualPointFiring);
                return;
            }
            returnBearingsToNeutral();
            return;
        }
        // automaticAttack or manualFiring lets the selected weapon fire; the final false means
        // this is not missile defense.
        engage(target, now, automaticAttack || manualFiring, false);
    }

    /**
     * Adds a device to the matching list or slot and returns whether it was accepted. Laser
     * designators are always refused. A custom bearing is accepted only in the bearing, yaw or
     * pitch slot and only if it accepts this display; the generic bearing slot then takes the
     * custom bearing's default role. Unknown slots return false without changing anything.
     */
    public boolean bind(BindingSlot slot, BindingRef ref) {
        if (slot == BindingSlot.LASER_DESIGNATOR) return false;
        if (ref.isCustomBearing()) {
            CustomBearingEntity custom = ref.resolveCustomBearing(level);
            if (custom == null || (slot != BindingSlot.BEARING && slot != BindingSlot.YAW
                    && slot != BindingSlot.PITCH)
                    || !custom.fireControl().bind(this)) return false;
            // A custom bearing already bound in either role returns true without rebinding or
            // syncing.
            if (yawBearings.contains(ref) || pitchBearings.contains(ref)) return true;
            if (slot == BindingSlot.BEARING) slot = custom.fireControl().defaultRole();
        }
        if (slot == BindingSlot.CANNON_MOUNT) {
            if (!cannonMounts.contains(ref)) cannonMounts.add(ref);
        } else if (slot == BindingSlot.AA_MISSILE_LAUNCHER) {
            if (!aaLaunchers.contains(ref)) aaLaunchers.add(ref);
        } else if (slot == BindingSlot.CRUISE_MISSILE_LAUNCHER) {
            if (!cruiseLaunchers.contains(ref)) cruiseLaunchers.add(ref);
        } else if (slot == BindingSlot.BALLISTIC_MISSILE_LAUNCHER) {
            if (!ballisticLaunchers.contains(ref)) ballisticLaunchers.add(ref);
        } else if (slot == BindingSlot.YAW) {
            if (!yawBearings.contains(ref)) yawBearings.add(ref);
        } else if (slot == BindingSlot.PITCH) {
            if (!pitchBearings.contains(ref)) pitchBearings.add(ref);
            pitchOffsets.putIfAbsent(ref, Vec3.ZERO);
        } else if (slot == BindingSlot.FORWARD_INDICATOR) {
            if (!ForwardIndicatorCompat.isPresent(level, ref)) return false;
            bindings.put(slot, ref);
        } else if (slot == BindingSlot.RADAR_BEARING) {
            bindings.put(slot, ref);
        } else if (slot == BindingSlot.IFF_TRANSPONDER) {
            if (!iffTransponders.contains(ref)) iffTransponders.add(ref);
        } else if (slot == BindingSlot.BEARING) {
            // A swivel bearing put in the generic slot is sorted by its rotation axis: an axis
            // along Y makes it a yaw bearing, any other axis a pitch bearing.
            if (!(ref.resolve(level) instanceof SwivelBearingBlockEntity bearing)) return false;
            if (!(bearing.getBlockState().getBlock() instanceof SwivelBearingBlock block)) return false;
            List<BindingRef> target = block.getRotationAxis(bearing.getBlockState()) == Direction.Axis.Y
                    ? yawBearings : pitchBearings;
            if (!target.contains(ref)) target.add(ref);
        } else return false;
        // Maintaining a bearing right away puts it under stabilizer control and captures its
        // neutral angle on first contact.
        if (yawBearings.contains(ref)) maintainBearing(ref, true);
        if (pitchBearings.contains(ref)) maintainBearing(ref, false);
        sync();
        return true;
    }

    public void setSettings(boolean automaticAttack, double radarRange, double yawSpeed, double pitchSpeed,
                            double depressionLimit, double elevationLimit, boolean yawReversed, boolean pitchReversed,
                            double cannonFireRange, int mapUpdateIntervalSeconds, int mapResolution) {
        // Keeps the current cannon fire power for callers that do not send one.
        setSettings(automaticAttack, radarRange, yawSpeed, pitchSpeed, depressionLimit, elevationLimit,
                yawReversed, pitchReversed, cannonFireRange, cannonFirePower, mapUpdateIntervalSeconds,
                mapResolution);
    }

    public void setSettings(boolean automaticAttack, double radarRange, double yawSpeed, double pitchSpeed,
                            double depressionLimit, double elevationLimit, boolean yawReversed, boolean pitchReversed,
                            double cannonFireRange, int cannonFirePower, int mapUpdateIntervalSeconds,
                            int mapResolution) {
        // Toggling automatic attack closes any open structure fire window.
        if (this.automaticAttack != automaticAttack) automaticStructureFireStartedAt = Long.MIN_VALUE;
        this.automaticAttack = automaticAttack;
        // Every value is clamped rather than rejected. Examples: radar range 50 becomes 100,
        // elevation limit 95 becomes 89, map resolution 300 becomes 512.
        this.radarRange = Mth.clamp(radarRange, MIN_RANGE, MAX_RANGE);
        this.cannonFireRange = Mth.clamp(cannonFireRange, MIN_CANNON_FIRE_RANGE, MAX_CANNON_FIRE_RANGE);
        this.cannonFirePower = Mth.clamp(cannonFirePower, MIN_CANNON_FIRE_POWER, MAX_CANNON_FIRE_POWER);
        this.mapUpdateIntervalSeconds = Mth.clamp(mapUpdateIntervalSeconds, MIN_MAP_UPDATE_INTERVAL_SECONDS, MAX_MAP_UPDATE_INTERVAL_SECONDS);
        this.mapResolution = normalizeMapResolution(mapResolution);
        this.yawSpeed = Mth.clamp(yawSpeed, 0.0, 720.0);
        this.pitchSpeed = Mth.clamp(pitchSpeed, 0.0, 720.0);
        this.depressionLimit = Mth.clamp(depressionLimit, 0.0, 90.0);
        this.elevationLimit = Mth.clamp(elevationLimit, 0.0, 89.0);
        this.yawReversed = yawReversed;
        this.pitchReversed = pitchReversed;
        if (!automaticAttack) setCannonFire(false);
        sync();
    }

    public void setScanFilters(boolean structures, boolean living, boolean missiles) {
        // Unchanged filters return at once so repeated packets do not cause a sync.
        if (scanStructureContacts == structures && scanLivingContacts == living && scanMissileContacts == missiles) return;
        // Computed before the fields are overwritten, since it compares the old missile flag with
        // the new one.
        boolean missileFilterDisabled = scanMissileContacts && !missiles;
        scanStructureContacts = structures;
        scanLivingContacts = living;
        scanMissileContacts = missiles;
        // Contacts of newly disabled types leave tracking, velocity history and the published list
        // at once instead of waiting for the next scan.
        trackedContacts.entrySet().removeIf(entry -> !isContactTypeEnabled(entry.getValue()));
        contactLastSeen.keySet().retainAll(trackedContacts.keySet());
        previousCenters.keySet().retainAll(trackedContacts.keySet());
        updateContacts(contacts.stream().filter(this::isContactTypeEnabled).toList());
        // A selection or manual fire target that was just filtered out is cleared and cannons
        // stop.
        if (selectedTarget != null && getContact(selectedTarget) == null) {
            selectedTarget = null;
            automaticStructureFireStartedAt = Long.MIN_VALUE;
            setCannonFire(false);
        }
        if (manualFireTarget != null && getContact(manualFireTarget) == null) {
            manualFireTarget = null;
            manualFireUntil = Long.MIN_VALUE;
            setCannonFire(false);
        }
        if (missileFilterDisabled) AutoDefenseMissileGuidance.cancelPending(this);
        sync();
    }

    public void setAutomaticMissileDefense(boolean automaticMissileDefense) {
        // Repeated calls with the same value do nothing; turning defense off cancels pending
        // interceptors and releases the chunk tickets, turning it on takes them right away.
        if (this.automaticMissileDefense == automaticMissileDefense) return;
        this.automaticMissileDefense = automaticMissileDefense;
        if (!automaticMissileDefense) {
            AutoDefenseMissileGuidance.cancelPending(this);
            releaseDefenseVehicleTickets();
        } else {
            maintainDefenseVehicleTickets();
        }
        sync();
    }

    public void setAutomaticMissileDefenseRange(double range) {
        // Compared with Double.compare so an unchanged normalized value skips the sync.
        double next = normalizeMissileDefenseRange(range);
        if (Double.compare(automaticMissileDefenseRange, next) == 0) return;
        automaticMissileDefenseRange = next;
        sync();
    }

    /**
     * Rounds the proximity trigger to 0.5 steps and clamps it to 1..30.
     */
    public void setMissileProximityRange(double range) {
        // Example: 7.3 doubles to 14.6, rounds to 15 and halves to 7.5; 0.2 rounds to 0 and clamps
        // up to 1.0; 40 clamps to 30.
        double next = Mth.clamp(Math.round(range * 2.0) / 2.0, MIN_MISSILE_PROXIMITY_RANGE, MAX_MISSILE_PROXIMITY_RANGE);
        if (Double.compare(missileProximityRange, next) == 0) return;
        missileProximityRange = next;
        sync();
    }

    /**
     * Returns 0 for non-finite, non-positive or at least 10000 ranges; otherwise
     * rounds to steps of 10 within 50..9990.
     */
    public static double normalizeMissileDefenseRange(double range) {
        // Examples: 1234 becomes 1230 (round of 123.4 times 10); 20 is raised to 50; 9996 rounds
        // to 10000 and clamps to 9990; 10000, negative, zero, NaN and infinite inputs all give 0,
        // meaning unlimited.
        if (!Double.isFinite(range) || range <= 0.0 || range >= MAX_MISSILE_DEFENSE_RANGE) return UNLIMITED_MISSILE_DEFENSE_RANGE;
        return Mth.clamp(Math.round(Math.max(MIN_MISSILE_DEFENSE_RANGE, range) / 10.0) * 10.0, MIN_MISSILE_DEFENSE_RANGE, 9990.0);
    }

    public void setRadarRange(double radarRange) {
        double next = Mth.clamp(radarRange, MIN_RANGE, MAX_RANGE);
        // Changes under 0.01 are ignored, so repeated slider hits at the same spot do not sync.
        if (Math.abs(this.radarRange - next) < 0.01) return;
        this.radarRange = next;
        sync();
    }

    public void toggleAutomaticAttack() {
        // Any toggle ends manual fire and closes the structure fire window.
        automaticAttack = !automaticAttack;
        manualFireTarget = null;
        manualFireUntil = Long.MIN_VALUE;
        automaticStructureFireStartedAt = Long.MIN_VALUE;
        if (!automaticAttack) setCannonFire(false);
        sync();
    }

    public void toggleAutomaticMissileDefense() {
        setAutomaticMissileDefense(!automaticMissileDefense);
    }

    public void clearSelectedTarget() {
        // Clears every kind of selection, including the cruise salvo plan, and stops the cannons.
        selectedTarget = null;
        manualAimPoint = null;
        cruiseStrikeTargets.clear();
        manualFireTarget = null;
        manualFireUntil = Long.MIN_VALUE;
        automaticStructureFireStartedAt = Long.MIN_VALUE;
        setCannonFire(false);
        sync();
    }

    /**
     * Manual fire turns off automatic attack first, then fires at the selected
     * contact or the manual aim point.
     */
    public void requestManualFire() {
        // Only the cannon weapon uses this path. Without a contact, a map point opens a 100-tick
        // window; a living contact fires until lost, any other contact for 100 ticks. serverTick
        // checks these windows each tick.
        if (selectedWeapon != WeaponCategory.CANNON) return;
        Contact selected = selectedContact();
        if (selected == null && manualAimPoint == null) return;
        automaticAttack = false;
        if (selected == null) {
            manualFireTarget = null;
            manualFireUntil = level.getGameTime() + 100L;
        } else {
            manualFireTarget = selected.key();
            manualFireUntil = selected.key().living() ? Long.MAX_VALUE : level.getGameTime() + 100L;
        }
        sync();
    }

    /**
     * Fire only the currently selected target and arm a one-shot guidance
     * record before calling the launcher. This fires one radar missile.
     */
    public boolean requestMissileFire() {
        // Launches one AA missile at the selected contact from the first launcher that still has
        // radar ammunition, with a 2-tick cooldown shared with other missile requests. Guidance is
        // armed just before fireOne and cancelled when the launcher refuses, so a refused shot
        // leaves no armed record for the next launcher to inherit.
        if (selectedWeapon != WeaponCategory.AIR_DEFENSE || level == null || aaLaunchers.isEmpty()) return false;
        Contact selected = selectedContact();
        if (selected == null) return false;
        long now = level.getGameTime();
        if (lastMissileFire != Long.MIN_VALUE && now - lastMissileFire < 2L) return false;
        for (BindingRef launcher : aaLaunchers) {
            if (MianbaoAirDefenseCompat.getRadarAmmoCount(level, launcher) <= 0) continue;
            AutoDefenseMissileGuidance.armNext(this, launcher, selected);
            if (!MianbaoAirDefenseCompat.fireOne(level, launcher)) {
                AutoDefenseMissileGuidance.cancelNext(this);
                continue;
            }
            lastMissileFire = now;
            return true;
        }
        return false;
    }

    /**
     * Queue cruise launches without blocking the server tick; each queued
     * launch carries its own one-shot target plan.
     */
    public boolean requestCruiseMissileFire() {
        // Refuses while an earlier salvo is still queued or within 2 ticks of the last launch. In
        // multi-select mode the first cruiseSalvoCapacity plan entries are queued; otherwise the
        // selected contact, or failing that the map point, is the only target.
        if (selectedWeapon != WeaponCategory.CRUISE || level == null || cruiseLaunchers.isEmpty()
                || selectedCruiseType == null) return false;
        long now = level.getGameTime();
        if (!pendingCruiseLaunches.isEmpty()
                || (lastMissileFire != Long.MIN_VALUE && now - lastMissileFire < 2L)) return false;
        List<CruiseStrikeTarget> requestedTargets;
        if (cruiseMultiSelect) {
            requestedTargets = List.copyOf(cruiseStrikeTargets.subList(0,
                    Math.min(cruiseStrikeTargets.size(), cruiseSalvoCapacity)));
        } else {
            Contact selected = selectedContact();
            TargetKey targetKey = selected == null ? null : selected.key();
            Vec3 point = selected == null ? manualAimPoint : selected.center();
            requestedTargets = point == null ? List.of() : List.of(new CruiseStrikeTarget(targetKey, point));
        }
        if (requestedTargets.isEmpty()) return false;
        // A new request clears any terrain message left by the previous one.
        cruiseTerrainStatus = CruiseTerrainStatus.NONE;
        // Launches start 20 ticks out and are spaced 2 ticks apart; example: three targets queued
        // at tick 1000 launch no earlier than ticks 1020, 1022 and 1024.
        long launchAt = now + 20L;
        for (CruiseStrikeTarget strikeTarget : requestedTargets) {
            Contact contact = strikeTarget.targetKey() == null ? null
                    : getContact(strikeTarget.targetKey());
            // A contact still published gets its current centre; otherwise the point stored in the
            // plan is used.
            Vec3 initialTarget = contact == null ? strikeTarget.point() : contact.center();
            pendingCruiseLaunches.addLast(new PendingCruiseLaunch(launchAt, selectedCruiseType,
                    strikeTarget.targetKey(), strikeTarget.targetKey() == null
                    ? strikeTarget.point() : null, initialTarget));
            launchAt += 2L;
        }
        // Setting lastMissileFire at queue time also blocks other missile requests for 2 ticks.
        lastMissileFire = now;
        sync();
        return true;
    }

    /**
     * Fires one ballistic missile of the selected type at the selected contact
     * or the manual aim point.
     */
    public boolean requestBallisticMissileFire() {
        // Launches one ballistic missile from the first launcher holding the selected type, at the
        // selected contact or else the map point. Guidance receives the contact key, or the fixed
        // point when there is no contact, plus the current target position.
        if (selectedWeapon != WeaponCategory.BALLISTIC || level == null || ballisticLaunchers.isEmpty()) return false;
        Contact selected = selectedContact();
        Vec3 target = selected == null ? manualAimPoint : selected.center();
        if (target == null) return false;
        long now = level.getGameTime();
        if (lastMissileFire != Long.MIN_VALUE && now - lastMissileFire < 2L) return false;
        for (BindingRef launcher : ballisticLaunchers) {
            if (!MianbaoBallisticMissileCompat.hasType(level, launcher, selectedBallisticType)) continue;
            BallisticMissileGuidance.armNext(this, launcher, selected == null ? null : selected.key(),
                    selected == null ? target : null, target);
            if (!MianbaoBallisticMissileCompat.fire(level, launcher)) {
                BallisticMissileGuidance.cancelPending(this);
                continue;
            }
            lastMissileFire = now;
            // A forced recount updates the available types right after the launch instead of after
            // the 10-tick throttle.
            updateCruiseAvailability(true);
            sync();
            return true;
        }
        return false;
    }

    /**
     * Releases at most one queued cruise launch per tick, once both its own launch tick and the
     * 2-tick spacing have passed. Map-point strikes under mathematical missile flight first wait
     * for a ground height; launchers are then tried round-robin, and an entry no launcher could
     * fire is dropped.
     */
    private void tickPendingCruiseLaunch(long now) {
        PendingCruiseLaunch pending = pendingCruiseLaunches.peekFirst();
        if (pending == null || now < pending.launchAt() || now < nextCruiseLaunchAt) return;
        Vec3 target = pending.initialTarget();
        Vec3 groundPointToRefresh = pending.fixedPoint();
        if (groundPointToRefresh != null && FireControlSettings.mathematicalMissileFlight()) {
            Vec3 groundTarget = resolveMathematicalCruiseGroundTarget(groundPointToRefresh);
            // No ground height yet: the first miss starts a 60-tick wait shown as READING;
            // reaching the deadline drops this entry and shows UNAVAILABLE. Later entries in the
            // queue are not touched.
            if (groundTarget == null) {
                if (cruiseTerrainReadDeadline == 0L) {
                    cruiseTerrainReadDeadline = now + CRUISE_TERRAIN_READ_TIMEOUT_TICKS;
                    cruiseTerrainStatus = CruiseTerrainStatus.READING;
                    sync();
                } else if (now >= cruiseTerrainReadDeadline) {
                    pendingCruiseLaunches.removeFirst();
                    cruiseTerrainReadDeadline = 0L;
                    cruiseTerrainStatus = CruiseTerrainStatus.UNAVAILABLE;
                    sync();
                }
                return;
            }
            // Once resolved, the surface point replaces the stored target and no fixed point is
            // passed on to guidance.
            target = groundTarget;
            groundPointToRefresh = null;
        }
        // Any successful height read, or a strike that needs none, ends the wait and clears a
        // READING message.
        cruiseTerrainReadDeadline = 0L;
        if (cruiseTerrainStatus == CruiseTerrainStatus.READING) cruiseTerrainStatus = CruiseTerrainStatus.NONE;
        int size = cruiseLaunchers.size();
        for (int offset = 0; offset < size; offset++) {
            // Example: three launchers with cruiseRoundRobin 2 are tried in order 2, 0, 1; if
            // launcher 0 fires, cruiseRoundRobin becomes 1.
            int index = Math.floorMod(cruiseRoundRobin + offset, size);
            BindingRef launcher = cruiseLaunchers.get(index);
            if (!MianbaoCruiseMissileCompat.hasType(level, launcher, pending.type())) continue;
            CruiseMissileGuidance.armNext(this, launcher, pending.type(), pending.targetKey(),
                    groundPointToRefresh, target);
            if (!MianbaoCruiseMissileCompat.fire(level, launcher, pending.type(), target)) {
                CruiseMissileGuidance.cancelNext(this);
                continue;
            }
            cruiseRoundRobin = (index + 1) % Math.max(1, size);
            pendingCruiseLaunches.removeFirst();
            nextCruiseLaunchAt = now + 2L;
            lastMissileFire = now;
            updateCruiseAvailability(true);
            sync();
            return;
        }
        // No launcher had the type or all refused, so the entry is discarded rather than blocking
        // the queue.
        pendingCruiseLaunches.removeFirst();
        sync();
    }

    @Nullable
    private Vec3 resolveMathematicalCruiseGroundTarget(Vec3 point) {
        // Returns null when the root level is not a server level or the height is not finite or
        // not above the minimum build height; otherwise the point is placed half a block below the
        // reported height.
        if (!(SubLevelContainer.getContainer(level).getLevel() instanceof ServerLevel root)) return null;
        double height = MathematicalMissileManager.groundHeight(root, point.x, point.z);
        return Double.isFinite(height) && height > root.getMinBuildHeight()
                ? new Vec3(point.x, height - 0.5, point.z) : null;
    }

    public void toggleCruiseMultiSelect() {
        if (selectedWeapon != WeaponCategory.CRUISE) {
            return;
        }

        // Entering multi-select seeds the plan with the current contact or map point; leaving it
        // turns the first plan entry back into a single selection.
        cruiseMultiSelect = !cruiseMultiSelect;
        if (cruiseMultiSelect) {
            cruiseStrikeTargets.clear();
            Contact contact = selectedContact();
            if (contact != null) {
                cruiseStrikeTargets.add(new CruiseStrikeTarget(contact.key(), contact.center()));
            } else if (manualAimPoint != null) {
                cruiseStrikeTargets.add(new CruiseStrikeTarget(null, manualAimPoint));
            }
            trimCruiseStrikeTargets();
        } else if (!cruiseStrikeTargets.isEmpty()) {
            CruiseStrikeTarget first = cruiseStrikeTargets.get(0);
            selectedTarget = first.targetKey();
            manualAimPoint = first.targetKey() == null ? first.point() : null;
            cruiseStrikeTargets.clear();
        }
        sync();
    }

    public void selectWeapon(WeaponCategory nextWeapon) {
        // Re-selecting the same weapon does nothing; switching ends manual fire and stops the
        // cannons.
        if (nextWeapon == null || selectedWeapon == nextWeapon) {
            return;
        }
        selectedWeapon = nextWeapon;
        manualFireTarget = null;
        manualFireUntil = Long.MIN_VALUE;
        setCannonFire(false);
        sync();
    }

    public void cycleCruiseMissileType() {
        // Nothing to cycle when no launcher holds any cruise type.
        if (availableCruiseTypes.isEmpty()) {
            return;
        }
        MianbaoCruiseMissileCompat.Type[] values = MianbaoCruiseMissileCompat.Type.values();
        int start = selectedCruiseType == null ? -1 : selectedCruiseType.ordinal();
        // Walks the ordinals after the current type and wraps around. Example: types A, B, C with
        // B selected and only A available: C is skipped, then A is chosen; with only B available
        // the loop ends on B itself at the last step.
        for (int step = 1; step <= values.length; step++) {
            MianbaoCruiseMissileCompat.Type candidate = values[Math.floorMod(start + step, values.length)];
            if (availableCruiseTypes.contains(candidate)) {
                selectedCruiseType = candidate;
                // A forced recount refreshes salvo capacity for the newly selected type.
                updateCruiseAvailability(true);
                sync();
                return;
            }
        }
    }

    public void cycleBallisticMissileType() {
        if (availableBallisticTypes.isEmpty()) {
            return;
        }
        MianbaoBallisticMissileCompat.Type[] values = MianbaoBallisticMissileCompat.Type.values();
        int start = selectedBallisticType == null ? -1 : selectedBallisticType.ordinal();
        for (int step = 1; step <= values.length; step++) {
            MianbaoBallisticMissileCompat.Type candidate = values[Math.floorMod(start + step, values.length)];
            if (availableBallisticTypes.contains(candidate)) {
                selectedBallisticType = candidate;
                sync();
                return;
            }
        }
    }

    public boolean requestContextFire() {
        return switch (selectedWeapon) {
            case CANNON -> {
                // requestManualFire returns nothing, so the cannon case reports whether a contact
                // or point existed to fire at.
                boolean hasTarget = selectedContact() != null || manualAimPoint != null;
                requestManualFire();
                yield hasTarget;
            }
            case AIR_DEFENSE -> requestMissileFire();
            case CRUISE -> requestCruiseMissileFire();
            case BALLISTIC -> requestBallisticMissileFire();
        };
    }

    /**
     * Maps a click in canvas coordinates to an action and returns false only for clicks outside
     * every button and outside the radar area. The video button is checked first, and while the
     * video plays every other click is swallowed.
     */
    public boolean handleScreenInteraction(ConnectedDisplayLayout.ScreenHit hit) {
        double x = hit.canvasX();
        double y = hit.canvasY();
        if (ConnectedDisplayLayout.inside(x, y, 1480, 5, 1682, 37)) {
            toggleGodModeVideo();
            return true;
        }
        if (godModeVideoPlaying) {
            return true;
        }
        if (ConnectedDisplayLayout.inside(x, y, 1035, 78, 1180, 142)) {
            selectWeapon(WeaponCategory.CANNON);
            return true;
        }
        if (ConnectedDisplayLayout.inside(x, y, 1195, 78, 1340, 142)) {
            selectWeapon(WeaponCategory.AIR_DEFENSE);
            return true;
        }
        if (ConnectedDisplayLayout.inside(x, y, 1355, 78, 1500, 142)) {
            selectWeapon(WeaponCategory.CRUISE);
            return true;
        }
        if (ConnectedDisplayLayout.inside(x, y, 1515, 78, 1662, 142)) {
            selectWeapon(WeaponCategory.BALLISTIC);
            return true;
        }
        if (ConnectedDisplayLayout.inside(x, y, 1035, 162, 1662, 222)) {
            if (selectedWeapon == WeaponCategory.CRUISE) {
                cycleCruiseMissileType();
            } else if (selectedWeapon == WeaponCategory.BALLISTIC) {
                cycleBallisticMissileType();
            }
            return true;
        }
        if (ConnectedDisplayLayout.inside(x, y, 1432, 564, 1635, 616)) {
            toggleCruiseMultiSelect();
            return true;
        }
        if (ConnectedDisplayLayout.inside(x, y, 1065, 291, 1635, 311)) {
            setRadarRange(ConnectedDisplayLayout.sliderRange(x));
            return true;
        }
        if (ConnectedDisplayLayout.inside(x, y, 1065, 367, 1635, 387)) {
            setAutomaticMissileDefenseRange(ConnectedDisplayLayout.defenseSliderRange(x));
            return true;
        }
        if (ConnectedDisplayLayout.inside(x, y, 1065, 443, 1635, 463)) {
            setMissileProximityRange(ConnectedDisplayLayout.proximitySliderRange(x));
            return true;
        }
        if (ConnectedDisplayLayout.inside(x, y, 1035, 480, 1338, 534)) {
            toggleAutomaticAttack();
            return true;
        }
        if (ConnectedDisplayLayout.inside(x, y, 1362, 480, 1662, 534)) {
            toggleAutomaticMissileDefense();
            return true;
        }
        if (ConnectedDisplayLayout.inside(x, y, 1035, 704, 1338, 784)) {
            requestContextFire();
            return true;
        }
        if (ConnectedDisplayLayout.inside(x, y, 1362, 704, 1662, 784)) {
            clearSelectedTarget();
            return true;
        }
        // The radar area spans canvas x 0 to 1000 and y 42 to 1001; anything outside it that hit
        // no button is left for the caller.
        if (x < 0 || x > 1000 || y < 42 || y > 1001) {
            return false;
        }

        ConnectedDisplayLayout.RadarGeometry geometry =
                ConnectedDisplayLayout.radarGeometry(hit.wallWidth(), hit.wallHeight());
        Vec3 origin = radarOrigin();
        Contact chosen = null;
        // Contacts within 30 canvas pixels of the click can be picked.
        double nearestSq = 30.0 * 30.0;
        // Because nearestSq shrinks as matches are found, the closest contact wins. Example:
        // contacts 10 and 25 pixels from the click both qualify, and the one at 10 is chosen.
        for (Contact contact : contacts) {
            ConnectedDisplayLayout.RadarPoint point = ConnectedDisplayLayout.radarPoint(
                    contact.center(),
                    origin,
                    radarRange,
                    geometry);
            double distanceSq = (point.x() - x) * (point.x() - x) + (point.y() - y) * (point.y() - y);
            if (distanceSq <= nearestSq) {
                nearestSq = distanceSq;
                chosen = contact;
            }
        }

        // With no contact hit, the click is converted back to a world point using the same radar
        // geometry and map resolution the console draws with.
        Vec3 clickedPoint = chosen == null
                ? ConnectedDisplayLayout.radarWorldPoint(
                x,
                y,
                origin,
                radarRange,
                geometry,
                mapResolution)
                : chosen.center();
        // In cruise multi-select mode the click toggles a plan entry instead of replacing the
        // selection.
        if (selectedWeapon == WeaponCategory.CRUISE && cruiseMultiSelect) {
            toggleCruiseStrikeTarget(chosen == null ? null : chosen.key(), clickedPoint);
        } else if (chosen == null) {
            manualAimPoint = clickedPoint;
            selectedTarget = null;
        } else {
            selectedTarget = chosen.key();
            manualAimPoint = null;
        }
        // Any radar click hands control back to the player: automatic attack and manual fire stop.
        automaticAttack = false;
        manualFireTarget = null;
        manualFireUntil = Long.MIN_VALUE;
        setCannonFire(false);
        sync();
        return true;
    }

    public boolean isGodModeVideoPlaying() {
        return godModeVideoPlaying;
    }

    public long getGodModeVideoStartedAt() {
        return godModeVideoStartedAt;
    }

    private void toggleGodModeVideo() {
        // Only the server flips the flag; the client learns of it from the synced tag.
        if (level == null || level.isClientSide) {
            return;
        }
        godModeVideoPlaying = !godModeVideoPlaying;
        godModeVideoStartedAt = godModeVideoPlaying ? level.getGameTime() : Long.MIN_VALUE;
        sync();
    }

    /**
     * Console map counterpart of a radar click. Non-finite coordinates are ignored. A clicked
     * contact is looked up by key and only used if it is still published; a ground point takes the
     * radar origin's height.
     */
    public void handleConsoleMapInteraction(@Nullable UUID targetId, boolean living, double worldX, double worldZ) {
        if (!Double.isFinite(worldX) || !Double.isFinite(worldZ)) {
            return;
        }
        Contact contact = null;
        if (targetId != null) {
            TargetKey key = new TargetKey(targetId, living);
            contact = getContact(key);
        }
        Vec3 point = contact == null
                ? new Vec3(worldX, radarOrigin().y, worldZ)
                : contact.center();
        if (selectedWeapon == WeaponCategory.CRUISE && cruiseMultiSelect) {
            toggleCruiseStrikeTarget(contact == null ? null : contact.key(), point);
        } else if (contact == null) {
            manualAimPoint = point;
            selectedTarget = null;
        } else {
            selectedTarget = contact.key();
            manualAimPoint = null;
        }
        automaticAttack = false;
        manualFireTarget = null;
        manualFireUntil = Long.MIN_VALUE;
        setCannonFire(false);
        sync();
    }

    public void handleConsoleMapCancel(@Nullable UUID targetId, boolean living, double worldX, double worldZ) {
        if (!Double.isFinite(worldX) || !Double.isFinite(worldZ)) {
            return;
        }
        TargetKey clickedKey = targetId == null ? null : new TargetKey(targetId, living);
        // Match tolerance is one map pixel in blocks, at least 2. Example: radar range 2000 at
        // resolution 256 gives 7.8125 blocks; range 100 at 512 gives 0.195, raised to 2.
        double pixel = Math.max(2.0, radarRange / Math.max(64.0, mapResolution));
        if (selectedWeapon == WeaponCategory.CRUISE && cruiseMultiSelect) {
            int existing = -1;
            for (int index = 0; index < cruiseStrikeTargets.size(); index++) {
                CruiseStrikeTarget target = cruiseStrikeTargets.get(index);
                // Contact entries match by key; point entries match when the horizontal distance
                // to the click is within the tolerance, since the click's height is replaced by
                // the entry's own.
                boolean sameTarget = clickedKey != null
                        ? clickedKey.equals(target.targetKey())
                        : target.targetKey() == null && target.point()
                        .distanceToSqr(new Vec3(worldX, target.point().y, worldZ)) <= pixel * pixel;
                if (sameTarget) {
                    existing = index;
                    break;
                }
            }
            if (existing < 0) {
                return;
            }
            cruiseStrikeTargets.remove(existing);
            // After removing an entry the selection mirrors the last remaining entry, or clears
            // when the plan is empty.
            if (cruiseStrikeTargets.isEmpty()) {
                selectedTarget = null;
                manualAimPoint = null;
            } else {
                CruiseStrikeTarget last = cruiseStrikeTargets.get(cruiseStrikeTargets.size() - 1);
                selectedTarget = last.targetKey();
                manualAimPoint = last.targetKey() == null ? last.point() : null;
            }
            automaticAttack = false;
            manualFireTarget = null;
            manualFireUntil = Long.MIN_VALUE;
            setCannonFire(false);
            sync();
        } else if (clickedKey != null && clickedKey.equals(selectedTarget)) {
            clearSelectedTarget();
        } else if (clickedKey == null && manualAimPoint != null
                && manualAimPoint.distanceToSqr(new Vec3(worldX, manualAimPoint.y, worldZ)) <= pixel * pixel) {
            clearSelectedTarget();
        }
    }

    public boolean isAutomaticAttack() {
        return automaticAttack;
    }

    public boolean isScanningStructures() {
        return scanStructureContacts;
    }

    public boolean isScanningLiving() {
        return scanLivingContacts;
    }

    public boolean isScanningMissiles() {
        return scanMissileContacts;
    }

    public boolean isAutomaticMissileDefense() {
        return automaticMissileDefense;
    }

    public double getAutomaticMissileDefenseRange() {
        return automaticMissileDefenseRange;
    }

    public double getMissileProximityRange() {
        return missileProximityRange;
    }

    public double getRadarRange() {
        return radarRange;
    }

    public double getCannonFireRange() {
        return cannonFireRange;
    }

    public int getCannonFirePower() {
        return cannonFirePower;
    }

    public int getMapUpdateIntervalSeconds() {
        return mapUpdateIntervalSeconds;
    }

    public int getMapResolution() {
        return mapResolution;
    }

    public double getYawSpeed() {
        return yawSpeed;
    }

    public double getPitchSpeed() {
        return pitchSpeed;
    }

    public double getDepressionLimit() {
        return depressionLimit;
    }

    public double getElevationLimit() {
        return elevationLimit;
    }

    public boolean isYawReversed() {
        return yawReversed;
    }

    public boolean isPitchReversed() {
        return pitchReversed;
    }

    public boolean hasBoundMissileLauncher() {
        return !aaLaunchers.isEmpty();
    }

    public boolean hasCruiseMissileAvailable() {
        return !availableCruiseTypes.isEmpty();
    }

    public boolean hasBallisticMissileAvailable() {
        // True only while the currently selected ballistic type is among the available ones.
        return selectedBallisticType != null && availableBallisticTypes.contains(selectedBallisticType);
    }

    public WeaponCategory getSelectedWeapon() {
        return selectedWeapon;
    }

    public MianbaoCruiseMissileCompat.Type getSelectedCruiseType() {
        return selectedCruiseType;
    }

    public CruiseTerrainStatus getCruiseTerrainStatus() {
        return cruiseTerrainStatus;
    }

    public MianbaoBallisticMissileCompat.Type getSelectedBallisticType() {
        return selectedBallisticType;
    }

    public Set<MianbaoCruiseMissileCompat.Type> getAvailableCruiseTypes() {
        return availableCruiseTypes;
    }

    public boolean isCruiseMultiSelect() {
        // Multi-select only counts while the cruise weapon is selected, even if the flag stays
        // set.
        return cruiseMultiSelect && selectedWeapon == WeaponCategory.CRUISE;
    }

    public int getCruiseSalvoCapacity() {
        return cruiseSalvoCapacity;
    }

    public List<CruiseStrikeTarget> getCruiseStrikeTargets() {
        return List.copyOf(cruiseStrikeTargets);
    }

    @Nullable
    public Vec3 getManualAimPoint() {
        return manualAimPoint;
    }

    public List<CruiseTelemetry> getCruiseTelemetry() {
        return List.copyOf(cruiseTelemetry.values());
    }

    public List<BallisticTelemetry> getBallisticTelemetry() {
        return List.copyOf(ballisticTelemetry.values());
    }

    public String cruiseOwnershipToken() {
        // The token is the packed block position plus the containing sub-level id, or root;
        // scanMissiles and isIncomingMissileThreat compare it with a missile's
        // CreateFireControlCruiseOwner data to skip this display's own missiles.
        SubLevel subLevel = Sable.HELPER.getContaining(this);
        return worldPosition.asLong() + ":" + (subLevel == null ? "root" : subLevel.getUniqueId().toString());
    }

    @Nullable
    public TargetKey getSelectedTarget() {
        return selectedTarget;
    }

    public boolean isSelected(Contact contact) {
        return selectedTarget != null && selectedTarget.equals(contact.key());
    }

    public boolean isCruiseStrikeTarget(Contact contact) {
        if (contact == null) {
            return false;
        }
        for (CruiseStrikeTarget target : cruiseStrikeTargets) {
            if (contact.key().equals(target.targetKey())) {
                return true;
            }
        }
        return false;
    }

    public Vec3 getRadarWorldOrigin() {
        return radarOrigin();
    }

    public boolean isRadarMemoryActive() {
        return isRadarActive();
    }

    public List<Contact> getContacts() {
        // Client copies pass the synced list through client-side visibility and radar memory; the
        // server returns the raw published list.
        return level != null && level.isClientSide
                ? ClientRadarMemory.display(this, ClientRadarVisibility.display(this, contacts))
                : contacts;
    }

    public long getContactSampleTick(TargetKey key) {
        // Long.MIN_VALUE when the key was never seen or has expired.
        return contactLastSeen.getOrDefault(key, Long.MIN_VALUE);
    }

    public static List<RwrThreat> collectRwrRadarThreats(
            Level receiverLevel,
            Set<UUID> receiverStructureIds,
            Vec3 receiverOrigin,
            double detectionRange) {
        // Lists the active radar displays that are currently painting the receiver: same server
        // and dimension, not mounted on the receiver's own structure, with a fresh structure
        // contact whose key or members include a receiver id, and with their radar origin inside
        // detectionRange. Missing receiver data gives an empty list.
        if (receiverLevel == null || receiverStructureIds == null || receiverStructureIds.isEmpty()) {
            return List.of();
        }
        // Squared range lets the distance test skip a square root.
        double maxRangeSq = detectionRange * detectionRange;
        List<RwrThreat> threats = new ArrayList<>();
        for (ConnectedDisplayBlockEntity display : Set.copyOf(ACTIVE_DISPLAYS)) {
            Level level = display == null ? null : display.getLevel();
            if (display == null || display.isRemoved() || level == null || level.isClientSide
                    || level.getServer() != receiverLevel.getServer()
                    || !level.dimension().equals(receiverLevel.dimension())
                    || !display.isRadarActive()) {
                continue;
            }
            SubLevel ownerBoat = Sable.HELPER.getContaining(display);
            if (ownerBoat != null && receiverStructureIds.contains(ownerBoat.getUniqueId())) {
                continue;
            }
            // Living and missile contacts are ignored; only a structure contact sampled within the
            // last 3 ticks counts as painting.
            boolean scanningReceiver = display.contacts.stream().anyMatch(contact ->
                    !contact.key().living()
                            && !contact.missile()
                            && isFreshRwrContact(
                            display.getContactSampleTick(contact.key()),
                            level.getGameTime())
                            && (receiverStructureIds.contains(contact.key().id())
                            || intersects(contact.members(), receiverStructureIds)));
            if (!scanningReceiver) {
                continue;
            }
            Vec3 origin = display.radarOrigin();
            if (origin.distanceToSqr(receiverOrigin) <= maxRangeSq) {
                threats.add(new RwrThreat(
                        RwrThreat.sourceId(
                                "connected-display",
                                level,
                                display.getBlockPos(),
                                ownerBoat == null ? null : ownerBoat.getUniqueId()),
                        RwrThreat.Type.AAA,
                        origin,
                        false));
            }
        }
        return List.copyOf(threats);
    }

    // A contact counts as fresh when it was sampled within the last 3 ticks.
    private static boolean isFreshRwrContact(long sampleTick, long gameTime) {
        // Example: sampled at tick 100, the contact is fresh through tick 103 and stale at 104.
        // With scans every 2 ticks, a contact seen in each scan stays fresh; a sample tick ahead
        // of gameTime is never fresh.
        return sampleTick != Long.MIN_VALUE
                && gameTime >= sampleTick
                && gameTime - sampleTick <= 3L;
    }

    private static boolean intersects(Set<UUID> left, Set<UUID> right) {
        if (left == null || right == null || left.isEmpty() || right.isEmpty()) {
            return false;
        }
        // Iterates the smaller set and probes the larger one, so the cost follows the smaller
        // size.
        Set<UUID> smaller = left.size() <= right.size() ? left : right;
        Set<UUID> larger = smaller == left ? right : left;
        for (UUID id : smaller) {
            if (larger.contains(id)) {
                return true;
            }
        }
        return false;
    }

    /** 设备视图；真正存储由各具体绑定列表承担。 */
    public record Device(BindingSlot slot, BindingRef ref) {
    }

    /**
     * Linear lookup in the published list only, so contacts still held in trackedContacts but cut
     * from the 64-entry list are not found.
     */
    @Nullable
    public Contact getContact(TargetKey key) {
        if (key == null) {
            return null;
        }
        for (Contact contact : contacts) {
            if (key.equals(contact.key())) {
                return contact;
            }
        }
        return null;
    }

    /** 巡航导弹推送实时状态；按 id 缓存，状态变化且为偶数 tick 时同步。 */
    public void updateCruiseTelemetry(CruiseTelemetry telemetry) {
        if (telemetry == null || level == null || level.isClientSide) {
            return;
        }

        // put returns the previous entry, so the first report for an id (previous null) always
        // counts as a change. A change at an odd age is stored and sent with the next sync.
        CruiseTelemetry previous = cruiseTelemetry.put(telemetry.id(), telemetry);
        if (!telemetry.equals(previous) && (telemetry.ageTicks() & 1) == 0) {
            sync();
        }
    }

    public void removeCruiseTelemetry(UUID id) {
        // Syncs only when an entry was actually removed.
        if (id == null || cruiseTelemetry.remove(id) == null) {
            return;
        }

        sync();
    }

    /** 弹道导弹遥测，以 id 为键缓存。 */
    public void updateBallisticTelemetry(BallisticTelemetry telemetry) {
        if (telemetry == null || level == null || level.isClientSide) {
            return;
        }

        BallisticTelemetry previous = ballisticTelemetry.put(telemetry.id(), telemetry);
        if (!telemetry.equals(previous) && (telemetry.ageTicks() & 1) == 0) {
            sync();
        }
    }

    public void removeBallisticTelemetry(UUID id) {
        if (id == null || ballisticTelemetry.remove(id) == null) {
            return;
        }

        sync();
    }

    /** 给 GUI 的快照；调用方不能修改内部绑定。 */
    public List<Device> getDevices() {
        List<Device> result = new ArrayList<>();
        // Single slots come first, then each list in a fixed order, so the GUI sees a stable
        // device order.
        bindings.forEach((slot, ref) -> result.add(new Device(slot, ref)));
        yawBearings.forEach(ref -> result.add(new Device(BindingSlot.YAW, ref)));
        pitchBearings.forEach(ref -> result.add(new Device(BindingSlot.PITCH, ref)));
        cannonMounts.forEach(ref -> result.add(new Device(BindingSlot.CANNON_MOUNT, ref)));
        aaLaunchers.forEach(ref -> result.add(new Device(BindingSlot.AA_MISSILE_LAUNCHER, ref)));
        cruiseLaunchers.forEach(ref -> result.add(new Device(BindingSlot.CRUISE_MISSILE_LAUNCHER, ref)));
        ballisticLaunchers.forEach(ref -> result.add(new Device(BindingSlot.BALLISTIC_MISSILE_LAUNCHER, ref)));
        iffTransponders.forEach(ref -> result.add(new Device(BindingSlot.IFF_TRANSPONDER, ref)));
        return List.copyOf(result);
    }

    boolean hasBindings() {
        return !bindings.isEmpty() || !yawBearings.isEmpty() || !pitchBearings.isEmpty()
                || !cannonMounts.isEmpty() || !aaLaunchers.isEmpty()
                || !cruiseLaunchers.isEmpty() || !ballisticLaunchers.isEmpty()
                || !iffTransponders.isEmpty();
    }

    /** 是否有任何偏离默认值的配置。 */
    boolean hasConfiguredSettings() {
        // Compares against hard-coded defaults, using a 0.01 tolerance for decimal settings;
        // settings not listed here, such as automatic attack or cannon fire power, do not count.
        return automaticMissileDefense
                || !previewBearingSettings.isEmpty()
                || automaticMissileDefenseRange != UNLIMITED_MISSILE_DEFENSE_RANGE
                || missileProximityRange != DEFAULT_MISSILE_PROXIMITY_RANGE
                || !scanStructureContacts
                || !scanLivingContacts
                || !scanMissileContacts
                || Math.abs(radarRange - 2000.0) >= 0.01
                || Math.abs(cannonFireRange - MAX_CANNON_FIRE_RANGE) >= 0.01
                || Math.abs(yawSpeed - 120.0) >= 0.01
                || Math.abs(pitchSpeed - 90.0) >= 0.01
                || Math.abs(depressionLimit - 20.0) >= 0.01
                || Math.abs(elevationLimit - 45.0) >= 0.01
                || mapUpdateIntervalSeconds != DEFAULT_MAP_UPDATE_INTERVAL_SECONDS
                || mapResolution != DEFAULT_MAP_RESOLUTION
                || selectedWeapon != WeaponCategory.CANNON
                || manualAimPoint != null
                || yawReversed
                || pitchReversed;
    }

    public boolean isBound(BindingRef ref) {
        // Checks every list and the slot map, so a ref bound under any role counts.
        return bindings.containsValue(ref) || yawBearings.contains(ref) || pitchBearings.contains(ref)
                || cannonMounts.contains(ref) || aaLaunchers.contains(ref)
                || cruiseLaunchers.contains(ref) || ballisticLaunchers.contains(ref)
                || iffTransponders.contains(ref);
    }

    public List<BindingRef> getIffTransponderBindings() {
        return List.copyOf(iffTransponders);
    }

    /** 返回本结构所含 sub-level 的 id，供 IFF 识别使用。 */
    public Set<UUID> getOwnStructureIdsForIff() {
        if (level == null) {
            return Set.of();
        }
        // Uses the cached topology, so structures joined to the display through bindings count as
        // its own.
        return Set.copyOf(ownStructureIds(subLevelTopology(level.getGameTime())));
    }

    /** 优先读取真实预览体的偏移量，其次是保存的设置。 */
    public Vec3 getPitchOffset(BindingRef ref) {
        // A resolved custom bearing's live offset wins, then the stored preview settings, then the
        // saved pitch offset, then zero.
        CustomBearingEntity custom = ref == null ? null : ref.resolveCustomBearing(level);
        if (custom != null) {
            return custom.settings().offset();
        }
        if (previewBearingSettings.containsKey(ref)) {
            return previewBearingSettings.get(ref).offset();
        }
        return ref == null ? Vec3.ZERO : pitchOffsets.getOrDefault(ref, Vec3.ZERO);
    }

    /** 返回轴设置，缺省时按当前默认值生成；存在预览体时使用其偏移量。 */
    public PreviewBearingSettings getPreviewBearingSettings(BindingSlot slot, BindingRef ref) {
        // A missing entry is built from the display-wide settings; yaw defaults to limits of 90
        // and 89 degrees and no offset, pitch to the display's depression, elevation and pitch
        // offset. A resolved custom bearing always supplies the live offset and pivot offset.
        PreviewBearingSettings stored = previewBearingSettings.get(ref);
        boolean yaw = slot == BindingSlot.YAW;
        if (stored == null) {
            stored = new PreviewBearingSettings(
                    yaw ? 90.0 : depressionLimit,
                    yaw ? 89.0 : elevationLimit,
                    yaw ? yawSpeed : pitchSpeed,
                    yaw ? yawReversed : pitchReversed,
                    false,
                    yaw ? Vec3.ZERO : getPitchOffset(ref),
                    YawLimits.UNLIMITED);
        }
        CustomBearingEntity custom = ref == null ? null : ref.resolveCustomBearing(level);
        return custom == null ? stored
                : stored.withOffsets(custom.settings().offset(), custom.settings().pivotOffset());
    }

    /** 校验并保存本轴设置，同时写入预览体。 */
    public void setPreviewBearingSettings(
            BindingSlot slot, BindingRef ref, PreviewBearingSettings settings) {
        // Accepts settings only for a ref bound in the matching yaw or pitch list, targeting this
        // level, with finite values. The clamped settings go to the custom bearing's offsets, are
        // stored without the pivot offset (read back live from the custom bearing), are mirrored
        // into pitchOffsets for pitch, and the bearing is maintained at once.
        List<BindingRef> refs = slot == BindingSlot.YAW ? yawBearings
                : slot == BindingSlot.PITCH ? pitchBearings : List.of();
        if (level == null || !refs.contains(ref) || !ref.isSameTarget(level)
                || !settings.finite()) {
            return;
        }
        PreviewBearingSettings s = settings.clamped();
        CustomBearingEntity custom = ref.resolveCustomBearing(level);
        if (custom != null) {
            custom.fireControl().setOffsets(s.offset(), s.pivotOffset());
        }
        previewBearingSettings.put(ref, s.withOffsets(s.offset(), null));
        if (slot == BindingSlot.PITCH) {
            pitchOffsets.put(ref, s.offset());
        }
        maintainBearing(ref, slot == BindingSlot.YAW);
        sync();
    }

    /** 保存俯仰轴的偏移量（限制在 ±20 格内）并写入真实预览体。 */
    public void setPitchOffset(BindingRef ref, Vec3 offset) {
        // Accepts only bound pitch bearings and finite offsets; each axis is clamped to plus or
        // minus 20. Example: (25, -3, -40) becomes (20, -3, -20). Stored preview settings keep
        // every field except the new offset.
        if (ref == null || !pitchBearings.contains(ref) || offset == null
                || !Double.isFinite(offset.x) || !Double.isFinite(offset.y)
                || !Double.isFinite(offset.z)) {
            return;
        }
        CustomBearingEntity custom = ref.resolveCustomBearing(level);
        if (custom != null) {
            custom.fireControl().setOffsets(new Vec3(
                    Mth.clamp(offset.x, -20.0, 20.0),
                    Mth.clamp(offset.y, -20.0, 20.0),
                    Mth.clamp(offset.z, -20.0, 20.0)), null);
        }
        pitchOffsets.put(ref, new Vec3(
                Mth.clamp(offset.x, -20.0, 20.0),
                Mth.clamp(offset.y, -20.0, 20.0),
                Mth.clamp(offset.z, -20.0, 20.0)));
        if (previewBearingSettings.containsKey(ref)) {
            PreviewBearingSettings s = previewBearingSettings.get(ref);
            previewBearingSettings.put(ref, new PreviewBearingSettings(
                    s.depression(), s.elevation(), s.speed(), s.reversed(),
                    s.headHidden(), pitchOffsets.get(ref), s.limits()));
        }
        sync();
    }

    /** 按坐标查找 ref 再复用同一校验。 */
    public void setPitchOffset(BlockPos targetPos, Vec3 offset) {
        if (targetPos == null) {
            return;
        }
        // Uses the first bound pitch bearing at that position and then the same checks as the ref
        // overload.
        pitchBearings.stream()
                .filter(ref -> targetPos.equals(ref.pos()))
                .findFirst()
                .ifPresent(ref -> setPitchOffset(ref, offset));
    }

    /** 返回同一世界中雷达正在运转的显示器所绑定的雷达轴承。 */
    public static List<BindingRef> activeGroundRadarBindings(Level receiverLevel) {
        // isRadarActive requires a bound radar bearing, so every returned entry is non-null.
        List<BindingRef> result = new ArrayList<>();
        for (ConnectedDisplayBlockEntity display : Set.copyOf(ACTIVE_DISPLAYS)) {
            if (display == null || display.isRemoved()
                    || !GroundRadarEmitters.sameWorld(receiverLevel, display.getLevel())
                    || !display.isRadarActive()) {
                continue;
            }
            result.add(display.bindings.get(BindingSlot.RADAR_BEARING));
        }
        return List.copyOf(result);
    }

    /** 雷达轴承正在转动且带有结构时才算激活。 */
    private boolean isRadarActive() {
        // Active means the radar bearing resolves to a running mechanical bearing carrying a
        // contraption and turning faster than 0.001.
        if (level == null) {
            return false;
        }
        BindingRef ref = bindings.get(BindingSlot.RADAR_BEARING);
        if (!(ref != null && ref.resolve(level) instanceof MechanicalBearingBlockEntity bearing)) {
            return false;
        }
        return bearing.isRunning()
                && bearing.getMovedContraption() != null
                && Math.abs(bearing.getAngularSpeed()) > 0.001f;
    }

    private Vec3 radarOrigin() {
        BindingRef ref = bindings.get(BindingSlot.RADAR_BEARING);
        // The radar bearing's block centre, projected out of any sub-level into world space; the
        // display's own centre when no radar bearing resolves.
        BlockEntity radar = ref == null ? null : ref.resolve(level);
        if (radar == null || radar.getLevel() == null) {
            return Sable.HELPER.projectOutOfSubLevel(level, Vec3.atCenterOf(worldPosition));
        }
        return Sable.HELPER.projectOutOfSubLevel(radar.getLevel(),
                Vec3.atCenterOf(radar.getBlockPos()));
    }

    /** 扫描结构、其他显示器所在结构、生物和导弹，经可见性过滤后更新跟踪列表。 */
    private void scan(long now) {
        // Builds contacts in four passes (foreign structures, other displays' sub-levels, living
        // entities, missiles), filters them through radar visibility and hands them to
        // updateTrackedContacts. Own structures and friendly IFF channels are skipped in every
        // pass.
        Vec3 origin = radarOrigin();
        if (previousRadarOrigin != null) {
            // Half the origin change over a 2-tick scan interval is the radar's per-tick velocity.
            radarVelocity = origin.subtract(previousRadarOrigin).scale(0.5);
        }
        previousRadarOrigin = origin;
        // Topology, own ids and IFF channels are computed once here and shared by all passes.
        List<Set<UUID>> topology = subLevelTopology(now);
        Set<UUID> own = ownStructureIds(topology);
        Set<String> iffChannels = IffIdentification.channelsForStructure(level, own);
        List<Contact> found = new ArrayList<>();
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        // 相连的 sub-level 合并为一个结构目标；己方和友方频道的结构跳过。
        for (Set<UUID> cluster : topology) {
            if (cluster.stream().anyMatch(own::contains)
                    || IffIdentification.sharesEnabledChannel(level, iffChannels, cluster)) {
                continue;
            }
            // The cluster's bounds are the union of its live members' world bounds; a cluster with
            // no live member is skipped.
            AABB bounds = null;
            Set<UUID> members = new HashSet<>();
            for (UUID memberId : cluster) {
                SubLevel member = container.getSubLevel(memberId);
                if (member != null && !member.isRemoved() && !own.contains(member.getUniqueId())) {
                    AABB part = StabilizerControllerBlockEntity.subLevelWorldBounds(member);
                    bounds = bounds == null ? part : union(bounds, part);
                    members.add(member.getUniqueId());
                }
            }
            if (bounds == null) {
                continue;
            }
            // The smallest member UUID is the key, so the contact keeps its identity while that
            // member remains, whatever order the set iterates in.
            UUID key = members.stream().min(UUID::compareTo).orElse(null);
            if (key == null) {
                continue;
            }
            // Mass-weighted centre, with the bounds centre as fallback.
            Vec3 center = physicalClusterCenter(members, bounds.getCenter());
            addContact(found, new TargetKey(key, false), members, center, bounds, origin, now);
        }
        // 其他显示器所在的 sub-level 若尚未列入，也作为结构目标。
        SubLevel thisDisplaySubLevel = Sable.HELPER.getContaining(this);
        for (ConnectedDisplayBlockEntity other : Set.copyOf(ACTIVE_DISPLAYS)) {
            if (other != this && !other.isRemoved() && other.level == level) {
                SubLevel otherSubLevel = Sable.HELPER.getContaining(other);
                // Skip another display when it is on this display's own sub-level or structure,
                // already listed, or on a friendly channel.
                if (otherSubLevel != null && !otherSubLevel.isRemoved()
                        && !own.contains(otherSubLevel.getUniqueId()) && (thisDisplaySubLevel == null
                        || !thisDisplaySubLevel.getUniqueId().equals(otherSubLevel.getUniqueId()))
                        && !found.stream().anyMatch(contact -> contact.key().id().equals(otherSubLevel.getUniqueId()))
                        && !IffIdentification.sharesEnabledChannel(level, iffChannels,
                        Set.of(otherSubLevel.getUniqueId()))) {
                    AABB otherBounds = StabilizerControllerBlockEntity.subLevelWorldBounds(otherSubLevel);
                    Vec3 otherCenter = physicalClusterCenter(Set.of(otherSubLevel.getUniqueId()),
                            otherBounds.getCenter());
                    addContact(found, new TargetKey(otherSubLevel.getUniqueId(), false),
                            Set.of(otherSubLevel.getUniqueId()), otherCenter, otherBounds, origin, now);
                }
            }
        }
        Set<UUID> livingVisited = new HashSet<>();
        Set<UUID> friendlyPlayers = new HashSet<>();
        Level rootLevel = container.getLevel();
        // Living entities and missiles are only scanned when the root level is a server level.
        if (rootLevel instanceof ServerLevel root) {
            for (Entity entity : root.getAllEntities()) {
                // Living entities inside one of the display's own sub-levels are skipped, and
                // livingVisited keeps each entity to one contact.
                if (entity instanceof LivingEntity living && (living.isAlive() && !living.isSpectator())) {
                    SubLevel containing = Sable.HELPER.getContaining(living);
                    if (containing != null && own.contains(containing.getUniqueId())
                            || !livingVisited.add(living.getUUID())) {
                        continue;
                    }
                    // Entities inside a sub-level have their bounds projected into world space.
                    AABB worldBounds = containing == null ? living.getBoundingBox()
                            : projectBounds(root, living.getBoundingBox());
                    // 友方玩家单独记录，不作为目标。
                    if (living instanceof Player player && IffIdentification.isFriendlyPlayerContact(level, iffChannels,
                            player, containing == null ? null : containing.getUniqueId(), worldBounds)) {
                        friendlyPlayers.add(living.getUUID());
                        continue;
                    }
                    addContact(found, new TargetKey(living.getUUID(), true), Set.of(), worldBounds.getCenter(),
                            worldBounds, origin, now);
                }
            }
            scanMissiles(found, root, origin, new HashSet<>(), now, iffChannels);
        }
        // Contacts hidden from the radar are removed from tracking immediately, not held for
        // CONTACT_HOLD_TICKS.
        Set<UUID> visible = radarVisibility.scan(level, origin, own,
                found.stream()
                .map(contact -> new RadarVisibility.Target(contact.key().id(), contact.center(), contact.bounds(),
                contact.members())).toList());
        // 不可见的目标同时从跟踪记录中清除。
        found.removeIf(contact -> {
            if (visible.contains(contact.key().id())) {
                return false;
            }
            trackedContacts.remove(contact.key());
            contactLastSeen.remove(contact.key());
            return true;
        });
        updateTrackedContacts(found, now, iffChannels, friendlyPlayers);
    }

    /**
     * Structure and living passes use this overload; only scanMissiles marks contacts as missiles.
     */
    private void addContact(List<Contact> found, TargetKey key, Set<UUID> members, Vec3 center, AABB bounds,
            Vec3 origin, long now) {
        addContact(found, key, members, center, bounds, origin, now, false);
    }

    /** 坐标有效且在雷达量程内时加入目标，并由上次中心估算速度与接近率。 */
    private void addContact(List<Contact> found, TargetKey key, Set<UUID> members, Vec3 center, AABB bounds,
            Vec3 origin, long now, boolean missile) {
        // Skips disabled contact types and any contact with a non-finite centre or bounds, then
        // keeps only contacts from 1 block to radarRange away. Velocity is half the centre's
        // change since the previous scan; closing rate is the velocity relative to the radar,
        // projected on the line of sight, negated and scaled to blocks per second.
        if (!isContactTypeEnabled(key, missile)) {
            return;
        }
        if (Double.isFinite(center.x) && Double.isFinite(center.y) && Double.isFinite(center.z)
                && Double.isFinite(bounds.minX) && Double.isFinite(bounds.minY) && Double.isFinite(bounds.minZ)
                && Double.isFinite(bounds.maxX) && Double.isFinite(bounds.maxY) && Double.isFinite(bounds.maxZ)) {
            double distance = center.distanceTo(origin);
            if (!(distance > radarRange) && !(distance < 1.0)) {
                // The centre is recorded before the range check's result is used, so the next scan
                // measures velocity from this sample.
                Vec3 previous = previousCenters.put(key, center);
                Vec3 velocity = previous == null ? Vec3.ZERO : center.subtract(previous).scale(0.5);
                Vec3 los = center.subtract(origin).normalize();
                // Example: a contact approaching a still radar at 1 block per tick has velocity
                // along the line of sight of -1, giving a closing rate of 20; a receding contact
                // gets a negative rate.
                double closing = -velocity.subtract(radarVelocity).dot(los) * 20.0;
                found.add(new Contact(key, members, center, velocity, bounds, distance, closing, missile));
            }
        }
    }

    /** 按质量加权的成员质心；无质量时取平均质心，都没有时返回 fallback。 */
    private Vec3 physicalClusterCenter(Set<UUID> members, Vec3 fallback) {
        // Example: members of mass 10 at x 0 and mass 30 at x 4 give x 3. Members whose mass is
        // missing or tiny only enter the plain average, which is used when no member has mass; the
        // fallback is returned when no member has a finite centre.
        if (level != null && members != null && !members.isEmpty()) {
            SubLevelContainer container = SubLevelContainer.getContainer(level);
            Vector3d weighted = new Vector3d();
            Vector3d unweighted = new Vector3d();
            double totalMass = 0.0;
            int centers = 0;
            for (UUID memberId : members) {
                SubLevel member = container.getSubLevel(memberId);
                Vec3 center = SableMissileFuze.physicalCenterOfMass(member);
                if (center != null && Double.isFinite(center.x) && Double.isFinite(center.y)
                        && Double.isFinite(center.z)) {
                    unweighted.add(center.x, center.y, center.z);
                    centers++;
                    MassData massData = member instanceof ServerSubLevel server ? server.getMassTracker() : null;
                    double mass = massData == null ? 0.0 : massData.getMass();
                    if (Double.isFinite(mass) && mass > 1e-08) {
                        weighted.add(center.x * mass, center.y * mass, center.z * mass);
                        totalMass += mass;
                    }
                }
            }
            if (totalMass > 1e-08) {
                weighted.div(totalMass);
                return new Vec3(weighted.x, weighted.y, weighted.z);
            }
            if (centers > 0) {
                unweighted.div(centers);
                return new Vec3(unweighted.x, unweighted.y, unweighted.z);
            }
            return fallback;
        }
        return fallback;
    }

    /**
     * Target point plus, when one can be found, the launch direction towards it.
     */
    private record AimSolution(Vec3 target, @Nullable Vec3 launchDirection) {}

    private void updateTrackedContacts(
        List<Contact> scanned, long now, Set<String> iffChannels, Set<UUID> friendlyPlayerIds
    ) {
        // Fresh scan results overwrite their tracked entries and reset their last-seen tick.
        for (Contact contact : scanned) {
            trackedContacts.put(contact.key(), contact);
            contactLastSeen.put(contact.key(), now);
        }
        // A tracked contact is dropped when its type is disabled, its missile or living entity is
        // gone, its structure now shares an IFF channel, it is a friendly player or friendly
        // missile, or it has not been seen within CONTACT_HOLD_TICKS.
        trackedContacts.entrySet().removeIf(entry -> {
            long lastSeen = contactLastSeen.getOrDefault(entry.getKey(), Long.MIN_VALUE);
            boolean expiredMissile = entry.getValue().missile()
                && !AutoDefenseMissileGuidance.isThreatAlive(this, entry.getValue());
            boolean expiredLiving = entry.getValue().key().living()
                && !isLivingContactAlive(entry.getValue());
            boolean typeDisabled = !isContactTypeEnabled(entry.getValue());
            boolean sharedIff = !entry.getValue().missile() && !entry.getValue().key().living()
                && !entry.getValue().members().isEmpty()
                && IffIdentification.sharesEnabledChannel(
                    level, iffChannels, entry.getValue().members());
            boolean trustedPlayer = entry.getValue().key().living()
                && (friendlyPlayerIds.contains(entry.getValue().key().id())
                || isFriendlyPlayerContact(entry.getValue(), iffChannels));
            Entity missileEntity = entry.getValue().missile()
                ? findEntity(entry.getValue().key().id()) : null;
            boolean friendlyMissile = entry.getValue().missile()
                && FireControlMissileOwnership.isFriendly(level, iffChannels, missileEntity);
            boolean expired = typeDisabled || expiredMissile || expiredLiving
                || sharedIff || trustedPlayer || friendlyMissile || lastSeen == Long.MIN_VALUE
                || now - lastSeen > CONTACT_HOLD_TICKS;
            if (expired) contactLastSeen.remove(entry.getKey());
            return expired;
        });
        previousCenters.keySet().retainAll(trackedContacts.keySet());
        List<Contact> retained = new ArrayList<>(trackedContacts.values());
        // Boolean order puts false first, so the reversed comparison lists missiles first, then
        // nearer contacts, with the id as a stable tie-break.
        retained.sort(Comparator.comparing(Contact::missile).reversed()
            .thenComparingDouble(Contact::distance)
            .thenComparing(contact -> contact.key().id()));
        // Only the first 64 sorted contacts are published; the rest stay tracked but cannot be
        // selected.
        if (retained.size() > 64) retained = retained.subList(0, 64);
        updateContacts(List.copyOf(retained));
    }

    private boolean isContactTypeEnabled(Contact contact) {
        return contact != null && isContactTypeEnabled(contact.key(), contact.missile());
    }

    private boolean isContactTypeEnabled(TargetKey key, boolean missile) {
        // The missile flag decides before the living flag, so missiles follow only the missile
        // filter.
        if (missile) return scanMissileContacts;
        return key != null && key.living() ? scanLivingContacts : scanStructureContacts;
    }

    private void scanMissiles(
        List<Contact> found, ServerLevel source, Vec3 origin, Set<UUID> seenEntities, long now,
        Set<String> iffChannels
    ) {
        // Mathematical missiles are appended to the level's entities; seenEntities keeps any
        // missile from being added twice.
        List<Entity> candidates = new ArrayList<>();
        source.getAllEntities().forEach(candidates::add);
        candidates.addAll(MathematicalMissileManager.missiles(source));
        for (Entity entity : candidates) {
            if (!entity.isAlive()) continue;
            boolean radarMissile = MianbaoCruiseMissileCompat.isRadarMissile(entity);
            boolean airToGroundMissile = MianbaoAircraftCompat.isAirToGroundMissile(entity);
            // Only radar-trackable or air-to-ground missiles count; this display's own cruise
            // missiles and friendly missiles are skipped.
            if (!(radarMissile || airToGroundMissile)) continue;
            if (cruiseOwnershipToken().equals(entity.getPersistentData()
                .getString("CreateFireControlCruiseOwner"))) continue;
            if (!seenEntities.add(entity.getUUID())) continue;
            if (FireControlMissileOwnership.isFriendly(level, iffChannels, entity)) continue;
            // Mathematical missiles already report world-space bounds; all others are projected
            // out of their sub-level.
            AABB bounds = MathematicalMissileManager.contains(entity) ? entity.getBoundingBox()
                : projectBounds(source, entity.getBoundingBox());
            Vec3 center = bounds.getCenter();
            addContact(
                found, new TargetKey(entity.getUUID(), false), Set.of(), center,
                bounds, origin, now, true
            );
        }
    }

    /**
     * Aims every turret group at the contact and decides firing. Cannons fire for manual cannon
     * use, or in missile defense when some cannon can hit the missile. AA launchers fire for
     * manual AA use, or in missile defense only when the missile is outside cannon range but
     * inside the defense range, so cannons take near missiles and launchers far ones.
     */
    private void engage(Contact contact, long now, boolean manualFire, boolean missileDefense) {
        double cannonReferenceDistance = cannonReferenceDistance(contact.center());
        boolean cannonInRange = cannonReferenceDistance <= cannonFireRange;
        boolean canAnyCannonAttack = canAnyCannonAttack(contact);
        boolean radarMissileInRange = isWithinMissileDefenseRange(contact);
        boolean cannonShouldFire = manualFire && selectedWeapon == WeaponCategory.CANNON || missileDefense
            && contact.missile() && canAnyCannonAttack;
        boolean launcherShouldFire = manualFire && selectedWeapon == WeaponCategory.AIR_DEFENSE
            || missileDefense && contact.missile() && !cannonInRange && radarMissileInRange;
        // In missile defense, groups aim ballistically only while the missile is within cannon
        // range; otherwise they point straight at it for the launchers.
        boolean shouldAimCannons = !cannonMounts.isEmpty() && (!missileDefense || cannonInRange);
        aimTurretGroups(contact, shouldAimCannons);
        if (!cannonMounts.isEmpty()) {
            for (BindingRef mount : cannonMounts) {
                // Mounts without an assembled cannon have automatic fire switched off and are
                // skipped.
                if (!CannonMountCompat.hasAssembledCannon(level, mount)) {
                    CannonMountCompat.setAutomaticFire(level, mount, false);
                    continue;
                }
                CannonBallisticsCompat.ShotProfile profile = CannonBallisticsCompat.analyze(level, mount);
                AimSolution solution = solveAim(contact, profile);
                Vec3 predicted = solution.target();
                Vec3 desired = solution.launchDirection() == null
                    ? null : solution.launchDirection().normalize();
                Vec3 muzzle = CannonBallisticsCompat.getMuzzlePosition(level, mount);
                Vec3 direction = CannonMountCompat.getAssembledCannonDirection(level, mount);
                // Without a ballistic launch direction, the straight line from muzzle to predicted
                // point is used.
                if (muzzle != null && desired == null && predicted.distanceToSqr(muzzle) > 1.0E-8) {
                    desired = predicted.subtract(muzzle).normalize();
                }
                Vec3 actual = direction == null || direction.lengthSqr() < 1.0E-8
                    ? null : direction.normalize();
                double distance = muzzle == null
                    ? Double.POSITIVE_INFINITY : muzzle.distanceTo(contact.center());
                double dot = actual == null || desired == null
                    ? -1.0 : Mth.clamp(actual.dot(desired), -1.0, 1.0);
                // A mount is ready only when firing is wanted, it measures a muzzle and direction,
                // the target is in range, and the barrel is within 3 degrees of the desired
                // direction (dot above cos 3 degrees, about 0.99863).
                boolean ready = cannonShouldFire && muzzle != null && actual != null && desired != null
                    && cannonInRange && dot > Math.cos(Math.toRadians(3.0));
                boolean accepted = CannonMountCompat.setAutomaticFire(level, mount, ready, cannonFirePower);
                // The first ready shot on a structure under automatic attack opens the 100-tick
                // structure window.
                if (ready && automaticAttack && !contact.key().living()
                    && automaticStructureFireStartedAt == Long.MIN_VALUE) {
                    automaticStructureFireStartedAt = now;
                }
                long lastDiagnostic = lastCannonFireDiagnostics.getOrDefault(mount, Long.MIN_VALUE);
                // Logs at most once every 20 ticks per mount, and only while cannons should fire.
                if (cannonShouldFire && (lastDiagnostic == Long.MIN_VALUE
                    || now - lastDiagnostic >= 20L)) {
                    StabilizedTurret.LOGGER.info(
                        "Display cannon fire request: display={} mount={} assembled=true "
                            + "referenceDistance={} muzzleDistance={} limit={} angleError={} "
                            + "safe={} queued={}",
                        worldPosition, mount.pos(),
                        String.format(Locale.ROOT, "%.2f", cannonReferenceDistance),
                        String.format(Locale.ROOT, "%.2f", distance),
                        String.format(Locale.ROOT, "%.2f", cannonFireRange),
                        String.format(Locale.ROOT, "%.2f", Math.toDegrees(Math.acos(dot))),
                        ready, accepted);
                    lastCannonFireDiagnostics.put(mount, now);
                }
            }
            cannonPulseTicks = cannonShouldFire ? 2 : 0;
        }
        // Launch cooldown is 4 ticks in missile defense and 20 otherwise; in defense, guidance
        // must also allow another launch at this contact.
        if (launcherShouldFire && !aaLaunchers.isEmpty()
            && (lastMissileFire == Long.MIN_VALUE
            || now - lastMissileFire >= (missileDefense ? MISSILE_DEFENSE_FIRE_INTERVAL_TICKS : MANUAL_MISSILE_FIRE_INTERVAL_TICKS))
            && (!missileDefense || AutoDefenseMissileGuidance.canLaunch(this, contact))) {
            for (BindingRef launcher : aaLaunchers) {
                Vec3 muzzle = MianbaoAirDefenseCompat.getLauncherMuzzlePosition(level, launcher);
                if (muzzle == null) continue;
                Vec3 towardTarget = contact.center().subtract(muzzle);
                if (towardTarget.lengthSqr() < 1.0E-8) continue;
                Vec3 launchDirection = towardTarget.normalize();
                // Outside missile defense, the first 0.35 to 12 blocks of the launch path must be
                // clear of the display's own structure.
                if (!missileDefense && !clearOfOwnStructure(
                    muzzle.add(launchDirection.scale(0.35)),
                    muzzle.add(launchDirection.scale(12.0)))) {
                    continue;
                }
                if (MianbaoAirDefenseCompat.getRadarAmmoCount(level, launcher) <= 0) continue;
                // In defense, a launcher on an aiming assembly must already point within 5 degrees
                // of the target; loose launchers fire without this check.
                if (missileDefense && isLauncherOnBoundAimingAssembly(launcher)
                    && !approximatelyAimed(launcher, launchDirection, 5.0)) continue;
                AutoDefenseMissileGuidance.armNext(this, launcher, contact);
                if (!MianbaoAirDefenseCompat.fireOne(level, launcher)) {
                    AutoDefenseMissileGuidance.cancelNext(this);
                    continue;
                }
                lastMissileFire = now;
                if (missileDefense) AutoDefenseMissileGuidance.noteLaunch(this, contact);
                if (automaticAttack && !contact.key().living()
                    && automaticStructureFireStartedAt == Long.MIN_VALUE) {
                    automaticStructureFireStartedAt = now;
                }
                // At most one missile leaves per call; the first successful launcher ends the
                // loop.
                return;
            }
        }
    }

    private void aimTurretGroups(Contact contact, boolean preferCannonAim) {
        aimTurretGroups(contact, null, preferCannonAim);
    }

    private void aimTurretGroups(Vec3 fixedTarget) { aimTurretGroups(null, fixedTarget, true); }

    /**
     * Always aims at the point; only when fire is requested does each mount get its fire flag,
     * using the same 3-degree readiness test as engage. The diagnostic log here is written every
     * 20 ticks per mount whether or not the mount is ready.
     */
    private void engageFixedCannonPoint(Vec3 target, boolean fire) {
        aimTurretGroups(target);
        if (!fire) return;
        boolean inRange = isCannonPointInRange(target);
        for (BindingRef mount : cannonMounts) {
            if (!CannonMountCompat.hasAssembledCannon(level, mount)) {
                CannonMountCompat.setAutomaticFire(level, mount, false);
                continue;
            }
            CannonBallisticsCompat.ShotProfile profile = CannonBallisticsCompat.analyze(level, mount);
            AimSolution solution = solveFixedAim(target, profile);
            Vec3 desired = solution.launchDirection();
            Vec3 muzzle = CannonBallisticsCompat.getMuzzlePosition(level, mount);
            if (desired == null && muzzle != null && target.distanceToSqr(muzzle) > 1.0E-8) {
                desired = target.subtract(muzzle).normalize();
            }
            Vec3 rawMeasured = CannonMountCompat.getAssembledCannonDirection(level, mount);
            Vec3 actual = rawMeasured == null || rawMeasured.lengthSqr() < 1.0E-8
                ? null : rawMeasured.normalize();
            Vec3 launch = desired == null || desired.lengthSqr() < 1.0E-8
                ? null : desired.normalize();
            double dot = actual == null || launch == null
                ? -1.0 : Mth.clamp(actual.dot(launch), -1.0, 1.0);
            boolean ready = muzzle != null && actual != null && launch != null && inRange
                && dot > Math.cos(Math.toRadians(3.0));
            boolean accepted = CannonMountCompat.setAutomaticFire(level, mount, ready, cannonFirePower);
            long gameTime = level.getGameTime();
            long last = lastCannonFireDiagnostics.getOrDefault(mount, Long.MIN_VALUE);
            if (last == Long.MIN_VALUE || gameTime - last >= 20L) {
                StabilizedTurret.LOGGER.info(
                    "Display map cannon fire request: display={} mount={} target={} inRange={} angleError={} safe={} queued={}",
                    worldPosition, mount.pos(), target, inRange, Math.toDegrees(Math.acos(dot)),
                    ready, accepted);
                lastCannonFireDiagnostics.put(mount, gameTime);
            }
        }
        // Renews the fire pulse on every firing tick.
        cannonPulseTicks = 2;
    }

    private void aimTurretGroups(
        @Nullable Contact contact, @Nullable Vec3 fixedTarget, boolean preferCannonAim
    ) {
        // Aims each cluster of groups that share yaw bearings. The yaw bearings of a cluster all
        // get one command: the average measured direction towards the average requested direction.
        // Each pitch bearing then gets its own group's measured and requested directions.
        if (contact == null && fixedTarget == null) return;
        List<TurretGroup> groups = turretGroups();
        for (List<TurretGroup> cluster : aimClusters(groups)) {
            List<GroupAimRequest> requests = new ArrayList<>();
            for (TurretGroup group : cluster) {
                GroupAimRequest request = groupAimRequest(
                    group, contact, fixedTarget, preferCannonAim);
                if (request != null) requests.add(request);
            }
            if (requests.isEmpty()) continue;
            Vec3 yawMeasured = averageDirections(requests.stream()
                .map(request -> request.measured().direction()).toList());
            Vec3 yawDesired = averageDirections(requests.stream()
                .map(GroupAimRequest::requested).toList());
            if (yawMeasured != null && yawDesired != null) {
                // A yaw bearing shared by several groups is commanded once per cluster.
                Set<BindingRef> commandedYaw = new HashSet<>();
                for (TurretGroup group : cluster) {
                    if (group.yaw() != null && commandedYaw.add(group.yaw())) {
                        commandBearing(group.yaw(), true, yawMeasured, yawDesired);
                    }
                }
            }
            for (GroupAimRequest request : requests) {
                commandBearing(
                    request.group().pitch(), false, request.measured().direction(), request.requested());
            }
        }
    }

    private Vec3 resolveCannonMapAimPoint(Vec3 point) {
        Level playLevel = SubLevelContainer.getContainer(level).getLevel();
        if (!(playLevel instanceof ServerLevel serverLevel)) return point;
        // Only the height changes; when the chunk at the point is not loaded, the point is
        // returned unchanged. Example: a click at (10.5, 64, -3.2) over a surface at 71 gives
        // (10.5, 71, -3.2).
        int x = Mth.floor(point.x), z = Mth.floor(point.z);
        if (serverLevel.getChunkSource().getChunkNow(x >> 4, z >> 4) == null) return point;
        int surface = serverLevel.getHeight(
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        return new Vec3(point.x, surface, point.z);
    }

    /**
     * One measured ray; bodyId is the sub-level carrying it, or null when a group's references
     * disagree.
     */
    private record AimReference(Vec3 origin, Vec3 direction, UUID bodyId) {}

    private record GroupAimRequest(
        TurretGroup group, AimReference measured, Vec3 requested
    ) {}

    /**
     * Uses only references of the best kind that currently measures: cannons before launchers
     * before the forward indicator. Example: a group whose cannon is not assembled but whose
     * launcher reports a direction aims by its launchers only. All references of that kind are
     * returned; ones that fail to measure are skipped later.
     */
    private List<BindingRef> aimReferences(TurretGroup group) {
        List<BindingRef> references = new ArrayList<>(
            group.cannonMounts().size() + group.aaLaunchers().size());
        references.addAll(group.cannonMounts());
        references.addAll(group.aaLaunchers());
        if (group.forwardIndicator() != null) references.add(group.forwardIndicator());
        int priority = references.stream().filter(ref -> measureAimReference(ref) != null)
            .mapToInt(this::aimReferencePriority).min().orElse(Integer.MAX_VALUE);
        if (priority == Integer.MAX_VALUE) return List.of();
        return references.stream().filter(ref -> aimReferencePriority(ref) == priority).toList();
    }

    private int aimReferencePriority(BindingRef reference) {
        if (cannonMounts.contains(reference)) return 0;
        if (aaLaunchers.contains(reference)) return 1;
        return 2;
    }

    @Nullable private GroupAimRequest groupAimRequest(
        TurretGroup group, @Nullable Contact contact, @Nullable Vec3 fixedTarget,
        boolean preferCannonAim
    ) {
        // The requested direction comes from the ballistic solution of the group's lowest-ordered
        // assembled cannon when cannon aim is preferred, otherwise from the straight line between
        // the averaged origin and the target.
        Vec3 target = contact == null ? fixedTarget : contact.center();
        if (target == null) return null;
        AimReference measured = measureAimReference(group);
        if (measured == null) return null;
        Vec3 measuredOrigin = measured.origin();
        BindingRef profileSource = aimReferences(group).stream()
            .filter(cannonMounts::contains)
            .filter(reference -> CannonMountCompat.hasAssembledCannon(level, reference))
            .min(bindingOrder()).orElse(null);
        Vec3 requested;
        if (preferCannonAim && profileSource != null) {
            CannonBallisticsCompat.ShotProfile profile = CannonBallisticsCompat.analyze(level, profileSource);
            AimSolution solution = contact == null
                ? solveFixedAim(target, profile) : solveAim(contact, profile);
            requested = solution.launchDirection() != null
                ? solution.launchDirection() : solution.target().subtract(measuredOrigin);
        } else requested = target.subtract(measuredOrigin);
        // A target on top of the measured origin gives no usable direction, so the group is left
        // out.
        if (requested.lengthSqr() < 1.0E-8) return null;
        return new GroupAimRequest(group, measured, requested.normalize());
    }

    /**
     * Averages the origins and directions of all measuring references; null when none measure or
     * their directions cancel out.
     */
    @Nullable private AimReference measureAimReference(TurretGroup group) {
        List<BindingRef> references = aimReferences(group);
        Vec3 originSum = Vec3.ZERO;
        Vec3 directionSum = Vec3.ZERO;
        int count = 0;
        UUID bodyId = null;
        boolean sharedBody = true;
        for (BindingRef reference : references) {
            AimReference measured = measureAimReference(reference);
            if (measured == null) continue;
            originSum = originSum.add(measured.origin());
            directionSum = directionSum.add(measured.direction());
            if (count == 0) bodyId = measured.bodyId();
            else if (!Objects.equals(bodyId, measured.bodyId())) sharedBody = false;
            count++;
        }
        if (count == 0 || directionSum.lengthSqr() < 1.0E-8) return null;
        return new AimReference(originSum.scale(1.0 / count),
            directionSum.normalize(), sharedBody ? bodyId : null);
    }

    /**
     * Cannons use muzzle and barrel direction, launchers their muzzle and facing, the forward
     * indicator its centre and facing; any other ref, or a missing or zero-length direction,
     * yields null.
     */
    @Nullable private AimReference measureAimReference(BindingRef reference) {
        if (reference == null || level == null) return null;
        Vec3 origin, direction;
        if (cannonMounts.contains(reference)
            && CannonMountCompat.hasAssembledCannon(level, reference)) {
            origin = CannonBallisticsCompat.getMuzzlePosition(level, reference);
            direction = CannonMountCompat.getAssembledCannonDirection(level, reference);
        } else if (aaLaunchers.contains(reference)) {
            origin = MianbaoAirDefenseCompat.getLauncherMuzzlePosition(level, reference);
            direction = MianbaoAirDefenseCompat.getLauncherDirection(level, reference);
        } else if (reference.equals(bindings.get(BindingSlot.FORWARD_INDICATOR))
            && ForwardIndicatorCompat.isPresent(level, reference)) {
            origin = reference.worldCenter(level);
            direction = ForwardIndicatorCompat.worldDirection(level, reference);
        } else return null;
        if (origin == null || direction == null || direction.lengthSqr() < 1.0E-8) return null;
        return new AimReference(origin, direction.normalize(), reference.subLevelId());
    }

    @Nullable
    private static Vec3 averageDirections(List<Vec3> directions) {
        Vec3 sum = Vec3.ZERO;
        for (Vec3 direction : directions)
            if (direction != null && direction.lengthSqr() >= 1.0E-8D)
                sum = sum.add(direction);
        return sum.lengthSqr() < 1.0E-8D ? null : sum.normalize();
    }

    /**
     * Groups sharing a yaw bearing form one cluster; groups with no yaw bearing each form their
     * own. Insertion order of the groups is kept.
     */
    private List<List<TurretGroup>> aimClusters(List<TurretGroup> groups) {
        List<List<TurretGroup>> clusters = new ArrayList<>();
        java.util.Set<TurretGroup> remaining = new LinkedHashSet<>(groups);
        while (!remaining.isEmpty()) {
            TurretGroup seed = remaining.iterator().next();
            List<TurretGroup> cluster = new ArrayList<>();
            cluster.add(seed);
            remaining.remove(seed);
            java.util.Set<BindingRef> yaws = new java.util.HashSet<>();
            if (seed.yaw() != null)
                yaws.add(seed.yaw());
            boolean expanded;
            do {
                expanded = false;
                var it = remaining.iterator();
                while (it.hasNext()) {
                    TurretGroup candidate = it.next();
                    if (candidate.yaw() == null || !yaws.contains(candidate.yaw()))
                        continue;
                    cluster.add(candidate);
                    yaws.add(candidate.yaw());
                    it.remove();
                    expanded = true;
                }
            } while (expanded);
            clusters.add(List.copyOf(cluster));
        }
        return List.copyOf(clusters);
    }

    @Nullable
    private Contact selectedContact() {
        // Resolved against the published list, so a selected contact that has dropped out of it
        // yields null.
        if (selectedTarget == null)
            return null;
        for (Contact contact : contacts)
            if (selectedTarget.equals(contact.key()))
                return contact;
        return null;
    }

    @Nullable
    private Contact nextAutomaticContact(@Nullable TargetKey previous) {
        // Round-robin over eligible contacts in published order. Example: eligible A, B, C with
        // previous B gives C, previous C wraps to A, and a previous key no longer eligible gives
        // A.
        List<Contact> eligible = contacts.stream().filter(this::canAutomaticallyAttack).toList();
        if (eligible.isEmpty())
            return null;
        if (previous == null)
            return eligible.get(0);
        for (int index = 0; index < eligible.size(); index++)
            if (previous.equals(eligible.get(index).key()))
                return eligible.get((index + 1) % eligible.size());
        return eligible.get(0);
    }

    @Nullable
    private Contact nextMissileThreat() {
        // Nearest launchable incoming missile; equal distances prefer the faster closing one.
        return contacts.stream()
                .filter(this::isIncomingMissileThreat)
                .filter(contact -> AutoDefenseMissileGuidance.canLaunch(this, contact))
                .min(Comparator.comparingDouble(Contact::distance)
                        .thenComparing(Comparator.comparingDouble(Contact::closingRate).reversed()))
                .orElse(null);
    }

    @Nullable
    private Contact nextTrackedMissileThreat() {
        return contacts.stream()
                .filter(contact -> AutoDefenseMissileGuidance.hasLaunched(this, contact))
                .min(Comparator.comparingDouble(Contact::distance))
                .orElse(null);
    }

    private boolean isIncomingMissileThreat(Contact contact) {
        // A missile counts as incoming when it closes faster than 1 block per second, is not
        // friendly, is not owned by this display, does not report telemetry here, and guidance
        // still considers it alive.
        return contact != null && contact.missile()
                && contact.closingRate() > 1D
                && !isFriendlyFireControlMissile(contact)
                && !cruiseOwnershipToken().equals(findCruiseEntity(contact.key().id())
                        .map(entity -> entity.getPersistentData().getString("CreateFireControlCruiseOwner"))
                        .orElse(""))
                && !cruiseTelemetry.containsKey(contact.key().id())
                && AutoDefenseMissileGuidance.isThreatAlive(this, contact);
    }

    boolean isFriendlyFireControlMissile(@Nullable Contact contact) {
        // Checks the missile against the IFF channels of the display's own structure; unknown
        // entities are not friendly.
        if (contact == null || !contact.missile() || level == null)
            return false;
        Entity missile = findEntity(contact.key().id());
        if (missile == null)
            return false;
        java.util.Set<String> channels = IffIdentification.channelsForStructure(level, getOwnStructureIdsForIff());
        return FireControlMissileOwnership.isFriendly(level, channels, missile);
    }

    private boolean isWithinMissileDefenseRange(Contact contact) {
        return contact != null
                && (automaticMissileDefenseRange <= 0D || contact.distance() <= automaticMissileDefenseRange);
    }

    private Optional<Entity> findCruiseEntity(UUID id) {
        return Optional.ofNullable(findEntity(id));
    }

    @Nullable
    private Entity findEntity(UUID id) {
        // Searches the root level, then mathematical missiles, then the level of every live
        // sub-level.
        if (id == null || level == null)
            return null;
        Level rootLevel = SubLevelContainer.getContainer(level).getLevel();
        if (!(rootLevel instanceof ServerLevel root))
            return null;
        Entity entity = root.getEntity(id);
        if (entity == null)
            entity = MathematicalMissileManager.find(root, id);
        if (entity != null)
            return entity;
        for (SubLevel sub : SubLevelContainer.getContainer(root).getAllSubLevels()) {
            if (sub == null || sub.isRemoved() || !(sub.getLevel() instanceof ServerLevel server))
                continue;
            entity = server.getEntity(id);
            if (entity != null)
                return entity;
        }
        return null;
    }

    private boolean canAutomaticallyAttack(Contact contact) {
        // Missiles, dead living targets and creative-mode players are never automatic targets.
        // Cannons need some cannon that can hit; AA needs a reachable pitch and a clear line from
        // the weapon origin.
        if (contact == null || contact.missile() || !isLivingContactAlive(contact)
                || isCreativePlayerContact(contact))
            return false;
        return switch (selectedWeapon) {
            case CANNON -> canAnyCannonAttack(contact);
            case AIR_DEFENSE -> !aaLaunchers.isEmpty()
                    && canReachPitch((cannonMounts.isEmpty()
                            ? directAim(contact)
                            : solveAim(contact)).launchDirection())
                    && clearLineToContact(measuredWeaponOrigin(), contact);
            case CRUISE, BALLISTIC -> false;
        };
    }

    private boolean isCreativePlayerContact(Contact contact) {
        if (contact == null || !contact.key().living())
            return false;
        Entity entity = findEntity(contact.key().id());
        return entity instanceof Player player && player.getAbilities().instabuild;
    }

    private boolean isFriendlyPlayerContact(Contact contact, java.util.Set<String> iffChannels) {
        if (contact == null || !contact.key().living())
            return false;
        Entity entity = findEntity(contact.key().id());
        if (!(entity instanceof Player player))
            return false;
        SubLevel containing = Sable.HELPER.getContaining(player);
        AABB worldBounds = containing == null ? player.getBoundingBox()
                : projectBounds(player.level(), player.getBoundingBox());
        return IffIdentification.isFriendlyPlayerContact(level, iffChannels, player,
                containing == null ? null : containing.getUniqueId(), worldBounds);
    }

    private boolean isLivingContactAlive(Contact contact) {
        // Non-living contacts always pass, so the check only filters living entities.
        if (contact == null || !contact.key().living())
            return true;
        Entity entity = findEntity(contact.key().id());
        return entity instanceof LivingEntity living && living.isAlive() && !living.isRemoved();
    }

    private boolean canAnyCannonAttack(Contact contact) {
        // The range check uses the display's own position; each assembled, analysable mount then
        // needs a solution its pitch bearing can reach and a clear line starting 0.75 blocks ahead
        // of the muzzle.
        if (contact == null || !isCannonPointInRange(contact.center()))
            return false;
        for (BindingRef mount : cannonMounts) {
            if (!CannonMountCompat.hasAssembledCannon(level, mount))
                continue;
            CannonBallisticsCompat.ShotProfile profile = CannonBallisticsCompat.analyze(level, mount);
            if (profile == null)
                continue;
            AimSolution solution = solveAim(contact, profile);
            Vec3 muzzle = CannonBallisticsCompat.getMuzzlePosition(level, mount);
            Vec3 direction = solution.launchDirection();
            if (muzzle != null && direction != null && direction.lengthSqr() > 1.0E-8D
                    && canReachPitch(direction, mount)
                    && clearLineToContact(muzzle.add(direction.normalize().scale(0.75D)), contact))
                return true;
        }
        return false;
    }

    private boolean isCannonPointInRange(@Nullable Vec3 target) {
        return target != null && cannonReferenceDistance(target) <= cannonFireRange;
    }

    private double cannonReferenceDistance(@Nullable Vec3 target) {
        // Missing level or target gives positive infinity, which fails every range check.
        if (level == null || target == null)
            return Double.POSITIVE_INFINITY;
        Vec3 displayPosition = Sable.HELPER.projectOutOfSubLevel(level, Vec3.atCenterOf(worldPosition));
        return displayPosition.distanceTo(target);
    }

    private boolean canReachPitch(@Nullable Vec3 direction) {
        // Elevation is measured against the horizontal, with a 0.25-degree tolerance. Example:
        // direction (1, 1, 0) is 45 degrees and passes an elevation limit of 45. With no pitch
        // bearings the display-wide limits apply; otherwise any bound pitch bearing's limits
        // suffice.
        if (direction == null || direction.lengthSqr() < 1.0E-8D)
            return false;
        Vec3 normalized = direction.normalize();
        double elevation = Math.toDegrees(Math.atan2(normalized.y, normalized.horizontalDistance()));
        if (pitchBearings.isEmpty())
            return elevation >= -depressionLimit - 0.25D && elevation <= elevationLimit + 0.25D;
        return pitchBearings.stream()
                .map(ref -> getPreviewBearingSettings(BindingSlot.PITCH, ref))
                .anyMatch(s -> elevation >= -s.depression() - 0.25D && elevation <= s.elevation() + 0.25D);
    }

    private boolean canReachPitch(@Nullable Vec3 direction, BindingRef mount) {
        // Only the pitch bearings of groups holding this mount are checked; a mount outside every
        // pitched group falls back to the general test.
        if (direction == null || direction.lengthSqr() < 1.0E-8D)
            return false;
        double angle = Math.toDegrees(Math.atan2(direction.y, direction.horizontalDistance()));
        List<TurretGroup> groups = turretGroups().stream()
                .filter(g -> g.cannonMounts().contains(mount) && g.pitch() != null).toList();
        if (groups.isEmpty())
            return canReachPitch(direction);
        return groups.stream().map(g -> getPreviewBearingSettings(BindingSlot.PITCH, g.pitch()))
                .anyMatch(s -> angle >= -s.depression() - 0.25D && angle <= s.elevation() + 0.25D);
    }

    private boolean approximatelyAimed(BindingRef launcher, Vec3 requested, double toleranceDegrees) {
        Vec3 measured = MianbaoAirDefenseCompat.getLauncherDirection(level, launcher);
        if (measured == null || measured.lengthSqr() < 1.0E-8D || requested == null
                || requested.lengthSqr() < 1.0E-8D)
            return false;
        // Example: a tolerance of 5 degrees needs a dot product of at least cos 5 degrees, about
        // 0.9962.
        return measured.normalize().dot(requested.normalize()) >= Math.cos(Math.toRadians(toleranceDegrees));
    }

    private boolean isLauncherOnBoundAimingAssembly(BindingRef launcher) {
        return launcher != null && turretGroups().stream()
                .anyMatch(group -> group.aaLaunchers().contains(launcher));
    }

    private List<TurretGroup> turretGroups() {
        // Builds turret groups. Each mount, launcher and the indicator is assigned to the pitch
        // bearing closest above it, and each pitch bearing to its closest yaw bearing. Unused yaw
        // bearings then collect the remaining devices. An unplaced indicator forms its own group
        // when there are no groups, or joins the first group that cannot measure a direction.
        long now = level == null ? Long.MIN_VALUE : level.getGameTime();
        int topologyHash = turretTopologyHash();
        // Reuse the cached grouping for a few ticks while the bound topology is unchanged.
        if (cachedTurretGroupsAt != Long.MIN_VALUE && now >= cachedTurretGroupsAt
                && now - cachedTurretGroupsAt < 10L && topologyHash == cachedTurretTopologyHash)
            return cachedTurretGroups;
        List<TurretGroup> result = new ArrayList<>();
        java.util.Set<BindingRef> usedYaw = new java.util.HashSet<>();
        // Pitch bearings are processed in bindingOrder so grouping and ties do not depend on
        // binding order.
        List<BindingRef> sortedPitch = pitchBearings.stream().sorted(bindingOrder()).toList();
        Map<BindingRef, List<BindingRef>> mountsByPitch = new HashMap<>();
        Map<BindingRef, List<BindingRef>> launchersByPitch = new HashMap<>();
        java.util.Set<BindingRef> assignedMounts = new java.util.HashSet<>();
        java.util.Set<BindingRef> assignedLaunchers = new java.util.HashSet<>();
        BindingRef indicator = bindings.get(BindingSlot.FORWARD_INDICATOR);
        if (!ForwardIndicatorCompat.isPresent(level, indicator))
            indicator = null;
        BindingRef indicatorPitch = indicator == null ? null : closestParentBearing(indicator, sortedPitch);
        for (BindingRef mount : cannonMounts) {
            BindingRef pitch = closestParentBearing(mount, sortedPitch);
            if (pitch != null) {
                mountsByPitch.computeIfAbsent(pitch, ignored -> new ArrayList<>()).add(mount);
                assignedMounts.add(mount);
            }
        }
        for (BindingRef launcher : aaLaunchers) {
            BindingRef pitch = closestParentBearing(launcher, sortedPitch);
            if (pitch != null) {
                launchersByPitch.computeIfAbsent(pitch, ignored -> new ArrayList<>()).add(launcher);
                assignedLaunchers.add(launcher);
            }
        }
        for (BindingRef pitch : sortedPitch) {
            BindingRef yaw = closestParentBearing(pitch, yawBearings);
            if (yaw != null)
                usedYaw.add(yaw);
            List<BindingRef> mounts = mountsByPitch.getOrDefault(pitch, List.of()).stream()
                    .sorted(bindingOrder()).toList();
            List<BindingRef> launchers = launchersByPitch.getOrDefault(pitch, List.of()).stream()
                    .sorted(bindingOrder()).toList();
            BindingRef groupIndicator = pitch.equals(indicatorPitch) ? indicator : null;
            // Pitch bearings with no devices under them form no group.
            if (mounts.isEmpty() && launchers.isEmpty() && groupIndicator == null)
                continue;
            result.add(new TurretGroup(yaw, pitch, mounts, launchers, groupIndicator));
        }
        BindingRef indicatorYaw = indicator != null && indicatorPitch == null
                ? closestParentBearing(indicator, yawBearings)
                : null;
        for (BindingRef yaw : yawBearings.stream().sorted(bindingOrder()).toList()) {
            if (usedYaw.contains(yaw))
                continue;
            List<BindingRef> mounts = cannonMounts.stream()
                    .filter(ref -> !assignedMounts.contains(ref))
                    .filter(ref -> yaw.equals(closestParentBearing(ref, yawBearings)))
                    .sorted(bindingOrder()).toList();
            List<BindingRef> launchers = aaLaunchers.stream()
                    .filter(ref -> !assignedLaunchers.contains(ref))
                    .filter(ref -> yaw.equals(closestParentBearing(ref, yawBearings)))
                    .sorted(bindingOrder()).toList();
            BindingRef groupIndicator = yaw.equals(indicatorYaw) ? indicator : null;
            if (mounts.isEmpty() && launchers.isEmpty() && groupIndicator == null)
                continue;
            result.add(new TurretGroup(yaw, null, mounts, launchers, groupIndicator));
        }
        if (indicator != null) {
            boolean assigned = false;
            for (TurretGroup group : result)
                if (indicator.equals(group.forwardIndicator()))
                    assigned = true;
            if (!assigned && result.isEmpty())
                result.add(new TurretGroup(
                        yawBearings.stream().sorted(bindingOrder()).findFirst().orElse(null),
                        sortedPitch.stream().findFirst().orElse(null), List.of(), List.of(), indicator));
            else if (!assigned)
                for (int index = 0; index < result.size(); index++) {
                    TurretGroup group = result.get(index);
                    if (measureAimReference(group) == null) {
                        result.set(index, new TurretGroup(group.yaw(), group.pitch(), group.cannonMounts(),
                                group.aaLaunchers(), indicator));
                        break;
                    }
                }
        }
        // The result is stored with the tick and topology hash so the next calls within 10 ticks
        // reuse it.
        cachedTurretGroups = List.copyOf(result);
        cachedTurretGroupsAt = now;
        cachedTurretTopologyHash = topologyHash;
        return cachedTurretGroups;
    }

    private int turretTopologyHash() {
        // Combines the bound lists, the indicator and each bearing's assembled child sub-level, so
        // reassembling a bearing or rebinding a device invalidates the cached groups.
        int hash = 31 * yawBearings.hashCode() + pitchBearings.hashCode();
        hash = 31 * hash + cannonMounts.hashCode();
        hash = 31 * hash + aaLaunchers.hashCode();
        hash = 31 * hash + Objects.hashCode(bindings.get(BindingSlot.FORWARD_INDICATOR));
        for (BindingRef ref : yawBearings)
            hash = 31 * hash + bearingChildHash(ref);
        for (BindingRef ref : pitchBearings)
            hash = 31 * hash + bearingChildHash(ref);
        return hash;
    }

    private int bearingChildHash(BindingRef ref) {
        return ref != null && ref.resolve(level) instanceof SwivelBearingBlockEntity bearing
                && bearing.isAssembled() && bearing.getSubLevelID() != null
                ? bearing.getSubLevelID().hashCode()
                : 0;
    }

    @Nullable
    private BindingRef closestParentBearing(BindingRef device, List<BindingRef> candidates) {
        // Picks the reachable bearing with the fewest hops to the device's sub-level, breaking
        // ties with bindingOrder; null when none is reachable.
        return candidates.stream()
                .filter(ref -> bearingChildDistance(device, ref) != Integer.MAX_VALUE)
                .min(Comparator.comparingInt((BindingRef ref) -> bearingChildDistance(device, ref))
                        .thenComparing(bindingOrder()))
                .orElse(null);
    }

    private int bearingChildDistance(BindingRef device, BindingRef bearingRef) {
        // Counts hops from the bearing's physical child sub-level to the device's sub-level: 0
        // when equal, otherwise the weld distance when the weld lookup knows one, otherwise a
        // breadth-first search. Example: a device welded through one intermediate sub-level to the
        // child is 2 hops away. Root-level devices and unreachable ones get Integer.MAX_VALUE.
        if (device == null || device.subLevelId() == null || bearingRef == null)
            return Integer.MAX_VALUE;
        UUID childId = bearingRef.physicalBearingChildId(level);
        if (childId == null)
            return Integer.MAX_VALUE;
        if (childId.equals(device.subLevelId()))
            return 0;
        if (level instanceof ServerLevel serverLevel) {
            int weldedDistance = SynaxisWeldCompat.weldedDistance(serverLevel, childId, device.subLevelId());
            if (weldedDistance >= 0)
                return weldedDistance;
        }

        SubLevel child = SubLevelContainer.getContainer(level).getSubLevel(childId);
        if (child == null || child.isRemoved())
            return Integer.MAX_VALUE;
        // Breadth-first search over sub-levels connected to the bearing's child.
        List<SubLevel> queue = new ArrayList<>();
        Map<UUID, Integer> distance = new HashMap<>();
        queue.add(child);
        distance.put(childId, 0);
        for (int index = 0; index < queue.size(); index++) {
            SubLevel current = queue.get(index);
            int currentDistance = distance.get(current.getUniqueId());
            for (BlockEntitySubLevelActor actor : current.getPlot().getBlockEntityActors()) {
                Iterable<SubLevel> dependencies = actor.sable$getConnectionDependencies();
                if (dependencies == null)
                    continue;
                for (SubLevel connected : dependencies) {
                    if (connected == null || connected.isRemoved())
                        continue;
                    UUID id = connected.getUniqueId();
                    // putIfAbsent marks each sub-level on first discovery, so none is queued twice
                    // and the first distance found is the shortest.
                    if (distance.putIfAbsent(id, currentDistance + 1) != null)
                        continue;
                    if (device.subLevelId().equals(id))
                        return currentDistance + 1;
                    queue.add(connected);
                }
            }
        }
        return Integer.MAX_VALUE;
    }

    private static Comparator<BindingRef> bindingOrder() {
        // Refs on the root level sort first (empty string), then by sub-level id and packed
        // position.
        return Comparator.comparing((BindingRef ref) -> ref.subLevelId() == null ? "" : ref.subLevelId().toString())
                .thenComparingLong(ref -> ref.pos().asLong());
    }

    private boolean clearLineToContact(@Nullable Vec3 start, Contact contact) {
        if (this.level == null || start == null || contact == null) return false;
        final var end = contact.center();
        // A start on top of the target centre counts as clear.
        if (start.distanceToSqr(end) < 1.0E-8) return true;
        final var container = SubLevelContainer.getContainer(this.level);
        // Segments crossing unloaded chunks are treated as blocked.
        if (!(container.getLevel() instanceof ServerLevel root) || !isSegmentLoaded(root, start, end)) return false;
        // Distance to where the segment enters the target's bounds, or to its centre when it never
        // enters them.
        final double targetEntryDistance = contact.bounds().clip(start, end)
                .map(start::distanceTo).orElse(start.distanceTo(end));
        // Terrain in front of the target's entry point blocks the line.
        final BlockHitResult terrain = root.clip(new ClipContext(
                start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
        // A terrain hit counts only if it is more than half a block before the target's entry
        // point.
        if (terrain.getType() != HitResult.Type.MISS
                && start.distanceTo(terrain.getLocation()) + 0.5 < targetEntryDistance) return false;
        // A block of another structure before the target's entry point blocks the line too;
        // blocks of the contact itself do not.
        final var structureHit = SableMissileFuze.firstBlockContact(root, start, end);
        return structureHit == null || contact.members().contains(structureHit.subLevelId())
                || start.distanceTo(structureHit.position()) + 0.5 >= targetEntryDistance;
    }

    /** Solves the aim with the ballistics of the first assembled cannon that can be analysed. */
    private AimSolution solveAim(Contact contact) {
        // Uses the profile of the first assembled cannon that analyses successfully; with none,
        // the no-profile lead below applies.
        final CannonBallisticsCompat.ShotProfile profile = cannonMounts.stream()
                .filter(ref -> CannonMountCompat.hasAssembledCannon(this.level, ref))
                .map(ref -> CannonBallisticsCompat.analyze(this.level, ref))
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
        return solveAim(contact, profile);
    }

    /** Aims straight at the contact's centre from the measured weapon origin. */
    private AimSolution directAim(Contact contact) {
        Vec3 origin = measuredWeaponOrigin();
        return directAim(contact, origin);
    }

    /** Aims straight at the contact's centre from the given origin. */
    private AimSolution directAim(Contact contact, @Nullable Vec3 origin) {
        // A null origin or a target on top of the origin gives no launch direction.
        final Vec3 toTarget = origin == null ? null : contact.center().subtract(origin);
        return new AimSolution(contact.center(),
                toTarget == null || toTarget.lengthSqr() < 1.0E-8 ? null : toTarget.normalize());
    }

    /** Aims at a fixed point, using the ballistic profile when there is one. */
    private AimSolution solveFixedAim(Vec3 target, @Nullable CannonBallisticsCompat.ShotProfile profile) {
        // Without a profile no launch direction is produced, and callers fall back to a straight
        // line from the muzzle.
        Vec3 launchDirection = profile == null ? null : CannonBallisticsCompat.solveLaunchDirection(profile, target);
        return new AimSolution(target, launchDirection);
    }

    private AimSolution solveAim(Contact contact, @Nullable CannonBallisticsCompat.ShotProfile profile) {
        // With no profile the contact is led by velocity times distance divided by 8, capped at
        // 200 ticks. Example: 400 blocks gives 50 ticks; a velocity of (0.5, 0, 0) moves the aim
        // point 25 blocks ahead. With a profile, a moving-target intercept is tried first, then a
        // static launch solution.
        Vec3 aimPoint = contact.center();
        if (profile == null) {
            // No ballistic profile: lead the target by its observed velocity and aim straight
            // at the predicted point.
            final double diagonal = 8.0;
            double leadTicks = Math.min(200.0, contact.distance() / diagonal);
            Vec3 predicted = aimPoint.add(contact.velocity().scale(leadTicks));
            Vec3 origin = measuredWeaponOrigin();
            return new AimSolution(predicted, origin == null ? null : predicted.subtract(origin).normalize());
        }
        CannonBallisticsCompat.MovingTargetSolution intercept =
                CannonBallisticsCompat.solveMovingTarget(profile, aimPoint, contact.velocity());
        if (intercept != null) return new AimSolution(intercept.target(), intercept.launchDirection());
        Vec3 launch = CannonBallisticsCompat.solveLaunchDirection(profile, aimPoint);
        // When no ballistic launch exists, aim straight from the muzzle at the target.
        if (launch == null && aimPoint.distanceToSqr(profile.muzzle()) > 1.0E-8) {
            launch = aimPoint.subtract(profile.muzzle()).normalize();
        }
        return new AimSolution(aimPoint, launch);
    }

    /** Commands a yaw or pitch bearing from the measured towards the requested direction. */
    private void commandBearing(@Nullable BindingRef ref, boolean azimuth, Vec3 measured, Vec3 requested) {
        // Custom bearings get their own aim call with the reversal passed as a sign. Swivel
        // bearings must be assembled; they are maintained, the request is mirrored when reversed,
        // and a finite aim command is sent with the bearing's speed, limits and offset.
        final CustomBearingEntity custom = ref == null ? null : ref.resolveCustomBearing(this.level);
        if (custom != null) {
            final PreviewBearingSettings bearingSettings =
                    getPreviewBearingSettings(azimuth ? BindingSlot.YAW : BindingSlot.PITCH, ref);
            custom.fireControl().aim(this, customStabilizerSettings(azimuth, bearingSettings),
                    measured, requested, bearingSettings.reversed() ? -1.0 : 1.0, List.of(), null);
            return;
        }
        if (ref == null || !(ref.resolve(this.level) instanceof SwivelBearingBlockEntity bearing) || !bearing.isAssembled()) return;
        final PreviewBearingSettings bearingSettings =
                getPreviewBearingSettings(azimuth ? BindingSlot.YAW : BindingSlot.PITCH, ref);
        maintainBearing(ref, azimuth);
        Vec3 effectiveRequest = !bearingSettings.reversed() ? requested
                : reversedBearingRequest(bearing, measured, requested);
        BearingStabilizer.commandFiniteAim(bearing, measured, effectiveRequest, azimuth,
                bearingSettings.speed(), bearingSettings.depression(), bearingSettings.elevation(),
                bearingSettings.offset(), List.of(), null, false);
    }

    /** Rotate the forward vector about the bearing's own axis, reversing its signed turn. */
    public static Vec3 reversedBearingRequest(SwivelBearingBlockEntity bearing, Vec3 measured, Vec3 requested) {
        // Projects both directions onto the plane across the bearing axis, measures the signed
        // turn from measured to requested and rotates the measured direction by the opposite turn.
        // Example: axis up, measured +X, requested +Z: the turn is -90 degrees, so the result is
        // +X rotated by +90 degrees, which is -Z. Either direction parallel to the axis returns
        // the request unchanged.
        Direction facing = bearing.getBlockState().getValue(SwivelBearingBlock.FACING);
        Vector3d axis = new Vector3d(facing.getStepX(), facing.getStepY(), facing.getStepZ());
        SubLevel bearingBody = Sable.HELPER.getContaining(bearing);
        // The axis follows the bearing's facing, rotated into world space when the bearing rides a
        // sub-level.
        if (bearingBody != null) bearingBody.logicalPose().transformNormal(axis);
        axis.normalize();
        Vector3d current = new Vector3d(measured.x, measured.y, measured.z).normalize();
        Vector3d wanted = new Vector3d(requested.x, requested.y, requested.z).normalize();
        Vector3d currentPlane = new Vector3d(current).sub(new Vector3d(axis).mul(current.dot(axis)));
        Vector3d wantedPlane = new Vector3d(wanted).sub(new Vector3d(axis).mul(wanted.dot(axis)));
        if (currentPlane.lengthSquared() < 1.0E-8 || wantedPlane.lengthSquared() < 1.0E-8) return requested;
        currentPlane.normalize();
        wantedPlane.normalize();
        double delta = -Math.atan2(axis.dot(new Vector3d(currentPlane).cross(wantedPlane)),
                Mth.clamp(currentPlane.dot(wantedPlane), -1.0, 1.0));
        Quaterniond rotation = new Quaterniond().rotationAxis(delta, axis.x, axis.y, axis.z);
        Vector3d reversed = rotation.transform(current);
        return new Vec3(reversed.x, reversed.y, reversed.z);
    }

    /**
     * While automatic missile defense is on, keeps force-load tickets on the display's own
     * sub-levels and region tickets on the root-level chunks around the display and its bindings.
     */
    private void maintainDefenseVehicleTickets() {
        // Releases everything when defense is off, on the client or without a server root level.
        // Otherwise it reconciles force-load tickets on the display's own sub-levels and region
        // tickets on a 3 by 3 chunk area around the display (when on the root level) and each
        // root-level binding, adding and removing only the difference.
        if (!automaticMissileDefense || this.level == null || this.level.isClientSide) {
            releaseDefenseVehicleTickets();
            return;
        }
        final var rawContainer = SubLevelContainer.getContainer(this.level);
        if (!(rawContainer.getLevel() instanceof ServerLevel root)) {
            releaseDefenseVehicleTickets();
            return;
        }

        final var wantedSubLevels = ownStructureIds(subLevelTopology(this.level.getGameTime()));
        final String ticketKey = defenseSubLevelTicketKey();
        if (rawContainer instanceof ServerSubLevelContainer container) {
            // A new container or key means existing tickets were taken under other terms, so they
            // are released before reuse.
            if (defenseSubLevelTicketContainer != container || !ticketKey.equals(defenseSubLevelTicketKey)) {
                releaseDefenseSubLevelTickets();
                defenseSubLevelTicketContainer = container;
                defenseSubLevelTicketKey = ticketKey;
            }
            // Iterates a copy because entries are removed inside the loop; ids no longer wanted
            // lose their ticket.
            for (final UUID id : Set.copyOf(defenseSubLevelTicketIds)) {
                if (wantedSubLevels.contains(id)) continue;
                if (container.getSubLevel(id) instanceof ServerSubLevel subLevel) {
                    container.removeForceLoadTicket(subLevel, DEFENSE_SUBLEVEL_TICKET, ticketKey);
                }
                defenseSubLevelTicketIds.remove(id);
            }
            for (final UUID id : wantedSubLevels) {
                if (defenseSubLevelTicketIds.contains(id)) continue;
                if (container.getSubLevel(id) instanceof ServerSubLevel subLevel) {
                    container.addForceLoadTicket(subLevel, DEFENSE_SUBLEVEL_TICKET, ticketKey);
                    defenseSubLevelTicketIds.add(id);
                }
            }
        } else {
            releaseDefenseSubLevelTickets();
        }

        final Set<ChunkPos> wantedRootChunks = new HashSet<>();
        if (Sable.HELPER.getContaining(this) == null) addDefenseTicketPosition(wantedRootChunks, Vec3.atCenterOf(worldPosition));
        bindings.values().forEach(ref -> addRootBindingTicket(wantedRootChunks, ref));
        yawBearings.forEach(ref -> addRootBindingTicket(wantedRootChunks, ref));
        pitchBearings.forEach(ref -> addRootBindingTicket(wantedRootChunks, ref));
        cannonMounts.forEach(ref -> addRootBindingTicket(wantedRootChunks, ref));
        aaLaunchers.forEach(ref -> addRootBindingTicket(wantedRootChunks, ref));
        cruiseLaunchers.forEach(ref -> addRootBindingTicket(wantedRootChunks, ref));
        // Tickets held in another root level are released before taking any here.
        if (defenseVehicleTicketLevel != root) {
            releaseDefenseRootTickets();
            defenseVehicleTicketLevel = root;
        }
        for (final var chunk : Set.copyOf(defenseVehicleTicketChunks)) {
            if (wantedRootChunks.contains(chunk)) continue;
            root.getChunkSource().removeRegionTicket(DEFENSE_VEHICLE_TICKET, chunk, 0,
                    defenseVehicleTicketOwner, true);
            defenseVehicleTicketChunks.remove(chunk);
        }
        for (final var chunk : wantedRootChunks) {
            // add returns false for chunks already ticketed, so each chunk gets one ticket.
            if (!defenseVehicleTicketChunks.add(chunk)) continue;
            root.getChunkSource().addRegionTicket(DEFENSE_VEHICLE_TICKET, chunk, 0,
                    defenseVehicleTicketOwner, true);
        }
    }

    private void addRootBindingTicket(Set<ChunkPos> wanted, @Nullable BindingRef ref) {
        // Only root-level bindings in this dimension contribute chunks; devices on sub-levels are
        // covered by the sub-level tickets.
        if (ref == null || ref.subLevelId() != null || !ref.isInDimension(this.level)) return;
        addDefenseTicketPosition(wanted, Vec3.atCenterOf(ref.pos()));
    }

    private static void addDefenseTicketPosition(Set<ChunkPos> wanted, @Nullable Vec3 position) {
        if (position == null || !Double.isFinite(position.x) || !Double.isFinite(position.z)) return;
        // Example: x -1 floors to -1 and shifts to chunk -1; x 35.7 floors to 35 and shifts to
        // chunk 2.
        final var center = new ChunkPos(Mth.floor(position.x) >> 4, Mth.floor(position.z) >> 4);
        // The chunk holding the position and its eight neighbours.
        for (int x = center.x - 1; x <= center.x + 1; x++) for (int z = center.z - 1; z <= center.z + 1; z++) {
            wanted.add(new ChunkPos(x, z));
        }
    }

    private String defenseSubLevelTicketKey() {
        final var containing = Sable.HELPER.getContaining(this);
        // Dimension, containing sub-level or root, and packed position; a display moved to another
        // sub-level or position gets a new key.
        return this.level.dimension().location() + ":" + (containing == null ? "root" : containing.getUniqueId())
                + ":" + worldPosition.asLong();
    }

    private void releaseDefenseSubLevelTickets() {
        final var container = defenseSubLevelTicketContainer;
        final var key = defenseSubLevelTicketKey;
        if (container != null && key != null) {
            for (final UUID id : defenseSubLevelTicketIds) {
                if (container.getSubLevel(id) instanceof ServerSubLevel subLevel) {
                    container.removeForceLoadTicket(subLevel, DEFENSE_SUBLEVEL_TICKET, key);
                }
            }
        }
        // State is cleared even when no container was recorded, leaving a clean slate for the next
        // reconcile.
        defenseSubLevelTicketIds.clear();
        defenseSubLevelTicketContainer = null;
        defenseSubLevelTicketKey = null;
    }

    private void releaseDefenseRootTickets() {
        final var ticketLevel = defenseVehicleTicketLevel;
        if (ticketLevel != null) {
            for (final var chunk : defenseVehicleTicketChunks) ticketLevel.getChunkSource().removeRegionTicket(
                    DEFENSE_VEHICLE_TICKET, chunk, 0, defenseVehicleTicketOwner, true);
        }
        defenseVehicleTicketChunks.clear();
        defenseVehicleTicketLevel = null;
    }

    private void releaseDefenseVehicleTickets() {
        releaseDefenseSubLevelTickets();
        releaseDefenseRootTickets();
    }

    /**
     * Keeps every bound bearing maintained and feeds each aim cluster's measured directions to
     * its yaw and pitch bearings.
     */
    private void maintainBoundBearings() {
        // Maintains every bound bearing, clears old azimuth observations, then for each aim
        // cluster passes the average measured direction to its yaw bearings and each group's own
        // measured ray to its pitch bearing.
        yawBearings.forEach(ref -> maintainBearing(ref, true));
        pitchBearings.forEach(ref -> maintainBearing(ref, false));
        // Clear the azimuth observations of every yaw bearing before the clusters refill them.
        for (BindingRef yaw : yawBearings) if (yaw.resolve(level) instanceof SwivelBearingBlockEntity bearing) {
            BearingStabilizer.maintainAzimuthObservations(bearing, List.of());
        }
        for (final var cluster : aimClusters(turretGroups())) {
            final var rays = cluster.stream().map(this::measureAimReference).filter(Objects::nonNull).toList();
            // The cluster's shared direction is the average of its measured rays.
            final var sharedAim = averageDirections(rays.stream().map(AimReference::direction).toList());
            // A cluster without any measured direction gives its bearings no reference this tick.
            if (sharedAim == null) continue;
            // Observations are only passed on when every ray has a body.
            final var observations = rays.stream().filter(ray -> ray.bodyId() != null)
                    .map(ray -> new BearingStabilizer.AzimuthObservation(ray.bodyId(), ray.direction()))
                    .toList();
            final Set<BindingRef> observedYaw = new HashSet<>();
            for (final var group : cluster) {
                if (group.yaw() != null && observedYaw.add(group.yaw())) {
                    // Azimuth observations go to yaw bearings only when every ray carries a body
                    // id; otherwise an empty list is passed.
                    final var azimuth = observations.size() == rays.size() ? observations : List.<BearingStabilizer.AzimuthObservation>of();
                    final CustomBearingEntity custom = group.yaw().resolveCustomBearing(this.level);
                    if (custom != null) {
                        custom.fireControl().observe(this, sharedAim, null, azimuth);
                    } else if (group.yaw().resolve(this.level) instanceof SwivelBearingBlockEntity bearing) {
                        BearingStabilizer.maintainDirectionReference(bearing, sharedAim);
                        BearingStabilizer.maintainAzimuthObservations(bearing, azimuth);
                    }
                }
                // Each pitch bearing gets its own group's measured ray.
                final var measured = measureAimReference(group);
                if (measured == null || group.pitch() == null) continue;
                final CustomBearingEntity custom = group.pitch().resolveCustomBearing(this.level);
                if (custom != null) {
                    custom.fireControl().observe(this, measured.direction(), measured.bodyId(), List.of());
                    continue;
                }
                if (group.pitch().resolve(this.level) instanceof SwivelBearingBlockEntity bearing) {
                    BearingStabilizer.maintainDirectionReference(bearing, measured.direction(), measured.bodyId());
                }
            }
        }
    }

    /** Returns every bound bearing to its captured neutral angle. */
    private void returnBearingsToNeutral() {
        // Bearings without a captured neutral angle are maintained but not moved.
        yawBearings.forEach(ref -> returnBearingToNeutral(ref, true));
        pitchBearings.forEach(ref -> returnBearingToNeutral(ref, false));
    }

    private void returnBearingToNeutral(@Nullable BindingRef ref, boolean azimuth) {
        // Custom bearings return through their own neutral call; swivel bearings must be assembled
        // and use their stored speed, limits and offset.
        final CustomBearingEntity custom = ref == null ? null : ref.resolveCustomBearing(this.level);
        if (custom != null) {
            maintainBearing(ref, azimuth);
            Double neutral = bearingNeutralAngles.get(ref);
            if (neutral != null) custom.fireControl().neutral(this, neutral);
            return;
        }
        if (ref == null || !(ref.resolve(this.level) instanceof SwivelBearingBlockEntity bearing) || !bearing.isAssembled()) return;
        maintainBearing(ref, azimuth);
        final PreviewBearingSettings bearingSettings =
                getPreviewBearingSettings(azimuth ? BindingSlot.YAW : BindingSlot.PITCH, ref);
        final Double neutral = bearingNeutralAngles.get(ref);
        if (neutral != null) BearingStabilizer.commandPhysicalNeutral(bearing, azimuth,
                bearingSettings.speed(), bearingSettings.depression(), bearingSettings.elevation(),
                bearingSettings.offset(), neutral);
    }

    private void maintainBearing(@Nullable BindingRef ref, boolean azimuth) {
        // Puts the bearing under stabilizer control with its current settings. The first finite
        // angle read becomes its neutral angle and is saved via setChanged; later calls never
        // overwrite it. For swivel bearings yaw limits apply only to yaw, and the plate's head
        // visibility follows the settings.
        final CustomBearingEntity custom = ref == null ? null : ref.resolveCustomBearing(this.level);
        if (custom != null) {
            final PreviewBearingSettings bearingSettings =
                    getPreviewBearingSettings(azimuth ? BindingSlot.YAW : BindingSlot.PITCH, ref);
            custom.fireControl().maintain(this, customStabilizerSettings(azimuth, bearingSettings));
            if (!bearingNeutralAngles.containsKey(ref)) {
                double current = custom.fireControl().currentAngle();
                if (Double.isFinite(current)) {
                    bearingNeutralAngles.put(ref, current);
                    setChanged();
                }
            }
            return;
        }
        if (ref == null || !(ref.resolve(this.level) instanceof SwivelBearingBlockEntity bearing) || !bearing.isAssembled()) return;
        PreviewBearingSettings bearingSettings = getPreviewBearingSettings(azimuth ? BindingSlot.YAW : BindingSlot.PITCH, ref);
        BearingStabilizer.setImplementation(bearing, true);
        if (azimuth) BearingStabilizer.setYawLimits(bearing, bearingSettings.limits());
        BearingStabilizer.maintainBinding(bearing, azimuth, true, false, false,
                bearingSettings.speed(), bearingSettings.depression(), bearingSettings.elevation(),
                bearingSettings.offset());
        if (!bearingNeutralAngles.containsKey(ref)) {
            double angle = BearingStabilizer.capturePhysicalJointAngle(bearing);
            if (Double.isFinite(angle)) {
                bearingNeutralAngles.put(ref, angle);
                setChanged();
            }
        }
        BlockPos plate = bearing.getPlatePos();
        if (plate != null && bearing.getLevel().getBlockEntity(plate) instanceof BearingHeadVisibility visibility) {
            visibility.stabilizedTurret$setBearingHeadHidden(bearingSettings.headHidden());
        }
    }

    private static CustomBearingFireControl.Settings customStabilizerSettings(boolean azimuth,
                                                                             PreviewBearingSettings settings) {
        // Passes the azimuth flag, the fixed false and true flags, then speed, limits and yaw
        // limits.
        return new CustomBearingFireControl.Settings(azimuth, false, true,
                settings.speed(), settings.depression(),
                settings.elevation(), settings.limits());
    }

    @Nullable
    private Vec3 measuredWeaponDirection() {
        for (BindingRef cannonMount : cannonMounts) {
            Vec3 direction = CannonMountCompat.getAssembledCannonDirection(level, cannonMount);
            if (direction != null) return direction;
        }
        BindingRef launcher = aaLaunchers.isEmpty() ? null : aaLaunchers.get(0);
        Vec3 direction = launcher == null ? null : MianbaoAirDefenseCompat.getLauncherDirection(level, launcher);
        return direction != null ? direction
                : ForwardIndicatorCompat.worldDirection(level, bindings.get(BindingSlot.FORWARD_INDICATOR));
    }

    @Nullable
    private Vec3 measuredWeaponOrigin() {
        for (BindingRef cannonMount : cannonMounts) {
            Vec3 muzzle = CannonBallisticsCompat.getMuzzlePosition(level, cannonMount);
            if (muzzle != null) return muzzle;
        }
        Vec3 origin = aaLaunchers.isEmpty() ? null
                : MianbaoAirDefenseCompat.getLauncherMuzzlePosition(level, aaLaunchers.get(0));
        if (origin != null) return origin;
        BindingRef indicator = bindings.get(BindingSlot.FORWARD_INDICATOR);
        return ForwardIndicatorCompat.isPresent(level, indicator) ? indicator.worldCenter(level) : null;
    }

    private void setCannonFire(boolean active) {
        for (BindingRef cannonMount : cannonMounts) CannonMountCompat.setAutomaticFire(level, cannonMount, active);
    }


    private boolean clearOfOwnStructure(Vec3 from, Vec3 toward) {
        // Limits the segment to 32 blocks, converts it into each own sub-level's local space and
        // clips against its blocks; any hit, or unloaded chunks along the local segment, makes the
        // path not clear.
        if (level == null || from == null || toward == null) return false;
        toward = limitSegment(from, toward, OWN_STRUCTURE_CLEARANCE_DISTANCE);
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        for (UUID id : ownStructureIds(subLevelTopology(level == null ? 0L : level.getGameTime()))) {
            SubLevel subLevel = container.getSubLevel(id);
            if (subLevel == null || subLevel.isRemoved()) continue;
            Vector3d localFrom = new Vector3d(from.x, from.y, from.z);
            Vector3d localTo = new Vector3d(toward.x, toward.y, toward.z);
            subLevel.logicalPose().transformPositionInverse(localFrom);
            subLevel.logicalPose().transformPositionInverse(localTo);
            Vec3 start = new Vec3(localFrom.x, localFrom.y, localFrom.z);
            Vec3 end = new Vec3(localTo.x, localTo.y, localTo.z);
            if (!isSegmentLoaded(subLevel.getLevel(), start, end)) return false;
            ClipContext clip = new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                    CollisionContext.empty());
            if (subLevel.getLevel().clip(clip).getType() != HitResult.Type.MISS) return false;
        }
        return true;
    }

    private static Vec3 limitSegment(Vec3 from, Vec3 to, double maxDistance) {
        // Example: from (0, 0, 0) to (100, 0, 0) with a limit of 32 gives (32, 0, 0); a segment
        // already shorter is returned whole; a degenerate or non-finite one returns the start.
        Vec3 segment = to.subtract(from);
        double lengthSq = segment.lengthSqr();
        double limit = Math.max(0.0, maxDistance);
        if (!Double.isFinite(lengthSq) || !Double.isFinite(limit) || lengthSq <= 1.0E-12) return from;
        if (lengthSq <= limit * limit) return to;
        return from.add(segment.scale(limit / Math.sqrt(lengthSq)));
    }

    private static boolean isSegmentLoaded(net.minecraft.world.level.Level level, Vec3 from, Vec3 to) {
        // Checks chunk loading about every 4 blocks, both ends included. Example: a 10-block
        // segment gives 3 intervals and checks 4 points. Non-finite coordinates or a null level
        // count as not loaded.
        if (level == null || !Double.isFinite(from.x) || !Double.isFinite(from.y) || !Double.isFinite(from.z)
                || !Double.isFinite(to.x) || !Double.isFinite(to.y) || !Double.isFinite(to.z)) return false;
        Vec3 segment = to.subtract(from);
        int samples = Math.max(1, Mth.ceil(segment.length() / 4.0));
        for (int sample = 0; sample <= samples; sample++) {
            double progress = sample / (double) samples;
            int chunkX = Mth.floor(Mth.lerp(progress, from.x, to.x)) >> 4;
            int chunkZ = Mth.floor(Mth.lerp(progress, from.z, to.z)) >> 4;
            if (!level.hasChunk(chunkX, chunkZ)) return false;
        }
        return true;
    }

    private Set<UUID> ownStructureIds(List<Set<UUID>> topology) {
        // Direct ids are the display's own sub-level and every binding's sub-level; every topology
        // group touching one of them then joins as a whole.
        Set<UUID> direct = new HashSet<>();
        SubLevel containing = Sable.HELPER.getContaining(this);
        if (containing != null) direct.add(containing.getUniqueId());
        bindings.values().forEach(ref -> {
            if (ref.subLevelId() != null) direct.add(ref.subLevelId());
        });
        yawBearings.forEach(ref -> {
            if (ref.subLevelId() != null) direct.add(ref.subLevelId());
        });
        pitchBearings.forEach(ref -> {
            if (ref.subLevelId() != null) direct.add(ref.subLevelId());
        });
        cannonMounts.forEach(ref -> {
            if (ref.subLevelId() != null) direct.add(ref.subLevelId());
        });
        aaLaunchers.forEach(ref -> {
            if (ref.subLevelId() != null) direct.add(ref.subLevelId());
        });
        cruiseLaunchers.forEach(ref -> {
            if (ref.subLevelId() != null) direct.add(ref.subLevelId());
        });
        ballisticLaunchers.forEach(ref -> {
            if (ref.subLevelId() != null) direct.add(ref.subLevelId());
        });
        iffTransponders.forEach(ref -> {
            if (ref.subLevelId() != null) direct.add(ref.subLevelId());
        });
        Set<UUID> own = new HashSet<>(direct);
        for (Set<UUID> topologyGroup : topology) {
            if (topologyGroup.stream().anyMatch(direct::contains)) own.addAll(topologyGroup);
        }
        return own;
    }

    private List<Set<UUID>> subLevelTopology(long time) {
        // Live sub-levels are listed on every call, since their id set decides whether the
        // 100-tick cache is still valid.
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        List<SubLevel> registered = new ArrayList<>();
        for (SubLevel subLevel : container.getAllSubLevels()) {
            if (subLevel == null || subLevel.isRemoved()) continue;
            registered.add(subLevel);
        }
        Set<UUID> registeredIds = registered.stream().map(SubLevel::getUniqueId).collect(Collectors.toSet());
        if (cachedTopologyAt != Long.MIN_VALUE && time >= cachedTopologyAt
                && time - cachedTopologyAt < 100L && cachedTopologyIds.equals(registeredIds)) {
            return cachedTopology;
        }

        // Union-find over sub-levels joined by connected chains or assembled swivel bearings.
        Map<UUID, UUID> parents = new HashMap<>();
        // Each id starts as its own parent; connected chains and assembled swivel bearings whose
        // child is registered merge their sub-levels.
        registeredIds.forEach(id -> parents.put(id, id));
        for (SubLevel subLevel : registered) {
            for (SubLevel connected : SubLevelHelper.getConnectedChain(subLevel)) {
                if (connected != null && registeredIds.contains(connected.getUniqueId())) {
                    union(parents, subLevel.getUniqueId(), connected.getUniqueId());
                }
            }
            for (BlockEntitySubLevelActor actor : subLevel.getPlot().getBlockEntityActors()) {
                if (actor instanceof SwivelBearingBlockEntity bearing
                        && bearing.isAssembled() && bearing.getSubLevelID() != null
                        && registeredIds.contains(bearing.getSubLevelID())) {
                    union(parents, subLevel.getUniqueId(), bearing.getSubLevelID());
                }
            }
        }
        Map<UUID, Set<UUID>> groups = new LinkedHashMap<>();
        registeredIds.forEach(id -> groups.computeIfAbsent(find(parents, id), ignored -> new HashSet<>()).add(id));
        // Each root's members become one immutable set, in first-seen order.
        cachedTopology = groups.values().stream().map(Set::copyOf).toList();
        cachedTopologyIds = Set.copyOf(registeredIds);
        cachedTopologyAt = time;
        return cachedTopology;
    }

    private static UUID find(Map<UUID, UUID> parents, UUID value) {
        // Recursive find with path compression: every visited id is repointed straight at its
        // root.
        UUID parent = parents.get(value);
        if (parent == null || parent.equals(value)) return value;
        UUID root = find(parents, parent);
        parents.put(value, root);
        return root;
    }

    private static void union(Map<UUID, UUID> parents, UUID left, UUID right) {
        UUID leftRoot = find(parents, left);
        UUID rightRoot = find(parents, right);
        // The right root is attached under the left root; already joined ids are left alone.
        if (!leftRoot.equals(rightRoot)) parents.put(rightRoot, leftRoot);
    }

    private static AABB projectBounds(net.minecraft.world.level.Level level, AABB bounds) {
        AABB result = null;
        // Bits 0, 1 and 2 of i pick min or max for x, y and z, covering all eight corners.
        // Example: i 5 gives (maxX, minY, maxZ). The projected corners' bounding box is the
        // world-space bounds.
        for (int i = 0; i < 8; i++) {
            Vec3 position = Sable.HELPER.projectOutOfSubLevel(level,
                    new Vec3((i & 1) == 0 ? bounds.minX : bounds.maxX, (i & 2) == 0 ? bounds.minY : bounds.maxY,
                            (i & 4) == 0 ? bounds.minZ : bounds.maxZ));
            AABB point = new AABB(position, position);
            result = result == null ? point : union(result, point);
        }
        return result == null ? bounds : result;
    }

    private void updateCruiseAvailability() {
        updateCruiseAvailability(false);
    }

    private void updateCruiseAvailability(boolean force) {
        if (level == null || level.isClientSide) return;
        long time = level.getGameTime();
        // Runs at most once per 10 ticks unless forced.
        if (!force && lastCruiseAvailabilityCheck != Long.MIN_VALUE
                && time - lastCruiseAvailabilityCheck < 10) return;
        lastCruiseAvailabilityCheck = time;

        EnumSet<MianbaoCruiseMissileCompat.Type> found = EnumSet.noneOf(MianbaoCruiseMissileCompat.Type.class);
        for (BindingRef launcher : cruiseLaunchers) {
            MianbaoCruiseMissileCompat.Type type = MianbaoCruiseMissileCompat.availableType(level, launcher);
            if (type != null) found.add(type);
        }
        Set<MianbaoCruiseMissileCompat.Type> next = found.isEmpty() ? Set.of() : Set.copyOf(found);
        EnumSet<MianbaoBallisticMissileCompat.Type> foundBallistic =
                EnumSet.noneOf(MianbaoBallisticMissileCompat.Type.class);
        for (BindingRef launcher : ballisticLaunchers) {
            MianbaoBallisticMissileCompat.Type type =
                    MianbaoBallisticMissileCompat.availableType(level, launcher);
            if (type != null) foundBallistic.add(type);
        }
        Set<MianbaoBallisticMissileCompat.Type> nextBallistic =
                foundBallistic.isEmpty() ? Set.of() : Set.copyOf(foundBallistic);
        int nextCapacity = 0;
        if (selectedCruiseType != null) {
            for (BindingRef launcher : cruiseLaunchers) {
                if (MianbaoCruiseMissileCompat.hasType(level, launcher, selectedCruiseType)) nextCapacity++;
            }
        }
        boolean changed = !next.equals(availableCruiseTypes) || !nextBallistic.equals(availableBallisticTypes)
                || cruiseSalvoCapacity != nextCapacity;
        availableCruiseTypes = next;
        availableBallisticTypes = nextBallistic;
        cruiseSalvoCapacity = nextCapacity;
        // A selected cruise type that is no longer available is replaced by the first available
        // type in declaration order.
        if (!availableCruiseTypes.isEmpty() && !availableCruiseTypes.contains(selectedCruiseType)) {
            selectedCruiseType = MianbaoCruiseMissileCompat.Type.values()[0];
            for (MianbaoCruiseMissileCompat.Type type : MianbaoCruiseMissileCompat.Type.values()) {
                if (availableCruiseTypes.contains(type)) {
                    selectedCruiseType = type;
                    break;
                }
            }
            changed = true;
        }
        // The ballistic selection falls back the same way; with nothing available the old
        // selection stays.
        if (!availableBallisticTypes.isEmpty() && !availableBallisticTypes.contains(selectedBallisticType)) {
            for (MianbaoBallisticMissileCompat.Type type : MianbaoBallisticMissileCompat.Type.values()) {
                if (availableBallisticTypes.contains(type)) {
                    selectedBallisticType = type;
                    changed = true;
                    break;
                }
            }
        }
        // Recount after any type change, since capacity depends on the selected cruise type.
        int capacity = 0;
        for (BindingRef launcher : cruiseLaunchers) {
            if (MianbaoCruiseMissileCompat.hasType(level, launcher, selectedCruiseType)) capacity++;
        }
        if (cruiseSalvoCapacity != capacity) {
            cruiseSalvoCapacity = capacity;
            changed = true;
        }
        // Shrinking capacity trims the salvo plan from its end.
        changed |= trimCruiseStrikeTargets();
        if (changed) sync();
    }

    private void toggleCruiseStrikeTarget(@Nullable TargetKey key, Vec3 point) {
        int existing = -1;
        for (int index = 0; index < cruiseStrikeTargets.size(); index++) {
            CruiseStrikeTarget target = cruiseStrikeTargets.get(index);
            // Contact entries match by key; point entries match within one map pixel (at least 2
            // blocks), as in handleConsoleMapCancel.
            boolean matches = key != null ? key.equals(target.targetKey())
                    : target.targetKey() == null && target.point().distanceToSqr(point) <=
                    Math.pow(Math.max(2.0, radarRange / Math.max(64.0, mapResolution)), 2.0);
            if (matches) {
                existing = index;
                break;
            }
        }
        if (existing >= 0) {
            cruiseStrikeTargets.remove(existing);
        } else if (cruiseStrikeTargets.size() < cruiseSalvoCapacity) {
            cruiseStrikeTargets.add(new CruiseStrikeTarget(key, point));
        }
        if (cruiseStrikeTargets.isEmpty()) {
            selectedTarget = null;
            manualAimPoint = null;
            return;
        }
        // The selection mirrors the last plan entry so the console highlights it.
        CruiseStrikeTarget last = cruiseStrikeTargets.get(cruiseStrikeTargets.size() - 1);
        selectedTarget = last.targetKey();
        manualAimPoint = last.targetKey() == null ? last.point() : null;
    }

    private boolean trimCruiseStrikeTargets() {
        boolean changed = false;
        int capacity = Math.max(0, cruiseSalvoCapacity);
        // Removes from the end, so the earliest chosen targets survive.
        while (cruiseStrikeTargets.size() > capacity) {
            cruiseStrikeTargets.remove(cruiseStrikeTargets.size() - 1);
            changed = true;
        }
        return changed;
    }

    private void removeInvalidBindings() {
        // Drops bindings whose target is gone. AA launchers are checked through their compat
        // presence test and ballistic launchers by the block at their position; bearing-keyed maps
        // are pruned to the remaining bearings.
        if (level == null) return;
        boolean changed = bindings.entrySet().removeIf(entry -> !entry.getValue().isSameTarget(level));
        changed |= yawBearings.removeIf(ref -> !ref.isSameTarget(level));
        changed |= pitchBearings.removeIf(ref -> !ref.isSameTarget(level));
        pitchOffsets.keySet().removeIf(ref -> !pitchBearings.contains(ref));
        previewBearingSettings.keySet().removeIf(
                ref -> !pitchBearings.contains(ref) && !yawBearings.contains(ref));
        bearingNeutralAngles.keySet().removeIf(
                ref -> !pitchBearings.contains(ref) && !yawBearings.contains(ref));
        changed |= cannonMounts.removeIf(ref -> !ref.isSameTarget(level));
        changed |= aaLaunchers.removeIf(ref -> !MianbaoAirDefenseCompat.isBoundLauncherPresent(level, ref));
        changed |= cruiseLaunchers.removeIf(ref -> !ref.isSameTarget(level));
        changed |= ballisticLaunchers.removeIf(ref ->
                !MianbaoBallisticMissileCompat.isBindingTarget(level.getBlockState(ref.pos()))
                        || !ref.isSameTarget(level));
        changed |= iffTransponders.removeIf(ref -> !ref.isSameTarget(level));
        if (changed) {
            lastCruiseAvailabilityCheck = Long.MIN_VALUE;
            sync();
        }
    }

    private void updateContacts(List<Contact> next) {
        // Equal lists skip the sync, so an unchanged scan sends no packet.
        if (contacts.equals(next)) return;
        contacts = next;
        sync();
    }

    private void sync() {
        setChanged();
        // Flag 3 updates neighbours and sends the block update to clients, whose data comes from
        // getUpdatePacket.
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    private static AABB union(AABB a, AABB b) {
        return new AABB(Math.min(a.minX, b.minX), Math.min(a.minY, b.minY), Math.min(a.minZ, b.minZ),
                Math.max(a.maxX, b.maxX), Math.max(a.maxY, b.maxY), Math.max(a.maxZ, b.maxZ));
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // Also feeds client sync: getUpdateTag builds on saveWithoutMetadata, so everything
        // written here reaches clients.
        super.saveAdditional(tag, registries);
        tag.putBoolean("AutomaticAttack", automaticAttack);
        tag.putBoolean("ScanStructureContacts", scanStructureContacts);
        tag.putBoolean("ScanLivingContacts", scanLivingContacts);
        tag.putBoolean("ScanMissileContacts", scanMissileContacts);
        tag.putBoolean("AutomaticMissileDefense", automaticMissileDefense);
        tag.putDouble("AutomaticMissileDefenseRange", automaticMissileDefenseRange);
        tag.putDouble("MissileProximityRange", missileProximityRange);
        tag.putDouble("RadarRange", radarRange);
        tag.putDouble("CannonFireRange", cannonFireRange);
        tag.putInt("CannonFirePower", cannonFirePower);
        tag.putInt("MapUpdateIntervalSeconds", mapUpdateIntervalSeconds);
        tag.putInt("MapResolution", mapResolution);
        tag.putDouble("YawSpeed", yawSpeed);
        tag.putDouble("PitchSpeed", pitchSpeed);
        tag.putDouble("DepressionLimit", depressionLimit);
        tag.putDouble("ElevationLimit", elevationLimit);
        tag.putBoolean("YawReversed", yawReversed);
        tag.putBoolean("PitchReversed", pitchReversed);
        tag.putBoolean("GodModeVideoPlaying", godModeVideoPlaying);
        tag.putLong("GodModeVideoStartedAt", godModeVideoStartedAt);
        tag.putString("SelectedWeapon", selectedWeapon.name());
        tag.putString("SelectedCruiseType", selectedCruiseType.key());
        tag.putString("SelectedBallisticType", selectedBallisticType.key());
        tag.putBoolean("CruiseMultiSelect", cruiseMultiSelect);
        tag.putInt("CruiseSalvoCapacity", cruiseSalvoCapacity);
        tag.putString("AvailableCruiseTypes", availableCruiseTypes.stream()
                .sorted(java.util.Comparator.comparingInt(Enum::ordinal))
                .map(MianbaoCruiseMissileCompat.Type::key).collect(java.util.stream.Collectors.joining(",")));
        tag.putString("AvailableBallisticTypes", availableBallisticTypes.stream()
                .sorted(java.util.Comparator.comparingInt(Enum::ordinal))
                .map(MianbaoBallisticMissileCompat.Type::key).collect(java.util.stream.Collectors.joining(",")));
        // Derived value stored for readers of the tag; loadAdditional does not read it back.
        tag.putBoolean("BallisticAvailable", hasBallisticMissileAvailable());
        if (manualAimPoint != null) {
            tag.putDouble("ManualAimX", manualAimPoint.x);
            tag.putDouble("ManualAimY", manualAimPoint.y);
            tag.putDouble("ManualAimZ", manualAimPoint.z);
        }
        if (selectedTarget != null) {
            tag.putUUID("SelectedTarget", selectedTarget.id());
            tag.putBoolean("SelectedTargetLiving", selectedTarget.living());
        }
        net.minecraft.nbt.ListTag strikeTags = new net.minecraft.nbt.ListTag();
        for (CruiseStrikeTarget target : cruiseStrikeTargets) {
            CompoundTag targetTag = new CompoundTag();
            if (target.targetKey() != null) {
                targetTag.putUUID("Target", target.targetKey().id());
                targetTag.putBoolean("Living", target.targetKey().living());
            }
            targetTag.putDouble("X", target.point().x);
            targetTag.putDouble("Y", target.point().y);
            targetTag.putDouble("Z", target.point().z);
            strikeTags.add(targetTag);
        }
        tag.put("CruiseStrikeTargets", strikeTags);
        bindings.forEach((slot, ref) -> tag.put("Binding_" + slot.name(), ref.save()));
        net.minecraft.nbt.ListTag yawTags = new net.minecraft.nbt.ListTag();
        yawBearings.forEach(ref -> yawTags.add(ref.save()));
        tag.put("YawBearings", yawTags);
        net.minecraft.nbt.ListTag pitchTags = new net.minecraft.nbt.ListTag();
        pitchBearings.forEach(ref -> pitchTags.add(ref.save()));
        tag.put("PitchBearings", pitchTags);
        net.minecraft.nbt.ListTag pitchOffsetTags = new net.minecraft.nbt.ListTag();
        pitchOffsets.forEach((ref, offset) -> {
            if (ref == null || offset == null) return;
            CompoundTag entry = new CompoundTag();
            entry.put("Ref", ref.save());
            entry.putDouble("X", offset.x);
            entry.putDouble("Y", offset.y);
            entry.putDouble("Z", offset.z);
            pitchOffsetTags.add(entry);
        });
        tag.put("PitchBearingOffsets", pitchOffsetTags);
        net.minecraft.nbt.ListTag previewTags = new net.minecraft.nbt.ListTag();
        previewBearingSettings.forEach((ref, settings) -> {
            CompoundTag entry = settings.save();
            entry.put("Ref", ref.save());
            previewTags.add(entry);
        });
        tag.put("PreviewBearingSettings", previewTags);
        net.minecraft.nbt.ListTag neutralTags = new net.minecraft.nbt.ListTag();
        bearingNeutralAngles.forEach((ref, angle) -> {
            CompoundTag entry = new CompoundTag();
            entry.put("Ref", ref.save());
            entry.putDouble("Angle", angle);
            neutralTags.add(entry);
        });
        tag.put("BearingNeutralAngles", neutralTags);
        net.minecraft.nbt.ListTag mountTags = new net.minecraft.nbt.ListTag();
        cannonMounts.forEach(ref -> mountTags.add(ref.save()));
        tag.put("CannonMounts", mountTags);
        net.minecraft.nbt.ListTag launcherTags = new net.minecraft.nbt.ListTag();
        aaLaunchers.forEach(ref -> launcherTags.add(ref.save()));
        tag.put("AaLaunchers", launcherTags);
        // Makes sure no LaserDesignators entry is written; laser designators are refused by bind.
        tag.remove("LaserDesignators");
        net.minecraft.nbt.ListTag cruiseTags = new net.minecraft.nbt.ListTag();
        cruiseLaunchers.forEach(ref -> cruiseTags.add(ref.save()));
        tag.put("CruiseLaunchers", cruiseTags);
        net.minecraft.nbt.ListTag ballisticTags = new net.minecraft.nbt.ListTag();
        ballisticLaunchers.forEach(ref -> ballisticTags.add(ref.save()));
        tag.put("BallisticLaunchers", ballisticTags);
        net.minecraft.nbt.ListTag iffTags = new net.minecraft.nbt.ListTag();
        iffTransponders.forEach(ref -> iffTags.add(ref.save()));
        tag.put("IffTransponders", iffTags);
        net.minecraft.nbt.ListTag contactTags = new net.minecraft.nbt.ListTag();
        // Published contacts are saved and synced, so clients can draw them.
        contacts.forEach(contact -> contactTags.add(contact.save()));
        tag.put("Contacts", contactTags);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // Used both for disk loads and for client packets through onDataPacket. Missing scan flags
        // default to true and every range is clamped again. Manual fire state is never restored.
        super.loadAdditional(tag, registries);
        automaticAttack = tag.getBoolean("AutomaticAttack");
        scanStructureContacts = !tag.contains("ScanStructureContacts") || tag.getBoolean("ScanStructureContacts");
        scanLivingContacts = !tag.contains("ScanLivingContacts") || tag.getBoolean("ScanLivingContacts");
        scanMissileContacts = !tag.contains("ScanMissileContacts") || tag.getBoolean("ScanMissileContacts");
        automaticMissileDefense = tag.getBoolean("AutomaticMissileDefense");
        automaticMissileDefenseRange = normalizeMissileDefenseRange(tag.contains("AutomaticMissileDefenseRange")
                ? tag.getDouble("AutomaticMissileDefenseRange") : UNLIMITED_MISSILE_DEFENSE_RANGE);
        missileProximityRange = Mth.clamp(tag.contains("MissileProximityRange")
                ? tag.getDouble("MissileProximityRange") : DEFAULT_MISSILE_PROXIMITY_RANGE, MIN_MISSILE_PROXIMITY_RANGE, MAX_MISSILE_PROXIMITY_RANGE);
        radarRange = Mth.clamp(tag.contains("RadarRange") ? tag.getDouble("RadarRange") : 2000.0, MIN_RANGE, MAX_RANGE);
        cannonFireRange = Mth.clamp(tag.contains("CannonFireRange") ? tag.getDouble("CannonFireRange") : MAX_CANNON_FIRE_RANGE, MIN_CANNON_FIRE_RANGE, MAX_CANNON_FIRE_RANGE);
        cannonFirePower = Mth.clamp(tag.contains("CannonFirePower") ? tag.getInt("CannonFirePower") : DEFAULT_CANNON_FIRE_POWER, MIN_CANNON_FIRE_POWER, MAX_CANNON_FIRE_POWER);
        mapUpdateIntervalSeconds = Mth.clamp(
                tag.contains("MapUpdateIntervalSeconds") ? tag.getInt("MapUpdateIntervalSeconds") : DEFAULT_MAP_UPDATE_INTERVAL_SECONDS,
                MIN_MAP_UPDATE_INTERVAL_SECONDS, MAX_MAP_UPDATE_INTERVAL_SECONDS);
        mapResolution = normalizeMapResolution(tag.contains("MapResolution")
                ? tag.getInt("MapResolution") : DEFAULT_MAP_RESOLUTION);
        yawSpeed = Mth.clamp(tag.contains("YawSpeed") ? tag.getDouble("YawSpeed") : 120.0, 0, 720.0);
        pitchSpeed = Mth.clamp(tag.contains("PitchSpeed") ? tag.getDouble("PitchSpeed") : 90.0, 0, 720.0);
        depressionLimit = Mth.clamp(tag.contains("DepressionLimit") ? tag.getDouble("DepressionLimit") : 20.0, 0, 90.0);
        elevationLimit = Mth.clamp(tag.contains("ElevationLimit") ? tag.getDouble("ElevationLimit") : 45.0, 0, 89.0);
        yawReversed = tag.getBoolean("YawReversed");
        pitchReversed = tag.getBoolean("PitchReversed");
        godModeVideoPlaying = tag.getBoolean("GodModeVideoPlaying");
        // The start tick is only kept while the video was playing.
        godModeVideoStartedAt = godModeVideoPlaying ? tag.getLong("GodModeVideoStartedAt") : Long.MIN_VALUE;
        // An unknown or missing weapon name falls back to the cannon.
        try {
            selectedWeapon = WeaponCategory.valueOf(tag.getString("SelectedWeapon"));
        } catch (IllegalArgumentException exception) {
            selectedWeapon = WeaponCategory.CANNON;
        }
        selectedCruiseType = java.util.Optional.ofNullable(MianbaoCruiseMissileCompat.Type.byKey(tag.getString("SelectedCruiseType")))
                .orElse(MianbaoCruiseMissileCompat.Type.CRUISE);
        selectedBallisticType = java.util.Optional.ofNullable(MianbaoBallisticMissileCompat.Type.byKey(tag.getString("SelectedBallisticType")))
                .orElse(MianbaoBallisticMissileCompat.Type.NATIVE);
        cruiseMultiSelect = tag.getBoolean("CruiseMultiSelect");
        cruiseSalvoCapacity = Math.max(0, tag.getInt("CruiseSalvoCapacity"));
        EnumSet<MianbaoCruiseMissileCompat.Type> available = EnumSet.noneOf(MianbaoCruiseMissileCompat.Type.class);
        for (String key : tag.getString("AvailableCruiseTypes").split(",")) {
            MianbaoCruiseMissileCompat.Type type = MianbaoCruiseMissileCompat.Type.byKey(key);
            if (type != null) available.add(type);
        }
        availableCruiseTypes = available.isEmpty() ? Set.of() : Set.copyOf(available);
        EnumSet<MianbaoBallisticMissileCompat.Type> ballisticAvailable = EnumSet.noneOf(MianbaoBallisticMissileCompat.Type.class);
        for (String key : tag.getString("AvailableBallisticTypes").split(",")) {
            MianbaoBallisticMissileCompat.Type type = MianbaoBallisticMissileCompat.Type.byKey(key);
            if (type != null) ballisticAvailable.add(type);
        }
        availableBallisticTypes = ballisticAvailable.isEmpty() ? Set.of() : Set.copyOf(ballisticAvailable);
        manualAimPoint = tag.contains("ManualAimX")
                ? new Vec3(tag.getDouble("ManualAimX"), tag.getDouble("ManualAimY"), tag.getDouble("ManualAimZ")) : null;
        selectedTarget = tag.hasUUID("SelectedTarget")
                ? new TargetKey(tag.getUUID("SelectedTarget"), tag.getBoolean("SelectedTargetLiving"))
                : null;
        cruiseStrikeTargets.clear();
        for (net.minecraft.nbt.Tag raw : tag.getList("CruiseStrikeTargets", Tag.TAG_COMPOUND)) {
            CompoundTag targetTag = (CompoundTag) raw;
            TargetKey target = targetTag.hasUUID("Target")
                    ? new TargetKey(targetTag.getUUID("Target"), targetTag.getBoolean("Living"))
                    : null;
            cruiseStrikeTargets.add(new CruiseStrikeTarget(target,
                    new Vec3(targetTag.getDouble("X"), targetTag.getDouble("Y"), targetTag.getDouble("Z"))));
        }
        manualFireTarget = null;
        manualFireUntil = Long.MIN_VALUE;
        bindings.clear();
        // Only the two single slots are read from slot keys.
        for (BindingSlot slot : List.of(BindingSlot.RADAR_BEARING, BindingSlot.FORWARD_INDICATOR)) {
            BindingRef ref = BindingRef.load(tag, "Binding_" + slot.name());
            if (ref != null) bindings.put(slot, ref);
        }
        yawBearings.clear();
        for (net.minecraft.nbt.Tag raw : tag.getList("YawBearings", Tag.TAG_COMPOUND)) {
            yawBearings.add(BindingRef.loadTag((CompoundTag) raw));
        }
        // Older saves kept a single yaw/pitch bearing in a binding slot; merge it into the list.
        BindingRef legacyYaw = BindingRef.load(tag, "Binding_" + BindingSlot.YAW.name());
        if (legacyYaw != null && !yawBearings.contains(legacyYaw)) {
            yawBearings.add(legacyYaw);
        }
        pitchBearings.clear();
        for (net.minecraft.nbt.Tag raw : tag.getList("PitchBearings", Tag.TAG_COMPOUND)) {
            pitchBearings.add(BindingRef.loadTag((CompoundTag) raw));
        }
        BindingRef legacyPitch = BindingRef.load(tag, "Binding_" + BindingSlot.PITCH.name());
        if (legacyPitch != null && !pitchBearings.contains(legacyPitch)) {
            pitchBearings.add(legacyPitch);
        }
        pitchOffsets.clear();
        for (net.minecraft.nbt.Tag raw : tag.getList("PitchBearingOffsets", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) raw;
            // Offsets whose bearing is not bound are ignored, and every bound pitch bearing gets
            // at least a zero offset.
            if (!entry.contains("Ref", Tag.TAG_COMPOUND)) continue;
            BindingRef ref = BindingRef.loadTag(entry.getCompound("Ref"));
            if (!pitchBearings.contains(ref)) continue;
            pitchOffsets.put(ref, new Vec3(
                    Mth.clamp(entry.getDouble("X"), -20.0, 20.0),
                    Mth.clamp(entry.getDouble("Y"), -20.0, 20.0),
                    Mth.clamp(entry.getDouble("Z"), -20.0, 20.0)));
        }
        pitchBearings.forEach(ref -> pitchOffsets.putIfAbsent(ref, Vec3.ZERO));
        bearingNeutralAngles.clear();
        for (net.minecraft.nbt.Tag raw : tag.getList("BearingNeutralAngles", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) raw;
            if (!entry.contains("Ref", Tag.TAG_COMPOUND)) continue;
            BindingRef ref = BindingRef.loadTag(entry.getCompound("Ref"));
            double angle = entry.getDouble("Angle");
            // Neutral angles are kept only for bound bearings and finite angles.
            if ((yawBearings.contains(ref) || pitchBearings.contains(ref)) && Double.isFinite(angle)) {
                bearingNeutralAngles.put(ref, angle);
            }
        }
        previewBearingSettings.clear();
        for (net.minecraft.nbt.Tag raw : tag.getList("PreviewBearingSettings", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) raw;
            if (!entry.contains("Ref", Tag.TAG_COMPOUND)) continue;
            BindingRef ref = BindingRef.loadTag(entry.getCompound("Ref"));
            PreviewBearingSettings settings = PreviewBearingSettings.load(entry);
            // Preview settings are kept only for bound bearings, and only when finite, then
            // clamped.
            if ((yawBearings.contains(ref) || pitchBearings.contains(ref)) && settings.finite()) {
                previewBearingSettings.put(ref, settings.clamped());
            }
        }
        cannonMounts.clear();
        for (net.minecraft.nbt.Tag raw : tag.getList("CannonMounts", Tag.TAG_COMPOUND)) {
            cannonMounts.add(BindingRef.loadTag((CompoundTag) raw));
        }
        aaLaunchers.clear();
        for (net.minecraft.nbt.Tag raw : tag.getList("AaLaunchers", Tag.TAG_COMPOUND)) {
            aaLaunchers.add(BindingRef.loadTag((CompoundTag) raw));
        }
        cruiseLaunchers.clear();
        for (net.minecraft.nbt.Tag raw : tag.getList("CruiseLaunchers", Tag.TAG_COMPOUND)) {
            cruiseLaunchers.add(BindingRef.loadTag((CompoundTag) raw));
        }

        ballisticLaunchers.clear();
        for (net.minecraft.nbt.Tag raw : tag.getList("BallisticLaunchers", Tag.TAG_COMPOUND)) {
            ballisticLaunchers.add(BindingRef.loadTag((CompoundTag) raw));
        }
        iffTransponders.clear();
        for (net.minecraft.nbt.Tag raw : tag.getList("IffTransponders", Tag.TAG_COMPOUND)) {
            iffTransponders.add(BindingRef.loadTag((CompoundTag) raw));
        }
        // Saved contacts of disabled types are dropped.
        contacts = tag.getList("Contacts", Tag.TAG_COMPOUND).stream()
                .map(raw -> Contact.load((CompoundTag) raw))
                .filter(this::isContactTypeEnabled)
                .toList();
        cruiseTelemetry.clear();
        // Telemetry lists only appear in update tags, so on disk loads these maps end up empty.
        for (net.minecraft.nbt.Tag raw : tag.getList("CruiseTelemetry", Tag.TAG_COMPOUND)) {
            CruiseTelemetry telemetry = CruiseTelemetry.load((CompoundTag) raw);
            cruiseTelemetry.put(telemetry.id(), telemetry);
        }
        ballisticTelemetry.clear();
        for (net.minecraft.nbt.Tag raw : tag.getList("BallisticTelemetry", Tag.TAG_COMPOUND)) {
            BallisticTelemetry telemetry = BallisticTelemetry.load((CompoundTag) raw);
            ballisticTelemetry.put(telemetry.id(), telemetry);
        }
        cruiseTerrainStatus = CruiseTerrainStatus.read(tag);
    }

    // The client sync tag also carries the live missile telemetry and terrain status.
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // saveWithoutMetadata runs saveAdditional, so the client also receives settings, bindings
        // and contacts.
        CompoundTag tag = this.saveWithoutMetadata(registries);
        ListTag cruise = new ListTag();
        this.cruiseTelemetry.values().forEach(value -> cruise.add(value.save()));
        tag.put("CruiseTelemetry", cruise);
        ListTag ballistic = new ListTag();
        this.ballisticTelemetry.values().forEach(value -> ballistic.add(value.save()));
        tag.put("BallisticTelemetry", ballistic);
        tag.putString("CruiseTerrainStatus", this.cruiseTerrainStatus.name());
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // The packet carries the update tag built by getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet, HolderLookup.Provider registries) {
        // The client applies the tag directly through loadAdditional.
        if (packet.getTag() != null) {
            this.loadAdditional(packet.getTag(), registries);
        }
    }

    /**
     * A published radar contact. members lists a structure's sub-level ids and is empty for living
     * and missile contacts; distance is from the radar origin at scan time, closingRate in blocks
     * per second (positive when approaching).
     */
    public record Contact(
        TargetKey key,
        Set<UUID> members,
        Vec3 center,
        Vec3 velocity,
        AABB bounds,
        double distance,
        double closingRate,
        boolean missile
    ) {
        /**
         * Members are not written, so contacts loaded on a client always have empty members.
         */
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("Id", this.key.id());
            tag.putBoolean("Living", this.key.living());
            tag.putBoolean("Missile", this.missile);
            tag.putDouble("X", this.center.x);
            tag.putDouble("Y", this.center.y);
            tag.putDouble("Z", this.center.z);
            tag.putDouble("VX", this.velocity.x);
            tag.putDouble("VY", this.velocity.y);
            tag.putDouble("VZ", this.velocity.z);
            tag.putDouble("MinX", this.bounds.minX);
            tag.putDouble("MinY", this.bounds.minY);
            tag.putDouble("MinZ", this.bounds.minZ);
            tag.putDouble("MaxX", this.bounds.maxX);
            tag.putDouble("MaxY", this.bounds.maxY);
            tag.putDouble("MaxZ", this.bounds.maxZ);
            tag.putDouble("Distance", this.distance);
            tag.putDouble("Closing", this.closingRate);
            return tag;
        }

        static Contact load(CompoundTag tag) {
            return new Contact(
                new TargetKey(tag.getUUID("Id"), tag.getBoolean("Living")),
                Set.of(),
                new Vec3(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z")),
                new Vec3(tag.getDouble("VX"), tag.getDouble("VY"), tag.getDouble("VZ")),
                new AABB(
                    tag.getDouble("MinX"), tag.getDouble("MinY"), tag.getDouble("MinZ"),
                    tag.getDouble("MaxX"), tag.getDouble("MaxY"), tag.getDouble("MaxZ")
                ),
                tag.getDouble("Distance"),
                tag.getDouble("Closing"),
                tag.getBoolean("Missile")
            );
        }
    }

    /**
     * Cruise missile state reported to the console. Records compare all fields, so a new age alone
     * already counts as a change in updateCruiseTelemetry.
     */
    public record CruiseTelemetry(UUID id, String typeKey, Vec3 position, Vec3 velocity, Vec3 target, int ageTicks) {
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("Id", this.id);
            tag.putString("Type", this.typeKey);
            tag.putDouble("X", this.position.x);
            tag.putDouble("Y", this.position.y);
            tag.putDouble("Z", this.position.z);
            tag.putDouble("VX", this.velocity.x);
            tag.putDouble("VY", this.velocity.y);
            tag.putDouble("VZ", this.velocity.z);
            tag.putDouble("TX", this.target.x);
            tag.putDouble("TY", this.target.y);
            tag.putDouble("TZ", this.target.z);
            tag.putInt("Age", this.ageTicks);
            return tag;
        }

        static CruiseTelemetry load(CompoundTag tag) {
            return new CruiseTelemetry(
                tag.getUUID("Id"),
                tag.getString("Type"),
                new Vec3(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z")),
                new Vec3(tag.getDouble("VX"), tag.getDouble("VY"), tag.getDouble("VZ")),
                new Vec3(tag.getDouble("TX"), tag.getDouble("TY"), tag.getDouble("TZ")),
                tag.getInt("Age")
            );
        }
    }

    /**
     * Ballistic counterpart of the cruise telemetry, without a type key; equality also includes
     * the age.
     */
    public record BallisticTelemetry(UUID id, Vec3 position, Vec3 velocity, Vec3 target, int ageTicks) {
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("Id", this.id);
            tag.putDouble("X", this.position.x);
            tag.putDouble("Y", this.position.y);
            tag.putDouble("Z", this.position.z);
            tag.putDouble("VX", this.velocity.x);
            tag.putDouble("VY", this.velocity.y);
            tag.putDouble("VZ", this.velocity.z);
            tag.putDouble("TX", this.target.x);
            tag.putDouble("TY", this.target.y);
            tag.putDouble("TZ", this.target.z);
            tag.putInt("Age", this.ageTicks);
            return tag;
        }

        static BallisticTelemetry load(CompoundTag tag) {
            return new BallisticTelemetry(
                tag.getUUID("Id"),
                new Vec3(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z")),
                new Vec3(tag.getDouble("VX"), tag.getDouble("VY"), tag.getDouble("VZ")),
                new Vec3(tag.getDouble("TX"), tag.getDouble("TY"), tag.getDouble("TZ")),
                tag.getInt("Age")
            );
        }
    }

}
