// Stand-in for the flight-control mod's IntegratedSailBlockEntity (not served by any registry): only the members this mod calls.
package ace.flight.block;

import ace.flight.physics.IntegratedSailMode;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** Block entity of a sail: whether it is on by default, its deflection mode and its tier. */
public class IntegratedSailBlockEntity extends BlockEntity implements BlockEntitySubLevelActor {
    private boolean defaultEnabled = true;
    private IntegratedSailMode mode = IntegratedSailMode.SYMMETRIC;
    private int tier = 1;

    public IntegratedSailBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public boolean getDefaultEnabled() {
        return defaultEnabled;
    }

    public void setDefaultEnabled(boolean enabled) {
        this.defaultEnabled = enabled;
    }

    public IntegratedSailMode getMode() {
        return mode;
    }

    public void setMode(IntegratedSailMode mode) {
        this.mode = mode;
    }

    public int tier() {
        return tier;
    }

    public void setTier(int tier) {
        this.tier = tier;
    }
}
