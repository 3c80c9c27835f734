/*
 * Tracks which launched weapon the view should follow while a key is held. Each press selects the
 * most recent launch, or the first one launched during the hold if none existed at press time.
 * Release clears the selection.
 */
package com.ralnevan.stabilizedturret.content.controller;

import org.jetbrains.annotations.Nullable;

public final class WeaponViewSelection<T> {
    private T latest;
    private T selected;
    private boolean held;
    private boolean consumed;

    public void launched(T weapon) {
        latest = weapon;
        // Only the first launch while held is taken, because consumed then blocks later launches
        // until the key is released.
        if (held && !consumed) select();
    }

    public void hold(boolean down) {
        if (!down) {
            selected = null;
            consumed = false;
        } else if (!held) {
            select();
        }
        held = down;
    }

    private void select() {
        selected = latest;
        // Consumed stays false when nothing has been launched, so a launch later in the same hold
        // can still be selected.
        consumed = latest != null;
    }

    @Nullable
    public T selected() {
        return selected;
    }

    @Nullable
    public T latest() {
        return latest;
    }

    public void removed(T weapon) {
        if (latest == weapon) latest = null;
        // Clears references to a removed weapon so the view never follows it.
        if (selected == weapon) selected = null;
    }
}
