/*
 * Holds the timing data for each missile model: which timer it uses, the window in which the motor
 * multiplier applies, and the smoke window. of starts from hard-coded defaults matched on the
 * model path. When MissileSettings configures a powered duration that differs from the default
 * seconds × 20, of stretches the motor end and smoke end to fit it. smoke and motorMultiplier are
 * then queried with an age in ticks.
 */
package com.ralnevan.stabilizedturret.content.controller;

import com.ralnevan.stabilizedturret.config.MissileSettings;

/**
 * Encodes the visual timings used by each missile model: the timer name, the motor ramp and the
 * smoke interval.
 */
public record MianbaoMissileFlightProfile(String timer, double motorBase, int motorStart, int motorEnd,
                                          int smokeStart, int smokeEnd, boolean large,
                                          boolean laserSpark) {
    /**
     * Models with no MissileSettings defaults, or whose configured powered ticks equal the rounded
     * default seconds × 20, keep the hard-coded profile. Otherwise the smoke end becomes duration
     * − 1 for land-attack types that are not airborne cruise, and smokeStart + duration − 1 for
     * the rest, so smokeStart 1 with 120 ticks ends at 120. The motor end is scaled by
     * poweredScale but never falls below motorStart.
     */
    public static MianbaoMissileFlightProfile of(String path) { MianbaoMissileFlightProfile original = defaults(path);
        MissileSettings.Defaults defaults = MissileSettings.defaultsByModel().get(path);
        if (defaults == null) return original;
        int duration = MissileSettings.poweredTicks(path);
        long defaultDuration = Math.round(defaults.poweredSeconds() * 20.0D);
        if (duration == defaultDuration) return original;
        int smokeEnd = LandAttackMissileFlight.isTypePath(path) && !LandAttackMissileFlight.airborneCruise(path)
                ? duration - 1 : original.smokeStart + duration - 1;
        return new MianbaoMissileFlightProfile(original.timer, original.motorBase, original.motorStart,
                Math.max(original.motorStart, (int) Math.round(original.motorEnd * MissileSettings.poweredScale(path))),
                original.smokeStart, smokeEnd, original.large, original.laserSpark);
    }

    private static MianbaoMissileFlightProfile defaults(String path) {
        // Checks run in order, so a specific path must come before any broader prefix that also
        // matches it. Unmatched paths get the aircraft profile with motor 5.5 and smoke until tick
        // 200. This first profile keeps smoke on with no practical end.
        if (path.equals("antiairmissiletanshe"))
            return new MianbaoMissileFlightProfile("fadongji1", 6, 5, 15, 5, Integer.MAX_VALUE, false, false);
        if (path.startsWith("farmissile"))
            return aircraft(6, MianbaoAircraftCompat.airToAirBurnTicks(MianbaoAircraftCompat.WeaponType.FAR));
        if (path.startsWith("closemissile") || path.equals("aim_9x_tanshe"))
            return aircraft(5, 100);
        if (path.equals("missile_2tanshe") || path.equals("medium_aim_missile_2tanshe")
                || path.equals("mica_em_tanshe") || path.equals("aim_120_tanshe"))
            return aircraft(5.5, MianbaoAircraftCompat.airToAirBurnTicks(MianbaoAircraftCompat.WeaponType.MEDIUM));
        if (path.equals("antiradiationmissiletanshe"))
            return new MianbaoMissileFlightProfile("fadongji", 4.5, 1, 10, 1,
                    MianbaoAircraftCompat.lifetimeTicks(MianbaoAircraftCompat.WeaponType.ANTI_RADIATION),
                    false, false);
        if (path.startsWith("agm") || path.startsWith("agmmissile"))
            return new MianbaoMissileFlightProfile("fadongji", 4.5, 1, 10, 1, 50, false, false);
        if (path.equals("missiletanshe") || path.equals("laserguidedmissiletanshe"))
            return new MianbaoMissileFlightProfile("fadongji1", 7, 1, 10, 1, 15, false,
                    true);
        // Ground and nuclear models have a zero-tick motor window at base 1, so their multiplier
        // is always 1; the cruise profile below works the same way. Smoke starts at 11 for
        // groundmissile_4tanshe and groundnuclear models, otherwise at 10.
        if (path.startsWith("groundmissile") || path.startsWith("groundnuclear")) {
            boolean later = path.equals("groundmissile_4tanshe") || path.startsWith("groundnuclear");
            return new MianbaoMissileFlightProfile("time", 1, 0, 0, later ? 11 : 10, 999, true, false);
        } if (path.contains("cruise"))
            return new MianbaoMissileFlightProfile("fadongji", 1, 0, 0, 15, 1014, false, false);
        return aircraft(5.5, 200);
    } private static MianbaoMissileFlightProfile aircraft(double motor, int smokeEnd) {
        // Motor window runs from tick 1 to 10 and smoke from tick 1 to smokeEnd.
        return new MianbaoMissileFlightProfile("fadongji1", motor, 1, 10, 1, smokeEnd, false, false);
    }

    /**
     * Both bounds are inclusive.
     */
    public boolean smoke(double age) { return age >= smokeStart && age <= smokeEnd; }
    public double motorMultiplier(double age) {
        // Inside the inclusive motor window the multiplier is the tenth root of motorBase, so base
        // 6 gives about 1.196; outside it the multiplier is 1.
        return age >= motorStart && age <= motorEnd ? Math.pow(motorBase, 0.1) : 1;
    }
}
