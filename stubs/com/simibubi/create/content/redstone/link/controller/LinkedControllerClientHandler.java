// Stand-in for Create's LinkedControllerClientHandler (not served by any registry): only the members this mod calls.
package com.simibubi.create.content.redstone.link.controller;

/** Client state of the linked controller held in hand. */
public class LinkedControllerClientHandler {
    public static Mode MODE = Mode.IDLE;

    public enum Mode {
        IDLE, ACTIVE, BIND
    }
}
