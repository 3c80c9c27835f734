/*
 * Decides friend or foe by IFF channels. A structure's channels come from enabled transponders
 * bound to loaded controllers and displays whose own IDs meet the expanded structure. Two sides
 * are friendly when they share a channel. isFriendlyPlayerContact first checks the sub-level
 * containing the player, then every loaded sub-level the player touches or stands on. Channel sets
 * are rebuilt by scanning loaded launchers on every call, so no state is kept between calls.
 */
package com.ralnevan.stabilizedturret.content.iff;

import com.ralnevan.stabilizedturret.content.controller.BindingRef;
import com.ralnevan.stabilizedturret.content.controller.ControllerTracker;
import com.ralnevan.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.ralnevan.stabilizedturret.content.display.ConnectedDisplayBlockEntity;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

public final class IffIdentification {
    /** Tolerance for bounds that just touch. */
    private static final double CONTACT_EPSILON = 1.0e-4;
    /**
     * How far above a structure's top a grounded player may stand and still
     * count as resting on it.
     */
    private static final double STANDING_EPSILON = 0.05;

    public static Set<String> channelsForStructure(Level level, Set<UUID> structure) {
        if (level == null || structure == null || structure.isEmpty()) return Set.of();
        // The ID set is first widened by IffStructureTopology.expand. Launchers are matched
        // against the widened set.
        Set<UUID> completeStructure = IffStructureTopology.expand(level, structure);
        Set<String> channels = new HashSet<>();
        for (StabilizerControllerBlockEntity controller : ControllerTracker.loadedControllers()) {
            Level ownerLevel = controller == null ? null : controller.getLevel();
            // sameWorld is tested first because it is false for a null controller, so isRemoved is
            // never called on null.
            if (sameWorld(level, ownerLevel) && !controller.isRemoved()
                    && intersects(completeStructure, controller.getOwnControlledSubLevelIds())) {
                collect(ownerLevel, controller.getIffTransponderBindings(), channels);
            }
        }
        for (ConnectedDisplayBlockEntity display : ConnectedDisplayBlockEntity.loadedDisplays()) {
            Level ownerLevel = display == null ? null : display.getLevel();
            if (sameWorld(level, ownerLevel) && !display.isRemoved()
                    && intersects(completeStructure, display.getOwnStructureIdsForIff())) {
                collect(ownerLevel, display.getIffTransponderBindings(), channels);
            }
        }
        // The result is unmodifiable, and empty when no enabled transponder was found.
        return channels.isEmpty() ? Set.of() : Set.copyOf(channels);
    }

    public static boolean sharesEnabledChannel(Level level,
                                               Set<String> sourceChannels,
                                               Set<UUID> targetStructure) {
        if (sourceChannels == null || sourceChannels.isEmpty()
                || targetStructure == null || targetStructure.isEmpty()) return false;
        // Each call rescans all loaded controllers and displays, so callers that loop over many
        // targets repeat that work.
        Set<String> targetChannels = channelsForStructure(level, targetStructure);
        for (String channel : sourceChannels) {
            if (targetChannels.contains(channel)) return true;
        }
        return false;
    }

    /**
     * Tests whether a player touches or stands on a loaded structure that
     * shares an enabled channel with the source.
     */
    public static boolean isFriendlyPlayerContact(Level level, Set<String> sourceChannels,
                                                  Player player, @Nullable UUID containingSubLevel,
                                                  AABB playerBounds) {
        if (level == null || sourceChannels == null || sourceChannels.isEmpty()
                || player == null || playerBounds == null) return false;
        // The sub-level that contains the player is checked first, and on its own is enough.
        if (containingSubLevel != null && sharesEnabledChannel(
                level, sourceChannels, Set.of(containingSubLevel))) return true;
        for (SubLevel subLevel : SubLevelContainer.getContainer(level).getAllSubLevels()) {
            if (subLevel == null || subLevel.isRemoved()) continue;
            BoundingBox3dc physical = subLevel.boundingBox();
            AABB structureBounds = new AABB(physical.minX(), physical.minY(), physical.minZ(),
                    physical.maxX(), physical.maxY(), physical.maxZ());
            // With CONTACT_EPSILON, boxes separated by 0.00005 on an axis still count as touching.
            boolean overlapping = touchesOrOverlaps(playerBounds, structureBounds, CONTACT_EPSILON);
            // Riding means the player is grounded, overlaps horizontally, and has feet between
            // 0.0001 below and 0.05 above the structure's top. With the top at 64.0, feet at 64.03
            // ride and feet at 64.06 do not.
            boolean riding = player.onGround()
                    && horizontalTouchesOrOverlaps(playerBounds, structureBounds, CONTACT_EPSILON)
                    && playerBounds.minY >= structureBounds.maxY - CONTACT_EPSILON
                    && playerBounds.minY <= structureBounds.maxY + STANDING_EPSILON;
            // The geometry test runs first. The channel lookup, which scans all loaded launchers,
            // then runs only for structures the player touches or rides.
            if ((!overlapping && !riding)
                    || !sharesEnabledChannel(level, sourceChannels, Set.of(subLevel.getUniqueId()))) continue;
            return true;
        }
        return false;
    }

    private static boolean touchesOrOverlaps(AABB first, AABB second, double epsilon) {
        // Each axis passes when the two intervals overlap or are at most epsilon apart.
        return horizontalTouchesOrOverlaps(first, second, epsilon)
                && first.maxY + epsilon >= second.minY
                && second.maxY + epsilon >= first.minY;
    }

    private static boolean horizontalTouchesOrOverlaps(AABB first, AABB second, double epsilon) {
        return first.maxX + epsilon >= second.minX
                && second.maxX + epsilon >= first.minX
                && first.maxZ + epsilon >= second.minZ
                && second.maxZ + epsilon >= first.minZ;
    }

    private static void collect(Level level, Iterable<BindingRef> bindings, Set<String> channels) {
        for (BindingRef binding : bindings) {
            // Each binding is resolved in the owner's level. Only enabled transponders add their
            // channel, and repeated channels collapse in the set.
            if (binding.resolve(level) instanceof IffTransponderBlockEntity transponder
                    && transponder.isEnabled()) channels.add(transponder.getChannel());
        }
    }

    private static boolean sameWorld(Level first, Level second) {
        return first != null && second != null
                && first.getServer() == second.getServer()
                && first.dimension().equals(second.dimension());
    }

    private static boolean intersects(Set<UUID> first, Set<UUID> second) {
        if (first == null || second == null || first.isEmpty() || second.isEmpty()) return false;
        // Walks the smaller set and probes the larger one, returning on the first shared ID.
        Set<UUID> smaller = first.size() <= second.size() ? first : second;
        Set<UUID> larger = smaller == first ? second : first;
        for (UUID id : smaller) {
            if (larger.contains(id)) return true;
        }
        return false;
    }

    private IffIdentification() {}
}
