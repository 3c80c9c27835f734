// Stand-in for net.minecraft.client.renderer.texture.OverlayTexture (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    public static final int NO_OVERLAY = 10 << 16;
}
