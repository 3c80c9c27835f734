// Stand-in for NeoForge SPI's net.neoforged.neoforgespi.locating.IModFile (not served by any registry): only the members this mod calls.
package net.neoforged.neoforgespi.locating;

import java.nio.file.Path;

/** A mod's file; resources are looked up under its root folder. */
public interface IModFile {
    Path findResource(String... pathName);

    /** A file rooted at a folder (or a path that may not exist, for mods that ship no files here). */
    static IModFile at(Path root) {
        return pathName -> {
            Path result = root;
            for (String part : pathName) result = result.resolve(part);
            return result;
        };
    }
}
