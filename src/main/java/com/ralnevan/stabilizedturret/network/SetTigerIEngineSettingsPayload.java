/*
 * Carries a client's new engine control settings to the server and applies them to one engine
 * block entity. The codec writes the position, then a presence flag with an optional sub-level
 * UUID, then the settings through EngineSettingsCodec. On the server thread, handle finds the
 * loaded engine from the position and sub-level id, checks that the player may edit near it, and
 * calls applySettings. from turns an existing gas turbine settings request into this payload.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.content.tiger.TigerIEngineBlockEntity;
import com.ralnevan.stabilizedturret.content.turbine.EngineControlSettings;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SetTigerIEngineSettingsPayload(BlockPos pos, UUID subLevelId, EngineControlSettings controls) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SetTigerIEngineSettingsPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("create_fire_control", "set_tiger_i_engine_settings"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SetTigerIEngineSettingsPayload> STREAM_CODEC = StreamCodec.of(SetTigerIEngineSettingsPayload::write, SetTigerIEngineSettingsPayload::read);

    private static void write(RegistryFriendlyByteBuf buffer, SetTigerIEngineSettingsPayload payload) {
        buffer.writeBlockPos(payload.pos);
        // The flag tells read whether a UUID follows, so a null subLevelId comes back as null and
        // a set one comes back unchanged.
        buffer.writeBoolean(payload.subLevelId != null);
        if (payload.subLevelId != null) buffer.writeUUID(payload.subLevelId);
        EngineSettingsCodec.write(buffer, payload.controls);
    }

    /**
     * Reads fields in exactly the order write emits them: position, flag, optional UUID, settings.
     * Changing one method without the other misaligns every later field.
     */
    private static SetTigerIEngineSettingsPayload read(RegistryFriendlyByteBuf buffer) {
        BlockPos p = buffer.readBlockPos();
        UUID uuid = buffer.readBoolean() ? buffer.readUUID() : null;
        return new SetTigerIEngineSettingsPayload(p, uuid, EngineSettingsCodec.read(buffer));
    }

    public static void handle(SetTigerIEngineSettingsPayload payload, IPayloadContext context) {
        // enqueueWork moves the body onto the main server thread, so the block entity lookup and
        // the settings change do not run on the network thread.
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            TigerIEngineBlockEntity engine = TigerIEngineBlockEntity.findLoadedForSettings(player, payload.pos, payload.subLevelId);
            // Rights are checked against the engine that was actually found. A missing engine or a
            // refused check ends the request with no reply to the client.
            if (engine == null || !C2SWriteAuthorization.canEditNearby(player, engine)) return;
            engine.applySettings(payload.controls);
        });
    }

    /**
     * Only the position and controls come from the turbine request; the sub-level id is supplied
     * by the caller.
     */
    public static SetTigerIEngineSettingsPayload from(SetGasTurbineSettingsPayload p, UUID subLevelId) {
        return new SetTigerIEngineSettingsPayload(p.pos(), subLevelId, p.controls());
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
