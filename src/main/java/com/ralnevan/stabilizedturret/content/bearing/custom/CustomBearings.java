/*
 * Registers the custom bearing's block, item, block-entity type, two entity types and menu, and
 * maps the older `create_flight_control` ids onto them so existing saves still resolve. It also
 * keeps a per-level index of loaded bearing entities keyed by their cell. `join` and `leave` flip
 * each entity's indexed flag, and `index` is the only method that changes the map. Physics ticks,
 * the sub-level removal observer, lookups, binding and mount moves all read the index through
 * `loaded`, `at` and `attachedTo`, which share the class lock. Optional integrations run during
 * common setup, and the flight-control one swaps the controller factory and enables tool-gun
 * detection.
 */
package com.ralnevan.stabilizedturret.content.bearing.custom;

import com.ralnevan.stabilizedturret.content.controller.BindingRef;
import com.ralnevan.stabilizedturret.network.BindingSessionPayload;
import com.ralnevan.stabilizedturret.registry.ModBlockEntities;
import com.ralnevan.stabilizedturret.registry.ModBlocks;
import com.ralnevan.stabilizedturret.registry.ModItems;
import com.simibubi.create.AllItems;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.sublevel.SubLevelObserver;
import dev.ryanhcode.sable.neoforge.event.ForgeSableSubLevelContainerReadyEvent;
import dev.ryanhcode.sable.platform.SableEventPlatform;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jetbrains.annotations.Nullable;

/**
 * Registers the custom bearing and keeps an index of the loaded bearing entities per level.
 */
public final class CustomBearings {
    public static final String ID = "custom_bearing";
    static final String FLIGHT_CONTROL_MOD_ID = "create_flight_control";
    private static final String CONTRAPTION_ID = "custom_bearing_contraption";
    /**
     * Matched by registry key in `isToolGun`, so the flight-control item is recognised without
     * referring to any of its classes.
     */
    private static final ResourceLocation TOOL_GUN = legacyId("flight_control_tool_gun");
    /**
     * Entity types and menus go under the `create_fire_control` namespace on their own registers,
     * which `register` attaches to the mod bus.
     */
    private static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, "create_fire_control");
    private static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "create_fire_control");

    public static final DeferredBlock<CustomBearingBlock> BLOCK = ModBlocks.REGISTER.register(ID,
            () -> new CustomBearingBlock(BlockBehaviour.Properties.of().noCollission().noOcclusion().strength(0.5F).sound(SoundType.METAL)));
    public static final DeferredItem<CustomBearingItem> ITEM = ModItems.REGISTER.register(ID,
            () -> new CustomBearingItem(BLOCK.get(), new Item.Properties()));
    /**
     * The supplier goes through `createController`, so a factory swapped in by
     * `installFlightControl` applies to every block entity created afterwards.
     */
    static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CustomBearingController>> CONTROLLER = ModBlockEntities.REGISTER.register(ID,
            () -> BlockEntityType.Builder.of(CustomBearings::createController, BLOCK.get()).build(null));
    public static final DeferredHolder<EntityType<?>, EntityType<CustomBearingEntity>> SURFACE = ENTITIES.register(ID,
            () -> EntityType.Builder.of(CustomBearingEntity::new, MobCategory.MISC).sized(.4F, .4F)
                    .clientTrackingRange(16).updateInterval(1).build(ID));
    public static final DeferredHolder<EntityType<?>, EntityType<CustomBearingContraption>> CONTRAPTION = ENTITIES.register(CONTRAPTION_ID,
            () -> EntityType.Builder.of(CustomBearingContraption::new, MobCategory.MISC).sized(1.0F, 1.0F)
                    .clientTrackingRange(20).updateInterval(1).build(CONTRAPTION_ID));
    public static final DeferredHolder<MenuType<?>, MenuType<CustomBearingMenu>> MENU = MENUS.register(ID,
            () -> IMenuTypeExtension.create(CustomBearingMenu::new));

    /**
     * The default factory, replaced by `installFlightControl`.
     */
    private static BiFunction<BlockPos, BlockState, CustomBearingController> controllerFactory = CustomBearingController::new;
    private static boolean flightControlInstalled;
    /**
     * Levels are weak keys, so an unloaded level can be collected along with its entries. Bearings
     * sit behind weak references, so the index never keeps an entity alive, and readers drop
     * cleared or removed ones. All access happens inside synchronized static methods.
     */
    private static final Map<Level, Map<BlockPos, WeakReference<CustomBearingEntity>>> LOADED = new WeakHashMap<>();

    private CustomBearings() {}

    public static void register(IEventBus bus) {
        // Aliases let ids saved under the flight-control namespace load as the current entries.
        ModBlocks.REGISTER.addAlias(legacyId(ID), BLOCK.getId());
        ModItems.REGISTER.addAlias(legacyId(ID), ITEM.getId());
        ModBlockEntities.REGISTER.addAlias(legacyId(ID), CONTROLLER.getId());
        ENTITIES.addAlias(legacyId(ID), SURFACE.getId());
        ENTITIES.addAlias(legacyId(CONTRAPTION_ID), CONTRAPTION.getId());
        ENTITIES.register(bus);
        MENUS.register(bus);
        bus.addListener(CustomBearingMenu::registerPayloads);
        // `enqueueWork` defers the optional installs to the main thread after parallel setup, and
        // each runs only when its mod is loaded.
        bus.addListener((FMLCommonSetupEvent event) -> event.enqueueWork(() -> {
            if (ModList.get().isLoaded(FLIGHT_CONTROL_MOD_ID))
                CustomBearingFlightController.install();
            if (ModList.get().isLoaded("sable_schematic_api"))
                CustomBearingBlueprints.register();
        }));
        // This listener does not receive cancelled events, and at `LOWEST` it runs last, so only
        // joins that still go ahead get indexed.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, CustomBearings::join);
        NeoForge.EVENT_BUS.addListener(CustomBearings::leave);
        NeoForge.EVENT_BUS.addListener(CustomBearings::observePhysicalRemovals);
        // Each physics tick walks a snapshot of the level's live bearings and ticks their
        // assemblies.
        SableEventPlatform.INSTANCE.onPhysicsTick((system, timeStep) -> {
            for (var bearing : loaded(system.getLevel())) bearing.assembly.physicsTick(system);
        });
    }

    /**
     * For example, `custom_bearing` becomes `create_flight_control:custom_bearing`.
     */
    private static ResourceLocation legacyId(String path) {
        return ResourceLocation.fromNamespaceAndPath(FLIGHT_CONTROL_MOD_ID, path);
    }

    /**
     * Block entities created before this call keep whatever the previous factory built.
     */
    static void installFlightControl(BiFunction<BlockPos, BlockState, CustomBearingController> factory) {
        controllerFactory = factory;
        flightControlInstalled = true;
    }

    static boolean flightControlInstalled() {
        return flightControlInstalled;
    }

    static CustomBearingController createController(BlockPos pos, BlockState state) {
        return controllerFactory.apply(pos, state);
    }

    /**
     * Attaches one observer per server-level container. Only the `REMOVED` reason clears
     * assemblies, so other removal reasons leave physical bearings attached.
     */
    private static void observePhysicalRemovals(ForgeSableSubLevelContainerReadyEvent event) {
        if (event.getLevel() instanceof ServerLevel level) event.getContainer().addObserver(new SubLevelObserver() {
            @Override public void onSubLevelRemoved(SubLevel subLevel, SubLevelRemovalReason reason) {
                if (reason == SubLevelRemovalReason.REMOVED && subLevel instanceof ServerSubLevel)
                    for (var bearing : attachedTo(level, subLevel)) bearing.clearAssembly();
            }
        });
    }

    /**
     * Selects physical-mode bearings whose assembly id equals the sub-level's UUID. `loaded`
     * re-enters the same class lock.
     */
    private static synchronized List<CustomBearingEntity> attachedTo(ServerLevel level, SubLevel subLevel) {
        return loaded(level).stream()
                .filter(bearing -> bearing.settings().mode() == CustomBearingSettings.Mode.PHYSICAL
                        && subLevel.getUniqueId().equals(bearing.assemblyId())).toList();
    }

    /**
     * Whether a loaded physical bearing is still attached to the given Sable body.
     *
     * @param mergePartner bearings whose parent is this sub-level are not counted; may be null
     */
    public static boolean hasPhysicalAssembly(ServerSubLevel body, @Nullable SubLevel mergePartner) {
        // A removed body returns false without scanning. Bearings whose parent id equals the merge
        // partner's UUID are ignored, and with a null partner every attached bearing counts.
        return !body.isRemoved() && attachedTo(body.getLevel(), body).stream().anyMatch(
                bearing -> mergePartner == null || !mergePartner.getUniqueId().equals(bearing.parentId()));
    }

    /**
     * Returns a new immutable list, so callers can iterate it while the index changes. A level
     * with no entries yields an empty list.
     */
    public static synchronized List<CustomBearingEntity> loaded(Level level) {
        var bearings = LOADED.get(level);
        return bearings == null ? List.of() : bearings.values().stream().map(Reference::get)
                .filter(value -> value != null && !value.isRemoved()).toList();
    }

    private static void join(EntityJoinLevelEvent event) {
        if (event.getEntity() instanceof CustomBearingEntity bearing) {
            // The storage anchor is restored before the entity is indexed.
            bearing.restoreStorageAnchor();
            bearing.setIndexed(true);
        }
    }

    private static void leave(EntityLeaveLevelEvent event) {
        if (event.getEntity() instanceof CustomBearingEntity bearing)
            bearing.setIndexed(false);
    }

    /**
     * Moves one bearing's entry from `oldPos` to `newPos`. The old entry is removed only if it
     * still points at this bearing, so another bearing that now holds that cell stays indexed.
     * `newPos` overwrites whatever was there, and passing null for it just unindexes. When the
     * inner map becomes empty, the level key is dropped too.
     */
    static synchronized void index(CustomBearingEntity bearing, @Nullable BlockPos oldPos, @Nullable BlockPos newPos) {
        var bearings = LOADED.computeIfAbsent(bearing.level(), _level -> new HashMap<>());
        if (oldPos != null && bearings.containsKey(oldPos) && bearings.get(oldPos).get() == bearing)
            bearings.remove(oldPos);
        if (newPos != null)
            bearings.put(newPos, new WeakReference<>(bearing));
        if (bearings.isEmpty())
            LOADED.remove(bearing.level());
    }

    @Nullable
    public static synchronized CustomBearingEntity at(Level level, BlockPos pos) {
        var bearings = LOADED.get(level);
        if (bearings == null) return null;
        var bearing = bearings.get(pos);
        var loaded = bearing == null ? null : bearing.get();
        return loaded == null || loaded.isRemoved() ? null : loaded;
    }

    /**
     * Requires build rights and no spectator mode. Only on a server level does it also check
     * interaction rights at the bearing's support position.
     */
    static boolean mayEdit(Player player, CustomBearingEntity bearing) {
        return player.mayBuild() && !player.isSpectator()
                && (!(bearing.level() instanceof ServerLevel level) || level.mayInteract(player, bearing.support()));
    }

    /**
     * The bearing occupies the neighbour of `support` on `face`. It is refused outside spawnable
     * bounds or build height, or when a bearing is already indexed there. The result is whether
     * the level accepted the new entity.
     */
    static boolean attach(ServerLevel level, BlockPos support, Direction face) {
        var cell = support.relative(face);
        if (!Level.isInSpawnableBounds(cell) || level.isOutsideBuildHeight(cell) || at(level, cell) != null)
            return false;
        var bearing = new CustomBearingEntity(SURFACE.get(), level);
        bearing.mount(cell, face);
        return level.addFreshEntity(bearing);
    }

    /**
     * Sneaking opens the editor only when the player holds neither super glue nor the tool gun in
     * either hand.
     */
    public static boolean wantsEditor(Player player) {
        return player.isShiftKeyDown() && player.mayBuild() && !player.isSpectator()
                && !holdsGlue(player) && !holdsToolGun(player);
    }

    public static boolean holdsToolGun(Player player) {
        return isToolGun(player.getMainHandItem()) || isToolGun(player.getOffhandItem());
    }

    /**
     * Always false while flight control is not installed, whatever the item.
     */
    public static boolean isToolGun(ItemStack stack) {
        return flightControlInstalled && TOOL_GUN.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    /**
     * Skips bearings that expect a parent which is not resolved. `16384` is `128²`, so only
     * bearings whose centre is within 128 blocks of the observer are offered.
     */
    public static List<BindingSessionPayload.Candidate> bindingCandidates(Level level, Vec3 observer, Predicate<BindingRef> bound) {
        return loaded(level).stream()
                .filter(bearing -> (!bearing.hasParent() || bearing.parent() != null)
                        && bearing.worldCenter(1.0F).distanceToSqr(observer) <= 16384.0)
                .map(bearing -> new BindingSessionPayload.Candidate(bearing.cell(), bearing.parentId(),
                        bound.test(BindingRef.capture(bearing)), true))
                .toList();
    }

    public static boolean holdsGlue(Player player) {
        return AllItems.SUPER_GLUE.isIn(player.getMainHandItem()) || AllItems.SUPER_GLUE.isIn(player.getOffhandItem());
    }

    /**
     * A bearing counts as mounted on a support when it is indexed at `support.relative(face)` and
     * faces `face`, which gives each bearing a single support. Every pair is gathered before
     * `moveMount` runs on any of them, and `immutable()` copies positions the iterable may reuse.
     */
    public static void moveMounts(ServerLevel level, SubLevelAssemblyHelper.AssemblyTransform transform, Iterable<BlockPos> blocks) {
        // Transforms that belong to another level are ignored.
        if (level != transform.getLevel()) return;
        var moving = new HashMap<CustomBearingEntity, BlockPos>();
        for (var support : blocks)
            for (var face : Direction.values()) {
                var bearing = at(level, support.relative(face));
                if (bearing != null && bearing.facing() == face) moving.put(bearing, support.immutable());
            }
        moving.forEach((bearing, support) -> bearing.moveMount(transform, support));
    }
}
