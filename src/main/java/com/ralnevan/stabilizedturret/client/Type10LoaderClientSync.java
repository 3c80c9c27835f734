/*
 * accept applies an animation payload at once or queues it, and onClientTick retries queued
 * payloads after each tick, dropping those past playUntilTick or now applied. Both entry points
 * first call resetForLevel, which empties the queue whenever the client level object changes.
 * apply succeeds only when the position lies in the sub-level the payload names, or in none, and
 * holds a loader block entity.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.content.loader.Type10LoaderBlockEntity;
import com.ralnevan.stabilizedturret.network.Type10LoaderAnimationPayload;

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
 * Applies loader animation packets on the client. Packets whose loader cannot be resolved yet are
 * queued and retried each client tick until they apply or their play window ends.
 */
@EventBusSubscriber(modid = "create_fire_control", value = Dist.CLIENT)
public final class Type10LoaderClientSync {
    /**
     * A later payload for the same position and sub-level replaces the queued one.
     */
    private record Key(long pos, UUID subLevelId) {
    }

    private static final int MAX_PENDING = 256;
    /**
     * Insertion order lets the overflow loop evict the oldest key first; replacing an existing key
     * keeps its original position.
     */
    private static final Map<Key, Type10LoaderAnimationPayload> PENDING = new LinkedHashMap<>();
    private static ClientLevel pendingLevel;

    public static void accept(Type10LoaderAnimationPayload payload) {
        // Payloads with a negative playUntilTick are dropped without touching the queue.
        if (payload == null || payload.playUntilTick() < 0L) return;
        resetForLevel(Minecraft.getInstance().level);
        Key key = new Key(payload.pos().asLong(), payload.subLevelId());
        if (!apply(payload)) {
            PENDING.put(key, payload);
            while (PENDING.size() > MAX_PENDING) PENDING.remove(PENDING.keySet().iterator().next());
        } else {
            // An older queued payload for the same key is discarded once a newer one applies.
            PENDING.remove(key);
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        ClientLevel level = Minecraft.getInstance().level;
        resetForLevel(level);
        if (level == null) return;
        // The expiry check runs first and short-circuits, so expired entries are removed without
        // calling apply.
        PENDING.entrySet().removeIf(entry -> level.getGameTime() >= entry.getValue().playUntilTick()
                || apply(entry.getValue()));
    }

    private static void resetForLevel(ClientLevel level) {
        if (pendingLevel == level) return;
        PENDING.clear();
        pendingLevel = level;
    }

    private static boolean apply(Type10LoaderAnimationPayload payload) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || level.getGameTime() >= payload.playUntilTick()) return false;
        SubLevel containing = Sable.HELPER.getContaining(level, payload.pos());
        if (payload.subLevelId() == null) {
            // A payload without a sub-level only applies to a position outside any sub-level.
            if (containing != null) return false;
        } else {
            SubLevel expected = SubLevelContainer.getContainer(level).getSubLevel(payload.subLevelId());
            // A removed sub-level, or a position inside a different one, leaves the payload queued
            // for retry.
            if (expected == null || expected.isRemoved() || containing != expected) return false;
        }
        BlockEntity blockEntity = level.getBlockEntity(payload.pos());
        if (blockEntity instanceof Type10LoaderBlockEntity loader) {
            loader.acceptAnimationSync(payload.playUntilTick(), payload.slots(), payload.cycleSlot());
            return true;
        }
        return false;
    }

    private Type10LoaderClientSync() {
    }
}
