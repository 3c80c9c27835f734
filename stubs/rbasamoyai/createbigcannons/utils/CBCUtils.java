// Stand-in for rbasamoyai.createbigcannons.utils.CBCUtils (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.createbigcannons.utils;

import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class CBCUtils {
    /** The unit normal of the struck face. */
    public static Vec3 getSurfaceNormalVector(Level level, BlockHitResult hit) {
        Direction face = hit.getDirection();
        return new Vec3(face.getStepX(), face.getStepY(), face.getStepZ());
    }

    private CBCUtils() {
    }
}
