/*
 * Holds an immutable, range-checked set of parameters for a custom bearing and derives its
 * geometry from them. Every secondary constructor and with-method goes through the canonical
 * constructor, which clamps offsets, angles and drive values, so any instance is already in range
 * whether it was built by a caller or read from NBT. The mounting face picks a base rotation. Yaw,
 * tilt and twist orient the spin axis relative to that base, the motor angle turns about the axis,
 * and the separate rest angles orient the structure before that spin. save and load flatten every
 * field to NBT keys.
 */
package com.ralnevan.stabilizedturret.content.bearing.custom;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public record CustomBearingSettings(
	Mode mode, boolean hidden, Vec3 offset, Vec3 pivotOffset,
	double angle, double yaw, double tilt, double axisTwist, Vec3 restAngles,
	Drive drive, boolean rotateAxisWithStructure
) {
	public enum Mode { DYNAMIC, PHYSICAL }

	/**
	 * Drive limits are degrees, negative in [-180, 0] and positive in [0, 180]. When
	 * wingBearingMode is false the limits are stored but the angle wraps freely instead.
	 */
	public record Drive(double negativeLimit, double positiveLimit, double rpm, boolean wingBearingMode) {
		public static final double MAX_RPM = 256.0;
		/**
		 * Unlike the three-argument constructor, which turns wing mode on, the default drive has
		 * wing mode off.
		 */
		public static final Drive DEFAULT = new Drive(-20.0, 20.0, 30.0, false);

		public Drive(double negativeLimit, double positiveLimit, double rpm) {
			this(negativeLimit, positiveLimit, rpm, true);
		}

		/**
		 * A non-finite value falls back to the default drive's number rather than to a bound, so a
		 * NaN rpm becomes 30, not 0.
		 */
		public Drive {
			negativeLimit = finiteClamp(negativeLimit, -180.0, 0.0, -20.0);
			positiveLimit = finiteClamp(positiveLimit, 0.0, 180.0, 20.0);
			rpm = finiteClamp(rpm, 0.0, MAX_RPM, 30.0);
		}

		/**
		 * Wing mode clamps into the limits. Otherwise Mth.wrapDegrees maps into [-180, 180), so
		 * 190 becomes -170 and 180 becomes -180.
		 */
		public double limit(double angle) {
			if (!Double.isFinite(angle)) return 0.0;
			return wingBearingMode ? Mth.clamp(angle, negativeLimit, positiveLimit) : Mth.wrapDegrees(angle);
		}

		/** Interpolates independently through each limit; signal zero is always the angle zero. */
		public double redstoneTarget(int signal) {
			// With positiveLimit 20, signal 7 gives 20 * 7 / 15 ≈ 9.33 and signal 15 gives the
			// full 20. Negative signals scale negativeLimit the same way.
			return (signal < 0 ? negativeLimit : positiveLimit) * (Math.abs(signal) / 15.0);
		}

		/**
		 * Moves at most one twentieth of the speed per call. At 180 deg/s from 0 toward a target
		 * of 30 with limits ±20, it goes 9, 18, then stops at 20.
		 */
		public double advance(double angle, double target, double speedDegPerSecond) {
			if (!wingBearingMode) return advanceUnbounded(angle, target, speedDegPerSecond);
			double step = speedDegPerSecond / 20.0;
			return angle + Mth.clamp(limit(target) - angle, -step, step);
		}

		/**
		 * Takes the shortest way round. From 170 toward -170 at a 9 degree step, the wrapped
		 * difference is +20, so the angle moves to 179 and then on to -172.
		 */
		static double advanceUnbounded(double angle, double target, double speedDegPerSecond) {
			double step = speedDegPerSecond / 20.0;
			return Mth.wrapDegrees(angle + Mth.clamp(Mth.wrapDegrees(target - angle), -step, step));
		}

		private static double finiteClamp(double value, double min, double max, double fallback) {
			return Double.isFinite(value) ? Mth.clamp(value, min, max) : fallback;
		}
	}

	/**
	 * Bound applied to each coordinate of offset and pivotOffset, not to the vector length.
	 */
	public static final double MAX_OFFSET = 32.0;
	public static final CustomBearingSettings DEFAULT =
		new CustomBearingSettings(Mode.DYNAMIC, false, Vec3.ZERO, Vec3.ZERO,
			0.0, 0.0, 0.0);

	public CustomBearingSettings(Mode mode, boolean hidden, Vec3 offset, Vec3 pivotOffset,
	                             double angle, double yaw, double tilt) {
		this(mode, hidden, offset, pivotOffset, angle, yaw, tilt, 0.0, Vec3.ZERO, Drive.DEFAULT, false);
	}

	/**
	 * drive, offset, pivotOffset and restAngles are dereferenced here, so none of them may be
	 * null. Yaw, tilt, twist and rest angles are clamped to [-180, 180], not wrapped.
	 */
	public CustomBearingSettings {
		offset = bounded(offset);
		pivotOffset = bounded(pivotOffset);
		if (!drive.wingBearingMode && angle == 180.0) {
			// In standard mode an angle of exactly 180 is kept as is instead of wrapping to -180.
		} else angle = drive.limit(angle);
		yaw = degrees(yaw); tilt = degrees(tilt);
		axisTwist = degrees(axisTwist);
		restAngles = new Vec3(degrees(restAngles.x), degrees(restAngles.y), degrees(restAngles.z));
	}

	public CustomBearingSettings withMode(Mode mode) {
		return new CustomBearingSettings(mode, hidden, offset, pivotOffset, angle, yaw, tilt, axisTwist,
			restAngles, drive, rotateAxisWithStructure);
	}

	public CustomBearingSettings withHidden(boolean hidden) {
		return new CustomBearingSettings(mode, hidden, offset, pivotOffset, angle, yaw, tilt, axisTwist,
			restAngles, drive, rotateAxisWithStructure);
	}

	public CustomBearingSettings withRotateAxisWithStructure(boolean rotateAxisWithStructure) {
		return new CustomBearingSettings(mode, hidden, offset, pivotOffset, angle, yaw, tilt, axisTwist,
			restAngles, drive, rotateAxisWithStructure);
	}

	public CustomBearingSettings withPosition(Vec3 offset, Vec3 pivotOffset) {
		return new CustomBearingSettings(mode, hidden, offset, pivotOffset, angle, yaw, tilt, axisTwist,
			restAngles, drive, rotateAxisWithStructure);
	}

	public CustomBearingSettings withAxisAngles(double yaw, double tilt, double twist) {
		return new CustomBearingSettings(mode, hidden, offset, pivotOffset, angle, yaw, tilt, twist,
			restAngles, drive, rotateAxisWithStructure);
	}

	public CustomBearingSettings withRestAngles(Vec3 rotation) {
		return new CustomBearingSettings(mode, hidden, offset, pivotOffset, angle, yaw, tilt, axisTwist,
			rotation, drive, rotateAxisWithStructure);
	}

	public CustomBearingSettings withAngle(double angle) {
		return new CustomBearingSettings(mode, hidden, offset, pivotOffset, angle, yaw, tilt, axisTwist,
			restAngles, drive, rotateAxisWithStructure);
	}

	/** Takes the geometry from the given settings while keeping this bearing's angle, mode and drive. */
	public CustomBearingSettings withTransform(CustomBearingSettings configured) {
		return new CustomBearingSettings(mode, hidden, configured.offset, configured.pivotOffset,
			angle, configured.yaw, configured.tilt, configured.axisTwist,
			configured.restAngles, drive, rotateAxisWithStructure);
	}

	/**
	 * The current angle is limited again against the new drive, so switching to wing mode with
	 * limits ±20 turns an angle of 90 into 20.
	 */
	public CustomBearingSettings withDrive(Drive drive) {
		return new CustomBearingSettings(mode, hidden, offset, pivotOffset, angle, yaw, tilt, axisTwist,
			restAngles, drive, rotateAxisWithStructure);
	}

	/**
	 * Compares only geometry and angle, with exact floating-point equality. Mode, visibility,
	 * drive and the axis-follow flag are ignored.
	 */
	public boolean hasSameTransform(CustomBearingSettings other) {
		return offset.equals(other.offset) && pivotOffset.equals(other.pivotOffset)
			&& restAngles.equals(other.restAngles)
			&& angle == other.angle && yaw == other.yaw && tilt == other.tilt
			&& axisTwist == other.axisTwist;
	}

	/**
	 * The mount point plus pivotOffset plus offset, which is where transform places the rest
	 * pivot.
	 */
	public Vec3 pivot(Direction face) {
		return restPivot(face).add(offset);
	}

	public Vec3 restPivot(Direction face) {
		return mountPoint(face).add(pivotOffset);
	}

	Vec3 childJointOffset(Direction face) {
		// The axis is brought into the structure's rest frame by undoing restRotation.
		Vec3 axis = rotate(axis(face), restRotation().conjugate());
		// Step back slightly from the rest pivot along the axis in the structure's rest frame.
		return restPivot(face).subtract(axis.scale(0.001f));
	}

	/**
	 * For UP this gives (0, -0.46875, 0), half a sixteenth short of the bottom face.
	 */
	public static Vec3 mountPoint(Direction face) {
		return Vec3.atLowerCornerOf(face.getNormal()).scale(-7.5 / 16.0);
	}

	/** Rotates the block-centre local +Y axis onto the selected mounting face. */
	public static Quaterniond mountingRotation(Direction face) {
		return switch (face) {
			case UP -> new Quaterniond();
			case DOWN -> new Quaterniond().rotationAxis(Math.PI, 1.0, 0.0, 0.0);
			case NORTH -> new Quaterniond().rotationAxis(-Math.PI / 2.0, 1.0, 0.0, 0.0);
			case SOUTH -> new Quaterniond().rotationAxis(Math.PI / 2.0, 1.0, 0.0, 0.0);
			case WEST -> new Quaterniond().rotationAxis(Math.PI / 2.0, 0.0, 0.0, 1.0);
			case EAST -> new Quaterniond().rotationAxis(-Math.PI / 2.0, 0.0, 0.0, 1.0);
		};
	}

	/** @return the side whose redstone signal counts as positive. */
	public static Direction positiveRedstoneSide(Direction face) {
		return switch (face) {
			case DOWN -> Direction.SOUTH;
			case UP -> Direction.NORTH;
			default -> Direction.UP;
		};
	}

	/**
	 * Spherical direction in the mount's local frame. Tilt is measured from +Y and yaw from +Z
	 * toward +X, so tilt 0 gives +Y for any yaw, and tilt 90 with yaw 0 gives +Z.
	 */
	public Vec3 axis(Direction face) {
		double y = Math.toRadians(yaw);
		double t = Math.toRadians(tilt);
		double horizontal = Math.sin(t);
		double x = Math.sin(y) * horizontal;
		double z = Math.cos(y) * horizontal;
		return rotate(new Vec3(x, Math.cos(t), z), mountingRotation(face));
	}

	/** Mounting rotation, then yaw and tilt of the axis, then twist around that same axis. */
	public Quaterniond axisRotation(Direction face) {
		// Built in the same order as axis, so this quaternion maps +Y exactly onto axis(face). The
		// final twist about Y leaves that image unchanged.
		return mountingRotation(face).rotateY(Math.toRadians(yaw))
			.rotateX(Math.toRadians(tilt)).rotateY(Math.toRadians(axisTwist));
	}

	/** Recovers yaw, tilt and twist from an absolute axis orientation. */
	public CustomBearingSettings withAxisRotation(Direction face, Quaterniondc absolute) {
		// Removing the mount rotation leaves the orientation in the frame where yaw and tilt were
		// defined.
		Quaterniond local = mountingRotation(face).conjugate().mul(absolute);
		Vector3d up = local.transform(new Vector3d(0, 1, 0));
		double horizontal = Math.hypot(up.x, up.z);
		// atan2 with a non-negative first argument gives a tilt in [0, 180] degrees.
		double newTilt = Math.atan2(horizontal, up.y);
		// When the axis is vertical, yaw is undefined and the current yaw is kept.
		double newYaw = horizontal > 1.0E-9 ? Math.atan2(up.x, up.z) : Math.toRadians(yaw);
		// Keep a negative tilt negative by turning the yaw half way round instead.
		if (tilt < 0.0 && horizontal > 1.0E-9) {
			newYaw = Mth.wrapDegrees(Math.toDegrees(newYaw) + 180.0) * Math.PI / 180.0;
			newTilt = -newTilt;
		}
		// Whatever rotation remains after undoing yaw and tilt is a turn about Y. Its angle is
		// read from where it sends +Z.
		Quaterniond base = new Quaterniond().rotationY(newYaw).rotateX(newTilt);
		Vector3d twist = base.conjugate().mul(local).transform(new Vector3d(0, 0, 1));
		double newTwist = Math.toDegrees(Math.atan2(twist.x, twist.z));
		return withAxisAngles(Math.toDegrees(newYaw), Math.toDegrees(newTilt), newTwist);
	}

	/** Rotation about the independently adjustable bearing axis, by an angle in degrees. */
	public Quaterniond rotation(Direction face, double angle) {
		Vec3 axis = axis(face);
		return new Quaterniond().rotationAxis(Math.toRadians(angle), axis.x, axis.y, axis.z);
	}

	/** Rest orientation, kept independent from the bearing axis. */
	public Quaterniond restRotation() {
		return new Quaterniond().rotationXYZ(Math.toRadians(restAngles.x),
			Math.toRadians(restAngles.y), Math.toRadians(restAngles.z));
	}

	/**
	 * Applies the rest orientation first and the spin about the axis second.
	 */
	public Quaterniond structureRotation(Direction face, double angle) {
		return rotation(face, angle).mul(restRotation());
	}

	/** Applies a rotation to the rest orientation, and to the axis as well when it follows the structure. */
	public CustomBearingSettings rotateStructure(Direction face, double motorAngle, Quaterniondc rotation) {
		// Only the second branch uses this motor rotation.
		Quaterniond axis = rotation(face, motorAngle);
		if (rotateAxisWithStructure) {
			// The axis turns together with the rest orientation.
			return withRestAngles(eulerAngles(restRotation().premul(rotation)))
				.withAxisRotation(face, axisRotation(face).premul(rotation));
		}
		// Only the rest orientation receives the rotation, expressed in the motor's frame.
		Quaterniond rest = new Quaterniond(axis).conjugate().mul(rotation).mul(axis).mul(restRotation());
		return withRestAngles(eulerAngles(rest));
	}

	/** X/Y/Z angles in degrees, in the order used by restRotation. */
	public static Vec3 eulerAngles(Quaterniondc q) {
		// For Rx*Ry*Rz, forward is (sin y, -sin x cos y, cos x cos y), which gives y from
		// forward.x and x from forward.y and forward.z.
		Vector3d right = q.transform(new Vector3d(1, 0, 0));
		Vector3d up = q.transform(new Vector3d(0, 1, 0));
		Vector3d forward = q.transform(new Vector3d(0, 0, 1));
		double xy = Math.hypot(forward.y, forward.z);
		double y = Math.atan2(forward.x, xy);
		// When cos y is near zero, x and z cannot be separated, so z is set to 0 and x is read
		// from the up vector.
		double x = xy > 1.0E-9 ? Math.atan2(-forward.y, forward.z) : Math.atan2(up.z, up.y);
		double z = xy > 1.0E-9 ? Math.atan2(-up.x, right.x) : 0.0;
		return new Vec3(Math.toDegrees(x), Math.toDegrees(y), Math.toDegrees(z));
	}

	/**
	 * A point at the rest pivot maps to pivot(face). Other points are rotated about it and then
	 * shifted by offset.
	 */
	public Vec3 transform(Vec3 restPosition, Direction face, Quaterniondc shipRotation) {
		Vec3 pivot = restPivot(face);
		return pivot.add(offset).add(rotate(restPosition.subtract(pivot), shipRotation));
	}

	/**
	 * q.transform writes into the freshly made Vector3d, so v itself is left untouched.
	 */
	public static Vec3 rotate(Vec3 v, Quaterniondc q) { return vec(q.transform(vector(v))); }
	public static Vector3d vector(Vec3 v) { return new Vector3d(v.x, v.y, v.z); }
	public static Vec3 vec(Vector3dc v) { return new Vec3(v.x(), v.y(), v.z()); }

	/**
	 * Mode is stored as the single Physical flag, and the drive is flattened into separate keys.
	 */
	public CompoundTag save() {
		CompoundTag tag = new CompoundTag();
		tag.putBoolean("Physical", mode == Mode.PHYSICAL);
		tag.putBoolean("Hidden", hidden);
		putVector(tag, "Offset", offset);
		putVector(tag, "PivotOffset", pivotOffset);
		tag.putDouble("Angle", angle);
		tag.putDouble("Yaw", yaw);
		tag.putDouble("Tilt", tilt);
		tag.putDouble("AxisTwist", axisTwist);
		putVector(tag, "Rest", restAngles);
		tag.putDouble("NegativeLimit", drive.negativeLimit);
		tag.putDouble("PositiveLimit", drive.positiveLimit);
		tag.putDouble("SpeedRpm", drive.rpm);
		tag.putBoolean("WingBearingMode", drive.wingBearingMode);
		tag.putBoolean("RotateAxisWithStructure", rotateAxisWithStructure);
		return tag;
	}

	/**
	 * Missing booleans and doubles read as false and 0, so an empty tag yields the same values as
	 * DEFAULT. Every value goes through the clamping constructor.
	 */
	public static CustomBearingSettings load(CompoundTag tag) {
		Drive legacy = Drive.DEFAULT;
		return new CustomBearingSettings(tag.getBoolean("Physical") ? Mode.PHYSICAL : Mode.DYNAMIC,
			tag.getBoolean("Hidden"), getVector(tag, "Offset"),
			getVector(tag, "PivotOffset"), tag.getDouble("Angle"), tag.getDouble("Yaw"), tag.getDouble("Tilt"),
			tag.getDouble("AxisTwist"), getVector(tag, "Rest"),
			new Drive(numberOr(tag, "NegativeLimit", legacy.negativeLimit),
				numberOr(tag, "PositiveLimit", legacy.positiveLimit), numberOr(tag, "SpeedRpm", legacy.rpm),
				tag.contains("WingBearingMode", Tag.TAG_BYTE) ? tag.getBoolean("WingBearingMode") : tag.getBoolean("LimitsEnabled")),
			tag.getBoolean("RotateAxisWithStructure"));
	}

	private static double numberOr(CompoundTag tag, String key, double fallback) {
		// TAG_ANY_NUMERIC accepts a value stored as any numeric tag type, not only a double.
		return tag.contains(key, Tag.TAG_ANY_NUMERIC) ? tag.getDouble(key) : fallback;
	}

	private static void putVector(CompoundTag tag, String prefix, Vec3 value) {
		tag.putDouble(prefix + "X", value.x);
		tag.putDouble(prefix + "Y", value.y);
		tag.putDouble(prefix + "Z", value.z);
	}

	private static Vec3 getVector(CompoundTag tag, String prefix) {
		return new Vec3(tag.getDouble(prefix + "X"), tag.getDouble(prefix + "Y"), tag.getDouble(prefix + "Z"));
	}

	private static Vec3 bounded(Vec3 value) {
		return new Vec3(coordinate(value.x), coordinate(value.y), coordinate(value.z));
	}

	private static double coordinate(double value) {
		// A non-finite coordinate becomes 0, and 40 becomes 32.
		return Double.isFinite(value) ? Mth.clamp(value, -MAX_OFFSET, MAX_OFFSET) : 0.0;
	}

	private static double degrees(double value) {
		// Clamps instead of wrapping, so 270 becomes 180 and a NaN becomes 0.
		return Double.isFinite(value) ? Mth.clamp(value, -180.0, 180.0) : 0.0;
	}
}
