/*
 * GeckoLib block renderer for the loader, built on Type10LoaderModel. GeckoLib's own block
 * rotation is disabled; preRender instead applies a yaw chosen from the horizontal FACING.
 * renderRecursively reapplies shell visibility from the current slot mask as each bone is drawn.
 */
package com.ralnevan.stabilizedturret.client.renderer;

import com.ralnevan.stabilizedturret.content.loader.Type10LoaderBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoBlockRenderer;

public final class Type10LoaderRenderer
        extends GeoBlockRenderer<Type10LoaderBlockEntity> {
    public Type10LoaderRenderer(BlockEntityRendererProvider.Context context) {
        // The context is not used; each renderer builds its own model instance.
        super(new Type10LoaderModel());
    }

    @Override
    public boolean shouldRenderOffScreen(Type10LoaderBlockEntity loader) {
        return true;
    }

    /**
     * Left empty so that the yaw in preRender is the only facing rotation applied to the model.
     */
    @Override
    protected void rotateBlock(Direction facing, PoseStack poseStack) {
        // Rotation is applied in preRender instead.
    }

    @Override
    public void preRender(
            PoseStack poseStack,
            Type10LoaderBlockEntity loader,
            BakedGeoModel model,
            MultiBufferSource buffers,
            VertexConsumer vertices,
            boolean isReRender,
            float partialTick,
            int light,
            int overlay,
            int colour
    ) {
        // The base preRender runs first, and the facing yaw is then multiplied onto the pose it
        // leaves.
        super.preRender(
                poseStack,
                loader,
                model,
                buffers,
                vertices,
                isReRender,
                partialTick,
                light,
                overlay,
                colour
        );
        Direction facing = loader.getBlockState().getValue(HorizontalDirectionalBlock.FACING);
        // SOUTH falls to the default 0, so the unrotated model faces south; NORTH turns 180
        // degrees, EAST +90 and WEST -90 about the vertical axis.
        poseStack.mulPose(Axis.YP.rotationDegrees(switch (facing) {
            case NORTH -> 180.0F;
            case EAST -> 90.0F;
            case WEST -> -90.0F;
            default -> 0.0F;
        }));
    }

    @Override
    public void renderRecursively(
            PoseStack poseStack,
            Type10LoaderBlockEntity loader,
            GeoBone bone,
            RenderType renderType,
            MultiBufferSource buffers,
            VertexConsumer vertices,
            boolean isReRender,
            float partialTick,
            int light,
            int overlay,
            int colour
    ) {
        // Searches the bone name in SHELL_BONES and uses its index as the bit in getSlots(), the
        // mapping the model uses; bones not in the list keep their visibility. break stops after
        // the first match.
        for (int i = 0; i < Type10LoaderModel.SHELL_BONES.length; i++) {
            if (Type10LoaderModel.SHELL_BONES[i].equals(bone.getName())) {
                boolean occupied = (loader.getSlots() & (1 << i)) != 0;
                bone.setHidden(!occupied);
                break;
            }
        }
        super.renderRecursively(
                poseStack,
                loader,
                bone,
                renderType,
                buffers,
                vertices,
                isReRender,
                partialTick,
                light,
                overlay,
                colour
        );
    }
}
