/*
 * Finds where a straight move first enters a polyhedral armor mesh inside one block cell, working
 * in cell-local 0..1 coordinates and returning a world-space hit. clip keeps the nearest face the
 * ray enters. Near-ties go to prefer, which uses covered to favour faces that do not sit flush
 * against a matching wall of a closed solid neighbour.
 */
package com.ralnevan.stabilizedturret.content.armor;

import com.ralnevan.stabilizedturret.copypoly.PolyBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/// Finds a projectile's first contact with a polyhedral hull inside one block cell.
final class ArmorProjectileContact {

    private static final double EPS = 1e-8;

    /**
     * ray is normalised, so distances are in blocks, and nearest starts at the full reach.
     */
    static ArmorHitResult clip(ArmorMesh mesh, BlockGetter level, BlockPos pos, Vec3 start, Vec3 delta) {
        double reach = delta.length();
        if (reach < EPS) return null;
        Vec3 ray = delta.scale(1 / reach);
        double nearest = reach;
        Vec3 normal = null;
        for (ArmorMesh.Face face : mesh.faces()) {
            Vec3 candidate = face.normal();
            // Only faces whose normal opposes the ray can be entered.
            if (candidate.dot(ray) >= -EPS) continue;
            // The window reaches EPS past the current best, so near-ties still get to the
            // tie-break.
            double distance = ArmorMesh.hitFraction(face, start, ray, -EPS, nearest + EPS);
            if (!Double.isFinite(distance)) continue;
            Vec3 point = start.add(ray.scale(distance));
            // A hit on a cell wall while heading outward across it belongs to the next cell, e.g.
            // x = 1 with ray.x > 0.
            if (leavesCell(point.x, ray.x) || leavesCell(point.y, ray.y) || leavesCell(point.z, ray.z)) {
                continue;
            }
            if (normal != null && distance >= nearest - EPS
                    && !prefer(candidate, normal, ray, point, level, pos)) {
                continue;
            }
            nearest = distance;
            normal = candidate;
        }
        if (normal == null) return null;
        // The EPS windows can leave nearest slightly below 0 or past reach, hence the clamp before
        // moving to world coordinates.
        Vec3 point = Vec3.atLowerCornerOf(pos).add(start).add(ray.scale(Math.clamp(nearest, 0, reach)));
        return new ArmorHitResult(point, Direction.getNearest(normal.x, normal.y, normal.z), pos, false, normal);
    }

    private static boolean leavesCell(double coordinate, double step) {
        return coordinate <= EPS && step < -EPS || coordinate >= 1 - EPS && step > EPS;
    }

    private static boolean prefer(
        Vec3 candidate,
        Vec3 current,
        Vec3 ray,
        Vec3 point,
        BlockGetter level,
        BlockPos pos
    ) {
        if (candidate.distanceToSqr(current) < EPS * EPS) return false;
        boolean candidateCovered = covered(candidate, point, level, pos);
        boolean currentCovered = covered(current, point, level, pos);
        // An exposed face beats a covered one; otherwise the more head-on face wins. E.g. with ray
        // (1,0,0), normal (-1,0,0) at dot -1 beats (-0.71,0,-0.71) at -0.71.
        return candidateCovered != currentCovered ? !candidateCovered : candidate.dot(ray) < current.dot(ray);
    }

    /// A face counts as covered only when the adjacent voxel holds a closed solid with an exactly
    /// coincident opposite wall touching `point`.
    private static boolean covered(Vec3 normal, Vec3 point, BlockGetter level, BlockPos pos) {
        Direction side = Direction.getNearest(normal.x, normal.y, normal.z);
        Vec3 step = Vec3.atLowerCornerOf(side.getNormal());
        if (normal.distanceToSqr(step) > EPS * EPS) return false;
        // The point must lie on that side's cell wall: coordinate 1 for a positive side and 0 for
        // a negative one, whose step dot gives minus the coordinate.
        if (Math.abs(point.dot(step) - (side.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 : 0)) > EPS) {
            return false;
        }
        BlockPos adjacent = pos.relative(side);
        if (level instanceof Level world && !world.hasChunkAt(adjacent)) return false;
        if (!(level.getBlockEntity(adjacent) instanceof PolyBlockEntity be) || !(be instanceof PolyArmorAccess access)) {
            return false;
        }
        ArmorDamage damage = access.fireControl$armorDamage();
        if (!damage.closedSolid(be.poly())) return false;
        // Shifting one block expresses the point in the neighbour's cell coordinates, e.g. x = 1
        // becomes x = 0.
        Vec3 neighborPoint = point.subtract(step);
        for (ArmorMesh.Face face : damage.mesh(be.poly()).faces()) {
            if (face.normal().dot(normal) < -1 + EPS
                    && Math.abs(face.normal().dot(neighborPoint.subtract(face.vertices().getFirst()))) <= EPS
                    && ArmorMesh.containsOnFace(face, neighborPoint)) {
                return true;
            }
        }
        return false;
    }

    private ArmorProjectileContact() {}
}
