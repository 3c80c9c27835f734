// Stand-in for net.minecraft.client.renderer.LightTexture (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.texture.DynamicTexture;

/** Packed light values (block light in bits 4-7, sky light in bits 20-23). */
public class LightTexture implements AutoCloseable {
    public static final int FULL_BRIGHT = 0xF000F0;

    private final DynamicTexture lightTexture = new DynamicTexture(16, 16, false);
    private final NativeImage lightPixels = lightTexture.getPixels();

    public static int pack(int blockLight, int skyLight) {
        return blockLight << 4 | skyLight << 20;
    }

    public static int block(int packedLight) {
        return (packedLight & 0xFFFF) >> 4;
    }

    public static int sky(int packedLight) {
        return (packedLight >> 20) & 0xFFFF;
    }

    /** Fills the light map: each cell (block light, sky light) is as bright as the brighter of the two. */
    public void updateLightTexture(float partialTick) {
        for (int sky = 0; sky < 16; sky++) {
            for (int block = 0; block < 16; block++) {
                int grey = Math.max(block, sky) * 17;
                lightPixels.setPixelRGBA(block, sky, 0xFF000000 | grey << 16 | grey << 8 | grey);
            }
        }
        lightTexture.upload();
    }

    public void turnOnLightLayer() {
    }

    public void turnOffLightLayer() {
    }

    @Override
    public void close() {
    }
}
