/*
 * Draws a full-screen guidance overlay and two status lines while television guidance is active.
 * Nothing is drawn while the weapon view is active, while guidance is inactive, or while any
 * screen is open. Both status lines are placed relative to the screen centre so they track the
 * overlay at any GUI size.
 */
package com.ralnevan.stabilizedturret.client;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

@EventBusSubscriber(modid = "create_fire_control", value = Dist.CLIENT)
public final class TelevisionGuidanceHudRenderer {
    private static final ResourceLocation UCAV_HUD =
            ResourceLocation.fromNamespaceAndPath(
                    "mianbaos_modernwarfare",
                    "textures/screens/suo_ding_zhun_xing_3.png");

    /**
     * Lowest priority makes this handler run after the other listeners of the post-GUI event, so
     * the overlay paints over their output.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void render(RenderGuiEvent.Post event) {
        if (ClientWeaponViewState.isActive()) return;
        if (!ClientTelevisionGuidanceState.isActive()) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen != null) return;

        GuiGraphics graphics = event.getGuiGraphics();
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        // Giving the GUI size as both the region and the texture size stretches the whole image
        // over the screen.
        graphics.blit(UCAV_HUD, 0, 0, 0.0F, 0.0F, width, height, width, height);

        int centreX = width / 2;
        int centreY = height / 2;
        // Status lines drawn in white next to the reticle.
        graphics.drawString(minecraft.font,
                Component.translatable(
                        "hud.create_fire_control.television.time_remaining",
                        String.format(Locale.ROOT, "%.1f",
                                ClientTelevisionGuidanceState.getRemainingSeconds())),
                centreX - 130, centreY - 65, 0xFFFFFFFF, false);
        // The airburst line always shows the ready text in red. Both lines sit 130 px left of
        // centre, at 65 and 46 px above it, 19 px apart.
        graphics.drawString(minecraft.font,
                Component.translatable(
                        "hud.create_fire_control.television.airburst_status",
                        Component.translatable(
                                "hud.create_fire_control.television.ready")
                                .withStyle(ChatFormatting.RED)),
                centreX - 130, centreY - 46, 0xFFFFFFFF, false);
    }

    private TelevisionGuidanceHudRenderer() {}
}
