// Stand-in for com.mojang.blaze3d.audio.Channel (host/library code not served by any registry): only the members this mod calls.
package com.mojang.blaze3d.audio;

public class Channel {
}
