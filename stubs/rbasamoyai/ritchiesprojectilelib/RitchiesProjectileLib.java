// Stand-in for rbasamoyai.ritchiesprojectilelib.RitchiesProjectileLib (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.ritchiesprojectilelib;

import net.minecraft.server.level.ServerLevel;

public final class RitchiesProjectileLib {
    public static void queueForceLoad(ServerLevel level, int chunkX, int chunkZ) {
    }

    private RitchiesProjectileLib() {
    }
}
