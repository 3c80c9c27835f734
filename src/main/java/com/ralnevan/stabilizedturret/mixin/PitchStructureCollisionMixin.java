/*
 * Filters what the Rapier physics pipeline receives, using PitchStructureCollision to decide what
 * is disabled. Chunk sections and block changes in disabled plots are dropped at the head of their
 * handlers, so the pipeline never sees them. Contraptions in disabled structures have their
 * collide check forced to false. The shadowed server level is the only pipeline state read, and it
 * is passed to every lookup.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.content.bearing.PitchStructureCollision;

import dev.ryanhcode.sable.api.sublevel.KinematicContraption;
import dev.ryanhcode.sable.physics.impl.rapier.RapierPhysicsPipeline;

import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps plots and contraptions whose pitch-structure collision is disabled out of the Rapier pipeline.
 */
@Mixin(value = RapierPhysicsPipeline.class, remap = false)
public abstract class PitchStructureCollisionMixin {

    /**
     * Server level the pipeline belongs to; each disabled-plot or contraption check runs against
     * it.
     */
    @Shadow
    @Final
    private ServerLevel level;

    @Inject(method = "handleChunkSectionAddition", at = @At("HEAD"), cancellable = true)
    private void createFireControl$skipPitchSection(
            LevelChunkSection section, int sectionX, int sectionY, int sectionZ,
            boolean lastSection, CallbackInfo ci
    ) {
        // Plots are looked up by section X and Z only, so sectionY does not affect the decision
        // and every section in a disabled column is skipped.
        if (PitchStructureCollision.isPlotDisabled(level, sectionX, sectionZ)) {
            ci.cancel();
        }
    }

    /**
     * Cancelling here also drops the change for sections already in the pipeline, so edits inside
     * a disabled plot never reach it.
     */
    @Inject(method = "handleBlockChange", at = @At("HEAD"), cancellable = true)
    private void createFireControl$skipPitchBlock(
            SectionPos sectionPos, LevelChunkSection section, int sectionX, int sectionY, int sectionZ,
            BlockState oldBlock, BlockState newBlock, CallbackInfo ci
    ) {
        // Coordinates come from sectionPos rather than the separate int parameters.
        if (PitchStructureCollision.isPlotDisabled(level, sectionPos.x(), sectionPos.z())) {
            ci.cancel();
        }
    }

    @Redirect(
            method = "add(Ldev/ryanhcode/sable/api/sublevel/KinematicContraption;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Ldev/ryanhcode/sable/api/sublevel/KinematicContraption;sable$shouldCollide()Z"
            )
    )
    private boolean createFireControl$skipPitchContraption(KinematicContraption contraption) {
        // The disabled check runs first, so sable$shouldCollide is never called for a disabled
        // contraption, and add always sees false for it.
        return !PitchStructureCollision.isContraptionDisabled(level, contraption)
                && contraption.sable$shouldCollide();
    }
}
