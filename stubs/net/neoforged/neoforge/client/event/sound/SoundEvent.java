// Stand-in for NeoForge's net.neoforged.neoforge.client.event.sound.SoundEvent (not served by any registry): base of the client sound events.
package net.neoforged.neoforge.client.event.sound;

import net.neoforged.bus.api.Event;

public abstract class SoundEvent extends Event {
}
