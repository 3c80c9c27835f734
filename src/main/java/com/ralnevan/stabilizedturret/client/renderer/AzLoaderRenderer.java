/*
 * Renders the loader's GeckoLib model through AzLoaderModel. The base facing rotation is disabled,
 * and preRender applies its own yaw from the horizontal FACING. renderRecursively sets visibility
 * again on each bone just before it is drawn: shell and propellant bones of empty slots are
 * hidden, and placement carriers and casings are forced visible. This repeats the visibility rules
 * from the model's setCustomAnimations at draw time.
 */
package com.ralnevan.stabilizedturret.client.renderer;

import com.ralnevan.stabilizedturret.content.loader.AzLoaderBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoBlockRenderer;

public class AzLoaderRenderer extends GeoBlockRenderer<AzLoaderBlockEntity> {

    public AzLoaderRenderer(BlockEntityRendererProvider.Context context) {
        super(new AzLoaderModel());
    }

    /**
     * This step is left empty, so the yaw set in preRender is the only facing rotation applied.
     */
    protected void rotateBlock(Direction facing, PoseStack poseStack) {
    }

    @Override
    public void preRender(PoseStack poseStack, AzLoaderBlockEntity animatable, BakedGeoModel model,
                          MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
                          float partialTick, int packedLight, int packedOverlay, int colour) {
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender,
                partialTick, packedLight, packedOverlay, colour);

        Direction facing = animatable.getBlockState().getValue(HorizontalDirectionalBlock.FACING);

        float yRot;
        // Yaw for each horizontal facing: NORTH 180, SOUTH 0, WEST -90, EAST 90. Any other value
        // falls back to 0.
        switch (facing) {
            case NORTH -> yRot = 180f;
            case SOUTH -> yRot = 0f;
            case WEST  -> yRot = -90f;
            case EAST  -> yRot = 90f;
            default    -> yRot = 0f;
        }

        poseStack.mulPose(Axis.YP.rotationDegrees(yRot));
        // Runs after the yaw, so the centre offset is in the rotated frame. With both centre
        // values at zero it has no effect.
        poseStack.translate(-AzLoaderModel.CENTER_X, 0, -AzLoaderModel.CENTER_Z);
    }

    /**
     * Maps each shell and propellant bone name to its slot bit. Casing bones are kept apart in
     * their own set because they ignore the slot mask.
     */
    private static final Map<String, Integer> SLOT_BONE_INDEX = new HashMap<>();
    private static final Set<String> CASING_BONES = Set.of(AzLoaderModel.CASING_BONES);
    static {
        for (int i = 0; i < AzLoaderModel.SHELL_BONES.length; i++) {
            SLOT_BONE_INDEX.put(AzLoaderModel.SHELL_BONES[i], i);
            SLOT_BONE_INDEX.put(AzLoaderModel.PROP_CHARGE_BONES[i], i);
        }
    }

    @Override
    public void renderRecursively(PoseStack poseStack, AzLoaderBlockEntity animatable, GeoBone bone,
                                  RenderType renderType, MultiBufferSource bufferSource,
                                  VertexConsumer buffer, boolean isReRender,
                                  float partialTick, int packedLight, int packedOverlay, int colour) {
        if (bone.getName().startsWith("Armor-piercing_projectile_placement")
                || bone.getName().startsWith("Placement_of_propellant")) {
            bone.setHidden(false);
        }

        // Bones of filled slots are not unhidden here, so for them the visibility from
        // setCustomAnimations stands. Only empty slots are forced hidden.
        Integer slotIndex = SLOT_BONE_INDEX.get(bone.getName());
        if (slotIndex != null) {
            boolean slotFilled = (animatable.getSlots() & (1 << slotIndex)) != 0;
            if (!slotFilled) {
                bone.setHidden(true);
            }
        }

        // Checked after the slot test, so a casing is shown whether or not it is in the slot map.
        if (CASING_BONES.contains(bone.getName())) {
            bone.setHidden(false);
        }

        super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource,
                buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
    }
}
