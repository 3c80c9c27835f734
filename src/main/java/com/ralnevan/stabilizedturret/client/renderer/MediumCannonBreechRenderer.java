/*
 * Draws a medium cannon breech block entity as two cached partial models, a recoil body and a
 * moving breech, into the solid buffer. renderSafe first shifts the pose against the block
 * entity's recoil direction by its recoil offset for this partial tick. It then turns the model
 * about the cell centre to the block's FACING and draws both partials under that one pose, so they
 * share the offset. Push and pop keep these transforms from leaking into later renderers.
 */
package com.ralnevan.stabilizedturret.client.renderer;

import com.ralnevan.stabilizedturret.client.MediumCannonBreechClient;
import com.ralnevan.stabilizedturret.content.cannon.MediumCannonBreechBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.simibubi.create.foundation.blockEntity.renderer.SmartBlockEntityRenderer;

import net.createmod.catnip.render.CachedBuffers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

import riftyboi.cbcmodernwarfare.cannons.medium_cannon.breech.MediumcannonBreechBlock;

/** Renders the recoiling body and the moving breech of the medium cannon breech. */
public final class MediumCannonBreechRenderer extends SmartBlockEntityRenderer<MediumCannonBreechBlockEntity> {
    public MediumCannonBreechRenderer(BlockEntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public boolean shouldRenderOffScreen(MediumCannonBreechBlockEntity blockEntity) {
        // Keeps the breech drawn even when its own block cell lies outside the view.
        return true;
    }

    @Override
    protected void renderSafe(
            MediumCannonBreechBlockEntity blockEntity,
            float partialTicks,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int light,
            int overlay) {
        BlockState state = blockEntity.getBlockState();
        VertexConsumer vertices = bufferSource.getBuffer(RenderType.solid());
        poseStack.pushPose();
        Direction recoilAxis = blockEntity.stabilizedTurret$getRecoilDirection();
        float recoil = blockEntity.stabilizedTurret$getRecoilOffset(partialTicks);
        // This shift comes before the facing turn, so it runs along world axes: with recoil
        // direction EAST (step x = 1) and an offset of 0.3, the model moves 0.3 blocks toward the
        // west.
        poseStack.translate(
                -recoilAxis.getStepX() * recoil,
                -recoilAxis.getStepY() * recoil,
                -recoilAxis.getStepZ() * recoil);
        orientModel(poseStack, state.getValue(MediumcannonBreechBlock.FACING));
        CachedBuffers.partial(MediumCannonBreechClient.RECOIL_BODY, state)
                .light(light)
                .renderInto(poseStack, vertices);
        // The moving breech is drawn in the same recoiled pose, so it moves with the body.
        CachedBuffers.partial(MediumCannonBreechClient.MOVING_BREECH, state)
                .light(light)
                .renderInto(poseStack, vertices);
        poseStack.popPose();
    }

    /**
     * Turns about the cell centre by moving there, rotating and moving back; NORTH, the default
     * case, needs no turn.
     */
    private static void orientModel(PoseStack poseStack, Direction facing) {
        poseStack.translate(.5, .5, .5);
        switch (facing) {
            case SOUTH -> poseStack.mulPose(Axis.YP.rotationDegrees(180));
            case WEST -> poseStack.mulPose(Axis.YP.rotationDegrees(90));
            case EAST -> poseStack.mulPose(Axis.YP.rotationDegrees(-90));
            // Up and down tilt the model 90 degrees about X, then turn it half round about Y.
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
