/*
 * Registers the mod's sound events as fixed-range events in the create_fire_control namespace.
 * Single sounds go through register(name), which uses a 64-block range, or through register(name,
 * range). Two engine sound families are generated by loops into insertion-ordered, unmodifiable
 * maps keyed by short name. Static fields initialise top to bottom, so REGISTER must stay declared
 * above every field that calls register. Otherwise REGISTER would still be null when a register
 * call reads it, and class loading would fail.
 */
package com.ralnevan.stabilizedturret.registry;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModSounds {
    public static final DeferredRegister<SoundEvent> REGISTER =
            DeferredRegister.create(Registries.SOUND_EVENT, "create_fire_control");
    /**
     * A 16-block fixed range makes the plug-in and plug-out sounds audible only close to their
     * source.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> CONTROLLER_PLUG_IN =
            register("controller.plug_in", 16.0F);
    public static final DeferredHolder<SoundEvent, SoundEvent> CONTROLLER_PLUG_OUT =
            register("controller.plug_out", 16.0F);
    public static final DeferredHolder<SoundEvent, SoundEvent> ABRAMS_ENGINE_00 =
            register("engine.abrams.engine_00");
    public static final DeferredHolder<SoundEvent, SoundEvent> ABRAMS_ENGINE_33 =
            register("engine.abrams.engine_33");
    public static final DeferredHolder<SoundEvent, SoundEvent> ABRAMS_ENGINE_66 =
            register("engine.abrams.engine_66");
    public static final DeferredHolder<SoundEvent, SoundEvent> ABRAMS_ENGINE_99 =
            register("engine.abrams.engine_99");
    public static final DeferredHolder<SoundEvent, SoundEvent> ABRAMS_ENGINE_00_LOAD =
            register("engine.abrams.engine_00_load");
    public static final DeferredHolder<SoundEvent, SoundEvent> ABRAMS_ENGINE_33_LOAD =
            register("engine.abrams.engine_33_load");
    public static final DeferredHolder<SoundEvent, SoundEvent> ABRAMS_ENGINE_66_LOAD =
            register("engine.abrams.engine_66_load");
    public static final DeferredHolder<SoundEvent, SoundEvent> ABRAMS_ENGINE_99_LOAD =
            register("engine.abrams.engine_99_load");
    public static final DeferredHolder<SoundEvent, SoundEvent> ABRAMS_ENGINE_START =
            register("engine.abrams.engine_start");
    public static final DeferredHolder<SoundEvent, SoundEvent> ABRAMS_ENGINE_STOP =
            register("engine.abrams.engine_stop");
    public static final DeferredHolder<SoundEvent, SoundEvent> MZ_LOADER =
            register("mz_loader");
    public static final DeferredHolder<SoundEvent, SoundEvent> TYPE_10_LOADER =
            register("type_10_loader");
    public static final DeferredHolder<SoundEvent, SoundEvent> AZ_LOADER =
            register("az_loader");
    public static final DeferredHolder<SoundEvent, SoundEvent> RWR_SCAN =
            register("rwr_scan");
    /**
     * This states 64.0F explicitly, which equals the default used by register(name).
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> CONNECTED_DISPLAY_GOD_MODE =
            register("connected_display_god_mode", 64.0F);
    public static final DeferredHolder<SoundEvent, SoundEvent> MAID_LOADING_COMPLETE =
            register("maid_loading_complete", 32.0F);
    public static final DeferredHolder<SoundEvent, SoundEvent> MIANBAO_AUTOCANNON_FIRE_HALF =
            register("mianbao_autocannon_fire_half", 64.0F);
    /**
     * The far variants carry 512 blocks, while their near counterparts use 64 or 128, so distant
     * players can still hear firing.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> MIANBAO_AUTOCANNON_FIRE_FAR_HALF =
            register("mianbao_autocannon_fire_far_half", 512.0F);
    public static final DeferredHolder<SoundEvent, SoundEvent> MIANBAO_MACHINE_GUN_FIRE_HALF =
            register("mianbao_machine_gun_fire_half", 128.0F);
    public static final DeferredHolder<SoundEvent, SoundEvent> MIANBAO_MACHINE_GUN_FIRE_FAR_HALF =
            register("mianbao_machine_gun_fire_far_half", 512.0F);

    /**
     * Keys look like engine_00 or engine_revv-001, and the matching registry path is engine.ztz99a
     * plus a dot and the key.
     */
    public static final Map<String, DeferredHolder<SoundEvent, SoundEvent>> ZTZ99A =
            registerDieselSounds();

    private static Map<String, DeferredHolder<SoundEvent, SoundEvent>> registerDieselSounds() {
        LinkedHashMap<String, DeferredHolder<SoundEvent, SoundEvent>> events =
                new LinkedHashMap<>();
        // Six base clips are registered first, so they lead the map's iteration order.
        for (String name : new String[] {
                "engine_00", "engine_33_load", "engine_66_load",
                "engine_99_load", "engine_start", "engine_stop"
        }) {
            events.put(name, register("engine.ztz99a." + name));
        }
        for (String family : new String[] { "revv", "release", "blips" }) {
            // revv gets 5 clips, release gets 7, and any other family (here blips) gets 8. That
            // makes 20 generated entries plus the 6 base clips, 26 keys in all.
            int count = family.equals("revv") ? 5 : family.equals("release") ? 7 : 8;
            for (int i = 1; i <= count; i++) {
                // %03d zero-pads to three digits: for release with i = 7 this gives
                // engine_release-007. Locale.ROOT keeps the digits ASCII whatever the default
                // locale is.
                String name = "engine_" + family + String.format(Locale.ROOT, "-%03d", i);
                events.put(name, register("engine.ztz99a." + name));
            }
        }
        // The LinkedHashMap is local and only an unmodifiable view escapes, so the map cannot
        // change after registration and iterates in insertion order.
        return Collections.unmodifiableMap(events);
    }

    /**
     * Unlike ZTZ99A, these keys have no engine_ prefix, for example revv-001 with registry path
     * engine.tiger_i.revv-001.
     */
    public static final Map<String, DeferredHolder<SoundEvent, SoundEvent>> TIGER_I =
            registerTigerSounds();

    private static Map<String, DeferredHolder<SoundEvent, SoundEvent>> registerTigerSounds() {
        LinkedHashMap<String, DeferredHolder<SoundEvent, SoundEvent>> events =
                new LinkedHashMap<>();
        for (String name : new String[] {
                "idle_load", "slow_not_load", "med_not_load", "fast_not_load",
                "slow_load", "med_load", "fast_load", "start", "stop"
        }) {
            events.put(name, register("engine.tiger_i." + name));
        }
        for (String family : new String[] { "revv", "release", "blips" }) {
            // blips has 9 clips here rather than 8. With the nine base names this gives 9 + 5 + 7
            // + 9 = 30 keys.
            int count = family.equals("revv") ? 5 : family.equals("release") ? 7 : 9;
            for (int i = 1; i <= count; i++) {
                String name = family + String.format(Locale.ROOT, "-%03d", i);
                events.put(name, register("engine.tiger_i." + name));
            }
        }
        return Collections.unmodifiableMap(events);
    }

    private static DeferredHolder<SoundEvent, SoundEvent> register(String name) {
        return register(name, 64.0F);
    }

    private static DeferredHolder<SoundEvent, SoundEvent> register(
            String name,
            float range
    ) {
        // The id is built eagerly and captured by the supplier. DeferredRegister.register prefixes
        // the same namespace, so the registry name and the sound's location are the same
        // create_fire_control:name.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("create_fire_control", name);
        return REGISTER.register(
                name,
                () -> SoundEvent.createFixedRangeEvent(id, range)
        );
    }

    private ModSounds() {
    }
}
