/*
 * Handles the recoil magnitude stored in NBT: read falls back to 40 when the key is absent, and
 * clamp limits values to 0–100, turning non-finite values into 40.
 */
package com.ralnevan.stabilizedturret.content.controller;

import net.minecraft.nbt.CompoundTag;

public final class CannonRecoilSettings {
    public static final String TAG = "CannonRecoilMagnitude";
    public static final double DEFAULT = 40.0;
    public static final double MAX = 100.0;

    public static double clamp(double magnitude) {
        return Double.isFinite(magnitude) ? Math.max(0.0, Math.min(MAX, magnitude)) : DEFAULT;
    }

    public static double read(CompoundTag tag) {
        // Type 99 accepts any numeric tag type.
        return tag.contains(TAG, 99) ? clamp(tag.getDouble(TAG)) : DEFAULT;
    }

    private CannonRecoilSettings() {
    }
}
