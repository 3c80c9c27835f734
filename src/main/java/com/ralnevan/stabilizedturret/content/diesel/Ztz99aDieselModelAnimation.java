package com.ralnevan.stabilizedturret.content.diesel;

/**
 * The two cooling fans of the engine model, indexed as Ztz99aDieselAnimationModels.FANS. Each fan
 * turns about a vertical axis through its pivot, a whole number of turns per 4 s loop of the block
 * entity's animation clock, so the loop wraps without a jump.
 */
public final class Ztz99aDieselModelAnimation {
    private static final float LOOP_SECONDS = 4.0F;
    /** Turns per loop; the second fan turns the other way. */
    private static final int[] TURNS_PER_LOOP = {8, -8};

    /** Model-space pivots on the top of the engine's rear cells, in blocks from the controller cell. */
    public static final float[][] PIVOTS = {
            {0.0F, 2.0F, -1.5F},
            {1.0F, 2.0F, -1.5F}
    };
    public static final float[][] AXES = {
            {0.0F, 1.0F, 0.0F},
            {0.0F, 1.0F, 0.0F}
    };

    private Ztz99aDieselModelAnimation() {
    }

    /** Degrees for the fan at the given animation time, in 0..360 for the first fan and -360..0 for the second, which turns the other way. */
    public static float angle(int fan, float seconds) {
        return seconds / LOOP_SECONDS * TURNS_PER_LOOP[fan] * 360.0F % 360.0F;
    }
}
