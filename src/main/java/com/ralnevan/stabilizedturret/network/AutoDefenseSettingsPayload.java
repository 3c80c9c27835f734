/*
 * Sends the settings edited for a connected display's auto-defense to the server. The position may
 * sit inside a Sable sub-level, identified by an optional UUID. The handler resolves that level
 * and checks that the player may build, that every double is finite, and that the block lies
 * within reach in a loaded chunk. It then writes the values into the display through its setters.
 * A payload that fails any check is dropped without a reply.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.content.display.ConnectedDisplayBlockEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record AutoDefenseSettingsPayload(
        BlockPos pos, UUID subLevelId,
        boolean automaticAttack,
        boolean scanStructures, boolean scanLiving, boolean scanMissiles,
        boolean automaticMissileDefense, double automaticMissileDefenseRange, double missileProximityRange,
        double radarRange, double yawSpeed, double pitchSpeed, double depressionLimit,
        double elevationLimit, boolean yawReversed, boolean pitchReversed,
		double cannonFireRange, int cannonFirePower, int mapUpdateIntervalSeconds, int mapResolution
) implements CustomPacketPayload {
    public static final Type<AutoDefenseSettingsPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_fire_control", "auto_defense_settings"));
    public static final StreamCodec<RegistryFriendlyByteBuf, AutoDefenseSettingsPayload> STREAM_CODEC = StreamCodec.of((b, v) -> {
        // The sub-level id is optional: a boolean flag comes before it, and the UUID is written
        // only when the flag is true.
        b.writeBlockPos(v.pos); b.writeBoolean(v.subLevelId != null);
        if (v.subLevelId != null) b.writeUUID(v.subLevelId); b.writeBoolean(v.automaticAttack);
        b.writeBoolean(v.scanStructures); b.writeBoolean(v.scanLiving); b.writeBoolean(v.scanMissiles);
        b.writeBoolean(v.automaticMissileDefense); b.writeDouble(v.automaticMissileDefenseRange)
         .writeDouble(v.missileProximityRange).writeDouble(v.radarRange).writeDouble(v.yawSpeed)
         .writeDouble(v.pitchSpeed).writeDouble(v.depressionLimit).writeDouble(v.elevationLimit)
         .writeBoolean(v.yawReversed).writeBoolean(v.pitchReversed).writeDouble(v.cannonFireRange)
         .writeVarInt(v.cannonFirePower).writeVarInt(v.mapUpdateIntervalSeconds).writeVarInt(v.mapResolution);
    }, b -> {
        // The position and the optional id are read into locals first; the remaining reads sit in
        // the argument list in field order and depend on Java evaluating arguments left to right.
        BlockPos p = b.readBlockPos(); UUID s = b.readBoolean() ? b.readUUID() : null;
        return new AutoDefenseSettingsPayload(p, s, b.readBoolean(), b.readBoolean(),
                b.readBoolean(), b.readBoolean(), b.readBoolean(), b.readDouble(),
                b.readDouble(), b.readDouble(), b.readDouble(), b.readDouble(), b.readDouble(),
                b.readDouble(), b.readBoolean(), b.readBoolean(), b.readDouble(), b.readVarInt(),
                b.readVarInt(), b.readVarInt());
	});

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(AutoDefenseSettingsPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Spectators, players who may not build, and payloads with NaN or infinite doubles are
            // rejected before any world lookup.
            if (!(context.player() instanceof ServerPlayer player) || player.isSpectator() || !player.mayBuild()
                    || !finite(payload)) return;
            Level lookup = player.level();
            // An unknown or removed sub-level id ends the request; otherwise later lookups use the
            // sub-level's own level.
            if (payload.subLevelId != null) {
                SubLevel sub = SubLevelContainer.getContainer(lookup).getSubLevel(payload.subLevelId);
                if (sub == null || sub.isRemoved()) return; lookup = sub.getLevel();
            }
            Vec3 worldPos = Sable.HELPER.projectOutOfSubLevel(lookup, payload.pos.getCenter());
            // The block centre is projected out of the sub-level so that reach is measured in
            // world space. 64 is a squared distance, so the limit is 8 blocks; for example, a
            // block 9 blocks away gives 81 and is refused. The chunk check means the block entity
            // is only looked up in a loaded chunk.
            if (!finite(worldPos.x, worldPos.y, worldPos.z) || player.distanceToSqr(worldPos) > 64 || !lookup.hasChunkAt(payload.pos)) return;
            if (lookup.getBlockEntity(payload.pos) instanceof ConnectedDisplayBlockEntity display) {
                display.setSettings(payload.automaticAttack, payload.radarRange, payload.yawSpeed,
                        payload.pitchSpeed, payload.depressionLimit, payload.elevationLimit,
                        payload.yawReversed, payload.pitchReversed, payload.cannonFireRange,
                        payload.cannonFirePower, payload.mapUpdateIntervalSeconds, payload.mapResolution);
                display.setScanFilters(payload.scanStructures, payload.scanLiving, payload.scanMissiles);
                display.setAutomaticMissileDefense(payload.automaticMissileDefense);
                display.setAutomaticMissileDefenseRange(payload.automaticMissileDefenseRange);
                display.setMissileProximityRange(payload.missileProximityRange);
            }
        });
	}

    /**
     * Checks every double field of the payload, eight in all.
     */
    private static boolean finite(AutoDefenseSettingsPayload payload) {
        return finite(payload.automaticMissileDefenseRange, payload.missileProximityRange, payload.radarRange,
                payload.yawSpeed, payload.pitchSpeed, payload.depressionLimit, payload.elevationLimit,
                payload.cannonFireRange);
	}

    /**
     * Returns false on the first NaN or infinity, so for example radarRange = NaN fails the whole
     * payload; an empty argument list returns true.
     */
    private static boolean finite(double... values) {
        for (double value : values) if (!Double.isFinite(value)) return false;
        return true;
	}
}
