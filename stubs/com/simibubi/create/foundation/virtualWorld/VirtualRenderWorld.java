// Stand-in for Create's VirtualRenderWorld (not served by any registry): only the members this mod calls.
package com.simibubi.create.foundation.virtualWorld;

import net.minecraft.world.level.BlockAndTintGetter;

/** The separate world a contraption's blocks are rendered from. */
public abstract class VirtualRenderWorld implements BlockAndTintGetter {
}
