/*
 * Declares every block entity type of the create_fire_control namespace in one deferred register,
 * each tied to exactly one block from ModBlocks. Each supplier calls ModBlocks.X.get() inside the
 * lambda, so the block is looked up only when the block entity type registry event runs. That
 * happens after the block registry has been filled. The class has no register method of its own;
 * REGISTER has to be attached to the mod event bus for any holder here to resolve. Every type is
 * built with a null data-fixer type.
 */
package com.ralnevan.stabilizedturret.registry;

import com.ralnevan.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.ralnevan.stabilizedturret.content.diesel.Ztz99aDieselEngineBlockEntity;
import com.ralnevan.stabilizedturret.content.display.ConnectedDisplayBlockEntity;
import com.ralnevan.stabilizedturret.content.display.ConnectedDisplayConsoleBlockEntity;
import com.ralnevan.stabilizedturret.content.iff.IffTransponderBlockEntity;
import com.ralnevan.stabilizedturret.content.loader.AzLoaderBlockEntity;
import com.ralnevan.stabilizedturret.content.loader.MzLoaderBlockEntity;
import com.ralnevan.stabilizedturret.content.loader.Type10LoaderBlockEntity;
import com.ralnevan.stabilizedturret.content.magazine.FoldingMagazineBlockEntity;
import com.ralnevan.stabilizedturret.content.missile.Df26BallisticMissileBlockEntity;
import com.ralnevan.stabilizedturret.content.remote.WirelessLecternControllerBlockEntity;
import com.ralnevan.stabilizedturret.content.remote.WirelessSignalProcessorBlockEntity;
import com.ralnevan.stabilizedturret.content.tiger.TigerIEngineBlockEntity;
import com.ralnevan.stabilizedturret.content.turbine.GasTurbineBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlockEntities {
    /**
     * Public so that setup code can hand it to the event bus; the string passed to each register
     * call becomes the id written into saved chunks.
     */
    public static final DeferredRegister<BlockEntityType<?>> REGISTER =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "create_fire_control");

    /**
     * Builder.of lists the blocks allowed to carry this type, and here that is only the wireless
     * signal processor block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WirelessSignalProcessorBlockEntity>> WIRELESS_SIGNAL_PROCESSOR =
            REGISTER.register("wireless_signal_processor",
                    () -> BlockEntityType.Builder.of(WirelessSignalProcessorBlockEntity::new,
                            ModBlocks.WIRELESS_SIGNAL_PROCESSOR.get()).build(null));
    /**
     * The constructor reference must match BlockEntitySupplier, taking a block position and block
     * state.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WirelessLecternControllerBlockEntity>> WIRELESS_LECTERN_CONTROLLER =
            REGISTER.register("wireless_lectern_controller",
                    () -> BlockEntityType.Builder.of(WirelessLecternControllerBlockEntity::new,
                            ModBlocks.WIRELESS_LECTERN_CONTROLLER.get()).build(null));
    /**
     * Passing null to build means no data-fixer type is attached, so no vanilla datafixing applies
     * when these block entities are loaded.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<StabilizerControllerBlockEntity>> STABILIZER_CONTROLLER =
            REGISTER.register("stabilizer_controller",
                    () -> BlockEntityType.Builder.of(StabilizerControllerBlockEntity::new,
                            ModBlocks.STABILIZER_CONTROLLER.get()).build(null));
    /**
     * The display and its console are separate types, each bound to its own block, so one block
     * never hosts the other's entity.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ConnectedDisplayBlockEntity>> CONNECTED_DISPLAY =
            REGISTER.register("connected_display",
                    () -> BlockEntityType.Builder.of(ConnectedDisplayBlockEntity::new,
                            ModBlocks.CONNECTED_DISPLAY.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ConnectedDisplayConsoleBlockEntity>> CONNECTED_DISPLAY_CONSOLE =
            REGISTER.register("connected_display_console",
                    () -> BlockEntityType.Builder.of(ConnectedDisplayConsoleBlockEntity::new,
                            ModBlocks.CONNECTED_DISPLAY_CONSOLE.get()).build(null));
    /**
     * Renaming the "iff_transponder" path changes the stored id, and existing saved block entities
     * would no longer match this type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<IffTransponderBlockEntity>> IFF_TRANSPONDER =
            REGISTER.register("iff_transponder",
                    () -> BlockEntityType.Builder.of(IffTransponderBlockEntity::new,
                            ModBlocks.IFF_TRANSPONDER.get()).build(null));
    /**
     * The engine types below follow the same pattern, each bound only to its own engine block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GasTurbineBlockEntity>> GAS_TURBINE =
            REGISTER.register("gas_turbine",
                    () -> BlockEntityType.Builder.of(GasTurbineBlockEntity::new,
                            ModBlocks.GAS_TURBINE.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<Ztz99aDieselEngineBlockEntity>> ZTZ99A_DIESEL_ENGINE =
            REGISTER.register("ztz99a_diesel_engine",
                    () -> BlockEntityType.Builder.of(Ztz99aDieselEngineBlockEntity::new,
                            ModBlocks.ZTZ99A_DIESEL_ENGINE.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TigerIEngineBlockEntity>> TIGER_I_ENGINE =
            REGISTER.register("tiger_i_engine",
                    () -> BlockEntityType.Builder.of(TigerIEngineBlockEntity::new,
                            ModBlocks.TIGER_I_ENGINE.get()).build(null));
    /**
     * Written on fewer lines, but built the same way as the other entries.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MzLoaderBlockEntity>> MZ_LOADER =
            REGISTER.register("mz_loader", () -> BlockEntityType.Builder.of(MzLoaderBlockEntity::new,
                    ModBlocks.MZ_LOADER.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<Type10LoaderBlockEntity>> TYPE_10_LOADER =
            REGISTER.register("type_10_loader",
                    () -> BlockEntityType.Builder.of(Type10LoaderBlockEntity::new,
                            ModBlocks.TYPE_10_LOADER.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AzLoaderBlockEntity>> AZ_LOADER =
            REGISTER.register("az_loader", () -> BlockEntityType.Builder.of(AzLoaderBlockEntity::new,
                    ModBlocks.AZ_LOADER.get()).build(null));
    /**
     * Bound only to the DF-26 ballistic missile block; ModBlocks must already hold that block when
     * this supplier runs.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<Df26BallisticMissileBlockEntity>> DF_26_BALLISTIC_MISSILE =
            REGISTER.register("df_26_ballistic_missile",
                    () -> BlockEntityType.Builder.of(Df26BallisticMissileBlockEntity::new,
                            ModBlocks.DF_26_BALLISTIC_MISSILE.get()).build(null));
    /**
     * Adding a block entity means a new holder here and a matching block in ModBlocks, since the
     * supplier reads that block when it runs.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FoldingMagazineBlockEntity>> FOLDING_MAGAZINE =
            REGISTER.register("folding_magazine",
                    () -> BlockEntityType.Builder.of(FoldingMagazineBlockEntity::new,
                            ModBlocks.FOLDING_MAGAZINE.get()).build(null));

    /**
     * Holders only; the class is never instantiated.
     */
    private ModBlockEntities() {
    }
}
