// Stand-in for rbasamoyai.createbigcannons.munitions.autocannon.AbstractAutocannonProjectile (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.createbigcannons.munitions.autocannon;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile;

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

    public AutocannonAmmoType getAutocannonRoundType() {
        return AutocannonAmmoType.AUTOCANNON;
    }
}
