// Stand-in for the host's Mixin bootstrap (not served by any registry): a Java agent that starts Mixin with the mixin
// configs named in the mods' META-INF/neoforge.mods.toml, moves it to the DEFAULT phase as a launcher does, and hands
// every class the application class loader defines to Mixin's transformer. Run the JVM with
// -javaagent:AGENTJAR[=LOGFILE] (the build makes target/*-launch-agent.jar and passes it to the tests and to exec:exec);
// Mixin's log and a count of the applied and failed mixins go to LOGFILE (warnings to standard error without one).
package net.neoforged.fml.launch;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;

public final class MixinAgent {
    /** Classes of the launcher layer (Mixin, ASM, MixinExtras, this agent): loaded beside the game, never transformed. */
    private static final List<String> LAUNCHER_PACKAGES = List.of("org/spongepowered/", "org/objectweb/asm/",
            "com/llamalad7/mixinextras/", "net/neoforged/fml/launch/MixinAgent");
    /** How Mixin names a mixin in its messages: config:MixinName. */
    private static final Pattern MIXIN_NAME = Pattern.compile("([\\w.-]+\\.json):([\\w.$]+)");

    private static final Map<String, Set<String>> applied = Collections.synchronizedMap(new TreeMap<>());
    private static final Set<String> failed = new ConcurrentSkipListSet<>();
    private static final Set<String> targetsMissing = new ConcurrentSkipListSet<>();
    private static final Set<String> classesWithoutMixins = new ConcurrentSkipListSet<>();
    /** Whether a mixin failed to apply while this thread transformed the current class. */
    private static final ThreadLocal<Boolean> failedHere = ThreadLocal.withInitial(() -> false);
    private static final List<String> configs = new ArrayList<>();
    private static int listed;
    private static PrintStream log = System.err;
    private static boolean logToFile;

    private MixinAgent() {
    }

    public static void premain(String args, Instrumentation instrumentation) throws Exception {
        if (args != null && !args.isEmpty()) {
            log = new PrintStream(new FileOutputStream(args), true, StandardCharsets.UTF_8);
            logToFile = true;
        }
        // Stand-ins lack members that some mixins name; the host start goes on, Mixin logs each failure.
        if (System.getProperty("mixin.env.ignoreRequired") == null) System.setProperty("mixin.env.ignoreRequired", "true");
        MixinBootstrap.init();
        // The stand-in launcher runs as the physical client.
        for (MixinEnvironment.Phase phase : List.of(MixinEnvironment.Phase.PREINIT, MixinEnvironment.Phase.INIT, MixinEnvironment.Phase.DEFAULT)) {
            MixinEnvironment.getEnvironment(phase).setSide(MixinEnvironment.Side.CLIENT);
        }
        for (String config : mixinConfigs()) {
            Mixins.addConfiguration(config);
            configs.add(config);
            listed += countMixins(config);
        }
        IMixinTransformer transformer = ((MixinAgentService) MixinService.getService()).createTransformer();
        MixinExtrasBootstrap.init();
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);

        // The configs are selected (their plugins loaded and asked) before any game class loads.
        transformer.couldTransformClass(MixinEnvironment.getCurrentEnvironment(), "net.neoforged.fml.launch.Launcher");
        ClassLoader appLoader = ClassLoader.getSystemClassLoader();
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                if (loader != appLoader || className == null || redefined != null) return null;
                for (String prefix : LAUNCHER_PACKAGES) {
                    if (className.startsWith(prefix)) return null;
                }
                String name = className.replace('/', '.');
                boolean outer = failedHere.get();
                failedHere.set(false);
                try {
                    byte[] result = transformer.transformClassBytes(name, name, bytes);
                    if (!failedHere.get()) return result == bytes ? null : result;
                    // A mixin that failed part-way can leave the class half woven (and unverifiable): the class loads
                    // without its mixins instead.
                    discarded(name);
                    return null;
                } catch (Throwable t) {
                    StringBuilder causes = new StringBuilder();
                    for (Throwable cause = t; cause != null; cause = cause.getCause()) causes.append(" <- ").append(cause);
                    log(Level.ERROR, "Mixin apply failed on " + name + ": " + causes.substring(4), t);
                    discarded(name);
                    return null;
                } finally {
                    failedHere.set(outer);
                }
            }
        });
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            String summary = summary();
            log.println(summary);
            if (logToFile) System.err.println(summary + " (log: " + args + ")");
        }, "mixin-agent-report"));
    }

    /** The mixin configs that the mods' META-INF/neoforge.mods.toml files name, as the host reads them. */
    private static Set<String> mixinConfigs() throws IOException {
        Set<String> names = new LinkedHashSet<>();
        for (URL url : Collections.list(ClassLoader.getSystemResources("META-INF/neoforge.mods.toml"))) {
            List<Config> mixins = new TomlParser().parse(url).getOrElse("mixins", List.of());
            for (Config mixin : mixins) names.add(mixin.get("config"));
        }
        return names;
    }

    /** The mixins a config lists for this side: common and client. */
    private static int countMixins(String config) {
        try (InputStream in = ClassLoader.getSystemResourceAsStream(config)) {
            if (in == null) return 0;
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            int count = 0;
            for (String key : List.of("mixins", "client")) {
                if (json.has(key)) count += json.getAsJsonArray(key).size();
            }
            return count;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static void applied(String target, String mixin) {
        applied.computeIfAbsent(mixin, key -> new ConcurrentSkipListSet<>()).add(target);
    }

    private static void discarded(String className) {
        classesWithoutMixins.add(className);
        synchronized (applied) {
            applied.values().forEach(targets -> targets.remove(className));
            applied.values().removeIf(Set::isEmpty);
        }
        log(Level.WARN, className + " loads without its mixins, as one of them failed to apply", null);
    }

    /** Mixin's log: warnings and errors that name a mixin count it as failed (or as missing its target). */
    static synchronized void log(Level level, String message, Throwable t) {
        if (level.compareTo(Level.WARN) <= 0) {
            Matcher name = MIXIN_NAME.matcher(message);
            if (name.find() && message.contains("was not found")) {
                targetsMissing.add(name.group(0));
            } else if (name.find(0)) {
                failed.add(name.group(0));
            }
            if (message.startsWith("Mixin apply")) failedHere.set(true);
        } else if (level.compareTo(Level.INFO) > 0 || !logToFile) {
            return;
        }
        log.println("[mixin/" + level + "] " + message);
        if (t != null && level.compareTo(Level.WARN) <= 0) t.printStackTrace(log);
    }

    /** Each applied mixin (config:name, as Mixin names it) with the classes it was applied to. */
    public static Map<String, Set<String>> applied() {
        synchronized (applied) {
            return new TreeMap<>(applied);
        }
    }

    /** The mixins that failed to apply (config:name), from Mixin's warnings and errors. */
    public static Set<String> failed() {
        return Set.copyOf(failed);
    }

    /** Classes that loaded unwoven because one of their mixins failed to apply. */
    public static Set<String> classesWithoutMixins() {
        return Set.copyOf(classesWithoutMixins);
    }

    public static String summary() {
        int appliedCount = applied().size();
        long classes = applied().values().stream().flatMap(Set::stream).distinct().count();
        return "[mixin] " + String.join(", ", configs) + ": " + listed + " mixins listed, " + appliedCount + " applied (" + classes
                + " target classes), " + failed.size() + " failed, " + targetsMissing.size() + " without their target, "
                + Math.max(0, listed - appliedCount - failed.size() - targetsMissing.size())
                + " not applied (declined by the config plugin, or target not loaded in this run); "
                + classesWithoutMixins.size() + " classes loaded without their mixins after a failure";
    }
}
