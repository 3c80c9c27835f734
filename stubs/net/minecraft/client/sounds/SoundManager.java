// Stand-in for net.minecraft.client.sounds.SoundManager (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client.sounds;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

/** Tracks which sounds are playing; no audio is produced. A tickable sound ends when it stops itself. */
public class SoundManager {
    private final Set<SoundInstance> playing = Collections.newSetFromMap(new IdentityHashMap<>());

    public void play(SoundInstance sound) {
        playing.add(sound);
    }

    public void stop(SoundInstance sound) {
        playing.remove(sound);
    }

    public boolean isActive(SoundInstance sound) {
        if (sound instanceof TickableSoundInstance tickable && tickable.isStopped()) playing.remove(sound);
        return playing.contains(sound);
    }

    /** The sounds playing now, in no particular order. */
    public List<SoundInstance> getPlayingSounds() {
        playing.removeIf(sound -> sound instanceof TickableSoundInstance tickable && tickable.isStopped());
        return List.copyOf(playing);
    }
}
