/*
 * Keeps an aim point tied to a moving body by storing the cannon's muzzle position and forward
 * direction in that body's local frame, then re-projecting them through the body's current logical
 * pose whenever a direction is requested. `from` builds an instance by inverting the pose on the
 * cannon's present muzzle and forward. `currentDirection`, `currentGeometricDirection` and the
 * `predictedDirection` overloads recompute world-space values and mostly funnel into the private
 * `direction`, which chooses the launch solution. The record is immutable: each `with...` method
 * returns a copy, and the compact constructor validates and normalizes on every construction,
 * copies included.
 */
package com.ralnevan.stabilizedturret.content.bearing;

import com.ralnevan.stabilizedturret.content.controller.BindingRef;
import com.ralnevan.stabilizedturret.content.controller.CannonBallisticsCompat;
import com.ralnevan.stabilizedturret.content.controller.CannonMountCompat;
import com.ralnevan.stabilizedturret.content.controller.LaserRangeCompensation;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/** Retains a world target together with the cannon's body-local firing ray. */
public record FiniteAimTarget(
    UUID bodyId,
    Vec3 localMuzzle,
    Vec3 localForward,
    Vec3 worldTarget,
    @Nullable CannonBallisticsCompat.ShotProfile profile,
    @Nullable Source source,
    @Nullable MovingAimRay movingRay,
    boolean compensateCarrierVelocity,
    double elevationCorrection,
    boolean fixedElevation,
    @Nullable Vec3 parallelSight
) {
    /**
     * Leaves parallelSight null, so no sight direction overrides the target geometry.
     */
    public FiniteAimTarget(
        UUID bodyId,
        Vec3 localMuzzle,
        Vec3 localForward,
        Vec3 worldTarget,
        @Nullable CannonBallisticsCompat.ShotProfile profile,
        @Nullable Source source,
        @Nullable MovingAimRay movingRay,
        boolean compensateCarrierVelocity,
        double elevationCorrection,
        boolean fixedElevation
    ) {
        this(
            bodyId,
            localMuzzle,
            localForward,
            worldTarget,
            profile,
            source,
            movingRay,
            compensateCarrierVelocity,
            elevationCorrection,
            fixedElevation,
            null
        );
    }

    /**
     * Uses a zero elevation correction with fixedElevation off, so `direction` takes the
     * line-of-sight or ballistic path rather than the fixed-elevation one.
     */
    public FiniteAimTarget(
        UUID bodyId,
        Vec3 localMuzzle,
        Vec3 localForward,
        Vec3 worldTarget,
        @Nullable CannonBallisticsCompat.ShotProfile profile,
        @Nullable Source source,
        @Nullable MovingAimRay movingRay,
        boolean compensateCarrierVelocity
    ) {
        this(
            bodyId,
            localMuzzle,
            localForward,
            worldTarget,
            profile,
            source,
            movingRay,
            compensateCarrierVelocity,
            0.0,
            false
        );
    }

    /**
     * Carrier velocity compensation defaults to on in this and all shorter overloads.
     */
    public FiniteAimTarget(
        UUID bodyId,
        Vec3 localMuzzle,
        Vec3 localForward,
        Vec3 worldTarget,
        @Nullable CannonBallisticsCompat.ShotProfile profile,
        @Nullable Source source,
        @Nullable MovingAimRay movingRay
    ) {
        this(bodyId, localMuzzle, localForward, worldTarget, profile, source, movingRay, true);
    }

    public FiniteAimTarget(
        UUID bodyId,
        Vec3 localMuzzle,
        Vec3 localForward,
        Vec3 worldTarget,
        @Nullable CannonBallisticsCompat.ShotProfile profile,
        @Nullable Source source
    ) {
        this(bodyId, localMuzzle, localForward, worldTarget, profile, source, null);
    }

    public FiniteAimTarget(
        UUID bodyId,
        Vec3 localMuzzle,
        Vec3 localForward,
        Vec3 worldTarget,
        @Nullable CannonBallisticsCompat.ShotProfile profile
    ) {
        this(bodyId, localMuzzle, localForward, worldTarget, profile, null);
    }

    /**
     * Validation runs for every instance, including copies made by the `with...` methods, so a bad
     * value passed to any of them throws IllegalArgumentException.
     */
    public FiniteAimTarget {
        Objects.requireNonNull(bodyId);
        requireFinite(localMuzzle);
        requireFinite(localForward);
        requireFinite(worldTarget);
        // The saved elevation must be finite and within ±π/2 (±90°); for example 1.6 rad throws.
        if (!Double.isFinite(elevationCorrection)
            || Math.abs(elevationCorrection) > Math.PI * 0.5) {
            throw new IllegalArgumentException("Invalid saved elevation");
        }
        // A forward vector shorter than 1e-6 (squared length below 1e-12) has no usable direction
        // and is rejected before normalizing.
        if (localForward.lengthSqr() < 1.0e-12) {
            throw new IllegalArgumentException("Degenerate muzzle direction");
        }
        // Reassigning a parameter in a compact constructor changes the stored component, so
        // localForward is always a unit vector.
        localForward = localForward.normalize();
        // The optional sight direction gets the same finite, non-degenerate and normalize
        // treatment as the forward vector.
        if (parallelSight != null) {
            requireFinite(parallelSight);
            if (parallelSight.lengthSqr() < 1.0e-12) {
                throw new IllegalArgumentException("Degenerate parallel sight");
            }
            parallelSight = parallelSight.normalize();
        }
    }

    public FiniteAimTarget withMovingRay(@Nullable MovingAimRay ray) {
        return new FiniteAimTarget(
            bodyId,
            localMuzzle,
            localForward,
            worldTarget,
            profile,
            source,
            ray,
            compensateCarrierVelocity,
            elevationCorrection,
            fixedElevation,
            parallelSight
        );
    }

    public FiniteAimTarget withCarrierVelocityCompensation(boolean enabled) {
        return new FiniteAimTarget(
            bodyId,
            localMuzzle,
            localForward,
            worldTarget,
            profile,
            source,
            movingRay,
            enabled,
            elevationCorrection,
            fixedElevation,
            parallelSight
        );
    }

    /**
     * Setting a correction also switches fixedElevation on, which routes `direction` through
     * LaserRangeCompensation.launchDirection.
     */
    public FiniteAimTarget withElevationCorrection(double radians) {
        return new FiniteAimTarget(
            bodyId,
            localMuzzle,
            localForward,
            worldTarget,
            profile,
            source,
            movingRay,
            compensateCarrierVelocity,
            radians,
            true,
            parallelSight
        );
    }

    /**
     * Passing null clears the sight; a non-null direction is normalized by the constructor.
     */
    public FiniteAimTarget withParallelSight(@Nullable Vec3 direction) {
        return new FiniteAimTarget(
            bodyId,
            localMuzzle,
            localForward,
            worldTarget,
            profile,
            source,
            movingRay,
            compensateCarrierVelocity,
            elevationCorrection,
            fixedElevation,
            direction
        );
    }

    /**
     * Matches on body and binding source only, ignoring target, ray and profile; a null argument
     * gives false, and two null sources on the same body count as the same.
     */
    public boolean sameSource(FiniteAimTarget other) {
        return other != null
            && bodyId.equals(other.bodyId)
            && Objects.equals(source, other.source);
    }

    public record Source(BlockPos bindingPosition, @Nullable UUID entityId) {
        public Source {
            // The position is stored as an immutable copy, so later changes to a mutable BlockPos
            // passed in cannot alter the record.
            bindingPosition = Objects.requireNonNull(bindingPosition).immutable();
        }

        @Nullable
        public UUID entityId() {
            return entityId;
        }
    }

    @Nullable
    public static FiniteAimTarget from(
        Level level,
        BindingRef ref,
        @Nullable CannonBallisticsCompat.ShotProfile profile,
        Vec3 worldTarget
    ) {
        try {
            var cannon = CannonMountCompat.getMountedCannonEntity(level, ref);
            if (cannon == null) return null;
            var body = Sable.HELPER.getContaining(cannon);
            if (body == null || body.isRemoved()) return null;

            // A supplied profile provides both muzzle and forward; without one, both are read from
            // the mounted cannon.
            var muzzle = profile == null
                ? CannonBallisticsCompat.getCurrentMuzzlePosition(level, ref)
                : profile.muzzle();
            var forward = profile == null
                ? CannonBallisticsCompat.getCurrentForward(level, ref)
                : profile.currentForward();
            if (muzzle == null || forward == null) return null;

            // The inverse pose maps world values into the body frame; the forward vector uses the
            // normal transform, so translation does not affect it.
            Vector3d localMuzzle = body.logicalPose().transformPositionInverse(vector(muzzle));
            Vector3d localForward = body.logicalPose().transformNormalInverse(vector(forward));
            return new FiniteAimTarget(
                body.getUniqueId(),
                vec(localMuzzle),
                vec(localForward),
                worldTarget,
                profile,
                new Source(ref.pos(), cannon.getUUID())
            );
        } catch (RuntimeException | LinkageError ignored) {
            // Any RuntimeException or LinkageError (such as NoClassDefFoundError) becomes null,
            // including the constructor's IllegalArgumentException for non-finite values.
            return null;
        }
    }

    @Nullable
    public Vec3 currentDirection(Level level) {
        return currentDirection(level, null);
    }

    @Nullable
    public Vec3 currentDirection(Level level, @Nullable Vec3 velocityOverride) {
        try {
            // The body is looked up again by id on each call; a missing or removed body yields
            // null.
            var body = SubLevelContainer.getContainer(level).getSubLevel(bodyId);
            if (body == null || body.isRemoved()) return null;
            Vec3 muzzle = vec(body.logicalPose().transformPosition(vector(localMuzzle)));
            Vec3 forward = vec(body.logicalPose().transformNormal(vector(localForward)));
            Vec3 velocity = Vec3.ZERO;
            // When compensating, an explicit override is used as given, otherwise the stabilizer's
            // stable muzzle velocity; if that is null the body's velocity at the local muzzle is
            // taken and divided by 20.0, the same scale `predictedDirection` applies. With
            // compensation off, velocity stays zero.
            if (compensateCarrierVelocity) {
                velocity = velocityOverride == null
                    ? BearingStabilizer.stableMuzzleVelocity(
                        level,
                        bodyId,
                        muzzle,
                        forward
                    )
                    : velocityOverride;
                if (velocity == null) {
                    velocity = vec(Sable.HELPER.getVelocity(
                        level,
                        body,
                        vector(localMuzzle),
                        new Vector3d()
                    ).div(20.0));
                }
            }
            // A moving ray replaces the stored world target, and a null from it makes the whole
            // result null.
            Vec3 target = movingRay == null
                ? worldTarget
                : movingRay.currentTarget(level);
            return target == null
                ? null
                : direction(muzzle, forward, velocity, target);
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    @Nullable
    public Vec3 currentGeometricDirection(Level level) {
        // A parallel sight is returned as is, without looking up the body or the target.
        if (parallelSight != null) return parallelSight;
        try {
            var body = SubLevelContainer.getContainer(level).getSubLevel(bodyId);
            if (body == null || body.isRemoved()) return null;
            Vec3 muzzle = vec(
                body.logicalPose().transformPosition(vector(localMuzzle))
            );
            Vec3 target = movingRay == null
                ? worldTarget
                : movingRay.currentTarget(level);
            // Gives the plain unit vector from muzzle to target, with no ballistics or velocity,
            // and null when the target lies within 1e-6 of the muzzle.
            return target == null || target.distanceToSqr(muzzle) < 1.0e-12
                ? null
                : target.subtract(muzzle).normalize();
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    @Nullable
    public Vec3 currentRaisedSightDirection(Level level) {
        Vec3 geometric = currentGeometricDirection(level);
        // The elevation correction is applied whether or not fixedElevation is set.
        return geometric == null
            ? null
            : LaserRangeCompensation.raise(geometric, elevationCorrection);
    }

    /** Predicts the firing ray using the articulated body's orientation and angular velocity. */
    @Nullable
    public Vector3d predictedDirection(
        ArticulatedServoPredictor.BodyState body,
        Vector3d modelOrigin,
        Vector3d localCOM
    ) {
        // Aims at the stored worldTarget, ignoring any moving ray.
        return predictedDirection(body, modelOrigin, localCOM, worldTarget);
    }

    @Nullable
    public Vector3d predictedDirection(
        ArticulatedServoPredictor.BodyState body,
        Vector3d modelOrigin,
        Vector3d localCOM,
        Vec3 target
    ) {
        return predictedDirection(body, modelOrigin, localCOM, target, null);
    }

    @Nullable
    public Vector3d predictedDirection(
        ArticulatedServoPredictor.BodyState body,
        Vector3d modelOrigin,
        Vector3d localCOM,
        Vec3 target,
        @Nullable Vec3 holdingVelocity
    ) {
        // Missing or non-finite inputs give null instead of propagating NaN into the solver.
        if (body == null
            || modelOrigin == null || localCOM == null
            || !modelOrigin.isFinite() || !localCOM.isFinite()) {
            return null;
        }
        // The muzzle's offset from the centre of mass is rotated by the predicted orientation, and
        // the world muzzle is position + modelOrigin + offset.
        Vector3d localOffset =
            vector(localMuzzle).sub(localCOM);
        Vector3d offset = body.orientation()
            .transform(localOffset);
        Vec3 muzzle = vec(
            body.position().add(modelOrigin).add(offset)
        );
        Vec3 forward = vec(
            body.orientation().transform(vector(localForward))
        );
        Vec3 velocity = Vec3.ZERO;
        // The rigid-body velocity at the muzzle is ω×offset + v, divided by 20.0: ω=(0,1,0),
        // offset (1,0,0) and zero v give (0,0,-1)/20 = (0,0,-0.05). A holding velocity replaces
        // it.
        if (compensateCarrierVelocity) {
            velocity = holdingVelocity != null
                ? holdingVelocity
                : vec(
                    body.angularVelocity()
                        .cross(offset)
                        .add(body.linearVelocity())
                        .div(20.0)
                );
        }
        Vec3 requested = direction(muzzle, forward, velocity, target);
        return requested == null ? null : vector(requested);
    }

    @Nullable
    private Vec3 direction(Vec3 muzzle, Vec3 forward, Vec3 velocity, Vec3 target) {
        if (!finite(muzzle) || !finite(forward) || !finite(velocity)) return null;
        Vec3 displacement = target.subtract(muzzle);
        // A target on the muzzle is rejected unless a parallel sight gives a direction that does
        // not depend on displacement.
        if (displacement.lengthSqr() < 1.0e-12 && parallelSight == null) return null;
        // Fixed elevation takes precedence; otherwise no profile means straight line of sight, and
        // a profile goes to the ballistic solver framed at the current muzzle, forward and
        // velocity.
        Vec3 requested = fixedElevation
            ? LaserRangeCompensation.launchDirection(
                profile,
                muzzle,
                forward,
                velocity,
                target,
                elevationCorrection,
                parallelSight
            )
            : profile == null
                ? displacement.normalize()
                : CannonBallisticsCompat.solveLaunchDirection(
                    CannonBallisticsCompat.withFrame(
                        profile,
                        muzzle,
                        forward,
                        velocity
                    ),
                    target
                );
        // A solver that fails, returns NaN or returns a near-zero vector yields null; any other
        // result is returned as a unit vector.
        if (requested == null || !finite(requested)
            || requested.lengthSqr() < 1.0e-12) {
            return null;
        }
        return requested.normalize();
    }

    private static Vector3d vector(Vec3 value) {
        return new Vector3d(value.x, value.y, value.z);
    }

    private static Vec3 vec(Vector3d value) {
        return new Vec3(value.x, value.y, value.z);
    }

    /**
     * Null counts as non-finite, so callers need no separate null check.
     */
    private static boolean finite(Vec3 value) {
        return value != null
            && Double.isFinite(value.x)
            && Double.isFinite(value.y)
            && Double.isFinite(value.z);
    }

    private static void requireFinite(Vec3 value) {
        // A null vector fails here too, so null positions raise IllegalArgumentException rather
        // than NullPointerException.
        if (!finite(value)) {
            throw new IllegalArgumentException("Non-finite finite aim point");
        }
    }

    @Nullable
    public CannonBallisticsCompat.ShotProfile profile() {
        return profile;
    }

    @Nullable
    public Source source() {
        return source;
    }

    @Nullable
    public MovingAimRay movingRay() {
        return movingRay;
    }

    @Nullable
    public Vec3 parallelSight() {
        return parallelSight;
    }
}
