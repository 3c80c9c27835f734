/*
 * A round item that fires the annihilation projectile, reports fixed projectile properties, pairs
 * with the annihilation cartridge, and always shows the enchantment glint.
 */
package com.ralnevan.stabilizedturret.content.cannon.munition;

import com.ralnevan.stabilizedturret.registry.ModCbcContent;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import riftyboi.cbcmodernwarfare.munitions.medium_cannon.AbstractMediumcannonProjectile;
import riftyboi.cbcmodernwarfare.munitions.medium_cannon.apfsds.APFSDSMediumcannonRoundItem;
import riftyboi.cbcmodernwarfare.munitions.medium_cannon.config.MediumcannonProjectilePropertiesComponent;

public final class AnnihilationRoundItem extends APFSDSMediumcannonRoundItem {

    public AnnihilationRoundItem(final Item.Properties properties) {
        super(properties);
    }

    @Override
    public AbstractMediumcannonProjectile getMediumcannonProjectile(final ItemStack stack, final Level level) {
        return ModCbcContent.ANNIHILATION_MEDIUM_CANNON_PROJECTILE.get().create(level);
    }

    @Override
    public EntityType<?> getEntityType(final ItemStack stack) {
        return ModCbcContent.ANNIHILATION_MEDIUM_CANNON_PROJECTILE.get();
    }

    @Override
    public MediumcannonProjectilePropertiesComponent getMediumcannonProperties(final ItemStack stack) {
        // A new fixed component is created on each call and the stack is ignored; the cartridge
        // delegates here, so both items report the same values.
        return new MediumcannonProjectilePropertiesComponent(1.0D, true);
    }

    @Override
    public ItemStack getCartridgeType() {
        // The cartridge's default instance already has this round written into it.
        return ModCbcContent.ANNIHILATION_MEDIUM_CANNON_CARTRIDGE.get().getDefaultInstance();
    }

    @Override
    public boolean isFoil(final ItemStack stack) {
        return true;
    }
}
