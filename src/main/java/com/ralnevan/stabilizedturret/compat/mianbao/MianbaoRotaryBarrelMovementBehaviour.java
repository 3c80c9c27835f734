/*
 * Supplies Create's movement behaviour for Mianbao barrel blocks. It acts only when the actor sits
 * at a barrel position of a MianbaoMountedAutocannonContraption, and otherwise creates no visual
 * and draws nothing. createVisual hands barrels to MianbaoRotaryBarrelActorVisual.
 * renderInContraption draws the block model directly, pushed back along its facing by the
 * interpolated recoil and spun about the facing axis when the position holds a rotary barrel.
 */
package com.ralnevan.stabilizedturret.compat.mianbao;

import com.ralnevan.stabilizedturret.client.compat.mianbao.MianbaoRotaryBarrelActorVisual;
import com.simibubi.create.api.behaviour.movement.MovementBehaviour;
import com.simibubi.create.content.contraptions.behaviour.MovementContext;
import com.simibubi.create.content.contraptions.render.ActorVisual;
import com.simibubi.create.content.contraptions.render.ContraptionMatrices;
import com.simibubi.create.foundation.virtualWorld.VirtualRenderWorld;

import dev.engine_room.flywheel.api.visualization.VisualizationContext;

import net.createmod.catnip.animation.AnimationTickHolder;
import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.Direction;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/** Renders Mianbao cannon barrels on a mounted autocannon with recoil and rotary spin. */
public final class MianbaoRotaryBarrelMovementBehaviour implements MovementBehaviour {
    @Override
    public @Nullable ActorVisual createVisual(VisualizationContext context,
                                              VirtualRenderWorld world,
                                              MovementContext movement) {
        // A null result means no instanced visual for positions that are not barrels or for other
        // contraptions.
        if (!(movement.contraption instanceof MianbaoMountedAutocannonContraption cannon)
                || !cannon.isBarrelPosition(movement.localPos)) return null;
        return new MianbaoRotaryBarrelActorVisual(context, world, movement);
    }

    @Override
    @OnlyIn(Dist.CLIENT)
    public void renderInContraption(MovementContext movement, VirtualRenderWorld world,
                                    ContraptionMatrices matrices, MultiBufferSource buffer) {
        if (!(movement.contraption instanceof MianbaoMountedAutocannonContraption cannon)
                || !cannon.isBarrelPosition(movement.localPos)) return;
        float partialTick = AnimationTickHolder.getPartialTicks();
        Direction facing = MianbaoCannonCompat.facing(movement.state);
        Direction.Axis axis = facing.getAxis();
        float recoil = cannon.getBarrelRecoil(partialTick);
        // Barrels at positions that are not rotary get a zero angle, so only recoil moves them.
        float angle = cannon.isRotaryBarrelPosition(movement.localPos)
                ? cannon.getRotaryAngle(partialTick) : 0.0F;
        SuperByteBuffer model = CachedBuffers.block(movement.state);
        // The offset runs against the facing. For example, EAST (step 1, 0, 0) with recoil 0.25
        // shifts the model by (-0.25, 0, 0). The spin is wrapped in center and uncenter so the
        // barrel turns about its own block centre.
        model.transform(matrices.getModel())
                .translate(-facing.getStepX() * recoil, -facing.getStepY() * recoil, -facing.getStepZ() * recoil)
                .center()
                .rotateDegrees(angle, axis)
                .uncenter()
                .light(LevelRenderer.getLightColor(world, movement.localPos))
                .useLevelLight(movement.world, matrices.getWorld())
                .renderInto(matrices.getViewProjection(), buffer.getBuffer(RenderType.solid()));
    }
}
