// Stand-in for NeoForge's net.neoforged.neoforge.client.extensions.common.IClientItemExtensions (not served by any registry): client-side item behaviour.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;

public interface IClientItemExtensions {
    /** The renderer for items drawn with a custom model; null without one. */
    default BlockEntityWithoutLevelRenderer getCustomRenderer() {
        return null;
    }
}
