package com.ralnevan.stabilizedturret.client.remote;

import com.ralnevan.stabilizedturret.content.remote.ControllerSettings;
import com.ralnevan.stabilizedturret.content.remote.WirelessLecternControllerBlock;
import com.ralnevan.stabilizedturret.content.remote.WirelessLecternControllerBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Draws the mounted controller lying on the lectern's slanted top. It unfolds while a player uses
 * the lectern, folds back when they leave, and shows the keys the user holds once split.
 */
public final class WirelessLecternControllerRenderer implements BlockEntityRenderer<WirelessLecternControllerBlockEntity> {
    /** The keyboard is drawn at half its item size so it fits on the lectern top. */
    private static final float SCALE = 0.5F;

    public WirelessLecternControllerRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(WirelessLecternControllerBlockEntity lectern, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int packedLight, int packedOverlay) {
        ItemStack controller = lectern.controller();
        BlockState state = lectern.getBlockState();
        if (controller.isEmpty() || !state.hasProperty(WirelessLecternControllerBlock.FACING)) return;

        // Same clock as the held controller: game ticks plus the partial tick, 20 to the second.
        Level level = lectern.getLevel();
        double clock = level == null ? 0.0 : level.getGameTime() + (double) partialTick;
        double length = KeyboardControllerModel.animationLength();
        double timeline = lectern.animationTime(clock, length);
        // As in the hand, the keyboard splits once the unfold has run all the way to 0.
        boolean split = lectern.inUse() && timeline <= 0.0;

        pose.pushPose();
        pose.translate(0.5D, 0.9375D, 0.5D);
        // Turns the item's front (+Z) toward the lectern's facing, where the reader stands, then
        // tilts it 22.5 degrees so it rests on the slope, low at the front and high at the back.
        pose.mulPose(Axis.YP.rotationDegrees(-state.getValue(WirelessLecternControllerBlock.FACING).toYRot()));
        pose.mulPose(Axis.XP.rotationDegrees(22.5F));
        pose.scale(SCALE, SCALE, SCALE);
        // Centres the unit item space on the top. renderAt lifts the model half a block, so its
        // base plane lies on the slope.
        pose.translate(-0.5D, -0.5D, -0.5D);
        KeyboardControllerModel.renderAt(pose, buffers, packedLight, packedOverlay, timeline, split,
                lectern.visualPressed(), ControllerSettings.color(ControllerSettings.data(controller)));
        pose.popPose();
    }
}
