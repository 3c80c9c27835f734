/*
 * Draws a small green text screen on the facing side of an IFF transponder block. Each frame it
 * moves the pose onto that face, then scales and flips it so one font pixel is 0.008 block. The
 * top line shows the channel, or a blinking cursor when no channel is set. A friendly-transponder
 * count is drawn 27 font pixels lower. Text is drawn at full brightness, so the screen stays
 * readable whatever the block's light level.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.content.iff.IffTransponderBlock;
import com.ralnevan.stabilizedturret.content.iff.IffTransponderBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public final class IffTransponderRenderer implements BlockEntityRenderer<IffTransponderBlockEntity> {
    /**
     * At this scale, the 84-pixel screen width spans 0.672 of a block.
     */
    private static final float PIXEL_SCALE = 0.008F;
    private static final float SCREEN_WIDTH_PIXELS = 84.0F;
    /**
     * Opaque green in ARGB.
     */
    private static final int TEXT_GREEN = 0xFF20FF20;
    /**
     * Packed light with block and sky light both at their maximum, which ignores the packedLight
     * argument.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;

    private final Font font;

    public IffTransponderRenderer(final BlockEntityRendererProvider.Context context) {
        this.font = context.getFont();
    }

    @Override
    public void render(final IffTransponderBlockEntity transponder,
                       final float partialTick,
                       final PoseStack pose,
                       final MultiBufferSource buffers,
                       final int packedLight,
                       final int packedOverlay) {
        BlockState state = transponder.getBlockState();
        // Skips drawing for any state without FACING, since the face cannot be placed.
        if (!state.hasProperty(IffTransponderBlock.FACING)) return;

        pose.pushPose();
        orient(pose, state.getValue(IffTransponderBlock.FACING));
        // Applied before scaling, so these offsets are in block units and move from the face's
        // corner to the screen area.
        pose.translate(0.834375D, -0.165625D, 0.090625D);
        // Negating X and Y maps font coordinates, where y grows downward, onto the face.
        pose.scale(-PIXEL_SCALE, -PIXEL_SCALE, PIXEL_SCALE);

        Matrix4f matrix = pose.last().pose();
        String channel = transponder.getChannel();
        if (channel.isEmpty()) {
            long ticks = transponder.getLevel() == null ? 0L : transponder.getLevel().getGameTime();
            // The cursor is shown for 11 ticks and hidden for 11: ticks 0 to 10 give an even
            // quotient and draw it, while 11 to 21 do not. With no level, ticks is 0 and the
            // cursor shows.
            if ((ticks / 11L) % 2L == 0L) draw(Component.literal(">_"), 2.0F, 2.0F, matrix, buffers);
        } else {
            drawCentered(Component.literal(channel), 2.0F, matrix, buffers);
        }

        drawCentered(
                Component.translatable(
                        "screen.create_fire_control.iff_transponder.friendly_count",
                        transponder.getFriendlyTransponderCount()),
                27.0F,
                matrix,
                buffers);
        pose.popPose();
    }

    private void drawCentered(final Component text,
                              final float y,
                              final Matrix4f matrix,
                              final MultiBufferSource buffers) {
        // For example, text 40 pixels wide starts at x = (84 − 40) × 0.5 = 22.
        float x = (SCREEN_WIDTH_PIXELS - font.width(text)) * 0.5F;
        draw(text, x, y, matrix, buffers);
    }

    private void draw(final Component text,
                      final float x,
                      final float y,
                      final Matrix4f matrix,
                      final MultiBufferSource buffers) {
        // Drawn without shadow and with a background colour of 0.
        font.drawInBatch(
                text, x, y, TEXT_GREEN, false, matrix, buffers, Font.DisplayMode.NORMAL, 0, FULL_BRIGHT);
    }

    /**
     * Moves the origin to the top edge of the facing side, pushed out by 0.002 block so the text
     * sits just off the surface. It then rotates about Y so that text runs across that face. UP
     * and DOWN get no change.
     */
    private static void orient(final PoseStack pose, final Direction facing) {
        switch (facing) {
            case NORTH -> pose.translate(0.0D, 1.0D, -0.002D);
            case SOUTH -> {
                pose.translate(1.0D, 1.0D, 1.002D);
                pose.mulPose(new Quaternionf().rotationY(Mth.PI));
            }
            case EAST -> {
                pose.translate(1.002D, 1.0D, 0.0D);
                pose.mulPose(new Quaternionf().rotationY(-Mth.HALF_PI));
            }
            case WEST -> {
                pose.translate(-0.002D, 1.0D, 1.0D);
                pose.mulPose(new Quaternionf().rotationY(Mth.HALF_PI));
            }
            default -> {
            }
        }
    }
}
