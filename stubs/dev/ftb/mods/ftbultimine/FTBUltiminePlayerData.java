// Stand-in for dev.ftb.mods.ftbultimine.FTBUltiminePlayerData (host/library code not served by any registry): only the members this mod calls.
package dev.ftb.mods.ftbultimine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.core.BlockPos;

public class FTBUltiminePlayerData {
    private final List<BlockPos> cachedPositions = new ArrayList<>();

    public Collection<BlockPos> cachedPositions() {
        return this.cachedPositions;
    }
}
