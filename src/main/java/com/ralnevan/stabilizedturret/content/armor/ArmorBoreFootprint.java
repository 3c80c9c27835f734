/*
 * Computes which unit armor tiles a square bore crosses and rebuilds the hole in each tile's local
 * coordinates. Tiles are laid along the bore's dominant axis, within the slab 0–1 on that axis.
 * The four corners of the cross-section are slid onto both faces of the slab to bound the
 * candidate tiles. Each candidate is kept if the hole's classify result is non-negative. Its
 * center is then shifted into the tile's frame and moved along the bore toward the tile's middle.
 */
package com.ralnevan.stabilizedturret.content.armor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Maps one projected weapon bore across all armor tiles; a cut exists in every tile its area overlaps. */
public final class ArmorBoreFootprint {
    private static final double EPS = 1.0E-8;

    public record Cut(BlockPos offset, ArmorHole hole) {}

    public static List<Cut> cuts(ArmorHole bore) {
        var d = bore.direction();
        // The dominant axis is the largest absolute direction component, with ties going to x,
        // then y.
        var axis = Math.abs(d.x) >= Math.abs(d.y) && Math.abs(d.x) >= Math.abs(d.z) ? 0
                : Math.abs(d.y) >= Math.abs(d.z) ? 1 : 2;
        var along = coord(d, axis);
        var min = new double[] { Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY };
        var max = new double[] { Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY };
        for (var alongEdge : new int[] { -1, 1 })
            for (var acrossEdge : new int[] { -1, 1 }) {
                // The corners sit at ±width/2 along u and v, so the cross-section is a width ×
                // width square.
                var corner = bore.center()
                        .add(bore.u().scale(alongEdge * bore.width() / 2D))
                        .add(bore.v().scale(acrossEdge * bore.width() / 2D));
                for (var plane = 0; plane <= 1; plane++) {
                    // Moves the corner along the bore until its dominant coordinate is 0, and
                    // again until it is 1, bounding where the section crosses the slab.
                    var point = corner.add(d.scale((plane - coord(corner, axis)) / along));
                    for (var i = 0; i < 3; i++) {
                        min[i] = Math.min(min[i], coord(point, i));
                        max[i] = Math.max(max[i], coord(point, i));
                    }
                }
            }
        var lo = new int[3];
        var hi = new int[3];
        for (var i = 0; i < 3; i++) {
            // The dominant axis is pinned to the single layer 0. EPS shrinks the box so an exact
            // boundary does not add a tile: a maximum of 2.0 floors to 1.
            lo[i] = i == axis ? 0 : (int) Math.floor(min[i] + EPS);
            hi[i] = i == axis ? 0 : (int) Math.floor(max[i] - EPS);
        }
        var result = new ArrayList<Cut>();
        for (var x = lo[0]; x <= hi[0]; x++)
            for (var y = lo[1]; y <= hi[1]; y++)
                for (var z = lo[2]; z <= hi[2]; z++) {
                    var offset = new BlockPos(x, y, z);
                    if (bore.classify(new AABB(offset)) >= 0) {
                        // Shifts the center into tile-local coordinates, then slides it along the
                        // direction until its projection onto the bore matches the tile center
                        // (0.5, 0.5, 0.5).
                        var center = bore.center().subtract(Vec3.atLowerCornerOf(offset));
                        center = center.add(d.scale(new Vec3(0.5D, 0.5D, 0.5D).subtract(center).dot(d)));
                        result.add(new Cut(offset, new ArmorHole(center, bore.u(), bore.v(), bore.width())));
                    }
                }
        return List.copyOf(result);
    }

    private static double coord(Vec3 p, int axis) {
        return axis == 0 ? p.x : axis == 1 ? p.y : p.z;
    }

    private ArmorBoreFootprint() {}
}
