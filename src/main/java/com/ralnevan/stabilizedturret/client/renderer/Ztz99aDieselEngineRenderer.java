/*
 * Renders a diesel engine block entity as a Create kinetic block. Every instance with an output
 * direction draws a half shaft rotating toward it. Only the control part also draws detail models:
 * renderModelDetails yaws the pose about the block centre by FACING and draws a slice model at the
 * offset of each unoccupied enum part. Each fan model is then spun about its own pivot and axis by
 * an animation angle. Slices are looked up by part ordinal, and fans by an index shared with
 * PIVOTS and AXES.
 */
package com.ralnevan.stabilizedturret.client.renderer;

import com.ralnevan.stabilizedturret.client.Ztz99aDieselAnimationModels;
import com.ralnevan.stabilizedturret.content.diesel.Ztz99aDieselEngineBlock;
import com.ralnevan.stabilizedturret.content.diesel.Ztz99aDieselEngineBlockEntity;
import com.ralnevan.stabilizedturret.content.diesel.Ztz99aDieselEnginePart;
import com.ralnevan.stabilizedturret.content.diesel.Ztz99aDieselModelAnimation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.simibubi.create.AllPartialModels;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer;

import net.createmod.catnip.animation.AnimationTickHolder;
import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Quaternionf;

public final class Ztz99aDieselEngineRenderer
        extends KineticBlockEntityRenderer<Ztz99aDieselEngineBlockEntity> {
    public Ztz99aDieselEngineRenderer(final BlockEntityRendererProvider.Context context) {
        super(context);
    }

    /**
     * Only the control part asks to be drawn off screen; it is the only part that draws the detail
     * models.
     */
    @Override
    public boolean shouldRenderOffScreen(final Ztz99aDieselEngineBlockEntity engine) {
        return engine.isControlPart();
    }

    @Override
    protected void renderSafe(
            final Ztz99aDieselEngineBlockEntity engine,
            final float partialTicks,
            final PoseStack pose,
            final MultiBufferSource buffers,
            final int light,
            final int overlay) {
        final BlockState state = engine.getBlockState();
        // Details come before the direction check, so a control part with no output direction
        // still draws them.
        if (engine.isControlPart()) {
            this.renderModelDetails(engine, partialTicks, pose, buffers, light, overlay);
        }

        final Direction direction = Ztz99aDieselEngineBlock.outputDirection(state);
        // Without an output direction there is no shaft to draw.
        if (direction == null) {
            return;
        }

        final Direction.Axis axis = direction.getAxis();
        // The angle is in degrees, and % binds only to the product, so the position offset is
        // added after the wrap and the sum can exceed 360. Render time 100 at speed 32 gives 100 ×
        // 32 × 0.3 = 960, which wraps to 240 before the offset.
        final float angle = AnimationTickHolder.getRenderTime(engine.getLevel())
                * engine.getSpeed() * 0.3F % 360.0F
                + this.getRotationOffsetForPosition(engine, engine.getBlockPos(), axis);
        // partialFacing turns the half-shaft model toward the output direction; 324 converts the
        // angle to radians for Create's kinetic transform.
        final SuperByteBuffer shaft =
                CachedBuffers.partialFacing(AllPartialModels.SHAFT_HALF, state, direction);
        this.kineticRotationTransform(shaft, engine, axis, angle * Mth.DEG_TO_RAD, light);
        shaft.renderInto(pose, buffers.getBuffer(RenderType.solid()));
    }

    private void renderModelDetails(
            final Ztz99aDieselEngineBlockEntity engine,
            final float partialTicks,
            final PoseStack pose,
            final MultiBufferSource buffers,
            final int light,
            final int overlay) {
        pose.pushPose();
        // Rotates about the block centre by moving there, yawing and moving back: NORTH uses the
        // default 0, EAST -90, SOUTH 180, WEST 90. The push above pairs with the pop at the end of
        // the method.
        pose.translate(0.5D, 0.5D, 0.5D);
        final float yaw = switch (engine.getBlockState().getValue(Ztz99aDieselEngineBlock.FACING)) {
            case EAST -> -90.0F;
            case SOUTH -> 180.0F;
            case WEST -> 90.0F;
            default -> 0.0F;
        };
        pose.mulPose(Axis.YP.rotationDegrees(yaw));
        pose.translate(-0.5D, -0.5D, -0.5D);
        final var minecraft = Minecraft.getInstance();

        for (final var part : Ztz99aDieselEnginePart.values()) {
            // Occupied parts are skipped, so slices are drawn only for parts that are not
            // occupied.
            if (part.isOccupied()) {
                continue;
            }

            pose.pushPose();
            // Each slice gets its own push and pop, so the part offsets do not add up from one
            // part to the next.
            pose.translate(part.x, part.y, part.z);
            // The model is drawn on the solid layer with a null block state; tint 1, 1, 1 leaves
            // its colours unchanged.
            minecraft.getBlockRenderer().getModelRenderer().renderModel(
                    pose.last(),
                    buffers.getBuffer(RenderType.solid()),
                    null,
                    minecraft.getModelManager().getModel(Ztz99aDieselAnimationModels.SLICES[part.ordinal()]),
                    1.0F,
                    1.0F,
                    1.0F,
                    light,
                    overlay);
            pose.popPose();
        }

        for (int i = 0; i < Ztz99aDieselAnimationModels.FANS.length; i++) {
            final float[] pivot = Ztz99aDieselModelAnimation.PIVOTS[i];
            final float[] axis = Ztz99aDieselModelAnimation.AXES[i];
            // The angle comes from the engine's animation time at this partial tick; it is in
            // degrees and is converted to radians in the quaternion below.
            final float angle = Ztz99aDieselModelAnimation.angle(
                    i,
                    engine.getModelAnimationSeconds(partialTicks));
            pose.pushPose();
            // There is no translate back after the rotation, so each fan model is drawn with its
            // origin at the pivot and spins about that point.
            pose.translate(pivot[0], pivot[1], pivot[2]);
            final Quaternionf rotation = new Quaternionf()
                    .rotationAxis((float) Math.toRadians(angle), axis[0], axis[1], axis[2]);
            pose.mulPose(rotation);
            // Fans use the cutout layer, unlike the slices, which are drawn on the solid layer.
            minecraft.getBlockRenderer().getModelRenderer().renderModel(
                    pose.last(),
                    buffers.getBuffer(RenderType.cutout()),
                    null,
                    minecraft.getModelManager().getModel(Ztz99aDieselAnimationModels.FANS[i]),
                    1.0F,
                    1.0F,
                    1.0F,
                    light,
                    overlay);
            pose.popPose();
        }

        pose.popPose();
    }
}
