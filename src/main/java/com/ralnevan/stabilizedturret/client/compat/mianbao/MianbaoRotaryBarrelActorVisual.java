/*
 * Draws a contraption actor's block as a barrel that recoils and, for rotary barrels, spins. The
 * constructor reads the facing and rotary flag from the block state and creates one transformed
 * instance of the block's model. Each frame, beginFrame reads the recoil and spin angle from the
 * cannon contraption, interpolated by partial ticks, and rebuilds the instance transform. _delete
 * releases the instance when the visual is removed.
 */
package com.ralnevan.stabilizedturret.client.compat.mianbao;

import com.ralnevan.stabilizedturret.compat.mianbao.MianbaoCannonCompat;
import com.ralnevan.stabilizedturret.compat.mianbao.MianbaoMountedAutocannonContraption;
import com.simibubi.create.content.contraptions.behaviour.MovementContext;
import com.simibubi.create.content.contraptions.render.ActorVisual;
import com.simibubi.create.foundation.virtualWorld.VirtualRenderWorld;

import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.instance.InstanceTypes;
import dev.engine_room.flywheel.lib.instance.TransformedInstance;
import dev.engine_room.flywheel.lib.model.Models;

import net.createmod.catnip.animation.AnimationTickHolder;
import net.minecraft.core.Direction;

public final class MianbaoRotaryBarrelActorVisual extends ActorVisual {
    private final TransformedInstance barrel;
    /**
     * Read once from the block state; it sets both the recoil direction and the spin axis.
     */
    private final Direction facing;
    /**
     * When false, the spin angle is held at 0, so the barrel only recoils.
     */
    private final boolean rotary;

    public MianbaoRotaryBarrelActorVisual(
            final VisualizationContext visualizationContext,
            final VirtualRenderWorld simulationWorld,
            final MovementContext context
    ) {
        super(visualizationContext, simulationWorld, context);

        this.facing = MianbaoCannonCompat.facing(context.state);
        this.rotary = MianbaoCannonCompat.isRotaryBarrel(context.state);
        this.barrel = this.instancerProvider
                .instancer(InstanceTypes.TRANSFORMED, Models.block(context.state))
                .createInstance();

        // Light is set once here from the local block light, with sky light 0; beginFrame never
        // updates it.
        this.barrel.light(this.localBlockLight(), 0).setChanged();
    }

    @Override
    public void beginFrame() {
        // Recoil and spin come only from the autocannon contraption type, so the barrel is hidden
        // on any other contraption.
        if (!(this.context.contraption instanceof MianbaoMountedAutocannonContraption cannon)) {
            this.barrel.setVisible(false);
            return;
        }

        final float partialTicks = AnimationTickHolder.getPartialTicks();
        final float recoil = cannon.getBarrelRecoil(partialTicks);
        final float spin = this.rotary ? cannon.getRotaryAngle(partialTicks) : 0.0f;

        this.barrel.setVisible(true);
        // The transform is reset every frame so offsets don't pile up. The recoil shift is the
        // negated facing step. For example, facing NORTH has step (0,0,-1), so a recoil of 0.25
        // moves the barrel +0.25 on Z, back away from the muzzle. The spin then turns the barrel
        // about its block centre on the facing axis.
        this.barrel.setIdentityTransform()
                .translate(this.context.localPos)
                .translate(
                        -this.facing.getStepX() * recoil,
                        -this.facing.getStepY() * recoil,
                        -this.facing.getStepZ() * recoil
                )
                .rotateCenteredDegrees(spin, this.facing.getAxis())
                .setChanged();
    }

    @Override
    protected void _delete() {
        this.barrel.delete();
    }
}
