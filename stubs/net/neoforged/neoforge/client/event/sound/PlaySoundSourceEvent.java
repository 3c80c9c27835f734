// Stand-in for net.neoforged.neoforge.client.event.sound.PlaySoundSourceEvent (host/library code not served by any registry): only the members this mod calls.
package net.neoforged.neoforge.client.event.sound;

public class PlaySoundSourceEvent {
}
