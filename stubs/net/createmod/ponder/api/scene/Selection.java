// Stand-in for Ponder's Selection (not served by any registry): only the members this mod calls.
package net.createmod.ponder.api.scene;

import java.util.Set;

import net.minecraft.core.BlockPos;

/** A set of scene positions. */
public record Selection(Set<BlockPos> positions) {
}
