/*
 * Lets several bound hosts, stabilizer controllers and connected displays, share one custom
 * bearing's stabilizer while only one of them drives it in any tick. Hosts call maintain each tick
 * to refresh a heartbeat, then observe, aim or neutral to post measurements and requests into
 * their own Control. tick picks the live owner with the highest priority and feeds its settings
 * and requests to BearingStabilizer, passing this object as the StabilizerAxis that describes the
 * bearing's geometry and joint. A change of owner, or losing every live owner, disables the
 * stabilizer through resetStabilizer. Directions are stored in a body's local frame and turned
 * back into world space when used.
 */
package com.ralnevan.stabilizedturret.content.bearing.custom;

import com.ralnevan.stabilizedturret.content.bearing.BearingStabilizer;
import com.ralnevan.stabilizedturret.content.bearing.FiniteAimTarget;
import com.ralnevan.stabilizedturret.content.bearing.StabilizerAxis;
import com.ralnevan.stabilizedturret.content.bearing.YawLimits;
import com.ralnevan.stabilizedturret.content.controller.BindingRef;
import com.ralnevan.stabilizedturret.content.controller.BindingSlot;
import com.ralnevan.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.ralnevan.stabilizedturret.content.display.ConnectedDisplayBlockEntity;

import dev.ryanhcode.sable.api.physics.constraint.RotaryConstraintHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/// One physical joint has one writer every simulation tick. Concurrent bindings
/// therefore publish measurements and finite aim requests; the strongest current
/// owner of this bearing's motion alone calculates and applies its torque.
public final class CustomBearingFireControl implements StabilizerAxis {
	/**
	 * A Control counts as live while its heartbeat is at most 3 game ticks old, and aim and
	 * neutral requests go stale after the same window. For example, a heartbeat at tick 100 still
	 * counts at tick 103 and is skipped at tick 104.
	 */
	private static final int OWNER_TICKS = 3;

	private final CustomBearingEntity bearing;
	/**
	 * Bound hosts in insertion order, persisted by saveOwners. Order matters in tick: on equal
	 * priority the earlier owner keeps the selection, because only a strictly higher priority
	 * replaces it.
	 */
	private final Set<BindingRef> owners = new LinkedHashSet<>();
	/**
	 * Per-host transient state, created by maintain and never saved; loadOwners clears it, so
	 * every host must call maintain again after a reload.
	 */
	private final Map<BindingRef, Control> controls = new HashMap<>();
	private @Nullable RotaryConstraintHandle joint;
	private boolean legacyOwnsJoint;
	/**
	 * Owner whose commands were last applied. Non-null means the stabilizer was enabled for this
	 * bearing and resetStabilizer still has to disable it.
	 */
	private @Nullable BindingRef appliedOwner;

	CustomBearingFireControl(CustomBearingEntity bearing) {
		this.bearing = bearing;
	}

	/**
	 * YAW when the axis is at least as vertical as each horizontal component: axis (0.6, 0.8, 0)
	 * gives 0.8 ≥ 0.6, so YAW; (1, 0, 0) gives PITCH. A tie goes to YAW.
	 */
	public BindingSlot defaultRole() {
		var axis = bearing.settings().axis(bearing.facing());
		return Math.abs(axis.y) >= Math.max(Math.abs(axis.x), Math.abs(axis.z)) ? BindingSlot.YAW : BindingSlot.PITCH;
	}
	/**
	 * An unassembled bearing may always bind, since bind then forces PHYSICAL mode; an assembled
	 * one only if it was built in that mode.
	 */
	public boolean canBind() {
		return !bearing.assembled() || bearing.settings().mode() == CustomBearingSettings.Mode.PHYSICAL;
	}

	/**
	 * Also returns true when the host is already bound, so maintain can call it every tick. Only
	 * the first binding of a host switches an unassembled bearing to PHYSICAL, sets the bound flag
	 * and resets assembly control.
	 */
	public boolean bind(BlockEntity host) {
		if (!(bearing.level() instanceof ServerLevel) || host.getLevel() != bearing.level()
				|| host.isRemoved() || !(host instanceof StabilizerControllerBlockEntity || host instanceof ConnectedDisplayBlockEntity)
				|| !canBind()) return false;
		var ref = BindingRef.capture(bearing.level(), host.getBlockPos());
		if (owners.add(ref)) {
			if (!bearing.assembled()) {
				bearing.setSettings(bearing.settings().withMode(CustomBearingSettings.Mode.PHYSICAL));
			}
			bearing.setFireControlBound(true);
			bearing.controller().resetAssemblyControl();
		}
		return true;
	}

	public void unbind(BlockEntity host) {
		if (!(bearing.level() instanceof ServerLevel) || host.getLevel() != bearing.level()) return;
		var ref = BindingRef.capture(bearing.level(), host.getBlockPos());
		if (owners.remove(ref)) {
			controls.remove(ref);
			// Removing the applied owner disables the stabilizer at once; the bound flag stays set
			// while other owners remain.
			if (ref.equals(appliedOwner)) resetStabilizer();
			bearing.setFireControlBound(!owners.isEmpty());
		}
	}

	void verifyOwners(ServerLevel level) {
		// Runs only when owners exist, once every 20 bearing ticks.
		if (owners.isEmpty() || bearing.tickCount % 20 != 0) return;
		var target = BindingRef.capture(bearing);
		owners.removeIf(ref -> {
			// Bindings in unloaded chunks are kept; only a loaded host that no
			// longer links back to this bearing removes its binding.
			if (!level.hasChunkAt(ref.pos())) return false;
			var host = ref.resolve(level);
			// The host must still list this bearing, a controller through its bearing binding and
			// a display through isBound.
			boolean linked = host instanceof StabilizerControllerBlockEntity controller
					&& controller.hasBearingBinding(target)
					|| host instanceof ConnectedDisplayBlockEntity display && display.isBound(target);
			if (!linked) controls.remove(ref);
			return !linked;
		});
		// A dropped applied owner must stop driving the joint.
		if (appliedOwner != null && !owners.contains(appliedOwner)) resetStabilizer();
		bearing.setFireControlBound(!owners.isEmpty());
	}

	ListTag saveOwners() {
		var result = new ListTag();
		owners.forEach(ref -> result.add(ref.save()));
		return result;
	}

	void loadOwners(CompoundTag tag) {
		owners.clear();
		for (var entry : tag.getList("FireControlOwners", Tag.TAG_COMPOUND)) {
			owners.add(BindingRef.loadTag((CompoundTag) entry));
		}
		// Controls are not persisted, and clearing them also disables any applied stabilizer.
		clearControl();
		// Owners are dropped when the loaded settings no longer allow binding, such as an
		// assembled bearing that is not PHYSICAL.
		if (!canBind()) owners.clear();
		bearing.setFireControlBound(!owners.isEmpty());
		// Keeps a bound, unassembled bearing in PHYSICAL mode, matching what bind does.
		if (bearing.isFireControlBound() && !bearing.assembled()) {
			bearing.setSettings(bearing.settings().withMode(CustomBearingSettings.Mode.PHYSICAL));
		}
	}

	/// Updates the bearing's offset and, when given, its pivot offset. Server only.
	public void setOffsets(Vec3 offset, @Nullable Vec3 pivotOffset) {
		if (!(bearing.level() instanceof ServerLevel)) return;
		var settings = bearing.settings();
		bearing.setSettings(settings.withPosition(offset, pivotOffset == null ? settings.pivotOffset() : pivotOffset));
	}

	public Vec3 worldPivot() {
		// Pivot offset from the cell center, carried into world space through the parent body's
		// pose when the bearing sits on one.
		var point = CustomBearingSettings.vector(bearing.cell().getCenter().add(bearing.settings().pivot(bearing.facing())));
		var body = bearing.parent();
		return CustomBearingSettings.vec(body == null ? point : body.logicalPose().transformPosition(point));
	}

	public Vector3d worldAxis() {
		var axis = CustomBearingSettings.vector(bearing.settings().axis(bearing.facing()));
		var body = bearing.parent();
		return (body == null ? axis : body.logicalPose().transformNormal(axis)).normalize();
	}

	public double currentAngle() {
		var body = bearing.physical();
		// NaN without a physical body, so callers must check the result before using it.
		return body == null ? Double.NaN : bearing.assembly.physicalAngle(body);
	}

	public void maintain(BlockEntity host, Settings settings) {
		// A rejected bind leaves any existing Control unrefreshed, so it goes stale after
		// OWNER_TICKS.
		if (!bind(host)) return;
		var ref = BindingRef.capture(bearing.level(), host.getBlockPos());
		var control = controls.computeIfAbsent(ref, ignored -> new Control(host instanceof StabilizerControllerBlockEntity));
		control.settings = settings;
		long now = bearing.level().getGameTime();
		// The first call in a new game tick clears the previous measurement, source and
		// observations, so a host must call observe after maintain each tick or tick sees no
		// measurement. Later calls in the same tick keep them.
		if (control.heartbeat != now) {
			control.heartbeat = now;
			control.measured = null;
			control.source = null;
			control.observations = List.of();
		}
	}

	public void observe(BlockEntity host, Vec3 measured, @Nullable UUID source, List<BearingStabilizer.AzimuthObservation> observations) {
		var control = controls.get(BindingRef.capture(bearing.level(), host.getBlockPos()));
		// Ignored for hosts that have no Control yet; maintain creates it.
		if (control == null) return;
		control.measured = sampleDirection(measured, source);
		control.source = source;
		control.observations = BearingStabilizer.captureAzimuthObservations(bearing.level(), observations);
	}

	public void aim(BlockEntity host, Settings settings, Vec3 measured, Vec3 requested,
					double sign, List<FiniteAimTarget> targets, @Nullable Vec3 operatorDirection) {
		// Requests are dropped when the bearing is not assembled or either vector is missing or
		// degenerate (squared length below 1e-8).
		if (!isAssembled() || measured == null || requested == null
				|| measured.lengthSqr() < 1.0e-8 || requested.lengthSqr() < 1.0e-8) return;
		maintain(host, settings);
		var control = controls.get(BindingRef.capture(bearing.level(), host.getBlockPos()));
		if (control == null) return;
		// Uses the source recorded by the latest observe; if maintain just cleared it, the
		// bearing's own physical body is used instead.
		var normalizedMeasurement = sampleDirection(measured, control.source);
		if (normalizedMeasurement == null) return;
		// aimTick both raises this host's priority and marks the request for one-time consumption
		// in tick.
		control.aim = new Aim(normalizedMeasurement, requested, sign, targets, operatorDirection);
		control.aimTick = bearing.level().getGameTime();
	}

	/// Stores the measured direction in the local frame of the source body,
	/// falling back to the bearing's physical body.
	private @Nullable DirectionSample sampleDirection(Vec3 measured, @Nullable UUID source) {
		var body = loadedBody(SubLevelContainer.getContainer(bearing.level()), source);
		if (body == null) body = bearing.physical();
		if (body == null || body.isRemoved()) return null;

		var local = body.logicalPose().orientation().transformInverse(CustomBearingSettings.vector(measured));
		// Non-finite or near-zero local vectors yield no sample, so a degenerate measurement is
		// never stored.
		return local.isFinite() && local.lengthSquared() > 1.0e-8
				? new DirectionSample(body.getUniqueId(), CustomBearingSettings.vec(local))
				: null;
	}

	/// Resolves a loaded, non-removed body by its id.
	private static @Nullable SubLevel loadedBody(@Nullable SubLevelContainer container, @Nullable UUID id) {
		if (container == null || id == null) return null;
		var body = container.getSubLevel(id);
		return body == null || body.isRemoved() ? null : body;
	}

	public void neutral(BlockEntity host, double angle) {
		var control = controls.get(BindingRef.capture(bearing.level(), host.getBlockPos()));
		// Non-finite angles are rejected, as are hosts without a Control.
		if (control == null || !Double.isFinite(angle)) return;
		control.neutral = angle;
		control.neutralTick = bearing.level().getGameTime();
	}

	void tick(ServerLevel level) {
		long now = level.getGameTime();
		Control selected = null;
		BindingRef source = null;
		for (var owner : owners) {
			var control = controls.get(owner);
			// Owners without a Control or with a stale heartbeat cannot be selected.
			if (control == null || now - control.heartbeat > OWNER_TICKS) continue;
			if (selected == null || control.priority(now) > selected.priority(now)) {
				selected = control;
				source = owner;
			}
		}
		// No live owner, or no assembled body, leaves nothing to drive, so the stabilizer is
		// switched off.
		if (selected == null || !isAssembled()) {
			resetStabilizer();
			return;
		}

		if (!source.equals(appliedOwner)) {
			// Disables the previous owner's state first, so the new owner starts from a disabled
			// stabilizer.
			resetStabilizer();
			appliedOwner = source;
		}

		var settings = selected.settings;
		// Settings are pushed again every tick from the selected owner; yaw limits apply only when
		// it drives yaw.
		BearingStabilizer.setImplementation(this, settings.reaction());
		BearingStabilizer.setYawLimits(this, settings.yaw() ? settings.limits() : YawLimits.UNLIMITED);
		BearingStabilizer.maintainBinding(this, settings.yaw(), true, settings.stabilizeWorld(),
				false, settings.speed(), settings.depression(), settings.elevation(), Vec3.ZERO);
		ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
		// The stored local direction is rotated by the body's current orientation; it is null if
		// that body is no longer loaded.
		Vec3 measured = selected.measured == null ? null : selected.measured.worldDirection(container);
		if (measured != null) {
			// A yaw bearing calibrates yaw only; a pitch bearing also keeps a direction reference
			// tied to the measuring body before calibrating elevation.
			if (settings.yaw()) BearingStabilizer.calibrateYawDirection(this, measured);
			else {
				BearingStabilizer.maintainDirectionReference(this, measured, selected.source);
				BearingStabilizer.calibrateElevationDirection(this, measured);
			}
		}
		BearingStabilizer.maintainLocalAzimuthObservations(this, selected.observations);

		// Each aim is applied once: it must be no more than OWNER_TICKS old and not yet consumed.
		// An aim stamped at tick 200 can be applied on any tick up to 203, but only on the first
		// of them.
		if (selected.aimTick >= now - OWNER_TICKS && selected.consumedAim != selected.aimTick) {
			// Marked consumed before the body lookup, so an aim whose body has vanished is dropped
			// rather than retried.
			selected.consumedAim = selected.aimTick;
			var aim = selected.aim;
			var currentDirection = aim.measured().worldDirection(container);
			if (currentDirection == null) return;
			var target = BearingStabilizer.scaleAimDirection(worldAxis(), currentDirection, aim.requested(), aim.sign());
			// Finite targets are passed only when the sign is 1 within 1e-9; any other sign sends
			// an empty list.
			BearingStabilizer.commandFiniteAim(this, currentDirection, target, settings.yaw(), settings.speed(),
					settings.depression(), settings.elevation(), Vec3.ZERO,
					Math.abs(aim.sign() - 1.0) < 1.0e-9 ? aim.targets() : List.of(),
					aim.operatorDirection(), settings.stabilizeWorld());
		} else if (selected.neutralTick >= now - OWNER_TICKS
				&& selected.consumedNeutral != selected.neutralTick
				&& selected.aimTick < now - OWNER_TICKS) {
			// Neutral is applied once per request, and only when no aim is fresh, so aiming always
			// overrides returning to neutral.
			selected.consumedNeutral = selected.neutralTick;
			BearingStabilizer.commandPhysicalNeutral(this, settings.yaw(), settings.speed(),
					settings.depression(), settings.elevation(), Vec3.ZERO, selected.neutral);
		}
	}

	void clearControl() {
		resetStabilizer();
		controls.clear();
	}

	void resetStabilizer() {
		// Disables only if an owner was applied, so repeated resets cost nothing.
		if (appliedOwner != null) {
			BearingStabilizer.disable(this);
			appliedOwner = null;
		}
	}

	public boolean ownsPhysicalJoint() {
		// True when the legacy path has taken the joint or a still-valid constraint handle is
		// held.
		return legacyOwnsJoint || joint != null && joint.isValid();
	}

	/// Controller options applied to this bearing.
	public record Settings(boolean yaw, boolean stabilizeWorld, boolean reaction,
						   double speed, double depression, double elevation, YawLimits limits) {}

	/**
	 * One finite aim request, with its measurement kept in body-local form until tick uses it.
	 */
	private record Aim(DirectionSample measured, Vec3 requested, double sign,
					   List<FiniteAimTarget> targets, @Nullable Vec3 operatorDirection) {}

	/// A direction kept in the local frame of the body it was measured on.
	private record DirectionSample(UUID bodyId, Vec3 localDirection) {
		@Nullable Vec3 worldDirection(@Nullable SubLevelContainer container) {
			var body = loadedBody(container, this.bodyId);
			return body == null ? null : CustomBearingSettings.vec(body.logicalPose().orientation()
					.transform(CustomBearingSettings.vector(this.localDirection)));
		}
	}

	/**
	 * State posted by one host and read by tick when that host is selected.
	 */
	private static final class Control {
		final boolean controller;
		Settings settings;
		/**
		 * Game time of the last maintain; it starts at 0, and settings are set right after
		 * creation, so priority can read them.
		 */
		long heartbeat;
		@Nullable Aim aim;
		/**
		 * Long.MIN_VALUE means no request yet; it never satisfies the freshness checks against now
		 * minus OWNER_TICKS.
		 */
		long aimTick = Long.MIN_VALUE;
		long consumedAim = Long.MIN_VALUE;
		double neutral = Double.NaN;
		long neutralTick = Long.MIN_VALUE;
		long consumedNeutral = Long.MIN_VALUE;
		@Nullable DirectionSample measured;
		@Nullable UUID source;
		List<BearingStabilizer.LocalAzimuthObservation> observations = List.of();

		Control(boolean controller) {
			this.controller = controller;
		}

		/**
		 * A fresh aim ranks highest (controller 4, display 3), then a controller stabilizing
		 * against the world (2), then a fresh neutral (1), then an idle controller (0) and an idle
		 * display (-1). So an aiming display outranks a world-stabilizing controller that is not
		 * aiming.
		 */
		int priority(long now) {
			if (aimTick >= now - OWNER_TICKS) return controller ? 4 : 3;
			if (controller && settings.stabilizeWorld()) return 2;
			if (neutralTick >= now - OWNER_TICKS) return 1;
			return controller ? 0 : -1;
		}
	}

	@Override public Level getLevel() { return bearing.level(); }
	@Override public BlockPos getBlockPos() { return bearing.cell(); }
	@Override public @Nullable UUID getSubLevelID() { return isAssembled() ? bearing.assemblyId() : null; }
	@Override public boolean isRemoved() { return bearing.isRemoved(); }
	@Override public boolean isAssembled() {
		// Bound, with any declared parent resolved, and with a server-side physical body.
		return bearing.isFireControlBound()
				&& (!bearing.hasParent() || bearing.parent() != null)
				&& bearing.physical() instanceof ServerSubLevel;
	}
	@Override public @Nullable SubLevel parentBody() { return bearing.parent(); }
	@Override public Direction mountFacing() { return bearing.facing(); }
	@Override public @Nullable Direction plateFacing() { return null; }
	@Override public Vector3d localAxis() { return CustomBearingSettings.vector(bearing.settings().axis(bearing.facing())); }
	@Override public Quaterniond parentFrame() { return bearing.settings().axisRotation(bearing.facing()); }
	/**
	 * Child frame is the inverse rest rotation applied before the parent frame.
	 */
	@Override public Quaterniond childFrame() { return bearing.settings().restRotation().conjugate().mul(parentFrame()); }
	@Override public Vector3d parentAnchor() {
		return CustomBearingSettings.vector(bearing.cell().getCenter().add(bearing.settings().pivot(bearing.facing())));
	}
	/**
	 * Cell center plus the child joint offset, shifted by how far the physical body's root lies
	 * from the assembly root; false without a body.
	 */
	@Override public boolean childAnchor(Vector3d destination) {
		var body = bearing.physical();
		if (body == null) return false;
		var childOffset = CustomBearingSettings.vector(bearing.settings().childJointOffset(bearing.facing()));
		var origin = Vec3.atLowerCornerOf(bearing.physicalRoot(body).subtract(bearing.assemblyRoot()));
		destination.set(CustomBearingSettings.vector(bearing.cell().getCenter()
				.add(CustomBearingSettings.vec(childOffset)).add(origin)));
		return true;
	}
	@Override public double mechanicalStep() { return 0.0; }
	@Override public @Nullable RotaryConstraintHandle stabilizerJoint() { return joint; }

	@Override
	public void stabilizerJoint(@Nullable RotaryConstraintHandle joint) {
		this.joint = joint;
		// A non-null joint makes the assembly drop its own hinge; clearing the joint does not
		// restore it.
		if (joint != null) bearing.assembly.removeHinge();
	}

	@Override
	public void takeLegacyControl() {
		// Repeated calls do nothing, so the hinge is removed only once.
		if (legacyOwnsJoint) return;
		legacyOwnsJoint = true;
		bearing.assembly.removeHinge();
	}

	@Override
	public void releaseLegacyControl() { legacyOwnsJoint = false; }

	@Override public void publishTarget(double angle) { bearing.setTargetAngle(angle); }
}
