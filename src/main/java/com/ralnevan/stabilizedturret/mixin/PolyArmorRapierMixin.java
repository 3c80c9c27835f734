/*
 * Keeps Rapier voxel colliders of poly armor blocks in step with their armor damage. Before each
 * collider lookup, it records the block's current ArmorMesh for that position and clears the
 * cached entry geometry when the mesh object changed. While the collider is built, damaged blocks
 * supply their damage boxes in place of the base polyhedron's collision boxes. Releasing a
 * position forgets its recorded mesh.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.content.armor.ArmorMesh;
import com.ralnevan.stabilizedturret.content.armor.PolyArmorAccess;
import com.ralnevan.stabilizedturret.copypoly.PolyBlockEntity;
import com.ralnevan.stabilizedturret.copypoly.compat.PolyRapierColliders;
import com.ralnevan.stabilizedturret.copypoly.geometry.Polyhedron;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.ryanhcode.sable.physics.impl.rapier.collider.RapierVoxelColliderData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = PolyRapierColliders.class, remap = false)
public abstract class PolyArmorRapierMixin {
    @Shadow @Final private Map<BlockPos, ?> positions;
    /**
     * Holds the last mesh seen for each position, keyed by immutable copies; meshes are compared
     * by reference to detect a change.
     */
    @Unique private final Map<BlockPos, ArmorMesh> fireControl$meshes = new HashMap<>();

    @Inject(method = "get", at = @At("HEAD"))
    private void fireControl$invalidateBores(BlockGetter world, BlockPos pos, BlockState state,
            CallbackInfoReturnable<RapierVoxelColliderData> cir) {
        if (world.getBlockEntity(pos) instanceof PolyBlockEntity be && be instanceof PolyArmorAccess armor) {
            var mesh = armor.fireControl$armorDamage().mesh(be.poly());
            // The caller's pos may be a mutable position, so the key is an immutable copy. On the
            // first lookup, put returns null, which also counts as a change.
            var previous = fireControl$meshes.put(pos.immutable(), mesh);
            // The != compares references, so a newly built mesh clears the geometry even when its
            // shape is identical; values of any other type are left alone.
            if (previous != mesh && positions.get(pos) instanceof PolyArmorRapierEntryAccessor entry)
                entry.fireControl$clearGeometry(null);
        }
    }

    @WrapOperation(method = "get", at = @At(value = "INVOKE",
            target = "Lcom/ralnevan/stabilizedturret/copypoly/geometry/Polyhedron;collisionBoxes()Ljava/util/List;"))
    private List<Polyhedron.Box> fireControl$nativeBores(Polyhedron base,
            Operation<List<Polyhedron.Box>> original, @Local(argsOnly = true) BlockGetter world,
            @Local(argsOnly = true) BlockPos pos) {
        if (world.getBlockEntity(pos) instanceof PolyArmorAccess armor
                && armor.fireControl$armorDamage().damaged()) {
            // All six bounds of each damage box are multiplied by 16, e.g. a box from 0.25 to 0.5
            // becomes 4.0 to 8.0; undamaged blocks fall through to the original collision boxes.
            return armor.fireControl$armorDamage().boxes(base).stream()
                    .map(box -> new Polyhedron.Box(
                            box.minX * 16.0, box.minY * 16.0, box.minZ * 16.0,
                            box.maxX * 16.0, box.maxY * 16.0, box.maxZ * 16.0))
                    .toList();
        }
        return original.call(base);
    }

    @Inject(method = "release", at = @At("HEAD"))
    private void fireControl$release(BlockPos pos, CallbackInfo ci) {
        // Dropping the entry means a later block at the same position starts with no previous
        // mesh.
        fireControl$meshes.remove(pos);
    }
}
