/*
 * Draws the orientation dial each frame whenever smoothed angles exist. The hull and turret are
 * each rotated by their angle minus the camera yaw, and a label with the turret's relative angle
 * sits under the dial. Every segment from the geometry is drawn as a stretched, rotated unit fill,
 * first as a wider dark shadow pass and then in its own colour on top.
 */
package com.ralnevan.stabilizedturret.client;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.joml.Quaternionf;

/** Presents smoothed client-side hull and turret orientations relative to the camera yaw on a dial. */
final class ScopeOrientationHud {

    private static final int HULL = 0xF0FFFFFF;
    private static final int TURRET = 0xFFFFCF64;
    private static final int DIAL = 0x907F8A91;
    private static final int SHADOW = 0xB8000000;

    static void draw(GuiGraphics graphics, float partialTick) {
        ClientScopeOrientation.Angles angles = ClientScopeOrientation.angles(partialTick);
        // When there are no angles, both the dial and the label are skipped.
        if (angles == null) {
            return;
        }
        ScopeOrientationGeometry.Layout layout = ScopeOrientationGeometry.layout(
                graphics.guiWidth(), graphics.guiHeight());
        double cameraYaw = Minecraft.getInstance().gameRenderer.getMainCamera().getYRot();

        // Shadow pass first, then the foreground lines on top.
        for (boolean shadow : new boolean[]{true, false}) {
            ScopeOrientationGeometry.dial(lines(graphics, layout, DIAL, shadow));
            ScopeOrientationGeometry.hull(angles.hull() - cameraYaw,
                    lines(graphics, layout, HULL, shadow));
            ScopeOrientationGeometry.turret(angles.turret() - cameraYaw,
                    lines(graphics, layout, TURRET, shadow));
        }

        Font font = Minecraft.getInstance().font;
        // The label sits 59 scaled units below the dial centre, just outside the 54-unit rim.
        int textY = (int) Math.round(layout.y() + 59.0 * layout.scale());
        Component label = Component.translatable("hud.create_fire_control.scope.turret_relative",
                String.format(Locale.ROOT, "%+.0f",
                        Math.abs(angles.relativeTurret()) < 0.5 ? 0.0 : angles.relativeTurret()));
        // Shrinks the label to fit 108 scaled units, twice RADIUS, but never enlarges it; Math.max
        // avoids dividing by a zero text width.
        float textScale = (float) Math.min(1.0, 108.0 * layout.scale() / Math.max(1, font.width(label)));
        graphics.pose().pushPose();
        graphics.pose().translate(layout.x(), textY, 0);
        graphics.pose().scale(textScale, textScale, 1.0F);
        graphics.drawCenteredString(font, label, 0, 0, TURRET);
        graphics.pose().popPose();
    }

    private static ScopeOrientationGeometry.Lines lines(
            GuiGraphics graphics, ScopeOrientationGeometry.Layout layout, int color, boolean shadow) {
        // The fill is moved to the scaled start and rotated to the segment's angle. It is then
        // shifted back half a stroke so the line is centred and capped, and stretched to length
        // plus stroke by stroke. Example: at scale 1 in the shadow pass, a horizontal 10-unit
        // segment fills 12.5 by 2.5, starting 1.25 before its start point.
        return (x0, y0, x1, y1) -> {
            float dx = (float) ((x1 - x0) * layout.scale());
            float dy = (float) ((y1 - y0) * layout.scale());
            float length = (float) Math.hypot(dx, dy);
            float stroke = shadow ? 2.5F : 1.0F;
            graphics.pose().pushPose();
            graphics.pose().translate(layout.x() + x0 * layout.scale(),
                    layout.y() + y0 * layout.scale(), 0);
            graphics.pose().mulPose(new Quaternionf().rotationZ((float) Math.atan2(dy, dx)));
            graphics.pose().translate(-stroke / 2.0F, -stroke / 2.0F, 0.0F);
            graphics.pose().scale(length + stroke, stroke, 1.0F);
            graphics.fill(0, 0, 1, 1, shadow ? SHADOW : color);
            graphics.pose().popPose();
        };
    }

    private ScopeOrientationHud() {
    }
}
