// Stand-in for Simulated's SimSoundEvents (not served by any registry): only the members this mod calls.
package dev.simulated_team.simulated.index;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

/** Simulated's sounds. */
public final class SimSoundEvents {
    public static final SoundEntry LINKED_TYPEWRITER_TAP = new SoundEntry(
            SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("simulated", "linked_typewriter_tap")));

    private SimSoundEvents() {
    }

    /** A registered sound. */
    public record SoundEntry(SoundEvent event) {
    }
}
