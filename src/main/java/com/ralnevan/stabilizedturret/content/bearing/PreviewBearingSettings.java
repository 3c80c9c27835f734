/*
 * Immutable bearing preview settings: pitch limits, speed, flags, head offset, yaw limits and an
 * optional pivot offset tagged with a geometry revision, where -1 means no revision. Settings can
 * be checked for finite values, clamped to preview bounds and round-tripped through NBT. The pivot
 * offset and revision are saved only together, so a revision set without a pivot is lost on save
 * and reloads as -1.
 */
package com.ralnevan.stabilizedturret.content.bearing;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public record PreviewBearingSettings(double depression, double elevation, double speed,
                                     boolean reversed, boolean headHidden, Vec3 offset,
                                     YawLimits limits, @Nullable Vec3 pivotOffset,
                                     int geometryRevision) {

    /**
     * Builds settings without a pivot and with revision -1.
     */
    public PreviewBearingSettings(double depression, double elevation, double speed, boolean reversed,
                                  boolean headHidden, Vec3 offset, YawLimits limits) {
        this(depression, elevation, speed, reversed, headHidden, offset, limits, null, -1);
    }

    public PreviewBearingSettings withOffsets(Vec3 offset, @Nullable Vec3 pivotOffset) {
        // Unlike withGeometry, this always resets the revision to -1.
        return withGeometry(offset, pivotOffset, -1);
    }

    public PreviewBearingSettings withGeometry(Vec3 offset, @Nullable Vec3 pivotOffset, int revision) {
        return new PreviewBearingSettings(depression, elevation, speed, reversed, headHidden,
                offset, limits, pivotOffset, revision);
    }

    public boolean finite() {
        // NaN or infinite values give false, as do a null offset or null limits; a null pivot is
        // allowed.
        return Double.isFinite(depression) && Double.isFinite(elevation) && Double.isFinite(speed)
                && offset != null && finite(offset)
                && (pivotOffset == null || finite(pivotOffset)) && limits != null;
    }

    private static boolean finite(Vec3 value) {
        return Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z);
    }

    /** Clamps the angles, speed and offsets to the preview limits. */
    public PreviewBearingSettings clamped() {
        // With a pivot, each offset axis may reach 32 instead of 20. Example: with a pivot, offset
        // (40,-5,-50) becomes (32,-5,-32); without one it becomes (20,-5,-20).
        double range = pivotOffset == null ? 20.0D : 32.0D;
        return new PreviewBearingSettings(Math.clamp(depression, 0.0D, 90.0D),
                Math.clamp(elevation, 0.0D, 89.0D), Math.clamp(speed, 0.0D, 720.0D), reversed,
                headHidden, clamp(offset, range), limits, pivotOffset == null ? null : clamp(pivotOffset, range),
                geometryRevision);
    }

    private static Vec3 clamp(Vec3 value, double limit) {
        return new Vec3(Math.clamp(value.x, -limit, limit), Math.clamp(value.y, -limit, limit),
                Math.clamp(value.z, -limit, limit));
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putDouble("Depression", depression);
        tag.putDouble("Elevation", elevation);
        tag.putDouble("Speed", speed);
        tag.putBoolean("Reversed", reversed);
        tag.putBoolean("HeadHidden", headHidden);
        tag.putDouble("OffsetX", offset.x);
        tag.putDouble("OffsetY", offset.y);
        tag.putDouble("OffsetZ", offset.z);
        if (pivotOffset != null) {
            tag.putDouble("PivotX", pivotOffset.x);
            tag.putDouble("PivotY", pivotOffset.y);
            tag.putDouble("PivotZ", pivotOffset.z);
            tag.putInt("GeometryRevision", geometryRevision);
        }
        // The yaw limits write their own keys into this same tag.
        limits.save(tag);
        return tag;
    }

    public static PreviewBearingSettings load(CompoundTag tag) {
        // Pivot presence is judged by PivotX alone; missing keys read as zero or false.
        Vec3 pivotOffset = tag.contains("PivotX", Tag.TAG_ANY_NUMERIC)
                ? new Vec3(tag.getDouble("PivotX"), tag.getDouble("PivotY"), tag.getDouble("PivotZ"))
                : null;
        return new PreviewBearingSettings(tag.getDouble("Depression"), tag.getDouble("Elevation"),
                tag.getDouble("Speed"), tag.getBoolean("Reversed"), tag.getBoolean("HeadHidden"),
                new Vec3(tag.getDouble("OffsetX"), tag.getDouble("OffsetY"), tag.getDouble("OffsetZ")),
                YawLimits.load(tag), pivotOffset,
                tag.contains("GeometryRevision", Tag.TAG_ANY_NUMERIC) ? tag.getInt("GeometryRevision") : -1);
    }

    /**
     * Declared explicitly so the accessor carries the nullable annotation.
     */
    @Nullable public Vec3 pivotOffset() { return pivotOffset; }
}
