// Stand-in for NeoForge's net.neoforged.neoforge.client.NeoForgeRenderTypes (not served by any registry): only the members this mod calls.
package net.neoforged.neoforge.client;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public final class NeoForgeRenderTypes {
    private NeoForgeRenderTypes() {
    }

    /** Plain stand-in: the game's translucent layer, as no lighting is drawn here. */
    public static RenderType getUnlitTranslucent(ResourceLocation textureLocation) {
        return RenderType.translucent();
    }
}
