/*
 * Draws infrared HUD circles as textured quads, one quad per circle segment, in a reference space
 * 1440 units high whose 2560-wide middle is fitted to the GUI. Every draw runs begin, then range
 * or circle, then finish. begin builds the line-profile texture once, pushes the scaling transform
 * and sets clip bounds from the aspect ratio. segment clips each piece to those bounds and appends
 * a quad to a buffer started on demand, and finish uploads the buffer and restores render state.
 * The pose, bounds, buffer, segment count and ring point arrays are static and shared, so draws
 * must not overlap.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.content.controller.InfraredTargeting;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Draws the infrared HUD rings as textured quad strips in a 2560x1440 reference
 * space, clipping each segment to the visible area.
 */
final class InfraredHudMesh {
    /**
     * Segment counts per circle; each cosine/sine table has one extra entry, so the last point
     * repeats angle 2π and closes the loop.
     */
    static final int RANGE_SEGMENTS = 256;
    static final int SEEKER_SEGMENTS = 96;
    static final int VIEW_SEGMENTS = 80;
    private static final ResourceLocation PROFILE = ResourceLocation.fromNamespaceAndPath(
            "create_fire_control", "infrared_line_profile");
    private static final double[] COS = new double[RANGE_SEGMENTS + 1];
    /**
     * At this point clone only copies an all-zero array of the right length; the static block
     * fills the tables afterwards.
     */
    private static final double[] SIN = COS.clone();
    private static final double[] SMALL_COS = new double[SEEKER_SEGMENTS + 1];
    private static final double[] SMALL_SIN = SMALL_COS.clone();
    private static final double[] VIEW_COS = new double[VIEW_SEGMENTS + 1];
    private static final double[] VIEW_SIN = VIEW_COS.clone();
    /**
     * Scratch range-ring points and their radial normals, written by projectRange and read by
     * range.
     */
    private static final double[] X = new double[COS.length];
    private static final double[] Y = X.clone();
    private static final double[] NX = X.clone();
    private static final double[] NY = X.clone();
    /**
     * Piecewise-linear lookup tables sampled by profile, with DISTANCE as the shared axis from 0
     * to 3.
     */
    private static final double[] DISTANCE = {0.0, 0.75, 1.0, 1.25, 1.5, 1.75, 2.0, 2.25, 2.5, 2.75, 3.0};
    private static final double[] GREEN_WEIGHT = {0.95, 0.95, 0.894, 0.717, 0.486, 0.248, 0.058, 0.0, 0.0, 0.0, 0.0};
    private static final double[] COVERAGE = {0.95, 0.95, 0.939, 0.902, 0.826, 0.653, 0.410, 0.199, 0.047, 0.0, 0.0};

    static {
        circleTable(COS, SIN);
        circleTable(SMALL_COS, SMALL_SIN);
        circleTable(VIEW_COS, VIEW_SIN);
    }

    private static void circleTable(double[] cosine, double[] sine) {
        for (int i = 0; i < cosine.length; i++) {
            double angle = Math.PI * 2.0 * i / (cosine.length - 1);
            cosine[i] = Math.cos(angle);
            sine[i] = Math.sin(angle);
        }
    }

    /**
     * Interpolates linearly within the span that holds distance. For COVERAGE at 1.1 that is the
     * 1.0 to 1.25 span, so t = 0.4 and the result is 0.939 + 0.4 × (0.902 − 0.939) ≈ 0.924.
     * Distances past 3.0 return 0.
     */
    private static double profile(double[] values, double distance) {
        for (int i = 1; i < DISTANCE.length; i++) {
            if (distance <= DISTANCE[i]) {
                double t = (distance - DISTANCE[i - 1]) / (DISTANCE[i] - DISTANCE[i - 1]);
                return values[i - 1] + t * (values[i] - values[i - 1]);
            }
        }
        return 0.0;
    }

    private static boolean textureReady;

    private static void texture() {
        // Built once; the flag is set only after the texture has been registered.
        if (textureReady) {
            return;
        }
        // 128 texels run across the stroke width, with one row per stroke style: row 0 comes from
        // the tables and row 1 from the formulas below.
        NativeImage pixels = new NativeImage(128, 2, false);
        for (int x = 0; x < pixels.getWidth(); x++) {
            // Distance from the texel centre to the strip centre, from about 0.008 in the middle
            // to about 0.99 at either edge, so each row is symmetric.
            double distance = Math.abs((x + 0.5) / pixels.getWidth() * 2.0 - 1.0);
            double coverage = InfraredHudMesh.profile(COVERAGE, distance * 3.0);
            double core = InfraredHudMesh.profile(GREEN_WEIGHT, distance * 3.0);
            pixels.setPixelRGBA(x, 0, pixel(core, coverage));

            double stroke = distance * 4.0;
            // Row 1 lays a fading core over a halo alpha. At stroke 1.0 the core is 0.61 × 0.78 ≈
            // 0.48 and the halo is 0.08 + 0.48 × 0.25 = 0.2, so alpha ≈ 0.48 + 0.2 × 0.52 ≈ 0.58.
            double weightedCore = 0.61 * Math.clamp((1.9 - stroke) / 1.15, 0.0, 1.0);
            double coreAlpha = stroke <= 0.75 ? 0.08 : stroke <= 1.25 ? 0.08 + 0.48 * (stroke - 0.75)
                    : 0.32 * Math.clamp((3.6 - stroke) / 2.35, 0.0, 1.0);
            pixels.setPixelRGBA(x, 1, pixel(weightedCore, weightedCore + coreAlpha * (1.0 - weightedCore)));
        }
        DynamicTexture texture = new DynamicTexture(pixels);
        Minecraft.getInstance().getTextureManager().register(PROFILE, texture);
        // Linear filtering without mipmaps blends neighbouring texels across the strip width.
        texture.setFilter(true, false);
        textureReady = true;
    }

    private static int pixel(double core, double coverage) {
        int alpha = (int) Math.round(Math.clamp(coverage, 0.0, 1.0) * 255.0);
        // The grey level is core divided by coverage, so under the standard alpha blend set in
        // begin the drawn intensity comes out at about core; alpha 0 skips the division.
        int green = alpha == 0 ? 0 : (int) Math.round(Math.clamp(core / coverage, 0.0, 1.0) * 255.0);
        // The same value goes into all three color channels, so channel order does not matter and
        // the vertex color tints the grey.
        return alpha << 24 | green << 16 | green << 8 | green;
    }

    private static Matrix4f pose;
    private static double left;
    private static double right;
    private static double top;
    private static double bottom;
    private static int emittedSegments;

    private static void begin(GuiGraphics graphics, double aspect) {
        texture();
        // Pending GUI draws are flushed first so they keep their order relative to this direct
        // draw.
        graphics.flush();
        graphics.pose().pushPose();
        // Maps 1440 reference units to the GUI height and centres a 2560-wide area. With a 540x270
        // GUI the scale is 0.1875 and x shifts by (540 − 480) / 2 = 30.
        float scale = (float) (graphics.guiHeight() / 1440.0);
        graphics.pose().translate((graphics.guiWidth()
                - 2560.0 * scale) * 0.5, 0.0, 0.0);
        graphics.pose().scale(scale, scale, 1.0F);
        // Captured after the transforms; vertex uses it until finish clears it.
        pose = graphics.pose().last().pose();
        // Clip bounds cover the visible width plus 4 units on each side. Aspect 16/9 gives left −4
        // and right 2564, and aspect 4/3 gives 316 and 2244.
        left = (2560.0
                - 1440.0 * aspect) / 2.0 - 4.0;
        right = 2560.0 - left;
        top = -4.0;
        bottom = 1444.0;
        vertices = null;
        emittedSegments = 0;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Culling is off so that quads are shown whichever way their vertices wind.
        RenderSystem.disableCull();
        RenderSystem.setShaderColor(1, 1, 1, 1);
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, PROFILE);
    }

    private static void finish(GuiGraphics graphics) {
        // vertices is non-null only after a segment has appended a quad, so an empty draw uploads
        // nothing.
        if (vertices != null) {
            BufferUploader.drawWithShader(vertices.buildOrThrow());
        }
        vertices = null;
        pose = null;
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        // Pops the pose pushed in begin.
        graphics.pose().popPose();
    }

    static void render(GuiGraphics graphics, InfraredTargeting.Frame frame, int color,
            double seekerX, double seekerY, boolean rings, boolean view) {
        // With neither part requested, no texture or render state is touched.
        if (!rings && !view) {
            return;
        }
        begin(graphics, frame.aspect());
        if (rings) {
            range(frame, color);
            // limitSeeker may return null, in which case only the range ring is drawn.
            Vec3 limited = frame.limitSeeker(seekerX, seekerY);
            if (limited != null) {
                circle(limited.x, limited.y, 40.0, color, false);
            }
        }
        if (view) {
            // The view circle uses the frame's own seeker position, the 80-segment table, the
            // wider stroke and texture row 1.
            circle(frame.seekerX(), frame.seekerY(), 28.5, -15401216, true);
        }
        finish(graphics);
    }

    static void view(GuiGraphics graphics, double seekerX, double seekerY) {
        // Takes the aspect from the GUI size because there is no frame here.
        begin(graphics, (double) graphics.guiWidth() / graphics.guiHeight());
        circle(seekerX, seekerY, 28.5, -15401216, true);
        finish(graphics);
    }

    /**
     * Counts quads since the last begin, so it reflects a draw only when read after that draw.
     */
    static int lastEmittedSegments() {
        return emittedSegments;
    }

    private static void range(InfraredTargeting.Frame frame, int color) {
        projectRange(frame);
        for (int i = 0; i < RANGE_SEGMENTS; i++) {
            // Each segment uses the per-point radial normals, half width 3 and v = 0.25. In the
            // 2-row texture that is the centre of row 0, so filtering does not mix in row 1.
            segment(X[i], Y[i], X[i + 1], Y[i + 1], NX[i], NY[i], NX[i + 1], NY[i + 1],
                    3.0, 0.25F, color);
        }
    }

    /**
     * Fills the cached range ring points; they are all NaN when the frame has no
     * projected range circle.
     */
    static void projectRange(InfraredTargeting.Frame frame) {
        Vec3 circle = frame.rangeHudCircle();
        for (int i = 0; i <= RANGE_SEGMENTS; i++) {
            // The frame's circle holds its centre in x and y and its radius in z. NaN points make
            // segment skip every quad, and the normals stay the unit radial direction either way.
            X[i] = circle == null ? Double.NaN : circle.x + circle.z * COS[i];
            Y[i] = circle == null ? Double.NaN : circle.y + circle.z * SIN[i];
            NX[i] = COS[i];
            NY[i] = SIN[i];
        }
    }

    private static void circle(double centerX, double centerY, double radius, int color,
            boolean viewSpace) {
        // View space uses the 80-segment table, half width 4 and row 1 (v = 0.75); otherwise the
        // circle has 96 segments, half width 3 and row 0.
        double[] cosine = viewSpace ? VIEW_COS : SMALL_COS;
        double[] sine = viewSpace ? VIEW_SIN : SMALL_SIN;
        for (int i = 0; i < cosine.length - 1; i++) {
            segment(centerX + radius * cosine[i], centerY + radius * sine[i],
                    centerX + radius * cosine[i + 1], centerY + radius * sine[i + 1],
                    cosine[i], sine[i], cosine[i + 1], sine[i + 1],
                    viewSpace ? 4.0 : 3.0, viewSpace ? 0.75F : 0.25F, color);
        }
    }

    private static BufferBuilder vertices;

    private static void segment(double rawX0, double rawY0, double rawX1, double rawY1,
            double nx0, double ny0, double nx1, double ny1, double halfWidth, float row, int color) {
        if (!Double.isFinite(rawX0) || !Double.isFinite(rawY0)
                || !Double.isFinite(rawX1) || !Double.isFinite(rawY1)) {
            // Segments with an unprojected endpoint are skipped.
            return;
        }
        // Clips the segment by narrowing the parameter range [t0, t1] against the x slab and then
        // the y slab (Liang–Barsky). For x from −10 to 10 with left −4 and right 2564, a = 0.3 and
        // b = 128.7, so t0 = 0.3 and the segment starts at x = −4.
        double t0 = 0.0;
        double t1 = 1.0;
        double dx = rawX1 - rawX0;
        double dy = rawY1 - rawY0;
        // A nearly vertical segment cannot be clipped through x, so it is kept whole or dropped
        // according to its x.
        if (Math.abs(dx) < 1.0e-12) {
            if (rawX0 < left || rawX0 > right) {
                return;
            }
        } else {
            double a = (left - rawX0) / dx;
            double b = (right - rawX0) / dx;
            t0 = Math.max(t0, Math.min(a, b));
            t1 = Math.min(t1, Math.max(a, b));
        }
        if (Math.abs(dy) < 1.0e-12) {
            if (rawY0 < top || rawY0 > bottom) {
                return;
            }
        } else {
            double a = (top - rawY0) / dy;
            double b = (bottom - rawY0) / dy;
            t0 = Math.max(t0, Math.min(a, b));
            t1 = Math.min(t1, Math.max(a, b));
        }
        // An empty or inverted range means no part lies inside the bounds.
        if (t0 >= t1) {
            return;
        }

        double x0 = rawX0 + dx * t0;
        double y0 = rawY0 + dy * t0;
        double x1 = rawX0 + dx * t1;
        double y1 = rawY0 + dy * t1;
        // Normals are interpolated with the same t and not renormalised, so a clipped end takes a
        // direction between its two endpoint normals.
        double startNx = nx0 + (nx1 - nx0) * t0;
        double startNy = ny0 + (ny1 - ny0) * t0;
        double endNx = nx0 + (nx1 - nx0) * t1;
        double endNy = ny0 + (ny1 - ny0) * t1;

        // The buffer starts on the first surviving segment, and every later segment appends to it
        // until finish.
        if (vertices == null) {
            vertices = Tesselator.getInstance().begin(
                    VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        }
        // The −normal side gets u = 0 and the +normal side u = 1, so the 128-texel profile spans
        // the full 2 × halfWidth stroke. Only the centre line is clipped, so the widened edges can
        // reach halfWidth past the bounds.
        vertex(x0 - startNx * halfWidth, y0 - startNy * halfWidth, 0.0F, row, color);
        vertex(x1 - endNx * halfWidth, y1 - endNy * halfWidth, 0.0F, row, color);
        vertex(x1 + endNx * halfWidth, y1 + endNy * halfWidth, 1.0F, row, color);
        vertex(x0 + startNx * halfWidth, y0 + startNy * halfWidth, 1.0F, row, color);
        emittedSegments++;
    }

    private static void vertex(double x, double y, float u, float v, int color) {
        // Needs pose and vertices to be set, so it works only between begin and finish with a
        // started buffer.
        vertices.addVertex(pose, (float) x, (float) y, 0.0F).setUv(u, v).setColor(color);
    }

    private InfraredHudMesh() {
    }
}
