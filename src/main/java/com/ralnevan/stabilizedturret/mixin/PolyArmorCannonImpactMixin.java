/*
 * Ties cannon projectile ticking to the poly armour calculation. During clipAndDamage, each block
 * penetration is computed by PolyArmorImpacts, and a surviving bounce off a poly block stores its
 * hit. On the next position set in tick, that stored hit places the projectile at its ricochet
 * departure point with the bounced velocity. Calls must run in that order, because the contact is
 * a one-shot hand-off between the two wraps. The client prediction hook resets all of this state.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.content.armor.ArmorRicochet;
import com.ralnevan.stabilizedturret.content.armor.EquivalentArmorStopAccess;
import com.ralnevan.stabilizedturret.content.armor.PolyArmorImpacts;
import com.ralnevan.stabilizedturret.copypoly.PolyBlock;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile;
import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile.ImpactResult;
import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile.ImpactResult.KinematicOutcome;
import rbasamoyai.createbigcannons.munitions.ProjectileContext;

@Mixin(value = AbstractCannonProjectile.class, remap = false)
public abstract class PolyArmorCannonImpactMixin implements ArmorRicochet.ClientPrediction {

    /**
     * Velocity the projectile will take after this tick's impacts; it is used as the ricochet
     * direction.
     */
    @Shadow
    protected Vec3 nextVelocity;

    @Shadow
    protected boolean removeNextTick;

    /**
     * Hit of the latest bounce off a poly block, held from clipAndDamage until tick consumes it.
     */
    @Unique
    private BlockHitResult fireControl$ricochetContact;

    /**
     * Runs every block penetration through the poly armour calculation and remembers the contact of a
     * surviving bounce off a poly block.
     */
    @WrapOperation(
            method = "clipAndDamage",
            at = @At(value = "INVOKE", target = "Lrbasamoyai/createbigcannons/munitions/AbstractCannonProjectile;calculateBlockPenetration(Lrbasamoyai/createbigcannons/munitions/ProjectileContext;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/phys/BlockHitResult;)Lrbasamoyai/createbigcannons/munitions/AbstractCannonProjectile$ImpactResult;")
    )
    private ImpactResult fireControl$anyCannonRound(AbstractCannonProjectile projectile, ProjectileContext context, BlockState state, BlockHitResult hit,
                                                    Operation<ImpactResult> original) {
        // The original penetration is passed as a supplier, so PolyArmorImpacts decides whether it
        // runs at all.
        ImpactResult result = PolyArmorImpacts.calculate(projectile, context, state, hit,
                () -> original.call(projectile, context, state, hit));
        // Only a bounce that leaves the projectile alive is remembered; a removal or any other
        // outcome leaves the previous value.
        if (state.getBlock() instanceof PolyBlock && !result.shouldRemove()
                && result.kinematics() == KinematicOutcome.BOUNCE) {
            fireControl$ricochetContact = hit;
        }
        return result;
    }

    /** Places a remembered ricochet at its departure point from the contact instead of the clipped position. */
    @WrapOperation(
            method = "tick",
            at = @At(value = "INVOKE", target = "Lrbasamoyai/createbigcannons/munitions/AbstractCannonProjectile;setPos(Lnet/minecraft/world/phys/Vec3;)V", ordinal = 0)
    )
    private void fireControl$departRicochet(AbstractCannonProjectile projectile, Vec3 position, Operation<Void> original) {
        BlockHitResult hit = fireControl$ricochetContact;
        // Cleared before any check, so a stored contact is used at most once and cannot leak into
        // a later tick.
        fireControl$ricochetContact = null;
        // Falls back to the clipped position when there is no contact or when the next velocity is
        // missing or near zero. A squared length below 1.0E-4 means a speed under 0.01 per tick,
        // too small to give a direction.
        if (hit == null || nextVelocity == null || nextVelocity.lengthSqr() < 1.0E-4) {
            original.call(projectile, position);
            return;
        }
        original.call(projectile, ArmorRicochet.departure(projectile.level(), hit));
        // Motion and facing are both set from nextVelocity so the projectile leaves along the
        // bounced path.
        projectile.setDeltaMovement(nextVelocity);
        projectile.setOrientation(nextVelocity);
    }

    @Override
    public void fireControl$clearPredictedImpact() {
        // Drops every predicted outcome, including the equivalent-armour stop on the same
        // projectile, so a client prediction leaves no impact pending.
        nextVelocity = null;
        removeNextTick = false;
        fireControl$ricochetContact = null;
        ((EquivalentArmorStopAccess) this).fireControl$clearStop();
    }
}
