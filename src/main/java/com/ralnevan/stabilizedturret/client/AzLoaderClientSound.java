/*
 * Plays the loader's registered sound once on the client, in the blocks category at volume 1 and
 * pitch 1, centred on the given loader block entity's position.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.content.loader.AzLoaderBlockEntity;
import com.ralnevan.stabilizedturret.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/** Plays the loader sound at the loader's position. */
@OnlyIn(Dist.CLIENT)
public final class AzLoaderClientSound {
    public static void play(AzLoaderBlockEntity loader) {
        // A loader that has no level has nowhere to be heard, so nothing plays for it or for a
        // null loader.
        if (loader == null || loader.getLevel() == null) {
            return;
        }
        BlockPos position = loader.getBlockPos();
        // The unseeded random source gives each playback its own randomness instead of a fixed
        // seed.
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(
            ModSounds.AZ_LOADER.get(), SoundSource.BLOCKS,
            1F, 1F,
            SoundInstance.createUnseededRandom(),
            position
        ));
    }

    private AzLoaderClientSound() {
    }
}
