// Stand-in for net.minecraft.client.player.LocalPlayer (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client.player;

public class LocalPlayer {
}
