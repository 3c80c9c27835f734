/*
 * Draws the DF-26 model for the root block entity of the multiblock, using the standalone baked
 * model rotated to the block's FACING about the block centre. Visibility is widened in three ways
 * so the long model is not culled early: off-screen rendering is enabled, the render bounding box
 * covers 42 blocks along the facing, and the view distance is 256 blocks. The model and the block
 * dispatcher are looked up on each frame, not stored at construction.
 */
package com.ralnevan.stabilizedturret.client.renderer;

import com.ralnevan.stabilizedturret.content.missile.Df26BallisticMissileBlock;
import com.ralnevan.stabilizedturret.content.missile.Df26BallisticMissileBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * Renders the DF-26 model from the multiblock's root block entity.
 */
public final class Df26BallisticMissileRenderer implements BlockEntityRenderer<Df26BallisticMissileBlockEntity> {
    /**
     * Distance in blocks, used by both getViewDistance and shouldRender.
     */
    private static final int VIEW_DISTANCE = 256;
    private static final ModelResourceLocation MODEL =
            ModelResourceLocation.standalone(
                    ResourceLocation.fromNamespaceAndPath("create_fire_control", "block/df_26"));

    /**
     * The context is not needed because the model is fetched from the model manager on each
     * render.
     */
    public Df26BallisticMissileRenderer(final BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(final Df26BallisticMissileBlockEntity blockEntity, final float partialTick,
            final PoseStack poseStack, final MultiBufferSource buffer, final int packedLight,
            final int packedOverlay) {
        final BlockState state = blockEntity.getBlockState();
        final BlockRenderDispatcher dispatcher = Minecraft.getInstance().getBlockRenderer();
        final BakedModel model = Minecraft.getInstance().getModelManager().getModel(MODEL);
        // Seeding from the packed block position keeps random-dependent model choices the same
        // across frames for this block.
        final RandomSource random = RandomSource.create(blockEntity.getBlockPos().asLong());
        poseStack.pushPose();
        poseStack.translate(0.5, 0.5, 0.5);
        rotateToFacing(poseStack, state.getValue(Df26BallisticMissileBlock.FACING));
        poseStack.translate(-0.5, -0.5, -0.5);
        for (final RenderType type : model.getRenderTypes(state, random, ModelData.EMPTY)) {
            // Same vertex setup as the entity path: one entity cutout, no-cull buffer on the block
            // atlas for every render type, so the two paths look the same.
            final VertexConsumer vertices = buffer.getBuffer(RenderType.entityCutoutNoCull(TextureAtlas.LOCATION_BLOCKS));
            dispatcher.getModelRenderer().renderModel(poseStack.last(), vertices, state, model,
                    1.0F, 1.0F, 1.0F, packedLight, packedOverlay, ModelData.EMPTY, type);
        }
        poseStack.popPose();
    }

    @Override
    public boolean shouldRenderOffScreen(final Df26BallisticMissileBlockEntity blockEntity) {
        return true;
    }

    /**
     * The box spans from the root block to the block 42 steps along the facing and is inflated by
     * 3.25 on every side. For example, root (0, 64, 0) facing UP gives a tip at (0, 106, 0); the
     * box is 0..1, 64..107, 0..1 before inflation and -3.25..4.25, 60.75..110.25, -3.25..4.25
     * after.
     */
    @Override
    public AABB getRenderBoundingBox(final Df26BallisticMissileBlockEntity blockEntity) {
        final BlockPos root = blockEntity.getBlockPos();
        final Direction facing = blockEntity.getBlockState().getValue(Df26BallisticMissileBlock.FACING);
        final BlockPos tip = root.relative(facing, 42);
        return new AABB(
                Math.min(root.getX(), tip.getX()), Math.min(root.getY(), tip.getY()), Math.min(root.getZ(), tip.getZ()),
                Math.max(root.getX(), tip.getX()) + 1.0, Math.max(root.getY(), tip.getY()) + 1.0,
                Math.max(root.getZ(), tip.getZ()) + 1.0).inflate(3.25);
    }

    /**
     * Returns the same 256-block limit that shouldRender checks.
     */
    public int getViewDistance() {
        return VIEW_DISTANCE;
    }

    @Override
    public boolean shouldRender(final Df26BallisticMissileBlockEntity blockEntity, final Vec3 cameraPosition) {
        // Measures only from the root block's centre and uses a strict less-than, so a camera
        // exactly 256 blocks away does not render.
        return Vec3.atCenterOf(blockEntity.getBlockPos()).closerThan(cameraPosition, VIEW_DISTANCE);
    }

    /**
     * UP needs no rotation, and each other facing tilts the model about X or Z: DOWN turns 180
     * degrees about X, NORTH and SOUTH turn -90 and 90 degrees about X, and WEST and EAST turn 90
     * and -90 degrees about Z.
     */
    private static void rotateToFacing(final PoseStack poseStack, final Direction facing) {
        switch (facing) {
            case DOWN -> poseStack.mulPose(Axis.XP.rotationDegrees(180.0F));
            case NORTH -> poseStack.mulPose(Axis.XP.rotationDegrees(-90.0F));
            case SOUTH -> poseStack.mulPose(Axis.XP.rotationDegrees(90.0F));
            case WEST -> poseStack.mulPose(Axis.ZP.rotationDegrees(90.0F));
            case EAST -> poseStack.mulPose(Axis.ZP.rotationDegrees(-90.0F));
            default -> {}
        }
    }
}
