/*
 * Stores the radar's lists of search-angle and distance presets, together with the selected index
 * into each. The canonical constructor enforces every bound: empty lists fall back to defaults,
 * lists are cut to MAX_PRESETS, distances and angles are clamped, and indices are clamped into
 * range, so load, migrate and the cycling methods can pass raw values. save and load round-trip
 * through NBT, and STREAM_CODEC sends that same NBT, so network data is normalized identically.
 */
package com.ralnevan.stabilizedturret.content.controller;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public record AircraftRadarPresets(
        List<Search> searches, List<Double> distances, int searchIndex, int distanceIndex
) {
    public static final int MAX_PRESETS = 32;
    public static final double MIN_DISTANCE = 200.0;
    public static final double MAX_DISTANCE = 200_000.0;
    public static final String TAG = "AircraftRadarPresets";

    private static final List<Search> DEFAULT_SEARCHES = List.of(
            new Search(70.0, 30.0),
            new Search(70.0, 15.0),
            new Search(30.0, 15.0)
    );

    private static final List<Double> DEFAULT_DISTANCES = List.of(19_000.0, 37_000.0, 74_000.0, 148_000.0);

    public static final AircraftRadarPresets DEFAULT = new AircraftRadarPresets(
            DEFAULT_SEARCHES, DEFAULT_DISTANCES, 0, 0
    );

    /**
     * Decoding a null NBT yields DEFAULT through load's fallback.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AircraftRadarPresets> STREAM_CODEC =
            StreamCodec.of(
                    (buffer, presets) -> buffer.writeNbt(presets.save()),
                    buffer -> load(buffer.readNbt(), DEFAULT)
            );

    /**
     * Example: distances [50, NaN, 1e6] become [200, 19000, 200000], since non-finite values take
     * the first default distance. Clamping the indices is valid because both lists are non-empty
     * by this point; a stored index of 7 with three searches becomes 2.
     */
    public AircraftRadarPresets {
        searches = searches.isEmpty()
                ? DEFAULT_SEARCHES
                : List.copyOf(searches.subList(0, Math.min(MAX_PRESETS, searches.size())));
        distances = distances.isEmpty()
                ? DEFAULT_DISTANCES
                : distances.stream()
                        .limit(MAX_PRESETS)
                        .map(distance -> limit(distance, MIN_DISTANCE, MAX_DISTANCE, DEFAULT_DISTANCES.getFirst()))
                        .toList();
        searchIndex = Math.clamp(searchIndex, 0, searches.size() - 1);
        distanceIndex = Math.clamp(distanceIndex, 0, distances.size() - 1);
    }

    /**
     * Keeps the mechanical limits from the given angles and replaces only the search width and
     * height with the selected preset.
     */
    public AircraftRadarAngles angles(AircraftRadarAngles limits) {
        Search search = searches.get(searchIndex);
        return new AircraftRadarAngles(
                limits.maxAzimuth(), limits.maxElevation(), search.azimuth(), search.elevation()
        );
    }

    public double distance() {
        return distances.get(distanceIndex);
    }

    /**
     * Wraps to the first preset after the last, e.g. index 2 of three searches becomes 0.
     */
    AircraftRadarPresets nextSearch() {
        return new AircraftRadarPresets(
                searches, distances, (searchIndex + 1) % searches.size(), distanceIndex
        );
    }

    AircraftRadarPresets nextDistance() {
        return new AircraftRadarPresets(
                searches, distances, searchIndex, (distanceIndex + 1) % distances.size()
        );
    }

    /**
     * Starts from the default lists and overwrites only the first entry of each with the old
     * settings when they differ from the old defaults; both indices reset to 0.
     */
    static AircraftRadarPresets migrate(CompoundTag oldTag, AircraftRadarAngles oldAngles) {
        ArrayList<Search> searches = new ArrayList<>(DEFAULT_SEARCHES);
        ArrayList<Double> distances = new ArrayList<>(DEFAULT_DISTANCES);
        if (oldAngles.searchAzimuth() != AircraftRadarAngles.DEFAULT.searchAzimuth()
                || oldAngles.searchElevation() != AircraftRadarAngles.DEFAULT.searchElevation()) {
            searches.set(0, new Search(oldAngles.searchAzimuth(), oldAngles.searchElevation()));
        }
        double oldRange = oldTag.getDouble("AircraftRadarRange");
        // A missing or non-numeric tag, or a range of exactly 2000, keeps the default; other
        // values are clamped by the constructor, so an old range of 100 becomes 200.
        if (oldTag.contains("AircraftRadarRange", Tag.TAG_ANY_NUMERIC) && oldRange != 2_000.0) {
            distances.set(0, oldRange);
        }
        return new AircraftRadarPresets(searches, distances, 0, 0);
    }

    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag searchTags = new ListTag();
        for (Search search : searches) {
            CompoundTag entry = new CompoundTag();
            entry.putDouble("Azimuth", search.azimuth());
            entry.putDouble("Elevation", search.elevation());
            searchTags.add(entry);
        }
        ListTag distanceTags = new ListTag();
        distances.forEach(distance -> distanceTags.add(DoubleTag.valueOf(distance)));
        tag.put("Searches", searchTags);
        tag.put("Distances", distanceTags);
        tag.putInt("SearchIndex", searchIndex);
        tag.putInt("DistanceIndex", distanceIndex);
        return tag;
    }

    /**
     * Missing or mistyped lists read as empty and take the fallback's lists, and missing indices
     * read as 0; at most MAX_PRESETS entries are read from each list.
     */
    static AircraftRadarPresets load(CompoundTag tag, AircraftRadarPresets fallback) {
        if (tag == null) {
            return fallback;
        }
        ArrayList<Search> searches = new ArrayList<>();
        ListTag searchTags = tag.getList("Searches", Tag.TAG_COMPOUND);
        for (int i = 0; i < Math.min(MAX_PRESETS, searchTags.size()); i++) {
            CompoundTag entry = searchTags.getCompound(i);
            searches.add(new Search(entry.getDouble("Azimuth"), entry.getDouble("Elevation")));
        }
        ArrayList<Double> distances = new ArrayList<>();
        ListTag distanceTags = tag.getList("Distances", Tag.TAG_DOUBLE);
        for (int i = 0; i < Math.min(MAX_PRESETS, distanceTags.size()); i++) {
            distances.add(distanceTags.getDouble(i));
        }
        return new AircraftRadarPresets(
                searches.isEmpty() ? fallback.searches : searches,
                distances.isEmpty() ? fallback.distances : distances,
                tag.getInt("SearchIndex"),
                tag.getInt("DistanceIndex")
        );
    }

    /**
     * NaN and infinities take the fallback instead of being clamped.
     */
    private static double limit(double value, double min, double max, double fallback) {
        return Double.isFinite(value) ? Math.clamp(value, min, max) : fallback;
    }

    /**
     * Each search clamps azimuth to 10–180 and elevation to 2–180 degrees, replacing non-finite
     * values with 70 and 30.
     */
    public record Search(double azimuth, double elevation) {
        public Search {
            azimuth = limit(azimuth, 10.0, 180.0, 70.0);
            elevation = limit(elevation, 2.0, 180.0, 30.0);
        }
    }
}
