/*
 * Describes a square bore through armor: an unbounded prism of side width around center, its
 * cross-section spanned by unit axes u and v and its axis along u × v. along builds a canonical
 * frame from a shot direction, and the compact constructor validates and orthonormalizes any axes
 * it is given. The other methods test points, boxes and other bores against that cross-section,
 * move the bore with a structure transform, or cut a finite prism from it for the mesh.
 */
package com.ralnevan.stabilizedturret.content.armor;

import com.simibubi.create.content.contraptions.StructureTransform;

import java.util.Arrays;
import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public record ArmorHole(Vec3 center, Vec3 u, Vec3 v, double width) {

    public static final double WIDTH = 0.125;

    public static final double LEGACY_WIDTH = 0.1875;

    public ArmorHole(Vec3 center, Vec3 u, Vec3 v) {
        this(center, u, v, LEGACY_WIDTH);
    }

    /**
     * Axes must be finite and at least about 0.707 long, and width must lie in (0, 4]; v then
     * loses its part along u, so both end up perpendicular unit vectors.
     */
    public ArmorHole {
        if (!finite(center) || !finite(u) || !finite(v) || u.lengthSqr() < 0.5D || v.lengthSqr() < 0.5D
            || !Double.isFinite(width) || width <= 0D || width > 4D) throw new IllegalArgumentException("Invalid armor bore");
        // Orthonormalize the two bore axes
        u = u.normalize();
        v = v.subtract(u.scale(v.dot(u))).normalize();
        if (v.lengthSqr() < 0.5D) throw new IllegalArgumentException("Parallel bore axes");
    }

    public static ArmorHole along(Vec3 p, Vec3 dir) {
        return along(p, dir, WIDTH);
    }

    public static ArmorHole along(Vec3 p, Vec3 dir, double width) {
        if (!finite(dir) || dir.lengthSqr() < 1.0E-12) throw new IllegalArgumentException("Invalid shot direction");
        Vec3 a = dir.normalize();
        // Flips the direction so its largest-magnitude component is positive, so dir and its
        // reverse give one frame; e.g. dir (0,0,-1) becomes a (0,0,1), seed (0,1,0) gives u
        // (-1,0,0) and v (0,-1,0), and direction() returns (0,0,1).
        double dominant = Math.abs(a.x) >= Math.abs(a.y) && Math.abs(a.x) >= Math.abs(a.z) ? a.x : Math.abs(a.y) >= Math.abs(a.z) ? a.y : a.z;
        if (dominant < 0D) a = a.reverse();
        Vec3 seed = Math.abs(a.y) < 0.9D ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u = a.cross(seed).normalize();
        Vec3 v = a.cross(u).normalize();
        return new ArmorHole(p, u, v, width);
    }

    public Vec3 direction() {return u.cross(v).normalize();}

    /**
     * Only the offset across the bore is tested, so the prism is unbounded along its axis; the
     * 1e-9 margin puts points lying on the edge outside.
     */
    public boolean contains(Vec3 p) {
        Vec3 q = p.subtract(center);
        return Math.abs(q.dot(u)) < width / 2D - 1.0E-9D && Math.abs(q.dot(v)) < width / 2D - 1.0E-9D;
    }

    public boolean sameBore(ArmorHole other) {
        Vec3 d = center.subtract(other.center);
        return Math.abs(width - other.width) < 1.0E-8D && Math.abs(u.dot(other.u)) > 0.99999999D && Math.abs(v.dot(other.v)) > 0.99999999D
            && Math.abs(d.dot(u)) < 1.0E-8D && Math.abs(d.dot(v)) < 1.0E-8D;
    }

    /**
     * True when other's square fits inside this one, with 1e-8 slack, measured in this bore's u
     * and v frame with parallel axes of either sign.
     */
    public boolean covers(ArmorHole other) {
        Vec3 d = other.center.subtract(center);
        return Math.abs(u.dot(other.u)) > 0.99999999D && Math.abs(v.dot(other.v)) > 0.99999999D
            && Math.abs(d.dot(u)) + other.width / 2D <= width / 2D + 1.0E-8D
            && Math.abs(d.dot(v)) + other.width / 2D <= width / 2D + 1.0E-8D;
    }

    /**
     * Maps the tips of u and v out from the center and subtracts the mapped center to recover
     * directions, which the constructor re-normalizes.
     */
    public ArmorHole transform(StructureTransform transform) {
        Vec3 c = transform.applyWithoutOffset(center);
        return new ArmorHole(
            c,
            transform.applyWithoutOffset(center.add(u)).subtract(c),
            transform.applyWithoutOffset(center.add(v)).subtract(c),
            width
        );
    }

    /**
     * Separating-axis test on u and v only: c is the box center's offset along an axis and r the
     * box's projected half-extent. It returns -1 if either axis separates, 1 if the box lies
     * inside both slabs, else 0; e.g. a width-0.125 bore through a unit block's center gives c 0
     * and r 0.5, so 0.
     */
    public int classify(AABB box) {
        boolean inside = true;
        for (Vec3 axis : List.of(u, v)) {
            double c = axis.dot(box.getCenter().subtract(center));
            double r = (Math.abs(axis.x) * box.getXsize() + Math.abs(axis.y) * box.getYsize() + Math.abs(axis.z) * box.getZsize()) / 2D;
            if (c - r >= width / 2D - 1.0E-10D || c + r <= -width / 2D + 1.0E-10D) return -1;
            inside &= Math.abs(c) + r <= width / 2D + 1.0E-10D;
        }
        return inside ? 1 : 0;
    }

    // Only bores whose axes line up with the world axes have an axis-aligned box; otherwise null.
    public AABB axisAlignedBox() {
        int a = dominant(u);
        int b = dominant(v);
        if (a == b || Math.abs(component(u, a)) < 0.999999999D || Math.abs(component(v, b)) < 0.999999999D) return null;
        // The axis neither bore axis uses keeps the fixed range -2 to 3, while the two bore axes
        // get center ± width/2.
        double[] min = {-2D, -2D, -2D};
        double[] max = {3D, 3D, 3D};
        for (int axis : new int[] {a, b}) {
            min[axis] = component(center, axis) - width / 2D;
            max[axis] = component(center, axis) + width / 2D;
        }
        return new AABB(min[0], min[1], min[2], max[0], max[1], max[2]);
    }

    private static int dominant(Vec3 p) {
        return Math.abs(p.x) >= Math.abs(p.y) && Math.abs(p.x) >= Math.abs(p.z) ? 0 : Math.abs(p.y) >= Math.abs(p.z) ? 1 : 2;
    }

    private static double component(Vec3 p, int axis) {
        return axis == 0 ? p.x : axis == 1 ? p.y : p.z;
    }

    /**
     * Corner index bits pick the sign on u (bit 0), v (bit 1) and the bore axis (bit 2), with
     * half-length 4 along the axis; each row of f lists one side as four corners, e.g. {0,4,6,2}
     * is the side at -u.
     */
    List<ArmorMesh.Face> prism() {
        Vec3 d = direction().scale(4D);
        Vec3 a = u.scale(width / 2D);
        Vec3 b = v.scale(width / 2D);
        Vec3[] p = new Vec3[8];
        for (int i = 0; i < 8; i++) p[i] = center.add(a.scale((i & 1) == 0 ? -1D : 1D)).add(b.scale((i & 2) == 0 ? -1D : 1D)).add(d.scale((i & 4) == 0 ? -1D : 1D));
        int[][] f = {{0, 4, 6, 2}, {1, 3, 7, 5}, {0, 1, 5, 4}, {2, 6, 7, 3}, {0, 2, 3, 1}, {4, 5, 7, 6}};
        return Arrays.stream(f).map(side -> new ArmorMesh.Face(Arrays.stream(side).mapToObj(i -> p[i]).toList())).toList();
    }

    private static boolean finite(Vec3 p) {
        return Double.isFinite(p.x) && Double.isFinite(p.y) && Double.isFinite(p.z);
    }
}
