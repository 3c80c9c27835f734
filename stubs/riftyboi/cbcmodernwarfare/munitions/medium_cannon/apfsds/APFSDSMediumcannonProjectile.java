// Stand-in for riftyboi.cbcmodernwarfare.munitions.medium_cannon.apfsds.APFSDSMediumcannonProjectile (host/library code not served by any registry): only the members this mod calls.
package riftyboi.cbcmodernwarfare.munitions.medium_cannon.apfsds;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import riftyboi.cbcmodernwarfare.munitions.medium_cannon.AbstractMediumcannonProjectile;

public class APFSDSMediumcannonProjectile extends AbstractMediumcannonProjectile {
    public APFSDSMediumcannonProjectile(EntityType<? extends APFSDSMediumcannonProjectile> type, Level level) {
        super(type, level);
    }
}
