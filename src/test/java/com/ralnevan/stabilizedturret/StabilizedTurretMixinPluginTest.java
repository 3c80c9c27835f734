/*
 * Checks the mod's mixin wiring in three ways. The first test scans the source tree for @Mixin
 * classes and requires each one to appear exactly once across the *.mixins.json configs, except
 * one class that must appear zero times. The second test loads the target classes of every listed
 * mixin through the launcher, so the mixins are applied, and then reads the launcher's failure
 * summary. The third test calls shouldApplyMixin on plugins built against altered mod lists. Paths
 * are relative, so the tests expect the project root as working directory, and Launcher.start()
 * must run before ModList or MixinAgent is used.
 */
package com.ralnevan.stabilizedturret;

import com.ralnevan.stabilizedturret.mixin.StabilizedTurretMixinPlugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.launch.Launcher;
import net.neoforged.fml.launch.MixinAgent;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.locating.IModFile;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

class StabilizedTurretMixinPluginTest {
    /**
     * Ends in a dot so short mixin names can be appended; loadedWith strips the dot again before
     * calling onLoad.
     */
    private static final String PACKAGE = "com.ralnevan.stabilizedturret.mixin.";
    /** The README keeps this first-commit mixin out of the build's mixin config. */
    private static final String KEPT_OUT = PACKAGE + "RapierPhysicsPipelineMixin";
    private static final Pattern MIXIN_ANNOTATION = Pattern.compile("(?m)^[^/*\\n]*@Mixin\\(");

    @Test
    void everyMixinClassIsListedExactlyOnceAcrossTheMixinConfigs() throws IOException {
        // Relative path, resolved against the working directory, which must be the project root.
        Path sources = Path.of("src/main/java");
        List<String> mixinClasses = new ArrayList<>();
        try (Stream<Path> files = Files.walk(sources)) {
            // Backslashes are turned into slashes first, so the "/mixin/" check also matches
            // Windows paths, including nested dirs such as mixin/client.
            for (Path file : files.filter(p -> p.toString().endsWith(".java")
                    && p.toString().replace('\\', '/').contains("/mixin/")).toList()) {
                // Files in a mixin directory without a @Mixin annotation, such as the plugin
                // itself, are not counted.
                if (!MIXIN_ANNOTATION.matcher(Files.readString(file)).find()) continue;
                String relative = sources.relativize(file).toString().replace('\\', '/');
                // Drops ".java" (five characters) and turns the path into a dotted name, e.g.
                // "com/x/mixin/client/FooMixin.java" becomes "com.x.mixin.client.FooMixin", the
                // same form as package plus config entry.
                mixinClasses.add(relative.substring(0, relative.length() - 5).replace('/', '.'));
            }
        }
        // Counts how often each fully qualified name is listed; a sorted map gives a stable order
        // in failure messages.
        Map<String, Integer> listed = new TreeMap<>();
        try (Stream<Path> configs = Files.list(Path.of("src/main/resources"))) {
            for (Path config : configs.filter(p -> p.getFileName().toString().endsWith(".mixins.json")).toList()) {
                JsonObject json = JsonParser.parseString(Files.readString(config)).getAsJsonObject();
                // Config entries are relative to the config's "package" field, so the full name is
                // that package, a dot and the entry.
                String pkg = json.get("package").getAsString() + ".";
                // Each of the three arrays is optional; a config without one is skipped rather
                // than failing.
                for (String side : List.of("mixins", "client", "server")) {
                    if (!json.has(side)) continue;
                    JsonArray entries = json.getAsJsonArray(side);
                    for (var entry : entries) {
                        String name = entry.getAsString();
                        // A client mixin listed as common would be applied on a dedicated server too.
                        if (side.equals("mixins")) assertFalse(name.startsWith("client."), config + ": " + name);
                        // Merging adds 1 per listing, so the same class listed twice, in one
                        // array, two arrays or two configs, ends up with a count of 2.
                        listed.merge(pkg + name, 1, Integer::sum);
                    }
                }
            }
        }
        // Lower bound so that a wrong working directory, which would find no classes and make the
        // loop below pass vacuously, fails instead.
        assertTrue(mixinClasses.size() > 150, "found " + mixinClasses.size() + " mixin classes");
        // Anchors that prove the scan reaches both the kept-out class and a mixin under a second
        // mixin package outside the main one.
        assertTrue(mixinClasses.contains(KEPT_OUT));
        assertTrue(mixinClasses.contains("com.ralnevan.stabilizedturret.copypoly.mixin.VoxelShapeAccessor"));
        for (String mixin : mixinClasses) {
            // The kept-out class must be listed zero times and every other scanned class exactly
            // once; a class never listed has a count of 0 through getOrDefault.
            int expected = mixin.equals(KEPT_OUT) ? 0 : 1;
            assertEquals(expected, listed.getOrDefault(mixin, 0), mixin + " listings");
        }
        // Nothing is listed that is not a mixin class of the mod.
        listed.keySet().forEach(name -> assertTrue(mixinClasses.contains(name), name + " is listed but is no @Mixin class"));
    }

    @Test
    void everyListedMixinWhoseTargetHasAStandInAppliesWithEveryInjector() throws IOException {
        // Starts the launcher with its mixin agent, so that class loading below runs the mixin
        // transformer.
        Launcher.start();
        ClassLoader loader = ClassLoader.getSystemClassLoader();
        try (Stream<Path> configs = Files.list(Path.of("src/main/resources"))) {
            for (Path config : configs.filter(p -> p.getFileName().toString().endsWith(".mixins.json")).toList()) {
                JsonObject json = JsonParser.parseString(Files.readString(config)).getAsJsonObject();
                // Only the common and client arrays are read here; each config is expected to have
                // both.
                for (String side : List.of("mixins", "client")) {
                    for (var entry : json.getAsJsonArray(side)) {
                        String mixin = json.get("package").getAsString() + "." + entry.getAsString();
                        for (String target : mixinTargets(loader, mixin)) {
                            // Targets whose class file is not on the classpath are skipped, so a
                            // mixin aimed at an absent mod's class neither loads nor fails.
                            if (loader.getResource(target.replace('.', '/') + ".class") == null) continue;
                            try {
                                // Loads without initializing (false), so static initializers do
                                // not run; loading alone is enough for the mixins to be applied.
                                Class.forName(target, false, loader);
                            } catch (ClassNotFoundException e) {
                                // Turns a load failure into a test failure that keeps the cause.
                                throw new AssertionError(e);
                            }
                        }
                    }
                }
            }
        }
        // Loading each target applies its mixins; an injector that finds nothing to inject into is counted too.
        String summary = MixinAgent.summary();
        // Requires both zero failed mixins and zero injectors that found no target; the summary is
        // printed as the message when either is not zero.
        assertTrue(summary.contains(" 0 failed,") && summary.endsWith(" 0 injectors without target"), summary);
    }

    /** The classes a mixin names in its @Mixin annotation, by class or by name. */
    private static List<String> mixinTargets(ClassLoader loader, String mixin) throws IOException {
        // Reads only the class structure with ASM, skipping method bodies, since only the class
        // annotations are needed.
        ClassNode node = new ClassNode();
        try (InputStream in = loader.getResourceAsStream(mixin.replace('.', '/') + ".class")) {
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
        }
        List<String> targets = new ArrayList<>();
        // @Mixin has class retention, so ASM reports it among the invisible annotations; the list
        // is null when the class has none.
        for (AnnotationNode annotation : node.invisibleAnnotations == null ? List.<AnnotationNode>of() : node.invisibleAnnotations) {
            if (!annotation.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;")) continue;
            // ASM stores annotation values as alternating name and value, so i steps by 2 and i +
            // 1 is the value.
            for (int i = 0; i < annotation.values.size(); i += 2) {
                // Only array values can hold targets; scalar elements such as a priority number
                // are skipped.
                if (!(annotation.values.get(i + 1) instanceof List<?> values)) continue;
                // Class literals arrive as ASM Types; string targets use slash form and become
                // dotted, e.g. "a/b/C" becomes "a.b.C".
                for (Object value : values) targets.add(value instanceof Type type ? type.getClassName() : ((String) value).replace('/', '.'));
            }
        }
        return targets;
    }

    @Test
    void pluginGatesMixinsOnTheModsDeclaredLoaded() {
        Launcher.start();
        ModList started = ModList.get();

        // With the launcher's mods (Mianbao, CBC, CBC Modern Warfare, Yuushya, Terminal Ballistics ... loaded).
        StabilizedTurretMixinPlugin plugin = loadedWith(started, Set.of(), Set.of());
        assertTrue(applies(plugin, "MianbaoCannonBlockMixin"));
        assertTrue(applies(plugin, "MountedHeavyMachineGunContraptionMixin"));
        assertFalse(applies(plugin, "client.ShoulderSurfingPerspectiveMixin"));
        assertTrue(applies(plugin, "client.YuushyaItemBlockEntityRendererMixin"));
        // For this mixin the decision depends on the target's package: here the target sits under
        // the cbcmodernwarfare package and that mod is loaded.
        assertTrue(plugin.shouldApplyMixin("riftyboi.cbcmodernwarfare.Target", PACKAGE + "EquivalentArmorNativeRicochetMixin"));
        // Terminal Ballistics here has no syncImpactOutcome: only the plain ricochet mixin applies, never both kinds.
        assertTrue(applies(plugin, "PolyArmorTerminalRicochetMixin"));
        assertFalse(applies(plugin, "PolyArmorTerminalLegacyRicochetMixin"));
        assertFalse(applies(plugin, "client.PolyArmorTerminalRicochetMixin"));
        // Simulated Coasters is not loaded, so its kinetic conflict hook stays off.
        assertFalse(applies(plugin, "SimulatedCoastersKineticConflictMixin"));
        // A mixin that names no mod applies unconditionally.
        assertTrue(applies(plugin, "CommandsMixin"));

        // Mianbao and CBC Modern Warfare absent.
        plugin = loadedWith(started, Set.of("mianbaos_modernwarfare", "cbcmodernwarfare"), Set.of());
        assertFalse(applies(plugin, "MianbaoCannonBlockMixin"));
        assertFalse(applies(plugin, "MountedHeavyMachineGunContraptionMixin"));
        assertFalse(applies(plugin, "client.ElectroOpticalPodRendererMixin"));
        // With cbcmodernwarfare absent, targets in its package are refused, while a target in the
        // createbigcannons package is still accepted.
        assertFalse(plugin.shouldApplyMixin("riftyboi.cbcmodernwarfare.Target", PACKAGE + "EquivalentArmorNativeRicochetMixin"));
        assertTrue(plugin.shouldApplyMixin("rbasamoyai.createbigcannons.Target", PACKAGE + "EquivalentArmorNativeRicochetMixin"));
        // The Yuushya client mixins need CBC Modern Warfare besides Yuushya.
        assertFalse(applies(plugin, "client.YuushyaItemBlockEntityRendererMixin"));
        assertTrue(applies(plugin, "CommandsMixin"));

        // Either Shoulder Surfing mod id enables the perspective mixin.
        plugin = loadedWith(started, Set.of(), Set.of("shouldersurfingaero"));
        assertTrue(applies(plugin, "client.ShoulderSurfingPerspectiveMixin"));
    }

    private static boolean applies(StabilizedTurretMixinPlugin plugin, String mixin) {
        // The target name is arbitrary because these mixins are gated on mod ids only.
        return plugin.shouldApplyMixin("some.Target", PACKAGE + mixin);
    }

    /** Declares the started mods minus {@code absent} plus {@code extra}, loads a fresh plugin, and restores the list. */
    private static StabilizedTurretMixinPlugin loadedWith(ModList started, Set<String> absent, Set<String> extra) {
        Map<String, ModContainer> containers = new LinkedHashMap<>();
        Map<String, IModFileInfo> files = new LinkedHashMap<>();
        for (String id : started.getModIds()) {
            if (absent.contains(id)) continue;
            // Containers carry only the id; the second constructor argument is null.
            containers.put(id, new ModContainer(id, null));
            // Mods that stay keep the file info of the started list.
            files.put(id, started.getModFileById(id));
        }
        for (String id : extra) {
            containers.put(id, new ModContainer(id, null));
            // Extra mods get a file at target/mods/<id>, wrapped in a lambda as their file info.
            IModFile file = IModFile.at(Path.of("target", "mods", id));
            files.put(id, () -> file);
        }
        // Replaces the process-wide mod list; the finally block restores the started list even if
        // onLoad throws, so later scenarios and tests see the original mods.
        ModList.set(new ModList(containers, files));
        try {
            StabilizedTurretMixinPlugin plugin = new StabilizedTurretMixinPlugin();
            // The plugin gets the package name without its trailing dot.
            plugin.onLoad(PACKAGE.substring(0, PACKAGE.length() - 1));
            return plugin;
        } finally {
            ModList.set(started);
        }
    }
}
