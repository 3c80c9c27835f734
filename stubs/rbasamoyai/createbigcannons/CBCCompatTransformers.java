// Stand-in for rbasamoyai.createbigcannons.CBCCompatTransformers (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.createbigcannons;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Without a moving structure to transform into, every value passes through unchanged. */
public final class CBCCompatTransformers {
    public static Vec3 transformVec3(Level level, Vec3 vec, Vec3 reference) {
        return vec;
    }

    public static Vec3 transformLocationNormal(Level level, BlockPos reference, Vec3 normal) {
        return normal;
    }

    public static BlockPos transformBlockPos(Level level, BlockPos pos) {
        return pos;
    }

    private CBCCompatTransformers() {
    }
}
