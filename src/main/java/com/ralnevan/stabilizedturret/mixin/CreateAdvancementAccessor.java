/*
 * Lets other code read the vanilla Advancement.Builder held in a CreateAdvancement's mcBuilder
 * field, by casting the advancement to this interface.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.simibubi.create.foundation.advancement.CreateAdvancement;

import net.minecraft.advancements.Advancement;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the vanilla advancement builder wrapped by Create's advancement.
 */
@Mixin(value = CreateAdvancement.class, remap = false)
public interface CreateAdvancementAccessor {

    /**
     * The prefix keeps the generated getter from clashing with members of the target class.
     */
    @Accessor("mcBuilder")
    Advancement.Builder stabilizedTurret$getMinecraftBuilder();
}
