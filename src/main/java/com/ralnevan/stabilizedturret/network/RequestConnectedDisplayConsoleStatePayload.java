/*
 * Handles a client's request to reopen a connected display console; the payload names the
 * console's block position and, when the console sits in a Sable sub-level, that sub-level's id.
 * On the server, resolveConsole turns these into a console block entity within reach of the
 * player. The console must then accept refreshControl for the player and resolve a display, and
 * only then is an OpenConnectedDisplayConsolePayload sent back to the same player. Any failed step
 * ends the request with no reply.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.content.display.ConnectedDisplayBlockEntity;
import com.ralnevan.stabilizedturret.content.display.ConnectedDisplayConsoleBlockEntity;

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
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

public record RequestConnectedDisplayConsoleStatePayload(
        BlockPos consolePos,
        @Nullable UUID consoleSubLevelId
) implements CustomPacketPayload {
    public static final Type<RequestConnectedDisplayConsoleStatePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath(
                    "create_fire_control",
                    "request_connected_display_console_state"
            ));
    /**
     * The optional sub-level id is written as a presence boolean followed by the UUID only when
     * present, and read mirrors this.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestConnectedDisplayConsoleStatePayload> STREAM_CODEC =
            StreamCodec.of(
                    (buffer, payload) -> {
                        buffer.writeBlockPos(payload.consolePos);
                        buffer.writeBoolean(payload.consoleSubLevelId != null);
                        if (payload.consoleSubLevelId != null) {
                            buffer.writeUUID(payload.consoleSubLevelId);
                        }
                    },
                    buffer -> new RequestConnectedDisplayConsoleStatePayload(
                            buffer.readBlockPos(),
                            buffer.readBoolean() ? buffer.readUUID() : null
                    )
            );

    public static void handle(RequestConnectedDisplayConsoleStatePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            ConnectedDisplayConsoleBlockEntity console =
                    resolveConsole(player, payload.consolePos, payload.consoleSubLevelId);
            // refreshControl is called only for a found console, and a false result stops the
            // reply.
            if (console == null || !console.refreshControl(player)) {
                return;
            }
            ConnectedDisplayBlockEntity display = console.resolveDisplay();
            if (display != null) {
                PacketDistributor.sendToPlayer(player, OpenConnectedDisplayConsolePayload.from(console, display));
            }
        });
    }

    /**
     * Returns null for a spectator, an unknown or removed sub-level, a non-finite projected
     * position, a distance over 12 blocks (144 squared), a missing chunk, or a block entity of
     * another type.
     */
    static @Nullable ConnectedDisplayConsoleBlockEntity resolveConsole(
            ServerPlayer player,
            BlockPos pos,
            @Nullable UUID consoleSubLevelId
    ) {
        if (player.isSpectator()) {
            return null;
        }
        Level level = player.level();
        if (consoleSubLevelId != null) {
            SubLevel subLevel = SubLevelContainer.getContainer(level).getSubLevel(consoleSubLevelId);
            if (subLevel == null || subLevel.isRemoved()) {
                return null;
            }
            // From here pos is resolved in the sub-level's own level rather than the player's
            // level.
            level = subLevel.getLevel();
        }
        // Projects the block centre into world coordinates so that it can be compared with the
        // player's position; a centre 10 blocks away gives 100 and passes, while 13 blocks gives
        // 169 and fails.
        Vec3 world = Sable.HELPER.projectOutOfSubLevel(level, Vec3.atCenterOf(pos));
        // The chunk is checked in the same level that getBlockEntity then queries, so a missing
        // chunk returns null before the lookup.
        if (!Double.isFinite(world.x) || !Double.isFinite(world.y) || !Double.isFinite(world.z)
                || player.distanceToSqr(world) > 144.0D || !level.hasChunkAt(pos)) {
            return null;
        }
        return level.getBlockEntity(pos) instanceof ConnectedDisplayConsoleBlockEntity console ? console : null;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
