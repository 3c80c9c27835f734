/*
 * Names the three blocks of the engine with their x offset from the center (-1, 0, 1). Only CENTER
 * is the controller, the two sides are outputs, and each serializes as its lowercase name.
 */
package com.ralnevan.stabilizedturret.content.tiger;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

public enum TigerIEnginePart implements StringRepresentable {
   CENTER(0), LEFT(-1), RIGHT(1);
   public final int x;
   TigerIEnginePart(int x) { this.x = x; }
   public boolean isController() { return this == CENTER; }
   public boolean isOutput() { return this != CENTER; }
   @Override public String getSerializedName() { return this.name().toLowerCase(Locale.ROOT); }
}
