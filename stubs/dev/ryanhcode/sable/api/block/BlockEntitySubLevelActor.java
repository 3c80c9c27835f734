// Stand-in for Sable's BlockEntitySubLevelActor (not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.api.block;

import java.util.List;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

/** A block entity that acts while inside a sub-level. */
public interface BlockEntitySubLevelActor {
    /** Ticks the block entity as part of the sub-level holding it. */
    default void sable$tick(ServerSubLevel subLevel) {
    }

    /** Other sub-levels this block entity links its sub-level to. */
    default Iterable<SubLevel> sable$getConnectionDependencies() {
        return List.of();
    }
}
