/*
 * In thermal mode, replaces the lightmap update with a fixed table, uploads it and cancels the
 * vanilla computation; outside thermal mode the vanilla update runs.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.client.ClientAimState;
import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LightTexture.class)
public abstract class LightTextureMixin {
    @Accessor("lightPixels")
    protected abstract NativeImage stabilizedTurret$getLightPixels();

    @Accessor("lightTexture")
    protected abstract DynamicTexture stabilizedTurret$getLightTexture();

    @Inject(method = "updateLightTexture", at = @At("HEAD"), cancellable = true)
    private void stabilizedTurret$useThermalLightMap(float partialTick, CallbackInfo ci) {
        if (!ClientAimState.isThermal()) return;

        NativeImage pixels = stabilizedTurret$getLightPixels();
        // Fixed gray for every light level; only full block and sky light stays white.
        int diffuse = Math.round(102.0F);
        int thermalSample = 0xFF000000 | (diffuse << 16) | (diffuse << 8) | diffuse;
        int explicitEmissive = 0xFFFFFFFF;
        // Fills the 16 by 16 lightmap with x as block light and y as sky light; only cell (15, 15)
        // is white.
        for (int sky = 0; sky < 16; sky++) {
            for (int block = 0; block < 16; block++) {
                pixels.setPixelRGBA(block, sky, block == 15 && sky == 15 ? explicitEmissive : thermalSample);
            }
        }
        // Uploading pushes the rewritten pixels to the GPU, which the cancelled vanilla method
        // would otherwise have done.
        stabilizedTurret$getLightTexture().upload();
        ci.cancel();
    }

}
