/*
 * Draws the gas turbine's two half shafts, one on each side along its output axis, each turning at
 * its own rate. renderSafe derives one base angle from render time and the block entity's speed,
 * and scales it by getOutputModifier for each side. It then adds Create's position-based offset,
 * and renderHalf turns the cached half-shaft model about the axis and draws it in the solid layer.
 */
package com.ralnevan.stabilizedturret.client.renderer;

import com.ralnevan.stabilizedturret.content.turbine.GasTurbineBlock;
import com.ralnevan.stabilizedturret.content.turbine.GasTurbineBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.AllPartialModels;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer;

import net.createmod.catnip.animation.AnimationTickHolder;
import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;

public final class GasTurbineRenderer extends KineticBlockEntityRenderer<GasTurbineBlockEntity> {
    public GasTurbineRenderer(BlockEntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    protected void renderSafe(
            GasTurbineBlockEntity blockEntity,
            float partialTicks,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int light,
            int overlay) {
        BlockState state = blockEntity.getBlockState();
        Direction.Axis axis = GasTurbineBlock.outputAxis(state);
        float time = AnimationTickHolder.getRenderTime(blockEntity.getLevel());
        // The angle advances by speed × 0.3 degrees per tick and wraps at 360; for example, at
        // speed 32 and time 100 it is 960 % 360 = 240.
        float baseAngle = time * blockEntity.getSpeed() * 3.0F / 10.0F % 360.0F;
        // This is the per-position phase offset Create's kinetic renderers use for this axis; both
        // halves share it.
        float offset = getRotationOffsetForPosition(blockEntity, blockEntity.getBlockPos(), axis);

        Direction counterClockwise = GasTurbineBlock.counterClockwiseOutput(state);
        // The modifier scales only the base angle, not the offset, so a side can run faster,
        // slower or reversed (with a negative modifier) while keeping the same phase.
        renderHalf(
                blockEntity,
                state,
                counterClockwise,
                axis,
                baseAngle * blockEntity.getOutputModifier(counterClockwise) + offset,
                poseStack,
                bufferSource,
                light);
        // The second half faces the opposite way on the same axis.
        Direction clockwise = counterClockwise.getOpposite();
        renderHalf(
                blockEntity,
                state,
                clockwise,
                axis,
                baseAngle * blockEntity.getOutputModifier(clockwise) + offset,
                poseStack,
                bufferSource,
                light);
    }

    private static void renderHalf(
            GasTurbineBlockEntity blockEntity,
            BlockState state,
            Direction direction,
            Direction.Axis axis,
            float angle,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int light) {
        // partialFacing orients the half-shaft model toward this side before it is turned.
        SuperByteBuffer shaft = CachedBuffers.partialFacing(AllPartialModels.SHAFT_HALF, state, direction);
        kineticRotationTransform(shaft, blockEntity, axis, angle * Mth.DEG_TO_RAD, light);
        shaft.renderInto(poseStack, bufferSource.getBuffer(RenderType.solid()));
    }
}
