// Stand-in for Create's ContraptionVisual (not served by any registry): only the members this mod calls.
package com.simibubi.create.content.contraptions.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import dev.engine_room.flywheel.api.visual.DynamicVisual;
import dev.engine_room.flywheel.api.visualization.VisualEmbedding;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.backend.engine.embed.EmbeddedEnvironment;
import dev.engine_room.flywheel.lib.visual.AbstractEntityVisual;

import net.createmod.catnip.animation.AnimationTickHolder;

/** Instanced visual of a contraption, placed through an embedding that follows the entity. */
public class ContraptionVisual<E extends AbstractContraptionEntity> extends AbstractEntityVisual<E>
        implements DynamicVisual {
    protected final VisualEmbedding embedding;

    /**
     * Unlike Create's, this stub instances none of the contraption's blocks or actors; it only
     * places the embedding by the entity's local rotation.
     */
    public ContraptionVisual(VisualizationContext ctx, E entity, float partialTick) {
        super(ctx, entity, partialTick);
        embedding = new EmbeddedEnvironment(ctx.renderOrigin());
        setEmbeddingMatrices(partialTick);
    }

    @Override
    public void beginFrame(DynamicVisual.Context ctx) {
        setEmbeddingMatrices(AnimationTickHolder.getPartialTicks());
    }

    private void setEmbeddingMatrices(float partialTick) {
        PoseStack pose = new PoseStack();
        entity.applyLocalTransforms(pose, partialTick);
        embedding.transforms(pose.last().pose(), pose.last().normal());
    }
}
