/*
 * Decides whether a cannon projectile hitting an armor block bounces, penetrates or stops, and
 * applies the result. Ballistics and force terms come through a mixin accessor on the projectile.
 * A momentum-like penetration value is compared with the block's toughness, and the projectile's
 * mass is reduced to match. On the server it queues hit-effect packets and removes the block on
 * penetration, unless a poly armor impact is active at that position. Finally the projectile's own
 * impact hook may report a detonation, which is folded into the returned shatter flag.
 */
package com.ralnevan.stabilizedturret.content.armor;

import com.ralnevan.stabilizedturret.mixin.PolyArmorProjectileAccessor;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import rbasamoyai.createbigcannons.block_armor_properties.BlockArmorPropertiesHandler;
import rbasamoyai.createbigcannons.config.CBCCfgMunitions;
import rbasamoyai.createbigcannons.config.CBCConfigs;
import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile;
import rbasamoyai.createbigcannons.munitions.ProjectileContext;
import rbasamoyai.createbigcannons.munitions.ProjectileDamageHooks;
import rbasamoyai.createbigcannons.munitions.config.components.BallisticPropertiesComponent;
import rbasamoyai.createbigcannons.network.ClientboundPlayBlockHitEffectPacket;
import rbasamoyai.createbigcannons.utils.CBCUtils;

final class ArmorAutocannonImpact {
    private ArmorAutocannonImpact() {
    }

    static AbstractCannonProjectile.ImpactResult calculate(
            AbstractCannonProjectile projectile,
            ProjectileContext context,
            BlockState blockState,
            BlockHitResult blockHitResult
    ) {
        var polyProjectile = (PolyArmorProjectileAccessor) projectile;
        BallisticPropertiesComponent ballistics = polyProjectile.fireControl$ballistics();
        var level = projectile.level();
        var hitPos = blockHitResult.getBlockPos();
        // This tick's forces are added so the impact uses the velocity the projectile would have
        // after them.
        var velocity = projectile.getDeltaMovement()
                .add(polyProjectile.fireControl$forces(projectile.position(), projectile.getDeltaMovement()));
        var velocityLength = velocity.length();
        var surfaceNormal = CBCUtils.getSurfaceNormalVector(level, blockHitResult);
        // This is the cosine between the motion and the inward normal: 1 for a head-on hit and 0
        // for a grazing hit. It is clamped so that motion away from the face counts as 0.
        var angleOfIncidence = Math.max(0D, velocity.normalize().dot(surfaceNormal.reverse()));
        var armorProperties = BlockArmorPropertiesHandler.getProperties(blockState);
        var armorToughness = armorProperties.toughness(level, blockState, hitPos, true);
        // The projectile's penetration stat is subtracted from the block hardness, floored at
        // zero, and only the excess hardness weakens the shot.
        var armorHardness = Math.max(
                0D,
                armorProperties.hardness(level, blockState, hitPos, true) - ballistics.penetration()
        );
        double projectileMass = projectile.getProjectileMass();
        // Speed above the configured minimum raises the bonus linearly. For example, with speed 5,
        // minimum 3 and scale 0.5 the bonus is 1 + 2 × 0.5 = 2.
        var penetrationBonus = 1D + Math.max(
                0D,
                (velocityLength - CBCConfigs.server().munitions.minVelocityForPenetrationBonus.getF())
                        * CBCConfigs.server().munitions.penetrationBonusScale.getF()
        );
        // Example: mass 10, speed 4, cosine 0.5 and bonus 1 give a penetration of 20.
        var projectilePenetration = projectileMass * velocityLength * angleOfIncidence * penetrationBonus;
        // Excess hardness scales penetration by 1 − hardness/toughness, never below 0.25. Hardness
        // 1 against toughness 4 keeps 75%. A projectile with toughness under 0.01 loses all
        // penetration.
        if (armorHardness > 0.01D) {
            projectilePenetration *= ballistics.toughness() < 0.01D
                    ? 0D
                    : Math.max(0.25D, 1D - armorHardness / ballistics.toughness());
        }

        var penetrables = polyProjectile.fireControl$canHitSurface();
        var angleWhereBounceHappens = ballistics.deflection();
        // Bounce is possible only when the deflection stat is at least 0.01 and the incidence
        // cosine does not exceed it. The chance then grows as the hit gets shallower: deflection
        // 0.5 and cosine 0.2 give 0.6, unless the configured base chance is higher.
        var bounceChance = angleWhereBounceHappens < 0.01D || angleOfIncidence > angleWhereBounceHappens
                ? 0D
                : Math.max(CBCConfigs.server().munitions.baseProjectileBounceChance.getF(), 1D - angleOfIncidence / angleWhereBounceHappens);
        // Unbreakable blocks (destroy speed −1), disabled griefing or a denying terrain hook all
        // forbid penetration, so the hit can only bounce or stop.
        var noDamage = context.griefState() == CBCCfgMunitions.GriefState.NO_DAMAGE
                || blockState.getDestroySpeed(level, hitPos) == -1F
                || !ProjectileDamageHooks.canDamageTerrain(level, hitPos);

        AbstractCannonProjectile.ImpactResult.KinematicOutcome kineticOutcome;
        // Bounce is tried first and needs the surface-hit flag, the config switch and a random
        // roll. Penetration then needs damage to be allowed and penetration above toughness.
        // Everything else stops.
        if (penetrables
                && CBCConfigs.server().munitions.projectilesCanBounce.get()
                && level.random.nextDouble() < bounceChance) {
            kineticOutcome = AbstractCannonProjectile.ImpactResult.KinematicOutcome.BOUNCE;
        } else if (!noDamage && projectilePenetration > armorToughness) {
            kineticOutcome = AbstractCannonProjectile.ImpactResult.KinematicOutcome.PENETRATE;
        } else {
            kineticOutcome = AbstractCannonProjectile.ImpactResult.KinematicOutcome.STOP;
        }

        // A bouncing round never shatters; otherwise it shatters when the leftover hardness
        // exceeds the projectile's toughness.
        var onImpactShattered = penetrables
                && kineticOutcome != AbstractCannonProjectile.ImpactResult.KinematicOutcome.BOUNCE
                && armorHardness > ballistics.toughness();
        if (kineticOutcome == AbstractCannonProjectile.ImpactResult.KinematicOutcome.PENETRATE) {
            // Mass lost is toughness × (hardness + 1) / (speed × cosine), with the divisor floored
            // to avoid dividing by zero on grazing hits. Toughness 2, hardness 1, speed 4 and
            // cosine 0.5 take a mass of 10 down to 8.
            projectile.setProjectileMass((float) Math.max(
                    0D,
                    projectileMass - armorToughness * (armorHardness + 1D) / Math.max(1.0E-4D, velocityLength * angleOfIncidence)
            ));
        } else if (kineticOutcome == AbstractCannonProjectile.ImpactResult.KinematicOutcome.STOP) {
            // A stopped round keeps no mass; a bouncing one keeps all of it.
            projectile.setProjectileMass(0F);
        }
        // Loss is expressed as a fraction of the durability mass. It is 0 for a bounce.
        projectile.massLost = (float) ((projectileMass - projectile.getProjectileMass())
                / Math.max(1.0E-6D, ballistics.durabilityMass()));

        if (!level.isClientSide) {
            // A bounce removes 1.7 times the normal component (a mirror would remove 2), so some
            // of the speed into the face is lost. Other outcomes send the debris effect back along
            // the reversed velocity.
            var velocityAfterHit = kineticOutcome == AbstractCannonProjectile.ImpactResult.KinematicOutcome.BOUNCE
                    ? velocity.subtract(surfaceNormal.scale(1.7D * surfaceNormal.dot(velocity)))
                    : velocity.reverse();
            var hitLocation = blockHitResult.getLocation();
            // One effect packet is queued for each block state the armor properties say the block
            // contains.
            for (var containedBlockState : armorProperties.containedBlockStates(level, blockState, hitPos, true)) {
                context.addPlayedEffect(new ClientboundPlayBlockHitEffectPacket(
                        containedBlockState,
                        projectile.getType(),
                        kineticOutcome == AbstractCannonProjectile.ImpactResult.KinematicOutcome.BOUNCE,
                        true,
                        hitLocation.x,
                        hitLocation.y,
                        hitLocation.z,
                        (float) velocityAfterHit.x,
                        (float) velocityAfterHit.y,
                        (float) velocityAfterHit.z
                ));
            }
        }

        // The block's own hit reaction runs on both sides before any removal.
        blockState.onProjectileHit(level, blockState, blockHitResult, projectile);
        if (kineticOutcome == AbstractCannonProjectile.ImpactResult.KinematicOutcome.PENETRATE
                && !level.isClientSide
                && !PolyArmorImpacts.activeAt(level, hitPos)) {
            // Flags 11 combine neighbour updates, client sync and immediate re-render.
            level.setBlock(hitPos, Blocks.AIR.defaultBlockState(), 11);
        }

        var preliminaryResult = new AbstractCannonProjectile.ImpactResult(kineticOutcome, onImpactShattered);
        // The hook receives the preliminary outcome; its return value means the projectile
        // detonated.
        var detonated = polyProjectile.fireControl$onImpact(blockHitResult, preliminaryResult, context);
        // A stopped projectile is always reported as shattered, as is one whose hook detonated.
        return new AbstractCannonProjectile.ImpactResult(
                kineticOutcome,
                onImpactShattered || detonated || kineticOutcome == AbstractCannonProjectile.ImpactResult.KinematicOutcome.STOP
        );
    }
}
