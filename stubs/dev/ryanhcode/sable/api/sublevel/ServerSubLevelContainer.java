// Stand-in for Sable's ServerSubLevelContainer (not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.api.sublevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicket;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelTicketInfo;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunkMap;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import org.jetbrains.annotations.Nullable;

/** The sub-levels of a server level, with their physics system and load tickets. */
public class ServerSubLevelContainer extends SubLevelContainer {
    private final SubLevelPhysicsSystem physicsSystem;
    private final SubLevelHoldingChunkMap holdingChunkMap = new SubLevelHoldingChunkMap();
    private final Map<UUID, SubLevelTicketInfo> tickets = new LinkedHashMap<>();

    public ServerSubLevelContainer(ServerLevel level) {
        super(level);
        this.physicsSystem = new SubLevelPhysicsSystem(this);
    }

    @Override
    public ServerLevel getLevel() {
        return (ServerLevel) super.getLevel();
    }

    @Override
    public @Nullable ServerSubLevel getSubLevel(UUID id) {
        return (ServerSubLevel) super.getSubLevel(id);
    }

    @Override
    public @Nullable ServerSubLevel getSubLevel(int x, int z) {
        return (ServerSubLevel) super.getSubLevel(x, z);
    }

    @Override
    public List<ServerSubLevel> getAllSubLevels() {
        List<ServerSubLevel> result = new ArrayList<>();
        for (SubLevel subLevel : super.getAllSubLevels()) result.add((ServerSubLevel) subLevel);
        return result;
    }

    public SubLevelPhysicsSystem physicsSystem() {
        return physicsSystem;
    }

    public SubLevelHoldingChunkMap getHoldingChunkMap() {
        return holdingChunkMap;
    }

    @Override
    protected LevelPlot newPlot(ChunkPos plotPos) {
        return new ServerLevelPlot(getLevel(), plotPos);
    }

    /** Makes an empty sub-level in a free plot; its rotation point is the plot's centre block. */
    public ServerSubLevel createSubLevel(UUID id) {
        ServerLevelPlot plot = (ServerLevelPlot) allocatePlot();
        ServerSubLevel subLevel = new ServerSubLevel(getLevel(), id, plot);
        subLevel.logicalPose().rotationPoint().set(
                plot.getCenterBlock().getX() + 0.5, plot.getCenterBlock().getY() + 0.5, plot.getCenterBlock().getZ() + 0.5);
        subLevel.lastPose().set(subLevel.logicalPose());
        addSubLevel(subLevel);
        return subLevel;
    }

    public ServerSubLevel createSubLevel() {
        return createSubLevel(UUID.randomUUID());
    }

    @Override
    protected void onRemoved(SubLevel subLevel, SubLevelRemovalReason reason) {
        if (subLevel instanceof ServerSubLevel server) physicsSystem.getPipeline().remove(server);
        tickets.remove(subLevel.getUniqueId());
    }

    /** Runs one game tick of every sub-level's block-entity actors. */
    public void tick() {
        for (ServerSubLevel server : getAllSubLevels()) {
            if (server.isRemoved()) continue;
            for (BlockEntitySubLevelActor actor : server.getPlot().getBlockEntityActors()) actor.sable$tick(server);
        }
    }

    public <T> void addForceLoadTicket(ServerSubLevel subLevel, SubLevelLoadingTicketType<T> type, T key) {
        tickets.computeIfAbsent(subLevel.getUniqueId(), id -> new SubLevelTicketInfo(id, new LinkedHashSet<>()))
                .tickets().add(new SubLevelLoadingTicket<>(type, key));
    }

    public <T> void removeForceLoadTicket(ServerSubLevel subLevel, SubLevelLoadingTicketType<T> type, T key) {
        SubLevelTicketInfo info = tickets.get(subLevel.getUniqueId());
        if (info != null) info.tickets().remove(new SubLevelLoadingTicket<>(type, key));
    }

    /** The tickets of every loaded sub-level that holds any. */
    public Map<ServerSubLevel, Set<SubLevelLoadingTicket<?>>> collectForceLoadTickets() {
        Map<ServerSubLevel, Set<SubLevelLoadingTicket<?>>> result = new HashMap<>();
        for (SubLevelTicketInfo info : tickets.values()) {
            if (info.tickets().isEmpty()) continue;
            if (getSubLevel(info.subLevel()) instanceof ServerSubLevel subLevel) result.put(subLevel, info.tickets());
        }
        return result;
    }

    /** Every ticket record by sub-level id, loaded or not; the records are live. */
    public Map<UUID, SubLevelTicketInfo> getAllTickets() {
        return tickets;
    }
}
