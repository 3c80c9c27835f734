package com.ralnevan.stabilizedturret.client.armor;

import com.ralnevan.stabilizedturret.content.armor.ArmorDamage;
import com.ralnevan.stabilizedturret.content.armor.ArmorMesh;
import com.ralnevan.stabilizedturret.copypoly.PolyItem;
import com.ralnevan.stabilizedturret.copypoly.client.PolyModel;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Item model for a damaged armour skin, built from the armour damage stored
 * in the stack's custom data.
 */
public final class PolyArmorModel extends PolyModel {

    /**
     * Instances are created only through damagedItem.
     */
    private PolyArmorModel(final BakedModel original, final ArmorMesh mesh) {
        super(original, mesh);
    }

    /** Returns {@code null} when the stack carries no armour damage. */
    public static BakedModel damagedItem(final BakedModel original, final ItemStack stack) {
        final var damage = new ArmorDamage();

        // A stack without custom data reads as an empty tag.
        damage.read(stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag());

        // The damage mesh is built from the shape stored on the same stack.
        return damage.damaged() ? new PolyArmorModel(original, damage.mesh(PolyItem.readShape(stack))) : null;
    }
}
