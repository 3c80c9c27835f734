/*
 * Replaces the standard drawing of each Button rendered while the current screen is a PolyScreen
 * with StabilizerControllerScreen's brass button. The check runs at the head of
 * AbstractButton.renderWidget and cancels the default draw. A flag tells renderBrassButton whether
 * the button's message is the polyhedron apply translation key.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.client.StabilizerControllerScreen;
import com.ralnevan.stabilizedturret.copypoly.client.PolyScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractButton.class)
public abstract class PolyArmorEditorButtonMixin {
    @Inject(method = "renderWidget", at = @At("HEAD"), cancellable = true)
    private void fireControl$brass(
        GuiGraphics g,
        int mouseX,
        int mouseY,
        float partial,
        CallbackInfo ci
    ) {
        // The test uses the global current screen, not the button's owner; AbstractButtons that
        // are not Button subclasses keep their normal drawing.
        if (Minecraft.getInstance().screen instanceof PolyScreen && (Object)this instanceof Button button) {
            // Only translatable messages can match, so literal text with the same wording gives
            // false.
            boolean apply = button.getMessage().getContents() instanceof TranslatableContents text
                && text.getKey().equals("screen.create_fire_control.polyhedron.apply");
            StabilizerControllerScreen.renderBrassButton(g, button, apply);
            ci.cancel();
        }
    }
}
