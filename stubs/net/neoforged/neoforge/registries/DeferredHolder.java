// Stand-in for net.neoforged.neoforge.registries.DeferredHolder (host/library code not served by any registry): only the members this mod calls.
package net.neoforged.neoforge.registries;

public class DeferredHolder<T0, T1> {
}
