// Stand-in for Minecraft's FastColor (not served by any registry): only the members this mod calls.
package net.minecraft.util;

public final class FastColor {
    private FastColor() {
    }

    /** Colours packed as alpha, red, green, blue from the high byte down. */
    public static final class ARGB32 {
        private ARGB32() {
        }

        public static int alpha(int color) { return color >>> 24; }

        public static int red(int color) { return color >> 16 & 0xFF; }

        public static int green(int color) { return color >> 8 & 0xFF; }

        public static int blue(int color) { return color & 0xFF; }

        public static int color(int alpha, int red, int green, int blue) {
            return (alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF;
        }
    }

    /** Colours packed as alpha, blue, green, red from the high byte down. */
    public static final class ABGR32 {
        private ABGR32() {
        }

        public static int color(int alpha, int blue, int green, int red) {
            return (alpha & 0xFF) << 24 | (blue & 0xFF) << 16 | (green & 0xFF) << 8 | red & 0xFF;
        }
    }
}
