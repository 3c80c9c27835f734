// Stand-in for net.minecraft.client.resources.model.ModelResourceLocation (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client.resources.model;

public class ModelResourceLocation {
}
