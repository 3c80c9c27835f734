/*
 * Client-to-server request that applies a full EngineControlSettings to the gas turbine block
 * entity at pos. The position is written first and EngineSettingsCodec handles the settings, and
 * read consumes them in that same order. On the server thread, the handler checks that the sender
 * may edit near pos and requires a GasTurbineBlockEntity. It turns away the diesel engine type
 * before calling applySettings.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.content.diesel.Ztz99aDieselEngineBlockEntity;
import com.ralnevan.stabilizedturret.content.turbine.EngineControlSettings;
import com.ralnevan.stabilizedturret.content.turbine.GasTurbineBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SetGasTurbineSettingsPayload(BlockPos pos, EngineControlSettings controls
) implements CustomPacketPayload {

    public static final Type<SetGasTurbineSettingsPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_fire_control", "set_gas_turbine_settings"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SetGasTurbineSettingsPayload> STREAM_CODEC =
            StreamCodec.of(
                    (b, p) -> write(b, p),
                    b -> read(b)
            );

    private static void write(RegistryFriendlyByteBuf b, SetGasTurbineSettingsPayload p) {
        b.writeBlockPos(p.pos);
        EngineSettingsCodec.write(b, p.controls);
    }

    private static SetGasTurbineSettingsPayload read(RegistryFriendlyByteBuf b) {
        // The position must be read before the settings, matching the order used by write.
        BlockPos pos = b.readBlockPos();
        return new SetGasTurbineSettingsPayload(
                pos,
                EngineSettingsCodec.read(b)
        );
    }

    public static void handle(SetGasTurbineSettingsPayload p, IPayloadContext c) {
        c.enqueueWork(() -> {
            if (!(c.player() instanceof ServerPlayer player)) return;
            if (!C2SWriteAuthorization.canEditNearby(player, p.pos)) return;

            BlockEntity be = player.level().getBlockEntity(p.pos);
            if (!(be instanceof GasTurbineBlockEntity turbine)) return;
            // Diesel engine entities that pass the turbine check are excluded, so this packet
            // never changes them.
            if (turbine instanceof Ztz99aDieselEngineBlockEntity) return;

            turbine.applySettings(p.controls);
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
