// Stand-in for FML's net.neoforged.fml.loading.FMLLoader (not served by any registry): the members this mod reaches (by reflection).
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLLoader {
    private FMLLoader() {
    }

    public static LoadingModList getLoadingModList() {
        return LoadingModList.get();
    }

    public static Dist getDist() {
        return FMLEnvironment.dist;
    }

    public static boolean isProduction() {
        return FMLEnvironment.production;
    }
}
