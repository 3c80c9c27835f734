// Stand-in for Flywheel's VisualizationManager (not served by any registry): only the members this mod calls.
package dev.engine_room.flywheel.api.visualization;

import net.minecraft.world.level.LevelAccessor;

public interface VisualizationManager {
    /** The stand-in has no instancing backend, so no level supports visualization. */
    static boolean supportsVisualization(LevelAccessor level) {
        return false;
    }
}
