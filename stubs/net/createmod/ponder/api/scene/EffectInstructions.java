// Stand-in for Ponder's EffectInstructions (not served by any registry): only the members this mod calls.
package net.createmod.ponder.api.scene;

import net.minecraft.core.BlockPos;

/** Scene effects; nothing is shown by the stand-in. */
public class EffectInstructions {
    public void indicateRedstone(BlockPos pos) {
    }
}
