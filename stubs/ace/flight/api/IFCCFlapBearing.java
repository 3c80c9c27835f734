// Stand-in for the flight-control mod's IFCCFlapBearing (not served by any registry): only the members this mod calls.
package ace.flight.api;

import java.util.List;
import java.util.Map;

import ace.flight.physics.IntegratedFlapAerodynamics;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

/** A bearing whose turned surfaces a flight control computer uses as flaps. */
public interface IFCCFlapBearing {
    /** Publishes per-cell sail coefficients; false when they cannot be applied. */
    boolean setFCCAssembledSailCoefficients(Map<Long, Double> values);

    double getFCCAssembledSailCoefficient(long cell);

    List<FlapSurface> getFCCFlapSurfaces();

    /** The flap surfaces {@code partialTicks} into the tick, or null when there are none. */
    @Nullable FlapGeometry sampleFCCFlapGeometry(double partialTicks);

    /**
     * One aerodynamic surface: its block, centre and normal, drag scalars, and for integrated sails
     * their aerodynamics.
     */
    record FlapSurface(BlockPos pos, ResourceLocation blockId, Vec3 center, Vec3 normal,
                       double parallelDragScalar, double directionlessDragScalar,
                       @Nullable Object userData, @Nullable IntegratedFlapAerodynamics integrated) {
        public FlapSurface(BlockPos pos, ResourceLocation blockId, Vec3 center, Vec3 normal,
                           double parallelDragScalar, double directionlessDragScalar) {
            this(pos, blockId, center, normal, parallelDragScalar, directionlessDragScalar, null, null);
        }
    }

    /** The flap surfaces at one moment, with the bearing angle, axis and anchor. */
    record FlapGeometry(double angle, Vec3 axis, Vec3 anchor, List<FlapSurface> surfaces) {
    }
}
