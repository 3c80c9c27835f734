// Stand-in for Create's OrientedRotatingVisual (not served by any registry): only the members this mod calls.
package com.simibubi.create.content.kinetics.base;

import java.util.function.Consumer;

import com.simibubi.create.foundation.render.AllInstanceTypes;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;

import net.minecraft.core.Direction;

/** Visual of a single rotating model turned from one facing to another. */
public class OrientedRotatingVisual<T extends KineticBlockEntity> {
    protected final T blockEntity;
    protected RotatingInstance rotatingModel;

    public OrientedRotatingVisual(VisualizationContext context, T blockEntity, float partialTick, Direction from,
            Direction to, Model model) {
        this.blockEntity = blockEntity;
        rotatingModel = context.instancerProvider().instancer(AllInstanceTypes.ROTATING, model).createInstance();
        rotatingModel.rotateToFace(from, to).setup(blockEntity)
                .setPosition(blockEntity.getBlockPos().subtract(context.renderOrigin()));
        rotatingModel.setChanged();
    }

    public void update(float partialTick) {
        rotatingModel.setup(blockEntity).setChanged();
    }

    /**
     * Empty in this stub, so the rotating instance is never relit; Create's visual relights its
     * rotating instance here.
     */
    public void updateLight(float partialTick) {
    }

    protected void _delete() {
        rotatingModel.delete();
    }

    public void collectCrumblingInstances(Consumer<Instance> consumer) {
        consumer.accept(rotatingModel);
    }
}
