// Stand-in for catnip's Color (not served by any registry): only the members this mod calls.
package net.createmod.catnip.theme;

/** An ARGB colour value. */
public final class Color {
    private final int argb;

    public Color(int argb) {
        this.argb = argb;
    }

    public int getRGB() {
        return argb;
    }
}
