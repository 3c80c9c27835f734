/*
 * Stores an aim ray anchored in a moving body's local frame and finds where it hits a target plane
 * that is either fixed in world space or defined in another body's local frame. Targets come from
 * the body's live pose or from a predicted body state, and both paths end in intersect.
 * sameSurface tells whether two rays from the same body aim at the same plane.
 */
package com.ralnevan.stabilizedturret.content.bearing;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.UUID;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * A world-space aim ray whose origin is expressed in the local coordinates of a moving body, so it
 * follows that body; the target is where the ray meets a fixed plane or a plane carried by another body.
 */
public record MovingAimRay(UUID bodyId, Vec3 localOrigin, Vec3 worldDirection, Vec3 surfacePoint,
        Vec3 surfaceNormal, Vec3 worldOffset, @Nullable PhysicalSurface physicalSurface) {
    /**
     * With no physical surface, intersect always uses the fixed surfacePoint and surfaceNormal
     * plane.
     */
    public MovingAimRay(final UUID bodyId, final Vec3 localOrigin, final Vec3 worldDirection,
            final Vec3 surfacePoint, final Vec3 surfaceNormal, final Vec3 worldOffset) {
        this(bodyId, localOrigin, worldDirection, surfacePoint, surfaceNormal, worldOffset, null);
    }

    public MovingAimRay(final UUID bodyId, final Vec3 localOrigin, final Vec3 worldDirection,
            final Vec3 surfacePoint, final Vec3 surfaceNormal) {
        this(bodyId, localOrigin, worldDirection, surfacePoint, surfaceNormal, Vec3.ZERO);
    }

    /**
     * Rejects a null body, any null or non-finite vector, and a direction or normal shorter than
     * 1e-6. Direction and normal are stored normalized, so intersect can treat them as unit
     * vectors.
     */
    public MovingAimRay(final UUID bodyId, final Vec3 localOrigin, final Vec3 worldDirection,
            final Vec3 surfacePoint, final Vec3 surfaceNormal, final Vec3 worldOffset,
            @Nullable final PhysicalSurface physicalSurface) {
        if (bodyId == null || !finite(localOrigin) || !finite(worldDirection) || !finite(surfacePoint)
                || !finite(surfaceNormal) || !finite(worldOffset)
                || worldDirection.lengthSqr() < 1.0E-12 || surfaceNormal.lengthSqr() < 1.0E-12) {
            throw new IllegalArgumentException("Invalid moving sight ray");
        }
        this.bodyId = bodyId;
        this.localOrigin = localOrigin;
        this.worldDirection = worldDirection.normalize();
        this.surfacePoint = surfacePoint;
        this.surfaceNormal = surfaceNormal.normalize();
        this.worldOffset = worldOffset;
        this.physicalSurface = physicalSurface;
    }

    @Nullable
    public Vec3 currentTarget(final Level level) {
        final SubLevel body = SubLevelContainer.getContainer(level).getSubLevel(bodyId);
        if (body == null || body.isRemoved()) {
            return null;
        }
        final Pose3dc surface = surfacePose(level);
        // If the surface's body is gone, this returns no target instead of falling back to the
        // fixed plane.
        if (physicalSurface != null && surface == null) {
            return null;
        }
        // The body pose maps localOrigin into world space, and worldOffset is then added
        // unrotated.
        return intersect(body.logicalPose().transformPosition(vector(localOrigin)).add(vector(worldOffset)), surface);
    }

    /**
     * Two fixed planes match when their normals agree and the other plane's point lies within 1e-6
     * of this plane, so opposite normals never match. Physical planes are compared the same way in
     * the surface body's local frame. A fixed plane never matches a physical one.
     */
    public boolean sameSurface(final MovingAimRay other) {
        if (other == null || !bodyId.equals(other.bodyId)) {
            return false;
        }
        if (physicalSurface == null && other.physicalSurface == null) {
            return surfaceNormal.distanceToSqr(other.surfaceNormal) < 1.0E-12
                    && Math.abs(other.surfacePoint.subtract(surfacePoint).dot(surfaceNormal)) < 1.0E-6;
        }
        return physicalSurface != null && other.physicalSurface != null
                && physicalSurface.bodyId.equals(other.physicalSurface.bodyId)
                && physicalSurface.localNormal.distanceToSqr(other.physicalSurface.localNormal) < 1.0E-12
                && Math.abs(other.physicalSurface.localPoint.subtract(physicalSurface.localPoint)
                        .dot(physicalSurface.localNormal)) < 1.0E-6;
    }

    /**
     * The origin is localOrigin taken relative to localCOM, rotated by the predicted orientation,
     * and added to the predicted position, modelOrigin and worldOffset. This form always
     * intersects the fixed plane.
     */
    @Nullable
    public Vec3 predictedTarget(final ArticulatedServoPredictor.BodyState body,
            final Vector3d modelOrigin, final Vector3d localCOM) {
        return body == null ? null : intersect(body.position().add(modelOrigin)
                .add(body.orientation().transform(vector(localOrigin).sub(localCOM)))
                .add(vector(worldOffset)));
    }

    /**
     * Uses the same origin as above but intersects the physical surface at its current pose,
     * returning null if that surface's body is gone.
     */
    @Nullable
    public Vec3 predictedTarget(final ArticulatedServoPredictor.BodyState body, final Vector3d modelOrigin,
            final Vector3d localCOM, final Level level) {
        final Pose3dc surface = surfacePose(level);
        if (physicalSurface != null && surface == null) {
            return null;
        }
        return body == null ? null : intersect(body.position().add(modelOrigin)
                .add(body.orientation().transform(vector(localOrigin).sub(localCOM)))
                .add(vector(worldOffset)), surface);
    }

    @Nullable
    private Pose3dc surfacePose(final Level level) {
        if (physicalSurface == null) {
            return null;
        }
        final SubLevel surfaceBody = SubLevelContainer.getContainer(level).getSubLevel(physicalSurface.bodyId);
        return surfaceBody == null || surfaceBody.isRemoved() ? null : surfaceBody.logicalPose();
    }

    @Nullable
    private Vec3 intersect(final Vector3d origin) {
        return intersect(origin, null);
    }

    /**
     * The distance along the ray is (point - start)·n / (direction·n). For example, start (0,0,0),
     * direction (0,0,1), point (0,0,10) and normal (0,0,-1) give -10 / -1 = 10, so the hit is
     * (0,0,10). Near-parallel rays, hits at or behind the origin, and hits beyond 65,536 return
     * null.
     */
    @Nullable
    public Vec3 intersect(final Vector3d origin, @Nullable final Pose3dc surfacePose) {
        if (!origin.isFinite()) {
            return null;
        }
        final Vec3 point;
        final Vec3 normal;
        // A physical surface without a pose falls back to the fixed plane; currentTarget and the
        // four-argument predictedTarget return null before reaching this.
        if (physicalSurface == null || surfacePose == null) {
            point = surfacePoint;
            normal = surfaceNormal;
        } else {
            point = surfacePose.transformPosition(physicalSurface.localPoint);
            final Vector3d transformed = surfacePose.transformNormal(vector(physicalSurface.localNormal));
            // The transformed normal is renormalized before use in the dot products.
            normal = new Vec3(transformed.x, transformed.y, transformed.z).normalize();
        }
        final double denominator = worldDirection.dot(normal);
        if (Math.abs(denominator) < 1.0E-8) {
            return null;
        }
        final Vec3 start = new Vec3(origin.x, origin.y, origin.z);
        final double distance = point.subtract(start).dot(normal) / denominator;
        return distance > 0.0 && distance <= 65_536.0 ? start.add(worldDirection.scale(distance)) : null;
    }

    private static boolean finite(final Vec3 v) {
        return v != null && Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
    }

    private static Vector3d vector(final Vec3 v) {
        return new Vector3d(v.x, v.y, v.z);
    }

    /** A target plane in the local coordinates of a body, resolved against that body's live pose. */
    public record PhysicalSurface(UUID bodyId, Vec3 localPoint, Vec3 localNormal) {
        public PhysicalSurface(final UUID bodyId, final Vec3 localPoint, final Vec3 localNormal) {
            if (bodyId == null || !finite(localPoint) || !finite(localNormal)
                    || localNormal.lengthSqr() < 1.0E-12) {
                throw new IllegalArgumentException("Invalid physical sight surface");
            }
            this.bodyId = bodyId;
            this.localPoint = localPoint;
            this.localNormal = localNormal.normalize();
        }
    }
}
