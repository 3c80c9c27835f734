/*
 * Draws a medium cannon breech in two passes. The first pass draws the opening-frame model for the
 * current open progress. The second shifts the recoil body and a second frame model backward along
 * the recoil direction. Open progress selects one frame index from 0 to 12, which indexes both
 * OPENING_FRAMES and CO_FRAMES, so each array needs at least 13 entries. The block entity is cast
 * to YuushyaCannonRecoilAnimation without a check, so it must implement that interface.
 */
package com.ralnevan.stabilizedturret.client.renderer;

import com.ralnevan.stabilizedturret.client.MzCannonBreechClient;
import com.ralnevan.stabilizedturret.compat.yuushya.YuushyaCannonRecoilAnimation;
import com.ralnevan.stabilizedturret.content.cannon.MzCannonBreechBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.simibubi.create.foundation.blockEntity.renderer.SmartBlockEntityRenderer;

import net.createmod.catnip.render.CachedBuffers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;

import riftyboi.cbcmodernwarfare.cannons.medium_cannon.breech.MediumcannonBreechBlock;

/** Renders the breech opening frames and the recoiling body. */
public final class MzCannonBreechRenderer extends SmartBlockEntityRenderer<MzCannonBreechBlockEntity> {
    public MzCannonBreechRenderer(BlockEntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public boolean shouldRenderOffScreen(MzCannonBreechBlockEntity blockEntity) {
        // Returning true keeps the breech drawing even when the block itself is outside the view.
        return true;
    }

    @Override
    protected void renderSafe(
            MzCannonBreechBlockEntity blockEntity,
            float partialTicks,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int light,
            int overlay) {
        BlockState state = blockEntity.getBlockState();
        // For example, progress 0.46 rounds 5.52 to frame 6. Both clamps keep the index within the
        // arrays.
        float progress = Mth.clamp(blockEntity.getOpenProgress(partialTicks), 0.0F, 1.0F);
        int frame = Mth.clamp(Math.round(progress * 12.0F), 0, 12);
        VertexConsumer vertices = bufferSource.getBuffer(RenderType.solid());

        // Push and pop keep each pass's orientation and recoil shift from leaking into the other
        // pass or the caller.
        poseStack.pushPose();
        orientModel(poseStack, state.getValue(MediumcannonBreechBlock.FACING));
        CachedBuffers.partial(MzCannonBreechClient.OPENING_FRAMES[frame], state)
                .light(light)
                .renderInto(poseStack, vertices);
        poseStack.popPose();

        poseStack.pushPose();
        YuushyaCannonRecoilAnimation recoilBlock = (YuushyaCannonRecoilAnimation) blockEntity;
        Direction recoilAxis = recoilBlock.stabilizedTurret$getRecoilDirection();
        float recoil = recoilBlock.stabilizedTurret$getRecoilOffset(partialTicks);
        // The pose moves opposite the recoil direction by the offset; for example, NORTH (0, 0,
        // -1) with recoil 0.3 moves +0.3 on z. This happens before orientModel, so the shift is in
        // world axes, not model axes.
        poseStack.translate(
                -recoilAxis.getStepX() * recoil,
                -recoilAxis.getStepY() * recoil,
                -recoilAxis.getStepZ() * recoil);
        orientModel(poseStack, state.getValue(MediumcannonBreechBlock.FACING));
        CachedBuffers.partial(MzCannonBreechClient.RECOIL_BODY, state)
                .light(light)
                .renderInto(poseStack, vertices);
        CachedBuffers.partial(MzCannonBreechClient.CO_FRAMES[frame], state)
                .light(light)
                .renderInto(poseStack, vertices);
        poseStack.popPose();
    }

    /**
     * Rotates about the block centre. NORTH and any unlisted facing keep the model's own
     * orientation, while UP and DOWN pitch the model and then turn it 180 degrees.
     */
    private static void orientModel(PoseStack poseStack, Direction facing) {
        poseStack.translate(.5, .5, .5);
        switch (facing) {
            case SOUTH -> poseStack.mulPose(Axis.YP.rotationDegrees(180));
            case WEST -> poseStack.mulPose(Axis.YP.rotationDegrees(90));
            case EAST -> poseStack.mulPose(Axis.YP.rotationDegrees(-90));
            case UP -> {
                poseStack.mulPose(Axis.XP.rotationDegrees(-90));
                poseStack.mulPose(Axis.YP.rotationDegrees(180));
            }
            case DOWN -> {
                poseStack.mulPose(Axis.XP.rotationDegrees(90));
                poseStack.mulPose(Axis.YP.rotationDegrees(180));
            }
            default -> {
            }
        }
        poseStack.translate(-.5, -.5, -.5);
    }
}
