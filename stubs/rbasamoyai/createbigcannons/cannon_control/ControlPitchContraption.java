// Stand-in for rbasamoyai.createbigcannons.cannon_control.ControlPitchContraption (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.createbigcannons.cannon_control;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public interface ControlPitchContraption {
    /** The host pushes the cannon's carrier back here; the stand-in applies no force of its own. */
    default void onRecoil(Vec3 recoil, Vec3 point, AbstractContraptionEntity cannon) {
    }

    BlockState getControllerState();
}
