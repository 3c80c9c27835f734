/*
 * Keeps one State per stabilizer controller, keyed by identity. Shots launched for a controller
 * are added to its selection. Each server tick, after the other tick handlers, the selected shot's
 * pose is sent to that controller's weapon-view operator. When the viewer changes or the shot
 * disappears, an empty payload clears the view. A state is dropped once its controller is removed
 * or it has neither a viewer nor a latest shot, and all states are cleared when the server stops.
 */
package com.ralnevan.stabilizedturret.content.controller;

import com.ralnevan.stabilizedturret.network.WeaponViewPayload;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Streams the selected airborne shot's pose to each controller's weapon-view operator. */
@EventBusSubscriber(modid = "create_fire_control")
public final class AirborneWeaponViewHandler {

    /**
     * The three-argument form uses a scale of 1.
     */
    public record Pose(
            ResourceLocation type, Vec3 position, Vec3 velocity, float scale
    ) {
        public Pose(ResourceLocation type, Vec3 position, Vec3 velocity) {
            this(type, position, velocity, 1.0F);
        }
    }

    /**
     * The pose supplier returns null once the shot is gone, and tick uses that to drop the shot.
     */
    private record Shot(UUID id, Supplier<Pose> pose) {
    }

    private static final class State {
        final WeaponViewSelection<Shot> selection = new WeaponViewSelection<>();
        /**
         * Operator seen on the previous tick, compared by reference to detect a change.
         */
        ServerPlayer viewer;
        /**
         * Id of the last shot sent to the viewer; while it is non-null, the client holds a view
         * that leave must clear.
         */
        UUID sentId;
    }

    private static final Map<StabilizerControllerBlockEntity, State> STATES =
            new IdentityHashMap<>();
    /**
     * Holds the controller whose fire action is running on the current thread.
     */
    private static final ThreadLocal<StabilizerControllerBlockEntity> LAUNCH =
            new ThreadLocal<>();

    /** Runs the fire action with the controller recorded as the launching controller. */
    public static boolean launch(
            StabilizerControllerBlockEntity controller, Supplier<Boolean> fire
    ) {
        // The previous value is restored afterwards, so a nested launch keeps the outer
        // controller.
        StabilizerControllerBlockEntity previous = LAUNCH.get();
        LAUNCH.set(controller);
        try {
            return fire.get();
        } finally {
            if (previous == null) {
                LAUNCH.remove();
            } else {
                LAUNCH.set(previous);
            }
        }
    }

    static StabilizerControllerBlockEntity launchingController() {
        return LAUNCH.get();
    }

    /**
     * A state is created only when an operator exists, so that tick starts streaming for this
     * controller.
     */
    static void observeControllerInput(StabilizerControllerBlockEntity controller) {
        if (!STATES.containsKey(controller) && controller.getWeaponViewOperator() != null) {
            STATES.put(controller, new State());
        }
    }

    static void launched(
            StabilizerControllerBlockEntity controller, UUID id, Supplier<Pose> pose
    ) {
        // Client-side controllers are ignored; only server states are tracked.
        if (controller == null || controller.getLevel() == null
                || controller.getLevel().isClientSide) {
            return;
        }
        STATES.computeIfAbsent(controller, ignored -> new State())
                .selection.launched(new Shot(id, pose));
    }

    /**
     * The pose becomes null once the missile entity is removed.
     */
    static void launched(StabilizerControllerBlockEntity controller, Entity missile) {
        launched(controller, missile.getUUID(),
                () -> missile.isRemoved() ? null : new Pose(
                        BuiltInRegistries.ENTITY_TYPE.getKey(missile.getType()),
                        MianbaoMissileCompat.getWorldPosition(missile),
                        MianbaoMissileCompat.getWorldVelocity(missile),
                        MianbaoRackScale.get(missile)));
    }

    /**
     * LOWEST priority places this after other post-tick handlers.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tick(ServerTickEvent.Post event) {
        if (STATES.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<StabilizerControllerBlockEntity, State>> iterator =
                STATES.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<StabilizerControllerBlockEntity, State> entry = iterator.next();
            StabilizerControllerBlockEntity controller = entry.getKey();
            State state = entry.getValue();
            Shot latest = state.selection.latest();
            // A latest shot whose pose is gone is removed before selecting.
            if (latest != null && latest.pose.get() == null) {
                state.selection.removed(latest);
            }
            ServerPlayer viewer = controller.isRemoved()
                    ? null : controller.getWeaponViewOperator();
            // leave runs while state.viewer still points at the old viewer, so the clear payload
            // reaches that player; hold is reset before it is set for the new viewer.
            if (viewer != state.viewer) {
                leave(state);
                state.selection.hold(false);
                state.viewer = viewer;
            }
            state.selection.hold(viewer != null);
            Shot shot = state.selection.selected();
            Pose pose = shot == null ? null : shot.pose.get();
            // A selected shot that has vanished is removed, and the else branch below clears the
            // view.
            if (shot != null && pose == null) {
                state.selection.removed(shot);
            }
            if (viewer != null && pose != null) {
                // The current game time is sent with the pose.
                PacketDistributor.sendToPlayer(viewer, new WeaponViewPayload(
                        viewer.level().dimension().location(), shot.id, pose.type, pose.position,
                        pose.velocity, viewer.level().getGameTime(), pose.scale), new CustomPacketPayload[0]);
                state.sentId = shot.id;
            } else if (state.sentId != null) {
                leave(state);
            }
            // && binds tighter than ||, so the state is also dropped when there is no viewer and
            // no latest shot.
            if (controller.isRemoved() || controller.getLevel() == null
                    || viewer == null && state.selection.latest() == null) {
                iterator.remove();
            }
        }
    }

    private static void leave(State state) {
        // A clear is sent only if a pose was actually sent to this viewer.
        if (state.viewer != null && state.sentId != null) {
            PacketDistributor.sendToPlayer(state.viewer, new WeaponViewPayload(
                    state.viewer.level().dimension().location(), null, null, Vec3.ZERO,
                    Vec3.ZERO, 0L), new CustomPacketPayload[0]);
        }
        state.sentId = null;
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        STATES.clear();
        // remove only affects the thread that handles the stopping event.
        LAUNCH.remove();
    }

    private AirborneWeaponViewHandler() {
    }
}
