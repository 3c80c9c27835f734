// Stand-in for Create's KineticBlockEntityRenderer (not served by any registry): only the members this mod calls.
package com.simibubi.create.content.kinetics.base;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;

import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** Renderer of turning blocks; the stand-in draws nothing of its own. */
public class KineticBlockEntityRenderer<T extends KineticBlockEntity> extends SafeBlockEntityRenderer<T> {
    public KineticBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    protected void renderSafe(T be, float partialTicks, PoseStack ms, MultiBufferSource buffer, int light,
            int overlay) {
    }

    /**
     * Angle offset in degrees that keeps the teeth of neighbouring shafts and cogs in mesh: half a
     * step for every other block along the axis.
     */
    protected static float getRotationOffsetForPosition(KineticBlockEntity be, BlockPos pos, Direction.Axis axis) {
        int sum = axis == Direction.Axis.X ? pos.getY() + pos.getZ()
                : axis == Direction.Axis.Y ? pos.getX() + pos.getZ() : pos.getX() + pos.getY();
        return (sum & 1) == 0 ? 0 : 22.5f;
    }

    /** Turns the buffer about the axis through the block centre and lights it. */
    protected static SuperByteBuffer kineticRotationTransform(SuperByteBuffer buffer, KineticBlockEntity be,
            Direction.Axis axis, float angle, int light) {
        buffer.light(light);
        buffer.center().rotateDegrees((float) Math.toDegrees(angle), axis).uncenter();
        return buffer;
    }
}
