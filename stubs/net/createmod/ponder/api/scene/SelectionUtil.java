// Stand-in for Ponder's SelectionUtil (not served by any registry): only the members this mod calls.
package net.createmod.ponder.api.scene;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;

public class SelectionUtil {
    public Selection position(BlockPos pos) {
        return new Selection(Set.of(pos.immutable()));
    }

    public Selection fromTo(BlockPos from, BlockPos to) {
        return fromTo(from.getX(), from.getY(), from.getZ(), to.getX(), to.getY(), to.getZ());
    }

    /** Every position in the box spanned by both corners, inclusive. */
    public Selection fromTo(int x1, int y1, int z1, int x2, int y2, int z2) {
        Set<BlockPos> positions = new LinkedHashSet<>();
        for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++)
            for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++)
                for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++)
                    positions.add(new BlockPos(x, y, z));
        return new Selection(positions);
    }
}
