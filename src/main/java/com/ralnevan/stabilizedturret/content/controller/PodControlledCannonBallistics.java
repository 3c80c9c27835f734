/*
 * Replaces the physics of a cannon shot profile with fixed values. Projectile values are looked up
 * by namespace and path, and speed and recoil are chosen by cannon kind. apply lowercases the
 * cannon type, normalizes the projectile id, and treats the cannon as automatic when its type
 * contains one of several substrings. It then takes a FixedProjectile from one of four namespace
 * tables, or keeps the source's own values for any other projectile. Automatic cannons get speed
 * and recoil from material tables, which `|fixed_speed=` and `|fixed_recoil=` tags in the cannon
 * type can override. Other cannons always start from a base of 16 for both.
 */
package com.ralnevan.stabilizedturret.content.controller;

import java.util.Locale;

/** Fixed projectile and recoil tables applied to cannon shot profiles. */
public final class PodControlledCannonBallistics {
    /**
     * Base speed and base recoil for every non-automatic cannon, before the projectile's added
     * charge or added recoil.
     */
    private static final double EIGHT_CHARGE_SPEED = 16d;
    private static final double EIGHT_CHARGE_RECOIL = 16d;

    public static CannonBallisticsCompat.ShotProfile apply(CannonBallisticsCompat.ShotProfile source) {
        if (source == null) {
            return null;
        }
        // The cannon type is lowercased before both the substring checks and the tag lookups, so
        // matching ignores case.
        String cannon = source.cannonType().toLowerCase(Locale.ROOT);
        String projectile = normalizeProjectile(source.projectile());
        // Each cannon family is checked with and without an underscore, because the type string
        // may spell it either way.
        boolean automatic = cannon.contains("autocannon") || cannon.contains("rotarycannon")
                || cannon.contains("rotary_cannon") || cannon.contains("mediumcannon")
                || cannon.contains("medium_cannon") || cannon.contains("rocketpod")
                || cannon.contains("rocket_pod");
        FixedProjectile fixedProjectile = projectile(projectile, source);
        // For a non-automatic cannon firing createbigcannons:drop_mortar_shell, speed is 16+2=18
        // and recoil is 16+1=17. An automatic "rotarycannon_steel" firing
        // createbigcannons:ap_autocannon, with no tags, gets speed 7.5 and recoil 0.5+1=1.5.
        // Projectile recoil is added in both cases.
        double speed = automatic
                ? taggedNumber(cannon, "fixed_speed", automaticCannonSpeed(cannon))
                : EIGHT_CHARGE_SPEED + fixedProjectile.addedCharge();
        double recoil = automatic
                ? taggedNumber(cannon, "fixed_recoil", automaticCannonRecoil(cannon))
                        + fixedProjectile.addedRecoil()
                : EIGHT_CHARGE_RECOIL + fixedProjectile.addedRecoil();
        // Keeps the source's muzzle, forward vector, carrier velocity, projectile id, cannon type
        // and maximum flight ticks. Gravity, drag, the quadratic flag and mass come from the fixed
        // projectile. The next values depend on the cannon kind: 1 or 8, then 0 or the
        // non-automatic speed.
        return new CannonBallisticsCompat.ShotProfile(
                source.muzzle(), source.currentForward(), source.carrierVelocity(),
                speed, fixedProjectile.gravity(), fixedProjectile.drag(),
                fixedProjectile.quadraticDrag(), source.projectile(), source.cannonType(),
                0, automatic ? 1 : 8, source.maxFlightTicks(),
                automatic ? 0d : EIGHT_CHARGE_SPEED + fixedProjectile.addedCharge(),
                fixedProjectile.mass(), recoil);
    }

    /**
     * Rotary cannons are checked first. "nethersteel" must be tested before "steel" because it
     * contains that substring. Any other automatic cannon gets 9, except bronze, which gets 7.5.
     */
    private static double automaticCannonSpeed(String cannon) {
        if (cannon.contains("rotarycannon") || cannon.contains("rotary_cannon")) {
            if (cannon.contains("nethersteel")) {
                return 9d;
            }
            if (cannon.contains("steel")) {
                return 7.5d;
            }
            return 6d;
        }
        if (cannon.contains("cast_iron")) {
            return 9d;
        }
        if (cannon.contains("bronze")) {
            return 7.5d;
        }
        if (cannon.contains("steel")) {
            return 9d;
        }
        return 9d;
    }

    /**
     * Uses the same order as the speed table. For example, "autocannon_bronze" gives a recoil of
     * 2.
     */
    private static double automaticCannonRecoil(String cannon) {
        if (cannon.contains("rotarycannon") || cannon.contains("rotary_cannon")) {
            return cannon.contains("nethersteel") ? 0.75d : 0.5d;
        }
        if (cannon.contains("cast_iron")) {
            return 1d;
        }
        if (cannon.contains("bronze")) {
            return 2d;
        }
        if (cannon.contains("steel")) {
            return 3d;
        }
        return 2d;
    }

    /**
     * The path is the text after the first colon, and normalizeProjectile ensures a colon is
     * always present. Ids from an unlisted namespace keep the source's values as they are,
     * including a negative recoil, whereas fallback clamps recoil to zero.
     */
    private static FixedProjectile projectile(
            String id, CannonBallisticsCompat.ShotProfile source) {
        String path = id.substring(id.indexOf(':') + 1);
        if (id.startsWith("create_fire_control:")
                || id.startsWith("stabilized_turret:")) {
            return modernWarfare(path, source);
        }
        if (id.startsWith("createbigcannons:")) {
            return createBigCannons(path, source);
        }
        if (id.startsWith("cbc_enhanced_shells:")) {
            return enhancedShells(path, source);
        }
        if (id.startsWith("cbc_at:")) {
            return advancedTechnology(path, source);
        }
        return new FixedProjectile(source.gravity(), source.drag(), source.quadraticDrag(),
                source.projectileMass(), source.recoil(), 0d);
    }

    /**
     * Rocket ids keep the source's physics through fallback. The "ha_" shells use quadratic drag
     * with a recoil of 0.66.
     */
    private static FixedProjectile advancedTechnology(
            String path, CannonBallisticsCompat.ShotProfile source) {
        return switch (path) {
            case "he_projectile", "hei_projectile" ->
                    fixed(-0.025d, 0.01d, 1d, 0.7d);
            case "ap_rocket", "medium_ap_rocket", "he_rocket",
                    "medium_he_rocket", "hei_rocket", "medium_hef_rocket",
                    "medium_heat_rocket", "flak_rocket" ->
                    fallback(source);
            case "ha_he_projectile" ->
                    fixed(-0.03d, 0.013d, true, 1.6d, 0.66d);
            case "ha_hef_projectile" ->
                    fixed(-0.033d, 0.013d, true, 1.6d, 0.66d);
            case "ha_heat_projectile" ->
                    fixed(-0.035d, 0.012d, true, 1.55d, 0.66d);
            case "ha_ap_projectile" ->
                    fixed(-0.03d, 0.013d, true, 3.25d, 0.66d);
            case "ha_apds_projectile" ->
                    fixed(-0.020d, 0.011d, true, 3d, 0.66d);
            case "apds_projectile" ->
                    fixed(-0.02d, 0.01d, 1.75d, 0.7d);
            case "ha_apdsfs_projectile" ->
                    fixed(-0.0175d, 0.008d, true, 2.67d, 0.66d);
            case "apdsfs_projectile" ->
                    fixed(-0.016d, 0.00825d, 1.66d, 0.7d);
            case "ha_smoke_projectile" ->
                    fixed(-0.035d, 0.005d, true, 0.75d, 0.7d);
            case "cluster", "cluster_projectile" ->
                    fixed(-0.05d, 0.02d, 1.75d, 0.7d);
            default -> fallback(source);
        };
    }

    /**
     * Both namespaces that route here share this one table.
     */
    private static FixedProjectile modernWarfare(
            String path, CannonBallisticsCompat.ShotProfile source) {
        return switch (path) {
            case "heap_shell", "hefrag_shell" ->
                    fixed(-0.05d, 0.01d, 2d, 1d);
            case "apds_autocannon" -> fixed(-0.01d, 0.01d, 3.5d, 1d);
            case "hvap_autocannon" -> fixed(-0.015d, 0.01d, 2.5d, 1d);
            case "he_autocannon", "canister_autocannon" ->
                    fixed(-0.025d, 0.01d, 1d, 1d);
            case "apds_mediumshell" -> fixed(-0.0325d, 0.01d, 5d, 1d);
            case "apfsds_mediumshell" -> fixed(-0.03d, 0.01d, 6d, 1d);
            case "ap_mediumshell" -> fixed(-0.04d, 0.01d, 5d, 1d);
            case "aphe_mediumshell" -> fixed(-0.04d, 0.01d, 4d, 1d);
            case "he_mediumshell", "hef_mediumshell",
                    "heap_mediumshell", "canister_mediumshell",
                    "smoke_mediumshell" ->
                    fixed(-0.04d, 0.01d, 1d, 1d);
            case "apds_shot" -> fixed(-0.03d, 0.01d, 8d, 1d);
            default -> fallback(source);
        };
    }

    /**
     * drop_mortar_shell is the only entry here with added charge: 2 extra speed for non-automatic
     * cannons.
     */
    private static FixedProjectile createBigCannons(
            String path, CannonBallisticsCompat.ShotProfile source) {
        return switch (path) {
            case "ap_autocannon" -> fixed(-0.025d, 0.01d, 2d, 1d);
            case "flak_autocannon" -> fixed(-0.025d, 0.01d, 1d, 1d);
            case "machine_gun_bullet" -> fixed(-0.025d, 0.01d, 0.5d, 0.5d);
            case "ap_shot" -> fixed(-0.05d, 0.01d, 8d, 1d);
            case "ap_shell" -> fixed(-0.05d, 0.01d, 6d, 1d);
            case "shot" -> fixed(-0.05d, 0.01d, 3d, 1d);
            case "mortar_stone" -> fixed(-0.025d, 0.01d, 4d, 1d);
            case "drop_mortar_shell" -> fixed(-0.05d, 0.01d, 2d, 1d, 2d);
            case "he_shell", "shrapnel_shell", "fluid_shell", "smoke_shell" ->
                    fixed(-0.05d, 0.01d, 2d, 1d);
            case "traffic_cone" -> fixed(-0.05d, 0.01d, 30d, 1d);
            default -> fallback(source);
        };
    }

    /**
     * Chooses mass by the mark suffix. For example, "mortar_stone_mk3" gives mark 3 and a mass of
     * 40. Paths that match no prefix keep the source's mass and get a recoil of 1.
     */
    private static FixedProjectile enhancedShells(
            String path, CannonBallisticsCompat.ShotProfile source) {
        int mark = mark(path);
        if (path.startsWith("bunker_buster_shell_")) {
            double mass = switch (mark) {
                case 1 -> 25d;
                case 2 -> 35d;
                case 3 -> 45d;
                case 4 -> 55d;
                default -> 65d;
            };
            return fixed(-0.04d, 0.008d, mass, 1.5d);
        }
        if (path.startsWith("mortar_stone_")) {
            return fixed(-0.025d, 0.01d, markedMass(mark, 12d, 20d, 40d, 60d, 80d),
                    1d);
        }
        if (path.startsWith("drop_mortar_shell_")) {
            return fixed(-0.05d, 0.01d, markedMass(mark, 6d, 10d, 20d, 30d, 40d),
                    1d, 2d);
        }
        if (path.equals("rocket")) {
            return fixed(-0.04d, 0.01d, 10d, 0d);
        }
        return fixed(-0.05d, 0.01d, source.projectileMass(),
                path.startsWith("bag_of_grapeshot_") ? 1d : 1d);
    }

    /**
     * Keeps the source's physics but never lets recoil go below zero, and adds no charge.
     */
    private static FixedProjectile fallback(
            CannonBallisticsCompat.ShotProfile source) {
        return new FixedProjectile(source.gravity(), source.drag(),
                source.quadraticDrag(), source.projectileMass(),
                Math.max(0d, source.recoil()), 0d);
    }

    /**
     * Overloads that default quadratic drag to false and added charge to 0, so table entries list
     * only the values they change.
     */
    private static FixedProjectile fixed(
            double gravity, double drag, double mass, double recoil) {
        return fixed(gravity, drag, mass, recoil, 0d);
    }

    private static FixedProjectile fixed(
            double gravity, double drag, boolean quadraticDrag, double mass,
            double recoil) {
        return new FixedProjectile(gravity, drag, quadraticDrag, mass, recoil, 0d);
    }

    private static FixedProjectile fixed(
            double gravity, double drag, double mass, double recoil,
            double addedCharge) {
        return new FixedProjectile(
                gravity, drag, false, mass, recoil, addedCharge);
    }

    /**
     * Reads the number after the last "_mk" and clamps it to the range 1 to 5. A path with no
     * suffix, an empty suffix, or trailing text such as "_mk3_x" gives 1. "_mk7" gives 5 and
     * "_mk0" gives 1.
     */
    private static int mark(String path) {
        int index = path.lastIndexOf("_mk");
        if (index < 0 || index + 3 >= path.length()) {
            return 1;
        }
        try {
            return Math.max(1, Math.min(5,
                    Integer.parseInt(path.substring(index + 3))));
        } catch (NumberFormatException ignored) {
            return 1;
        }
    }

    /**
     * Any mark of 5 or above maps to m5.
     */
    private static double markedMass(
            int mark, double m1, double m2, double m3, double m4,
            double m5) {
        return switch (mark) {
            case 1 -> m1;
            case 2 -> m2;
            case 3 -> m3;
            case 4 -> m4;
            default -> m5;
        };
    }

    /**
     * addedRecoil is added to the base recoil of every cannon kind, while addedCharge raises speed
     * only on non-automatic cannons.
     */
    private record FixedProjectile(
            double gravity, double drag, boolean quadraticDrag, double mass,
            double addedRecoil, double addedCharge) {
    }

    /**
     * Reads the text between "|key=" and the next "|" or the end of the string. For example,
     * "autocannon|fixed_speed=12|x" yields 12. A negative, zero, non-finite or unparsable value,
     * or a missing marker, returns the fallback.
     */
    private static double taggedNumber(
            String description, String key, double fallback) {
        String marker = "|" + key + "=";
        int start = description.indexOf(marker);
        if (start < 0) {
            return fallback;
        }
        start += marker.length();
        int end = description.indexOf('|', start);
        String raw = end < 0 ? description.substring(start) : description.substring(start, end);
        try {
            double value = Double.parseDouble(raw);
            return Double.isFinite(value) && value > 0d ? value : fallback;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * A null or blank id becomes "unknown:unknown", and an id without a namespace gets "unknown:"
     * in front. A trailing "_round" is removed. For example, "CreateBigCannons:AP_Shot_Round"
     * becomes "createbigcannons:ap_shot".
     */
    private static String normalizeProjectile(String projectile) {
        if (projectile == null || projectile.isBlank()) {
            return "unknown:unknown";
        }
        String result = projectile.toLowerCase(Locale.ROOT);
        if (!result.contains(":")) {
            result = "unknown:" + result;
        }
        if (result.endsWith("_round")) {
            result = result.substring(0, result.length() - "_round".length());
        }
        return result;
    }

    private PodControlledCannonBallistics() {
    }
}
