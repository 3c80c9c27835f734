// Stand-in for rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.createbigcannons.cannon_control.contraption;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import rbasamoyai.createbigcannons.cannon_control.ControlPitchContraption;

public class PitchOrientedContraptionEntity extends AbstractContraptionEntity {
    private ControlPitchContraption controller;

    public PitchOrientedContraptionEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public ControlPitchContraption getController() {
        return this.controller;
    }

    /** A player's click on a block of the mounted cannon; the stand-in's cannon itself handles none. */
    public boolean handlePlayerInteraction(Player player, BlockPos localPos, Direction side, InteractionHand hand) {
        return false;
    }

    /** The mount asks the cannon for a shot: the cannon contraption fires what it holds. */
    public void tryFiringShot() {
        if (this.contraption instanceof AbstractMountedCannonContraption cannon && this.level() instanceof ServerLevel level)
            cannon.fireShot(level, this);
    }

    /** Ticks the mounted cannon. */
    @Override
    protected void tickContraption() {
        super.tickContraption();
        if (this.contraption instanceof AbstractMountedCannonContraption cannon) cannon.tick(this.level(), this);
    }
}
