/*
 * Keeps a short per-body record of motion samples taken from Sable snapshot packets, and uses it
 * to estimate how fast a muzzle's carrier body is moving at render time. capture turns each usable
 * snapshot entry into a BodyMotion and files it under the sub-level's UUID and tick. velocity
 * looks that record up by the frame's body id and hands it, with the interpolation clock's tick
 * span, to CannonRenderFrame.carrierVelocityAt. The static HISTORY map is the only shared state,
 * and clear empties it. velocity returns null for a body until capture has stored samples for it.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.network.AimGroupSessionPayload;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.network.client.ClientSableInterpolationState;
import dev.ryanhcode.sable.network.packets.ClientboundSableSnapshotDualPacket;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3fc;

public final class ClientSableMotionHistory {
    /**
     * Each value is an immutable list of at most 24 samples in ascending tick order. Insertion
     * order lets the final loop in capture drop the body that was first inserted once more than
     * 128 are held; re-putting an existing key does not move it.
     */
    private static final Map<UUID, List<CannonRenderFrame.TimedMotion>> HISTORY = new LinkedHashMap<>();
    private ClientSableMotionHistory() {}

    public static void capture(
        final Level level,
        final int tick,
        final List<ClientboundSableSnapshotDualPacket.Entry> entries
    ) {
        // Only a client level has a ClientSubLevelContainer, so any other level makes the whole
        // batch a no-op.
        if (!(level instanceof ClientLevel clientLevel)) return;
        final ClientSubLevelContainer container = ClientSubLevelContainer.getContainer(clientLevel);
        if (container == null) return;
        for (final ClientboundSableSnapshotDualPacket.Entry entry : entries) {
            // The plot coordinate packs chunk x and z into one long, and ChunkPos unpacks it to
            // find the sub-level.
            final SubLevel body = container.getSubLevel(
                ChunkPos.getX(entry.plotCoordinate()), ChunkPos.getZ(entry.plotCoordinate())
            );
            if (body == null || body.isRemoved()) continue;
            final Pose3d pose = entry.pose();
            final Vector3fc linear = entry.linearVelocity();
            final Vector3fc angular = entry.angularVelocity();
            final Vector3d position = pose.position();
            final Vector3d rotationPoint = pose.rotationPoint();
            // A single non-finite component drops the whole entry, so NaN or infinite values never
            // reach the stored history.
            if (!position.isFinite() || !rotationPoint.isFinite() || !pose.orientation().isFinite()
                || !linear.isFinite() || !angular.isFinite()) continue;
            final AimGroupSessionPayload.BodyMotion motion = new AimGroupSessionPayload.BodyMotion(
                new Vec3(position.x, position.y, position.z),
                new Vec3(rotationPoint.x, rotationPoint.y, rotationPoint.z),
                new Vec3(linear.x(), linear.y(), linear.z()), new Vec3(angular.x(), angular.y(), angular.z()),
                new Quaterniond(pose.orientation())
            );
            // Stored lists are immutable, so a mutable copy is edited and then replaced.
            final List<CannonRenderFrame.TimedMotion> samples = new ArrayList<>(
                HISTORY.getOrDefault(body.getUniqueId(), List.of())
            );
            // A second sample for the same tick replaces the first. For example, stored ticks 10
            // and 11 plus a new 11 leave 10 and the new 11.
            samples.removeIf(sample -> sample.tick() == tick);
            samples.add(new CannonRenderFrame.TimedMotion(tick, motion));
            // Sorting keeps ticks ascending even when packets arrive out of order. Trimming from
            // the front then discards the lowest ticks: with 25 samples, the oldest one goes.
            samples.sort(Comparator.comparingDouble(CannonRenderFrame.TimedMotion::tick));
            while (samples.size() > 24) samples.removeFirst();
            HISTORY.put(body.getUniqueId(), List.copyOf(samples));
        }
        while (HISTORY.size() > 128) HISTORY.remove(HISTORY.keySet().iterator().next());
    }

    public static Vec3 velocity(
        final AimGroupSessionPayload.MuzzleFrame frame, final ClientSubLevel body, final float partialTick
    ) {
        final List<CannonRenderFrame.TimedMotion> history = HISTORY.get(frame.bodyId());
        if (history == null || history.isEmpty()) return null;
        final ClientSubLevelContainer container = ClientSubLevelContainer.getContainer(body.getLevel());
        if (container == null) return null;
        final ClientSableInterpolationState clock = container.getInterpolation();
        // A stopped interpolation clock reports no motion rather than extrapolating from the
        // stored samples.
        if (clock.isStopped()) return Vec3.ZERO;
        // partialTick is clamped into 0 to 1 (1.3 becomes 1) before the render pose, history and
        // the clock's last and most recent ticks are combined.
        return CannonRenderFrame.carrierVelocityAt(
            frame, body.renderPose(partialTick), history, clock.lastInterpolationTick,
            clock.mostRecentInterpolationTick, Math.clamp(partialTick, 0f, 1f)
        );
    }

    public static void clear() { HISTORY.clear(); }
}
