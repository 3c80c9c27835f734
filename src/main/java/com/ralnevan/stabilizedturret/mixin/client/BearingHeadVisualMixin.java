/*
 * Keeps a Flywheel rotating visual in step with its swivel bearing plate's hidden flag. The
 * constructor hook records what is needed to rebuild the instance (context, facings, model), but
 * only when the block entity is a bearing plate, so every other visual leaves these fields null
 * and runs unchanged. Update, light update and crumbling collection first call the visibility
 * check, which deletes the native instance when the plate turns hidden and rebuilds it when it
 * turns visible. While the plate is hidden, the original call is cancelled. Teardown of the whole
 * visual is tracked separately so the instance is not deleted twice.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.content.bearing.BearingHeadVisibility;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.base.OrientedRotatingVisual;
import com.simibubi.create.content.kinetics.base.RotatingInstance;
import com.simibubi.create.foundation.render.AllInstanceTypes;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.link_block.SwivelBearingPlateBlockEntity;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hides and restores the Create-native visual backing a swivel bearing plate.
 *
 * <p>When hidden, the rotating instance is deleted. When visible again, a new rotating instance is
 * created and set up from the bearing plate.</p>
 */
@Mixin(value = OrientedRotatingVisual.class, remap = false)
public abstract class BearingHeadVisualMixin {
    /**
     * Made mutable so a recreated instance can replace the deleted one, since the original visual
     * code keeps reading this field.
     */
    @Shadow @Final @Mutable protected RotatingInstance rotatingModel;
    /**
     * Non-null only for bearing plate visuals, and every hook below checks it first.
     */
    @Unique private SwivelBearingPlateBlockEntity stabilizedTurret$bearingPlate;
    @Unique private VisualizationContext stabilizedTurret$context;
    @Unique private Direction stabilizedTurret$sourceFacing;
    @Unique private Direction stabilizedTurret$targetFacing;
    @Unique private Model stabilizedTurret$model;
    /**
     * True while rotatingModel refers to an instance that is already deleted, whether by hiding or
     * by teardown.
     */
    @Unique private boolean stabilizedTurret$nativeInstanceDeleted;
    /**
     * Set once the visual itself is torn down, after which the check never recreates the instance.
     */
    @Unique private boolean stabilizedTurret$visualDeleted;

    @Inject(method = "<init>", at = @At("TAIL"), remap = false)
    private void stabilizedTurret$initializeBearingHeadVisibility(VisualizationContext context, KineticBlockEntity blockEntity,
                                                                  float partialTick, Direction sourceFacing,
                                                                  Direction targetFacing, Model model, CallbackInfo ci) {
        if (!(blockEntity instanceof SwivelBearingPlateBlockEntity bearingPlate)) return;
        stabilizedTurret$bearingPlate = bearingPlate;
        stabilizedTurret$context = context;
        stabilizedTurret$sourceFacing = sourceFacing;
        stabilizedTurret$targetFacing = targetFacing;
        stabilizedTurret$model = model;
        // Applies the current hidden state at once, so a plate that is already hidden never shows
        // its instance.
        stabilizedTurret$ensureNativeVisibility();
    }

    @Inject(method = "update", at = @At("HEAD"), cancellable = true, remap = false)
    private void stabilizedTurret$updateBearingHead(float partialTick, CallbackInfo ci) {
        // Cancelling skips the original update, which would otherwise work on the deleted
        // instance.
        if (!stabilizedTurret$ensureNativeVisibility()) ci.cancel();
    }

    @Inject(method = "updateLight", at = @At("HEAD"), cancellable = true, remap = false)
    private void stabilizedTurret$updateBearingHeadLight(float partialTick, CallbackInfo ci) {
        if (!stabilizedTurret$ensureNativeVisibility()) ci.cancel();
    }

    @Inject(method = "_delete", at = @At("HEAD"), cancellable = true, remap = false)
    private void stabilizedTurret$deleteBearingHead(CallbackInfo ci) {
        if (stabilizedTurret$bearingPlate == null) return;
        stabilizedTurret$visualDeleted = true;
        // If hiding already deleted the instance, the original delete is skipped so it is not
        // deleted again. Otherwise the original runs and the flag records that the instance is
        // gone.
        if (stabilizedTurret$nativeInstanceDeleted) ci.cancel();
        else stabilizedTurret$nativeInstanceDeleted = true;
    }

    @Inject(method = "collectCrumblingInstances", at = @At("HEAD"), cancellable = true, remap = false)
    private void stabilizedTurret$collectBearingHead(Consumer<Instance> consumer, CallbackInfo ci) {
        if (!stabilizedTurret$ensureNativeVisibility()) ci.cancel();
    }

    @Unique private boolean stabilizedTurret$ensureNativeVisibility() {
        // Visuals for other block entities always go on to the original method.
        if (stabilizedTurret$bearingPlate == null) return true;
        // After teardown, nothing is recreated and every hooked call is cancelled.
        if (stabilizedTurret$visualDeleted) return false;
        boolean hidden = ((BearingHeadVisibility)stabilizedTurret$bearingPlate).stabilizedTurret$isBearingHeadHidden();
        if (hidden) {
            if (!stabilizedTurret$nativeInstanceDeleted) {
                rotatingModel.delete();
                stabilizedTurret$nativeInstanceDeleted = true;
            }
            return false;
        }
        // Example: while hidden, the first call deletes and returns false. Once the flag clears,
        // the next call builds a new instance and returns true, so the original method updates the
        // fresh one.
        if (stabilizedTurret$nativeInstanceDeleted) stabilizedTurret$recreateNativeInstance();
        return true;
    }

    @Unique private void stabilizedTurret$recreateNativeInstance() {
        // Builds a fresh instance from the same instancer provider and model that were captured at
        // construction.
        RotatingInstance restored = (RotatingInstance)(Object)stabilizedTurret$context.instancerProvider()
                .instancer(AllInstanceTypes.ROTATING, stabilizedTurret$model).createInstance();
        // Instance positions are relative to the render origin. For example, a plate at
        // (100,64,100) with origin (96,0,96) is placed at (4,64,4).
        BlockPos visualPos = stabilizedTurret$bearingPlate.getBlockPos().subtract(stabilizedTurret$context.renderOrigin());
        restored.rotateToFace(stabilizedTurret$sourceFacing, stabilizedTurret$targetFacing)
                .setup(stabilizedTurret$bearingPlate).setPosition(visualPos);
        // Marks the instance dirty so its new transform is uploaded.
        restored.setChanged();
        rotatingModel = restored;
        stabilizedTurret$nativeInstanceDeleted = false;
    }
}
