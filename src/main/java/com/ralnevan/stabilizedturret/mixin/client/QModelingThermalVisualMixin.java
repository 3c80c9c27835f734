/*
 * Keeps QModeling's Flywheel visual from drawing while the thermal bridge has the renderer draw
 * native geometry itself. Two isBackendOn checks are rewritten to false in that mode, which stops
 * the visual both from claiming native geometry and from showing its snapshot. At the start of
 * each beginFrame, a mode switch since the previous frame resets the shadowed light field. At the
 * end of beginFrame, in native mode, child visuals that expose the thermal accessor are hidden.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.client.compat.QModelingThermalRenderBridge;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import java.util.Map;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "qwxon.qmodeling.client.render.WorkspaceFlywheelVisual", remap = false)
public abstract class QModelingThermalVisualMixin {
    @Shadow
    @Final
    private Map<?, ?> nativeVisuals;

    @Shadow
    private int appliedWorldLight;

    /**
     * Holds the useNativeGeometry result seen at the previous beginFrame. It starts false, so the
     * first frame already in native mode also counts as a switch.
     */
    @Unique
    private boolean createFireControl$wasThermalFallback;

    @ModifyExpressionValue(
            method = "shouldRenderNativeGeometry",
            at = @At(
                    value = "INVOKE",
                    target = "Ldev/engine_room/flywheel/api/backend/BackendManager;isBackendOn()Z"
            ),
            require = 0
    )
    private static boolean createFireControl$useThermalFallback(boolean backendOn) {
        // Static because the target method is static. It reads false whenever native thermal
        // geometry is on, so the visual never reports that it owns native geometry in that mode.
        return backendOn && !QModelingThermalRenderBridge.useNativeGeometry();
    }

    @ModifyExpressionValue(
            method = "shouldDisplaySnapshot",
            at = @At(
                    value = "INVOKE",
                    target = "Ldev/engine_room/flywheel/api/backend/BackendManager;isBackendOn()Z"
            ),
            require = 0
    )
    private boolean createFireControl$hideThermalSnapshot(boolean backendOn) {
        // Hides the visual's snapshot in the same mode, so it is not shown alongside the geometry
        // the renderer draws directly.
        return backendOn && !QModelingThermalRenderBridge.useNativeGeometry();
    }

    @Inject(method = "beginFrame", at = @At("HEAD"), require = 0)
    private void createFireControl$refreshAnimationOnThermalSwitch(CallbackInfo ci) {
        boolean fallback = QModelingThermalRenderBridge.useNativeGeometry();
        // Only a change of mode resets appliedWorldLight to Integer.MIN_VALUE. Consecutive frames
        // in the same mode leave the light the visual last applied alone.
        if (fallback != createFireControl$wasThermalFallback) {
            appliedWorldLight = Integer.MIN_VALUE;
            createFireControl$wasThermalFallback = fallback;
        }
    }

    @Inject(method = "beginFrame", at = @At("RETURN"), require = 0)
    private void createFireControl$hideThermalNativeChildren(CallbackInfo ci) {
        // Runs after every beginFrame while native mode is on, so children created or re-shown
        // during the frame are hidden again each time.
        if (QModelingThermalRenderBridge.useNativeGeometry()) {
            for (Object child : nativeVisuals.values()) {
                // Children that do not implement the accessor mixin are left as they are.
                if (child instanceof QModelingNativeVisualThermalAccess access) {
                    access.createFireControl$setThermalVisible(false);
                }
            }
        }
    }
}
