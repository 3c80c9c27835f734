/*
 * Keeps a requested compensation angle and eases the applied amount toward it in steps.
 */
package com.ralnevan.stabilizedturret.content.bearing;

/** Tracks a requested aim compensation angle and how much of it has been applied so far. */
public final class AimCompensation {
    private double requested, acquired;

    public void request(double radians, boolean automatic) {
        if (!Double.isFinite(radians)) return;
        // An automatic request shifts acquired by the change, so the unapplied gap stays the same:
        // requested 0.1 and acquired 0.05, then a new request of 0.3, gives acquired 0.25.
        if (automatic) acquired += radians - requested;
        requested = radians;
    }

    public void advance(double remaining, double step) {
        if (!Double.isFinite(remaining) || !Double.isFinite(step)) return;
        if (step * remaining < 0) return;
        // A step against the remaining direction does nothing; remaining 0.5 with step 0.1 closes
        // 20% of the gap.
        double fraction = Math.abs(remaining) < 1.0E-8 ? 1 : Math.clamp(step / remaining, 0, 1);
        acquired += (requested - acquired) * fraction;
    }

    public double acquired() {
        return acquired;
    }

    public double requested() {
        return requested;
    }

    public void reset() {
        acquired = 0;
        requested = 0;
    }
}
