// Stand-in for net.minecraft.client.renderer.texture.TextureAtlas (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

/** An atlas with no stitched images: every sprite asked for covers the whole atlas. */
public class TextureAtlas extends AbstractTexture {
    public static final ResourceLocation LOCATION_BLOCKS = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/atlas/blocks.png");
    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new ConcurrentHashMap<>();

    public TextureAtlas(ResourceLocation location) {
    }

    public TextureAtlasSprite getSprite(ResourceLocation name) {
        return sprites.computeIfAbsent(name, key -> new TextureAtlasSprite(0.0F, 1.0F, 0.0F, 1.0F));
    }
}
