// Stand-in for Sable Schematic API's BlueprintPlaceSession (not served by any registry): only the members this mod calls.
package dev.rew1nd.sableschematicapi.api.blueprint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import org.jetbrains.annotations.Nullable;

/** The state of one blueprint placement: the sub-levels made for each frame and the blocks placed. */
public class BlueprintPlaceSession {
    private final ServerLevel level;
    private final Map<Integer, ServerSubLevel> placedSubLevels = new HashMap<>();
    private final Map<Integer, BlockPos> placedOrigins = new HashMap<>();
    private final Map<UUID, UUID> subLevelUuidMap = new HashMap<>();
    private final Map<UUID, UUID> mappedUuids = new HashMap<>();
    private final List<BlueprintPlacedBlock> placedBlocks = new ArrayList<>();

    public BlueprintPlaceSession(ServerLevel level) {
        this.level = level;
    }

    public ServerLevel level() {
        return level;
    }

    /** Records that frame {@code blueprintId}, saved from {@code source}, was placed as {@code subLevel}. */
    public void addPlacedSubLevel(int blueprintId, UUID source, ServerSubLevel subLevel, BlockPos blocksOrigin) {
        placedSubLevels.put(blueprintId, subLevel);
        placedOrigins.put(blueprintId, blocksOrigin);
        subLevelUuidMap.put(source, subLevel.getUniqueId());
    }

    public @Nullable ServerSubLevel placedSubLevel(int blueprintId) {
        return placedSubLevels.get(blueprintId);
    }

    /** Level position of the placed frame's block origin. */
    public @Nullable BlockPos placedBlockOrigin(int blueprintId) {
        return placedOrigins.get(blueprintId);
    }

    /** Saved sub-level id to placed sub-level id. */
    public Map<UUID, UUID> subLevelUuidMap() {
        return subLevelUuidMap;
    }

    /** Where the referenced block was placed, or null when its frame was not placed. */
    public @Nullable BlockPos mapBlock(BlueprintBlockRef ref) {
        BlockPos origin = placedOrigins.get(ref.subLevelId());
        return origin == null ? null : origin.offset(ref.localPos());
    }

    /** A fresh id standing for saved id {@code original}; the same original always gets the same one. */
    public UUID allocateMappedUuid(UUID original) {
        return mappedUuids.computeIfAbsent(original, ignored -> UUID.randomUUID());
    }

    public PlacedBlocks placedBlocks() {
        return new PlacedBlocks(List.copyOf(placedBlocks));
    }

    public void addPlacedBlock(BlueprintPlacedBlock block) {
        placedBlocks.add(block);
    }

    /** The blocks placed so far. */
    public record PlacedBlocks(List<BlueprintPlacedBlock> blockEntities) {
    }
}
