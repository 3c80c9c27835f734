/*
 * Represents a bearing mounted on one face of a block, either in the open world or on a Sable
 * sub-level, and keeps its mount, configuration, assembly, owner and angle state in synced entity
 * data so server and clients read the same values. Mutators build a fresh tag and set it, and
 * onSyncedDataUpdated reacts on both sides by reloading settings or dropping the cached controller
 * and index entry. On the server, each tick re-anchors the entity and then hands work to the fire
 * control, assembly and controller objects in a fixed order. The clip methods carry world-space
 * rays into the bearing's rotated local frame, and the attack and interact handlers use those
 * picks to choose between editing, binding, placing, disassembling and breaking.
 */
package com.ralnevan.stabilizedturret.content.bearing.custom;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Has no physics or gravity, cannot be pushed or hurt, and ignores movement, so its position
 * changes only through restoreStorageAnchor.
 */
@SuppressWarnings("UnstableApiUsage")
public final class CustomBearingEntity extends Entity {

    /**
     * Holds "Cell" (a packed BlockPos), "Face" (a 3D data value) and, when the support block sits
     * on a sub-level, "Parent" (that sub-level's UUID). An empty tag means unmounted, and tick and
     * restoreStorageAnchor stop early in that case.
     */
    private static final EntityDataAccessor<CompoundTag> MOUNT = compound();
    /**
     * Holds the saved settings plus an integer "Revision" that goes up on every change, including
     * changes that leave the settings themselves untouched.
     */
    private static final EntityDataAccessor<CompoundTag> CONFIGURATION = compound();
    /**
     * Holds "Id", "Root" and "NetworkId", and optionally "Plot" and "ChildRoot". An empty tag
     * means not assembled.
     */
    private static final EntityDataAccessor<CompoundTag> ASSEMBLY = compound();
    /**
     * When present, tick asks the controller to maintain its owner each server tick.
     */
    private static final EntityDataAccessor<Optional<BlockPos>> OWNER =
            SynchedEntityData.defineId(CustomBearingEntity.class, EntityDataSerializers.OPTIONAL_BLOCK_POS);
    private static final EntityDataAccessor<Float> CURRENT_ANGLE =
            SynchedEntityData.defineId(CustomBearingEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> TARGET_ANGLE =
            SynchedEntityData.defineId(CustomBearingEntity.class, EntityDataSerializers.FLOAT);
    /**
     * While true, setSettings forces physical mode on any settings it is given.
     */
    private static final EntityDataAccessor<Boolean> FIRE_CONTROL_BOUND =
            SynchedEntityData.defineId(CustomBearingEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Thin slab in the bearing's local frame, whose origin is the cell centre with the mounting
     * rotation removed. It is 0.32 wide and sits at the bottom face of the cell.
     */
    public static final AABB MODEL_BOX =
            new AABB(-0.16, -0.5, -0.16, 0.16, -0.43743750000000003, 0.16);
    /**
     * Widened by 0.025 on every side, so it is 0.37 wide, which makes the editor pick slightly
     * easier than the model pick.
     */
    public static final AABB EDITOR_BOX = MODEL_BOX.inflate(0.025D);
    private static final AABB CELL_BOX = new AABB(-0.5, -0.5, -0.5, 0.5, 0.5, 0.5);
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Package-private so that collaborators in the same package can reach the assembly logic
     * directly.
     */
    final CustomBearingAssembly assembly = new CustomBearingAssembly(this);
    private final CustomBearingFireControl fireControl = new CustomBearingFireControl(this);
    /**
     * Local cache of CONFIGURATION. It is replaced only in onSyncedDataUpdated, so setSettings
     * changes it indirectly through the synced tag.
     */
    private CustomBearingSettings settings = CustomBearingSettings.DEFAULT;
    /**
     * Built lazily by controller() and dropped whenever MOUNT changes, because it was created for
     * a particular cell and facing.
     */
    private @Nullable CustomBearingController controller;
    /**
     * The cell currently registered through CustomBearings.index, or null. It is compared with the
     * wanted cell so that registration only changes when needed.
     */
    private @Nullable BlockPos indexedCell;
    private boolean indexed;
    /**
     * Set after a failed tick so that the error is logged once. A successful tick clears it.
     */
    private boolean reportedAssemblyError;

    public CustomBearingEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /**
     * All three compound accessors share one serializer. defineId hands out ids in the order the
     * static fields initialise, so reordering these fields changes the ids.
     */
    private static EntityDataAccessor<CompoundTag> compound() {
        return SynchedEntityData.defineId(CustomBearingEntity.class, EntityDataSerializers.COMPOUND_TAG);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Every tag starts empty, which means unmounted, unassembled and revision 0. Both angles
        // start at zero.
        builder.define(MOUNT, new CompoundTag())
                .define(CONFIGURATION, new CompoundTag())
                .define(ASSEMBLY, new CompoundTag())
                .define(OWNER, Optional.empty())
                .define(CURRENT_ANGLE, 0F)
                .define(TARGET_ANGLE, 0F)
                .define(FIRE_CONTROL_BOUND, false);
    }

    /**
     * The parent is looked up at the support block, the cell behind the mounted face, so a bearing
     * on a sub-level block records that sub-level. Example: cell (0,5,0) with face UP gives
     * support (0,4,0). Setting MOUNT also resets the controller and index through
     * onSyncedDataUpdated, and the entity is then re-anchored at once.
     */
    void mount(BlockPos cell, Direction face) {
        CompoundTag mount = new CompoundTag();
        mount.putLong("Cell", cell.asLong());
        mount.putByte("Face", (byte) face.get3DDataValue());
        SubLevel parent = Sable.HELPER.getContaining(this.level(), cell.relative(face.getOpposite()));
        if (parent != null)
            mount.putUUID("Parent", parent.getUniqueId());
        this.entityData.set(MOUNT, mount);
        this.restoreStorageAnchor();
    }

    /**
     * Follows a structure transform: the support moves, the facing rotates, and the new cell is
     * one step from the new support along the new facing. The method does nothing when neither the
     * cell nor the facing changes.
     */
    void moveMount(SubLevelAssemblyHelper.AssemblyTransform transform, BlockPos localSupport) {
        BlockPos support = transform.apply(localSupport);
        Direction facing = transform.getRotation().rotate(this.facing());
        BlockPos cell = support.relative(facing);
        if (cell.equals(this.cell()) && facing == this.facing()) return;

        // Root and contraption are captured before the settings change, because setSettings can
        // force physical mode and dynamic() would then return null.
        BlockPos root = this.assembled() ? transform.apply(this.assemblyRoot()) : null;
        CustomBearingContraption dynamic = this.dynamic();
        // Offsets are turned in the horizontal plane, and a Y rotation is built from where EAST
        // lands. For CLOCKWISE_90, EAST becomes SOUTH (0,0,1) and atan2(-1,0) is -π/2, which
        // carries the x axis onto +z. The rest rotation is conjugated (rotation·rest·rotation⁻¹),
        // while the axis rotation is only premultiplied.
        if (transform.getRotation() != Rotation.NONE) {
            Vec3 offset = rotateForMove(this.settings.offset(), transform.getRotation());
            Vec3 pivotOffset = rotateForMove(this.settings.pivotOffset(), transform.getRotation());
            Direction localAxisX = transform.getRotation().rotate(Direction.EAST);
            org.joml.Quaterniond rotation =
                    new org.joml.Quaterniond().rotationY(Math.atan2(-localAxisX.getStepZ(), localAxisX.getStepX()));
            org.joml.Quaterniond rest = this.settings.restRotation()
                    .premul(rotation)
                    .mul(new org.joml.Quaterniond(rotation).conjugate());
            org.joml.Quaterniond axis = this.settings.axisRotation(this.facing()).premul(rotation);
            this.setSettings(this.settings
                    .withPosition(offset, pivotOffset)
                    .withRestAngles(CustomBearingSettings.eulerAngles(rest))
                    .withAxisRotation(facing, axis));
        }
        // Remounting comes after the settings update, and the assembly is then rewritten under the
        // same id so that Plot and ChildRoot are kept and only Root and the network id change.
        this.mount(cell, facing);
        if (root != null) {
            this.setAssembly(this.assemblyId(), root, dynamic == null ? 0 : dynamic.getId());
            if (dynamic != null) dynamic.moveOrigin(cell, root);
            this.assembly.mountMoved();
        }
    }

    /**
     * Sends local x along the rotated EAST and local z along the rotated SOUTH, leaving y alone.
     * With CLOCKWISE_90, EAST becomes (0,0,1) and SOUTH becomes (-1,0,0), so (1,2,3) becomes
     * (-3,2,1).
     */
    private static Vec3 rotateForMove(Vec3 vector, Rotation rotation) {
        Direction x = rotation.rotate(Direction.EAST);
        Direction z = rotation.rotate(Direction.SOUTH);
        return Vec3.atLowerCornerOf(x.getNormal()).scale(vector.x)
                .add(0, vector.y, 0)
                .add(Vec3.atLowerCornerOf(z.getNormal()).scale(vector.z));
    }

    public BlockPos cell() {
        // A missing "Cell" reads as 0 and decodes to the origin, which is why callers that care
        // check contains("Cell") first.
        return BlockPos.of(this.entityData.get(MOUNT).getLong("Cell"));
    }

    public Direction facing() {
        CompoundTag mount = this.entityData.get(MOUNT);
        // Falls back to UP when no face was recorded.
        return mount.contains("Face") ? Direction.from3DDataValue(mount.getByte("Face")) : Direction.UP;
    }

    public BlockPos support() {
        return this.cell().relative(this.facing().getOpposite());
    }

    public boolean hasParent() {
        return this.entityData.get(MOUNT).hasUUID("Parent");
    }

    public @Nullable UUID parentId() {
        return this.hasParent() ? this.entityData.get(MOUNT).getUUID("Parent") : null;
    }

    public @Nullable SubLevel parent() {
        return this.body(this.entityData.get(MOUNT), "Parent");
    }

    /**
     * Resolves a stored UUID through the level's sub-level container. The result is null when the
     * key is absent, the container is absent, the body is unknown, or the body has been removed.
     */
    private @Nullable SubLevel body(CompoundTag state, String key) {
        if (!state.hasUUID(key)) return null;
        SubLevelContainer container = SubLevelContainer.getContainer(this.level());
        SubLevel body = container == null ? null : container.getSubLevel(state.getUUID(key));
        return body == null || body.isRemoved() ? null : body;
    }

    public CustomBearingSettings settings() {
        return this.settings;
    }

    public int revision() {
        // Reads 0 until the first revision bump.
        return this.entityData.get(CONFIGURATION).getInt("Revision");
    }

    public CustomBearingFireControl fireControl() {
        return this.fireControl;
    }

    public boolean isFireControlBound() {
        return this.entityData.get(FIRE_CONTROL_BOUND);
    }

    /**
     * Bumps the revision without touching the settings so that watchers of the configuration see a
     * change.
     */
    void setFireControlBound(boolean bound) {
        if (this.isFireControlBound() == bound) return;
        this.entityData.set(FIRE_CONTROL_BOUND, bound);
        this.refreshRevision();
    }

    /**
     * Does nothing when the effective settings equal the current ones. Otherwise it saves them
     * with revision+1 (for example revision 3 is stored as 4). The settings field is only
     * refreshed when the sync callback reloads the tag.
     */
    void setSettings(CustomBearingSettings settings) {
        CustomBearingSettings target = this.isFireControlBound()
                ? settings.withMode(CustomBearingSettings.Mode.PHYSICAL) : settings;
        if (this.settings.equals(target)) return;
        CompoundTag state = target.save();
        state.putInt("Revision", this.revision() + 1);
        this.entityData.set(CONFIGURATION, state);
    }

    void refreshRevision() {
        // Works on a copy, because set only marks a value dirty when it differs from the stored
        // one, and editing the stored tag in place would never be sent.
        CompoundTag state = this.entityData.get(CONFIGURATION).copy();
        state.putInt("Revision", this.revision() + 1);
        this.entityData.set(CONFIGURATION, state);
    }

    public boolean assembled() {
        return this.entityData.get(ASSEMBLY).hasUUID("Id");
    }

    @Nullable UUID assemblyId() {
        return this.assembled() ? this.entityData.get(ASSEMBLY).getUUID("Id") : null;
    }

    public BlockPos assemblyRoot() {
        return BlockPos.of(this.entityData.get(ASSEMBLY).getLong("Root"));
    }

    @Nullable ChunkPos physicalPlot() {
        CompoundTag state = this.entityData.get(ASSEMBLY);
        return state.contains("Plot") ? new ChunkPos(state.getLong("Plot")) : null;
    }

    /**
     * Uses the recorded child root when there is one, and the centre block of the body's plot
     * otherwise.
     */
    public BlockPos physicalRoot(SubLevel body) {
        CompoundTag state = this.entityData.get(ASSEMBLY);
        return state.contains("ChildRoot")
                ? BlockPos.of(state.getLong("ChildRoot"))
                : body.getPlot().getCenterBlock();
    }

    float currentAngle() {
        return this.entityData.get(CURRENT_ANGLE);
    }

    float syncedTargetAngle() {
        return this.entityData.get(TARGET_ANGLE);
    }

    void setCurrentAngle(double angle) {
        this.entityData.set(CURRENT_ANGLE, (float) angle);
    }

    void setTargetAngle(double angle) {
        this.entityData.set(TARGET_ANGLE, (float) angle);
    }

    Optional<BlockPos> ownerOffset() {
        return this.entityData.get(OWNER);
    }

    void setOwnerOffset(@Nullable BlockPos offset) {
        this.entityData.set(OWNER, Optional.ofNullable(offset));
    }

    /**
     * With the same id, the existing tag is copied, so Plot and ChildRoot survive. A different id
     * starts from an empty tag, which drops them.
     */
    void setAssembly(UUID id, BlockPos root, int networkId) {
        CompoundTag state = id.equals(this.assemblyId())
                ? this.entityData.get(ASSEMBLY).copy() : new CompoundTag();
        state.putUUID("Id", id);
        state.putLong("Root", root.asLong());
        state.putInt("NetworkId", networkId);
        this.entityData.set(ASSEMBLY, state);
    }

    /**
     * Skips the write when the plot is already stored, which avoids a needless sync.
     */
    void rememberPhysicalPlot(ChunkPos plot) {
        if (plot.equals(this.physicalPlot())) return;
        CompoundTag state = this.entityData.get(ASSEMBLY).copy();
        state.putLong("Plot", plot.toLong());
        this.entityData.set(ASSEMBLY, state);
    }

    /**
     * The network id is 0 because a physical assembly is tracked by its sub-level, not by a
     * contraption entity.
     */
    void restorePhysicalAssembly(SubLevel body, BlockPos root, BlockPos childRoot) {
        this.setAssembly(body.getUniqueId(), root, 0);
        CompoundTag state = this.entityData.get(ASSEMBLY).copy();
        state.putLong("Plot", body.getPlot().plotPos.toLong());
        state.putLong("ChildRoot", childRoot.asLong());
        this.entityData.set(ASSEMBLY, state);
    }

    void setDynamicNetworkId(int id) {
        if (this.entityData.get(ASSEMBLY).getInt("NetworkId") != id)
            this.setAssembly(this.assemblyId(), this.assemblyRoot(), id);
    }

    /**
     * Does nothing when not assembled. Otherwise it clears fire control and assembly state,
     * empties the tag, zeroes both angles, resets the controller's assembly control, and bumps the
     * revision.
     */
    void clearAssembly() {
        if (!this.assembled()) return;
        this.fireControl.clearControl();
        this.assembly.reset();
        this.entityData.set(ASSEMBLY, new CompoundTag());
        this.setCurrentAngle(0D);
        this.setTargetAngle(0D);
        if (this.controller != null) this.controller.resetAssemblyControl();
        this.refreshRevision();
    }

    /**
     * The server finds the contraption by UUID, while clients use the synced network id. The UUID
     * check rejects a different entity that happens to hold that network id.
     */
    public @Nullable CustomBearingContraption dynamic() {
        UUID id = this.assemblyId();
        if (id == null || this.settings.mode() != CustomBearingSettings.Mode.DYNAMIC) return null;
        Entity entity = this.level() instanceof ServerLevel server
                ? server.getEntity(id)
                : this.level().getEntity(this.entityData.get(ASSEMBLY).getInt("NetworkId"));
        return entity instanceof CustomBearingContraption contraption
                && !contraption.isRemoved() && id.equals(contraption.getUUID()) ? contraption : null;
    }

    /**
     * Only resolves in physical mode, where the assembly "Id" names a sub-level rather than an
     * entity.
     */
    public @Nullable SubLevel physical() {
        return this.settings.mode() == CustomBearingSettings.Mode.PHYSICAL
                ? this.body(this.entityData.get(ASSEMBLY), "Id") : null;
    }

    public double renderAngle(float partialTick) {
        CustomBearingContraption dynamic = this.dynamic();
        // Uses the contraption's interpolated angle when one exists, and the synced current angle
        // otherwise.
        return dynamic == null ? this.currentAngle() : dynamic.getAngle(partialTick);
    }

    /**
     * Creates the controller at the mounted cell with a default bearing block state turned to the
     * current facing, then links it back to this entity.
     */
    CustomBearingController controller() {
        if (this.controller == null) {
            this.controller = CustomBearings.createController(this.cell(),
                    CustomBearings.BLOCK.get().defaultBlockState()
                            .setValue(CustomBearingBlock.FACING, this.facing()));
            this.controller.setLevel(this.level());
            this.controller.bearing = this;
        }
        return this.controller;
    }

    void setIndexed(boolean indexed) {
        if (this.indexed == indexed) return;
        this.indexed = indexed;
        this.refreshIndex();
    }

    /**
     * The wanted cell is null when indexing is off or the entity is unmounted.
     * CustomBearings.index receives both the old and the new cell, for example (A, B) after a move
     * from A to B, or (A, null) on removal.
     */
    private void refreshIndex() {
        BlockPos target = this.indexed && this.entityData.get(MOUNT).contains("Cell")
                ? this.cell() : null;
        if (Objects.equals(this.indexedCell, target)) return;
        CustomBearings.index(this, this.indexedCell, target);
        this.indexedCell = target;
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (key == CONFIGURATION)
            this.settings = CustomBearingSettings.load(this.entityData.get(CONFIGURATION));
        if (key == MOUNT) {
            if (this.controller != null) this.controller.setRemoved();
            this.controller = null;
            this.refreshIndex();
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        this.entityData.set(MOUNT, tag.getCompound("Mount"));
        this.entityData.set(CONFIGURATION, tag.getCompound("Configuration"));
        this.entityData.set(ASSEMBLY, tag.getCompound("Assembly"));
        if (tag.contains("Owner")) this.setOwnerOffset(BlockPos.of(tag.getLong("Owner")));
        this.fireControl.loadOwners(tag);
        this.setCurrentAngle(tag.getFloat("CurrentAngle"));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.put("Mount", this.entityData.get(MOUNT).copy());
        tag.put("Configuration", this.entityData.get(CONFIGURATION).copy());
        CompoundTag assembly = this.entityData.get(ASSEMBLY).copy();
        // Network ids only hold for one session, so the id is dropped from the saved tag.
        assembly.remove("NetworkId");
        tag.put("Assembly", assembly);
        this.ownerOffset().ifPresent(offset -> tag.putLong("Owner", offset.asLong()));
        ListTag owners = this.fireControl.saveOwners();
        if (!owners.isEmpty()) tag.put("FireControlOwners", owners);
        tag.putFloat("CurrentAngle", this.currentAngle());
    }

    @Override
    public void tick() {
        super.tick();
        if (!this.entityData.get(MOUNT).contains("Cell")) return;
        this.restoreStorageAnchor();
        if (!(this.level() instanceof ServerLevel level) || this.hasParent() && this.parent() == null) return;
        try {
            this.fireControl.verifyOwners(level);
            this.assembly.reconcilePhysical(level);
            if (this.ownerOffset().isPresent()) this.controller().maintainOwner();
            this.assembly.tick(level);
            this.reportedAssemblyError = false;
        } catch (RuntimeException exception) {
            if (!this.reportedAssemblyError)
                LOGGER.error("Could not update custom bearing at {}", this.cell(), exception);
            this.reportedAssemblyError = true;
        }
    }

    /**
     * Example: cell (3,64,3) facing UP on a sub-level gives centre (3.5,64.5,3.5), moved 0.51 down
     * to (3.5,63.99,3.5). setOldPosAndRot keeps interpolation from sliding in from the old
     * position.
     */
    void restoreStorageAnchor() {
        if (!this.entityData.get(MOUNT).contains("Cell")) return;
        Vec3 anchor = Vec3.atCenterOf(this.cell());
        boolean mounted = this.hasParent();
        // Plot-mounted bearings sit just past the support block's face.
        if (mounted) anchor = anchor.relative(this.facing().getOpposite(), 0.51);
        if (anchor.equals(this.position())) return;
        if (mounted) {
            SubLevel body = this.parent();
            // Only re-anchor while the parent sub-level still holds the support block.
            if (body == null || Sable.HELPER.getContaining(this.level(), this.support()) != body) return;
        }
        this.setPos(anchor.x, anchor.y, anchor.z);
        this.setOldPosAndRot();
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public void move(MoverType type, Vec3 movement) {
        // Position is driven only by the mount anchor; ordinary movement is ignored.
    }

    @Override
    public ItemStack getPickResult() {
        return new ItemStack(CustomBearings.ITEM.get());
    }

    /**
     * Clients use the interpolated render pose of a client sub-level, while the server uses the
     * logical pose. The pose is null without a parent, in which case coordinates are already world
     * coordinates.
     */
    private @Nullable Pose3dc pose(float partialTick) {
        SubLevel parent = this.parent();
        return parent instanceof ClientSubLevel body
                ? body.renderPose(partialTick)
                : (parent == null ? null : parent.logicalPose());
    }

    /**
     * The cell centre is in the parent's plot coordinates, so the pose carries it into world
     * space.
     */
    public Vec3 worldCenter(float partialTick) {
        Vec3 local = Vec3.atCenterOf(this.cell());
        Pose3dc pose = this.pose(partialTick);
        return pose == null ? local : CustomBearingSettings
                .vec(pose.transformPosition(CustomBearingSettings.vector(local)));
    }

    /**
     * The result is the pose orientation multiplied by the mounting rotation, so the mounting is
     * applied first and the sub-level orientation after it.
     */
    public org.joml.Quaterniond worldRotation(float partialTick) {
        // A floating bearing has no host sub-level and therefore renders in world orientation.
        org.joml.Quaterniond local = CustomBearingSettings.mountingRotation(this.facing());
        Pose3dc pose = this.pose(partialTick);
        return pose == null ? local : local.premul(pose.orientation());
    }

    /** Clips a world-space pick in the exact zero-angle bearing frame. */
    public @Nullable Vec3 clip(Vec3 start, Vec3 end, float partialTick, double padding) {
        return this.clipBox(start, end, partialTick, MODEL_BOX.inflate(padding));
    }

    /** Clips a world-space pick against the slightly enlarged editor box. */
    public @Nullable Vec3 clipEditorBox(Vec3 start, Vec3 end, float partialTick) {
        return this.clipBox(start, end, partialTick, EDITOR_BOX);
    }

    /** Editor/binding clipped point, rejected when a nearer world block occludes it. */
    public @Nullable Vec3 clipBindingFrame(Vec3 start, Vec3 end,
                                           @org.jetbrains.annotations.Nullable HitResult world, float partialTick) {
        Vec3 bearing = this.clipEditorBox(start, end, partialTick);
        if (bearing == null) return null;
        if (world instanceof BlockHitResult block && block.getType() == HitResult.Type.BLOCK
                && !block.getBlockPos().equals(this.cell())
                && Sable.HELPER.getContaining(this.level(), block.getBlockPos()) == null
                && this.obstructsPick(block, start, bearing, partialTick, true)) return null;
        return bearing;
    }

    /** Clips against the full mount cell in the same rotated frame as the bearing box. */
    public @Nullable Vec3 clipCell(Vec3 start, Vec3 end, float partialTick) {
        return this.clipBox(start, end, partialTick, CELL_BOX);
    }

    private @Nullable Vec3 clipBox(Vec3 start, Vec3 end, float partialTick, AABB localBox) {
        // A recorded parent that no longer resolves makes the bearing unpickable.
        if (this.hasParent() && this.parent() == null) return null;
        Vec3 local = Vec3.atCenterOf(this.cell());
        Pose3dc pose = this.pose(partialTick);
        // A ray end goes world → plot (inverse pose) → relative to the cell centre → un-rotated
        // into the box frame. Hits return by the same steps in reverse.
        Vec3 logicalStart = pose == null ? start
                : CustomBearingSettings.vec(pose.transformPositionInverse(CustomBearingSettings.vector(start)));
        Vec3 logicalEnd = pose == null ? end
                : CustomBearingSettings.vec(pose.transformPositionInverse(CustomBearingSettings.vector(end)));
        org.joml.Quaterniond rotation = CustomBearingSettings.mountingRotation(this.facing());
        org.joml.Quaterniond inverse = new org.joml.Quaterniond(rotation).conjugate();
        Vec3 rotatedStart = CustomBearingSettings.rotate(logicalStart.subtract(local), inverse);
        // A ray that starts inside the box reports its own world start as the hit.
        if (localBox.contains(rotatedStart)) return start;
        return localBox.clip(rotatedStart,
                        CustomBearingSettings.rotate(logicalEnd.subtract(local), inverse))
                .map(hit -> CustomBearingSettings.rotate(hit, rotation).add(local))
                .map(hit -> pose == null ? hit : CustomBearingSettings
                        .vec(pose.transformPosition(CustomBearingSettings.vector(hit))))
                .orElse(null);
    }

    /** True when another occupied cell is nearer than this entity's already clipped hit point. */
    public boolean obstructsPick(@org.jetbrains.annotations.Nullable HitResult hit,
                                 Vec3 start, Vec3 entityHit, float partialTick, boolean manage) {
        // Misses, null results and hits on this entity never obstruct.
        if (hit == null || hit.getType() == HitResult.Type.MISS
                || hit instanceof EntityHitResult entity && entity.getEntity() == this) return false;
        Vec3 hitPoint = hit.getLocation();
        if (hit instanceof BlockHitResult block) {
            // The bearing's own cell never obstructs while managing or while unassembled.
            if (block.getBlockPos().equals(this.cell()) && (manage || !this.assembled())) return false;
            // Hits on a sub-level are projected into world space before comparing distances.
            SubLevel body = Sable.HELPER.getContaining(this.level(), block.getBlockPos());
            if (body != null) {
                Pose3dc pose = body instanceof ClientSubLevel client ? client.renderPose(partialTick) : body.logicalPose();
                hitPoint = CustomBearingSettings.vec(pose.transformPosition(CustomBearingSettings.vector(hitPoint)));
                // This bearing's own physical child only obstructs away from the bearing center,
                // and never while editing.
                if (body == this.physical() && (manage || hitPoint.distanceToSqr(this.worldCenter(partialTick)) <= 0.76))
                    return false;
            }
        }
        // The 1.0E-5 margin keeps a block hit at the same distance as the bearing hit from
        // counting as nearer.
        return start.distanceToSqr(hitPoint) + 1.0E-5 < start.distanceToSqr(entityHit);
    }

    private boolean directlyAimed(net.minecraft.world.entity.player.Player player, boolean manage) {
        Vec3 eye = Sable.HELPER.getEyePositionInterpolated(player, 1.0F);
        // Managing uses the smaller of the block and entity reach. Otherwise the range is block
        // reach plus 0.25, and the model box is padded by 0.05.
        double range = manage
                ? Math.min(player.blockInteractionRange(), player.entityInteractionRange())
                : player.blockInteractionRange() + 0.25D;
        Vec3 end = eye.add(player.getViewVector(1.0F).scale(range));
        Vec3 hit = manage ? this.clipEditorBox(eye, end, 1.0F) : this.clip(eye, end, 1.0F, 0.05D);
        return hit != null && !this.obstructsPick(
                player.pick(range, 1.0F, false), eye, hit, 1.0F, manage);
    }

    @Override
    public boolean skipAttackInteraction(Entity attacker) {
        // Only a server player without the tool gun, who is aiming directly at the bearing and may
        // edit it, can take it apart. Disassembly is tried first, and the bearing breaks only when
        // there was nothing to disassemble. Returning true always blocks the ordinary attack.
        if (attacker instanceof ServerPlayer player
                && !CustomBearings.isToolGun(player.getMainHandItem())
                && this.directlyAimed(player, false) && CustomBearings.mayEdit(player, this)) {
            CustomBearingAssembly.Result result = this.assembly.disassemble(player.serverLevel(), player);
            if (result == CustomBearingAssembly.Result.NONE) {
                this.breakBearing(player);
            } else {
                player.displayClientMessage(CustomBearingMenu.message(result), true);
            }
        }
        return true;
    }

    @Override
    public boolean hurt(net.minecraft.world.damagesource.DamageSource source, float amount) {
        return false;
    }

    @Override
    public InteractionResult interact(net.minecraft.world.entity.player.Player player,
                                      net.minecraft.world.InteractionHand hand) {
        // The checks run in order: permission first; an empty main hand with the tool gun in the
        // off hand passes so the off hand can act; anything other than the tool gun, the editor,
        // or a block item passes.
        if (!CustomBearings.mayEdit(player, this)) return InteractionResult.PASS;
        ItemStack held = player.getItemInHand(hand);
        boolean tool = CustomBearings.isToolGun(held);
        boolean manage = hand == InteractionHand.MAIN_HAND && CustomBearings.wantsEditor(player);
        if (hand == InteractionHand.MAIN_HAND && held.isEmpty()
                && CustomBearings.isToolGun(player.getOffhandItem())) return InteractionResult.PASS;
        if (!tool && !manage && !(held.getItem() instanceof net.minecraft.world.item.BlockItem))
            return InteractionResult.PASS;
        // Clients report success without aiming checks, and the server decides.
        if (this.level().isClientSide) return InteractionResult.SUCCESS;
        if (player instanceof net.minecraft.server.level.ServerPlayer server) {
            if (tool) {
                return CustomBearingBindingPayload.bind(server, this, hand);
            }
            if (!this.directlyAimed(player, manage)) return InteractionResult.PASS;
            // The hit point is the centre of the shared face between the support and the cell. A
            // held block is used on the support toward the facing, as if the player had clicked
            // the support's face, after the pick has been checked for obstruction.
            Vec3 hit = this.cell().getCenter().relative(this.facing().getOpposite(), 0.5D);
            if (manage) {
                this.openEditor(server);
                return InteractionResult.CONSUME;
            }
            BlockHitResult support = new BlockHitResult(hit, this.facing(), this.support(), false);
            return server.gameMode.useItemOn(server, server.serverLevel(), held, hand, support);
        }
        return InteractionResult.PASS;
    }

    private void openEditor(net.minecraft.server.level.ServerPlayer player) {
        if (!CustomBearings.mayEdit(player, this)) return;
        // A fresh session UUID goes both into the menu and into the opening buffer after the
        // entity id, so the client menu can be matched to this session.
        UUID session = UUID.randomUUID();
        player.openMenu(new net.minecraft.world.SimpleMenuProvider((syncId, inventory, menuPlayer) ->
                        new CustomBearingMenu(syncId, this, session),
                Component.translatable("block.create_fire_control.custom_bearing")), buffer -> {
            buffer.writeVarInt(this.getId());
            buffer.writeUUID(session);
        });
    }

    private void breakBearing(@Nullable ServerPlayer player) {
        // A drop is spawned only on the server, and only for non-creative players or when no
        // player is given. The controller is then detached and the entity discarded.
        if (this.level() instanceof net.minecraft.server.level.ServerLevel level
                && (player == null || !player.isCreative())) {
            Vec3 center = this.worldCenter(1.0F);
            net.minecraft.world.entity.item.ItemEntity drop = new net.minecraft.world.entity.item.ItemEntity(
                    level, center.x, center.y, center.z, new ItemStack(CustomBearings.ITEM.get()));
            drop.setDefaultPickUpDelay();
            level.addFreshEntity(drop);
        }
        this.controller().detach();
        this.discard();
    }

    @Override
    public void remove(RemovalReason reason) {
        this.fireControl.clearControl();
        this.assembly.removeHinge();
        if (this.controller != null) this.controller.setRemoved();
        this.setIndexed(false);
        super.remove(reason);
    }
}
