// Stand-in for rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.createbigcannons.cannon_control.contraption;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import net.minecraft.world.entity.EntityType;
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
}
