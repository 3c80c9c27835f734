// Stand-in for rbasamoyai.createbigcannons.munitions.ProjectileDamageHooks (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.createbigcannons.munitions;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class ProjectileDamageHooks {
    public static boolean canDamageTerrain(Level level, BlockPos pos) {
        return true;
    }

    private ProjectileDamageHooks() {
    }
}
