/*
 * Keeps chunks around each missile's predicted impact point loaded on the server by adding region
 * tickets keyed by the missile UUID. prepare or retarget records a square area and its centre-out
 * chunk plan. tick then issues tickets a few at a time within the shared per-level budget and
 * drops areas left untouched too long, and ready reports when every planned chunk is ticketed and
 * loaded. release and close remove only the tickets that were added, and areas are released while
 * weapon block damage is disabled.
 */
package com.ralnevan.stabilizedturret.content.missile.impact;

import com.ralnevan.stabilizedturret.config.FireControlSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

/** Server-side chunk staging around missile impact areas.
 *
 *  <h2>Budget</h2> New region tickets are capped at {@link #TICKETS_PER_LEVEL_TICK} per level per
 *  game tick, shared by every manager of that level. Areas not touched for
 *  {@code STALE_AREA_TICKS} are released. */
public final class ImpactAreaManager implements AutoCloseable {
    public static final int MAX_RADIUS_CHUNKS = 8;
    public static final int TICKETS_PER_LEVEL_TICK = 2;
    /**
     * 20 * 60 * 6 = 7200 game ticks without prepare or retarget touching the area.
     */
    private static final int STALE_AREA_TICKS = 20 * 60 * 6;
    /**
     * Tickets carry the missile UUID, ordered by UUID comparison, so each missile's tickets are
     * added and removed separately.
     */
    private static final TicketType<UUID> TICKET = TicketType.create(
            "create_fire_control_impact", UUID::compareTo);
    /**
     * Weak keys let an unloaded level's budget be collected. The map is shared by all managers in
     * the process.
     */
    private static final Map<ServerLevel, Budget> BUDGETS = new WeakHashMap<>();

    private static final class Budget {
        /**
         * The game time that remaining belongs to; Long.MIN_VALUE forces a refill on first use.
         */
        private long tick = Long.MIN_VALUE;
        private int remaining;
    }

    private static final class Area {
        private Vec3 target;
        private final ChunkPos center;
        private final int radius;
        private final List<ChunkPos> plan;
        /**
         * Chunks that actually received a ticket, and only these are removed on release.
         */
        private final Set<ChunkPos> ticketed = new HashSet<>();
        private long lastTouched;
        /**
         * Index of the next plan entry to ticket; the area is fully requested once it reaches
         * plan.size().
         */
        private int nextTicket;

        private Area(Vec3 target, ChunkPos center, int radius, List<ChunkPos> plan, long tick) {
            this.target = target; this.center = center; this.radius = radius;
            this.plan = plan; this.lastTouched = tick;
        }
    }

    private final ServerLevel level;
    private final Map<UUID, Area> areas = new HashMap<>();

    public ImpactAreaManager(ServerLevel level) {
        this.level = Objects.requireNonNull(level);
    }

    public void prepare(UUID missile, Vec3 target, int chunkRadius) {
        if (missile == null || !finite(target)) return;
        if (!FireControlSettings.weaponBlockDamageEnabled()) {
            release(missile);
            return;
        }
        // Radius is clamped to 1..8 chunks, so a request of 0 becomes 1 and a request of 20
        // becomes 8.
        final int radius = Math.max(1, Math.min(MAX_RADIUS_CHUNKS, chunkRadius));
        final ChunkPos center = chunkAt(target);
        final Area current = areas.get(missile);
        // An unchanged centre and radius only refresh the target and touch time, keeping the
        // tickets already issued.
        if (current != null && current.center.equals(center) && current.radius == radius) {
            current.target = target;
            current.lastTouched = level.getGameTime();
            return;
        }
        // Any other change drops the old tickets and starts a fresh plan from its first entry.
        release(missile);
        areas.put(missile, new Area(target, center, radius, plan(center, radius),
                level.getGameTime()));
    }

    /** Updates the target; a target in another chunk re-prepares the area around it. */
    public void retarget(UUID missile, Vec3 target) {
        if (missile == null || !finite(target)) return;
        final Area area = areas.get(missile);
        if (area == null) return;
        if (!area.center.equals(chunkAt(target))) {
            // Re-preparing keeps the area's clamped radius but moves the centre, releasing the old
            // tickets.
            prepare(missile, target, area.radius);
        } else {
            area.target = target;
            area.lastTouched = level.getGameTime();
        }
    }

    /** Drops stale areas and adds pending tickets within the shared per-level budget. */
    public void tick() {
        if (areas.isEmpty()) return;
        // Disabling block damage mid-flight releases every area along with its tickets.
        if (!FireControlSettings.weaponBlockDamageEnabled()) {
            close();
            return;
        }
        final Budget budget = BUDGETS.computeIfAbsent(level, ignored -> new Budget());
        final long now = level.getGameTime();
        // The first manager to tick a level at a given game time refills the shared budget to 2.
        // Managers that tick later see whatever is left.
        if (budget.tick != now) {
            budget.tick = now;
            budget.remaining = TICKETS_PER_LEVEL_TICK;
        }

        final var iterator = areas.entrySet().iterator();
        while (iterator.hasNext()) {
            final var entry = iterator.next();
            final Area area = entry.getValue();
            // Stale areas are removed and release their tickets before any new ticket is spent on
            // them.
            if (now - area.lastTouched > STALE_AREA_TICKS) {
                removeTickets(entry.getKey(), area);
                iterator.remove();
                continue;
            }
            // Areas are served in map iteration order, so one area may use a tick's whole budget
            // before another gets any.
            while (budget.remaining > 0 && area.nextTicket < area.plan.size()) {
                final ChunkPos position = area.plan.get(area.nextTicket++);
                if (area.ticketed.add(position)) {
                    level.getChunkSource().addRegionTicket(
                            TICKET, position, 0, entry.getKey(), true);
                    budget.remaining--;
                }
            }
        }
    }

    /**
     * Requires the whole plan to be ticketed and every planned chunk to be present, without
     * loading any of them.
     */
    public boolean ready(UUID missile) {
        final Area area = areas.get(missile);
        if (area == null || area.nextTicket < area.plan.size()) return false;
        for (ChunkPos position : area.plan) {
            if (level.getChunkSource().getChunkNow(position.x, position.z) == null) return false;
        }
        return true;
    }

    public boolean contains(UUID missile, Vec3 position) {
        final Area area = areas.get(missile);
        if (area == null || !finite(position)) return false;
        final ChunkPos chunk = chunkAt(position);
        // Square area check in chunk coordinates: with centre chunk (10, 5) and radius 2, chunks
        // with x 8..12 and z 3..7 are inside.
        return Math.abs(chunk.x - area.center.x) <= area.radius
                && Math.abs(chunk.z - area.center.z) <= area.radius;
    }

    /** Point where the segment first enters the area horizontally; {@code to} if it never does,
     *  {@code from} if it already starts inside. */
    public Vec3 segmentStart(UUID missile, Vec3 from, Vec3 to) {
        final Area area = areas.get(missile);
        if (area == null || !finite(from) || !finite(to) || contains(missile, from)) return from;
        double lower = 0.0;
        double upper = 1.0;
        // Block-coordinate bounds of the square: centre x 10 with radius 2 gives minX 128 and maxX
        // just under 208, and the small offset keeps maxX inside the last chunk.
        final double minX = (area.center.x - area.radius) << 4;
        final double maxX = ((area.center.x + area.radius + 1) << 4) - 1.0E-5;
        final double minZ = (area.center.z - area.radius) << 4;
        final double maxZ = ((area.center.z + area.radius + 1) << 4) - 1.0E-5;
        final Vec3 delta = to.subtract(from);

        // Slab clipping narrows the segment parameter on x and then on z, ignoring y. An empty
        // range means the segment never enters the area.
        double[] range = clipAxis(from.x, delta.x, minX, maxX, lower, upper);
        if (range == null) return to;
        lower = range[0]; upper = range[1];
        range = clipAxis(from.z, delta.z, minZ, maxZ, lower, upper);
        if (range == null) return to;
        // The entry parameter is clamped to [0,1] before it scales the segment.
        return from.add(delta.scale(Math.max(0.0, Math.min(1.0, range[0]))));
    }

    public void release(UUID missile) {
        final Area area = areas.remove(missile);
        if (area != null) removeTickets(missile, area);
    }

    @Override public void close() {
        // Iterates over a copy because release removes entries from areas.
        for (UUID missile : new ArrayList<>(areas.keySet())) release(missile);
    }

    private void removeTickets(UUID missile, Area area) {
        for (ChunkPos position : area.ticketed) {
            level.getChunkSource().removeRegionTicket(TICKET, position, 0, missile, true);
        }
    }

    private static ChunkPos chunkAt(Vec3 position) {
        // Flooring before the shift maps negative coordinates correctly, so x = -0.5 floors to -1
        // and lands in chunk -1.
        return new ChunkPos((int) Math.floor(position.x) >> 4, (int) Math.floor(position.z) >> 4);
    }

    private static boolean finite(Vec3 value) {
        return value != null && Double.isFinite(value.x)
                && Double.isFinite(value.y) && Double.isFinite(value.z);
    }

    private static double[] clipAxis(double start, double delta, double min, double max,
                                     double lower, double upper) {
        // A segment parallel to this axis keeps the current range when its start lies within the
        // slab, and misses otherwise.
        if (Math.abs(delta) < 1.0E-12) return start < min || start > max ? null
                : new double[]{lower, upper};
        // These are the parameters where the line crosses each slab face. They are swapped when
        // delta is negative, so near stays the entry point.
        double near = (min - start) / delta;
        double far = (max - start) / delta;
        if (near > far) { final double swap = near; near = far; far = swap; }
        lower = Math.max(lower, near);
        upper = Math.min(upper, far);
        return lower <= upper ? new double[]{lower, upper} : null;
    }

    /** Chunks in square rings from the centre outward. */
    private static List<ChunkPos> plan(ChunkPos center, int radius) {
        // Ring distance is the Chebyshev distance from the centre, so nearer chunks are ticketed
        // first. Radius 1 gives the centre and then its 8 neighbours, 9 chunks in all.
        final List<ChunkPos> out = new ArrayList<>((radius * 2 + 1) * (radius * 2 + 1));
        for (int distance = 0; distance <= radius; distance++) {
            for (int x = center.x - distance; x <= center.x + distance; x++) {
                for (int z = center.z - distance; z <= center.z + distance; z++) {
                    if (Math.max(Math.abs(x - center.x), Math.abs(z - center.z)) == distance) {
                        out.add(new ChunkPos(x, z));
                    }
                }
            }
        }
        return out;
    }
}
