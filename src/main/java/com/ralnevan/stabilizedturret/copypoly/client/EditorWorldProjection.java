/*
 * Converts between mouse pixels, clip space and a block-local frame, from view and projection
 * matrices, the camera position and a block-to-world transform fixed at construction. ray
 * unprojects a pixel into a block-local ray, project maps a block-local point to pixels plus
 * depth, axisHandles lays out on-screen handles for the three axes around a point, and
 * axisCoordinate reads where the cursor ray passes along one axis. World positions are made
 * camera-relative before the clip transform.
 */
package com.ralnevan.stabilizedturret.copypoly.client;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4d;
import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector4f;

final class EditorWorldProjection {
    private final Matrix4f clipFromCamera;
    private final Matrix4f cameraFromClip;
    private final Matrix4d worldFromBlock;
    private final Matrix4d blockFromWorld;
    private final Vec3 camera;
    private final int width;
    private final int height;

    /**
     * Inverses are computed once here, and the matrices passed in are copied, so later changes to
     * them do not reach this object.
     */
    EditorWorldProjection(Matrix4f view, Matrix4f projection, Vec3 camera, int width, int height,
                          Matrix4d worldFromBlock) {
        clipFromCamera = new Matrix4f(projection).mul(view);
        cameraFromClip = new Matrix4f(clipFromCamera).invert();
        this.worldFromBlock = new Matrix4d(worldFromBlock);
        blockFromWorld = new Matrix4d(worldFromBlock).invert();
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    record Ray(Vec3 origin, Vec3 direction) {
    }

    /**
     * Pixel to normalized device coordinates with y flipped so (0,0) is top-left; points on the
     * near and far planes at depth -1 and 1 are unprojected, divided by w, moved back to world
     * space by adding the camera, then into block space.
     */
    Ray ray(double x, double y) {
        float nx = (float) (2.0 * x / width - 1.0);
        float ny = (float) (1.0 - 2.0 * y / height);

        Vector4f near = new Vector4f(nx, ny, -1.0F, 1.0F).mul(cameraFromClip);
        Vector4f far = new Vector4f(nx, ny, 1.0F, 1.0F).mul(cameraFromClip);
        near.div(near.w);
        far.div(far.w);

        Vector3d a = blockFromWorld.transformPosition(
                new Vector3d(near.x + camera.x, near.y + camera.y, near.z + camera.z));
        Vector3d b = blockFromWorld.transformPosition(
                new Vector3d(far.x + camera.x, far.y + camera.y, far.z + camera.z));
        return new Ray(new Vec3(a.x, a.y, a.z),
                new Vec3(b.x - a.x, b.y - a.y, b.z - a.z).normalize());
    }

    Vec3 project(Vec3 local) {
        return screenPosition(clipPosition(local));
    }

    private Vector4f clipPosition(Vec3 local) {
        Vector3d world = worldFromBlock.transformPosition(new Vector3d(local.x, local.y, local.z));
        return new Vector4f((float) (world.x - camera.x), (float) (world.y - camera.y),
                (float) (world.z - camera.z), 1.0F).mul(clipFromCamera);
    }

    private Vec3 screenPosition(Vector4f clip) {
        // Null when behind or too close to the camera or outside the depth range; otherwise pixel
        // x and y with the normalized depth as z.
        if (clip.w <= 0.001 || clip.z / clip.w < -1.0F || clip.z / clip.w > 1.0F) {
            return null;
        }
        return new Vec3((clip.x / clip.w + 1.0F) * width / 2.0F,
                (1.0F - clip.y / clip.w) * height / 2.0F, clip.z / clip.w);
    }

    EditorAxisHandles axisHandles(Vec3 origin, double pixel) {
        Vector4f clip = clipPosition(origin);
        Vec3 pivot = screenPosition(clip);
        if (pivot == null) {
            return null;
        }

        // Each axis goes through the clip transform with w = 0; subtracting the pivot's normalized
        // position times the direction's w gives the screen direction of the perspective divide's
        // derivative, which is then stretched to the undivided length viewLength.
        double nx = clip.x / clip.w;
        double ny = clip.y / clip.w;
        return EditorAxisHandles.layout(pivot, axis -> {
            Vec3 local = PolyGizmo.axis(axis);
            Vector3d world = worldFromBlock.transformDirection(new Vector3d(local.x, local.y, local.z));
            Vector4f direction = new Vector4f((float) world.x, (float) world.y, (float) world.z, 0.0F)
                    .mul(clipFromCamera);
            double viewX = direction.x * width;
            double viewY = -direction.y * height;
            double viewLength = Math.hypot(viewX, viewY);
            double x = viewX - nx * direction.w * width;
            double y = viewY + ny * direction.w * height;
            double length = Math.hypot(x, y);
            // An axis whose on-screen direction is under 0.4% of that length points almost at the
            // camera and gets a zero offset.
            return length <= 0.004 * viewLength ? Vec3.ZERO
                    : new Vec3(x, y, 0.0).scale(viewLength / length);
        }, pixel);
    }

    double axisCoordinate(double x, double y, Vec3 origin, int axis) {
        float nx = (float) (2.0 * x / width - 1.0);
        float ny = (float) (1.0 - 2.0 * y / height);
        Vector4f near = new Vector4f(nx, ny, -1.0F, 1.0F).mul(cameraFromClip);
        Vector4f far = new Vector4f(nx, ny, 1.0F, 1.0F).mul(cameraFromClip);
        near.div(near.w);
        far.div(far.w);

        Vector3d localNear = blockFromWorld.transformPosition(
                new Vector3d(near.x + camera.x, near.y + camera.y, near.z + camera.z));
        Vector3d localFar = blockFromWorld.transformPosition(
                new Vector3d(far.x + camera.x, far.y + camera.y, far.z + camera.z));
        Vec3 rayOrigin = new Vec3(localNear.x, localNear.y, localNear.z);
        Vec3 ray = new Vec3(localFar.x - localNear.x, localFar.y - localNear.y,
                localFar.z - localNear.z).normalize();
        Vec3 direction = PolyGizmo.axis(axis);
        Vec3 offset = rayOrigin.subtract(origin);
        // Closest approach between the axis line through origin and the cursor ray, the standard
        // formula for two unit-length directions; the result is the axis parameter times 16, or
        // NaN when the two are nearly parallel.
        double b = direction.dot(ray);
        double denominator = 1.0 - b * b;
        return denominator < 1.0e-5 ? Double.NaN
                : 16.0 * (direction.dot(offset) - b * ray.dot(offset)) / denominator;
    }
}
