// Stand-in for riftyboi.cbcmodernwarfare.cannons.medium_cannon.IMediumcannonBlockEntity (host/library code not served by any registry): only the members this mod calls.
package riftyboi.cbcmodernwarfare.cannons.medium_cannon;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;
import rbasamoyai.createbigcannons.cannons.ItemCannonBehavior;

public interface IMediumcannonBlockEntity {
    ItemCannonBehavior cannonBehavior();

    default void tickFromContraption(Level level, PitchOrientedContraptionEntity entity, BlockPos localPos) {
    }
}
