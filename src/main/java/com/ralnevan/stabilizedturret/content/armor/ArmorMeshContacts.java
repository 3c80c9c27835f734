/*
 * Turns an ArmorMesh into axis-aligned collision boxes inside the unit cube. The volume path first
 * casts one ray along X through each Y/Z cell center of a 64-per-axis grid to find the X intervals
 * that lie inside the mesh. It then marks every grid cell that a mesh triangle overlaps and cuts
 * those intervals at the marked cells. The cells that remain are merged first into Y spans per X
 * run and Z layer, then into Z ranges. The surface path instead passes fan-triangulated, quantized
 * faces to Polyhedron and rescales its boxes from the 0–16 range back to 0–1.
 */
package com.ralnevan.stabilizedturret.content.armor;

import com.ralnevan.stabilizedturret.copypoly.geometry.Polyhedron;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Rasterizes a mesh into a list of axis-aligned collision boxes. */
public final class ArmorMeshContacts {
    /**
     * Grid cells per axis, so each cell is 1/64 wide; flat grids use the index (z*N + y)*N + x.
     */
    private static final int N = 64;

    /**
     * Converts the rasterized filled volume into per-Z/X rows, then unions equal Y
     * spans and equal XY slabs. A row is cut at every boundary cell, so only cells
     * between boundary cells become collision volume.
     */
    public static List<AABB> build(ArmorMesh mesh) {
        // The boundary grid uses index (z*N + y)*N + x and the ray grid uses z*N + y, matching the
        // loops below.
        boolean[] boundary = boundaryCells(mesh);
        List<ArmorMesh.Range>[] rays = rasterize(mesh);
        HashMap<Row, List<int[]>> rows = new HashMap<>();
        for (int z = 0; z < N; z++) for (int y = 0; y < N; y++) {
            for (ArmorMesh.Range interval : rays[z * N + y]) {
                // Only whole cells inside the interval are kept: min 0.1 gives ceil(6.4) = 7 and
                // max 0.5 gives floor(32) = 32, so cells 7 to 31; the 1e-7 tolerance stops an
                // endpoint that sits on a cell edge from losing that cell to rounding.
                int startX = Math.clamp((int) Math.ceil(interval.min() * N - 1e-7), 0, N);
                int endX = Math.clamp((int) Math.floor(interval.max() * N + 1e-7), 0, N);
                if (endX <= startX) continue;
                int run = startX;
                // x runs one past the last cell so the final run is flushed at endX; a boundary
                // cell ends the current run and is itself excluded, because run restarts at x + 1.
                for (int x = startX; x <= endX; x++) {
                    if (x < endX && !boundary[(z * N + y) * N + x]) continue;
                    if (x > run) {
                        List<int[]> spans = rows.computeIfAbsent(new Row(run, x, z), ignored -> new ArrayList<>());
                        // Within one z the y loop ascends, so a row whose last span ends exactly
                        // at y is extended instead of gaining a new span; y 4, 5 and 6 become [4,
                        // 7).
                        if (!spans.isEmpty() && spans.getLast()[1] == y) spans.getLast()[1] = y + 1;
                        else spans.add(new int[] {y, y + 1});
                    }
                    if (x >= endX) break;
                    run = x + 1;
                }
            }
        }
        // Groups identical X runs with identical Y spans by their Z layer, so equal slabs stacked
        // along Z can merge.
        HashMap<Slab, List<Integer>> slabs = new HashMap<>();
        rows.forEach((row, spans) -> {
            for (int[] span : spans) slabs.computeIfAbsent(new Slab(row.x0, row.x1, span[0], span[1]), ignored -> new ArrayList<>()).add(row.z);
        });
        ArrayList<AABB> result = new ArrayList<>();
        slabs.forEach((slab, depths) -> {
            // After sorting, consecutive depths fold into one box: depths 3, 4, 5, 8 give boxes
            // over z [3, 6) and [8, 9); the loop runs to i == size so the last pending range is
            // emitted.
            depths.sort(Integer::compare);
            int first = depths.getFirst();
            int next = first + 1;
            for (int i = 1; i <= depths.size(); i++) {
                if (i < depths.size() && depths.get(i) == next) next++;
                else {
                    result.add(new AABB(slab.x0 / (double) N, slab.y0 / (double) N, first / (double) N, slab.x1 / (double) N, slab.y1 / (double) N, next / (double) N));
                    if (i < depths.size()) { first = depths.get(i); next = first + 1; }
                }
            }
        });
        return List.copyOf(result);
    }

    /**
     * Surface-contact collision: the mesh faces are fan-triangulated on quantized
     * vertices and handed to {@link Polyhedron#surfaceCollisionBoxes}. Without
     * surface contact the solid volume build is used.
     */
    public static List<AABB> build(ArmorMesh mesh, boolean surfaceMode) {
        if (!surfaceMode) return build(mesh);
        LinkedHashMap<Polyhedron.Point, Integer> ids = new LinkedHashMap<>();
        ArrayList<Polyhedron.Triangle> faces = new ArrayList<>();
        for (ArmorMesh.Face face : mesh.faces()) {
            ArrayList<Integer> faceIds = new ArrayList<>();
            for (Vec3 vertex : face.vertices()) {
                // Vertices are clamped to the unit cube, scaled to 0–16 and rounded to 1/1000, so
                // 0.5 becomes 8.0 and 1/3 becomes 5.333; nearly equal vertices from neighboring
                // faces then collapse to one point.
                Polyhedron.Point p = new Polyhedron.Point(Math.round(Math.clamp(vertex.x, 0.0, 1.0) * 16000) / 1000.0, Math.round(Math.clamp(vertex.y, 0.0, 1.0) * 16000) / 1000.0, Math.round(Math.clamp(vertex.z, 0.0, 1.0) * 16000) / 1000.0);
                // The new id is the map size before insertion, so ids run 0, 1, 2 in insertion
                // order and match each point's position in the key set passed to Polyhedron.
                faceIds.add(ids.computeIfAbsent(p, ignored -> ids.size()));
            }
            // Fan triangulation from the first vertex: a face with k vertices yields k - 2
            // triangles, and a face with fewer than three yields none.
            for (int i = 1; i + 1 < faceIds.size(); i++) faces.add(new Polyhedron.Triangle(faceIds.getFirst(), faceIds.get(i), faceIds.get(i + 1)));
        }
        // Polyhedron boxes come back on the 0–16 scale and are divided by 16 to return to unit
        // coordinates.
        return Polyhedron.surfaceCollisionBoxes(List.copyOf(ids.keySet()), faces).stream()
                .map(b -> new AABB(b.x0() / 16.0, b.y0() / 16.0, b.z0() / 16.0, b.x1() / 16.0, b.y1() / 16.0, b.z1() / 16.0)).toList();
    }

    /**
     * One ray hit: x is where the face plane meets the ray; sign is +1 when the normal points
     * toward -X (the ray enters the solid) and -1 otherwise.
     */
    private record Crossing(double x, int sign) {}

    @SuppressWarnings("unchecked")
    private static List<ArmorMesh.Range>[] rasterize(ArmorMesh mesh) {
        ArrayList<Crossing>[] rows = new ArrayList[N * N];
        for (ArmorMesh.Face face : mesh.faces()) {
            Vec3 n = face.normal();
            // Faces parallel to X are never hit by an X ray and would divide by zero in the plane
            // solve.
            if (Math.abs(n.x) < 1.0e-10) continue;
            Vec3 anchor = face.vertices().getFirst();
            double minY = 1, maxY = 0, minZ = 1, maxZ = 0;
            for (Vec3 v : face.vertices()) { minY = Math.min(minY, v.y); maxY = Math.max(maxY, v.y); minZ = Math.min(minZ, v.z); maxZ = Math.max(maxZ, v.z); }
            // Only cell centers inside the face's Y/Z bounds are tested: minY 0.1 gives ceil(6.4 -
            // 0.5) = 6, whose center 6.5/64 ≈ 0.1016 is the first at or above 0.1.
            int y0 = Math.clamp((int) Math.ceil(minY * N - 0.5 - 1e-8), 0, N - 1), y1 = Math.clamp((int) Math.floor(maxY * N - 0.5 + 1e-8), 0, N - 1);
            int z0 = Math.clamp((int) Math.ceil(minZ * N - 0.5 - 1e-8), 0, N - 1), z1 = Math.clamp((int) Math.floor(maxZ * N - 0.5 + 1e-8), 0, N - 1);
            for (int z = z0; z <= z1; z++) for (int y = y0; y <= y1; y++) {
                double sy = (y + 0.5) / N, sz = (z + 0.5) / N;
                // Solves the face plane n·(p - anchor) = 0 for x at this center's y and z.
                double sx = anchor.x - (n.y * (sy - anchor.y) + n.z * (sz - anchor.z)) / n.x;
                boolean inside = true;
                // The hit counts only if (edge × offset)·normal is not negative for every edge;
                // the small tolerance admits points on an edge, so a ray through a shared edge can
                // hit both faces.
                for (int i = 0; i < face.vertices().size(); i++) {
                    Vec3 a = face.vertices().get(i), b = face.vertices().get((i + 1) % face.vertices().size());
                    double ex = b.x - a.x, ey = b.y - a.y, ez = b.z - a.z;
                    double px = sx - a.x, py = sy - a.y, pz = sz - a.z;
                    if ((ey * pz - ez * py) * n.x + (ez * px - ex * pz) * n.y + (ex * py - ey * px) * n.z < -1e-10) { inside = false; break; }
                }
                if (inside) (rows[z * N + y] == null ? rows[z * N + y] = new ArrayList<>() : rows[z * N + y]).add(new Crossing(sx, n.x < 0 ? 1 : -1));
            }
        }
        List<ArmorMesh.Range>[] result = new List[rows.length];
        for (int cell = 0; cell < result.length; cell++) {
            ArrayList<Crossing> row = rows[cell];
            if (row == null) { result[cell] = List.of(); continue; }
            row.sort(Comparator.comparingDouble(Crossing::x));
            ArrayList<ArmorMesh.Range> intervals = new ArrayList<>();
            double start = 0;
            boolean inside = false;
            int i = 0;
            while (i < row.size()) {
                double x = row.get(i).x;
                int sign = 0;
                // crossings at the same x are summed into one entry/exit decision
                while (i < row.size() && Math.abs(row.get(i).x - x) < 1.0e-8) sign += row.get(i++).sign;
                // Entry needs a positive sum while outside and exit a negative sum while inside,
                // so two faces sharing a hit edge count once, a grazing hit (+1 and -1) changes
                // nothing, and extra entries while inside are ignored; intervals under 1e-9 are
                // dropped.
                if (sign > 0 && !inside) { start = x; inside = true; }
                else if (sign < 0 && inside) { if (x - start > 1.0e-9) intervals.add(new ArmorMesh.Range(start, x)); inside = false; }
            }
            result[cell] = intervals;
        }
        return result;
    }

    /**
     * Marks every grid cell whose cube overlaps a mesh triangle, using
     * separating-axis tests against the triangle normal and edge cross products.
     */
    static boolean[] boundaryCells(ArmorMesh mesh) {
        boolean[] result = new boolean[N * N * N];
        for (ArmorMesh.Face face : mesh.faces()) {
            // Faces are fan-triangulated as in the surface path and each triangle is marked
            // separately.
            for (int i = 1; i + 1 < face.vertices().size(); i++) {
                Vec3[] t = {face.vertices().getFirst(), face.vertices().get(i), face.vertices().get(i + 1)};
                int[] min = new int[3], max = new int[3];
                for (int a = 0; a < 3; a++) {
                    double lo = Math.min(coord(t[0], a), Math.min(coord(t[1], a), coord(t[2], a)));
                    double hi = Math.max(coord(t[0], a), Math.max(coord(t[1], a), coord(t[2], a)));
                    // The tolerances exclude cells the triangle only touches at a face: a triangle
                    // lying in the plane x = 0.25 gets min 16 and max 15 on X, an empty range, so
                    // it marks nothing.
                    min[a] = Math.clamp((int) Math.floor(lo * N + 1.0e-7), 0, N);
                    max[a] = Math.clamp((int) Math.ceil(hi * N - 1.0e-7) - 1, -1, N - 1);
                }
                // Axis 0 is the triangle normal and axes 1 to 9 are each edge crossed with each
                // unit axis; the cube's own face axes are covered because cells are already
                // limited to the bounding-box range.
                Vec3[] axes = new Vec3[10];
                axes[0] = t[1].subtract(t[0]).cross(t[2].subtract(t[0]));
                int axis = 1;
                for (int e = 0; e < 3; e++) {
                    Vec3 edge = t[(e + 1) % 3].subtract(t[e]);
                    axes[axis++] = edge.cross(new Vec3(1, 0, 0));
                    axes[axis++] = edge.cross(new Vec3(0, 1, 0));
                    axes[axis++] = edge.cross(new Vec3(0, 0, 1));
                }
                double[] triangleMin = new double[axes.length], triangleMax = new double[axes.length], cellRadius = new double[axes.length];
                for (int p = 0; p < axes.length; p++) {
                    Vec3 n = axes[p];
                    double d0 = n.dot(t[0]), d1 = n.dot(t[1]), d2 = n.dot(t[2]);
                    triangleMin[p] = Math.min(d0, Math.min(d1, d2));
                    triangleMax[p] = Math.max(d0, Math.max(d1, d2));
                    // Projection radius of a cube with half-width 1/128 = 0.0078125 onto n; the
                    // value sits just under it, so a cell that only touches the triangle is not
                    // marked.
                    cellRadius[p] = (Math.abs(n.x) + Math.abs(n.y) + Math.abs(n.z)) * 0.007812499;
                }
                markBoundary(result, min, max, axes, triangleMin, triangleMax, cellRadius);
            }
        }
        return result;
    }

    /**
     * Marks the cells of the triangle's bounding box that overlap it. For tall
     * ranges along the dominant normal axis, each column is first narrowed to
     * where the triangle's plane passes through it.
     */
    private static void markBoundary(boolean[] result, int[] min, int[] max, Vec3[] axes, double[] triangleMin, double[] triangleMax, double[] cellRadius) {
        Vec3 normal = axes[0];
        // u and v are the two axes other than the normal's largest component; the cells are
        // scanned as columns over u and v, each running along the normal axis.
        int normalAxis = dominantAxis(normal), u = (normalAxis + 1) % 3, v = (normalAxis + 2) % 3;
        int[] stride = {1, N, N * N};
        if (min[0] > max[0] || min[1] > max[1] || min[2] > max[2]) return;
        // Clipping is used only for a non-degenerate triangle whose range along the normal axis
        // covers more than four cells, for example min 10 and max 14.
        boolean clipRows = cellRadius[0] >= 1.0e-15 && max[normalAxis] - min[normalAxis] > 3;
        double normalCoord = coord(normal, normalAxis), uCoord = coord(normal, u), vCoord = coord(normal, v);
        for (int y = min[v]; y <= max[v]; y++) {
            double yy = (y + 0.5) / N;
            for (int x = min[u]; x <= max[u]; x++) {
                double xx = (x + 0.5) / N;
                int low = min[normalAxis], high = max[normalAxis];
                if (clipRows) {
                    double base = (uCoord * xx + vCoord * yy);
                    // Solves n·p = plane extent ± cell radius for the normal-axis coordinate in
                    // this column and converts it to a cell index; floor and ceil round outward,
                    // and normalCoord is nonzero as the largest component of a nonzero normal.
                    double a = (triangleMin[0] - cellRadius[0] - base) / normalCoord * N - 0.5;
                    double b = (triangleMax[0] + cellRadius[0] - base) / normalCoord * N - 0.5;
                    low = Math.max(low, (int) Math.floor(Math.min(a, b)));
                    high = Math.min(high, (int) Math.ceil(Math.max(a, b)));
                }
                // Strides 1, N, N*N match (z*N + y)*N + x in build; here x, y and z name the u, v
                // and normal axes, not world axes.
                int row = x * stride[u] + y * stride[v];
                for (int z = low; z <= high; z++) {
                    int index = row + z * stride[normalAxis];
                    // Cells already marked by an earlier triangle skip the test.
                    if (result[index]) continue;
                    double zz = (z + 0.5) / N;
                    // Rebuilds the world-space cell center from the u, v and normal-axis centers.
                    double cx = normalAxis == 0 ? zz : u == 0 ? xx : yy;
                    double cy = normalAxis == 1 ? zz : u == 1 ? xx : yy;
                    double cz = normalAxis == 2 ? zz : u == 2 ? xx : yy;
                    if (intersectsCell(cx, cy, cz, axes, triangleMin, triangleMax, cellRadius)) result[index] = true;
                }
            }
        }
    }

    /**
     * Ties favor X, then Y, and a zero vector gives 0.
     */
    private static int dominantAxis(Vec3 direction) {
        double x = Math.abs(direction.x), y = Math.abs(direction.y), z = Math.abs(direction.z);
        return x >= y && x >= z ? 0 : y >= z ? 1 : 2;
    }

    private static boolean intersectsCell(double x, double y, double z, Vec3[] axes, double[] min, double[] max, double[] radius) {
        for (int p = 0; p < axes.length; p++) {
            // Zero-length axes, such as an edge crossed with a unit axis it is parallel to, cannot
            // separate and are skipped.
            if (radius[p] < 1.0e-15) continue;
            Vec3 n = axes[p];
            double projection = n.x * x + n.y * y + n.z * z;
            // The cell is rejected as soon as its projected interval [projection - radius,
            // projection + radius] lies wholly past either end of the triangle's interval on one
            // axis.
            if (min[p] - projection >= radius[p] || max[p] - projection <= -radius[p]) return false;
        }
        return true;
    }

    private static double coord(Vec3 vec, int axis) {
        return axis == 0 ? vec.x : axis == 1 ? vec.y : vec.z;
    }

    /**
     * An X run [x0, x1) in Z layer z; Slab is an X run with a Y span [y0, y1), later grouped by Z.
     */
    private record Row(int x0, int x1, int z) {}
    private record Slab(int x0, int x1, int y0, int y1) {}
    private ArmorMeshContacts() {}
}
