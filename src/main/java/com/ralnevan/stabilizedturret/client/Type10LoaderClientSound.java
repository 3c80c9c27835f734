/*
 * Plays the loader sound once through the client sound manager at a loader's block position, in
 * the block category at volume 1 and pitch 1.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.content.loader.Type10LoaderBlockEntity;
import com.ralnevan.stabilizedturret.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class Type10LoaderClientSound {
    public static void play(Type10LoaderBlockEntity loader) {
        Level level = loader == null ? null : loader.getLevel();
        // A null loader, or one with no level, plays nothing.
        if (level == null) return;
        BlockPos pos = loader.getBlockPos();
        // The BlockPos constructor places the sound at the centre of the block.
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(ModSounds.TYPE_10_LOADER.get(),
                SoundSource.BLOCKS, 1f, 1f, SoundInstance.createUnseededRandom(), pos));
    }

    private Type10LoaderClientSound() {
    }
}
