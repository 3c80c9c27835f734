// Stand-in for the flight-control mod's FlightControlComputerBlockEntity (not served by any registry): only the members this mod calls.
package ace.flight.block;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** A flight control computer: the flap bearings linked to it and the flaps of welded engines. */
public class FlightControlComputerBlockEntity extends BlockEntity {
    private final Map<BlockPos, Boolean> flapBearings = new LinkedHashMap<>();
    private final WeldedEngines weldedEngines = new WeldedEngines();

    public FlightControlComputerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public boolean hasLinkedFlapBearingAt(BlockPos pos) {
        return flapBearings.containsKey(pos);
    }

    /** Links the flap bearing at {@code pos}; {@code active} says whether the computer drives it. */
    public void addFlapBearing(BlockPos pos, boolean active) {
        flapBearings.put(pos.immutable(), active);
        setChanged();
    }

    public WeldedEngines weldedEngines() {
        return weldedEngines;
    }

    /** Engines welded to the computer's body. */
    public static class WeldedEngines {
        private final WeldedFlaps flaps = new WeldedFlaps();

        public WeldedFlaps flaps() {
            return flaps;
        }
    }

    /** Flaps fixed to the body rather than turned by a linked bearing. */
    public static class WeldedFlaps {
        private final Set<BlockPos> attachments = new LinkedHashSet<>();

        public void restoreBlueprintAttachment(BlockPos pos) {
            attachments.add(pos.immutable());
        }

        public Set<BlockPos> attachments() {
            return attachments;
        }
    }
}
