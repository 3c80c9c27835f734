/*
 * Block entity that chooses which source sets a custom bearing's angle and reports that choice to
 * flight-computer flap control, external angle commands and the bearing itself. The sources are
 * fire control, redstone, an active flight computer, an external command, a kinetic shaft, and
 * finally a rest angle or a hold. motorInput ranks them in that order, and
 * getFCCFlapTargetAngleDeg and directDriveStep turn the winner into a target angle or a per-tick
 * step. Redstone and shaft inputs are cached, so sampleRedstone and sampleKineticInput must run on
 * the server before those reads are current. Many methods dereference bearing without calling
 * isValid, so bearing must be set first.
 */
package com.ralnevan.stabilizedturret.content.bearing.custom;

import com.ralnevan.stabilizedturret.mixin.bearing.custom.RotationPropagatorAccessor;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.ControlledContraptionEntity;
import com.simibubi.create.content.contraptions.IControlContraption;
import com.simibubi.create.content.kinetics.base.IRotate;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.service.SimConfigService;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Actuation endpoint for a {@link CustomBearingEntity}.
 */
class CustomBearingController extends BlockEntity implements IControlContraption, CustomBearingControl {

    /**
     * Sentinel for "no redstone": a real input is the difference of two 0..15 signals, so it lies
     * in -15..15 and can never be 16.
     */
    private static final int NO_REDSTONE = 16;

    CustomBearingEntity bearing;

    private volatile int redstoneInput = NO_REDSTONE;
    /**
     * NaN means no usable shaft was found at the last sample; a shaft with non-finite speed is
     * stored as 0.
     */
    private double kineticRpm = Double.NaN;
    /**
     * Positive infinity means the flight computer places no extra speed cap.
     */
    private double decorativeSpeedRpm = Double.POSITIVE_INFINITY;
    private double target;
    private boolean controlActive;
    /**
     * NaN means no external command; the value is stored raw and only limited when it is read.
     */
    private volatile double externalTarget = Double.NaN;

    CustomBearingController(BlockPos pos, BlockState state) {
        super(CustomBearings.CONTROLLER.get(), pos, state);
    }

    public boolean isFCCFlapBearingSupported() {
        return isValid();
    }

    public boolean supportsFCCFlapAngleControl() {
        return true;
    }

    public boolean isFCCFlapControlAvailable() {
        // Requires a loaded contraption or physical body, and that neither redstone nor fire
        // control currently owns the bearing.
        return isValid() && !hasRedstoneInput() && !bearing.isFireControlBound()
                && (bearing.dynamic() != null || bearing.physical() != null);
    }

    public boolean predictsFCCFlapWhenUnavailable() {
        return !bearing.isFireControlBound() && hasRedstoneInput();
    }

    public boolean isFCCFlapBearingAssembled() {
        return isValid() && bearing.assembled();
    }

    public boolean isFCCFlapBearingLinked() {
        return getFCCFlapBearingLinkedComputerPos() != null;
    }

    public void setFCCFlapBearingLinked(BlockPos pos, BlockPos computer) {
        if (isValid()) bearing.setOwnerOffset(computer.subtract(pos));
    }

    public void clearFCCFlapBearingLinked() {
        setFCCFlapControlActive(false);
        if (isValid()) bearing.setOwnerOffset(null);
    }

    public @Nullable BlockPos getFCCFlapBearingLinkedComputerPos() {
        // The link is stored as an offset from this block, e.g. controller (10,64,10) and computer
        // (12,64,10) store (2,0,0).
        return isValid() ? bearing.ownerOffset().map(worldPosition::offset).orElse(null) : null;
    }

    public AABB getFCCFlapBearingSelectionBounds(BlockPos pos) {
        var pivot = pos.getCenter().add(CustomBearingSettings.mountPoint(bearing.facing()));
        double halfThickness = 0.160;
        var axis = bearing.facing().getAxis();
        // The box is thin (0.032 half-extent) along the facing axis and 0.160 across it, e.g.
        // facing up gives 0.32 x 0.064 x 0.32 around the mount point.
        return new AABB(pivot, pivot).inflate(
                axis == Direction.Axis.X ? 0.032 : halfThickness,
                axis == Direction.Axis.Y ? 0.032 : halfThickness,
                axis == Direction.Axis.Z ? 0.032 : halfThickness);
    }

    public Vec3 getFCCFlapRotationAxis() {
        return bearing.settings().axis(bearing.facing());
    }

    public Vec3 getFCCFlapRotationAnchor() {
        return worldPosition.getCenter().add(bearing.settings().pivot(bearing.facing()));
    }

    public double getFCCFlapCurrentAngleDeg() {
        return bearing.currentAngle();
    }

    public double getFCCFlapNativeTargetAngleDeg() {
        var settings = bearing.settings();
        // Outside wing mode there is no native target, so the current angle is reported and the
        // bearing holds.
        if (!settings.drive().wingBearingMode()) return bearing.currentAngle();
        if (redstoneInput != NO_REDSTONE) return settings.drive().redstoneTarget(redstoneInput);
        // A turning shaft pushes the wing to the limit matching its sign; a stopped one falls
        // through to the rest angle.
        if (shaftDrivesAngle() && kineticRpm != 0.0) {
            return kineticRpm > 0.0 ? settings.drive().positiveLimit() : settings.drive().negativeLimit();
        }
        return settings.angle();
    }

    public double getFCCFlapMinTargetAngleDeg() {
        return -180.0;
    }

    public double getFCCFlapMaxTargetAngleDeg() {
        return 180.0;
    }

    public double getFCCFlapMaxAngularSpeedDegPerSecond() {
        // Measured shaft speed is used unless no shaft was found, or it is stopped and the bearing
        // is resting; otherwise the configured rpm applies.
        double shaftRpm = !Double.isNaN(kineticRpm)
                && (kineticRpm != 0.0 || motorInput() != Input.REST_ANGLE)
                ? Math.abs(kineticRpm)
                : bearing.settings().drive().rpm();
        shaftRpm = Math.min(shaftRpm, physicalRpmLimit());
        double rate = isFCCFlapControlActive() ? Math.min(shaftRpm, decorativeSpeedRpm) : shaftRpm;
        // One rpm is 360 degrees per 60 seconds, so 10 rpm gives 60 degrees per second.
        return rate * 6.0;
    }

    public boolean isFCCFlapControlActive() {
        return controlActive && !bearing.isFireControlBound() && !hasRedstoneInput();
    }

    public @Nullable SubLevel getFCCFlapPhysicalBody() {
        return isValid() ? bearing.physical() : null;
    }

    public double getFCCFlapTargetAngleDeg() {
        // Clients never sample inputs, so they can only report the synced target.
        if (level != null && level.isClientSide()) return bearing.syncedTargetAngle();
        return switch (motorInput()) {
            case FIRE_CONTROL, HOLD -> bearing.syncedTargetAngle();
            case FLIGHT_COMPUTER -> target;
            case EXTERNAL -> bearing.settings().drive().limit(externalTarget);
            case REDSTONE, KINETIC, REST_ANGLE -> getFCCFlapNativeTargetAngleDeg();
        };
    }

    public void setFCCFlapTargetAngleDeg(double value) {
        // Non-finite values are ignored; others are wrapped, e.g. 190 becomes -170.
        if (Double.isFinite(value)) target = Mth.wrapDegrees(value);
    }

    public void setFCCDecorativeSpeedRpm(double rpm) {
        // Negative or non-finite speeds remove the cap rather than stopping the bearing.
        decorativeSpeedRpm = Double.isFinite(rpm) && rpm >= 0.0 ? rpm : Double.POSITIVE_INFINITY;
    }

    public void setFCCFlapControlActive(boolean active) {
        // The request is quietly refused unless the bearing is assembled, linked and not held by
        // redstone or fire control.
        controlActive = active && !bearing.isFireControlBound() && !hasRedstoneInput()
                && isFCCFlapBearingAssembled() && isFCCFlapBearingLinked();
        if (controlActive) {
            // Dropping the external target means that after release the bearing falls back to
            // shaft, rest or hold, not to an earlier command.
            externalTarget = Double.NaN;
        } else {
            decorativeSpeedRpm = Double.POSITIVE_INFINITY;
            controlReleased();
        }
    }

    @Override
    public Optional<State> state() {
        // Empty on clients or when invalid; controlLevel throws if called off the server thread.
        if (controlLevel() == null) return Optional.empty();
        var drive = bearing.settings().drive();
        boolean limits = hasLocalAngleLimits();
        // Limits are reported only when hasLocalAngleLimits applies; otherwise they are left open
        // as infinities.
        return Optional.of(new State(bearing.assembled(), structureLoaded(), bearing.currentAngle(),
                getFCCFlapTargetAngleDeg(), limits ? drive.negativeLimit() : Double.NEGATIVE_INFINITY,
                limits ? drive.positiveLimit() : Double.POSITIVE_INFINITY, drive.rpm(), motorInput()));
    }

    @Override
    public CommandResult setTargetAngleDegrees(double degrees) {
        var level = controlLevel();
        if (level == null) return CommandResult.UNAVAILABLE;
        if (!Double.isFinite(degrees)) return CommandResult.INVALID_ANGLE;
        if (bearing.isFireControlBound()) return CommandResult.FIRE_CONTROL_ACTIVE;
        if (!bearing.assembled()) return CommandResult.NOT_ASSEMBLED;
        if (!structureLoaded()) return CommandResult.UNAVAILABLE;

        // Inputs are resampled first so the redstone and flight-computer checks below see current
        // values. sampleRedstone also clears any external target when a signal is present.
        sampleRedstone(level);
        sampleKineticInput(level);
        if (hasRedstoneInput()) return CommandResult.REDSTONE_ACTIVE;
        if (isFCCFlapControlActive()) return CommandResult.FLIGHT_COMPUTER_ACTIVE;

        // The value is stored raw; getFCCFlapTargetAngleDeg applies the drive limits when reading
        // it.
        externalTarget = degrees;
        return CommandResult.ACCEPTED;
    }

    @Override
    public void releaseTarget() {
        if (controlLevel() != null) externalTarget = Double.NaN;
    }

    /**
     * Clears every cached command and shaft reading, so a reassembled bearing starts from no
     * input.
     */
    void resetAssemblyControl() {
        externalTarget = Double.NaN;
        kineticRpm = Double.NaN;
        setFCCFlapControlActive(false);
    }

    private @Nullable ServerLevel controlLevel() {
        if (!(level instanceof ServerLevel server) || !isValid()) return null;
        if (!server.getServer().isSameThread()) {
            throw new IllegalStateException("Bearing control requires the server thread");
        }
        return server;
    }

    private boolean structureLoaded() {
        // A bearing with a parent also needs that parent loaded, besides a contraption or physical
        // body.
        return (!bearing.hasParent() || bearing.parent() != null)
                && (bearing.dynamic() != null || bearing.physical() != null);
    }

    private Input motorInput() {
        if (bearing.isFireControlBound()) return Input.FIRE_CONTROL;
        if (hasRedstoneInput()) return Input.REDSTONE;
        if (isFCCFlapControlActive()) return Input.FLIGHT_COMPUTER;
        if (Double.isFinite(externalTarget)) return Input.EXTERNAL;

        boolean wingMode = bearing.settings().drive().wingBearingMode();
        // In wing mode a stopped shaft yields to the rest angle. Outside wing mode any connected
        // shaft wins, even at 0 rpm, which gives a zero step.
        if (shaftDrivesAngle() && (kineticRpm != 0.0 || !wingMode)) return Input.KINETIC;
        return wingMode ? Input.REST_ANGLE : Input.HOLD;
    }

    private boolean shaftDrivesAngle() {
        // Linking to a flight computer stops the shaft from steering the angle.
        return Double.isFinite(kineticRpm) && !isFCCFlapBearingLinked();
    }

    private boolean hasRedstoneInput() {
        // Redstone is only read in wing mode, so a stale value outside it is ignored.
        return redstoneInput != NO_REDSTONE && bearing.settings().drive().wingBearingMode();
    }

    boolean hasLocalAngleLimits() {
        return bearing.settings().drive().wingBearingMode() && !bearing.isFireControlBound()
                && !isFCCFlapControlActive();
    }

    /** @return per-tick step for shaft-driven rotation, zero to hold, or {@code NaN} when not driven directly. */
    double directDriveStep() {
        return switch (motorInput()) {
            case FLIGHT_COMPUTER -> Double.NaN;
            case HOLD -> 0.0;
            // 6 degrees per second per rpm at 20 ticks per second is 0.3 degrees per tick, e.g. 10
            // rpm turns 3 degrees per tick. In wing mode the shaft instead moves the target to a
            // limit.
            case KINETIC -> bearing.settings().drive().wingBearingMode() ? Double.NaN : kineticRpm * 0.3;
            case EXTERNAL, FIRE_CONTROL, REDSTONE, REST_ANGLE -> Double.NaN;
        };
    }

    void sampleKineticInput(ServerLevel level) {
        // Reset first so every early return leaves "no shaft".
        kineticRpm = Double.NaN;

        var support = bearing.support();
        // The support block must be loaded and on the same sub-level as the bearing's parent.
        // Otherwise a shaft on another moving body would drive it.
        if (!level.hasChunkAt(support) || Sable.HELPER.getContaining(level, support) != bearing.parent()) return;

        var source = bearing.facing();
        var state = level.getBlockState(support);
        if (!(state.getBlock() instanceof IRotate rotate)
                || !rotate.hasShaftTowards(level, support, state, source)
                || !(level.getBlockEntity(support) instanceof KineticBlockEntity kinetic) || kinetic.isRemoved()) {
            return;
        }

        // The axis modifier signs the speed relative to the side facing the bearing. After
        // clamping to the physical limit, the facing's axis direction flips it, e.g. -1 for a
        // negative facing.
        double signed = kinetic.getSpeed() * RotationPropagatorAccessor.createFireControl$getAxisModifier(kinetic, source);
        double limit = physicalRpmLimit();
        kineticRpm = Double.isFinite(signed) ? Mth.clamp(signed, -limit, limit) * source.getAxisDirection().getStep() : 0.0;
    }

    private double physicalRpmLimit() {
        // A limit applies only to physical-mode bearings, and only once the server config is
        // loaded.
        return bearing.settings().mode() == CustomBearingSettings.Mode.PHYSICAL
                && SimConfigService.INSTANCE.serverLoaded()
                ? SimConfigService.INSTANCE.server().blocks.maxSwivelBearingSpeed.getF()
                : Double.POSITIVE_INFINITY;
    }

    void sampleRedstone(Level level) {
        if (!bearing.settings().drive().wingBearingMode()) {
            redstoneInput = NO_REDSTONE;
            return;
        }

        var vehicle = bearing.parent();
        var cell = bearing.cell();
        var positive = CustomBearingSettings.positiveRedstoneSide(bearing.facing());
        int positiveSignal = signal(level, vehicle, cell, positive);
        int negativeSignal = signal(level, vehicle, cell, positive.getOpposite());
        // Positive 12 and negative 5 give 7, and 5 and 5 give 0, a real centred input. Only both
        // sides at 0 mean no redstone.
        redstoneInput = positiveSignal == 0 && negativeSignal == 0 ? NO_REDSTONE : positiveSignal - negativeSignal;
        if (redstoneInput != NO_REDSTONE) {
            // Redstone overrides other control: it drops any external command and ends
            // flight-computer control.
            externalTarget = Double.NaN;
            if (controlActive) setFCCFlapControlActive(false);
        }
    }

    private static int signal(Level level, @Nullable SubLevel vehicle, BlockPos cell, Direction side) {
        var neighbor = cell.relative(side);
        // Unloaded neighbours and neighbours on a different sub-level read as 0.
        return level.hasChunkAt(neighbor) && Sable.HELPER.getContaining(level, neighbor) == vehicle
                ? level.getSignal(neighbor, side) : 0;
    }

    void maintainOwner() {}
    void detach() {
        // Unlinking also ends flight-computer control through clearFCCFlapBearingLinked.
        clearFCCFlapBearingLinked();
    }
    void controlReleased() {}

    @Override
    public boolean isAttachedTo(AbstractContraptionEntity contraption) {
        // Only the contraption spawned by this controller's own bearing counts as attached.
        return isValid() && bearing.dynamic() == contraption;
    }

    @Override
    public void attach(ControlledContraptionEntity contraption) {}

    public void onStall() {}

    public boolean isValid() {
        // Guards against a missing bearing and against either block entity having been removed.
        return bearing != null && !isRemoved() && !bearing.isRemoved();
    }

    public BlockPos getBlockPosition() {
        return worldPosition;
    }
}
