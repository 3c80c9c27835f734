/*
 * Reports whether a sub-level is actively merging: some merging glue actor on its plot has a
 * partner, and one of the pair is the controller. Null or removed bodies count as not merging.
 */
package com.ralnevan.stabilizedturret.compat.simulated;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.content.blocks.merging_glue.MergingGlueBlockEntity;

public final class SimulatedMergingGlueCompat {
    public static boolean isActivelyMerging(ServerSubLevel body) {
        if (body == null || body.isRemoved()) {
            return false;
        }
        for (BlockEntitySubLevelActor actor : body.getPlot().getBlockEntityActors()) {
            if (!(actor instanceof MergingGlueBlockEntity glue)) {
                continue;
            }
            MergingGlueBlockEntity partner = glue.getPartnerGlue();
            // A glue without a partner, or a pair with no controller, does not count.
            if (partner != null && (glue.isController() || partner.isController())) {
                return true;
            }
        }
        return false;
    }

    private SimulatedMergingGlueCompat() {}
}
