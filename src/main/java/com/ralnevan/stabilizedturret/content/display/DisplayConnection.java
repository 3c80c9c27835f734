package com.ralnevan.stabilizedturret.content.display;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/** Where a display block sits in its wall; the serialized names are block-state values. */
public enum DisplayConnection implements StringRepresentable {
    SINGLE,
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_RIGHT,
    TOP,
    BOTTOM,
    LEFT,
    RIGHT,
    CENTER;

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
