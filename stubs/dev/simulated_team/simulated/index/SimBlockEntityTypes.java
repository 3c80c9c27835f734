// Stand-in for Simulated's SimBlockEntityTypes (not served by any registry): only the block entity types this mod looks up.
package dev.simulated_team.simulated.index;

import java.util.Set;
import java.util.function.Supplier;

import com.google.common.base.Suppliers;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** Simulated's block entity types, registered under their ids by {@link #register()} while registries are filled. */
public final class SimBlockEntityTypes {
    public static final Supplier<BlockEntityType<SwivelBearingBlockEntity>> SWIVEL_BEARING = Suppliers.memoize(() -> register("swivel_bearing",
            new BlockEntityType<>((pos, state) -> new SwivelBearingBlockEntity(SimBlockEntityTypes.SWIVEL_BEARING.get(), pos, state),
                    Set.of(SimBlocks.SWIVEL_BEARING.get()), null)));

    /** Registers every type above. */
    public static void register() {
        SWIVEL_BEARING.get();
    }

    private static <T extends BlockEntityType<?>> T register(String path, T type) {
        return BuiltInRegistries.BLOCK_ENTITY_TYPE.register(ResourceLocation.fromNamespaceAndPath("simulated", path), type);
    }

    private SimBlockEntityTypes() {
    }
}
