// Stand-in for Sable Schematic API's BlueprintBlockPlaceContext (not served by any registry): only the members this mod calls.
package dev.rew1nd.sableschematicapi.api.blueprint;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import org.jetbrains.annotations.Nullable;

/** What a block mapper sees while a block entity is placed at {@code pos}. */
public record BlueprintBlockPlaceContext(BlueprintPlaceSession session, BlockPos pos) {
    public ServerLevel level() {
        return session.level();
    }

    public @Nullable BlockPos mapBlock(BlueprintBlockRef ref) {
        return session.mapBlock(ref);
    }

    public UUID allocateMappedUuid(UUID original) {
        return session.allocateMappedUuid(original);
    }
}
