// Stand-in for net.minecraft.client.renderer.FogRenderer (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client.renderer;

public class FogRenderer {
    public enum FogMode {
        FOG_SKY,
        FOG_TERRAIN
    }
}
