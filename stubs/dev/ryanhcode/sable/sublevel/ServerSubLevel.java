// Stand-in for Sable's ServerSubLevel (not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.sublevel;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/** Server side of a sub-level: mass, velocity, saved user data and the players tracking it. */
public class ServerSubLevel extends SubLevel implements PhysicsPipelineBody {
    private static final AtomicInteger NEXT_RUNTIME_ID = new AtomicInteger();

    private final int runtimeId = NEXT_RUNTIME_ID.incrementAndGet();
    private final MassData massTracker = new MassData();
    private final Vector3d linearVelocity = new Vector3d();
    private final Vector3d angularVelocity = new Vector3d();
    private final Set<UUID> trackingPlayers = new LinkedHashSet<>();
    private @Nullable CompoundTag userDataTag;

    public ServerSubLevel(ServerLevel level, UUID uniqueId, ServerLevelPlot plot) {
        super(level, uniqueId, plot);
    }

    @Override
    public ServerLevel getLevel() {
        return (ServerLevel) super.getLevel();
    }

    @Override
    public ServerLevelPlot getPlot() {
        return (ServerLevelPlot) plot;
    }

    public MassData getMassTracker() {
        return massTracker;
    }

    /** World-space velocity of the centre of mass, blocks per second. */
    public Vector3d linearVelocity() {
        return linearVelocity;
    }

    /** World-space angular velocity, radians per second. */
    public Vector3d angularVelocity() {
        return angularVelocity;
    }

    public @Nullable CompoundTag getUserDataTag() {
        return userDataTag;
    }

    public void setUserDataTag(@Nullable CompoundTag tag) {
        this.userDataTag = tag;
    }

    /** Ids of the players this sub-level is sent to. */
    public Set<UUID> getTrackingPlayers() {
        return trackingPlayers;
    }

    @Override
    public int getRuntimeId() {
        return runtimeId;
    }
}
