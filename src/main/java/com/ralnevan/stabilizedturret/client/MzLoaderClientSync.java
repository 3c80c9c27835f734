/*
 * Buffers loader animation payloads that cannot be applied yet, keyed by block position and
 * sub-level id, and retries them after every client tick until they apply or their playUntilTick
 * is reached. accept tries to apply a payload at once and queues it only on failure. The queue
 * belongs to the current client level and is cleared whenever that level object changes, including
 * to or from null. A payload applies only when its block sits in the expected sub-level (or in
 * none when the id is null) and holds a loader block entity.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.content.loader.MzLoaderBlockEntity;
import com.ralnevan.stabilizedturret.network.MzLoaderAnimationPayload;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client-side replay buffer for loader animation syncs that arrive before the loader block entity
 * (or its Sable sub-level) is available on this client.
 */
@EventBusSubscriber(modid = "create_fire_control", value = Dist.CLIENT)
public final class MzLoaderClientSync {

    /**
     * Cap on queued payloads; the LinkedHashMap keeps insertion order, so eviction drops the
     * longest-queued keys first.
     */
    private static final int MAX_PENDING = 256;
    private static final Map<Key, MzLoaderAnimationPayload> PENDING = new LinkedHashMap<>();
    private static ClientLevel pendingLevel;

    private MzLoaderClientSync() {}

    public static void accept(MzLoaderAnimationPayload payload) {
        // A negative end tick is treated as nothing to play, so it is never queued.
        if (payload == null || payload.playUntilTick() < 0L) return;
        // Clears entries left from a previous world before this payload is stored.
        resetForLevel(Minecraft.getInstance().level);
        Key key = new Key(payload.pos().asLong(), payload.subLevelId());
        if (!apply(payload)) {
            // A newer payload for the same key replaces the older one but keeps that key's
            // original place in eviction order.
            PENDING.put(key, payload);
            while (PENDING.size() > MAX_PENDING) {
                PENDING.remove(PENDING.keySet().iterator().next());
            }
        } else {
            // Drops any older queued payload for the key so the tick handler cannot replay stale
            // slots over the one just applied.
            PENDING.remove(key);
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        ClientLevel level = Minecraft.getInstance().level;
        resetForLevel(level);
        if (level == null) return;
        // Entries leave once expired or applied; the explicit expiry check is needed because apply
        // also returns false for expired payloads.
        PENDING.entrySet().removeIf(entry -> level.getGameTime() >= entry.getValue().playUntilTick()
                || apply(entry.getValue()));
    }

    private static void resetForLevel(ClientLevel level) {
        // Compared by identity, so only a new level object triggers a clear.
        if (pendingLevel == level) return;
        PENDING.clear();
        pendingLevel = level;
    }

    private static boolean apply(MzLoaderAnimationPayload payload) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || level.getGameTime() >= payload.playUntilTick()) return false;

        // A null sub-level id requires the block to be outside every sub-level; otherwise the
        // containing sub-level must be the exact live instance registered under that id.
        SubLevel active = Sable.HELPER.getContaining(level, payload.pos());
        if (payload.subLevelId() == null) {
            if (active != null) return false;
        } else {
            SubLevel expected = SubLevelContainer.getContainer(level).getSubLevel(payload.subLevelId());
            if (expected == null || expected.isRemoved() || active != expected) return false;
        }

        BlockEntity blockEntity = level.getBlockEntity(payload.pos());
        if (blockEntity instanceof MzLoaderBlockEntity loader) {
            loader.acceptAnimationSync(payload.playUntilTick(), payload.slots(),
                    payload.wheelIndex(), payload.consumePending());
            return true;
        }
        return false;
    }

    private record Key(long pos, UUID subLevelId) {}
}
