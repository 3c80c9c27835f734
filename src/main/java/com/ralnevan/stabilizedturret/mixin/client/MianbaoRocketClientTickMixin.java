/*
 * Guards the tick method of the six listed rocket entity classes with one shared HEAD check. The
 * check reads only the entity's persistent data and MissileLongRangeEffects, and cancelling skips
 * the entire native tick body for that call.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.client.MissileLongRangeEffects;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Skips the native client tick of Mianbao's rockets when they are shown as remote visuals
 * or their native visuals are suppressed. */
@Pseudo
@Mixin(targets = {
        "net.mcreator.myfirstmod.entity.RocketstanshewuEntity",
        "net.mcreator.myfirstmod.entity.RocketHETansheEntity",
        "net.mcreator.myfirstmod.entity.RocketVisualGuidedTansheEntity",
        "net.mcreator.myfirstmod.entity.HeavyrocketexplosiontansheEntity",
        "net.mcreator.myfirstmod.entity.HeavyrocketfiretansheEntity",
        "net.mcreator.myfirstmod.entity.HeavyrocketlaserguidedtansheEntity"},
        remap = false, priority = 2_200)
public abstract class MianbaoRocketClientTickMixin {
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true, require = 0)
    private void createFireControl$useBudgetedRocketVisual(CallbackInfo ci) {
        // The cast through Object lets the mixin treat itself as the target entity at runtime.
        Entity rocket = (Entity) (Object) this;
        // getBoolean gives false for a missing key, so unmarked rockets fall through to the
        // suppression check.
        if (rocket.getPersistentData().getBoolean("CreateFireControlRemoteVisual")
                || MissileLongRangeEffects.shouldSuppressNativeMissile(rocket)) {
            ci.cancel();
        }
    }
}
