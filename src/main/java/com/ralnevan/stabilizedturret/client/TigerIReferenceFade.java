package com.ralnevan.stabilizedturret.client;

/**
 * Weight of one loop layer at a 0..100 rpm as authored, with no power normalisation: each layer
 * is its entry fade times its exit fade on the same bands as rawWeights. idle_load has no entry
 * and fast_not_load and fast_load have no exit.
 */
final class TigerIReferenceFade {
    /** Per layer: TigerIFmodFade index, band start and band width of the entry and exit fades; -1 means none. */
    private static final int[] ENTRY = {-1, 1, 3, 5, 6, 8, 10};
    private static final float[] ENTRY_START = {0f, 1.43498f, 33.0942f, 67.629f, 1.43498f, 25f, 60f};
    private static final float[] ENTRY_WIDTH = {1f, 13.56502f, 22.421482f, 16.04821f, 13.56502f, 15f, 15f};
    private static final int[] EXIT = {0, 2, 4, -1, 7, 9, -1};
    private static final float[] EXIT_START = {2f, 33.0942f, 67.629f, 0f, 25f, 60f, 0f};
    private static final float[] EXIT_WIDTH = {14.5919f, 22.421482f, 16.04821f, 1f, 15f, 15f, 1f};

    /** rpm is held to 0..100. Layer 1 at rpm 20 is fully in and not yet fading out, so it gives 1. */
    static float value(int layer, float rpm) {
        float r = TigerISoundProfile.clamp(rpm, 0f, 100f);
        float entry = ENTRY[layer] < 0 ? 1f : TigerIFmodFade.value(ENTRY[layer], (r - ENTRY_START[layer]) / ENTRY_WIDTH[layer]);
        float exit = EXIT[layer] < 0 ? 1f : TigerIFmodFade.value(EXIT[layer], (r - EXIT_START[layer]) / EXIT_WIDTH[layer]);
        return entry * exit;
    }

    private TigerIReferenceFade() {}
}
