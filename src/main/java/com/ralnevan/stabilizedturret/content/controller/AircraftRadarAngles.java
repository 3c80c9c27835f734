package com.ralnevan.stabilizedturret.content.controller;

import io.netty.buffer.ByteBuf;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Maximum and search aperture settings for an aircraft-radar controller.
 */
public record AircraftRadarAngles(double maxAzimuth, double maxElevation,
                                  double searchAzimuth, double searchElevation) {
    /**
     * Allowed ranges: maximum azimuth 10–280, maximum elevation 2–280. Search angles use the same
     * minimums but are capped at 180.
     */
    public static final double MIN_AZIMUTH = 10.0;
    public static final double MIN_ELEVATION = 2.0;
    public static final double MAX_LIMIT = 280.0;
    public static final double MAX_SEARCH = 180.0;

    public static final AircraftRadarAngles DEFAULT = new AircraftRadarAngles(240.0, 240.0, 140.0, 140.0);

    public static final StreamCodec<ByteBuf, AircraftRadarAngles> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.DOUBLE, AircraftRadarAngles::maxAzimuth,
        ByteBufCodecs.DOUBLE, AircraftRadarAngles::maxElevation,
        ByteBufCodecs.DOUBLE, AircraftRadarAngles::searchAzimuth,
        ByteBufCodecs.DOUBLE, AircraftRadarAngles::searchElevation,
        AircraftRadarAngles::new);

    public boolean isFinite() {
        return Double.isFinite(maxAzimuth) && Double.isFinite(maxElevation)
            && Double.isFinite(searchAzimuth) && Double.isFinite(searchElevation);
    }

    /**
     * Out-of-range values are clamped to the bounds. Non-finite values fall back to the DEFAULT
     * field, not to a bound.
     */
    AircraftRadarAngles clamped() {
        return new AircraftRadarAngles(
            clamp(maxAzimuth, MIN_AZIMUTH, MAX_LIMIT, DEFAULT.maxAzimuth),
            clamp(maxElevation, MIN_ELEVATION, MAX_LIMIT, DEFAULT.maxElevation),
            clamp(searchAzimuth, MIN_AZIMUTH, MAX_SEARCH, DEFAULT.searchAzimuth),
            clamp(searchElevation, MIN_ELEVATION, MAX_SEARCH, DEFAULT.searchElevation));
    }

    /** The search aperture never exceeds the maximum aperture. */
    public double searchHalfWidth() {
        // Example: search 140 and maximum 100 give a half width of 50.
        return Math.min(searchAzimuth, maxAzimuth) * 0.5;
    }

    public double searchHalfHeight() {
        return Math.min(searchElevation, maxElevation) * 0.5;
    }

    void save(CompoundTag tag) {
        tag.putDouble("AircraftRadarMaxAzimuth", maxAzimuth);
        tag.putDouble("AircraftRadarMaxElevation", maxElevation);
        tag.putDouble("AircraftRadarSearchAzimuth", searchAzimuth);
        tag.putDouble("AircraftRadarSearchElevation", searchElevation);
    }

    static AircraftRadarAngles load(CompoundTag tag) {
        // Older data stored a horizontal half angle, so it is doubled here. A stored 35 becomes
        // 70, and the fallback 70 becomes 140.
        double legacyAzimuth = read(tag, "AircraftRadarHorizontalHalfAngle",
            DEFAULT.searchAzimuth * 0.5) * 2.0;
        double legacyElevation = read(tag, "AircraftRadarVerticalAngle", DEFAULT.searchElevation);
        // New keys win. Legacy values apply only as fallbacks for the two search fields, and the
        // result is always clamped.
        return new AircraftRadarAngles(
            read(tag, "AircraftRadarMaxAzimuth", DEFAULT.maxAzimuth),
            read(tag, "AircraftRadarMaxElevation", DEFAULT.maxElevation),
            read(tag, "AircraftRadarSearchAzimuth", legacyAzimuth),
            read(tag, "AircraftRadarSearchElevation", legacyElevation)).clamped();
    }

    private static double read(CompoundTag tag, String key, double fallback) {
        return tag.contains(key, Tag.TAG_ANY_NUMERIC) ? tag.getDouble(key) : fallback;
    }

    private static double clamp(double value, double minimum, double maximum, double fallback) {
        return Double.isFinite(value) ? Math.clamp(value, minimum, maximum) : fallback;
    }
}
