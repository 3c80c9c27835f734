// Stand-in for Minecraft's SynchedEntityData (not served by any registry): only the members this mod calls.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** The synced values of one entity; a change through set is reported to the holder and marked for the next sync. */
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> LAST_ID = new HashMap<>();

    private final SyncedDataHolder holder;
    private final EntityDataAccessor<?>[] accessors;
    private final Object[] defaults;
    private final Object[] values;
    private final boolean[] dirty;
    private boolean isDirty;

    private SynchedEntityData(SyncedDataHolder holder, EntityDataAccessor<?>[] accessors, Object[] values) {
        this.holder = holder;
        this.accessors = accessors;
        this.defaults = values.clone();
        this.values = values;
        this.dirty = new boolean[values.length];
    }

    /** One synced value as the server sends it to a client. */
    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
        static <T> DataValue<T> create(EntityDataAccessor<T> accessor, Object value) {
            @SuppressWarnings("unchecked") T typed = (T) value;
            return new DataValue<>(accessor.id(), accessor.serializer(), accessor.serializer().copy(typed));
        }
    }

    /** A new accessor for the class; indices follow those of its superclasses. */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<?> owner,
            EntityDataSerializer<T> serializer) {
        int id;
        if (LAST_ID.containsKey(owner)) {
            id = LAST_ID.get(owner) + 1;
        } else {
            id = 0;
            for (Class<?> c = owner.getSuperclass(); c != null; c = c.getSuperclass()) {
                if (LAST_ID.containsKey(c)) {
                    id = LAST_ID.get(c) + 1;
                    break;
                }
            }
        }
        LAST_ID.put(owner, id);
        return new EntityDataAccessor<>(id, serializer);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        return (T) values[accessor.id()];
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        if (!Objects.equals(values[accessor.id()], value)) {
            values[accessor.id()] = accessor.serializer().copy(value);
            dirty[accessor.id()] = true;
            isDirty = true;
            holder.onSyncedDataUpdated(accessor);
        }
    }

    /** The values set since the last call, which the server's tracker sends each tick; null when none. */
    public List<DataValue<?>> packDirty() {
        if (!isDirty) return null;
        isDirty = false;
        List<DataValue<?>> packed = new ArrayList<>();
        for (int id = 0; id < values.length; id++) {
            if (!dirty[id]) continue;
            dirty[id] = false;
            packed.add(DataValue.create(accessors[id], values[id]));
        }
        return packed;
    }

    /** The values that differ from their defaults, which a client that starts tracking the entity is sent. */
    public List<DataValue<?>> getNonDefaultValues() {
        List<DataValue<?>> packed = new ArrayList<>();
        for (int id = 0; id < values.length; id++)
            if (accessors[id] != null && !Objects.equals(values[id], defaults[id])) packed.add(DataValue.create(accessors[id], values[id]));
        return packed;
    }

    /** Takes the values the server sent, reporting each to the holder, as the client's copy of the entity does. */
    public void assignValues(List<DataValue<?>> received) {
        for (DataValue<?> value : received) {
            values[value.id()] = copy(value);
            holder.onSyncedDataUpdated(accessors[value.id()]);
        }
    }

    private static <T> T copy(DataValue<T> value) {
        return value.serializer().copy(value.value());
    }

    public static class Builder {
        private final SyncedDataHolder holder;
        private final Map<EntityDataAccessor<?>, Object> defined = new HashMap<>();

        public Builder(SyncedDataHolder holder) {
            this.holder = holder;
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (defined.keySet().stream().anyMatch(a -> a.id() == accessor.id()))
                throw new IllegalArgumentException("Duplicate id value for " + accessor.id() + "!");
            defined.put(accessor, value);
            return this;
        }

        public SynchedEntityData build() {
            int size = defined.keySet().stream().mapToInt(EntityDataAccessor::id).max().orElse(-1) + 1;
            EntityDataAccessor<?>[] accessors = new EntityDataAccessor<?>[size];
            Object[] values = new Object[size];
            defined.forEach((accessor, value) -> {
                accessors[accessor.id()] = accessor;
                values[accessor.id()] = value;
            });
            return new SynchedEntityData(holder, accessors, values);
        }
    }
}
