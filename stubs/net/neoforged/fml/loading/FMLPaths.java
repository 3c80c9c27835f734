// Stand-in for FML's net.neoforged.fml.loading.FMLPaths (not served by any registry): the game folders, set by the stand-in launcher.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""),
    MODSDIR("mods"),
    CONFIGDIR("config");

    private static Path gameDir = Path.of("target", "run").toAbsolutePath();
    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        return relative.isEmpty() ? gameDir : gameDir.resolve(relative);
    }

    public Path relative() {
        return Path.of(relative);
    }

    /** Sets the game folder that the others are resolved against. */
    public static void loadAbsolutePaths(Path root) {
        gameDir = root.toAbsolutePath().normalize();
    }
}
