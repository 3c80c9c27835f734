// Stand-in for rbasamoyai.createbigcannons.cannon_control.carriage.CannonCarriageEntity (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.createbigcannons.cannon_control.carriage;

import org.jetbrains.annotations.Nullable;

import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;

/** A carriage that carries a mounted cannon. */
public class CannonCarriageEntity {
    @Nullable
    private PitchOrientedContraptionEntity cannonContraption;

    /** Asks the carried cannon for a shot. */
    public void tryFiringShot() {
        if (this.cannonContraption != null) this.cannonContraption.tryFiringShot();
    }
}
