/*
 * Draws a cannon breech block entity as two cached partial models, a body and a sliding block,
 * which share one solid vertex consumer and one pushed pose. renderSafe first shifts the whole
 * pose against the block entity's recoil direction by the interpolated recoil offset. orientModel
 * then turns the model about the block centre to match FACING. The sliding block is drawn last,
 * after a further downward shift scaled by the clamped open progress.
 */
package com.ralnevan.stabilizedturret.client.renderer;

import com.ralnevan.stabilizedturret.client.Type10CannonBreechClient;
import com.ralnevan.stabilizedturret.content.cannon.Type10CannonBreechBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.simibubi.create.foundation.blockEntity.renderer.SmartBlockEntityRenderer;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.createmod.catnip.render.CachedBuffers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;

import riftyboi.cbcmodernwarfare.cannons.medium_cannon.breech.MediumcannonBreechBlock;

public final class Type10CannonBreechRenderer
        extends SmartBlockEntityRenderer<Type10CannonBreechBlockEntity> {
    /**
     * Full downward travel of the sliding block in block units: 5/16 = 0.3125, so at open progress
     * 0.5 it sits 0.15625 below its closed position.
     */
    public static final float OPEN_TRAVEL = 5.0F / 16.0F;

    public Type10CannonBreechRenderer(BlockEntityRendererProvider.Context context) {
        super(context);
    }

    /**
     * Returning true asks the renderer to keep drawing this block entity even when its block lies
     * outside the view frustum.
     */
    @Override
    public boolean shouldRenderOffScreen(Type10CannonBreechBlockEntity be) {
        return true;
    }

    @Override
    protected void renderSafe(
            Type10CannonBreechBlockEntity be,
            float partialTick,
            PoseStack poses,
            MultiBufferSource buffers,
            int light,
            int overlay
    ) {
        BlockState state = be.getBlockState();
        Direction recoilDirection = be.stabilizedTurret$getRecoilDirection();
        float recoil = be.stabilizedTurret$getRecoilOffset(partialTick);
        VertexConsumer vertices = buffers.getBuffer(RenderType.solid());

        poses.pushPose();
        // The components are negated, so the model moves opposite the recoil direction: EAST (step
        // x = 1) with recoil 0.2 gives x = -0.2. This runs before orientModel, so the shift is
        // along world axes and carries both parts.
        poses.translate(
                -recoilDirection.getStepX() * recoil,
                -recoilDirection.getStepY() * recoil,
                -recoilDirection.getStepZ() * recoil
        );
        orientModel(poses, state.getValue(MediumcannonBreechBlock.FACING));
        render(Type10CannonBreechClient.BODY, state, poses, vertices, light);

        // The sliding block moves down by up to OPEN_TRAVEL as the breech opens.
        float openProgress = Mth.clamp(be.getOpenProgress(partialTick), 0.0F, 1.0F);
        // This runs after orientModel, so the downward shift is along the model's own vertical
        // axis, which is tilted in world space for UP and DOWN facings. The clamp at the line
        // above keeps the travel within 0 to OPEN_TRAVEL.
        poses.translate(0.0F, -OPEN_TRAVEL * openProgress, 0.0F);
        render(Type10CannonBreechClient.SLIDING_BLOCK, state, poses, vertices, light);
        poses.popPose();
    }

    private static void render(
            PartialModel model,
            BlockState state,
            PoseStack poses,
            VertexConsumer vertices,
            int light
    ) {
        // Fetches the cached buffer for the partial model and this block state, applies the packed
        // light, and writes into the shared consumer under the current pose; the overlay value is
        // not passed on.
        CachedBuffers.partial(model, state)
                .light(light)
                .renderInto(poses, vertices);
    }

    /**
     * Rotates about the block centre by moving there, rotating and moving back. NORTH falls to the
     * default branch, so the unrotated model is the north-facing one. UP tilts -90 degrees about X
     * and DOWN tilts +90; both then add a 180 degree yaw.
     */
    private static void orientModel(PoseStack poses, Direction facing) {
        poses.translate(0.5, 0.5, 0.5);
        switch (facing) {
            case SOUTH -> poses.mulPose(Axis.YP.rotationDegrees(180.0F));
            case EAST -> poses.mulPose(Axis.YP.rotationDegrees(-90.0F));
            case WEST -> poses.mulPose(Axis.YP.rotationDegrees(90.0F));
            case UP -> {
                poses.mulPose(Axis.XP.rotationDegrees(-90.0F));
                poses.mulPose(Axis.YP.rotationDegrees(180.0F));
            }
            case DOWN -> {
                poses.mulPose(Axis.XP.rotationDegrees(90.0F));
                poses.mulPose(Axis.YP.rotationDegrees(180.0F));
            }
            default -> {
            }
        }
        poses.translate(-0.5, -0.5, -0.5);
    }
}
