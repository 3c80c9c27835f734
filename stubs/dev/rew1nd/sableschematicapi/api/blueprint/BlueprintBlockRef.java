// Stand-in for Sable Schematic API's BlueprintBlockRef (not served by any registry): only the members this mod calls.
package dev.rew1nd.sableschematicapi.api.blueprint;

import net.minecraft.core.BlockPos;

/** A block in a blueprint: the frame ({@code subLevelId}) and its position relative to that frame's block origin. */
public record BlueprintBlockRef(int subLevelId, BlockPos localPos) {
}
