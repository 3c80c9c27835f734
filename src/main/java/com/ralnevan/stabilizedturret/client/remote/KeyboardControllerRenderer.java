/*
 * Draws the keyboard controller item through KeyboardControllerModel. In first-person and
 * third-person hand contexts, the fold position comes from WirelessControllerClient. There the
 * keyboard splits only when this stack is active and the unfold has run for the full animation
 * length. Every other context shows the end of the fold timeline, unsplit. The stack's colour
 * setting selects which coloured model variant is drawn.
 */
package com.ralnevan.stabilizedturret.client.remote;

import com.ralnevan.stabilizedturret.content.remote.ControllerSettings;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public final class KeyboardControllerRenderer extends BlockEntityWithoutLevelRenderer {
    public KeyboardControllerRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffer, int light, int overlay) {
        // firstPerson() covers both first-person hands; the third-person hands are listed
        // explicitly.
        boolean held = context.firstPerson() || context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
        // Only a controller held in hand animates; other contexts show the end of the fold timeline.
        boolean active = held && WirelessControllerClient.activeFor(stack);
        double timeline = held ? WirelessControllerClient.modelFoldTime(stack)
                : KeyboardControllerModel.animationLength();
        // Pressed keys come from client-wide state rather than the stack, and renderAt ignores
        // them unless the keyboard is split.
        KeyboardControllerModel.renderAt(pose, buffer, light, overlay, timeline,
                active && WirelessControllerClient.modelElapsedSeconds()
                        >= KeyboardControllerModel.animationLength(),
                WirelessControllerClient.modelPressed(),
                ControllerSettings.color(ControllerSettings.data(stack)));
    }
}
