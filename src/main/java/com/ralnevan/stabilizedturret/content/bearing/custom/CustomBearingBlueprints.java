/*
 * Saves and restores custom bearings and their attached bodies inside Sable blueprints. register
 * installs this event and gives both custom bearing entity types a mapper that returns null for
 * save and entity creation, leaving those entities to this event. onSaveBeforeBlocks adds save
 * frames for physical sub-levels hanging off bearings whose parent is already framed, and
 * onSaveAfterBlocks writes one "Bearings" record per framed bearing with positions relative to
 * frame origins. onPlaceAfterBlocks rebuilds each bearing from those records, restores its
 * physical or contraption assembly and flight owner, and then rebinds fire-control links of placed
 * controllers and displays to the restored bearings.
 */
package com.ralnevan.stabilizedturret.content.bearing.custom;

import com.ralnevan.stabilizedturret.content.controller.BindingRef;
import com.ralnevan.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.ralnevan.stabilizedturret.content.display.ConnectedDisplayBlockEntity;
import com.mojang.logging.LogUtils;
import com.simibubi.create.content.contraptions.Contraption;

import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintEntityPlaceContext;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintEntitySaveContext;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintPlaceSession;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintPlacedBlock;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintSaveSession;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintEntityMapper;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintEvent;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintEventRegistry;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintMapperRegistry;
import dev.rew1nd.sableschematicapi.api.blueprint.SubLevelSaveFrame;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

final class CustomBearingBlueprints implements SableBlueprintEvent {
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath(
            "create_flight_control", "custom_bearings");

    static void register() {
        SableBlueprintEventRegistry.register(new CustomBearingBlueprints());
        SableBlueprintEntityMapper handledByEvent = new SableBlueprintEntityMapper() {
            @Override
            public @Nullable CompoundTag save(BlueprintEntitySaveContext context, CompoundTag entityTag) {
                return null; // CustomBearingBlueprints saves the composite CustomBearingEntity as one record.
            }

            @Override
            public @Nullable CompoundTag beforeCreateEntity(BlueprintEntityPlaceContext context, CompoundTag entityTag) {
                return null; // CustomBearingBlueprints creates and appends it at the correct parent-frame cell.
            }
        };
        // The same mapper instance serves both the surface entity type and the contraption type.
        SableBlueprintMapperRegistry.register(CustomBearings.SURFACE.get(), handledByEvent);
        SableBlueprintMapperRegistry.register(CustomBearings.CONTRAPTION.get(), handledByEvent);
    }

    @Override
    public ResourceLocation id() {
        return ID;
    }

    @Override
    public void onSaveBeforeBlocks(BlueprintSaveSession session, CompoundTag blueprintTag) {
        // Working on a growing copy lets frames appended below be visited by this same loop, so
        // children of children are picked up too.
        var allFrames = new ArrayList<>(session.frames());
        // Built once from every loaded bearing: parent sub-level UUID to the physical sub-levels
        // attached beneath it.
        Map<java.util.UUID, ArrayList<ServerSubLevel>> childrenByParent = new HashMap<>();
        for (CustomBearingEntity bearing : CustomBearings.loaded(session.level())) {
            if (!(bearing.parent() instanceof ServerSubLevel parent)
                    || !(bearing.physical() instanceof ServerSubLevel attached)) {
                continue;
            }
            childrenByParent.computeIfAbsent(parent.getUniqueId(), ignored -> new ArrayList<>()).add(attached);
        }
        // New ids continue after the highest existing one, e.g. ids 0, 1 and 3 give 4; with no
        // frames the -1 default gives 0.
        int nextBlueprintId = allFrames.stream().mapToInt(SubLevelSaveFrame::blueprintId).max().orElse(-1) + 1;
        for (int index = 0; index < allFrames.size(); index++) {
            SubLevelSaveFrame frame = allFrames.get(index);
            ArrayList<ServerSubLevel> children = childrenByParent.get(frame.sourceUuid());
            if (children == null) {
                continue;
            }
            for (ServerSubLevel child : children) {
                // A sub-level that already has a blueprint id is not framed twice.
                if (session.blueprintId(child.getUniqueId()) != null) {
                    continue;
                }
                BoundingBox3i bounds = new BoundingBox3i(child.getPlot().getBoundingBox());
                // Sub-levels with an empty plot volume are left out.
                if (bounds.volume() <= 0) {
                    continue;
                }
                // The frame's block origin is the minimum corner of the plot bounds.
                BlockPos origin = new BlockPos(bounds.minX(), bounds.minY(), bounds.minZ());
                SubLevelSaveFrame childFrame = new SubLevelSaveFrame(
                        nextBlueprintId++, child.getUniqueId(), child, bounds, origin, child.logicalPose());
                session.addFrame(childFrame);
                allFrames.add(childFrame);
            }
        }
    }

    @Override
    public void onSaveAfterBlocks(BlueprintSaveSession session, CompoundTag blueprintTag) {
        // Indexes all frames, including the child frames added before blocks, by source sub-level
        // UUID.
        var frames = new HashMap<java.util.UUID, SubLevelSaveFrame>();
        for (SubLevelSaveFrame frame : session.frames()) {
            frames.put(frame.sourceUuid(), frame);
        }
        ListTag saved = new ListTag();
        for (CustomBearingEntity bearing : CustomBearings.loaded(session.level())) {
            SubLevel parent = bearing.parent();
            SubLevelSaveFrame frame = parent == null ? null : frames.get(parent.getUniqueId());
            // Only bearings whose parent sub-level is part of this blueprint are recorded.
            if (frame != null) {
                saved.add(saveBearing(session, frames, bearing, frame));
            }
        }
        // The list is omitted when empty, which placement treats as nothing to restore.
        if (!saved.isEmpty()) {
            blueprintTag.put("Bearings", saved);
        }
    }

    private static CompoundTag saveBearing(
            BlueprintSaveSession session,
            Map<java.util.UUID, SubLevelSaveFrame> frames,
            CustomBearingEntity bearing,
            SubLevelSaveFrame parentFrame
    ) {
        // Cell and root are stored as packed offsets from the parent frame origin, e.g. cell
        // (105,64,210) with origin (100,60,200) stores (5,4,10), which placement adds back onto
        // the placed origin.
        CompoundTag tag = new CompoundTag();
        tag.putInt("Parent", parentFrame.blueprintId());
        tag.putUUID("SourceBearing", bearing.getUUID());
        tag.putLong("Cell", bearing.cell().subtract(parentFrame.blocksOrigin()).asLong());
        tag.putByte("Face", (byte) bearing.facing().get3DDataValue());
        tag.put("Settings", bearing.settings().save());
        tag.putLong("Root", bearing.assemblyRoot().subtract(parentFrame.blocksOrigin()).asLong());
        // This angle stands for physical and idle bearings; the contraption branch overwrites it
        // with the contraption's own angle.
        tag.putFloat("Angle", bearing.currentAngle());
        if (bearing.physical() instanceof ServerSubLevel child) {
            SubLevelSaveFrame childFrame = frames.get(child.getUniqueId());
            // Without a child frame no "Child" key is written, so placement will not rebuild the
            // physical assembly.
            if (childFrame != null) {
                tag.putInt("Child", childFrame.blueprintId());
                tag.putLong("ChildRoot", bearing.physicalRoot(child)
                        .subtract(childFrame.blocksOrigin()).asLong());
            }
        } else if (bearing.dynamic() instanceof CustomBearingContraption contraption
                && contraption.getContraption() != null) {
            CompoundTag contraptionTag = contraption.getContraption()
                    .writeNBT(session.level().registryAccess(), false);
            // The anchor and stalled flag are stripped because placement writes a fresh anchor at
            // the restored root.
            contraptionTag.remove("Anchor");
            contraptionTag.remove("Stalled");
            CompoundTag dynamicTag = new CompoundTag();
            dynamicTag.put("Contraption", contraptionTag);
            tag.put("Contraption", dynamicTag);
            tag.putFloat("Angle", contraption.getAngle(1.0F));
        }
        // Flight owner data is only written when flight control is installed.
        if (CustomBearings.flightControlInstalled()) {
            CustomBearingFlightBlueprints.saveOwner(session, bearing, tag);
        }
        return tag;
    }

    @Override
    public void onPlaceAfterBlocks(BlueprintPlaceSession session, CompoundTag blueprintTag) {
        ListTag saved = blueprintTag.getList("Bearings", Tag.TAG_COMPOUND);
        if (saved.isEmpty()) {
            return;
        }
        // Saved flight owners are looked up once for the whole placement and shared by every
        // bearing.
        Map<BlockPos, BlockEntity> savedFlightOwners = CustomBearings.flightControlInstalled()
                ? CustomBearingFlightBlueprints.findOwners(session)
                : Map.of();
        for (Tag rawTag : saved) {
            // Each record is restored in isolation, so a bad record, including one that is not a
            // compound, is logged and the rest still load.
            try {
                placeBearing(
                        session, savedFlightOwners, (CompoundTag) rawTag
                );
            } catch (RuntimeException exception) {
                LogUtils.getLogger().warn("Could not restore a custom bearing from a Sable blueprint", exception);
            }
        }
        // Re-bind fire control links of placed controllers and displays to bearings restored in this placement.
        for (BlueprintPlacedBlock placed : session.placedBlocks().blockEntities()) {
            BlockEntity blockEntity = placed.blockEntity();
            if (blockEntity instanceof StabilizerControllerBlockEntity controller) {
                // Every fire-control bearing binding held by the controller is retried.
                for (BindingRef ref : controller.getAllFireControlBearingBindings()) {
                    restoreFireControlLink(session, blockEntity, ref);
                }
            } else if (blockEntity instanceof ConnectedDisplayBlockEntity display) {
                for (ConnectedDisplayBlockEntity.Device device : display.getDevices()) {
                    restoreFireControlLink(session, blockEntity, device.ref());
                }
            }
        }
    }

    private static void restoreFireControlLink(
            BlueprintPlaceSession session, BlockEntity blockEntity, BindingRef ref) {
        // The link is rebound only when the bearing resolves and its parent id is one of the
        // values in the session's sub-level UUID map.
        CustomBearingEntity bearing = ref.resolveCustomBearing(session.level());
        if (bearing != null && session.subLevelUuidMap().containsValue(bearing.parentId())) {
            bearing.fireControl().bind(blockEntity);
        }
    }

    private static void placeBearing(
            BlueprintPlaceSession session,
            Map<BlockPos, BlockEntity> savedFlightOwners,
            CompoundTag tag
    ) {
        ServerLevel level = session.level();
        int parentFrame = tag.getInt("Parent");
        ServerSubLevel parent = session.placedSubLevel(parentFrame);
        BlockPos parentOrigin = session.placedBlockOrigin(parentFrame);
        // Records missing a placed parent, its origin or a packed cell are skipped.
        if (parent == null || parentOrigin == null || !tag.contains("Cell", Tag.TAG_LONG)) {
            return;
        }
        BlockPos cell = parentOrigin.offset(BlockPos.of(tag.getLong("Cell")));
        Direction facing = Direction.from3DDataValue(tag.getByte("Face"));
        // Skipping an occupied cell prevents duplicate bearings, and cells outside build height
        // are rejected.
        if (CustomBearings.at(level, cell) != null || level.isOutsideBuildHeight(cell)) {
            return;
        }
        BlockPos backer = cell.relative(facing.getOpposite());
        // The backing block must lie inside the placed parent sub-level, otherwise the bearing
        // would have nothing to mount on.
        if (Sable.HELPER.getContaining(level, backer) != parent) {
            return;
        }
        // Missing chunks are created for the backer, and for the cell only when the cell is also
        // inside the parent.
        ensureChunk(parent, backer);
        if (Sable.HELPER.getContaining(level, cell) == parent) {
            ensureChunk(parent, cell);
        }
        CustomBearingEntity bearing = new CustomBearingEntity(CustomBearings.SURFACE.get(), level);
        if (tag.hasUUID("SourceBearing")) {
            // The session allocates the new UUID from the source one.
            bearing.setUUID(session.allocateMappedUuid(tag.getUUID("SourceBearing")));
        }
        bearing.mount(cell, facing);
        bearing.setSettings(CustomBearingSettings.load(tag.getCompound("Settings")));
        BlockPos root = parentOrigin.offset(BlockPos.of(tag.getLong("Root")));
        // Mount and settings are applied before the spawn; if the spawn fails, no assembly or
        // owner restore is attempted.
        if (!level.addFreshEntity(bearing)) {
            return;
        }
        // A physical rebuild needs the saved settings mode and a "Child" frame; the child must
        // have been placed, have an origin and differ from the parent.
        if (bearing.settings().mode() == CustomBearingSettings.Mode.PHYSICAL
                && tag.contains("Child", Tag.TAG_INT)) {
            int childFrame = tag.getInt("Child");
            ServerSubLevel child = session.placedSubLevel(childFrame);
            BlockPos childOrigin = session.placedBlockOrigin(childFrame);
            if (child != null && child != parent && childOrigin != null
                    && tag.contains("ChildRoot", Tag.TAG_LONG)) {
                BlockPos childRoot = childOrigin.offset(BlockPos.of(tag.getLong("ChildRoot")));
                bearing.restorePhysicalAssembly(child, root, childRoot);
                bearing.setCurrentAngle(tag.getFloat("Angle"));
            }
        } else if (bearing.settings().mode() == CustomBearingSettings.Mode.DYNAMIC
                && tag.contains("Contraption", Tag.TAG_COMPOUND)) {
            // The doubled key matches the wrapper compound written at save time.
            CompoundTag contraptionTag = tag.getCompound("Contraption").getCompound("Contraption");
            CustomBearingContraption contraption = placeContraption(
                    parent, bearing, root, contraptionTag, tag.getFloat("Angle"));
            if (contraption != null) {
                bearing.setAssembly(contraption.getUUID(), root, contraption.getId());
                // The bearing takes its angle back from the spawned contraption.
                bearing.setCurrentAngle(contraption.getAngle(1.0F));
            }
        }
        // An empty owner map means flight control is absent or nothing was saved, so owner restore
        // is skipped.
        if (!savedFlightOwners.isEmpty()) {
            CustomBearingFlightBlueprints.restoreOwner(session, savedFlightOwners, bearing, tag);
        }
    }

    private static @Nullable CustomBearingContraption placeContraption(
            ServerSubLevel parent,
            CustomBearingEntity bearing,
            BlockPos root,
            CompoundTag contraptionTag,
            float angle
    ) {
        // Returns null without spawning when the tag is empty or the root's chunk lies outside the
        // parent plot.
        if (contraptionTag.isEmpty() || !parent.getPlot().contains(new ChunkPos(root))) {
            return null;
        }
        // The copy keeps the record intact while the anchor is re-pointed at the placed root.
        CompoundTag placed = contraptionTag.copy();
        placed.put("Anchor", NbtUtils.writeBlockPos(root));
        placed.remove("Stalled");
        Contraption contraption = Contraption.fromNBT(bearing.level(), placed, false);
        CustomBearingContraption entity = CustomBearingContraption.create(bearing, contraption, angle);
        // The created entity must also sit in a chunk of the parent plot, otherwise it is
        // discarded unspawned.
        if (!parent.getPlot().contains(entity.chunkPosition())) {
            return null;
        }
        ensureChunk(parent, entity.blockPosition());
        // Returns the entity only when the level accepted it.
        return bearing.level().addFreshEntity(entity) ? entity : null;
    }

    private static void ensureChunk(ServerSubLevel body, BlockPos position) {
        ServerLevelPlot plot = body.getPlot();
        ChunkPos chunk = new ChunkPos(position);
        // The holder is looked up by plot-local chunk coordinates, and a missing one is created as
        // an empty chunk from the global position.
        if (plot.getChunkHolder(plot.toLocal(chunk)) == null) {
            plot.newEmptyChunk(chunk);
        }
    }
}
