/*
 * Supplies cannon armor values for Poly blocks from the armor properties of the block entity's
 * material, multiplied by the block's upgrade level and by a volume ratio taken from its armor
 * damage or mesh. When there is no Poly block entity, the given state serves as the material. A
 * material that is itself a Poly block uses fixed values instead of a property lookup.
 */
package com.ralnevan.stabilizedturret.content.armor;

import com.ralnevan.stabilizedturret.copypoly.PolyBlock;
import com.ralnevan.stabilizedturret.copypoly.PolyBlockEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import rbasamoyai.createbigcannons.block_armor_properties.BlockArmorPropertiesHandler;
import rbasamoyai.createbigcannons.block_armor_properties.BlockArmorPropertiesProvider;

/** Armor properties for Poly blocks, taken from their material and scaled by upgrade level and remaining volume. */
public final class PolyArmorProperties implements BlockArmorPropertiesProvider {
    public static final PolyArmorProperties INSTANCE = new PolyArmorProperties();

    /** Toughness of a Poly block's material without volume or upgrade scaling, or the fallback if there is none. */
    public static double unscaledMaterialToughness(Level level, BlockPos pos, double fallback) {
        // The base material scope stays open for the whole lookup and is closed even on an early
        // return.
        try (EquivalentArmor.AutoCloseableBase ignored = EquivalentArmor.baseMaterial()) {
            if (level == null || !(level.getBlockEntity(pos) instanceof PolyBlockEntity be)) return fallback;
            BlockState material = be.getMaterial();
            // A Poly material returns the fallback instead of a property lookup.
            return material.getBlock() instanceof PolyBlock
                ? fallback
                : BlockArmorPropertiesHandler.getProperties(material).toughness(level, material, pos, true);
        }
    }

    private BlockState material(Level level, BlockPos pos, BlockState fallback) {
        return level != null && level.getBlockEntity(pos) instanceof PolyBlockEntity be ? be.getMaterial() : fallback;
    }

    private double ratio(Level level, BlockPos pos) {
        // Equivalent mode ignores the remaining material volume.
        if (EquivalentArmor.enabled()) return 1;
        // Without a Poly block entity the ratio is 1, so values stay unscaled by volume.
        if (level == null || !(level.getBlockEntity(pos) instanceof PolyBlockEntity be)) return 1;
        return be instanceof PolyArmorAccess access ? access.fireControl$armorDamage().volume(be.poly())
            : ArmorMesh.of(be.poly()).volume();
    }

    @Override
    public double hardness(Level level, BlockState state, BlockPos pos, boolean recurse) {
        BlockState material = material(level, pos, state);
        // Example: upgrade level 2, ratio 0.5 and material hardness 4 give 4.0; a Poly material
        // counts as hardness 1.
        return ArmorUpgrade.level(level, pos) * ratio(level, pos) * (material.getBlock() instanceof PolyBlock ? 1
            : BlockArmorPropertiesHandler.getProperties(material).hardness(level, material, pos, true));
    }

    @Override
    public double toughness(Level level, BlockState state, BlockPos pos, boolean recurse) {
        BlockState material = material(level, pos, state);
        // A Poly material uses the explosion resistance of the given state's block in place of a
        // material toughness.
        return ArmorUpgrade.level(level, pos) * ratio(level, pos) * (material.getBlock() instanceof PolyBlock
            ? state.getBlock().getExplosionResistance()
            : BlockArmorPropertiesHandler.getProperties(material).toughness(level, material, pos, true));
    }

    @Override
    public List<BlockState> containedBlockStates(Level level, BlockState state, BlockPos pos, boolean recurse) {
        // The block entity's material, or the given state when there is no Poly block entity.
        return List.of(material(level, pos, state));
    }
}
