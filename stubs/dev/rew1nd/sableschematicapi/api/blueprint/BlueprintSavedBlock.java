// Stand-in for Sable Schematic API's BlueprintSavedBlock (not served by any registry): only the members this mod calls.
package dev.rew1nd.sableschematicapi.api.blueprint;

import net.minecraft.world.level.block.entity.BlockEntity;
import org.jetbrains.annotations.Nullable;

/** A block written into a blueprint, with the block entity it was saved from. */
public record BlueprintSavedBlock(BlueprintBlockRef ref, @Nullable BlockEntity blockEntity) {
}
