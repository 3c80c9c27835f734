// Stand-in for Ponder's PonderPalette (not served by any registry): only the members this mod calls.
package net.createmod.ponder.api;

public enum PonderPalette {
    WHITE(0xFF_EE_EE_EE),
    RED(0xFF_FF_55_55),
    GREEN(0xFF_8C_BA_11),
    BLUE(0xFF_5F_6C_AF);

    private final int color;

    PonderPalette(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
