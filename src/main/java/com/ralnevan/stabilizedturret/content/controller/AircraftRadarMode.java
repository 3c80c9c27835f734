/*
 * Enumerates radar modes: nextSearchMode cycles SEARCH, DOGFIGHT, HELMET and back to SEARCH, and
 * isAcquisition marks DOGFIGHT and HELMET.
 */
package com.ralnevan.stabilizedturret.content.controller;

public enum AircraftRadarMode {
    SEARCH,

    DOGFIGHT,

    HELMET,

    TRACK;

    public static final double CAPTURE_RANGE = 19_000.0;

    public static final int CAPTURE_SWEEP_TICKS = 8;

    /** Marker value meaning no helmet search is pending. */
    public static final long NO_HELMET_SEARCH = -1L;

    public boolean isAcquisition() {
        return this == DOGFIGHT || this == HELMET;
    }

    /**
     * TRACK sits outside the cycle and returns to SEARCH.
     */
    public AircraftRadarMode nextSearchMode() {
        return switch (this) {
            case SEARCH -> DOGFIGHT;
            case DOGFIGHT -> HELMET;
            case HELMET, TRACK -> SEARCH;
        };
    }
}
