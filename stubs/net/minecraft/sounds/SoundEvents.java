// Stand-in for net.minecraft.sounds.SoundEvents (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.sounds;

public class SoundEvents {
}
