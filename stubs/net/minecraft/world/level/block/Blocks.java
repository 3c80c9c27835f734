// Stand-in for Minecraft's Blocks (not served by any registry): the vanilla blocks this mod names, registered under their ids.
package net.minecraft.world.level.block;

import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

public class Blocks {
    public static final Block AIR = register("air", new Block(BlockBehaviour.Properties.of().noCollission().noLootTable().air().replaceable()));
    /**
     * Solid blocks here all get the stone map colour and sound, and all but bedrock, iron and
     * barrier get strength 1.5/6. Minecraft gives many of them their own values.
     */
    public static final Block STONE = register("stone", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(1.5F, 6.0F)));
    public static final Block BEDROCK = register("bedrock", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(-1.0F, 3600000.0F)));
    public static final Block COAL_BLOCK = register("coal_block", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(1.5F, 6.0F)));
    /**
     * Gravel and sand are plain blocks in this stub and never fall, unlike Minecraft, where both
     * are falling blocks.
     */
    public static final Block GRAVEL = register("gravel", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(1.5F, 6.0F)));
    public static final Block IRON_BLOCK = register("iron_block", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(5.0F, 6.0F)));
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(1.5F, 6.0F)));
    public static final Block MUD = register("mud", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(1.5F, 6.0F)));
    public static final Block PACKED_MUD = register("packed_mud", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(1.5F, 6.0F)));
    public static final Block PRISMARINE = register("prismarine", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(1.5F, 6.0F)));
    public static final Block SAND = register("sand", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(1.5F, 6.0F)));
    public static final Block SANDSTONE = register("sandstone", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(1.5F, 6.0F)));
    public static final Block OBSERVER = register("observer", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(1.5F, 6.0F)));
    public static final Block BARRIER = register("barrier", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(-1.0F, 3600000.8F)));
    /**
     * Plants, fire and lever are plain blocks here, without the behaviour of Minecraft's own
     * classes for them.
     */
    public static final Block FERN = register("fern", new Block(BlockBehaviour.Properties.of().noCollission().instabreak().replaceable()));
    public static final Block SEAGRASS = register("seagrass", new Block(BlockBehaviour.Properties.of().noCollission().instabreak().replaceable()));
    public static final Block SHORT_GRASS = register("short_grass", new Block(BlockBehaviour.Properties.of().noCollission().instabreak().replaceable()));
    public static final Block TALL_GRASS = register("tall_grass", new Block(BlockBehaviour.Properties.of().noCollission().instabreak().replaceable()));
    public static final Block TALL_SEAGRASS = register("tall_seagrass", new Block(BlockBehaviour.Properties.of().noCollission().instabreak().replaceable()));
    public static final Block FIRE = register("fire", new Block(BlockBehaviour.Properties.of().noCollission().instabreak().replaceable()));
    public static final Block LEVER = register("lever", new Block(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final Block LECTERN = register("lectern", new LecternBlock(BlockBehaviour.Properties.of().strength(2.5F)));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, BlockBehaviour.Properties.of().mapColor(MapColor.WATER).noCollission().strength(100.0F).noLootTable().replaceable().liquid()));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA, BlockBehaviour.Properties.of().noCollission().strength(100.0F).lightLevel(state -> 15).noLootTable().replaceable().liquid()));

    private static Block register(String name, Block block) {
        return BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace(name.toLowerCase(Locale.ROOT)), block);
    }
}
