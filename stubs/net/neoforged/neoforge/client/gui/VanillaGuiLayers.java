// Stand-in for NeoForge's net.neoforged.neoforge.client.gui.VanillaGuiLayers (not served by any registry): ids of the game's HUD layers this mod names.
package net.neoforged.neoforge.client.gui;

import net.minecraft.resources.ResourceLocation;

public final class VanillaGuiLayers {
    public static final ResourceLocation CROSSHAIR = ResourceLocation.fromNamespaceAndPath("minecraft", "crosshair");
    public static final ResourceLocation HOTBAR = ResourceLocation.fromNamespaceAndPath("minecraft", "hotbar");
    public static final ResourceLocation OVERLAY_MESSAGE = ResourceLocation.fromNamespaceAndPath("minecraft", "overlay_message");

    private VanillaGuiLayers() {
    }
}
