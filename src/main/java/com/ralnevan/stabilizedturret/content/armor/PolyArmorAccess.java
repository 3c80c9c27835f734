/*
 * Adds armor state to the Copypoly block entity: an armor damage holder, a change hook, and a
 * level that can be read and set.
 */
package com.ralnevan.stabilizedturret.content.armor;

import net.neoforged.neoforge.client.model.data.ModelProperty;

/** Armor state of a Copypoly block entity. */
public interface PolyArmorAccess {

    /**
     * Model data key that carries an ArmorMesh in a block's model data.
     */
    ModelProperty<ArmorMesh> MESH = new ModelProperty<>();

    ArmorDamage fireControl$armorDamage();

    void fireControl$armorChanged();

    int fireControl$armorLevel();

    void fireControl$setArmorLevel(int level);
}
