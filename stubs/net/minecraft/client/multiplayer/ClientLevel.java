// Stand-in for net.minecraft.client.multiplayer.ClientLevel (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
