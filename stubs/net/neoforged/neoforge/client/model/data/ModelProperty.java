// Stand-in for net.neoforged.neoforge.client.model.data.ModelProperty (host/library code not served by any registry): only the members this mod calls.
package net.neoforged.neoforge.client.model.data;

public class ModelProperty<T> {
}
