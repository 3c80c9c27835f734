/*
 * Keeps a binding's source loaded for as long as a lease is open. The constructor places either a
 * Sable force-load ticket on the server sub-level holding the source or, when no such sub-level
 * resolves, a vanilla region ticket on the source block's chunk; close() removes that same ticket
 * once. Each lease keys its ticket with its own random UUID, so overlapping leases on one place do
 * not release each other. On server start, clearInterruptedSessions strips every ticket of this
 * lease's sub-level type from every level.
 */
package com.ralnevan.stabilizedturret.content.controller;

import com.mojang.serialization.Codec;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicket;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelTicketInfo;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

@EventBusSubscriber(modid = "create_fire_control")
public final class BindingSourceLease implements AutoCloseable {
    /**
     * Region ticket type keyed by the lease UUID; the comparator lets the chunk ticket set tell
     * apart tickets from different leases.
     */
    private static final TicketType<UUID> ROOT =
            TicketType.create("create_fire_control_binding", UUID::compareTo);
    /**
     * Sable sub-level ticket type keyed by the lease UUID as a string; the string codec lets that
     * key be encoded with the ticket.
     */
    private static final SubLevelLoadingTicketType<String> BODY =
            SubLevelLoadingTicketType.create(ResourceLocation.fromNamespaceAndPath("create_fire_control",
                    "binding_source"), Codec.STRING);
    private final UUID key = UUID.randomUUID();
    private final ServerLevel level;
    private final ServerSubLevelContainer container;
    private final ServerSubLevel body;
    private final ChunkPos chunk;
    private boolean closed;

    BindingSourceLease(ServerLevel level, BindingRef source) {
        this.level = level;
        this.container = SubLevelContainer.getContainer(level);
        // A source counts as being on a sub-level only if it has an id and the container resolves
        // that id to a ServerSubLevel. Otherwise the lease falls back to the block's chunk, so
        // exactly one of body and chunk is non-null.
        this.body = source.subLevelId() != null
                && container.getSubLevel(source.subLevelId()) instanceof ServerSubLevel sub ? sub : null;
        this.chunk = body == null ? new ChunkPos(source.pos()) : null;
        if (body != null)
            container.addForceLoadTicket(body, BODY, key.toString());
        else
            level.getChunkSource().addRegionTicket(ROOT, chunk, 0, key, true);
    }

    @Override
    public void close() {
        // The flag makes close idempotent, so closing through try-with-resources and again by hand
        // removes the ticket only once.
        if (closed)
            return;
        closed = true;
        if (body != null)
            container.removeForceLoadTicket(body, BODY, key.toString());
        else
            level.getChunkSource().removeRegionTicket(ROOT, chunk, 0, key, true);
    }

    @SubscribeEvent
    public static void clearInterruptedSessions(ServerStartedEvent event) {
        for (ServerLevel level : event.getServer().getAllLevels()) {
            ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            for (Map.Entry<ServerSubLevel, Set<SubLevelLoadingTicket<?>>> entry : container.collectForceLoadTickets().entrySet())
                for (SubLevelLoadingTicket<?> ticket : Set.copyOf(entry.getValue()))
                    if (ticket.type().equals(BODY))
                        container.removeForceLoadTicket(entry.getKey(), BODY, (String) ticket.key());
            // Also drop BODY entries left in the absolute Sable ticket table.
            for (SubLevelTicketInfo info : container.getAllTickets().values())
                info.tickets().removeIf(ticket -> ticket.type().equals(BODY));
        }
    }
}
