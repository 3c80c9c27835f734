// Stand-in for net.neoforged.neoforge.event.level.LevelEvent (host/library code not served by any registry): only the members this mod calls.
package net.neoforged.neoforge.event.level;

public class LevelEvent {
}
