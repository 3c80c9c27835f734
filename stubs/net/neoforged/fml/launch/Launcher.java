// Stand-in for the NeoForge/FML game start (not served by any registry): the host's part of starting this mod, and no more.
// It builds the buses, declares the loaded mods, constructs the mod, fires the loading events, starts a server level on a
// physical client and ticks it, and prints what the mod registered.
package net.neoforged.fml.launch;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.event.lifecycle.ParallelDispatchEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NewRegistryEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.locating.IModFile;

public final class Launcher {
    /** The entry class, named as the host's mods.toml would name it. */
    public static final String MOD_CLASS = "com.ralnevan.stabilizedturret.StabilizedTurret";

    /** Mod ids declared loaded besides this mod: every mod with stand-ins in stubs/, so each compat path runs. */
    public static final List<String> STAND_IN_MODS = List.of(
            "minecraft", "neoforge", "create", "ponder", "flywheel", "createbigcannons", "ritchiesprojectilelib",
            "cbcmodernwarfare", "cbc_terminal_ballistics", "mianbaos_modernwarfare", "sable", "sable_schematic_api",
            "simulated", "create_flight_control", "drivebywire", "touhou_little_maid", "yuushya_modelling",
            "geckolib", "ftbultimine");

    /** Registries in the order their RegisterEvent is posted; registries of other mods follow. */
    private static final List<ResourceKey<? extends Registry<?>>> REGISTRY_ORDER = List.of(
            Registries.DATA_COMPONENT_TYPE, Registries.SOUND_EVENT, Registries.BLOCK, Registries.ENTITY_TYPE,
            Registries.ITEM, Registries.PARTICLE_TYPE, Registries.BLOCK_ENTITY_TYPE, Registries.MENU,
            Registries.RECIPE_SERIALIZER, Registries.CREATIVE_MODE_TAB);

    private static Instance instance;

    private Launcher() {
    }

    public static void main(String[] args) {
        Instance started = start();
        int ticks = args.length > 0 ? Integer.parseInt(args[0]) : 20;
        started.tick(ticks);
        started.report(System.out);
        started.stop();
    }

    /** Starts the mod once per JVM (its registers are static) and returns the running instance. */
    public static synchronized Instance start() {
        if (instance == null) instance = new Instance(Path.of(System.getProperty("fml.gameDir", "run")));
        return instance;
    }

    /** What the start set up: the buses, the container, what the mod registered, and the running server side. */
    public static final class Instance {
        public final IEventBus modBus;
        public final IEventBus gameBus = NeoForge.EVENT_BUS;
        public final ModContainer container;
        public final Object mod;
        public final Map<ResourceKey<? extends Registry<?>>, Map<ResourceLocation, Object>> registered = new LinkedHashMap<>();
        public final Map<ResourceLocation, ResourceLocation> aliases = new LinkedHashMap<>();
        public final List<Class<?>> subscribers = new ArrayList<>();
        public final Map<Class<? extends Event>, Event> loadingEvents = new LinkedHashMap<>();
        public final Map<ResourceLocation, List<String>> creativeTabContents = new LinkedHashMap<>();
        public final ServerSide server;
        private final PrintStream log = System.out;

        private Instance(Path gameDir) {
            FMLPaths.loadAbsolutePaths(gameDir);
            FMLEnvironment.dist = Dist.CLIENT;
            modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
            String modId = modId();
            container = new ModContainer(modId, modBus);
            declareMods(modId);
            mod = construct();
            registerSubscribers(modId);
            NeoForge.EVENT_BUS.start();

            post(new NewRegistryEvent());
            fireRegistration();
            ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.COMMON, FMLPaths.CONFIGDIR.get());
            ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.CLIENT, FMLPaths.CONFIGDIR.get());
            post(new RegisterPayloadHandlersEvent());
            postAndRunWork(new FMLCommonSetupEvent(container));

            post(new RegisterKeyMappingsEvent());
            post(new RegisterColorHandlersEvent.Block());
            post(new RegisterClientExtensionsEvent());
            post(new RegisterClientReloadListenersEvent());
            post(new RegisterShadersEvent(null));
            postAndRunWork(new FMLClientSetupEvent(container));
            post(new RegisterMenuScreensEvent());
            post(new EntityRenderersEvent.RegisterRenderers());
            post(new ModelEvent.RegisterAdditional());
            post(new ModelEvent.ModifyBakingResult(new LinkedHashMap<>()));
            buildCreativeTabs();

            server = new ServerSide(this);
        }

        private static String modId() {
            try {
                return Class.forName(MOD_CLASS, false, Launcher.class.getClassLoader()).getAnnotation(Mod.class).value();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("Mod class " + MOD_CLASS + " is not on the classpath", e);
            }
        }

        private void declareMods(String modId) {
            Set<String> ids = new LinkedHashSet<>();
            String property = System.getProperty("fml.standInMods");
            ids.addAll(property == null ? STAND_IN_MODS : Arrays.asList(property.split(",")));
            ids.remove("");
            Map<String, ModContainer> containers = new LinkedHashMap<>();
            Map<String, IModFileInfo> files = new LinkedHashMap<>();
            containers.put(modId, container);
            IModFile ownFile = IModFile.at(classRoot());
            files.put(modId, () -> ownFile);
            for (String id : ids) {
                containers.put(id, new ModContainer(id, null));
                IModFile file = IModFile.at(FMLPaths.MODSDIR.get().resolve(id));
                files.put(id, () -> file);
            }
            ModList.set(new ModList(containers, files));
        }

        /** The folder (or jar) the mod's classes and resources were loaded from. */
        private static Path classRoot() {
            try {
                Class<?> modClass = Class.forName(MOD_CLASS, false, Launcher.class.getClassLoader());
                return Path.of(modClass.getProtectionDomain().getCodeSource().getLocation().toURI());
            } catch (ClassNotFoundException | URISyntaxException e) {
                throw new IllegalStateException("Cannot locate the mod's classes", e);
            }
        }

        /** Calls the mod's constructor, giving each parameter what its type asks for. */
        private Object construct() {
            try {
                Class<?> modClass = Class.forName(MOD_CLASS, true, Launcher.class.getClassLoader());
                Constructor<?>[] constructors = modClass.getConstructors();
                if (constructors.length != 1) throw new IllegalStateException(MOD_CLASS + " must have one public constructor");
                Constructor<?> constructor = constructors[0];
                Object[] args = new Object[constructor.getParameterCount()];
                Class<?>[] types = constructor.getParameterTypes();
                for (int i = 0; i < types.length; i++) {
                    if (types[i] == IEventBus.class) args[i] = modBus;
                    else if (types[i] == ModContainer.class) args[i] = container;
                    else if (types[i] == Dist.class) args[i] = FMLEnvironment.dist;
                    else throw new IllegalStateException("Unsupported mod constructor parameter " + types[i]);
                }
                return constructor.newInstance(args);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException("The mod's constructor failed", e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot construct " + MOD_CLASS, e);
            }
        }

        /**
         * Finds the mod's classes annotated with EventBusSubscriber by reading their class files (without loading
         * the others) and registers each on the bus it names, when the mod id and the dist match.
         */
        private void registerSubscribers(String modId) {
            String packagePath = MOD_CLASS.substring(0, MOD_CLASS.lastIndexOf('.')).replace('.', '/') + "/";
            List<String> annotated = new ArrayList<>();
            forEachClassFile(classRoot(), packagePath, (name, in) -> {
                if (hasSubscriberAnnotation(in)) annotated.add(name);
            });
            Collections.sort(annotated);
            for (String name : annotated) {
                Class<?> type;
                try {
                    type = Class.forName(name, true, Launcher.class.getClassLoader());
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
                String target = subscriber.modid().isEmpty() ? modId : subscriber.modid();
                if (!target.equals(modId) || !Arrays.asList(subscriber.value()).contains(FMLEnvironment.dist)) continue;
                (subscriber.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(type);
                subscribers.add(type);
            }
        }

        private interface ClassFileVisitor {
            void visit(String className, InputStream in) throws IOException;
        }

        private static void forEachClassFile(Path root, String packagePath, ClassFileVisitor visitor) {
            try {
                if (Files.isDirectory(root)) {
                    Path base = root.resolve(packagePath);
                    if (!Files.isDirectory(base)) return;
                    try (Stream<Path> files = Files.walk(base)) {
                        for (Path file : files.filter(p -> p.toString().endsWith(".class")).sorted().toList()) {
                            String relative = root.relativize(file).toString().replace('\\', '/');
                            try (InputStream in = Files.newInputStream(file)) {
                                visitor.visit(relative.substring(0, relative.length() - 6).replace('/', '.'), in);
                            }
                        }
                    }
                } else {
                    try (JarFile jar = new JarFile(root.toFile())) {
                        for (JarEntry entry : Collections.list(jar.entries())) {
                            String name = entry.getName();
                            if (!name.startsWith(packagePath) || !name.endsWith(".class")) continue;
                            try (InputStream in = jar.getInputStream(entry)) {
                                visitor.visit(name.substring(0, name.length() - 6).replace('/', '.'), in);
                            }
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        private static boolean hasSubscriberAnnotation(InputStream in) throws IOException {
            String descriptor = "L" + EventBusSubscriber.class.getName().replace('.', '/') + ";";
            boolean[] found = {false};
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
                    if (desc.equals(descriptor)) found[0] = true;
                    return null;
                }
            }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            return found[0];
        }

        /** Posts a RegisterEvent per registry: the game's own in order, then any other registry a register was attached for. */
        private void fireRegistration() {
            List<ResourceKey<? extends Registry<?>>> keys = new ArrayList<>(REGISTRY_ORDER);
            for (DeferredRegister<?> register : DeferredRegister.getAttachedRegisters()) {
                if (!keys.contains(register.getRegistryKey())) keys.add(register.getRegistryKey());
            }
            for (ResourceKey<? extends Registry<?>> key : keys) {
                Registry<?> registry = BuiltInRegistries.byKey(key);
                RegisterEvent event = post(new RegisterEvent(key, (id, value) -> {
                    if (registry != null) registerInto(registry, id, value);
                }));
                if (!event.getRegistered().isEmpty()) registered.put(key, event.getRegistered());
                aliases.putAll(event.getAliases());
            }
        }

        @SuppressWarnings("unchecked")
        private static <T> void registerInto(Registry<T> registry, ResourceLocation id, Object value) {
            registry.register(id, (T) value);
        }

        /** Posts the tab-contents event for each creative tab the mod registered, recording what listeners added. */
        private void buildCreativeTabs() {
            Map<ResourceLocation, Object> tabs = registered.getOrDefault(Registries.CREATIVE_MODE_TAB, Map.of());
            for (Map.Entry<ResourceLocation, Object> tab : tabs.entrySet()) {
                ResourceKey<CreativeModeTab> key = ResourceKey.create(Registries.CREATIVE_MODE_TAB, tab.getKey());
                BuildCreativeModeTabContentsEvent event = post(new BuildCreativeModeTabContentsEvent((CreativeModeTab) tab.getValue(), key));
                creativeTabContents.put(tab.getKey(), event.getEntries().stream().map(Object::toString).toList());
            }
        }

        /** Posts a mod-bus event and keeps it for the report. */
        public <T extends Event & IModBusEvent> T post(T event) {
            modBus.post(event);
            loadingEvents.putIfAbsent(event.getClass(), event);
            return event;
        }

        private void postAndRunWork(ParallelDispatchEvent event) {
            post(event);
            event.runEnqueuedWork();
        }

        /** Runs server ticks (with the client tick and the network loop between them). */
        public void tick(int count) {
            for (int i = 0; i < count; i++) server.tick();
        }

        public void stop() {
            server.stop();
        }

        /** Prints what the mod registered: registry entries, payload types, configs and listeners. */
        public void report(PrintStream out) {
            out.println("== " + container.getModId() + " on " + FMLEnvironment.dist + ", mods loaded: " + ModList.get().getModIds());
            registered.forEach((key, entries) -> {
                out.println("-- " + key.location() + " (" + entries.size() + ")");
                entries.keySet().forEach(id -> out.println("   " + id));
            });
            if (!aliases.isEmpty()) out.println("-- aliases (" + aliases.size() + ")");
            aliases.forEach((from, to) -> out.println("   " + from + " -> " + to));
            for (var flow : net.minecraft.network.protocol.PacketFlow.values()) {
                var payloads = NetworkRegistry.getPayloads(flow);
                out.println("-- payloads " + flow + " (" + payloads.size() + ")");
                payloads.forEach((id, entry) -> out.println("   " + id + " v" + entry.version() + (entry.optional() ? " optional" : "")));
            }
            out.println("-- configs");
            for (ModConfig config : container.getConfigs()) out.println("   " + config + " -> " + config.getFullPath());
            out.println("-- extension points " + container.getExtensionPoints().keySet());
            out.println("-- event bus subscribers (" + subscribers.size() + ")");
            subscribers.forEach(type -> out.println("   " + type.getName()));
            var keys = loadingEvents.get(RegisterKeyMappingsEvent.class) instanceof RegisterKeyMappingsEvent e ? e.getMappings().size() : 0;
            var renderers = loadingEvents.get(EntityRenderersEvent.RegisterRenderers.class) instanceof EntityRenderersEvent.RegisterRenderers e
                    ? e.getEntityRenderers().size() + " entity, " + e.getBlockEntityRenderers().size() + " block entity" : "none";
            var screens = loadingEvents.get(RegisterMenuScreensEvent.class) instanceof RegisterMenuScreensEvent e ? e.getScreens().size() : 0;
            out.println("-- client: " + keys + " key mappings, renderers: " + renderers + ", " + screens + " menu screens");
            creativeTabContents.forEach((tab, items) -> out.println("-- creative tab " + tab + " +" + items.size() + " from listeners"));
            server.report(out);
        }
    }

    /** The integrated server started by the physical client. */
    public static final class ServerSide {
        private final Instance owner;
        private int ticks;

        private ServerSide(Instance owner) {
            this.owner = owner;
            NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(new CommandDispatcher<CommandSourceStack>()));
        }

        public void tick() {
            ticks++;
            NetworkRegistry.flush();
        }

        public void stop() {
        }

        public int ticks() {
            return ticks;
        }

        void report(PrintStream out) {
            out.println("-- server: " + ticks + " ticks, " + NetworkRegistry.getDelivered().size() + " payloads delivered");
        }
    }

    /** Lists every deferred entry the mod declared, bound or not (for tests that check registration). */
    public static List<DeferredHolder<?, ?>> declaredEntries() {
        List<DeferredHolder<?, ?>> all = new ArrayList<>();
        for (DeferredRegister<?> register : DeferredRegister.getAttachedRegisters()) all.addAll(register.getEntries());
        return all;
    }
}
