// Stand-in for net.minecraft.client.renderer.block.LiquidBlockRenderer (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client.renderer.block;

public class LiquidBlockRenderer {
}
