/*
 * Merges each tick's confirmed radar contacts with contacts seen recently but no longer confirmed.
 * update stores the latest measurement per key and drops entries older than the hold period. It
 * then appends extrapolated copies of the lost contacts after the live ones, with both stored
 * entries and returned results limited to capacity. A repeat call with the same tick and the same
 * list object returns the cached result. A tick earlier than the last one clears all memory.
 */
package com.ralnevan.stabilizedturret.content.controller;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

/** Keeps radar contacts for a number of ticks after they stop being detected, extrapolating them meanwhile. */
public final class RadarContactMemory<K, T> {
    public static final int AIRCRAFT_TICKS = 60;
    public static final int GROUND_TICKS = 40;

    private final int capacity;
    private final Map<K, Entry<T>> entries = new LinkedHashMap<>();
    private Set<K> measured = Set.of();
    private long tick = Long.MIN_VALUE;
    private List<T> input;
    private List<T> output = List.of();

    private record Entry<T>(T measurement, long tick) {
    }

    public RadarContactMemory(int capacity) {
        this.capacity = capacity;
    }

    @SuppressWarnings("null")
    public List<T> update(
            long now,
            int hold,
            List<T> confirmed,
            Function<T, K> key,
            BiFunction<T, Double, T> extrapolate
    ) {
        if (now < tick) {
            clear();
        }
        // The cache check compares list identity, not contents, so a new list with equal contents
        // is still processed again.
        if (tick == now && input == confirmed) {
            return output;
        }
        tick = now;
        input = confirmed;

        Set<K> live = new HashSet<>();
        List<T> result = new ArrayList<>();
        // Live contacts come first, in input order. A duplicate key keeps its first occurrence,
        // and contacts beyond capacity are neither returned nor stored.
        for (T contact : confirmed) {
            if (result.size() >= capacity) {
                break;
            }
            K id = key.apply(contact);
            if (!live.add(id)) {
                continue;
            }
            entries.put(id, new Entry<>(contact, now));
            result.add(contact);
        }
        measured = live;
        // With a hold of 40, an entry last seen at tick 100 is kept through tick 139 and removed
        // at tick 140. A hold of zero or less removes every entry, including ones just measured.
        entries.entrySet().removeIf(entry ->
                now < entry.getValue().tick
                        || now - entry.getValue().tick >= hold);
        // Evicts the oldest-inserted entry that was not measured this tick. If every entry is
        // live, the first key is removed anyway.
        while (entries.size() > capacity) {
            K remove = entries.keySet().stream()
                    .filter(id -> !live.contains(id))
                    .findFirst()
                    .orElse(entries.keySet().iterator().next());
            entries.remove(remove);
        }
        for (Map.Entry<K, Entry<T>> entry : entries.entrySet()) {
            if (result.size() >= capacity) {
                break;
            }
            if (!live.contains(entry.getKey())) {
                // Extrapolation receives the last measurement and the ticks elapsed since it, as a
                // double.
                result.add(extrapolate.apply(
                        entry.getValue().measurement, (double) (now - entry.getValue().tick)));
            }
        }
        output = List.copyOf(result);
        return output;
    }

    @SuppressWarnings("null")
    public boolean isRemembered(K id) {
        // True only for contacts held in memory that the latest update did not measure.
        return entries.containsKey(id) && !measured.contains(id);
    }

    public int size() {
        return entries.size();
    }

    public void clear() {
        entries.clear();
        measured = Set.of();
        input = null;
        output = List.of();
        tick = Long.MIN_VALUE;
    }

    /** Ramps the alpha of a contact colour over a repeating ten-tick cycle. */
    public static int blinkColor(int color, double tickTime) {
        // The phase stays in [0,1) even for negative times. Opacity rises from 0.2 toward 1.0 over
        // the cycle, then drops back. At tickTime 5 the phase is 0.5 and the opacity 0.6, so an
        // alpha of 255 becomes 153.
        double phase = ((tickTime % 10d) + 10d) % 10d / 10d;
        double opacity = 0.2d + 0.4d * (1d - Math.cos(phase * Math.PI));
        return ((int) Math.round((color >>> 24) * opacity)) << 24 | (color & 0x00FFFFFF);
    }
}
