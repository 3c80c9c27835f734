// Stand-in for net.minecraft.client.renderer.blockentity.BlockEntityRenderer (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client.renderer.blockentity;

public interface BlockEntityRenderer<T> {
}
