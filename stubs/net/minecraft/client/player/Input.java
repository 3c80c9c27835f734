// Stand-in for net.minecraft.client.player.Input (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client.player;

/** The movement intent read from the keys. */
public class Input {
    public float leftImpulse;
    public float forwardImpulse;
    public boolean up;
    public boolean down;
    public boolean left;
    public boolean right;
    public boolean jumping;
    public boolean shiftKeyDown;
}
