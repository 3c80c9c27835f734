// Stand-in for Create's AllSoundEvents (not served by any registry): only the members this mod calls.
package com.simibubi.create;

import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.Level;

/** Create's sounds used by this mod. */
public class AllSoundEvents {
    public static final SoundEntry CONTROLLER_PUT = new SoundEntry("controller_put");
    public static final SoundEntry CONTROLLER_TAKE = new SoundEntry("controller_take");

    public static final class SoundEntry {
        private final SoundEvent event;

        SoundEntry(String name) {
            event = SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath(Create.ID, name));
        }

        public SoundEvent getMainEvent() {
            return event;
        }

        /** Plays the sound at pos for the players near it; the stand-in plays no sound. */
        public void playOnServer(Level world, Vec3i pos) {
        }
    }
}
