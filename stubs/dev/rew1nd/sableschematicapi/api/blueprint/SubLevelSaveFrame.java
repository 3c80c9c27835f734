// Stand-in for Sable Schematic API's SubLevelSaveFrame (not served by any registry): only the members this mod calls.
package dev.rew1nd.sableschematicapi.api.blueprint;

import java.util.UUID;

import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.core.BlockPos;

/** One sub-level saved into a blueprint, under the blueprint-local id {@code blueprintId}. */
public record SubLevelSaveFrame(int blueprintId, UUID sourceUuid, ServerSubLevel subLevel, BoundingBox3i bounds,
                                BlockPos blocksOrigin, Pose3dc pose) {
}
