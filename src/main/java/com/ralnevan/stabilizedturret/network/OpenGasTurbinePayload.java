/*
 * Sends a turbine's position, hub-connection flag, engine-enabled flag, engine control settings
 * and wireless-hub flag. write places the settings, through EngineSettingsCodec, between the
 * engine flag and the wireless flag, and read consumes them at that same position. handle hands
 * the payload to ClientPayloadHandlers.openGasTurbine on the context's work queue when running on
 * the client.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.client.ClientPayloadHandlers;
import com.ralnevan.stabilizedturret.content.turbine.EngineControlSettings;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record OpenGasTurbinePayload(BlockPos pos, boolean advancedHubConnected,
                                    boolean engineEnabled, EngineControlSettings controls,
                                    boolean wirelessHub) implements CustomPacketPayload {
    /**
     * Convenience form that sets wirelessHub to false.
     */
    public OpenGasTurbinePayload(BlockPos pos, boolean advancedHubConnected,
                                 boolean engineEnabled, EngineControlSettings controls) {
        this(pos, advancedHubConnected, engineEnabled, controls, false);
    }

    public static final Type<OpenGasTurbinePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_fire_control", "open_gas_turbine"));

    public static final StreamCodec<RegistryFriendlyByteBuf, OpenGasTurbinePayload> STREAM_CODEC =
            StreamCodec.of(OpenGasTurbinePayload::write, OpenGasTurbinePayload::read);

    private static void write(RegistryFriendlyByteBuf buffer, OpenGasTurbinePayload payload) {
        buffer.writeBlockPos(payload.pos);
        buffer.writeBoolean(payload.advancedHubConnected);
        buffer.writeBoolean(payload.engineEnabled);
        EngineSettingsCodec.write(buffer, payload.controls);
        // wirelessHub is the last field on the wire. read reaches it only after
        // EngineSettingsCodec.read has consumed exactly what EngineSettingsCodec.write produced,
        // so those two must stay symmetric.
        buffer.writeBoolean(payload.wirelessHub);
    }

    private static OpenGasTurbinePayload read(RegistryFriendlyByteBuf buffer) {
        var pos = buffer.readBlockPos();
        // The two booleans are read left to right as advancedHubConnected, then engineEnabled.
        return new OpenGasTurbinePayload(pos, buffer.readBoolean(),
                buffer.readBoolean(), EngineSettingsCodec.read(buffer), buffer.readBoolean());
    }

    public static void handle(OpenGasTurbinePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (FMLEnvironment.dist == Dist.CLIENT) {
                ClientPayloadHandlers.openGasTurbine(payload);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
