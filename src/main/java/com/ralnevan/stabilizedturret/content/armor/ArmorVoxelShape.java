/*
 * Exposes armor geometry to the game in two forms: a list of boxes for collision, and an ArmorMesh
 * for ray hits and outline drawing. The constructor builds a discrete voxel grid from the boxes'
 * boundaries and passes it to VoxelShape, so the base class's grid-based operations still see
 * those boxes. getCoords, toAabbs and forAllBoxes report the boxes, while clip and forAllEdges go
 * to the mesh. forProjectile makes a copy that shares the grid, boxes and mesh but is bound to a
 * level, so its clip calls go through ArmorProjectileContact instead.
 */
package com.ralnevan.stabilizedturret.content.armor;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import it.unimi.dsi.fastutil.doubles.DoubleList;
import it.unimi.dsi.fastutil.doubles.DoubleLists;

import java.util.List;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BitSetDiscreteVoxelShape;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Armor shape that keeps the box list for collision but clips rays against the exact mesh. */
public final class ArmorVoxelShape extends VoxelShape {

    /**
     * Carries the filled grid and its boundary lists together, so one grid() call can feed both
     * super(...) and the coordinates field.
     */
    private record Grid(BitSetDiscreteVoxelShape voxels, DoubleList[] coordinates) {
    }

    /**
     * Sorted, deduplicated cell boundaries for X, Y and Z, indexed by Direction.Axis ordinal (X=0,
     * Y=1, Z=2), the same axis order grid() uses.
     */
    private final DoubleList[] coordinates;
    private final List<AABB> boxes;
    private final ArmorMesh mesh;
    /**
     * Null for shapes built from boxes; a non-null level switches clip to the projectile contact
     * path.
     */
    private final BlockGetter projectileLevel;
    /**
     * Built on the first forAllEdges call and kept for this instance; copies made by forProjectile
     * do not copy it and build their own.
     */
    private List<ArmorMeshOutline.Line> outline;

    public ArmorVoxelShape(List<AABB> boxes, ArmorMesh mesh) {
        this(grid(boxes), boxes, mesh);
    }

    private ArmorVoxelShape(Grid grid, List<AABB> boxes, ArmorMesh mesh) {
        super(grid.voxels);
        this.coordinates = grid.coordinates;
        this.boxes = boxes;
        this.mesh = mesh;
        this.projectileLevel = null;
    }

    /**
     * Reuses the source's discrete grid and shares its coordinate lists, boxes and mesh, so a
     * projectile copy matches the original for collision.
     */
    private ArmorVoxelShape(ArmorVoxelShape source, BlockGetter level) {
        super(source.shape);
        this.coordinates = source.coordinates;
        this.boxes = source.boxes;
        this.mesh = source.mesh;
        this.projectileLevel = level;
    }

    /** Same mesh, bound to the level used for projectile contact. */
    ArmorVoxelShape forProjectile(BlockGetter level) {
        return new ArmorVoxelShape(this, level);
    }

    /**
     * Builds a grid from the box boundaries (plus the unit cube bounds) and fills every cell covered by a box.
     */
    private static Grid grid(List<AABB> boxes) {
        // Example: a single box from 0.25 to 0.75 on every axis gives the boundaries [0, 0.25,
        // 0.75, 1] per axis, a 3x3x3 grid, and only the middle cell (1, 1, 1) filled.
        DoubleList[] coordinates = new DoubleList[3];
        for (int axis = 0; axis < 3; axis++) {
            TreeSet<Double> values = new TreeSet<>();
            // 0 and 1 are always added, so the grid spans at least the unit block even when the
            // boxes cover less or the list is empty.
            values.add(0.0d);
            values.add(1.0d);
            for (AABB box : boxes) {
                values.add(min(box, axis));
                values.add(max(box, axis));
            }
            coordinates[axis] = DoubleLists.unmodifiable(new DoubleArrayList(values));
        }
        BitSetDiscreteVoxelShape voxels = new BitSetDiscreteVoxelShape(
                coordinates[0].size() - 1,
                coordinates[1].size() - 1,
                coordinates[2].size() - 1);
        for (AABB box : boxes) {
            int[] low = new int[3];
            int[] high = new int[3];
            for (int axis = 0; axis < 3; axis++) {
                // indexOf finds an exact match because these same doubles were put into the set;
                // the high index is exclusive, so a box running from boundary i to boundary j
                // fills cells i to j-1.
                low[axis] = coordinates[axis].indexOf(min(box, axis));
                high[axis] = coordinates[axis].indexOf(max(box, axis));
            }
            for (int x = low[0]; x < high[0]; x++)
                for (int y = low[1]; y < high[1]; y++)
                    for (int z = low[2]; z < high[2]; z++)
                        voxels.fill(x, y, z);
        }
        return new Grid(voxels, coordinates);
    }

    private static double min(AABB box, int axis) {
        return axis == 0 ? box.minX : axis == 1 ? box.minY : box.minZ;
    }

    private static double max(AABB box, int axis) {
        return axis == 0 ? box.maxX : axis == 1 ? box.maxY : box.maxZ;
    }

    @Override
    public DoubleList getCoords(Direction.Axis axis) {
        return coordinates[axis.ordinal()];
    }

    @Override
    public List<AABB> toAabbs() {
        return boxes;
    }

    @Override
    public void forAllBoxes(Shapes.DoubleLineConsumer action) {
        for (AABB box : boxes)
            action.consume(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
    }

    @Override
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        // The mesh works in block-local coordinates, so the segment is shifted by the block's
        // lower corner before it is tested.
        Vec3 offset = Vec3.atLowerCornerOf(pos);
        if (projectileLevel != null)
            return ArmorProjectileContact.clip(mesh, projectileLevel, pos, from.subtract(offset),
                    to.subtract(from));

        // The hit fraction runs along the segment, so lerping the world endpoints by it gives the
        // world hit point. The face is the axis direction nearest the normal, and the exact normal
        // travels in ArmorHitResult, where EquivalentArmor reads it for incidence.
        ArmorMesh.Hit hit = mesh.clip(from.subtract(offset), to.subtract(offset));
        return hit == null ? null : new ArmorHitResult(
                from.lerp(to, hit.fraction()),
                Direction.getNearest(hit.normal().x, hit.normal().y, hit.normal().z),
                pos,
                false,
                hit.normal());
    }

    /** Draws the mesh outline instead of the box edges; the outline is built on first use. */
    @Override
    public void forAllEdges(Shapes.DoubleLineConsumer consumer) {
        // Not synchronized: two threads arriving here together may each build an outline, and the
        // last assignment is kept.
        if (outline == null)
            outline = ArmorMeshOutline.build(mesh);
        for (ArmorMeshOutline.Line edge : outline) {
            Vec3 start = edge.a();
            Vec3 end = edge.b();
            consumer.consume(start.x, start.y, start.z, end.x, end.y, end.z);
        }
    }
}
