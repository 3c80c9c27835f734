// Stand-in for riftyboi.cbcmodernwarfare.munitions.medium_cannon.AbstractMediumcannonProjectile (host/library code not served by any registry): only the members this mod calls.
package riftyboi.cbcmodernwarfare.munitions.medium_cannon;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import rbasamoyai.createbigcannons.block_armor_properties.BlockArmorPropertiesHandler;
import rbasamoyai.createbigcannons.config.CBCCfgMunitions;
import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile;
import rbasamoyai.createbigcannons.munitions.ProjectileContext;
import rbasamoyai.createbigcannons.munitions.config.components.BallisticPropertiesComponent;

public abstract class AbstractMediumcannonProjectile extends AbstractCannonProjectile {
    protected AbstractMediumcannonProjectile(EntityType<? extends AbstractMediumcannonProjectile> type, Level level) {
        super(type, level);
    }

    /** Moves as any cannon projectile; on the client, a trail point halfway along this tick's path. */
    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide()) {
            this.level().addParticle(ParticleTypes.POOF, Mth.lerp(0.5, this.xo, this.getX()),
                    Mth.lerp(0.5, this.yo, this.getY()), Mth.lerp(0.5, this.zo, this.getZ()), 0.0, 0.0, 0.0);
        }
    }

    /**
     * Goes through a block whose armor toughness is below its penetration, which breaks the block, unless the grief
     * state is NO_DAMAGE; otherwise bounces only when the deflection exceeds the surface bonus (at least 1), and stops.
     */
    @Override
    protected ImpactResult calculateBlockPenetration(ProjectileContext context, BlockState state, BlockHitResult hit) {
        BallisticPropertiesComponent ballistics = this.getBallisticProperties();
        BlockPos pos = hit.getBlockPos();
        if (context.griefState() != CBCCfgMunitions.GriefState.NO_DAMAGE
                && ballistics.penetration() > BlockArmorPropertiesHandler.getProperties(state).toughness(this.level(), state, pos, true)) {
            this.level().setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            return new ImpactResult(ImpactResult.KinematicOutcome.PENETRATE, false);
        }
        double surfaceBonus = Math.max(ballistics.penetration(), 1.0);
        boolean bounce = ballistics.deflection() > surfaceBonus;
        return new ImpactResult(bounce ? ImpactResult.KinematicOutcome.BOUNCE : ImpactResult.KinematicOutcome.STOP, !bounce);
    }
}
