// Stand-in for Create's BearingContraption (not served by any registry): only the members this mod calls.
package com.simibubi.create.content.contraptions.bearing;

import com.simibubi.create.api.contraption.ContraptionType;
import com.simibubi.create.content.contraptions.AssemblyException;
import com.simibubi.create.content.contraptions.Contraption;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

/** The structure turned by a bearing: everything attached in front of the bearing face. */
public class BearingContraption extends Contraption {
    private static final ContraptionType TYPE = new ContraptionType(BearingContraption::new);

    protected Direction facing;
    protected boolean isWindmill;

    public BearingContraption() {
    }

    public BearingContraption(boolean isWindmill, Direction facing) {
        this.isWindmill = isWindmill;
        this.facing = facing;
    }

    @Override
    public boolean assemble(Level world, BlockPos pos) throws AssemblyException {
        BlockPos offset = pos.relative(facing);
        if (!searchMovedStructure(world, offset, null)) return false;
        startMoving(world);
        return !blocks.isEmpty();
    }

    @Override
    public ContraptionType getType() {
        return TYPE;
    }
}
