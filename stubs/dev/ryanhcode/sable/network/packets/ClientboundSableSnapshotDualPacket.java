// Stand-in for Sable's ClientboundSableSnapshotDualPacket (not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.network.packets;

import java.util.List;

import dev.ryanhcode.sable.companion.math.Pose3d;
import org.joml.Vector3fc;

/** Server-to-client snapshot of sub-level poses and velocities for one tick. */
public record ClientboundSableSnapshotDualPacket(int tick, List<Entry> entries) {
    /** One sub-level's state; {@code plotCoordinate} is its plot's grid cell packed as a chunk position. */
    public record Entry(long plotCoordinate, Pose3d pose, Vector3fc linearVelocity, Vector3fc angularVelocity) {
    }
}
