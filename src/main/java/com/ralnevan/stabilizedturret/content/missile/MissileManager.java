/*
 * Keeps one manager per server level for virtual missiles, ticks them from the server tick event,
 * and mirrors their state to players in range. virtualize creates the level's manager on first use
 * and registers a missile. Each post-tick then advances impact areas and flares, steps every
 * missile, pushes telemetry to its launching display, and drops missiles that have finished. A
 * finished missile's impact area is released at once, or held in pendingImpactReleases until
 * terrain work at the impact point stops. Player sync sends missile snapshots filtered by range,
 * removal notices for missiles that left range, and each flare once per player.
 */
package com.ralnevan.stabilizedturret.content.missile;

import com.ralnevan.stabilizedturret.StabilizedTurret;
import com.ralnevan.stabilizedturret.content.controller.MianbaoMissileCompat;
import com.ralnevan.stabilizedturret.content.controller.RwrMissileApproach;
import com.ralnevan.stabilizedturret.content.controller.RwrThreat;
import com.ralnevan.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.ralnevan.stabilizedturret.content.display.ConnectedDisplayBlockEntity;
import com.ralnevan.stabilizedturret.content.missile.impact.BallisticImpact;
import com.ralnevan.stabilizedturret.content.missile.impact.ImpactAreaManager;
import com.ralnevan.stabilizedturret.network.VirtualMissileStatePayload;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

@EventBusSubscriber(modid = "create_fire_control")
public final class MissileManager implements AutoCloseable {
    /**
     * 6000 ticks is five minutes at the standard 20 ticks per second.
     */
    public static final int MAX_LIFETIME_TICKS = 6000;
    /**
     * Managers keyed by level; entries are created only by virtualize and are all dropped together
     * when the server stops.
     */
    private static final Map<ServerLevel, MissileManager> MANAGERS = new HashMap<>();

    private final ServerLevel level;
    private final ImpactAreaManager impacts;
    private final FlareManager flares;
    /**
     * Insertion-ordered, so missiles tick and sync in the order they were virtualized.
     */
    private final Map<UUID, VirtualMissile> missiles = new LinkedHashMap<>();
    /**
     * Missile ids whose impact area is still held, mapped to the impact point; each tick polls
     * that point until BallisticImpact reports no terrain work there.
     */
    private final Map<UUID, Vec3> pendingImpactReleases = new HashMap<>();
    /**
     * Per player UUID, the missile ids in that player's last packet; the next sync compares
     * against this set to build removal notices.
     */
    private final Map<UUID, Set<UUID>> visibleMissiles = new HashMap<>();
    /**
     * Per player UUID, the flare ids already sent; flares go out once per player and are pruned
     * when they no longer exist.
     */
    private final Map<UUID, Set<UUID>> sentFlares = new HashMap<>();

    private MissileManager(ServerLevel level) {
        this.level = Objects.requireNonNull(level);
        this.impacts = new ImpactAreaManager(level);
        this.flares = new FlareManager(level);
    }

    public static boolean virtualize(ServerLevel root, ConnectedDisplayBlockEntity display, UUID id,
                                     Vec3 position, Vec3 velocity, Vec3 direction,
                                     @Nullable ConnectedDisplayBlockEntity.TargetKey targetKey,
                                     @Nullable Vec3 fixedTarget, Vec3 initialTarget) {
        // Rejects null handles and any NaN or infinite vector before a manager is created;
        // targetKey and fixedTarget may still be null.
        if (root == null || display == null || id == null || !finite(position) || !finite(velocity)
                || !finite(direction) || !finite(initialTarget)) return false;
        MissileManager manager = MANAGERS.computeIfAbsent(root, MissileManager::new);
        // Virtualizing an id that already exists changes nothing but still reports success, so the
        // first state is kept.
        if (manager.missiles.containsKey(id)) return true;
        manager.missiles.put(id, new VirtualMissile(id, display, targetKey, fixedTarget, position, velocity, direction, initialTarget));
        // A forced sync means players in the level receive a packet now rather than on the next
        // interval.
        manager.syncAll(true);
        StabilizedTurret.LOGGER.info("Virtualized ballistic missile {} at {}", id, position);
        return true;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Only levels that have had a missile virtualized have a manager; all other levels are
        // skipped.
        for (ServerLevel level : event.getServer().getAllLevels()) {
            MissileManager manager = MANAGERS.get(level);
            if (manager != null) manager.tick();
        }
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        syncJoiningPlayer(event.getEntity());
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        syncJoiningPlayer(event.getEntity());
    }

    /**
     * Players are matched to a manager through the root level that MianbaoMissileCompat reports.
     * Clearing the flare history makes all live flares in range go out again after login or a
     * dimension change, and the sync is then forced.
     */
    private static void syncJoiningPlayer(Player player) {
        if (player instanceof ServerPlayer serverPlayer) {
            ServerLevel root = MianbaoMissileCompat.getRootServerLevel(serverPlayer);
            MissileManager manager = root == null ? null : MANAGERS.get(root);
            if (manager != null) {
                manager.sentFlares.remove(serverPlayer.getUUID());
                manager.syncPlayer(serverPlayer, true);
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Closing clears display telemetry and releases impact state; clearing the map lets a
        // later server start with new managers.
        for (MissileManager manager : MANAGERS.values()) manager.close();
        MANAGERS.clear();
    }

    private void tick() {
        // Impact areas and flares advance first, so the missile step below works with their state
        // for this tick.
        impacts.tick();
        flares.tick();
        var terrainIterator = pendingImpactReleases.entrySet().iterator();
        while (terrainIterator.hasNext()) {
            var entry = terrainIterator.next();
            // Once terrain work at the stored point has stopped, the held impact area is released
            // and the entry is dropped.
            if (!BallisticImpact.isTerrainWorkActive(level, entry.getValue())) {
                impacts.release(entry.getKey());
                terrainIterator.remove();
            }
        }
        boolean removedAny = false;
        var iterator = missiles.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            VirtualMissile missile = entry.getValue();
            boolean remove = missile.tick(level, impacts, flares);
            // Telemetry is pushed every tick, including a missile's final tick, before the removal
            // below clears it.
            missile.display().updateBallisticTelemetry(new ConnectedDisplayBlockEntity.BallisticTelemetry(
                    missile.id(), missile.position(), missile.velocity(), missile.target(), missile.age()));
            if (remove) {
                // A missile removed in the IMPACT phase while terrain work is still running at its
                // position keeps its impact area until the pending loop above sees the work end;
                // any other removal releases the area immediately.
                if (missile.phase() == VirtualMissile.Phase.IMPACT && BallisticImpact.isTerrainWorkActive(level, missile.position())) {
                    pendingImpactReleases.put(entry.getKey(), missile.position());
                } else {
                    impacts.release(entry.getKey());
                }
                missile.display().removeBallisticTelemetry(entry.getKey());
                iterator.remove();
                removedAny = true;
            }
        }
        // Removals force a sync so clients drop missiles at once. Otherwise a sync runs on game
        // ticks divisible by the interval, which is every 4th tick with the default.
        if (removedAny) syncAll(true);
        else if (level.getGameTime() % MissilePhysicsConfig.SYNC_INTERVAL.get() == 0L) syncAll(false);
    }

    private void syncAll(boolean force) {
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            if (MianbaoMissileCompat.getRootServerLevel(player) == level) syncPlayer(player, force);
        }
    }

    /**
     * Builds one packet per player: every missile within MAX_RENDER_DISTANCE of the player's world
     * position, ids that were visible last time but are not now, and flares within
     * FLARE_RENDER_DISTANCE that have not yet been sent to this player.
     */
    private void syncPlayer(ServerPlayer player, boolean force) {
        Vec3 viewer = MianbaoMissileCompat.getWorldPosition(player);
        double range = MissilePhysicsConfig.MAX_RENDER_DISTANCE.get();
        // Comparing squared distances avoids a square root for each missile; the default 32000
        // squares to 1.024e9.
        double rangeSqr = range * range;
        Set<UUID> nowVisible = new HashSet<>();
        ListTag missileTags = new ListTag();
        for (VirtualMissile missile : missiles.values()) {
            if (missile.position().distanceToSqr(viewer) > rangeSqr) continue;
            nowVisible.add(missile.id());
            missileTags.add(writeMissile(missile));
        }
        Set<UUID> previous = visibleMissiles.computeIfAbsent(player.getUUID(), ignored -> new HashSet<>());
        ListTag removed = new ListTag();
        for (UUID id : previous) {
            if (!nowVisible.contains(id)) {
                CompoundTag tag = new CompoundTag();
                tag.putUUID("Id", id);
                removed.add(tag);
            }
        }
        // The visible set is replaced in place, so the map entry stays the same object.
        previous.clear();
        previous.addAll(nowVisible);
        Set<UUID> flareHistory = sentFlares.computeIfAbsent(player.getUUID(), ignored -> new HashSet<>());
        Set<UUID> activeFlares = new HashSet<>();
        for (VirtualFlare flare : flares.all()) activeFlares.add(flare.id());
        // Drops history for flares that no longer exist, so the set never holds more than the live
        // flares.
        flareHistory.retainAll(activeFlares);
        ListTag flareTags = new ListTag();
        double flareRange = MissilePhysicsConfig.FLARE_RENDER_DISTANCE.get();
        double flareRangeSqr = flareRange * flareRange;
        for (VirtualFlare flare : flares.all()) {
            // Range is tested against the flare's computed position for the current tick, not its
            // spawn point.
            Vec3 current = flare.positionAt(level.getGameTime());
            if (current.distanceToSqr(viewer) > flareRangeSqr) continue;
            // Set.add returns false for a flare already sent, so each flare is sent to a player at
            // most once while its id stays in the history.
            if (flareHistory.add(flare.id())) flareTags.add(writeFlare(flare));
        }
        // Without force, the packet is skipped only when nothing is in range and nothing changed.
        // Any missile in range makes missileTags non-empty, so missiles in range are resent on
        // every sync.
        if (force || !missileTags.isEmpty() || !removed.isEmpty() || !flareTags.isEmpty()) {
            CompoundTag data = new CompoundTag();
            data.put("Missiles", missileTags);
            data.put("Removed", removed);
            data.put("Flares", flareTags);
            PacketDistributor.sendToPlayer(player, new VirtualMissileStatePayload(level.dimension().location(), data));
        }
    }

    private CompoundTag writeMissile(VirtualMissile missile) {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("Id", missile.id());
        putVector(tag, "P", missile.position());
        putVector(tag, "V", missile.velocity());
        putVector(tag, "D", missile.direction());
        tag.putString("Phase", missile.phase().name());
        // Stamps the snapshot with the current game time, matching the position, velocity and
        // direction for this tick.
        tag.putLong("Time", level.getGameTime());
        tag.putInt("Age", missile.age());
        return tag;
    }

    private static CompoundTag writeFlare(VirtualFlare flare) {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("Id", flare.id());
        putVector(tag, "P", flare.position());
        putVector(tag, "V", flare.velocity());
        // Birth time, lifetime, drag and gravity are the inputs VirtualFlare.positionAt needs to
        // compute the flare's position for any tick from its spawn state.
        tag.putLong("Time", flare.birthTime());
        tag.putInt("Lifetime", flare.lifetimeTicks());
        tag.putFloat("Heat", flare.heat());
        tag.putLong("Seed", flare.seed());
        tag.putDouble("Drag", flare.drag());
        tag.putDouble("Gravity", flare.gravity());
        return tag;
    }

    /**
     * Stores a vector as three doubles under the prefix plus X, Y and Z, for example PX, PY and
     * PZ.
     */
    private static void putVector(CompoundTag tag, String prefix, Vec3 value) {
        tag.putDouble(prefix + "X", value.x);
        tag.putDouble(prefix + "Y", value.y);
        tag.putDouble(prefix + "Z", value.z);
    }

    public VirtualMissile get(UUID id) { return missiles.get(id); }

    /**
     * Returns null when the level has no manager or the id is unknown.
     */
    public static VirtualMissile find(ServerLevel level, UUID id) {
        MissileManager manager = MANAGERS.get(level);
        return manager == null ? null : manager.get(id);
    }

    public static Collection<VirtualMissile> missiles(ServerLevel level) {
        MissileManager manager = MANAGERS.get(level);
        // Returns an empty list when the level has no manager, otherwise a read-only view of the
        // live map values.
        return manager == null ? List.of() : manager.missiles();
    }

    /** Own salvo (shared structure id) 不产生 RWR。 */
    public static List<RwrThreat> collectRwrMissileThreats(StabilizerControllerBlockEntity receiver,
                                                           Set<UUID> structure, AABB bounds) {
        MissileManager manager = MANAGERS.get(receiver.getLevel());
        if (manager == null) return List.of();
        List<RwrThreat> found = new ArrayList<>();
        // The squared RWR range is compared against each missile's distance from the receiver's
        // radar origin.
        double rangeSqr = receiver.getRwrRange() * receiver.getRwrRange();
        for (VirtualMissile missile : manager.missiles.values()) {
            // Only missiles still in flight count; impacting and dead ones are skipped.
            if (missile.phase() == VirtualMissile.Phase.DEAD || missile.phase() == VirtualMissile.Phase.IMPACT) continue;
            if (missile.display().getOwnStructureIdsForIff().stream().anyMatch(structure::contains)) continue;
            if (missile.position().distanceToSqr(receiver.getRadarOrigin()) > rangeSqr) continue;
            // A missile raises a warning if it targets any of the receiver's structure ids, or if
            // RwrMissileApproach judges it to be heading into the bounds, given the aircraft's
            // velocity.
            if (missile.targetsAny(structure) || RwrMissileApproach.isIncoming(
                    missile.position(), missile.velocity(), bounds, receiver.getAircraftVelocity())) {
                found.add(new RwrThreat(missile.id(), RwrThreat.Type.MSL, missile.position(), true));
            }
        }
        return found;
    }

    public Collection<VirtualMissile> missiles() {
        return Collections.unmodifiableCollection(missiles.values());
    }

    public static void cancel(ServerLevel level, UUID id) {
        MissileManager manager = MANAGERS.get(level);
        if (manager != null) manager.cancel(id);
    }

    /**
     * Removes the missile without calling detonate and releases its impact area at once, even if
     * terrain work is active. Telemetry is cleared and a sync forced only when the id was present.
     */
    public void cancel(UUID id) {
        VirtualMissile missile = missiles.remove(id);
        if (missile != null) {
            impacts.release(id);
            missile.display().removeBallisticTelemetry(id);
            syncAll(true);
        }
    }

    /**
     * Passes detonation to BallisticImpact and always reports success.
     */
    static boolean detonate(ServerLevel level, UUID id, Vec3 position) {
        BallisticImpact.detonate(level, id, position);
        return true;
    }

    @Override
    public void close() {
        for (VirtualMissile missile : missiles.values()) {
            missile.display().removeBallisticTelemetry(missile.id());
        }
        missiles.clear();
        visibleMissiles.clear(); sentFlares.clear(); pendingImpactReleases.clear();
        impacts.close();
    }

    /**
     * Null counts as non-finite, so virtualize rejects missing vectors along with NaN or infinite
     * components.
     */
    private static boolean finite(Vec3 value) {
        return value != null && Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z);
    }
}
