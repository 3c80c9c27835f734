// Stand-in for NeoForge's net.neoforged.neoforge.network.registration.NetworkRegistry (not served by any registry): the
// registered payload types, and the in-process connection between the stand-in launcher's client and its server. A payload
// sent either way is encoded with its stream codec into a byte buffer, queued, then decoded and handed to the handler on
// the other side when the connection is flushed.
package net.neoforged.neoforge.network.registration;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    /** One registered payload type. */
    public record PayloadEntry(CustomPacketPayload.Type<?> type, StreamCodec<? super RegistryFriendlyByteBuf, ?> codec,
            IPayloadHandler<?> handler, PacketFlow flow, String version, boolean optional) {
    }

    /** One payload that crossed the connection, as the receiving side decoded it. */
    public record Delivery(PacketFlow flow, ResourceLocation id, int bytes, CustomPacketPayload payload, Player receiver) {
    }

    /** A queued payload, or one of the host's own packets (entry null), which runs hostHandler on delivery. */
    private record Pending(PayloadEntry entry, PacketFlow flow, byte[] data, ServerPlayer serverPlayer, Runnable hostHandler) {
    }

    private static final Map<ResourceLocation, PayloadEntry> CLIENTBOUND = new LinkedHashMap<>();
    private static final Map<ResourceLocation, PayloadEntry> SERVERBOUND = new LinkedHashMap<>();
    private static final Deque<Pending> PENDING = new ArrayDeque<>();
    private static final List<Delivery> DELIVERED = new ArrayList<>();
    private static final int MAX_ROUNDS = 10_000;

    private static ServerPlayer serverPlayer;
    private static Supplier<? extends Player> clientPlayer;

    private NetworkRegistry() {
    }

    static void register(CustomPacketPayload.Type<?> type, StreamCodec<? super RegistryFriendlyByteBuf, ?> codec,
            IPayloadHandler<?> handler, PacketFlow flow, String version, boolean optional) {
        Map<ResourceLocation, PayloadEntry> table = flow == PacketFlow.CLIENTBOUND ? CLIENTBOUND : SERVERBOUND;
        if (table.containsKey(type.id())) {
            throw new IllegalStateException("Payload " + type.id() + " is already registered for " + flow);
        }
        table.put(type.id(), new PayloadEntry(type, codec, handler, flow, version, optional));
    }

    /** Every registered type of one direction, in registration order. */
    public static Map<ResourceLocation, PayloadEntry> getPayloads(PacketFlow flow) {
        return Collections.unmodifiableMap(flow == PacketFlow.CLIENTBOUND ? CLIENTBOUND : SERVERBOUND);
    }

    /** Whether the connection knows this payload type in either direction; both ends run this mod, so registered means supported. */
    public static boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return CLIENTBOUND.containsKey(type.id()) || SERVERBOUND.containsKey(type.id());
    }

    /**
     * Connects the local client to the server: the server sees that client as serverPlayer, and the client side
     * sees its own player through clientPlayer. Pass nulls to disconnect.
     */
    public static void connect(ServerPlayer serverPlayer, Supplier<? extends Player> clientPlayer) {
        NetworkRegistry.serverPlayer = serverPlayer;
        NetworkRegistry.clientPlayer = clientPlayer;
        if (serverPlayer == null) PENDING.clear();
    }

    public static ServerPlayer connectedPlayer() {
        return serverPlayer;
    }

    public static boolean isConnected() {
        return serverPlayer != null;
    }

    /** Encodes a client's payload for the server; dropped when no client is connected. */
    public static void sendToServer(CustomPacketPayload payload) {
        PayloadEntry entry = entry(SERVERBOUND, payload, "sent to the server");
        if (serverPlayer == null) return;
        PENDING.add(new Pending(entry, PacketFlow.SERVERBOUND, encode(entry, payload, serverPlayer), serverPlayer, null));
    }

    /** Encodes a server payload for the player's client; only the connected local player has one. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        PayloadEntry entry = entry(CLIENTBOUND, payload, "sent to a client");
        if (player == null || player != serverPlayer) return;
        PENDING.add(new Pending(entry, PacketFlow.CLIENTBOUND, encode(entry, payload, player), player, null));
    }

    /**
     * Queues one of the host's own packets (opening a menu's screen, a menu button click) between the player's server
     * side and its client, in order with the payloads; the receiving side runs the handler when it is delivered.
     */
    public static void sendHostPacket(ServerPlayer player, PacketFlow flow, Runnable handler) {
        if (player == null || player != serverPlayer) return;
        PENDING.add(new Pending(null, flow, null, player, handler));
    }

    /** Hands every queued payload, and any its handlers send in turn, to the other side. Returns how many. */
    public static int flush() {
        int delivered = 0;
        while (!PENDING.isEmpty()) {
            if (++delivered > MAX_ROUNDS) throw new IllegalStateException("Payloads keep answering each other: " + PENDING.peek());
            deliver(PENDING.poll());
        }
        return delivered;
    }

    /** Every payload delivered so far, oldest first. */
    public static List<Delivery> getDelivered() {
        return Collections.unmodifiableList(DELIVERED);
    }

    public static void clearDelivered() {
        DELIVERED.clear();
    }

    private static PayloadEntry entry(Map<ResourceLocation, PayloadEntry> table, CustomPacketPayload payload, String what) {
        PayloadEntry entry = table.get(payload.type().id());
        if (entry == null) {
            throw new UnsupportedOperationException("Payload " + payload.type().id() + " may not be " + what
                    + ": it is not registered for that direction");
        }
        return entry;
    }

    @SuppressWarnings("unchecked")
    private static byte[] encode(PayloadEntry entry, CustomPacketPayload payload, ServerPlayer player) {
        ByteBuf raw = Unpooled.buffer();
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(raw, player.level().registryAccess());
        ((StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) entry.codec()).encode(buf, payload);
        byte[] data = new byte[raw.readableBytes()];
        raw.readBytes(data);
        raw.release();
        return data;
    }

    @SuppressWarnings("unchecked")
    private static void deliver(Pending pending) {
        PayloadEntry entry = pending.entry();
        if (pending.serverPlayer() != serverPlayer) return;
        if (pending.hostHandler() != null) {
            pending.hostHandler().run();
            return;
        }
        ByteBuf raw = Unpooled.wrappedBuffer(pending.data());
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(raw, pending.serverPlayer().level().registryAccess());
        CustomPacketPayload payload = ((StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) entry.codec()).decode(buf);
        if (raw.isReadable()) {
            throw new IllegalStateException("Payload " + entry.type().id() + " left " + raw.readableBytes() + " bytes unread");
        }
        Player receiver = pending.flow() == PacketFlow.SERVERBOUND ? pending.serverPlayer()
                : clientPlayer == null ? null : clientPlayer.get();
        DELIVERED.add(new Delivery(pending.flow(), entry.type().id(), pending.data().length, payload, receiver));
        IPayloadContext context = new Context(receiver, pending.flow());
        ((IPayloadHandler<CustomPacketPayload>) entry.handler()).handle(payload, context);
    }

    private record Context(Player player, PacketFlow flow) implements IPayloadContext {
        /** Handlers already run on the receiving side's main thread, so the work runs at once; a failure propagates. */
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            task.run();
            return CompletableFuture.completedFuture(null);
        }
    }
}
