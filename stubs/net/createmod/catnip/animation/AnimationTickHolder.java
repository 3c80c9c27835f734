// Stand-in for catnip's AnimationTickHolder (not served by any registry): only the members this mod calls.
package net.createmod.catnip.animation;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

/** Render clock: the stand-in renders whole ticks, so the partial tick is always 0. */
public final class AnimationTickHolder {
    private AnimationTickHolder() {
    }

    public static float getPartialTicks() {
        return 0;
    }

    public static float getRenderTime(LevelAccessor level) {
        return (level instanceof Level real ? real.getGameTime() : 0) + getPartialTicks();
    }
}
