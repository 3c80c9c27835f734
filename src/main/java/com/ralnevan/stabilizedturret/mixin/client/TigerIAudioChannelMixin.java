/*
 * Gives each OpenAL Channel an optional low-pass filter whose high-frequency gain comes from a
 * supplier set through tigerI$highFrequency. After every setVolume, if the EFX extension is
 * present, the filter is created on first use, the supplier's current value is written to
 * AL_LOWPASS_GAINHF, and the filter is attached as the source's direct filter. On destroy the
 * filter is detached and deleted, and the supplier is dropped. A filter id of zero means no filter
 * is allocated.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.client.TigerISpatialAudio;
import com.mojang.blaze3d.audio.Channel;

import java.util.function.DoubleSupplier;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.EXTEfx;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Channel.class)
public abstract class TigerIAudioChannelMixin implements TigerISpatialAudio.FilterChannel {
    @Shadow @Final
    private int source;
    @Unique
    private DoubleSupplier tigerI$hf;
    /**
     * Zero means no OpenAL filter object exists. Being volatile, a write here is seen by
     * tigerI$filterActive on any thread.
     */
    @Unique
    private volatile int tigerI$filter;

    @Override
    public void tigerI$highFrequency(final DoubleSupplier supplier) {
        tigerI$hf = supplier;
    }

    @Override public boolean tigerI$filterActive() {
        return tigerI$filter != 0;
    }

    @Inject(method = "setVolume", at = @At("TAIL"))
    private void tigerI$filter(final float volume, final CallbackInfo ci) {
        // Without a supplier the channel stays unfiltered, and without ALC_EXT_EFX the EXTEfx
        // calls below cannot be used.
        if (tigerI$hf == null || !AL.getCapabilities().ALC_EXT_EFX) {
            return;
        }

        if (tigerI$filter == 0) {
            tigerI$filter = EXTEfx.alGenFilters();
            // A zero id from alGenFilters means allocation failed, so nothing is attached and the
            // next setVolume tries again.
            if (tigerI$filter == 0) {
                return;
            }
            EXTEfx.alFilteri(tigerI$filter, EXTEfx.AL_FILTER_TYPE, EXTEfx.AL_FILTER_LOWPASS);
            // Overall gain is held at 1 so that only the high-frequency gain set below attenuates
            // the sound.
            EXTEfx.alFilterf(tigerI$filter, EXTEfx.AL_LOWPASS_GAIN, 1.0F);
        }

        // The supplier is read again on every setVolume, so the filter tracks its value as often
        // as the volume is set.
        EXTEfx.alFilterf(tigerI$filter, EXTEfx.AL_LOWPASS_GAINHF, (float) tigerI$hf.getAsDouble());
        AL10.alSourcei(source, EXTEfx.AL_DIRECT_FILTER, tigerI$filter);
    }

    @Inject(method = "destroy", at = @At("HEAD"))
    private void tigerI$cleanup(final CallbackInfo ci) {
        // The filter is detached before it is deleted so the source never refers to a deleted
        // filter id.
        if (tigerI$filter != 0) {
            AL10.alSourcei(source, EXTEfx.AL_DIRECT_FILTER, 0);
            EXTEfx.alDeleteFilters(tigerI$filter);
            tigerI$filter = 0;
        }
        // Clearing the supplier makes any later setVolume return early instead of allocating a new
        // filter.
        tigerI$hf = null;
    }
}
