// Stand-in for net.minecraft.client.renderer.texture.AbstractTexture (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client.renderer.texture;

/** A texture object; no GL texture is created, so its id is 0. */
public abstract class AbstractTexture implements AutoCloseable {
    public void setFilter(boolean blur, boolean mipmap) {
    }

    public int getId() {
        return 0;
    }

    @Override
    public void close() {
    }
}
