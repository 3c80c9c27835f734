/*
 * A cartridge item whose default stack is loaded with an annihilation round and which fires the
 * annihilation projectile entity. Its projectile properties come from the round item, its spent
 * casing is the plain APFSDS casing, and it always renders with the enchantment glint.
 */
package com.ralnevan.stabilizedturret.content.cannon.munition;

import com.ralnevan.stabilizedturret.registry.ModCbcContent;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import riftyboi.cbcmodernwarfare.munitions.medium_cannon.AbstractMediumcannonProjectile;
import riftyboi.cbcmodernwarfare.munitions.medium_cannon.MediumcannonCartridgeItem;
import riftyboi.cbcmodernwarfare.munitions.medium_cannon.config.MediumcannonProjectilePropertiesComponent;

public final class AnnihilationCartridgeItem extends MediumcannonCartridgeItem {

    public AnnihilationCartridgeItem(final Item.Properties properties) {
        super(properties);
    }

    @Override
    public ItemStack getDefaultInstance() {
        final ItemStack cartridge = new ItemStack(this);
        // Writes the round's default stack into the new cartridge, so a freshly created cartridge
        // is already loaded.
        MediumcannonCartridgeItem.writeProjectile(
                ModCbcContent.ANNIHILATION_MEDIUM_CANNON_ROUND.get().getDefaultInstance(), cartridge);
        return cartridge;
    }

    @Override
    public ItemStack getSpentItem(final ItemStack stack) {
        // The casing returned is the same whatever the input stack holds.
        return ModCbcContent.APFSDS_MEDIUM_CANNON_CASING.get().getDefaultInstance();
    }

    @Override
    public MediumcannonProjectilePropertiesComponent getMediumcannonProperties(final ItemStack stack) {
        // Delegating keeps the cartridge and the round in agreement; the round ignores the stack
        // and returns a fixed component.
        return ModCbcContent.ANNIHILATION_MEDIUM_CANNON_ROUND.get().getMediumcannonProperties(stack);
    }

    @Override
    public AbstractMediumcannonProjectile getMediumcannonProjectile(final ItemStack stack, final Level level) {
        // Creates a new projectile entity in the given level.
        return ModCbcContent.ANNIHILATION_MEDIUM_CANNON_PROJECTILE.get().create(level);
    }

    @Override
    public EntityType<?> getEntityType(final ItemStack stack) {
        return ModCbcContent.ANNIHILATION_MEDIUM_CANNON_PROJECTILE.get();
    }

    @Override
    public boolean isFoil(final ItemStack stack) {
        return true;
    }
}
