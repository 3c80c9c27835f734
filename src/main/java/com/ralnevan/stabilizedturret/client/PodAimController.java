/*
 * Keeps a pod's aim as yaw and pitch in degrees plus a held world target point, so the aim can
 * stay on a fixed point while the viewing origin moves. begin and end bracket an aiming session;
 * turn applies mouse deltas and re-places the target along the new axis; stabilize and
 * cameraRotation re-solve the angles toward the held target from the current origin; acceptTarget
 * sets the target from an outside point. Every angle solve goes through nearestAngles, which picks
 * whichever of the two equivalent yaw/pitch pairs lies closest to the current attitude, so the
 * angles do not jump when the aim crosses the vertical. inputRevision rises on begin, end, turn
 * and invalidateTarget, but not on stabilize or acceptTarget.
 */
package com.ralnevan.stabilizedturret.client;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** Client-side pod orientation plus the solved world point the turret is asked to aim at. */
public final class PodAimController {

    /**
     * Positive pitch looks down: 90 is straight down, 180 is level but facing opposite the yaw, so
     * the range from -80 to 260 lets the aim pass under the bottom pole but stops 10 degrees short
     * of straight up on either side.
     */
    public static final float MIN_PITCH = -80.0f;
    public static final float MAX_PITCH = 260.0f;
    /**
     * Range used to place a new target when none is held.
     */
    private static final double DEFAULT_RANGE = 4096.0;

    private float yaw;
    private float pitch;
    /**
     * The first begin takes the principal angles of the saved direction; later begins pick the
     * alias nearest the previous attitude.
     */
    private boolean attitudeInitialized;
    private Vec3 worldTarget = Vec3.ZERO;
    private boolean targetValid;
    private double targetRange = DEFAULT_RANGE;
    private Vec3 renderedOrigin = Vec3.ZERO;
    private boolean renderedOriginValid;
    private long inputRevision;

    public void begin(Vec3 savedDirection, Vec3 origin) {
        if (!attitudeInitialized) {
            Angles initial = principalAngles(savedDirection);
            yaw = initial.yaw();
            pitch = clampPitch(initial.pitch());
            attitudeInitialized = true;
        } else {
            Angles restored = nearestAngles(savedDirection, yaw, pitch);
            yaw = restored.yaw();
            pitch = clampPitch(restored.pitch());
        }
        targetValid = false;
        renderedOrigin = origin;
        renderedOriginValid = finite(origin);
        targetRange = DEFAULT_RANGE;
        inputRevision++;
    }

    public void end() {
        targetValid = false;
        renderedOrigin = Vec3.ZERO;
        renderedOriginValid = false;
        inputRevision++;
    }

    /** Records the render-space eye used for the current stabilized view. */
    public void recordRenderedOrigin(Vec3 origin) {
        if (!finite(origin)) return;
        renderedOrigin = origin;
        renderedOriginValid = true;
    }

    /** Origin used for input events: the last recorded rendered origin, or {@code fallback} if none. */
    public Vec3 inputOrigin(Vec3 fallback) {
        return renderedOriginValid && finite(renderedOrigin) ? renderedOrigin : fallback;
    }

    /** Applies mouse motion in camera space and returns the resulting pod axis before solving. */
    public Vec3 turn(Vec3 origin, float yawDelta, float pitchDelta) {
        stabilize(origin);
        float requestedPitch = clampPitch(pitch + pitchDelta);
        // Uses the pitch before this update: once cos(pitch) is negative, for example at pitch
        // 150, the view is upside down, so the yaw delta is inverted to keep horizontal mouse
        // motion consistent on screen.
        float yawSign = Math.cos(Math.toRadians(pitch)) < 0.0 ? -1.0f : 1.0f;
        yaw += yawDelta * yawSign;
        pitch = requestedPitch;

        Vec3 direction = direction();
        // Keeps the distance to an existing target, otherwise the last recorded range, never below
        // 1; a target 30 blocks away stays 30 blocks out along the new axis.
        double range = targetValid ? Math.max(1.0, origin.distanceTo(worldTarget))
                : Math.max(1.0, targetRange);
        worldTarget = origin.add(direction.scale(range));
        targetRange = range;
        targetValid = true;
        inputRevision++;
        return direction;
    }

    /**
     * Re-solves the attitude toward the held world target from {@code origin}. If the pitch has to be
     * clamped, the target is moved onto the clamped direction at the same range.
     */
    public Vec3 stabilize(Vec3 origin) {
        if (!targetValid || !finite(origin)) return direction();
        Vec3 offset = worldTarget.subtract(origin);
        // An origin sitting on the target gives no direction, so the target is dropped and the
        // current angles stand.
        if (!finite(offset) || offset.lengthSqr() < 1.0e-8) {
            targetValid = false;
            return direction();
        }

        double range = offset.length();
        Angles solved = nearestAngles(offset, yaw, pitch);
        float limitedPitch = clampPitch(solved.pitch());
        yaw = solved.yaw();
        pitch = limitedPitch;
        Vec3 limitedDirection = direction();
        // The target is moved only when clamping actually changed the pitch, leaving an unclamped
        // target exactly where it was.
        if (Math.abs(limitedPitch - solved.pitch()) > 1.0e-5f) {
            worldTarget = origin.add(limitedDirection.scale(range));
        }
        targetRange = range;
        return limitedDirection;
    }

    /** Converts a world point into the attitude needed to aim at it from {@code origin}. */
    public void acceptTarget(Vec3 origin, Vec3 target) {
        if (!finite(origin) || !finite(target)) return;
        Vec3 offset = target.subtract(origin);
        // A target at the origin is ignored and the current state is left unchanged.
        if (offset.lengthSqr() < 1.0e-8) return;
        Angles solved = nearestAngles(offset, yaw, pitch);
        float limitedPitch = clampPitch(solved.pitch());
        yaw = solved.yaw();
        pitch = limitedPitch;
        targetRange = offset.length();
        // Rebuilt along the clamped direction, so when pitch was clamped the stored target differs
        // from the one passed in.
        worldTarget = origin.add(direction().scale(targetRange));
        targetValid = true;
    }

    public void invalidateTarget() {
        targetValid = false;
        inputRevision++;
    }
    public boolean hasTarget() { return targetValid && finite(worldTarget); }
    public Vec3 target() { return worldTarget; }
    public Vec3 direction() { return directionFromAngles(yaw, pitch); }
    public float yaw() { return yaw; }
    public float pitch() { return pitch; }

    /** Monotonic count of input-originated aim changes. */
    public long inputRevision() { return inputRevision; }

    /**
     * Camera rotation for the stabilized direction. Pitching beyond vertical carries the camera over
     * the pole.
     */
    public Quaternionf cameraRotation(Vec3 origin) {
        // Calls stabilize, which can change yaw, pitch and the held target, so calling this method
        // also updates aim state.
        Vec3 stabilized = stabilize(origin);
        Angles angles = nearestAngles(stabilized, yaw, pitch);
        yaw = angles.yaw();
        pitch = clampPitch(angles.pitch());
        // Degrees become radians; yaw is offset by pi and pitch negated before building the YXZ
        // rotation.
        return new Quaternionf()
                .rotationYXZ((float) Math.PI - yaw * ((float) Math.PI / 180.0f),
                        -pitch * ((float) Math.PI / 180.0f), 0.0f)
                .normalize();
    }

    private static float clampPitch(float value) {
        return Mth.clamp(value, MIN_PITCH, MAX_PITCH);
    }

    /** Unit direction for a yaw/pitch pair in degrees. */
    private static Vec3 directionFromAngles(float yaw, float pitch) {
        // Both angles are negated: yaw 0, pitch 0 gives (0, 0, 1); yaw 90 gives (-1, 0, 0); pitch
        // 90 gives (0, -1, 0).
        double pitchRadians = Math.toRadians(-pitch);
        double yawRadians = Math.toRadians(-yaw);
        double horizontal = Math.cos(pitchRadians);
        return new Vec3(Math.sin(yawRadians) * horizontal, Math.sin(pitchRadians),
                Math.cos(yawRadians) * horizontal).normalize();
    }

    private static Angles principalAngles(Vec3 value) {
        // A null or near-zero vector falls back to +Z, which is yaw 0, pitch 0.
        Vec3 direction = value == null || value.lengthSqr() < 1.0e-8 ? new Vec3(0.0, 0.0, 1.0)
                : value.normalize();
        double horizontal = Math.hypot(direction.x, direction.z);
        // For a vertical direction yaw is undefined and set to 0.
        float yaw = horizontal < 1.0e-7 ? 0.0f
                : Mth.wrapDegrees((float) Math.toDegrees(Math.atan2(-direction.x, direction.z)));
        // atan2 with a non-negative horizontal part keeps the principal pitch within -90 to 90.
        float pitch = (float) Math.toDegrees(Math.atan2(-direction.y, horizontal));
        return new Angles(yaw, pitch);
    }

    /**
     * Selects between the two yaw/pitch aliases which describe the same direction, picking the one
     * closest to the reference. The aliases are {@code (yaw,pitch)} and {@code (yaw+180,180-pitch)}.
     */
    private static Angles nearestAngles(Vec3 value, float referenceYaw, float referencePitch) {
        Vec3 direction = value == null || value.lengthSqr() < 1.0e-8
                ? directionFromAngles(referenceYaw, referencePitch) : value.normalize();
        double horizontal = Math.hypot(direction.x, direction.z);
        float principalPitch = (float) Math.toDegrees(Math.atan2(-direction.y, horizontal));
        // With a vertical direction only pitch is meaningful, so the reference yaw is kept and
        // pitch is chosen between the principal value and 180 minus it.
        if (horizontal < 1.0e-6) {
            float directPitch = nearestEquivalent(principalPitch, referencePitch);
            float invertedPitch = nearestEquivalent(180.0f - principalPitch, referencePitch);
            float pitch = Math.abs(invertedPitch - referencePitch) < Math.abs(directPitch - referencePitch)
                    ? invertedPitch : directPitch;
            return new Angles(referenceYaw, pitch);
        }
        float principalYaw = Mth.wrapDegrees((float) Math.toDegrees(Math.atan2(-direction.x, direction.z)));
        // Example: reference (0, 170) and direction (0, 0, -1) give principal (-180, 0); the
        // direct pair (-180, 0) is 180² + 170² away, the inverted (0, 180) only 10², so the
        // inverted pair wins.
        Angles direct = new Angles(nearestEquivalent(principalYaw, referenceYaw),
                nearestEquivalent(principalPitch, referencePitch));
        Angles inverted = new Angles(nearestEquivalent(principalYaw + 180.0f, referenceYaw),
                nearestEquivalent(180.0f - principalPitch, referencePitch));
        return distanceSqr(inverted, referenceYaw, referencePitch)
                < distanceSqr(direct, referenceYaw, referencePitch) ? inverted : direct;
    }

    private static float nearestEquivalent(float value, float reference) {
        // Returns the equivalent angle within 180 degrees of the reference: value 350, reference 0
        // gives -10.
        return reference + Mth.wrapDegrees(value - reference);
    }

    private static double distanceSqr(Angles value, float referenceYaw, float referencePitch) {
        // Squared distance in degrees, weighting yaw and pitch equally.
        double yawDelta = value.yaw() - referenceYaw;
        double pitchDelta = value.pitch() - referencePitch;
        return yawDelta * yawDelta + pitchDelta * pitchDelta;
    }

    private static boolean finite(Vec3 value) {
        return value != null && Double.isFinite(value.x) && Double.isFinite(value.y)
                && Double.isFinite(value.z);
    }

    private record Angles(float yaw, float pitch) {}
}
