// Stand-in for Create's Contraption (not served by any registry): only the members this mod calls.
package com.simibubi.create.content.contraptions;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import com.simibubi.create.api.contraption.ContraptionType;
import com.simibubi.create.api.registry.CreateBuiltInRegistries;
import com.simibubi.create.content.contraptions.behaviour.MovementContext;
import com.simibubi.create.content.contraptions.bearing.BearingContraption;
import com.simibubi.create.content.contraptions.glue.SuperGlueEntity;
import com.simibubi.create.content.contraptions.render.ClientContraption;
import com.simibubi.create.infrastructure.config.AllConfigs;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;

import org.apache.commons.lang3.tuple.MutablePair;
import org.jetbrains.annotations.Nullable;

/**
 * A structure of blocks lifted out of the world to move as one, keyed by position relative to the
 * anchor. The stand-in's structure search takes the start block and everything super-glued to it;
 * saved blocks keep their block and block entity data but return in their block's default state.
 */
public abstract class Contraption {
    public AbstractContraptionEntity entity;
    public AABB bounds;
    public BlockPos anchor;
    public boolean stalled;
    protected boolean disassembled;
    protected Map<BlockPos, StructureTemplate.StructureBlockInfo> blocks = new HashMap<>();
    public Map<BlockPos, BlockEntity> presentBlockEntities = new HashMap<>();
    protected List<MutablePair<StructureTemplate.StructureBlockInfo, MovementContext>> actors = new ArrayList<>();
    private ClientContraption clientContraption;

    public abstract boolean assemble(Level world, BlockPos pos) throws AssemblyException;

    public abstract ContraptionType getType();

    public Map<BlockPos, StructureTemplate.StructureBlockInfo> getBlocks() {
        return blocks;
    }

    public BlockEntity getBlockEntityClientSide(BlockPos localPos) {
        return presentBlockEntities.get(localPos);
    }

    public ClientContraption getOrCreateClientContraptionLazy() {
        if (clientContraption == null) clientContraption = new ClientContraption(this);
        return clientContraption;
    }

    /**
     * Collects the structure starting at pos. The anchor is pos unless already set. Anchoring
     * blocks and air are left out; the walk follows super-glued faces, up to the configured block
     * limit.
     */
    public boolean searchMovedStructure(Level world, BlockPos pos, @Nullable Direction forcedDirection)
            throws AssemblyException {
        if (anchor == null) anchor = pos;
        int limit = AllConfigs.server().kinetics.maxBlocksMoved.get();
        Set<BlockPos> visited = new HashSet<>();
        Set<SuperGlueEntity> glue = new HashSet<>();
        Queue<BlockPos> frontier = new ArrayDeque<>();
        frontier.add(pos);
        visited.add(pos);
        while (!frontier.isEmpty()) {
            BlockPos current = frontier.poll();
            BlockState state = world.getBlockState(current);
            if (state.isAir() || isAnchoringBlockAt(current)) continue;
            // This stub throws a literal English message. Create throws a translatable
            // structure-too-large message.
            if (blocks.size() >= limit) throw new AssemblyException(
                    Component.literal("Too many blocks (limit " + limit + ")"));
            BlockPos local = current.subtract(anchor);
            // This stub adds nothing to actors. Create also records an actor for each block that
            // has a registered MovementBehaviour.
            blocks.put(local, new StructureTemplate.StructureBlockInfo(local, state, getBlockEntityNBT(world, current)));
            for (Direction face : Direction.values()) {
                BlockPos next = current.relative(face);
                if (!visited.contains(next) && SuperGlueEntity.isGlued(world, current, face, glue)) {
                    visited.add(next);
                    frontier.add(next);
                }
            }
        }
        AABB box = null;
        for (BlockPos local : blocks.keySet()) box = box == null ? new AABB(local) : box.minmax(new AABB(local));
        bounds = box;
        return true;
    }

    /** Whether the block at pos holds the structure in place instead of moving with it. */
    protected boolean isAnchoringBlockAt(BlockPos pos) {
        return false;
    }

    @Nullable
    protected CompoundTag getBlockEntityNBT(Level world, BlockPos pos) {
        BlockEntity blockEntity = world.getBlockEntity(pos);
        if (blockEntity == null) return null;
        CompoundTag nbt = blockEntity.saveWithFullMetadata(world.registryAccess());
        nbt.remove("x");
        nbt.remove("y");
        nbt.remove("z");
        return nbt;
    }

    /** Clears the structure's blocks from the world, at anchor + offset. */
    public void removeBlocksFromWorld(Level world, BlockPos offset) {
        for (BlockPos local : blocks.keySet()) {
            BlockPos pos = local.offset(anchor).offset(offset);
            // This stub sets plain air with flag 3. Create removes moved blocks with flags that
            // suppress drops and mark the change as a move.
            world.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    /** Places the blocks back into the world through the transform; does nothing once disassembled. */
    public void addBlocksToWorld(Level world, StructureTransform transform) {
        if (disassembled) return;
        disassembled = true;
        for (StructureTemplate.StructureBlockInfo info : blocks.values()) {
            BlockPos target = transform.apply(info.pos());
            // Only the position goes through the transform here, so blocks come back unrotated.
            // Create also turns each block state through the transform.
            world.setBlock(target, info.state(), 3);
            BlockEntity blockEntity = world.getBlockEntity(target);
            if (blockEntity != null && info.nbt() != null)
                blockEntity.loadWithComponents(info.nbt(), world.registryAccess());
        }
    }

    /** Starts the moving blocks' behaviours; the stand-in's actors have nothing to start. */
    public void startMoving(Level world) {
    }

    /** Stops the moving blocks' behaviours; the stand-in's actors have nothing to stop. */
    public void stop(Level world) {
    }

    public CompoundTag writeNBT(HolderLookup.Provider registries, boolean spawnPacket) {
        CompoundTag nbt = new CompoundTag();
        ResourceLocation type = CreateBuiltInRegistries.CONTRAPTION_TYPE.getKey(getType());
        if (type != null) nbt.putString("Type", type.toString());
        // Blocks are saved as a flat list of position, block id and block entity data, so block
        // state properties, actors and seats are not kept. Create's format stores a block state
        // palette along with more contraption data.
        ListTag blockList = new ListTag();
        for (StructureTemplate.StructureBlockInfo info : blocks.values()) {
            CompoundTag entry = new CompoundTag();
            entry.putLong("Pos", info.pos().asLong());
            entry.putString("Block", BuiltInRegistries.BLOCK.getKey(info.state().getBlock()).toString());
            if (info.nbt() != null) entry.put("Data", info.nbt());
            blockList.add(entry);
        }
        nbt.put("Blocks", blockList);
        if (anchor != null) nbt.put("Anchor", NbtUtils.writeBlockPos(anchor));
        nbt.putBoolean("Stalled", stalled);
        if (bounds != null) {
            CompoundTag box = new CompoundTag();
            box.putDouble("MinX", bounds.minX);
            box.putDouble("MinY", bounds.minY);
            box.putDouble("MinZ", bounds.minZ);
            box.putDouble("MaxX", bounds.maxX);
            box.putDouble("MaxY", bounds.maxY);
            box.putDouble("MaxZ", bounds.maxZ);
            nbt.put("BoundsFront", box);
        }
        return nbt;
    }

    public void readNBT(Level world, CompoundTag nbt, boolean spawnData) {
        blocks.clear();
        // presentBlockEntities is cleared here and never refilled. Create rebuilds these block
        // entities from saved data for client rendering.
        presentBlockEntities.clear();
        anchor = NbtUtils.readBlockPos(nbt, "Anchor").orElse(null);
        stalled = nbt.getBoolean("Stalled");
        ListTag blockList = nbt.getList("Blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blockList.size(); i++) {
            CompoundTag entry = blockList.getCompound(i);
            BlockPos pos = BlockPos.of(entry.getLong("Pos"));
            Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(entry.getString("Block")));
            BlockState state = block == null ? Blocks.AIR.defaultBlockState() : block.defaultBlockState();
            CompoundTag data = entry.contains("Data") ? entry.getCompound("Data") : null;
            blocks.put(pos, new StructureTemplate.StructureBlockInfo(pos, state, data));
        }
        if (nbt.contains("BoundsFront")) {
            CompoundTag box = nbt.getCompound("BoundsFront");
            bounds = new AABB(box.getDouble("MinX"), box.getDouble("MinY"), box.getDouble("MinZ"),
                    box.getDouble("MaxX"), box.getDouble("MaxY"), box.getDouble("MaxZ"));
        }
    }

    /** Reads a saved contraption as its registered type; one of no registered type is restored as a bearing contraption. */
    public static Contraption fromNBT(Level world, CompoundTag nbt, boolean spawnData) {
        ResourceLocation typeId = ResourceLocation.tryParse(nbt.getString("Type"));
        ContraptionType type = typeId == null ? null : CreateBuiltInRegistries.CONTRAPTION_TYPE.get(typeId);
        Contraption contraption = type != null ? type.factory.get() : new BearingContraption();
        contraption.readNBT(world, nbt, spawnData);
        return contraption;
    }
}
