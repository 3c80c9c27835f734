// Stand-in for FML's net.neoforged.fml.loading.FMLLoader (not served by any registry): the members this mod reaches (by reflection).
package net.neoforged.fml.loading;

public class FMLLoader {
    private FMLLoader() {
    }

    public static LoadingModList getLoadingModList() {
        return LoadingModList.get();
    }
}
