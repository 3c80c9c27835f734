/*
 * Accessor that lets other code replace an entity's level field directly.
 */
package com.ralnevan.stabilizedturret.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Entity.class)
public interface MathematicalMissileEntityAccess {
    @Accessor("level")
    void createFireControl$setAdapterLevel(Level level);
}
