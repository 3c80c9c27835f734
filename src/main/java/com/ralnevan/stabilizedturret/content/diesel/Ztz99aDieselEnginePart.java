/*
 * Lists every cell of the engine's 3 by 2 by 3 grid with its serialized state name and its
 * coordinates relative to the controller. It classifies cells as the controller at the origin, the
 * two outputs beside it, and the occupied cells that are actually placed.
 */
package com.ralnevan.stabilizedturret.content.diesel;

import net.minecraft.util.StringRepresentable;

public enum Ztz99aDieselEnginePart implements StringRepresentable {
    M1_P0_M2("m1_p0_m2", -1, 0, -2),
    P0_P0_M2("p0_p0_m2", 0, 0, -2),
    P1_P0_M2("p1_p0_m2", 1, 0, -2),
    M1_P0_M1("m1_p0_m1", -1, 0, -1),
    P0_P0_M1("p0_p0_m1", 0, 0, -1),
    P1_P0_M1("p1_p0_m1", 1, 0, -1),
    M1_P0_P0("m1_p0_p0", -1, 0, 0),
    P0_P0_P0("p0_p0_p0", 0, 0, 0),
    P1_P0_P0("p1_p0_p0", 1, 0, 0),
    M1_P1_M2("m1_p1_m2", -1, 1, -2),
    P0_P1_M2("p0_p1_m2", 0, 1, -2),
    P1_P1_M2("p1_p1_m2", 1, 1, -2),
    M1_P1_M1("m1_p1_m1", -1, 1, -1),
    P0_P1_M1("p0_p1_m1", 0, 1, -1),
    P1_P1_M1("p1_p1_m1", 1, 1, -1),
    M1_P1_P0("m1_p1_p0", -1, 1, 0),
    P0_P1_P0("p0_p1_p0", 0, 1, 0),
    P1_P1_P0("p1_p1_p0", 1, 1, 0);

    private final String name;
    public final int x;
    public final int y;
    public final int z;

    Ztz99aDieselEnginePart(String name, int x, int y, int z) {
        this.name = name;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public String getSerializedName() {
        return name;
    }

    public boolean isController() {
        return x == 0 && y == 0 && z == 0;
    }

    public boolean isOutput() {
        return Math.abs(x) == 1 && y == 0 && z == 0;
    }

    public boolean isOccupied() {
        // Occupied means the x = 0 column on the lower layer plus the two outputs, five cells in
        // all.
        return x == 0 && y == 0 || isOutput();
    }
}
