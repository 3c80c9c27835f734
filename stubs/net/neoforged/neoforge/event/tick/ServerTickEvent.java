// Stand-in for net.neoforged.neoforge.event.tick.ServerTickEvent (host/library code not served by any registry): only the members this mod calls.
package net.neoforged.neoforge.event.tick;

public class ServerTickEvent {
}
