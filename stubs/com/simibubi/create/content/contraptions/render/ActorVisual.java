// Stand-in for Create's ActorVisual (not served by any registry): only the members this mod calls.
package com.simibubi.create.content.contraptions.render;

import com.simibubi.create.content.contraptions.behaviour.MovementContext;

import dev.engine_room.flywheel.api.instance.InstancerProvider;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;

import net.minecraft.world.level.BlockAndTintGetter;

/** Instanced visual of one moving block of a contraption. */
public abstract class ActorVisual {
    protected final VisualizationContext visualizationContext;
    protected final InstancerProvider instancerProvider;
    protected final BlockAndTintGetter simulationWorld;
    protected final MovementContext context;

    public ActorVisual(VisualizationContext visualizationContext, BlockAndTintGetter world, MovementContext context) {
        this.visualizationContext = visualizationContext;
        this.instancerProvider = visualizationContext.instancerProvider();
        this.simulationWorld = world;
        this.context = context;
    }

    public void beginFrame() {
    }

    /** Block light at the block's place in the render world; the stand-in has no light engine. */
    protected int localBlockLight() {
        return 0;
    }

    protected abstract void _delete();

    public final void delete() {
        _delete();
    }
}
