/*
 * Checks that the blueprint mappers rewrite a fire-control vehicle's bindings when it is saved as
 * a blueprint and placed again as a new structure. Each test builds the source inside a sub-level
 * and binds its devices. It saves their tags through the registered mapper, using a save session
 * whose frame anchors the source at its origin, then places copies through a place session that
 * maps that frame to the new sub-level. The helpers share the level and record every block
 * position and sub-level they create, so cleanUp can undo each test. The order matters: mapper
 * save first, then place, the mapper's load hook, and finally the block entity's own load.
 */
package com.ralnevan.stabilizedturret.compat.schematic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.ralnevan.stabilizedturret.api.remote.RemoteControllerApi;
import com.ralnevan.stabilizedturret.content.controller.BindingRef;
import com.ralnevan.stabilizedturret.content.controller.BindingSlot;
import com.ralnevan.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.ralnevan.stabilizedturret.content.loader.MzLoaderBlockEntity;
import com.ralnevan.stabilizedturret.content.remote.ControllerSettings;
import com.ralnevan.stabilizedturret.content.remote.WirelessLecternControllerBlockEntity;
import com.ralnevan.stabilizedturret.registry.ModBlockEntities;
import com.ralnevan.stabilizedturret.registry.ModBlocks;

import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockPlaceContext;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockSaveContext;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintPlaceSession;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintSaveSession;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintBlockMapper;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintEventRegistry;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintMapperRegistry;
import dev.rew1nd.sableschematicapi.api.blueprint.SubLevelSaveFrame;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.launch.Launcher;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class FireControlBlueprintCompatTest {
    private final ServerLevel level = Launcher.start().server.overworld;
    private final ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
    /**
     * Every position passed to place is recorded, including ones outside any structure, so cleanUp
     * removes all of them.
     */
    private final List<BlockPos> placed = new ArrayList<>();
    /**
     * Sub-levels made by structure() are kept here so cleanUp can remove them after the blocks.
     */
    private final List<ServerSubLevel> structures = new ArrayList<>();

    @Test
    void controllerAndLoaderBindingsFollowTheirTargetsIntoThePlacedCopy() {
        // The source vehicle: controller, loader, a yaw bearing and a cannon mount, plus a mount left outside it.
        ServerSubLevel source = structure();
        BlockPos origin = source.getPlot().getCenterBlock();
        StabilizerControllerBlockEntity controller = (StabilizerControllerBlockEntity) place(source, origin, ModBlocks.STABILIZER_CONTROLLER.get().defaultBlockState());
        MzLoaderBlockEntity loader = (MzLoaderBlockEntity) place(source, origin.east(), ModBlocks.MZ_LOADER.get().defaultBlockState());
        BlockPos mount = origin.east(2);
        BlockPos bearing = origin.above();
        place(source, mount, Blocks.IRON_BLOCK.defaultBlockState());
        place(source, bearing, Blocks.IRON_BLOCK.defaultBlockState());
        // Placed with a null structure, so no plot grows to cover it; a binding to it has nothing
        // to map to in the blueprint.
        BlockPos outside = new BlockPos(7000, 70, 90);
        place(null, outside, Blocks.IRON_BLOCK.defaultBlockState());
        controller.bind(BindingSlot.CANNON_MOUNT, BindingRef.capture(level, mount));
        // A second target in the same slot, the one outside the vehicle; the assertion of a single
        // mount after placement shows it is the one that gets dropped.
        controller.bind(BindingSlot.CANNON_MOUNT, BindingRef.capture(level, outside));
        controller.bind(BindingSlot.YAW, BindingRef.capture(level, bearing));
        loader.bindCannonMount(BindingRef.capture(level, mount));
        // A lectern holding a controller paired with a processor of the vehicle.
        BlockPos processor = origin.north();
        place(source, processor, ModBlocks.WIRELESS_SIGNAL_PROCESSOR.get().defaultBlockState());
        var lectern = (WirelessLecternControllerBlockEntity) place(source, origin.south(), ModBlocks.WIRELESS_LECTERN_CONTROLLER.get().defaultBlockState());
        ItemStack remote = RemoteControllerApi.createController();
        assertTrue(RemoteControllerApi.bindTerminal(level, remote, processor));
        lectern.setController(remote);

        BlueprintSaveSession save = new BlueprintSaveSession(level);
        // Frame index 0 ties the source's id to its origin with an empty box and a default pose;
        // the place session below maps the same index and id to the copy.
        save.addFrame(new SubLevelSaveFrame(0, source.getUniqueId(), source, new BoundingBox3i(), origin, new Pose3d()));
        CompoundTag savedController = saveWith(save, controller);
        CompoundTag savedLoader = saveWith(save, loader);
        CompoundTag savedLectern = saveWith(save, lectern);
        // World positions do not travel in the blueprint.
        assertFalse(savedController.contains("CannonMountBindings"));
        assertFalse(savedLoader.contains("CannonMountBinding"));

        // The copy is placed as a new structure.
        ServerSubLevel copy = structure();
        BlockPos copyOrigin = copy.getPlot().getCenterBlock();
        BlueprintPlaceSession place = new BlueprintPlaceSession(level);
        // The copy's origin is the anchor that saved positions are rebuilt from, so a target at
        // origin.east(2) comes back as copyOrigin.east(2).
        place.addPlacedSubLevel(0, source.getUniqueId(), copy, copyOrigin);
        StabilizerControllerBlockEntity placedController = (StabilizerControllerBlockEntity) load(place, copy, copyOrigin,
                ModBlocks.STABILIZER_CONTROLLER.get().defaultBlockState(), savedController);
        MzLoaderBlockEntity placedLoader = (MzLoaderBlockEntity) load(place, copy, copyOrigin.east(),
                ModBlocks.MZ_LOADER.get().defaultBlockState(), savedLoader);

        // Only the lectern is loaded into the copy, not the processor block, so the processor
        // position below is mapped from the frame alone.
        var placedLectern = (WirelessLecternControllerBlockEntity) load(place, copy, copyOrigin.south(),
                ModBlocks.WIRELESS_LECTERN_CONTROLLER.get().defaultBlockState(), savedLectern);

        // Only the mount inside the blueprint is kept, now pointing at its placed copy on the new structure.
        List<BindingRef> mounts = placedController.getCannonMountBindings();
        assertEquals(1, mounts.size());
        assertEquals(copyOrigin.east(2), mounts.getFirst().pos());
        assertEquals(copy.getUniqueId(), mounts.getFirst().subLevelId());
        assertEquals(List.of(copyOrigin.above()), placedController.getYawBearingBindings().stream().map(BindingRef::pos).toList());
        assertEquals(copyOrigin.east(2), placedLoader.getCannonMountBinding().pos());
        assertEquals(copy.getUniqueId(), placedLoader.getCannonMountBinding().subLevelId());
        // The mapped binding still records the target's block id alongside its new position.
        assertEquals("minecraft:iron_block", placedLoader.getCannonMountBinding().save().getString("Block"));
        // The placed lectern's controller is a new one, paired with the placed processor.
        assertNotEquals(RemoteControllerApi.identity(remote), RemoteControllerApi.identity(placedLectern.controller()));
        // The hub binding is read from the new controller's settings data and points at the
        // processor's offset from the copy's origin.
        assertEquals(copyOrigin.north(), BindingRef.loadTag(ControllerSettings.data(placedLectern.controller()).getCompound("Hub")).pos());
        // The other devices with bindings have their mappers too.
        for (var type : List.of(ModBlockEntities.CONNECTED_DISPLAY, ModBlockEntities.AZ_LOADER, ModBlockEntities.TYPE_10_LOADER,
                ModBlockEntities.GAS_TURBINE, ModBlockEntities.ZTZ99A_DIESEL_ENGINE, ModBlockEntities.TIGER_I_ENGINE,
                ModBlockEntities.WIRELESS_SIGNAL_PROCESSOR, ModBlockEntities.WIRELESS_LECTERN_CONTROLLER)) {
            // The type id is the failure message, so a missing mapper names its block entity type.
            assertTrue(SableBlueprintMapperRegistry.get(type.get()) != null, type.getId().toString());
        }
        // Simulated's swivel bearing gets the mapper that strips the assembly pivot.
        assertEquals("SwivelBearingMapper", SableBlueprintMapperRegistry.get(BuiltInRegistries.BLOCK_ENTITY_TYPE.get(
                ResourceLocation.fromNamespaceAndPath("simulated", "swivel_bearing"))).getClass().getSimpleName());
        // The placement event that refreshes the bearings' no-contact pairs is registered.
        assertTrue(SableBlueprintEventRegistry.all().stream().anyMatch(event ->
                event.id().equals(ResourceLocation.fromNamespaceAndPath("create_fire_control", "placement_stability"))));
    }

    @Test
    void bindingsWhoseTargetWasNotPlacedAreDropped() {
        ServerSubLevel source = structure();
        BlockPos origin = source.getPlot().getCenterBlock();
        MzLoaderBlockEntity loader = (MzLoaderBlockEntity) place(source, origin, ModBlocks.MZ_LOADER.get().defaultBlockState());
        // Outside every plot, like the mount in the first test.
        BlockPos outside = new BlockPos(7000, 70, 92);
        place(null, outside, Blocks.IRON_BLOCK.defaultBlockState());
        loader.bindCannonMount(BindingRef.capture(level, outside));
        BlueprintSaveSession save = new BlueprintSaveSession(level);
        save.addFrame(new SubLevelSaveFrame(0, source.getUniqueId(), source, new BoundingBox3i(), origin, new Pose3d()));
        // A mount outside the blueprint leaves no binding behind, not even a stale world position.
        CompoundTag saved = saveWith(save, loader);
        assertFalse(saved.contains("CannonMountBinding"));
        assertFalse(saved.contains("stabilized_turret:portable_loader_cannon_mount"));

        // A mount inside the blueprint whose structure was not placed is dropped on load too.
        place(source, origin.east(), Blocks.IRON_BLOCK.defaultBlockState());
        loader.bindCannonMount(BindingRef.capture(level, origin.east()));
        saved = saveWith(save, loader);
        // A target inside the frame is stored under this key instead of the raw world-position
        // key.
        assertTrue(saved.contains("stabilized_turret:portable_loader_cannon_mount"));
        // No sub-level is registered in this session, so the stored binding has no placed copy to
        // resolve to.
        BlueprintPlaceSession nothingPlaced = new BlueprintPlaceSession(level);
        CompoundTag tag = saved.copy();
        // The position is arbitrary because there is nothing to map the binding onto.
        mapper(loader).beforeLoadBlockEntity(new BlueprintBlockPlaceContext(nothingPlaced, new BlockPos(7000, 70, 94)), tag);
        assertFalse(tag.contains("CannonMountBinding"));
        assertFalse(tag.contains("stabilized_turret:portable_loader_cannon_mount"));
    }

    /**
     * Fails the test with the block entity type in the message when no mapper is registered, so
     * callers can use the result without a null check.
     */
    private static SableBlueprintBlockMapper mapper(BlockEntity blockEntity) {
        SableBlueprintBlockMapper mapper = SableBlueprintMapperRegistry.get(blockEntity.getType());
        assertTrue(mapper != null, "no mapper for " + blockEntity.getType());
        return mapper;
    }

    /**
     * Produces the tag the blueprint would hold: the block entity's own save without metadata,
     * passed through its mapper with the session and the block entity as context.
     */
    private CompoundTag saveWith(BlueprintSaveSession session, BlockEntity blockEntity) {
        CompoundTag original = blockEntity.saveWithoutMetadata(level.registryAccess());
        return mapper(blockEntity).save(new BlueprintBlockSaveContext(session, blockEntity), original);
    }

    /** Places the block in the copy, maps its saved tag as the schematic API does, and loads it. */
    private BlockEntity load(BlueprintPlaceSession session, ServerSubLevel copy, BlockPos pos, BlockState state, CompoundTag saved) {
        BlockEntity blockEntity = place(copy, pos, state);
        // The mapper works on a copy, so the saved tag stays as it was and can be loaded again.
        CompoundTag tag = saved.copy();
        // The mapper has to run before the block entity loads, or the entity would read the
        // source's positions instead of the mapped ones.
        mapper(blockEntity).beforeLoadBlockEntity(new BlueprintBlockPlaceContext(session, pos), tag);
        blockEntity.loadWithComponents(tag, level.registryAccess());
        return blockEntity;
    }

    private ServerSubLevel structure() {
        // Each sub-level is recorded for removal in cleanUp.
        ServerSubLevel structure = container.createSubLevel();
        structures.add(structure);
        return structure;
    }

    /**
     * Sets the block, then grows the given structure's plot to cover it, or leaves it in the plain
     * world when the structure is null. Returns whatever block entity is now at the position, so
     * callers cast it to the type the state creates.
     */
    private BlockEntity place(ServerSubLevel structure, BlockPos pos, BlockState state) {
        level.setBlockAndUpdate(pos, state);
        if (structure != null) structure.getPlot().expandTo(pos);
        placed.add(pos);
        return level.getBlockEntity(pos);
    }

    @AfterEach
    void cleanUp() {
        // Blocks are removed first, with the moving flag false, and the sub-levels after them.
        placed.forEach(pos -> level.removeBlock(pos, false));
        structures.forEach(structure -> container.removeSubLevel(structure, SubLevelRemovalReason.REMOVED));
    }
}
