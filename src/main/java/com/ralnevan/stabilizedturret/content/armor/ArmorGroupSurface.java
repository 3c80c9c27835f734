/*
 * Builds per-block surface documents from a multi-block shape without any solid operations. Each
 * triangle of the geometry is clipped to a 16-pixel block cell, snapped to thousandths of a pixel
 * in cell-local coordinates, and fan-triangulated. cut pairs each surface with the geometry's
 * collision boxes at that block's pixel origin, while surfaceCell alone serves
 * ArmorGroupGeometry's fallback path.
 */
package com.ralnevan.stabilizedturret.content.armor;

import com.ralnevan.stabilizedturret.copypoly.api.PolyShape;
import com.ralnevan.stabilizedturret.copypoly.api.VertexType;
import com.ralnevan.stabilizedturret.copypoly.geometry.Polyhedron;
import com.ralnevan.stabilizedturret.copypoly.geometry.ShapeBounds;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** Extracts per-block surfaces from a multi-block solid. */
final class ArmorGroupSurface {
    static final String TAG = "FireControlGroupSurface";

    record Cell(PolyShape document, List<Polyhedron.Box> collision) {
    }

    /**
     * Uses uncheckedGeometry. A repeated offset overwrites its earlier entry, and Map.copyOf
     * returns an unmodifiable map without insertion order.
     */
    static Map<BlockPos, Cell> cut(PolyShape shape, List<BlockPos> offsets) {
        Polyhedron geometry = shape.uncheckedGeometry();
        LinkedHashMap<BlockPos, Cell> result = new LinkedHashMap<>();
        for (BlockPos offset : offsets) {
            Vec3 origin = Vec3.atLowerCornerOf(offset).scale(16.0D);
            result.put(
                    offset,
                    new Cell(
                            surfaceCell(shape, geometry, offset),
                            geometry.collisionBoxesAt(origin.x, origin.y, origin.z)));
        }
        return Map.copyOf(result);
    }

    /** Clips the geometry's triangles to one block cell and builds a surface document from them. */
    static PolyShape surfaceCell(PolyShape shape, Polyhedron geometry, BlockPos offset) {
        // origin is the block's lower corner in pixels, the frame the geometry's points are
        // compared in.
        Vec3 origin = Vec3.atLowerCornerOf(offset).scale(16.0D);
        PolyShape.Builder builder = PolyShape.builder();
        LinkedHashMap<Polyhedron.Point, Integer> vertices = new LinkedHashMap<>();
        ArrayList<Polyhedron.Triangle> faces = new ArrayList<>();
        for (Polyhedron.Triangle triangle : geometry.triangles()) {
            List<Vec3> polygon = new ArrayList<>();
            for (int id : triangle.indices()) {
                Polyhedron.Point point = geometry.points().get(id);
                polygon.add(new Vec3(point.x(), point.y(), point.z()));
            }
            for (int axis = 0; axis < 3; axis++) {
                double low = component(origin, axis);
                // Each axis clips twice, keeping points at or above low and then at or below
                // low+16; a triangle wholly outside ends with fewer than 3 points and is skipped.
                polygon = clip(clip(polygon, axis, low, true), axis, low + 16.0D, false);
            }
            if (polygon.size() < 3) {
                continue;
            }
            ArrayList<Integer> ids = new ArrayList<>();
            for (Vec3 point : polygon) {
                Vec3 local = point.subtract(origin);
                Polyhedron.Point p = ShapeBounds.BLOCK.point(
                        pixel(local.x),
                        pixel(local.y),
                        pixel(local.z));
                // Points are deduplicated after snapping, so a vertex shared by neighbouring
                // clipped triangles gets one builder index.
                ids.add(vertices.computeIfAbsent(p, key -> builder.addVertex(VertexType.NORMAL, key)));
            }
            // Fans from the first point, which works because clipping a triangle by axis planes
            // leaves a convex polygon. Five points give (0,1,2), (0,2,3) and (0,3,4), and any
            // triangle whose snapped corners coincide is skipped.
            for (int i = 1; i + 1 < ids.size(); i++) {
                int a = ids.getFirst();
                int b = ids.get(i);
                int c = ids.get(i + 1);
                if (a != b && b != c && a != c) {
                    faces.add(new Polyhedron.Triangle(a, b, c));
                }
            }
        }
        // Editable vertices inside the cell or on its boundary are kept so that
        // triangles in this cell can reference them.
        for (PolyShape.Vertex vertex : shape.vertices()) {
            Polyhedron.Point p = vertex.position();
            Vec3 local = new Vec3(p.x(), p.y(), p.z()).subtract(origin);
            if (local.x < 0.0D || local.x > 16.0D || local.y < 0.0D
                    || local.y > 16.0D || local.z < 0.0D || local.z > 16.0D) {
                continue;
            }
            Polyhedron.Point point = ShapeBounds.BLOCK.point(
                    pixel(local.x), pixel(local.y), pixel(local.z));
            // A position already added by a clipped triangle keeps its NORMAL type, since
            // computeIfAbsent leaves the first entry.
            vertices.computeIfAbsent(point, key -> builder.addVertex(vertex.type(), key));
        }
        builder.meshFaces(faces);
        return builder.build();
    }

    private static double pixel(double value) {
        // Clamps to the cell before rounding to thousandths, so 3.14159 becomes 3.142 and 16.0004
        // becomes 16.0.
        return Math.round(Math.clamp(value, 0.0D, 16.0D) * 1000.0D) / 1000.0D;
    }

    private static double component(Vec3 point, int axis) {
        return axis == 0 ? point.x : axis == 1 ? point.y : point.z;
    }

    /**
     * Runs one Sutherland–Hodgman pass: lower keeps points with coordinate at or above limit,
     * otherwise at or below it. A crossing edge adds the point at fraction
     * before/(before−distance); x from −4 to 4 with limit 0 gives 0.5, the point at x=0. The signs
     * always differ on a crossing, so the denominator is never zero.
     */
    private static List<Vec3> clip(List<Vec3> polygon, int axis, double limit, boolean lower) {
        if (polygon.isEmpty()) {
            return polygon;
        }
        ArrayList<Vec3> result = new ArrayList<>();
        Vec3 previous = polygon.getLast();
        double before = component(previous, axis) - limit;
        for (Vec3 point : polygon) {
            double distance = component(point, axis) - limit;
            boolean had = lower ? before >= 0.0D : before <= 0.0D;
            boolean has = lower ? distance >= 0.0D : distance <= 0.0D;
            if (has != had) {
                result.add(previous.lerp(point, before / (before - distance)));
            }
            if (has) {
                result.add(point);
            }
            previous = point;
            before = distance;
        }
        return result;
    }

    private ArmorGroupSurface() {
    }
}
