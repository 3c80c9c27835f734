// Stand-in for net.minecraft.client.renderer.block.model.BakedQuad (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client.renderer.block.model;

public class BakedQuad {
}
