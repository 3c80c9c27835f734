/*
 * Tracks which physics bodies and entities the client hides while the player looks through a
 * scope. update swaps in an immutable snapshot of hidden ids, and every query first checks that
 * the player is scoped with neither weapon view nor television guidance active. Entities, block
 * entities and render origins are hidden when they sit inside a hidden body.
 */
package com.ralnevan.stabilizedturret.client;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class VirtualScopeVisibility {
    private record Hidden(Set<UUID> bodies, Set<UUID> entities) {}

    private static final Hidden EMPTY = new Hidden(Set.of(), Set.of());
    /**
     * Replaced as a whole, never changed in place; readers copy it to a local so both sets come
     * from the same update.
     */
    private static volatile Hidden hidden = EMPTY;

    /**
     * When not scoped the ids are thrown away; Set.copyOf rejects null elements and merges
     * duplicates.
     */
    public static void update(boolean scoped, Collection<UUID> bodies, Collection<UUID> entities) {
        hidden = scoped ? new Hidden(Set.copyOf(bodies), Set.copyOf(entities)) : EMPTY;
    }

    public static void clear() {
        hidden = EMPTY;
    }

    public static boolean isActive() {
        Hidden snapshot = hidden;
        return viewingScope() && (!snapshot.bodies.isEmpty() || !snapshot.entities.isEmpty());
    }

    public static boolean hides(SubLevel body) {
        // Null bodies are never hidden; the scope check runs only after the id matches.
        return body != null && hidden.bodies.contains(body.getUniqueId()) && viewingScope();
    }

    private static boolean viewingScope() {
        return ClientAimState.isScoped() && !ClientWeaponViewState.isActive()
                && !ClientTelevisionGuidanceState.isActive();
    }

    public static boolean hides(Entity entity) {
        if (!viewingScope()) return false;
        Hidden snapshot = hidden;
        return snapshot.entities.contains(entity.getUUID())
                || !snapshot.bodies.isEmpty() && hides(Sable.HELPER.getContaining(entity));
    }

    public static boolean hides(BlockEntity blockEntity) {
        // The scope check happens inside hides(SubLevel), after the containing body is found.
        return !hidden.bodies.isEmpty() && hides(Sable.HELPER.getContaining(blockEntity));
    }

    public static boolean hidesEmbedding(Vec3i renderOrigin) {
        ClientLevel level = Minecraft.getInstance().level;
        return level != null && !hidden.bodies.isEmpty()
                && hides(Sable.HELPER.getContaining(level, new BlockPos(renderOrigin)));
    }

    public static Iterable<ClientSubLevel> visibleBodies(Iterable<ClientSubLevel> bodies) {
        // Returns the input itself when there is nothing to filter, otherwise a new list without
        // hidden bodies.
        if (hidden.bodies.isEmpty() || !viewingScope()) return bodies;
        ArrayList<ClientSubLevel> visible = new ArrayList<>();
        for (ClientSubLevel body : bodies) {
            if (!hides(body)) visible.add(body);
        }
        return visible;
    }

    private VirtualScopeVisibility() {
    }
}
