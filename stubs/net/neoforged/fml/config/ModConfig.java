// Stand-in for FML's net.neoforged.fml.config.ModConfig (not served by any registry): only the members this mod and the stand-in launcher call.
package net.neoforged.fml.config;

import java.nio.file.Path;
import java.util.Locale;

import net.neoforged.fml.ModContainer;

/** One config file of a mod: its type, spec, file name and, once loaded, its full path. */
public class ModConfig {
    private final Type type;
    private final IConfigSpec spec;
    private final ModContainer container;
    private final String fileName;
    Path fullPath;

    ModConfig(Type type, IConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
    }

    public Type getType() {
        return type;
    }

    public IConfigSpec getSpec() {
        return spec;
    }

    public String getModId() {
        return container.getModId();
    }

    public ModContainer getContainer() {
        return container;
    }

    public String getFileName() {
        return fileName;
    }

    /** The file on disk; null before the tracker loaded it. */
    public Path getFullPath() {
        return fullPath;
    }

    @Override
    public String toString() {
        return type + " " + fileName;
    }

    public enum Type {
        COMMON,
        CLIENT,
        SERVER,
        STARTUP;

        public String extension() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
