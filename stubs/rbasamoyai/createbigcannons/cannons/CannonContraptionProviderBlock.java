// Stand-in for rbasamoyai.createbigcannons.cannons.CannonContraptionProviderBlock (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.createbigcannons.cannons;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

import rbasamoyai.createbigcannons.cannon_control.contraption.AbstractMountedCannonContraption;
import rbasamoyai.createbigcannons.crafting.casting.CannonCastShape;

public interface CannonContraptionProviderBlock {
    AbstractMountedCannonContraption getCannonContraption();

    Direction getFacing(BlockState state);

    CannonCastShape getCannonShape();

    boolean isComplete(BlockState state);
}
