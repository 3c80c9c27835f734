// Stand-in for riftyboi.cbcmodernwarfare.munitions.medium_cannon.apfsds.APFSDSMediumcannonRoundItem (host/library code not served by any registry): only the members this mod calls.
package riftyboi.cbcmodernwarfare.munitions.medium_cannon.apfsds;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import riftyboi.cbcmodernwarfare.munitions.medium_cannon.AbstractMediumcannonProjectile;
import riftyboi.cbcmodernwarfare.munitions.medium_cannon.config.MediumcannonProjectilePropertiesComponent;

/**
 * Gives fixed results that ignore their arguments: a null projectile and entity type, a 1.0
 * velocity multiplier without tracer, and an empty cartridge stack.
 */
public class APFSDSMediumcannonRoundItem extends Item {
    public APFSDSMediumcannonRoundItem(Item.Properties properties) {
        super(properties);
    }

    public AbstractMediumcannonProjectile getMediumcannonProjectile(ItemStack stack, Level level) {
        return null;
    }

    public EntityType<?> getEntityType(ItemStack stack) {
        return null;
    }

    public MediumcannonProjectilePropertiesComponent getMediumcannonProperties(ItemStack stack) {
        return new MediumcannonProjectilePropertiesComponent(1.0D, false);
    }

    public ItemStack getCartridgeType() {
        return ItemStack.EMPTY;
    }
}
