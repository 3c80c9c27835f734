/*
 * Keeps a Create controlled contraption entity posed around a custom bearing. The server calls
 * drive with a layout, facing and target angle, which stores these in synced entity data and moves
 * the entity so the anchor block orbits the controller cell. Clients rebuild the same layout and
 * pose when that data arrives, and the collision box is rebuilt from the rotated corners on each
 * setPos. Rotation queries, rendering and NBT save/load all derive from
 * settings.structureRotation(face, angle), so settings and face must be set before the angle is
 * used.
 */
package com.ralnevan.stabilizedturret.content.bearing.custom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.ControlledContraptionEntity;
import com.simibubi.create.content.contraptions.IControlContraption;
import com.simibubi.create.content.contraptions.StructureTransform;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Quaternionf;

public final class CustomBearingContraption extends ControlledContraptionEntity {
	private static final String CONTROLLER_OFFSET = "BearingControllerOffset";
	private static final Vec3 HALF_BLOCK = new Vec3(0.5, 0.5, 0.5);
	private static final EntityDataAccessor<CompoundTag> LAYOUT = SynchedEntityData.defineId(
		CustomBearingContraption.class, EntityDataSerializers.COMPOUND_TAG);
	private static final EntityDataAccessor<Float> ANGLE = SynchedEntityData.defineId(
		CustomBearingContraption.class, EntityDataSerializers.FLOAT);

	private CustomBearingSettings settings = CustomBearingSettings.DEFAULT;
	private Direction face = Direction.UP;
	@Nullable
	private CustomBearingSettings renderOverride;

	public CustomBearingContraption(EntityType<?> type, Level level) {
		super(type, level);
	}

	/**
	 * The contraption is set before drive because applyPose returns early without it. A NaN or
	 * infinite start angle becomes 0, and 370 wraps to 10. prevAngle is then matched to angle so
	 * the first tick sees no angle delta.
	 */
	static CustomBearingContraption create(CustomBearingEntity bearing, Contraption blocks, double initialAngle) {
		var entity = new CustomBearingContraption(CustomBearings.CONTRAPTION.get(), bearing.level());
		entity.controllerPos = bearing.cell();
		entity.setContraption(blocks);
		var settings = bearing.settings();
		entity.drive(settings, bearing.facing(),
			Double.isFinite(initialAngle) ? Mth.wrapDegrees(initialAngle) : 0.0);
		entity.prevAngle = entity.angle;
		entity.setOldPosAndRot();
		return entity;
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		// Layout starts as an empty tag and angle as 0 until drive or NBT loading fills them.
		builder.define(LAYOUT, new CompoundTag()).define(ANGLE, 0f);
	}

	/**
	 * The layout tag is rebuilt and resent only when settings or facing change, while the angle is
	 * sent on every call. Facing is stored as its 3D data value in a "Face" byte so readLayout can
	 * restore it.
	 */
	void drive(CustomBearingSettings layout, Direction facing, double target) {
		if (!layout.equals(settings) || face != facing) {
			settings = layout;
			face = facing;
			var tag = layout.save();
			tag.putByte("Face", (byte) facing.get3DDataValue());
			entityData.set(LAYOUT, tag);
		}
		entityData.set(ANGLE, (float) target);
		applyPose((float) target);
	}

	/**
	 * Does nothing until both contraption and controller cell exist. prevAngle is overwritten only
	 * when the angle really changes, so repeated calls with the same value keep the earlier
	 * interpolation start.
	 */
	private void applyPose(float nextAngle) {
		if (contraption == null || controllerPos == null) {
			return;
		}
		if (angle != nextAngle) {
			prevAngle = angle;
			setAngle(nextAngle);
		}
		var root = rootPosition(settings, settings.structureRotation(face, angle));
		setPos(root.x, root.y, root.z);
	}

	/**
	 * Rotates the anchor's offset from the controller's center about that center, then subtracts
	 * half a block because the entity position is the anchor block's corner, not its center.
	 */
	private Vec3 rootPosition(CustomBearingSettings layout, Quaterniond rotation) {
		var center = Vec3.atCenterOf(controllerPos);
		return layout.transform(Vec3.atCenterOf(contraption.anchor).subtract(center), face, rotation)
			.add(center)
			.subtract(HALF_BLOCK);
	}

	@Override
	public void setPos(double x, double y, double z) {
		super.setPos(x, y, z);
		// Without bounds or settings, the box that super.setPos set is kept.
		if (contraption == null || contraption.bounds == null || settings == null) {
			return;
		}
		// Bounding box encloses all eight rotated corners of the contraption bounds.
		var bounds = contraption.bounds;
		var rotation = settings.structureRotation(face, angle);
		// Starts as a zero-size box at the pivot (the anchor block's center) and grows by minmax
		// with each rotated corner.
		var rotated = new AABB(x + 0.5, y + 0.5, z + 0.5, x + 0.5, y + 0.5, z + 0.5);
		// Bits 0, 1 and 2 of corner choose min or max on x, y and z; corner 5 (binary 101) is
		// (maxX, minY, maxZ).
		for (int corner = 0; corner < 8; corner++) {
			var point = new Vec3(
				(corner & 1) == 0 ? bounds.minX : bounds.maxX,
				(corner & 2) == 0 ? bounds.minY : bounds.maxY,
				(corner & 4) == 0 ? bounds.minZ : bounds.maxZ);
			// Corners are rotated about the local point (0.5, 0.5, 0.5), the same pivot
			// applyLocalTransforms uses, and then shifted by the entity position.
			point = CustomBearingSettings.rotate(point.subtract(HALF_BLOCK), rotation)
				.add(x + 0.5, y + 0.5, z + 0.5);
			rotated = rotated.minmax(new AABB(point, point));
		}
		setBoundingBox(rotated);
	}

	@Override
	public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
		super.onSyncedDataUpdated(key);
		// Either key refreshes both layout and pose, so a new layout is never drawn with a stale
		// pose; only clients mirror the server here.
		if (level().isClientSide && (key == LAYOUT || key == ANGLE)) {
			readLayout(entityData.get(LAYOUT));
			applyPose(entityData.get(ANGLE));
		}
	}

	private void readLayout(CompoundTag tag) {
		settings = CustomBearingSettings.load(tag);
		// Tags without "Face", such as the empty default, fall back to UP.
		face = tag.contains("Face")
			? Direction.from3DDataValue(tag.getByte("Face"))
			: Direction.UP;
	}

	@Override
	protected void readAdditional(CompoundTag tag, boolean spawn) {
		super.readAdditional(tag, spawn);
		// The controller cell is saved relative to the anchor and rebuilt from it, so contraption
		// must already be loaded by super.readAdditional.
		NbtUtils.readBlockPos(tag, CONTROLLER_OFFSET).ifPresent(
			offset -> controllerPos = contraption.anchor.offset(offset));
		// The angle loaded by the superclass goes into synced data and the pose, and prevAngle and
		// the old position are matched so loading starts with no interpolation.
		float savedAngle = angle;
		if (tag.contains("BearingLayout")) {
			var layout = tag.getCompound("BearingLayout");
			readLayout(layout);
			entityData.set(LAYOUT, layout);
		}
		entityData.set(ANGLE, savedAngle);
		applyPose(savedAngle);
		prevAngle = savedAngle;
		setOldPosAndRot();
	}

	@Override
	protected void writeAdditional(CompoundTag tag, HolderLookup.Provider registries, boolean spawn) {
		super.writeAdditional(tag, registries, spawn);
		// A copy is saved so the written tag is kept apart from the synced one.
		tag.put("BearingLayout", entityData.get(LAYOUT).copy());
		tag.put(CONTROLLER_OFFSET, NbtUtils.writeBlockPos(controllerPos.subtract(contraption.anchor)));
	}

	protected void tickContraption() {
		// wrapDegrees keeps the delta within -180..180: going from 350 to 10 gives 20, not -340.
		angleDelta = Mth.wrapDegrees(angle - prevAngle);
		prevAngle = angle;
		tickActors();
		var controller = getController();
		// Checked each tick so a bearing that is not linked to this entity attaches it again.
		if (controller != null && !controller.isAttachedTo(this)) {
			controller.attach(this);
		}
	}

	protected IControlContraption getController() {
		if (controllerPos == null) {
			return null;
		}
		var bearing = CustomBearings.at(level(), controllerPos);
		return bearing == null ? null : bearing.controller();
	}

	protected StructureTransform makeStructureTransform() {
		// No rotation about any axis, so the transform carries only the anchor position.
		return new StructureTransform(contraption.anchor, 0, 0, 0);
	}

	public Vec3 applyRotation(Vec3 vector, float partialTick) {
		return CustomBearingSettings.rotate(vector, settings.structureRotation(face, getAngle(partialTick)));
	}

	public Vec3 reverseRotation(Vec3 vector, float partialTick) {
		// The conjugate of a unit quaternion is its inverse, so this undoes applyRotation.
		return CustomBearingSettings.rotate(
			vector, settings.structureRotation(face, getAngle(partialTick)).conjugate());
	}

	public ContraptionRotationState getRotationState() {
		var inverseEuler = CustomBearingSettings.eulerAngles(
			settings.structureRotation(face, angle).conjugate());
		var state = new ContraptionRotationState();
		state.xRotation = (float) -inverseEuler.x;
		state.yRotation = (float) -inverseEuler.y;
		state.zRotation = (float) -inverseEuler.z;
		return state;
	}

	@Override
	public void applyLocalTransforms(PoseStack pose, float partialTick) {
		var preview = renderOverride;
		double motorAngle = getAngle(partialTick);
		if (preview == null || controllerPos == null || contraption == null) {
			pose.rotateAround(new Quaternionf(settings.structureRotation(face, motorAngle)), .5f, .5f, .5f);
			return;
		}
		// The preview's angle replaces the interpolated motor angle only when it differs from the
		// live settings' angle.
		if (preview.angle() != settings.angle()) {
			motorAngle = preview.angle();
		}
		var rotation = preview.structureRotation(face, motorAngle);
		// Translates from the interpolated entity position to where the preview layout would place
		// the root, so a preview draws in place without moving the entity.
		var origin = new Vec3(xOld, yOld, zOld).lerp(position(), partialTick);
		var delta = rootPosition(preview, rotation).subtract(origin);
		pose.translate(delta.x, delta.y, delta.z);
		pose.rotateAround(new Quaternionf(rotation), .5f, .5f, .5f);
	}

	public void setRenderOverride(@Nullable CustomBearingSettings preview) {
		renderOverride = preview;
	}

	/**
	 * Rebinds cell and anchor without moving the entity; the pose follows on the next applyPose.
	 */
	void moveOrigin(BlockPos cell, BlockPos root) {
		controllerPos = cell;
		contraption.anchor = root;
	}
}
