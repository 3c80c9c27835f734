/*
 * Copies the link between a custom bearing and its flight control computer into blueprint data and
 * rebuilds it when the blueprint is placed. saveOwner writes the owner's blueprint reference, plus
 * the flap role for creative computers. On placement, findOwners first gathers the placed
 * computers by position, then restoreOwner maps each saved reference to a placed position and
 * relinks the bearing there.
 */
package com.ralnevan.stabilizedturret.content.bearing.custom;

import ace.flight.block.CreativeFlightControlComputerBlockEntity;
import ace.flight.block.FlightControlComputerBlockEntity;
import ace.flight.physics.CreativeFlapConfig;

import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockRef;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintPlaceSession;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintPlacedBlock;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintSaveSession;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;

/// Saves and restores the link between a bearing and its flight control
/// computer in blueprints.
final class CustomBearingFlightBlueprints {
	private CustomBearingFlightBlueprints() {}

	/// Collects the placed flight control computers by their storage position.
	static Map<BlockPos, BlockEntity> findOwners(BlueprintPlaceSession session) {
		var owners = new HashMap<BlockPos, BlockEntity>();
		for (BlueprintPlacedBlock placed : session.placedBlocks().blockEntities()) {
			var owner = placed.blockEntity();
			if (owner instanceof CreativeFlightControlComputerBlockEntity
					|| owner instanceof FlightControlComputerBlockEntity) {
				owners.put(placed.storagePos(), owner);
			}
		}
		return owners;
	}

	static void saveOwner(BlueprintSaveSession session, CustomBearingEntity bearing, CompoundTag tag) {
		// The owner is stored as an offset from the bearing cell; an unloaded or missing owner
		// saves nothing.
		var ownerPos = bearing.ownerOffset().map(bearing.cell()::offset).orElse(null);
		if (ownerPos == null || !session.level().hasChunkAt(ownerPos)) return;
		var owner = session.level().getBlockEntity(ownerPos);
		// A creative computer needs an attachment role for this cell; a regular one must still
		// link the flap at this cell; any other block entity is skipped.
		if (owner instanceof CreativeFlightControlComputerBlockEntity creative) {
			var role = creative.getDecorativeFlaps().attachmentRole(bearing.cell());
			if (role == null) return;
			tag.putString("Role", role.name());
		} else if (!(owner instanceof FlightControlComputerBlockEntity computer)
				|| !computer.hasLinkedFlapBearingAt(bearing.cell())) return;
		// Without a blueprint reference for the owner, no OwnerFrame or OwnerCell is written, and
		// restoreOwner then skips the bearing.
		session.blockRef(ownerPos).ifPresent(ref -> {
			tag.putInt("OwnerFrame", ref.subLevelId());
			tag.putLong("OwnerCell", ref.localPos().asLong());
		});
	}

	static void restoreOwner(BlueprintPlaceSession session, Map<BlockPos, BlockEntity> owners,
							 CustomBearingEntity bearing, CompoundTag tag) {
		// Type ids 3 and 4 are the NBT int and long tags.
		if (!tag.contains("OwnerFrame", 3) || !tag.contains("OwnerCell", 4)) return;
		var ref = new BlueprintBlockRef(tag.getInt("OwnerFrame"), BlockPos.of(tag.getLong("OwnerCell")));
		var ownerPos = session.mapBlock(ref);
		if (ownerPos == null) return;
		var owner = owners.get(ownerPos);
		// The owner must be the very block entity placed at the mapped position.
		if (owner == null || session.level().getBlockEntity(ownerPos) != owner) return;
		// Creative computers get the saved role back; regular computers relink the
		// bearing when it sits on the owner's body, otherwise restore a welded flap.
		if (owner instanceof CreativeFlightControlComputerBlockEntity creative && tag.contains("Role", 8)) {
			creative.getDecorativeFlaps().restoreBlueprintAttachment(bearing.cell(),
					CreativeFlapConfig.Role.valueOf(tag.getString("Role")));
		} else if (owner instanceof FlightControlComputerBlockEntity computer) {
			if (bearing.parent() == session.placedSubLevel(ref.subLevelId())) {
				computer.addFlapBearing(bearing.cell(), true);
				bearing.controller().setFCCFlapBearingLinked(bearing.cell(), ownerPos);
			} else computer.weldedEngines().flaps()
					.restoreBlueprintAttachment(bearing.cell());
		}
	}
}
