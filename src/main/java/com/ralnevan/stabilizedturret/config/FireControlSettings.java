/*
 * Defines the mod's gameplay and interface config specs and keeps the gameplay values in step
 * between a server and its clients. On the server, snapshot() flattens SERVER_SPEC and
 * MissilePhysicsConfig.SPEC into dotted-path values. sendSnapshot trims those values to what the
 * client's payload channels support, encodes them as NBT and sends them on login, on permission
 * change, after applied edits and on reload. On a remote client, beginConnection marks values as
 * pending. receiveSnapshot then saves the local values once and writes the server's values into
 * the specs, and clearRemoteView restores the saved values. Accessors read the volatile
 * remoteValues first and fall back to the spec or its default.
 */
package com.ralnevan.stabilizedturret.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.io.ParsingException;
import com.electronwill.nightconfig.toml.TomlParser;
import com.ralnevan.stabilizedturret.StabilizedTurret;
import com.ralnevan.stabilizedturret.content.missile.MissilePhysicsConfig;
import com.ralnevan.stabilizedturret.network.FireControlConfigStatePayload;
import com.ralnevan.stabilizedturret.network.SetFireControlConfigPayload;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PermissionsChangedEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Holds only static state and helpers. The remote-view fields below are shared between the network
 * handlers that change them and the accessors that read them.
 */
public final class FireControlSettings {
    /**
     * File name for SERVER_SPEC. Because it is registered as a COMMON config, it lives in the game
     * instance's config directory.
     */
    public static final String SERVER_FILE = "create_fire_control-server.toml";

    /** Gameplay settings shared with connected clients. */
    public static final ModConfigSpec SERVER_SPEC;
    /** Usability choices stored for each game instance, not for a Minecraft world. */
    public static final ModConfigSpec COMMON_SPEC;

    public static final ModConfigSpec.BooleanValue RADAR_RAYCAST;
    public static final ModConfigSpec.BooleanValue EQUIVALENT_ARMOR;
    /** Whether the pause menu shows the fire-control config shortcut button. */
    public static final ModConfigSpec.BooleanValue SHOW_PAUSE_BUTTON;
    public static final ModConfigSpec.BooleanValue WEAPON_BLOCK_DAMAGE;
    public static final ModConfigSpec.BooleanValue AIR_TO_AIR_HIT_EFFECT;
    public static final ModConfigSpec.IntValue ARMOR_MAX_EDIT_BLOCKS;
    public static final ModConfigSpec.IntValue ARMOR_MAX_EDIT_VERTICES;
    public static final ModConfigSpec.IntValue ARMOR_MAX_HOLES_PER_BLOCK;
    /**
     * Keys are the section pushed in the static block joined with the defined name. For example,
     * push("polyhedralArmor") plus defineInRange("maxEditBlocks") gives this path. The same string
     * keys spec lookups, remote maps and NBT tags.
     */
    private static final String ARMOR_BLOCKS_PATH = "polyhedralArmor.maxEditBlocks";
    private static final String ARMOR_VERTICES_PATH = "polyhedralArmor.maxEditVertices";
    private static final String ARMOR_HOLES_PATH = "polyhedralArmor.maxHolesPerBlock";
    private static final String WEAPON_BLOCK_DAMAGE_PATH = "weapons.blockDamage";
    private static final String AIR_TO_AIR_HIT_EFFECT_PATH = "airToAirHitEffect.enabled";
    public static final ModConfigSpec.EnumValue<TrajectoryMode> MISSILE_TRAJECTORY_MODE;
    public static final ModConfigSpec.EnumValue<MissileSmokeType> MISSILE_SMOKE_TYPE;
    private static final String MISSILE_SMOKE_TYPE_PATH = "missileSmoke.type";
    /**
     * Upper bound on entries in a decoded tag and in a change map. For example, a map with 257
     * entries is rejected as a whole.
     */
    private static final int MAX_CHANGES = 256;

    public enum TrajectoryMode { MATHEMATICAL, ENTITY }

    public enum MissileSmokeType { PARTICLES, RIBBON }

    /**
     * Serializes changes to remoteValues, localValues, remoteEditable and remoteConnectionPending.
     * Readers do not lock; they read the volatile fields once into locals.
     */
    private static final Object REMOTE_VIEW_LOCK = new Object();
    /**
     * Null when there is no remote view, either because no snapshot has arrived or because an
     * in-process server exists. Otherwise it holds an immutable map of validated server values,
     * and a missing key means the server did not report that setting.
     */
    private static volatile Map<String, Object> remoteValues;
    /**
     * Client's own gameplay values, captured before the first remote snapshot overwrote the specs
     * and written back by clearRemoteView. It is read and written only under REMOTE_VIEW_LOCK.
     */
    private static Map<String, Object> localValues;
    /**
     * Edit flag sent by the server with the latest snapshot; it is true when the player has
     * permission level 2 or higher.
     */
    private static volatile boolean remoteEditable;
    /**
     * True from beginConnection on a remote connection until the first snapshot arrives or the
     * view is cleared. While it is set, edits are blocked and the optional features report as
     * unavailable.
     */
    private static volatile boolean remoteConnectionPending;

    static {
        // push and pop nest each defined value under a section. For example, push("flight") then
        // defineEnum("trajectoryMode") yields the path "flight.trajectoryMode".
        ModConfigSpec.Builder server = new ModConfigSpec.Builder();
        server.translation("create_fire_control.configuration.flight").push("flight");
        MISSILE_TRAJECTORY_MODE = server
                .comment("Default route for newly launched supported fire-control missiles. In-flight routes stay fixed. Anti-radiation missiles retain their forced mathematical route.")
                .translation("create_fire_control.configuration.flight.trajectoryMode")
                .defineEnum("trajectoryMode", TrajectoryMode.MATHEMATICAL);
        server.pop();
        server.push("missileSmoke");
        MISSILE_SMOKE_TYPE = server
                .comment("Missile smoke for all connected clients. RIBBON uses soft smoke trails and the straight air-to-air flame. PARTICLES uses the original effects.")
                .defineEnum("type", MissileSmokeType.RIBBON);
        server.pop();
        server.comment("雷达扫描设置，由服务器统一生效。")
                .translation("create_fire_control.configuration.radar")
                .push("radar");
        RADAR_RAYCAST = server.comment("开启：方块会阻挡雷达扫描及红外格斗弹、空对地导弹的目标搜索、锁定和发射前校验；关闭：这些判定忽略方块遮挡。")
                .translation("create_fire_control.configuration.radar.raycast")
                .define("raycast", false);
        server.pop();
        server.translation("create_fire_control.configuration.armor").push("armor");
        EQUIVALENT_ARMOR = server.comment("全局等效装甲：对所有 CBC 及附属弹丸，按射线首次接触至最后离开的距离换算方块硬度和韧性。方块基础值视为 1 米装甲；中间空腔计入厚度。兼容检测工具与终端弹道学。默认关闭。")
                .translation("create_fire_control.configuration.armor.equivalentArmor")
                .define("equivalentArmor", false);
        server.pop();
        server.translation("create_fire_control.configuration.polyhedralArmor").push("polyhedralArmor");
        ARMOR_MAX_EDIT_BLOCKS = server.comment("Maximum number of connected polyhedral armor blocks in one editing session.")
                .translation("create_fire_control.configuration.polyhedralArmor.maxEditBlocks")
                .defineInRange("maxEditBlocks", 64, 2, 1024);
        ARMOR_MAX_EDIT_VERTICES = server.comment("Maximum vertex count in one polyhedral armor group edit.")
                .translation("create_fire_control.configuration.polyhedralArmor.maxEditVertices")
                .defineInRange("maxEditVertices", 256, 4, 1024);
        ARMOR_MAX_HOLES_PER_BLOCK = server.comment("Maximum projectile bores per armor block. Zero disables the bore mechanic and enables ordinary projectile damage.")
                .translation("create_fire_control.configuration.polyhedralArmor.maxHolesPerBlock")
                .defineInRange("maxHolesPerBlock", 36, 0, Integer.MAX_VALUE);
        server.pop();
        server.push("weapons");
        WEAPON_BLOCK_DAMAGE = server.comment("Allow Mianbao and Fire Control managed weapons to damage blocks.")
                .define("blockDamage", true);
        server.pop();
        server.push("airToAirHitEffect");
        AIR_TO_AIR_HIT_EFFECT = server.comment("Show flames and black smoke when a missile hits an aircraft with Fire Control linked to a phased-array radar.")
                .define("enabled", true);
        server.pop();
        // Adds further entries to this same builder, so it must run before build() for them to
        // belong to SERVER_SPEC and take part in snapshots and edits.
        MissileSettings.register(server);
        SERVER_SPEC = server.build();

        ModConfigSpec.Builder common = new ModConfigSpec.Builder();
        common.comment("通用界面选项，保存在当前游戏实例的 config 目录。")
                .translation("create_fire_control.configuration.general")
                .push("general");
        SHOW_PAUSE_BUTTON = common.comment("在暂停菜单显示火控配置快捷按钮。")
                .translation("create_fire_control.configuration.general.showPauseButton")
                .define("showPauseButton", true);
        common.pop();
        COMMON_SPEC = common.build();
    }

    /**
     * Registers all three files as COMMON configs, so the loader does not send them to clients.
     * The gameplay values reach clients only through the snapshot payloads in this class.
     */
    public static void register(IEventBus modBus, ModContainer container) {
        container.registerConfig(ModConfig.Type.COMMON, SERVER_SPEC, SERVER_FILE);
        container.registerConfig(ModConfig.Type.COMMON, COMMON_SPEC, "create_fire_control-common.toml");
        container.registerConfig(ModConfig.Type.COMMON, MissilePhysicsConfig.SPEC, "create_fire_control-ballistics.toml");
        modBus.addListener(FireControlSettings::onReload);
        modBus.addListener(FireControlSettings::bindMianbaoMissileSmoke);
        // Binding is queued onto the main thread after common setup.
        modBus.addListener((FMLCommonSetupEvent event) -> event.enqueueWork(MianbaoBlockDamage::bind));
        NeoForge.EVENT_BUS.addListener(FireControlSettings::onLogin);
        // Applies the block-damage setting once a server has finished starting.
        NeoForge.EVENT_BUS.addListener((ServerStartedEvent event) -> MianbaoBlockDamage.apply(event.getServer()));
        // Runs at LOWEST priority so listeners at higher priorities act first;
        // onPermissionsChanged then skips canceled events.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, FireControlSettings::onPermissionsChanged);
    }

    /**
     * Reads only the spec. On a remote client, applyRemoteView has already written the server's
     * value (or the default) into the spec, so this still reflects the server.
     */
    public static boolean weaponBlockDamageEnabled() {
        return SERVER_SPEC.isLoaded() ? WEAPON_BLOCK_DAMAGE.get() : WEAPON_BLOCK_DAMAGE.getDefault();
    }

    /**
     * Returns false while values are pending. It returns true with no remote view. Otherwise it
     * returns true only if the server sent the key, which sendSnapshot does only for clients with
     * the WithWeaponBlockDamage or WithAirToAirHitEffect channel.
     */
    public static boolean weaponBlockDamageAvailable() {
        Map<String, Object> remote = remoteValues;
        return !remoteConnectionPending
                && (remote == null || remote.containsKey(WEAPON_BLOCK_DAMAGE_PATH));
    }

    public static boolean airToAirHitEffectEnabled() {
        return SERVER_SPEC.isLoaded() ? AIR_TO_AIR_HIT_EFFECT.get() : AIR_TO_AIR_HIT_EFFECT.getDefault();
    }

    public static boolean airToAirHitEffectAvailable() {
        Map<String, Object> remote = remoteValues;
        return !remoteConnectionPending
                && (remote == null || remote.containsKey(AIR_TO_AIR_HIT_EFFECT_PATH));
    }

    /**
     * Applies directly through applyChanges on this side and never sends anything to a remote
     * server. It returns false when SERVER_SPEC is not loaded or validation rejects the value.
     */
    public static boolean setWeaponBlockDamage(boolean enabled) {
        return SERVER_SPEC.isLoaded() && applyChanges(Map.of(WEAPON_BLOCK_DAMAGE_PATH, enabled));
    }

    /**
     * A Boolean in the remote map wins even before the spec is loaded. For example, a remote
     * {"radar.raycast": true} returns true regardless of the local file.
     */
    public static boolean radarRaycastEnabled() {
        Map<String, Object> remote = remoteValues;
        return remote != null && remote.get("radar.raycast") instanceof Boolean value
                ? value
                : (SERVER_SPEC.isLoaded() ? RADAR_RAYCAST.get() : RADAR_RAYCAST.getDefault());
    }

    public static boolean equivalentArmorEnabled() {
        Map<String, Object> remote = remoteValues;
        return remote != null && remote.get("armor.equivalentArmor") instanceof Boolean value
                ? value
                : (SERVER_SPEC.isLoaded() ? EQUIVALENT_ARMOR.get() : EQUIVALENT_ARMOR.getDefault());
    }

    public static int armorMaxEditBlocks() {
        return armorLimit(ARMOR_BLOCKS_PATH, ARMOR_MAX_EDIT_BLOCKS);
    }

    public static int armorMaxEditVertices() {
        return armorLimit(ARMOR_VERTICES_PATH, ARMOR_MAX_EDIT_VERTICES);
    }

    public static int armorMaxHolesPerBlock() {
        return armorLimit(ARMOR_HOLES_PATH, ARMOR_MAX_HOLES_PER_BLOCK);
    }

    public static boolean armorHoleLimitAvailable() {
        Map<String, Object> remote = remoteValues;
        return !remoteConnectionPending
                && (remote == null || remote.containsKey(ARMOR_HOLES_PATH));
    }

    /**
     * A proposal may keep the count it started with even above the configured limit. With a limit
     * of 256, an original of 300 allows up to 300, while an original of 10 allows up to 256.
     */
    public static boolean allowsArmorVertices(int originalCount, int proposedCount) {
        return proposedCount <= Math.max(originalCount, armorMaxEditVertices());
    }

    /**
     * Under a remote view, a missing or non-Integer entry yields the spec default rather than the
     * local file's value. For example, a server that omits maxHolesPerBlock gives 36.
     */
    private static int armorLimit(String path, ModConfigSpec.IntValue field) {
        Map<String, Object> remote = remoteValues;
        if (remote != null) {
            return remote.get(path) instanceof Integer value ? value : field.getDefault();
        }
        return SERVER_SPEC.isLoaded() ? field.get() : field.getDefault();
    }

    /** Requires edit rights and a server that reports both armor edit limits. */
    public static boolean canEditPolyhedralArmor() {
        Map<String, Object> remote = remoteValues;
        // Since && binds tighter than ||, the last clause means either there is no remote view or
        // the server reported both limit paths.
        return canEditServer() && SERVER_SPEC.isLoaded()
                && (remote == null || remote.containsKey(ARMOR_BLOCKS_PATH)
                && remote.containsKey(ARMOR_VERTICES_PATH));
    }

    public static TrajectoryMode missileTrajectoryMode() {
        Map<String, Object> remote = remoteValues;
        // The instanceof check works because validatedChanges has already turned the sent name
        // into the enum constant.
        return remote != null && remote.get("flight.trajectoryMode") instanceof TrajectoryMode value
                ? value
                : (SERVER_SPEC.isLoaded() ? MISSILE_TRAJECTORY_MODE.get() : MISSILE_TRAJECTORY_MODE.getDefault());
    }

    public static boolean mathematicalMissileFlight() {
        return missileTrajectoryMode() == TrajectoryMode.MATHEMATICAL;
    }

    /** Servers that send no smoke type, and connections still waiting for values, use particles. */
    public static MissileSmokeType missileSmokeType() {
        Map<String, Object> remote = remoteValues;
        if (remote != null) {
            return remote.get(MISSILE_SMOKE_TYPE_PATH) instanceof MissileSmokeType value
                    ? value : MissileSmokeType.PARTICLES;
        }
        // With no remote map yet but a connection pending, particles are used instead of the local
        // file's choice.
        if (remoteConnectionPending) return MissileSmokeType.PARTICLES;
        return SERVER_SPEC.isLoaded() ? MISSILE_SMOKE_TYPE.get() : MISSILE_SMOKE_TYPE.getDefault();
    }

    public static boolean ribbonMissileSmoke() {
        return missileSmokeType() == MissileSmokeType.RIBBON;
    }

    /** Mianbao is optional, so its API is bound by reflection. */
    private static void bindMianbaoMissileSmoke(FMLCommonSetupEvent event) {
        // Reflection runs on the main thread after common setup.
        event.enqueueWork(() -> {
            try {
                Class<?> api = Class.forName("net.mcreator.myfirstmod.api.MissileExhaustApi");
                Method setter = api.getMethod("setServerRibbonSmokeRecipient", Predicate.class);
                // A player gets ribbon smoke only when the current type is RIBBON and their
                // connection advertises the WithMissileSmoke channel.
                setter.invoke(null, (Predicate<ServerPlayer>) player ->
                        ribbonMissileSmoke() && player.connection.hasChannel(
                                FireControlConfigStatePayload.WithMissileSmoke.TYPE));
                api.getMethod("setPoweredExhaustTicks", ToIntFunction.class)
                        .invoke(null, (ToIntFunction<Entity>)
                                MissileSettings::configuredExhaustTicks);
            } catch (ClassNotFoundException | NoSuchMethodException absent) {
                // Mianbao is not installed or lacks this API.
            } catch (ReflectiveOperationException | LinkageError error) {
                // Other reflective failures are logged and setup continues without the binding.
                StabilizedTurret.LOGGER.warn("Mianbao server missile smoke API could not be bound", error);
            }
        });
    }

    public static boolean canEditMissileSmokeType() {
        Map<String, Object> remote = remoteValues;
        return canEditServer() && SERVER_SPEC.isLoaded()
                && (remote == null || remote.containsKey(MISSILE_SMOKE_TYPE_PATH));
    }

    /** Falls back to the default before the common config is loaded. */
    public static boolean showPauseButton() {
        return COMMON_SPEC.isLoaded() ? SHOW_PAUSE_BUTTON.get() : SHOW_PAUSE_BUTTON.getDefault();
    }

    /**
     * Reads only remote values. Without a remote view, or when the key is missing or not a number,
     * the caller's default is returned.
     */
    public static double number(String path, double localDefault) {
        Map<String, Object> remote = remoteValues;
        return remote != null && remote.get(path) instanceof Number value ? value.doubleValue() : localDefault;
    }

    public static boolean serverValuesSynced() {
        return !remoteConnectionPending;
    }

    public static boolean canEditServer() {
        // Without a remote view, edits are allowed unless a connection is pending; with one, the
        // server's editable flag decides.
        return !remoteConnectionPending && (remoteValues == null || remoteEditable);
    }

    /**
     * Sends changes to the connected server while a remote view is active; otherwise applies them
     * locally, on the running server thread if there is one.
     */
    public static void saveServerChanges(Map<String, Object> changes) {
        // Copied before any deferral, so later changes to the caller's map do not affect what is
        // applied. Map.copyOf throws on null keys or values.
        Map<String, Object> copy = Map.copyOf(changes);
        Map<String, Object> remote = remoteValues;
        if (remote != null) {
            // Edits against a read-only remote view are dropped without a message.
            if (!remoteEditable) return;
            // Numbers travel as doubles and enums as names; the server's decode and normalize turn
            // them back into typed values.
            CompoundTag data = encode(copy);
            // Drop settings the connected server did not report.
            if (!remote.containsKey(MISSILE_SMOKE_TYPE_PATH)) data.remove(MISSILE_SMOKE_TYPE_PATH);
            if (!remote.containsKey(ARMOR_BLOCKS_PATH)) data.remove(ARMOR_BLOCKS_PATH);
            if (!remote.containsKey(ARMOR_VERTICES_PATH)) data.remove(ARMOR_VERTICES_PATH);
            if (!remote.containsKey(ARMOR_HOLES_PATH)) data.remove(ARMOR_HOLES_PATH);
            if (!remote.containsKey(WEAPON_BLOCK_DAMAGE_PATH)) data.remove(WEAPON_BLOCK_DAMAGE_PATH);
            if (!remote.containsKey(AIR_TO_AIR_HIT_EFFECT_PATH)) data.remove(AIR_TO_AIR_HIT_EFFECT_PATH);
            // If every key was stripped, nothing is sent.
            if (!data.isEmpty()) PacketDistributor.sendToServer(new SetFireControlConfigPayload(data));
        } else {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            // With an in-process server, changes are applied on its thread; with no server at all
            // they are applied immediately on the calling thread.
            if (server != null) server.execute(() -> applyChanges(copy));
            else applyChanges(copy);
        }
    }

    /** Non-operators only get a fresh snapshot back. */
    public static void handleChanges(ServerPlayer sender, CompoundTag tag) {
        // Without level 2, nothing is applied, but the snapshot is resent so the client's view
        // returns to the server's real values.
        if (!sender.hasPermissions(2)) {
            sendSnapshot(sender);
            return;
        }
        Map<String, Object> changes = decode(tag);
        // A null decode, meaning too many entries or an unsupported tag type, applies nothing.
        // applyChanges also rejects the whole map if any entry is invalid.
        if (changes != null) applyChanges(changes);
        sendSnapshot(sender);
    }

    /**
     * All-or-nothing: the whole input is validated before any value is set, so one bad entry
     * leaves every setting untouched.
     */
    private static boolean applyChanges(Map<String, Object> input) {
        Map<String, Object> values = validatedChanges(input);
        if (values == null) return false;
        // A set, so each spec that received at least one value is saved once, after all values are
        // set.
        LinkedHashSet<ModConfigSpec> changedSpecs = new LinkedHashSet<>();
        values.forEach((path, value) -> {
            ModConfigSpec spec = owner(path);
            set((ModConfigSpec.ConfigValue) spec.getValues().get(path), value);
            changedSpecs.add(spec);
        });
        changedSpecs.forEach(ModConfigSpec::save);
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Block damage is reapplied only when that key was part of the change.
        if (server != null && values.containsKey(WEAPON_BLOCK_DAMAGE_PATH)) {
            MianbaoBlockDamage.apply(server);
        }
        // Sends every online player a new snapshot, including the editor. handleChanges then sends
        // the editor one more.
        broadcast();
        return true;
    }

    /** Rejects unknown paths, invalid types, truncation, NaN/Infinity, and out-of-range numbers. */
    static Map<String, Object> validatedChanges(Map<String, Object> input) {
        // Null means reject. Empty input and input with more than 256 entries are refused.
        if (input.isEmpty() || input.size() > MAX_CHANGES) return null;
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : input.entrySet()) {
            String path = entry.getKey();
            // Paths longer than 160 characters and paths that name no value in a gameplay spec
            // reject the whole map.
            if (path == null || path.length() > 160) return null;
            ModConfigSpec spec = owner(path);
            if (spec == null) return null;
            ModConfigSpec.ConfigValue<Object> field =
                    (ModConfigSpec.ConfigValue<Object>) spec.getValues().get(path);
            // normalize converts the value to the default's type, and then the spec's own test
            // checks the range. For example, maxEditBlocks 2000.0 becomes 2000 but fails the range
            // 2..1024.
            Object value = normalize(field.getDefault(), entry.getValue());
            if (value == null || !field.getSpec().test(value)) return null;
            result.put(path, value);
        }
        return result;
    }

    private static Object normalize(Object example, Object input) {
        // Booleans must already be Boolean; numbers or strings are not converted to booleans.
        if (example instanceof Boolean) return input instanceof Boolean ? input : null;
        if (example instanceof Number && input instanceof Number number) {
            double value = number.doubleValue();
            // NaN and infinities are rejected before any integer conversion.
            if (!Double.isFinite(value)) return null;
            if (example instanceof Integer) {
                // Only whole values within int range convert. For example, 64.0 becomes 64, while
                // 64.5 becomes null.
                return value == Math.rint(value) && value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE
                        ? (int) value : null;
            }
            if (example instanceof Long) {
                return value == Math.rint(value) && value >= Long.MIN_VALUE && value <= Long.MAX_VALUE
                        ? (long) value : null;
            }
            // Any other numeric default receives the double value.
            return value;
        }
        // Enum names must match exactly, so "ribbon" fails against RIBBON.
        if (example instanceof Enum<?> enumeration && input instanceof String name) {
            for (Object constant : enumeration.getDeclaringClass().getEnumConstants()) {
                if (((Enum<?>) constant).name().equals(name)) return constant;
            }
            return null;
        }
        // Any other type is accepted only when it is an instance of the default's class, such as a
        // String for a String default.
        return example.getClass().isInstance(input) ? input : null;
    }

    /**
     * Returns the first gameplay spec with a config value at the dotted path. A section path such
     * as "flight" holds a subconfig rather than a value, so it gives null.
     */
    private static ModConfigSpec owner(String path) {
        for (ModConfigSpec spec : gameplaySpecs()) {
            if (spec.getValues().get(path) instanceof ModConfigSpec.ConfigValue<?>) return spec;
        }
        return null;
    }

    /** Specs that are synchronized to clients and editable remotely. */
    private static List<ModConfigSpec> gameplaySpecs() {
        // The order decides which spec owns a path that both define, and the order of snapshot
        // entries.
        return List.of(SERVER_SPEC, MissilePhysicsConfig.SPEC);
    }

    /**
     * Maps each value's dotted path to its current value, or to its default when that spec is not
     * loaded yet.
     */
    private static Map<String, Object> snapshot() {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        for (ModConfigSpec spec : gameplaySpecs()) {
            forEach(spec.getValues(), field -> result.put(String.join(".", field.getPath()),
                    spec.isLoaded() ? field.get() : field.getDefault()));
        }
        return result;
    }

    /**
     * Walks sections recursively and visits only leaf config values.
     */
    private static void forEach(UnmodifiableConfig group, Consumer<ModConfigSpec.ConfigValue<?>> action) {
        for (Object entry : group.valueMap().values()) {
            if (entry instanceof ModConfigSpec.ConfigValue<?> field) action.accept(field);
            else if (entry instanceof UnmodifiableConfig child) forEach(child, action);
        }
    }

    /**
     * Takes a raw ConfigValue so callers can set an Object without a generic cast at each call
     * site.
     */
    private static void set(ModConfigSpec.ConfigValue field, Object value) {
        field.set(value);
    }

    /**
     * Booleans become byte tags, every number becomes a double, and enums and strings become
     * string tags. Values of any other type are left out.
     */
    public static CompoundTag encode(Map<String, Object> values) {
        CompoundTag tag = new CompoundTag();
        values.forEach((path, value) -> {
            if (value instanceof Boolean flag) tag.putBoolean(path, flag);
            else if (value instanceof Number number) tag.putDouble(path, number.doubleValue());
            else if (value instanceof Enum<?> enumeration) tag.putString(path, enumeration.name());
            else if (value instanceof String string) tag.putString(path, string);
        });
        return tag;
    }

    /**
     * ByteTag must be tested before NumericTag because it is itself numeric, so any byte tag
     * decodes as a boolean. Compound or list tags make the whole decode return null.
     */
    private static Map<String, Object> decode(CompoundTag tag) {
        if (tag.size() > MAX_CHANGES) return null;
        LinkedHashMap<String, Object> values = new LinkedHashMap<>();
        for (String path : tag.getAllKeys()) {
            Tag value = tag.get(path);
            if (value instanceof ByteTag byteTag) values.put(path, byteTag.getAsByte() != 0);
            else if (value instanceof NumericTag number) values.put(path, number.getAsDouble());
            else if (value instanceof StringTag string) values.put(path, string.getAsString());
            else return null;
        }
        return values;
    }

    public static void receiveSnapshot(CompoundTag tag, boolean editable) {
        // An in-process server means the specs already hold the authoritative values, so snapshots
        // are ignored.
        if (ServerLifecycleHooks.getCurrentServer() != null) return;
        Map<String, Object> decoded = decode(tag);
        // A snapshot with any key this client does not know, or any invalid value, is discarded
        // entirely and the current view stays.
        Map<String, Object> validated = decoded == null ? null : validatedChanges(decoded);
        if (validated == null) return;
        synchronized (REMOTE_VIEW_LOCK) {
            // Local values are captured only on the first snapshot, so later snapshots do not
            // overwrite them with server values.
            if (localValues == null) localValues = snapshot();
            remoteValues = Map.copyOf(validated);
            remoteEditable = editable;
            remoteConnectionPending = false;
            // Writes the new remote values into the loaded specs under the same lock.
            applyRemoteView();
        }
    }

    /**
     * Copies remote values into the loaded specs so code that reads the specs directly sees the
     * server's settings. Settings the server did not send are forced to fallbacks: particle smoke,
     * default armor limits, default block damage and no hit effect.
     */
    private static void applyRemoteView() {
        Map<String, Object> remote = remoteValues;
        if (remote == null) return;
        remote.forEach((path, value) -> {
            ModConfigSpec spec = owner(path);
            if (spec != null && spec.isLoaded()) set(spec.getValues().get(path), value);
        });
        if (SERVER_SPEC.isLoaded() && !remote.containsKey(MISSILE_SMOKE_TYPE_PATH)) {
            MISSILE_SMOKE_TYPE.set(MissileSmokeType.PARTICLES);
        }
        if (SERVER_SPEC.isLoaded()) {
            if (!remote.containsKey(ARMOR_BLOCKS_PATH)) ARMOR_MAX_EDIT_BLOCKS.set(ARMOR_MAX_EDIT_BLOCKS.getDefault());
            if (!remote.containsKey(ARMOR_VERTICES_PATH)) ARMOR_MAX_EDIT_VERTICES.set(ARMOR_MAX_EDIT_VERTICES.getDefault());
            if (!remote.containsKey(ARMOR_HOLES_PATH)) ARMOR_MAX_HOLES_PER_BLOCK.set(ARMOR_MAX_HOLES_PER_BLOCK.getDefault());
            if (!remote.containsKey(WEAPON_BLOCK_DAMAGE_PATH)) WEAPON_BLOCK_DAMAGE.set(WEAPON_BLOCK_DAMAGE.getDefault());
            if (!remote.containsKey(AIR_TO_AIR_HIT_EFFECT_PATH)) AIR_TO_AIR_HIT_EFFECT.set(false);
        }
    }

    /**
     * Ends the remote view. It also clears the pending flag and writes back each captured local
     * value to its loaded spec.
     */
    public static void clearRemoteView() {
        synchronized (REMOTE_VIEW_LOCK) {
            remoteConnectionPending = false;
            remoteValues = null;
            remoteEditable = false;
            if (localValues != null) {
                localValues.forEach((path, value) -> {
                    ModConfigSpec spec = owner(path);
                    if (spec != null && spec.isLoaded()) set(spec.getValues().get(path), value);
                });
                localValues = null;
            }
        }
    }

    /**
     * Called when a connection begins.
     */
    public static void beginConnection() {
        synchronized (REMOTE_VIEW_LOCK) {
            // Block server edits on a remote connection until its values arrive.
            remoteConnectionPending = ServerLifecycleHooks.getCurrentServer() == null && remoteValues == null;
        }
    }

    /**
     * The editable flag comes from the player's current permission level.
     */
    private static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) sendSnapshot(player);
    }

    /** Promotion/demotion while logged in should update the client, not wait for reconnection. */
    private static void onPermissionsChanged(PermissionsChangedEvent event) {
        // Uses the event's new level instead of asking the player.
        if (!event.isCanceled() && event.getEntity() instanceof ServerPlayer player) {
            sendSnapshot(player, event.getNewLevel() >= 2);
        }
    }

    private static void sendSnapshot(ServerPlayer player) {
        sendSnapshot(player, player.hasPermissions(2));
    }

    /**
     * Channel support is cumulative: the hit-effect channel implies block damage, and block damage
     * implies the bore limit. The armor-limit and smoke channels are checked on their own. For
     * example, a client with only WithArmorLimits gets the armor limits and the smoke type but not
     * the bore limit, block damage or hit effect.
     */
    private static void sendSnapshot(ServerPlayer player, boolean editable) {
        boolean supportsHitEffect = player.connection
                .hasChannel(FireControlConfigStatePayload.WithAirToAirHitEffect.TYPE);
        boolean supportsBlockDamage = supportsHitEffect || player.connection
                .hasChannel(FireControlConfigStatePayload.WithWeaponBlockDamage.TYPE);
        boolean supportsBoreLimit = supportsBlockDamage || player.connection
                .hasChannel(FireControlConfigStatePayload.WithArmorBoreLimit.TYPE);
        boolean supportsArmorLimits = player.connection
                .hasChannel(FireControlConfigStatePayload.WithArmorLimits.TYPE);
        boolean supportsMissileSmoke = player.connection
                .hasChannel(FireControlConfigStatePayload.WithMissileSmoke.TYPE);
        Map<String, Object> values = snapshot();
        // The smoke type is kept if the client has the bore-limit, armor-limit or smoke channel.
        if (!supportsBoreLimit && !supportsArmorLimits && !supportsMissileSmoke) {
            values.remove(MISSILE_SMOKE_TYPE_PATH);
        }
        if (!supportsBoreLimit && !supportsArmorLimits) {
            values.remove(ARMOR_BLOCKS_PATH);
            values.remove(ARMOR_VERTICES_PATH);
        }
        if (!supportsBoreLimit) values.remove(ARMOR_HOLES_PATH);
        if (!supportsBlockDamage) values.remove(WEAPON_BLOCK_DAMAGE_PATH);
        if (!supportsHitEffect) values.remove(AIR_TO_AIR_HIT_EFFECT_PATH);
        FireControlConfigStatePayload state = new FireControlConfigStatePayload(encode(values), editable);
        // Wraps the state in the most capable payload the client supports, and sends the plain
        // state when it supports none.
        PacketDistributor.sendToPlayer(player, supportsHitEffect ? new FireControlConfigStatePayload.WithAirToAirHitEffect(state)
                : supportsBlockDamage ? new FireControlConfigStatePayload.WithWeaponBlockDamage(state)
                : supportsBoreLimit ? new FireControlConfigStatePayload.WithArmorBoreLimit(state)
                : supportsArmorLimits ? new FireControlConfigStatePayload.WithArmorLimits(state)
                : supportsMissileSmoke ? new FireControlConfigStatePayload.WithMissileSmoke(state) : state);
    }

    /**
     * Without a running server, nothing is sent.
     */
    private static void broadcast() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) for (ServerPlayer player : server.getPlayerList().getPlayers()) sendSnapshot(player);
    }

    /**
     * Reloads of the interface spec or of unrelated configs are ignored.
     */
    private static void onReload(ModConfigEvent.Reloading event) {
        if (!gameplaySpecs().contains(event.getConfig().getSpec())) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // On a server, block damage is reapplied for SERVER_SPEC reloads only, and then every
        // player gets a fresh snapshot.
        if (server != null) server.execute(() -> {
            if (event.getConfig().getSpec() == SERVER_SPEC) MianbaoBlockDamage.apply(server);
            broadcast();
        });
        else synchronized (REMOTE_VIEW_LOCK) {
            // On a client with a remote view, the reload replaced the spec values with the file's
            // values. The file is re-read to update localValues, and then the server values are
            // put back.
            if (remoteValues != null) {
                ModConfigSpec reloaded = (ModConfigSpec) event.getConfig().getSpec();
                try (BufferedReader reader = Files.newBufferedReader(event.getConfig().getFullPath())) {
                    CommentedConfig disk = new TomlParser().parse(reader);
                    // Starts from the previous local values so entries of the other gameplay spec
                    // are kept. localValues is always set while remoteValues is.
                    LinkedHashMap<String, Object> replacement = new LinkedHashMap<>(localValues);
                    forEach(reloaded.getValues(), field -> {
                        // A missing, mistyped or out-of-range entry in the file falls back to that
                        // value's default.
                        Object value = normalize(field.getDefault(), disk.get(field.getPath()));
                        replacement.put(String.join(".", field.getPath()),
                                value != null && field.getSpec().test(value) ? value : field.getDefault());
                    });
                    localValues = replacement;
                } catch (IOException | ParsingException ignored) {
                }
                applyRemoteView();
            }
        }
    }

    /**
     * Not instantiable; all members are static.
     */
    private FireControlSettings() {
    }
}
