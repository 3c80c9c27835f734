// Stand-in for Sable's SubLevel (not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.sublevel;

import java.util.UUID;

import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import net.minecraft.world.level.Level;
import org.joml.Vector3d;

/**
 * A rigid body of blocks: the blocks live in a plot of the level, and the pose places that plot in the world.
 */
public abstract class SubLevel {
    private final UUID uniqueId;
    private final Level level;
    protected final LevelPlot plot;
    private final Pose3d logicalPose = new Pose3d();
    private final Pose3d lastPose = new Pose3d();
    private boolean removed;

    protected SubLevel(Level level, UUID uniqueId, LevelPlot plot) {
        this.level = level;
        this.uniqueId = uniqueId;
        this.plot = plot;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Level getLevel() {
        return level;
    }

    public LevelPlot getPlot() {
        return plot;
    }

    /** The current pose; callers may change it in place. */
    public Pose3d logicalPose() {
        return logicalPose;
    }

    /** The pose at the end of the previous tick. */
    public Pose3d lastPose() {
        return lastPose;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void markRemoved() {
        removed = true;
    }

    /** World-space box around the plot's blocks at the current pose. */
    public BoundingBox3dc boundingBox() {
        BoundingBox3ic cells = plot.getBoundingBox();
        if (cells.volume() <= 0) {
            Vector3d p = logicalPose.transformPosition(new Vector3d(logicalPose.rotationPoint()));
            return new BoundingBox3d(p.x, p.y, p.z, p.x, p.y, p.z);
        }
        double minX = Double.POSITIVE_INFINITY, minY = minX, minZ = minX;
        double maxX = Double.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;
        for (int i = 0; i < 8; i++) {
            Vector3d corner = logicalPose.transformPosition(new Vector3d(
                    (i & 1) == 0 ? cells.minX() : cells.maxX() + 1,
                    (i & 2) == 0 ? cells.minY() : cells.maxY() + 1,
                    (i & 4) == 0 ? cells.minZ() : cells.maxZ() + 1));
            minX = Math.min(minX, corner.x);
            minY = Math.min(minY, corner.y);
            minZ = Math.min(minZ, corner.z);
            maxX = Math.max(maxX, corner.x);
            maxY = Math.max(maxY, corner.y);
            maxZ = Math.max(maxZ, corner.z);
        }
        return new BoundingBox3d(minX, minY, minZ, maxX, maxY, maxZ);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + uniqueId + "]";
    }
}
