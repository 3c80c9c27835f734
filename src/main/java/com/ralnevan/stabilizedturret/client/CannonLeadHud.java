/*
 * Draws the lead marker for a locked cannon. The target point is projected onto the GUI using the
 * main camera and its field of view, in a space scaled to a 1440-unit screen height. At that spot
 * it draws a ring of radius 20, and a line from just outside a square around the reticle centre to
 * the ring's edge. Without a target it shows a red warning, but only for the no-ammunition and
 * unreachable statuses. Nothing is drawn when the colour's alpha is below 4.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.mixin.client.GameRendererAccessor;
import com.ralnevan.stabilizedturret.network.CannonLockLeadPayload;
import com.mojang.math.Axis;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

final class CannonLeadHud {

    private CannonLeadHud() {}

    static void render(GuiGraphics graphics, Minecraft minecraft, int centerX,
            int targetCenterY, @Nullable Vec3 target,
            CannonLockLeadPayload.LeadStatus status, float partialTick,
            int color) {
        final int alpha = color >>> 24;
        // Alpha comes from the top byte of the ARGB colour; values below 4 are too faint to bother
        // drawing.
        if (alpha < 4) return;
        if (target == null) {
            if (status == CannonLockLeadPayload.LeadStatus.NO_AMMUNITION
                    || status == CannonLockLeadPayload.LeadStatus.UNREACHABLE) {
                final var key = status == CannonLockLeadPayload.LeadStatus.NO_AMMUNITION
                        ? "hud.create_fire_control.cannon_lead.no_ammunition"
                        : "hud.create_fire_control.cannon_lead.unreachable";
                // The warning sits 110 reference units below the target centre, scaled from the
                // 1440-high layout.
                final int messageY = targetCenterY + Math.round(
                        graphics.guiHeight() * 110 / 1440.0F);
                // Keeps the caller's alpha but swaps the RGB for a fixed red.
                graphics.drawCenteredString(minecraft.font,
                        Component.translatable(key), centerX, messageY,
                        (color & 0xFF000000) | 0x00FF6655);
            }
            return;
        }

        final Camera camera = minecraft.gameRenderer.getMainCamera();
        final Vec3 relative = target.subtract(camera.getPosition());
        // Depth along the look direction; points behind or within 0.05 of the camera are skipped
        // so the divisions below stay bounded.
        final double depth = relative.dot(new Vec3(camera.getLookVector()));
        if (depth <= 0.05 || !Double.isFinite(depth)) return;
        final double fov = ((GameRendererAccessor) minecraft.gameRenderer)
                .stabilizedTurret$getFov(camera, partialTick, true);
        // Focal length in GUI pixels from the vertical FOV: a GUI height of 360 at 70 degrees
        // gives 180 / tan(35°) ≈ 257.
        final double focal =
                graphics.guiHeight() * 0.5 / Math.tan(Math.toRadians(fov) * 0.5);
        // Left and up offsets are subtracted because screen x grows rightwards and screen y grows
        // downwards.
        final double screenX = graphics.guiWidth() * 0.5
                - relative.dot(new Vec3(camera.getLeftVector())) * focal / depth;
        final double screenY = graphics.guiHeight() * 0.5
                - relative.dot(new Vec3(camera.getUpVector())) * focal / depth;
        if (!Double.isFinite(screenX) || !Double.isFinite(screenY)
                || screenX < 0 || screenX >= graphics.guiWidth()
                || screenY < 0 || screenY >= graphics.guiHeight()) return;

        // dx and dy are measured in 1440-reference units, matching the scaled pose pushed below.
        final float scale = graphics.guiHeight() / 1440.0F;
        final double dx = (screenX - centerX) / scale;
        final double dy = (screenY - targetCenterY) / scale;
        final double distance = Math.hypot(dx, dy);
        final double radius = 20.0;
        graphics.pose().pushPose();
        graphics.pose().translate(centerX, targetCenterY, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        if (distance > 1.0e-6) {
            // Starts the line on a square of half-size 36 around the centre: dx=100, dy=0 gives
            // start 36, while dx=dy=100 gives distance 141.4 and start 50.9, which is the corner
            // point (36,36).
            final double start = 36.0 * distance / Math.max(Math.abs(dx), Math.abs(dy));
            final double end = distance - radius;
            if (end > start) {
                line(graphics, dx * start / distance, dy * start / distance,
                        dx * end / distance, dy * end / distance, 2, color);
            }
        }
        // Approximates the ring with 64 chords, each spanning π/32.
        for (int i = 0; i < 64; i++) {
            final double first = i * Math.PI / 32.0;
            final double second = (i + 1) * Math.PI / 32.0;
            line(graphics, dx + radius * Math.cos(first),
                    dy + radius * Math.sin(first),
                    dx + radius * Math.cos(second),
                    dy + radius * Math.sin(second), 3, color);
        }
        graphics.pose().popPose();
    }

    /**
     * Draws a segment as a filled rectangle: move to the start, rotate by the segment angle, then
     * fill along x for the rounded-up length, roughly centred on y (thickness 3 covers -1..2, and
     * 2 covers -1..1).
     */
    private static void line(GuiGraphics graphics, double fromX, double fromY,
            double toX, double toY, int thickness, int color) {
        graphics.pose().pushPose();
        graphics.pose().translate(fromX, fromY, 0.0);
        graphics.pose().mulPose(Axis.ZP.rotation(
                (float) Math.atan2(toY - fromY, toX - fromX)));
        graphics.fill(0, -thickness / 2, (int) Math.ceil(Math.hypot(
                toX - fromX, toY - fromY)), (thickness + 1) / 2, color);
        graphics.pose().popPose();
    }
}
