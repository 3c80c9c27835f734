// Stand-in for com.mojang.blaze3d.shaders.Uniform (host/library code not served by any registry): only the members this mod calls.
package com.mojang.blaze3d.shaders;

/** Keeps the values last set; nothing is sent to a GPU. */
public class Uniform {
    private final float[] values = new float[4];

    public void set(float value) {
        values[0] = value;
    }

    public void set(float x, float y, float z, float w) {
        values[0] = x;
        values[1] = y;
        values[2] = z;
        values[3] = w;
    }

    public void upload() {
    }
}
