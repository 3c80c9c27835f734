// Stand-in for FML's net.neoforged.fml.config.ConfigTracker (not served by any registry): keeps each registered config and loads, saves and reloads its TOML file.
package net.neoforged.fml.config;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.config.ModConfigEvent;

public class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();

    private final Map<String, ModConfig> fileMap = new LinkedHashMap<>();
    private final Map<ModConfig.Type, List<ModConfig>> configSets = new EnumMap<>(ModConfig.Type.class);

    public ModConfig registerConfig(ModConfig.Type type, IConfigSpec spec, ModContainer container, String fileName) {
        if (fileMap.containsKey(fileName)) {
            throw new IllegalStateException("Config file " + fileName + " is already registered by "
                    + fileMap.get(fileName).getModId());
        }
        ModConfig config = new ModConfig(type, spec, container, fileName);
        fileMap.put(fileName, config);
        configSets.computeIfAbsent(type, t -> new ArrayList<>()).add(config);
        return config;
    }

    public List<ModConfig> configSets(ModConfig.Type type) {
        return Collections.unmodifiableList(configSets.getOrDefault(type, List.of()));
    }

    public Map<String, ModConfig> fileMap() {
        return Collections.unmodifiableMap(fileMap);
    }

    /** Loads every config of the type from the folder, writing defaults for what is missing, and posts Loading. */
    public void loadConfigs(ModConfig.Type type, Path folder) {
        for (ModConfig config : configSets(type)) {
            load(config, folder);
            post(config, new ModConfigEvent.Loading(config));
        }
    }

    /** Reads the file of a loaded config again and posts Reloading. */
    public void reload(ModConfig config) {
        if (config.fullPath == null) throw new IllegalStateException(config + " is not loaded");
        load(config, config.fullPath.getParent());
        post(config, new ModConfigEvent.Reloading(config));
    }

    public void unloadConfigs(ModConfig.Type type) {
        for (ModConfig config : configSets(type)) {
            if (config.fullPath == null) continue;
            post(config, new ModConfigEvent.Unloading(config));
            config.getSpec().acceptConfig(null);
            config.fullPath = null;
        }
    }

    /**
     * Nothing watches the file after this, so an edit on disk is read only when reload is called;
     * NeoForge's tracker watches each loaded config file and reloads it itself when the file
     * changes, posting Reloading.
     */
    private static void load(ModConfig config, Path folder) {
        Path path = folder.resolve(config.getFileName());
        CommentedConfig data = TomlFormat.newConfig(LinkedHashMap::new);
        try {
            Files.createDirectories(path.getParent());
            if (Files.isRegularFile(path)) {
                try (BufferedReader reader = Files.newBufferedReader(path)) {
                    new TomlParser().parse(reader, data, com.electronwill.nightconfig.core.io.ParsingMode.REPLACE);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to read config " + path, e);
        }
        config.fullPath = path;
        boolean changed = config.getSpec().correct(data) > 0 || !Files.isRegularFile(path);
        IConfigSpec.ILoadedConfig loaded = new IConfigSpec.ILoadedConfig() {
            @Override
            public CommentedConfig config() {
                return data;
            }

            @Override
            public void save() {
                write(data, path);
            }
        };
        if (changed) loaded.save();
        config.getSpec().acceptConfig(loaded);
    }

    private static void write(CommentedConfig data, Path path) {
        try (BufferedWriter writer = Files.newBufferedWriter(path)) {
            new TomlWriter().write(data, writer);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to write config " + path, e);
        }
    }

    private static void post(ModConfig config, ModConfigEvent event) {
        IEventBus bus = config.getContainer().getEventBus();
        if (bus != null) bus.post(event);
    }
}
