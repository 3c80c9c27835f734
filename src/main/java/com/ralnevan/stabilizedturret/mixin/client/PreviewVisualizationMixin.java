/*
 * Turns off Flywheel visualization support for as long as a preview capture is in progress.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.client.preview.PreviewCaptureScope;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.engine_room.flywheel.api.visualization.VisualizationManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(VisualizationManager.class)
public interface PreviewVisualizationMixin {
    @ModifyReturnValue(method = "supportsVisualization", at = @At("RETURN"))
    private static boolean createFireControl$previewFallback(boolean supported) {
        // ANDing with the scope check can only turn support off: a false result stays false, and
        // outside a capture the original value is returned unchanged.
        return supported && !PreviewCaptureScope.active();
    }
}
