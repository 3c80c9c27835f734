// Stand-in for dev.ftb.mods.ftbultimine.rightclick.RightClickDispatcher (host/library code not served by any registry): where an Ultimine right-click goes; this mod's mixin hooks it.
package dev.ftb.mods.ftbultimine.rightclick;

import dev.ftb.mods.ftbultimine.FTBUltiminePlayerData;
import dev.ftb.mods.ftbultimine.api.shape.ShapeContext;

import net.minecraft.world.InteractionHand;

public class RightClickDispatcher {
    /**
     * Gives the click to Ultimine's right-click handlers and returns how many blocks they acted
     * on. Ultimine's own handlers (farming and the like) are not stood in, so none takes it.
     */
    public int dispatchRightClick(ShapeContext ctx, InteractionHand hand, FTBUltiminePlayerData data) {
        return 0;
    }
}
