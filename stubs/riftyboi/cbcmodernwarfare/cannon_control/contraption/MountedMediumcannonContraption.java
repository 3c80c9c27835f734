// Stand-in for riftyboi.cbcmodernwarfare.cannon_control.contraption.MountedMediumcannonContraption (host/library code not served by any registry): only the members this mod calls.
package riftyboi.cbcmodernwarfare.cannon_control.contraption;

public class MountedMediumcannonContraption {
}
