/*
 * Carries a server-to-client snapshot of a binding inspection: an active flag, two lists of
 * binding candidates and a three-part scope offset. The stream codec writes the fields in record
 * order. writeCandidates encodes each list as a count, then a block position and an optional
 * sub-level UUID per entry, and readCandidates reads them back in exactly that order. A received
 * payload is queued onto the main thread and passed to the client handler only on the client
 * distribution.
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
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record BindingInspectionPayload(
        boolean active,
        List<BindingSessionPayload.Candidate> bindings,
        List<BindingSessionPayload.Candidate> scopeReferences,
        double scopeOffsetX,
        double scopeOffsetY,
        double scopeOffsetZ
) implements CustomPacketPayload {
    /**
     * Shared cap for both candidate lists. The writer truncates to it and the reader rejects any
     * count above it, so every encoded list decodes.
     */
    private static final int MAX_ENTRIES = 1024;

    public static final Type<BindingInspectionPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_fire_control", "binding_inspection"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BindingInspectionPayload> STREAM_CODEC =
            StreamCodec.of((buffer, payload) -> {
                buffer.writeBoolean(payload.active);
                writeCandidates(buffer, payload.bindings);
                writeCandidates(buffer, payload.scopeReferences);
                buffer.writeDouble(payload.scopeOffsetX);
                buffer.writeDouble(payload.scopeOffsetY);
                buffer.writeDouble(payload.scopeOffsetZ);
            }, buffer -> new BindingInspectionPayload(
                    buffer.readBoolean(),
                    readCandidates(buffer),
                    readCandidates(buffer),
                    buffer.readDouble(),
                    buffer.readDouble(),
                    buffer.readDouble()
            ));

    /**
     * Null lists become empty lists and the others are turned into unmodifiable lists, so the
     * codec never meets a null list and callers cannot change the payload later.
     */
    public BindingInspectionPayload {
        bindings = bindings == null ? List.of() : List.copyOf(bindings);
        scopeReferences = scopeReferences == null ? List.of() : List.copyOf(scopeReferences);
    }

    public static BindingInspectionPayload inactive() {
        return new BindingInspectionPayload(false, List.of(), List.of(), 0D, 0D, 0D);
    }

    private static void writeCandidates(RegistryFriendlyByteBuf buffer, List<BindingSessionPayload.Candidate> candidates) {
        // Entries past the cap are dropped without error; for example, 1500 candidates write a
        // count of 1024 followed by only the first 1024 entries.
        int count = Math.min(MAX_ENTRIES, candidates.size());
        buffer.writeVarInt(count);
        for (int index = 0; index < count; index++) {
            BindingSessionPayload.Candidate candidate = candidates.get(index);
            buffer.writeBlockPos(candidate.pos());
            // The presence flag comes before the UUID so the reader knows whether 16 more bytes
            // follow.
            buffer.writeBoolean(candidate.subLevelId() != null);
            if (candidate.subLevelId() != null) {
                buffer.writeUUID(candidate.subLevelId());
            }
        }
    }

    private static List<BindingSessionPayload.Candidate> readCandidates(RegistryFriendlyByteBuf buffer) {
        int count = buffer.readVarInt();
        if (count < 0 || count > MAX_ENTRIES) {
            throw new IllegalArgumentException("Invalid binding inspection entry count: " + count);
        }
        List<BindingSessionPayload.Candidate> candidates = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            BlockPos pos = buffer.readBlockPos();
            UUID subLevelId = buffer.readBoolean() ? buffer.readUUID() : null;
            // The bound flag is not sent, so every decoded entry is marked bound and gets the
            // three-argument constructor's false custom bearing.
            candidates.add(new BindingSessionPayload.Candidate(pos, subLevelId, true));
        }
        return List.copyOf(candidates);
    }

    public static void handle(BindingInspectionPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The dist check keeps the client-only handler from running on a dedicated server.
            if (FMLEnvironment.dist == Dist.CLIENT) {
                ClientPayloadHandlers.handleBindingInspection(payload);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
