// Stand-in for FML's net.neoforged.fml.ModList (not served by any registry): only the members this mod and the stand-in launcher call.
package net.neoforged.fml;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.neoforged.neoforgespi.language.IModFileInfo;

/** The mods the stand-in launcher declared loaded, each with its container and file. */
public class ModList {
    private static ModList instance = new ModList(Map.of(), Map.of());

    private final Map<String, ModContainer> containers;
    private final Map<String, IModFileInfo> files;

    public ModList(Map<String, ModContainer> containers, Map<String, IModFileInfo> files) {
        this.containers = Collections.unmodifiableMap(new LinkedHashMap<>(containers));
        this.files = Collections.unmodifiableMap(new LinkedHashMap<>(files));
    }

    public static ModList get() {
        return instance;
    }

    /** Called once by the stand-in launcher before any mod is constructed. */
    public static void set(ModList list) {
        instance = list;
    }

    public boolean isLoaded(String modId) {
        return containers.containsKey(modId);
    }

    /** Null for a mod that is not loaded. */
    public IModFileInfo getModFileById(String modId) {
        return files.get(modId);
    }

    public Set<String> getModIds() {
        return containers.keySet();
    }

    public int size() {
        return containers.size();
    }
}
