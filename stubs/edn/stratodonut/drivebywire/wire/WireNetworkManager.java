// Stand-in for Drive By Wire's WireNetworkManager (not served by any registry): only the members this mod calls.
package edn.stratodonut.drivebywire.wire;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import edn.stratodonut.drivebywire.wire.graph.WireNetworkNode;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

/** The wires of one level: for each source position, channel name to the sinks it feeds, plus source signals. */
public class WireNetworkManager {
    private static final Map<Level, WireNetworkManager> MANAGERS = new WeakHashMap<>();

    private final Map<Long, Map<String, Set<WireNetworkNode.WireNetworkSink>>> network = new HashMap<>();
    private final Map<Long, Map<String, Integer>> signals = new HashMap<>();

    public static synchronized WireNetworkManager get(Level level) {
        return MANAGERS.computeIfAbsent(level, ignored -> new WireNetworkManager());
    }

    /** Source position (packed) to channel to sinks; live. */
    public Map<Long, Map<String, Set<WireNetworkNode.WireNetworkSink>>> getNetwork() {
        return network;
    }

    public static ConnectionResult createConnection(Level level, BlockPos source, BlockPos sink, Direction side, String channel) {
        if (source.equals(sink)) return ConnectionResult.INVALID;
        boolean added = get(level).network.computeIfAbsent(source.asLong(), ignored -> new HashMap<>())
                .computeIfAbsent(channel, ignored -> new LinkedHashSet<>())
                .add(new WireNetworkNode.WireNetworkSink(sink.asLong(), side.get3DDataValue()));
        return added ? ConnectionResult.SUCCESS : ConnectionResult.ALREADY_CONNECTED;
    }

    public static void removeConnection(Level level, BlockPos source, BlockPos sink, Direction side, String channel) {
        Map<String, Set<WireNetworkNode.WireNetworkSink>> channels = get(level).network.get(source.asLong());
        if (channels == null) return;
        Set<WireNetworkNode.WireNetworkSink> sinks = channels.get(channel);
        if (sinks == null) return;
        sinks.remove(new WireNetworkNode.WireNetworkSink(sink.asLong(), side.get3DDataValue()));
        if (sinks.isEmpty()) channels.remove(channel);
        if (channels.isEmpty()) get(level).network.remove(source.asLong());
    }

    public static boolean hasConnection(Level level, BlockPos source, BlockPos sink, Direction side, String channel) {
        Map<String, Set<WireNetworkNode.WireNetworkSink>> channels = get(level).network.get(source.asLong());
        Set<WireNetworkNode.WireNetworkSink> sinks = channels == null ? null : channels.get(channel);
        return sinks != null && sinks.contains(new WireNetworkNode.WireNetworkSink(sink.asLong(), side.get3DDataValue()));
    }

    /** Sets the signal the source at {@code pos} sends on {@code channel}. */
    public static void trySetSignalAt(Level level, BlockPos pos, String channel, int value) {
        get(level).signals.computeIfAbsent(pos.asLong(), ignored -> new HashMap<>()).put(channel, value);
    }

    /** The signal the source at {@code pos} sends on {@code channel}, or null. */
    public @Nullable Integer getSignal(BlockPos pos, String channel) {
        Map<String, Integer> channels = signals.get(pos.asLong());
        return channels == null ? null : channels.get(channel);
    }

    /** Drops every signal the source at {@code pos} sends. */
    public void clearSourceSignals(Level level, BlockPos pos) {
        signals.remove(pos.asLong());
    }

    /** Outcome of making a connection. */
    public enum ConnectionResult {
        SUCCESS,
        ALREADY_CONNECTED,
        INVALID;

        public boolean isSuccess() {
            return this == SUCCESS;
        }
    }
}
