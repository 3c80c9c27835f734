// Stand-in for Sable Schematic API's BlueprintPlacedBlock (not served by any registry): only the members this mod calls.
package dev.rew1nd.sableschematicapi.api.blueprint;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import org.jetbrains.annotations.Nullable;

/** A block placed from a blueprint: where it went and its new block entity. */
public record BlueprintPlacedBlock(BlueprintBlockRef ref, BlockPos storagePos, @Nullable BlockEntity blockEntity) {
}
