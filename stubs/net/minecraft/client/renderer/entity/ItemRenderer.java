// Stand-in for net.minecraft.client.renderer.entity.ItemRenderer (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client.renderer.entity;

public class ItemRenderer {
}
