/*
 * Wraps the drive-by-wire network around one terminal position: it reports which controller
 * channels actually feed a block, sets and clears signals, adds and removes single connections,
 * and saves and restores a terminal's connections as NBT. snapshot and restore work as a pair.
 * snapshot writes one entry per channel and sink with the keys Sink, Channel and Side, and restore
 * reads those same keys back. restore returns the entries it could not reconnect yet, so the
 * caller can keep that list and retry it later. connected and snapshot both look up the network
 * map by the terminal's packed long position.
 */
package com.ralnevan.stabilizedturret.content.remote;

import com.ralnevan.stabilizedturret.content.controller.BindingRef;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import edn.stratodonut.drivebywire.wire.WireNetworkManager;
import edn.stratodonut.drivebywire.wire.graph.WireNetworkNode;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.Level;

final class ControllerWireIntegration {
    static Set<String> connected(Level level, BlockPos pos) {
        // The raw Map cast adapts the network lookup to a map from channel to sinks; a terminal
        // with no wires gives null, which is handled next.
        Map<String, Set<WireNetworkNode.WireNetworkSink>> channels = (Map) WireNetworkManager.get(level).getNetwork().get(pos.asLong());
        if (channels == null) return Set.of();
        Set<String> connected = new HashSet<>();
        channels.forEach((channel, sinks) -> {
            // A channel counts only if ControllerInput recognises its name and at least one of its
            // sinks sits in a loaded chunk on a non-air block, so wires still pointing at broken
            // or unloaded blocks are not reported.
            if (ControllerInput.fromChannel(channel) != null && sinks.stream().anyMatch(sink ->
                    level.hasChunkAt(BlockPos.of(sink.position()))
                            && !level.getBlockState(BlockPos.of(sink.position())).isAir()))
                connected.add(channel);
        });
        return Set.copyOf(connected);
    }

    static void set(Level level, BlockPos pos, String channel, int value) {
        WireNetworkManager.trySetSignalAt(level, pos, channel, value);
    }

    static void clear(Level level, BlockPos pos) {
        WireNetworkManager.get(level).clearSourceSignals(level, pos);
    }

    static void connect(Level level, BlockPos terminal, BlockPos device, Direction side, String channel) {
        // Failure is thrown as IllegalStateException rather than returned, so callers must catch
        // it when the wire library rejects the link.
        if (!WireNetworkManager.createConnection(level, terminal, device, side, channel).isSuccess())
            throw new IllegalStateException("Wire connection could not be created");
    }

    static void disconnect(Level level, BlockPos terminal, BlockPos device, Direction side, String channel) {
        WireNetworkManager.removeConnection(level, terminal, device, side, channel);
    }

    static ListTag snapshot(Level level, BlockPos terminal) {
        ListTag result = new ListTag();
        Map<String, Set<WireNetworkNode.WireNetworkSink>> channels = (Map) WireNetworkManager.get(level).getNetwork().get(terminal.asLong());
        if (channels == null) return result;
        // One entry is written per sink, so a channel wired to three devices produces three
        // entries that share the same Channel value.
        channels.forEach((channel, sinks) -> sinks.forEach(sink -> {
            CompoundTag entry = new CompoundTag();
            entry.put("Sink", BindingRef.capture(level, BlockPos.of(sink.position())).save());
            entry.putString("Channel", channel);
            // Side holds the sink direction as a 3D data value; restore accepts only 0 to 5 and
            // converts it back with Direction.from3DDataValue.
            entry.putInt("Side", sink.direction());
            result.add(entry);
        }));
        return result;
    }

    // Returns the entries whose targets are not available yet, so they can be retried later.
    static ListTag restore(Level level, BlockPos terminal, ListTag entries) {
        ListTag pending = new ListTag();
        for (int index = 0; index < entries.size(); index++) {
            CompoundTag entry = entries.getCompound(index);
            CompoundTag sink = entry.getCompound("Sink");
            // Malformed entries are dropped for good rather than kept pending; for example, Side 6
            // or an empty channel name is discarded and never retried.
            if (!sink.contains("Pos", Tag.TAG_LONG)
                    || !sink.contains("Block", Tag.TAG_STRING)
                    || !entry.contains("Channel", Tag.TAG_STRING)
                    || entry.getString("Channel").isEmpty()
                    || !entry.contains("Side", Tag.TAG_ANY_NUMERIC)
                    || entry.getInt("Side") < 0
                    || entry.getInt("Side") > 5) continue;
            BlockPos pos = BlockPos.of(sink.getLong("Pos"));
            // An unloaded chunk or an air block may only mean the target has not appeared yet, so
            // the entry goes back into the pending list.
            if (!level.hasChunkAt(pos) || level.getBlockState(pos).isAir()) {
                pending.add(entry.copy());
                continue;
            }
            // A sink captured on a sublevel waits until that sublevel is registered in the
            // container again.
            if (sink.hasUUID("SubLevel")
                    && SubLevelContainer.getContainer(level).getSubLevel(sink.getUUID("SubLevel")) == null) {
                pending.add(entry.copy());
                continue;
            }
            // If the saved sink had a block entity and the current state expects one but it does
            // not exist yet, the entry is retried later rather than judged against a half-loaded
            // block.
            if (sink.getBoolean("HasBlockEntity")
                    && level.getBlockState(pos).hasBlockEntity()
                    && level.getBlockEntity(pos) == null) {
                pending.add(entry.copy());
                continue;
            }
            // When BindingRef reports that the block at this position is no longer the captured
            // target, the entry is dropped without being retried.
            if (!BindingRef.loadTag(sink).isSameTarget(level)) continue;
            Direction side = Direction.from3DDataValue(entry.getInt("Side"));
            String channel = entry.getString("Channel");
            // Connections that already exist are skipped, so the same list can be restored again
            // without creating duplicates.
            if (WireNetworkManager.hasConnection(level, terminal, pos, side, channel)) continue;
            if (!WireNetworkManager.createConnection(level, terminal, pos, side, channel).isSuccess())
                pending.add(entry.copy());
        }
        return pending;
    }
}
