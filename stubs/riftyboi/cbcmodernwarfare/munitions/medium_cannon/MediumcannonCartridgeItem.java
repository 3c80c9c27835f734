// Stand-in for riftyboi.cbcmodernwarfare.munitions.medium_cannon.MediumcannonCartridgeItem (host/library code not served by any registry): only the members this mod calls.
package riftyboi.cbcmodernwarfare.munitions.medium_cannon;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import riftyboi.cbcmodernwarfare.munitions.medium_cannon.config.MediumcannonProjectilePropertiesComponent;

public class MediumcannonCartridgeItem extends Item implements MediumcannonAmmoItem {
    public MediumcannonCartridgeItem(Item.Properties properties) {
        super(properties);
    }

    public static void writeProjectile(ItemStack projectile, ItemStack cartridge) {
    }

    public ItemStack getSpentItem(ItemStack stack) {
        return ItemStack.EMPTY;
    }

    public MediumcannonProjectilePropertiesComponent getMediumcannonProperties(ItemStack stack) {
        return new MediumcannonProjectilePropertiesComponent(1.0D, false);
    }

    public AbstractMediumcannonProjectile getMediumcannonProjectile(ItemStack stack, Level level) {
        return null;
    }

    public EntityType<?> getEntityType(ItemStack stack) {
        return null;
    }
}
