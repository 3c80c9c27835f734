// Stand-in for net.minecraft.client.player.Input (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client.player;

public class Input {
}
