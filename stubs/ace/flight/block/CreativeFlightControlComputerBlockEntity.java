// Stand-in for the flight-control mod's CreativeFlightControlComputerBlockEntity (not served by any registry): only the members this mod calls.
package ace.flight.block;

import java.util.LinkedHashMap;
import java.util.Map;

import ace.flight.physics.CreativeFlapConfig;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

/** The creative flight control computer, whose decorative flaps each have a control role. */
public class CreativeFlightControlComputerBlockEntity extends BlockEntity {
    private final DecorativeFlaps decorativeFlaps = new DecorativeFlaps();

    public CreativeFlightControlComputerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public DecorativeFlaps getDecorativeFlaps() {
        return decorativeFlaps;
    }

    /** Decorative flap cells and their roles. */
    public static class DecorativeFlaps {
        private final Map<BlockPos, CreativeFlapConfig.Role> roles = new LinkedHashMap<>();

        public @Nullable CreativeFlapConfig.Role attachmentRole(BlockPos pos) {
            return roles.get(pos);
        }

        public void restoreBlueprintAttachment(BlockPos pos, CreativeFlapConfig.Role role) {
            roles.put(pos.immutable(), role);
        }
    }
}
