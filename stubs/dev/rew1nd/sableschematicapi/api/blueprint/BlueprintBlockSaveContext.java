// Stand-in for Sable Schematic API's BlueprintBlockSaveContext (not served by any registry): only the members this mod calls.
package dev.rew1nd.sableschematicapi.api.blueprint;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

/** What a block mapper sees while a block entity is saved. */
public record BlueprintBlockSaveContext(BlueprintSaveSession session, BlockEntity blockEntity) {
    public ServerLevel level() {
        return session.level();
    }

    public Optional<BlueprintBlockRef> blockRef(BlockPos pos) {
        return session.blockRef(pos);
    }
}
