/*
 * Cancels Voxy's IrisUtil.disableIrisShaders at its head, so its body never runs. With require = 0
 * and @Pseudo, nothing fails when the class or method is absent.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Stops Voxy from disabling Iris shaders.
 */
@Pseudo
@Mixin(targets = "me.cortex.voxy.client.core.util.IrisUtil", remap = false)
public abstract class VoxyIrisDisableGuardMixin {
    @Inject(method = "disableIrisShaders", at = @At("HEAD"), cancellable = true, require = 0)
    private static void createFireControl$keepIrisEnabled(final CallbackInfo ci) {
        // Cancelling at HEAD skips the entire method body; there is no condition.
        ci.cancel();
    }
}
