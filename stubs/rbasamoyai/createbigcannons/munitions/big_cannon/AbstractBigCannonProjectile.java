// Stand-in for rbasamoyai.createbigcannons.munitions.big_cannon.AbstractBigCannonProjectile (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.createbigcannons.munitions.big_cannon;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import rbasamoyai.createbigcannons.block_armor_properties.BlockArmorPropertiesHandler;
import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile;
import rbasamoyai.createbigcannons.munitions.ProjectileContext;
import rbasamoyai.createbigcannons.munitions.config.components.BallisticPropertiesComponent;

public abstract class AbstractBigCannonProjectile extends AbstractCannonProjectile {
    protected AbstractBigCannonProjectile(EntityType<? extends AbstractBigCannonProjectile> type, Level level) {
        super(type, level);
    }

    /**
     * A shell glances off when its deflection beats the surface bonus (its penetration, at least 1);
     * else it goes through a block whose armour toughness is below its penetration and stops in any other.
     */
    @Override
    protected ImpactResult calculateBlockPenetration(ProjectileContext context, BlockState state, BlockHitResult hit) {
        BallisticPropertiesComponent properties = this.getBallisticProperties();
        double bonus = Math.max(properties.penetration(), 1.0);
        if (properties.deflection() > bonus) return new ImpactResult(ImpactResult.KinematicOutcome.BOUNCE, false);
        double toughness = BlockArmorPropertiesHandler.getProperties(state).toughness(this.level(), state, hit.getBlockPos(), true);
        return properties.penetration() > toughness ? new ImpactResult(ImpactResult.KinematicOutcome.PENETRATE, false)
                : new ImpactResult(ImpactResult.KinematicOutcome.STOP, true);
    }
}
