// Stand-in for com.mojang.blaze3d.audio.Channel (host/library code not served by any registry): only the members this mod calls.
// Sound output is a plain stand-in: the channel keeps its OpenAL source name and volume and plays nothing.
package com.mojang.blaze3d.audio;

public class Channel {
    private final int source;
    private float volume = 1.0f;

    public Channel(int source) {
        this.source = source;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public void destroy() {
    }
}
