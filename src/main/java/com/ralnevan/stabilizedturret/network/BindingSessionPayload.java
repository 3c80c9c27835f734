/*
 * Sends a player the binding candidates for a binding session; each candidate has a position, an
 * optional sub-level UUID, a bound flag and a custom-bearing flag. The codec refuses to encode
 * more than 1024 candidates, so send splits the payload with pages and sends each page in order.
 * The first page has append false and later pages have append true, which lets the receiver start
 * a fresh list and then extend it. Decoding mirrors the encoding field by field, and the client
 * handler is queued on the main thread.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.client.ClientPayloadHandlers;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record BindingSessionPayload(
        boolean active,
        boolean append,
        List<Candidate> candidates
) implements CustomPacketPayload {
    public static final Type<BindingSessionPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_fire_control", "binding_session"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BindingSessionPayload> STREAM_CODEC = StreamCodec.of((buffer, payload) -> {
        buffer.writeBoolean(payload.active);
        buffer.writeBoolean(payload.append);
        int count = payload.candidates.size();
        // Encoding fails outright above 1024 entries instead of truncating, so a larger payload
        // must go through pages before it is sent.
        if (count > 1024) {
            throw new IllegalArgumentException("Binding page too large");
        }
        buffer.writeVarInt(count);
        for (int index = 0; index < count; index++) {
            Candidate candidate = payload.candidates.get(index);
            buffer.writeBlockPos(candidate.pos());
            buffer.writeBoolean(candidate.subLevelId() != null);
            if (candidate.subLevelId() != null) {
                buffer.writeUUID(candidate.subLevelId());
            }
            buffer.writeBoolean(candidate.bound());
            buffer.writeBoolean(candidate.customBearing());
        }
    }, buffer -> {
        boolean active = buffer.readBoolean();
        boolean append = buffer.readBoolean();
        int count = buffer.readVarInt();
        if (count < 0 || count > 1024) {
            throw new IllegalArgumentException("Invalid binding page size");
        }
        List<Candidate> candidates = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            BlockPos pos = buffer.readBlockPos();
            UUID subLevelId = buffer.readBoolean() ? buffer.readUUID() : null;
            boolean bound = buffer.readBoolean();
            // Java evaluates arguments left to right, so this final readBoolean takes
            // customBearing after bound, matching the write order.
            candidates.add(new Candidate(pos, subLevelId, bound, buffer.readBoolean()));
        }
        return new BindingSessionPayload(active, append, List.copyOf(candidates));
    });

    /**
     * Convenience constructor for a non-append payload; pages sets the append flag from the page
     * position instead.
     */
    public BindingSessionPayload(boolean active, List<Candidate> candidates) {
        this(active, false, List.copyOf(candidates));
    }

    /**
     * List.copyOf throws on a null list or a null element, so the candidate list and its entries
     * must be non-null.
     */
    public BindingSessionPayload {
        candidates = List.copyOf(candidates);
    }

    public static void send(ServerPlayer player, BindingSessionPayload payload) {
        for (BindingSessionPayload page : payload.pages()) {
            PacketDistributor.sendToPlayer(player, page);
        }
    }

    // Splits the candidate list into pages of at most 1024 entries; later pages are marked as appends
    public List<BindingSessionPayload> pages() {
        int total = candidates.size();
        // An empty list still yields one page, so empty and inactive sessions are still delivered.
        // For example, 2500 candidates give pages of 1024, 1024 and 452 entries with append false,
        // true and true.
        if (total == 0) {
            return List.of(this);
        }
        List<BindingSessionPayload> pages = new ArrayList<>();
        for (int start = 0; start < total; start += 1024) {
            pages.add(new BindingSessionPayload(
                    active,
                    start > 0,
                    List.copyOf(candidates.subList(start, Math.min(total, start + 1024)))
            ));
        }
        return List.copyOf(pages);
    }

    public static BindingSessionPayload inactive() {
        return new BindingSessionPayload(false, List.of());
    }

    public static void handle(BindingSessionPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The dist check keeps the client-only handler from running on a dedicated server.
            if (FMLEnvironment.dist == Dist.CLIENT) {
                ClientPayloadHandlers.handleBindingSession(payload);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Candidate entry, also used by the inspection payload. The compact constructor stores
     * pos.immutable(), so later edits to a mutable BlockPos cannot change the stored position.
     */
    public record Candidate(BlockPos pos, UUID subLevelId, boolean bound, boolean customBearing) {
        public Candidate(BlockPos pos, UUID subLevelId, boolean bound) {
            this(pos, subLevelId, bound, false);
        }

        public Candidate {
            pos = pos.immutable();
        }
    }
}
