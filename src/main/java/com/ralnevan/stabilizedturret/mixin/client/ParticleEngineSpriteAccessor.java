/*
 * Exposes ParticleEngine's map of sprite sets, keyed by particle type id, to code that casts the
 * engine to this interface.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import java.util.Map;

import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ParticleEngine.class)
public interface ParticleEngineSpriteAccessor {
    /**
     * The wildcard value type matches the field, so callers can read sprite sets but cannot insert
     * entries through this type.
     */
    @Accessor("spriteSets")
    Map<ResourceLocation, ? extends SpriteSet> createFireControl$getSpriteSets();
}
