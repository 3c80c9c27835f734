/*
 * Lets a client set a pitch offset vector on a connected display for a given pitch position. The
 * codec writes the display position, an optional sub-level id behind a flag, the pitch position
 * and three doubles, and reads them back in that order. On the main thread the handler first
 * rejects non-server senders, spectators, players who cannot build and non-finite vectors. It then
 * finds the display, inside the named sub-level when an id is sent. Finally it projects the
 * display's centre into world space and requires the player within 8 blocks (squared distance 64)
 * before storing the offset.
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

public record ConnectedDisplayPitchOffsetPayload(
        BlockPos displayPos,
        UUID displaySubLevelId,
        BlockPos pitchPos,
        double x,
        double y,
        double z) implements CustomPacketPayload {

    public static final Type<ConnectedDisplayPitchOffsetPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath(
                    "create_fire_control", "connected_display_pitch_offset"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ConnectedDisplayPitchOffsetPayload> STREAM_CODEC =
            StreamCodec.of((buffer, payload) -> {
                buffer.writeBlockPos(payload.displayPos);
                buffer.writeBoolean(payload.displaySubLevelId != null);
                if (payload.displaySubLevelId != null) {
                    buffer.writeUUID(payload.displaySubLevelId);
                }
                buffer.writeBlockPos(payload.pitchPos);
                buffer.writeDouble(payload.x);
                buffer.writeDouble(payload.y);
                buffer.writeDouble(payload.z);
            }, buffer -> new ConnectedDisplayPitchOffsetPayload(
                    buffer.readBlockPos(),
                    buffer.readBoolean() ? buffer.readUUID() : null,
                    buffer.readBlockPos(),
                    buffer.readDouble(), buffer.readDouble(), buffer.readDouble()));

    public static void handle(ConnectedDisplayPitchOffsetPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)
                    || player.isSpectator() || !player.mayBuild()
                    || !finite(payload.x, payload.y, payload.z)) {
                return;
            }
            Level level = player.level();
            // With a sub-level id, the display is looked up in that sub-level's level; a missing
            // or removed sub-level ends the request.
            if (payload.displaySubLevelId != null) {
                SubLevel displaySubLevel = SubLevelContainer.getContainer(level)
                        .getSubLevel(payload.displaySubLevelId);
                if (displaySubLevel == null || displaySubLevel.isRemoved()) {
                    return;
                }
                level = displaySubLevel.getLevel();
            }
            // The chunk check comes first so the block-entity lookup only runs where the chunk is
            // present, and anything other than a connected display ends the request.
            if (!level.hasChunkAt(payload.displayPos)
                    || !(level.getBlockEntity(payload.displayPos) instanceof ConnectedDisplayBlockEntity display)) {
                return;
            }
            // The distance is measured in world space, so a display on a moving sub-level counts
            // from where it is now. A non-finite projection is refused.
            Vec3 displayWorld = Sable.HELPER.projectOutOfSubLevel(level, payload.displayPos.getCenter());
            if (!finite(displayWorld.x, displayWorld.y, displayWorld.z)
                    || player.distanceToSqr(displayWorld) > 64.0D) {
                return;
            }
            // The vector is already known finite; the pitch position is passed on as sent.
            display.setPitchOffset(payload.pitchPos, new Vec3(payload.x, payload.y, payload.z));
        });
    }

    /**
     * True for an empty argument list; returns false at the first NaN or infinity, e.g. finite(1,
     * NaN, 0) is false.
     */
    private static boolean finite(double... values) {
        for (double value : values) {
            if (!Double.isFinite(value)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
