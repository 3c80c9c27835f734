// Stand-in for Sable Schematic API's SableBlueprintMapperRegistry (not served by any registry): only the members this mod calls.
package dev.rew1nd.sableschematicapi.api.blueprint;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import org.jetbrains.annotations.Nullable;

/** The registered mappers, by block entity type and entity type. */
public final class SableBlueprintMapperRegistry {
    private static final Map<BlockEntityType<?>, SableBlueprintBlockMapper> BLOCKS = new ConcurrentHashMap<>();
    private static final Map<EntityType<?>, SableBlueprintEntityMapper> ENTITIES = new ConcurrentHashMap<>();

    private SableBlueprintMapperRegistry() {
    }

    public static void register(BlockEntityType<?> type, SableBlueprintBlockMapper mapper) {
        BLOCKS.put(type, mapper);
    }

    public static void register(EntityType<?> type, SableBlueprintEntityMapper mapper) {
        ENTITIES.put(type, mapper);
    }

    public static @Nullable SableBlueprintBlockMapper get(BlockEntityType<?> type) {
        return BLOCKS.get(type);
    }

    public static @Nullable SableBlueprintEntityMapper get(EntityType<?> type) {
        return ENTITIES.get(type);
    }
}
