/*
 * Holds the per-block state of a folding magazine door on top of a copycat material: its size, a
 * quarter-turn texture rotation, a fold animation checkpoint and a launch-hold flag. The animation
 * is stored as a start frame and start tick, not a per-tick counter, so frame() derives the
 * current position from the game time on either side. Mutators that affect rendering go through
 * changed(), which marks the entity for saving and sends its data to clients. write and read carry
 * the same fields, and the checkpoint is left out while no animation has begun.
 */
package com.ralnevan.stabilizedturret.content.magazine;

import com.ralnevan.stabilizedturret.registry.ModBlockEntities;
import com.simibubi.create.content.decoration.copycat.CopycatBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class FoldingMagazineBlockEntity extends CopycatBlockEntity {
    /** Animation frames advanced per game tick. */
    private static final int FRAMES_PER_TICK = 2;

    private FoldingMagazineGeometry.Dimensions dimensions = FoldingMagazineGeometry.DEFAULT_DIMENSIONS;
    private int textureRotation;

    private int startFrame;
    /**
     * Long.MIN_VALUE means no animation has started; frame() then reports the resting frame for
     * the current open state, and write() omits the checkpoint so read() restores this sentinel.
     */
    private long startTick = Long.MIN_VALUE;
    private boolean launchHeld;

    public FoldingMagazineBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.FOLDING_MAGAZINE.get(), pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Schedules a block tick one tick after the entity loads on the server, so the block's
        // scheduled-tick handler runs shortly after loading.
        if (level instanceof ServerLevel serverLevel)
            serverLevel.scheduleTick(worldPosition, getBlockState().getBlock(), 1);
    }

    public FoldingMagazineGeometry.Dimensions dimensions() {
        return dimensions;
    }

    public int textureRotation() {
        return textureRotation;
    }

    /**
     * Rotates the displayed face texture by a quarter turn (server side only).
     */
    public boolean cycleMaterial() {
        if (level != null && !level.isClientSide) {
            // Masking with 3 wraps the counter through 0..3; for example, 3 becomes 0.
            textureRotation = (textureRotation + 1) & 3;
            changed();
        }
        // Returns true on the client as well, where nothing changes; the new rotation reaches
        // clients through changed().
        return true;
    }

    @Override
    public void setMaterial(BlockState material) {
        // Switching to a different block type resets the rotation to 0, while re-applying the same
        // block keeps the current quarter turn.
        if (!getMaterial().is(material.getBlock()))
            textureRotation = 0;
        super.setMaterial(material);
    }

    void setDimensions(FoldingMagazineGeometry.Dimensions dimensions) {
        // Equal dimensions return early, so no save mark or client sync is sent.
        if (this.dimensions.equals(dimensions))
            return;
        this.dimensions = dimensions;
        changed();
    }

    /** Continuous animation frame, smoothed by the partial tick between server ticks. */
    public double frame(long gameTime, float partialTick, boolean open) {
        // Despite its name, this is the target frame for the current state: DURATION when open and
        // 0 when shut. It is also the value returned before any animation starts.
        int closed = open ? FoldingMagazineGeometry.DURATION : 0;
        if (startTick == Long.MIN_VALUE)
            return closed;
        // Counts two frames per tick from the checkpoint, including the partial tick; a checkpoint
        // later than gameTime counts as zero elapsed.
        double elapsed = Math.max(0.0D, (gameTime - startTick) + partialTick) * FRAMES_PER_TICK;
        // Example: startFrame 4, startTick 100, gameTime 103 and partialTick 0.5 give elapsed 7.
        // An opening door then shows frame 11, capped at DURATION, and a closing one shows max(0,
        // -3) = 0.
        return open ? Math.min(closed, startFrame + elapsed) : Math.max(closed, startFrame - elapsed);
    }

    /** True while a controlled launch holds this door. */
    boolean launchHeld() {
        return launchHeld;
    }

    /**
     * Holds or releases this door for a controlled launch, continuing from the current displayed
     * frame if it is already moving.
     */
    void holdForLaunch(boolean hold) {
        if (!(level instanceof ServerLevel serverLevel))
            return;
        // The flag is rewritten only when the requested hold differs, so repeated holds do not
        // re-mark the entity.
        if (launchHeld != hold) {
            launchHeld = hold;
            setChanged();
        }
        BlockState state = getBlockState();
        boolean open = state.getValue(FoldingMagazineBlock.OPEN);
        // Holding a door that is already open, or releasing one that is already shut, leaves its
        // motion untouched.
        if (open == hold)
            return;
        long now = serverLevel.getGameTime();
        // The frame is sampled with the old open state before the block state flips, so the door
        // reverses from where it is shown. For example, a door closing at frame 6 restarts opening
        // from 6, not from 0.
        int frame = (int) frame(now, 0.0F, open);
        serverLevel.setBlock(worldPosition, state.setValue(FoldingMagazineBlock.OPEN, hold), Block.UPDATE_CLIENTS);
        begin(frame, now);
    }

    /** The block state is open and its motion has reached the final frame. */
    boolean isFullyOpen(long gameTime) {
        // The frame is computed as if opening, which for a door that is actually closing could
        // also reach DURATION; the OPEN check rules that case out.
        return getBlockState().getValue(FoldingMagazineBlock.OPEN)
            && frame(gameTime, 0.0F, true) >= FoldingMagazineGeometry.DURATION;
    }

    /** Restarts the fold animation from the given frame. */
    void begin(int currentFrame, long gameTime) {
        // Later frame() calls measure from this checkpoint, and changed() syncs it so clients
        // animate the same motion.
        startFrame = currentFrame;
        startTick = gameTime;
        changed();
    }

    /** Mirrors another door's size and animation checkpoint. */
    void copyMotion(FoldingMagazineBlockEntity source) {
        // Only size and checkpoint are copied; texture rotation and launch hold stay this door's
        // own. An identical source returns early, with no save or sync.
        if (dimensions.equals(source.dimensions) && startFrame == source.startFrame && startTick == source.startTick)
            return;
        dimensions = source.dimensions;
        startFrame = source.startFrame;
        startTick = source.startTick;
        changed();
    }

    /**
     * Marks the entity for saving and pushes its data to clients; used by the size, rotation and
     * animation mutators.
     */
    private void changed() {
        setChanged();
        sendData();
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putInt("Width", dimensions.width());
        tag.putInt("FixedWidthTenths", dimensions.fixedTenths());
        tag.putInt("TextureRotation", textureRotation);
        // LaunchHeld is written only when true; read() gets false from the missing key.
        if (launchHeld)
            tag.putBoolean("LaunchHeld", true);
        if (startTick != Long.MIN_VALUE) {
            tag.putInt("FoldFrame", startFrame);
            tag.putLong("FoldStart", startTick);
        }
    }

    @Override
    public void writeSafe(CompoundTag tag, HolderLookup.Provider registries) {
        // Only the durable skin/size facts; transient motion state is skipped.
        super.writeSafe(tag, registries);
        tag.putInt("Width", dimensions.width());
        tag.putInt("FixedWidthTenths", dimensions.fixedTenths());
        tag.putInt("TextureRotation", textureRotation);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // Width is clamped to 16..48, so a stored 60 loads as 48; a missing key gives 40.
        int width = tag.contains("Width") ? Math.clamp(tag.getInt("Width"), 16, 48) : 40;
        // Without FixedWidthTenths, the dimensions are built as uniform for the loaded width.
        dimensions = tag.contains("FixedWidthTenths")
            ? new FoldingMagazineGeometry.Dimensions(width, tag.getInt("FixedWidthTenths"))
            : FoldingMagazineGeometry.Dimensions.uniform(width);
        // The mask keeps the rotation in 0..3 whatever integer is stored.
        textureRotation = tag.getInt("TextureRotation") & 3;
        launchHeld = tag.getBoolean("LaunchHeld");
        // A missing FoldFrame reads as 0; any stored value is clamped into 0..DURATION.
        startFrame = Math.clamp(tag.getInt("FoldFrame"), 0, FoldingMagazineGeometry.DURATION);
        startTick = tag.contains("FoldStart") ? tag.getLong("FoldStart") : Long.MIN_VALUE;
    }
}
