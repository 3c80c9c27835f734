/*
 * Gives Create Big Cannons projectiles exact contact with poly blocks. Their collision shape is
 * replaced by the armour damage's projectile shape, built from the entity's polyhedron, unless the
 * projectile is currently passing through this position.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.content.armor.ArmorProjectilePassage;
import com.ralnevan.stabilizedturret.content.armor.PolyArmorAccess;
import com.ralnevan.stabilizedturret.copypoly.PolyBlock;
import com.ralnevan.stabilizedturret.copypoly.PolyBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile;

@Mixin(PolyBlock.class)
public abstract class PolyArmorCannonCollisionMixin {

    @Inject(method = "getCollisionShape", at = @At("HEAD"), cancellable = true)
    private void fireControl$exactProjectileContact(BlockState state, BlockGetter level, BlockPos pos,
                                                    CollisionContext context, CallbackInfoReturnable<VoxelShape> cir) {
        // The passage test is the negation of the one in PolyArmorBlockMixin, so the two HEAD
        // injections on getCollisionShape never both set a result for the same projectile.
        // Non-cannon entities keep the ordinary shape.
        if (context instanceof EntityCollisionContext entityContext
                && entityContext.getEntity() instanceof AbstractCannonProjectile
                && !ArmorProjectilePassage.ignores(entityContext.getEntity(), pos)
                && level.getBlockEntity(pos) instanceof PolyBlockEntity be) {
            // The cast holds because PolyArmorBlockEntityMixin makes PolyBlockEntity implement
            // PolyArmorAccess.
            cir.setReturnValue(((PolyArmorAccess) be).fireControl$armorDamage().projectileShape(be.poly(), level));
        }
    }
}
