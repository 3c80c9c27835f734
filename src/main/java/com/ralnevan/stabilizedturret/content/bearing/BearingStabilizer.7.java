package com.ralnevan.stabilizedturret.content.bearing;
import com.ralnevan.stabilizedturret.mixin.SwivelBearingBlockEntityAccessor;
import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlock;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.link_block.SwivelBearingPlateBlock;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class BearingStabilizer {
  public record LocalAzimuthObservation(UUID bodyId, Vec3 localDirection) { }

  /**
   * The weak keys let unloaded bearings drop out, and every access goes through the synchronized
   * wrappers.
   */
  private static final Map<StabilizerAxis, BoundState> BOUND =
      Collections.synchronizedMap(new WeakHashMap<>());
  private static final Map<StabilizerAxis, AxisLock> ACTIVE =
      Collections.synchronizedMap(new WeakHashMap<>());
  private static final Set<StabilizerAxis> LEGACY_BEARINGS =
      Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
  private static final Map<SwivelBearingBlockEntity, ConstrainedServo> CONSTRAINED =
      Collections.synchronizedMap(new WeakHashMap<>());
  private static final Map<SwivelBearingBlockEntity, AssemblyZero> ASSEMBLY_ZEROS =
      Collections.synchronizedMap(new WeakHashMap<>());
  private static final Map<SwivelBearingBlockEntity, AssemblyPivot> ASSEMBLY_PIVOTS =
      Collections.synchronizedMap(new WeakHashMap<>());
  /**
   * The keys are plain UUIDs held strongly, so entries leave only through explicit removal, as in
   * clearOwnedGravity.
   */
  private static final Map<UUID, GravityState> GRAVITY_OVERRIDDEN =
      Collections.synchronizedMap(new HashMap<>());
  private static final Map<StabilizerAxis, YawLimits> YAW_LIMITS =
      Collections.synchronizedMap(new WeakHashMap<>());

  private record ServoStep(
      StabilizerAxis bearing,
      AxisLock lock,
      ServerSubLevel parent,
      ServerSubLevel child,
      ServerSubLevel carrier,
      Quaterniond frameA,
      Quaterniond frameB,
      double goal,
      BearingServoMath.Motor motor,
      boolean modelReady,
      boolean eligible
  ) { }


  private record BoundState(
      Level level,
      UUID childId,
      boolean yawAxis,
      boolean decouplePhysics,
      long lastHeartbeat
  ) { }

  private static void clearOwnedGravity(ServerSubLevel child) {
    // Any saved gravity tags are restored before the owned-flag check.
    GravityState previous = GRAVITY_OVERRIDDEN.remove(child.getUniqueId());
    if (previous != null) previous.restoreTags();

    CompoundTag tag = child.getUserDataTag();
    // The no-gravity tags are stripped only when this code marked itself as their owner, so a flag
    // set elsewhere is kept.
    if (tag == null || !tag.getBoolean("StabilizedTurretOwnsNoGravity")) return;

    tag.remove("StabilizedTurretNoGravity");
    tag.remove("StabilizedTurretOwnsNoGravity");
    child.setUserDataTag(tag);
  }

  private static boolean isLiveBinding(StabilizerAxis bearing, BoundState state) {
    var bearingLevel = bearing.getLevel();
    return bearingLevel != null
        && bearingLevel == state.level
        && bearingLevel.getGameTime() - state.lastHeartbeat <= 2L
        && !bearing.isRemoved()
        && bearing.isAssembled()
        && state.childId.equals(bearing.getSubLevelID());
  }

  private static void cancelGravity(
      ServerLevel level,
      PhysicsPipeline pipeline,
      ServerSubLevel child,
      double timeStep
  ) {
    MassData massData = child.getMassTracker();
    // With no mass data or center of mass there is nothing to scale by, so no impulse is applied.
    if (massData == null || massData.getCenterOfMass() == null) return;

    // The impulse is -g × mass × timeStep, which cancels one step of gravity. With mass 10, g =
    // (0, -9.81, 0) and a step of 0.05, it comes to (0, 4.905, 0).
    Vector3d localImpulse = DimensionPhysicsData.getGravity(
        level, child.logicalPose().position())
        .mul(-massData.getMass() * timeStep);
    // The world impulse is turned into the child's local frame before it reaches the pipeline,
    // with no angular part.
    child.logicalPose().orientation().transformInverse(localImpulse);
    pipeline.applyLinearAndAngularImpulse(child, localImpulse, new Vector3d(), false);
  }

  private static Quaterniond parentOrientation(
      SwivelBearingBlockEntity bearing,
      Quaterniond destination
  ) {
    return parentOrientation(StabilizerAxis.of(bearing), destination);
  }

  private static Quaterniond parentOrientation(StabilizerAxis bearing, Quaterniond destination) {
    SubLevel containing = bearing.parentBody();
    // A bearing with no parent body sits in the root level, so its parent frame is the identity.
    return containing == null
        ? destination.identity()
        : destination.set(containing.logicalPose().orientation()).normalize();
  }

  private static ServerLevel rootServerLevel(Level level) {
    if (level == null) return null;

    Level root = SubLevelContainer.getContainer(level).getLevel();
    // Yields null unless the root level is a server level.
    return root instanceof ServerLevel serverLevel ? serverLevel : null;
  }

  private static Vector3d worldAxis(
      SwivelBearingBlockEntity bearing,
      Vector3d destination,
      Quaterniond parentOverride
  ) {
    return worldAxis(StabilizerAxis.of(bearing), destination, parentOverride);
  }

  private static Vector3d worldAxis(
      StabilizerAxis bearing,
      Vector3d destination,
      Quaterniond parentOverride
  ) {
    destination.set(bearing.localAxis());
    // An override is used as given, without normalizing.
    Quaterniond parent = parentOverride == null
        ? parentOrientation(bearing, new Quaterniond())
        : parentOverride;
    return parent.transform(destination).normalize();
  }

  private static Set<Map.Entry<StabilizerAxis, BoundState>> boundSnapshot() {
    // Iterating a synchronized map's views requires holding its lock. The copy lets callers
    // iterate without the lock while other threads change the map.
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

  private record AssemblyZero(UUID childId, double angle) { }

  private record AssemblyPivot(UUID childId, Vector3d localPivot) { }

  private static void removeConstrained(StabilizerAxis bearing) {
    if (bearing.swivel() != null) {
      removeConstrained(bearing.swivel());
    }
  }

  private static void removeConstrained(SwivelBearingBlockEntity bearing) {
    ConstrainedServo servo = CONSTRAINED.remove(bearing);
    // The lock mode is restored only while the bearing entity still exists.
    if (servo == null || bearing.isRemoved()) return;

    ((SwivelBearingBlockEntityAccessor) bearing)
        .stabilizedTurret$getLockedDefaultOption()
        .setValue(servo.originalLockMode);
  }

  private static final class ConstrainedServo {
    double zeroAngle;
    boolean yawAxis;
    final int originalLockMode;
    double depression = 20.0;
    double elevation = 45.0;
    boolean aimSettled;

    /**
     * The lock mode is captured at creation so removeConstrained can put it back.
     */
    ConstrainedServo(SwivelBearingBlockEntity bearing, boolean yawAxis) {
      originalLockMode =
          ((SwivelBearingBlockEntityAccessor) bearing)
              .stabilizedTurret$getLockedDefaultOption()
              .getValue();
      reset(assemblyZeroOrCurrent(bearing), yawAxis);
    }

    void reset(double zeroAngle, boolean yawAxis) {
      this.zeroAngle = zeroAngle;
      this.yawAxis = yawAxis;
      aimSettled = false;
    }
  }

  private static final class AxisLock {
    private final Quaterniond targetOrientation = new Quaterniond();
    private final Quaterniond lastParentOrientation = new Quaterniond();
    private final Vector3d childLocalPivot = new Vector3d();
    private final Vector3d localOffset = new Vector3d();
    private final Vector3d elevationLocalForward = new Vector3d(0, 0, 1);
    private UUID childId;
    private boolean initialized;
    private NativeBearingJoint joint;
    private ServerSubLevel jointParent;
    private ServerSubLevel jointChild;
    private ServerSubLevel jointActuationChild;
    private final Quaterniond actuationFromChild = new Quaterniond();
    private final Vector3d actuationLocalPivot = new Vector3d();
    /**
     * Starts dirty so the drive selection is worked out on first use.
     */
    private boolean driveSelectionDirty = true;
    private BlockPos jointBearingPos;
    private Direction jointBearingFacing;
    private Direction jointPlateFacing;
    private final Vector3d assemblyAxis = new Vector3d(0, 1, 0);
    private final Vector3d childTwistAxis = new Vector3d(0, 1, 0);
    private final Vector3d parentLocalAnchor = new Vector3d();
    private final BearingServoMath.MotorTarget motorTarget =
        new BearingServoMath.MotorTarget();
    private final BearingServoMath.MotorResidual motorResidual =
        new BearingServoMath.MotorResidual();
    private final BearingServoMath.AimVelocity aimVelocity =
        new BearingServoMath.AimVelocity();
    private boolean externalStaffMode;
    private ServoStep servoStep;
    private final BearingServoMath.OperatorMotion operatorMotion =
        new BearingServoMath.OperatorMotion();
    private final BearingServoMath.ParentTraverse parentTraverse =
        new BearingServoMath.ParentTraverse();
    private boolean staffYielding;
    private boolean staffParentHolding;
    private boolean staffYawReferenceInitialized;
    private final Vector3d staffYawLocalRay = new Vector3d();
    private final Quaterniond staffAttachmentChildFrame = new Quaterniond();
    private double aimLandingRemaining;
    private boolean diagnosticParentTraverse;
    private double diagnosticTraverseParentRate;
    private double diagnosticWorldTraverseRate;
    private final BearingServoMath.PitchStops pitchStops =
        new BearingServoMath.PitchStops();
    private final BearingServoMath.YawStops yawStops =
        new BearingServoMath.YawStops();
    private YawLimits yawLimits = YawLimits.UNLIMITED;
    private final Vector3d aimLocalForward = new Vector3d();
    private UUID directionSourceId;
    private final Quaterniond childFromDirectionSource = new Quaterniond();
    private final Vector3d directionSourceLocalForward = new Vector3d();
    private List<LocalAzimuthObservation> azimuthObservations = List.of();
    private final Vector3d requestedAimDirection = new Vector3d();
    private final BearingServoMath.ParentAimTarget parentAimTarget =
        new BearingServoMath.ParentAimTarget();
    private final Vector3d heldAimDirection = new Vector3d();
    private final AimCompensation sightCompensation = new AimCompensation();
    private List<FiniteAimTarget> finiteTargets = List.of();
    private Vec3 finiteOperatorDirection;
    private boolean finiteCompensationActive;
    private double finiteModeRecoveryRemaining;
    private boolean directionReferenceInitialized;
    private boolean directionReferenceMeasured;
    private double mechanicalDegreesPerSecond;
    /**
     * Long.MIN_VALUE marks that no aim command has arrived yet.
     */
    private long lastAimCommandTick = Long.MIN_VALUE;
    private String lastServoPlanning = "unplanned";
    private double maxDegreesPerSecond;
    private double nativeZeroDegrees;
    private double elevationAmplitude = 1.0;
    /**
     * NaN marks that no native zero has been seen yet.
     */
    private double lastNativeZeroDegrees = Double.NaN;
    private boolean yawAxis;
    private boolean stabilizeWorld = true;
    private boolean elevationFrameInitialized;
    private double jointToElevationSign = 1.0;
    private double depressionLimitDegrees = 90.0;
    private double elevationLimitDegrees = 90.0;
    private double zeroJointAngleDegrees;
    private long lastHeartbeat = Long.MIN_VALUE;
    private boolean aimInputWasLive;

    /**
     * Clears binding, calibration and aim state. Joint handles, angle limits, rate settings, the
     * yaw axis flag and the heartbeat are kept.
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

  }

  private BearingStabilizer() { }

  public static void captureAssemblyZero(SwivelBearingBlockEntity bearing) {
    LegacyBearingStabilizer.captureAssemblyZero(bearing);
    // The legacy capture runs before this guard, so it is reached even for a null or unassembled
    // bearing.
    if (bearing == null || !bearing.isAssembled() || bearing.getSubLevelID() == null) return;

    double assemblyAngle = physicalJointAngle(bearing);
    // When the joint cannot be measured, the commanded target angle serves as the zero.
    if (!Double.isFinite(assemblyAngle)) {
      assemblyAngle = bearing.getTargetAngleDegrees();
    }
    ASSEMBLY_ZEROS.put(bearing, new AssemblyZero(bearing.getSubLevelID(), assemblyAngle));
    CompoundTag persistent = bearing.getPersistentData();
    // The zero is persisted so assemblyZeroOrCurrent can recover it after the cache is lost.
    persistent.putDouble("CreateFireControlAssemblyZero", assemblyAngle);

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
    // An existing servo takes the new zero, so it does not keep steering from the old one.
    if (servo != null) servo.zeroAngle = assemblyAngle;
  }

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
      persistent.remove("CreateFireControlAssemblyZero");
      persistent.remove("CreateFireControlAssemblyPivotX");
      persistent.remove("CreateFireControlAssemblyPivotY");
      persistent.remove("CreateFireControlAssemblyPivotZ");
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
    // A cached zero holds only for the child it was captured with. Once re-assembled onto another
    // sublevel, it falls through to the persisted tag.
    if (zero != null && child != null && child.equals(zero.childId)) return zero.angle;

    CompoundTag persistent = bearing.getPersistentData();
    if (persistent.contains("CreateFireControlAssemblyZero")) {
      double persisted = persistent.getDouble("CreateFireControlAssemblyZero");
      // A non-finite stored value is ignored and replaced by 0 below.
      if (Double.isFinite(persisted)) {
        // The cache is filled only while assembled, since entries are keyed to a child id.
        if (child != null) ASSEMBLY_ZEROS.put(bearing, new AssemblyZero(child, persisted));
        return persisted;
      }
    }

    double migrated = 0.0;
    persistent.putDouble("CreateFireControlAssemblyZero", migrated);
    if (child != null) ASSEMBLY_ZEROS.put(bearing, new AssemblyZero(child, migrated));
    bearing.setChanged();
    return migrated;
  }

  /** Writes the child's constraint pivot for the bearing plate into the destination. */
  private static boolean resolveSimulatedAssemblyPivot(
      SwivelBearingBlockEntity bearing,
      Vector3d destination
  ) {
    var level = bearing.getLevel();
    BlockPos platePos = bearing.getPlatePos();
    if (level == null || platePos == null) return false;

    BlockState plateState = level.getBlockState(platePos);
    // If the plate position no longer holds a plate block, there is no pivot to resolve.
    if (!plateState.hasProperty(SwivelBearingPlateBlock.FACING)) return false;

    BearingAssemblyPosition.childConstraintPivot(
        platePos, plateState.getValue(SwivelBearingPlateBlock.FACING), destination);
    return true;
  }

  private static void writeAssemblyPivot(CompoundTag persistent, Vector3d pivot) {
    persistent.putDouble("CreateFireControlAssemblyPivotX", pivot.x);
    persistent.putDouble("CreateFireControlAssemblyPivotY", pivot.y);
    persistent.putDouble("CreateFireControlAssemblyPivotZ", pivot.z);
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
    // If the plate block is gone, the angle is NaN rather than a guess.
    if (!plateState.hasProperty(SwivelBearingPlateBlock.FACING)) return Double.NaN;

    Direction bearingFacing = bearing.getBlockState().getValue(SwivelBearingBlock.FACING);
    Direction plateFacing = plateState.getValue(SwivelBearingPlateBlock.FACING);
    // Each facing rotation turns that block's Y axis along its facing, so the twist below is
    // always measured about the bearing's own axis.
    Quaterniond parentFrame = parentOrientation(bearing, new Quaterniond())
        .mul(new Quaterniond(bearingFacing.getRotation())).normalize();
    Quaterniond childFrame = new Quaterniond(childOrientation)
        .mul(new Quaterniond(plateFacing.getRotation())).normalize();
    // The conjugate is the inverse only for a unit quaternion, so both frames are normalized
    // before this point. The result is the child plate frame seen from the bearing frame.
    Quaterniond relative = parentFrame.conjugate().mul(childFrame).normalize();
    // The twist about the bearing's Y axis is 2·atan2(y, w) of the relative rotation, written here
    // as -2·atan2(-y, w), which gives the same value. Only y and w are read, so any tilt held in x
    // and z is left out. For a 90° turn about Y, y = w = 0.7071, atan2(-0.7071, 0.7071) = -45°,
    // and -2 × -45° = 90°.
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

    // A 0.1° probe is small enough to stay clear of the ±180° wrap in most poses.
    double probeDegrees = 0.1;
    Quaterniond probeOrientation =
        new Quaterniond().rotationAxis(
                Math.toRadians(probeDegrees), worldAxis.x, worldAxis.y, worldAxis.z)
            .mul(new Quaterniond(child.logicalPose().orientation()))
            .normalize();
    double probeJoint = physicalJointAngle(bearing, probeOrientation);
    if (!Double.isFinite(probeJoint)) return 1.0;

    // Wrapping keeps a step across ±180° small. 179.95° probed to -179.95° gives -359.9°, which
    // wraps to 0.1°.
    double jointDerivative = Mth.wrapDegrees(probeJoint - currentJoint);
    Vector3d parentUp = parentOrientation(bearing, new Quaterniond())
        .transform(new Vector3d(0, 1, 0)).normalize();
    // (axis × direction) · parentUp is how fast a turn about the axis lifts the direction. For
    // axis +X, direction +Z and up +Y, X × Z = -Y, which gives -1: a positive turn lowers the aim.
    double elevationDerivative =
        new Vector3d(worldAxis).cross(new Vector3d(measuredWorldDirection)).dot(parentUp);
    // A joint that does not react, or an axis parallel to the direction, gives no usable sign, so
    // the default of 1 is kept.
    if (Math.abs(jointDerivative) < 1.0e-7 || Math.abs(elevationDerivative) < 1.0e-7) {
      return 1.0;
    }
    return jointDerivative * elevationDerivative > 0.0 ? 1.0 : -1.0;
  }
}
