package com.ralnevan.stabilizedturret.content.display;
import com.ralnevan.stabilizedturret.content.bearing.PreviewBearingSettings;
import com.ralnevan.stabilizedturret.content.controller.BindingRef;
import com.ralnevan.stabilizedturret.content.controller.BindingSlot;
import com.ralnevan.stabilizedturret.content.controller.MianbaoBallisticMissileCompat;
import com.ralnevan.stabilizedturret.content.controller.MianbaoCruiseMissileCompat;
import com.ralnevan.stabilizedturret.content.controller.RadarVisibility;
import com.ralnevan.stabilizedturret.registry.ModBlockEntities;
import com.mojang.serialization.Codec;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class ConnectedDisplayBlockEntity extends BlockEntity {
    /**
     * The set is backed by weak keys, so displays the server no longer references drop out on
     * their own. Every loop works on a copy, so a display leaving the set during the loop cannot
     * break iteration.
     */
    private static final Set<ConnectedDisplayBlockEntity> ACTIVE_DISPLAYS =
            Collections.newSetFromMap(new WeakHashMap<>());
    private static final TicketType<UUID> DEFENSE_VEHICLE_TICKET =
            TicketType.create("create_fire_control_connected_display_defense", UUID::compareTo);
    private static final SubLevelLoadingTicketType<String> DEFENSE_SUBLEVEL_TICKET = SubLevelLoadingTicketType.create(
            ResourceLocation.fromNamespaceAndPath("create_fire_control", "connected_display_defense"), Codec.STRING);

    public static void invalidateBindingsAt(Level level, BlockPos pos) {
        if (level == null || pos == null)
            return;
        // Only displays on the same server and in the same dimension as the broken block are
        // touched, so an equal position in another world keeps its bindings.
        for (var display : Set.copyOf(ACTIVE_DISPLAYS)) {
            var displayLevel = display == null ? null : display.getLevel();
            if (display == null || display.isRemoved() || displayLevel == null
                    || displayLevel.getServer() != level.getServer()
                    || !displayLevel.dimension().equals(level.dimension()))
                continue;
            // Only removals from the binding map and reference lists set changed. The per-bearing
            // side maps below are pruned silently, so pruning them alone never triggers a sync.
            boolean changed = display.bindings.entrySet().removeIf(entry -> entry.getValue().matches(level, pos));
            changed |= display.yawBearings.removeIf(ref -> ref.matches(level, pos));
            changed |= display.pitchBearings.removeIf(ref -> ref.matches(level, pos));
            display.pitchOffsets.keySet().removeIf(ref -> ref.matches(level, pos));
            display.previewBearingSettings.keySet().removeIf(ref -> ref.matches(level, pos));
            display.bearingNeutralAngles.keySet().removeIf(ref -> ref.matches(level, pos));
            changed |= display.cannonMounts.removeIf(ref -> ref.matches(level, pos));
            changed |= display.aaLaunchers.removeIf(ref -> ref.matches(level, pos));
            changed |= display.cruiseLaunchers.removeIf(ref -> ref.matches(level, pos));
            changed |= display.ballisticLaunchers.removeIf(ref -> ref.matches(level, pos));
            changed |= display.iffTransponders.removeIf(ref -> ref.matches(level, pos));
            if (changed) {
                // Resetting to Long.MIN_VALUE marks cruise availability as never checked after a
                // launcher or other binding is removed.
                display.lastCruiseAvailabilityCheck = Long.MIN_VALUE;
                display.sync();
            }
        }
    }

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
            // The position is compared first, and then the ref confirms it points at this
            // display's level.
            if (display.getBlockPos().equals(ref.pos()) && ref.isSameTarget(displayLevel))
                return display;
        }
        return null;
    }

    public static List<ConnectedDisplayBlockEntity> loadedDisplays() {
        return List.copyOf(ACTIVE_DISPLAYS);
    }

    // Snaps any requested resolution to one of 128, 256 or 512.
    public static int normalizeMapResolution(int resolution) {
        // For example, 0 or a negative value gives 128, 200 gives 256 and 300 gives 512.
        if (resolution <= 128)
            return 128;
        if (resolution <= 256)
            return 256;
        return 512;
    }

    public enum WeaponCategory {
        CANNON("火炮"),
        AIR_DEFENSE("防空导弹"),
        CRUISE("巡航导弹"),
        BALLISTIC("弹道导弹");
        private final String displayName;
        WeaponCategory(String displayName) { this.displayName = displayName; }
        public String displayName() { return displayName; }
    }

    public record CruiseStrikeTarget(@Nullable TargetKey targetKey, Vec3 point) {}

    private record TurretGroup(@Nullable BindingRef yaw, @Nullable BindingRef pitch, List<BindingRef> cannonMounts,
            List<BindingRef> aaLaunchers, @Nullable BindingRef forwardIndicator) {}

    private record PendingCruiseLaunch(long launchAt, MianbaoCruiseMissileCompat.Type type,
            @Nullable TargetKey targetKey, @Nullable Vec3 fixedPoint, Vec3 initialTarget) {}

    public record TargetKey(UUID id, boolean living) {}

    private static final int SCAN_INTERVAL = 2;
    private static final int CONTACT_HOLD_TICKS = 40;
    private static final int MISSILE_DEFENSE_FIRE_INTERVAL_TICKS = 4;
    private static final int MANUAL_MISSILE_FIRE_INTERVAL_TICKS = 20;
    private static final int CRUISE_TERRAIN_READ_TIMEOUT_TICKS = 60;
    private static final double OWN_STRUCTURE_CLEARANCE_DISTANCE = 32.0;
    /**
     * A fresh owner id is drawn for every instance and is not stored in NBT, so chunk tickets from
     * different displays never share an owner.
     */
    private final UUID defenseVehicleTicketOwner = UUID.randomUUID();
    private final Set<ChunkPos> defenseVehicleTicketChunks = new HashSet<>();
    private final Set<UUID> defenseSubLevelTicketIds = new HashSet<>();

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
     * A range of 0.0 means missile defense has no distance limit, and it sits below the 50.0
     * minimum used for real limits.
     */
    public static final double UNLIMITED_MISSILE_DEFENSE_RANGE = 0.0;
    public static final double MIN_MISSILE_PROXIMITY_RANGE = 1.0;
    public static final double MAX_MISSILE_PROXIMITY_RANGE = 30.0;
    public static final double DEFAULT_MISSILE_PROXIMITY_RANGE = 5.0;
    public static final int MIN_MAP_UPDATE_INTERVAL_SECONDS = 1;
    public static final int MAX_MAP_UPDATE_INTERVAL_SECONDS = 60;
    public static final int DEFAULT_MAP_UPDATE_INTERVAL_SECONDS = 30;
    public static final int DEFAULT_MAP_RESOLUTION = 256;
    public static final long GOD_MODE_VIDEO_DURATION_TICKS = 4242L;

    private final Map<BindingSlot, BindingRef> bindings = new HashMap<>();
    private final List<BindingRef> yawBearings = new ArrayList<>();
    private final List<BindingRef> pitchBearings = new ArrayList<>();
    private final Map<BindingRef, Vec3> pitchOffsets = new HashMap<>();
    private final Map<BindingRef, PreviewBearingSettings> previewBearingSettings = new HashMap<>();
    private final List<BindingRef> cannonMounts = new ArrayList<>();
    private final List<BindingRef> aaLaunchers = new ArrayList<>();
    private final List<BindingRef> cruiseLaunchers = new ArrayList<>();
    private final List<BindingRef> ballisticLaunchers = new ArrayList<>();
    private final List<BindingRef> iffTransponders = new ArrayList<>();
    private final Map<TargetKey, Vec3> previousCenters = new HashMap<>();
    private final Map<TargetKey, Contact> trackedContacts = new LinkedHashMap<>();
    private final Map<TargetKey, Long> contactLastSeen = new HashMap<>();
    private final Map<UUID, CruiseTelemetry> cruiseTelemetry = new LinkedHashMap<>();
    private final Map<UUID, BallisticTelemetry> ballisticTelemetry = new LinkedHashMap<>();
    private List<Contact> contacts = List.of();
    private final RadarVisibility radarVisibility = new RadarVisibility();
    private java.util.Set<MianbaoCruiseMissileCompat.Type> availableCruiseTypes = java.util.Set.of();
    private java.util.Set<MianbaoBallisticMissileCompat.Type> availableBallisticTypes = java.util.Set.of();
    private final List<CruiseStrikeTarget> cruiseStrikeTargets = new ArrayList<>();
    private boolean cruiseMultiSelect;
    private int cruiseSalvoCapacity;
    private WeaponCategory selectedWeapon = WeaponCategory.CANNON;
    private MianbaoCruiseMissileCompat.Type selectedCruiseType = MianbaoCruiseMissileCompat.Type.CRUISE;
    private MianbaoBallisticMissileCompat.Type selectedBallisticType = MianbaoBallisticMissileCompat.Type.NATIVE;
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
    private long godModeVideoStartedAt = Long.MIN_VALUE;
    @Nullable private TargetKey selectedTarget;
    @Nullable private TargetKey manualFireTarget;
    private long manualFireUntil = Long.MIN_VALUE;
    private long lastScan = Long.MIN_VALUE;
    private Vec3 previousRadarOrigin;
    private Vec3 radarVelocity = Vec3.ZERO;
    private int cannonPulseTicks;
    private long lastMissileFire = Long.MIN_VALUE;
    private final ArrayDeque<PendingCruiseLaunch> pendingCruiseLaunches = new ArrayDeque<>();
    private long nextCruiseLaunchAt;
    private long cruiseTerrainReadDeadline;
    private CruiseTerrainStatus cruiseTerrainStatus = CruiseTerrainStatus.NONE;
    private final Map<BindingRef, Long> lastCannonFireDiagnostics = new HashMap<>();
    private final Map<BindingRef, Double> bearingNeutralAngles = new HashMap<>();

    @Nullable
    private ServerLevel defenseVehicleTicketLevel;
    @Nullable
    private ServerSubLevelContainer defenseSubLevelTicketContainer;
    @Nullable
    private String defenseSubLevelTicketKey;
    private long automaticStructureFireStartedAt = Long.MIN_VALUE;
    private long lastCruiseAvailabilityCheck = Long.MIN_VALUE;
    private int cruiseRoundRobin;

    /**
     * Long.MIN_VALUE in the cache timestamps marks the cache as not yet built.
     */
    private List<Set<UUID>> cachedTopology = List.of();
    private Set<UUID> cachedTopologyIds = Set.of();
    private long cachedTopologyAt = Long.MIN_VALUE;

    private List<TurretGroup> cachedTurretGroups = List.of();
    private long cachedTurretGroupsAt = Long.MIN_VALUE;
    private int cachedTurretTopologyHash;

    public enum CruiseTerrainStatus {
        NONE,
        READING,
        UNAVAILABLE;

        public static CruiseTerrainStatus read(CompoundTag tag) {
            // A missing or unknown string reads as NONE.
            return switch (tag.getString("CruiseTerrainStatus")) {
                case "READING" -> READING;
                case "UNAVAILABLE" -> UNAVAILABLE;
                default -> NONE;
            };
        }

        @Nullable
        public Component message() {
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

    @Override
    public void onLoad() {
        super.onLoad();
        // Client copies are never registered, so lookups only ever return server-side displays.
        if (level != null && !level.isClientSide)
            ACTIVE_DISPLAYS.add(this);
    }

    @Override
    public void setRemoved() {
        // The display leaves the registry before its guidance and tickets are released, so lookups
        // cannot find it halfway through teardown.
        ACTIVE_DISPLAYS.remove(this);
        AutoDefenseMissileGuidance.releaseDisplay(this);
        releaseDefenseVehicleTickets();
        super.setRemoved();
    }

    public static void tick(Level level, BlockPos pos, BlockState state, ConnectedDisplayBlockEntity display) {
        if (!level.isClientSide)
            display.serverTick();
    }

    private void serverTick() {
        // Adding is idempotent because this is a set. It keeps every ticking server display
        // findable by the static lookups.
        ACTIVE_DISPLAYS.add(this);
        maintainDefenseVehicleTickets();
        removeInvalidBindings();
        updateCruiseAvailability();
        maintainBoundBearings();
        long now = level.getGameTime();
        // The playing flag guards the subtraction, because with the start still at Long.MIN_VALUE
        // the difference would overflow. 4242 ticks is about 212 seconds at 20 ticks per second.
        if (godModeVideoPlaying && now - godModeVideoStartedAt >= GOD_MODE_VIDEO_DURATION_TICKS) {
            godModeVideoPlaying = false;
            godModeVideoStartedAt = Long.MIN_VALUE;
            sync();
        }
        tickPendingCruiseLaunch(now);
        // The pulse counts down only while positive, and the cannon signal turns off on the tick
        // it reaches zero.
        if (cannonPulseTicks > 0 && --cannonPulseTicks == 0)
            setCannonFire(false);
        // With the radar off, all contact history and the last radar origin are dropped. Turning
        // the radar back on then starts from an empty picture, and the first velocity is not
        // computed from an old origin.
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
        // The explicit Long.MIN_VALUE check is required because now - Long.MIN_VALUE overflows to
        // a negative number for any non-negative game time, so the interval test alone would never
        // pass on the first tick.
        if (lastScan == Long.MIN_VALUE || now - lastScan >= SCAN_INTERVAL) {
            scan(now);
            lastScan = now;
        }
        // Automatic missile defense outranks every other target. Switching to a threat drops any
        // manual aim point, so the turret tracks the missile and not the map point.
        Contact missileThreat = automaticMissileDefense ? nextMissileThreat() : null;
        if (missileThreat != null) {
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
            // A missile already selected keeps priority while an interceptor launched at it is in
            // flight. Otherwise the next tracked threat is taken.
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
            // A missile left selected with no active threat is dropped and the cannon stops.
            // Without automatic attack the bearings go back to neutral and nothing else runs this
            // tick.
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
            if (advance) {
                var next = nextAutomaticContact(selectedTarget);
                var nextKey = next == null ? null : next.key();
                if (!Objects.equals(selectedTarget, nextKey)) {
                    selectedTarget = nextKey;
                    sync();
                }
                target = next;
                // Clearing the start time lets the next structure contact get its own full 100
                // ticks.
                automaticStructureFireStartedAt = Long.MIN_VALUE;
            } else
                target = selectedContact();
            if (target == null && selectedTarget != null) {
                selectedTarget = null;
                sync();
            }
        }
        // Manual fire on a living target lasts as long as it stays selected. On a structure it
        // stops at manualFireUntil.
        boolean manualFiring = target != null
                && manualFireTarget != null
                && manualFireTarget.equals(target.key())
                && (target.key().living() || now < manualFireUntil);
        // Firing at a point only applies to the cannon with no contact selected and no manual
        // target set.
        boolean manualPointFiring = target == null && selectedWeapon == WeaponCategory.CANNON && manualAimPoint != null
                && manualFireTarget == null && now < manualFireUntil;
        // Stale manual-fire state is cleared here, so a later selection does not fire on its own.
        if (manualFireTarget != null && !manualFiring) {
            manualFireTarget = null;
            manualFireUntil = Long.MIN_VALUE;
        } else if (manualFireTarget == null && manualFireUntil != Long.MIN_VALUE && !manualPointFiring)
            manualFireUntil = Long.MIN_VALUE;
        if (target == null) {
            if (selectedTarget != null && !automaticAttack) {
                selectedTarget = null;
                sync();
            }
            setCannonFire(false);
            if (selectedWeapon == WeaponCategory.CANNON && manualAimPoint != null) {
                Vec3 resolvedAimPoint = resolveCannonMapAimPoint(manualAimPoint);
                // A squared distance of 1.0e-8 is 0.0001 blocks. Smaller corrections are ignored
                // so the display is not re-synced every tick.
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
        // Weapons fire only under automatic attack or a matching manual order. Otherwise the
        // turret aims without firing.
        engage(target, now, automaticAttack || manualFiring, false);
    }

}
