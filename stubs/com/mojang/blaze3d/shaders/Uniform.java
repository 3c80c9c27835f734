// Stand-in for com.mojang.blaze3d.shaders.Uniform (host/library code not served by any registry): only the members this mod calls.
package com.mojang.blaze3d.shaders;

/** A shader uniform; values are not sent anywhere. */
public class Uniform {
    public void set(float value) {
    }

    public void set(int x, int y) {
    }

    public void set(float x, float y, float z, float w) {
    }

    public void upload() {
    }
}
