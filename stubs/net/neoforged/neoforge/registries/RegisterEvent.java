// Stand-in for NeoForge's net.neoforged.neoforge.registries.RegisterEvent (not served by any registry): posted on the mod bus
// once per registry; each entry registered through it reaches the registry the stand-in launcher put behind it.
package net.neoforged.neoforge.registries;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterEvent extends Event implements IModBusEvent {
    private final ResourceKey<? extends Registry<?>> registryKey;
    private final BiConsumer<ResourceLocation, Object> registry;
    private final Map<ResourceLocation, Object> registered = new LinkedHashMap<>();
    private final Map<ResourceLocation, ResourceLocation> aliases = new LinkedHashMap<>();

    /** The consumer receives each id and value registered during this event, in order. */
    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey, BiConsumer<ResourceLocation, Object> registry) {
        this.registryKey = registryKey;
        this.registry = registry;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registryKey;
    }

    /** Creates and registers the value if the key is this event's registry; does nothing otherwise. */
    public <T> void register(ResourceKey<? extends Registry<T>> registryKey, ResourceLocation name, Supplier<T> valueSupplier) {
        if (!this.registryKey.equals(registryKey)) return;
        if (registered.containsKey(name)) throw new IllegalStateException("Duplicate registration " + name + " in " + registryKey);
        T value = valueSupplier.get();
        if (value == null) throw new NullPointerException("Registry entry " + name + " is null");
        registered.put(name, value);
        registry.accept(name, value);
    }

    /** Lets ids saved under an old name resolve to a current entry. */
    public void addAlias(ResourceLocation from, ResourceLocation to) {
        aliases.put(from, to);
    }

    public Map<ResourceLocation, Object> getRegistered() {
        return Collections.unmodifiableMap(registered);
    }

    public Map<ResourceLocation, ResourceLocation> getAliases() {
        return Collections.unmodifiableMap(aliases);
    }
}
