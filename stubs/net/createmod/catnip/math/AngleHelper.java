// Stand-in for net.createmod.catnip.math.AngleHelper (host/library code not served by any registry): only the members this mod calls.
package net.createmod.catnip.math;

public class AngleHelper {
}
