/*
 * Names the three turbine block positions, each with a serialized state name and a signed offset
 * of -1, 0 or 1; NEGATIVE is the control part.
 */
package com.ralnevan.stabilizedturret.content.turbine;

import net.minecraft.util.StringRepresentable;

public enum GasTurbinePart implements StringRepresentable {
    NEGATIVE("negative", -1),
    CENTER("center", 0),
    POSITIVE("positive", 1);

    private final String serializedName;
    private final int offset;

    GasTurbinePart(String serializedName, int offset) {
        this.serializedName = serializedName;
        this.offset = offset;
    }

    @Override public String getSerializedName() { return serializedName; }
    public int offset() { return offset; }
}
