/*
 * Holds per-model missile flight settings (lifetime, speed and powered time) and exhaust-only
 * durations, registers them under a "missiles" config section, and turns them into ticks and scale
 * factors for the flight and exhaust code. model() maps an entity to the key used by DEFAULTS,
 * EXHAUST_DEFAULTS and the config paths. register fills VALUES and EXHAUST_VALUES; until it has
 * run, or before the spec loads, reads fall back to the built-in defaults. Each value read is then
 * passed to FireControlSettings.number under missiles.<model>.<key>, the same path register
 * builds.
 */
package com.ralnevan.stabilizedturret.config;

import com.ralnevan.stabilizedturret.content.controller.AirToAirMissileFlight;
import com.ralnevan.stabilizedturret.content.controller.LandAttackMissileFlight;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.ModConfigSpec;

/** Per-model guided flight and Mianbao exhaust settings. */
public final class MissileSettings {
    /**
     * Built-in values for one guided model. When multiplier is true, speed is a factor of the
     * missile's native speed rather than blocks per second, and this changes the config key and
     * its allowed range.
     */
    public record Defaults(double lifetimeSeconds, double speed,
                           double poweredSeconds, boolean multiplier) {}

    /**
     * Config handles for one guided model, in the lifetime, speed, powered order that read()
     * selects with field indices 0, 1 and 2.
     */
    private record Values(ModConfigSpec.DoubleValue lifetime, ModConfigSpec.DoubleValue speed,
                          ModConfigSpec.DoubleValue powered) {}

    /**
     * Guided models keyed by entity path. The LinkedHashMap keeps insertion order, so register
     * creates config sections in the order defaults() adds them.
     */
    private static final Map<String, Defaults> DEFAULTS = defaults();
    /**
     * Filled only by register. A path with no entry makes read() keep the built-in default.
     */
    private static final Map<String, Values> VALUES = new LinkedHashMap<>();
    /**
     * Exhaust-only models with their default powered seconds. None of these keys also appears in
     * DEFAULTS, so each model gets one config section.
     */
    private static final Map<String, Double> EXHAUST_DEFAULTS = Map.ofEntries(
            Map.entry("laserguidedmissiletanshe", 0.75D),
            Map.entry("portableantiairsystemmissiletanshe", 10.5D),
            Map.entry("portableantimissilemissiletanshe", 5.45D),
            Map.entry("ciws_missiletanshe", 14.75D),
            Map.entry("missileturret_missiletanshe", 14.75D),
            Map.entry("antitankmissile_3tanshe", 9.6D),
            Map.entry("antitankmissile_4tanshe", 7.05D),
            Map.entry("lasermissilelaunchertanshe", 0.75D),
            Map.entry("rocketstanshewu", 15.0D),
            Map.entry("rocket_he_tanshe", 15.0D),
            Map.entry("rocket_visual_guided_tanshe", 15.0D),
            Map.entry("rocket_turrettanshe", 60.0D),
            Map.entry("farrocketexplosiontanshe", 30.0D),
            Map.entry("farrocketclustertanshe", 30.0D),
            Map.entry("farrocketfiretanshe", 30.0D),
            Map.entry("farrocketlaserguidedtanshe", 30.0D),
            Map.entry("farrocketwptanshe", 30.0D),
            Map.entry("heavyrocketexplosiontanshe", 15.0D),
            Map.entry("heavyrocketfiretanshe", 15.0D),
            Map.entry("heavyrocketlaserguidedtanshe", 30.0D),
            Map.entry("portableantitankrockettanshe", 5.0D),
            Map.entry("portableantitankrockettanshe_2", 5.0D),
            Map.entry("gundefendcarrocket", 5.0D),
            Map.entry("headattackminerocket", 5.0D),
            Map.entry("rocketertanshe", 2.0D));
    /**
     * Filled by register with one poweredSeconds handle per exhaust-only model.
     */
    private static final Map<String, ModConfigSpec.DoubleValue> EXHAUST_VALUES =
            new LinkedHashMap<>();

    private static Map<String, Defaults> defaults() {
        Map<String, Defaults> result = new LinkedHashMap<>();
        // Anti-tank models use a speed multiplier, so 1.00 here means the native speed is
        // unchanged.
        add(result, 20.0, 1.00, 0.5, true, "antitankmissile_1tanshe",
                "antitankmissile_2tanshe", "antitankmissile_5tanshe",
                "antitankmissile_6tanshe", "antitankmissile_7tanshe");
        add(result, 30.0, 680.6, 10.0, false, "antiairmissiletanshe");
        add(result, 20.0, 340.3, 10.0, false, "portableantiairmissiletanshe");
        add(result, 20.0, 680.6, 10.0, false, "portableantiairmissiletanshe_2");
        add(result, 120.0, 680.6, 12.0, false, "farmissile_1tanshe",
                "farmissile_2tanshe");
        add(result, 80.0, 680.6, 8.0, false, "missile_2tanshe",
                "medium_aim_missile_2tanshe", "mica_em_tanshe", "aim_120_tanshe");
        add(result, 30.0, 680.6, 5.0, false, "closemissile_1tanshe",
                "closemissile_2tanshe", "aim_9x_tanshe");
        add(result, 15.0, 340.3, 2.5, false, "agm_1tanshe",
                "agm_2tanshe", "agm_3tanshe", "agm_4tanshe");
        add(result, 15.0, 340.3, 0.75, false, "missiletanshe");
        add(result, 20.0, 170.15, 2.5, false, "opticalguidedmissiletanshe");
        add(result, 20.0, 1020.9, 20.0, false, "antiradiationmissiletanshe");
        add(result, 120.0, 340.3, 50.0, false, "cruisemissiletanshe",
                "cruisemissilelowtanshe", "nuclearcruisemissiletanshe");
        add(result, 120.0, 680.6, 50.0, false, "groundnuclearcruisemissiletanshe",
                "groundmissiletanshe", "groundmissile_2tanshe",
                "groundmissile_3tanshe", "groundmissile_4tanshe");
        // The DF26 variant is a separate key, reached through model() when the entity carries the
        // CreateFireControlDf26 flag.
        add(result, 120.0, 1020.9, 50.0, false, "ballistic_missile_entity",
                "ballistic_missile_entity_df26");
        return Collections.unmodifiableMap(result);
    }

    /**
     * Shares one Defaults set across several paths. If a path is added twice, the later values
     * replace the earlier ones.
     */
    private static void add(Map<String, Defaults> result, double life, double speed,
                            double burn, boolean multiplier, String... paths) {
        for (String path : paths) result.put(path,
                new Defaults(life, speed, burn, multiplier));
    }

    /**
     * Builds nested sections missiles.<model>.<key>, with every push matched by a pop. These
     * dotted paths are the same strings that read() and poweredTicks() pass to
     * FireControlSettings.number.
     */
    public static void register(ModConfigSpec.Builder builder) {
        builder.translation("create_fire_control.config.missiles")
                .comment("Flight parameters for missiles adopted by fire control and engine exhaust duration for supported Mianbao missiles. Times are in seconds.")
                .push("missiles");
        DEFAULTS.forEach((path, defaults) -> {
            builder.translation("create_fire_control.config.missile." + path)
                    .push(path);
            ModConfigSpec.DoubleValue life = builder.translation("create_fire_control.config.lifetimeSeconds")
                    .comment("Maximum guided flight lifetime in seconds.")
                    .defineInRange("lifetimeSeconds", defaults.lifetimeSeconds,
                            0.05, 3600.0);
            // The key and range follow the multiplier flag: 0.01 to 20 for a multiplier, or 1 to
            // 10000 blocks per second otherwise.
            ModConfigSpec.DoubleValue speed = builder.translation(
                            defaults.multiplier
                                    ? "create_fire_control.config.speedMultiplier"
                                    : "create_fire_control.config.speedBlocksPerSecond")
                    .comment(defaults.multiplier
                            ? "Multiplier of this anti-tank missile's original variable native speed."
                            : "Maximum speed in blocks/second. Ballistic climb/cruise/terminal speeds scale together.")
                    .defineInRange(
                            defaults.multiplier ? "speedMultiplier" : "speedBlocksPerSecond",
                            defaults.speed, defaults.multiplier ? 0.01 : 1.0,
                            defaults.multiplier ? 20.0 : 10000.0);
            ModConfigSpec.DoubleValue powered = builder.translation("create_fire_control.config.poweredSeconds")
                    .comment("Powered/exhaust duration in seconds. After burnout guidance and coasting continue; changing this scales acceleration time while preserving the default flight profile.")
                    .defineInRange("poweredSeconds", defaults.poweredSeconds, 0.05, 3600.0);
            VALUES.put(path, new Values(life, speed, powered));
            builder.pop();
        });
        // Exhaust-only sections are created in sorted key order, because Map.ofEntries has no
        // defined iteration order.
        EXHAUST_DEFAULTS.keySet().stream().sorted().forEach(path -> {
            builder.translation("create_fire_control.config.missile." + path)
                    .push(path);
            EXHAUST_VALUES.put(path, builder.translation("create_fire_control.config.exhaustPoweredSeconds")
                    .comment("Engine exhaust duration from ignition in seconds.")
                    .defineInRange("poweredSeconds",
                            EXHAUST_DEFAULTS.get(path), 0.05, 3600.0));
            builder.pop();
        });
        builder.pop();
    }

    public static Map<String, Defaults> defaultsByModel() { return DEFAULTS; }

    /**
     * Maps an entity to its settings key. It takes the registry path and renames agmmissile_3 and
     * agmmissile_4 to their agm_*tanshe keys; ballistic_missile_entity becomes
     * ballistic_missile_entity_df26 when the DF26 flag is set.
     */
    public static String model(Entity missile) {
        String path = BuiltInRegistries.ENTITY_TYPE.getKey(missile.getType()).getPath();
        path = switch (path) {
            case "agmmissile_3" -> "agm_3tanshe";
            case "agmmissile_4" -> "agm_4tanshe";
            default -> path;
        };
        return path.equals("ballistic_missile_entity")
                && missile.getPersistentData()
                .getBoolean("CreateFireControlDf26")
                ? path + "_df26" : path;
    }

    /**
     * True when any of the seven fire-control guidance flags is set in the entity's persistent
     * data; a null entity counts as not adopted.
     */
    public static boolean adopted(Entity missile) {
        if (missile == null) return false;
        CompoundTag data = missile.getPersistentData();
        return data.getBoolean("CreateFireControlRemoteVisual")
                || data.getBoolean("CreateFireControlGuided")
                || data.getBoolean("CreateFireControlAaGuided")
                || data.getBoolean("CreateFireControlAircraftGuided")
                || data.getBoolean("CreateFireControlDisplayGuided")
                || data.getBoolean("CreateFireControlCruiseGuided")
                || data.getBoolean("CreateFireControlBallisticGuided");
    }

    /** Stores a received flight age together with the game time it arrived. */
    public static void acceptVisualAge(Entity missile, int age) {
        // Negative ages and models without guided defaults are ignored, so a -2 from
        // visualPacketAge would have no effect here.
        if (missile == null || age < 0 || !DEFAULTS.containsKey(model(missile))) return;
        missile.getPersistentData().putInt("CreateFireControlConfiguredFlightAge", age);
        // The arrival game time lets emitting() advance the stored age by the ticks that have
        // passed since it was received.
        missile.getPersistentData().putLong("CreateFireControlConfiguredAgeReceived", missile.level().getGameTime());
    }

    /**
     * Returns the current tick count, never below zero, for adopted missiles with guided defaults,
     * or -2 otherwise.
     */
    public static int visualPacketAge(Entity missile) {
        return adopted(missile) && DEFAULTS.containsKey(model(missile))
                ? Math.max(0, missile.tickCount) : -2;
    }

    public static boolean emitting(Entity missile) {
        // Flight controllers that manage a missile decide its exhaust themselves.
        if (AirToAirMissileFlight.managed(missile)) {
            return AirToAirMissileFlight.emitting(missile);
        }
        if (LandAttackMissileFlight.managed(missile)) {
            return LandAttackMissileFlight.emitting(missile);
        }
        // A missile not adopted by fire control always emits.
        if (!adopted(missile)) return true;
        String path = model(missile);
        // A result of -1 means the powered time is unchanged from its default.
        int duration = customExhaustTicks(path);
        // With ribbon smoke on and no custom time, antitankmissile_1 and _7 use 15 ticks,
        // antitankmissile_2 uses 41, and exhaust-only models use their powered ticks. Other guided
        // models stay at -1.
        if (duration < 0 && FireControlSettings.ribbonMissileSmoke()) {
            duration = switch (path) {
                case "antitankmissile_1tanshe", "antitankmissile_7tanshe" -> 15;
                case "antitankmissile_2tanshe" -> 41;
                default -> EXHAUST_DEFAULTS.containsKey(path)
                        ? poweredTicks(path) : -1;
            };
        }
        // A negative duration means no exhaust window is enforced, so the missile emits
        // throughout.
        if (duration < 0) return true;
        CompoundTag data = missile.getPersistentData();
        // On the client, once an age has been received, the age is that value plus the game ticks
        // since it arrived, with the elapsed time clamped at zero; otherwise the local tickCount
        // is used. For example, age 30 received at game time 1000 gives 42 at game time 1012.
        long age = missile.level().isClientSide()
                && data.contains("CreateFireControlConfiguredFlightAge")
                ? data.getInt("CreateFireControlConfiguredFlightAge") +
                Math.max(0, missile.level().getGameTime()
                        - data.getLong("CreateFireControlConfiguredAgeReceived"))
                : missile.tickCount;
        int ignition = exhaustIgnitionTick(path);
        // Emits from the ignition age up to ignition + duration - 1. For example,
        // antitankmissile_2tanshe with ignition 10 and duration 41 emits from age 10 through age
        // 50.
        return age >= ignition && age - ignition < duration;
    }

    /**
     * Missiles under a flight controller always report their powered ticks. Other missiles report
     * a duration only when it has been customized, and -1 otherwise.
     */
    public static int configuredExhaustTicks(Entity missile) {
        return AirToAirMissileFlight.managed(missile)
                || LandAttackMissileFlight.managed(missile)
                ? poweredTicks(missile) : customExhaustTicks(model(missile));
    }

    /**
     * Compares in whole ticks, so a change smaller than half a tick still counts as the default. A
     * 0.75 s default is 15 ticks, and 0.76 s also rounds to 15, so the result is -1.
     */
    private static int customExhaustTicks(String path) {
        Defaults defaults = DEFAULTS.get(path);
        Double exhaustDefault = EXHAUST_DEFAULTS.get(path);
        if (defaults == null && exhaustDefault == null) return -1;
        int duration = poweredTicks(path);
        return duration == ticks(defaults == null ? exhaustDefault : defaults.poweredSeconds)
                ? -1 : duration;
    }

    /**
     * The age at which exhaust starts for each model; unlisted models ignite at tick 1.
     */
    private static int exhaustIgnitionTick(String path) {
        return switch (path) {
            case "portableantimissilemissiletanshe" -> 2;
            case "antiairmissiletanshe", "ciws_missiletanshe",
                    "missileturret_missiletanshe" -> 5;
            case "portableantiairsystemmissiletanshe",
                    "portableantiairmissiletanshe",
                    "portableantiairmissiletanshe_2" -> 10;
            case "antitankmissile_3tanshe",
                    "antitankmissile_2tanshe" -> 10;
            case "antitankmissile_4tanshe" -> 11;
            default -> 1;
        };
    }

    public static int lifetimeTicks(Entity missile) { return lifetimeTicks(model(missile)); }
    public static int lifetimeTicks(String path) { return ticks(read(path, 0)); }
    public static boolean supported(Entity missile) { return DEFAULTS.containsKey(model(missile)); }
    /**
     * Uses an exact double comparison, so any change to the configured speed value counts, even
     * one too small to matter.
     */
    public static boolean speedCustomized(Entity missile) {
        Defaults defaults = DEFAULTS.get(model(missile));
        return defaults != null
                && Double.compare(read(model(missile), 1), defaults.speed) != 0;
    }
    /**
     * Unlike speed, this compares rounded ticks, so a tiny lifetime change that rounds to the same
     * tick count is not reported as customized.
     */
    public static boolean lifetimeCustomized(Entity missile) {
        Defaults defaults = DEFAULTS.get(model(missile));
        return defaults != null
                && lifetimeTicks(missile) != ticks(defaults.lifetimeSeconds);
    }
    public static int poweredTicks(Entity missile) { return poweredTicks(model(missile)); }

    /**
     * Exhaust-only models read their own handle only once the server spec is loaded, and use their
     * built-in default before that. Guided models go through field 2 of read().
     */
    public static int poweredTicks(String path) {
        Double original = EXHAUST_DEFAULTS.get(path);
        if (original != null) {
            ModConfigSpec.DoubleValue exhaust = EXHAUST_VALUES.get(path);
            return ticks(FireControlSettings.number(
                    "missiles." + path + ".poweredSeconds",
                    exhaust != null && FireControlSettings.SERVER_SPEC.isLoaded()
                            ? exhaust.get() : original));
        }
        return ticks(read(path, 2));
    }
    public static double speedBlocksPerTick(Entity missile) {
        return speedBlocksPerTick(model(missile));
    }
    /**
     * Converts the configured speed value from per second to per tick at 20 ticks per second; for
     * example, 340.3 gives 17.015.
     */
    public static double speedBlocksPerTick(String path) {
        return read(path, 1) / 20.0;
    }

    public static double speedScale(Entity missile) {
        return speedScale(model(missile));
    }
    /**
     * Ratio of configured to default speed. A configured 680.6 over a 340.3 default gives 2.0;
     * multiplier models have a default of 1.00, so for them the ratio equals the multiplier.
     */
    public static double speedScale(String path) {
        return read(path, 1) / defaultsFor(path).speed;
    }
    public static double poweredScale(Entity missile) {
        return poweredScale(model(missile));
    }
    /**
     * Ratio of configured to default powered seconds. For paths not in DEFAULTS, the divisor is
     * the 10-second fallback.
     */
    public static double poweredScale(String path) {
        return read(path, 2) / defaultsFor(path).poweredSeconds;
    }

    /** Scales an original acceleration duration by the configured powered time, at least one tick. */
    public static int accelerationTicks(Entity missile, int original) {
        // For example, an original 40 ticks with the powered time changed from 10 s to 5 s gives a
        // scale of 0.5 and 20 ticks; any result below one is raised to 1.
        return Math.max(1, (int) Math.round(
                original * poweredScale(missile)));
    }

    /**
     * Unknown paths get a fresh fallback of 60 s lifetime, 340.3 speed and 10 s powered time, with
     * no multiplier.
     */
    private static Defaults defaultsFor(String path) {
        return DEFAULTS.getOrDefault(path,
                new Defaults(60.0, 340.3, 10.0, false));
    }

    /**
     * field selects 0 for lifetime, 1 for speed and 2 for powered time. The method starts from the
     * built-in default, replaces it with the registered config value when one is available, then
     * hands that value to FireControlSettings.number under the matching dotted key.
     */
    private static double read(String path, int field) {
        Defaults defaults = defaultsFor(path);
        Values values = VALUES.get(path);
        double configured = field == 0 ? defaults.lifetimeSeconds
                : field == 1 ? defaults.speed : defaults.poweredSeconds;
        if (values != null) {
            var value = field == 0 ? values.lifetime
                    : field == 1 ? values.speed : values.powered;
            try {
                configured = value.get();
            } catch (IllegalStateException ignored) {
                // Config not loaded yet; keep the default.
            }
        }
        // The speed key depends on the multiplier flag, so it matches the name register defined
        // for this model.
        String key = field == 0 ? "lifetimeSeconds"
                : field == 1 ? (defaults.multiplier ? "speedMultiplier" : "speedBlocksPerSecond")
                : "poweredSeconds";
        return FireControlSettings.number("missiles." + path + "." + key, configured);
    }

    /**
     * Converts at 20 ticks per second, rounds, and never returns less than 1: 0.05 s gives 1 and
     * 7.05 s gives 141.
     */
    private static int ticks(double seconds) { return Math.max(1, (int) Math.round(seconds * 20)); }

    private MissileSettings() {}
}
