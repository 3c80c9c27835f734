/*
 * The APFSDS counterpart of the annihilation cartridge. Its default stack is loaded with an APFSDS
 * round, it fires the APFSDS projectile entity, it takes its properties from that round, and it
 * leaves an APFSDS casing when spent. Unlike the annihilation cartridge, it shows no glint.
 */
package com.ralnevan.stabilizedturret.content.cannon.munition;

import com.ralnevan.stabilizedturret.registry.ModCbcContent;

import javax.annotation.Nullable;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import riftyboi.cbcmodernwarfare.munitions.medium_cannon.AbstractMediumcannonProjectile;
import riftyboi.cbcmodernwarfare.munitions.medium_cannon.MediumcannonCartridgeItem;
import riftyboi.cbcmodernwarfare.munitions.medium_cannon.config.MediumcannonProjectilePropertiesComponent;

public final class StabilizedApfsdsCartridgeItem extends MediumcannonCartridgeItem {

    public StabilizedApfsdsCartridgeItem(final Item.Properties properties) {
        super(properties);
    }

    @Override
    public ItemStack getDefaultInstance() {
        final ItemStack cartridge = new ItemStack(this);
        // Writes the round's default stack into the cartridge, so a new cartridge comes already
        // loaded.
        MediumcannonCartridgeItem.writeProjectile(
                ModCbcContent.APFSDS_MEDIUM_CANNON_ROUND.get().getDefaultInstance(), cartridge);
        return cartridge;
    }

    @Override
    public ItemStack getSpentItem(final ItemStack stack) {
        return ModCbcContent.APFSDS_MEDIUM_CANNON_CASING.get().getDefaultInstance();
    }

    @Override
    public MediumcannonProjectilePropertiesComponent getMediumcannonProperties(final ItemStack itemStack) {
        // Delegating keeps the cartridge's properties identical to the round's for the same stack.
        return ModCbcContent.APFSDS_MEDIUM_CANNON_ROUND.get().getMediumcannonProperties(itemStack);
    }

    @Override
    @Nullable
    public AbstractMediumcannonProjectile getMediumcannonProjectile(final ItemStack itemStack, final Level level) {
        // Entity creation can return null, which is why this method is marked @Nullable.
        return ModCbcContent.APFSDS_MEDIUM_CANNON_PROJECTILE.get().create(level);
    }

    @Override
    public @Nullable EntityType<?> getEntityType(final ItemStack itemStack) {
        return ModCbcContent.APFSDS_MEDIUM_CANNON_PROJECTILE.get();
    }
}
