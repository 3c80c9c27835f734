package com.ralnevan.stabilizedturret.content.armor;

import com.cbc_terminal_ballistics.data.MaterialStats;

/** Material stats for upgraded composite armor. */
public final class CompositeArmorTerminalTraits {

    private CompositeArmorTerminalTraits() {
    }

    /**
     * Multiplies brittleness, ductility and spall by the upgrade level; level 1 returns the stats unchanged.
     */
    public static MaterialStats scale(MaterialStats stats, int level) {
        // Level 1 returns the same instance. Surface, toughness multiplier and caliber damage
        // scale are never scaled. Example: level 3 turns brittleness 0.2 into 0.6.
        if (level == 1)
            return stats;
        return new MaterialStats(stats.surface(), stats.toughnessMultiplier(),
                stats.brittleness() * level, stats.ductility() * level,
                stats.spallMultiplier() * level, stats.caliberDamageScale());
    }
}
