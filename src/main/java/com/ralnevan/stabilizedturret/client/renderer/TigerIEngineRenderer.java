/*
 * Only the control part of the engine draws anything. It takes the side counter-clockwise from
 * FACING and its opposite, and for each it turns a cached half-shaft model. The angle is render
 * time × halfShaftSpeed(direction) × 0.3 degrees plus Create's position offset, and the shaft is
 * drawn in the solid layer.
 */
package com.ralnevan.stabilizedturret.client.renderer;

import com.ralnevan.stabilizedturret.content.tiger.TigerIEngineBlock;
import com.ralnevan.stabilizedturret.content.tiger.TigerIEngineBlockEntity;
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

/** Spins the Tiger I engine's two half shafts, each at its own output speed. */
public final class TigerIEngineRenderer extends KineticBlockEntityRenderer<TigerIEngineBlockEntity> {
	public TigerIEngineRenderer(BlockEntityRendererProvider.Context context) {
		super(context);
	}

	@Override
	protected void renderSafe(TigerIEngineBlockEntity engine, float partialTick, PoseStack poseStack,
			MultiBufferSource buffers, int light, int overlay) {
		BlockState state = engine.getBlockState();
		// Other parts return here, so the shafts are drawn only once for the whole engine.
		if (!engine.isControlPart()) return;

		Direction left = state.getValue(TigerIEngineBlock.FACING).getCounterClockWise();
		for (Direction direction : new Direction[] {left, left.getOpposite()}) {
			Direction.Axis axis = direction.getAxis();
			// Unlike a wrapped angle, this value keeps growing with time; for example, speed 16 at
			// time 50 gives 240 degrees before the offset.
			float angle = (AnimationTickHolder.getRenderTime(engine.getLevel()) * engine.halfShaftSpeed(direction) * 0.3F)
					+ getRotationOffsetForPosition(engine, engine.getBlockPos(), axis);
			SuperByteBuffer shaft = CachedBuffers.partialFacing(AllPartialModels.SHAFT_HALF, state, direction);
			kineticRotationTransform(shaft, engine, axis, angle * Mth.DEG_TO_RAD, light);
			shaft.renderInto(poseStack, buffers.getBuffer(RenderType.solid()));
		}
	}
}
