/*
 * Removes an entity through the AnnihilationErasure hook by setting its removal reason to
 * DISCARDED directly, detaching it from whatever it rides and from all its passengers, then
 * telling its level callback it was removed. The callback runs last, once the entity already
 * reports the reason and has no riding links left.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.content.cannon.munition.AnnihilationErasure;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.EntityInLevelCallback;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

@Mixin(Entity.class)
public abstract class AnnihilationEntityMixin implements AnnihilationErasure {

	@Shadow
	private Entity.RemovalReason removalReason;
	@Shadow
	private EntityInLevelCallback levelCallback;

	@Override
	@Unique
	public void stabilizedTurret$erase() {
		Entity self = (Entity) (Object) this;
		this.removalReason = Entity.RemovalReason.DISCARDED;
		self.stopRiding();
		self.getPassengers().forEach(Entity::stopRiding);
		this.levelCallback.onRemove(Entity.RemovalReason.DISCARDED);
	}
}
