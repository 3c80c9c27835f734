// Stand-in for rbasamoyai.createbigcannons.munitions.autocannon.AutocannonAmmoItem (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.createbigcannons.munitions.autocannon;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import rbasamoyai.createbigcannons.munitions.autocannon.config.AutocannonProjectilePropertiesComponent;

public interface AutocannonAmmoItem {
    ItemStack getSpentItem(ItemStack stack);

    AutocannonProjectilePropertiesComponent getAutocannonProperties(ItemStack stack);

    boolean isTracer(ItemStack stack);

    AbstractAutocannonProjectile getAutocannonProjectile(ItemStack stack, Level level);
}
