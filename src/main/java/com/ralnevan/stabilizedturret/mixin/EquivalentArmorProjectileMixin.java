/*
 * Keeps a cannon projectile that equivalent armour has stopped at the point where it entered the
 * block. fireControl$pinStop records the hit block and the entry point converted by
 * PolyArmorImpacts.localPoint. After each tick the projectile is moved back to that point. The
 * point is first transformed by the block's sub-level pose when the block lies on a body that does
 * not contain the projectile. The pin is dropped when the projectile starts falling or is removed,
 * when its block turns to air, or when equivalent armour is disabled.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.content.armor.EquivalentArmor;
import com.ralnevan.stabilizedturret.content.armor.EquivalentArmorStopAccess;
import com.ralnevan.stabilizedturret.content.armor.PolyArmorImpacts;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile;

/**
 * Pins a projectile stopped by equivalent armour to its entry point, following the body that the
 * hit block belongs to, until the block is gone or the projectile is removed.
 */
@Mixin(value = AbstractCannonProjectile.class, remap = false)
public abstract class EquivalentArmorProjectileMixin implements EquivalentArmorStopAccess {

    /**
     * Block that stopped the projectile, or null when nothing is pinned. It is set and cleared
     * together with fireControl$stopPoint.
     */
    @Unique private BlockPos fireControl$stopBlock;
    /**
     * Entry point as returned by PolyArmorImpacts.localPoint. It is used directly unless it must
     * be transformed through the block's body pose.
     */
    @Unique private Vec3 fireControl$stopPoint;

    @Override
    public void fireControl$pinStop(BlockHitResult hit) {
        AbstractCannonProjectile projectile = (AbstractCannonProjectile) (Object) this;
        // immutable() keeps the pin from changing if the hit's position object is reused as a
        // mutable position.
        fireControl$stopBlock = hit.getBlockPos().immutable();
        fireControl$stopPoint = PolyArmorImpacts
                .localPoint(projectile.level(), fireControl$stopBlock, hit.getLocation());
    }

    /** Drops the pinned stop once the projectile starts falling. */
    @Inject(method = "startFalling", at = @At("HEAD"))
    private void fireControl$releaseRemovedSupport(CallbackInfo ci) {
        fireControl$clearStop();
    }

    @Override
    public void fireControl$clearStop() {
        fireControl$stopBlock = null;
        fireControl$stopPoint = null;
    }

    /**
     * Runs at TAIL, so the pinned position overrides whatever the native tick just computed.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private void fireControl$holdActualEntrance(CallbackInfo ci) {
        if (fireControl$stopBlock == null) return;
        AbstractCannonProjectile projectile = (AbstractCannonProjectile) (Object) this;
        Level level = projectile.level();
        // Any of these conditions ends the pin: equivalent armour switched off, the projectile
        // removed, or the supporting block gone.
        if (!EquivalentArmor.enabled() || projectile.isRemoved()
                || level.getBlockState(fireControl$stopBlock).isAir()) {
            fireControl$clearStop();
            return;
        }

        // getContaining returns null for a block that is not on a body. In that case the stored
        // point is used as is.
        SubLevel body = Sable.HELPER.getContaining(level, fireControl$stopBlock);
        // The body pose is applied only when the projectile sits outside the block's body, because
        // the stored point follows that body.
        Vec3 point = body != null && Sable.HELPER.getContaining(level, projectile.blockPosition()) != body
                ? body.logicalPose().transformPosition(fireControl$stopPoint)
                : fireControl$stopPoint;
        projectile.setPos(point);
        // The ground position is set as well, so the projectile's in-ground state refers to the
        // same point.
        projectile.setGroundPos(point);
        // Velocity is zeroed only while the projectile is in the ground.
        if (projectile.isInGround()) projectile.setDeltaMovement(Vec3.ZERO);
    }
}
