// Stand-in for rbasamoyai.createbigcannons.cannon_control.cannon_mount.CannonMountBlock (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.createbigcannons.cannon_control.cannon_mount;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public final class CannonMountBlock {
    public static final DirectionProperty HORIZONTAL_FACING = BlockStateProperties.HORIZONTAL_FACING;

    private CannonMountBlock() {
    }
}
