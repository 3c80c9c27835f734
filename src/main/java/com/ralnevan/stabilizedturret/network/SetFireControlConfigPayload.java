/*
 * Client-to-server request that carries a batch of global settings as one NBT compound, passed
 * whole to FireControlSettings.handleChanges together with the sending player. The handler makes
 * no position or distance check here; it only confirms that the sender is a server player before
 * delegating.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.config.FireControlSettings;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SetFireControlConfigPayload(CompoundTag values) implements CustomPacketPayload {

    public static final Type<SetFireControlConfigPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_fire_control", "set_global_config"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SetFireControlConfigPayload> STREAM_CODEC =
            StreamCodec.of(
                    (b, p) -> b.writeNbt(p.values),
                    b -> new SetFireControlConfigPayload(Objects.requireNonNull(b.readNbt()))
            );

    public static void handle(SetFireControlConfigPayload p, IPayloadContext c) {
        c.enqueueWork(() -> {
            if (!(c.player() instanceof ServerPlayer sender)) return;
            FireControlSettings.handleChanges(sender, p.values);
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
