// Stand-in for com.cbc_terminal_ballistics.debug.InspectionSnapshot (host/library code not served by any registry): only the members this mod calls.
package com.cbc_terminal_ballistics.debug;

import com.cbc_terminal_ballistics.ballistics.TBImpactService;
import com.cbc_terminal_ballistics.data.MaterialManager;
import com.cbc_terminal_ballistics.data.MaterialStats;
import com.cbc_terminal_ballistics.state.ArmorIntegritySavedData;
import com.cbc_terminal_ballistics.util.CBCReflect;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** What the armor inspector shows of a block: its hardness, its toughness as worn by the damage it took, and its material. */
public record InspectionSnapshot(BlockState state, double hardness, double toughness, double damage, MaterialStats material) {
    public static InspectionSnapshot build(ServerLevel level, BlockPos pos, BlockHitResult hit) {
        BlockState state = level.getBlockState(pos);
        double toughness = CBCReflect.armorToughness(level, state, pos, 1.0);
        MaterialStats material = MaterialManager.INSTANCE.get(state, toughness);
        double damage = ArmorIntegritySavedData.get(level).damage(level, pos, state);
        double worn = TBImpactService.degradedToughness(toughness, damage, TBImpactService.integrityThreshold(state, material, toughness));
        return new InspectionSnapshot(state, CBCReflect.armorHardness(level, state, pos, 1.0), worn, damage, material);
    }
}
