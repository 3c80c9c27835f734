// Stand-in for Minecraft's ServerboundPlayerActionPacket (not served by any registry): only the action kind the server's
// game mode takes.
package net.minecraft.network.protocol.game;

public class ServerboundPlayerActionPacket {
    /** What the player does to a block. */
    public enum Action {
        START_DESTROY_BLOCK
    }
}
