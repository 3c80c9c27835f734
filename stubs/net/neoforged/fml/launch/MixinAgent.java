// Stand-in for the host's Mixin bootstrap (not served by any registry): a Java agent that starts Mixin with the mixin
// configs named in the mods' META-INF/neoforge.mods.toml, moves it to the DEFAULT phase as a launcher does, and hands
// every class the application class loader defines to Mixin's transformer. Run the JVM with
// -javaagent:AGENTJAR[=LOGFILE] (the build makes target/*-launch-agent.jar and passes it to the tests and to exec:exec);
// Mixin's log and a count of the applied and failed mixins, and of the injectors that found no target, go to LOGFILE
// (warnings to standard error without one).
package net.neoforged.fml.launch;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.objectweb.asm.Handle;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.mixin.injection.struct.InjectionInfo;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.ext.IExtension;
import org.spongepowered.asm.mixin.transformer.ext.ITargetClassContext;
import org.spongepowered.asm.service.MixinService;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import com.llamalad7.mixinextras.utils.MixinInternals;

public final class MixinAgent {
    /** Classes of the launcher layer (Mixin, ASM, MixinExtras, this agent): loaded beside the game, never transformed. */
    private static final List<String> LAUNCHER_PACKAGES = List.of("org/spongepowered/", "org/objectweb/asm/",
            "com/llamalad7/mixinextras/", "net/neoforged/fml/launch/MixinAgent");
    /** How Mixin names a mixin in its messages: config:MixinName. */
    private static final Pattern MIXIN_NAME = Pattern.compile("([\\w.-]+\\.json):([\\w.$]+)");

    private static final Map<String, Set<String>> applied = Collections.synchronizedMap(new TreeMap<>());
    private static final Set<String> failed = new ConcurrentSkipListSet<>();
    private static final Set<String> targetsMissing = new ConcurrentSkipListSet<>();
    /** Injectors (config:mixin::handler in target) that injected nowhere: with require 0, Mixin skips them silently. */
    private static final Set<String> injectorsWithoutTarget = new ConcurrentSkipListSet<>();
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
        MixinInternals.registerExtension(new InjectorTargetCheck(), true);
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
                List<Runnable> outerChecks = InjectorTargetCheck.pending.get();
                failedHere.set(false);
                InjectorTargetCheck.pending.set(new ArrayList<>());
                try {
                    byte[] result = transformer.transformClassBytes(name, name, bytes);
                    if (!failedHere.get()) {
                        InjectorTargetCheck.pending.get().forEach(Runnable::run);
                        return result == bytes ? null : result;
                    }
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
                    InjectorTargetCheck.pending.set(outerChecks);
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

    /**
     * Looks, once a class is woven, for each injector of its mixins whether its handler is called from the class:
     * a handler that nothing calls injected nowhere. Mixin does this check only where an injector requires a count.
     * The check runs when the transformer is done with the class, after the injectors that MixinExtras applies late.
     */
    private static final class InjectorTargetCheck implements IExtension {
        /** The checks of the classes that the current transformation of this thread wove. */
        static final ThreadLocal<List<Runnable>> pending = new ThreadLocal<>();

        @Override
        public boolean checkActive(MixinEnvironment environment) {
            return true;
        }

        @Override
        public void preApply(ITargetClassContext context) {
        }

        @Override
        public void postApply(ITargetClassContext context) {
            ClassNode target = context.getClassNode();
            Set<IMixinInfo> mixins = mixins(context);
            if (pending.get() != null) pending.get().add(() -> check(target, mixins));
        }

        private static void check(ClassNode target, Set<IMixinInfo> mixins) {
            for (IMixinInfo mixin : mixins) {
                for (MethodNode method : mixin.getClassNode(0).methods) {
                    if (InjectionInfo.getInjectorAnnotation(mixin, method) != null && !called(target, mixin.getClassName(), method.name)) {
                        String injector = mixin.getConfig().getName() + ":" + mixin.getName() + "::" + method.name + " in " + target.name;
                        // Not through log(): its pattern would count the mixin as failed.
                        if (injectorsWithoutTarget.add(injector)) synchronized (MixinAgent.class) {
                            log.println("[mixin/WARN] Injector found no target: " + injector);
                        }
                    }
                }
            }
        }

        @Override
        public void export(MixinEnvironment env, String name, boolean force, ClassNode classNode) {
        }

        @SuppressWarnings("unchecked")
        private static Set<IMixinInfo> mixins(ITargetClassContext context) {
            try {
                Field mixins = context.getClass().getDeclaredField("mixins");
                mixins.setAccessible(true);
                return (Set<IMixinInfo>) mixins.get(context);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        /** Whether the handler merged from mixinClass (renamed to ...$handler) is invoked or referenced in the class. */
        private static boolean called(ClassNode target, String mixinClass, String handler) {
            Set<String> merged = new HashSet<>();
            for (MethodNode method : target.methods) {
                if ((method.name.equals(handler) || method.name.endsWith("$" + handler)) && mergedFrom(method, mixinClass)) {
                    merged.add(method.name);
                }
            }
            for (MethodNode method : target.methods) {
                if (merged.contains(method.name)) continue;
                for (AbstractInsnNode insn : method.instructions) {
                    if (insn instanceof MethodInsnNode call && call.owner.equals(target.name) && merged.contains(call.name)) return true;
                    if (insn instanceof InvokeDynamicInsnNode indy) {
                        for (Object arg : indy.bsmArgs) {
                            if (arg instanceof Handle h && h.getOwner().equals(target.name) && merged.contains(h.getName())) return true;
                        }
                    }
                }
            }
            return false;
        }

        private static boolean mergedFrom(MethodNode method, String mixinClass) {
            if (method.visibleAnnotations == null) return false;
            for (var annotation : method.visibleAnnotations) {
                if (!annotation.desc.equals("Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;")) continue;
                for (int i = 0; i + 1 < annotation.values.size(); i += 2) {
                    if ("mixin".equals(annotation.values.get(i))) return mixinClass.equals(annotation.values.get(i + 1));
                }
            }
            return false;
        }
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

    /** The injectors (config:mixin::handler in target class) that found no target in their woven class. */
    public static Set<String> injectorsWithoutTarget() {
        return Set.copyOf(injectorsWithoutTarget);
    }

    public static String summary() {
        int appliedCount = applied().size();
        long classes = applied().values().stream().flatMap(Set::stream).distinct().count();
        return "[mixin] " + String.join(", ", configs) + ": " + listed + " mixins listed, " + appliedCount + " applied (" + classes
                + " target classes), " + failed.size() + " failed, " + targetsMissing.size() + " without their target, "
                + Math.max(0, listed - appliedCount - failed.size() - targetsMissing.size())
                + " not applied (declined by the config plugin, or target not loaded in this run); "
                + classesWithoutMixins.size() + " classes loaded without their mixins after a failure; "
                + injectorsWithoutTarget.size() + " injectors without target";
    }
}
