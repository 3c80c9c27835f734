/*
 * Attaches guided missiles that enter a server level to a fire-control controller, then steers
 * them each server tick along that controller's measured aim beam. Each missile's persistent data
 * holds its controller position, sub-level id and age, so a reloaded missile can find its
 * controller again. If that controller is not loaded yet, the missile waits in RECOVERING, holding
 * chunk tickets, until the controller appears or the lifetime runs out. Both maps are
 * identity-keyed and only touched inside synchronized blocks. recoverPending runs at the start of
 * each tick, so a missile moved into GUIDED is also handled by the guidance loop in that same
 * tick.
 */
package com.ralnevan.stabilizedturret.content.controller;

import com.ralnevan.stabilizedturret.StabilizedTurret;
import com.ralnevan.stabilizedturret.content.iff.FireControlMissileOwnership;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "create_fire_control")
public final class MianbaoMissileGuidanceHandler {
    /**
     * Lifetime cap in ticks (400 is 20 seconds at 20 ticks per second), shared by both tracking
     * maps and carried across reloads through AGE_TAG.
     */
    private static final int MAX_LIFETIME_TICKS = 400;
    /**
     * Each tracking state's MissileChunkTickets uses this ticket type, which is keyed by UUID and
     * ordered by UUID comparison.
     */
    private static final TicketType<UUID> MISSILE_TICKET =
            TicketType.create("create_fire_control_guided_missile", java.util.UUID::compareTo);
    /**
     * Keyed by entity identity rather than equals, so each entry belongs to one exact entity
     * instance; values hold the controller and the running age.
     */
    private static final Map<Entity, GuidanceState> GUIDED = new IdentityHashMap<>();
    /**
     * Missiles restored from saved data whose controller was not loaded when they joined; they age
     * and hold tickets here until recoverPending finds the controller.
     */
    private static final Map<Entity, PendingRecovery> RECOVERING = new IdentityHashMap<>();
    /**
     * Persistent-data keys for restoring the link. The sub-level UUID is written only when the
     * controller has one, while the Known flag records that the sub-level was checked at all.
     */
    private static final String CONTROLLER_POS_TAG = "CreateFireControlGuidedController";
    private static final String CONTROLLER_SUBLEVEL_TAG = "CreateFireControlGuidedControllerSubLevel";
    private static final String CONTROLLER_SUBLEVEL_KNOWN_TAG = "CreateFireControlGuidedControllerSubLevelKnown";
    private static final String AGE_TAG = "CreateFireControlGuidedAge";

    /**
     * Runs only on the server, and only for guided missiles. A missile with the guided flag and a
     * saved position is reattached if that controller is loaded; otherwise it is parked in
     * RECOVERING and the method returns. A missile without saved data gets a controller from
     * findForMianbaoMissile and stays unguided if none is found.
     */
    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()
                || !MianbaoMissileCompat.isGuidedMissile(event.getEntity())) {
            return;
        }
        Entity missile = event.getEntity();
        CompoundTag data = missile.getPersistentData();
        // Both the flag and the position are needed; a flag without a position is handled like a
        // new missile.
        boolean restoring = data.getBoolean("CreateFireControlGuided")
                && data.contains(CONTROLLER_POS_TAG);
        StabilizerControllerBlockEntity controller = null;
        if (restoring) {
            // Together with subLevelId this tells the lookup apart: Known true with no UUID means
            // the controller had no sub-level id, while Known false means nothing was recorded.
            boolean exact = data.getBoolean(CONTROLLER_SUBLEVEL_KNOWN_TAG);
            UUID subLevelId = data.hasUUID(CONTROLLER_SUBLEVEL_TAG)
                    ? data.getUUID(CONTROLLER_SUBLEVEL_TAG)
                    : null;
            controller = ControllerTracker.findLoadedForMissile(missile,
                    BlockPos.of(data.getLong(CONTROLLER_POS_TAG)), subLevelId, exact);
            if (controller == null) {
                PendingRecovery recovery = new PendingRecovery(
                        BlockPos.of(data.getLong(CONTROLLER_POS_TAG)), subLevelId, exact,
                        Math.max(0, data.getInt(AGE_TAG)));
                // Tickets are taken at once so the missile's chunks stay loaded while it waits for
                // its controller.
                recovery.updateTickets(missile);
                synchronized (RECOVERING) {
                    RECOVERING.put(missile, recovery);
                }
                return;
            }
        }
        if (controller == null) {
            controller = ControllerTracker.findForMianbaoMissile(missile);
        }
        if (controller == null) {
            return;
        }
        GuidanceState state = new GuidanceState(controller);
        // The age resumes from saved data, so the 400-tick limit covers the whole flight across
        // reloads.
        state.ageTicks = Math.max(0, missile.getPersistentData().getInt(AGE_TAG));
        state.updateTickets(missile);
        synchronized (GUIDED) {
            GUIDED.put(missile, state);
        }
        // These writes make a later reload take the restoring branch above.
        missile.getPersistentData().putBoolean("CreateFireControlGuided", true);
        missile.getPersistentData().putLong(CONTROLLER_POS_TAG, controller.getBlockPos().asLong());
        saveControllerOwner(missile, controller);
        FireControlMissileOwnership.markController(missile, controller);
        StabilizedTurret.LOGGER.debug("Attached Mianbao missile {} to fire-control computer at {}",
                event.getEntity().getUUID(), controller.getBlockPos());
    }

    /**
     * Binds the missile to the given controller whatever its earlier state. Any pending recovery
     * and any previous guidance state is dropped, and its tickets are released, so each missile
     * holds only one ticket set. Returns false for null arguments, the client side or a missile
     * that is not guided.
     */
    public static boolean adopt(Entity missile, StabilizerControllerBlockEntity controller) {
        if (missile == null || controller == null || missile.level().isClientSide()
                || !MianbaoMissileCompat.isGuidedMissile(missile)) {
            return false;
        }
        PendingRecovery recovery;
        synchronized (RECOVERING) {
            recovery = RECOVERING.remove(missile);
        }
        if (recovery != null) {
            recovery.releaseTickets();
        }
        GuidanceState state = new GuidanceState(controller);
        state.ageTicks = Math.max(0, missile.getPersistentData().getInt(AGE_TAG));
        state.updateTickets(missile);
        synchronized (GUIDED) {
            // put returns the replaced state, whose tickets are released while still inside the
            // lock.
            GuidanceState previous = GUIDED.put(missile, state);
            if (previous != null) {
                previous.releaseTickets();
            }
        }
        CompoundTag data = missile.getPersistentData();
        data.putBoolean("CreateFireControlGuided", true);
        data.putLong(CONTROLLER_POS_TAG, controller.getBlockPos().asLong());
        saveControllerOwner(missile, controller);
        FireControlMissileOwnership.markController(missile, controller);
        StabilizedTurret.LOGGER.debug(
                "Explicitly adopted Mianbao missile {} for fire-control computer at {}",
                missile.getUUID(), controller.getBlockPos());
        return true;
    }

    public static boolean hasAnyGuidedMissile() {
        synchronized (GUIDED) {
            return !GUIDED.isEmpty();
        }
    }

    /**
     * True when a guided missile in the same root level is within 0.5 blocks of the position
     * (squared distance under 0.25). Both the entity's own position and its world position are
     * checked; for example, a distance of 0.4 gives 0.16 and matches.
     */
    public static boolean hasGuidedMissileNear(ServerLevel level, Vec3 position) {
        synchronized (GUIDED) {
            for (Entity missile : GUIDED.keySet()) {
                if (missile == null) {
                    continue;
                }
                ServerLevel root = MianbaoMissileCompat.getRootServerLevel(missile);
                if (root == level && (missile.position().distanceToSqr(position) < 0.25D
                        || MianbaoMissileCompat.getWorldPosition(missile)
                                .distanceToSqr(position) < 0.25D)) {
                    return true;
                }
            }
            return false;
        }
    }
    /**
     * Per missile, in order: drop dead ones, catch up a missed native tick, refresh tickets, cap
     * "fadongji1", age it, self-destruct at the cap, save the age, and steer it only when its
     * controller is present and ready.
     */
    @SubscribeEvent
    public static void onServerTickPost(ServerTickEvent.Post event) {
        recoverPending();
        // Built fresh each tick, so each controller's aim is read once however many missiles it
        // guides; a null beam is cached too, so it is not recomputed.
        Map<StabilizerControllerBlockEntity, AimBeam> beamCache =
                new IdentityHashMap<>();
        synchronized (GUIDED) {
            var iterator = GUIDED.entrySet().iterator();
            while (iterator.hasNext()) {
            var entry = iterator.next();
            Entity missile = entry.getKey();
            GuidanceState state = entry.getValue();
            StabilizerControllerBlockEntity controller = state.controller;
            // Tickets are released before removal so the missile's chunks are no longer held.
            if (missile == null || missile.isRemoved() || !missile.isAlive()) {
                state.releaseTickets();
                iterator.remove();
                continue;
            }
            MianbaoMissileCompat.advanceIfNativeTickMissed(missile);
            state.updateTickets(missile);

            double nativeAge = missile.getPersistentData().getDouble("fadongji1");
            // Any value above 100.0 is written back as 100.0 each tick.
            if (nativeAge > 100.0D) {
                missile.getPersistentData().putDouble("fadongji1", 100.0D);
            }
            state.ageTicks++;
            // For example, a saved age of 399 becomes 400 here and the missile is destroyed before
            // its age is saved.
            if (state.ageTicks >= MAX_LIFETIME_TICKS) {
                selfDestruct(missile);
                state.releaseTickets();
                iterator.remove();
                continue;
            }
            missile.getPersistentData().putInt(AGE_TAG, state.ageTicks);
            // Without a usable controller the missile still ages and keeps its tickets, but its
            // velocity is left alone.
            if (controller == null || controller.isRemoved()
                    || !controller.isMianbaoMissileGuidanceReady()) {
                continue;
            }
            AimBeam beam = beamCache.containsKey(controller)
                    ? beamCache.get(controller)
                    : null;
            if (!beamCache.containsKey(controller)) {
                Vec3 origin = controller.getMeasuredAimOrigin();
                Vec3 direction = controller.getMeasuredAimDirection();
                // The beam is null when the origin or direction is missing, or when the direction
                // is too short to normalize (squared length under 1e-8).
                beam = origin == null || direction == null || direction.lengthSqr() < 1.0E-8D
                        ? null
                        : new AimBeam(origin, direction.normalize());
                beamCache.put(controller, beam);
            }
            if (beam == null) {
                continue;
            }
            Vec3 missilePosition = MianbaoMissileCompat.getWorldPosition(missile);
            Vec3 currentVelocity = MianbaoMissileCompat.getWorldVelocity(missile);
            double speed = currentVelocity.length();
            // For a missile starting at age 0, the ticks where the age becomes 1 and 2 are not
            // steered; steering begins at age 3.
            if (state.ageTicks < 3) {
                continue;
            }
            // A near-zero speed is replaced with 1.0, so guide is given a usable speed.
            if (speed < 1.0E-4D) {
                speed = 1.0D;
            }
            // guide builds the new velocity from the missile's position and velocity, the beam and
            // the speed to hold.
            Vec3 velocity = BeamRidingGuidance.guide(missilePosition, currentVelocity,
                    beam.origin(), beam.direction(), speed);
            // Disable gravity so the guided velocity is not bent into an arc.
            missile.setNoGravity(true);
            MianbaoMissileCompat.setWorldVelocity(missile, velocity);
            }
        }
    }

    /**
     * Always broadcasts the explosion effect and discards the missile. The block-breaking
     * explosion of power 2 happens only when the root level exists and the chunks within 2 blocks
     * of the position are loaded.
     */
    private static void selfDestruct(Entity missile) {
        MianbaoMissileEffects.broadcastExplosion(missile, 2.0F, false);
        ServerLevel serverLevel = MianbaoMissileCompat.getRootServerLevel(missile);
        if (serverLevel != null) {
            Vec3 position = MianbaoMissileCompat.getWorldPosition(missile);
            if (MianbaoMissileCompat.areRootChunksLoaded(missile, position, 2.0D)) {
                serverLevel.explode(null, position.x, position.y, position.z, 2.0F,
                        Level.ExplosionInteraction.BLOCK);
            }
        }
        missile.discard();
    }

    private record AimBeam(Vec3 origin, Vec3 direction) {
    }

    /** Records the controller's sub-level id, or its absence, for later recovery. */
    private static void saveControllerOwner(Entity missile,
            StabilizerControllerBlockEntity controller) {
        // The Known flag is set even when the id is null, so a restore can tell "no sub-level"
        // from "never recorded".
        UUID subLevelId = ControllerTracker.controllerSubLevelId(controller);
        missile.getPersistentData().putBoolean(CONTROLLER_SUBLEVEL_KNOWN_TAG, true);
        if (subLevelId != null) {
            missile.getPersistentData().putUUID(CONTROLLER_SUBLEVEL_TAG, subLevelId);
        } else {
            // Removes any id left over from an earlier controller.
            missile.getPersistentData().remove(CONTROLLER_SUBLEVEL_TAG);
        }
    }

    /**
     * Ages pending missiles and saves that age, self-destructs them at the cap, and retries the
     * saved controller lookup. When the controller is found, the missile moves to GUIDED with the
     * same age and is marked as owned by it.
     */
    private static void recoverPending() {
        synchronized (RECOVERING) {
        var iterator = RECOVERING.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            Entity missile = entry.getKey();
            PendingRecovery recovery = entry.getValue();
            if (missile == null || missile.isRemoved() || !missile.isAlive()) {
                recovery.releaseTickets();
                iterator.remove();
                continue;
            }
            MianbaoMissileCompat.advanceIfNativeTickMissed(missile);
            recovery.updateTickets(missile);

            recovery.ageTicks++;
            missile.getPersistentData().putInt(AGE_TAG, recovery.ageTicks);
            if (recovery.ageTicks >= MAX_LIFETIME_TICKS) {
                selfDestruct(missile);
                recovery.releaseTickets();
                iterator.remove();
                continue;
            }
            StabilizerControllerBlockEntity controller =
                    ControllerTracker.findLoadedForMissile(missile, recovery.controllerPos,
                            recovery.subLevelId, recovery.exactSubLevel);
            if (controller == null) {
                continue;
            }
            GuidanceState state = new GuidanceState(controller);
            state.ageTicks = recovery.ageTicks;
            // New tickets are taken before the old ones are released, so the chunks are never left
            // without a ticket.
            state.updateTickets(missile);
            recovery.releaseTickets();
            // The only nested locking, always RECOVERING then GUIDED; other methods take the two
            // locks one after the other.
            synchronized (GUIDED) {
                GUIDED.put(missile, state);
            }
            FireControlMissileOwnership.markController(missile, controller);
            iterator.remove();
            }
        }
    }

    /**
     * Saved lookup keys for the missing controller, plus the missile's own ticket set and running
     * age.
     */
    private static final class PendingRecovery {
        final BlockPos controllerPos;
        final UUID subLevelId;
        final boolean exactSubLevel;
        final MissileChunkTickets chunkTickets = new MissileChunkTickets(MISSILE_TICKET);
        int ageTicks;

        PendingRecovery(BlockPos controllerPos, UUID subLevelId, boolean exactSubLevel,
                int ageTicks) {
            this.controllerPos = controllerPos;
            this.subLevelId = subLevelId;
            this.exactSubLevel = exactSubLevel;
            this.ageTicks = ageTicks;
        }

        void updateTickets(Entity missile) {
            chunkTickets.update(missile, null);
        }

        void releaseTickets() {
            chunkTickets.release();
        }
    }

    /**
     * Live link from a missile to its controller, with the age and ticket set used by the tick
     * loop.
     */
    private static final class GuidanceState {
        private final StabilizerControllerBlockEntity controller;
        private final MissileChunkTickets chunkTickets =
                new MissileChunkTickets(MISSILE_TICKET);
        private int ageTicks;

        private GuidanceState(StabilizerControllerBlockEntity controller) {
            this.controller = controller;
        }

        private void updateTickets(Entity missile) {
            chunkTickets.update(missile, null);
        }

        private void releaseTickets() {
            chunkTickets.release();
        }
    }

    /**
     * The maps are static, so tickets are released and both maps cleared on stop; otherwise
     * entries would outlive the server.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        synchronized (RECOVERING) {
            for (PendingRecovery state : RECOVERING.values()) {
                state.releaseTickets();
            }
            RECOVERING.clear();
        }
        synchronized (GUIDED) {
            for (GuidanceState state : GUIDED.values()) {
                state.releaseTickets();
            }
            GUIDED.clear();
        }
    }

    private MianbaoMissileGuidanceHandler() {
    }
}
