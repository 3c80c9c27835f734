/*
 * Hides a Create contraption's Flywheel visual for each frame in which VirtualScopeVisibility says
 * its entity should be hidden, by hooking the start of ContraptionVisual.setEmbeddingMatrices. In
 * that case the embedding gets zero-scale transforms and the original matrix update is skipped,
 * and otherwise the method runs unchanged.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.client.VirtualScopeVisibility;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.render.ContraptionVisual;

import dev.engine_room.flywheel.api.visualization.VisualEmbedding;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.visual.AbstractEntityVisual;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ContraptionVisual.class, priority = 1100)
public abstract class ContraptionVisualMixin extends AbstractEntityVisual<AbstractContraptionEntity> {
    /**
     * The target's own embedding field, which carries the transforms for the contraption's
     * contents.
     */
    @Shadow
    @Final
    protected VisualEmbedding embedding;

    /**
     * This constructor exists only to match the superclass constructor so the mixin class
     * compiles.
     */
    public ContraptionVisualMixin(VisualizationContext context, AbstractContraptionEntity entity, float partialTick) {
        super(context, entity, partialTick);
    }

    /**
     * This runs before the normal embedding update and only acts while VirtualScopeVisibility says this
     * contraption entity should be hidden.
     */
    @Inject(method = "setEmbeddingMatrices", at = @At("HEAD"), cancellable = true)
    private void stabilizedTurret$hideScopedCannonVisual(float partialTick, CallbackInfo ci) {
        if (!VirtualScopeVisibility.hides(this.entity)) {
            return;
        }

        // Scaling both the pose and normal matrices by zero collapses all geometry to a single
        // point, so nothing is drawn; cancelling stops the original method from replacing these
        // transforms afterwards.
        this.embedding.transforms(new Matrix4f().scaling(0.0f), new Matrix3f().scaling(0.0f));
        ci.cancel();
    }
}
