// Stand-in for net.neoforged.neoforge.client.model.data.ModelData (host/library code not served by any registry): only the members this mod calls.
package net.neoforged.neoforge.client.model.data;

public class ModelData {
}
