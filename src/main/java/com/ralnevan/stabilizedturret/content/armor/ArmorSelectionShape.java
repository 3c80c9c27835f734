/*
 * Gives polyhedral armor a vanilla voxel shape whose reported coordinates are the mesh's bounding
 * box, while clipping and outline drawing use the mesh itself. create computes the bounds. clip
 * tests rays against the mesh, using a lazily built ray index for large meshes. forAllEdges draws
 * a cached outline and falls back to the superclass's edges when buildOutline returns an empty
 * list.
 */
package com.ralnevan.stabilizedturret.content.armor;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import it.unimi.dsi.fastutil.doubles.DoubleList;
import it.unimi.dsi.fastutil.doubles.DoubleLists;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BitSetDiscreteVoxelShape;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/// Voxel shape backed by an armor mesh: its coordinates span the mesh bounds, ray clips test the
/// mesh itself, and edges come from the mesh outline, falling back to the cube when too large.
final class ArmorSelectionShape extends VoxelShape {

    /**
     * Meshes with fewer faces than this are clipped face by face; larger ones go through the
     * cached ray index.
     */
    private static final int INDEX_MIN_FACES = 96;
    /**
     * Caps on the summed face vertex counts and on outline lines; past either cap, the fallback
     * edges are drawn.
     */
    private static final int MAX_INPUT_EDGES = 32768;
    private static final int MAX_OUTLINE_LINES = 2048;
    private static final double MIN_SPAN = 1e-6;

    private final ArmorMesh mesh;
    private final DoubleList[] coordinates;
    private volatile ArmorMeshRayIndex rayIndex;
    private volatile List<ArmorMeshOutline.Line> outline;

    static VoxelShape create(ArmorMesh mesh) {
        // An empty mesh has no faces to bound, and getFirst would fail on it.
        if (mesh.faces().isEmpty()) return Shapes.empty();
        AABB bounds = bounds(mesh.faces().getFirst().vertices());
        for (int i = 1; i < mesh.faces().size(); i++) {
            bounds = bounds.minmax(bounds(mesh.faces().get(i).vertices()));
        }
        return new ArmorSelectionShape(mesh, bounds);
    }

    private ArmorSelectionShape(ArmorMesh mesh, AABB bounds) {
        // The backing discrete shape is one full cell; getCoords decides where its two planes per
        // axis lie.
        super(BitSetDiscreteVoxelShape.withFilledBounds(1, 1, 1, 0, 0, 0, 1, 1, 1));
        this.mesh = mesh;
        coordinates = new DoubleList[] { axis(bounds.minX, bounds.maxX), axis(bounds.minY, bounds.maxY), axis(bounds.minZ, bounds.maxZ) };
    }

    private static DoubleList axis(double min, double max) {
        // A flat extent is widened by MIN_SPAN but kept within 0..1, e.g. min = max = 0 becomes 0
        // to 5e-7.
        if (max - min < MIN_SPAN) {
            min = Math.max(0, min - MIN_SPAN / 2);
            max = Math.min(1, max + MIN_SPAN / 2);
        }
        return DoubleLists.unmodifiable(DoubleArrayList.wrap(new double[] { min, max }));
    }

    static AABB bounds(List<Vec3> vertices) {
        Vec3 first = vertices.getFirst();
        double minX = first.x, minY = first.y, minZ = first.z, maxX = first.x, maxY = first.y, maxZ = first.z;
        for (Vec3 p : vertices) {
            minX = Math.min(minX, p.x); minY = Math.min(minY, p.y); minZ = Math.min(minZ, p.z);
            maxX = Math.max(maxX, p.x); maxY = Math.max(maxY, p.y); maxZ = Math.max(maxZ, p.z);
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    @Override
    public DoubleList getCoords(Direction.Axis axis) { return coordinates[axis.ordinal()]; }

    @Override
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        Vec3 offset = Vec3.atLowerCornerOf(pos);
        // Clipping works in the cell's local coordinates; the returned fraction is then applied to
        // the world segment.
        Vec3 start = from.subtract(offset), end = to.subtract(offset);
        ArmorMesh.Hit hit;
        if (mesh.faces().size() < INDEX_MIN_FACES) {
            hit = mesh.clip(start, end);
        } else {
            ArmorMeshRayIndex index = rayIndex;
            // The index is built on first use. Concurrent callers may each build one, and
            // whichever write lands last is kept.
            if (index == null) rayIndex = index = new ArmorMeshRayIndex(mesh);
            hit = index.clip(start, end);
        }
        return hit == null ? null : new ArmorHitResult(from.lerp(to, hit.fraction()),
            Direction.getNearest(hit.normal().x, hit.normal().y, hit.normal().z), pos, false, hit.normal());
    }

    @Override
    public void forAllEdges(Shapes.DoubleLineConsumer consumer) {
        List<ArmorMeshOutline.Line> lines = outline;
        // The outline is computed once and cached the same way; an empty list marks the fallback.
        if (lines == null) outline = lines = buildOutline();
        if (lines.isEmpty()) {
            // The exact wireframe is too large; draw the conservative cube instead.
            super.forAllEdges(consumer);
            return;
        }
        for (ArmorMeshOutline.Line edge : lines) {
            Vec3 a = edge.a(), b = edge.b();
            consumer.consume(a.x, a.y, a.z, b.x, b.y, b.z);
        }
    }

    /// Both the input edge count and the final wireframe are bounded.
    private List<ArmorMeshOutline.Line> buildOutline() {
        int remaining = MAX_INPUT_EDGES;
        // Each face contributes as many edges as vertices, so the vertex sum is checked before any
        // outline is built.
        for (ArmorMesh.Face face : mesh.faces()) {
            remaining -= face.vertices().size();
            if (remaining < 0) return List.of();
        }
        List<ArmorMeshOutline.Line> lines = ArmorMeshOutline.build(mesh);
        return lines.size() > MAX_OUTLINE_LINES ? List.of() : lines;
    }
}
