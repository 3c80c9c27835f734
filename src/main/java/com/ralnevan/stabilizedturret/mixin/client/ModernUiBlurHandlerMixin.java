/*
 * Cancels the external UI library's blur call when the screen is a StabilizerControllerScreen, so
 * that screen's background is drawn without blur.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.client.StabilizerControllerScreen;

import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "icyllis.modernui.mc.BlurHandler", remap = false)
public abstract class ModernUiBlurHandlerMixin {
    @Inject(method = "blur", at = @At("HEAD"), cancellable = true, require = 0)
    private void stabilizedTurret$keepFireControlBackgroundSharp(Screen screen, CallbackInfo ci) {
        if (screen instanceof StabilizerControllerScreen) ci.cancel();
    }
}
