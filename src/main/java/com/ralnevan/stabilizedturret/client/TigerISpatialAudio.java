package com.ralnevan.stabilizedturret.client;

import java.util.function.DoubleSupplier;

/** Distance, high-frequency and directional gains for positioned sounds. */
public final class TigerISpatialAudio {
    public interface FilterChannel {void tigerI$highFrequency(DoubleSupplier gain); boolean tigerI$filterActive();}
    private static final float[] DISTANCE={3,5,10,16,32,64,100,128,150,175,190,200,210,214,215}, GAIN={1f,.9913257f,.970719f,.9478785f,.89562505f,.8195865f,.76399773f,.73469603f,.71750474f,.6091075f,.4987794f,.4046961f,.16585569f,.00679333f,0f};
    /** Full gain up to 3 blocks, then the interpolated table times a rolloff factor. */
    public static float gain(float distance, float scale) {
        // Scale is floored at 0.1, so a zero or negative scale cannot divide by zero or flip the
        // sign.
        float d = distance / Math.max(0.1f, scale);
        if (d <= 3f) return 1f;
        // Rolloff is 1 at 3 blocks and 0.5 at 11 blocks.
        float rolloff = 8f / (8f + d - 3f);
        // Interpolates linearly between table points. At d = 4 the table value is about 0.9957,
        // times a rolloff of 8/9. From 215 blocks on the gain is 0.
        for (int i = 1; i < DISTANCE.length; i++) if (d < DISTANCE[i]) {float t = (d - DISTANCE[i - 1]) / (DISTANCE[i] - DISTANCE[i - 1]); return (GAIN[i - 1] + (GAIN[i] - GAIN[i - 1]) * t) * rolloff;}
        return 0f;
    }
    /** High-frequency loss in dB, scaled with distance beyond 3 blocks. */
    public static float highFrequencyGain(float distance, float scale, float lossDb) {return TigerIGain.amplitude(lossDb * TigerISoundProfile.clamp((distance / scale - 3f) / 197f, 0f, 1f));}

    /** Gain in dB growing with the angle off axis, up to 4 dB at 180 degrees. */
    public static float directionalGain(float degrees) {
        return TigerIGain.amplitude(4f * TigerISoundProfile.clamp(Math.abs(degrees) / 180f, 0f, 1f));
    }
    private TigerISpatialAudio() {}
}
