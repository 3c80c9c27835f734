/*
 * Runs after each beginFrame of Create's ContraptionVisual. If VirtualScopeVisibility.hides
 * reports the contraption entity as hidden, it overwrites the embedding's transforms with a
 * zero-scaled pose, so the contraption's instances draw nothing for that frame. Injecting at TAIL
 * means this write comes after anything beginFrame itself set. The test is repeated every frame.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.client.VirtualScopeVisibility;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.render.ContraptionVisual;

import dev.engine_room.flywheel.api.visual.DynamicVisual;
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

@Mixin(value = ContraptionVisual.class, remap = false)
public abstract class VirtualScopeContraptionVisualMixin
        extends AbstractEntityVisual<AbstractContraptionEntity> {
    @Shadow @Final protected VisualEmbedding embedding;

    /**
     * Exists only to satisfy the AbstractEntityVisual superclass so that the inherited entity
     * field can be used. Mixin classes are merged into their target and are never constructed
     * themselves.
     */
    protected VirtualScopeContraptionVisualMixin(final VisualizationContext ctx,
                                                 final AbstractContraptionEntity entity,
                                                 final float partialTick) {
        super(ctx, entity, partialTick);
    }

    @Inject(method = "beginFrame", at = @At("TAIL"))
    private void createFireControl$hideAssembledBarrel(final DynamicVisual.Context context,
                                                       final CallbackInfo ci) {
        if (VirtualScopeVisibility.hides(entity)) {
            // new Matrix3f() is the identity normal matrix; the zero scale on the pose alone is
            // what hides the geometry.
            embedding.transforms(new Matrix4f().scale(0.0F), new Matrix3f());
        }
    }
}
