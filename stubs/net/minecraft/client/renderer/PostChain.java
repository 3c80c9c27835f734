// Stand-in for net.minecraft.client.renderer.PostChain (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client.renderer;

import java.io.IOException;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

/** A post-processing chain; no passes are loaded, so processing does nothing. */
public class PostChain implements AutoCloseable {
    public PostChain(TextureManager textures, ResourceProvider resources, RenderTarget screenTarget,
            ResourceLocation location) throws IOException {
    }

    public void resize(int width, int height) {
    }

    public void process(float partialTick) {
    }

    @Override
    public void close() {
    }
}
