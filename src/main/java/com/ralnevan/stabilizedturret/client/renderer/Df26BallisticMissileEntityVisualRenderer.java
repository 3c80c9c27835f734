/*
 * Draws the DF-26 block model at an entity's render position as a static utility. The rotation
 * comes from MianbaoBallisticMissileCompat. When no rotation is available, nothing is drawn and
 * false is returned so the caller can fall back. The model location and vertex setup match the
 * block entity renderer, so the missile looks the same in flight and on its block.
 */
package com.ralnevan.stabilizedturret.client.renderer;

import com.ralnevan.stabilizedturret.content.controller.MianbaoBallisticMissileCompat;
import com.ralnevan.stabilizedturret.registry.ModBlocks;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Quaternionf;

/** Renders the shared DF-26 block model on a missile entity; returns false when no render rotation is available. */
public final class Df26BallisticMissileEntityVisualRenderer {
    /**
     * Same standalone model location as Df26BallisticMissileRenderer uses, fetched from the model
     * manager on each call.
     */
    private static final ModelResourceLocation MODEL =
            ModelResourceLocation.standalone(
                    ResourceLocation.fromNamespaceAndPath("create_fire_control", "block/df_26"));

    public static boolean render(final Entity missile, final double x, final double y, final double z,
            final PoseStack poseStack, final MultiBufferSource buffer, final int packedLight) {
        final Quaternionf rotation = MianbaoBallisticMissileCompat.renderRotation(missile);
        if (rotation == null) return false;
        final Minecraft minecraft = Minecraft.getInstance();
        final BlockRenderDispatcher dispatcher = minecraft.getBlockRenderer();
        final BakedModel model = minecraft.getModelManager().getModel(MODEL);
        final BlockState state = ModBlocks.DF_26_BALLISTIC_MISSILE.get().defaultBlockState();
        // Seeding from the UUID's low bits gives each missile the same random source every frame,
        // so model choices that depend on the random value do not flicker.
        final RandomSource random = RandomSource.create(missile.getUUID().getLeastSignificantBits());
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        poseStack.mulPose(rotation);
        // Applied after the rotation, so the model's block-space centre (0.5, 0.5, 0.5) sits at
        // the entity position and the model turns about that point.
        poseStack.translate(-0.5, -0.5, -0.5);
        // Every render type the model reports is written into one entity cutout, no-cull buffer on
        // the block atlas. The type is still passed to renderModel to choose which quads get
        // drawn.
        for (final RenderType type : model.getRenderTypes(state, random, ModelData.EMPTY)) {
            final VertexConsumer vertices = buffer.getBuffer(RenderType.entityCutoutNoCull(TextureAtlas.LOCATION_BLOCKS));
            // White tint and no overlay, with the entity's packed light.
            dispatcher.getModelRenderer().renderModel(poseStack.last(), vertices, state, model,
                    1.0F, 1.0F, 1.0F, packedLight, OverlayTexture.NO_OVERLAY, ModelData.EMPTY, type);
        }
        poseStack.popPose();
        return true;
    }

    private Df26BallisticMissileEntityVisualRenderer() {}
}
