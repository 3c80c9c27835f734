// Stand-in for NeoForge's net.neoforged.neoforge.client.event.CalculatePlayerTurnEvent (not served by any registry): posted on the game bus when the mouse turns the player.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public class CalculatePlayerTurnEvent extends Event {
    private final double mouseSensitivity;

    /** The cinematic-camera flag is accepted as the host passes it; nothing here reads it. */
    public CalculatePlayerTurnEvent(double mouseSensitivity, boolean cinematicCameraEnabled) {
        this.mouseSensitivity = mouseSensitivity;
    }

    public double getMouseSensitivity() {
        return mouseSensitivity;
    }
}
