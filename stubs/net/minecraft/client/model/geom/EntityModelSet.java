// Stand-in for net.minecraft.client.model.geom.EntityModelSet (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client.model.geom;

public class EntityModelSet {
}
