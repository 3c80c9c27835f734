// Stand-in for the flight-control mod's MountedFlapGeometry (not served by any registry): only the members this mod calls.
package ace.flight.physics;

import java.util.ArrayList;
import java.util.List;

import ace.flight.api.IFCCFlapBearing.FlapGeometry;
import ace.flight.api.IFCCFlapBearing.FlapSurface;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import net.minecraft.world.phys.Vec3;

/** Moves flap geometry between the frames of sub-levels. */
public final class MountedFlapGeometry {
    private MountedFlapGeometry() {
    }

    /**
     * Takes geometry given in the frame of the structure at {@code structurePose} into the frame of its
     * parent at {@code parentPose}.
     *
     * @throws IllegalArgumentException when a pose gives non-finite results
     */
    public static FlapGeometry toParent(FlapGeometry local, Pose3dc structurePose, Pose3dc parentPose) {
        List<FlapSurface> surfaces = new ArrayList<>();
        for (FlapSurface surface : local.surfaces()) {
            Vec3 center = parentPose.transformPositionInverse(structurePose.transformPosition(surface.center()));
            Vec3 normal = parentPose.transformNormalInverse(structurePose.transformNormal(surface.normal()));
            if (!finite(center) || !finite(normal)) throw new IllegalArgumentException("Unstable pose");
            surfaces.add(new FlapSurface(surface.pos(), surface.blockId(), center, normal, surface.parallelDragScalar(),
                    surface.directionlessDragScalar(), surface.userData(), surface.integrated()));
        }
        Vec3 axis = parentPose.transformNormalInverse(structurePose.transformNormal(local.axis()));
        Vec3 anchor = parentPose.transformPositionInverse(structurePose.transformPosition(local.anchor()));
        if (!finite(axis) || !finite(anchor)) throw new IllegalArgumentException("Unstable pose");
        return new FlapGeometry(local.angle(), axis, anchor, surfaces);
    }

    private static boolean finite(Vec3 v) {
        return Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
    }
}
