package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.client.MissileLongRangeEffects;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Priority 2000 is above Mixin's default of 1000, so this mixin is applied after default-priority
 * mixins targeting LevelRenderer.
 */
@Mixin(value = LevelRenderer.class, priority = 2000)
public abstract class LevelRendererMissileVisibilityMixin {
    /**
     * Reports a section as compiled when a guided missile in it must still be
     * drawn, so its entity renderer is not culled with the section.
     */
    @Inject(method = "isSectionCompiled", at = @At("HEAD"), cancellable = true)
    private void createFireControl$renderGuidedMissileOutsideCompiledSections(
            BlockPos sectionOrigin, CallbackInfoReturnable<Boolean> cir
    ) {
        // Only forces true when the missile effects ask for it; otherwise vanilla's compiled check
        // runs.
        if (MissileLongRangeEffects.shouldBypassSectionCompilation(sectionOrigin)) {
            cir.setReturnValue(true);
        }
    }
}
