/*
 * GeckoLib block renderer for the loader that replaces the default facing rotation with its own
 * and hides the bones of empty slots while drawing. preRender turns the pose by a yaw taken from
 * FACING and then shifts it along the rotated Z. renderRecursively looks up each bone's name in a
 * table, built once from MzLoaderModel's bone arrays, that maps it to its slot bit.
 */
package com.ralnevan.stabilizedturret.client.renderer;

import com.ralnevan.stabilizedturret.content.loader.MzLoaderBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoBlockRenderer;

public class MzLoaderRenderer extends GeoBlockRenderer<MzLoaderBlockEntity> {
    public MzLoaderRenderer(BlockEntityRendererProvider.Context context) {
        super(new MzLoaderModel());
    }

    @Override
    protected void rotateBlock(Direction facing, PoseStack poseStack) {
        // Do not auto-rotate the block; rotation is handled in preRender
    }

    /**
     * Shell and propellant bone names map to the same slot index; the two name sets do not
     * overlap.
     */
    private static final Map<String, Integer> SLOT_BONE_INDEX = new HashMap<>();

    static {
        for (int i = 0; i < MzLoaderModel.SHELL_BONES.length; i++) {
            SLOT_BONE_INDEX.put(MzLoaderModel.SHELL_BONES[i], i);
            SLOT_BONE_INDEX.put(MzLoaderModel.PROP_CHARGE_BONES[i], i);
        }
    }

    @Override
    public void preRender(PoseStack poseStack, MzLoaderBlockEntity animatable, BakedGeoModel model,
                          MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
                          float partialTick, int packedLight, int packedOverlay, int colour) {
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender,
            partialTick, packedLight, packedOverlay, colour);

        // Rotate the model to match block facing
        Direction facing = animatable.getBlockState().getValue(HorizontalDirectionalBlock.FACING);
        // The default case covers facings that a horizontal FACING property does not produce.
        float facingYaw = switch (facing) {
            case NORTH -> 180f;
            case SOUTH -> 0f;
            case WEST -> -90f;
            case EAST -> 90f;
            default -> 0f;
        };
        // Rotate around the origin, then shift one block along Z
        poseStack.mulPose(Axis.YP.rotationDegrees(facingYaw));
        // Applied after the rotation, this shift is in the model's turned frame; with CENTER_X at
        // 0, only the one-block Z shift has any effect.
        poseStack.translate(-MzLoaderModel.CENTER_X, 0, 1.0);
    }

    @Override
    public void renderRecursively(PoseStack poseStack, MzLoaderBlockEntity animatable, GeoBone bone,
                                  RenderType renderType, MultiBufferSource bufferSource,
                                  VertexConsumer buffer, boolean isReRender, float partialTick,
                                  int packedLight, int packedOverlay, int colour) {
        Integer idx = SLOT_BONE_INDEX.get(bone.getName());
        // This check only hides bones; revealing them again for filled slots is left to the
        // model's setCustomAnimations.
        if (idx != null && (animatable.getSlots() & (1 << idx)) == 0) {
            bone.setHidden(true);
        }
        super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer,
            isReRender, partialTick, packedLight, packedOverlay, colour);
    }
}
