/*
 * Client-to-server request that sets the depression and elevation limits for pod cannons on the
 * stabilizer controller at controllerPos. Both doubles travel raw on the wire. The handler drops
 * the request if either value is NaN or infinite, then checks edit distance. Only a
 * StabilizerControllerBlockEntity at that spot receives the values, and nothing is sent back to
 * the client.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.content.controller.StabilizerControllerBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SetPodCannonLimitsPayload(BlockPos controllerPos, double depression,
                                        double elevation) implements CustomPacketPayload {

    public static final Type<SetPodCannonLimitsPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_fire_control", "set_pod_cannon_limits"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SetPodCannonLimitsPayload> STREAM_CODEC =
            StreamCodec.of(
                    (b, p) -> {
                        b.writeBlockPos(p.controllerPos);
                        b.writeDouble(p.depression);
                        b.writeDouble(p.elevation);
                    },
                    b -> new SetPodCannonLimitsPayload(b.readBlockPos(), b.readDouble(), b.readDouble())
            );

    public static void handle(SetPodCannonLimitsPayload p, IPayloadContext c) {
        c.enqueueWork(() -> {
            if (!(c.player() instanceof ServerPlayer player)) return;
            // readDouble can decode NaN or infinity from any client, so for example depression =
            // NaN returns here before the world is touched.
            if (!Double.isFinite(p.depression) || !Double.isFinite(p.elevation)) return;
            if (!C2SWriteAuthorization.canEditNearby(player, p.controllerPos)) return;
            BlockEntity blockEntity = player.level().getBlockEntity(p.controllerPos);
            // Any other block entity at the position, or none, is ignored without a reply.
            if (blockEntity instanceof StabilizerControllerBlockEntity controller)
                controller.setPodCannonLimits(p.depression, p.elevation);
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
