/*
 * Describes one bindable target: a block cell, optionally inside a sub-level, or a custom bearing
 * entity anchored at that cell. Instances come from capture on a live world or from loadTag on
 * saved data. isValidIn, isSameTarget and resolve later check them against the world to confirm
 * the target is still the same thing, and may fill in or update the block id, dimension, block
 * entity expectation and observed instance as they go. worldCenter and matchesEntityPosition
 * convert between sub-level and world coordinates using the sub-level's logical pose. Equality and
 * hash use only position, sub-level id and bearing id, so those later updates never change a
 * reference's hash.
 */
package com.ralnevan.stabilizedturret.content.controller;

import com.ralnevan.stabilizedturret.content.bearing.custom.CustomBearingEntity;
import com.ralnevan.stabilizedturret.content.bearing.custom.CustomBearings;
import com.ralnevan.stabilizedturret.content.remote.WirelessSignalProcessorBlockEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

public final class BindingRef {
    public static final String WIRELESS_PROCESSOR_ID_TAG = "WirelessProcessorIdentity";
    public static final String CUSTOM_BEARING_ID_TAG = "CustomBearingId";
    public static final String CUSTOM_BEARING_FACE_TAG = "CustomBearingFace";

    private final BlockPos pos;
    @Nullable
    private final UUID subLevelId;
    /**
     * Null matches any dimension; worldCenter fills it in the first time the reference proves
     * valid in a level.
     */
    @Nullable
    private ResourceLocation dimensionId;
    /**
     * Null is replaced by the block found on the first loaded isSameTarget check; accepted
     * launcher and rack transitions also overwrite it.
     */
    @Nullable
    private ResourceLocation blockId;
    /**
     * Selects which isSameTarget path runs; it flips from false to true when a mixed rack
     * transition gains a block entity.
     */
    private boolean expectsBlockEntity;
    /** In-memory identity only; not saved. */
    @Nullable
    private BlockEntity observedBlockEntity;
    @Nullable
    private final UUID wirelessProcessorId;
    @Nullable
    private final UUID customBearingId;
    /**
     * Only read for custom bearings; block captures store UP, and loaded references without the
     * tag read DOWN because a missing byte reads as 0.
     */
    private final net.minecraft.core.Direction customBearingFace;

    private BindingRef(BlockPos pos, @Nullable UUID subLevelId,
                       @Nullable ResourceLocation dimensionId, @Nullable ResourceLocation blockId,
                       boolean expectsBlockEntity, @Nullable BlockEntity observedBlockEntity,
                       @Nullable UUID wirelessProcessorId, @Nullable UUID customBearingId,
                       net.minecraft.core.Direction customBearingFace) {
        this.pos = pos.immutable();
        this.subLevelId = subLevelId;
        this.dimensionId = dimensionId;
        this.blockId = blockId;
        this.expectsBlockEntity = expectsBlockEntity;
        this.observedBlockEntity = observedBlockEntity;
        this.wirelessProcessorId = wirelessProcessorId;
        this.customBearingId = customBearingId;
        this.customBearingFace = customBearingFace;
    }

    /**
     * Records the cell's current sub-level, dimension, block id and block entity; a wireless
     * processor's identity is kept so the reference can follow that processor later.
     */
    public static BindingRef capture(Level level, BlockPos pos) {
        SubLevel subLevel = Sable.HELPER.getContaining(level, pos);
        BlockEntity blockEntity = level.getBlockEntity(pos);
        return new BindingRef(pos, subLevel == null ? null : subLevel.getUniqueId(),
                level.dimension().location(),
                net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock()),
                blockEntity != null, blockEntity,
                blockEntity instanceof WirelessSignalProcessorBlockEntity processor
                        ? processor.identity()
                        : null, null, net.minecraft.core.Direction.UP);
    }

    /**
     * A bearing reference expects no block entity and records the entity's UUID, parent sub-level
     * and facing, at the cell the bearing reports.
     */
    public static BindingRef capture(CustomBearingEntity bearing) {
        return new BindingRef(bearing.cell(), bearing.parentId(),
                bearing.level().dimension().location(), CustomBearings.BLOCK.getId(),
                false, null, null, bearing.getUUID(), bearing.facing());
    }

    public boolean isCustomBearing() {
        return customBearingId != null;
    }

    @Nullable
    public CustomBearingEntity resolveCustomBearing(@Nullable Level level) {
        // The entity found at the cell must carry the same UUID and the same parent sub-level, so
        // a replaced or re-parented bearing resolves to null.
        if (customBearingId == null || level == null || !isInDimension(level)) {
            return null;
        }
        CustomBearingEntity bearing = CustomBearings.at(level, pos);
        return bearing != null && customBearingId.equals(bearing.getUUID())
                && Objects.equals(subLevelId, bearing.parentId()) ? bearing : null;
    }

    /**
     * Returns the id of the sub-level a bearing carries: a custom bearing's physical sub-level, or
     * an assembled swivel bearing's sub-level; anything else, including an unassembled swivel,
     * gives null.
     */
    @Nullable
    public UUID physicalBearingChildId(Level level) {
        if (isCustomBearing()) {
            CustomBearingEntity bearing = resolveCustomBearing(level);
            SubLevel child = bearing == null ? null : bearing.physical();
            return child == null ? null : child.getUniqueId();
        }
        return resolve(level) instanceof SwivelBearingBlockEntity bearing && bearing.isAssembled()
                ? bearing.getSubLevelID() : null;
    }

    public BlockPos pos() {
        return pos;
    }

    @Nullable
    public UUID subLevelId() {
        return subLevelId;
    }

    public boolean hasWirelessProcessorIdentity() {
        return wirelessProcessorId != null;
    }

    /**
     * Re-captures this reference when the wireless processor it points to was replaced
     * or moved to another loaded position.
     */
    public BindingRef refreshWirelessTerminal(Level level) {
        if (level == null || level.isClientSide() || !isInDimension(level)
                || !expectsBlockEntity) {
            return this;
        }
        // A reference captured before a processor stood here gains the processor's identity by
        // re-capturing once one appears.
        if (wirelessProcessorId == null) {
            return resolve(level) instanceof WirelessSignalProcessorBlockEntity
                    ? capture(level, pos) : this;
        }
        // The same processor is still at this cell: this reference is kept only if its spatial
        // checks pass and the instance is unchanged, otherwise a re-capture binds the new
        // instance.
        if (level.hasChunkAt(pos)
                && level.getBlockEntity(pos)
                instanceof WirelessSignalProcessorBlockEntity processor
                && !processor.isRemoved()
                && wirelessProcessorId.equals(processor.identity())) {
            return isValidIn(level) && observedBlockEntity == processor
                    ? this : capture(level, pos);
        }

        // The processor left this cell; a loaded processor with the same identity elsewhere yields
        // a reference at its new position, which no longer equals this one because the position
        // differs.
        WirelessSignalProcessorBlockEntity moved = WirelessSignalProcessorBlockEntity
                .findLoaded(level, wirelessProcessorId);
        return moved == null ? this : capture(level, moved.getBlockPos());
    }

    /**
     * Spatial validity (dimension and sub-level), without requiring `level.hasChunkAt`.
     */
    public boolean isValidIn(Level level) {
        if (dimensionId != null && !dimensionId.equals(level.dimension().location())) {
            return false;
        }
        if (isCustomBearing()) {
            return resolveCustomBearing(level) != null;
        }
        // A reference captured in the plain world stays valid only while its cell lies in no
        // sub-level; one captured in a sub-level needs that same live sub-level there.
        SubLevel current = Sable.HELPER.getContaining(level, pos);
        if (subLevelId == null) {
            return current == null;
        }
        return current != null && !current.isRemoved() && subLevelId.equals(current.getUniqueId());
    }

    /** Whether the captured block or bearing is still present; an unloaded chunk counts as unchanged. */
    public boolean isSameTarget(Level level) {
        if (isCustomBearing()) {
            if (!isInDimension(level)) {
                return false;
            }
            // The entity is present at the cell, so it counts only if its UUID and parent still
            // match.
            if (CustomBearings.at(level, pos) != null) {
                return resolveCustomBearing(level) != null;
            }
            // The bearing entity is missing: it only counts as gone once the
            // entities of the supporting chunk are loaded.
            net.minecraft.core.BlockPos support = pos.relative(customBearingFace.getOpposite());
            // A level that is not a server level cannot check entity loading, so it reports the
            // bearing as still present.
            return !(level instanceof net.minecraft.server.level.ServerLevel server)
                    || !server.areEntitiesLoaded(net.minecraft.world.level.ChunkPos.asLong(support));
        }
        if (!isValidIn(level)) {
            return false;
        }
        // The spatial check passed but the chunk is unloaded, so the block cannot be compared and
        // is assumed unchanged.
        if (!level.hasChunkAt(pos)) {
            return true;
        }

        ResourceLocation currentId = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(
                level.getBlockState(pos).getBlock());
        // A reference loaded without a usable block id adopts whatever block is here on its first
        // loaded check.
        if (blockId == null) {
            blockId = currentId;
        }
        // True when any of the four compatibility checks accepts the stored and current ids as a
        // permitted pairing; such pairs pass the id check below even when the ids differ.
        boolean adjustableLauncherTransition =
                MianbaoLauncherIdMigration.isRenamedLauncher(blockId, currentId)
                        || MianbaoMissileCompat.isSameAdjustableLauncherVariant(blockId, currentId)
                        || MianbaoAircraftCompat.isSameRackVariant(blockId, currentId)
                        || MianbaoRocketPodCompat.isSamePodVariant(blockId, currentId);
        if (!blockId.equals(currentId) && !adjustableLauncherTransition) {
            return false;
        }
        if (!expectsBlockEntity) {
            // A permitted pairing that lands on a mixed rack id upgrades this reference in place
            // to expect that block entity, adopting its id and instance; a missing or removed
            // block entity fails the check.
            if (adjustableLauncherTransition
                    && MianbaoAircraftRackCompat.isMixedRackId(currentId)) {
                BlockEntity upgradedRack = level.getBlockEntity(pos);
                if (upgradedRack == null || upgradedRack.isRemoved()) {
                    return false;
                }
                blockId = currentId;
                observedBlockEntity = upgradedRack;
                expectsBlockEntity = true;
                return true;
            }
            // Without a block entity, any non-air block whose id was accepted above counts as the
            // same target.
            return !level.getBlockState(pos).isAir();
        }

        BlockEntity current = level.getBlockEntity(pos);
        // A rack variant whose state has no block entity stays a valid target.
        if (current == null
                && MianbaoAircraftCompat.isSameRackVariant(blockId, currentId)
                && !level.getBlockState(pos).hasBlockEntity()) {
            blockId = currentId;
            observedBlockEntity = null;
            return true;
        }

        if (current == null || current.isRemoved()) {
            return false;
        }
        // A processor reference also needs the current block entity to be a processor carrying the
        // same identity.
        if (wirelessProcessorId != null && (!(current instanceof
                WirelessSignalProcessorBlockEntity processor)
                || !wirelessProcessorId.equals(processor.identity()))) {
            return false;
        }
        // The first check after load, or after a capture without a block entity, binds whatever
        // block entity is there now.
        if (observedBlockEntity == null) {
            observedBlockEntity = current;
            if (adjustableLauncherTransition) {
                blockId = currentId;
            }
            return true;
        }
        if (adjustableLauncherTransition) {
            blockId = currentId;
            observedBlockEntity = current;
        }
        // Otherwise the instance must be the one observed earlier, so breaking and re-placing the
        // block counts as a different target even with the same id.
        return observedBlockEntity == current;
    }

    /**
     * Unlike isSameTarget, this rebinds to whichever launcher block entity now stands at the cell,
     * as long as the id matches or passes the renamed-launcher check; it updates the observed
     * instance and block id as a side effect.
     */
    @Nullable
    public BlockEntity resolveRebuiltAirDefenseLauncher(Level level) {
        if (level == null || !level.hasChunkAt(pos) || !isValidIn(level) || blockId == null
                || !MianbaoAirDefenseCompat.isLauncherId(blockId)) {
            return null;
        }
        ResourceLocation currentId = net.minecraft.core.registries.BuiltInRegistries.BLOCK
                .getKey(level.getBlockState(pos).getBlock());
        if (!blockId.equals(currentId)
                && !MianbaoLauncherIdMigration.isRenamedLauncher(blockId, currentId)) {
            return null;
        }
        BlockEntity current = level.getBlockEntity(pos);
        if (current == null || current.isRemoved()
                || !MianbaoAirDefenseCompat.isLauncher(current.getBlockState())) {
            return null;
        }
        observedBlockEntity = current;
        blockId = currentId;
        return current;
    }

    /**
     * Never resolves custom bearings; isSameTarget runs first and may update stored fields before
     * the block entity is returned.
     */
    @Nullable
    public BlockEntity resolve(Level level) {
        return !isCustomBearing() && level.hasChunkAt(pos) && isSameTarget(level)
                ? level.getBlockEntity(pos) : null;
    }

    public boolean isInDimension(Level level) {
        return dimensionId == null || dimensionId.equals(level.dimension().location());
    }

    /**
     * Current exact world-space center, including sub-level pose motion.
     *
     * A reference without a dimension learns it here once it is found valid in the given level.
     */
    @Nullable
    public Vec3 worldCenter(Level level) {
        if (isCustomBearing()) {
            CustomBearingEntity bearing = resolveCustomBearing(level);
            return bearing == null ? null : bearing.worldCenter(1.0f);
        }
        if (!isInDimension(level) || !level.hasChunkAt(pos) || !isValidIn(level)) {
            return null;
        }
        if (dimensionId == null) {
            dimensionId = level.dimension().location();
        }
        // A plain-world reference sits at its block's center, e.g. cell (10, 20, 30) gives (10.5,
        // 20.5, 30.5).
        if (subLevelId == null) {
            return Vec3.atCenterOf(pos);
        }

        SubLevel subLevel = SubLevelContainer.getContainer(level).getSubLevel(subLevelId);
        if (subLevel == null || subLevel.isRemoved()) {
            return null;
        }
        // Sub-level cells are in the sub-level's own coordinates, so the cell center is moved into
        // world space through the sub-level's logical pose.
        org.joml.Vector3d world = subLevel.logicalPose()
                .transformPosition(new org.joml.Vector3d(
                        pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5));
        // A non-finite transform result gives no position rather than being passed on.
        if (!Double.isFinite(world.x) || !Double.isFinite(world.y) || !Double.isFinite(world.z)) {
            return null;
        }
        return new Vec3(world.x, world.y, world.z);
    }

    /**
     * Needs the exact cell and the same sub-level containment as at capture; custom bearing
     * references never match a block position.
     */
    public boolean matches(Level level, BlockPos otherPos) {
        if (isCustomBearing() || !pos.equals(otherPos)) {
            return false;
        }
        SubLevel other = Sable.HELPER.getContaining(level, otherPos);
        return subLevelId == null ? other == null
                : other != null && subLevelId.equals(other.getUniqueId());
    }

    /** Compare an entity's position with this cell in the matching coordinate space. */
    public boolean matchesEntityPosition(Level level, Entity entity) {
        if (entity == null || !isSameTarget(level)) {
            return false;
        }
        // For a plain-world reference the entity must be in the same level and in the same block
        // cell.
        if (subLevelId == null) {
            return entity.level() == level && entity.blockPosition().equals(pos);
        }

        SubLevel subLevel = SubLevelContainer.getContainer(level).getSubLevel(subLevelId);
        if (subLevel == null || subLevel.isRemoved()) {
            return false;
        }
        // An entity that lives in the sub-level's own level already uses cell coordinates.
        if (entity.level() == subLevel.getLevel()) {
            return entity.blockPosition().equals(pos);
        }

        // Otherwise the entity's world position is mapped back into sub-level coordinates with the
        // inverse pose before the cells are compared.
        Vector3d local = new Vector3d(entity.getX(), entity.getY(), entity.getZ());
        subLevel.logicalPose().transformPositionInverse(local);
        return BlockPos.containing(local.x, local.y, local.z).equals(pos);
    }

    /**
     * The observed block entity is not written, so a loaded reference binds to whatever block
     * entity its first isSameTarget check finds; the face is written only together with a bearing
     * id.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putLong("Pos", pos.asLong());
        if (blockId != null) {
            tag.putString("Block", blockId.toString());
        }
        tag.putBoolean("HasBlockEntity", expectsBlockEntity);
        if (customBearingId != null) {
            tag.putUUID(CUSTOM_BEARING_ID_TAG, customBearingId);
            tag.putByte(CUSTOM_BEARING_FACE_TAG, (byte) customBearingFace.get3DDataValue());
        }
        if (wirelessProcessorId != null) {
            tag.putUUID(WIRELESS_PROCESSOR_ID_TAG, wirelessProcessorId);
        }
        if (subLevelId != null) {
            tag.putUUID("SubLevel", subLevelId);
        }
        if (dimensionId != null) {
            tag.putString("Dimension", dimensionId.toString());
        }
        return tag;
    }

    /**
     * Returns null when the owner holds no entry under the key, otherwise the result of loadTag.
     */
    @Nullable
    public static BindingRef load(CompoundTag owner, String key) {
        if (!owner.contains(key)) {
            return null;
        }
        return loadTag(owner.getCompound(key));
    }

    /**
     * Never returns null; a missing position reads as 0, giving cell (0, 0, 0), and an unparsable
     * block or dimension string becomes null, which later checks fill from the world.
     */
    public static BindingRef loadTag(CompoundTag tag) {
        UUID subLevel = tag.hasUUID("SubLevel") ? tag.getUUID("SubLevel") : null;
        ResourceLocation blockId = tag.contains("Block")
                ? ResourceLocation.tryParse(tag.getString("Block")) : null;
        // The dimension is read only when it is stored as a string tag.
        ResourceLocation dimensionId = tag.contains("Dimension", Tag.TAG_STRING)
                ? ResourceLocation.tryParse(tag.getString("Dimension")) : null;
        return new BindingRef(BlockPos.of(tag.getLong("Pos")), subLevel, dimensionId, blockId,
                tag.getBoolean("HasBlockEntity"), null,
                tag.hasUUID(WIRELESS_PROCESSOR_ID_TAG)
                        ? tag.getUUID(WIRELESS_PROCESSOR_ID_TAG) : null,
                tag.hasUUID(CUSTOM_BEARING_ID_TAG)
                        ? tag.getUUID(CUSTOM_BEARING_ID_TAG) : null,
                net.minecraft.core.Direction.from3DDataValue(tag.getByte(CUSTOM_BEARING_FACE_TAG)));
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof BindingRef other)) {
            return false;
        }
        // Block id, dimension, expected block entity, observed instance, processor identity and
        // face are left out of equality.
        return pos.equals(other.pos)
                && Objects.equals(subLevelId, other.subLevelId)
                && Objects.equals(customBearingId, other.customBearingId);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so hash and equality stay consistent.
        return Objects.hash(pos, subLevelId, customBearingId);
    }
}
