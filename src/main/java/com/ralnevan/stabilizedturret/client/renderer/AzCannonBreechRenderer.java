/*
 * Draws a cannon breech block entity from cached partial models in two passes that share one solid
 * vertex buffer. The first pass draws an opening-frame model, picked from the block entity's open
 * progress, at a fixed place. The second pass shifts the pose back along the recoil direction and
 * then draws the recoil body and the matching frame. Both passes turn the models to the block's
 * FACING about the block centre with the same helper. Each pass pushes and pops its own pose, so
 * the recoil shift never reaches the fixed pass.
 */
package com.ralnevan.stabilizedturret.client.renderer;

import com.ralnevan.stabilizedturret.client.AzCannonBreechClient;
import com.ralnevan.stabilizedturret.compat.yuushya.YuushyaCannonRecoilAnimation;
import com.ralnevan.stabilizedturret.content.cannon.AzCannonBreechBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.simibubi.create.foundation.blockEntity.renderer.SmartBlockEntityRenderer;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;

import riftyboi.cbcmodernwarfare.cannons.medium_cannon.breech.MediumcannonBreechBlock;

public final class AzCannonBreechRenderer extends SmartBlockEntityRenderer<AzCannonBreechBlockEntity> {
    public AzCannonBreechRenderer(final BlockEntityRendererProvider.Context context) {
        super(context);
    }

    /**
     * Returning true asks the block entity render dispatcher to draw this renderer even when its
     * block is outside the view frustum.
     */
    @Override
    public boolean shouldRenderOffScreen(final AzCannonBreechBlockEntity blockEntity) {
        return true;
    }

    @Override
    protected void renderSafe(final AzCannonBreechBlockEntity blockEntity,
                              final float partialTicks,
                              final PoseStack poseStack,
                              final MultiBufferSource buffer,
                              final int light,
                              final int overlay) {
        // The opening frame stays fixed; the recoil body and its matching frame move with the recoil offset.
        final BlockState state = blockEntity.getBlockState();
        // Clamping the progress keeps the frame index computed below inside the frame arrays, even
        // if the block entity reports progress below 0 or above 1.
        final float open = Mth.clamp(blockEntity.getOpenProgress(partialTicks), 0.0F, 1.0F);
        // Maps progress 0..1 onto 13 frames, 0 to 12, so both frame arrays need at least 13
        // entries. For example, open 0.5 gives round(6.0) = 6, and open 0.54 gives round(6.48) =
        // 6.
        final int frame = Mth.clamp(Math.round(open * 12.0F), 0, 12);
        final VertexConsumer vertices = buffer.getBuffer(RenderType.solid());
        final Direction facing = state.getValue(MediumcannonBreechBlock.FACING);

        poseStack.pushPose();
        orientModel(poseStack, facing);
        render(AzCannonBreechClient.OPENING_FRAMES[frame], state, poseStack, vertices, light);
        poseStack.popPose();

        poseStack.pushPose();
        // The block entity is used through the recoil interface it implements, which supplies the
        // recoil direction and the per-partial-tick offset.
        final YuushyaCannonRecoilAnimation recoilAnimation = blockEntity;
        final Direction recoilDirection = recoilAnimation.stabilizedTurret$getRecoilDirection();
        final float recoil = recoilAnimation.stabilizedTurret$getRecoilOffset(partialTicks);
        // The pose moves opposite to the recoil direction before orientModel runs, so the shift is
        // along world axes. For example, a direction with stepZ = -1 and a recoil of 0.25 moves
        // the pose by +0.25 on Z.
        poseStack.translate(-recoilDirection.getStepX() * recoil,
                -recoilDirection.getStepY() * recoil,
                -recoilDirection.getStepZ() * recoil);
        orientModel(poseStack, facing);
        render(AzCannonBreechClient.RECOIL_BODY, state, poseStack, vertices, light);
        // The co-moving frame reuses the same frame index as the fixed opening frame, so the two
        // halves stay in step while both recoil and opening happen.
        render(AzCannonBreechClient.CO_FRAMES[frame], state, poseStack, vertices, light);
        poseStack.popPose();
    }

    /**
     * Fetches the cached buffer for the model baked against this block state, sets the packed
     * light on it and writes it into the shared consumer under the current pose.
     */
    private static void render(final PartialModel model,
                               final BlockState state,
                               final PoseStack poseStack,
                               final VertexConsumer vertices,
                               final int light) {
        final SuperByteBuffer buffer = CachedBuffers.partial(model, state);
        buffer.light(light).renderInto(poseStack, vertices);
    }

    /**
     * Rotates about the block centre by moving to it, rotating and moving back. NORTH needs no
     * rotation. UP and DOWN tilt by 90 degrees about X and then turn 180 degrees about Y.
     */
    private static void orientModel(final PoseStack poseStack, final Direction facing) {
        poseStack.translate(0.5, 0.5, 0.5);
        switch (facing) {
            case SOUTH -> poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
            case EAST -> poseStack.mulPose(Axis.YP.rotationDegrees(-90.0F));
            case WEST -> poseStack.mulPose(Axis.YP.rotationDegrees(90.0F));
            case UP -> {
                poseStack.mulPose(Axis.XP.rotationDegrees(-90.0F));
                poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
            }
            case DOWN -> {
                poseStack.mulPose(Axis.XP.rotationDegrees(90.0F));
                poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
            }
            default -> {
            }
        }
        poseStack.translate(-0.5, -0.5, -0.5);
    }
}
