/*
 * Declares the mod's standalone blocks as deferred entries in a single block register under the
 * create_fire_control namespace. Each entry pairs a name with a supplier that builds the block
 * with its physical properties. No block is built when the class loads: each supplier runs only
 * after REGISTER has been attached to the mod event bus and the block registry event fires, and
 * from then on the DeferredBlock fields resolve to the built instance. Entries that share a role
 * also share properties: the electronics use strength 3 or 3.5, the engines use 5 and cannot be
 * pushed, and the loaders use 4.
 */
package com.ralnevan.stabilizedturret.registry;

import com.ralnevan.stabilizedturret.content.controller.StabilizerControllerBlock;
import com.ralnevan.stabilizedturret.content.diesel.Ztz99aDieselEngineBlock;
import com.ralnevan.stabilizedturret.content.display.ConnectedDisplayBlock;
import com.ralnevan.stabilizedturret.content.display.ConnectedDisplayConsoleBlock;
import com.ralnevan.stabilizedturret.content.iff.IffTransponderBlock;
import com.ralnevan.stabilizedturret.content.loader.AzLoaderBlock;
import com.ralnevan.stabilizedturret.content.loader.MzLoaderBlock;
import com.ralnevan.stabilizedturret.content.loader.Type10LoaderBlock;
import com.ralnevan.stabilizedturret.content.magazine.FoldingMagazineBlock;
import com.ralnevan.stabilizedturret.content.magazine.FoldingMagazineSpaceBlock;
import com.ralnevan.stabilizedturret.content.missile.Df26BallisticMissileBlock;
import com.ralnevan.stabilizedturret.content.remote.WirelessLecternControllerBlock;
import com.ralnevan.stabilizedturret.content.remote.WirelessSignalProcessorBlock;
import com.ralnevan.stabilizedturret.content.tiger.TigerIEngineBlock;
import com.ralnevan.stabilizedturret.content.turbine.GasTurbineBlock;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlocks {
    /**
     * Every entry below goes through this one instance, so each id becomes
     * create_fire_control:<name>. ModCbcContent keeps its own block register under the same
     * namespace, so a name used here must not be used again there.
     */
    public static final DeferredRegister.Blocks REGISTER = DeferredRegister.createBlocks("create_fire_control");

    /**
     * ofFullCopy takes every property of the vanilla lectern, including hardness and sound.
     * noOcclusion is then applied on top of that copy, so this block no longer culls the faces of
     * neighbouring blocks.
     */
    public static final DeferredBlock<WirelessLecternControllerBlock> WIRELESS_LECTERN_CONTROLLER = REGISTER
            .register(
                    "wireless_lectern_controller",
                    () -> new WirelessLecternControllerBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.LECTERN)
                            .noOcclusion()));
    /**
     * The single-argument strength(3.5f) sets both destroy time and explosion resistance to 3.5.
     * The stabilizer controller below uses exactly the same three properties.
     */
    public static final DeferredBlock<WirelessSignalProcessorBlock> WIRELESS_SIGNAL_PROCESSOR = REGISTER
            .register(
                    "wireless_signal_processor",
                    () -> new WirelessSignalProcessorBlock(BlockBehaviour.Properties.of()
                            .noOcclusion()
                            .strength(3.5f)
                            .sound(SoundType.METAL)));
    public static final DeferredBlock<StabilizerControllerBlock> STABILIZER_CONTROLLER = REGISTER
            .register(
                    "stabilizer_controller",
                    () -> new StabilizerControllerBlock(BlockBehaviour.Properties.of()
                            .noOcclusion()
                            .strength(3.5f)
                            .sound(SoundType.METAL)));
    /**
     * The display and its console share strength 3 and no occlusion, so the two behave the same
     * when mined or blown up.
     */
    public static final DeferredBlock<ConnectedDisplayBlock> CONNECTED_DISPLAY = REGISTER
            .register(
                    "connected_display",
                    () -> new ConnectedDisplayBlock(BlockBehaviour.Properties.of()
                            .noOcclusion()
                            .strength(3f)
                            .sound(SoundType.METAL)));

    public static final DeferredBlock<ConnectedDisplayConsoleBlock> CONNECTED_DISPLAY_CONSOLE = REGISTER
            .register(
                    "connected_display_console",
                    () -> new ConnectedDisplayConsoleBlock(BlockBehaviour.Properties.of()
                            .noOcclusion()
                            .strength(3f)
                            .sound(SoundType.METAL)));

    /**
     * Unlike its neighbours, the transponder keeps occlusion on, so it culls adjacent faces the
     * way a full solid cube does.
     */
    public static final DeferredBlock<IffTransponderBlock> IFF_TRANSPONDER = REGISTER
            .register(
                    "iff_transponder",
                    () -> new IffTransponderBlock(BlockBehaviour.Properties.of()
                            .strength(3f)
                            .sound(SoundType.METAL)));

    /**
     * PushReaction.BLOCK stops pistons from pushing or pulling the turbine. The three engine
     * blocks all share this setting along with strength 5.0.
     */
    public static final DeferredBlock<GasTurbineBlock> GAS_TURBINE = REGISTER.register("gas_turbine",
            () -> new GasTurbineBlock(BlockBehaviour.Properties.of()
                    .noOcclusion()
                    .strength(5.0f)
                    .sound(SoundType.METAL)
                    .pushReaction(PushReaction.BLOCK)));

    public static final DeferredBlock<Ztz99aDieselEngineBlock> ZTZ99A_DIESEL_ENGINE = REGISTER.register(
            "ztz99a_diesel_engine",
            () -> new Ztz99aDieselEngineBlock(BlockBehaviour.Properties.of()
                    .noOcclusion()
                    .strength(5.0f)
                    .sound(SoundType.METAL)
                    .pushReaction(PushReaction.BLOCK)));

    public static final DeferredBlock<TigerIEngineBlock> TIGER_I_ENGINE = REGISTER.register(
            "tiger_i_engine",
            () -> new TigerIEngineBlock(BlockBehaviour.Properties.of()
                    .noOcclusion()
                    .strength(5.0f)
                    .sound(SoundType.METAL)
                    .pushReaction(PushReaction.BLOCK)));

    /**
     * The three loaders have identical properties at strength 4.0. They set no push reaction, so
     * they keep the default and pistons can move them.
     */
    public static final DeferredBlock<MzLoaderBlock> MZ_LOADER = REGISTER.register(
            "mz_loader",
            () -> new MzLoaderBlock(BlockBehaviour.Properties.of()
                    .noOcclusion()
                    .strength(4.0f)
                    .sound(SoundType.METAL)));

    public static final DeferredBlock<Type10LoaderBlock> TYPE_10_LOADER = REGISTER.register(
            "type_10_loader",
            () -> new Type10LoaderBlock(BlockBehaviour.Properties.of()
                    .noOcclusion()
                    .strength(4.0f)
                    .sound(SoundType.METAL)));

    public static final DeferredBlock<AzLoaderBlock> AZ_LOADER = REGISTER.register(
            "az_loader",
            () -> new AzLoaderBlock(BlockBehaviour.Properties.of()
                    .noOcclusion()
                    .strength(4.0f)
                    .sound(SoundType.METAL)));

    /**
     * The two-argument strength gives a destroy time of 3.0 but an explosion resistance of 15.
     * noLootTable means that breaking this block produces nothing through the loot-table path.
     */
    public static final DeferredBlock<Df26BallisticMissileBlock> DF_26_BALLISTIC_MISSILE = REGISTER
            .register(
                    "df_26_ballistic_missile",
                    () -> new Df26BallisticMissileBlock(BlockBehaviour.Properties.of()
                            .noOcclusion()
                            .noLootTable()
                            .strength(3.0f, 15f)
                            .sound(SoundType.METAL)
                            .pushReaction(PushReaction.BLOCK)));

    /**
     * dynamicShape turns off per-state shape caching, so the block's shape methods are queried on
     * every call instead of being looked up once per state.
     */
    public static final DeferredBlock<FoldingMagazineBlock> FOLDING_MAGAZINE = REGISTER
            .register(
                    "folding_magazine",
                    () -> new FoldingMagazineBlock(BlockBehaviour.Properties.of()
                            .strength(3.0f, 6f)
                            .sound(SoundType.METAL)
                            .noOcclusion()
                            .dynamicShape()
                            .pushReaction(PushReaction.BLOCK)));

    /**
     * A destroy time of -1 makes the block unbreakable by mining, as bedrock is, and 3.6e6
     * resistance keeps explosions from removing it. With no loot, no suffocation and no view
     * blocking, an entity can stand inside it without taking damage or having its view obscured.
     */
    public static final DeferredBlock<FoldingMagazineSpaceBlock> FOLDING_MAGAZINE_SPACE = REGISTER
            .register(
                    "folding_magazine_space",
                    () -> new FoldingMagazineSpaceBlock(BlockBehaviour.Properties.of()
                            .strength(-1, 3.6e6f)
                            .noLootTable()
                            .noOcclusion()
                            .dynamicShape()
                            .isSuffocating((state, level, pos) -> false)
                            .isViewBlocking((state, level, pos) -> false)
                            .pushReaction(PushReaction.BLOCK)));

    /**
     * Private so the class is never instantiated; it only holds static registry entries.
     */
    private ModBlocks() {}
}
