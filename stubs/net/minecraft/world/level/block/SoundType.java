// Stand-in for Minecraft's SoundType (not served by any registry): only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.sounds.SoundEvent;

public class SoundType {
    /**
     * The place sound is null here, unlike Minecraft's stone and metal sound types.
     */
    public static final SoundType STONE = new SoundType(1.0F, 1.0F, null);
    public static final SoundType METAL = new SoundType(1.0F, 1.5F, null);

    private final float volume;
    private final float pitch;
    private final SoundEvent placeSound;

    public SoundType(float volume, float pitch, SoundEvent placeSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.placeSound = placeSound;
    }

    public float getVolume() {
        return volume;
    }

    public float getPitch() {
        return pitch;
    }

    public SoundEvent getPlaceSound() {
        return placeSound;
    }
}
