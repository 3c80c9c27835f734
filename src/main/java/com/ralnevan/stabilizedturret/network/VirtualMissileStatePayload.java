/*
 * Carries a dimension id and an NBT compound that are handed to ClientMissileManager on the
 * client. The codec writes the dimension and then the compound, and reads them back in the same
 * order. handle moves the work onto the game thread before anything else touches client state.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.content.missile.client.ClientMissileManager;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record VirtualMissileStatePayload(ResourceLocation dimension, CompoundTag data)
        implements CustomPacketPayload {
    public static final Type<VirtualMissileStatePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_fire_control", "virtual_missile_state"));

    /**
     * The decoder reads fields in the order the encoder writes them, so adding a field means
     * changing both lambdas at the same position.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, VirtualMissileStatePayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, payload) -> {
                        buf.writeResourceLocation(payload.dimension);
                        buf.writeNbt(payload.data);
                    },
                    buf -> new VirtualMissileStatePayload(buf.readResourceLocation(), buf.readNbt())
            );

    public static void handle(VirtualMissileStatePayload payload, IPayloadContext context) {
        // enqueueWork runs the body on the main game thread rather than the network thread, so
        // ClientMissileManager is only touched from the thread that owns client state.
        context.enqueueWork(() -> {
            // The dist check means ClientMissileManager is only reached in a client environment
            // and never on a dedicated server.
            if (FMLEnvironment.dist == Dist.CLIENT) {
                ClientMissileManager.accept(payload);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
