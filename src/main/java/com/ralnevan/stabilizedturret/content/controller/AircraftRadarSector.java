package com.ralnevan.stabilizedturret.content.controller;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * A radar search sector anchored in a body's local frame.
 *
 * <p>Sector bearings are body-local degrees: {@code 0,0} is body-forward. Arbitrary world directions
 * must be converted via a {@link Frame} before membership tests.
 */
public record AircraftRadarSector(
        AircraftRadarAngles angles,
        double centerAzimuth,
        double centerElevation
) {

    /** Degrees per tick for manual search-plot slewing. */
    public static final double MANUAL_SLEW_DEGREES_PER_TICK = 3.0;

    /**
     * The centre is clamped so the search window stays inside the mechanical limits. With
     * maxAzimuth 120 and half-width 35, the centre may move ±25. The search half-size must not
     * exceed half the maximum, or Math.clamp throws.
     */
    public AircraftRadarSector {
        final double horizontalTravel = angles.maxAzimuth() * 0.5 - angles.searchHalfWidth();
        final double verticalTravel = angles.maxElevation() * 0.5 - angles.searchHalfHeight();
        centerAzimuth = Math.clamp(centerAzimuth, -horizontalTravel, horizontalTravel);
        centerElevation = Math.clamp(centerElevation, -verticalTravel, verticalTravel);
    }

    public AircraftRadarSector slew(double azimuthIntent, double elevationIntent) {
        // Caps the slew at 3 degrees per tick along the intent direction. Intent (1, 1) moves
        // about 2.12 degrees on each axis, while (0.5, 0), being shorter than 1, moves 1.5. The
        // constructor then clamps the result.
        final double length = Math.max(1.0, Math.hypot(azimuthIntent, elevationIntent));
        final double scale = MANUAL_SLEW_DEGREES_PER_TICK / length;
        return new AircraftRadarSector(
                angles,
                centerAzimuth + azimuthIntent * scale,
                centerElevation + elevationIntent * scale
        );
    }

    /**
     * True when the body-local bearing is inside the scanned search rectangle, after resolving its
     * polar representation.
     */
    public boolean contains(Bearing localBearing) {
        return inSearchWindow(resolveBearing(localBearing));
    }

    /** True when the body-local bearing lies inside the turret's mechanical azimuth/elevation volume. */
    public boolean withinMechanicalLimits(Bearing localBearing) {
        return Math.abs(localBearing.azimuth) <= angles.maxAzimuth() * 0.5
                && Math.abs(localBearing.elevation) <= angles.maxElevation() * 0.5;
    }

    /**
     * Resolves a raw polar body-local bearing to the geometrically equivalent representation inside the
     * scan window. Pure zenith/nadir takes the active search centre's azimuth, while for elevation limits
     * above 180 degrees a bearing may be mapped to its equivalent across the pole.
     */
    public Bearing resolveBearing(Bearing localBearing) {
        // At exactly ±90 degrees the azimuth is undefined, so it takes the centre azimuth and the
        // pole matches any window that reaches it.
        if (Math.abs(localBearing.elevation) == 90.0) {
            return new Bearing(centerAzimuth, localBearing.elevation);
        }
        // Bearings past the pole can matter only when the elevation limit exceeds 180 degrees.
        if (angles.maxElevation() <= 180.0 || inSearchWindow(localBearing)) {
            return localBearing;
        }

        // The same direction seen over the pole. For example, (30, 80) becomes (-150, 100).
        final Bearing poleCrossing = new Bearing(
                Mth.wrapDegrees(localBearing.azimuth + 180.0),
                Math.copySign(180.0 - Math.abs(localBearing.elevation), localBearing.elevation)
        );
        if (inSearchWindow(poleCrossing)) {
            return poleCrossing;
        }

        // The pole crossing is used only when the raw bearing is outside the mechanical limits.
        return withinMechanicalLimits(poleCrossing) && !withinMechanicalLimits(localBearing)
                ? poleCrossing
                : localBearing;
    }

    /**
     * Edges are inclusive. The azimuth difference is not wrapped, so -179 and 179 count as 358
     * degrees apart.
     */
    private boolean inSearchWindow(Bearing localBearing) {
        return Math.abs(localBearing.azimuth - centerAzimuth) <= angles.searchHalfWidth()
                && Math.abs(localBearing.elevation - centerElevation) <= angles.searchHalfHeight();
    }

    /** An azimuth/elevation pair in degrees. */
    public record Bearing(double azimuth, double elevation) {}

    /** An acquisition plot centred on the bearing of a direction within the given frame. */
    public static AircraftRadarSector acquisitionPlot(
            AircraftRadarAngles base,
            Frame frame,
            Vec3 physicalDirection,
            double halfAngle
    ) {
        // The plot is a square of halfAngle on each side. It keeps the base limits, so its centre
        // is clamped into them.
        AircraftRadarAngles plotAngles =
                new AircraftRadarAngles(base.maxAzimuth(), base.maxElevation(), halfAngle, halfAngle);
        Bearing bearing = frame.bearing(physicalDirection);
        return new AircraftRadarSector(plotAngles, bearing.azimuth, bearing.elevation);
    }

    /**
     * A right square pyramid in world space with its apex at {@code origin}. Its unit-depth base is
     * {@code forward + halfExtent * (±right ±up)} where {@code halfExtent = tan(halfFov * 0.5)}.
     */
    public record CaptureWindow(Vec3 origin, Frame frame, double halfExtent) {

        /**
         * The pyramid's half-angle is half of halfFov. For example, halfFov 60 gives tan 30°, so
         * halfExtent is about 0.577.
         */
        public static CaptureWindow of(Vec3 lookOrigin, Vec3 lookDirection, Vec3 upHint, double halfFov) {
            return new CaptureWindow(
                    lookOrigin,
                    Frame.of(lookDirection, upHint),
                    Math.tan(Math.toRadians(halfFov * 0.5))
            );
        }

        /**
         * Each sign is ±1 and picks one of the four base corners at depth one.
         */
        public Vec3 corner(int horizontalSign, int verticalSign) {
            return origin.add(frame.forward())
                    .add(frame.right().scale(horizontalSign * halfExtent))
                    .add(frame.up().scale(verticalSign * halfExtent));
        }

        /**
         * depth > 0 excludes the apex and everything behind it. The allowed sideways offset grows
         * linearly with depth.
         */
        public boolean contains(Vec3 worldPoint) {
            Vec3 offset = worldPoint.subtract(origin);
            double depth = offset.dot(frame.forward());
            double bounded = depth * halfExtent;
            return depth > 0.0
                    && Math.abs(offset.dot(frame.right())) <= bounded
                    && Math.abs(offset.dot(frame.up())) <= bounded;
        }
    }

    /** An orthonormal basis; bearings are measured with azimuth and elevation zero along forward. */
    public record Frame(Vec3 forward, Vec3 up, Vec3 right) {
        private static final Vec3 WORLD_UP = new Vec3(0.0, 1.0, 0.0);

        public static Frame horizonAligned(Vec3 aircraftForward) {
            return of(aircraftForward, WORLD_UP);
        }

        /**
         * If forward is almost parallel to the hint, the cross product vanishes. The fallback hint
         * is -Z for mostly vertical forwards and world up otherwise. up is then rebuilt from right
         * and forward, so the basis is orthonormal.
         */
        public static Frame of(Vec3 forward, Vec3 upHint) {
            Vec3 normalizedForward = forward.normalize();
            Vec3 right = normalizedForward.cross(upHint).normalize();
            if (right.lengthSqr() < 1.0e-8) {
                Vec3 fallbackUp = Math.abs(normalizedForward.y) > 0.9
                        ? new Vec3(0.0, 0.0, -1.0)
                        : WORLD_UP;
                right = normalizedForward.cross(fallbackUp).normalize();
            }
            Vec3 up = right.cross(normalizedForward);
            return new Frame(normalizedForward, up, right);
        }

        /**
         * The input need not be unit length because atan2 ignores scale. forward + right gives
         * azimuth 45 and elevation 0.
         */
        public Bearing bearing(Vec3 worldDirection) {
            double horizontalForward = worldDirection.dot(forward);
            double side = worldDirection.dot(right);
            double azimuth = Math.toDegrees(Math.atan2(side, horizontalForward));
            double elevation = Math.toDegrees(Math.atan2(worldDirection.dot(up), Math.hypot(horizontalForward, side)));
            return new Bearing(azimuth, elevation);
        }

        /**
         * This is the inverse of bearing() and returns a unit vector.
         */
        public Vec3 direction(double azimuthDeg, double elevationDeg) {
            double azimuth = Math.toRadians(azimuthDeg);
            double elevation = Math.toRadians(elevationDeg);
            return forward.scale(Math.cos(elevation) * Math.cos(azimuth))
                    .add(right.scale(Math.cos(elevation) * Math.sin(azimuth)))
                    .add(up.scale(Math.sin(elevation)));
        }
    }
}
