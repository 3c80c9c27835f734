/*
 * Carries a mode code and an NBT compound to WirelessControllerClient on the client. The mode
 * values CONFIG, ACTIVE, UPDATE and STOPPED are the codes carried in mode. The codec writes the
 * mode as a VarInt followed by the compound and reads them in the same order. handle queues the
 * work on the main thread and skips it when the compound decoded as null or when not running on a
 * client.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.client.remote.WirelessControllerClient;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record WirelessControllerStatePayload(int mode, CompoundTag data) implements CustomPacketPayload {
    public static final int CONFIG = 0;
    public static final int ACTIVE = 1;
    public static final int UPDATE = 2;
    public static final int STOPPED = 3;

    public static final Type<WirelessControllerStatePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_fire_control", "wireless_controller_state"));
    public static final StreamCodec<RegistryFriendlyByteBuf, WirelessControllerStatePayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, payload) -> {
                        // The mode is written before the NBT, and the decoder depends on that
                        // order.
                        buf.writeVarInt(payload.mode);
                        buf.writeNbt(payload.data);
                    },
                    buf -> new WirelessControllerStatePayload(buf.readVarInt(), buf.readNbt())
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(WirelessControllerStatePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Both conditions must hold: a null compound would reach WirelessControllerClient
            // otherwise, and the dist check keeps that client class out of server execution.
            if (payload.data != null && FMLEnvironment.dist == Dist.CLIENT) {
                WirelessControllerClient.receive(payload);
            }
        });
    }
}
