// Stand-in for Simulated's SimBlocks (not served by any registry): only the members this mod calls, and register(), which the launcher calls.
package dev.simulated_team.simulated.index;

import java.util.function.Supplier;

import com.google.common.base.Suppliers;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlock;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.link_block.SwivelBearingPlateBlock;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** Simulated's blocks, made and registered under their ids on first use. */
public final class SimBlocks {
    public static final Supplier<SwivelBearingBlock> SWIVEL_BEARING =
            Suppliers.memoize(() -> register("swivel_bearing", new SwivelBearingBlock(BlockBehaviour.Properties.of())));
    public static final Supplier<SwivelBearingPlateBlock> SWIVEL_BEARING_LINK_BLOCK =
            Suppliers.memoize(() -> register("swivel_bearing_link_block", new SwivelBearingPlateBlock(BlockBehaviour.Properties.of())));

    /** Registers every block above, as Simulated does while registries are filled. */
    public static void register() {
        SWIVEL_BEARING.get();
        SWIVEL_BEARING_LINK_BLOCK.get();
    }

    private static <T extends Block> T register(String path, T block) {
        return BuiltInRegistries.BLOCK.register(ResourceLocation.fromNamespaceAndPath("simulated", path), block);
    }

    private SimBlocks() {
    }
}
