// Stand-in for riftyboi.cbcmodernwarfare.compat.SableRenderCompat (host/library code not served by any registry): only the members this mod calls.
package riftyboi.cbcmodernwarfare.compat;

import net.minecraft.world.level.block.entity.BlockEntity;

public final class SableRenderCompat {
    public static boolean isInSubLevel(BlockEntity blockEntity) {
        return false;
    }

    private SableRenderCompat() {
    }
}
