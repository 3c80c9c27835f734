// Stand-in for Sable's MovingSoundInstanceDelegate (not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.sound;

import net.minecraft.client.resources.sounds.SoundInstance;

/** Wraps a sound so it follows a sub-level; {@link #instance} is the wrapped sound. */
public class MovingSoundInstanceDelegate {
    public final SoundInstance instance;

    public MovingSoundInstanceDelegate(SoundInstance instance) {
        this.instance = instance;
    }
}
