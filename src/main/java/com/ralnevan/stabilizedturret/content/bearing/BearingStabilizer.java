/*
 * Keeps stabilizer state for swivel bearings whose platform is a physics sub-level, and turns
 * per-tick commands into joint drives. Callers refresh a binding every tick through
 * maintainBinding or an aim, neutral or constrained command. Each call stores a BoundState
 * heartbeat and, for the physical backend, an AxisLock; both stop counting as live more than two
 * ticks after the last call. Each physics step, maintainPhysicalProperties cancels gravity on the
 * children collectLiveChildren returns, keeps staff holds and runs AxisLock.drive, whose ServoStep
 * planArticulatedServos then solves per carrier. onServerTickPost reconciles gravity tags,
 * no-contact relations and pitch collision bodies, and onServerStopping removes what this class
 * owns.
 */
package com.ralnevan.stabilizedturret.content.bearing;

import com.ralnevan.stabilizedturret.StabilizedTurret;
import com.ralnevan.stabilizedturret.compat.simulated.SimulatedMergingGlueCompat;
import com.ralnevan.stabilizedturret.compat.simulated.SimulatedPhysicsStaffCompat;
import com.ralnevan.stabilizedturret.compat.synaxis.SynaxisNoContactCompat;
import com.ralnevan.stabilizedturret.compat.synaxis.SynaxisWeldCompat;
import com.ralnevan.stabilizedturret.mixin.SwivelBearingBlockEntityAccessor;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintHandle;
import dev.ryanhcode.sable.api.physics.constraint.RotaryConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.RotaryConstraintHandle;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelObserver;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.physics.config.PhysicsConfigData;
import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlock;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.link_block.SwivelBearingPlateBlock;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.DoubleFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Stabilizes a Simulated Swivel Bearing platform.
 */
public final class BearingStabilizer {

    /** One live staff hold: the held body, its constraint handle and the
     * orientation it is held at. */
    private record CarrierStaffHold(
            ServerSubLevel body, GenericConstraintHandle handle, Quaterniond heldOrientation) {}

    /**
     * One axis's outcome of AxisLock.drive for the current physics step, parked on the lock and
     * consumed once by planArticulatedServos. It carries the bodies, the hinge frames A and B as
     * the joint uses them, the motor goal in radians and the motor gains. modelReady and eligible
     * decide how the planner treats it: every step becomes a modelled hinge, but only eligible
     * ones get a ray goal and have their joint driven with the solver's target. Both flags also
     * tag the diagnostics string.
     */
    private record ServoStep(StabilizerAxis bearing, AxisLock lock, ServerSubLevel parent, ServerSubLevel child,
                             ServerSubLevel carrier, Quaterniond frameA, Quaterniond frameB, double goal,
                             BearingServoMath.Motor motor, boolean modelReady, boolean eligible) {}

    /** Goal orientation captured when the staff grab is first seen, and whether
     * the goal has since moved away from it. */
    private record StaffGrabReference(Quaterniond initialGoal, boolean rotating) {}

    /**
     * Servo for normal Simulated bearings, driven through the bearing's own target angle.
     */
    private static final class ConstrainedServo {
        /**
         * Lock option value read from the native bearing when the servo is created.
         * maintainConstrainedBinding overwrites the option with 0 on every call, and
         * removeConstrained writes this saved value back, so it has to be captured before that
         * first overwrite.
         */
        final int originalLockMode;
        /**
         * Native target angle in degrees that the servo treats as home. It starts at the assembly
         * zero and is replaced by captureAssemblyZero. Neutral commands return to it, and the
         * depression and elevation bounds are measured from it.
         */
        double zeroAngle;
        /**
         * Default bounds in degrees. maintainConstrainedBinding replaces both on every call with
         * the caller's limits clamped to 0..180.
         */
        double depression = 20.0;
        double elevation = 45.0;
        /**
         * Axis role the servo was set up for. A call with the other role resets the zero angle and
         * the settle flag.
         */
        boolean yawAxis;
        /**
         * Set once the aim error falls inside the deadband; further aim commands are skipped until
         * the error leaves it again.
         */
        boolean aimSettled;
        /** Elevation sign measured by the last aim command; 1.0 until one is measured. */
        double elevationSign = 1.0;

        /**
         * Created inside maintainConstrainedBinding's computeIfAbsent, which runs before the lock
         * option is forced to 0, so originalLockMode reads the bearing's own setting rather than
         * the forced one.
         */
        ConstrainedServo(final SwivelBearingBlockEntity bearing, final boolean yawAxis) {
            this.originalLockMode = ((SwivelBearingBlockEntityAccessor) bearing).stabilizedTurret$getLockedDefaultOption()
                    .getValue();
            this.reset(assemblyZeroOrCurrent(bearing), yawAxis);
        }

        /**
         * Clearing aimSettled makes the next aim command take at least one step, even when the
         * error is already inside the release band.
         */
        void reset(final double zero, final boolean yaw) {
            this.zeroAngle = zero;
            this.yawAxis = yaw;
            this.aimSettled = false;
        }
    }

    /**
     * Cached assembly zero, tagged with the child sub-level id it was taken for.
     * assemblyZeroOrCurrent uses the cache only while the bearing still reports that child id;
     * otherwise it falls back to the persisted tag.
     */
    private record AssemblyZero(UUID childId, double angle) {
    }

    /**
     * Cached assembly pivot in child-local coordinates, tagged with the child id it belongs to.
     * captureAssemblyZero and AxisLock.initialize fill it.
     */
    private record AssemblyPivot(UUID childId, Vector3d localPivot) {
    }

    /**
     * Stored by every maintainBinding call. lastHeartbeat is the game time of that call, and
     * isBound and isLiveBinding accept the binding for HEARTBEAT_TOLERANCE_TICKS afterwards, also
     * requiring the same level object and child id. decouplePhysics decides in
     * collectLiveDirectChildren whether the child only has this class's gravity flag cleared or is
     * returned for gravity cancellation.
     */
    private record BoundState(Level level, UUID childId, boolean yawAxis, boolean decouplePhysics, long lastHeartbeat) {}

    /** A directed parent-sub-level to structural-child sub-level edge. */
    private record BearingEdge(UUID parent, UUID child) {}

    /** Selected Sable relation captured before a blueprint and restored after it. */
    public record SuspendedNoContact(UUID first, UUID second) {}

    /** Complete body identities involved in one structural relation. */
    private record BodyPair(UUID first, UUID second) {
        /** Builds a stable unordered key from two body identities. */
        private static BodyPair of(UUID first, UUID second) {
            // Orders the two ids with UUID.compareTo, so (a, b) and (b, a) build equal records and
            // a set of pairs holds each relation once, whichever way it was found. Passing the
            // same id twice gives a pair of that id with itself; the callers that build stored
            // pairs skip that case.
            return first.compareTo(second) <= 0
                    ? new BodyPair(first, second)
                    : new BodyPair(second, first);
        }

        /** Returns the opposite endpoint or null for an unrelated body. */
        private UUID other(UUID body) {
            // For a pair of one id with itself, the first branch matches and the same id comes
            // back.
            if (first.equals(body)) {
                return second;
            }
            if (second.equals(body)) {
                return first;
            }
            return null;
        }
    }


    // Tracks and toggles the no-gravity tags on a child sub-level while it is bound.
    private static final class GravityState {
        /**
         * Flag this state writes into the child's user data tag. OWNED_NO_GRAVITY_TAG marks that
         * the flag was set here, so a later binding or a restore can tell it apart from a flag set
         * by anything else.
         */
        private static final String NO_GRAVITY_TAG = "StabilizedTurretNoGravity";
        private static final String OWNED_NO_GRAVITY_TAG = "StabilizedTurretOwnsNoGravity";

        private final ServerSubLevel child;
        /**
         * True when the gravity flag was present without the owned marker before this binding, in
         * which case restoreTags leaves it in place. A flag still marked as owned by an earlier
         * binding does not count, so restore removes it.
         */
        private final boolean noGravityBeforeBinding;
        private boolean tagsApplied;

        /**
         * Strips the legacy collision flags first, then reads the prior gravity state, then writes
         * its own flags.
         */
        private GravityState(ServerSubLevel child) {
            this.child = child;
            removeLegacyCollisionTags(child);
            CompoundTag userData = child.getUserDataTag();
            // The child already had no gravity from some other source, not from a previous binding.
            this.noGravityBeforeBinding = userData != null
                && userData.getBoolean(NO_GRAVITY_TAG)
                && !userData.getBoolean(OWNED_NO_GRAVITY_TAG);
            // Must come after the read above. Applying first would set both flags, making
            // noGravityBeforeBinding always false, and restoreTags would then remove a flag that
            // another source had set.
            this.applyTags();
        }

        /**
         * Called every tick and every physics step. When this state has already written the flags
         * and both are still present it does nothing. If either flag was stripped in the meantime
         * it rewrites both and hands the tag back through setUserDataTag, creating a tag when the
         * child had none.
         */
        private void applyTags() {
            CompoundTag userData = this.child.getUserDataTag();
            boolean alreadyApplied = userData != null
                && userData.getBoolean(NO_GRAVITY_TAG)
                && userData.getBoolean(OWNED_NO_GRAVITY_TAG);
            if (this.tagsApplied && alreadyApplied) {
                return;
            }
            if (userData == null) {
                userData = new CompoundTag();
            }
            userData.putBoolean(NO_GRAVITY_TAG, true);
            userData.putBoolean(OWNED_NO_GRAVITY_TAG, true);
            this.child.setUserDataTag(userData);
            this.tagsApplied = true;
        }

        /**
         * With no tag there is nothing to undo. Otherwise the gravity flag is removed only if it
         * was absent before binding, and the owned marker is always dropped. tagsApplied stays
         * set, but applyTags on this state would still rewrite both flags, since it also checks
         * that they are present.
         */
        private void restoreTags() {
            CompoundTag userData = this.child.getUserDataTag();
            if (userData == null) {
                return;
            }
            if (!this.noGravityBeforeBinding) {
                userData.remove(NO_GRAVITY_TAG);
            }
            userData.remove(OWNED_NO_GRAVITY_TAG);
            this.child.setUserDataTag(userData);
        }
    }

    /**
     * A binding refreshed at game time 100 stays live at 101 and 102 and lapses at 103, where
     * drive releases its servo and isActive turns false.
     */
    private static final long HEARTBEAT_TOLERANCE_TICKS = 2L;
    /**
     * reconcileNoContacts scans only when at least this many ticks have passed since its last
     * scan, so at most once per tick per level, unless an observer callback or
     * refreshNoContactsNow drops the stored time.
     */
    private static final long NO_CONTACT_REFRESH_INTERVAL_TICKS = 1L;
    /**
     * createJoint refuses a pivot, expressed in the parent body's frame, that lies farther than
     * this many blocks from the bearing's parent anchor.
     */
    private static final double MAX_BINDING_ANCHOR_DISTANCE_BLOCKS = 64.0;
    /**
     * Hysteresis for commandConstrainedAim. An error at or under 0.5 degrees settles the servo,
     * and a settled servo ignores commands until the error exceeds 0.85 degrees. A settled servo
     * seeing 0.7 degrees stays still; at 0.9 the flag clears and it steps again. An unsettled
     * servo at 0.7 degrees still steps.
     */
    private static final double CONSTRAINED_AIM_DEADBAND_DEGREES = 0.5;
    private static final double CONSTRAINED_AIM_RELEASE_DEGREES = 0.85;
    /**
     * Flags of an older collision workaround. removeLegacyCollisionTags deletes both, but only on
     * bodies that carry the owned marker.
     */
    private static final String LEGACY_TOOLGUN_NO_COLLISION_TAG = "AstDisableStructureCollision";
    private static final String LEGACY_OWNED_NO_COLLISION_TAG =
            "StabilizedTurretOwnsNoCollision";
    /**
     * Key of a list of compounds, each holding a "Peer" UUID. Every body taking part in an owned
     * no-contact pair stores this list, so owned relations survive a reload and can be found
     * again.
     */
    private static final String OWNED_NO_CONTACT_PEERS_TAG =
            "CreateFireControlOwnedNoContactPeers";
    /**
     * Keys in the bearing's persistent data for the assembly zero in degrees and the child-local
     * assembly pivot. captureAssemblyZero and AxisLock.initialize write them, and
     * forgetAssemblyZero removes all four.
     */
    private static final String ASSEMBLY_ZERO_TAG =
            "CreateFireControlAssemblyZero";
    private static final String ASSEMBLY_PIVOT_X_TAG =
            "CreateFireControlAssemblyPivotX";
    private static final String ASSEMBLY_PIVOT_Y_TAG =
            "CreateFireControlAssemblyPivotY";
    private static final String ASSEMBLY_PIVOT_Z_TAG =
            "CreateFireControlAssemblyPivotZ";
    /**
     * Bearing bindings refreshed by maintainBinding. Weak keys let a discarded bearing drop out
     * without an explicit disable. Iteration goes through boundSnapshot, which copies under the
     * map's lock.
     */
    private static final Map<StabilizerAxis, BoundState> BOUND =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * The physical backend's per-axis state. maintainBinding creates entries, and
     * releasePhysicalServo removes them and releases the joint.
     */
    private static final Map<StabilizerAxis, AxisLock> ACTIVE = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Bearings routed to LegacyBearingStabilizer. setImplementation toggles membership; disable,
     * forgetAssemblyZero, stale pruning and server stop clear it.
     */
    private static final Set<StabilizerAxis> LEGACY_BEARINGS =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    /**
     * Constrained servos, which write the native bearing's target angle instead of owning a joint.
     * Removing one restores the saved lock option.
     */
    private static final Map<SwivelBearingBlockEntity, ConstrainedServo> CONSTRAINED =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Caches in front of the persisted assembly zero and pivot, keyed weakly by the native block
     * entity.
     */
    private static final Map<SwivelBearingBlockEntity, AssemblyZero> ASSEMBLY_ZEROS =
            Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<SwivelBearingBlockEntity, AssemblyPivot> ASSEMBLY_PIVOTS =
            Collections.synchronizedMap(new WeakHashMap<>());
  /**
   * Gravity states keyed by child id, held strongly. An entry lives until
   * restoreUnboundGravityTags finds its child outside the live bound set, clearOwnedGravity
   * removes it, or the server stops.
   */
  private static final Map<UUID, GravityState> GRAVITY_OVERRIDDEN =
      Collections.synchronizedMap(new HashMap<>());
    /**
     * No-contact pairs this class created, per level. Only these are ever removed by it; relations
     * that existed before are left to whoever made them.
     */
    private static final Map<ServerLevel, Set<BodyPair>> OWNED_NO_CONTACTS =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Game time of each level's last no-contact scan. Observer callbacks remove the entry, so the
     * next reconcile runs even within the same tick.
     */
    private static final Map<ServerLevel, Long> LAST_NO_CONTACT_REFRESH =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Game time of each level's last pitch-collision recompute. Binding changes and backend
     * switches remove the entry, which lets reconcilePitchCollisions run again within the same
     * tick.
     */
    private static final Map<ServerLevel, Long> LAST_PITCH_COLLISION_REFRESH =
            new WeakHashMap<>();
    /**
     * One sub-level observer per level, created by onSubLevelContainerReady or on first use.
     */
    private static final Map<ServerLevel, CollisionDiscovery> COLLISION_DISCOVERY =
            new WeakHashMap<>();
    /**
     * World-anchored angular holds per level, keyed by carrier body id. A carrier gets one while
     * the staff drives a world-stabilized turret child on it and the carrier is neither grabbed
     * itself nor carrying a turret the staff is rotating. The hold keeps the carrier at the
     * orientation it had when the hold was created; predictStaffCarrierFrame refines the
     * constraint frame during planning.
     */
    private static final Map<ServerLevel, Map<UUID, CarrierStaffHold>> STAFF_CARRIER_HOLDS = new WeakHashMap<>();

    /** Turret holds per level, keyed by child id: a staff-grabbed yaw turret
     * that is not being rotated gets its Y and Z angular axes constrained
     * against the hinge frame, and its held orientation is advanced by the
     * forecast step toward the staff goal. */
    private static final Map<ServerLevel, Map<UUID, CarrierStaffHold>> STAFF_TURRET_HOLDS
            = new WeakHashMap<>();

    /** Per-level grab references. Weak on the level so a stopped server's map
     * is collected with it. */
    private static final Map<ServerLevel, Map<UUID, StaffGrabReference>> STAFF_GRAB_REFERENCES = new WeakHashMap<>();

    /** Cumulative count of each servo planning outcome, reported as deltas by the diagnostics. */
    private static final Map<String, Long> SERVO_PLANNING_RESULTS = new HashMap<>();

    /**
     * Game time of the last diagnostics line. Long.MIN_VALUE means none yet, so the first eligible
     * tick logs.
     */
    private static long lastFiniteDiagnosticTick = Long.MIN_VALUE;
    /**
     * Planning counts as of the last diagnostics line, subtracted from the running totals to print
     * per-interval deltas.
     */
    private static final Map<String, Long> LAST_FINITE_DIAGNOSTIC_COUNTS = new HashMap<>();

    /**
     * Optional hook. When set, each accepted plan is predicted once more with the final goals, and
     * the predicted body states are passed in, keyed by body id, with positions in world
     * coordinates.
     */
    static Consumer<Map<UUID, ArticulatedServoPredictor.BodyState>> servoPredictionObserver;

    /**
     * Yaw limits per axis. They are kept after a binding lapses, so the next binding picks them
     * up, and are removed by disable and forgetAssemblyZero.
     */
    private static final Map<StabilizerAxis, YawLimits> YAW_LIMITS =
            Collections.synchronizedMap(new WeakHashMap<>());

    public static void setYawLimits(SwivelBearingBlockEntity bearing, YawLimits limits) {
        setYawLimits(StabilizerAxis.of(bearing), limits);
    }

    /**
     * Stores limits for later bindings and, when they differ from the previous ones, applies them
     * to a live lock at once. Turning limits on or off releases the joint without requesting the
     * native constraint back, so the next drive recreates it with or without stops. Any change
     * resets the yaw stop state, which then re-seeds from the current angle.
     */
    public static void setYawLimits(StabilizerAxis bearing, YawLimits limits) {
        YawLimits previous = YAW_LIMITS.put(bearing, limits);
        AxisLock active = ACTIVE.get(bearing);
        if (active != null && !limits.equals(previous)) {
            if (active.yawLimits.enabled() != limits.enabled()) {
                active.releaseJoint(bearing, false);
            }
            active.yawStops.reset();
            active.yawLimits = limits;
        }
    }

    static YawLimits yawLimits(SwivelBearingBlockEntity bearing) {
        return yawLimits(StabilizerAxis.of(bearing));
    }

    static YawLimits yawLimits(StabilizerAxis bearing) {
        // Bearings that never received limits behave as unlimited.
        return YAW_LIMITS.getOrDefault(bearing, YawLimits.UNLIMITED);
    }

    public static void calibrateYawDirection(SwivelBearingBlockEntity bearing, Vec3 direction) {
        calibrateYawDirection(StabilizerAxis.of(bearing), direction);
    }

    /**
     * Legacy bearings keep their own calibration. For the physical backend only a live yaw lock
     * that can initialize is calibrated, and measureDirectionReference accepts only the first yaw
     * measurement until the reference is reset; later calls return early.
     */
    public static void calibrateYawDirection(StabilizerAxis bearing, Vec3 direction) {
        if (usesLegacyImplementation(bearing)) {
            LegacyBearingStabilizer.calibrateYawDirection(bearing, direction);
            return;
        }
        AxisLock active = ACTIVE.get(bearing);
        if (active != null && active.yawAxis && active.initialize(bearing)) {
            active.measureDirectionReference(bearing, direction);
        }
    }

    public static boolean usesLegacyImplementation(SwivelBearingBlockEntity bearing) {
        return usesLegacyImplementation(StabilizerAxis.of(bearing));
    }

    public static boolean usesLegacyImplementation(StabilizerAxis bearing) {
        return LEGACY_BEARINGS.contains(bearing);
    }

    public static void setImplementation(
            SwivelBearingBlockEntity bearing,
            boolean physical
    ) {
        setImplementation(StabilizerAxis.of(bearing), physical);
    }

    /**
     * physical true selects this class's joint-driving backend and false the legacy one; a request
     * for the current backend returns at once. The old backend is torn down first: the legacy side
     * is disabled, or the physical servo is released with the native constraint requested back.
     * Any constrained servo is also removed. The level's pitch-collision time is cleared because
     * legacy bindings are excluded from pitch roots, so the body set has to be recomputed.
     */
    public static void setImplementation(StabilizerAxis bearing, boolean physical) {
        boolean currentlyLegacy = usesLegacyImplementation(bearing);
        if (currentlyLegacy == !physical) {
            return;
        }
        if (currentlyLegacy) {
            LegacyBearingStabilizer.disable(bearing);
        } else {
            releasePhysicalServo(bearing, true);
        }
        removeConstrained(bearing);
        if (physical) {
            LEGACY_BEARINGS.remove(bearing);
        } else {
            LEGACY_BEARINGS.add(bearing);
        }
        LAST_PITCH_COLLISION_REFRESH.remove(rootServerLevel(bearing.getLevel()));
        StabilizedTurret.LOGGER.info(
                "Changed fire-control stabilizer backend: bearing={} reactionEnabled={}",
                bearing.getBlockPos(), physical
        );
    }

    public static void maintainBinding(
            SwivelBearingBlockEntity bearing,
            boolean yawAxis,
            boolean decouplePhysics,
            boolean limitRotation,
            boolean drivePhysics,
            double driveSpeed,
            double leftLimit,
            double rightLimit,
            Vec3 angleOrigin
    ) {
        maintainBinding(
                StabilizerAxis.of(bearing),
                yawAxis,
                decouplePhysics,
                limitRotation,
                drivePhysics,
                driveSpeed,
                leftLimit,
                rightLimit,
                angleOrigin
        );
    }

    /**
     * The per-tick heartbeat for every backend. Client levels, missing child ids and unassembled
     * bearings are ignored. Every accepted call stores a fresh BoundState, then legacy bearings
     * are handed over entirely. For the physical backend, decouplePhysics false releases the
     * servo; true creates or updates the AxisLock with role, limits, speed, offset and heartbeat
     * and then initializes it against the current child.
     */
    public static void maintainBinding(
            StabilizerAxis bearing,
            boolean yawAxis,
            boolean decouplePhysics,
            boolean limitRotation,
            boolean drivePhysics,
            double driveSpeed,
            double leftLimit,
            double rightLimit,
            Vec3 angleOrigin
    ) {
        Level level = bearing.getLevel();
        UUID childId = bearing.getSubLevelID();
        if (
                level == null
                        || level.isClientSide
                        || childId == null
                        || !bearing.isAssembled()
        ) {
            return;
        }
        // put returns the previous state, which the next check uses to see whether anything
        // affecting pitch roots changed.
        BoundState previousState = BOUND.put(
                bearing,
                new BoundState(
                        level,
                        childId,
                        yawAxis,
                        decouplePhysics,
                        level.getGameTime()
                )
        );
        // A new binding, another level or child, or a switched role can change which bodies are
        // pitch roots, so the level's pitch-collision time is dropped and the next reconcile
        // recomputes.
        if (
                previousState == null
                        || previousState.level != level
                        || !previousState.childId.equals(childId)
                        || previousState.yawAxis != yawAxis
        ) {
            LAST_PITCH_COLLISION_REFRESH.remove(rootServerLevel(level));
        }
        if (usesLegacyImplementation(bearing)) {
            LegacyBearingStabilizer.maintainBinding(
                    bearing,
                    yawAxis,
                    decouplePhysics,
                    limitRotation,
                    drivePhysics,
                    driveSpeed,
                    leftLimit,
                    rightLimit,
                    angleOrigin
            );
            return;
        }
        // Without decoupling the native bearing keeps control: any AxisLock is removed and its
        // joint released with the native rotary constraint requested back. The BoundState stays,
        // so collectLiveDirectChildren later returns this child for gravity cancellation.
        if (!decouplePhysics) {
            releasePhysicalServo(bearing, true);
            return;
        }

        // The physical backend and the constrained servo are exclusive; a constrained servo is
        // dropped here and hands back its lock option.
        removeConstrained(bearing);
        AxisLock lock;
        synchronized (ACTIVE) {
            lock = ACTIVE.computeIfAbsent(bearing, key -> new AxisLock());
        }
        // A lock switched between yaw and pitch is torn down and reset, since its calibration and
        // joint frames belong to the old role; initialize below then rebuilds it from the current
        // pose.
        if (lock.yawAxis != yawAxis && lock.initialized) {
            lock.releaseJoint(bearing, true);
            lock.reset();
        }
        lock.yawAxis = yawAxis;
        // Pitch axes always run with unlimited yaw limits; only yaw axes take the stored ones.
        lock.yawLimits = yawAxis
                ? yawLimits(bearing)
                : YawLimits.UNLIMITED;
        lock.setStabilization(bearing, limitRotation);
        // A negative speed becomes 0, which stops operator traverse.
        lock.maxDegreesPerSecond = Math.max(0.0, driveSpeed);
        lock.setLimits(leftLimit, rightLimit);
        lock.setLocalOffset(angleOrigin);
        // drive and isActive compare this against the game time to decide whether the lock is
        // still being refreshed.
        lock.lastHeartbeat = level.getGameTime();
        // Makes the next drive check again which welded body should carry the actuation joint.
        lock.driveSelectionDirty = true;
        // Cleared every call, so mechanical drive continues only while callers keep passing
        // drivePhysics.
        lock.mechanicalDegreesPerSecond = 0.0;
        boolean ready = lock.initialize(bearing);
        // The per-tick mechanical step becomes degrees per second, clamped to the speed limit: 1.5
        // degrees per tick gives 30, which at driveSpeed 20 becomes 20. Nothing is applied while
        // the lock cannot initialize.
        if (ready && drivePhysics) {
            // The mechanical step is per tick; 20 ticks make one second.
            double mechanicalStep = bearing.mechanicalStep();
            lock.mechanicalDegreesPerSecond = Mth.clamp(
                    mechanicalStep * 20.0,
                    -lock.maxDegreesPerSecond,
                    lock.maxDegreesPerSecond
            );
        }
    }

    public static void commandAim(
            SwivelBearingBlockEntity bearing,
            Vec3 measured,
            Vec3 requested,
            boolean yawAxis,
            double driveSpeed,
            double leftLimit,
            double rightLimit,
            Vec3 angleOrigin
    ) {
        commandAim(
                StabilizerAxis.of(bearing),
                measured,
                requested,
                yawAxis,
                driveSpeed,
                leftLimit,
                rightLimit,
                angleOrigin
        );
    }

    /**
     * Plain direction aim with no finite targets and world stabilization on.
     */
    public static void commandAim(
            StabilizerAxis bearing,
            Vec3 measured,
            Vec3 requested,
            boolean yawAxis,
            double driveSpeed,
            double leftLimit,
            double rightLimit,
            Vec3 angleOrigin
    ) {
        commandAim(
                bearing,
                measured,
                requested,
                yawAxis,
                driveSpeed,
                leftLimit,
                rightLimit,
                angleOrigin,
                List.of(),
                null,
                true
        );
    }

    public static void commandFiniteAim(
            SwivelBearingBlockEntity bearing,
            Vec3 measured,
            Vec3 requested,
            boolean yawAxis,
            double driveSpeed,
            double leftLimit,
            double rightLimit,
            Vec3 angleOrigin,
            List<FiniteAimTarget> finiteTargets,
            Vec3 finiteReference
    ) {
        commandFiniteAim(
                StabilizerAxis.of(bearing),
                measured,
                requested,
                yawAxis,
                driveSpeed,
                leftLimit,
                rightLimit,
                angleOrigin,
                finiteTargets,
                finiteReference
        );
    }

    /**
     * Finite aim with world stabilization on.
     */
    public static void commandFiniteAim(
            StabilizerAxis bearing,
            Vec3 measured,
            Vec3 requested,
            boolean yawAxis,
            double driveSpeed,
            double leftLimit,
            double rightLimit,
            Vec3 angleOrigin,
            List<FiniteAimTarget> finiteTargets,
            Vec3 finiteReference
    ) {
        commandAim(
                bearing,
                measured,
                requested,
                yawAxis,
                driveSpeed,
                leftLimit,
                rightLimit,
                angleOrigin,
                finiteTargets,
                finiteReference,
                true
        );
    }

    public static void commandFiniteAim(
            SwivelBearingBlockEntity bearing,
            Vec3 measured,
            Vec3 requested,
            boolean yawAxis,
            double driveSpeed,
            double leftLimit,
            double rightLimit,
            Vec3 angleOrigin,
            List<FiniteAimTarget> finiteTargets,
            Vec3 finiteReference,
            boolean limitRotation
    ) {
        commandFiniteAim(
                StabilizerAxis.of(bearing),
                measured,
                requested,
                yawAxis,
                driveSpeed,
                leftLimit,
                rightLimit,
                angleOrigin,
                finiteTargets,
                finiteReference,
                limitRotation
        );
    }

    public static void commandFiniteAim(
            StabilizerAxis bearing,
            Vec3 measured,
            Vec3 requested,
            boolean yawAxis,
            double driveSpeed,
            double leftLimit,
            double rightLimit,
            Vec3 angleOrigin,
            List<FiniteAimTarget> finiteTargets,
            Vec3 finiteReference,
            boolean limitRotation
    ) {
        commandAim(
                bearing,
                measured,
                requested,
                yawAxis,
                driveSpeed,
                leftLimit,
                rightLimit,
                angleOrigin,
                finiteTargets,
                finiteReference,
                limitRotation
        );
    }

    /**
     * Moves the measured direction part of the way toward the requested one, about localAxis. A
     * gain within 1e-9 of 1, or an axis shorter than 1e-4, returns requested unchanged. Otherwise
     * the signed angle between the two about the axis is scaled by the gain clamped to [-1, 1] and
     * applied to measured: an error of 10 degrees at gain 0.3 turns measured by 3 degrees.
     * Rotation about the axis keeps measured's angle to the axis, so even at gain 1.5 the result
     * generally differs from requested.
     */
    public static Vec3 scaleAimDirection(
            Vector3d localAxis,
            Vec3 measured,
            Vec3 requested,
            double proportionalGain
    ) {
        if (
                Math.abs(proportionalGain - 1.0) < 1.0e-9
                        || localAxis.lengthSquared() < 1.0e-8
        ) {
            return requested;
        }
        Vector3d current = new Vector3d(
                measured.x,
                measured.y,
                measured.z
        ).normalize();
        Vector3d target = new Vector3d(
                requested.x,
                requested.y,
                requested.z
        ).normalize();
        double error = BearingServoMath.signedDirectionAngle(
                current,
                target,
                localAxis
        );
        // No error about the axis, so the request is returned as it is.
        if (error == 0.0) {
            return requested;
        }
        Vector3d command = new Quaterniond()
                .rotationAxis(
                        error * Mth.clamp(proportionalGain, -1.0, 1.0),
                        localAxis.x,
                        localAxis.y,
                        localAxis.z
                )
                .transform(current);
        return new Vec3(command.x, command.y, command.z).normalize();
    }

    /**
     * Common path of every direction aim. It rejects client levels, unassembled bearings and
     * directions shorter than 1e-4, then calls maintainBinding with decoupling forced on and
     * mechanical drive off, so an aim command is also the binding heartbeat and cancels
     * hand-driven rotation. Legacy bearings get the raw command; the physical backend hands
     * normalized directions and the speed to a lock that initializes.
     */
    private static void commandAim(
            StabilizerAxis bearing,
            Vec3 measured,
            Vec3 requested,
            boolean yawAxis,
            double driveSpeed,
            double leftLimit,
            double rightLimit,
            Vec3 angleOrigin,
            List<FiniteAimTarget> finiteTargets,
            Vec3 finiteReference,
            boolean limitRotation
    ) {
        Level level = bearing.getLevel();
        if (
                level == null
                        || level.isClientSide
                        || !bearing.isAssembled()
                        || measured.lengthSqr() < 1.0e-8
                        || requested.lengthSqr() < 1.0e-8
        ) {
            return;
        }
        maintainBinding(
                bearing,
                yawAxis,
                true,
                limitRotation,
                false,
                0.0,
                leftLimit,
                rightLimit,
                angleOrigin
        );
        if (usesLegacyImplementation(bearing)) {
            LegacyBearingStabilizer.commandAim(
                    bearing,
                    measured,
                    requested,
                    yawAxis,
                    driveSpeed,
                    leftLimit,
                    rightLimit,
                    angleOrigin,
                    finiteTargets,
                    finiteReference,
                    limitRotation
            );
            return;
        }
        // The lock is absent when maintainBinding returned early, for example when the bearing
        // reports no child id; initialize also fails until the child has mass data.
        AxisLock lock = ACTIVE.get(bearing);
        if (lock != null && lock.initialize(bearing)) {
            lock.maxDegreesPerSecond = Math.max(0.0, driveSpeed);
            lock.aimAtDirection(
                    bearing,
                    measured.normalize(),
                    requested.normalize(),
                    finiteTargets,
                    finiteReference
            );
        }
    }

    /**
     * Heartbeat of the constrained servo path. maintainBinding with decoupling off releases any
     * AxisLock and records a binding whose child collectLiveDirectChildren returns for gravity
     * cancellation. The servo is then created, or reset on a role change, the lock option is
     * forced to 0, and the two limits become depression and elevation clamped to 0..180 degrees.
     */
    public static void maintainConstrainedBinding(
            SwivelBearingBlockEntity bearing,
            boolean yawAxis,
            double leftLimit,
            double rightLimit
    ) {
        maintainBinding(
                bearing,
                yawAxis,
                false,
                false,
                false,
                0.0,
                leftLimit,
                rightLimit,
                Vec3.ZERO
        );
        ConstrainedServo servo;
        synchronized (CONSTRAINED) {
            // Creating the servo here, before setValue(0) below, lets its constructor save the
            // bearing's original lock option.
            servo = CONSTRAINED.computeIfAbsent(
                    bearing,
                    ignored -> new ConstrainedServo(bearing, yawAxis)
            );
        }
        if (servo.yawAxis != yawAxis) {
            servo.reset(assemblyZeroOrCurrent(bearing), yawAxis);
        }
        ((SwivelBearingBlockEntityAccessor) bearing)
                .stabilizedTurret$getLockedDefaultOption()
                .setValue(0);
        servo.depression = Mth.clamp(
                leftLimit,
                0.0,
                180.0
        );
        servo.elevation = Mth.clamp(
                rightLimit,
                0.0,
                180.0
        );
    }

    public static void commandConstrainedAim(
            SwivelBearingBlockEntity bearing,
            Vec3 measured,
            Vec3 requested,
            boolean yawAxis,
            double driveSpeed,
            double leftLimit,
            double rightLimit
    ) {
        commandConstrainedAim(
                bearing,
                measured,
                requested,
                yawAxis,
                driveSpeed,
                leftLimit,
                rightLimit,
                false
        );
    }

    /**
     * Steers a native bearing by rewriting its target angle. Current and desired world directions
     * are projected onto the plane perpendicular to the bearing's world axis, and the signed angle
     * between the projections, atan2(axis·(c×d), c·d) in degrees, is the error. The target
     * advances by that error clamped to speed/20 degrees per call: at 40 degrees per second an
     * error of 7.3 moves it 2 degrees, and an error of 0.4 settles the servo.
     */
    public static void commandConstrainedAim(final SwivelBearingBlockEntity bearing,
                                             final Vec3 currentWorldDirection,
                                             final Vec3 desiredWorldDirection,
                                             final boolean yawAxis,
                                             final double speedDegreesPerSecond,
                                             final double depressionDegrees,
                                             final double elevationDegrees,
                                             final boolean invertDirection) {
        if (bearing.getLevel() == null || bearing.getLevel().isClientSide || !bearing.isAssembled()
                || currentWorldDirection.lengthSqr() < 1.0E-8 || desiredWorldDirection.lengthSqr() < 1.0E-8) {
            return;
        }

        // Resolve or create the binding, then drive Simulated's native target angle.
        maintainConstrainedBinding(bearing, yawAxis, depressionDegrees, elevationDegrees);
        final ConstrainedServo servo = CONSTRAINED.get(bearing);
        if (servo == null) {
            return;
        }

        // The world axis is the bearing's local axis turned by the containing body's orientation,
        // or the local axis itself for a ground-mounted bearing.
        final Vector3d axis = worldAxis(bearing, new Vector3d(), null);
        final Vector3d current = new Vector3d(currentWorldDirection.x, currentWorldDirection.y, currentWorldDirection.z).normalize();
        final Vector3d desired = new Vector3d(desiredWorldDirection.x, desiredWorldDirection.y, desiredWorldDirection.z).normalize();
        // sub works in place, so current and currentPerpendicular are the same vector from here
        // on; the copy later passed to jointToElevationSign is the projected, normalized
        // direction.
        final Vector3d currentPerpendicular = current.sub(new Vector3d(axis).mul(current.dot(axis)));
        final Vector3d desiredPerpendicular = desired.sub(new Vector3d(axis).mul(desired.dot(axis)));
        // A direction along the axis has no heading about it, so no command is issued.
        if (currentPerpendicular.lengthSquared() < 1.0E-8 || desiredPerpendicular.lengthSquared() < 1.0E-8) {
            return;
        }
        currentPerpendicular.normalize();
        desiredPerpendicular.normalize();
        double angularError = Math.toDegrees(Math.atan2(axis.dot(new Vector3d(currentPerpendicular).cross(desiredPerpendicular)),
                Mth.clamp(currentPerpendicular.dot(desiredPerpendicular), -1.0, 1.0)));
        // Flips the sense for callers whose positive target angle turns the measured direction the
        // other way.
        if (invertDirection) {
            angularError = -angularError;
        }

        final double absoluteError = Math.abs(angularError);
        // Inside the release band a settled servo leaves its target untouched.
        if (servo.aimSettled && absoluteError <= CONSTRAINED_AIM_RELEASE_DEGREES) {
            return;
        }
        if (absoluteError > CONSTRAINED_AIM_RELEASE_DEGREES) {
            servo.aimSettled = false;
        }

        final double homeAngle = servo.zeroAngle;
        // Start from the stored target, or from home when the stored one is not finite.
        double target = bearing.getTargetAngleDegrees();
        if (!Double.isFinite(target)) {
            target = homeAngle;
        }
        final double persistedTarget = target;
        // Example of the rebasing below: stored 370 and measured 12 give 370 + wrapDegrees(12 −
        // 370) = 372, so the target follows the real joint but stays in the same turn as the
        // stored value, which keeps the native bearing from unwinding a full turn.
        final double measuredJointAngle = physicalJointAngle(bearing);
        if (Double.isFinite(measuredJointAngle)) {
            // Continue from the physical joint angle, kept in the continuous range around the
            // persisted target.
            target += Mth.wrapDegrees(measuredJointAngle - target);
        }
        // Inside the 0.5 degree deadband no step is taken and the servo settles.
        final double correctedError = absoluteError <= CONSTRAINED_AIM_DEADBAND_DEGREES ? 0.0 : angularError;
        if (correctedError == 0.0) {
            servo.aimSettled = true;
        }
        // Speed is in degrees per second and each call is one tick, so the per-call step is a
        // twentieth: 60 degrees per second allows 3 degrees.
        final double maxStep = Math.max(0.0, speedDegreesPerSecond) / 20.0;
        target += Mth.clamp(correctedError, -maxStep, maxStep);

        if (!yawAxis) {
            // Limit the command to the configured depression/elevation range around the zero angle,
            // signed by the measured elevation direction, then keep it continuous around the
            // persisted target.
            final double factor = jointToElevationSign(bearing, new Vector3d(current), axis);
            // Example: zero 0, sign −1 and target 30 give relative −30; with depression 20 it is
            // clamped to −20 and mapped back to 0 + (−20)/(−1) = 20. The measured sign is stored
            // so neutral commands later bound in the same sense.
            servo.elevationSign = factor;
            final double relative = Mth.wrapDegrees(target - servo.zeroAngle) * factor;
            final double limitedRelative = Mth.clamp(relative, -servo.depression, servo.elevation);
            target = servo.zeroAngle + limitedRelative / factor;
            target = persistedTarget + Mth.wrapDegrees(target - persistedTarget);
        }

        // The accessor writes the target directly; updateServoCoefficients lets the native bearing
        // take it up, and setChanged marks the block entity for saving.
        final SwivelBearingBlockEntityAccessor accessor = (SwivelBearingBlockEntityAccessor) bearing;
        accessor.stabilizedTurret$setTargetAngleDegrees(target);
        bearing.updateServoCoefficients();
        bearing.setChanged();
    }

    /**
     * Measures the child body's joint angle in the canonical angle space. Returns NaN when the axis
     * is not active or the child body is missing.
     */
    public static double capturePhysicalJointAngle(final SwivelBearingBlockEntity bearing) {
        return capturePhysicalJointAngle(StabilizerAxis.of(bearing));
    }

    /**
     * Returns NaN when no physical lock exists or it cannot initialize. Calling this can itself
     * initialize the lock, which then seeds its target orientation from the current child pose. A
     * non-finite joint angle is reported as the lock's zero angle by canonicalJointAngleDegrees.
     */
    public static double capturePhysicalJointAngle(final StabilizerAxis bearing) {
        final AxisLock lock = ACTIVE.get(bearing);
        if (lock == null || !lock.initialize(bearing)) {
            return Double.NaN;
        }
        final SubLevelContainer container = SubLevelContainer.getContainer(bearing.getLevel());
        final SubLevel child = container.getSubLevel(bearing.getSubLevelID());
        if (child == null) {
            return Double.NaN;
        }
        return lock.canonicalJointAngleDegrees(bearing, child.logicalPose().orientation());
    }

    /**
     * Moves the held target orientation, rate-limited, toward the given joint angle and clears the
     * aim history.
     */
    public static void commandPhysicalNeutral(final SwivelBearingBlockEntity bearing,
                                              final boolean yawAxis,
                                              final double speedDegreesPerSecond,
                                              final double depressionDegrees,
                                              final double elevationDegrees,
                                              final Vec3 offset,
                                              final double targetJointAngleDegrees) {
        commandPhysicalNeutral(StabilizerAxis.of(bearing), yawAxis, speedDegreesPerSecond,
                depressionDegrees, elevationDegrees, offset, targetJointAngleDegrees);
    }

    /**
     * Heartbeat with decoupling on and world stabilization off, so the axis follows its carrier
     * while it walks home. Each call moves the held target orientation toward
     * targetJointAngleDegrees by at most speed/20 degrees the short way: from 170 toward −170 at
     * 60 degrees per second, wrapDegrees(−340) = 20 is clamped to 3, giving 173. Held, requested
     * and parent-frame aim follow the new orientation, and finite aim, command time and operator
     * motion are cleared.
     */
    public static void commandPhysicalNeutral(final StabilizerAxis bearing,
                                              final boolean yawAxis,
                                              final double speedDegreesPerSecond,
                                              final double depressionDegrees,
                                              final double elevationDegrees,
                                              final Vec3 offset,
                                              final double targetJointAngleDegrees) {
        maintainBinding(bearing, yawAxis, true, false, false,
                speedDegreesPerSecond, depressionDegrees, elevationDegrees, offset);
        final AxisLock lock = ACTIVE.get(bearing);
        if (lock == null || !lock.initialize(bearing) || bearing.childFrame() == null) {
            return;
        }
        final SubLevelContainer container = SubLevelContainer.getContainer(bearing.getLevel());
        final SubLevel currentChild = container.getSubLevel(bearing.getSubLevelID());
        if (currentChild == null) {
            return;
        }
        // Yaw observations are dropped, so observedForward falls back to the child's own barrel
        // ray.
        if (yawAxis) {
            lock.azimuthObservations = List.of();
        }
        if (lock.aimInputWasLive) {
            // Re-seed from the current child orientation and clear the stale aim history.
            lock.targetOrientation.set(currentChild.logicalPose().orientation());
            lock.resetFiniteModeHistory();
            lock.sightCompensation.reset();
        }

        // Measured from the held target rather than the body, so consecutive calls walk smoothly
        // even while the body lags behind.
        final double currentJointAngle = lock.canonicalJointAngleDegrees(bearing, lock.targetOrientation);
        final double maxStep = Math.max(0.0, speedDegreesPerSecond) / 20.0;
        final double jointStep = Mth.clamp(Mth.wrapDegrees(targetJointAngleDegrees - currentJointAngle), -maxStep, maxStep);
        final double commandedJointAngle = currentJointAngle + jointStep;
        lock.targetOrientation.set(lock.orientationForJointAngle(bearing, commandedJointAngle));
        lock.targetOrientation.transform(lock.aimLocalForward, lock.heldAimDirection).normalize();
        lock.requestedAimDirection.set(lock.heldAimDirection);
        // Record the parent orientation the held aim direction refers to.
        BearingStabilizer.parentOrientation(bearing, lock.lastParentOrientation);
        lock.parentAimTarget.set(lock.heldAimDirection, lock.lastParentOrientation);
        lock.finiteTargets = List.of();
        lock.finiteOperatorDirection = null;
        lock.finiteCompensationActive = false;
        // Clearing the command time and the live flag keeps drive from re-seeding the held aim
        // from the body on its next step.
        lock.lastAimCommandTick = Long.MIN_VALUE;
        lock.aimInputWasLive = false;
        lock.operatorMotion.reset();
        lock.maxDegreesPerSecond = Math.max(0.0, speedDegreesPerSecond);
    }

    /**
     * Constrained counterpart of the neutral command: a heartbeat, then the native target steps
     * toward the servo's zero angle by at most speed/20 degrees the short way. From 50 toward zero
     * 10 at 40 degrees per second, wrapDegrees(10 − 50) = −40 is clamped to −2, giving 48.
     * Clearing aimSettled makes the next aim command act immediately.
     */
    public static void commandConstrainedNeutral(final SwivelBearingBlockEntity bearing,
                                                 final boolean yawAxis,
                                                 final double speedDegreesPerSecond,
                                                 final double depressionDegrees,
                                                 final double elevationDegrees) {
        if (bearing.getLevel() == null || bearing.getLevel().isClientSide || !bearing.isAssembled()) {
            return;
        }
        maintainConstrainedBinding(bearing, yawAxis, depressionDegrees, elevationDegrees);
        final ConstrainedServo servo = CONSTRAINED.get(bearing);
        if (servo == null) {
            return;
        }

        // Rate-limited return toward the stored zero angle.
        servo.aimSettled = false;
        double target = bearing.getTargetAngleDegrees();
        if (!Double.isFinite(target)) {
            target = servo.zeroAngle;
        }
        final double maxStep = Math.max(0.0, speedDegreesPerSecond) / 20.0;
        final double delta = Mth.clamp(Mth.wrapDegrees(servo.zeroAngle - target), -maxStep, maxStep);
        final double persistedTarget = target;
        target += delta;
        if (!yawAxis) {
            // Stay within the configured bounds around the zero angle, in the elevation sign of the
            // last aim command, kept continuous around the persisted target.
            final double relative = Mth.wrapDegrees(target - servo.zeroAngle) * servo.elevationSign;
            // Dividing by elevationSign, which is ±1, maps the clamped relative angle back to a
            // native angle; before any aim command the sign is 1.
            target = servo.zeroAngle + Mth.clamp(relative, -servo.depression, servo.elevation) / servo.elevationSign;
            target = persistedTarget + Mth.wrapDegrees(target - persistedTarget);
        }

        final SwivelBearingBlockEntityAccessor accessor = (SwivelBearingBlockEntityAccessor) bearing;
        accessor.stabilizedTurret$setTargetAngleDegrees(target);
        bearing.updateServoCoefficients();
        bearing.setChanged();
    }

    public static void disable(final SwivelBearingBlockEntity bearing) {
        disable(StabilizerAxis.of(bearing));
    }

    /**
     * Drops every record for the axis across both backends: limits, binding, pitch-collision time,
     * legacy membership, the physical servo with the native constraint requested back, and any
     * constrained servo. The assembly zero and pivot are kept; forgetAssemblyZero clears those.
     */
    public static void disable(final StabilizerAxis bearing) {
        YAW_LIMITS.remove(bearing);
        BOUND.remove(bearing);
        LAST_PITCH_COLLISION_REFRESH.remove(rootServerLevel(bearing.getLevel()));
        LegacyBearingStabilizer.disable(bearing);
        LEGACY_BEARINGS.remove(bearing);
        releasePhysicalServo(bearing, true);
        removeConstrained(bearing);
    }

    // Removes the axis lock and releases its joint, optionally restoring the native bearing.
    private static void releasePhysicalServo(StabilizerAxis bearing, boolean restoreNative) {
        // A missing lock makes this a no-op; the lock is taken out of the map before its joint is
        // released.
        final AxisLock lock = ACTIVE.remove(bearing);
        if (lock != null) {
            lock.releaseJoint(bearing, restoreNative);
        }
    }

    public static boolean isActive(final SwivelBearingBlockEntity bearing) {
        return isActive(StabilizerAxis.of(bearing));
    }

    /**
     * For the physical backend, active means a lock exists and was refreshed within the heartbeat
     * tolerance; whether its joint exists is not checked.
     */
    public static boolean isActive(final StabilizerAxis bearing) {
        if (usesLegacyImplementation(bearing)) {
            return LegacyBearingStabilizer.isActive(bearing);
        }
        final AxisLock lock = ACTIVE.get(bearing);
        final Level level = bearing.getLevel();
        return lock != null && level != null && level.getGameTime() - lock.lastHeartbeat <= HEARTBEAT_TOLERANCE_TICKS;
    }

    /**
     * Passes a measured elevation direction to an active pitch axis for calibration.
     */
    public static void calibrateElevationDirection(final SwivelBearingBlockEntity bearing, final Vec3 worldDirection) {
        calibrateElevationDirection(StabilizerAxis.of(bearing), worldDirection);
    }

    /**
     * Ignored for short directions, missing or yaw locks and locks that cannot initialize; the
     * lock itself returns early once its elevation frame is calibrated.
     */
    public static void calibrateElevationDirection(final StabilizerAxis bearing, final Vec3 worldDirection) {
        if (usesLegacyImplementation(bearing)) {
            LegacyBearingStabilizer.calibrateElevationDirection(bearing, worldDirection);
            return;
        }
        if (worldDirection.lengthSqr() < 1.0E-8) {
            return;
        }
        final AxisLock lock = ACTIVE.get(bearing);
        if (lock == null || lock.yawAxis || !lock.initialize(bearing)) {
            return;
        }
        lock.calibrateElevationDirection(bearing, worldDirection);
    }

    /**
     * Feeds the measured world direction to the active axis lock; legacy bearings are calibrated
     * instead.
     */
    public static void maintainDirectionReference(final SwivelBearingBlockEntity bearing, final Vec3 worldDirection) {
        maintainDirectionReference(StabilizerAxis.of(bearing), worldDirection);
    }

    /**
     * Legacy bearings get the direction as an elevation calibration instead. The negated
     * greater-than test below also rejects a NaN length.
     */
    public static void maintainDirectionReference(final StabilizerAxis bearing, final Vec3 worldDirection) {
        if (usesLegacyImplementation(bearing)) {
            calibrateElevationDirection(bearing, worldDirection);
            return;
        }
        final AxisLock lock = ACTIVE.get(bearing);
        if (lock == null || !(worldDirection.lengthSqr() > 1.0E-8) || !lock.initialize(bearing)) {
            return;
        }
        lock.measureDirectionReference(bearing, worldDirection);
    }

    /**
     * Like {@link #maintainDirectionReference(StabilizerAxis, Vec3)}, additionally recording the
     * direction in the frame of the given source body when it is fixed to the child.
     */
    public static void maintainDirectionReference(final SwivelBearingBlockEntity bearing,
                                                  final Vec3 worldDirection,
                                                  final UUID sourceId) {
        maintainDirectionReference(StabilizerAxis.of(bearing), worldDirection, sourceId);
    }

    /**
     * When sourceId names a live body that SableServoConstraints.fixedRotation finds rigidly tied
     * to the child, the lock records that rotation and the measured direction in the source's own
     * frame; pitch locks then derive their barrel direction from the source body. Otherwise the
     * source is forgotten and the child's frame is used. A change of source makes the next
     * measurement rerun elevation calibration.
     */
    public static void maintainDirectionReference(final StabilizerAxis bearing,
                                                  final Vec3 worldDirection,
                                                  final UUID sourceId) {
        if (usesLegacyImplementation(bearing)) {
            maintainDirectionReference(bearing, worldDirection);
            return;
        }
        final AxisLock lock = ACTIVE.get(bearing);
        if (lock == null || worldDirection == null || worldDirection.lengthSqr() < 1.0E-8
                || !lock.initialize(bearing)) {
            return;
        }
        // Null when no fixed relation between the two bodies is found, which forgets the source
        // below.
        final Quaterniond childFromLeader =
                SableServoConstraints.fixedRotation(rootServerLevel(bearing.getLevel()), lock.childId, sourceId);
        final SubLevel leader = sourceId == null ? null : SubLevelContainer.getContainer(bearing.getLevel()).getSubLevel(sourceId);
        if (childFromLeader == null || leader == null || leader.isRemoved()) {
            lock.directionSourceId = null;
        } else {
            if (!sourceId.equals(lock.directionSourceId)) {
                // A new source restarts the elevation frame.
                lock.elevationFrameInitialized = false;
            }
            lock.directionSourceId = sourceId;
            lock.childFromDirectionSource.set(childFromLeader);
            // Store the measured direction in the source body's local frame.
            leader.logicalPose().orientation()
                    .transformInverse(new Vector3d(worldDirection.x, worldDirection.y, worldDirection.z),
                            lock.directionSourceLocalForward)
                    .normalize();
        }
        lock.measureDirectionReference(bearing, worldDirection);
    }

    /** A world-space direction observed on a body. */
    public record AzimuthObservation(UUID bodyId, Vec3 worldDirection) {
    }

    /**
     * The same observation expressed in the observed body's own frame, so it stays valid while
     * that body moves.
     */
    public record LocalAzimuthObservation(UUID bodyId, Vec3 localDirection) {}

    /**
     * Stores the given observations, converted to body-local directions, on an active yaw axis.
     */
    public static void maintainAzimuthObservations(final SwivelBearingBlockEntity bearing,
                                                   final List<AzimuthObservation> observations) {
        maintainAzimuthObservations(StabilizerAxis.of(bearing), observations);
    }

    /**
     * Only yaw locks of the physical backend take observations. The converted list replaces the
     * previous one wholesale, so an empty conversion clears them.
     */
    public static void maintainAzimuthObservations(final StabilizerAxis bearing,
                                                   final List<AzimuthObservation> observations) {
        if (usesLegacyImplementation(bearing)) {
            return;
        }
        final AxisLock lock = ACTIVE.get(bearing);
        final Level level = bearing.getLevel();
        if (lock == null || !lock.yawAxis || level == null) {
            return;
        }
        lock.azimuthObservations = captureAzimuthObservations(level, observations);
    }

    /**
     * Converts world-space directions into body-local ones. Returns an empty list if any observation
     * cannot be converted.
     */
    public static List<LocalAzimuthObservation> captureAzimuthObservations(final Level level,
                                                                           final List<AzimuthObservation> observations) {
        // All or nothing: a missing or removed body, a null or near-zero direction, or a
        // non-finite conversion makes the whole result empty, so callers get every observation or
        // none.
        if (observations.isEmpty()) {
            return List.of();
        }
        final SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return List.of();
        }
        final List<LocalAzimuthObservation> local = new ArrayList<>(observations.size());
        for (final AzimuthObservation observation : observations) {
            final SubLevel body = observation.bodyId() == null ? null : container.getSubLevel(observation.bodyId());
            final Vec3 world = observation.worldDirection();
            if (body == null || body.isRemoved() || world == null || world.lengthSqr() < 1.0E-8) {
                return List.of();
            }
            final Vector3d localDirection = body.logicalPose().orientation()
                    .transformInverse(new Vector3d(world.x, world.y, world.z));
            if (!localDirection.isFinite() || localDirection.lengthSquared() < 1.0E-8) {
                return List.of();
            }
            localDirection.normalize();
            local.add(new LocalAzimuthObservation(observation.bodyId(),
                    new Vec3(localDirection.x, localDirection.y, localDirection.z)));
        }
        // Immutable copy for storage on the lock.
        return List.copyOf(local);
    }

    /**
     * Stores directions that are already body-local, without conversion; only live yaw locks of
     * the physical backend take them.
     */
    public static void maintainLocalAzimuthObservations(final StabilizerAxis bearing,
                                                        final List<LocalAzimuthObservation> observations) {
        if (usesLegacyImplementation(bearing)) {
            return;
        }
        final AxisLock lock = ACTIVE.get(bearing);
        if (lock != null && lock.yawAxis) {
            lock.azimuthObservations = List.copyOf(observations);
        }
    }

    public static boolean isBound(final SwivelBearingBlockEntity bearing) {
        return isBound(StabilizerAxis.of(bearing));
    }

    /**
     * Live means the same level object, the same child id the bearing reports now, and a heartbeat
     * within tolerance.
     */
    public static boolean isBound(final StabilizerAxis bearing) {
        final BoundState state = BOUND.get(bearing);
        final Level level = bearing.getLevel();
        return state != null && level != null && state.level == level
                && state.childId.equals(bearing.getSubLevelID())
                && level.getGameTime() - state.lastHeartbeat <= HEARTBEAT_TOLERANCE_TICKS;
    }

    public static void suppressMotor(final SwivelBearingBlockEntity bearing) {
        suppressMotor(StabilizerAxis.of(bearing));
    }

    public static void suppressMotor(final StabilizerAxis bearing) {
        // Only the legacy implementation suppresses the motor here.
        if (usesLegacyImplementation(bearing)) {
            LegacyBearingStabilizer.suppressMotor(bearing);
        }
    }

    /**
     * True when a live binding in the child's root level names this child, or when its lock drives
     * the joint through this exact body instance, as happens when actuation moved to a welded
     * body. Every binding is scanned on each call.
     */
    public static boolean isBoundChild(final ServerSubLevel child) {
        if (child == null || child.isRemoved()) {
            return false;
        }
        final UUID childId = child.getUniqueId();
        for (Map.Entry<StabilizerAxis, BoundState> entry : boundSnapshot()) {
            final StabilizerAxis bearing = entry.getKey();
            final BoundState state = entry.getValue();
            final AxisLock lock = ACTIVE.get(bearing);
            if ((!childId.equals(state.childId)
                    && (lock == null || lock.jointActuationChild != child))
                    || !isLiveBinding(bearing, state)
                    || rootServerLevel(bearing.getLevel()) != child.getLevel()) {
                continue;
            }
            return true;
        }
        return false;
    }

    /** True when the bearing's stabilizer joint is a valid native bearing joint. */
    public static boolean ownsJoint(final SwivelBearingBlockEntity bearing) {
        return ownsJoint(StabilizerAxis.of(bearing));
    }

    /**
     * Requires the axis's joint slot to hold a NativeBearingJoint that still reports itself valid.
     */
    public static boolean ownsJoint(final StabilizerAxis bearing) {
        return bearing.stabilizerJoint() instanceof NativeBearingJoint joint && joint.isValid();
    }

    /**
     * Keeps the owned joint while its bodies, bearing position, pivot and facings still match;
     * otherwise releases it without restoring the native bearing and resets the lock.
     */
    public static boolean preserveOwnedJoint(final SwivelBearingBlockEntity bearing, final ServerSubLevel child) {
        final StabilizerAxis axis = StabilizerAxis.of(bearing);
        final AxisLock lock = ACTIVE.get(axis);
        if (lock == null || !ownsJoint(bearing)) {
            return false;
        }
        final Vector3d pivot = new Vector3d();
        // Every condition compares against what createJoint and initialize recorded: bodies by
        // identity, bearing position, pivot within 1e-6 blocks (a squared distance of 1e-12), and
        // both facings.
        if (child == lock.jointChild
                && axis.parentBody() == lock.jointParent
                && bearing.getBlockPos().equals(lock.jointBearingPos)
                && resolveSimulatedAssemblyPivot(bearing, pivot)
                && !(pivot.distanceSquared(lock.childLocalPivot) > 1.0E-12)
                && bearing.getBlockState().getValue(SwivelBearingBlock.FACING) == lock.jointBearingFacing
                && bearing.getLevel().getBlockState(bearing.getPlatePos())
                        .getValue(SwivelBearingPlateBlock.FACING) == lock.jointPlateFacing) {
            return true;
        }
        // A mismatch means the joint was built for other geometry. It is released without
        // requesting the native constraint, and the lock is reset so it reinitializes from
        // scratch.
        lock.releaseJoint(axis, false);
        lock.reset();
        return false;
    }

    /**
     * Runs once per physics step with that step's length. It returns early when the level has no
     * binding, gravity state, pitch override or staff hold. Otherwise it prunes stale bindings
     * while collecting children, cleans pitch collision, restores gravity on children no longer
     * bound, cancels gravity on the rest, refreshes staff holds and forecasts, and finally drives
     * every lock of this level, leaving ServoSteps for planArticulatedServos.
     */
    public static void maintainPhysicalProperties(SubLevelPhysicsSystem physicsSystem, double timeStep) {
        ServerLevel level = physicsSystem.getLevel();
        /* Nothing to do when there is no binding state, no gravity override,
         * no pitch collision override and no staff hold for this level. */
        if (!hasBindingState(level)
                && GRAVITY_OVERRIDDEN.isEmpty()
                && !PitchStructureCollision.hasOverrides(level)
                && !STAFF_CARRIER_HOLDS.containsKey(level)
                && !STAFF_TURRET_HOLDS.containsKey(level)) {
            return;
        }

        PhysicsPipeline pipeline = physicsSystem.getPipeline();
        // collectLiveChildren also tears down stale bindings as a side effect, so everything after
        // this sees live ones only.
        Map<UUID, ServerSubLevel> directChildren = collectLiveChildren(level);
        /* Pitch collision cleanup runs before the unbound gravity tags are
         * restored. */
        reconcilePitchCollisions(level);
        restoreUnboundGravityTags(level, directChildren.keySet());

        // Bodies without mass data are skipped this step. Tags are reapplied every step in case
        // something stripped them, and the impulse cancels one step of gravity.
        for (ServerSubLevel child : directChildren.values()) {
            MassData massData = child.getMassTracker();
            if (child.isRemoved() || massData == null || massData.getCenterOfMass() == null) continue;
            GravityState gravityState = gravityStateFor(child);
            gravityState.applyTags();
            cancelGravity(level, pipeline, child, timeStep);
        }

        /* Map each bound child to its containing body so the staff compat can
         * tell which bodies it drives. */
        Set<Map.Entry<StabilizerAxis, AxisLock>> locks = activeSnapshot();
        // A ground-mounted bearing maps its child to null here.
        Map<UUID, UUID> boundParents = new HashMap<>();
        for (Map.Entry<StabilizerAxis, AxisLock> entry : locks) {
            if (rootServerLevel(entry.getKey().getLevel()) == level && entry.getValue().childId != null) {
                boundParents.put(entry.getValue().childId, containingBodyId(entry.getKey()));
            }
        }
        // Children the staff is driving; their locks yield inside drive.
        Set<UUID> staffDriven
                = SimulatedPhysicsStaffCompat.drivenBodies(level, boundParents);
        // Bodies the staff drags, widened to everything fixed-welded to them; a lock whose carrier
        // is among these switches to external staff mode.
        Set<UUID> staffCarriers = SynaxisWeldCompat.expandFixedWeldedSublevels(
                level, SimulatedPhysicsStaffCompat.draggedBodies(level));
        Map<UUID, Quaterniond> staffRotations = new HashMap<>();
        // Current staff goal orientation per grabbed body.
        Map<UUID, Quaterniond> staffGoals = SimulatedPhysicsStaffCompat.orientationGoals(level);
        Set<UUID> rotatingStaff = staffRotationRequests(level, staffGoals);
        // Holds are refreshed before drive, so the locks and the planner that follow see this
        // step's holds.
        maintainStaffCarrierHolds(physicsSystem, locks, staffDriven, staffCarriers, rotatingStaff);
        maintainStaffTurretHolds(physicsSystem, locks, staffGoals, rotatingStaff, timeStep);

        /* Forecast the rotation each staff-held body makes this tick, only
         * when the motor config is positive, finite and not underdamped. */
        SimulatedPhysicsStaffCompat.StaffAngularMotor staffMotor
                = SimulatedPhysicsStaffCompat.angularMotor();
        // Example of the damping test: stiffness 100 needs damping of at least 20, since 20² =
        // 4·100. Without forecasts staffRotations stays empty and drive gets no staff motor
        // solution.
        if (staffMotor.stiffness() > 0.0
                && staffMotor.damping() > 0.0
                && Double.isFinite(staffMotor.stiffness())
                && Double.isFinite(staffMotor.damping())
                && staffMotor.damping() * staffMotor.damping()
                        >= 4.0 * staffMotor.stiffness()) {
            for (Map.Entry<UUID, Quaterniond> goal : staffGoals.entrySet()) {
                SubLevel body = SubLevelContainer.getContainer(level).getSubLevel(goal.getKey());
                if (body != null
                        && !body.isRemoved()
                        && isFinite(goal.getValue())) {
                    // Forecast rotation of the grabbed body toward its goal over this step.
                    staffRotations.put(goal.getKey(), StaffCarrierForecast.forecastDelta(
                            body.logicalPose().orientation(), goal.getValue(),
                            timeStep, staffMotor.stiffness(), staffMotor.damping()));
                }
            }
        }

        // Locks of other physics levels are driven by their own system's call.
        for (Map.Entry<StabilizerAxis, AxisLock> entry : locks) {
            if (rootServerLevel(entry.getKey().getLevel()) == level) {
                entry.getValue().drive(entry.getKey(), physicsSystem, timeStep,
                        staffDriven, staffCarriers, staffRotations, staffGoals);
            }
        }
    }

    /** Marks a dragged body rotating once its goal has turned more than 0.01
     * degrees from the goal captured at grab; the flag stays set while the
     * grab lives. */
    private static Set<UUID> staffRotationRequests(
            ServerLevel level, Map<UUID, Quaterniond> goals) {
        Map<UUID, StaffGrabReference> references = STAFF_GRAB_REFERENCES
                .computeIfAbsent(level, unused -> new HashMap<>());
        // Grabs that ended lose their reference, so grabbing the same body again takes a fresh
        // baseline.
        references.keySet().retainAll(goals.keySet());
        Set<UUID> rotating = new HashSet<>();
        // A quaternion dot product is the cosine of half the angle between the rotations, so a
        // magnitude below cos(0.005 degrees) means the goal has turned more than 0.01 degrees. The
        // absolute value treats q and −q as the same rotation.
        double unchanged = Math.cos(Math.toRadians(0.01) * 0.5);
        for (Map.Entry<UUID, Quaterniond> entry : goals.entrySet()) {
            StaffGrabReference previous = references.get(entry.getKey());
            if (previous == null) {
                /* First sight of this grab: its goal becomes the baseline. */
                previous = new StaffGrabReference(new Quaterniond(entry.getValue()).normalize(), false);
            }
            boolean requested = previous.rotating()
                    || Math.abs(previous.initialGoal().dot(
                            new Quaterniond(entry.getValue()).normalize())) < unchanged;
            references.put(entry.getKey(),
                    new StaffGrabReference(previous.initialGoal(), requested));
            if (requested) {
                rotating.add(entry.getKey());
            }
        }
        return rotating;
    }

    /**
     * Collects the carriers of turrets the staff is rotating, then decides which carriers need a
     * hold: those under a world-stabilized child the staff drives, when the carrier is neither
     * grabbed itself nor in that rotating set. Holds no longer needed, kept on a replaced body
     * instance or with an invalid handle are removed; each new one locks all three angular axes
     * from the world to the carrier's centre of mass at its current orientation.
     */
    private static void maintainStaffCarrierHolds(
            SubLevelPhysicsSystem system, Set<Map.Entry<StabilizerAxis, AxisLock>> locks,
            Set<UUID> driven, Set<UUID> grabbed, Set<UUID> rotating) {
        Map<UUID, ServerSubLevel> needed = new HashMap<>();
        Set<UUID> rotatingCarriers = new HashSet<>();
        for (Map.Entry<StabilizerAxis, AxisLock> entry : locks) {
            if (rootServerLevel(entry.getKey().getLevel()) != system.getLevel()) {
                continue;
            }
            SubLevel root = aimCarrier(entry.getKey());
            if (root == null || !rotating.contains(entry.getValue().childId)) {
                continue;
            }
            /* Carriers of turrets the staff is rotating get no hold. */
            rotatingCarriers.add(root.getUniqueId());
        }
        for (Map.Entry<StabilizerAxis, AxisLock> entry : locks) {
            if (rootServerLevel(entry.getKey().getLevel()) == system.getLevel()
                    && entry.getValue().stabilizeWorld
                    && driven.contains(entry.getValue().childId)) {
                SubLevel root = aimCarrier(entry.getKey());
                if (root instanceof ServerSubLevel body
                        && !grabbed.contains(body.getUniqueId())
                        && !rotatingCarriers.contains(body.getUniqueId())) {
                    needed.put(body.getUniqueId(), body);
                }
            }
        }
        Map<UUID, CarrierStaffHold> holds = STAFF_CARRIER_HOLDS
                .computeIfAbsent(system.getLevel(), unused -> new HashMap<>());
        // needed.get is null for a carrier that no longer needs a hold, and a different object
        // when its id now belongs to a new body instance; either way the old handle is removed if
        // still valid and the entry dropped.
        holds.entrySet().removeIf(entry -> {
            if (needed.get(entry.getKey()) != entry.getValue().body()
                    || !entry.getValue().handle().isValid()) {
                if (entry.getValue().handle().isValid()) {
                    entry.getValue().handle().remove();
                }
                return true;
            }
            return false;
        });
        for (Map.Entry<UUID, ServerSubLevel> entry : needed.entrySet()) {
            ServerSubLevel body = entry.getValue();
            MassData mass = body.getMassTracker();
            // A body without mass data yet gets no hold this step and is tried again next step.
            if (mass == null || mass.getCenterOfMass() == null) {
                continue;
            }
            CarrierStaffHold hold = holds.get(entry.getKey());
            if (hold == null) {
                // A null first body anchors the constraint to the world. Frame 1 carries the
                // body's current world orientation and frame 2 is identity at the centre of mass,
                // so the body is held as it is now.
                GenericConstraintHandle handle = system.getPipeline().addConstraint(
                        null,
                        body,
                        new GenericConstraintConfiguration(
                                new Vector3d(),
                                new Vector3d(mass.getCenterOfMass()),
                                new Quaterniond(body.logicalPose().orientation()),
                                new Quaterniond(),
                                Set.of(ConstraintJointAxis.ANGULAR_X,
                                        ConstraintJointAxis.ANGULAR_Y,
                                        ConstraintJointAxis.ANGULAR_Z)));
                if (handle == null || !handle.isValid()) {
                    continue;
                }
                hold = new CarrierStaffHold(
                        body, handle, new Quaterniond(body.logicalPose().orientation()));
                holds.put(entry.getKey(), hold);
                // The X angular motor is set up with zero gains, as createJoint does for its
                // hinge.
                handle.setMotor(ConstraintJointAxis.ANGULAR_X, 0.0, 0.0, 0.0, true, 0.0);
            }
        }
    }

    /**
     * Selection, removal and creation follow maintainStaffCarrierHolds, but the holds go on
     * world-stabilized yaw children that have a staff goal and are not being rotated, with the
     * hinge frame as constraint frame. A child qualifies only while its joint body is live.
     */
    private static void maintainStaffTurretHolds(
            SubLevelPhysicsSystem system, Set<Map.Entry<StabilizerAxis, AxisLock>> locks,
            Map<UUID, Quaterniond> goals, Set<UUID> rotating, double dt) {
        Map<UUID, CarrierStaffHold> holds = STAFF_TURRET_HOLDS
                .computeIfAbsent(system.getLevel(), unused -> new HashMap<>());
        Map<UUID, ServerSubLevel> needed = new HashMap<>();
        /* Bearing per child, used for the hinge frame of a new hold. */
        Map<UUID, StabilizerAxis> bearings = new HashMap<>();
        for (Map.Entry<StabilizerAxis, AxisLock> entry : locks) {
            AxisLock lock = entry.getValue();
            if (rootServerLevel(entry.getKey().getLevel()) == system.getLevel()
                    && lock.yawAxis
                    && lock.stabilizeWorld
                    && goals.containsKey(lock.childId)
                    && !rotating.contains(lock.childId)
                    && lock.jointChild != null
                    && !lock.jointChild.isRemoved()) {
                needed.put(lock.childId, lock.jointChild);
                bearings.put(lock.childId, entry.getKey());
            }
        }
        holds.entrySet().removeIf(entry -> {
            if (needed.get(entry.getKey()) != entry.getValue().body()
                    || !entry.getValue().handle().isValid()) {
                if (entry.getValue().handle().isValid()) {
                    entry.getValue().handle().remove();
                }
                return true;
            }
            return false;
        });
        SimulatedPhysicsStaffCompat.StaffAngularMotor motor
                = SimulatedPhysicsStaffCompat.angularMotor();
        for (Map.Entry<UUID, ServerSubLevel> entry : needed.entrySet()) {
            ServerSubLevel body = entry.getValue();
            CarrierStaffHold hold = holds.get(entry.getKey());
            if (hold == null) {
                /* Hinge frame in world space; the child frame is relative to
                 * the body's current pose. */
                StabilizerAxis bearing = bearings.get(entry.getKey());
                SubLevel parent = bearing.parentBody();
                // Hinge frame at zero angle, turned into world space by the parent orientation; a
                // ground-mounted bearing uses it as it is.
                Quaterniond frame = BearingServoMath.hingeFrame(bearing.parentFrame(), 0.0);
                if (parent != null) {
                    frame = new Quaterniond(parent.logicalPose().orientation()).mul(frame);
                }
                // Frame 2 is body⁻¹·frame, so at creation both frames coincide in world space and
                // the constraint starts by holding the current relative pose.
                Quaterniond childFrame = new Quaterniond(body.logicalPose().orientation())
                        .conjugate()
                        .mul(frame);
                GenericConstraintHandle handle = system.getPipeline().addConstraint(
                        null,
                        body,
                        new GenericConstraintConfiguration(
                                new Vector3d(),
                                new Vector3d(body.getMassTracker().getCenterOfMass()),
                                frame,
                                childFrame,
                                Set.of(ConstraintJointAxis.ANGULAR_Y, ConstraintJointAxis.ANGULAR_Z)));
                if (handle == null || !handle.isValid()) {
                    continue;
                }
                handle.setMotor(ConstraintJointAxis.ANGULAR_X, 0.0, 0.0, 0.0, true, 0.0);
                hold = new CarrierStaffHold(
                        body, handle, new Quaterniond(body.logicalPose().orientation()));
                holds.put(entry.getKey(), hold);
            }
            /* Advance the held orientation by this tick's forecast step. */
            Quaterniond delta = StaffCarrierForecast.forecastDelta(hold.heldOrientation(),
                    goals.get(entry.getKey()), dt, motor.stiffness(), motor.damping());
            // Written into the held orientation in place; the record shares that quaternion with
            // the map entry, so the advance carries over to the next step.
            delta.mul(hold.heldOrientation(), hold.heldOrientation()).normalize();
        }
    }

    /**
     * Runs once per physics step, after drive. Steps are grouped by carrier so every axis on one
     * carrier is solved together. For each component it rejects removed bodies and invalid joints,
     * components with nothing to drive and oversized ones, and skips those at rest with nothing
     * pending. It then snapshots every body, builds hinge motors, ray goals, fixed joints and
     * world motors, and asks ArticulatedServoSolver.solveIndependent for targets. Eligible joints
     * are driven with them; every outcome is counted by name.
     */
    public static void planArticulatedServos(SubLevelPhysicsSystem system, double timeStep) {
        // Nothing to plan without a valid step length or any lock.
        if (system == null || timeStep <= 0.0 || !Double.isFinite(timeStep) || ACTIVE.isEmpty()) return;

        Map<ServerSubLevel, List<ServoStep>> components = new IdentityHashMap<>();
        for (var entry : activeSnapshot()) {
            AxisLock lock = entry.getValue();
            ServoStep step = lock.servoStep;
            if (step == null || rootServerLevel(entry.getKey().getLevel()) != system.getLevel()) continue;
            // Each step is consumed once, so a lock that skips drive next step is not planned from
            // old data.
            lock.servoStep = null;
            components.computeIfAbsent(step.carrier, ignored -> new ArrayList<>()).add(step);
        }

        for (var component : components.entrySet()) {
            try {
                var steps = component.getValue();
                // One bad step rejects the whole component, since the solver models all its bodies
                // together.
                if (steps.stream().anyMatch(step -> step.child.isRemoved() || step.parent == null
                        || step.parent.isRemoved() || step.lock.joint == null || !step.lock.joint.isValid())) {
                    recordServoPlanning("ineligible", steps);
                    continue;
                }
                CarrierStaffHold carrierHold = STAFF_CARRIER_HOLDS.getOrDefault(system.getLevel(), Map.of())
                        .get(component.getKey().getUniqueId());
                // With no eligible step and no carrier hold the solver would have no goals to
                // pursue.
                if (steps.stream().noneMatch(step -> step.eligible) && carrierHold == null) {
                    recordServoPlanning("no-held-motor", steps);
                    continue;
                }
                // Sorting by constraint order gives the steps the order the solver expects; the
                // first steps.size() hinges built below line up with the steps, and targets[index]
                // relies on that.
                steps.sort(Comparator.comparingLong(step -> SableServoConstraints.order(step.lock.joint.hinge())));
                // Body index 0 is the carrier; parents and children follow in step order, then
                // expandFixedBodies adds bodies fixed to them. These positions are the indices
                // every predictor record uses.
                var bodies = new ArrayList<ServerSubLevel>();
                bodies.add(component.getKey());
                for (var step : steps) {
                    if (!bodies.contains(step.parent)) bodies.add(step.parent);
                    if (!bodies.contains(step.child)) bodies.add(step.child);
                }
                SableServoConstraints.expandFixedBodies(system.getLevel(), bodies);
                // Components above 8 axes or 64 bodies are not planned.
                if (steps.size() > 8 || bodies.size() > 64) {
                    recordServoPlanning("component-size", steps);
                    continue;
                }

                // Identity set, so worldMotors receives this component's own joint handles.
                Set<Object> handles = Collections.newSetFromMap(new IdentityHashMap<>());
                for (var step : steps) {
                    handles.add(step.lock.joint.hinge());
                    handles.add(step.lock.joint.actuator());
                }
                List<ArticulatedServoPredictor.WorldMotor> worlds = SableServoConstraints.worldMotors(
                        system.getLevel(), bodies, handles);
                if (worlds == null) {
                    recordServoPlanning("unmodelled-connection", steps);
                    continue;
                }

                ServerSubLevel carrier = component.getKey();
                // Mode flags: finite aiming anywhere in the component, and whether a staff hold
                // sits on the carrier.
                boolean finiteAiming = steps.stream().anyMatch(step -> !step.lock.finiteTargets.isEmpty());
                boolean constrainedStaff = carrierHold != null;
                // Any body moving faster than 0.01 in linear or angular velocity counts as motion;
                // step children are then checked for angular velocity too.
                boolean carrierMoving = false;
                for (var part : bodies) {
                    if (system.getPipeline().getAngularVelocity(part, new Vector3d()).length() > 0.01
                            || system.getPipeline().getLinearVelocity(part, new Vector3d()).length() > 0.01) {
                        carrierMoving = true;
                        break;
                    }
                }
                if (!carrierMoving) for (var step : steps) {
                    if (system.getPipeline().getAngularVelocity(step.child, new Vector3d()).length() > 0.01) {
                        carrierMoving = true;
                        break;
                    }
                }
                var draggedStaffBodies = SimulatedPhysicsStaffCompat.draggedBodies(system.getLevel());
                boolean staffMoving = bodies.stream().anyMatch(part -> draggedStaffBodies.contains(part.getUniqueId()));
                boolean queuedMotion = false;
                // Compares each world motor's queued goals with the child's actual pose in the
                // queued frame. activeMask bits 0 to 2 flag linear axes and bits 3 to 5 angular
                // ones; any active axis more than 1e-4 off means motion is still queued.
                for (var world : worlds) {
                    ServerSubLevel childBody = bodies.get(world.child());
                    Vector3d childAnchor = childBody.logicalPose().orientation().transform(world.childAnchor(), new Vector3d())
                            .add(childBody.logicalPose().position()).sub(world.parentWorldAnchor());
                    world.queuedFrame().transformInverse(childAnchor);
                    double[] predictedAnchor = world.linearGoals();
                    double[] actualAnchor = {childAnchor.x, childAnchor.y, childAnchor.z};
                    for (int axis = 0; axis < 3; axis++) {
                        if ((world.activeMask() & (1 << axis)) != 0
                                && Math.abs(actualAnchor[axis] - predictedAnchor[axis]) > 1.0E-4) queuedMotion = true;
                    }
                    Quaterniond relative = new Quaterniond(childBody.logicalPose().orientation());
                    Quaterniond childFrame = world.childFrame();
                    if (childFrame.x != 0.0 || childFrame.y != 0.0 || childFrame.z != 0.0 || childFrame.w != 1.0) {
                        relative.mul(childFrame);
                    }
                    // The deviation's w is made non-negative so 2·asin of a component gives the
                    // short-way angle: a component of 0.0087 is about 0.0174 rad, one degree.
                    Quaterniond deviation = world.queuedFrame().conjugate(new Quaterniond()).mul(relative).normalize();
                    if (deviation.w < 0.0) deviation.mul(-1.0);
                    double[] actualAngle = {deviation.x, deviation.y, deviation.z};
                    double[] predictedAngle = world.angularGoals();
                    for (int axis = 0; axis < 3; axis++) {
                        if ((world.activeMask() & (1 << (axis + 3))) != 0
                                && Math.abs(2.0 * Math.asin(Math.clamp(actualAngle[axis], -1.0, 1.0))
                                        - predictedAngle[axis]) > 1.0E-4) queuedMotion = true;
                    }
                }
                boolean pendingMotorCorrection = false;
                // At rest, only steps with a transient command are checked against their goal:
                // finite aiming, a running finite recovery, a carrier prediction in the motor
                // target, operator motion or mechanical drive. A hinge more than 1e-5 rad from its
                // goal still needs planning.
                if (!carrierMoving && !staffMoving && !queuedMotion) {
                    for (var step : steps) {
                        boolean transientCommand = finiteAiming
                                || step.lock.finiteModeRecoveryRemaining > 0.0
                                || step.lock.motorTarget.hasCarrierPrediction(1.0E-3)
                                || Math.abs(step.lock.operatorMotion.velocity()) > 1.0E-6
                                || Math.abs(step.lock.mechanicalDegreesPerSecond) > 1.0E-6;
                        if (!transientCommand) continue;
                        Quaterniond actualParentFrame = new Quaterniond(step.parent.logicalPose().orientation())
                                .mul(step.frameA);
                        Quaterniond actualChildFrame = new Quaterniond(step.child.logicalPose().orientation())
                                .mul(step.frameB);
                        Quaterniond actualRelative = actualParentFrame.conjugate(new Quaterniond())
                                .mul(actualChildFrame).normalize();
                        if (actualRelative.w < 0.0) actualRelative.mul(-1.0);
                        double actualMotor = 2.0 * Math.asin(Math.clamp(actualRelative.x, -1.0, 1.0));
                        if (Math.abs(BearingServoMath.wrapRadians(step.goal - actualMotor)) > 1.0E-5) {
                            pendingMotorCorrection = true;
                            break;
                        }
                    }
                }
                // Nothing moves and nothing is pending, so a plan would change nothing.
                if (!carrierMoving && !staffMoving && !queuedMotion && !pendingMotorCorrection) {
                    recordServoPlanning("resting-carrier", steps);
                    continue;
                }

                // Positions are taken relative to the carrier's position; world anchors are
                // shifted by the same origin below, and predicted positions are shifted back for
                // the observer.
                Vector3d baseOrigin = new Vector3d(component.getKey().logicalPose().position());
                var bodyStates = new ArrayList<ArticulatedServoPredictor.BodyState>();
                var hinges = new ArrayList<ArticulatedServoPredictor.HingeMotor>();
                var rays = new ArrayList<ArticulatedServoSolver.RayGoal>();
                var eligibleHingeIds = new ArrayList<Integer>();
                boolean complete = true;
                for (var part : bodies) {
                    MassData mass = part.getMassTracker();
                    if (part.isRemoved() || mass == null || mass.getCenterOfMass() == null) {
                        complete = false;
                        break;
                    }
                    bodyStates.add(new ArticulatedServoPredictor.BodyState(mass.getMass(),
                            new Matrix3d(mass.getInertiaTensor()),
                            new Vector3d(part.logicalPose().position()).sub(baseOrigin),
                            new Quaterniond(part.logicalPose().orientation()),
                            system.getPipeline().getLinearVelocity(part, new Vector3d()),
                            system.getPipeline().getAngularVelocity(part, new Vector3d())));
                }
                if (!complete) {
                    recordServoPlanning("incomplete-snapshot", steps);
                    continue;
                }

                // Each hinge joins the parent to the actuation body, which may be a welded body
                // rather than the child. Anchors are relative to each body's centre of mass, and
                // the child-side frame includes the fixed rotation from child to actuation body.
                for (var step : steps) {
                    int parentIndex = bodies.indexOf(step.parent);
                    int childIndex = bodies.indexOf(step.child);
                    int actuatorIndex = bodies.indexOf(step.lock.jointActuationChild);
                    // Thrown here and caught below as an invalid snapshot, which leaves this
                    // component unplanned this step.
                    if (actuatorIndex < 0) throw new IllegalArgumentException("Missing welded attachment body");
                    var hinge = new ArticulatedServoPredictor.HingeMotor(parentIndex, actuatorIndex,
                            new Vector3d(step.lock.parentLocalAnchor).sub(
                                    step.parent.getMassTracker().getCenterOfMass()),
                            new Vector3d(step.lock.actuationLocalPivot).sub(
                                    step.lock.jointActuationChild.getMassTracker().getCenterOfMass()),
                            step.frameA,
                            new Quaterniond(step.lock.actuationFromChild).mul(step.frameB),
                            step.goal, step.motor.stiffness(), step.motor.damping(), step.motor.maxTorque(),
                            SableServoConstraints.order(step.lock.joint.hinge()), true,
                            SableServoConstraints.order(step.lock.joint.actuator()));
                    // Pitch always uses its stops; yaw only when its limits are enabled.
                    if (!step.lock.yawAxis) {
                        hinge = hinge.withLimits(step.lock.pitchStops.min(), step.lock.pitchStops.max());
                    } else if (step.lock.yawLimits.enabled()) {
                        hinge = hinge.withLimits(step.lock.yawStops.nativeMin(), step.lock.yawStops.nativeMax());
                    }
                    hinges.add(hinge);
                    // Non-eligible hinges are still modelled so their bodies move correctly, but
                    // they get no ray goal and are not driven.
                    if (!step.eligible) continue;
                    eligibleHingeIds.add(hinges.size() - 1);
                    List<ArticulatedServoSolver.RaySource> rayTargets = new ArrayList<>();
                    // Default ray: the child's barrel direction in its local frame.
                    rayTargets.add(new ArticulatedServoSolver.RaySource(childIndex, step.lock.aimLocalForward));
                    // Elevation aims the direction source's ray when that body is part of the component.
                    if (!step.lock.yawAxis && step.lock.directionSourceId != null) {
                        for (int index = 0; index < bodies.size(); index++) {
                            if (bodies.get(index).getUniqueId().equals(step.lock.directionSourceId)) {
                                rayTargets = List.of(new ArticulatedServoSolver.RaySource(index,
                                        step.lock.directionSourceLocalForward));
                                break;
                            }
                        }
                    }
                    // Yaw uses the observed azimuth rays only when every observed body is present.
                    if (step.lock.yawAxis && !step.lock.azimuthObservations.isEmpty()) {
                        List<ArticulatedServoSolver.RaySource> observedRays = new ArrayList<>();
                        for (LocalAzimuthObservation observation : step.lock.azimuthObservations) {
                            for (int index = 0; index < bodies.size(); index++) {
                                if (bodies.get(index).getUniqueId().equals(observation.bodyId())) {
                                    Vec3 direction = observation.localDirection();
                                    observedRays.add(new ArticulatedServoSolver.RaySource(index,
                                            new Vector3d(direction.x, direction.y, direction.z)));
                                    break;
                                }
                            }
                        }
                        if (observedRays.size() == step.lock.azimuthObservations.size()) rayTargets = observedRays;
                    }
                    Vector3d axis = step.bearing.localAxis();
                    List<ArticulatedServoSolver.RaySource> pitchSources = rayTargets;
                    // For pitch the ray goal is dynamic: the held aim's pitch direction relative
                    // to the predicted barrel of the first ray source and the predicted parent
                    // orientation.
                    var finiteRelative = step.lock.yawAxis ? null : (ArticulatedServoSolver.DynamicRayTarget)
                            predicted -> {
                                var source = predicted.get(pitchSources.getFirst().barrelIndex());
                                Vector3d barrel = source.orientation().transform(pitchSources.getFirst().localRay());
                                return BearingServoMath.pitchDirection(step.lock.heldAimDirection, barrel,
                                        predicted.get(parentIndex).orientation());
                            };
                    // Finite targets are used only once the direction reference exists. Each
                    // target's muzzle body, and its moving-ray body if any, must be in the
                    // component, or the component is abandoned.
                    if (!step.lock.finiteTargets.isEmpty() && step.lock.directionReferenceInitialized) {
                        List<FiniteAimTarget> finiteTargets = step.lock.finiteTargets;
                        var finiteBodyIndices = new ArrayList<Integer>();
                        var finiteCenters = new ArrayList<Vector3d>();
                        var holdingIndices = new ArrayList<Integer>();
                        var holdingCenters = new ArrayList<Vector3d>();
                        var holdingMuzzles = new ArrayList<StableMuzzleVelocity.Prediction>();
                        for (var target : finiteTargets) {
                            int targetIndex = -1;
                            for (int bodyIndex = 0; bodyIndex < bodies.size(); bodyIndex++) {
                                if (bodies.get(bodyIndex).getUniqueId().equals(target.bodyId())) {
                                    targetIndex = bodyIndex;
                                    break;
                                }
                            }
                            if (targetIndex < 0) {
                                complete = false;
                                break;
                            }
                            finiteBodyIndices.add(targetIndex);
                            finiteCenters.add(new Vector3d(bodies.get(targetIndex).getMassTracker().getCenterOfMass()));
                            // Null unless every axis of that muzzle's chain is holding, in which
                            // case the prediction adds the chain's stabilized muzzle velocity.
                            holdingMuzzles.add(holdingMuzzlePrediction(step.bearing.getLevel(),
                                    target.bodyId(), bodies));
                            int rayIndex = -1;
                            if (target.movingRay() != null) {
                                for (int bodyIndex = 0; bodyIndex < bodies.size(); bodyIndex++) {
                                    if (bodies.get(bodyIndex).getUniqueId().equals(target.movingRay().bodyId())) {
                                        rayIndex = bodyIndex;
                                        break;
                                    }
                                }
                                if (rayIndex < 0) {
                                    complete = false;
                                    break;
                                }
                            }
                            holdingIndices.add(rayIndex);
                            holdingCenters.add(rayIndex < 0 ? new Vector3d() : new Vector3d(
                                    bodies.get(rayIndex).getMassTracker().getCenterOfMass()));
                        }
                        if (!complete) break;
                        // Yaw with finite targets aims every target's barrel.
                        if (step.lock.yawAxis) {
                            rayTargets.clear();
                            for (int index = 0; index < finiteTargets.size(); index++) {
                                Vec3 local = finiteTargets.get(index).localForward();
                                rayTargets.add(new ArticulatedServoSolver.RaySource(finiteBodyIndices.get(index),
                                        new Vector3d(local.x, local.y, local.z)));
                            }
                        }
                        // Current gap between requested and held aim, reapplied inside the
                        // prediction as a recovery rotation about the axis.
                        double actualOffset = step.lock.operatorError(step.bearing,
                                step.lock.requestedAimDirection, step.lock.heldAimDirection);
                        // With finite compensation active, the ray goal becomes the normalized sum
                        // of predicted directions from each muzzle to its target point, limited,
                        // turned by the pending offset and, for pitch, reduced to its pitch
                        // direction relative to the predicted barrel. A missing point or direction
                        // yields null.
                        if (step.lock.finiteCompensationActive) finiteRelative = predicted -> {
                            Vector3d world = new Vector3d();
                            for (int index = 0; index < finiteTargets.size(); index++) {
                                var target = finiteTargets.get(index);
                                Vec3 point = target.movingRay() == null ? target.worldTarget()
                                        : target.movingRay().predictedTarget(
                                                predicted.get(holdingIndices.get(index)), baseOrigin,
                                                holdingCenters.get(index), step.bearing.getLevel());
                                if (point == null) return null;
                                var muzzleBody = predicted.get(finiteBodyIndices.get(index));
                                Vector3d muzzleOffset = muzzleBody.orientation().transform(new Vector3d(
                                        target.localMuzzle().x, target.localMuzzle().y,
                                        target.localMuzzle().z).sub(finiteCenters.get(index)));
                                Vector3d muzzleRay = muzzleBody.orientation().transform(new Vector3d(
                                        target.localForward().x, target.localForward().y, target.localForward().z),
                                        new Vector3d());
                                var holdingMuzzle = holdingMuzzles.get(index);
                                Vector3d holdingVelocity = holdingMuzzle == null ? null : holdingMuzzle.velocity(
                                        predicted, bodyStates.get(holdingMuzzle.carrier()),
                                        muzzleBody.position().add(muzzleOffset), muzzleRay);
                                // The muzzle velocity is divided by 20, the same per-tick
                                // conversion stableMuzzleVelocity applies.
                                Vector3d direction = target.predictedDirection(muzzleBody, baseOrigin,
                                        finiteCenters.get(index), point, holdingVelocity == null ? null
                                        : new Vec3(holdingVelocity.x / 20.0, holdingVelocity.y / 20.0,
                                                holdingVelocity.z / 20.0));
                                if (direction == null) return null;
                                world.add(direction);
                            }
                            // Directions that cancel out give no usable goal.
                            if (world.lengthSquared() < 1.0E-12) return null;
                            world.normalize();
                            var parentPredicted = predicted.get(parentIndex).orientation();
                            world = step.lock.limitAimDirection(world, parentPredicted);
                            Vector3d currentAxis = parentPredicted.transform(new Vector3d(axis)).normalize();
                            var recovery = new Quaterniond().rotationAxis(actualOffset,
                                    currentAxis.x, currentAxis.y, currentAxis.z);
                            world = recovery.transform(world, new Vector3d()).normalize();
                            return step.lock.yawAxis ? world : BearingServoMath.pitchDirection(world,
                                    predicted.get(childIndex).orientation().transform(
                                            new Vector3d(step.lock.aimLocalForward), new Vector3d()),
                                    parentPredicted);
                        };
                    }
                    rays.add(new ArticulatedServoSolver.RayGoal(parentIndex, axis,
                            step.lock.heldAimDirection, rayTargets, finiteRelative));
                }
                if (!complete) {
                    recordServoPlanning("incomplete-snapshot", steps);
                    continue;
                }
                // Fixed joints are appended after the step hinges, so the first steps.size()
                // entries still match the steps. World-anchored non-angular ones get their anchor
                // shifted by the same origin.
                for (var fixedJoint : SableServoConstraints.fixedJoints(system.getLevel(), bodies)) {
                    hinges.add(fixedJoint.parent() < 0 && !fixedJoint.angularOnly()
                            ? ArticulatedServoPredictor.HingeMotor.fixed(fixedJoint.parent(), fixedJoint.child(),
                                    fixedJoint.parentAnchor().sub(baseOrigin), fixedJoint.childAnchor(),
                                    fixedJoint.parentFrame(), fixedJoint.childFrame(), fixedJoint.rowOrder())
                            : fixedJoint);
                }

                // World motors rebuilt with their world anchor in the carrier-relative frame.
                var localWorlds = new ArrayList<ArticulatedServoPredictor.WorldMotor>();
                for (var world : worlds) {
                    localWorlds.add(new ArticulatedServoPredictor.WorldMotor(world.child(), world.queuedFrame(),
                            world.childAnchor(), new Vector3d(world.parentWorldAnchor()).sub(baseOrigin),
                            world.angularGoals(), world.linearGoals(), world.stiffness(), world.damping(),
                            world.cap(), world.activeMask(), world.beforeHinges(), world.rowOrder(), world.childFrame()));
                }
                PhysicsConfigData physicsConfig = system.getConfig();
                // Hold frames are refined first so the prediction already contains the staff hold.
                if (carrierHold != null) {
                    predictStaffCarrierFrame(system, timeStep, bodyStates, hinges, localWorlds,
                            baseOrigin, carrierHold);
                }
                // Staff holds on turret bodies inside this component are predicted as well.
                for (var hold : STAFF_TURRET_HOLDS.getOrDefault(system.getLevel(), Map.of()).values()) {
                    if (bodies.contains(hold.body())) {
                        predictStaffCarrierFrame(system, timeStep, bodyStates, hinges, localWorlds,
                                baseOrigin, hold);
                    }
                }
                // solveIndependent returns one target per hinge; the fixed trailing arguments are
                // the same as in every predictor call in this class.
                var result = ArticulatedServoSolver.solveIndependent(bodyStates, hinges, null, localWorlds,
                        DimensionPhysicsData.getGravity(system.getLevel(), baseOrigin), timeStep,
                        rays, eligibleHingeIds.stream().mapToInt(Integer::intValue).toArray(),
                        physicsConfig.solverIterations, physicsConfig.pgsIterations,
                        physicsConfig.stabilizationIterations,
                        550.0,
                        4.0,
                        false);
                recordServoPlanning(result.accepted() ? "accepted" : result.failure().name(), steps);
                if (!result.accepted()) continue;
                var targets = result.targets();
                // Without finite aim or a staff hold, a solution that puts a pitch target outside
                // its stops is discarded rather than driven.
                if (!finiteAiming && !constrainedStaff) {
                    boolean legal = true;
                    for (int index = 0; index < steps.size(); index++) {
                        AxisLock lock = steps.get(index).lock;
                        if (steps.get(index).eligible && !lock.yawAxis && (targets[index] < lock.pitchStops.min()
                                || targets[index] > lock.pitchStops.max())) legal = false;
                    }
                    if (!legal) {
                        recordServoPlanning("pitch-stop", steps);
                        continue;
                    }
                }
                if (constrainedStaff) {
                    // Re-solve against the staff-held frame a few times, stopping once a pass fails
                    // or moves any target more than 0.15 rad from the first solution.
                    List<ArticulatedServoPredictor.HingeMotor> staffSolveHinges =
                            new ArrayList<>();
                    // Hinges carry the first solution's goals, so each pass predicts the hold from
                    // where the motors are heading.
                    for (int index = 0; index < hinges.size(); index++) staffSolveHinges.add(
                            hinges.get(index).withGoal(targets[index]));
                    for (int rebalance = 0; rebalance < 3; rebalance++) {
                        predictStaffCarrierFrame(system, timeStep, bodyStates, staffSolveHinges,
                                localWorlds, baseOrigin, carrierHold);
                        for (var hold : STAFF_TURRET_HOLDS.getOrDefault(system.getLevel(), Map.of()).values()) {
                            if (bodies.contains(hold.body())) {
                                predictStaffCarrierFrame(system, timeStep, bodyStates, staffSolveHinges,
                                        localWorlds, baseOrigin, hold);
                            }
                        }
                        var rebalanced = ArticulatedServoSolver.solveIndependent(bodyStates,
                                staffSolveHinges, null, localWorlds,
                                DimensionPhysicsData.getGravity(system.getLevel(), baseOrigin), timeStep,
                                rays, eligibleHingeIds.stream().mapToInt(Integer::intValue).toArray(),
                                physicsConfig.solverIterations, physicsConfig.pgsIterations,
                                physicsConfig.stabilizationIterations,
                                550.0,
                                4.0,
                                false);
                        if (!rebalanced.accepted()) break;
                        var rebalancedTargets = rebalanced.targets();
                        boolean bounded = true;
                        for (int index = 0; index < steps.size(); index++) {
                            // 0.15 rad is about 8.6 degrees, measured from the first accepted
                            // solution.
                            if (Math.abs(BearingServoMath.wrapRadians(
                                    rebalancedTargets[index] - result.targets()[index])) > 0.15) {
                                bounded = false;
                            }
                        }
                        if (!bounded) break;
                        targets = rebalancedTargets;
                        for (int index = 0; index < staffSolveHinges.size(); index++) {
                            staffSolveHinges.set(index, staffSolveHinges.get(index).withGoal(targets[index]));
                        }
                    }
                    // Only the hold entries, which are angular-only, are copied back, bringing
                    // their refined parent frames into the final hinge list.
                    for (int index = 0; index < hinges.size(); index++) {
                        if (staffSolveHinges.get(index).angularOnly()) hinges.set(index, staffSolveHinges.get(index));
                    }
                }
                // The observer gets a prediction made with the final targets, positions restored
                // to world space.
                if (servoPredictionObserver != null) {
                    var predictionHinges = new ArrayList<ArticulatedServoPredictor.HingeMotor>();
                    for (int index = 0; index < hinges.size(); index++) {
                        predictionHinges.add(hinges.get(index).withGoal(targets[index]));
                    }
                    var prediction = ArticulatedServoPredictor.predict(bodyStates, predictionHinges, null,
                            localWorlds, DimensionPhysicsData.getGravity(system.getLevel(), baseOrigin),
                            timeStep, physicsConfig.solverIterations, physicsConfig.pgsIterations,
                            physicsConfig.stabilizationIterations,
                            550.0,
                            4.0,
                            false);
                    var predicted = new HashMap<UUID, ArticulatedServoPredictor.BodyState>();
                    for (int index = 0; index < bodies.size(); index++) {
                        var body = prediction.bodies().get(index);
                        predicted.put(bodies.get(index).getUniqueId(),
                                new ArticulatedServoPredictor.BodyState(body.mass(), body.inertiaLocal(),
                                        body.position().add(baseOrigin), body.orientation(), body.linearVelocity(),
                                        body.angularVelocity()));
                    }
                    servoPredictionObserver.accept(predicted);
                }
                // Only eligible motors are driven; the others keep their fixed rows.
                for (int index = 0; index < steps.size(); index++) {
                    var step = steps.get(index);
                    if (!step.eligible) continue;
                    // Yaw targets pass through the stop limiter before reaching the joint.
                    step.lock.joint.drive(step.lock.limitYawMotorGoal(targets[index]), step.motor);
                }
                // Counted in addition when some axes kept fixed rows while others were driven.
                if (eligibleHingeIds.size() < steps.size()) {
                    recordServoPlanning("fixed-motor-accepted", steps);
                }
            } catch (IllegalArgumentException | ArithmeticException e) {
                // Solver or geometry errors mark only this component invalid; the other components
                // still plan.
                recordServoPlanning("invalid-snapshot", component.getValue());
            }
        }
    }

    /**
     * Refines the hold's parent frame over up to three predicted steps so the held body keeps its
     * held orientation. Leaves the constraint frame untouched when the needed correction is too large.
     */
    private static void predictStaffCarrierFrame(
            SubLevelPhysicsSystem system, double dt,
            List<ArticulatedServoPredictor.BodyState> snapshot,
            List<ArticulatedServoPredictor.HingeMotor> hinges,
            List<ArticulatedServoPredictor.WorldMotor> worlds, Vector3d origin, CarrierStaffHold hold) {
        // Finds the hold's row among the angular-only hinges by its constraint order; a hold not
        // modelled in this component is left alone.
        long order = SableServoConstraints.order(hold.handle());
        int index = -1;
        for (int i = 0; i < hinges.size(); i++) {
            if (hinges.get(i).angularOnly() && hinges.get(i).rowOrder() == order) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            return;
        }
        ArticulatedServoPredictor.HingeMotor original = hinges.get(index);
        Quaterniond frame = original.parentFrame();
        PhysicsConfigData config = system.getConfig();
        for (int iteration = 0; iteration < 3; iteration++) {
            ArticulatedServoPredictor.Prediction prediction = ArticulatedServoPredictor.predict(
                    snapshot, hinges, null, worlds,
                    DimensionPhysicsData.getGravity(system.getLevel(), origin), dt,
                    config.solverIterations, config.pgsIterations, config.stabilizationIterations,
                    550.0, 4.0, false);
            // Rotation that would take the predicted body orientation to the held one.
            Quaterniond correction = new Quaterniond(hold.heldOrientation())
                    .mul(prediction.bodies().get(original.child()).orientation().conjugate())
                    .normalize();
            // For a hinge hold, twist about the hinge axis is removed so only swing is corrected
            // and the free axis stays free.
            if (!original.fixed()) {
                // Drop the twist about the hinge axis and keep only the swing part.
                Vector3d axis = original.parentFrame().transform(new Vector3d(1.0, 0.0, 0.0)).normalize();
                double axial = correction.x * axis.x + correction.y * axis.y + correction.z * axis.z;
                Quaterniond twist = new Quaterniond(axis.x * axial, axis.y * axial, axis.z * axial, correction.w);
                if (twist.lengthSquared() > 1e-12) {
                    correction.mul(twist.normalize().conjugate()).normalize();
                }
            }
            // Rotation angle of the correction: a vector part of length 0.0141 with w 0.9999 gives
            // about 0.0282 rad.
            double angle = 2.0 * Math.atan2(Math.sqrt(correction.x * correction.x
                    + correction.y * correction.y + correction.z * correction.z), Math.abs(correction.w));
            // Above 0.05 rad, about 2.9 degrees, the refinement is abandoned and the original
            // hinge restored.
            if (angle > 0.05) {
                hinges.set(index, original);
                return;
            }
            // Below 1e-7 rad the frame has converged.
            if (angle < 1e-07) {
                break;
            }
            // The frame is turned by the correction and predicted again with it.
            frame = correction.mul(frame).normalize();
            hinges.set(index, original.withParentFrame(frame));
        }
        // Only a finished refinement reaches the physics constraint.
        hold.handle().setFrame1(new Vector3d(), frame);
    }

    private static void recordServoPlanning(String result) {
        SERVO_PLANNING_RESULTS.merge(result, 1L, Long::sum);
    }

    /** Counts the outcome and tags each step's lock with it for the diagnostics line. */
    private static void recordServoPlanning(String result, List<ServoStep> steps) {
        recordServoPlanning(result);
        for (ServoStep step : steps) {
            // Diagnostic suffixes: ":unready" when the model was not ready and ":fixed" when the
            // step was not eligible.
            step.lock.lastServoPlanning = result + (step.modelReady ? "" : ":unready")
                    + (step.eligible ? "" : ":fixed");
        }
    }

    public static SubLevel aimCarrier(SwivelBearingBlockEntity bearing) {
        return aimCarrier(StabilizerAxis.of(bearing));
    }

    /**
     * The carrier is the root of the controlled chain found from the bearing's parent body; null
     * for ground-mounted bearings or unresolved chains.
     */
    public static SubLevel aimCarrier(StabilizerAxis bearing) {
        SubLevel parent = bearing.parentBody();
        ControlledBodyChain chain = parent == null ? null
                : controlledBodyChain(bearing.getLevel(), parent.getUniqueId());
        return chain == null ? null : chain.carrier();
    }

    /** The carrier body of a resolved chain and the active axes along it, in chain order. */
    private record ControlledBodyChain(SubLevel carrier, List<Map.Entry<StabilizerAxis, AxisLock>> axes) {
    }

    /**
     * Builds a parent-to-child joint for every bound lock in this root level and marks joints
     * claimed by more than one axis. BearingBodyChain.resolve walks from bodyId through these
     * joints and the level's fixed connections to a carrier. The result is null when no chain
     * resolves, when it passes a duplicated joint or when the carrier is gone; otherwise axes
     * follow the order of the resolved joints.
     */
    private static ControlledBodyChain controlledBodyChain(Level level, UUID bodyId) {
        ServerLevel root = rootServerLevel(level);
        if (root == null) {
            return null;
        }
        Map<BearingBodyChain.Joint, Map.Entry<StabilizerAxis, AxisLock>> axes = new HashMap<>();
        Set<BearingBodyChain.Joint> duplicates = new HashSet<>();
        for (Map.Entry<StabilizerAxis, AxisLock> entry : activeSnapshot()) {
            if (rootServerLevel(entry.getKey().getLevel()) != root || !isBound(entry.getKey())) {
                continue;
            }
            UUID parentId = containingBodyId(entry.getKey());
            UUID childId = entry.getValue().childId;
            if (parentId == null || childId == null) {
                continue;
            }
            BearingBodyChain.Joint key = new BearingBodyChain.Joint(parentId, childId);
            if (axes.put(key, entry) != null) {
                // A chain through a joint driven by more than one axis is ambiguous and is rejected.
                duplicates.add(key);
            }
        }
        BearingBodyChain.Chain resolved = BearingBodyChain.resolve(
                bodyId, List.copyOf(axes.keySet()), SableServoConstraints.fixedAdjacency(root));
        if (resolved == null || resolved.joints().stream().anyMatch(duplicates::contains)) {
            return null;
        }
        SubLevel carrier = SubLevelContainer.getContainer(level).getSubLevel(resolved.carrier());
        if (carrier == null || carrier.isRemoved()) {
            return null;
        }
        return new ControlledBodyChain(carrier, resolved.joints().stream().map(axes::get).toList());
    }

    /**
     * Null unless every axis in the muzzle body's chain is world-stabilized, not yielding to the
     * staff and referenced, and both bodies of each joint plus the carrier are in the solver's
     * list. Each frame carries parent and child indices, the bearing's local axis and the pivot
     * relative to the child's centre of mass.
     */
    private static StableMuzzleVelocity.Prediction holdingMuzzlePrediction(
            Level level, UUID muzzleBodyId, List<ServerSubLevel> bodies) {
        ControlledBodyChain chain = controlledBodyChain(level, muzzleBodyId);
        if (chain == null) {
            return null;
        }
        List<StableMuzzleVelocity.JointFrame> frames = new ArrayList<>();
        for (Map.Entry<StabilizerAxis, AxisLock> controlled : chain.axes()) {
            AxisLock lock = controlled.getValue();
            if (lock.staffYielding || !lock.stabilizeWorld || !lock.directionReferenceInitialized) {
                return null;
            }
            SubLevel body = SubLevelContainer.getContainer(level).getSubLevel(lock.childId);
            SubLevel parent = controlled.getKey().parentBody();
            int childIndex = bodies.indexOf(body);
            int parentIndex = bodies.indexOf(parent);
            if (childIndex < 0 || parentIndex < 0) {
                return null;
            }
            frames.add(new StableMuzzleVelocity.JointFrame(
                    parentIndex, childIndex, controlled.getKey().localAxis(),
                    new Vector3d(lock.childLocalPivot)
                            .sub(bodies.get(childIndex).getMassTracker().getCenterOfMass())));
        }
        int carrierIndex = bodies.indexOf(chain.carrier());
        return carrierIndex < 0 || frames.isEmpty() ? null :
                new StableMuzzleVelocity.Prediction(carrierIndex, frames);
    }

    /** Removes each non-yielding axis's acquired sight compensation from the measured ray. */
    public static Vec3 withoutMuzzleCompensation(Level level, UUID muzzleBodyId, Vec3 measured) {
        // Each non-yielding axis's acquired compensation is rotated out about its world axis, in
        // chain order. Without a chain the measurement is returned unchanged; with one, the result
        // is normalized.
        Vector3d ray = new Vector3d(measured.x, measured.y, measured.z).normalize();
        ControlledBodyChain chain = controlledBodyChain(level, muzzleBodyId);
        if (chain == null) {
            return measured;
        }
        for (Map.Entry<StabilizerAxis, AxisLock> controlled : chain.axes()) {
            AxisLock lock = controlled.getValue();
            if (lock.staffYielding) {
                continue;
            }
            Vector3d axis = worldAxis(controlled.getKey(), new Vector3d(), null);
            new Quaterniond()
                    .rotationAxis(-lock.sightCompensation.acquired(), axis.x, axis.y, axis.z)
                    .transform(ray)
                    .normalize();
        }
        return new Vec3(ray.x, ray.y, ray.z);
    }

    /** Stabilized muzzle velocity in blocks per tick, or null unless every chain axis is holding. */
    public static Vec3 stableMuzzleVelocity(
            Level level, UUID muzzleBodyId, Vec3 worldMuzzle, Vec3 worldRay) {
        // Samples the carrier's velocity at the muzzle point and its angular velocity and passes
        // them, with each chain joint's world axis and world pivot, to
        // StableMuzzleVelocity.sample; dividing by 20 gives the per-tick value. Any yielding,
        // unstabilized or unreferenced axis, a missing body or a client level returns null.
        if (level == null || muzzleBodyId == null || worldMuzzle == null || worldRay == null) {
            return null;
        }
        ControlledBodyChain chain = controlledBodyChain(level, muzzleBodyId);
        if (chain == null) {
            return null;
        }
        List<StableMuzzleVelocity.Joint> joints = new ArrayList<>();
        for (Map.Entry<StabilizerAxis, AxisLock> controlled : chain.axes()) {
            AxisLock lock = controlled.getValue();
            if (lock.staffYielding || !lock.stabilizeWorld || !lock.directionReferenceInitialized) {
                return null;
            }
            SubLevel body = SubLevelContainer.getContainer(level).getSubLevel(lock.childId);
            if (body == null || body.isRemoved()) {
                return null;
            }
            joints.add(new StableMuzzleVelocity.Joint(
                    worldAxis(controlled.getKey(), new Vector3d(), null),
                    body.logicalPose().transformPosition(new Vector3d(lock.childLocalPivot))));
        }
        SubLevel body = chain.carrier();
        if (body == null || body.isRemoved() || joints.isEmpty()) {
            return null;
        }
        ServerLevel root = rootServerLevel(level);
        if (root == null || !(body instanceof ServerSubLevel carrierBody)) {
            return null;
        }
        Vector3d muzzle = new Vector3d(worldMuzzle.x, worldMuzzle.y, worldMuzzle.z);
        Vector3d localMuzzle = body.logicalPose().transformPositionInverse(new Vector3d(muzzle));
        Vector3d velocity = Sable.HELPER.getVelocity(level, body, localMuzzle, new Vector3d());
        Vector3d omega = SubLevelPhysicsSystem.require(root).getPipeline()
                .getAngularVelocity(carrierBody, new Vector3d());
        Vector3d stable = StableMuzzleVelocity.sample(
                velocity, omega, muzzle, new Vector3d(worldRay.x, worldRay.y, worldRay.z), joints);
        return stable == null ? null : new Vec3(
                stable.x / 20.0, stable.y / 20.0, stable.z / 20.0);
    }

    /** True while the operator's staff overrides this axis. */
    static boolean yieldingToStaff(SwivelBearingBlockEntity bearing) {
        return yieldingToStaff(StabilizerAxis.of(bearing));
    }

    static boolean yieldingToStaff(StabilizerAxis bearing) {
        AxisLock lock = ACTIVE.get(bearing);
        return lock != null && lock.staffYielding;
    }

    /**
     * After every server tick, each level has its gravity tags recomputed from live bound
     * children, its no-contact relations reconciled and its pitch collision bodies refreshed.
     * Then, while locks exist, a diagnostics line is logged at most every 200 ticks for axes that
     * are unsettled, recently commanded, aiming at finite targets or not yet measured.
     */
    public static void onServerTickPost(ServerTickEvent.Post event) {
        for (ServerLevel level : event.getServer().getAllLevels()) {
            // Gravity tags are recomputed from the live bound children every tick; states of
            // children no longer bound are restored.
            if (hasBindingState(level) || !GRAVITY_OVERRIDDEN.isEmpty()) {
                // collectLiveDirectChildren also prunes stale bindings, so lapsed ones are torn
                // down even when no physics step runs.
                Map<UUID, ServerSubLevel> directChildren = collectLiveDirectChildren(level);
                restoreUnboundGravityTags(level, directChildren.keySet());
                for (ServerSubLevel child : directChildren.values()) {
                    if (!child.isRemoved()) {
                        gravityStateFor(child).applyTags();
                    }
                }
            }

            reconcileNoContacts(level);
            reconcilePitchCollisions(level);
        }
        if (ACTIVE.isEmpty()) {
            return;
        }
        // Diagnostics are a periodic summary, logged at most once every 200 ticks.
        long now = event.getServer().overworld().getGameTime();
        // Logs when nothing was logged yet, when 200 ticks have passed, or when game time went
        // backwards; with the last line at 1000, ticks up to 1199 are skipped and 1200 logs.
        if (lastFiniteDiagnosticTick != Long.MIN_VALUE && now >= lastFiniteDiagnosticTick
                && now - lastFiniteDiagnosticTick < 200L) {
            return;
        }
        StringBuilder axes = new StringBuilder();
        for (Map.Entry<StabilizerAxis, AxisLock> entry : activeSnapshot()) {
            AxisLock lock = entry.getValue();
            // Ticks since the last aim command, or −1 when there was none.
            long commandAge = lock.lastAimCommandTick == Long.MIN_VALUE ? -1L
                    : entry.getKey().getLevel().getGameTime() - lock.lastAimCommandTick;
            // Unsettled means the observed barrel is more than half a degree from the held aim.
            boolean unsettled = lock.jointChild != null && lock.directionReferenceInitialized
                    && Math.abs(lock.operatorError(entry.getKey(),
                    lock.observedForward(entry.getKey(), lock.jointChild), lock.heldAimDirection))
                    > Math.toRadians(0.5);
            // Axes without a reference are skipped, as are idle ones: no finite targets, no
            // command within 20 ticks, settled, and measured from the barrel.
            if (!lock.directionReferenceInitialized || (lock.finiteTargets.isEmpty()
                    && (commandAge < 0L || commandAge > 20L) && !unsettled
                    && lock.directionReferenceMeasured)) {
                continue;
            }
            axes.append(lock.yawAxis ? " yaw" : " pitch")
                    .append('@').append(entry.getKey().getBlockPos())
                    .append(" active=").append(lock.finiteCompensationActive)
                    .append(" reference=").append(lock.directionReferenceMeasured ? "barrel" : "startup")
                    .append(" operatorDegS=")
                    .append(Math.toDegrees(lock.operatorMotion.velocity()))
                    .append(" mechanicalDegS=").append(lock.mechanicalDegreesPerSecond)
                    .append(" feedbackBody=").append(lock.directionSourceId)
                    .append(" driveBody=").append(lock.jointActuationChild == null ? null
                            : lock.jointActuationChild.getUniqueId())
                    .append(" parentTraverse=").append(lock.diagnosticParentTraverse)
                    .append(" parentTraverseDegS=")
                    .append(Math.toDegrees(lock.diagnosticTraverseParentRate))
                    .append(" worldCommandDegS=")
                    .append(Math.toDegrees(lock.diagnosticWorldTraverseRate))
                    .append(" pendingDeg=")
                    .append(Math.toDegrees(lock.operatorError(
                            entry.getKey(), lock.heldAimDirection, lock.requestedAimDirection)))
                    .append(" actualErrorDeg=")
                    .append(lock.jointChild == null ? Double.NaN :
                            Math.toDegrees(lock.operatorError(entry.getKey(),
                                    lock.observedForward(entry.getKey(), lock.jointChild),
                                    lock.requestedAimDirection)))
                    .append(" acquiredCompensationDeg=")
                    .append(Math.toDegrees(lock.sightCompensation.acquired()))
                    .append(" requestedCompensationDeg=")
                    .append(Math.toDegrees(lock.sightCompensation.requested()))
                    .append(" landingS=").append(lock.aimLandingRemaining)
                    .append(" plan=").append(lock.lastServoPlanning)
                    .append(" commandAge=").append(commandAge)
                    .append(" camera=").append(lock.finiteTargets.isEmpty() ? "direction"
                            : lock.finiteTargets.getFirst().movingRay() == null ? "world-point"
                            : (Object) lock.finiteTargets.getFirst().movingRay().bodyId());
        }
        if (axes.isEmpty()) {
            return;
        }
        // Per-outcome counts since the last line: 1200 accepted now against 1000 then prints 200.
        // The snapshot and time are updated only when a line is actually logged.
        Map<String, Long> delta = new HashMap<>();
        SERVO_PLANNING_RESULTS.forEach((reason, count) -> {
            long added = count - LAST_FINITE_DIAGNOSTIC_COUNTS.getOrDefault(reason, 0L);
            if (added > 0L) {
                delta.put(reason, added);
            }
        });
        LAST_FINITE_DIAGNOSTIC_COUNTS.clear();
        LAST_FINITE_DIAGNOSTIC_COUNTS.putAll(SERVO_PLANNING_RESULTS);
        lastFiniteDiagnosticTick = now;
        StabilizedTurret.LOGGER.info("Finite aim diagnostics: planning={}{}", delta, axes);
    }

    /**
     * Restores and forgets every gravity state of this level whose child is not in the live set;
     * states of other levels wait for their own level's pass.
     */
    private static void restoreUnboundGravityTags(ServerLevel level, Set<UUID> liveChildIds) {
        // Only states whose child belongs to this level are considered.
        for (Map.Entry<UUID, GravityState> entry : gravitySnapshot()) {
            GravityState state = entry.getValue();
            if (state.child.getLevel() != level || liveChildIds.contains(entry.getKey())) {
                continue;
            }
            GRAVITY_OVERRIDDEN.remove(entry.getKey());
            state.restoreTags();
        }
    }

    /**
     * Returns the existing state only for the same body instance. When a new instance now owns the
     * id, such as a reloaded body, the old state's tags are restored first, then a fresh state
     * re-reads the prior gravity flag.
     */
    private static GravityState gravityStateFor(ServerSubLevel child) {
        UUID childId = child.getUniqueId();
        synchronized (GRAVITY_OVERRIDDEN) {
            GravityState current = GRAVITY_OVERRIDDEN.get(childId);
            if (current != null && current.child == child) {
                return current;
            }
            if (current != null) {
                // Another sub-level instance held this id; restore its tags before replacing it.
                current.restoreTags();
            }
            GravityState created = new GravityState(child);
            GRAVITY_OVERRIDDEN.put(childId, created);
            return created;
        }
    }

    /**
     * Teardown runs in order: legacy state; then, per level, pitch collision, owned no-contacts
     * and staff hold constraints; then gravity tags and joints; finally every map is cleared,
     * constrained servos handing back their lock option on the way.
     */
    public static void onServerStopping(ServerStoppingEvent event) {
        LegacyBearingStabilizer.clearRuntimeState();
        LEGACY_BEARINGS.clear();
        for (ServerLevel level : event.getServer().getAllLevels()) {
            PitchStructureCollision.clear(level);
            clearOwnedNoContacts(level);
            SynaxisNoContactCompat.clearFallback(level);
            for (CarrierStaffHold hold : STAFF_CARRIER_HOLDS.getOrDefault(level, Map.of()).values()) {
                if (hold.handle().isValid()) {
                    hold.handle().remove();
                }
            }
            for (CarrierStaffHold hold : STAFF_TURRET_HOLDS.getOrDefault(level, Map.of()).values()) {
                if (hold.handle().isValid()) {
                    hold.handle().remove();
                }
            }
        }
        STAFF_CARRIER_HOLDS.clear();
        STAFF_TURRET_HOLDS.clear();
        STAFF_GRAB_REFERENCES.clear();
        // Restore gravity tags before releasing joints.
        for (GravityState state : gravitySnapshot().stream().map(Map.Entry::getValue).toList()) {
            state.restoreTags();
        }
        GRAVITY_OVERRIDDEN.clear();
        for (Map.Entry<StabilizerAxis, AxisLock> entry : activeSnapshot()) {
            entry.getValue().releaseJoint(entry.getKey(), false);
        }
        OWNED_NO_CONTACTS.clear();
        LAST_NO_CONTACT_REFRESH.clear();
        LAST_PITCH_COLLISION_REFRESH.clear();
        COLLISION_DISCOVERY.clear();
        BOUND.clear();
        YAW_LIMITS.clear();
        ACTIVE.clear();
        // Each servo hands back its saved lock mode before the map is cleared.
        synchronized (CONSTRAINED) {
            // Keys are copied because removeConstrained removes from the map being iterated; the
            // monitor is re-entrant, so the nested removal inside this block is allowed.
            List.copyOf(CONSTRAINED.keySet()).forEach(BearingStabilizer::removeConstrained);
        }
        CONSTRAINED.clear();
        ASSEMBLY_ZEROS.clear();
        ASSEMBLY_PIVOTS.clear();
        lastFiniteDiagnosticTick = Long.MIN_VALUE;
        LAST_FINITE_DIAGNOSTIC_COUNTS.clear();
    }

    // === Pitch structure-collision cleanup ==========================================

    /**
     * Recomputes the pitch structure-collision bodies of this level, at most once
     * per game tick.
     */
    private static void reconcilePitchCollisions(ServerLevel level) {
        // Pitch roots are the children of live physical pitch bindings in this level; carriers are
        // their containing bodies and aim carriers. The fixed graph merges Sable fixed constraints
        // with fixed welds, and PitchStructureCollision selects and applies the bodies. With no
        // binding or no root the level's overrides are cleared.
        if (!hasBindingState(level)) {
            PitchStructureCollision.clear(level);
            return;
        }
        long now = level.getGameTime();
        // put stores this tick and returns the previous time; equal values mean this tick was
        // already handled.
        Long previous = LAST_PITCH_COLLISION_REFRESH.put(level, now);
        if (previous != null && previous == now) {
            return;
        }
        Set<UUID> roots = new HashSet<>();
        Set<UUID> carriers = new HashSet<>();
        for (var entry : boundSnapshot()) {
            StabilizerAxis bearing = entry.getKey();
            BoundState state = entry.getValue();
            if (state.yawAxis || usesLegacyImplementation(bearing)
                    || !isLiveBinding(bearing, state)
                    || rootServerLevel(bearing.getLevel()) != level) {
                continue;
            }
            roots.add(state.childId);
            UUID parent = containingBodyId(bearing);
            if (parent != null) {
                carriers.add(parent);
            }
            SubLevel carrier = aimCarrier(bearing);
            if (carrier != null) {
                carriers.add(carrier.getUniqueId());
            }
        }
        if (roots.isEmpty()) {
            PitchStructureCollision.clear(level);
            return;
        }
        Map<UUID, Set<UUID>> fixed = SableServoConstraints.fixedAdjacency(level);
        SynaxisWeldCompat.fixedWeldedAdjacency(level).forEach((id, neighbors) ->
                fixed.computeIfAbsent(id, ignored -> new HashSet<>()).addAll(neighbors));
        PitchStructureCollision.reconcile(
                level, PitchStructureCollision.selectBodies(roots, carriers, fixed));
    }

    // === No-collision reconciliation ================================================

    /**
     * Keeps structural parent/child no-contact relations present for bodies on
     * opposite sides of a bound bearing and removes owned relations when that
     * parent -> child segment no longer exists.
     */
    private static void reconcileNoContacts(ServerLevel level) {
        // Saved relations of newly seen bodies are loaded first, so the owned set is complete
        // before comparing. A level with no live binding and nothing owned returns early, as does
        // a second scan in the same tick or a missing backend. Owned pairs no longer desired are
        // removed, desired owned pairs missing from the backend are put back, and new desired
        // pairs are created and owned. Both bodies' peer tags are rewritten on every change.
        CollisionDiscovery discovery = collisionDiscovery(level);
        discovery.restoreSavedRelations();
        boolean hasBindings = false;
        for (var entry : boundSnapshot()) {
            if (isLiveBinding(entry.getKey(), entry.getValue())
                    && rootServerLevel(entry.getKey().getLevel()) == level) {
                hasBindings = true;
                break;
            }
        }
        Set<BodyPair> owned = OWNED_NO_CONTACTS.get(level);
        if (!hasBindings && (owned == null || owned.isEmpty())) {
            return;
        }
        long now = level.getGameTime();
        synchronized (LAST_NO_CONTACT_REFRESH) {
            Long previous = LAST_NO_CONTACT_REFRESH.get(level);
            /* Repeated scans during the same server tick are skipped. */
            if (previous != null && now - previous < NO_CONTACT_REFRESH_INTERVAL_TICKS) {
                return;
            }
            LAST_NO_CONTACT_REFRESH.put(level, now);
        }
        if (!SynaxisNoContactCompat.isAvailable()) {
            /* No no-contact backend is available. */
            return;
        }
        if (owned == null) {
            owned = ownedNoContacts(level);
        }

        Set<BodyPair> desired = Set.of();
        if (hasBindings) {
            // Candidate parents are every discovered body, every bound child and containing body,
            // and every body in the weld graph.
            Set<UUID> liveBodyIds = new HashSet<>(discovery.bodies.keySet());
            for (var entry : boundSnapshot()) {
                if (isLiveBinding(entry.getKey(), entry.getValue())
                        && rootServerLevel(entry.getKey().getLevel()) == level) {
                    liveBodyIds.add(entry.getValue().childId);
                    UUID parentId = containingBodyId(entry.getKey());
                    if (parentId != null) {
                        liveBodyIds.add(parentId);
                    }
                }
            }
            Map<UUID, Set<UUID>> weldGraph = SynaxisWeldCompat.weldedAdjacency(level);
            liveBodyIds.addAll(weldGraph.keySet());
            weldGraph.values().forEach(liveBodyIds::addAll);
            desired = desiredNoContacts(level, liveBodyIds, weldGraph);
        }

        int removed = 0;
        // Iterates a copy because owned changes inside the loop.
        for (BodyPair pair : Set.copyOf(owned)) {
            if (desired.contains(pair)) {
                if (!SynaxisNoContactCompat.exists(level, pair.first, pair.second)) {
                    SynaxisNoContactCompat.put(level, pair.first, pair.second);
                }
                continue;
            }
            // A pair leaves the owned set only when removal succeeded, so a failed removal is
            // tried again on the next scan.
            if (SynaxisNoContactCompat.remove(level, pair.first, pair.second)) {
                owned.remove(pair);
                writeOwnedNoContactTags(level, pair.first, owned);
                writeOwnedNoContactTags(level, pair.second, owned);
                removed++;
            }
        }
        int added = 0;
        for (BodyPair pair : desired) {
            if (owned.contains(pair)
                    || SynaxisNoContactCompat.exists(level, pair.first, pair.second)) {
                /* A relation that already exists without being owned here is left alone. */
                continue;
            }
            if (SynaxisNoContactCompat.put(level, pair.first, pair.second)) {
                owned.add(pair);
                writeOwnedNoContactTags(level, pair.first, owned);
                writeOwnedNoContactTags(level, pair.second, owned);
                added++;
            }
        }
        if (added > 0 || removed > 0) {
            StabilizedTurret.LOGGER.info(
                    "Reconciled {} turret no-contact relations in {}: +{}, -{}, active {}",
                    SynaxisNoContactCompat.backendName(), level.dimension().location(),
                    added, removed, owned.size());
        }
    }

    // === Incremental body relation discovery ========================================

    /**
     * Rescans the level's sub-levels and forces one no-contact reconciliation immediately.
     */
    public static void refreshNoContactsNow(ServerLevel level) {
        // Forces an immediate full pass: rescans sub-levels, which also queues them for tag
        // loading, and drops the rate-limit time.
        if (level == null) {
            return;
        }
        collisionDiscovery(level).rescan();
        synchronized (LAST_NO_CONTACT_REFRESH) {
            LAST_NO_CONTACT_REFRESH.remove(level);
        }
        reconcileNoContacts(level);
    }

    /** Whether any bound bearing belongs to this level. */
    private static boolean hasBindingState(ServerLevel level) {
        // Linear scan under the map's lock; entries count here even after their heartbeat lapsed,
        // until they are pruned.
        synchronized (BOUND) {
            for (var entry : BOUND.entrySet()) {
                if (rootServerLevel(entry.getKey().getLevel()) == level) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Registers collision discovery once a server level's sub-level container is ready. */
    public static void onSubLevelContainerReady(Level level, SubLevelContainer container) {
        // Only server levels are tracked, and a level already registered keeps its first observer.
        if (level instanceof ServerLevel root) {
            COLLISION_DISCOVERY.computeIfAbsent(root,
                    ignored -> new CollisionDiscovery(root, container));
        }
    }

    /** Returns the level's discovery registry, creating it on first use. */
    private static CollisionDiscovery collisionDiscovery(ServerLevel level) {
        // Fallback creation for a level whose container callback has not run yet.
        return COLLISION_DISCOVERY.computeIfAbsent(level,
                ignored -> new CollisionDiscovery(level, SubLevelContainer.getContainer(level)));
    }

    /**
     * Tracks the server sub-levels of one level through observer callbacks. Newly seen
     * bodies stay pending until their saved relations have been restored.
     */
    private static final class CollisionDiscovery implements SubLevelObserver {
        final ServerLevel level;
        final SubLevelContainer container;
        /**
         * Every server sub-level seen so far; pending holds those whose saved relations are not
         * yet loaded.
         */
        final Map<UUID, ServerSubLevel> bodies = new HashMap<>();
        final Map<UUID, ServerSubLevel> pending = new HashMap<>();

        /**
         * Registers before scanning, so a sub-level added in between is still reported through the
         * callback.
         */
        CollisionDiscovery(ServerLevel level, SubLevelContainer container) {
            this.level = level;
            this.container = container;
            container.addObserver(this);
            rescan();
        }

        void rescan() {
            for (SubLevel body : container.getAllSubLevels()) {
                onSubLevelAdded(body);
            }
        }

        @Override
        public void onSubLevelAdded(SubLevel body) {
            // Client sub-levels are ignored. Re-adding a known body queues its tags again, and the
            // scan time is cleared so the next reconcile runs at once.
            if (!(body instanceof ServerSubLevel serverBody)) {
                return;
            }
            bodies.put(body.getUniqueId(), serverBody);
            pending.put(body.getUniqueId(), serverBody);
            LAST_NO_CONTACT_REFRESH.remove(level);
        }

        @Override
        public void onSubLevelRemoved(SubLevel body, SubLevelRemovalReason reason) {
            // The two-argument remove drops an entry only if it still maps to this instance, so
            // removing an old instance does not forget a newer one with the same id.
            bodies.remove(body.getUniqueId(), body);
            pending.remove(body.getUniqueId(), body);
            /* Lets the next reconciliation run without waiting for a new tick. */
            LAST_NO_CONTACT_REFRESH.remove(level);
        }

        /** Removes legacy tags from pending bodies and loads their saved owned relations. */
        void restoreSavedRelations() {
            // Loads each pending body's own peer list into the level's owned set; a pair listed on
            // both bodies is kept once by the set. The queue is emptied afterwards, removed bodies
            // included.
            if (pending.isEmpty()) {
                return;
            }
            for (ServerSubLevel body : pending.values()) {
                if (body.isRemoved()) {
                    continue;
                }
                removeLegacyCollisionTags(body);
                CompoundTag tag = body.getUserDataTag();
                if (tag != null && tag.contains(OWNED_NO_CONTACT_PEERS_TAG, Tag.TAG_LIST)) {
                    loadOwnedNoContactTags(level,
                            java.util.Set.of(body.getUniqueId()), ownedNoContacts(level));
                }
            }
            pending.clear();
        }
    }

    // === Blueprint no-contact suspend/restore =======================================

    /**
     * Removes the owned no-contact relations before a blueprint read and returns the
     * relations that were removed.
     *
     * <p>Does nothing unless the Photomancy backend is active.</p>
     */
    public static List<SuspendedNoContact> suspendOwnedNoContactsForBlueprint(ServerLevel level) {
        // Only relations that exist and were removed successfully are reported; the owned set and
        // body tags are left as they were.
        if (level == null || !SynaxisNoContactCompat.isPhotomancyBackend()) {
            return List.of();
        }
        List<SuspendedNoContact> suspended = new ArrayList<>();
        for (BodyPair pair : Set.copyOf(ownedNoContacts(level))) {
            if (SynaxisNoContactCompat.exists(level, pair.first, pair.second)
                    && SynaxisNoContactCompat.remove(level, pair.first, pair.second)) {
                suspended.add(new SuspendedNoContact(pair.first, pair.second));
            }
        }
        return List.copyOf(suspended);
    }

    /**
     * Puts back relations removed by {@link #suspendOwnedNoContactsForBlueprint(ServerLevel)}
     * where both bodies are still live and the relation is missing.
     */
    public static void resumeOwnedNoContactsAfterBlueprint(
            ServerLevel level, List<SuspendedNoContact> suspended) {
        // A relation is put back only if both bodies are still live and the relation has not
        // reappeared in the meantime.
        if (level == null || suspended == null || suspended.isEmpty()) {
            return;
        }
        Set<UUID> liveBodies = SynaxisNoContactCompat.liveBodyIds(level);
        for (SuspendedNoContact relation : suspended) {
            if (liveBodies.contains(relation.first)
                    && liveBodies.contains(relation.second)
                    && !SynaxisNoContactCompat.exists(level, relation.first, relation.second)) {
                SynaxisNoContactCompat.put(level, relation.first, relation.second);
            }
        }
    }

    /** Returns the current complete parent/child relation set from live structure. */
    private static Set<BodyPair> desiredNoContacts(
            ServerLevel level, Set<UUID> liveBodyIds, Map<UUID, Set<UUID>> weldGraph) {
        /* Start from the weld graph. */
        Map<UUID, Set<UUID>> graph = new HashMap<>();
        // Builds an undirected graph from welds, assembled swivel bearings on live bodies' plots
        // and every live bound segment. Each bound segment splits the graph at its edge; when the
        // sides stay apart, each child-side body pairs with each parent-side body. Example: hull
        // A, turret B on A, barrel C on B: for A–B, {B, C} against {A}; for B–C, {C} against {A,
        // B}; pairs A–B, A–C, B–C. A weld from C to A would join both sides of A–B, which then
        // adds no pairs.
        for (var entry : weldGraph.entrySet()) {
            for (UUID neighbor : entry.getValue()) {
                addBodyEdge(graph, entry.getKey(), neighbor);
            }
        }
        /* Link each live body to the sub-levels of the swivel bearings assembled on its plot. */
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        for (UUID parentId : liveBodyIds) {
            SubLevel candidate = container.getSubLevel(parentId);
            if (!(candidate instanceof ServerSubLevel parent) || parent.isRemoved()) {
                continue;
            }
            List<BlockEntitySubLevelActor> actors = new ArrayList<>();
            // The actor iteration is copied into a list before it is inspected.
            parent.getPlot().getBlockEntityActors().forEach(actors::add);
            for (BlockEntitySubLevelActor actor : actors) {
                if (actor instanceof SwivelBearingBlockEntity bearing
                        && bearing.isAssembled() && bearing.getSubLevelID() != null) {
                    addBodyEdge(graph, parentId, bearing.getSubLevelID());
                }
            }
        }
        List<BearingEdge> boundEdges = new ArrayList<>();
        for (var entry : boundSnapshot()) {
            StabilizerAxis bearing = entry.getKey();
            BoundState state = entry.getValue();
            if (!isLiveBinding(bearing, state)
                    || rootServerLevel(bearing.getLevel()) != level) {
                continue;
            }
            UUID parentId = containingBodyId(bearing);
            // Ground-mounted segments and self loops add no edge.
            if (parentId == null || parentId.equals(state.childId)) {
                continue;
            }
            /* The bound segment is added explicitly. */
            addBodyEdge(graph, parentId, state.childId);
            boundEdges.add(new BearingEdge(parentId, state.childId));
        }
        Set<BodyPair> desired = new HashSet<>();
        for (BearingEdge bearingEdge : boundEdges) {
            BodyPair blocked = BodyPair.of(bearingEdge.parent, bearingEdge.child);
            Set<UUID> childSide = connectedBodies(bearingEdge.child, graph, blocked);
            Set<UUID> parentSide = connectedBodies(bearingEdge.parent, graph, blocked);
            if (!Collections.disjoint(childSide, parentSide)) {
                /*
                 * Another path still connects the two sides, so no separating segment
                 * remains.
                 */
                continue;
            }
            for (UUID child : childSide) {
                for (UUID parent : parentSide) {
                    if (!child.equals(parent)) {
                        desired.add(BodyPair.of(child, parent));
                    }
                }
            }
        }
        return Set.copyOf(desired);
    }

    /** Collects one connected body component without traversing a blocked edge. */
    private static Set<UUID> connectedBodies(
            UUID root, Map<UUID, Set<UUID>> graph, BodyPair blockedEdge) {
        // Breadth-first search from root that never crosses the blocked edge, in either direction,
        // since BodyPair is unordered.
        Set<UUID> result = new HashSet<>();
        ArrayDeque<UUID> pending = new ArrayDeque<>();
        result.add(root);
        pending.add(root);
        while (!pending.isEmpty()) {
            UUID current = pending.removeFirst();
            for (UUID neighbor : graph.getOrDefault(current, Set.of())) {
                if (BodyPair.of(current, neighbor).equals(blockedEdge)) {
                    continue;
                }
                if (result.add(neighbor)) {
                    pending.addLast(neighbor);
                }
            }
        }
        return result;
    }

    /** Ignores self edges and never treats Sable's ground id as a normal body. */
    private static void addBodyEdge(Map<UUID, Set<UUID>> graph, UUID first, UUID second) {
        // Adds both directions; null ids, self edges and ground ids are dropped.
        if (first == null || second == null || first.equals(second)
                || isGround(first) || isGround(second)) {
            return;
        }
        graph.computeIfAbsent(first, ignored -> new HashSet<>()).add(second);
        graph.computeIfAbsent(second, ignored -> new HashSet<>()).add(first);
    }

    /** Returns the body containing the bearing, or null for a ground-attached one. */
    private static UUID containingBodyId(StabilizerAxis bearing) {
        // Null for ground-mounted bearings, so callers treat those as having no containing body.
        SubLevel containing = bearing.parentBody();
        if (containing == null || isGround(containing.getUniqueId())) {
            return null;
        }
        return containing.getUniqueId();
    }

    private static boolean isGround(UUID id) {
        // A null id counts as ground too, so callers need no separate null check.
        return id == null || (id.getMostSignificantBits() == 0L
                && id.getLeastSignificantBits() == 0L);
    }

    /** Returns the owned relations of this level, creating the set on first use. */
    private static Set<BodyPair> ownedNoContacts(ServerLevel level) {
        // Created on first use under the map's lock, so concurrent callers share one set.
        synchronized (OWNED_NO_CONTACTS) {
            return OWNED_NO_CONTACTS.computeIfAbsent(level, ignored -> new HashSet<>());
        }
    }

    /** Loads the owned relations saved in the tags of the given live bodies. */
    private static void loadOwnedNoContactTags(ServerLevel level, Set<UUID> liveBodyIds,
            Set<BodyPair> owned) {
        // Reads each live body's peer list and adds the body paired with each peer. Entries
        // without a "Peer" UUID, self peers and ground peers are skipped.
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        for (UUID bodyId : liveBodyIds) {
            SubLevel candidate = container.getSubLevel(bodyId);
            if (!(candidate instanceof ServerSubLevel body) || body.isRemoved()) {
                continue;
            }
            CompoundTag tag = body.getUserDataTag();
            if (tag == null) {
                continue;
            }
            for (Tag value : tag.getList(OWNED_NO_CONTACT_PEERS_TAG, Tag.TAG_COMPOUND)) {
                if (!(value instanceof CompoundTag peerTag) || !peerTag.hasUUID("Peer")) {
                    continue;
                }
                UUID peer = peerTag.getUUID("Peer");
                if (!bodyId.equals(peer) && !isGround(peer)) {
                    owned.add(BodyPair.of(bodyId, peer));
                }
            }
        }
    }

    /** Writes the complete current owned-peer list onto one body. */
    private static void writeOwnedNoContactTags(ServerLevel level, UUID bodyId,
            Set<BodyPair> owned) {
        // Rebuilds the whole peer list for one body from the owned set rather than editing it; an
        // empty list removes the key. Removed bodies are not written.
        SubLevel candidate = SubLevelContainer.getContainer(level).getSubLevel(bodyId);
        if (!(candidate instanceof ServerSubLevel body) || body.isRemoved()) {
            return;
        }
        CompoundTag tag = body.getUserDataTag();
        if (tag == null) {
            tag = new CompoundTag();
        }
        ListTag peers = new ListTag();
        for (BodyPair pair : owned) {
            UUID peer = pair.other(bodyId);
            if (peer == null) {
                continue;
            }
            CompoundTag peerTag = new CompoundTag();
            peerTag.putUUID("Peer", peer);
            peers.add(peerTag);
        }
        if (peers.isEmpty()) {
            tag.remove(OWNED_NO_CONTACT_PEERS_TAG);
        } else {
            tag.put(OWNED_NO_CONTACT_PEERS_TAG, peers);
        }
        body.setUserDataTag(tag);
    }

    /** Removes this mod's relations without touching other Sable/mod relations. */
    private static void clearOwnedNoContacts(ServerLevel level) {
        // Owned pairs saved on any live body are loaded first, so relations from earlier sessions
        // are removed too. A pair whose removal fails stays owned.
        Set<BodyPair> owned = ownedNoContacts(level);
        Set<UUID> liveBodyIds = SynaxisNoContactCompat.liveBodyIds(level);
        loadOwnedNoContactTags(level, liveBodyIds, owned);
        for (BodyPair pair : Set.copyOf(owned)) {
            if (SynaxisNoContactCompat.remove(level, pair.first, pair.second)) {
                owned.remove(pair);
                writeOwnedNoContactTags(level, pair.first, owned);
                writeOwnedNoContactTags(level, pair.second, owned);
            }
        }
    }

    private static void migrateLegacyCollisionTags(ServerLevel level, Set<UUID> liveBodyIds) {
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        // Strips the legacy flags from every live body in the set.
        for (UUID bodyId : liveBodyIds) {
            SubLevel candidate = container.getSubLevel(bodyId);
            if (candidate instanceof ServerSubLevel body && !body.isRemoved()) {
                removeLegacyCollisionTags(body);
            }
        }
    }

    /** Removes this mod's old collision workaround without touching unrelated rules. */
    private static void removeLegacyCollisionTags(ServerSubLevel body) {
        // Only bodies carrying the owned marker are touched, so a bare tool flag set by something
        // else stays.
        CompoundTag tag = body.getUserDataTag();
        if (tag == null || !tag.getBoolean(LEGACY_OWNED_NO_COLLISION_TAG)) {
            return;
        }
        tag.remove(LEGACY_TOOLGUN_NO_COLLISION_TAG);
        tag.remove(LEGACY_OWNED_NO_COLLISION_TAG);
        body.setUserDataTag(tag);
    }

    // === Small collection helpers ===================================================

    /**
     * Returns every directly bound child body without following nested sub-levels.
     */
    private static Map<UUID, ServerSubLevel> collectLiveChildren(ServerLevel physicsLevel) {
        return collectLiveDirectChildren(physicsLevel);
    }

    /**
     * Walks every binding. A stale one, checked before the level filter, is torn down across both
     * backends, with the native constraint requested back while the bearing still exists. Bindings
     * of other physics levels are skipped. A live physical binding with decoupling only has this
     * class's gravity flag cleared; every other binding with a live child has its motor suppressed
     * and is returned. A missing child ends the binding and releases the servo without native
     * restore.
     */
    private static Map<UUID, ServerSubLevel> collectLiveDirectChildren(ServerLevel physicsLevel) {
        Map<UUID, ServerSubLevel> result = new HashMap<>();
        for (var entry : boundSnapshot()) {
            StabilizerAxis bearing = entry.getKey();
            BoundState state = entry.getValue();
            Level bearingLevel = bearing.getLevel();
            boolean stale = !isLiveBinding(bearing, state);
            if (stale) {
                BOUND.remove(bearing);
                LegacyBearingStabilizer.disable(bearing);
                LEGACY_BEARINGS.remove(bearing);
                releasePhysicalServo(bearing, !bearing.isRemoved());
                removeConstrained(bearing);
                continue;
            }
            // Bindings that belong to another physics level are skipped.
            if (rootServerLevel(bearingLevel) != physicsLevel) {
                continue;
            }

            SubLevel attached = SubLevelContainer.getContainer(bearingLevel)
                    .getSubLevel(state.childId);
            if (attached instanceof ServerSubLevel child && !child.isRemoved()) {
                if (state.decouplePhysics && !usesLegacyImplementation(bearing)) {
                    // Decoupled bearings only have their owned gravity cleared.
                    clearOwnedGravity(child);
                    continue;
                }
                // Only legacy bearings act on this call.
                suppressMotor(bearing);
                result.put(state.childId, child);
            } else {
                // The child sub-level is gone.
                BOUND.remove(bearing);
                releasePhysicalServo(bearing, false);
            }
        }
        return result;
    }

  /**
   * Restores a tracked state, then also strips owned flags left without a state, such as ones
   * loaded with the body from a save.
   */
  private static void clearOwnedGravity(ServerSubLevel child) {
    GravityState previous = GRAVITY_OVERRIDDEN.remove(child.getUniqueId());
    if (previous != null) previous.restoreTags();

    CompoundTag tag = child.getUserDataTag();
    if (tag == null || !tag.getBoolean(GravityState.OWNED_NO_GRAVITY_TAG)) return;

    tag.remove(GravityState.NO_GRAVITY_TAG);
    tag.remove(GravityState.OWNED_NO_GRAVITY_TAG);
    child.setUserDataTag(tag);
  }

  /**
   * Live means the bearing still reports the same level object and child id, exists, is assembled
   * and was refreshed within the heartbeat tolerance.
   */
  private static boolean isLiveBinding(StabilizerAxis bearing, BoundState state) {
    var bearingLevel = bearing.getLevel();
    return bearingLevel != null
        && bearingLevel == state.level
        && bearingLevel.getGameTime() - state.lastHeartbeat <= HEARTBEAT_TOLERANCE_TICKS
        && !bearing.isRemoved()
        && bearing.isAssembled()
        && state.childId.equals(bearing.getSubLevelID());
  }

  /**
   * Applies an impulse of −mass·gravity·timeStep, converted into the body's local frame: mass 2
   * under gravity (0, −10, 0) over a step of 0.05 gives (0, 1, 0) before rotation. Bodies without
   * mass data are skipped.
   */
  private static void cancelGravity(
      ServerLevel level,
      PhysicsPipeline pipeline,
      ServerSubLevel child,
      double timeStep
  ) {
    MassData massData = child.getMassTracker();
    if (massData == null || massData.getCenterOfMass() == null) return;

    Vector3d localImpulse = DimensionPhysicsData.getGravity(
        level, child.logicalPose().position())
        .mul(-massData.getMass() * timeStep);
    child.logicalPose().orientation().transformInverse(localImpulse);
    pipeline.applyLinearAndAngularImpulse(child, localImpulse, new Vector3d(), false);
  }

  private static Quaterniond parentOrientation(
      SwivelBearingBlockEntity bearing,
      Quaterniond destination
  ) {
    return parentOrientation(StabilizerAxis.of(bearing), destination);
  }

  /**
   * Writes into destination: identity for a ground-mounted bearing, otherwise the containing
   * body's normalized orientation.
   */
  private static Quaterniond parentOrientation(StabilizerAxis bearing, Quaterniond destination) {
    SubLevel containing = bearing.parentBody();
    return containing == null
        ? destination.identity()
        : destination.set(containing.logicalPose().orientation()).normalize();
  }

  /**
   * The level that owns the sub-level container; every comparison with a physics system's level
   * goes through this. Null for a null or non-server level.
   */
  private static ServerLevel rootServerLevel(Level level) {
    if (level == null) return null;

    Level root = SubLevelContainer.getContainer(level).getLevel();
    return root instanceof ServerLevel serverLevel ? serverLevel : null;
  }

  private static Vector3d worldAxis(
      SwivelBearingBlockEntity bearing,
      Vector3d destination,
      Quaterniond parentOverride
  ) {
    return worldAxis(StabilizerAxis.of(bearing), destination, parentOverride);
  }

  /**
   * The bearing's local axis turned by the containing body's orientation, or by the given override
   * such as a remembered earlier orientation, then normalized.
   */
  private static Vector3d worldAxis(
      StabilizerAxis bearing,
      Vector3d destination,
      Quaterniond parentOverride
  ) {
    destination.set(bearing.localAxis());
    Quaterniond parent = parentOverride == null
        ? parentOrientation(bearing, new Quaterniond())
        : parentOverride;
    return parent.transform(destination).normalize();
  }

  /**
   * Immutable copy taken under the map's lock, so callers can iterate while other code changes the
   * map.
   */
  private static Set<Map.Entry<StabilizerAxis, BoundState>> boundSnapshot() {
    synchronized (BOUND) {
      return BOUND.isEmpty() ? Set.of() : Set.copyOf(BOUND.entrySet());
    }
  }

  private static Set<Map.Entry<StabilizerAxis, AxisLock>> activeSnapshot() {
    synchronized (ACTIVE) {
      return ACTIVE.isEmpty() ? Set.of() : Set.copyOf(ACTIVE.entrySet());
    }
  }

  private static Set<Map.Entry<UUID, GravityState>> gravitySnapshot() {
    synchronized (GRAVITY_OVERRIDDEN) {
      return GRAVITY_OVERRIDDEN.isEmpty() ? Set.of() : Set.copyOf(GRAVITY_OVERRIDDEN.entrySet());
    }
  }

  /**
   * Axes not backed by a swivel bearing have no constrained servo.
   */
  private static void removeConstrained(StabilizerAxis bearing) {
    if (bearing.swivel() != null) {
      removeConstrained(bearing.swivel());
    }
  }

  /**
   * The saved lock option is written back only while the block entity still exists.
   */
  private static void removeConstrained(SwivelBearingBlockEntity bearing) {
    ConstrainedServo servo = CONSTRAINED.remove(bearing);
    if (servo == null || bearing.isRemoved()) return;

    ((SwivelBearingBlockEntityAccessor) bearing)
        .stabilizedTurret$getLockedDefaultOption()
        .setValue(servo.originalLockMode);
  }

  private BearingStabilizer() { }

  /**
   * Records the joint angle at assembly: the measured physical angle, or the stored target when
   * the body cannot be measured. It is cached with the child id, written to the bearing's
   * persistent data together with the plate pivot, and copied into a live constrained servo. The
   * legacy backend is told first, before any check.
   */
  public static void captureAssemblyZero(SwivelBearingBlockEntity bearing) {
    LegacyBearingStabilizer.captureAssemblyZero(bearing);
    if (bearing == null || !bearing.isAssembled() || bearing.getSubLevelID() == null) return;

    double assemblyAngle = physicalJointAngle(bearing);
    if (!Double.isFinite(assemblyAngle)) {
      assemblyAngle = bearing.getTargetAngleDegrees();
    }
    ASSEMBLY_ZEROS.put(bearing, new AssemblyZero(bearing.getSubLevelID(), assemblyAngle));
    CompoundTag persistent = bearing.getPersistentData();
    persistent.putDouble(ASSEMBLY_ZERO_TAG, assemblyAngle);

    Vector3d assemblyPivot = new Vector3d();
    if (resolveSimulatedAssemblyPivot(bearing, assemblyPivot)) {
      ASSEMBLY_PIVOTS.put(
          bearing,
          new AssemblyPivot(bearing.getSubLevelID(), new Vector3d(assemblyPivot))
      );
      writeAssemblyPivot(persistent, assemblyPivot);
    }
    bearing.setChanged();

    ConstrainedServo servo = CONSTRAINED.get(bearing);
    if (servo != null) servo.zeroAngle = assemblyAngle;
  }

  /**
   * Clears both backends' state and the cached and persisted zero and pivot; the physical servo is
   * released without native restore.
   */
  public static void forgetAssemblyZero(SwivelBearingBlockEntity bearing) {
    StabilizerAxis axis = StabilizerAxis.of(bearing);
    LegacyBearingStabilizer.disable(bearing);
    LegacyBearingStabilizer.forgetAssemblyZero(bearing);
    LEGACY_BEARINGS.remove(axis);
    YAW_LIMITS.remove(axis);
    BOUND.remove(axis);
    releasePhysicalServo(axis, false);
    ASSEMBLY_ZEROS.remove(bearing);
    ASSEMBLY_PIVOTS.remove(bearing);
    if (bearing != null) {
      CompoundTag persistent = bearing.getPersistentData();
      persistent.remove(ASSEMBLY_ZERO_TAG);
      persistent.remove(ASSEMBLY_PIVOT_X_TAG);
      persistent.remove(ASSEMBLY_PIVOT_Y_TAG);
      persistent.remove(ASSEMBLY_PIVOT_Z_TAG);
      bearing.setChanged();
    }
    removeConstrained(bearing);
  }

  public static double getAssemblyZeroDegrees(SwivelBearingBlockEntity bearing) {
    return assemblyZeroOrCurrent(bearing);
  }

  /**
   * Returns the bearing's recorded assembly zero, from the cache or the persisted tag. When
   * none is recorded, zero is stored and returned.
   */
  private static double assemblyZeroOrCurrent(SwivelBearingBlockEntity bearing) {
    AssemblyZero zero = ASSEMBLY_ZEROS.get(bearing);
    UUID child = bearing.getSubLevelID();
    // The cache counts only for the child it was taken with.
    if (zero != null && child != null && child.equals(zero.childId)) return zero.angle;

    CompoundTag persistent = bearing.getPersistentData();
    if (persistent.contains(ASSEMBLY_ZERO_TAG)) {
      double persisted = persistent.getDouble(ASSEMBLY_ZERO_TAG);
      if (Double.isFinite(persisted)) {
        if (child != null) ASSEMBLY_ZEROS.put(bearing, new AssemblyZero(child, persisted));
        return persisted;
      }
    }

    // With nothing recorded, 0 is stored and marked for saving so later reads return the same
    // value.
    double migrated = 0.0;
    persistent.putDouble(ASSEMBLY_ZERO_TAG, migrated);
    if (child != null) ASSEMBLY_ZEROS.put(bearing, new AssemblyZero(child, migrated));
    bearing.setChanged();
    return migrated;
  }

  /** Writes the child's constraint pivot for the bearing plate into the destination. */
  private static boolean resolveSimulatedAssemblyPivot(
      SwivelBearingBlockEntity bearing,
      Vector3d destination
  ) {
    // False without a level, plate position or plate facing; otherwise the pivot comes from
    // BearingAssemblyPosition for the plate's position and facing.
    var level = bearing.getLevel();
    BlockPos platePos = bearing.getPlatePos();
    if (level == null || platePos == null) return false;

    BlockState plateState = level.getBlockState(platePos);
    if (!plateState.hasProperty(SwivelBearingPlateBlock.FACING)) return false;

    BearingAssemblyPosition.childConstraintPivot(
        platePos, plateState.getValue(SwivelBearingPlateBlock.FACING), destination);
    return true;
  }

  private static void writeAssemblyPivot(CompoundTag persistent, Vector3d pivot) {
    persistent.putDouble(ASSEMBLY_PIVOT_X_TAG, pivot.x);
    persistent.putDouble(ASSEMBLY_PIVOT_Y_TAG, pivot.y);
    persistent.putDouble(ASSEMBLY_PIVOT_Z_TAG, pivot.z);
  }

  private static boolean isFinite(Vector3d vector) {
    return Double.isFinite(vector.x)
        && Double.isFinite(vector.y)
        && Double.isFinite(vector.z);
  }

  private static boolean isFinite(Quaterniond quaternion) {
    return Double.isFinite(quaternion.x)
        && Double.isFinite(quaternion.y)
        && Double.isFinite(quaternion.z)
        && Double.isFinite(quaternion.w);
  }

  private static double physicalJointAngle(SwivelBearingBlockEntity bearing) {
    Level level = bearing.getLevel();
    UUID childId = bearing.getSubLevelID();
    BlockPos platePos = bearing.getPlatePos();
    if (level == null || childId == null || platePos == null) return Double.NaN;

    SubLevel child = SubLevelContainer.getContainer(level).getSubLevel(childId);
    if (child == null || child.isRemoved()) return Double.NaN;

    return physicalJointAngle(bearing, child.logicalPose().orientation());
  }

  /**
   * Twist of the plate frame relative to the bearing frame about the bearing's Y axis, in
   * wrapped degrees, or NaN when the frames cannot be resolved.
   */
  private static double physicalJointAngle(
      SwivelBearingBlockEntity bearing,
      Quaterniond childOrientation
  ) {
    Level level = bearing.getLevel();
    BlockPos platePos = bearing.getPlatePos();
    if (level == null || platePos == null || childOrientation == null) return Double.NaN;

    BlockState plateState = level.getBlockState(platePos);
    if (!plateState.hasProperty(SwivelBearingPlateBlock.FACING)) return Double.NaN;

    Direction bearingFacing = bearing.getBlockState().getValue(SwivelBearingBlock.FACING);
    Direction plateFacing = plateState.getValue(SwivelBearingPlateBlock.FACING);
    Quaterniond parentFrame = parentOrientation(bearing, new Quaterniond())
        .mul(new Quaterniond(bearingFacing.getRotation())).normalize();
    Quaterniond childFrame = new Quaterniond(childOrientation)
        .mul(new Quaterniond(plateFacing.getRotation())).normalize();
    // For a relative rotation that is a pure turn of θ about Y, y = sin(θ/2) and w = cos(θ/2), so
    // −2·atan2(−y, w) gives θ back: 30 degrees reads as 30. The result is wrapped into the
    // −180..180 range.
    Quaterniond relative = parentFrame.conjugate().mul(childFrame).normalize();
    return Mth.wrapDegrees(-2.0 * Math.toDegrees(Math.atan2(-relative.y, relative.w)));
  }

  /**
   * Probes a small rotation of the child about the world axis to tell whether a growing joint
   * angle raises (1) or lowers (-1) the measured direction; defaults to 1 when undetermined.
   */
  private static double jointToElevationSign(
      SwivelBearingBlockEntity bearing,
      Vector3d measuredWorldDirection,
      Vector3d worldAxis
  ) {
    Level level = bearing.getLevel();
    UUID childId = bearing.getSubLevelID();
    if (level == null || childId == null) return 1.0;

    SubLevel child = SubLevelContainer.getContainer(level).getSubLevel(childId);
    if (child == null || child.isRemoved()) return 1.0;

    double currentJoint = physicalJointAngle(bearing);
    if (!Double.isFinite(currentJoint)) return 1.0;

    // Probe of 0.1 degrees about the world axis, small enough that the joint change approximates
    // its local slope.
    double probeDegrees = 0.1;
    Quaterniond probeOrientation =
        new Quaterniond().rotationAxis(
                Math.toRadians(probeDegrees), worldAxis.x, worldAxis.y, worldAxis.z)
            .mul(new Quaterniond(child.logicalPose().orientation()))
            .normalize();
    double probeJoint = physicalJointAngle(bearing, probeOrientation);
    if (!Double.isFinite(probeJoint)) return 1.0;

    double jointDerivative = Mth.wrapDegrees(probeJoint - currentJoint);
    Vector3d parentUp = parentOrientation(bearing, new Quaterniond())
        .transform(new Vector3d(0, 1, 0)).normalize();
    // (axis × direction)·up is how fast the direction's vertical part grows as it turns positively
    // about the axis: about +X, a direction along +Z gives (0, −1, 0)·up = −1, so it drops.
    double elevationDerivative =
        new Vector3d(worldAxis).cross(new Vector3d(measuredWorldDirection)).dot(parentUp);
    // Either slope near zero leaves the sign undetermined and the default applies.
    if (Math.abs(jointDerivative) < 1.0e-7 || Math.abs(elevationDerivative) < 1.0e-7) {
      return 1.0;
    }
    return jointDerivative * elevationDerivative > 0.0 ? 1.0 : -1.0;
  }

    /**
     * Per-axis state of the physical backend: the child's held target orientation, the native
     * hinge it drives, calibration of aim and elevation frames, limits and stops, and operator and
     * finite aim history. maintainBinding creates it, initialize binds it lazily to the current
     * child, drive runs it each physics step, and releaseJoint and reset tear it down.
     */
    private static final class AxisLock {
        /**
         * Length of the recovery window resetFiniteModeHistory opens; drive counts it down by
         * timeStep, and the planner treats a running window as a transient command.
         */
        private static final double FINITE_RECOVERY_SECONDS = 0.5;
    /**
     * World orientation the child should reach; projectTargetOntoJoint keeps it a pure joint
     * rotation relative to the parent.
     */
    private final Quaterniond targetOrientation = new Quaterniond();
    /**
     * Parent orientation when the target last inherited parent motion; its difference to the
     * current one is the per-step parent rotation.
     */
    private final Quaterniond lastParentOrientation = new Quaterniond();
    /**
     * Hinge pivot in child-local coordinates, read from the bearing by initialize and createJoint.
     */
    private final Vector3d childLocalPivot = new Vector3d();
    /**
     * Offset from maintainBinding added to the parent anchor on every drive.
     */
    private final Vector3d localOffset = new Vector3d();
        /**
         * Child-local barrel direction measured at elevation calibration; physicalElevationDegrees
         * reads elevation through it.
         */
        private final Vector3d elevationLocalForward = new Vector3d(0.0, 0.0, 1.0);
    /**
     * Child id the lock was initialized for; a different id makes initialize rebuild.
     */
    private UUID childId;
    private boolean initialized;
    /**
     * Joint currently owned, and the parent, child and actuation bodies it was created between;
     * the actuation body may be a body welded to the child.
     */
    private NativeBearingJoint joint;
    private ServerSubLevel jointParent;
    private ServerSubLevel jointChild;
    private ServerSubLevel jointActuationChild;
    /**
     * Fixed rotation from the child to the actuation body, applied to every child-side frame.
     */
    private final Quaterniond actuationFromChild = new Quaterniond();
    private final Vector3d actuationLocalPivot = new Vector3d();
    /**
     * Set by maintainBinding, so drive re-checks the actuation body against the weld geometry.
     */
    private boolean driveSelectionDirty = true;
    /**
     * Geometry recorded at creation and compared by preserveOwnedJoint.
     */
    private BlockPos jointBearingPos;
    private Direction jointBearingFacing;
    private Direction jointPlateFacing;

        /**
         * Bearing's local axis at initialization; limitAimDirection uses it for yaw.
         */
        private final Vector3d assemblyAxis = new Vector3d(0.0, 1.0, 0.0);
        /**
         * Child frame's Y axis at initialization; the startup ray and drive-body selection use it.
         */
        private final Vector3d childTwistAxis = new Vector3d(0.0, 1.0, 0.0);
    /**
     * Parent-side pivot of the hinge, slewed toward the bearing's parent anchor plus offset by at
     * most timeStep per step.
     */
    private final Vector3d parentLocalAnchor = new Vector3d();
    private final BearingServoMath.MotorTarget motorTarget =
        new BearingServoMath.MotorTarget();
    private final BearingServoMath.MotorResidual motorResidual =
        new BearingServoMath.MotorResidual();
    private final BearingServoMath.AimVelocity aimVelocity =
        new BearingServoMath.AimVelocity();
    /**
     * Whether the carrier was grabbed by the staff last step; a change resets motor history.
     */
    private boolean externalStaffMode;
    /**
     * Step left for the planner by the latest drive; cleared on each drive and on consumption.
     */
    private ServoStep servoStep;
    private final BearingServoMath.OperatorMotion operatorMotion =
        new BearingServoMath.OperatorMotion();
    private final BearingServoMath.ParentTraverse parentTraverse =
        new BearingServoMath.ParentTraverse();
    /**
     * True while the staff drives this child; the joint relaxes and prepareStaffYieldStep takes
     * over.
     */
    private boolean staffYielding;
    /**
     * True while a pitch axis's parent is grabbed; traverse and mechanical drive are held off.
     */
    private boolean staffParentHolding;
    /**
     * Reference ray and child frame captured on the first staff-driven yaw step, recaptured after
     * yielding ends.
     */
    private boolean staffYawReferenceInitialized;
    private final Vector3d staffYawLocalRay = new Vector3d();
    private final Quaterniond staffAttachmentChildFrame = new Quaterniond();
    /**
     * Seconds of landing time after operator motion; held at 0.15 while a command moves.
     */
    private double aimLandingRemaining;
    /**
     * Diagnostics only; set in drive and printed by onServerTickPost.
     */
    private boolean diagnosticParentTraverse;
    private double diagnosticTraverseParentRate;
    private double diagnosticWorldTraverseRate;
    /**
     * Joint stops for pitch and yaw, each updated every drive with the current angle.
     */
    private final BearingServoMath.PitchStops pitchStops =
        new BearingServoMath.PitchStops();
    private final BearingServoMath.YawStops yawStops =
        new BearingServoMath.YawStops();
    private YawLimits yawLimits = YawLimits.UNLIMITED;
        /** Barrel direction in the child's local frame. */
        private final Vector3d aimLocalForward = new Vector3d();
    /**
     * Body whose fixed relation to the child supplies the barrel direction for pitch, or null to
     * use the child itself.
     */
    private UUID directionSourceId;
    private final Quaterniond childFromDirectionSource = new Quaterniond();
    private final Vector3d directionSourceLocalForward = new Vector3d();

        /**
         * Yaw sensor directions in their bodies' frames; observedForward averages them.
         */
        private List<LocalAzimuthObservation> azimuthObservations = List.of();
    /**
     * Latest aim request in world space; the held aim moves toward it at the speed limit.
     */
    private final Vector3d requestedAimDirection = new Vector3d();
    /**
     * Aim stored relative to the parent, so a non-stabilized axis keeps its request as the carrier
     * turns.
     */
    private final BearingServoMath.ParentAimTarget parentAimTarget =
        new BearingServoMath.ParentAimTarget();
        /** Aim direction currently held. */
        private final Vector3d heldAimDirection = new Vector3d();
    /**
     * Acquired and requested sight compensation angles; withoutMuzzleCompensation rotates the
     * acquired one out.
     */
    private final AimCompensation sightCompensation = new AimCompensation();
    /**
     * Finite aim state: current targets, the operator direction that came with them, whether
     * compensation tracking is on, and the recovery timer.
     */
    private List<FiniteAimTarget> finiteTargets = List.of();
    private Vec3 finiteOperatorDirection;
    private boolean finiteCompensationActive;
    private double finiteModeRecoveryRemaining;
        /** Whether the aim direction reference has been set. */
        private boolean directionReferenceInitialized;
    /**
     * False while the aim ray is the startup helper; true once a measured barrel direction
     * replaced it.
     */
    private boolean directionReferenceMeasured;
    /**
     * Hand-driven rate in degrees per second from maintainBinding, clamped to the speed limit.
     */
    private double mechanicalDegreesPerSecond;
    /**
     * Game time of the last aim command; Long.MIN_VALUE when none.
     */
    private long lastAimCommandTick = Long.MIN_VALUE;
    /**
     * Last planning outcome tag, shown in diagnostics.
     */
    private String lastServoPlanning = "unplanned";
    private double maxDegreesPerSecond;
    /**
     * Native joint angle treated as the motor's zero. Yaw uses 0, or the centre of its limits;
     * pitch starts at the assembly zero and calibration replaces it with the level-barrel angle.
     */
    private double nativeZeroDegrees;
        /** Calibrated amplitude of the elevation change per joint angle. */
        private double elevationAmplitude = 1.0;
        /**
         * NaN forces the first drive after initialization to reset motor history.
         */
        private double lastNativeZeroDegrees = Double.NaN;
    private boolean yawAxis;
        /** When false, the axis follows its carrier instead of holding a world direction. */
        private boolean stabilizeWorld = true;
    /**
     * Whether elevationLocalForward has been measured; without it pitch limits are estimated from
     * the joint angle.
     */
    private boolean elevationFrameInitialized;
    /**
     * +1 when a growing joint angle raises the barrel, −1 when it lowers it.
     */
    private double jointToElevationSign = 1.0;
    /**
     * Pitch limits in degrees, each 0..90.
     */
    private double depressionLimitDegrees = 90.0;
    private double elevationLimitDegrees = 90.0;
    /**
     * Assembly zero in degrees from the native bearing, or 0 without one.
     */
    private double zeroJointAngleDegrees;
    /**
     * Game time of the last maintainBinding.
     */
    private long lastHeartbeat = Long.MIN_VALUE;
        /** Set when an aim request arrives. */
        private boolean aimInputWasLive;

    /**
     * Clears calibration and history so the next initialize starts fresh. Joint fields, limits,
     * offset, role, stabilization mode and the target orientation are kept; the joint is released
     * separately.
     */
    private void reset() {
      childId = null;
      initialized = false;
      elevationFrameInitialized = false;
      jointToElevationSign = 1.0;
      zeroJointAngleDegrees = 0.0;
      nativeZeroDegrees = 0.0;
      elevationAmplitude = 1.0;
      pitchStops.reset();
      yawStops.reset();
      motorTarget.reset();
      motorResidual.reset();
      aimVelocity.reset();
      externalStaffMode = false;
      servoStep = null;
      finiteTargets = List.of();
      finiteOperatorDirection = null;
      finiteCompensationActive = false;
      finiteModeRecoveryRemaining = 0.0;
      sightCompensation.reset();
      operatorMotion.reset();
      parentTraverse.reset();
      staffYielding = false;
      staffParentHolding = false;
      staffYawReferenceInitialized = false;
      aimLandingRemaining = 0.0;
      lastAimCommandTick = Long.MIN_VALUE;
      directionReferenceInitialized = false;
      directionReferenceMeasured = false;
      directionSourceId = null;
      azimuthObservations = List.of();
    }

        /**
         * Each limit is clamped to 0..90 degrees.
         */
        private void setLimits(double depression, double elevation) {
            depressionLimitDegrees = Mth.clamp(depression, 0, 90);
            elevationLimitDegrees = Mth.clamp(elevation, 0, 90);
        }

        /**
         * Acts only on a change. Switching modes re-seeds the target and held aim from the
         * observed child and clears traverse, finite aim and motor history, so the new mode starts
         * from the pose the body actually has.
         */
        private void setStabilization(StabilizerAxis bearing, boolean enabled) {
            if (stabilizeWorld == enabled) return;
            stabilizeWorld = enabled;
            StabilizedTurret.LOGGER.info(
                    "Changed fire-control self-stabilization: bearing={} enabled={} reactionEnabled=true",
                    bearing.getBlockPos(), enabled);

            // Before initialization there is no pose to seed from.
            if (!initialized) return;
            SubLevel child = SubLevelContainer.getContainer(bearing.getLevel())
                    .getSubLevel(childId);
            if (child != null && !child.isRemoved()) {
                // Hold the currently observed orientation.
                targetOrientation.set(child.logicalPose().orientation());
                if (directionReferenceInitialized) {
                    targetOrientation.transform(aimLocalForward, heldAimDirection).normalize();
                }
            }
            parentOrientation(bearing, lastParentOrientation);
            requestedAimDirection.set(heldAimDirection);
            parentTraverse.reset();
            if (directionReferenceInitialized) {
                parentAimTarget.set(requestedAimDirection, lastParentOrientation);
            }
            finiteTargets = List.of();
            finiteOperatorDirection = null;
            finiteCompensationActive = false;
            finiteModeRecoveryRemaining = 0;
            lastAimCommandTick = Long.MIN_VALUE;
            operatorMotion.reset();
            motorTarget.reset();
            motorResidual.reset();
            aimVelocity.reset();
            aimLandingRemaining = 0;
            servoStep = null;
        }

        private void setLocalOffset(Vec3 offset) {
            localOffset.set(offset.x, offset.y, offset.z);
        }

        /**
         * True when ready to drive. A missing child releases and resets; a child without mass data
         * returns false but keeps state; the same child returns true at once. Otherwise it
         * rebinds: releases the old joint, reads frame and pivot, persists the pivot, snaps the
         * target onto the current joint angle, takes zeros from the assembly zero and starts from
         * a helper ray.
         */
        private boolean initialize(StabilizerAxis bearing) {
            UUID attachedId = bearing.getSubLevelID();
            Level level = bearing.getLevel();
            if (attachedId == null || level == null) {
                releaseJoint(bearing, false);
                reset();
                return false;
            }

            SubLevel attached = SubLevelContainer.getContainer(level)
                    .getSubLevel(attachedId);
            if (!(attached instanceof ServerSubLevel child) || child.isRemoved()) {
                releaseJoint(bearing, false);
                reset();
                return false;
            }

            MassData massData = child.getMassTracker();
            if (massData == null || massData.getCenterOfMass() == null) {
                return false;
            }

            if (initialized && attachedId.equals(childId)) {
                return true;
            }

            releaseJoint(bearing, false);
            Quaterniond loadFrame = bearing.childFrame();
            // Frame or anchor not yet available: the lock stays uninitialized and the next call
            // tries again.
            if (loadFrame == null || !bearing.childAnchor(childLocalPivot)) {
                return false;
            }
            Pose3d pose = child.logicalPose();

            SwivelBearingBlockEntity nativeBearing = bearing.swivel();
            if (nativeBearing != null) {
                // Persisted the way captureAssemblyZero does, so the pivot survives reloads.
                ASSEMBLY_PIVOTS.put(nativeBearing, new AssemblyPivot(
                        attachedId, new Vector3d(childLocalPivot)));
                writeAssemblyPivot(nativeBearing.getPersistentData(), childLocalPivot);
                nativeBearing.setChanged();
            }

            assemblyAxis.set(bearing.localAxis());
            // The child twist axis is the child frame's Y axis.
            loadFrame.transform(childTwistAxis.set(0, 1, 0));

            // The target is the joint-only orientation matching the current joint angle.
            double initialJointAngle = canonicalJointAngleDegrees(bearing, pose.orientation());
            targetOrientation.set(orientationForJointAngle(bearing, initialJointAngle));
            parentOrientation(bearing, lastParentOrientation);
            zeroJointAngleDegrees = nativeBearing == null ? 0.0
                    : assemblyZeroOrCurrent(nativeBearing);
            // Yaw starts its native zero at 0; pitch starts at the assembly zero until calibration
            // refines it.
            nativeZeroDegrees = yawAxis ? 0.0 : zeroJointAngleDegrees;
            lastNativeZeroDegrees = Double.NaN;
            childId = attachedId;
            initialized = true;
            elevationFrameInitialized = false;
            jointToElevationSign = 1.0;
            // Start from a helper ray; the real direction is measured later.
            aimLocalForward.set(BearingServoMath.startupLocalRay(childTwistAxis));
            pose.orientation().transform(aimLocalForward, heldAimDirection).normalize();
            requestedAimDirection.set(heldAimDirection);
            parentAimTarget.set(heldAimDirection, lastParentOrientation);
            directionReferenceInitialized = true;
            directionReferenceMeasured = false;
            return true;
        }

        /**
         * Measures the cannon's local forward direction and the elevation sign
         * once per assembly.
         */
        private void calibrateElevationDirection(StabilizerAxis bearing, Vec3 measuredWorldDirection) {
            if (elevationFrameInitialized) {
                return;
            }
            Vector3d axis = worldAxis(bearing, new Vector3d(), null);
            Vector3d cannonForward = new Vector3d(
                    measuredWorldDirection.x, measuredWorldDirection.y,
                    measuredWorldDirection.z).normalize();
            SubLevel child = SubLevelContainer.getContainer(bearing.getLevel())
                    .getSubLevel(childId);
            if (child == null || child.isRemoved()) {
                return;
            }
            Quaterniond actualOrientation = new Quaterniond(child.logicalPose().orientation());
            // With a direction source the barrel is read through the source body's fixed relation
            // rather than from the measured world vector.
            if (directionSourceId != null) {
                childFromDirectionSource.transform(directionSourceLocalForward, elevationLocalForward);
            } else {
                actualOrientation.transformInverse(cannonForward, elevationLocalForward);
            }
            // A degenerate direction leaves the frame uncalibrated, so the next call tries again.
            if (elevationLocalForward.lengthSquared() > 1.0e-8) {
                elevationLocalForward.normalize();
                elevationFrameInitialized = true;
            }

            Vector3d parentUp = parentOrientation(bearing, new Quaterniond())
                    .transform(new Vector3d(0, 1, 0)).normalize();
            // Measure the sign relating the joint angle to the elevation by probing a small rotation.
            double verticalDerivative = new Vector3d(axis).cross(cannonForward)
                    .dot(parentUp);
            // Rotating by 0.1 degrees about the world axis and unwrapping the resulting joint
            // angle gives the local joint slope.
            double probeDegrees = 0.1;
            double currentJoint = canonicalJointAngleDegrees(bearing, actualOrientation);
            double probeJoint = unwrapNear(canonicalJointAngleDegrees(
                    bearing, rotated(actualOrientation, axis, probeDegrees)),
                    currentJoint);
            double canonicalDerivative = probeJoint - currentJoint;
            if (Math.abs(verticalDerivative) > 1.0e-6
                    && Math.abs(canonicalDerivative) > 1.0e-6) {
                // Only a clear slope on both sides sets the sign.
                jointToElevationSign = verticalDerivative * canonicalDerivative > 0.0 ? 1.0 : -1.0;
            }
            // Barrel at joint angle 0: with a its vertical part and b = (axis × it)·up, the
            // elevation sine follows a·cosθ + b·sinθ about a horizontal axis, with amplitude √(a²
            // + b²). For a = 0.5 and b = 0.866 the amplitude is 1 and the level angle atan2(−a, b)
            // is −30 degrees.
            Vector3d atZero = orientationForJointAngle(bearing, 0.0)
                    .transform(new Vector3d(elevationLocalForward));
            double a = atZero.dot(parentUp);
            double b = new Vector3d(axis).cross(atZero).dot(parentUp);
            elevationAmplitude = Math.hypot(a, b);
            // Needs a usable amplitude and a horizontal axis; with a tilted axis the sinusoidal
            // form above does not hold.
            if (elevationAmplitude > 1.0e-6
                    && Math.abs(axis.dot(parentUp)) < 1.0e-5) {
                double neutral = Math.toDegrees(Math.atan2(-a, b));
                // A negative sign picks the other level crossing, half a turn away.
                if (jointToElevationSign < 0.0) {
                    neutral += 180.0;
                }
                // Kept in the same turn as the assembly zero.
                nativeZeroDegrees = unwrapNear(neutral, zeroJointAngleDegrees);
            }
        }

        /**
         * Stores a new aim request; drive carries it out. Input is marked live and the reference
         * refreshed, and a pitch axis whose parent is dragged ignores the request. The request
         * goes through the finite solver and the limits. A non-stabilized axis stores it relative
         * to the parent and drops finite state. A stabilized axis decides whether the finite
         * targets continue the previous ones: continuing requests shift held aim by the request's
         * change, fresh ones replace the request.
         */
        private void aimAtDirection(
                StabilizerAxis bearing,
                Vec3 measured,
                Vec3 requested,
                List<FiniteAimTarget> targets,
                Vec3 operatorDirection) {
            aimInputWasLive = true;
            measureDirectionReference(bearing, measured);
            ServerLevel root = rootServerLevel(bearing.getLevel());
            UUID parentId = containingBodyId(bearing);
            // A pitch axis whose parent is being dragged keeps its current aim.
            if (!yawAxis && root != null && parentId != null
                    && SynaxisWeldCompat.expandFixedWeldedSublevels(
                            root, SimulatedPhysicsStaffCompat.draggedBodies(root)).contains(parentId)) {
                return;
            }

            Vector3d next = new Vector3d(requested.x, requested.y, requested.z).normalize();
            next = finiteAxisDirection(bearing, targets, next);
            next = limitAimDirection(
                    next,
                    parentOrientation(bearing, new Quaterniond()));
            if (!stabilizeWorld) {
                long now = bearing.getLevel().getGameTime();
                if (!BearingServoMath.liveAimCommand(lastAimCommandTick, now)) {
                    operatorMotion.reset();
                }
                parentAimTarget.set(next, parentOrientation(bearing, new Quaterniond()));
                sightCompensation.request(compensationAngle(
                        bearing, new Vector3d(requested.x, requested.y, requested.z),
                        targets), false);
                requestedAimDirection.set(parentAimTarget.worldDirection(
                        parentOrientation(bearing, new Quaterniond())));
                finiteTargets = List.of();
                finiteOperatorDirection = null;
                finiteCompensationActive = false;
                lastAimCommandTick = bearing.getLevel().getGameTime();
                return;
            }
            // Switching between finite and plain aim resets the residual, extends landing to at
            // least 0.15 s and restarts the half-second recovery window.
            if (finiteTargets.isEmpty() != targets.isEmpty()) {
                motorResidual.reset();
                aimLandingRemaining = Math.max(aimLandingRemaining, 0.15);
                finiteCompensationActive = false;
                finiteModeRecoveryRemaining = 0.5;
            }
            // Targets continue when each one has the same source and settings; same point and same
            // surface are tracked alongside for the rule below.
            boolean sameSources = finiteTargets.size() == targets.size() && !targets.isEmpty();
            boolean samePoint = sameSources;
            boolean sameSurface = sameSources;
            for (int i = 0; sameSources && i < targets.size(); i++) {
                sameSources = finiteTargets.get(i).sameSource(targets.get(i)) &&
                        finiteTargets.get(i).compensateCarrierVelocity()
                                == targets.get(i).compensateCarrierVelocity() &&
                        finiteTargets.get(i).fixedElevation()
                                == targets.get(i).fixedElevation() &&
                        finiteTargets.get(i).elevationCorrection()
                                == targets.get(i).elevationCorrection() &&
                        (finiteTargets.get(i).parallelSight() == null)
                                == (targets.get(i).parallelSight() == null);
                samePoint &= finiteTargets.get(i).worldTarget().distanceToSqr(
                        targets.get(i).worldTarget()) < 1.0e-12;
                MovingAimRay previous = finiteTargets.get(i).movingRay();
                MovingAimRay current = targets.get(i).movingRay();
                sameSurface &= previous == null && current == null
                        || previous != null && previous.sameSurface(current);
            }
            boolean sameInput = operatorDirection != null && finiteOperatorDirection != null &&
                    operatorDirection.normalize().distanceToSqr(finiteOperatorDirection) < 1.0e-12;
            boolean parallel = !targets.isEmpty() &&
                    targets.stream().allMatch(target -> target.parallelSight() != null);
            // Without an operator direction, continuing needs the same point; with one, it needs
            // the same operator input and either the same point, the same moving surface or all
            // parallel sights.
            boolean continuing = sameSources
                    && (operatorDirection == null
                            ? samePoint : sameInput && (samePoint || sameSurface || parallel));
            sightCompensation.request(compensationAngle(
                    bearing, new Vector3d(requested.x, requested.y, requested.z), targets), continuing);
            if (continuing) {
                shiftFiniteDirection(bearing, next);
            } else {
                requestedAimDirection.set(next);
            }
            if (!continuing) finiteCompensationActive = false;
            finiteTargets = List.copyOf(targets);
            finiteOperatorDirection = operatorDirection == null ? null : operatorDirection.normalize();
            lastAimCommandTick = bearing.getLevel().getGameTime();
        }

        /**
         * Zero unless some target has a profile and compensates carrier velocity. Otherwise it is
         * the angle from the launch direction to the limited sum of raised sight directions; an
         * unavailable sight keeps the acquired value.
         */
        private double compensationAngle(
                StabilizerAxis bearing, Vector3d launch, List<FiniteAimTarget> targets) {
            if (targets.isEmpty() || targets.stream().noneMatch(target ->
                    target.profile() != null && target.compensateCarrierVelocity())) {
                return 0.0;
            }
            Vector3d geometric = new Vector3d();
            for (FiniteAimTarget target : targets) {
                Vec3 direction = target.currentRaisedSightDirection(bearing.getLevel());
                if (direction == null) {
                    return sightCompensation.acquired();
                }
                geometric.add(direction.x, direction.y, direction.z);
            }
            if (geometric.lengthSquared() < 1.0e-12) {
                return 0.0;
            }
            geometric = limitAimDirection(
                    geometric.normalize(),
                    parentOrientation(bearing, new Quaterniond()));
            return operatorError(bearing, geometric, launch);
        }

        /**
         * Moves the held aim by the same angle the request moved, so an aim in progress keeps its
         * remaining offset instead of jumping; the result is limited and the request stored.
         */
        private void shiftFiniteDirection(StabilizerAxis bearing, Vector3d requested) {
            if (directionReferenceInitialized && requestedAimDirection.lengthSquared() > 1.0e-12) {
                Vector3d axis = worldAxis(bearing, new Vector3d(), null);
                double delta = operatorError(bearing, requestedAimDirection, requested);
                if (yawAxis) {
                    new Quaterniond().rotationAxis(delta, axis.x, axis.y, axis.z)
                            .transform(heldAimDirection).normalize();
                } else {
                    heldAimDirection.set(advancePitchAim(
                            bearing, heldAimDirection, requested, axis, delta));
                }
                heldAimDirection.set(limitAimDirection(
                        heldAimDirection,
                        parentOrientation(bearing, new Quaterniond())));
            }
            requestedAimDirection.set(requested);
        }

        /**
         * Builds one solver ray per target from muzzle, forward, target point, profile, muzzle
         * velocity and an optional moving sight, and asks LegacyFiniteAimSolver for a correction
         * angle about the bearing axis. The observed barrel turned by that angle is the new
         * request. A missing body or point, or a non-finite correction, returns the fallback.
         */
        private Vector3d finiteAxisDirection(
                StabilizerAxis bearing, List<FiniteAimTarget> targets, Vector3d fallback) {
            if (targets.isEmpty()) {
                return fallback;
            }
            Level level = bearing.getLevel();
            SubLevel child = SubLevelContainer.getContainer(level).getSubLevel(childId);
            if (!(child instanceof ServerSubLevel serverChild) || child.isRemoved()) {
                return fallback;
            }
            Vector3d pivot = child.logicalPose()
                    .transformPosition(new Vector3d(childLocalPivot));
            Vector3d axis = worldAxis(bearing, new Vector3d(), null);
            Vector3d up = parentOrientation(bearing, new Quaterniond())
                    .transform(new Vector3d(0, 1, 0));
            List<LegacyFiniteAimSolver.Ray> rays = new ArrayList<>();
            for (FiniteAimTarget target : targets) {
                SubLevel body = SubLevelContainer.getContainer(level).getSubLevel(target.bodyId());
                if (body == null || body.isRemoved()) return fallback;
                Vec3 muzzle = body.logicalPose().transformPosition(target.localMuzzle());
                Vector3d forwardVector = body.logicalPose().transformNormal(new Vector3d(
                        target.localForward().x, target.localForward().y, target.localForward().z));
                Vec3 forward = new Vec3(forwardVector.x, forwardVector.y, forwardVector.z).normalize();
                Vec3 point = target.movingRay() == null ? target.worldTarget()
                        : target.movingRay().currentTarget(level);
                if (point == null) return fallback;
                // With compensation the stabilized muzzle velocity is used; when that is
                // unavailable, the raw body velocity at the muzzle divided by 20 stands in.
                // Without compensation velocity is zero.
                Vec3 velocity = target.compensateCarrierVelocity() && target.profile() != null
                        ? stableMuzzleVelocity(level, target.bodyId(), muzzle, forward)
                        : Vec3.ZERO;
                if (velocity == null) {
                    Vector3d sample = Sable.HELPER.getVelocity(
                            level, body,
                            new Vector3d(target.localMuzzle().x, target.localMuzzle().y,
                                    target.localMuzzle().z),
                            new Vector3d()).div(20.0);
                    velocity = new Vec3(sample.x, sample.y, sample.z);
                }
                DoubleFunction<Vec3> movingTarget = null;
                MovingAimRay sight = target.movingRay();
                if (sight != null) {
                    SubLevel camera = SubLevelContainer.getContainer(level).getSubLevel(sight.bodyId());
                    ControlledBodyChain chain = sight.bodyId().equals(childId) ? null
                            : controlledBodyChain(level, sight.bodyId());
                    // The sight moves with this axis when it sits on the child or on a chain
                    // containing this lock; its target is then computed for the camera swung about
                    // the pivot.
                    boolean movesWithAxis = sight.bodyId().equals(childId)
                            || chain != null && chain.axes().stream().anyMatch(
                            entry -> entry.getValue() == this);
                    if (movesWithAxis && camera != null && !camera.isRemoved()) {
                        Vec3 cameraAnchor = camera.logicalPose().transformPosition(sight.localOrigin());
                        SubLevel surfaceBody = sight.physicalSurface() == null ? null
                                : SubLevelContainer.getContainer(level)
                                        .getSubLevel(sight.physicalSurface().bodyId());
                        Pose3d surfacePose = surfaceBody == null || surfaceBody.isRemoved()
                                ? null : surfaceBody.logicalPose();
                        // Sight target as the camera is swung about the bearing axis by the given angle.
                        movingTarget = angle -> {
                            Vector3d origin = new Quaterniond()
                                    .rotationAxis(angle, axis.x, axis.y, axis.z)
                                    .transform(new Vector3d(cameraAnchor.x, cameraAnchor.y, cameraAnchor.z).sub(pivot))
                                    .add(pivot)
                                    .add(sight.worldOffset().x, sight.worldOffset().y, sight.worldOffset().z);
                            return sight.intersect(origin, surfacePose);
                        };
                    }
                }
                rays.add(new LegacyFiniteAimSolver.Ray(
                        muzzle, forward, point, target.profile(), velocity, movingTarget,
                        target.elevationCorrection(), target.fixedElevation(),
                        target.parallelSight()));
            }
            double correction = LegacyFiniteAimSolver.correction(
                    rays, new Vec3(pivot.x, pivot.y, pivot.z),
                    new Vec3(axis.x, axis.y, axis.z), new Vec3(up.x, up.y, up.z), yawAxis);
            if (!Double.isFinite(correction)) return fallback;
            Vector3d forward = observedForward(bearing, serverChild);
            return new Quaterniond().rotationAxis(correction, axis.x, axis.y, axis.z)
                    .transform(forward).normalize();
        }

        /**
         * Yaw delegates to the yaw limits, falling back to the last request, then the held aim,
         * then the limits' centre when a direction lies along the axis. Pitch clamps the angle
         * above the parent's horizontal to −depression..elevation and keeps the heading: with
         * depression 10, a direction 30 degrees down becomes cos 10°·heading − sin 10°·up, 10
         * degrees down.
         */
        private Vector3d limitAimDirection(Vector3d direction, Quaterniond parentPose) {
            if (this.yawAxis) {
                Vector3d axis = parentPose.transform(new Vector3d(this.assemblyAxis))
                    .normalize();
                Vector3d currentHeading = new Vector3d(direction).sub(
                    new Vector3d(axis).mul(direction.dot(axis)));
                if (
                    currentHeading.lengthSquared()
                        >= 1.0e-6
                ) {
                    return this.yawLimits.limitDirection(direction, parentPose);
                }
                // Heading is parallel to the yaw axis; fall back to the last requested, then held, direction.
                Vector3d fallback = new Vector3d(this.requestedAimDirection);
                currentHeading.set(fallback).sub(
                    new Vector3d(axis).mul(fallback.dot(axis)));
                if (
                    currentHeading.lengthSquared()
                        >= 1.0e-6
                ) {
                    return this.yawLimits.limitDirection(fallback.normalize(), parentPose);
                }
                fallback.set(this.heldAimDirection);
                currentHeading.set(fallback).sub(
                    new Vector3d(axis).mul(fallback.dot(axis)));
                Vector3d centeredFallback =
                    currentHeading.lengthSquared()
                        < 1.0e-6
                            ? parentPose.transform(this.yawLimits.localCenter())
                            : fallback.normalize();
                return this.yawLimits.limitDirection(centeredFallback, parentPose);
            }

            Vector3d parentUp = parentPose.transform(new Vector3d(0.0, 1.0, 0.0))
                .normalize();
            double sine = Math.clamp(direction.dot(parentUp), -1.0, 1.0);
            double angle = Math.asin(sine);
            double limited = Math.clamp(
                angle,
                -Math.toRadians(this.depressionLimitDegrees),
                Math.toRadians(this.elevationLimitDegrees));
            if (Math.abs(angle - limited) < 1.0e-12) {
                return new Vector3d(direction);
            }

            Vector3d horizontal = new Vector3d(direction)
                .sub(new Vector3d(parentUp).mul(sine));
            if (horizontal.lengthSquared() < 1.0e-12) {
                // A straight up or down direction has no heading, so the parent's +Z is used.
                horizontal = parentPose.transform(new Vector3d(0.0, 0.0, 1.0));
            }
            return horizontal.normalize(Math.cos(limited))
                .add(parentUp.mul(Math.sin(limited))).normalize();
        }

        /**
         * Clears traverse, landing and motor history and opens the recovery window.
         */
        private void resetFiniteModeHistory() {
            this.operatorMotion.reset();
            this.parentTraverse.reset();
            this.aimLandingRemaining = 0.0;
            this.motorResidual.reset();
            this.motorTarget.reset();
            this.aimVelocity.reset();
            this.finiteModeRecoveryRemaining = FINITE_RECOVERY_SECONDS;
        }

        /**
         * Runs on every drive while finite targets exist. Without a live command or with
         * stabilization off, finite state is dropped. Otherwise the targets' current directions
         * are averaged, compensation and the solver direction recomputed, and held aim shifted.
         * Compensation tracking turns on once held matches requested, the operator is still and
         * landing has ended.
         */
        private void refreshFiniteDirection(StabilizerAxis bearing) {
            if (this.finiteTargets.isEmpty()) {
                return;
            }
            if (
                !BearingServoMath.liveAimCommand(
                    this.lastAimCommandTick,
                    bearing.getLevel().getGameTime())
                    || !this.stabilizeWorld
            ) {
                resetFiniteModeHistory();
                this.finiteTargets = List.of();
                this.finiteOperatorDirection = null;
                this.finiteCompensationActive = false;
                return;
            }

            Vector3d average = new Vector3d();
            for (FiniteAimTarget target : this.finiteTargets) {
                Vec3 currentDirection = target.currentDirection(bearing.getLevel());
                if (currentDirection == null) {
                    return;
                }
                average.add(currentDirection.x, currentDirection.y, currentDirection.z);
            }
            if (average.lengthSquared() < 1.0e-12) {
                return;
            }

            double compensationDegrees =
                compensationAngle(bearing, average.normalize(), this.finiteTargets);
            Vector3d requested =
                finiteAxisDirection(
                    bearing,
                    this.finiteTargets,
                    average.normalize());
            requested = limitAimDirection(
                requested.normalize(),
                parentOrientation(bearing, new Quaterniond()));
            this.sightCompensation.request(compensationDegrees, true);
            shiftFiniteDirection(bearing, requested);

            if (
                !this.finiteCompensationActive
                    && finiteTrackingReady(bearing)
                    && Math.abs(
                        this.operatorMotion.velocity()
                    ) < 1.0e-6
                    && this.aimLandingRemaining <= 0.0
            ) {
                this.finiteCompensationActive = true;
            }
        }

        /**
         * Held aim within 1e-5 rad of the request, with a live command and a reference.
         */
        private boolean finiteTrackingReady(StabilizerAxis bearing) {
            return !this.finiteTargets.isEmpty()
                && this.directionReferenceInitialized
                && BearingServoMath.liveAimCommand(
                    this.lastAimCommandTick,
                    bearing.getLevel().getGameTime())
                && Math.abs(operatorError(
                    bearing,
                    this.heldAimDirection,
                    this.requestedAimDirection)) < 1.0e-5;
        }

        /**
         * Yaw measures once; pitch recalibrates elevation and refreshes the local barrel ray on
         * every call. Yaw keeps only the part perpendicular to the axis and ignores a direction
         * along it. The first measurement re-seeds held, requested and parent-frame aim from the
         * target orientation and resets residual and velocity history.
         */
        private void measureDirectionReference(StabilizerAxis bearing, Vec3 directionWorld) {
            if (this.yawAxis && this.directionReferenceMeasured) {
                return;
            }
            if (!this.yawAxis) {
                calibrateElevationDirection(bearing, directionWorld);
            }

            SubLevel child = SubLevelContainer.getContainer(
                bearing.getLevel()).getSubLevel(this.childId);
            if (child == null || child.isRemoved()) {
                return;
            }

            Vector3d world = new Vector3d(directionWorld.x, directionWorld.y, directionWorld.z)
                .normalize();
            if (this.yawAxis) {
                Vector3d axis = worldAxis(bearing, new Vector3d(), null);
                world.sub(new Vector3d(axis).mul(world.dot(axis)));
                if (
                    world.lengthSquared()
                        < 1.0e-8
                ) {
                    return;
                }
            }
            if (this.directionSourceId == null || this.yawAxis) {
                child.logicalPose().orientation().transformInverse(
                    world.normalize(),
                    this.aimLocalForward).normalize();
            } else {
                this.childFromDirectionSource.transform(
                    this.directionSourceLocalForward,
                    this.aimLocalForward).normalize();
            }
            if (!this.directionReferenceMeasured) {
                this.targetOrientation.transform(this.aimLocalForward, this.heldAimDirection)
                    .normalize();
                this.requestedAimDirection.set(this.heldAimDirection);
                this.parentAimTarget.set(
                    this.heldAimDirection,
                    parentOrientation(bearing, new Quaterniond()));
                this.directionReferenceInitialized = true;
                this.directionReferenceMeasured = true;
                this.motorResidual.reset();
                this.aimVelocity.reset();
            }
        }

        /**
         * Pitch with a live direction source reads the source body's ray. Yaw with observations
         * averages them, falling back to the child's ray if any sensor body is gone. Everything
         * else uses the child's barrel ray.
         */
        private Vector3d observedForward(
            StabilizerAxis bearing,
            ServerSubLevel child
        ) {
            if (!this.yawAxis && this.directionSourceId != null) {
                SubLevel sourceHull = SubLevelContainer.getContainer(
                    bearing.getLevel()).getSubLevel(this.directionSourceId);
                if (sourceHull != null && !sourceHull.isRemoved()) {
                    return sourceHull.logicalPose().orientation().transform(
                        new Vector3d(this.directionSourceLocalForward)).normalize();
                }
            }
            if (this.yawAxis && !this.azimuthObservations.isEmpty()) {
                Vector3d average = new Vector3d();
                SubLevelContainer container =
                    SubLevelContainer.getContainer(bearing.getLevel());
                for (LocalAzimuthObservation observation : this.azimuthObservations) {
                    SubLevel sensorHull = container.getSubLevel(observation.bodyId());
                    if (sensorHull == null || sensorHull.isRemoved()) {
                        return child.logicalPose().orientation()
                            .transform(new Vector3d(this.aimLocalForward));
                    }
                    Vec3 direction = observation.localDirection();
                    average.add(sensorHull.logicalPose().orientation()
                        .transform(new Vector3d(direction.x, direction.y, direction.z))
                        .normalize());
                }
                if (average.isFinite() && average.lengthSquared() > 1.0e-8) {
                    return average.normalize();
                }
            }
            return child.logicalPose().orientation()
                .transform(new Vector3d(this.aimLocalForward));
        }

        /**
         * Rotations below 1e-8 degrees are skipped.
         */
        private void rotateMechanically(StabilizerAxis bearing, double degrees) {
            if (Math.abs(degrees) < 1.0e-8) {
                return;
            }
            Vector3d axis = worldAxis(bearing, new Vector3d(), null);
            rotateWithLimit(bearing, axis, degrees);
        }

        /**
         * Turns the target about the axis within limits. Yaw without limits takes the full turn;
         * with limits, the yaw limits decide how far it may advance. Calibrated pitch takes the
         * turn if it stays in range, nothing if already outside, and otherwise the largest
         * fraction found by bisection. Uncalibrated pitch scales linearly: current 40, model 50
         * and elevation limit 45 give half the turn.
         */
        private void rotateWithLimit(StabilizerAxis bearing, Vector3d axis, double degrees) {
            if (Math.abs(degrees) < 1.0e-8) {
                return;
            }
            Quaterniond model = rotated(this.targetOrientation, axis, degrees);
            if (this.yawAxis) {
                if (!this.yawLimits.enabled()) {
                    this.targetOrientation.set(model);
                    return;
                }
                Quaterniond parent = parentOrientation(bearing, new Quaterniond());
                Vector3d current = this.targetOrientation.transform(
                    new Vector3d(this.aimLocalForward));
                Vector3d allowed =
                    this.yawLimits.advance(
                        current,
                        parent,
                        Math.toRadians(degrees),
                        bearing.yawSign());
                double allowedDelta =
                    BearingServoMath.signedDirectionAngle(current, allowed, axis);
                this.targetOrientation.set(rotated(
                    this.targetOrientation,
                    axis,
                    Math.toDegrees(allowedDelta)));
                return;
            }

            double currentJointAngle =
                canonicalJointAngleDegrees(bearing, this.targetOrientation);
            double modelJointAngle = unwrapNear(
                canonicalJointAngleDegrees(bearing, model), currentJointAngle);
            if (this.elevationFrameInitialized) {
                double modelPitch = physicalElevationDegrees(bearing, model);
                if (
                    modelPitch >= -this.depressionLimitDegrees - 1.0e-8
                        && modelPitch <= this.elevationLimitDegrees + 1.0e-8
                ) {
                    this.targetOrientation.set(model);
                    return;
                }

                double currentPitch = physicalElevationDegrees(bearing, this.targetOrientation);
                if (
                    currentPitch < -this.depressionLimitDegrees - 1.0e-8
                        || currentPitch > this.elevationLimitDegrees + 1.0e-8
                ) {
                    return;
                }

                // Bisect for the largest fraction of the rotation that stays within the pitch limits.
                double low = 0.0;
                double high = 1.0;
                // 28 halvings resolve the fraction to about 4e-9 of the turn.
                for (int i = 0; i < 28; i++) {
                    double mid = (low + high) * 0.5;
                    Quaterniond candidate = rotated(this.targetOrientation, axis, degrees * mid);
                    double pitch = physicalElevationDegrees(bearing, candidate);
                    if (pitch >= -this.depressionLimitDegrees && pitch <= this.elevationLimitDegrees) {
                        low = mid;
                    } else {
                        high = mid;
                    }
                }
                this.targetOrientation.set(rotated(this.targetOrientation, axis, degrees * low));
                return;
            }

            double currentPhysical =
                (unwrapNear(currentJointAngle, this.zeroJointAngleDegrees)
                    - this.zeroJointAngleDegrees) * this.jointToElevationSign;
            double modelPhysical =
                (unwrapNear(modelJointAngle, this.zeroJointAngleDegrees)
                    - this.zeroJointAngleDegrees) * this.jointToElevationSign;
            double clampedModelPhysical = Mth.clamp(
                modelPhysical,
                -this.depressionLimitDegrees,
                this.elevationLimitDegrees);
            double modelDelta = modelPhysical - currentPhysical;
            if (Math.abs(modelDelta) < 1.0e-9) {
                return;
            }
            double scale = Mth.clamp((clampedModelPhysical - currentPhysical) / modelDelta, 0.0, 1.0);
            this.targetOrientation.set(
                rotated(this.targetOrientation, axis, degrees * scale));
        }

        /**
         * Left-multiplies a world-axis rotation, so the axis is in world space.
         */
        private static Quaterniond rotated(Quaterniond orientation, Vector3d axis, double degrees) {
            Quaterniond delta = new Quaterniond().rotationAxis(
                Math.toRadians(degrees), axis.x, axis.y, axis.z);
            return delta.mul(new Quaterniond(orientation)).normalize();
        }

        /**
         * Example of the split below: a parent turning 10 degrees purely about the bearing axis
         * yields identity swing, so the stabilized target ignores it, while a tilt of the axis
         * carries the target along.
         */
        private void inheritParentSwing(StabilizerAxis bearing) {
            Quaterniond parent = parentOrientation(bearing, new Quaterniond());
            Quaterniond parentDelta = new Quaterniond(parent)
                .mul(new Quaterniond(this.lastParentOrientation).conjugate())
                .normalize();
            // Split the parent's rotation into twist about the bearing axis and the remaining swing.
            Vector3d previousAxis = worldAxis(bearing, new Vector3d(), this.lastParentOrientation);
            double projection = parentDelta.x * previousAxis.x
                + parentDelta.y * previousAxis.y
                + parentDelta.z * previousAxis.z;
            Quaterniond twist = new Quaterniond(
                previousAxis.x * projection,
                previousAxis.y * projection,
                previousAxis.z * projection,
                parentDelta.w);
            if (twist.lengthSquared() < 1.0e-12) {
                twist.identity();
            } else {
                twist.normalize();
            }
            Quaterniond swing = new Quaterniond(parentDelta)
                .mul(new Quaterniond(twist).conjugate())
                .normalize();
            swing.mul(this.targetOrientation, this.targetOrientation).normalize();
            this.lastParentOrientation.set(parent);
        }

        /**
         * Non-stabilized axes follow the parent's whole rotation.
         */
        private void inheritFullParentRotation(StabilizerAxis bearing) {
            Quaterniond parent = parentOrientation(bearing, new Quaterniond());
            Quaterniond parentDelta = new Quaterniond(parent)
                .mul(new Quaterniond(this.lastParentOrientation).conjugate())
                .normalize();
            parentDelta.mul(this.targetOrientation, this.targetOrientation).normalize();
            this.lastParentOrientation.set(parent);
        }

        private void clampTargetPitch(StabilizerAxis bearing) {
            if (this.yawAxis) {
                if (!this.yawLimits.enabled()) {
                    this.nativeZeroDegrees = 0.0;
                    return;
                }
                Quaterniond parent = parentOrientation(bearing, new Quaterniond());
                Vector3d currentForward = this.targetOrientation.transform(
                    new Vector3d(this.aimLocalForward));
                Vector3d allowedForward =
                    this.yawLimits.limitDirection(currentForward, parent);
                Vector3d yawAxis = worldAxis(bearing, new Vector3d(), null);
                this.targetOrientation.set(rotated(
                    this.targetOrientation,
                    yawAxis,
                    Math.toDegrees(BearingServoMath.signedDirectionAngle(
                        currentForward,
                        allowedForward,
                        yawAxis))));
                if (this.directionReferenceInitialized) {
                    this.heldAimDirection.set(
                        this.yawLimits.limitDirection(this.heldAimDirection, parent));
                }
                Vector3d zeroForward = orientationForJointAngle(bearing, 0.0)
                    .transform(new Vector3d(this.aimLocalForward));
                this.nativeZeroDegrees =
                    this.yawLimits.nativeCenterDegrees(
                        zeroForward,
                        parent,
                        bearing.yawSign());
                return;
            }
            if (this.elevationFrameInitialized) {
                // Newton steps using a numerical derivative of elevation with respect to rotation.
                for (int i = 0; i < 6; i++) {
                    double currentElevation = physicalElevationDegrees(bearing, this.targetOrientation);
                    double clampedElevation = Mth.clamp(
                        currentElevation,
                        -this.depressionLimitDegrees,
                        this.elevationLimitDegrees);
                    double elevationError = clampedElevation - currentElevation;
                    if (Math.abs(elevationError) <= 1.0e-7) {
                        break;
                    }
                    Vector3d axis = worldAxis(bearing, new Vector3d(), null);
                    double probeDegrees = 0.25;
                    double positive = physicalElevationDegrees(
                        bearing, rotated(this.targetOrientation, axis, probeDegrees));
                    double negative = physicalElevationDegrees(
                        bearing, rotated(this.targetOrientation, axis, -probeDegrees));
                    double slope = (positive - negative) / (probeDegrees * 2.0);
                    if (Math.abs(slope) < 1.0e-6) {
                        break;
                    }
                    this.targetOrientation.set(rotated(
                        this.targetOrientation,
                        axis,
                        Mth.clamp(elevationError / slope, -45.0, 45.0)));
                }
                return;
            }

            double currentJointAngle =
                canonicalJointAngleDegrees(bearing, this.targetOrientation);
            double currentPhysical =
                (unwrapNear(currentJointAngle, this.zeroJointAngleDegrees)
                    - this.zeroJointAngleDegrees) * this.jointToElevationSign;
            double clampedPhysical = Mth.clamp(
                currentPhysical,
                -this.depressionLimitDegrees,
                this.elevationLimitDegrees);
            if (Math.abs(clampedPhysical - currentPhysical) <= 1.0e-8) {
                return;
            }
            Vector3d axis = worldAxis(bearing, new Vector3d(), null);
            double probeDegrees = 0.1;
            Quaterniond probe = rotated(this.targetOrientation, axis, probeDegrees);
            double probeAngle =
                unwrapNear(canonicalJointAngleDegrees(bearing, probe), currentJointAngle);
            double derivative = (probeAngle - currentJointAngle) / probeDegrees;
            if (Math.abs(derivative) <= 1.0e-6) {
                return;
            }
            double worldDegrees =
                (clampedPhysical - currentPhysical)
                    / (derivative * this.jointToElevationSign);
            this.targetOrientation.set(rotated(this.targetOrientation, axis, worldDegrees));
        }

        private double physicalElevationDegrees(
            StabilizerAxis bearing,
            Quaterniond childOrientation) {
            Vector3d childForward = new Quaterniond(childOrientation)
                .transform(new Vector3d(this.elevationLocalForward)).normalize();
            Vector3d parentUp = parentOrientation(bearing, new Quaterniond())
                .transform(new Vector3d(0.0, 1.0, 0.0)).normalize();
            return Math.toDegrees(Math.asin(Mth.clamp(childForward.dot(parentUp), -1.0, 1.0)));
        }

        private double canonicalJointAngleDegrees(
            StabilizerAxis bearing,
            Quaterniond childOrientation) {
            double jointAngle = bearing.jointAngle(
                parentOrientation(bearing, new Quaterniond()),
                childOrientation);
            return Double.isFinite(jointAngle) ? jointAngle : this.zeroJointAngleDegrees;
        }

        private Quaterniond orientationForJointAngle(
            StabilizerAxis bearing,
            double jointAngleDegrees) {
            return bearing.orientation(
                parentOrientation(bearing, new Quaterniond()),
                jointAngleDegrees);
        }

        private static double unwrapNear(double angle, double reference) {
            return reference + Mth.wrapDegrees(angle - reference);
        }

        // Steers the child body toward the held aim through the native hinge joint for one physics step.
        private void drive(
                StabilizerAxis bearing,
                SubLevelPhysicsSystem physicsSystem,
                double timeStep,
                Set<UUID> staffDriven,
                Set<UUID> staffCarriers,
                Map<UUID, Quaterniond> staffRotations,
                Map<UUID, Quaterniond> staffGoals
        ) {
            servoStep = null;
            Level level = bearing.getLevel();
            if (!this.initialized
                    || level == null
                    || level.getGameTime() - this.lastHeartbeat > HEARTBEAT_TOLERANCE_TICKS
                    || !BearingStabilizer.isBound(bearing)) {
                BearingStabilizer.releasePhysicalServo(bearing, !bearing.isRemoved());
                return;
            }
            if (BearingStabilizer.rootServerLevel(level) != physicsSystem.getLevel()) {
                return;
            }

            SubLevel childLevel = SubLevelContainer.getContainer(level).getSubLevel(this.childId);
            if (!(childLevel instanceof ServerSubLevel child) || child.isRemoved()) {
                BearingStabilizer.releasePhysicalServo(bearing, false);
                return;
            }

            SubLevel parentLevel = bearing.parentBody();
            ServerSubLevel parent = parentLevel instanceof ServerSubLevel serverParent ? serverParent : null;
            if (parent == child) {
                BearingStabilizer.releasePhysicalServo(bearing, false);
                return;
            }
            boolean mergeTransaction = SimulatedMergingGlueCompat.isActivelyMerging(child)
                    || this.jointActuationChild != null
                    && SimulatedMergingGlueCompat.isActivelyMerging(this.jointActuationChild)
                    || SimulatedMergingGlueCompat.isActivelyMerging(parent);
            if (mergeTransaction) {
                if (this.joint != null && this.joint.isValid()) {
                    this.joint.relax();
                }
                BearingStabilizer.parentOrientation(bearing, this.lastParentOrientation);
                this.targetOrientation.set(child.logicalPose().orientation());
                this.directionReferenceInitialized = false;
                this.directionReferenceMeasured = false;
                this.motorTarget.reset();
                this.motorResidual.reset();
                this.aimVelocity.reset();
                return;
            }

            if (this.joint != null && (this.jointParent != parent || this.jointChild != child)) {
                releaseJoint(bearing, false);
            }
            if (this.driveSelectionDirty && this.joint != null) {
                ServerSubLevel selectedDriveBody = selectDriveBody(child, parent);
                Quaterniond currentRotation = SableServoConstraints.fixedRotation(
                        physicsSystem.getLevel(),
                        selectedDriveBody.getUniqueId(),
                        this.childId
                );
                if (selectedDriveBody != this.jointActuationChild
                        || currentRotation == null
                        || Math.abs(currentRotation.dot(this.actuationFromChild))
                                < 0.999999999999) {
                    releaseJoint(bearing, false);
                }
            }
            this.driveSelectionDirty = false;
            if (this.joint == null || !this.joint.isValid() || !BearingStabilizer.ownsJoint(bearing)) {
                if (!createJoint(bearing, physicsSystem, parent, child)) {
                    return;
                }
            }

            boolean externallyCommanded = BearingServoMath.liveAimCommand(
                    this.lastAimCommandTick,
                    level.getGameTime()
            );
            if (this.aimInputWasLive
                    && !externallyCommanded
                    && this.directionReferenceInitialized) {
                this.targetOrientation.set(child.logicalPose().orientation());
                this.heldAimDirection.set(observedForward(bearing, child)).normalize();
                this.requestedAimDirection.set(this.heldAimDirection);
                this.parentAimTarget.set(this.heldAimDirection, BearingStabilizer.parentOrientation(
                        bearing,
                        new Quaterniond()
                ));
                resetFiniteModeHistory();
                this.finiteTargets = List.of();
                this.finiteOperatorDirection = null;
                this.finiteCompensationActive = false;
                this.sightCompensation.reset();
            }
            this.aimInputWasLive = externallyCommanded;

            SubLevel aimCarrier = BearingStabilizer.aimCarrier(bearing);
            boolean carrierGrabbed = aimCarrier != null
                    && staffCarriers.contains(aimCarrier.getUniqueId());
            Quaterniond staffMotorSolution = aimCarrier == null
                    ? null : staffRotations.get(aimCarrier.getUniqueId());
            boolean staffMotorCompensation = carrierGrabbed
                    && staffMotorSolution != null
                    && this.stabilizeWorld
                    && this.directionReferenceInitialized;
            if (carrierGrabbed != this.externalStaffMode) {
                this.motorTarget.reset();
                this.motorResidual.reset();
                this.aimVelocity.reset();
                this.parentTraverse.reset();
                this.externalStaffMode = carrierGrabbed;
            }
            this.staffYielding = staffDriven.contains(this.childId);
            if (!this.staffYielding) {
                this.staffYawReferenceInitialized = false;
            }
            if (this.staffYielding) {
                this.joint.relax();
                this.targetOrientation.set(child.logicalPose().orientation());
                BearingStabilizer.parentOrientation(bearing, this.lastParentOrientation);
                if (this.directionReferenceInitialized) {
                    this.targetOrientation.transform(this.aimLocalForward, this.heldAimDirection).normalize();
                }
                this.operatorMotion.reset();
                this.parentTraverse.reset();
                this.motorTarget.reset();
                this.motorResidual.reset();
                this.aimVelocity.reset();
                this.aimLandingRemaining = 0.0;
                this.finiteTargets = List.of();
                this.finiteOperatorDirection = null;
                this.finiteCompensationActive = false;
                this.sightCompensation.reset();
                prepareStaffYieldStep(
                        bearing,
                        parent,
                        child,
                        aimCarrier,
                        staffGoals.get(this.childId),
                        timeStep
                );
                return;
            }
            boolean parentCarrierGrabbed = !this.yawAxis
                    && parent != null
                    && staffCarriers.contains(parent.getUniqueId());
            if (parentCarrierGrabbed != this.staffParentHolding) {
                resetFiniteModeHistory();
                this.staffParentHolding = parentCarrierGrabbed;
                if (parentCarrierGrabbed) {
                    this.targetOrientation.set(child.logicalPose().orientation());
                    if (this.directionReferenceInitialized) {
                        this.heldAimDirection.set(observedForward(bearing, child)).normalize();
                    }
                    this.finiteTargets = List.of();
                    this.finiteOperatorDirection = null;
                    this.finiteCompensationActive = false;
                    this.sightCompensation.reset();
                    this.lastAimCommandTick = Long.MIN_VALUE;
                }
            }
            refreshFiniteDirection(bearing);
            this.finiteModeRecoveryRemaining = Math.max(0.0, this.finiteModeRecoveryRemaining - timeStep);
            if (this.stabilizeWorld) {
                inheritParentSwing(bearing);
            } else {
                inheritFullParentRotation(bearing);
                if (BearingServoMath.liveAimCommand(this.lastAimCommandTick, level.getGameTime())) {
                    this.requestedAimDirection.set(this.parentAimTarget.worldDirection(BearingStabilizer.parentOrientation(
                            bearing,
                            new Quaterniond()
                    )));
                }
            }
            projectTargetOntoJoint(bearing);

            boolean limitReturning = this.yawAxis
                    && this.yawLimits.enabled()
                    && this.yawStops.transitioning();
            if (limitReturning && this.directionReferenceInitialized) {
                this.heldAimDirection.set(this.yawLimits.limitDirection(observedForward(bearing, child),
                        BearingStabilizer.parentOrientation(bearing, new Quaterniond())));
                this.operatorMotion.reset();
            }
            double mechanicalRequestDegrees = !this.staffParentHolding && !limitReturning
                    ? this.mechanicalDegreesPerSecond * timeStep : 0.0;
            double operatorAngularVelocity = !this.staffParentHolding && !limitReturning
                    ? Math.toRadians(this.mechanicalDegreesPerSecond) : 0.0;

            boolean parentMovedTraverseChanged = false;
            Vector3d compensatedTraverseDirection = new Vector3d(this.heldAimDirection);
            if (this.directionReferenceInitialized && this.stabilizeWorld) {
                Vector3d worldAxis = BearingStabilizer.worldAxis(bearing, new Vector3d(), null);
                if (this.yawAxis && this.yawLimits.enabled()
                        || !this.yawAxis && (!this.finiteTargets.isEmpty()
                        || BearingServoMath.liveAimCommand(this.lastAimCommandTick, level.getGameTime()))) {
                    Vector3d limitedAim = limitAimDirection(this.heldAimDirection,
                            BearingStabilizer.parentOrientation(bearing, new Quaterniond()));
                    if (limitedAim.distanceSquared(this.heldAimDirection) > 1.0e-12) {
                        this.operatorMotion.reset();
                    }
                    this.heldAimDirection.set(limitedAim);
                }
                compensatedTraverseDirection.set(this.heldAimDirection);
                if (!limitReturning && BearingServoMath.liveAimCommand(
                        this.lastAimCommandTick,
                        level.getGameTime()
                )) {
                    double maxVelocity = Math.toRadians(this.maxDegreesPerSecond);
                    double remainingError = operatorError(
                            bearing,
                            this.heldAimDirection,
                            this.requestedAimDirection
                    );
                    if (BearingServoMath.followParentDuringTraverse(remainingError, maxVelocity, timeStep)) {
                        Quaterniond parentNow = BearingStabilizer.parentOrientation(
                                bearing,
                                new Quaterniond()
                        );
                        Vector3d parentMovedAim = this.parentTraverse.carriedDirection(
                                this.heldAimDirection,
                                parentNow
                        );
                        double carriedError = operatorError(
                                bearing,
                                this.heldAimDirection,
                                parentMovedAim
                        );
                        double parentContribution = BearingServoMath.boundParentTraverse(
                                remainingError,
                                carriedError
                        );
                        if (this.yawAxis) {
                            Quaterniond parentRotation = new Quaterniond().rotationAxis(
                                    parentContribution,
                                    worldAxis.x,
                                    worldAxis.y,
                                    worldAxis.z
                            );
                            parentRotation.transform(this.heldAimDirection).normalize();
                        } else {
                            this.heldAimDirection.set(advancePitchAim(
                                    bearing,
                                    this.heldAimDirection,
                                    this.requestedAimDirection,
                                    worldAxis,
                                    parentContribution
                            ));
                        }
                        this.heldAimDirection.set(limitAimDirection(this.heldAimDirection, parentNow));
                        compensatedTraverseDirection.set(this.heldAimDirection);
                        remainingError = operatorError(
                                bearing,
                                this.heldAimDirection,
                                this.requestedAimDirection
                        );
                        parentMovedTraverseChanged = Math.abs(remainingError) > 1.0e-8;
                    }
                    double step = this.operatorMotion.advance(
                            remainingError,
                            maxVelocity,
                            timeStep
                    );
                    Vector3d next = this.yawAxis
                            ? BearingServoMath.rotateAimDirection(
                            this.heldAimDirection,
                            this.requestedAimDirection,
                            worldAxis,
                            step
                    )
                            : advancePitchAim(
                                    bearing,
                                    this.heldAimDirection,
                                    this.requestedAimDirection,
                                    worldAxis,
                                    step
                            );
                    mechanicalRequestDegrees = Math.toDegrees(
                            operatorError(bearing, this.heldAimDirection, next)
                    );
                    this.sightCompensation.advance(
                            remainingError,
                            Math.toRadians(mechanicalRequestDegrees)
                    );
                    operatorAngularVelocity = this.operatorMotion.velocity();
                    this.heldAimDirection.set(next);
                    this.heldAimDirection.set(limitAimDirection(
                            this.heldAimDirection,
                            BearingStabilizer.parentOrientation(bearing, new Quaterniond())
                    ));
                } else if (Math.abs(mechanicalRequestDegrees) > 1.0e-8) {
                    this.operatorMotion.reset();
                    Quaterniond byTimestepRotation = new Quaterniond().rotationAxis(
                            Math.toRadians(mechanicalRequestDegrees),
                            worldAxis.x,
                            worldAxis.y,
                            worldAxis.z
                    );
                    byTimestepRotation.transform(this.heldAimDirection);
                } else {
                    this.operatorMotion.reset();
                }
                Vector3d mechanicalDirection = this.targetOrientation.transform(
                        new Vector3d(this.aimLocalForward)
                );
                double mechanicalCorrection = operatorError(
                        bearing,
                        mechanicalDirection,
                        this.heldAimDirection
                );
                rotateMechanically(bearing, Math.toDegrees(mechanicalCorrection));
            } else if (!limitReturning && BearingServoMath.liveAimCommand(
                    this.lastAimCommandTick,
                    level.getGameTime()
            )) {
                Vector3d currentFixedForward = this.targetOrientation.transform(
                        new Vector3d(this.aimLocalForward)
                );
                double remainingError = operatorError(
                        bearing,
                        currentFixedForward,
                        this.requestedAimDirection
                );
                if (!this.stabilizeWorld && this.operatorMotion.restartIfReversing(remainingError)) {
                    this.targetOrientation.set(child.logicalPose().orientation());
                    projectTargetOntoJoint(bearing);
                    currentFixedForward = this.targetOrientation.transform(
                            new Vector3d(this.aimLocalForward)
                    );
                    remainingError = operatorError(
                            bearing,
                            currentFixedForward,
                            this.requestedAimDirection
                    );
                    this.motorTarget.reset();
                    this.motorResidual.reset();
                }
                mechanicalRequestDegrees = Math.toDegrees(this.operatorMotion.advanceDamped(
                        remainingError,
                        Math.toRadians(this.maxDegreesPerSecond),
                        timeStep
                ));
                this.sightCompensation.advance(
                        remainingError,
                        Math.toRadians(mechanicalRequestDegrees)
                );
                operatorAngularVelocity = this.operatorMotion.velocity();
                rotateMechanically(bearing, mechanicalRequestDegrees);
            } else {
                this.operatorMotion.reset();
                rotateMechanically(bearing, mechanicalRequestDegrees);
                if (this.directionReferenceInitialized) {
                    this.targetOrientation.transform(this.aimLocalForward, this.heldAimDirection).normalize();
                }
            }
            this.parentTraverse.observe(BearingStabilizer.parentOrientation(bearing, new Quaterniond()));

            clampTargetPitch(bearing);
            if (!BearingStabilizer.isFinite(this.targetOrientation) || !BearingStabilizer.isFinite(this.localOffset)) {
                return;
            }

            Quaterniond frameA = BearingServoMath.hingeFrame(bearing.parentFrame(), 0.0);
            Quaterniond frameB = BearingServoMath.hingeFrame(
                    bearing.childFrame(),
                    Math.toRadians(this.nativeZeroDegrees)
            );
            Vector3d targetAnchor = bearing.parentAnchor().add(this.localOffset);
            Vector3d anchorDelta = targetAnchor.sub(this.parentLocalAnchor, new Vector3d());
            double maxAnchorCorrection = Math.max(0.0, timeStep);
            if (anchorDelta.length() > maxAnchorCorrection) {
                anchorDelta.normalize(maxAnchorCorrection);
            }
            this.parentLocalAnchor.add(anchorDelta);
            this.joint.hinge().setFrame1(this.parentLocalAnchor, frameA);

            double angleDegrees = canonicalJointAngleDegrees(bearing, child.logicalPose().orientation());
            double currentAngle = Math.toRadians(angleDegrees - this.nativeZeroDegrees);
            if (!Double.isFinite(this.lastNativeZeroDegrees)
                    || Math.abs(Mth.wrapDegrees(this.lastNativeZeroDegrees - this.nativeZeroDegrees)) > 1.0e-7) {
                this.motorTarget.reset();
                this.motorResidual.reset();
                this.pitchStops.reset();
                this.yawStops.reset();
                this.aimVelocity.reset();
                this.lastNativeZeroDegrees = this.nativeZeroDegrees;
            }
            if (this.yawAxis && this.yawLimits.enabled()) {
                double limitRadians = Math.min(3.1415925535897933, this.yawLimits.halfRangeRadians());
                this.yawStops.update(-limitRadians, limitRadians, currentAngle, timeStep);
                currentAngle = this.yawStops.reference();
            }
            double nativeMotorAngle = this.yawAxis ? currentAngle : 0.0;
            this.joint.hinge().setFrame2(
                    this.actuationLocalPivot,
                    new Quaterniond(this.actuationFromChild).mul(this.yawAxis
                            ? BearingServoMath.yawMotorFrame(frameB, nativeMotorAngle) : frameB)
            );
            Quaterniond parentWorldFrame = parent == null
                    ? new Quaterniond(frameA)
                    : new Quaterniond(parent.logicalPose().orientation()).mul(frameA);
            this.joint.driveFrame(
                    parentWorldFrame,
                    this.yawAxis
                            ? new Quaterniond(this.actuationFromChild).mul(
                                    BearingServoMath.yawMotorFrame(frameB, nativeMotorAngle)
                            )
                            : new Quaterniond(this.actuationFromChild).mul(frameB),
                    new Vector3d(this.jointActuationChild.getMassTracker().getCenterOfMass())
            );
            double targetAngle = Math.toRadians(
                    canonicalJointAngleDegrees(bearing, this.targetOrientation) - this.nativeZeroDegrees
            );
            Vector3d worldAxis = BearingStabilizer.worldAxis(bearing, new Vector3d(), null);
            Vector3d parentAngularVelocity = parent == null
                    ? new Vector3d()
                    : physicsSystem.getPipeline().getAngularVelocity(parent, new Vector3d());
            double stabilizeRate = this.directionReferenceInitialized
                    ? BearingServoMath.stabilizationRate(
                            this.heldAimDirection,
                            worldAxis,
                            parentAngularVelocity
                    )
                    : -parentAngularVelocity.dot(worldAxis);
            double mechanicalRequestVelocity = Math.toRadians(mechanicalRequestDegrees) / timeStep;
            if (BearingServoMath.liveAimCommand(
                    this.lastAimCommandTick,
                    level.getGameTime()
            ) && Math.abs(mechanicalRequestVelocity) > 1.0e-6) {
                this.aimLandingRemaining = 0.15;
            } else {
                this.aimLandingRemaining = Math.max(0.0, this.aimLandingRemaining - timeStep);
            }
            double feedForwardRate = operatorAngularVelocity
                    + (this.stabilizeWorld && !parentMovedTraverseChanged ? stabilizeRate : 0.0);
            double motorGoal = BearingServoMath.wrapRadians(targetAngle);
            if (this.stabilizeWorld && this.directionReferenceInitialized) {
                if (!carrierGrabbed || staffMotorCompensation) {
                    Vector3d actualForward = observedForward(bearing, child);
                    double directionError = operatorError(bearing, actualForward, this.heldAimDirection);
                    motorGoal = BearingServoMath.wrapRadians(currentAngle + directionError);
                }
            }
            if (!this.yawAxis) {
                double upper = nativeLimit(this.depressionLimitDegrees);
                double lower = nativeLimit(this.elevationLimitDegrees);
                double nativeMin = this.jointToElevationSign > 0.0 ? -upper : -lower;
                double nativeMax = this.jointToElevationSign > 0.0 ? lower : upper;
                this.pitchStops.update(nativeMin, nativeMax, currentAngle, timeStep);
                this.joint.hinge().setLimit(
                        ConstraintJointAxis.ANGULAR_X,
                        this.pitchStops.min(),
                        this.pitchStops.max()
                );
                motorGoal = this.pitchStops.goal(motorGoal, currentAngle, timeStep);
                if (this.pitchStops.transitioning()) {
                    feedForwardRate = BearingServoMath.wrapRadians(motorGoal - currentAngle) / timeStep;
                }
            }
            if (this.yawAxis && this.yawLimits.enabled()) {
                this.joint.hinge().setLimit(
                        ConstraintJointAxis.ANGULAR_X,
                        this.yawStops.nativeMin(),
                        this.yawStops.nativeMax()
                );
                motorGoal = this.yawStops.goal(motorGoal, timeStep);
                if (this.yawStops.transitioning()) {
                    feedForwardRate = BearingServoMath.wrapRadians(motorGoal - currentAngle) / timeStep;
                } else if ((motorGoal <= this.yawStops.min() + 1.0e-7 && feedForwardRate < 0.0)
                        || (motorGoal >= this.yawStops.max() - 1.0e-7 && feedForwardRate > 0.0)) {
                    feedForwardRate = 0.0;
                }
            }
            limitReturning = this.yawAxis
                    && this.yawLimits.enabled()
                    && this.yawStops.transitioning();
            if (limitReturning && this.directionReferenceInitialized) {
                this.heldAimDirection.set(this.yawLimits.limitDirection(observedForward(bearing, child),
                        BearingStabilizer.parentOrientation(bearing, new Quaterniond())));
                this.operatorMotion.reset();
            }
            double targetVelocity = limitReturning || (this.pitchStops.transitioning() && !this.yawAxis)
                    ? feedForwardRate
                    : feedForwardRate + mechanicalRequestVelocity - operatorAngularVelocity;
            boolean seedPredictor = this.stabilizeWorld
                    && !limitReturning
                    && (!this.externalStaffMode || staffMotorCompensation)
                    && (!this.pitchStops.transitioning() || this.yawAxis);
            if (seedPredictor && !staffMotorCompensation) {
                this.motorTarget.predictHeldRate(
                        motorGoal,
                        targetVelocity,
                        mechanicalRequestVelocity,
                        operatorAngularVelocity,
                        timeStep
                );
            } else if (!seedPredictor) {
                this.motorTarget.velocity(motorGoal, targetVelocity, timeStep);
            }
            ServerSubLevel inertiaReference = child;
            double assemblyInertia = assemblyInertiaAtPivot(
                    inertiaReference,
                    parent,
                    child.logicalPose().transformPosition(new Vector3d(this.childLocalPivot)),
                    worldAxis
            );
            BearingServoMath.Motor motor = BearingServoMath.motor(
                    assemblyInertia,
                    Double.POSITIVE_INFINITY
            );
            boolean operatorMoving = Math.abs(mechanicalRequestVelocity) > 1.0e-6;
            boolean aimLanding = BearingServoMath.liveAimCommand(
                    this.lastAimCommandTick,
                    level.getGameTime()
            ) && this.maxDegreesPerSecond > 0.0 && this.aimLandingRemaining > 0.0
                    && !limitReturning && (!this.pitchStops.transitioning() || this.yawAxis);
            boolean pitchLimitReturning = this.pitchStops.transitioning() && !this.yawAxis;
            boolean resetResidual = operatorMoving
                    || aimLanding
                    || limitReturning
                    || pitchLimitReturning;
            if (resetResidual) {
                this.motorResidual.reset();
            }
            double residual = resetResidual ? 0.0
                    : seedPredictor
                    ? this.motorResidual.update(motorGoal, currentAngle, timeStep)
                    : this.motorResidual.update(motorGoal, currentAngle);
            double parentWorldRate = this.stabilizeWorld
                    ? 0.0 : parentAngularVelocity.dot(worldAxis);
            double fixedParentPrediction = this.stabilizeWorld
                    ? 0.0 : parentWorldRate * (
                            timeStep + motor.damping() / motor.stiffness()
                    );
            Vector3d toolAimDirection = this.yawAxis
                    ? compensatedTraverseDirection
                    : BearingServoMath.pitchDirection(
                            compensatedTraverseDirection,
                            pitchHeading(bearing),
                            BearingStabilizer.parentOrientation(bearing, new Quaterniond())
                    );
            double parentMovedTraverseRate = parentMovedTraverseChanged
                    ? -BearingServoMath.stabilizationRate(
                            toolAimDirection,
                            worldAxis,
                            parentAngularVelocity
                    )
                    : 0.0;
            double parentMovedTraversePrediction = parentMovedTraverseRate * (
                    timeStep + motor.damping() / motor.stiffness()
            );
            double traverseWorldRate = operatorAngularVelocity + parentMovedTraverseRate;
            this.diagnosticParentTraverse = parentMovedTraverseChanged;
            this.diagnosticTraverseParentRate = parentMovedTraverseRate;
            this.diagnosticWorldTraverseRate = traverseWorldRate;
            double requestedMotorGoal = limitReturning
                    ? BearingServoMath.wrapRadians(motorGoal - nativeMotorAngle)
                    : this.stabilizeWorld
                    ? BearingServoMath.servoGoal(
                            BearingServoMath.wrapRadians(motorGoal - nativeMotorAngle + residual),
                            traverseWorldRate,
                            traverseWorldRate,
                            timeStep,
                            motor
                    )
                    : BearingServoMath.manualWorldMotorGoal(
                            BearingServoMath.wrapRadians(motorGoal - nativeMotorAngle + residual),
                            operatorAngularVelocity,
                            parentWorldRate,
                            timeStep,
                            motor
                    );

            Vector3d outputForward = observedForward(bearing, child);
            Quaterniond parentOrientation = BearingStabilizer.parentOrientation(
                    bearing,
                    new Quaterniond()
            );
            Vector3d nativeAxis = bearing.localAxis();
            double aimAngularVelocity;
            if (this.stabilizeWorld) {
                Vector3d observedWorldForward = this.yawAxis
                        ? outputForward
                        : BearingServoMath.pitchDirection(
                                outputForward,
                                outputForward,
                                parentOrientation
                        );
                Vector3d commandedWorldForward = this.yawAxis
                        ? compensatedTraverseDirection
                        : BearingServoMath.pitchDirection(
                                compensatedTraverseDirection,
                                outputForward,
                                parentOrientation
                        );
                Vector3d requestedWorldForward = this.yawAxis
                        ? this.heldAimDirection
                        : BearingServoMath.pitchDirection(
                                this.heldAimDirection,
                                outputForward,
                                parentOrientation
                        );
                aimAngularVelocity = this.aimVelocity.sampleCompensated(
                        observedWorldForward,
                        commandedWorldForward,
                        requestedWorldForward,
                        parentOrientation,
                        nativeAxis,
                        timeStep
                );
            } else {
                Vector3d localForward = parentOrientation.transformInverse(
                        new Vector3d(outputForward)
                );
                Vector3d localAxis = parentOrientation.transformInverse(
                        new Vector3d(worldAxis)
                );
                aimAngularVelocity = this.aimVelocity.sample(
                        localForward,
                        localAxis,
                        timeStep
                );
            }
            if (aimLanding && (!this.yawAxis || !this.yawLimits.enabled()
                    || !(Math.abs(operatorError(
                    bearing,
                    outputForward,
                    this.requestedAimDirection
            )) > Math.PI))) {
                double heldCorrection = this.stabilizeWorld
                        ? operatorError(bearing, outputForward, compensatedTraverseDirection)
                        : 0.0;
                if (this.stabilizeWorld && !this.yawAxis) {
                    double clampedOutput = Math.clamp(
                            currentAngle + heldCorrection,
                            this.pitchStops.min(),
                            this.pitchStops.max()
                    );
                    heldCorrection = clampedOutput - currentAngle;
                }
                double remainingAimError = operatorError(
                        bearing,
                        outputForward,
                        this.requestedAimDirection
                );
                double requestedAngle = currentAngle + remainingAimError;
                if (!this.yawAxis) {
                    requestedAngle = Math.clamp(
                            requestedAngle,
                            this.pitchStops.min(),
                            this.pitchStops.max()
                    );
                }
                double operatorCorrection = BearingServoMath.operatorCorrection(
                        requestedAngle - currentAngle,
                        heldCorrection
                );
                double carrierSlip = this.stabilizeWorld
                        ? heldCorrection + parentMovedTraversePrediction
                        : fixedParentPrediction;
                requestedMotorGoal = BearingServoMath.boundOperatorMotorGoal(
                        requestedMotorGoal,
                        BearingServoMath.wrapRadians(
                                currentAngle + operatorCorrection - nativeMotorAngle
                        ),
                        BearingServoMath.wrapRadians(currentAngle - nativeMotorAngle),
                        carrierSlip
                );
                if (!this.externalStaffMode) {
                    requestedMotorGoal = BearingServoMath.brakeAimMotorGoal(
                            requestedMotorGoal,
                            operatorCorrection,
                            aimAngularVelocity,
                            timeStep,
                            motor
                    );
                }
            }
            requestedMotorGoal = limitYawMotorGoal(requestedMotorGoal);
            this.joint.drive(requestedMotorGoal, motor);
            if (aimCarrier instanceof ServerSubLevel motorCarrier) {
                boolean modelReady = parent != null;
                if (this.stabilizeWorld && this.finiteTargets.isEmpty()) {
                    modelReady &= seedPredictor
                            && this.directionReferenceInitialized
                            && !this.pitchStops.transitioning()
                            && Math.abs(BearingServoMath.wrapRadians(motorGoal - currentAngle))
                            < Math.toRadians(10.0);
                }
                boolean atPitchStop = (!this.finiteTargets.isEmpty()
                        || this.staffParentHolding
                        || BearingServoMath.liveAimCommand(this.lastAimCommandTick, level.getGameTime()))
                        && !this.yawAxis
                        && (motorGoal <= this.pitchStops.min() + 1.0e-5
                        || motorGoal >= this.pitchStops.max() - 1.0e-5);
                boolean eligible = modelReady
                        && this.directionReferenceInitialized
                        && seedPredictor
                        && !atPitchStop
                        && (!this.yawAxis || !this.yawLimits.enabled()
                        || (!(motorGoal <= this.yawStops.min() + 1.0e-5)
                        && !(motorGoal >= this.yawStops.max() - 1.0e-5)))
                        && Math.abs(BearingServoMath.wrapRadians(motorGoal - currentAngle))
                        < Math.toRadians(10.0)
                        && (!this.finiteTargets.isEmpty()
                        || (!operatorMoving && !aimLanding));
                this.servoStep = new ServoStep(
                        bearing,
                        this,
                        parent,
                        child,
                        motorCarrier,
                        new Quaterniond(frameA),
                        this.yawAxis
                                ? BearingServoMath.yawMotorFrame(frameB, nativeMotorAngle)
                                : new Quaterniond(frameB),
                        requestedMotorGoal,
                        motor,
                        modelReady,
                        eligible
                );
            }
            if (Math.abs(BearingServoMath.wrapRadians(motorGoal - currentAngle)) > 1.0e-6
                    || anchorDelta.lengthSquared() > 1.0e-12) {
                physicsSystem.getPipeline().wakeUp(child);
                if (parent != null) {
                    physicsSystem.getPipeline().wakeUp(parent);
                }
            }
            bearing.publishTarget(Math.toDegrees(motorGoal) + this.nativeZeroDegrees);
        }

        private double limitYawMotorGoal(double goal) {
            return yawAxis && yawLimits.enabled() ? yawStops.motorGoal(goal) : goal;
        }

        /**
         * Angle between two aim directions about the bearing axis, measured in the parent frame; a pitch
         * axis compares only the elevation part of each direction.
         */
        private double operatorError(StabilizerAxis bearing, Vector3d from, Vector3d to) {
            Quaterniond parent = parentOrientation(bearing, new Quaterniond());
            if (yawAxis && yawLimits.enabled() && bearing.uprightAxis())
                return yawLimits.errorRadians(from, to, parent, bearing.yawSign());
            if (!yawAxis) {
                Vector3d heading = pitchHeading(bearing);
                from = BearingServoMath.pitchDirection(from, heading, parent);
                to = BearingServoMath.pitchDirection(to, heading, parent);
            }
            return BearingServoMath.parentRelativeDirectionAngle(parent, bearing.localAxis(), from, to);
        }

        private Vector3d pitchHeading(StabilizerAxis bearing) {
            SubLevel child = jointChild != null ? jointChild
                    : SubLevelContainer.getContainer(bearing.getLevel()).getSubLevel(childId);
            return child instanceof ServerSubLevel exact
                    ? observedForward(bearing, exact) : targetOrientation.transform(new Vector3d(aimLocalForward));
        }

        private Vector3d advancePitchAim(StabilizerAxis bearing, Vector3d held, Vector3d requested,
                                         Vector3d axis, double step) {
            return BearingServoMath.advancePitchDirection(held, requested, axis, pitchHeading(bearing),
                    parentOrientation(bearing, new Quaterniond()), step);
        }

        private void prepareStaffYieldStep(StabilizerAxis bearing, ServerSubLevel parent, ServerSubLevel child,
                                           SubLevel carrier, Quaterniond grabbedGoal, double expectedDt) {
            boolean fixedCommandOwnedByTwoMovingBodies = parent != null && carrier instanceof ServerSubLevel;
            if (yawAxis && yawLimits.enabled())
                clampTargetPitch(bearing);

            Quaterniond frameA = BearingServoMath.hingeFrame(bearing.parentFrame(), 0.0);
            Quaterniond frameB = BearingServoMath.hingeFrame(bearing.childFrame(), Math.toRadians(nativeZeroDegrees));
            double angle = Math.toRadians(canonicalJointAngleDegrees(bearing, child.logicalPose().orientation()) - nativeZeroDegrees);
            if (yawAxis && yawLimits.enabled()) {
                double halfRange = Math.min(3.1415925535897933, yawLimits.halfRangeRadians());
                yawStops.update(-halfRange, halfRange, angle, expectedDt);
                angle = yawStops.reference();
                joint.hinge().setLimit(ConstraintJointAxis.ANGULAR_X, yawStops.nativeMin(), yawStops.nativeMax());
            }
            if (yawAxis)
                frameB = BearingServoMath.yawMotorFrame(frameB, angle);
            Quaterniond worldA = parent == null ? new Quaterniond(frameA)
                    : new Quaterniond(parent.logicalPose().orientation()).mul(frameA);
            if (fixedCommandOwnedByTwoMovingBodies && yawAxis && !yawLimits.enabled()
                    && grabbedGoal != null && stabilizeWorld) {
                if (!staffYawReferenceInitialized) {
                    child.logicalPose().orientation().transformInverse(observedForward(bearing, child),
                            staffYawLocalRay).normalize();
                    staffAttachmentChildFrame.set(child.logicalPose().orientation()).conjugate()
                            .mul(worldA).normalize();
                    staffYawReferenceInitialized = true;
                }
                double heldAway = BearingServoMath.jointAngle(worldA,
                        new Quaterniond(child.logicalPose().orientation()).mul(staffAttachmentChildFrame));
                frameB = BearingServoMath.yawMotorFrame(staffAttachmentChildFrame, heldAway);
            }
            joint.hinge().setFrame1(parentLocalAnchor, frameA);
            Quaterniond nativeFrameB = new Quaterniond(actuationFromChild).mul(frameB);
            joint.hinge().setFrame2(actuationLocalPivot, nativeFrameB);
            joint.driveFrame(worldA, nativeFrameB, new Vector3d(jointActuationChild.getMassTracker().getCenterOfMass()));
            double goal = 0.0;
            BearingServoMath.Motor staffMotor = new BearingServoMath.Motor(0.0, 0.0, 0.0);
            if (fixedCommandOwnedByTwoMovingBodies && yawAxis && !yawLimits.enabled()
                    && grabbedGoal != null && stabilizeWorld) {
                Vector3d worldAxis = worldAxis(bearing, new Vector3d(), null);
                double inertia = assemblyInertiaAtPivot(child, parent,
                        child.logicalPose().transformPosition(new Vector3d(childLocalPivot)), worldAxis);
                staffMotor = BearingServoMath.motor(inertia,
                        Double.POSITIVE_INFINITY);
                goal = BearingServoMath.wrapRadians(Math.toRadians(
                        canonicalJointAngleDegrees(bearing, grabbedGoal) - nativeZeroDegrees) - angle);
                grabbedGoal.transform(staffYawLocalRay, heldAimDirection).normalize();
                joint.drive(goal, staffMotor);
            }
            if (fixedCommandOwnedByTwoMovingBodies) {
                servoStep = new ServoStep(bearing, this, parent, child, (ServerSubLevel) carrier, frameA, frameB, goal,
                        staffMotor, true,
                        yawAxis && grabbedGoal != null && directionReferenceInitialized && stabilizeWorld);
            }
        }

        private double nativeLimit(double elevationDegrees) {
            double amplitude = Math.max(1.0e-6, elevationAmplitude);
            double ratio = Math.sin(Math.toRadians(elevationDegrees)) / amplitude;
            return Math.asin(Mth.clamp(ratio, 0.0, 1.0));
        }

        /** Moment of inertia of a body about an axis through the given local pivot, parallel-axis term included. */
        private static double inertiaAtPivot(ServerSubLevel body, Vector3d localPivot, Vector3d localAxis) {
            MassData mass = body.getMassTracker();
            Vector3d arm = new Vector3d(localPivot).sub(mass.getCenterOfMass());
            return BearingServoMath.pivotInertia(mass.getInertiaTensor().transform(localAxis, new Vector3d()).dot(localAxis),
                    mass.getMass(), arm, localAxis);
        }

        /**
         * Sums the inertia about the world pivot over the root body, the bodies carried by assembled swivel
         * bearings on it and its Synaxis-welded bodies, skipping the excluded parent.
         */
        private static double assemblyInertiaAtPivot(ServerSubLevel root, ServerSubLevel excludedParent,
                                                     Vector3d rootPivot, Vector3d rootAxis) {
            Set<UUID> visited = new HashSet<>();
            ArrayDeque<ServerSubLevel> pending = new ArrayDeque<>();
            pending.add(root);
            double inertia = 0.0;
            ServerLevel level = rootServerLevel(root.getLevel());
            ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            while (!pending.isEmpty()) {
                ServerSubLevel image = pending.removeFirst();
                if (image == excludedParent || image.isRemoved() || !visited.add(image.getUniqueId()))
                    continue;
                MassData mass = image.getMassTracker();
                if (mass != null && mass.getCenterOfMass() != null) {
                    Vector3d pivot = image.logicalPose().transformPositionInverse(new Vector3d(rootPivot));
                    Vector3d axis = image.logicalPose().orientation().transformInverse(new Vector3d(rootAxis));
                    inertia += inertiaAtPivot(image, pivot, axis);
                }
                for (BlockEntitySubLevelActor actor : image.getPlot().getBlockEntityActors()) {
                    if (actor instanceof SwivelBearingBlockEntity swivel && swivel.isAssembled()) {
                        SubLevel nested = container.getSubLevel(swivel.getSubLevelID());
                        if (nested instanceof ServerSubLevel exact)
                            pending.addLast(exact);
                    }
                }
                for (UUID id : SynaxisWeldCompat.expandFixedWeldedSublevels(level, Set.of(image.getUniqueId()))) {
                    if (visited.contains(id))
                        continue;
                    SubLevel weldedImage = container.getSubLevel(id);
                    if (weldedImage instanceof ServerSubLevel exact)
                        pending.addLast(exact);
                }
            }
            return Math.max(0.01, inertia);
        }

        /**
         * Picks the welded body with the largest inertia about the twist axis to carry the actuation joint;
         * the previous choice is kept unless another body clearly outweighs it.
         */
        private ServerSubLevel selectDriveBody(ServerSubLevel mechanicalChild, ServerSubLevel parent) {
            ServerLevel level = rootServerLevel(mechanicalChild.getLevel());
            Set<UUID> component = SynaxisWeldCompat.expandFixedWeldedSublevels(level,
                    Set.of(mechanicalChild.getUniqueId()));
            // The parent is welded into the child's group: drive the child itself.
            if (parent != null && component.contains(parent.getUniqueId()))
                return mechanicalChild;
            Vector3d axis = new Vector3d(childTwistAxis);
            Map<UUID, RigidWeldGeometry.Geometry> geometry = SableServoConstraints.fixedGeometry(level,
                    childId, childLocalPivot, axis);
            ServerSubLevel selected = mechanicalChild;
            double bestInertia = 2.0 * inertiaAtPivot(mechanicalChild, childLocalPivot, axis);
            if (jointActuationChild != null && component.contains(jointActuationChild.getUniqueId())
                    && !jointActuationChild.isRemoved() && jointActuationChild.getMassTracker() != null) {
                RigidWeldGeometry.Geometry retained = geometry.get(jointActuationChild.getUniqueId());
                if (retained != null && jointActuationChild.getPlot().contains(retained.anchor())
                        && jointActuationChild.getMassTracker().getCenterOfMass() != null) {
                    double retainedInertia = inertiaAtPivot(jointActuationChild,
                            retained.anchor(), retained.axis());
                    if (retainedInertia >= 0.5 * bestInertia) {
                        selected = jointActuationChild;
                        bestInertia = Math.max(bestInertia, 1.25 * retainedInertia);
                    }
                }
            }
            ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            for (UUID id : component) {
                if (!(container.getSubLevel(id) instanceof ServerSubLevel image)
                        || image.isRemoved() || image.getMassTracker() == null
                        || image.getMassTracker().getCenterOfMass() == null)
                    continue;
                RigidWeldGeometry.Geometry candidateGeometry = geometry.get(id);
                if (candidateGeometry == null)
                    continue;
                Vector3d pivot = candidateGeometry.anchor();
                if (!isFinite(pivot) || !image.getPlot().contains(pivot))
                    continue;
                double inertia = inertiaAtPivot(image, pivot, candidateGeometry.axis());
                if (inertia > bestInertia) {
                    bestInertia = inertia;
                    selected = image;
                }
            }
            return selected;
        }

        private boolean createJoint(StabilizerAxis bearing, SubLevelPhysicsSystem system,
                                    ServerSubLevel parent, ServerSubLevel child) {
            if (!bearing.childAnchor(childLocalPivot) || bearing.childFrame() == null
                    || !child.getPlot().contains(childLocalPivot))
                return false;
            Vector3d worldPivot = new Vector3d(childLocalPivot);
            child.logicalPose().transformPosition(worldPivot);
            if (parent != null)
                parent.logicalPose().transformPositionInverse(worldPivot);
            Vector3d parentCenter = bearing.parentAnchor();
            if (!isFinite(worldPivot) || worldPivot.distance(parentCenter) > MAX_BINDING_ANCHOR_DISTANCE_BLOCKS || parent != null
                    && !parent.getPlot().contains(worldPivot))
                return false;
            parentLocalAnchor.set(worldPivot);
            jointPlateFacing = bearing.plateFacing();
            ServerSubLevel selected = selectDriveBody(child, parent);
            Quaterniond geometric = SableServoConstraints.fixedRotation(system.getLevel(),
                    selected.getUniqueId(), childId);
            if (geometric == null) {
                selected = child;
                geometric = new Quaterniond();
            }
            RigidWeldGeometry.Geometry selectedGeometry = SableServoConstraints.fixedGeometry(system.getLevel(),
                    childId, childLocalPivot, new Vector3d()).get(selected.getUniqueId());
            if (selectedGeometry == null)
                return false;
            actuationLocalPivot.set(selectedGeometry.anchor());
            if (!isFinite(actuationLocalPivot) || !selected.getPlot().contains(actuationLocalPivot)
                    || selected.getMassTracker() == null || selected.getMassTracker().getCenterOfMass() == null)
                return false;
            releaseJoint(bearing, false);
            // A hinge between parent and driven body, plus a second constraint from the world to the driven
            // body's centre of mass with no locked axes.
            GenericConstraintHandle servoJoint = null;
            GenericConstraintHandle visualHinge = null;
            try {
                Quaterniond nativeA = BearingServoMath.hingeFrame(bearing.parentFrame(), 0.0);
                Quaterniond nativeB = new Quaterniond(geometric).mul(BearingServoMath.hingeFrame(
                        bearing.childFrame(), Math.toRadians(nativeZeroDegrees)));
                servoJoint = BearingHinge.create(system.getPipeline(), parent, selected,
                        new Vector3d(parentLocalAnchor), new Vector3d(actuationLocalPivot), nativeA, nativeB);
                if (servoJoint == null || !servoJoint.isValid())
                    return false;
                servoJoint.setMotor(ConstraintJointAxis.ANGULAR_X, 0.0, 0.0, 0.0, true, 0.0);
                visualHinge = system.getPipeline().addConstraint(null, selected,
                        new GenericConstraintConfiguration(new Vector3d(), new Vector3d(selected.getMassTracker().getCenterOfMass()),
                                parent == null ? nativeA : new Quaterniond(parent.logicalPose().orientation()).mul(nativeA),
                                nativeB, Set.of()));
                if (visualHinge == null || !visualHinge.isValid()) {
                    servoJoint.remove();
                    return false;
                }
                NativeBearingJoint created = new NativeBearingJoint(servoJoint, visualHinge);
                bearing.stabilizerJoint(created);
                joint = created;
                jointParent = parent;
                jointChild = child;
                jointActuationChild = selected;
                actuationFromChild.set(geometric);
                jointBearingPos = bearing.getBlockPos().immutable();
                jointBearingFacing = bearing.mountFacing();
                motorTarget.reset();
                motorResidual.reset();
                aimVelocity.reset();
                lastNativeZeroDegrees = nativeZeroDegrees;
                pitchStops.reset();
                yawStops.reset();
                return true;
            } catch (RuntimeException e) {
                if (visualHinge != null && visualHinge.isValid())
                    visualHinge.remove();
                if (servoJoint != null && servoJoint.isValid())
                    servoJoint.remove();
                StabilizedTurret.LOGGER.error("Failed to create fire-control hinge for {}", childId, e);
                releaseJoint(bearing, true);
                return false;
            }
        }

        /**
         * Removes the stabilizer joint; with restoreNative set, reinstalls the swivel bearing's own rotary
         * constraint at the angle currently reached.
         */
        private void releaseJoint(StabilizerAxis bearing, boolean restoreNative) {
            NativeBearingJoint retained = joint;
            if (retained == null)
                return;
            azimuthObservations = List.of();
            boolean currentSlot = bearing.stabilizerJoint() == retained;
            retained.remove();
            joint = null;
            if (!currentSlot)
                return;
            bearing.stabilizerJoint(null);
            SwivelBearingBlockEntity vanilla = bearing.swivel();
            if (vanilla == null)
                return;
            SwivelBearingBlockEntityAccessor access = (SwivelBearingBlockEntityAccessor) vanilla;
            if (restoreNative && !bearing.isRemoved() && bearing.isAssembled()
                    && jointChild != null && !jointChild.isRemoved()
                    && jointChild.getUniqueId().equals(bearing.getSubLevelID())
                    && (jointParent == null || !jointParent.isRemoved())) {
                Vector3d worldPivot = new Vector3d(childLocalPivot);
                jointChild.logicalPose().transformPosition(worldPivot);
                if (jointParent != null)
                    jointParent.logicalPose().transformPositionInverse(worldPivot);
                Direction mountFacing = bearing.mountFacing();
                BlockState plate = bearing.getLevel().getBlockState(vanilla.getPlatePos());
                if (!plate.hasProperty(SwivelBearingPlateBlock.FACING))
                    return;
                Direction plateFacing = plate.getValue(SwivelBearingPlateBlock.FACING);
                RotaryConstraintHandle restored = SubLevelPhysicsSystem
                        .require(rootServerLevel(bearing.getLevel()))
                        .getPipeline().addConstraint(jointParent, jointChild,
                                new RotaryConstraintConfiguration(
                                        worldPivot, new Vector3d(childLocalPivot),
                                        new Vector3d(mountFacing.getStepX(), mountFacing.getStepY(), mountFacing.getStepZ()),
                                        new Vector3d(plateFacing.getStepX(), plateFacing.getStepY(), plateFacing.getStepZ())));
                access.stabilizedTurret$setConstraintHandle(restored);
                // Hold the angle the joint has actually reached instead of the native block's stale target.
                double nativeAngle = physicalJointAngle(vanilla);
                access.stabilizedTurret$setTargetAngleDegrees(nativeAngle);
                access.stabilizedTurret$setLastTargetAngleDegrees(nativeAngle);
                vanilla.updateServoCoefficients();
            }
        }

        private void projectTargetOntoJoint(StabilizerAxis bearing) {
            if (bearing.getLevel() == null || bearing.childFrame() == null)
                return;
            double angle = canonicalJointAngleDegrees(bearing, targetOrientation);
            targetOrientation.set(orientationForJointAngle(bearing, angle));
        }
    }

}
