// Stand-in for net.createmod.catnip.animation.LerpedFloat (host/library code not served by any registry): only the members this mod calls.
package net.createmod.catnip.animation;

public class LerpedFloat {
    public static class Chaser {
    }
}
