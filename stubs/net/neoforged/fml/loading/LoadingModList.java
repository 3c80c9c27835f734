// Stand-in for FML's net.neoforged.fml.loading.LoadingModList (not served by any registry): the lookup this mod makes by reflection.
package net.neoforged.fml.loading;

import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.IModFileInfo;

/** Answers from the mod list the stand-in launcher declared. */
public class LoadingModList {
    private static final LoadingModList INSTANCE = new LoadingModList();

    public static LoadingModList get() {
        return INSTANCE;
    }

    /** Null for a mod that is not loaded. */
    public IModFileInfo getModFileById(String modId) {
        return ModList.get().getModFileById(modId);
    }
}
