// Stand-in for net.neoforged.neoforge.client.model.BakedModelWrapper (host/library code not served by any registry): only the members this mod calls.
package net.neoforged.neoforge.client.model;

public class BakedModelWrapper<T> {
}
