// Stand-in for NeoForge SPI's net.neoforged.neoforgespi.language.IModFileInfo (not served by any registry): only the members this mod calls.
package net.neoforged.neoforgespi.language;

import net.neoforged.neoforgespi.locating.IModFile;

public interface IModFileInfo {
    IModFile getFile();
}
