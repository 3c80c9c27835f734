// Stand-in for FML's net.neoforged.fml.loading.LoadingModList (not served by any registry): the lookup this mod makes by reflection.
package net.neoforged.fml.loading;

import java.util.Arrays;
import java.util.List;

import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.locating.IModFile;

/**
 * The mods found before loading starts. Mixin's config plugin asks here before the stand-in launcher has run (while the
 * Java agent loads the mixin configs), so the mods the launcher will declare are known from the start.
 */
public class LoadingModList {
    /** Mod ids found besides the mod itself: every mod with stand-ins in stubs/, so each compat path runs. */
    public static final List<String> STAND_IN_MODS = List.of(
            "minecraft", "neoforge", "create", "ponder", "flywheel", "createbigcannons", "ritchiesprojectilelib",
            "cbcmodernwarfare", "cbc_terminal_ballistics", "mianbaos_modernwarfare", "sable", "sable_schematic_api",
            "simulated", "create_flight_control", "drivebywire", "touhou_little_maid", "yuushya_modelling",
            "geckolib", "ftbultimine");

    private static final LoadingModList INSTANCE = new LoadingModList();

    public static LoadingModList get() {
        return INSTANCE;
    }

    /** The stand-in mod ids, or those listed in -Dfml.standInMods=a,b,c. */
    public static List<String> standInModIds() {
        String property = System.getProperty("fml.standInMods");
        return property == null ? STAND_IN_MODS : Arrays.asList(property.split(","));
    }

    /** Null for a mod that is not loaded. */
    public IModFileInfo getModFileById(String modId) {
        if (ModList.get().size() > 0 || !standInModIds().contains(modId)) return ModList.get().getModFileById(modId);
        IModFile file = IModFile.at(FMLPaths.MODSDIR.get().resolve(modId));
        return () -> file;
    }
}
