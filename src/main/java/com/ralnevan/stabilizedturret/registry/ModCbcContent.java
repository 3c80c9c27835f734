/*
 * Registers the cannon breech blocks with their block items and block entity types, the medium
 * cannon munition items with their projectile entity types, and two optional barrel blocks. All of
 * it goes under the create_fire_control namespace through four private deferred registers. The
 * public register(IEventBus) method is the only way in: it attaches every register to the mod bus
 * and, on the physical client alone, calls the setup of each breech's client class. Entries depend
 * on one another through their suppliers, since item and block entity suppliers call get() on the
 * breech blocks. The two barrel fields are null when yuushya_modelling is absent, so any reader of
 * them must null-check.
 */
package com.ralnevan.stabilizedturret.registry;

import com.ralnevan.stabilizedturret.client.AzCannonBreechClient;
import com.ralnevan.stabilizedturret.client.MediumCannonBreechClient;
import com.ralnevan.stabilizedturret.client.MzCannonBreechClient;
import com.ralnevan.stabilizedturret.client.Type10CannonBreechClient;
import com.ralnevan.stabilizedturret.client.compat.YuushyaCannonClient;
import com.ralnevan.stabilizedturret.content.cannon.AzCannonBreechBlock;
import com.ralnevan.stabilizedturret.content.cannon.AzCannonBreechBlockEntity;
import com.ralnevan.stabilizedturret.content.cannon.MediumCannonBreechBlock;
import com.ralnevan.stabilizedturret.content.cannon.MediumCannonBreechBlockEntity;
import com.ralnevan.stabilizedturret.content.cannon.MzCannonBreechBlock;
import com.ralnevan.stabilizedturret.content.cannon.MzCannonBreechBlockEntity;
import com.ralnevan.stabilizedturret.content.cannon.Type10CannonBreechBlock;
import com.ralnevan.stabilizedturret.content.cannon.Type10CannonBreechBlockEntity;
import com.ralnevan.stabilizedturret.content.cannon.compat.YuushyaMediumCannonBarrelBlock;
import com.ralnevan.stabilizedturret.content.cannon.compat.YuushyaShowMediumCannonBarrelBlock;
import com.ralnevan.stabilizedturret.content.cannon.munition.AnnihilationCartridgeItem;
import com.ralnevan.stabilizedturret.content.cannon.munition.AnnihilationLifecycle;
import com.ralnevan.stabilizedturret.content.cannon.munition.AnnihilationProjectile;
import com.ralnevan.stabilizedturret.content.cannon.munition.AnnihilationRoundItem;
import com.ralnevan.stabilizedturret.content.cannon.munition.StabilizedApfsdsCartridgeItem;
import com.ralnevan.stabilizedturret.content.cannon.munition.StabilizedApfsdsProjectile;
import com.ralnevan.stabilizedturret.content.cannon.munition.StabilizedApfsdsRoundItem;
import com.yuushya.modelling.block.blockstate.YuushyaBlockStates;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import riftyboi.cbcmodernwarfare.cannons.medium_cannon.MediumcannonBlockItem;

public final class ModCbcContent {
    /**
     * The four registers are declared before every field that uses them because static
     * initializers run top to bottom. A field that registered into a register not yet assigned
     * would throw a NullPointerException while the class initializes.
     */
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("create_fire_control");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("create_fire_control");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "create_fire_control");
    private static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(Registries.ENTITY_TYPE, "create_fire_control");

    /**
     * The four breech blocks share identical properties and differ only in block class.
     * strength(5.0f) sets both hardness and blast resistance to 5.
     */
    public static final DeferredBlock<MediumCannonBreechBlock> MEDIUM_CANNON_BREECH = BLOCKS.register(
        "medium_cannon_breech",
        () -> new MediumCannonBreechBlock(
            BlockBehaviour.Properties.of()
                .noOcclusion()
                .strength(5.0f)
                .sound(SoundType.METAL)
        )
    );

    public static final DeferredBlock<MzCannonBreechBlock> MZ_CANNON_BREECH = BLOCKS.register(
        "mz_cannon_breech",
        () -> new MzCannonBreechBlock(
            BlockBehaviour.Properties.of()
                .noOcclusion()
                .strength(5.0f)
                .sound(SoundType.METAL)
        )
    );

    public static final DeferredBlock<Type10CannonBreechBlock> TYPE_10_CANNON_BREECH = BLOCKS.register(
        "type_10_cannon_breech",
        () -> new Type10CannonBreechBlock(
            BlockBehaviour.Properties.of()
                .noOcclusion()
                .strength(5.0f)
                .sound(SoundType.METAL)
        )
    );

    public static final DeferredBlock<AzCannonBreechBlock> AZ_CANNON_BREECH = BLOCKS.register(
        "az_cannon_breech",
        () -> new AzCannonBreechBlock(
            BlockBehaviour.Properties.of()
                .noOcclusion()
                .strength(5.0f)
                .sound(SoundType.METAL)
        )
    );

    /**
     * ModList is checked once, while the class initializes. When yuushya_modelling is missing, the
     * field is null and nothing is registered, so the supplier and its YuushyaBlockStates lookup
     * never run. forceSolidOn marks the state as solid despite noOcclusion, and the emitted light
     * level equals the state's LIT value.
     */
    public static final DeferredBlock<YuushyaMediumCannonBarrelBlock> YUUSHYA_MEDIUM_CANNON_BARREL = ModList.get().isLoaded("yuushya_modelling")
            ? BLOCKS.register(
                "yuushya_medium_cannon_barrel",
                () -> new YuushyaMediumCannonBarrelBlock(
                    BlockBehaviour.Properties.of()
                        .noOcclusion()
                        .forceSolidOn()
                        .strength(4.0f)
                        .lightLevel(state -> state.getValue(YuushyaBlockStates.LIT))
                )
            )
            : null;

    /**
     * Uses the same loaded-mod check and the same properties as the barrel above, so the two
     * fields are either both registered or both null.
     */
    public static final DeferredBlock<YuushyaShowMediumCannonBarrelBlock> YUUSHYA_SHOW_MEDIUM_CANNON_BARREL = ModList.get().isLoaded("yuushya_modelling")
            ? BLOCKS.register(
                "yuushya_show_medium_cannon_barrel",
                () -> new YuushyaShowMediumCannonBarrelBlock(
                    BlockBehaviour.Properties.of()
                        .noOcclusion()
                        .forceSolidOn()
                        .strength(4.0f)
                        .lightLevel(state -> state.getValue(YuushyaBlockStates.LIT))
                )
            )
            : null;

    /**
     * MEDIUM_CANNON_BREECH.get() is called inside the supplier, so it runs during item
     * registration, after the block registry has been filled. Calling it in the field initializer
     * itself would fail, because the holder is not yet bound.
     */
    public static final DeferredItem<MediumcannonBlockItem<MediumCannonBreechBlock>> MEDIUM_CANNON_BREECH_ITEM = ITEMS.register(
        "medium_cannon_breech",
        () -> new MediumcannonBlockItem<>(MEDIUM_CANNON_BREECH.get(), new Item.Properties())
    );

    public static final DeferredItem<MediumcannonBlockItem<MzCannonBreechBlock>> MZ_CANNON_BREECH_ITEM = ITEMS.register(
        "mz_cannon_breech",
        () -> new MediumcannonBlockItem<>(MZ_CANNON_BREECH.get(), new Item.Properties())
    );

    public static final DeferredItem<MediumcannonBlockItem<Type10CannonBreechBlock>> TYPE_10_CANNON_BREECH_ITEM = ITEMS.register(
        "type_10_cannon_breech",
        () -> new MediumcannonBlockItem<>(TYPE_10_CANNON_BREECH.get(), new Item.Properties())
    );

    public static final DeferredItem<MediumcannonBlockItem<AzCannonBreechBlock>> AZ_CANNON_BREECH_ITEM = ITEMS.register(
        "az_cannon_breech",
        () -> new MediumcannonBlockItem<>(AZ_CANNON_BREECH.get(), new Item.Properties())
    );

    public static final DeferredItem<StabilizedApfsdsRoundItem> APFSDS_MEDIUM_CANNON_ROUND = ITEMS.register(
        "apfsds_medium_cannon_round",
        () -> new StabilizedApfsdsRoundItem(new Item.Properties())
    );

    public static final DeferredItem<StabilizedApfsdsCartridgeItem> APFSDS_MEDIUM_CANNON_CARTRIDGE = ITEMS.register(
        "apfsds_medium_cannon_cartridge",
        () -> new StabilizedApfsdsCartridgeItem(new Item.Properties())
    );

    /**
     * A plain Item with default properties; no behaviour beyond vanilla's is attached to the
     * casing here.
     */
    public static final DeferredItem<Item> APFSDS_MEDIUM_CANNON_CASING = ITEMS.register(
        "apfsds_medium_cannon_casing",
        () -> new Item(new Item.Properties())
    );

    /**
     * Entity ids differ from the item names: the round item is apfsds_medium_cannon_round, while
     * the entity is apfsds_medium_shell. The hitbox is 0.2 by 0.2 blocks, and fireImmune blocks
     * fire and lava damage. clientTrackingRange counts chunks, so clients up to 16 chunks away
     * receive the entity. updateInterval(1) sends position updates every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<StabilizedApfsdsProjectile>> APFSDS_MEDIUM_CANNON_PROJECTILE = ENTITY_TYPES.register(
        "apfsds_medium_shell",
        () -> {
            // The string passed to build is the data fixer type name and matches the full registry
            // id.
            return EntityType.Builder.<StabilizedApfsdsProjectile>of(StabilizedApfsdsProjectile::new, MobCategory.MISC)
                .sized(0.2f, 0.2f)
                .fireImmune()
                .clientTrackingRange(16)
                .updateInterval(1)
                .build("create_fire_control:apfsds_medium_shell");
        }
    );

    public static final DeferredItem<AnnihilationRoundItem> ANNIHILATION_MEDIUM_CANNON_ROUND = ITEMS.register(
        "annihilation_medium_cannon_round",
        () -> new AnnihilationRoundItem(new Item.Properties())
    );

    public static final DeferredItem<AnnihilationCartridgeItem> ANNIHILATION_MEDIUM_CANNON_CARTRIDGE = ITEMS.register(
        "annihilation_medium_cannon_cartridge",
        () -> new AnnihilationCartridgeItem(new Item.Properties())
    );

    /**
     * Built the same way as the APFSDS shell except for noSave. noSave keeps the entity out of
     * chunk saves, so a shell still in flight is gone once its chunk unloads or the world closes.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AnnihilationProjectile>> ANNIHILATION_MEDIUM_CANNON_PROJECTILE = ENTITY_TYPES.register(
        "annihilation_medium_shell",
        () -> EntityType.Builder.<AnnihilationProjectile>of(AnnihilationProjectile::new, MobCategory.MISC)
            .sized(0.2f, 0.2f)
            .fireImmune()
            .noSave()
            .clientTrackingRange(16)
            .updateInterval(1)
            .build("create_fire_control:annihilation_medium_shell")
    );

    /**
     * Each block entity type lists exactly one valid block, the matching breech, which is fetched
     * inside the supplier for the same reason as the items. build(null) passes no data fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MediumCannonBreechBlockEntity>> MEDIUM_CANNON_BREECH_BLOCK_ENTITY = BLOCK_ENTITIES.register(
        "medium_cannon_breech",
        () -> BlockEntityType.Builder.of(MediumCannonBreechBlockEntity::new, MEDIUM_CANNON_BREECH.get()).build(null)
    );

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MzCannonBreechBlockEntity>> MZ_CANNON_BREECH_BLOCK_ENTITY = BLOCK_ENTITIES.register(
        "mz_cannon_breech",
        () -> BlockEntityType.Builder.of(MzCannonBreechBlockEntity::new, MZ_CANNON_BREECH.get()).build(null)
    );

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<Type10CannonBreechBlockEntity>> TYPE_10_CANNON_BREECH_BLOCK_ENTITY = BLOCK_ENTITIES.register(
        "type_10_cannon_breech",
        () -> BlockEntityType.Builder.of(Type10CannonBreechBlockEntity::new, TYPE_10_CANNON_BREECH.get()).build(null)
    );

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AzCannonBreechBlockEntity>> AZ_CANNON_BREECH_BLOCK_ENTITY = BLOCK_ENTITIES.register(
        "az_cannon_breech",
        () -> BlockEntityType.Builder.of(AzCannonBreechBlockEntity::new, AZ_CANNON_BREECH.get()).build(null)
    );

    /**
     * Private so the class is never instantiated; all state is static and is set up when the class
     * loads.
     */
    private ModCbcContent() {
    }

    /**
     * Expected to be called with the mod event bus before the registry events fire. Referencing
     * this class here also runs every field initializer above, including the loaded-mod checks.
     */
    public static void register(IEventBus modBus) {
        // Runs before anything else in this method, ahead of the alias setup and the bus
        // attachments.
        AnnihilationLifecycle.register();
        // Each of the four registers goes through the same migration call, and all of them do so
        // before any is attached to the bus below.
        RegistryMigration.addLegacyAliases(BLOCKS);
        RegistryMigration.addLegacyAliases(ITEMS);
        RegistryMigration.addLegacyAliases(BLOCK_ENTITIES);
        RegistryMigration.addLegacyAliases(ENTITY_TYPES);
        // The attach order here does not set registration order. The game fires registry events in
        // its own order, with blocks first, so the get() calls inside item and block entity
        // suppliers resolve.
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        ENTITY_TYPES.register(modBus);
        // FMLEnvironment.dist is the physical side, so a dedicated server never calls into these
        // client classes.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            MediumCannonBreechClient.register(modBus);
            MzCannonBreechClient.register(modBus);
            AzCannonBreechClient.register(modBus);
            Type10CannonBreechClient.register(modBus);
            // Repeats the loaded-mod check used for the barrel fields, so Yuushya client setup
            // runs only when those blocks were registered.
            if (ModList.get().isLoaded("yuushya_modelling")) {
                YuushyaCannonClient.register(modBus);
            }
        }
    }
}
