// Stand-in for Minecraft's Language (not served by any registry): only the members this mod calls.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/** Translations by key; by default every assets/<namespace>/lang/en_us.json on the classpath, as the host loads them. */
public abstract class Language {
    private static final Pattern LANG_FILE = Pattern.compile("assets/([^/]+)/lang/en_us\\.json");
    private static volatile Language instance;

    public static Language getInstance() {
        if (instance == null) {
            synchronized (Language.class) {
                if (instance == null) instance = of(loadDefault());
            }
        }
        return instance;
    }

    public static void inject(Language language) {
        instance = language;
    }

    /** A language with these translations. */
    public static Language of(Map<String, String> translations) {
        Map<String, String> copy = Map.copyOf(translations);
        return new Language() {
            @Override
            public String getOrDefault(String key, String fallback) {
                return copy.getOrDefault(key, fallback);
            }

            @Override
            public boolean has(String key) {
                return copy.containsKey(key);
            }
        };
    }

    public abstract String getOrDefault(String key, String fallback);

    public abstract boolean has(String key);

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    /** Every namespace's en_us.json, found under each classpath root (folder or jar) that holds assets. */
    private static Map<String, String> loadDefault() {
        ClassLoader loader = Language.class.getClassLoader();
        Map<String, String> translations = new HashMap<>();
        try {
            Set<String> files = new TreeSet<>();
            for (URL assets : Collections.list(loader.getResources("assets"))) {
                if (assets.getProtocol().equals("jar")) {
                    JarFile jar = ((JarURLConnection) assets.openConnection()).getJarFile();
                    jar.stream().map(entry -> entry.getName()).filter(name -> LANG_FILE.matcher(name).matches())
                            .forEach(files::add);
                } else if (assets.getProtocol().equals("file")) {
                    try (Stream<Path> namespaces = Files.list(Path.of(assets.toURI()))) {
                        namespaces.map(dir -> "assets/" + dir.getFileName() + "/lang/en_us.json").forEach(files::add);
                    }
                }
            }
            for (String file : files) {
                for (URL url : Collections.list(loader.getResources(file))) {
                    try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                        for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                            // Each value is stored as written; the game's loader also rewrites %d
                            // and %f style format specifiers in values to %s.
                            translations.put(entry.getKey(), entry.getValue().getAsString());
                        }
                    }
                }
            }
        } catch (IOException e) {
            // A read error ends the whole load with an exception, where the game logs it and keeps
            // going.
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return translations;
    }
}
