// Stand-in for NeoForge's net.neoforged.neoforge.client.event.sound.PlaySoundSourceEvent (not served by any registry): posted on the game bus when a sound starts on a channel.
package net.neoforged.neoforge.client.event.sound;

import com.mojang.blaze3d.audio.Channel;

import net.minecraft.client.resources.sounds.SoundInstance;

public class PlaySoundSourceEvent extends SoundEvent {
    private final SoundInstance sound;
    private final Channel channel;

    public PlaySoundSourceEvent(SoundInstance sound, Channel channel) {
        this.sound = sound;
        this.channel = channel;
    }

    public SoundInstance getSound() {
        return sound;
    }

    public Channel getChannel() {
        return channel;
    }
}
