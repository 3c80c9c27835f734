// Stand-in for net.minecraft.client.sounds.SoundManager (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client.sounds;

public class SoundManager {
}
