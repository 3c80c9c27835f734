// Stand-in for Sable's Sable (not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable;

/** Sable's entry point. */
public final class Sable {
    public static final String MOD_ID = "sable";
    /** Queries about which sub-level things are in and where they are in the world. */
    public static final SableHelper HELPER = new SableHelper();

    private Sable() {
    }
}
