// Stand-in for the flight-control mod's FlapBearingLinks (not served by any registry): only the members this mod calls.
package ace.flight.compat;

import java.util.function.BiFunction;

import ace.flight.api.IFCCFlapBearing;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import org.jetbrains.annotations.Nullable;

/** Links between flap bearings and flight control computers. */
public final class FlapBearingLinks {
    private static BiFunction<Level, BlockPos, BlockEntity> overlayLookup = (level, pos) -> null;

    private FlapBearingLinks() {
    }

    /** Sets how a position is resolved to a flap bearing that is not a block entity at that position. */
    public static void setOverlayLookup(BiFunction<Level, BlockPos, BlockEntity> lookup) {
        overlayLookup = lookup;
    }

    /** The flap bearing at {@code pos}: the block entity there, else what the overlay lookup gives. */
    public static @Nullable BlockEntity lookup(Level level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        return blockEntity != null ? blockEntity : overlayLookup.apply(level, pos);
    }

    /** Unlinks the bearing at {@code pos} from its computer. */
    public static void detach(Level level, BlockPos pos, IFCCFlapBearing bearing) {
    }
}
