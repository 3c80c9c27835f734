/*
 * Mixin accessor exposing TorquePropagator's static networks map, keyed by level and then by a
 * long network id, so other code can reach Create's kinetic networks directly.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.simibubi.create.content.kinetics.KineticNetwork;
import com.simibubi.create.content.kinetics.TorquePropagator;

import java.util.Map;

import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = TorquePropagator.class, remap = false)
public interface TigerITorqueAccessor {
    @Accessor("networks")
    static Map<LevelAccessor, Map<Long, KineticNetwork>> tigerI$networks() {
        // Mixin replaces this body when applied; the error is reached only if the accessor was not
        // applied.
        throw new AssertionError();
    }
}
