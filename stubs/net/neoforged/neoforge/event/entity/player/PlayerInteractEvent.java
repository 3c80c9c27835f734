// Stand-in for net.neoforged.neoforge.event.entity.player.PlayerInteractEvent (host/library code not served by any registry): only the members this mod calls.
package net.neoforged.neoforge.event.entity.player;

public class PlayerInteractEvent {
}
