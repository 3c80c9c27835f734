/*
 * Records a key chord of at most two distinct keys and reports it once every pressed key has been
 * released. press keeps keys in first-press order and refuses a null key, an empty key or a third
 * new key. release returns the chord in that order only when the last held key goes up, and an
 * empty list otherwise. Keys persist after a chord is reported, so callers must clear between
 * captures.
 */
package com.ralnevan.stabilizedturret.client.remote;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class InputChordCapture {
    private final LinkedHashSet<String> keys = new LinkedHashSet<>();
    private final Set<String> held = new HashSet<>();

    public void clear() {
        keys.clear();
        held.clear();
    }

    public boolean press(String key) {
        if (key == null || key.isEmpty() || !keys.contains(key) && keys.size() == 2) return false;
        keys.add(key);
        held.add(key);
        return true;
    }

    public List<String> release(String key) {
        return held.remove(key) && held.isEmpty() && !keys.isEmpty() ? List.copyOf(keys) : List.of();
    }

    public List<String> keys() {
        return List.copyOf(keys);
    }

    public Component preview(Component waiting) {
        if (keys.isEmpty()) return waiting;
        MutableComponent result = Component.empty();
        for (String key : keys) {
            if (!result.getString().isEmpty()) result.append(" + ");
            result.append(WirelessControllerClient.name(key));
        }
        // A single key that is still held gets a trailing + to show that a second key may follow.
        if (keys.size() == 1 && !held.isEmpty()) result.append("+");
        return result;
    }
}
