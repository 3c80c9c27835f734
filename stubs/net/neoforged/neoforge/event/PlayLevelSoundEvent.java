// Stand-in for net.neoforged.neoforge.event.PlayLevelSoundEvent (host/library code not served by any registry): only the members this mod calls.
package net.neoforged.neoforge.event;

public class PlayLevelSoundEvent {
}
