/*
 * Carries a client's armor blueprint import to the server, and carries a rejection reply back to
 * the client. The client sends the menu id, an alignment, a size, a cell list and a packed shape
 * graph. On the server, the handler checks that the player still has that menu open, unpacks the
 * graph into a shape bounded by the size, and opens the blueprint through ArmorGroupMenu. Any
 * IllegalArgumentException on that path is answered with a Rejected payload, and the client
 * handler for Rejected passes it on to the armor editor events.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.client.armor.ArmorEditorEvents;
import com.ralnevan.stabilizedturret.content.armor.ArmorGroupMenu;
import com.ralnevan.stabilizedturret.content.armor.ArmorMeshMenu;
import com.ralnevan.stabilizedturret.copypoly.PolyMenu;
import com.ralnevan.stabilizedturret.copypoly.api.PolyShape;
import com.ralnevan.stabilizedturret.copypoly.geometry.ShapeBounds;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ArmorBlueprintImportPayload(
        int menu, BlockPos alignment, BlockPos size,
        List<BlockPos> cells, int[] graph
) implements CustomPacketPayload {
    public static final Type<ArmorBlueprintImportPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_fire_control", "armor_blueprint_import"));
    /**
     * Upper bound on the packed graph length, taken from the largest shape bounds this payload
     * accepts; the decoder refuses any longer array.
     */
    private static final int MAX_GRAPH = PolyShape.maxPacked(new ShapeBounds(32, 16, 16));
    /**
     * Codec for the cell list; decoding fails once a list claims more than 1024 positions.
     */
    private static final StreamCodec<ByteBuf, List<BlockPos>> CELLS =
            BlockPos.STREAM_CODEC.apply(ByteBufCodecs.list(1024));
    /**
     * The decoder reads in exactly the encoder's write order and relies on Java evaluating
     * arguments left to right, so reordering either side corrupts every field after the change.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ArmorBlueprintImportPayload> CODEC =
            StreamCodec.of((buffer, payload) -> {
                buffer.writeVarInt(payload.menu);
                buffer.writeBlockPos(payload.alignment);
                buffer.writeBlockPos(payload.size);
                CELLS.encode(buffer, payload.cells);
                buffer.writeVarIntArray(payload.graph);
            }, buffer -> new ArmorBlueprintImportPayload(buffer.readVarInt(), buffer.readBlockPos(),
                    buffer.readBlockPos(), CELLS.decode(buffer), buffer.readVarIntArray(MAX_GRAPH)));

    public static void handle(ArmorBlueprintImportPayload payload, IPayloadContext context) {
        // The work is queued to the main thread, and a payload whose menu id differs from the
        // player's open container is dropped without a reply.
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player
                    && player.containerMenu.containerId == payload.menu) {
                try {
                    // A permission failure is thrown as the same exception type as bad geometry,
                    // so the one catch turns both into a Rejected reply that carries the message.
                    if (!player.containerMenu.stillValid(player)) throw new IllegalArgumentException("permission");
                    ShapeBounds bounds = new ShapeBounds(payload.size.getX(), payload.size.getY(),
                            payload.size.getZ());
                    PolyShape draft = PolyShape.fromPacked(payload.graph, bounds);
                    // Only poly and mesh menus may import, and each passes its own position and
                    // revision along with the decoded alignment, shape and cells.
                    if (player.containerMenu instanceof PolyMenu poly)
                        ArmorGroupMenu.openBlueprint(player, poly.pos, poly.revision, payload.alignment,
                                draft, payload.cells);
                    else if (player.containerMenu instanceof ArmorMeshMenu mesh)
                        ArmorGroupMenu.openBlueprint(player, mesh.pos, mesh.revision, payload.alignment,
                                draft, payload.cells);
                    else throw new IllegalArgumentException("permission");
                } catch (IllegalArgumentException rejected) {
                    // The reply echoes the menu id back to the client together with the exception
                    // message.
                    PacketDistributor.sendToPlayer(player, new Rejected(payload.menu, rejected.getMessage()));
                }
            }
        });
    }

    @Override
    public Type<ArmorBlueprintImportPayload> type() {
        return TYPE;
    }

    /**
     * Server-to-client reply naming the menu whose import failed; the error text is limited to 64
     * characters on both write and read.
     */
    public record Rejected(int menu, String error) implements CustomPacketPayload {
        public static final Type<Rejected> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("create_fire_control",
                        "armor_blueprint_import_rejected"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Rejected> CODEC = StreamCodec.of((buffer, payload) -> {
            buffer.writeVarInt(payload.menu);
            buffer.writeUtf(payload.error, 64);
        }, buffer -> new Rejected(buffer.readVarInt(), buffer.readUtf(64)));

        public static void handle(Rejected payload, IPayloadContext context) {
            context.enqueueWork(() -> ArmorEditorEvents.blueprintImportRejected(payload.menu, payload.error));
        }

        @Override
        public Type<Rejected> type() {
            return TYPE;
        }
    }
}
