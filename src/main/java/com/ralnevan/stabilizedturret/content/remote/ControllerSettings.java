/*
 * Reads and writes controller configuration in a WirelessController compound inside an item
 * stack's custom data: an id, an exit channel, a colour and a list of bindings. Each binding pairs
 * a channel with a label, up to two items, an enabled flag, an optional chord partner and a signal
 * strength. data returns a copy, so changes take effect only after write. The readers cap the list
 * at the input vocabulary size, skip unknown or repeated channels and normalize every field, so
 * bindings and chords agree on which entry counts for each channel.
 */
package com.ralnevan.stabilizedturret.content.remote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/** Helpers for the controller settings stored in an item's custom data. */
public final class ControllerSettings {
    public static final String ROOT = "WirelessController";
    public static final int MAX_SIGNAL_STRENGTH = 15;
    public static final int DEFAULT_SIGNAL_STRENGTH = MAX_SIGNAL_STRENGTH;
    /** Allowed remote-body colour identifiers; the first is the default. */
    public static final List<String> COLORS = List.of("default", "red", "green", "blue");
    public record Binding(String channel, String label, ItemStack first, ItemStack second, boolean enabled, String secondInput, int signalStrength) {
        public Binding {
            // Every constructor path passes through here, so a stored 40 becomes 15 and -3 becomes
            // 0.
            signalStrength = ControllerSettings.normalizeSignalStrength(signalStrength);
        }
        public Binding(String channel, String label, ItemStack first, ItemStack second, boolean enabled) { this(channel, label, first, second, enabled, ""); }
        public Binding(String channel, String label, ItemStack first, ItemStack second, boolean enabled, String secondInput) {
            this(channel, label, first, second, enabled, secondInput, DEFAULT_SIGNAL_STRENGTH);
        }
        /**
         * A binding counts as wireless only when it is enabled and holds at least one item.
         */
        public boolean wireless() { return enabled && (!first.isEmpty() || !second.isEmpty()); }
    }

    public static CompoundTag data(ItemStack stack) { return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getCompound(ROOT); }
    public static void write(ItemStack stack, CompoundTag data) { CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.put(ROOT, data.copy())); }
    public static UUID ensureId(ItemStack stack) {
        CompoundTag data = data(stack);
        // The generated id is written back at once, so later reads of the same stack return the
        // same id.
        if (!data.hasUUID("Id")) { data.putUUID("Id", UUID.randomUUID()); write(stack, data); }
        return data.getUUID("Id");
    }

    public static UUID id(ItemStack stack) {
        CompoundTag data = data(stack);
        return data.hasUUID("Id") ? data.getUUID("Id") : null;
    }
    public static String exitChannel(CompoundTag data) {
        // A missing or unsupported stored exit reads as an empty or unknown string and falls back
        // to DEFAULT_EXIT.
        return ControllerInput.exitChannel(data.getString("ExitChannel"));
    }

    public static String color(CompoundTag data) {
        String color = data.getString("Color");
        // Unknown or missing colours fall back to the first entry, "default".
        return COLORS.contains(color) ? color : COLORS.getFirst();
    }

    public static List<Binding> bindings(CompoundTag data, HolderLookup.Provider registries) {
        List<Binding> result = new ArrayList<>();
        Set<String> seen = new HashSet<>(); ListTag entries = data.getList("Bindings", Tag.TAG_COMPOUND);
        // The scan is capped at the vocabulary size, which is also the largest number of distinct
        // channels that can be kept.
        for (int i = 0; i < Math.min(entries.size(), ControllerInput.ALL.size()); i++) {
            CompoundTag entry = entries.getCompound(i); String channel = entry.getString("Channel");
            // The first entry for a channel wins, and later duplicates are skipped.
            if (ControllerInput.fromChannel(channel) == null || !seen.add(channel)) continue;
            String label = entry.getString("Label");
            var first = normalize(ItemStack.parseOptional(registries, entry.getCompound("First")));
            var second = normalize(ItemStack.parseOptional(registries, entry.getCompound("Second")));
            // Labels longer than 48 characters are cut, so a 60-character label keeps its first
            // 48.
            result.add(new Binding(channel, label.substring(0, Math.min(48, label.length())),
                    first, second, entry.getBoolean("Enabled"), normalizeSecond(channel, entry.getString("SecondInput")),
                    entry.contains("SignalStrength", Tag.TAG_ANY_NUMERIC)
                            ? entry.getInt("SignalStrength") : DEFAULT_SIGNAL_STRENGTH));
        }
        return result;
    }

    /** Writes bindings with known channels, storing only the item of each stack. */
    public static void putBindings(CompoundTag data, List<Binding> bindings, HolderLookup.Provider registries) {
        ListTag entries = new ListTag();
        for (Binding binding : bindings) {
            // Bindings with unknown channels are dropped on write, matching what bindings skips on
            // read.
            if (ControllerInput.fromChannel(binding.channel()) == null) continue;
            CompoundTag entry = new CompoundTag(); entry.putString("Channel", binding.channel());
            entry.putString("Label", binding.label()); entry.putBoolean("Enabled", binding.enabled());
            entry.putInt("SignalStrength", binding.signalStrength());
            // The partner is normalized again on write, so an unknown partner or one equal to the
            // primary is stored as empty.
            entry.putString("SecondInput", normalizeSecond(binding.channel(), binding.secondInput()));
            entry.put("First", normalize(binding.first()).saveOptional(registries));
            entry.put("Second", normalize(binding.second()).saveOptional(registries));
            entries.add(entry);
        }
        data.put("Bindings", entries);
    }

    private static String normalizeSecond(String primary, String second) {
        // An empty result means no chord; a partner equal to the primary would make a one-key
        // chord and is discarded.
        return ControllerInput.fromChannel(second) != null && !primary.equals(second) ? second : "";
    }

    /** Clamps a signal strength to 0..15. */
    public static int normalizeSignalStrength(int value) {
        return Math.clamp(value, 0, MAX_SIGNAL_STRENGTH);
    }

    /** Primary channel to second chord input, from the bounded binding table; first entry per channel wins. */
    public static Map<String, String> chords(CompoundTag data) {
        Map<String, String> chords = new HashMap<>();
        Set<String> seen = new HashSet<>();
        ListTag entries = data.getList("Bindings", Tag.TAG_COMPOUND);
        // Uses the same cap, validity and first-wins rules as bindings, so both views pick the
        // same entry for each channel.
        for (int index = 0; index < Math.min(entries.size(), ControllerInput.ALL.size()); index++) {
            CompoundTag entry = entries.getCompound(index);
            String channel = entry.getString("Channel");
            String second = normalizeSecond(channel, entry.getString("SecondInput"));
            if (ControllerInput.fromChannel(channel) != null && seen.add(channel) && !second.isEmpty()) chords.put(channel, second);
        }
        return Map.copyOf(chords);
    }

    /** Keeps only the item, dropping count and components. */
    public static ItemStack normalize(ItemStack stack) {
        // Empty stacks collapse to ItemStack.EMPTY, and other stacks become a fresh single item of
        // the same type.
        return stack.isEmpty() ? ItemStack.EMPTY : new ItemStack(stack.getItem());
    }

    private ControllerSettings() {}
}
