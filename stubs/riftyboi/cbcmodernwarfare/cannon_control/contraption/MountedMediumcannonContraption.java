// Stand-in for riftyboi.cbcmodernwarfare.cannon_control.contraption.MountedMediumcannonContraption (host/library code not served by any registry): only the members this mod calls.
package riftyboi.cbcmodernwarfare.cannon_control.contraption;

import com.simibubi.create.api.contraption.ContraptionType;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import rbasamoyai.createbigcannons.cannon_control.contraption.AbstractMountedCannonContraption;

/** A medium cannon on a mount. Assembly from the world is the cannon mod's; the stand-in's contraption is filled by whoever makes it. */
public class MountedMediumcannonContraption extends AbstractMountedCannonContraption {
    @Override
    public boolean assemble(Level level, BlockPos pos) {
        return false;
    }

    @Override
    public ContraptionType getType() {
        return null;
    }
}
