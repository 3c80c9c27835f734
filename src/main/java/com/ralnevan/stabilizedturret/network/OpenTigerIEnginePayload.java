/*
 * Packages the engine screen state for one block, together with an optional vessel id, as a record
 * with a hand-written codec; handle queues the client call that opens the screen. from and
 * settings convert to and from OpenGasTurbinePayload, which holds the same fields except the
 * vessel id. Callers can therefore build this payload from turbine state plus an id, and hand its
 * settings back to turbine-shaped code.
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
 * Server &rarr; client: opens the Tiger I engine GUI. Carries an explicit physics-vessel id
 * (which {@link OpenGasTurbinePayload} doesn't). Reuses {@link EngineSettingsCodec} for the
 * engine controls.
 */
public record OpenTigerIEnginePayload(BlockPos pos, UUID subLevelId, boolean advancedHubConnected, boolean engineEnabled, EngineControlSettings controls, boolean wirelessHub) implements CustomPacketPayload {

    /**
     * Shorter form for callers that have no wireless hub flag; it sets that flag to false.
     */
    public OpenTigerIEnginePayload(BlockPos pos, UUID subLevelId, boolean advancedHubConnected, boolean engineEnabled, EngineControlSettings controls) {
        this(pos, subLevelId, advancedHubConnected, engineEnabled, controls, false);
    }
    public static final Type<OpenTigerIEnginePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_fire_control", "open_tiger_i_engine"));

    public static final StreamCodec<RegistryFriendlyByteBuf, OpenTigerIEnginePayload> STREAM_CODEC =
            StreamCodec.of(OpenTigerIEnginePayload::write, OpenTigerIEnginePayload::read);

    private static void write(RegistryFriendlyByteBuf buf, OpenTigerIEnginePayload p) {
        buf.writeBlockPos(p.pos);
        // A false flag stands for a null id, so a null subLevelId encodes as one byte with no UUID
        // after it.
        buf.writeBoolean(p.subLevelId != null);
        if (p.subLevelId != null) buf.writeUUID(p.subLevelId);
        buf.writeBoolean(p.advancedHubConnected);
        buf.writeBoolean(p.engineEnabled);
        EngineSettingsCodec.write(buf, p.controls);
        buf.writeBoolean(p.wirelessHub);
    }

    private static OpenTigerIEnginePayload read(RegistryFriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        UUID id = buf.readBoolean() ? buf.readUUID() : null;
        // Java evaluates constructor arguments left to right, so the reads run in the order write
        // used: hub flag, enabled flag, controls, then wireless flag.
        return new OpenTigerIEnginePayload(pos, id, buf.readBoolean(), buf.readBoolean(), EngineSettingsCodec.read(buf), buf.readBoolean());
    }

    public static void handle(OpenTigerIEnginePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The dist check keeps the client-side call from running anywhere but the physical
            // client.
            if (FMLEnvironment.dist == Dist.CLIENT) ClientPayloadHandlers.openTigerIEngine(payload);
        });
    }

    /** Build from the turbine payload's fields plus the resolved vessel id. */
    public static OpenTigerIEnginePayload from(OpenGasTurbinePayload p, UUID subLevelId) {
        return new OpenTigerIEnginePayload(p.pos(), subLevelId, p.advancedHubConnected(),
                p.engineEnabled(), p.controls(), p.wirelessHub());
    }

    /** The turbine-shaped settings, without the vessel id. */
    public OpenGasTurbinePayload settings() {
        // Drops subLevelId. Passing the result and the same id to from gives back a payload equal
        // to this one, because every other component is copied across as is.
        return new OpenGasTurbinePayload(pos, advancedHubConnected, engineEnabled, controls, wirelessHub);
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
