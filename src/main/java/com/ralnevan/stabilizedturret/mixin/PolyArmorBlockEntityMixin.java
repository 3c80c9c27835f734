/*
 * Adds per-block armour state to PolyBlockEntity: a bore-damage record and an upgrade level, both
 * exposed through PolyArmorAccess. Saving and loading append to or read from the entity's own NBT.
 * When damage is present, its shape, outline and render mesh replace the entity's own. Changes
 * flow through fireControl$armorChanged or a load whose damage stamp differs, which bump revision,
 * push updates and tell the physics layer the shape changed.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.content.armor.ArmorDamage;
import com.ralnevan.stabilizedturret.content.armor.ArmorUpgrade;
import com.ralnevan.stabilizedturret.content.armor.PolyArmorAccess;
import com.ralnevan.stabilizedturret.copypoly.PolyBlockEntity;
import com.ralnevan.stabilizedturret.copypoly.compat.PhysicsCompat;
import com.ralnevan.stabilizedturret.copypoly.geometry.Polyhedron;
import com.simibubi.create.content.contraptions.StructureTransform;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PolyBlockEntity.class)
public abstract class PolyArmorBlockEntityMixin implements PolyArmorAccess {

    /**
     * One damage record per block entity, never replaced, so callers holding it from
     * fireControl$armorDamage keep seeing live state.
     */
    @Unique
    private final ArmorDamage fireControl$damage = new ArmorDamage();

    /**
     * Starts at 1; saving writes the level only when it is above 1.
     */
    @Unique
    private int fireControl$level = 1;

    /**
     * Entity's own revision counter, bumped whenever the armour changes its shape.
     */
    @Shadow
    private int revision;

    @Override
    public ArmorDamage fireControl$armorDamage() {
        return fireControl$damage;
    }

    @Override
    public int fireControl$armorLevel() {
        return fireControl$level;
    }

    @Override
    public void fireControl$setArmorLevel(int level) {
        // Stored through ArmorUpgrade.clamp, so out-of-range input never lands in the field, and
        // notifyUpdate pushes it out at once.
        fireControl$level = ArmorUpgrade.clamp(level);
        ((PolyBlockEntity) (Object) this).notifyUpdate();
    }

    @Override
    public void fireControl$armorChanged() {
        PolyBlockEntity be = (PolyBlockEntity) (Object) this;
        // Incremented even while the entity has no level yet. Only the neighbour, client and
        // physics updates below wait for one.
        revision++;
        if (be.getLevel() != null) {
            be.notifyUpdate();
            be.getLevel().updateNeighborsAt(be.getBlockPos(), be.getBlockState().getBlock());
            PhysicsCompat.shapeChanged(be.getLevel(), be.getBlockPos());
        }
    }

    /**
     * write and writeSafe both get the armour appended after the entity has written its own data.
     */
    @Inject(method = "write", at = @At("RETURN"))
    private void fireControl$save(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket, CallbackInfo ci) {
        fireControl$saveArmor(tag);
    }

    @Inject(method = "writeSafe", at = @At("RETURN"))
    private void fireControl$saveSafe(CompoundTag tag, HolderLookup.Provider registries, CallbackInfo ci) {
        fireControl$saveArmor(tag);
    }

    @Unique
    private void fireControl$saveArmor(CompoundTag tag) {
        fireControl$damage.write(tag);
        // At level 1 the key is left out. On load, a missing key reads as 0 from getInt and goes
        // through ArmorUpgrade.clamp.
        if (fireControl$level > 1) {
            tag.putInt("FireControlArmorLevel", fireControl$level);
        }
    }

    @Inject(method = "read", at = @At("RETURN"))
    private void fireControl$load(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket, CallbackInfo ci) {
        fireControl$level = ArmorUpgrade.clamp(tag.getInt("FireControlArmorLevel"));
        // The stamp is sampled before reading. Physics and render refreshes fire only when the
        // read actually changed the damage, not on every sync.
        int previousStamp = fireControl$damage.stamp();
        PolyBlockEntity be = (PolyBlockEntity) (Object) this;
        fireControl$damage.read(tag, be.poly());
        if (previousStamp != fireControl$damage.stamp() && be.getLevel() != null) {
            PhysicsCompat.shapeChanged(be.getLevel(), be.getBlockPos());
            // Only client sync packets trigger a model-data refresh and a block re-render, so the
            // cut mesh shows up on the client.
            if (clientPacket) {
                be.requestModelDataUpdate();
                be.getLevel().sendBlockUpdated(be.getBlockPos(), be.getBlockState(), be.getBlockState(), Block.UPDATE_ALL);
            }
        }
    }

    @Inject(method = "shape", at = @At("HEAD"), cancellable = true)
    private void fireControl$cutCollision(CallbackInfoReturnable<VoxelShape> cir) {
        // Undamaged blocks fall through to the entity's own shape; only damaged ones are cancelled
        // with the cut collision shape.
        if (fireControl$damage.damaged()) {
            cir.setReturnValue(fireControl$damage.shape(((PolyBlockEntity) (Object) this).poly()));
        }
    }

    @Inject(method = "outline", at = @At("HEAD"), cancellable = true)
    private void fireControl$cutOutline(CallbackInfoReturnable<VoxelShape> cir) {
        if (fireControl$damage.damaged()) {
            cir.setReturnValue(fireControl$damage.selectionShape(((PolyBlockEntity) (Object) this).poly()));
        }
    }

    /**
     * Runs after the original builds its model data. It reuses that data's GEOMETRY polyhedron as
     * the base for the cut mesh and derives a copy with MESH added.
     */
    @Inject(method = "getModelData", at = @At("RETURN"), cancellable = true)
    private void fireControl$cutModel(CallbackInfoReturnable<ModelData> cir) {
        if (fireControl$damage.damaged()) {
            ModelData data = cir.getReturnValue();
            Polyhedron base = data.get(PolyBlockEntity.GEOMETRY);
            cir.setReturnValue(data.derive()
                    .with(PolyArmorAccess.MESH, fireControl$damage.renderMesh(base))
                    .build());
        }
    }

    /**
     * Bores are transformed before the entity's own transform runs, so damage stays aligned with
     * the rotated or mirrored geometry.
     */
    @Inject(method = "transform", at = @At("HEAD"))
    private void fireControl$rotateBores(BlockEntity be, StructureTransform transform, CallbackInfo ci) {
        fireControl$damage.transform(transform);
    }
}
