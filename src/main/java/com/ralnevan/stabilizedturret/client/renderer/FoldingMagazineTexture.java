/*
 * Computes texture coordinates for folding magazine faces after an orientation has turned them,
 * and reads how a baked quad's texture is laid out on a block side. project picks the block side
 * nearest the turned face normal and takes that side's U and V directions from Axes. It rotates
 * those directions onto the tilted face with tilt, then writes each vertex's U and V in the 0 to
 * 16 texel range. Tile.fromQuad measures a BakedQuad's UV layout against the same Axes. Tile.map
 * and Uv.rotate then apply that swap, mirroring and quarter-turn rotation to a span.
 */
package com.ralnevan.stabilizedturret.client.renderer;

import com.ralnevan.stabilizedturret.content.magazine.FoldingMagazineGeometry;
import com.ralnevan.stabilizedturret.content.magazine.FoldingMagazineOrientation;

import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

final class FoldingMagazineTexture {
    private FoldingMagazineTexture() {
    }

    /** Projects the folded corners across the angled quad, then maps it to block UV space. */
    static List<FoldingMagazineGeometry.Vertex> project(
            FoldingMagazineGeometry.Face face,
            FoldingMagazineOrientation orientation) {
        // The face normal after orientation; every later step measures against it.
        Vec3 normal = orientation.vector(face.normal());
        // The nearest axis-aligned side decides which texture axes to use; for example, a normal
        // of (0.2, 0.9, 0.1) selects UP.
        Direction side = Direction.getNearest(normal.x, normal.y, normal.z);
        Axes axes = Axes.of(side);

        Vec3 undisturbed = Vec3.atLowerCornerOf(side.getNormal());
        // With k = side × normal and scale 1/(1 + cos), tilt becomes the Rodrigues rotation that
        // carries the side normal onto the face normal without normalising k. Because side is the
        // nearest direction, the dot product is positive for any nonzero normal, so the
        // denominator stays above 1. With no tilt, k is zero and the folded axes equal the flat
        // ones.
        Vec3 axis = undisturbed.cross(normal);
        double tiltScale = 1.0 / (1.0 + undisturbed.dot(normal));
        Vec3 foldedU = tilt(axes.u, axis, tiltScale);
        Vec3 foldedV = tilt(axes.v, axis, tiltScale);

        // The normal scaled by the first vertex's offset along it; for a unit normal this is the
        // point of the face plane nearest the origin.
        Vec3 undisturbedPlanePoint = normal.scale(orientation.point(face.vertices().getFirst().position()).dot(normal));

        return face.vertices().stream().map(vertex -> {
            Vec3 tiltedPoint = orientation.point(vertex.position());
            Vec3 sourcePlaneOffset = tiltedPoint.subtract(undisturbedPlanePoint);
            // The plane point is projected on the flat axes, while in-plane offsets use the folded
            // axes, so distances along the tilted face come out as flat texture distances. The
            // offset of 1 on reversed axes keeps values in 0..1; for example, on NORTH, x = 0.25
            // gives u = 0.75.
            double blockU = axes.uOffset + undisturbedPlanePoint.dot(axes.u) + sourcePlaneOffset.dot(foldedU);
            double blockV = axes.vOffset + undisturbedPlanePoint.dot(axes.v) + sourcePlaneOffset.dot(foldedV);
            // Scaling by 16 gives texel units; the vertex position itself is returned unchanged.
            return new FoldingMagazineGeometry.Vertex(vertex.position(), blockU * 16.0, blockV * 16.0);
        }).toList();
    }

    /**
     * Returns t + k×t + scale·k×(k×t), the rotation of the tangent described where the axis and
     * scale are computed.
     */
    private static Vec3 tilt(Vec3 tangent, Vec3 axis, double projectiveScale) {
        Vec3 horizontal = axis.cross(tangent);
        return tangent.add(horizontal).add(axis.cross(horizontal).scale(projectiveScale));
    }

    /**
     * swap means texture U runs along the side's V axis; flipU and flipV mirror each texture axis
     * within the 16-texel tile.
     */
    record Tile(boolean swap, boolean flipU, boolean flipV) {
        static final Tile DEFAULT = new Tile(false, false, false);

        static Tile fromQuad(Direction side, BakedQuad quad) {
            Axes axes = Axes.of(side);
            int[] data = quad.getVertices();
            // The int array holds four vertices. Each vertex has its position in its first three
            // ints and its U and V at offsets 4 and 5, all stored as float bits.
            int stride = data.length / 4;
            Vec3 origin = position(data, 0);
            Vec3 alongFirst = position(data, stride).subtract(origin);
            Vec3 alongSecond = position(data, stride * 2).subtract(origin);
            double first1 = alongFirst.dot(axes.u);
            double second1 = alongFirst.dot(axes.v);
            double first2 = alongSecond.dot(axes.u);
            double second2 = alongSecond.dot(axes.v);
            // This is the determinant of the two quad edges projected on the side's axes. A
            // near-zero value means the edges are collinear in that plane, so no layout can be
            // solved and DEFAULT is used.
            double determinant = first1 * second2 - first2 * second1;
            if (Math.abs(determinant) < 1.0e-8) {
                return DEFAULT;
            }

            double du1 = uv(data, stride + 4) - uv(data, 4);
            double du2 = uv(data, stride * 2 + 4) - uv(data, 4);
            double dv1 = uv(data, stride + 5) - uv(data, 5);
            double dv2 = uv(data, stride * 2 + 5) - uv(data, 5);
            // Cramer's rule solves for how texture U (u1, v1) and texture V (u2, v2) change per
            // unit along the side's U and V axes.
            double u1 = (du1 * second2 - du2 * second1) / determinant;
            double v1 = (du2 * first1 - du1 * first2) / determinant;
            double u2 = (dv1 * second2 - dv2 * second1) / determinant;
            double v2 = (dv2 * first1 - dv1 * first2) / determinant;
            // Swap is chosen when texture U changes faster along the side's V axis than along its
            // U axis. Each flip is the sign of the derivative that the texture axis actually
            // follows.
            boolean swap = Math.abs(v1) > Math.abs(u1);
            return new Tile(swap, (swap ? v1 : u1) < 0.0, (swap ? u2 : v2) < 0.0);
        }

        /**
         * For example, with spanU 4, spanV 10, swap set and flipU set, the tile values become (10,
         * 4), then (6, 4), before any rotation.
         */
        Uv map(double spanU, double spanV, int rotationQuarterTurns) {
            float tileU = (float)(swap ? spanV : spanU);
            float tileV = (float)(swap ? spanU : spanV);
            return new Uv(flipU ? 16.0F - tileU : tileU, flipV ? 16.0F - tileV : tileV)
                    .rotate(rotationQuarterTurns);
        }

        private static Vec3 position(int[] data, int index) {
            // Decodes the three position floats; uv serves as a general float reader for the
            // packed array.
            return new Vec3(uv(data, index), uv(data, index + 1), uv(data, index + 2));
        }

        private static float uv(int[] data, int index) {
            return Float.intBitsToFloat(data[index]);
        }
    }

    record Uv(float u, float v) {
        /**
         * Turns a texel coordinate by quarter turns inside the 16×16 tile; for example, one turn
         * takes (4, 10) to (6, 4). Any other turn count, including negative values, leaves the
         * coordinate unchanged.
         */
        Uv rotate(int turns) {
            return switch (turns) {
                case 1 -> new Uv(16.0F - v, u);
                case 2 -> new Uv(16.0F - u, 16.0F - v);
                case 3 -> new Uv(v, 16.0F - u);
                default -> this;
            };
        }
    }

    /**
     * These are each side's world directions for texture U and V. An offset of 1 accompanies each
     * reversed axis so that coordinates stay in 0..1; for example, on DOWN, z = 0 maps to v = 1.
     */
    private record Axes(Vec3 u, Vec3 v, int uOffset, int vOffset) {
        private static final Vec3 X = new Vec3(1.0, 0.0, 0.0);
        private static final Vec3 Y = new Vec3(0.0, 1.0, 0.0);
        private static final Vec3 Z = new Vec3(0.0, 0.0, 1.0);

        static Axes of(Direction side) {
            return switch (side) {
                case UP -> new Axes(X, Z, 0, 0);
                case DOWN -> new Axes(X, Z.reverse(), 0, 1);
                case NORTH -> new Axes(X.reverse(), Y.reverse(), 1, 1);
                case SOUTH -> new Axes(X, Y.reverse(), 0, 1);
                case WEST -> new Axes(Z, Y.reverse(), 0, 1);
                case EAST -> new Axes(Z.reverse(), Y.reverse(), 1, 1);
            };
        }
    }
}
