// Stand-in for net.minecraft.client.renderer.ItemInHandRenderer (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.LocalPlayer;

/** Draws the first-person hands; rendering is a plain stand-in that draws nothing. */
public class ItemInHandRenderer {
    public void renderHandsWithItems(float partialTicks, PoseStack poseStack, MultiBufferSource.BufferSource buffer, LocalPlayer player,
            int combinedLight) {
    }
}
