// Stand-in for Create's ControlledContraptionEntity (not served by any registry): only the members this mod calls.
package com.simibubi.create.content.contraptions;

import com.mojang.blaze3d.vertex.PoseStack;

import net.createmod.catnip.math.AngleHelper;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * A contraption turned about one axis by a controlling block (a bearing), by an angle in degrees.
 * The angle is held as set.
 */
public class ControlledContraptionEntity extends AbstractContraptionEntity {
    protected BlockPos controllerPos;
    protected Direction.Axis rotationAxis;
    protected float prevAngle;
    protected float angle;
    protected float angleDelta;

    public ControlledContraptionEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    public float getAngle(float partialTicks) {
        return partialTicks == 1.0F ? angle : AngleHelper.angleLerp(partialTicks, prevAngle, angle);
    }

    @Override
    public Vec3 applyRotation(Vec3 localPos, float partialTicks) {
        return rotate(localPos, getAngle(partialTicks));
    }

    @Override
    public Vec3 reverseRotation(Vec3 localPos, float partialTicks) {
        return rotate(localPos, -getAngle(partialTicks));
    }

    private Vec3 rotate(Vec3 vec, float degrees) {
        if (rotationAxis == null || degrees == 0) return vec;
        double radians = Math.toRadians(degrees);
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        return switch (rotationAxis) {
            case X -> new Vec3(vec.x, vec.y * cos - vec.z * sin, vec.y * sin + vec.z * cos);
            case Y -> new Vec3(vec.x * cos + vec.z * sin, vec.y, vec.z * cos - vec.x * sin);
            case Z -> new Vec3(vec.x * cos - vec.y * sin, vec.x * sin + vec.y * cos, vec.z);
        };
    }

    @Override
    public void applyLocalTransforms(PoseStack matrixStack, float partialTicks) {
        if (rotationAxis == null) return;
        float radians = (float) Math.toRadians(getAngle(partialTicks));
        Quaternionf rotation = switch (rotationAxis) {
            case X -> new Quaternionf().rotationX(radians);
            case Y -> new Quaternionf().rotationY(radians);
            case Z -> new Quaternionf().rotationZ(radians);
        };
        matrixStack.rotateAround(rotation, 0.5f, 0.5f, 0.5f);
    }

    @Override
    protected void tickContraption() {
        // Unlike Create's, which after ticking actors also reattaches the entity to its controller
        // or discards it when the controller is gone, this stub only updates the angles and ticks
        // actors.
        angleDelta = angle - prevAngle;
        prevAngle = angle;
        tickActors();
    }

    /** The block entity at the controller position, when it controls contraptions. */
    protected IControlContraption getController() {
        if (controllerPos == null || !level().isLoaded(controllerPos)) return null;
        return level().getBlockEntity(controllerPos) instanceof IControlContraption controller ? controller : null;
    }

    @Override
    protected StructureTransform makeStructureTransform() {
        BlockPos offset = BlockPos.containing(position().add(0.5, 0.5, 0.5));
        float quarter = Math.round(angle / 90f) * 90f;
        return new StructureTransform(offset, rotationAxis == Direction.Axis.X ? quarter : 0,
                rotationAxis == Direction.Axis.Y ? quarter : 0, rotationAxis == Direction.Axis.Z ? quarter : 0);
    }

    @Override
    protected void readAdditional(CompoundTag compound, boolean spawnPacket) {
        super.readAdditional(compound, spawnPacket);
        controllerPos = NbtUtils.readBlockPos(compound, "Controller").orElse(null);
        if (compound.contains("Axis")) rotationAxis = Direction.Axis.values()[compound.getInt("Axis")];
        angle = prevAngle = compound.getFloat("Angle");
    }

    @Override
    protected void writeAdditional(CompoundTag compound, HolderLookup.Provider registries, boolean spawnPacket) {
        super.writeAdditional(compound, registries, spawnPacket);
        if (controllerPos != null) compound.put("Controller", NbtUtils.writeBlockPos(controllerPos));
        if (rotationAxis != null) compound.putInt("Axis", rotationAxis.ordinal());
        compound.putFloat("Angle", angle);
    }
}
