// Stand-in for the flight-control mod's ContraptionFlapSurfaces (not served by any registry): only the members this mod calls.
package ace.flight.neoforge.compat;

import java.util.List;

import ace.flight.physics.IntegratedFlapAerodynamics;
import com.simibubi.create.content.contraptions.Contraption;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

/** Finds the aerodynamic surfaces of a contraption. */
public final class ContraptionFlapSurfaces {
    private ContraptionFlapSurfaces() {
    }

    /** The contraption's surfaces in its local frame; the stand-in knows no surface blocks, so none. */
    public static List<Local> collect(Contraption contraption, boolean includeIntegrated) {
        return List.of();
    }

    /** One surface in the contraption's local frame. */
    public record Local(BlockPos localPos, ResourceLocation blockId, Vec3 localNormal, double parallelDragScalar,
                        double directionlessDragScalar, @Nullable IntegratedFlapAerodynamics integrated) {
    }
}
