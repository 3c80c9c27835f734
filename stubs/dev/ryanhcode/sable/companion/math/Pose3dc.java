// Stand-in for Sable's Pose3dc (not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4d;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Read-only rigid pose with scale: world = position + orientation * (scale * (local - rotationPoint)).
 */
public interface Pose3dc {
    Vector3dc position();

    Quaterniondc orientation();

    Vector3dc rotationPoint();

    Vector3dc scale();

    default Vector3d transformPosition(Vector3d local) {
        return local.sub(rotationPoint()).mul(scale()).rotate(orientation()).add(position());
    }

    default Vector3d transformPosition(Vector3dc local, Vector3d dest) {
        return transformPosition(dest.set(local));
    }

    default Vec3 transformPosition(Vec3 local) {
        Vector3d v = transformPosition(new Vector3d(local.x, local.y, local.z));
        return new Vec3(v.x, v.y, v.z);
    }

    default Vector3d transformPositionInverse(Vector3d world) {
        world.sub(position());
        orientation().transformInverse(world);
        return world.div(scale()).add(rotationPoint());
    }

    default Vector3d transformPositionInverse(Vector3dc world, Vector3d dest) {
        return transformPositionInverse(dest.set(world));
    }

    default Vec3 transformPositionInverse(Vec3 world) {
        Vector3d v = transformPositionInverse(new Vector3d(world.x, world.y, world.z));
        return new Vec3(v.x, v.y, v.z);
    }

    default Vector3d transformNormal(Vector3d local) {
        return orientation().transform(local);
    }

    default Vector3d transformNormal(Vector3dc local, Vector3d dest) {
        return transformNormal(dest.set(local));
    }

    default Vec3 transformNormal(Vec3 local) {
        Vector3d v = transformNormal(new Vector3d(local.x, local.y, local.z));
        return new Vec3(v.x, v.y, v.z);
    }

    default Vector3d transformNormalInverse(Vector3d world) {
        return orientation().transformInverse(world);
    }

    default Vector3d transformNormalInverse(Vector3dc world, Vector3d dest) {
        return transformNormalInverse(dest.set(world));
    }

    default Vec3 transformNormalInverse(Vec3 world) {
        Vector3d v = transformNormalInverse(new Vector3d(world.x, world.y, world.z));
        return new Vec3(v.x, v.y, v.z);
    }

    /** Writes the local-to-world transform into {@code dest} and returns it. */
    default Matrix4d bakeIntoMatrix(Matrix4d dest) {
        return dest.translation(position())
                .rotate(orientation())
                .scale(scale())
                .translate(-rotationPoint().x(), -rotationPoint().y(), -rotationPoint().z());
    }
}
