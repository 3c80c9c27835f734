// Stand-in for net.minecraft.client.renderer.texture.TextureManager (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** Keeps registered textures by location; replacing one closes the old texture. */
public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();
    private final Map<String, Integer> dynamicCounts = new HashMap<>();

    public void register(ResourceLocation location, AbstractTexture texture) {
        AbstractTexture previous = textures.put(location, texture);
        if (previous != null && previous != texture) previous.close();
    }

    public ResourceLocation register(String name, DynamicTexture texture) {
        int count = dynamicCounts.merge(name, 1, Integer::sum);
        ResourceLocation location = ResourceLocation.fromNamespaceAndPath("minecraft", "dynamic/" + name + "_" + count);
        register(location, texture);
        return location;
    }

    public AbstractTexture getTexture(ResourceLocation location) {
        return textures.get(location);
    }

    public void release(ResourceLocation location) {
        AbstractTexture texture = textures.remove(location);
        if (texture != null) texture.close();
    }
}
