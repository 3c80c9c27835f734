// Stand-in for Minecraft's Registry (not served by any registry): only the members this mod calls, plus
// register(), through which the host stand-ins fill it.
package net.minecraft.core;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Registry<T> implements Iterable<T> {
    public static final ResourceLocation ROOT_REGISTRY_NAME = ResourceLocation.withDefaultNamespace("root");

    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byLocation = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new LinkedHashMap<>();
    /** For a defaulted registry (blocks, items): the entry that unknown ids and values resolve to; otherwise null. */
    private final ResourceLocation defaultLocation;

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this(key, null);
    }

    public Registry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultLocation) {
        this.key = key;
        this.defaultLocation = defaultLocation;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    /** Adds an entry; a location can be taken once. */
    public synchronized <V extends T> V register(ResourceLocation location, V value) {
        if (byLocation.containsKey(location)) throw new IllegalStateException("Duplicate registration " + location);
        byLocation.put(location, value);
        byValue.put(value, location);
        return value;
    }

    public ResourceLocation getKey(T value) {
        ResourceLocation location = byValue.get(value);
        return location == null ? defaultLocation : location;
    }

    public Optional<ResourceKey<T>> getResourceKey(T value) {
        ResourceLocation location = byValue.get(value);
        return location == null ? Optional.empty() : Optional.of(ResourceKey.create(key, location));
    }

    public T get(ResourceLocation location) {
        T value = location == null ? null : byLocation.get(location);
        return value == null && defaultLocation != null ? byLocation.get(defaultLocation) : value;
    }

    public T get(ResourceKey<T> resourceKey) {
        return resourceKey == null ? null : get(resourceKey.location());
    }

    public Optional<T> getOptional(ResourceLocation location) {
        return Optional.ofNullable(location == null ? null : byLocation.get(location));
    }

    public boolean containsKey(ResourceLocation location) {
        return byLocation.containsKey(location);
    }

    /**
     * Returns the live key set, so callers can modify it here. Minecraft's MappedRegistry wraps
     * the set as unmodifiable.
     */
    public Set<ResourceLocation> keySet() {
        return byLocation.keySet();
    }

    public Holder<T> wrapAsHolder(T value) {
        ResourceLocation location = byValue.get(value);
        return location == null ? Holder.direct(value) : new Holder.Reference<>(ResourceKey.create(key, location), value);
    }

    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> resourceKey) {
        T value = resourceKey == null ? null : byLocation.get(resourceKey.location());
        return value == null ? Optional.empty() : Optional.of(new Holder.Reference<>(resourceKey, value));
    }

    public Holder.Reference<T> getHolderOrThrow(ResourceKey<T> resourceKey) {
        return getHolder(resourceKey).orElseThrow(() -> new IllegalStateException("Missing key in " + key + ": " + resourceKey));
    }

    @Override
    public Iterator<T> iterator() {
        return byLocation.values().iterator();
    }
}
