// Stand-in for Create's SimpleRegistry (not served by any registry): only the members this mod calls.
package com.simibubi.create.api.registry;

import java.util.HashMap;
import java.util.Map;

/** A map of values by key, filled by registration. */
public final class SimpleRegistry<K, V> {
    private final Map<K, V> entries = new HashMap<>();

    private SimpleRegistry() {
    }

    public static <K, V> SimpleRegistry<K, V> create() {
        return new SimpleRegistry<>();
    }

    public V get(K key) {
        return entries.get(key);
    }

    public void register(K key, V value) {
        entries.put(key, value);
    }
}
