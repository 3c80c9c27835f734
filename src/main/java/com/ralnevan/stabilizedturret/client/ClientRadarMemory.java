/*
 * Keeps radar contacts on screen for a while after they drop out of the confirmed list, both for
 * the controller radar and separately for each connected display. Remembered contacts are moved
 * along their last known velocity. RadarContactMemory.update does the keeping and expiry, and the
 * callbacks here rebuild a contact shifted by velocity times elapsed ticks. All memory is tied to
 * the current client level: every entry point goes through level(), which wipes everything when
 * the level changes. The colour helpers make remembered contacts blink.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.content.controller.RadarContactMemory;
import com.ralnevan.stabilizedturret.content.display.ConnectedDisplayBlockEntity;
import com.ralnevan.stabilizedturret.network.TargetLockTelemetry;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

public final class ClientRadarMemory {
    /**
     * One shared memory for the controller radar, keyed by contact UUID.
     */
    private static final RadarContactMemory<UUID, ClientRadarState.Contact> CONTROLLER =
            new RadarContactMemory<>(128);
    /**
     * One memory per display. Weak keys let a display block entity that is no longer referenced
     * elsewhere drop out of the map together with its memory.
     */
    private static final Map<ConnectedDisplayBlockEntity,
            RadarContactMemory<ConnectedDisplayBlockEntity.TargetKey, ConnectedDisplayBlockEntity.Contact>> DISPLAYS =
            new WeakHashMap<>();
    /**
     * Held weakly so an old level is not kept alive. It starts empty, so the first call with no
     * level loaded triggers no clear.
     */
    private static WeakReference<ClientLevel> world = new WeakReference<>(null);
    /**
     * Null means no mode has been seen since the last clear. It is only used to detect a switch
     * between aircraft and ground mode.
     */
    private static Boolean aircraft;

    /**
     * Compares levels by identity. On any change, such as joining another world or disconnecting,
     * it clears the controller memory and every display memory before returning the new level.
     */
    private static ClientLevel level() {
        var current = Minecraft.getInstance().level;
        if (world.get() != current) {
            world = new WeakReference<>(current);
            clear();
            DISPLAYS.clear();
        }
        return current;
    }

    public static void clear() {
        CONTROLLER.clear();
        aircraft = null;
    }

    /**
     * When there is no level or the radar is off, it returns nothing and clears memory, so old
     * contacts do not come back when the radar is switched on again. A mode switch also clears
     * memory. The second argument to update is 60 in aircraft mode and 40 otherwise.
     */
    public static List<ClientRadarState.Contact> controller(
            final Vec3 origin, final List<ClientRadarState.Contact> confirmed) {
        final var current = level();
        if (current == null || !ClientRadarState.isActive()) {
            clear();
            return List.of();
        }
        final var mode = ClientRadarState.isAircraftMode();
        if (aircraft != null && aircraft != mode) clear();
        aircraft = mode;
        return CONTROLLER.update(
                current.getGameTime(),
                mode ? 60 : 40,
                confirmed,
                ClientRadarState.Contact::id,
                (old, ticks) -> {
                    // For example, velocity (0.5, 0, -0.25) over 8 ticks gives offset (4, 0, -2),
                    // and the centre and bounds are moved by that amount.
                    final var offset = old.velocity().scale(ticks);
                    final var center = old.center().add(offset);
                    final var t = old.telemetry();
                    // Distance is recomputed from the current origin to the moved centre, and
                    // height above ground is raised or lowered by the vertical offset. Velocity
                    // and closing rate are kept unchanged.
                    final var telemetry = new TargetLockTelemetry(
                            t.velocity(), origin.distanceTo(center), t.closingRate(),
                            t.heightAboveGround() + offset.y);
                    return new ClientRadarState.Contact(old.id(), center, old.velocity(),
                            old.bounds().move(offset), old.missile(), telemetry);
                });
    }

    public static boolean remembered(final UUID id) { return CONTROLLER.isRemembered(id); }

    /**
     * Drops this display's memory when the display has been removed or its radar memory is off, so
     * it starts empty if it comes back. A memory is created on the first call for each display.
     */
    public static List<ConnectedDisplayBlockEntity.Contact> display(
            final ConnectedDisplayBlockEntity owner,
            final List<ConnectedDisplayBlockEntity.Contact> confirmed) {
        final var current = level();
        if (current == null || owner.isRemoved() || !owner.isRadarMemoryActive()) {
            DISPLAYS.remove(owner);
            return List.of();
        }
        final var memory = DISPLAYS.computeIfAbsent(
                owner, ignored -> new RadarContactMemory<>(128));
        final var origin = owner.getRadarWorldOrigin();
        return memory.update(
                current.getGameTime(), 40,
                confirmed, ConnectedDisplayBlockEntity.Contact::key,
                (old, ticks) -> {
                    // Same extrapolation as the controller: the centre and bounds move by velocity
                    // times ticks, and distance is measured from this display's radar origin.
                    final var offset = old.velocity().scale(ticks);
                    final var center = old.center().add(offset);
                    return new ConnectedDisplayBlockEntity.Contact(
                            old.key(), old.members(), center, old.velocity(),
                            old.bounds().move(offset), origin.distanceTo(center),
                            old.closingRate(), old.missile());
                });
    }

    /**
     * Only contacts that are currently remembered rather than confirmed blink.
     */
    public static int controllerColor(final UUID id, final int color) {
        return remembered(id) ? blink(color) : color;
    }

    public static int displayColor(
            final ConnectedDisplayBlockEntity owner,
            final ConnectedDisplayBlockEntity.Contact contact,
            final int color) {
        // A display with no memory, because it was never updated or was just dropped, always shows
        // the plain colour.
        final var memory = DISPLAYS.get(owner);
        return memory != null && memory.isRemembered(contact.key()) ? blink(color) : color;
    }

    /**
     * Adds the partial tick to game time so the blink phase changes smoothly between ticks. With
     * no level loaded, time is 0.
     */
    private static int blink(final int color) {
        final var mc = Minecraft.getInstance();
        final var time = mc.level == null ? 0D : mc.level.getGameTime()
                + (double) mc.getTimer().getGameTimeDeltaPartialTick(true);
        return RadarContactMemory.blinkColor(color, time);
    }

    private ClientRadarMemory() {}
}
