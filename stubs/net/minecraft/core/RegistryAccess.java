// Stand-in for Minecraft's RegistryAccess (not served by any registry): only the members this mod calls.
package net.minecraft.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    /** Registries that exist only in this access; the built-in ones are looked up by key. */
    RegistryAccess EMPTY = new Simple();

    <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key);

    /** Holds registries made on first request for a key, so what is registered in them stays. */
    class Simple implements RegistryAccess {
        private final Map<ResourceKey<?>, Registry<?>> registries = new ConcurrentHashMap<>();

        @Override
        @SuppressWarnings("unchecked")
        public <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
            Registry<?> builtIn = net.minecraft.core.registries.BuiltInRegistries.byKey(key);
            if (builtIn != null) return (Registry<E>) builtIn;
            return (Registry<E>) registries.computeIfAbsent(key, k -> new Registry<>((ResourceKey) k));
        }
    }
}
