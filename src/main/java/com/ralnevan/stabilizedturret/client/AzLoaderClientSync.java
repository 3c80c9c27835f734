/*
 * Hands loader animation payloads from the network to the matching loader block entity on the
 * client, or holds them until that becomes possible. accept tries a payload at once and otherwise
 * stores it in an insertion-ordered map keyed by block position and sub-level id, so a newer
 * payload for the same loader replaces the waiting one. Each client tick retries every stored
 * payload and drops those that apply or whose play-until tick has been reached. The map is cleared
 * whenever the client level object changes, so waiting payloads never carry over into another
 * world.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.content.loader.AzLoaderBlockEntity;
import com.ralnevan.stabilizedturret.network.AzLoaderAnimationPayload;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Applies loader animation syncs once the client sees the loader in the
 * expected sub-level; unmatched payloads wait until their play window ends.
 */
@EventBusSubscriber(modid = "create_fire_control", value = Dist.CLIENT)
public final class AzLoaderClientSync {
    /**
     * Upper bound on waiting payloads; past it the oldest inserted entries are evicted.
     */
    private static final int MAX_PENDING = 256;
    private static final Map<Key, AzLoaderAnimationPayload> PENDING = new LinkedHashMap<>();
    private static ClientLevel pendingLevel;

    public static void accept(AzLoaderAnimationPayload payload) {
        // Payloads with a negative play-until tick are discarded without being applied or stored.
        if (payload == null || payload.playUntilTick() < 0) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        resetForLevel(minecraft.level);
        Key key = new Key(payload.pos().asLong(), payload.subLevelId());
        if (!apply(payload)) {
            PENDING.put(key, payload);
            // The map iterates in insertion order, so this evicts oldest first; re-putting an
            // existing key keeps its original place in that order.
            while (PENDING.size() > MAX_PENDING) {
                PENDING.remove(PENDING.keySet().iterator().next());
            }
        } else {
            // A successful apply also discards any older payload still waiting for the same
            // loader.
            PENDING.remove(key);
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        ClientLevel level = Minecraft.getInstance().level;
        resetForLevel(level);
        if (level == null) {
            return;
        }
        // Short-circuiting means expired payloads are dropped without another apply attempt; the
        // rest are removed only when apply succeeds.
        PENDING.entrySet().removeIf(entry -> level.getGameTime() >= entry.getValue().playUntilTick()
            || apply(entry.getValue()));
    }

    /**
     * Levels are compared by identity, and null counts as a level too, so leaving a world clears
     * the queue and entering one clears it again.
     */
    private static void resetForLevel(ClientLevel level) {
        if (pendingLevel == level) {
            return;
        }
        PENDING.clear();
        pendingLevel = level;
    }

    /**
     * Succeeds only when the loader sits in the expected place: with no sub-level id it must be
     * outside every sub-level, otherwise its containing sub-level must be the very live instance
     * registered under that id.
     */
    private static boolean apply(AzLoaderAnimationPayload payload) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || level.getGameTime() >= payload.playUntilTick()) {
            return false;
        }
        SubLevel current = Sable.HELPER.getContaining(level, payload.pos());
        if (payload.subLevelId() == null) {
            if (current != null) {
                return false;
            }
        } else {
            SubLevel expected = SubLevelContainer.getContainer(level).getSubLevel(payload.subLevelId());
            if (expected == null || expected.isRemoved() || current != expected) {
                return false;
            }
        }
        if (level.getBlockEntity(payload.pos()) instanceof AzLoaderBlockEntity loader) {
            loader.acceptAnimationSync(payload.playUntilTick(), payload.slots(),
                payload.casingSlots(), payload.wheelIndex(), payload.consumePending());
            return true;
        }
        return false;
    }

    private record Key(long pos, UUID subLevelId) {
    }

    private AzLoaderClientSync() {
    }
}
