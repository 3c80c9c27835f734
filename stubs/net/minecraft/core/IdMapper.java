// Stand-in for Minecraft's IdMapper (not served by any registry): a growing two-way map between objects and small ints.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class IdMapper<T> implements Iterable<T> {
    private final Map<T, Integer> ids = new IdentityHashMap<>();
    private final List<T> byId = new ArrayList<>();

    /**
     * A second add of a value is ignored here. Minecraft's IdMapper maps that value to the next
     * fresh id.
     */
    public synchronized void add(T value) {
        if (ids.containsKey(value)) return;
        ids.put(value, byId.size());
        byId.add(value);
    }

    public synchronized int getId(T value) {
        Integer id = ids.get(value);
        return id == null ? -1 : id;
    }

    public synchronized T byId(int id) {
        return id >= 0 && id < byId.size() ? byId.get(id) : null;
    }

    public synchronized int size() {
        return byId.size();
    }

    @Override
    public synchronized Iterator<T> iterator() {
        return List.copyOf(byId).iterator();
    }
}
