/*
 * Coordinates door-to-rack bindings and the controlled launches that open doors before a rack
 * fires. Bindings are door/rack reference pairs kept in per-level saved data; toggleBinding
 * creates them, and they are pruned when a door or rack is removed or found stale. defer collects
 * the door rows bound to a rack, holds each door open and queues a Launch in the in-memory ACTIVE
 * map. The level tick then runs fire once all held doors are fully open, or blocked if a door is
 * removed or the deadline passes, and releases the doors CLOSE_DELAY ticks later.
 */
package com.ralnevan.stabilizedturret.content.magazine;

import com.ralnevan.stabilizedturret.content.controller.BindingRef;
import com.ralnevan.stabilizedturret.content.controller.MianbaoAircraftCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Registered on the event bus so removeRack, tick and unload run as static event handlers.
 */
@EventBusSubscriber(modid = "create_fire_control")
public final class FoldingMagazineLaunches {
    /**
     * Ticks a launch waits after firing or being blocked before its doors are released; it also
     * adds slack to the launch deadline.
     */
    private static final int CLOSE_DELAY = 2;
    private static final String DATA_NAME = "create_fire_control_folding_magazine_racks";
    private static final SavedData.Factory<Links> FACTORY = new SavedData.Factory<>(Links::new, Links::load);
    /**
     * In-memory launches per server level. A level's entry is removed once its list empties or the
     * level unloads, and this map is never written to saved data.
     */
    private static final Map<ServerLevel, List<Launch>> ACTIVE = new HashMap<>();
    private static final ResourceLocation EMPTY_RACK = ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", "rack");

    /** Rack blocks that can be bound to a folding magazine. */
    public static boolean supportsRack(BlockState state) {
        // Accepts only blocks from this namespace: the three named rack types, or any block the
        // compat helper counts as a variant of the plain rack.
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return id.getNamespace().equals("mianbaos_modernwarfare") && switch (id.getPath()) {
            case "stacked_double_rack", "stacked_triple_rack", "dual_air_to_air_rack" -> true;
            default -> MianbaoAircraftCompat.isSameRackVariant(EMPTY_RACK, id);
        };
    }

    /** Toggles the binding between a door and a rack; returns whether the pair is bound afterwards. */
    public static boolean toggleBinding(ServerLevel level, BindingRef door, BindingRef rack) {
        // computeIfAbsent creates the saved data on the first binding; the other methods use get
        // and treat a missing store as having no bindings.
        Links links = level.getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
        Link pair = new Link(door, rack);
        links.setDirty();
        for (Iterator<Link> iterator = links.pairs.iterator(); iterator.hasNext();) {
            Link previous = iterator.next();
            if (!previous.equals(pair))
                continue;

            // A matching pair is always removed first; because the set keeps insertion order, a
            // replaced stale pair moves to the end.
            iterator.remove();
            // A live pair is unbound; a stale one is replaced by the fresh pair.
            if (previous.door.isSameTarget(level) && previous.rack.isSameTarget(level))
                return false;
            break;
        }
        // Reached when no equal pair existed or a stale one was dropped, so the pair is bound
        // afterwards.
        links.pairs.add(pair);
        return true;
    }

    public static List<BindingRef> boundDoors(ServerLevel level, BindingRef rack) {
        Links links = level.getDataStorage().get(FACTORY, DATA_NAME);
        if (links == null)
            return List.of();

        // Returns only pairs whose rack equals the argument and whose two ends still resolve.
        // Stale pairs are filtered out here but stay stored.
        return links.pairs.stream()
            .filter(pair -> pair.rack.equals(rack) && pair.rack.isSameTarget(level) && pair.door.isSameTarget(level))
            .map(Link::door)
            .toList();
    }

    /** Drops bindings anchored at a removed door. */
    static void removeDoor(ServerLevel level, BlockPos pos) {
        Links links = level.getDataStorage().get(FACTORY, DATA_NAME);
        // removeIf returns true only when something was dropped, so the data is marked dirty only
        // on a change.
        if (links != null && links.pairs.removeIf(pair -> pair.door.matches(level, pos)))
            links.setDirty();
    }

    /** Drops bindings of a broken rack. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void removeRack(BlockEvent.BreakEvent event) {
        // Client levels and broken blocks that are not supported racks are ignored; the lowest
        // priority makes this run after higher-priority handlers of the event.
        if (!(event.getLevel() instanceof ServerLevel level) || !supportsRack(event.getState()))
            return;

        Links links = level.getDataStorage().get(FACTORY, DATA_NAME);
        if (links != null && links.pairs.removeIf(pair -> pair.rack.matches(level, event.getPos())))
            links.setDirty();
    }

    /**
     * Controlled launch: opens every door row bound to the rack and runs {@code fire} once all are open,
     * or {@code blocked} if that fails. Returns false when the rack has no bound doors.
     */
    public static boolean defer(ServerLevel level, BindingRef rack, Runnable fire, Runnable blocked) {
        Links links = level.getDataStorage().get(FACTORY, DATA_NAME);
        if (links == null)
            return false;

        Set<FoldingMagazineBlockEntity> doors = new LinkedHashSet<>();
        for (Iterator<Link> iterator = links.pairs.iterator(); iterator.hasNext();) {
            Link link = iterator.next();
            BindingRef boundRack = link.rack;
            // Links are matched by the rack's position, and a link whose rack no longer resolves
            // there is pruned as stale.
            if (!boundRack.matches(level, rack.pos()))
                continue;
            if (!boundRack.isSameTarget(level)) {
                iterator.remove();
                links.setDirty();
                continue;
            }

            BindingRef anchor = link.door;
            // A door in an unloaded chunk cannot be opened. The launch is reported blocked at
            // once, and true is returned because the call was handled without queuing a launch.
            if (!level.hasChunkAt(anchor.pos())) {
                blocked.run();
                return true;
            }
            // A loaded anchor that no longer holds a door entity is pruned.
            if (!(anchor.resolve(level) instanceof FoldingMagazineBlockEntity door)) {
                iterator.remove();
                links.setDirty();
                continue;
            }

            // Each bound anchor expands to its whole row in the door's orientation; the set drops
            // duplicates when several links share a row.
            for (BlockPos member : FoldingMagazineBlock.row(level, anchor.pos(), FoldingMagazineOrientation.of(door.getBlockState())))
                if (level.getBlockEntity(member) instanceof FoldingMagazineBlockEntity connected)
                    doors.add(connected);
        }
        // False tells the caller that no doors are bound, for example when every link was stale
        // and pruned above.
        if (doors.isEmpty())
            return false;

        doors.forEach(door -> door.holdForLaunch(true));

        // Example: at game time 1000 the deadline is 1002 + DURATION. Doors advance two frames per
        // tick, so one opening from frame 0 needs about DURATION / 2 ticks, which leaves slack.
        long deadline = level.getGameTime() + FoldingMagazineGeometry.DURATION + CLOSE_DELAY;
        ACTIVE.computeIfAbsent(level, ignored -> new ArrayList<>()).add(new Launch(doors, fire, blocked, deadline));
        return true;
    }

    /** Whether any active launch holds this door. */
    static boolean isHeld(ServerLevel level, FoldingMagazineBlockEntity door) {
        List<Launch> launches = ACTIVE.get(level);
        // Scans every active launch of the level, so a door shared by two launches stays held
        // until both finish.
        return launches != null && launches.stream().anyMatch(launch -> launch.doors.contains(door));
    }

    /** Adds a new row member to every active launch already holding the source door. */
    static void joinRow(ServerLevel level, FoldingMagazineBlockEntity source, FoldingMagazineBlockEntity member) {
        List<Launch> launches = ACTIVE.get(level);
        if (launches == null)
            return;

        // Set.add returns false for a door already in the launch, so a member is held only when it
        // is newly added to that launch.
        for (Launch launch : launches)
            if (launch.doors.contains(source) && launch.doors.add(member))
                member.holdForLaunch(true);
    }

    @SubscribeEvent
    public static void tick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level))
            return;

        List<Launch> launches = ACTIVE.get(level);
        if (launches == null)
            return;

        long now = level.getGameTime();
        Set<FoldingMagazineBlockEntity> released = new LinkedHashSet<>();
        // Iterates over a copy because finished launches are removed from the live list inside the
        // loop.
        for (Launch launch : List.copyOf(launches)) {
            // Each launch moves through three phases: closesAt stays at Long.MAX_VALUE while
            // waiting, is then set to a release tick after fire or blocked runs once, and the
            // launch is removed when that tick arrives.
            if (launch.closesAt <= now) {
                launches.remove(launch);
                released.addAll(launch.doors);
                continue;
            }
            if (launch.closesAt != Long.MAX_VALUE)
                continue;

            // A removed door or a passed deadline takes precedence over a fully open row, so
            // blocked runs instead of fire.
            if (launch.doors.stream().anyMatch(BlockEntity::isRemoved) || now >= launch.deadline) {
                launch.closesAt = now + CLOSE_DELAY;
                launch.blocked.run();
            } else if (launch.doors.stream().allMatch(door -> door.isFullyOpen(now))) {
                launch.closesAt = now + CLOSE_DELAY;
                launch.fire.run();
            }
        }
        // Doors are released only after all launches are processed, only when no remaining launch
        // still holds them, and never when the door entity is removed.
        for (FoldingMagazineBlockEntity door : released)
            if (!door.isRemoved() && !isHeld(level, door))
                door.holdForLaunch(false);
        // Dropping the empty list lets the early return above skip levels that have no launches.
        if (launches.isEmpty())
            ACTIVE.remove(level);
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        // Launches of the unloading level are discarded without running fire or blocked.
        if (event.getLevel() instanceof ServerLevel level)
            ACTIVE.remove(level);
    }

    private FoldingMagazineLaunches() {}

    private record Link(BindingRef door, BindingRef rack) {}

    private static final class Links extends SavedData {
        /**
         * Insertion-ordered pairs whose equality follows the Link record, so duplicate detection
         * rests on BindingRef equality.
         */
        final Set<Link> pairs = new LinkedHashSet<>();

        static Links load(CompoundTag tag, HolderLookup.Provider registries) {
            Links links = new Links();
            // Each list entry is read as a compound with Door and Rack sub-tags, the same layout
            // save() writes.
            for (Tag entry : tag.getList("Links", 10)) {
                CompoundTag link = (CompoundTag) entry;
                links.pairs.add(new Link(BindingRef.loadTag(link.getCompound("Door")),
                    BindingRef.loadTag(link.getCompound("Rack"))));
            }
            return links;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            ListTag entries = new ListTag();
            for (Link pair : pairs) {
                CompoundTag link = new CompoundTag();
                link.put("Door", pair.door.save());
                link.put("Rack", pair.rack.save());
                entries.add(link);
            }
            tag.put("Links", entries);
            return tag;
        }
    }

    private static final class Launch {
        final Set<FoldingMagazineBlockEntity> doors;
        final Runnable fire;
        final Runnable blocked;
        final long deadline;
        /**
         * Long.MAX_VALUE marks a launch that has not yet fired or been blocked.
         */
        long closesAt = Long.MAX_VALUE;

        Launch(Set<FoldingMagazineBlockEntity> doors, Runnable fire, Runnable blocked, long deadline) {
            this.doors = doors;
            this.fire = fire;
            this.blocked = blocked;
            this.deadline = deadline;
        }
    }
}
