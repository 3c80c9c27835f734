// Stand-in for rbasamoyai.createbigcannons.munitions.autocannon.AbstractAutocannonProjectile (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.createbigcannons.munitions.autocannon;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile;
import rbasamoyai.createbigcannons.munitions.ProjectileContext;
import rbasamoyai.createbigcannons.munitions.config.components.BallisticPropertiesComponent;

public abstract class AbstractAutocannonProjectile extends AbstractCannonProjectile {
    private float chargePower;
    private boolean tracer;
    private int lifetime;

    protected AbstractAutocannonProjectile(EntityType<? extends AbstractAutocannonProjectile> type, Level level) {
        super(type, level);
    }

    public void setChargePower(float chargePower) {
        this.chargePower = chargePower;
    }

    public void setTracer(boolean tracer) {
        this.tracer = tracer;
    }

    public void setLifetime(int lifetime) {
        this.lifetime = lifetime;
    }

    /** Bounces only when the deflection exceeds the penetration (at least 1); otherwise the round is spent in the block. */
    @Override
    protected ImpactResult calculateBlockPenetration(ProjectileContext context, BlockState state, BlockHitResult hit) {
        // Unlike the mod, where autocannon rounds can also break through blocks, this stub never
        // returns PENETRATE: a round only bounces or stops.
        BallisticPropertiesComponent ballistics = this.getBallisticProperties();
        boolean bounce = ballistics.deflection() > Math.max(ballistics.penetration(), 1.0);
        return new ImpactResult(bounce ? ImpactResult.KinematicOutcome.BOUNCE : ImpactResult.KinematicOutcome.STOP, !bounce);
    }

    public AutocannonAmmoType getAutocannonRoundType() {
        return AutocannonAmmoType.AUTOCANNON;
    }
}
