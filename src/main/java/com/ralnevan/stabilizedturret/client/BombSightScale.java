/*
 * Finds the world radius of a flat horizontal disc, centred on a camera-relative point, whose
 * projected size on screen matches a fixed fraction of the screen height. worldRadius multiplies
 * projection and view into one matrix and projects the centre once. It makes a first guess from
 * the vertical focal scale, doubles that guess until the disc is big enough, then bisects on the
 * radius. Each trial size comes from diameter, which projects 64 precomputed rim points. The
 * result is 0 when the aspect, the centre depth or the projection is unusable, or when no radius
 * fits in front of the camera.
 */
package com.ralnevan.stabilizedturret.client;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/** Finds the world radius of a horizontal disc around a camera-relative point
 * whose projected diameter matches {@link #SCREEN_DIAMETER}. */
public final class BombSightScale {

    /** Target projected diameter as a fraction of the screen height. */
    public static final double SCREEN_DIAMETER = 0.13541666666666666;
    /**
     * Unit-circle lookup tables filled once by the static block; diameter scales them by the
     * radius to get rim offsets in x and z.
     */
    private static final int SAMPLES = 64;
    private static final double[] COS = new double[SAMPLES];
    private static final double[] SIN = new double[SAMPLES];

    static {
        for (int i = 0; i < SAMPLES; i++) {
            COS[i] = Math.cos(2.0 * Math.PI * i / SAMPLES);
            SIN[i] = Math.sin(2.0 * Math.PI * i / SAMPLES);
        }
    }

    private BombSightScale() {}

    public static double worldRadius(Vec3 relativeCentre, Matrix4fc view,
            Matrix4fc projection, double aspect) {
        if (aspect <= 0.0 || !Double.isFinite(aspect)) return 0.0;
        // Projection times view, so the view transform applies first and m maps a camera-relative
        // point straight to clip space.
        final Matrix4f m = new Matrix4f(projection).mul(view);
        final double cx = m.m00() * relativeCentre.x + m.m10() * relativeCentre.y
                + m.m20() * relativeCentre.z + m.m30();
        final double cy = m.m01() * relativeCentre.x + m.m11() * relativeCentre.y
                + m.m21() * relativeCentre.z + m.m31();
        final double cw = m.m03() * relativeCentre.x + m.m13() * relativeCentre.y
                + m.m23() * relativeCentre.z + m.m33();
        // Vertical projection scale: a radius r at clip depth cw spans about r*focal/cw of the
        // screen height, so cw*SCREEN_DIAMETER/focal below is the first guess.
        final double focal = Math.abs(projection.m11());
        if (!Double.isFinite(cx) || !Double.isFinite(cy) || !Double.isFinite(cw)
                || cw <= 0.001 || !(focal > 1.0e-6)) return 0.0;
        // Rate at which clip w changes per block of disc radius, since rim points shift w by m03*x
        // + m23*z.
        final double zVariation = Math.hypot(m.m03(), m.m23());
        // Keeps every sample of the disc in front of the camera.
        final double forwardLimit =
                zVariation > 1.0e-9 ? cw * 0.99 / zVariation : Double.MAX_VALUE;
        double hi = Math.min(forwardLimit, cw * SCREEN_DIAMETER / focal);
        // Grow the upper bound until the disc is large enough, then bisect.
        for (int i = 0;
                i < 32
                        && diameter(m, cx, cy, cw, hi, aspect)
                                < SCREEN_DIAMETER;
                i++) {
            // Once the bound is capped at forwardLimit and the disc is still too small, no usable
            // radius exists.
            if (hi >= forwardLimit) return 0.0;
            hi = Math.min(forwardLimit, hi * 2.0);
        }
        double lo = 0.0;
        // Each of the 24 halvings narrows the bracket, leaving it 2^-24 of its starting width.
        for (int i = 0; i < 24; i++) {
            final double radius = (lo + hi) * 0.5;
            if (diameter(m, cx, cy, cw, radius, aspect) < SCREEN_DIAMETER) {
                lo = radius;
            } else hi = radius;
        }
        return (lo + hi) * 0.5;
    }

    /**
     * Returns half the larger projected extent in NDC, which is a fraction of screen height, or
     * infinity when any rim point is near or behind the camera so the search treats it as too
     * large.
     */
    private static double diameter(Matrix4fc m, double cx, double cy,
            double cw, double radius, double aspect) {
        double minX = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < SAMPLES; i++) {
            final double x = radius * COS[i];
            final double z = radius * SIN[i];
            final double w = cw + m.m03() * x + m.m23() * z;
            if (w <= 1.0e-4) return Double.POSITIVE_INFINITY;
            final double px = (cx + m.m00() * x + m.m20() * z) / w;
            final double py = (cy + m.m01() * x + m.m21() * z) / w;
            minX = Math.min(minX, px);
            maxX = Math.max(maxX, px);
            minY = Math.min(minY, py);
            maxY = Math.max(maxY, py);
        }
        // Horizontal NDC span times aspect puts it in height units; an x span of 0.1 at aspect
        // 16/9 counts as about 0.178.
        return Math.max((maxX - minX) * aspect, maxY - minY) * 0.5;
    }
}
