/*
 * Draws a target-lock box on the HUD centred on a screen point, with distance, closing rate,
 * height and a motion line around it. Everything is laid out in a 1440-pixel-tall source space and
 * scaled to the current GUI height. render picks the outline by Style, prints telemetry from a
 * numeral atlas, then draws a heading circle with a line showing the target's horizontal motion
 * relative to the camera's line of sight. The drawing helpers push and pop the pose and reset the
 * shader colour to opaque white when done, so later GUI drawing keeps its own state.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.network.TargetLockTelemetry;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

final class TargetLockFrame {
    static final float REFERENCE_SIDE = 72.0F;
    static final float OPTICAL_REFERENCE_SIDE = 73.0F;
    static final float REFERENCE_HEIGHT = 1440.0F;
    /**
     * Horizontal step per character in source pixels, applied even to characters with no glyph.
     */
    static final int FONT_ADVANCE = 15;
    static final int DISTANCE_Y = -34;
    static final int CLOSING_Y = 13;
    static final int ALTITUDE_Y = 41;
    static final int HEADING_Y = 84;
    /**
     * A character's index here is its column in the numeral atlas.
     */
    private static final String GLYPHS = "0123456789.-kms/";
    private static final ResourceLocation NUMERALS = texture("numerals");
    private static final ResourceLocation OPTICAL = texture("optical");
    private static final ResourceLocation AIRCRAFT = texture("aircraft_radar");
    private static final ResourceLocation GROUND = texture("ground_radar");
    private static final ResourceLocation CONTACT = texture("radar_contact");
    private static final ResourceLocation HEADING_GREEN = texture("heading_green");
    private static final ResourceLocation HEADING_BLACK = texture("heading_black");
    private static final ResourceLocation CAP_GREEN = texture("cap_green");
    private static final ResourceLocation CAP_BLACK = texture("cap_black");

    enum Style { OPTICAL, AIRCRAFT_RADAR, AIRCRAFT_RADAR_TRACK, GROUND_RADAR, AIR_TO_GROUND }

    /** Half of the frame side, scaled to the GUI height. */
    static int halfSide(int guiHeight) {
        // For example, guiHeight 360 gives round(360 * 72 / 1440 * 0.5) = 9. The floor of 2 keeps
        // very small GUIs from collapsing the frame.
        return Math.max(2, Math.round(guiHeight * REFERENCE_SIDE / REFERENCE_HEIGHT * 0.5F));
    }

    /** Draws the tinted radar contact icon centred on the given point. */
    static void renderRadarContact(GuiGraphics graphics, int x, int y, int guiHeight, int color) {
        // Flushing first means geometry already batched is drawn before the blend state and shader
        // colour change.
        graphics.flush();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0.0F);
        float scale = guiHeight / REFERENCE_HEIGHT;
        graphics.pose().scale(scale, scale, 1.0F);
        // The ARGB colour is unpacked into the shader colour, so 0x80FF0000 tints the icon red at
        // alpha 128/255.
        RenderSystem.setShaderColor((color >>> 16 & 0xFF) / 255.0F, (color >>> 8 & 0xFF) / 255.0F,
                (color & 0xFF) / 255.0F, (color >>> 24) / 255.0F);
        // The 76 px icon is offset by -38 so its centre sits on the translated point.
        graphics.blit(CONTACT, -38, -38, 76, 76, 0.0F, 0.0F, 76, 76, 76, 76);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        graphics.pose().popPose();
    }

    /** Renders the translucent 1440p-source frame based on the active GUI scale. */
    static void render(GuiGraphics graphics, Minecraft minecraft, int x, int y, int guiHeight,
                       Style style, int color, Vec3 target, TargetLockTelemetry telemetry) {
        // Frames with alpha below 4 are skipped entirely.
        if (color >>> 24 < 4) return;
        float scale = guiHeight / REFERENCE_HEIGHT;
        float alpha = (color >>> 24) / 255.0F;
        // The aircraft radar styles use black ink and the black texture variants, and every other
        // style uses green. The ink keeps the caller's alpha byte.
        boolean black = style == Style.AIRCRAFT_RADAR || style == Style.AIRCRAFT_RADAR_TRACK;
        int ink = (color & 0xFF000000) | (black ? 0x000000 : 0x00FF00);
        graphics.flush();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        // Air-to-ground is built only from fills: a 4 px border around a 72 px square, plus a
        // centre cross whose arms are 36 px long and 4 px thick.
        if (style == Style.AIR_TO_GROUND) {
            graphics.fill(-36, -36, 36, -32, ink);
            graphics.fill(-36, 32, 36, 36, ink);
            graphics.fill(-36, -32, -32, 32, ink);
            graphics.fill(32, -32, 36, 32, ink);
            graphics.fill(-2, -18, 2, 18, ink);
            graphics.fill(-18, -2, 18, 2, ink);
        } else if (style == Style.OPTICAL) {
            opticalOutline(graphics, alpha);
        } else if (style == Style.AIRCRAFT_RADAR_TRACK) {
            aircraftTrackOutline(graphics, alpha);
        } else {
            sprite(graphics, black ? AIRCRAFT : GROUND, -38, -38, 76, 76, alpha);
        }
        // Distance and closing rate sit to the right of the frame at x = 43. The altitude line is
        // centred below it, so the x passed for that line is ignored.
        text(graphics, kilometres(telemetry.distance()) + " km", 43, DISTANCE_Y, false, black, alpha);
        // The closing rate is rounded to whole metres per second, and a non-finite rate shows as
        // "--".
        text(graphics, (Double.isFinite(telemetry.closingRate())
                ? Long.toString(Math.round(telemetry.closingRate())) : "--") + " m/s",
                43, CLOSING_Y, false, black, alpha);
        text(graphics, kilometres(telemetry.heightAboveGround()) + " km", 0, ALTITUDE_Y, true, black,
                alpha);

        Camera camera = minecraft.gameRenderer.getMainCamera();
        // The line of sight runs from the camera to the target, so the indicator shows motion
        // relative to where the viewer looks.
        MotionIndicator indicator = motionIndicator(telemetry.velocity(),
                target.subtract(camera.getPosition()));
        int circleY = HEADING_Y;
        // The line starts 10 units from the circle centre and ends at 12.5 plus the extension. An
        // extension of 4 ends it 16.5 units out. A zero extension draws no line.
        if (indicator.extension() > 0.0) {
            line(graphics, indicator.x() * 10.0, circleY + indicator.y() * 10.0,
                    indicator.x() * (12.5 + indicator.extension()),
                    circleY + indicator.y() * (12.5 + indicator.extension()), ink, black, alpha);
        }
        sprite(graphics, black ? HEADING_BLACK : HEADING_GREEN, -14.5F, circleY - 14.5F, 29, 29,
                alpha);
        graphics.pose().popPose();
    }

    /** Unit direction in the horizontal view frame (x=right, y=screen up) plus extension length. */
    static MotionIndicator motionIndicator(Vec3 velocity, Vec3 lineOfSight) {
        // The view basis is horizontal only. Right is (-z, 0, x) of the flattened line of sight,
        // and y is minus the forward component.
        Vec3 forward = new Vec3(lineOfSight.x, 0.0, lineOfSight.z).normalize();
        // A line of sight straight up or down flattens to a zero vector, so +Z is used as forward
        // instead.
        if (forward.lengthSqr() < 1.0e-8) forward = new Vec3(0.0, 0.0, 1.0);
        Vec3 right = new Vec3(-forward.z, 0.0, forward.x);
        double x = velocity.dot(right);
        // Screen y grows downward, so negating the forward component makes motion away from the
        // camera point up the screen.
        double y = -velocity.dot(forward);
        double length = Math.hypot(x, y);
        // Purely vertical motion points straight up or down the screen, with rising mapped to y =
        // -1, which is upward. A fully zero velocity yields a zero indicator and no line.
        if (length < 1.0e-6) {
            if (Math.abs(velocity.y) < 1.0e-6) return new MotionIndicator(0.0, 0.0, 0.0);
            y = -Math.signum(velocity.y);
            length = 1.0;
        }
        // Speed per second, scaled down to fit the HUD.
        return new MotionIndicator(x / length, y / length, velocity.length() * 20.0 * 0.08);
    }

    private static String kilometres(double metres) {
        // Locale.ROOT keeps '.' as the decimal separator, which the glyph atlas contains. For
        // example, 12000 m prints as "12.0".
        return Double.isFinite(metres) ? String.format(Locale.ROOT, "%.1f", metres / 1000.0) : "--";
    }

    private static void text(GuiGraphics graphics, String text, int x, int y, boolean centered,
                             boolean black, float alpha) {
        // Centred text starts half its width left of the origin, less 3 px for green or 4 px for
        // black. The six characters of "1.2 km" in green start at -(90 - 3) / 2 = -43.5.
        float cursor = centered ? -((text.length() * FONT_ADVANCE) - (black ? 4 : 3)) * 0.5F : x;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // Characters missing from GLYPHS, such as the space, draw nothing but still advance
            // the cursor.
            int glyph = GLYPHS.indexOf(ch);
            if (glyph >= 0) {
                graphics.pose().pushPose();
                graphics.pose().translate(cursor - 4.0F, y - 6, 0.0F);
                RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, alpha);
                // The 384 by 80 atlas holds 16 glyphs 24 px wide, with the green row at v = 0 and
                // the black row at v = 40.
                graphics.blit(NUMERALS, 0, 0, 24, 40, glyph * 24.0F, black ? 40.0F : 0.0F, 24, 40,
                        384, 80);
                RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
                graphics.pose().popPose();
            }
            cursor += FONT_ADVANCE;
        }
    }

    private static void line(GuiGraphics graphics, double x0, double y0, double x1, double y1,
                             int color, boolean black, float alpha) {
        graphics.pose().pushPose();
        graphics.pose().translate(x0, y0, 0.0);
        // The rotation aligns local x with the segment, so the shaft spans 0 to length and the
        // caps sit at both ends.
        graphics.pose().mulPose(Axis.ZP.rotation((float) Math.atan2(y1 - y0, x1 - x0)));
        int length = (int) Math.round(Math.hypot(x1 - x0, y1 - y0));
        // Shaft between the two end caps.
        graphics.fill(0, -2, length, 3, color);
        // The fill is flushed before the cap sprites change the shader colour.
        graphics.flush();
        sprite(graphics, black ? CAP_BLACK : CAP_GREEN, -4, -4, 8, 8, alpha);
        sprite(graphics, black ? CAP_BLACK : CAP_GREEN, length - 4, -4, 8, 8, alpha);
        graphics.pose().popPose();
    }

    private static void sprite(GuiGraphics graphics, ResourceLocation texture, float x, float y,
                               int width, int height, float alpha) {
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0.0F);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, alpha);
        // Passing the draw size as the texture size maps the whole image onto the rectangle.
        graphics.blit(texture, 0, 0, width, height, 0.0F, 0.0F, width, height, width, height);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        graphics.pose().popPose();
    }

    private static ResourceLocation texture(String name) {
        return ResourceLocation.fromNamespaceAndPath("create_fire_control",
                "textures/gui/target_lock/" + name + ".png");
    }

    /** Border strips of the 77px optical frame texture, in source pixels. */
    static final List<FrameRegion> OPTICAL_OUTLINE = List.of(
            new FrameRegion(0, 0, 77, 7),
            new FrameRegion(0, 70, 77, 7),
            new FrameRegion(0, 7, 7, 63),
            new FrameRegion(70, 7, 7, 63));

    /** Immutable image-space rectangle. */
    record FrameRegion(int x, int y, int width, int height) {
        /**
         * The bounds are half-open, so x + width and y + height lie outside the region.
         */
        boolean contains(int px, int py) {
            return px >= x && px < x + width && py >= y && py < y + height;
        }
    }

    private static void opticalOutline(GuiGraphics graphics, float alpha) {
        graphics.pose().pushPose();
        // Centre the 77px frame on the origin.
        graphics.pose().translate(-38.5F, -38.5F, 0.0F);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, alpha);
        // Each strip is drawn at the same position as its source pixels, so the texture's interior
        // is never drawn.
        for (FrameRegion region : OPTICAL_OUTLINE) {
            graphics.blit(OPTICAL, region.x(), region.y(), region.width(), region.height(), region.x(),
                    region.y(), region.width(), region.height(), 77, 77);
        }
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        graphics.pose().popPose();
    }

    private static void aircraftTrackOutline(GuiGraphics graphics, float alpha) {
        // The four 30 px corners are copied from the 76 px texture at offsets 0 and 46. The 16 px
        // gaps between corners are filled by stretching a one-pixel column or row taken at 29, 8
        // px deep.
        final int size = 76, corner = 30, gapEnd = size - corner, gapWidth = gapEnd - corner;
        final int edgeDepth = 8, farEdge = size - edgeDepth;
        final float sample = corner - 1;
        graphics.pose().pushPose();
        graphics.pose().translate(-size * 0.5F, -size * 0.5F, 0);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, alpha);
        for (int x = 0; x < size; x += gapEnd)
            for (int y = 0; y < size; y += gapEnd)
                graphics.blit(AIRCRAFT, x, y, corner, corner, x, y, corner, corner, size, size);
        // Top and bottom edges stretch source column 29 across the gap from x = 30 to x = 46.
        graphics.blit(AIRCRAFT, corner, 0, gapWidth, edgeDepth, sample, 0, 1, edgeDepth, size, size);
        graphics.blit(AIRCRAFT, corner, farEdge, gapWidth, edgeDepth, sample, farEdge, 1, edgeDepth,
                size, size);
        // Left and right edges do the same with source row 29, stretched vertically.
        graphics.blit(AIRCRAFT, 0, corner, edgeDepth, gapWidth, 0, sample, edgeDepth, 1, size, size);
        graphics.blit(AIRCRAFT, farEdge, corner, edgeDepth, gapWidth, farEdge, sample, edgeDepth, 1,
                size, size);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        graphics.pose().popPose();
    }

    /** A screen-plane direction plus the indicator's extension length. */
    record MotionIndicator(double x, double y, double extension) {}

    private TargetLockFrame() {}
}
