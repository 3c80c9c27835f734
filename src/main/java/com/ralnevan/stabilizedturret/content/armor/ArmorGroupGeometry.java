/*
 * Turns per-block armor cells into one multi-block polygon document, and cuts such a document back
 * into per-block slices. join offsets each cell's mesh by its block position and unions the
 * meshes, merging plain unit cubes into boxes first when there are many cells. It then divides by
 * the largest bound extent, snaps control points onto the welded surface and compacts; a compile
 * failure falls back to joinSurfaces, which concatenates faces without any union. cut intersects
 * the compiled solid with each listed block, rejects flat or uncovered results, and rounds each
 * slice to thousandths of a pixel. Errors are IllegalArgumentException with a short reason key,
 * which blueprintCells and blueprintCell catch in order to fall back.
 */
package com.ralnevan.stabilizedturret.content.armor;

import com.ralnevan.stabilizedturret.copypoly.api.PolyShape;
import com.ralnevan.stabilizedturret.copypoly.api.VertexType;
import com.ralnevan.stabilizedturret.copypoly.geometry.Polyhedron;
import com.ralnevan.stabilizedturret.copypoly.geometry.ShapeBounds;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** Continuous armor splitting, blueprint validation, and surface authoring helpers. */
public final class ArmorGroupGeometry {
    /**
     * Holds one block's slice in cell-local block units; document() builds it at single-block
     * bounds with scale 1, so block coordinates 0..1 become 0..16 pixels through pixel().
     */
    public record Slice(EditableArmorMesh mesh) {
        public PolyShape document() {
            return shape(mesh, ShapeBounds.BLOCK, 1.0D);
        }
    }

    /**
     * One block of a group: offset is its block position, mesh its solid in block units relative
     * to that offset, and controls its editable points, kinds and guides in the same frame; one
     * surfaceOnly cell sends the whole join down the non-union path.
     */
    public record Cell(
            BlockPos offset,
            ArmorMesh mesh,
            EditableArmorMesh controls,
            boolean surfaceOnly) {
        /**
         * Cells built without the flag take the union path.
         */
        public Cell(BlockPos offset, ArmorMesh mesh, EditableArmorMesh controls) {
            this(offset, mesh, controls, false);
        }
    }

    /**
     * Face ceiling for each union result, for each cut cell, and for the summed input of a
     * surface-only join.
     */
    private static final int MAX_CSG_FACES = 4096;
    /**
     * Ceiling on the summed faces entering the union rounds, counted after cube runs have been
     * merged into boxes.
     */
    private static final int MAX_SOLID_INPUT_FACES = 16384;
    /**
     * Cube merging starts only when a join has at least this many cells; smaller groups union
     * every cell mesh as given.
     */
    private static final int MERGE_CUBES_FROM = 128;
    /**
     * Shared tolerance for the unit-volume test, the minimum slice volume, the coverage check and
     * the rounding nudge in pixel().
     */
    private static final double EPS = 1e-8D;
    /**
     * Slices whose absolute volume is at or below this count as empty and are skipped rather than
     * rejected as flat.
     */
    private static final double EMPTY_VOLUME_EPS = 1e-12D;

    private ArmorGroupGeometry() {
    }

    /** Joins per-block cells into one multi-block document, falling back to plain surfaces. */
    public static PolyShape join(ShapeBounds bounds, List<Cell> cells) {
        if (!bounds.multiBlock() || cells.isEmpty()) {
            throw invalid("multi_single");
        }
        // A single surface-only cell routes the whole group to joinSurfaces, but only after the
        // summed face count passes MAX_CSG_FACES.
        boolean surfaceOnly = cells.stream().anyMatch(Cell::surfaceOnly);
        if (surfaceOnly && cells.stream().mapToLong(cell -> cell.mesh.faces().size()).sum() > MAX_CSG_FACES) {
            throw invalid("multi_complex");
        }
        if (surfaceOnly) {
            return joinSurfaces(bounds, cells);
        }
        List<ArmorMesh> meshes = new ArrayList<>();
        LinkedHashSet<BlockPos> cubes = new LinkedHashSet<>();
        ArrayList<Vec3> points = new ArrayList<>();
        ArrayList<Integer> kinds = new ArrayList<>();
        ArrayList<EditableArmorMesh.Edge> links = new ArrayList<>();
        // size is the largest bound extent in blocks; for example, bounds of 48×32×16 pixels give
        // 3. Controls and the welded mesh are divided by it, and shape() multiplies back.
        double size = Math.max(bounds.x(), Math.max(bounds.y(), bounds.z())) / 16.0D;
        for (Cell cell : cells) {
            Vec3 offset = Vec3.atLowerCornerOf(cell.offset);
            // With fewer than MERGE_CUBES_FROM cells, every mesh is unioned on its own; with more,
            // plain unit cubes are set aside for box merging, while their control points are still
            // gathered below.
            if (cells.size() >= MERGE_CUBES_FROM && isOrdinaryCube(cell)) {
                cubes.add(cell.offset);
            } else {
                meshes.add(cell.mesh.transform(point -> point.add(offset)));
            }
            // first is this cell's base index in the shared point list, so cell-local guide
            // indices shift by it; after two 8-point cells, a guide (0,3) of the third becomes
            // (16,19).
            int first = points.size();
            for (Vec3 p : cell.controls.vertices()) {
                points.add(p.add(offset).scale(1.0D / size));
            }
            kinds.addAll(cell.controls.kinds());
            for (EditableArmorMesh.Edge link : cell.controls.guides()) {
                links.add(new EditableArmorMesh.Edge(first + link.a(), first + link.b()));
            }
        }
        mergeCubeRuns(cubes, meshes);
        if (meshes.stream().mapToLong(mesh -> mesh.faces().size()).sum() > MAX_SOLID_INPUT_FACES) {
            throw invalid("multi_complex");
        }
        // Pairwise unions keep the intermediate meshes balanced in size.
        while (meshes.size() > 1) {
            List<ArmorMesh> joined = new ArrayList<>();
            // Each round unions neighbours 0+1, 2+3 and so on, and an odd last mesh passes through
            // unchanged, so 5 meshes shrink to 3, then 2, then 1.
            for (int i = 0; i < meshes.size(); i += 2) {
                ArmorMesh mesh = i + 1 == meshes.size()
                        ? meshes.get(i)
                        : meshes.get(i).union(meshes.get(i + 1));
                requireFaceBudget(mesh);
                joined.add(mesh);
            }
            meshes = joined;
        }
        // The solid is scaled down only after the union, so the union runs in block units while
        // controls and welded vertices share the normalized frame that controlsOnSurface matches
        // in.
        EditableArmorMesh welded = EditableArmorMesh.triangulated(meshes.getFirst()
                .transform(point -> point.scale(1.0D / size)));
        EditableArmorMesh reference = controlsOnSurface(welded, points, kinds, links);
        EditableArmorMesh compact = ArmorMeshSimplifier.compact(welded, reference);
        PolyShape result = shape(compact, bounds, size);
        // Only a compile failure is caught here and rebuilt from plain surfaces; the budget
        // exceptions thrown earlier still reach the caller.
        try {
            result.compile();
            return result;
        } catch (IllegalArgumentException ignored) {
            return joinSurfaces(bounds, cells);
        }
    }

    /**
     * A cell counts as a plain cube only with exactly 8 controls, no guides, all kinds normal,
     * unit volume within EPS and every face vertex on a 0 or 1 coordinate.
     */
    private static boolean isOrdinaryCube(Cell cell) {
        return cell.controls.vertices().size() == 8
                && cell.controls.guides().isEmpty()
                && cell.controls.kinds().stream().allMatch(kind -> kind == 0)
                && Math.abs(cell.mesh.signedVolume() - 1.0D) < EPS
                && cell.mesh.faces().stream()
                        .flatMap(face -> face.vertices().stream())
                        .allMatch(p -> unitCorner(p.x) && unitCorner(p.y) && unitCorner(p.z));
    }

    /**
     * The comparison is exact, so a corner that is off by any rounding fails the test.
     */
    private static boolean unitCorner(double coordinate) {
        return coordinate == 0.0D || coordinate == 1.0D;
    }

    /** Greedily merges adjacent full cubes into boxes and adds one mesh per box. */
    private static void mergeCubeRuns(Set<BlockPos> cubes, List<ArmorMesh> meshes) {
        // Positions are visited in sorted BlockPos order, so each run starts at the smallest
        // remaining cube.
        LinkedHashSet<BlockPos> remaining = new LinkedHashSet<>(cubes.stream().sorted().toList());
        while (!remaining.isEmpty()) {
            BlockPos start = remaining.getFirst();
            int width = 1;
            int height = 1;
            int depth = 1;
            // Growth is greedy: width grows east along +x, then height grows upward in whole rows
            // of that width, then depth grows south in whole width×height layers. Cubes at
            // (0,0,0), (1,0,0), (0,1,0) and (1,1,0) give width 2, height 2, depth 1 and one box.
            while (remaining.contains(start.east(width))) {
                width++;
            }
            while (hasCubeLayer(remaining, start.above(height), width, 1)) {
                height++;
            }
            while (hasCubeLayer(remaining, start.south(depth), width, height)) {
                depth++;
            }
            // Claimed cubes are removed, so no cube enters two boxes and the outer loop always
            // shrinks the set.
            for (int z = 0; z < depth; z++) {
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        remaining.remove(start.offset(x, y, z));
                    }
                }
            }
            int w = width;
            int h = height;
            int d = depth;
            // Each Polyhedron.CUBE coordinate is divided by 16, stretched by the run length on its
            // axis and placed at start, in block units.
            List<ArmorMesh.Face> faces = Polyhedron.CUBE.faces().stream()
                    .map(face -> new ArmorMesh.Face(face.vertices().stream()
                            .map(p -> new Vec3(
                                    start.getX() + p.x() * w / 16.0D,
                                    start.getY() + p.y() * h / 16.0D,
                                    start.getZ() + p.z() * d / 16.0D))
                            .toList()))
                    .toList();
            meshes.add(new ArmorMesh(faces));
        }
    }

    /**
     * True only when every position of a width×height rectangle in the x-y plane, starting at
     * start, is still present.
     */
    private static boolean hasCubeLayer(Set<BlockPos> cubes, BlockPos start, int width, int height) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (!cubes.contains(start.offset(x, y, 0))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Concatenates every cell's faces, offset and divided by size, with no union, so faces between
     * neighbouring cells are not removed here; controls are gathered and reindexed as in join.
     */
    private static PolyShape joinSurfaces(ShapeBounds bounds, List<Cell> cells) {
        double size = Math.max(bounds.x(), Math.max(bounds.y(), bounds.z())) / 16.0D;
        ArrayList<ArmorMesh.Face> faces = new ArrayList<>();
        ArrayList<Vec3> points = new ArrayList<>();
        ArrayList<Integer> kinds = new ArrayList<>();
        ArrayList<EditableArmorMesh.Edge> links = new ArrayList<>();
        for (Cell cell : cells) {
            Vec3 offset = Vec3.atLowerCornerOf(cell.offset);
            faces.addAll(cell.mesh.transform(point -> point.add(offset).scale(1.0D / size)).faces());
            int first = points.size();
            for (Vec3 p : cell.controls.vertices()) {
                points.add(p.add(offset).scale(1.0D / size));
            }
            kinds.addAll(cell.controls.kinds());
            for (EditableArmorMesh.Edge link : cell.controls.guides()) {
                links.add(new EditableArmorMesh.Edge(first + link.a(), first + link.b()));
            }
        }
        EditableArmorMesh welded = EditableArmorMesh.triangulated(new ArmorMesh(List.copyOf(faces)));
        EditableArmorMesh reference = controlsOnSurface(welded, points, kinds, links);
        return shape(ArmorMeshSimplifier.compact(welded, reference), bounds, size);
    }

    /** Requires a non-empty, duplicate-free layout whose cells all lie inside the bounds. */
    public static void requireBlueprintLayout(ShapeBounds bounds, List<BlockPos> cells) {
        // At most 1024 cells are allowed, and a duplicate makes the set smaller than the list.
        // Each coordinate must lie from 0 up to the bound extent divided by 16, so 0..2 for an
        // extent of 48.
        if (cells.isEmpty() || cells.size() > 1024 || new HashSet<>(cells).size() != cells.size()) {
            throw invalid("layout");
        }
        for (BlockPos cell : cells) {
            if (cell.getX() < 0 || cell.getX() >= bounds.x() / 16
                    || cell.getY() < 0 || cell.getY() >= bounds.y() / 16
                    || cell.getZ() < 0 || cell.getZ() >= bounds.z() / 16) {
                throw invalid("layout");
            }
        }
    }

    /** Cuts one space-filling solid document into complete per-block documents. */
    public static Map<BlockPos, Slice> cut(PolyShape edit, List<BlockPos> offsets) {
        if (!edit.bounds().multiBlock()) {
            throw invalid("range");
        }
        Polyhedron geometry = edit.compile().geometry();
        ArmorMesh solid = ArmorMesh.of(geometry);
        // One cutter serves every offset; intersect takes the block's lower corner in block units.
        ArmorMesh.CellCutter cutter = new ArmorMesh.CellCutter(solid);
        Map<BlockPos, Slice> result = new LinkedHashMap<>();
        double covered = 0.0D;
        for (BlockPos offset : offsets) {
            Vec3 min = Vec3.atLowerCornerOf(offset);
            ArmorMesh clipped = cutter.intersect(min);
            // The face budget applies to each clipped cell before it is moved into cell-local
            // coordinates.
            requireFaceBudget(clipped);
            ArmorMesh local = clipped.transform(p -> p.subtract(min));
            double volume = local.signedVolume();
            // A near-zero volume means the solid misses this block, which is then skipped; any
            // remaining volume below EPS, including a negative one, is rejected as flat.
            if (Math.abs(volume) <= EMPTY_VOLUME_EPS) {
                continue;
            }
            if (volume < EPS) {
                throw invalid("flat");
            }
            covered += volume;
            EditableArmorMesh welded = EditableArmorMesh.triangulated(local);
            EditableArmorMesh reference = sliceControls(edit, welded, min);
            // Edit controls are matched to this slice's welded vertices before compaction;
            // rounding afterwards snaps to thousandths of a pixel and merges vertices that
            // collide.
            EditableArmorMesh compact = ArmorMeshSimplifier.compact(welded, reference);
            EditableArmorMesh slice = rounded(compact);
            slice.validate();
            result.put(offset.immutable(), new Slice(slice));
        }
        double volume = solid.signedVolume();
        // The covered volume must match the whole solid, otherwise part of it lies in unlisted
        // blocks. The tolerance grows with the offset count: up to 8 offsets allow 8e-8, and 100
        // offsets allow 1e-6.
        if (result.isEmpty() || Math.abs(covered - volume) > EPS * Math.max(8, offsets.size())) {
            throw invalid("multi_outside");
        }
        // Map.copyOf returns an unmodifiable map that does not keep insertion order, so callers
        // needing layout order iterate the layout.
        return Map.copyOf(result);
    }

    /** Layout cells with a non-empty slice; the whole layout when the shape cannot be cut. */
    public static List<BlockPos> blueprintCells(PolyShape draft, List<BlockPos> layout) {
        try {
            Map<BlockPos, Slice> slices = cut(draft, layout);
            // The order follows the layout, not the map.
            return layout.stream().filter(slices::containsKey).toList();
        } catch (IllegalArgumentException ignored) {
            // Any cut failure, including a budget or coverage error, keeps every layout cell.
            return List.copyOf(layout);
        }
    }

    /** Renders the complete slice when possible, otherwise an explicit hollow surface. */
    public static PolyShape blueprintCell(PolyShape draft, List<BlockPos> layout, BlockPos offset) {
        try {
            // Each call cuts the whole draft again; an empty cell or any cut failure falls through
            // to the surface cell.
            Slice slice = cut(draft, layout).get(offset);
            if (slice != null) {
                return slice.document();
            }
        } catch (IllegalArgumentException ignored) {
            // Falls back to the surface cell below.
        }
        return ArmorGroupSurface.surfaceCell(draft, draft.previewGeometry(), offset);
    }

    /** Rounds a single-block mesh into a document. */
    public static PolyShape singleDocument(EditableArmorMesh mesh) {
        return shape(rounded(mesh), ShapeBounds.BLOCK, 1.0D);
    }

    /**
     * Converts the edit's vertex positions from pixels to blocks and then into the slice frame by
     * subtracting min. Vertex ids are mapped to list indices so that connections become index
     * guides, and only connections that isDrawnEdge accepts are kept.
     */
    private static EditableArmorMesh sliceControls(
            PolyShape edit,
            EditableArmorMesh welded,
            Vec3 min) {
        List<Vec3> points = new ArrayList<>();
        List<Integer> kinds = new ArrayList<>();
        Map<Integer, Integer> ids = new LinkedHashMap<>();
        for (PolyShape.Vertex v : edit.vertices()) {
            Vec3 p = new Vec3(
                    v.position().x() / 16.0D,
                    v.position().y() / 16.0D,
                    v.position().z() / 16.0D)
                    .subtract(min);
            ids.put(v.id(), points.size());
            points.add(p);
            kinds.add(v.type() == VertexType.CUSTOM ? 1 : 0);
        }
        List<EditableArmorMesh.Edge> guides = edit.connections().stream()
                .filter(e -> edit.isDrawnEdge(e.source(), e.target()))
                .map(e -> new EditableArmorMesh.Edge(
                        ids.get(e.source()),
                        ids.get(e.target())))
                .toList();
        return controlsOnSurface(welded, points, kinds, guides);
    }

    /**
     * Keeps only controls that coincide, after Position quantization, with a welded vertex, and
     * stores the welded vertex's exact coordinates in place of the control's own. Guides are
     * remapped, and a guide is dropped if either end was dropped or both ends merged. The result
     * has no triangles and serves as the reference passed to ArmorMeshSimplifier.compact.
     */
    private static EditableArmorMesh controlsOnSurface(
            EditableArmorMesh welded,
            List<Vec3> points,
            List<Integer> kinds,
            List<EditableArmorMesh.Edge> links) {
        LinkedHashMap<Position, Vec3> actual = new LinkedHashMap<>();
        for (Vec3 p : welded.vertices()) {
            actual.put(new Position(p), p);
        }
        LinkedHashMap<Position, Integer> ids = new LinkedHashMap<>();
        ArrayList<Vec3> keptPoints = new ArrayList<>();
        ArrayList<Integer> keptKinds = new ArrayList<>();
        LinkedHashMap<Integer, Integer> remap = new LinkedHashMap<>();
        for (int i = 0; i < points.size(); i++) {
            Position key = new Position(points.get(i));
            Vec3 p = actual.get(key);
            if (p == null) {
                continue;
            }
            Integer id = ids.get(key);
            // Negative kinds count as normal.
            int kind = Math.max(0, kinds.get(i));
            if (id == null) {
                id = keptPoints.size();
                ids.put(key, id);
                keptPoints.add(p);
                keptKinds.add(kind);
            } else if (kind == 1) {
                // Coincident controls collapse by position; a custom kind wins over a normal one.
                keptKinds.set(id, kind);
            }
            remap.put(i, id);
        }
        // The set removes repeated guides and keeps their first-seen order.
        LinkedHashSet<EditableArmorMesh.Edge> keptLinks = new LinkedHashSet<>();
        for (EditableArmorMesh.Edge link : links) {
            Integer a = remap.get(link.a());
            Integer b = remap.get(link.b());
            if (a != null && b != null && !a.equals(b)) {
                keptLinks.add(new EditableArmorMesh.Edge(a, b));
            }
        }
        return new EditableArmorMesh(
                keptPoints,
                List.of(),
                keptKinds,
                List.copyOf(keptLinks));
    }

    /**
     * Converts block units to pixels rounded half up to thousandths: 0.5 gives 8000.5, which
     * floors to 8000, that is 8.0. The EPS nudge lets a value a hair below a half still round up.
     */
    private static double pixel(double blockCoordinate) {
        return Math.floor(blockCoordinate * 16000.0D + 0.5D + EPS) / 1000.0D;
    }

    /**
     * Snaps every vertex to the thousandth-pixel grid, expressed back in blocks, and merges
     * vertices that land on the same point by exact Vec3 equality, with a custom kind winning.
     * Triangles and guides are remapped, those that collapse are dropped, and repeated guides are
     * removed.
     */
    private static EditableArmorMesh rounded(EditableArmorMesh mesh) {
        List<Vec3> points = mesh.vertices().stream()
                .map(vertex -> new Vec3(
                        pixel(vertex.x) / 16.0D,
                        pixel(vertex.y) / 16.0D,
                        pixel(vertex.z) / 16.0D))
                .toList();
        LinkedHashMap<Vec3, Integer> index = new LinkedHashMap<>();
        ArrayList<Integer> kinds = new ArrayList<>();
        int[] remap = new int[points.size()];
        for (int i = 0; i < remap.length; i++) {
            Vec3 p = points.get(i);
            Integer id = index.get(p);
            if (id == null) {
                id = index.size();
                index.put(p, id);
                kinds.add(mesh.kinds().get(i));
            } else if (mesh.kinds().get(i) == 1) {
                kinds.set(id, 1);
            }
            remap[i] = id;
        }
        ArrayList<EditableArmorMesh.Triangle> triangles = new ArrayList<>();
        for (EditableArmorMesh.Triangle t : mesh.triangles()) {
            int a = remap[t.a()];
            int b = remap[t.b()];
            int c = remap[t.c()];
            if (a != b && b != c && a != c) {
                triangles.add(new EditableArmorMesh.Triangle(a, b, c));
            }
        }
        List<EditableArmorMesh.Edge> guides = mesh.guides().stream()
                .map(e -> new EditableArmorMesh.Edge(remap[e.a()], remap[e.b()]))
                .filter(e -> e.a() != e.b())
                .distinct()
                .toList();
        return new EditableArmorMesh(
                List.copyOf(index.keySet()),
                triangles,
                kinds,
                guides);
    }

    /**
     * Limits are checked against the bounds before building, and the error key depends on whether
     * the bounds are multi-block. Vertices are multiplied by size to undo join's normalization and
     * are then written in pixels.
     */
    private static PolyShape shape(EditableArmorMesh mesh, ShapeBounds bounds, double size) {
        if (mesh.vertices().size() > bounds.maxPoints()
                || mesh.triangles().size() > bounds.maxTriangles()
                || mesh.guides().size() > bounds.maxLinks()) {
            throw invalid(bounds.multiBlock() ? "multi_complex" : "multi_cell_limit");
        }
        PolyShape.Builder builder = PolyShape.builder(bounds);
        for (int i = 0; i < mesh.vertices().size(); i++) {
            Vec3 p = mesh.vertices().get(i).scale(size);
            builder.addVertex(
                    mesh.kinds().get(i) == 1 ? VertexType.CUSTOM : VertexType.NORMAL,
                    bounds.point(pixel(p.x), pixel(p.y), pixel(p.z)));
        }
        builder.meshFaces(mesh.triangles().stream()
                .map(triangle -> new Polyhedron.Triangle(
                        triangle.a(),
                        triangle.b(),
                        triangle.c()))
                .toList());
        // A guide reaches the builder only when it equals a triangle edge as each triangle lists
        // it (a→b, b→c, c→a), compared by Edge equality.
        HashSet<EditableArmorMesh.Edge> existing = new HashSet<>();
        for (EditableArmorMesh.Triangle t : mesh.triangles()) {
            existing.add(new EditableArmorMesh.Edge(t.a(), t.b()));
            existing.add(new EditableArmorMesh.Edge(t.b(), t.c()));
            existing.add(new EditableArmorMesh.Edge(t.c(), t.a()));
        }
        for (EditableArmorMesh.Edge guide : mesh.guides()) {
            if (existing.contains(guide)) {
                builder.guide(guide.a(), guide.b());
            }
        }
        return builder.build();
    }

    private static void requireFaceBudget(ArmorMesh mesh) {
        if (mesh.faces().size() > MAX_CSG_FACES) {
            throw invalid("multi_complex");
        }
    }

    private static IllegalArgumentException invalid(String reason) {
        return new IllegalArgumentException(reason);
    }
    /**
     * Quantizes a point to units of 1e-8 so that nearby positions hash alike. Points straddling a
     * rounding boundary still differ: 0.333333334 and 0.333333336 give 33333333 and 33333334.
     */
    private record Position(long x, long y, long z) {
        Position(Vec3 p) {
            this(Math.round(p.x * 1e8D), Math.round(p.y * 1e8D), Math.round(p.z * 1e8D));
        }
    }
}
