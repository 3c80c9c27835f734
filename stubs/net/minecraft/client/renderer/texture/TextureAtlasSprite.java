// Stand-in for net.minecraft.client.renderer.texture.TextureAtlasSprite (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client.renderer.texture;

/** A sprite's place in its atlas, as UV bounds; maps 0..16 sprite coordinates into them. */
public class TextureAtlasSprite {
    private final float u0;
    private final float u1;
    private final float v0;
    private final float v1;

    public TextureAtlasSprite(float u0, float u1, float v0, float v1) {
        this.u0 = u0;
        this.u1 = u1;
        this.v0 = v0;
        this.v1 = v1;
    }

    public float getU(float offset) {
        return u0 + (u1 - u0) * offset / 16.0F;
    }

    public float getV(float offset) {
        return v0 + (v1 - v0) * offset / 16.0F;
    }
}
