/*
 * An APFSDS medium-cannon round item that points the cannon at this mod's registered projectile
 * type and cartridge item. getMediumcannonProjectile creates a fresh entity of that type in the
 * given level on each call, and getEntityType reports the same registered type.
 */
package com.ralnevan.stabilizedturret.content.cannon.munition;

import com.ralnevan.stabilizedturret.registry.ModCbcContent;

import javax.annotation.Nonnull;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import riftyboi.cbcmodernwarfare.munitions.medium_cannon.AbstractMediumcannonProjectile;
import riftyboi.cbcmodernwarfare.munitions.medium_cannon.apfsds.APFSDSMediumcannonRoundItem;
import riftyboi.cbcmodernwarfare.munitions.medium_cannon.config.MediumcannonProjectilePropertiesComponent;

public final class StabilizedApfsdsRoundItem extends APFSDSMediumcannonRoundItem {
    public StabilizedApfsdsRoundItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public AbstractMediumcannonProjectile getMediumcannonProjectile(ItemStack stack, Level world) {
        // The cast through Object lets the created entity be returned as
        // AbstractMediumcannonProjectile. If the registered type produced another class, this cast
        // would throw ClassCastException.
        return (AbstractMediumcannonProjectile) (Object) ModCbcContent.APFSDS_MEDIUM_CANNON_PROJECTILE.get().create(world);
    }

    @Override
    public EntityType<?> getEntityType(ItemStack stack) {
        return ModCbcContent.APFSDS_MEDIUM_CANNON_PROJECTILE.get();
    }

    @Override
    @Nonnull
    public MediumcannonProjectilePropertiesComponent getMediumcannonProperties(ItemStack itemStack) {
        // A new properties object is built on every call rather than shared.
        return new MediumcannonProjectilePropertiesComponent(1.0D, true);
    }

    @Override
    public ItemStack getCartridgeType() {
        // Each call returns a new one-item stack of the registered cartridge.
        return new ItemStack(ModCbcContent.APFSDS_MEDIUM_CANNON_CARTRIDGE.get());
    }
}
