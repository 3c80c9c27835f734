// Stand-in for com.cbc_terminal_ballistics.ballistics.TBImpactService (host/library code not served by any registry): only the members this mod calls.
package com.cbc_terminal_ballistics.ballistics;

import net.minecraft.world.level.block.state.BlockState;

import com.cbc_terminal_ballistics.data.MaterialStats;

public final class TBImpactService {
    /** Toughness left once saved damage is taken off, scaled against the integrity threshold. */
    public static double degradedToughness(double base, double savedDamage, double threshold) {
        if (threshold <= 0.0) return base;
        return base * Math.max(0.0, 1.0 - savedDamage / threshold);
    }

    public static double integrityThreshold(BlockState state, MaterialStats stats, double toughness) {
        return toughness * stats.toughnessMultiplier();
    }

    private TBImpactService() {
    }
}
