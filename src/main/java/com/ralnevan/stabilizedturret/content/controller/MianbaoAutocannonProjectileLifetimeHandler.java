/*
 * Gives tracked projectile entities a fixed server-side lifetime and keeps the chunks just ahead
 * of each one loaded while it flies. onEntityJoin stores or reuses an absolute expiry tick in the
 * entity's persistent data and registers a State in ACTIVE. Each post-server-tick pass drops dead
 * shells, discards expired ones and refreshes each remaining shell's path tickets. Leaving the
 * level or stopping the server releases them. Region tickets are reference-counted per level and
 * chunk in SHARED_TICKETS, so shells over the same chunk share one ticket, and every path that
 * touches either map runs under the ACTIVE lock.
 */
package com.ralnevan.stabilizedturret.content.controller;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "create_fire_control")
public final class MianbaoAutocannonProjectileLifetimeHandler {
    /**
     * At the usual 20 ticks per second this is 20 seconds of flight.
     */
    public static final int LIFETIME_TICKS = 400;
    private static final String EXPIRY_TICK_TAG = "CreateFireControlAutocannonExpiryTick";
    private static final String MOUNTED_MACHINE_GUN_TAG = "CreateFireControlMountedHeavyMachineGunShell";
    /**
     * Velocity is multiplied by this to get the look-ahead span whose chunks are ticketed.
     */
    private static final int FORWARD_TICKET_TICKS = 3;
    /**
     * Sample count is capped at this minus one, and samples run inclusively from 0, so one shell
     * wants at most 8 chunks per tick.
     */
    private static final int MAX_TICKETED_PATH_CHUNKS = 8;
    /**
     * A chunk stays ticketed this many ticks after the last update that wanted it, which bridges
     * brief gaps between samples.
     */
    private static final int TICKET_RELEASE_DELAY_TICKS = 2;
    /**
     * Tickets are keyed by the packed chunk long, and the comparator orders tickets of the same
     * type.
     */
    private static final TicketType<Long> TICKET =
            TicketType.create("create_fire_control_autocannon_shell", Long::compareTo);
    /**
     * Identity keys make two entity objects separate entries even if they compare equal.
     */
    private static final Map<Entity, State> ACTIVE = new IdentityHashMap<>();
    /**
     * Maps each level to chunk long to the number of States currently holding that chunk's ticket.
     */
    private static final Map<ServerLevel, Map<Long, Integer>> SHARED_TICKETS = new IdentityHashMap<>();

    /**
     * Writes an absolute deadline, not a remaining count, so a rejoin reads the same deadline; for
     * example, a launch at tick 1000 expires at tick 1400.
     */
    public static void arm(final Entity shell, final ServerLevel level) {
        if (shell == null || level == null) return;
        final long launchTick = level.getGameTime();
        shell.getPersistentData().putLong(EXPIRY_TICK_TAG, expiryTick(launchTick));
    }

    public static void armDirectMachineGunRound(final Entity shell, final ServerLevel level) {
        if (shell == null || level == null) return;
        // This flag is one of the three that isManaged checks, so it is what brings a plain round
        // under tracking here.
        shell.getPersistentData().putBoolean(MOUNTED_MACHINE_GUN_TAG, true);
        arm(shell, level);
    }

    @SubscribeEvent
    public static void onEntityJoin(final EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        final Entity entity = event.getEntity();
        if (!isManaged(entity) || !(event.getLevel() instanceof ServerLevel level)) return;
        final long now = level.getGameTime();
        // A managed shell with no stored deadline starts its lifetime now, and writing it back
        // means a later rejoin keeps that deadline rather than restarting it.
        final long expiry = entity.getPersistentData().contains(EXPIRY_TICK_TAG)
                ? entity.getPersistentData().getLong(EXPIRY_TICK_TAG) : expiryTick(now);
        entity.getPersistentData().putLong(EXPIRY_TICK_TAG, expiry);
        // A shell reloaded after its deadline has passed is discarded at once and never tracked.
        if (isExpired(now, expiry)) {
            entity.discard();
            return;
        }
        synchronized (ACTIVE) {
            final State state = new State(level, expiry);
            // If the same entity joins again, the old State's ticket references are released
            // before the new State takes its own, so the counts stay balanced.
            final State replaced = ACTIVE.put(entity, state);
            if (replaced != null) replaced.release();
            state.updateTickets(entity);
        }
    }

    @SubscribeEvent
    public static void onEntityLeave(final EntityLeaveLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        synchronized (ACTIVE) {
            final State state = ACTIVE.remove(event.getEntity());
            if (state != null) state.release();
        }
    }

    @SubscribeEvent
    public static void onServerTickPost(final ServerTickEvent.Post event) {
        synchronized (ACTIVE) {
            final Iterator<Map.Entry<Entity, State>> iterator = ACTIVE.entrySet().iterator();
            while (iterator.hasNext()) {
                final var entry = iterator.next();
                final Entity shell = entry.getKey();
                final State state = entry.getValue();
                // Removing through the iterator avoids a concurrent-modification failure while
                // walking ACTIVE.
                if (shell == null || shell.isRemoved() || !shell.isAlive()) {
                    state.release();
                    iterator.remove();
                    continue;
                }
                // The entry is removed before discard, so a leave event raised for this shell
                // finds nothing left to release; the Java lock is reentrant, so that nested call
                // cannot deadlock.
                if (isExpired(state.level.getGameTime(), state.expiryTick)) {
                    state.release();
                    iterator.remove();
                    shell.discard();
                    continue;
                }
                state.updateTickets(shell);
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopping(final ServerStoppingEvent event) {
        synchronized (ACTIVE) {
            // Per-state release brings the counts down, and releaseAllSharedTickets then removes
            // any tickets still recorded.
            for (final State state : ACTIVE.values()) state.release();
            ACTIVE.clear();
            releaseAllSharedTickets();
        }
    }

    /**
     * A shell is tracked only if at least one of these three boolean flags is set in its
     * persistent data.
     */
    private static boolean isManaged(final Entity entity) {
        return entity != null && (entity.getPersistentData()
                .getBoolean("CreateFireControlReducedRemoteWeaponStationShell")
                || entity.getPersistentData().getBoolean("CreateFireControlCannonTurretPodShell")
                || entity.getPersistentData().getBoolean(MOUNTED_MACHINE_GUN_TAG));
    }

    static long expiryTick(final long launchTick) {
        return launchTick + LIFETIME_TICKS;
    }

    /**
     * The comparison is inclusive: with expiry 1400 the shell is expired at tick 1400, so it lives
     * exactly LIFETIME_TICKS ticks.
     */
    static boolean isExpired(final long now, final long expiryTick) {
        return now >= expiryTick;
    }

    /**
     * Only the first reference adds the radius-0 region ticket. Later calls only raise the count.
     * The result is true on every path.
     */
    private static boolean acquireSharedTicket(final ServerLevel level, final long chunkLong) {
        final Map<Long, Integer> tickets = SHARED_TICKETS.computeIfAbsent(level, ignored -> new HashMap<>());
        final Integer references = tickets.get(chunkLong);
        if (references != null) {
            tickets.put(chunkLong, references + 1);
            return true;
        }
        level.getChunkSource().addRegionTicket(TICKET, new ChunkPos(chunkLong),
                0, chunkLong, true);
        tickets.put(chunkLong, 1);
        return true;
    }

    /**
     * Unknown levels or chunks are ignored. The last reference removes the ticket, and an emptied
     * level map is dropped.
     */
    private static void releaseSharedTicket(final ServerLevel level, final long chunkLong) {
        final Map<Long, Integer> tickets = SHARED_TICKETS.get(level);
        if (tickets == null) return;
        final Integer references = tickets.get(chunkLong);
        if (references == null) return;
        if (references > 1) {
            tickets.put(chunkLong, references - 1);
            return;
        }
        level.getChunkSource().removeRegionTicket(TICKET, new ChunkPos(chunkLong),
                0, chunkLong, true);
        tickets.remove(chunkLong);
        if (tickets.isEmpty()) SHARED_TICKETS.remove(level);
    }

    /**
     * Each recorded chunk had exactly one ticket added, however high its count, so one removal per
     * key matches it.
     */
    private static void releaseAllSharedTickets() {
        for (final var levelEntry : SHARED_TICKETS.entrySet()) {
            final ServerLevel level = levelEntry.getKey();
            for (final long chunkLong : levelEntry.getValue().keySet()) {
                level.getChunkSource().removeRegionTicket(
                        TICKET, new ChunkPos(chunkLong), 0, chunkLong, true);
            }
        }
        SHARED_TICKETS.clear();
    }

    /**
     * Per-shell tracking state. Each key in ticketExpiry stands for exactly one reference counted
     * in SHARED_TICKETS, paired with the game tick at which it may be released.
     */
    private static final class State {
        final ServerLevel level;
        final long expiryTick;
        final Map<Long, Long> ticketExpiry = new HashMap<>();

        State(final ServerLevel level, final long expiryTick) {
            this.level = level;
            this.expiryTick = expiryTick;
        }

        void updateTickets(final Entity shell) {
            final Vec3 position = shell.position();
            final Vec3 velocity = shell.getDeltaMovement();
            // A non-finite position or velocity returns before the pruning loop, so held tickets
            // are neither refreshed nor released on that tick.
            if (!finite(position) || !finite(velocity)) return;
            final Vec3 lookAhead = velocity.scale(FORWARD_TICKET_TICKS);
            // For example, velocity (4, 0, 1) gives look-ahead (12, 0, 3), and 12 / 8 rounds up to
            // 2 samples at fractions 0, 0.5 and 1; there is always at least the start and end
            // point.
            final int samples = Math.min(MAX_TICKETED_PATH_CHUNKS - 1, Math.max(1, Mth.ceil(Math.max(
                            Math.abs(lookAhead.x),
                            Math.abs(lookAhead.z)) / 8.0)));
            final Set<Long> wanted = new HashSet<>();
            for (int sample = 0; sample <= samples; sample++) {
                final double fraction = (double) sample / samples;
                final int blockX = Mth.floor(position.x + lookAhead.x * fraction);
                final int blockZ = Mth.floor(position.z + lookAhead.z * fraction);
                // Shifting floored block coordinates right by 4 gives chunk coordinates, which
                // also works for negative positions.
                wanted.add(ChunkPos.asLong(blockX >> 4, blockZ >> 4));
            }
            final long now = level.getGameTime();
            final long releaseAt = now + TICKET_RELEASE_DELAY_TICKS;
            // A newly wanted chunk takes a shared reference, and an already held one only has its
            // deadline pushed; both get now + 2, for example tick 1002 at tick 1000.
            for (final long chunkLong : wanted) {
                if (!ticketExpiry.containsKey(chunkLong)
                        && acquireSharedTicket(level, chunkLong))
                    ticketExpiry.put(chunkLong, releaseAt);
                else ticketExpiry.put(chunkLong, releaseAt);
            }
            final Iterator<Map.Entry<Long, Long>> iterator = ticketExpiry.entrySet().iterator();
            while (iterator.hasNext()) {
                final var entry = iterator.next();
                // Only chunks not wanted since their deadline are released: a chunk last wanted at
                // tick 1000 is released on the update at tick 1002.
                if (entry.getValue() > now) continue;
                releaseSharedTicket(level, entry.getKey());
                iterator.remove();
            }
        }

        void release() {
            for (final long chunkLong : ticketExpiry.keySet())
                releaseSharedTicket(level, chunkLong);
            ticketExpiry.clear();
        }
    }

    private static boolean finite(final Vec3 vector) {
        return vector != null && Double.isFinite(vector.x)
                && Double.isFinite(vector.y) && Double.isFinite(vector.z);
    }

    private MianbaoAutocannonProjectileLifetimeHandler() {}
}
