/*
 * Defines a fixed set of 130 recordable inputs: keyboard codes, mouse buttons and two scroll
 * directions. Each input maps to a channel string such as key_65 or mouse_1. The static block
 * builds ALL, the channel lookup table and CHANNELS once, and every parser and normalizer here
 * accepts a string only if that table holds it. chordInputs and signal read persisted one- or
 * two-key chords, the scroll helpers turn a wheel delta into a channel and a pulse count, and
 * effective merges channel sources and drops the exit channel.
 */
package com.ralnevan.stabilizedturret.content.remote;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Bounded, stable vocabulary for recorded controller hardware inputs. */
public record ControllerInput(boolean mouse, int code) {
    public static final int EXIT_KEY = 258;
    public static final String DEFAULT_EXIT = "key_258";

    public static final int SCROLL_UP = 8, SCROLL_DOWN = 9;
    /**
     * Only mouse codes 8 and 9 are scroll inputs; a keyboard input with the same code is not.
     */
    public boolean scroll() { return mouse && (code == SCROLL_UP || code == SCROLL_DOWN); }

    public static final List<ControllerInput> ALL;
    public static final List<String> CHANNELS;
    private static final Map<String, ControllerInput> BY_CHANNEL;
    public static final Set<String> DEFAULT_MOUSE_BUTTONS = Set.of("mouse_0", "mouse_1");

    static {
        List<ControllerInput> inputs = new ArrayList<>();
        int[] punctuation = {32, 39, 44, 45, 46, 47, 59, 61, 91, 92, 93, 96, 161, 162};
        for (int code : punctuation) inputs.add(new ControllerInput(false, code));
        for (int code = 48; code <= 57; code++) inputs.add(new ControllerInput(false, code));
        for (int code = 65; code <= 90; code++) inputs.add(new ControllerInput(false, code));
        for (int code = 256; code <= 269; code++) inputs.add(new ControllerInput(false, code));
        for (int code = 280; code <= 284; code++) inputs.add(new ControllerInput(false, code));
        for (int code = 290; code <= 314; code++) inputs.add(new ControllerInput(false, code));
        for (int code = 320; code <= 336; code++) inputs.add(new ControllerInput(false, code));
        for (int code = 340; code <= 348; code++) inputs.add(new ControllerInput(false, code));
        for (int code = 0; code <= 7; code++) inputs.add(new ControllerInput(true, code));
        inputs.add(new ControllerInput(true, SCROLL_UP)); inputs.add(new ControllerInput(true, SCROLL_DOWN));
        ALL = List.copyOf(inputs);
        // The LinkedHashMap keeps insertion order, so CHANNELS lists channels in the order the
        // inputs were added above.
        Map<String, ControllerInput> channels = new LinkedHashMap<>();
        for (ControllerInput input : ALL) channels.put(input.channel(), input);
        BY_CHANNEL = Collections.unmodifiableMap(channels);
        CHANNELS = List.copyOf(channels.keySet());
    }

    /** Parses a persisted one-key or two-key channel chord; malformed input never creates an input. */
    public static List<String> chordInputs(String value) {
        if (value == null || value.isEmpty()) return List.of();
        // The -1 limit keeps trailing empty parts, so "key_65+" yields an empty part that fails
        // the lookup and the whole value is rejected; repeated keys such as key_65+key_65 and
        // three-part values are rejected too.
        List<String> keys = List.of(value.split("\\+", -1));
        return keys.size() <= 2 && new HashSet<>(keys).size() == keys.size() && keys.stream().allMatch(BY_CHANNEL::containsKey)
                ? keys : List.of();
    }

    /** Resolves a persisted chord to its lower component signal, or reads a single-key signal. */
    public static int signal(Map<?, ?> signals, String key) {
        if (key == null || key.isEmpty()) return 0;
        List<String> inputs = chordInputs(key);
        // A chord is only as strong as its weaker key: with key_65 at 7 and key_66 at 3,
        // key_65+key_66 gives 3.
        if (inputs.size() == 2)
            return Math.min(signal(signals, inputs.get(0)), signal(signals, inputs.get(1)));
        Object value = signals.get(key);
        // Missing or non-numeric values read as 0, and a rejected chord string falls through to a
        // direct lookup under the whole string.
        return value instanceof Number number ? number.intValue() : 0;
    }

    /** Empty for a zero or non-finite delta; sign determines the unique scroll-up or scroll-down input. */
    public static String scrollChannel(double delta) {
        if (!Double.isFinite(delta) || Math.abs(delta) < 1.0E-6) return "";
        return delta > 0 ? "scroll_up" : "scroll_down";
    }

    /** Number of pulses for a scroll delta, clamped to 1..16; zero when there is no scroll. */
    public static int scrollSteps(double delta) {
        // The magnitude is clamped and then truncated: 0.3 gives 1, 2.7 gives 2, -40 gives 16 and
        // NaN gives 0.
        return scrollChannel(delta).isEmpty() ? 0 : (int) Math.clamp(Math.abs(delta), 1.0, 16.0);
    }

    public String channel() {
        return scroll() ? code == SCROLL_UP ? "scroll_up" : "scroll_down" : (mouse ? "mouse_" : "key_") + code;
    }

    public static ControllerInput fromChannel(String channel) { return BY_CHANNEL.get(channel); }
    public static String channel(boolean mouse, int code) {
        // Codes outside the table give an empty string rather than an unknown channel.
        String channel = new ControllerInput(mouse, code).channel(); return BY_CHANNEL.containsKey(channel) ? channel : "";
    }

    public static Set<String> effective(Collection<String> wireless, Collection<String> wired, Collection<String> actions) {
        return effective(wireless, wired, actions, DEFAULT_EXIT);
    }

    /** Normalizes a persisted exit channel, preserving the safety default when its key is unsupported. */
    public static String exitChannel(String channel) {
        return BY_CHANNEL.containsKey(channel) ? channel : DEFAULT_EXIT;
    }

    /** Known channels from all sources, without the exit channel. */
    public static Set<String> effective(Collection<String> wireless, Collection<String> wired, Collection<String> actions, String exit) {
        Set<String> result = new LinkedHashSet<>();
        for (Collection<String> source : List.of(wireless, wired, actions))
            for (String channel : source) if (BY_CHANNEL.containsKey(channel)) result.add(channel);
        // The exit is normalized first, so an unsupported exit string removes the default exit
        // channel instead.
        result.remove(exitChannel(exit));
        return Set.copyOf(result);
    }
}
