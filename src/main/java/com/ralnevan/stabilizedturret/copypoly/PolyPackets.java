/*
 * Carries polyhedron edit requests from client to server and the outcome back. On the server,
 * register runs apply for each Apply from a ServerPlayer and then replies with a Result that
 * echoes the request's menu id. On the client, each Result goes to whatever consumer is stored in
 * clientResult. apply replaces either the block entity's document (packed graph) or its polyhedron
 * (packed points and faces). It returns an empty string on success or a short error code.
 */
package com.ralnevan.stabilizedturret.copypoly;

import com.ralnevan.stabilizedturret.copypoly.api.PolyShape;
import com.ralnevan.stabilizedturret.copypoly.geometry.Polyhedron;

import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PolyPackets {
    /**
     * Starts as a no-op, so results are dropped until client code assigns a handler.
     */
    public static Consumer<Result> clientResult = r -> {};

    public static void register(RegisterPayloadHandlersEvent event) {
        // Version string for this group of payloads; client and server must register the same one.
        PayloadRegistrar r = event.registrar("9");
        r.playToClient(Result.TYPE, Result.CODEC, (result, context) -> clientResult.accept(result));
        r.playToServer(Apply.TYPE, Apply.CODEC, (request, context) -> {
            var player = context.player();
            if (player instanceof ServerPlayer sp) {
                String error = apply(sp, request);
                PacketDistributor.sendToPlayer(sp, new Result(request.menu, error));
            }
        });
    }

    /**
     * Checks run in a fixed order and the first failure wins: open single-block PolyMenu with this
     * id, still valid, at a modifiable position; then an existing block entity; then block entity
     * and menu both at the request's revision. A request at revision 4 against a block entity now
     * at 5 returns "changed" and writes nothing.
     */
    static String apply(Player sp, Apply p) {
        if (!(sp.containerMenu instanceof PolyMenu menu) || menu.multiBlock()
                || menu.containerId != p.menu
                || !menu.stillValid(sp)
                || !sp.level().mayInteract(sp, menu.pos))
            return "permission";
        if (!(sp.level().getBlockEntity(menu.pos) instanceof PolyBlockEntity be))
            return "missing";
        if (be.revision() != p.revision || menu.revision != p.revision)
            return "changed";
        if (!be.tryBeginEdit())
            return "busy";
        try {
            // A non-empty graph takes precedence; points and faces are used only when the graph is
            // empty, as the point/face constructors leave it.
            if (p.graph.length > 0)
                be.setDocument(PolyShape.fromPacked(p.graph), p.confirmed);
            else
                be.setPoly(Polyhedron.fromPacked(p.points, p.faces));
            return "";
        } catch (IllegalArgumentException ex) {
            return ex.getMessage();
        }
    }

    public record Apply(int menu, int revision, int[] points, int[] faces, int[] graph, boolean confirmed)
            implements CustomPacketPayload {
        public static final Type<Apply> TYPE = new Type<>(Copypoly.id("polyhedron_apply"));
        /**
         * Writer and reader must keep the same field order. The reader caps each array's length
         * and readVarIntArray rejects longer ones, so senders must stay within those caps.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Apply> CODEC = StreamCodec.of(
                (buf, value) -> {
                    buf.writeVarInt(value.menu);
                    buf.writeVarInt(value.revision);
                    buf.writeVarIntArray(value.points);
                    buf.writeVarIntArray(value.faces);
                    buf.writeVarIntArray(value.graph);
                    buf.writeBoolean(value.confirmed);
                },
                buf -> new Apply(buf.readVarInt(), buf.readVarInt(),
                        buf.readVarIntArray(769),
                        buf.readVarIntArray(4032),
                        buf.readVarIntArray(PolyShape.MAX_PACKED),
                        buf.readBoolean()));

        /**
         * Overloads default confirmed to false and missing arrays to empty; the PolyShape
         * overloads send only the graph.
         */
        public Apply(int menu, int revision, int[] points, int[] faces, int[] graph) {
            this(menu, revision, points, faces, graph, false);
        }

        public Apply(int menu, int revision, int[] points, int[] faces) {
            this(menu, revision, points, faces, new int[0]);
        }

        public Apply(int menu, int revision, int[] points) {
            this(menu, revision, points, new int[0]);
        }

        public Apply(int menu, int revision, PolyShape shape) {
            this(menu, revision, new int[0], new int[0], shape.packed());
        }

        public Apply(int menu, int revision, PolyShape shape, boolean confirmed) {
            this(menu, revision, new int[0], new int[0], shape.packed(), confirmed);
        }

        @Override
        public Type<Apply> type() {
            return TYPE;
        }
    }

    public record Result(int menu, String error) implements CustomPacketPayload {
        public static final Type<Result> TYPE = new Type<>(Copypoly.id("polyhedron_result"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Result> CODEC = StreamCodec.of(
                (buf, value) -> {
                    buf.writeVarInt(value.menu);
                    // writeUtf rejects strings over 64 characters, so every error sent here must
                    // fit.
                    buf.writeUtf(value.error, 64);
                },
                buf -> new Result(buf.readVarInt(), buf.readUtf(64)));

        @Override
        public Type<Result> type() {
            return TYPE;
        }
    }
}
