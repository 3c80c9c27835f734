/*
 * Sends a full snapshot of one missile to the client: its identity and entity type id, position,
 * velocity, a four-float rotation, the df26 flag, the sender's game time, two powered ages and a
 * scale. Every constructor ends in the canonical one, whose compact body passes scale through
 * MianbaoRackScale.clamp. As a result, payloads built locally and payloads decoded from the wire
 * both hold a clamped scale. The codec writes fields in declaration order, and read rebuilds them
 * in that same order. handle queues the work on the main thread and forwards the payload to the
 * client handler on a client distribution.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.client.ClientPayloadHandlers;
import com.ralnevan.stabilizedturret.content.controller.MianbaoRackScale;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record MissileRemoteStatePayload(
        UUID uuid,
        ResourceLocation entityType,
        double x,
        double y,
        double z,
        double velocityX,
        double velocityY,
        double velocityZ,
        float rotationX,
        float rotationY,
        float rotationZ,
        float rotationW,
        boolean df26,
        long serverGameTime,
        int airPoweredAge,
        int landPoweredAge,
        float scale
) implements CustomPacketPayload {
    public static final Type<MissileRemoteStatePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("create_fire_control", "missile_remote_state"));
    public static final StreamCodec<RegistryFriendlyByteBuf, MissileRemoteStatePayload> STREAM_CODEC = StreamCodec.of(MissileRemoteStatePayload::write, MissileRemoteStatePayload::read);

    /**
     * This compact canonical constructor stores the reassigned scale. Because read calls this
     * constructor, a value arriving off the wire is clamped too, not just one built locally.
     */
    public MissileRemoteStatePayload {
        scale = MianbaoRackScale.clamp(scale);
    }

    /**
     * Leaves out scale and passes 1.0F, which still goes through the clamp in the compact
     * constructor.
     */
    public MissileRemoteStatePayload(
            UUID uuid,
            ResourceLocation entityType,
            double x,
            double y,
            double z,
            double velocityX,
            double velocityY,
            double velocityZ,
            float rotationX,
            float rotationY,
            float rotationZ,
            float rotationW,
            boolean df26,
            long serverGameTime,
            int airPoweredAge,
            int landPoweredAge
    ) {
        this(
                uuid,
                entityType,
                x,
                y,
                z,
                velocityX,
                velocityY,
                velocityZ,
                rotationX,
                rotationY,
                rotationZ,
                rotationW,
                df26,
                serverGameTime,
                airPoweredAge,
                landPoweredAge,
                1.0F
        );
    }

    /**
     * Leaves out both powered ages and fills each with -2. The call then continues through the
     * sixteen-argument constructor, which adds the 1.0F scale.
     */
    public MissileRemoteStatePayload(
            UUID uuid,
            ResourceLocation entityType,
            double x,
            double y,
            double z,
            double velocityX,
            double velocityY,
            double velocityZ,
            float rotationX,
            float rotationY,
            float rotationZ,
            float rotationW,
            boolean df26,
            long serverGameTime
    ) {
        this(
                uuid,
                entityType,
                x,
                y,
                z,
                velocityX,
                velocityY,
                velocityZ,
                rotationX,
                rotationY,
                rotationZ,
                rotationW,
                df26,
                serverGameTime,
                -2,
                -2
        );
    }

    /**
     * Leaves out only landPoweredAge, which becomes -2 before the same chain through the
     * sixteen-argument constructor.
     */
    public MissileRemoteStatePayload(
            UUID uuid,
            ResourceLocation entityType,
            double x,
            double y,
            double z,
            double velocityX,
            double velocityY,
            double velocityZ,
            float rotationX,
            float rotationY,
            float rotationZ,
            float rotationW,
            boolean df26,
            long serverGameTime,
            int airPoweredAge
    ) {
        this(
                uuid,
                entityType,
                x,
                y,
                z,
                velocityX,
                velocityY,
                velocityZ,
                rotationX,
                rotationY,
                rotationZ,
                rotationW,
                df26,
                serverGameTime,
                airPoweredAge,
                -2
        );
    }

    /**
     * Each snapshot is laid out as 16 bytes of UUID, the resource location string, 48 bytes of
     * doubles, 16 bytes of rotation floats, 1 boolean byte, 8 bytes of game time, two VarInts and
     * a 4-byte scale. With both ages at -2, each VarInt takes five bytes. The fixed part then
     * comes to 93 + 10 = 103 bytes, plus the string.
     */
    private static void write(RegistryFriendlyByteBuf buffer, MissileRemoteStatePayload payload) {
        buffer.writeUUID(payload.uuid);
        buffer.writeResourceLocation(payload.entityType);
        buffer.writeDouble(payload.x);
        buffer.writeDouble(payload.y);
        buffer.writeDouble(payload.z);
        buffer.writeDouble(payload.velocityX);
        buffer.writeDouble(payload.velocityY);
        buffer.writeDouble(payload.velocityZ);
        buffer.writeFloat(payload.rotationX);
        buffer.writeFloat(payload.rotationY);
        buffer.writeFloat(payload.rotationZ);
        buffer.writeFloat(payload.rotationW);
        buffer.writeBoolean(payload.df26);
        buffer.writeLong(payload.serverGameTime);
        // VarInts are compact for small non-negative ages, but any negative age costs the full
        // five bytes.
        buffer.writeVarInt(payload.airPoweredAge);
        buffer.writeVarInt(payload.landPoweredAge);
        buffer.writeFloat(payload.scale);
    }

    private static MissileRemoteStatePayload read(RegistryFriendlyByteBuf buffer) {
        // The argument order must match the write sequence above. Swapping two doubles or two
        // floats would still decode, but the values would land in the wrong fields.
        return new MissileRemoteStatePayload(
                buffer.readUUID(),
                buffer.readResourceLocation(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readBoolean(),
                buffer.readLong(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readFloat()
        );
    }

    public static void handle(MissileRemoteStatePayload payload, IPayloadContext context) {
        // The dist check keeps the client-only handler from being called on a dedicated server.
        context.enqueueWork(() -> {
            if (FMLEnvironment.dist == Dist.CLIENT) {
                ClientPayloadHandlers.handleMissileRemoteState(payload);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
