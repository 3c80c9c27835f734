/*
 * Holds the diesel engine screen state for one block, with an optional vessel id, and encodes it
 * with a hand-written codec; handle queues the client call that opens the matching screen. from
 * and settings map to and from OpenGasTurbinePayload, whose fields are the same minus the vessel
 * id. The shared turbine-shaped form can therefore feed this payload, and its settings can come
 * back out without the id.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.client.ClientPayloadHandlers;
import com.ralnevan.stabilizedturret.content.turbine.EngineControlSettings;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server &rarr; client: opens the ZTZ-99A diesel engine GUI. Carries an explicit physics-vessel
 * id (which {@link OpenGasTurbinePayload} doesn't). Reuses {@link EngineSettingsCodec} for the
 * engine controls.
 */
public record OpenZtz99aDieselEnginePayload(BlockPos pos, UUID subLevelId, boolean advancedHubConnected, boolean engineEnabled, EngineControlSettings controls, boolean wirelessHub) implements CustomPacketPayload {

    /**
     * Convenience form that leaves the wireless hub flag false.
     */
    public OpenZtz99aDieselEnginePayload(BlockPos pos, UUID subLevelId, boolean advancedHubConnected, boolean engineEnabled, EngineControlSettings controls) {
        this(pos, subLevelId, advancedHubConnected, engineEnabled, controls, false);
    }
    public static final Type<OpenZtz99aDieselEnginePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_fire_control", "open_ztz99a_diesel_engine"));

    public static final StreamCodec<RegistryFriendlyByteBuf, OpenZtz99aDieselEnginePayload> STREAM_CODEC =
            StreamCodec.of(OpenZtz99aDieselEnginePayload::write, OpenZtz99aDieselEnginePayload::read);

    private static void write(RegistryFriendlyByteBuf buf, OpenZtz99aDieselEnginePayload p) {
        buf.writeBlockPos(p.pos);
        // The flag marks whether a UUID follows. With a null id the reader sees false and skips
        // the UUID read, so both sides stay aligned.
        buf.writeBoolean(p.subLevelId != null);
        if (p.subLevelId != null) buf.writeUUID(p.subLevelId);
        buf.writeBoolean(p.advancedHubConnected);
        buf.writeBoolean(p.engineEnabled);
        // The controls are written between the two engine flags and the wireless flag, and read
        // must consume them at that same point.
        EngineSettingsCodec.write(buf, p.controls);
        buf.writeBoolean(p.wirelessHub);
    }

    private static OpenZtz99aDieselEnginePayload read(RegistryFriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        UUID id = buf.readBoolean() ? buf.readUUID() : null;
        // Arguments are evaluated left to right, so these reads match write's order: advanced hub,
        // engine enabled, controls, wireless hub.
        return new OpenZtz99aDieselEnginePayload(pos, id, buf.readBoolean(), buf.readBoolean(), EngineSettingsCodec.read(buf), buf.readBoolean());
    }

    public static void handle(OpenZtz99aDieselEnginePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Only the physical client calls the screen handler; on a server the queued task does
            // nothing.
            if (FMLEnvironment.dist == Dist.CLIENT) ClientPayloadHandlers.openZtz99aDieselEngine(payload);
        });
    }

    /** Build from the turbine payload's fields plus the resolved vessel id. */
    public static OpenZtz99aDieselEnginePayload from(OpenGasTurbinePayload p, UUID subLevelId) {
        return new OpenZtz99aDieselEnginePayload(p.pos(), subLevelId, p.advancedHubConnected(),
                p.engineEnabled(), p.controls(), p.wirelessHub());
    }

    /** The turbine-shaped settings, without the vessel id. */
    public OpenGasTurbinePayload settings() {
        // Leaves out subLevelId; calling from with this result and the same id rebuilds an equal
        // record.
        return new OpenGasTurbinePayload(pos, advancedHubConnected, engineEnabled, controls, wirelessHub);
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
