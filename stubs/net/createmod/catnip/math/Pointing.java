// Stand-in for catnip's Pointing (not served by any registry): only the members this mod calls.
package net.createmod.catnip.math;

public enum Pointing {
    UP, LEFT, DOWN, RIGHT
}
