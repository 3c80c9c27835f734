/*
 * Remembers, per stabilizer controller, the radar contact last locked and the one last selected,
 * so a target that briefly stops resolving is kept for a short grace period. updateLock and
 * updateSelection are fed the contact visible this tick plus the game time. displayLock reports
 * the controller's own lock, or the remembered lock while it is still inside the hold window.
 * State sits in a weak map keyed by controller, so entries go once the controller is otherwise
 * unreferenced; clear and clearLock drop them explicitly.
 */
package com.ralnevan.stabilizedturret.content.controller;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public final class RadarLockMemory {
    /**
     * Weak keys mean a remembered lock never keeps an unloaded controller alive.
     */
    private static final Map<StabilizerControllerBlockEntity, State> STATES = new WeakHashMap<>();

    /**
     * A contact id and the game tick at which it was last confirmed.
     */
    private record Intent(UUID id, long seen) {
    }

    private static final class State {
        Intent lock;
        Intent selection;
    }

    public static void clear(StabilizerControllerBlockEntity controller) {
        STATES.remove(controller);
    }

    public static void clearLock(StabilizerControllerBlockEntity controller) {
        State state = STATES.get(controller);
        if (state != null) {
            state.lock = null;
        }
    }

    /**
     * Grace period in ticks: 60 in aircraft radar mode, otherwise 40.
     */
    private static int hold(StabilizerControllerBlockEntity controller) {
        return controller.isAircraftRadarMode() ? 60 : 40;
    }

    /**
     * Counts from the last confirmed tick; with seen=100 and hold=40 the intent is valid for ticks
     * 100 to 139 and gone at 140, and a time earlier than seen (clock went backwards) is also
     * invalid.
     */
    private static boolean valid(Intent intent, long time, int hold) {
        return intent != null && time >= intent.seen && time - intent.seen < hold;
    }

    public static UUID updateLock(StabilizerControllerBlockEntity controller, UUID visible, long time) {
        State state = STATES.computeIfAbsent(controller, missing -> new State());
        // A visible contact that the controller still resolves replaces any older lock and
        // restarts its timer.
        if (visible != null && controller.getRadarContact(visible) != null) {
            state.lock = new Intent(visible, time);
            return visible;
        }
        if (!valid(state.lock, time, hold(controller))) {
            state.lock = null;
        }
        // A remembered lock that still resolves has its timestamp refreshed, so the hold only runs
        // down on ticks where the id stops resolving.
        if (state.lock != null && controller.getRadarContact(state.lock.id) != null) {
            state.lock = new Intent(state.lock.id, time);
            return state.lock.id;
        }
        return null;
    }

    public static UUID updateSelection(StabilizerControllerBlockEntity controller, UUID visible, long time) {
        State state = STATES.computeIfAbsent(controller, missing -> new State());
        if (visible != null && controller.getRadarContact(visible) != null) {
            state.selection = new Intent(visible, time);
            return visible;
        }
        // Unlike the lock, a selection survives only while the caller keeps reporting the same id,
        // and it is never refreshed, so it ends hold ticks after it last resolved.
        if (!valid(state.selection, time, hold(controller)) || visible == null || !visible.equals(state.selection.id)) {
            state.selection = null;
        }
        return state.selection == null ? null : state.selection.id;
    }

    /**
     * The controller's real lock always wins; the remembered one is shown only while radar is
     * active and the hold has not expired.
     */
    public static UUID displayLock(StabilizerControllerBlockEntity controller) {
        UUID actual = controller.getRadarLockedSubLevelId();
        if (actual != null) {
            return actual;
        }
        State state = STATES.get(controller);
        return state != null && controller.getLevel() != null && controller.isRadarActive()
                && valid(state.lock, controller.getLevel().getGameTime(), hold(controller))
                ? state.lock.id : null;
    }
}
