// Stand-in for riftyboi.cbcmodernwarfare.cannon_control.contraption.MountedMediumcannonContraption (host/library code not served by any registry): only the members this mod calls.
package riftyboi.cbcmodernwarfare.cannon_control.contraption;

import rbasamoyai.createbigcannons.cannon_control.contraption.AbstractMountedCannonContraption;

public abstract class MountedMediumcannonContraption extends AbstractMountedCannonContraption {
}
