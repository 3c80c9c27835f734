// Stand-in for net.minecraft.client.resources.sounds.SimpleSoundInstance (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client.resources.sounds;

public class SimpleSoundInstance {
}
