// Stand-in for the NeoForge/FML game start (not served by any registry): the host's part of starting this mod, and no more.
// It builds the buses, declares the loaded mods, constructs the mod, fires the loading events, starts a server level on a
// physical client and ticks it, and prints what the mod registered.
package net.neoforged.fml.launch;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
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
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

import com.mojang.brigadier.CommandDispatcher;
import com.simibubi.create.content.redstone.link.controller.LinkedControllerItem;
import com.yuushya.modelling.registries.BlockEntityRegistry;
import dev.ftb.mods.ftbultimine.FTBUltimine;
import dev.ryanhcode.sable.Sable;
import dev.simulated_team.simulated.index.SimBlockEntityTypes;
import dev.simulated_team.simulated.index.SimBlocks;
import edn.stratodonut.drivebywire.block.ControllerHubBlock;
import edn.stratodonut.drivebywire.item.WireItem;
import rbasamoyai.ritchiesprojectilelib.network.neoforge.NeoForgePacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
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
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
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
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NewRegistryEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.locating.IModFile;

public final class Launcher {
    /** The entry class, named as the host's mods.toml would name it. */
    public static final String MOD_CLASS = "com.ralnevan.stabilizedturret.StabilizedTurret";

    /** Mod ids declared loaded besides this mod: every mod with stand-ins in stubs/, so each compat path runs. */
    public static final List<String> STAND_IN_MODS = LoadingModList.STAND_IN_MODS;

    /** Registries in the order their RegisterEvent is posted; registries of other mods follow. */
    private static final List<ResourceKey<? extends Registry<?>>> REGISTRY_ORDER = List.of(
            Registries.DATA_COMPONENT_TYPE, Registries.SOUND_EVENT, Registries.BLOCK, Registries.ENTITY_TYPE,
            Registries.ITEM, Registries.PARTICLE_TYPE, Registries.BLOCK_ENTITY_TYPE, Registries.MENU,
            Registries.RECIPE_SERIALIZER, Registries.CREATIVE_MODE_TAB);

    private static Instance instance;

    private Launcher() {
    }

    /** Starts the mod, runs the given number of ticks (20 by default), prints the report and stops. */
    public static void main(String[] args) {
        Instance started = start();
        int ticks = args.length > 0 ? Integer.parseInt(args[0]) : 20;
        try {
            started.tick(ticks);
        } finally {
            started.report(System.out);
            started.stop();
        }
    }

    /** Starts the mod once per JVM (its registers are static) and returns the running instance. */
    public static synchronized Instance start() {
        if (instance == null) instance = new Instance(Path.of(System.getProperty("fml.gameDir", "target/run")));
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
        /** Failures of listeners and queued work while loading; FML would stop on these, the stand-in records them and goes on. */
        public final List<String> loadingIssues = new ArrayList<>();
        public final ServerSide server;
        private final PrintStream log = System.out;

        private Instance(Path gameDir) {
            FMLPaths.loadAbsolutePaths(gameDir);
            // The dist is fixed to CLIENT here, so only physical-client behaviour runs; FML takes
            // the dist from the launch target, so a dedicated server would get DEDICATED_SERVER.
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
            // STARTUP configs are never loaded here; NeoForge loads those as soon as they are
            // registered.
            ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.COMMON, FMLPaths.CONFIGDIR.get());
            ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.CLIENT, FMLPaths.CONFIGDIR.get());
            post(new RegisterPayloadHandlersEvent());
            // The projectile library registers its own payload in the same phase.
            if (ModList.get().isLoaded("ritchiesprojectilelib")) NeoForgePacket.register(new PayloadRegistrar("1"));
            // FML dispatches parallel events such as common and client setup to all mods on worker
            // threads at once; here the listeners run one after another on the calling thread, and
            // the queued work then follows on the same thread.
            postAndRunWork(new FMLCommonSetupEvent(container));

            post(new RegisterKeyMappingsEvent());
            post(new RegisterColorHandlersEvent.Block());
            post(new RegisterClientExtensionsEvent());
            RegisterClientReloadListenersEvent reloadListeners = post(new RegisterClientReloadListenersEvent());
            post(new RegisterShadersEvent(Minecraft.getInstance().getResourceManager()));
            postAndRunWork(new FMLClientSetupEvent(container));
            post(new RegisterMenuScreensEvent());
            post(new EntityRenderersEvent.RegisterRenderers());
            post(new ModelEvent.RegisterAdditional());
            // Once baked, every block state has a model: the missing model, as the stand-in bakes none.
            Map<ModelResourceLocation, BakedModel> baked = new LinkedHashMap<>();
            for (Block block : BuiltInRegistries.BLOCK)
                for (BlockState state : block.getStateDefinition().getPossibleStates())
                    baked.put(BlockModelShaper.stateToModelLocation(state), Minecraft.getInstance().getModelManager().getMissingModel());
            post(new ModelEvent.ModifyBakingResult(baked));
            buildCreativeTabs();
            // The first resource load runs every reload listener once.
            for (var listener : reloadListeners.getListeners()) {
                try {
                    listener.onResourceManagerReload(Minecraft.getInstance().getResourceManager());
                } catch (RuntimeException | Error e) {
                    issue("resource reload", e);
                }
            }

            // The integrated server starts right after loading here; in the game it starts only
            // when the player opens or creates a world, and it runs on a thread of its own.
            server = new ServerSide(FMLPaths.GAMEDIR.get().resolve("saves").resolve("world"));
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
            ids.addAll(LoadingModList.standInModIds());
            ids.remove("");
            Map<String, ModContainer> containers = new LinkedHashMap<>();
            Map<String, IModFileInfo> files = new LinkedHashMap<>();
            containers.put(modId, container);
            IModFile ownFile = IModFile.at(classRoot());
            files.put(modId, () -> ownFile);
            for (String id : ids) {
                // Every other declared mod gets a container without a bus, so mod-bus events reach
                // only this mod; in FML each mod has its own mod bus, and each of them receives
                // the loading events.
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
         * the others) and, when the mod id and the dist match, registers each of their static @SubscribeEvent methods
         * on the bus its event belongs to: mod-bus events (IModBusEvent) on the mod bus, the rest on the game bus.
         * The mod has subscriber classes that mix both kinds under one declared bus, so, as newer FML does, the event
         * type decides rather than the declared bus.
         */
        private void registerSubscribers(String modId) {
            // Only classes under the entry class's package are scanned; FML finds
            // EventBusSubscriber classes anywhere in the mod file through its scan data.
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
                for (Method method : type.getDeclaredMethods()) {
                    SubscribeEvent annotation = method.getAnnotation(SubscribeEvent.class);
                    if (annotation != null) subscribe(type, method, annotation);
                }
                subscribers.add(type);
            }
        }

        private void subscribe(Class<?> owner, Method method, SubscribeEvent annotation) {
            Class<?>[] parameters = method.getParameterTypes();
            if (!Modifier.isStatic(method.getModifiers())) {
                throw new IllegalArgumentException("@SubscribeEvent method " + method + " of subscriber " + owner.getName() + " must be static");
            }
            if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
                throw new IllegalArgumentException("@SubscribeEvent method " + method + " must take one Event");
            }
            Class<? extends Event> eventType = parameters[0].asSubclass(Event.class);
            IEventBus bus = IModBusEvent.class.isAssignableFrom(eventType) ? modBus : NeoForge.EVENT_BUS;
            MethodHandle handle;
            try {
                method.setAccessible(true);
                handle = MethodHandles.lookup().unreflect(method);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("Cannot call " + method, e);
            }
            listen(bus, annotation.priority(), annotation.receiveCanceled(), eventType, handle);
        }

        private static <T extends Event> void listen(IEventBus bus, EventPriority priority, boolean receiveCanceled, Class<T> eventType,
                MethodHandle handle) {
            bus.addListener(priority, receiveCanceled, eventType, event -> {
                try {
                    handle.invoke(event);
                } catch (RuntimeException | Error e) {
                    throw e;
                } catch (Throwable e) {
                    throw new IllegalStateException("Listener " + handle + " failed", e);
                }
            });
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
            // Other loaded mods fill the registries in the same phase; these are the stand-in types looked up by id.
            if (ModList.get().isLoaded("simulated")) {
                SimBlocks.register();
                SimBlockEntityTypes.register();
            }
            if (ModList.get().isLoaded("yuushya_modelling")) BlockEntityRegistry.register();
            if (ModList.get().isLoaded("drivebywire")) {
                WireItem.register();
                ControllerHubBlock.register();
            }
            if (ModList.get().isLoaded("create")) LinkedControllerItem.register();
            // Ultimine hooks block right-clicks on the game bus when it loads.
            if (ModList.get().isLoaded("ftbultimine")) FTBUltimine.init();
            // Sable steps its physics on every server level tick and moves projectiles spawned in a plot out to the world.
            if (ModList.get().isLoaded(Sable.MOD_ID)) Sable.init();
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

        /** Posts a mod-bus event and keeps it for the report; a listener's failure becomes a loading issue. */
        public <T extends Event & IModBusEvent> T post(T event) {
            loadingEvents.putIfAbsent(event.getClass(), event);
            try {
                modBus.post(event);
            } catch (RuntimeException | Error e) {
                issue(event.getClass().getSimpleName(), e);
            }
            return event;
        }

        private void postAndRunWork(ParallelDispatchEvent event) {
            post(event);
            for (Throwable failure : event.runEnqueuedWork()) issue(event.getClass().getSimpleName() + " work", failure);
        }

        /** Records a loading failure; with -Dfml.strict=true it is thrown instead, as FML would stop loading. */
        private void issue(String phase, Throwable failure) {
            if (Boolean.getBoolean("fml.strict")) {
                if (failure instanceof RuntimeException e) throw e;
                if (failure instanceof Error e) throw e;
                throw new IllegalStateException(failure);
            }
            String where = failure.getStackTrace().length > 0 ? " at " + failure.getStackTrace()[0] : "";
            String text = phase + ": " + failure + where;
            loadingIssues.add(text);
            log.println("[launcher] loading issue in " + text);
        }

        /** Runs server ticks (with the client tick and the network loop between them). */
        public void tick(int count) {
            // Each round runs one server tick and then one client tick on this thread; in the game
            // the integrated server and the client tick on separate threads, each at its own pace.
            for (int i = 0; i < count; i++) server.tick();
        }

        public void stop() {
            server.stop();
            ConfigTracker.INSTANCE.unloadConfigs(ModConfig.Type.SERVER);
        }

        /** Prints what the mod registered: registry entries, payload types, configs and listeners. */
        public void report(PrintStream out) {
            out.println("== " + container.getModId() + " on " + FMLEnvironment.dist + ", mods loaded: " + ModList.get().getModIds());
            registered.forEach((key, entries) -> {
                out.println("-- " + key.location() + " (" + entries.size() + ")");
                entries.keySet().forEach(id -> out.println("   " + id));
            });
            out.println("-- aliases (" + aliases.size() + "), e.g. " + aliases.entrySet().stream().limit(3)
                    .map(alias -> alias.getKey() + " -> " + alias.getValue()).toList());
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
            out.println("-- loading issues (" + loadingIssues.size() + ")");
            loadingIssues.forEach(text -> out.println("   " + text));
            server.report(out);
        }
    }

    /**
     * The integrated server the physical client starts, with the client's own player joined to it over the in-process
     * connection (NetworkRegistry).
     */
    public static final class ServerSide {
        public static final UUID PLAYER_ID = UUID.fromString("00000000-0000-4000-8000-000000000001");
        public final MinecraftServer server;
        public final ServerLevel overworld;
        public final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
        public final ServerPlayer player;
        public final LocalPlayer clientPlayer;
        private boolean stopped;

        private ServerSide(Path worldFolder) {
            server = new MinecraftServer(worldFolder);
            ServerLifecycleHooks.setCurrentServer(server);
            overworld = server.overworld();
            // NeoForge posts ServerAboutToStartEvent before this and loads the SERVER configs from
            // the world's serverconfig folder at that point; neither happens here, so SERVER
            // configs stay unloaded while the server runs.
            NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
            // The game posts this while the server's data resources load, before the server
            // starts, and passes the command selection and build context too; here it comes after
            // ServerStartingEvent, and only the dispatcher is passed.
            NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands));
            for (ServerLevel level : server.getAllLevels()) NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
            NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));

            player = new ServerPlayer(server, overworld, PLAYER_ID, "Dev");
            player.setPermissionLevel(4);
            Minecraft minecraft = Minecraft.getInstance();
            minecraft.level = new ClientLevel(overworld.dimension());
            clientPlayer = new LocalPlayer(minecraft.level, PLAYER_ID, "Dev");
            // As the login packet does: the client's player has the server player's id, joins the client's level and is the camera.
            clientPlayer.setId(player.getId());
            minecraft.player = clientPlayer;
            minecraft.setCameraEntity(clientPlayer);
            minecraft.level.addEntity(clientPlayer);
            NetworkRegistry.connect(player, () -> Minecraft.getInstance().player);
            server.getPlayerList().placeNewPlayer(player);
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(clientPlayer));
            NetworkRegistry.flush();
        }

        /** One server tick, then one client tick, as the integrated client runs them. */
        public void tick() {
            tickServer();
            tickClient();
        }

        /** One server tick between the tick events; payloads sent meanwhile are delivered. */
        public void tickServer() {
            if (stopped) throw new IllegalStateException("The server is stopped");
            // The time check here always answers true; the game's supplier reports whether the
            // current tick still has time left in its budget, so work that stops once it reads
            // false never stops here.
            BooleanSupplier hasTime = () -> true;
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(hasTime, server));
            for (ServerLevel level : server.getAllLevels()) NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(hasTime, level));
            server.tickServer(hasTime);
            for (ServerLevel level : server.getAllLevels()) NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(hasTime, level));
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(hasTime, server));
            NetworkRegistry.flush();
        }

        /** One client tick between its tick events, the open screen's and the client level's ticks within it; payloads sent meanwhile are delivered. */
        public void tickClient() {
            // The client level keeps the server's time, as the server's time packets keep it in the game.
            if (Minecraft.getInstance().level != null) Minecraft.getInstance().level.setGameTime(overworld.getGameTime());
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
            // The game's own tick (the open screen, or the key presses with none open), then the client level's entities and block entities.
            Minecraft.getInstance().tick();
            if (Minecraft.getInstance().level != null) Minecraft.getInstance().level.tickEntities();
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            NetworkRegistry.flush();
        }

        /** The player leaves, then the server stops. */
        public void stop() {
            if (stopped) return;
            stopped = true;
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(clientPlayer));
            server.getPlayerList().remove(player);
            NetworkRegistry.connect(null, null);
            Minecraft.getInstance().player = null;
            Minecraft.getInstance().level = null;
            NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
            server.saveEverything();
            for (ServerLevel level : server.getAllLevels()) NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
            server.halt(false);
            NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
            ServerLifecycleHooks.setCurrentServer(null);
        }

        public boolean isStopped() {
            return stopped;
        }

        void report(PrintStream out) {
            out.println("-- server: " + server.getTickCount() + " ticks, " + server.getPlayerList().getPlayerCount() + " player(s), "
                    + NetworkRegistry.getDelivered().size() + " payloads delivered, commands " + commands.getRoot().getChildren().stream().map(node -> node.getName()).toList());
        }
    }
}
