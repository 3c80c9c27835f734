/*
 * Plays the loader's sound once on the client at the loader's block position.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.content.loader.MzLoaderBlockEntity;
import com.ralnevan.stabilizedturret.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class MzLoaderClientSound {
    public static void play(MzLoaderBlockEntity loader) {
        // Returns quietly when there is no loader or it has no level, so no sound is queued.
        if (loader == null || loader.getLevel() == null) return;

        BlockPos pos = loader.getBlockPos();
        Minecraft minecraft = Minecraft.getInstance();
        // The sound plays at full volume and normal pitch in the block category. An unseeded
        // random source is created for each call, and the sound is placed at the block's position.
        minecraft.getSoundManager().play(new SimpleSoundInstance(
                ModSounds.MZ_LOADER.get(),
                SoundSource.BLOCKS,
                1.0F,
                1.0F,
                SoundInstance.createUnseededRandom(),
                pos
        ));
    }

    private MzLoaderClientSound() {
    }
}
