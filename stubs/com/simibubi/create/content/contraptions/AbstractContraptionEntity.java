// Stand-in for Create's AbstractContraptionEntity (not served by any registry): only the members this mod calls.
package com.simibubi.create.content.contraptions;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * An entity carrying a contraption. Its position is the world position of the contraption's
 * anchor corner; local contraption coordinates are turned by the entity's rotation about the
 * centre of the anchor block. The stand-in holds the contraption as set and moves nothing by
 * itself.
 */
public abstract class AbstractContraptionEntity extends Entity {
    protected Contraption contraption;

    protected AbstractContraptionEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public Contraption getContraption() {
        return contraption;
    }

    public void setContraption(Contraption contraption) {
        this.contraption = contraption;
        if (contraption != null) contraption.entity = this;
    }

    public boolean isAliveOrStale() {
        return !isRemoved();
    }

    public boolean isReadyForRender() {
        return contraption != null;
    }

    /** Local vector turned into contraption space by the entity's rotation; no rotation by default. */
    public Vec3 applyRotation(Vec3 localPos, float partialTicks) {
        return localPos;
    }

    public Vec3 reverseRotation(Vec3 localPos, float partialTicks) {
        return localPos;
    }

    /** World position of a point given in contraption-local coordinates. */
    public Vec3 toGlobalVector(Vec3 localVec, float partialTicks) {
        Vec3 rotated = applyRotation(localVec.subtract(0.5, 0.5, 0.5), partialTicks).add(0.5, 0.5, 0.5);
        return rotated.add(new Vec3(xOld, yOld, zOld).lerp(position(), partialTicks));
    }

    /** Applies the contraption's rotation to a pose placed at the entity; none by default. */
    public void applyLocalTransforms(PoseStack matrixStack, float partialTicks) {
    }

    public ContraptionRotationState getRotationState() {
        return new ContraptionRotationState();
    }

    public void tick() {
        super.tick();
        if (contraption != null) tickContraption();
    }

    protected void tickContraption() {
    }

    /** Ticks the moving blocks' behaviours; the stand-in's actors have nothing to tick. */
    public void tickActors() {
    }

    /** Where the blocks go back into the world when the contraption is disassembled. */
    protected StructureTransform makeStructureTransform() {
        return new StructureTransform(BlockPos.containing(position()), 0, 0, 0);
    }

    /** Places the blocks back into the world and removes the entity. */
    public void disassemble() {
        if (isRemoved() || contraption == null) return;
        contraption.stop(level());
        contraption.addBlocksToWorld(level(), makeStructureTransform());
        discard();
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    protected void readAdditional(CompoundTag compound, boolean spawnPacket) {
        if (compound.contains("Contraption"))
            setContraption(Contraption.fromNBT(level(), compound.getCompound("Contraption"), spawnPacket));
    }

    protected void writeAdditional(CompoundTag compound, HolderLookup.Provider registries, boolean spawnPacket) {
        if (contraption != null) compound.put("Contraption", contraption.writeNBT(registries, spawnPacket));
    }

    protected void readAdditionalSaveData(CompoundTag compound) {
        readAdditional(compound, false);
    }

    protected void addAdditionalSaveData(CompoundTag compound) {
        writeAdditional(compound, level().registryAccess(), false);
    }

    /** Rotation of the contraption about each axis, in degrees. */
    public static class ContraptionRotationState {
        public float xRotation;
        public float yRotation;
        public float zRotation;
    }
}
