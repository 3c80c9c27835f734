// Stand-in for Minecraft's RecipeManager (not served by any registry): the recipes a server loads from the data packs,
// here every data/<namespace>/recipe/**.json on the classpath, each read through its registered serializer's codec.
package net.minecraft.world.item.crafting;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;

public class RecipeManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Map<ResourceLocation, RecipeHolder<?>> byName = new LinkedHashMap<>();

    /** Reads every recipe file on the classpath; one that does not parse is logged and left out, as the host does. */
    public static RecipeManager load() {
        RecipeManager manager = new RecipeManager();
        Map<ResourceLocation, JsonElement> files = new LinkedHashMap<>();
        try {
            for (URL data : Collections.list(RecipeManager.class.getClassLoader().getResources("data"))) {
                if (data.getProtocol().equals("jar")) {
                    try (FileSystem jar = FileSystems.newFileSystem(Path.of(((JarURLConnection) data.openConnection()).getJarFileURL().toURI()))) {
                        read(jar.getPath("data"), files);
                    }
                } else {
                    read(Path.of(data.toURI()), files);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        files.forEach((id, json) -> parse(json)
                .resultOrPartial(error -> LOGGER.error("Parsing error loading recipe {}: {}", id, error))
                .ifPresent(recipe -> manager.byName.put(id, new RecipeHolder<>(id, recipe))));
        return manager;
    }

    /** Each data/<namespace>/recipe/<path>.json under the root, by the id namespace:path. */
    private static void read(Path data, Map<ResourceLocation, JsonElement> files) throws IOException {
        try (Stream<Path> namespaces = Files.list(data)) {
            for (Path namespace : namespaces.sorted().toList()) {
                Path recipes = namespace.resolve("recipe");
                if (!Files.isDirectory(recipes)) continue;
                try (Stream<Path> found = Files.walk(recipes)) {
                    for (Path file : found.filter(path -> path.toString().endsWith(".json")).sorted().toList()) {
                        String path = recipes.relativize(file).toString().replace('\\', '/');
                        try (Reader reader = Files.newBufferedReader(file)) {
                            files.put(ResourceLocation.fromNamespaceAndPath(namespace.getFileName().toString(),
                                    path.substring(0, path.length() - 5)), JsonParser.parseReader(reader));
                        }
                    }
                }
            }
        }
    }

    /** The recipe its "type" names, read by that serializer's codec. */
    private static DataResult<Recipe<?>> parse(JsonElement json) {
        // A neoforge:conditions entry is not checked here, so a recipe that NeoForge would leave
        // out under its conditions is still loaded.
        return JsonOps.INSTANCE.get(json, "type").flatMap(JsonOps.INSTANCE::getStringValue).flatMap(type -> {
            RecipeSerializer<?> serializer = BuiltInRegistries.RECIPE_SERIALIZER.get(ResourceLocation.tryParse(type));
            return serializer == null ? DataResult.error(() -> "Unknown recipe serializer " + type) : decode(serializer, json);
        });
    }

    private static <R extends Recipe<?>> DataResult<Recipe<?>> decode(RecipeSerializer<R> serializer, JsonElement json) {
        // Decoded with plain JSON ops in this stub. Minecraft decodes recipes through ops bound to
        // the registries.
        return serializer.codec().decode(JsonOps.INSTANCE, json).map(recipe -> recipe);
    }

    /** The first recipe of the type that the input matches. */
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        // An empty input is still matched here. Minecraft returns an empty result for it without
        // trying any recipe.
        return getAllRecipesFor(type).stream().filter(holder -> holder.value().matches(input, level)).findFirst();
    }

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> type) {
        return byName.values().stream().filter(holder -> holder.value().getType() == type).map(holder -> (RecipeHolder<T>) holder).toList();
    }
}
