// Stand-in for Ponder's VectorUtil (not served by any registry): only the members this mod calls.
package net.createmod.ponder.api.scene;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public class VectorUtil {
    public Vec3 of(double x, double y, double z) {
        return new Vec3(x, y, z);
    }

    public Vec3 centerOf(BlockPos pos) {
        return new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
    }

    public Vec3 topOf(BlockPos pos) {
        return new Vec3(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5);
    }
}
