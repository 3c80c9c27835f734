/*
 * Sends a client's new engine control settings to the server for one diesel engine block entity
 * and applies them there. The wire format is the block position, a presence flag with an optional
 * sub-level UUID, and the settings through EngineSettingsCodec. handle queues work on the server
 * thread that finds the loaded engine from position and sub-level id, checks nearby edit rights on
 * that engine, and calls applySettings. from builds this payload from a gas turbine settings
 * request, keeping its position and controls.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.content.diesel.Ztz99aDieselEngineBlockEntity;
import com.ralnevan.stabilizedturret.content.turbine.EngineControlSettings;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The position and subLevelId together select the engine; controls goes to applySettings as
 * received.
 */
public record SetZtz99aDieselEngineSettingsPayload(BlockPos pos, UUID subLevelId,
                                                    EngineControlSettings controls) implements CustomPacketPayload {
    /**
     * NeoForge matches incoming payloads to this codec and handler by this id, so it must not be
     * shared with another payload type.
     */
    public static final CustomPacketPayload.Type<SetZtz99aDieselEngineSettingsPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("create_fire_control",
                    "set_ztz99a_diesel_engine_settings"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SetZtz99aDieselEngineSettingsPayload> STREAM_CODEC =
            StreamCodec.of(SetZtz99aDieselEngineSettingsPayload::write,
                    SetZtz99aDieselEngineSettingsPayload::read);

    private static void write(RegistryFriendlyByteBuf buffer, SetZtz99aDieselEngineSettingsPayload payload) {
        buffer.writeBlockPos(payload.pos);
        // The flag is written before the optional UUID so read can tell whether sixteen more bytes
        // follow. A null id then round-trips as null.
        buffer.writeBoolean(payload.subLevelId != null);
        if (payload.subLevelId != null) {
            buffer.writeUUID(payload.subLevelId);
        }
        EngineSettingsCodec.write(buffer, payload.controls);
    }

    /**
     * Mirrors write field for field; the settings must be read last because they were written
     * last.
     */
    private static SetZtz99aDieselEngineSettingsPayload read(RegistryFriendlyByteBuf buffer) {
        BlockPos p = buffer.readBlockPos();
        UUID uuid = buffer.readBoolean() ? buffer.readUUID() : null;
        return new SetZtz99aDieselEngineSettingsPayload(p, uuid, EngineSettingsCodec.read(buffer));
    }

    public static void handle(SetZtz99aDieselEngineSettingsPayload payload, IPayloadContext context) {
        // The body runs later on the main server thread via enqueueWork, so world state is only
        // touched there.
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            // The lookup gets both position and sub-level id. A null result means no matching
            // loaded engine was found, and the request ends on the next line.
            Ztz99aDieselEngineBlockEntity engine = Ztz99aDieselEngineBlockEntity.findLoadedForSettings(
                    player, payload.pos, payload.subLevelId);
            // The null test comes first, so canEditNearby is only called with a real engine. A
            // failed check drops the request without a reply.
            if (engine == null || !C2SWriteAuthorization.canEditNearby(player, engine)) return;
            engine.applySettings(payload.controls);
        });
    }

    /**
     * The sub-level id comes from the caller, not from the turbine request.
     */
    public static SetZtz99aDieselEngineSettingsPayload from(SetGasTurbineSettingsPayload p, UUID subLevelId) {
        return new SetZtz99aDieselEngineSettingsPayload(p.pos(), subLevelId, p.controls());
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
