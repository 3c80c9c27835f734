/*
 * A medium-cannon APFSDS round that fires at twice the requested speed, returns its own fixed
 * damage and ballistic components, and reports the mod's APFSDS round as its item. Block
 * penetration goes through PolyArmorImpacts when the hit block uses bores or an impact is already
 * active. In that case a scope is opened before the inherited penetration calculation and is given
 * the result afterward. While airborne, the round faces along its velocity and ignores pushed
 * motion interpolation.
 */
package com.ralnevan.stabilizedturret.content.cannon.munition;

import com.ralnevan.stabilizedturret.content.armor.PolyArmorImpacts;
import com.ralnevan.stabilizedturret.registry.ModCbcContent;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile;
import rbasamoyai.createbigcannons.munitions.ProjectileContext;
import rbasamoyai.createbigcannons.munitions.config.components.BallisticPropertiesComponent;
import rbasamoyai.createbigcannons.munitions.config.components.EntityDamagePropertiesComponent;

import riftyboi.cbcmodernwarfare.munitions.medium_cannon.apfsds.APFSDSMediumcannonProjectile;

public class StabilizedApfsdsProjectile extends APFSDSMediumcannonProjectile {
    /**
     * Scales the speed passed to shoot. For example, a requested speed of 4.0 leaves the barrel at
     * 8.0.
     */
    public static final float VELOCITY_MULTIPLIER = 2.0f;

    /**
     * Shared by every instance: getDamageProperties returns this same object each time.
     */
    private static final EntityDamagePropertiesComponent DAMAGE = new EntityDamagePropertiesComponent(
        50.0f, false, true, true, 2.0f
    );
    private static final BallisticPropertiesComponent BALLISTICS = new BallisticPropertiesComponent(
        -0.03, 0.01d, false, 10.0f, 4.0f, 1.0f, 0.17364818f
    );

    public StabilizedApfsdsProjectile(EntityType<? extends APFSDSMediumcannonProjectile> type, Level world) {
        super(type, world);
    }

    @Override
    public ItemStack getItem() {
        return ModCbcContent.APFSDS_MEDIUM_CANNON_ROUND.get().getDefaultInstance();
    }

    @Override
    protected AbstractCannonProjectile.ImpactResult calculateBlockPenetration(ProjectileContext ctx, BlockState state, BlockHitResult hit) {
        // Only blocks that use bores, or an impact already in progress, take the scoped path.
        // Everything else gets the inherited result unchanged.
        if (!PolyArmorImpacts.usesBores(state) && !PolyArmorImpacts.active()) {
            return super.calculateBlockPenetration(ctx, state, hit);
        }

        // Try-with-resources closes the scope even if the inherited calculation throws. complete
        // is reached only when that calculation returns normally.
        try (PolyArmorImpacts.Scope scope = PolyArmorImpacts.begin(this, state, hit)) {
            AbstractCannonProjectile.ImpactResult result = super.calculateBlockPenetration(ctx, state, hit);
            scope.complete(result, hit);
            return result;
        }
    }

    @Override
    public EntityDamagePropertiesComponent getDamageProperties() {
        return DAMAGE;
    }

    @Override
    protected BallisticPropertiesComponent getBallisticProperties() {
        return BALLISTICS;
    }

    @Override
    public Vec3 getOrientation() {
        Vec3 motion = getDeltaMovement();
        // Velocity serves as the facing only while airborne, faster than 1e-4 per tick (squared
        // length above 1e-8), with every component finite. Otherwise the inherited orientation
        // applies.
        if (!this.isInGround() && motion.lengthSqr() > 1.0E-8
                && Double.isFinite(motion.x) && Double.isFinite(motion.y) && Double.isFinite(motion.z)) {
            return motion;
        }

        return super.getOrientation();
    }

    @Override
    public void lerpMotion(double x, double y, double z) {
        // Motion pushed through lerpMotion is ignored in flight and applied only once the round is
        // in the ground.
        if (this.isInGround()) {
            super.lerpMotion(x, y, z);
        }
    }

    @Override
    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        // Applies the muzzle speed multiplier once, when the round is fired.
        super.shoot(x, y, z, velocity * VELOCITY_MULTIPLIER, inaccuracy);
    }

    @SuppressWarnings("unused")
    public double stabilizedTurret$getVelocityMultiplier() {
        return VELOCITY_MULTIPLIER;
    }
}
