/*
 * Runs a 24-slot cannon autoloader: a bitmask records which slots hold rounds, and each cycle
 * plays a 142-tick load animation and, if the cycle is set to consume, removes the lowest round
 * once its end tick passes. A cycle starts on a redstone rising edge or through
 * startAutomaticCycle, which schedules open, load and close phases against a cannon that
 * MzLoaderAutomation drives from serverTick. serverTick is reached through the static world ticker
 * or, inside a Sable sub-level, through sable$tick. Server state reaches clients through
 * block-entity update packets and an animation payload, and the client advances its own slot
 * mirror when the animation stops.
 */
package com.ralnevan.stabilizedturret.content.loader;

import com.ralnevan.stabilizedturret.client.MzLoaderClientSound;
import com.ralnevan.stabilizedturret.content.controller.BindingRef;
import com.ralnevan.stabilizedturret.network.MzLoaderAnimationPayload;
import com.ralnevan.stabilizedturret.registry.ModBlockEntities;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public class MzLoaderBlockEntity extends BlockEntity implements GeoBlockEntity, BlockEntitySubLevelActor, CannonAutoLoader {
    public static final String CONTROLLER = "loader";
    public static final String ANIM_LOAD = "MZ2";
    /**
     * Matches the 24 low bits of slots that the 0xFFFFFF masks keep on insert and load.
     */
    public static final int MAX_LOADED = 24;
    /**
     * Length of one cycle; the phase constants below are offsets from the cycle's start tick, e.g.
     * a cycle started at tick 1000 opens at 1040 by default, loads at 1088, closes at 1120 and
     * ends at 1142.
     */
    public static final int ANIM_TICKS = 142;
    public static final int INSERT_TICKS = 88;
    public static final int OPEN_BREECH_TICKS = 40;
    public static final int CLOSE_BREECH_TICKS = 120;
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Redstone state seen on the previous server tick, compared with the current one to detect a
     * rising edge.
     */
    private boolean wasPowered;
    /**
     * False until a tick has recorded a power state, so a loader that is already powered on that
     * tick does not start a cycle.
     */
    private boolean powerStateInitialized;

    /**
     * Bit i set means slot i holds a round; only the low 24 bits are used, and the lowest set bit
     * is the next round to fire and to be removed.
     */
    private int slots;
    private final LoaderAmmunition ammunition = new LoaderAmmunition();
    /**
     * Set when a cycle starts and blocks insertRound; apart from loading from NBT it is cleared
     * only when consumeRound removes the last round.
     */
    private boolean loadingLocked;
    private boolean detonating;
    /**
     * Absolute game tick at which the current cycle ends; the loader counts as busy while game
     * time is below it.
     */
    private long playUntilTick;
    /**
     * When true, the round at the lowest set bit is removed once game time reaches playUntilTick.
     */
    private boolean consumePending;
    @Nullable
    private BindingRef cannonMountBinding;
    private boolean automaticOpenPending;
    private long automaticOpenAtTick;
    private boolean automaticLoadPending;
    private long automaticLoadAtTick;
    private boolean automaticClosePending;
    private long automaticCloseAtTick;
    @Nullable
    private UUID automaticCannonId;
    /**
     * Whether this cycle opened the breech itself; only then do the close phase and a lost binding
     * try to close it again.
     */
    private boolean automaticBreechOpenedByLoader;
    /**
     * Wheel position 0..23 that picks the animation clip; it steps on each removed round and
     * resets to 0 when the magazine empties.
     */
    private int wheelIndex;
    /**
     * Client-side flag telling predicate that the current cycle's animation has already been set
     * up.
     */
    private boolean animating;
    private String currentAnimName = ANIM_LOAD;
    private long animStartTick;
    /**
     * Tick on which a phase last acted or deferred; later phases check it so that no two of open,
     * load and close act in the same tick. Long.MIN_VALUE matches no real tick.
     */
    private long automaticPhaseProcessedTick = Long.MIN_VALUE;
    // Client-side mirror of whether the current cycle ends by consuming a round.
    private boolean consumePendingClient;

    public MzLoaderBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.MZ_LOADER.get(), pos, state);
    }

    @Override
    public void setLevel(Level level) {
        super.setLevel(level);
        // Registers with the automation tracker on the server only; serverTick registers it again
        // on every tick.
        if (!level.isClientSide())
            MzLoaderAutomation.track(this);
    }

    public int getSlots() {
        return this.slots;
    }

    @Override
    public int getSlotCount() {
        // Counts set bits, e.g. slots 0b1011 gives 3.
        return Integer.bitCount(this.slots);
    }

    @Override
    public int getApfsdsCount() {
        return ammunition.standardCount(slots);
    }

    @Override
    public ItemStack getNextCartridge() {
        // lowestOneBit isolates the next round's bit, e.g. 0b1100 gives 0b0100; the ammunition
        // store is looked up by such single-bit masks.
        return ammunition.cartridge(Integer.lowestOneBit(slots));
    }

    @Override
    public boolean beginDetonation() {
        // Refuses while a detonation is active or the magazine is empty; only cancelDetonation
        // clears the flag, and the flag is not saved.
        if (this.detonating || this.slots == 0)
            return false;
        this.detonating = true;
        return true;
    }

    @Override
    public void cancelDetonation() {
        this.detonating = false;
    }

    @Override
    @Nullable
    public BindingRef getCannonMountBinding() {
        return cannonMountBinding;
    }

    @Override
    public void bindCannonMount(BindingRef binding) {
        this.cannonMountBinding = binding;
        // The binding is saved with the block entity, so sync marks it dirty and pushes it to
        // clients.
        sync();
    }

    @Override
    public boolean startAutomaticCycle(UUID cannonId) {
        return startAutomaticCycle(cannonId, OPEN_BREECH_TICKS);
    }

    @Override
    public boolean startAutomaticCycle(UUID cannonId, int openDelayTicks) {
        // A finished cycle whose round removal has not run yet this tick removes that round first.
        if (this.level != null && !this.level.isClientSide()) {
            consumeFinishedRound(this.level.getGameTime());
        }
        // Rejects a start while a cycle is playing, when no round is loaded, or while any phase or
        // target cannon from an earlier automatic cycle is still held.
        if (this.level == null || this.level.isClientSide() || cannonId == null
                || this.level.getGameTime() < this.playUntilTick
                || isBusy()
                || this.slots == 0
                || this.automaticOpenPending || this.automaticLoadPending
                || this.automaticClosePending || this.automaticCannonId != null)
            return false;

        long now = this.level.getGameTime();
        this.playUntilTick = now + ANIM_TICKS;
        // Negative delays are clamped so the open phase is due at once; the load and close offsets
        // do not depend on the delay.
        this.automaticOpenAtTick = now + Math.max(0, openDelayTicks);
        this.automaticLoadAtTick = now + INSERT_TICKS;
        this.automaticCloseAtTick = now + CLOSE_BREECH_TICKS;
        this.automaticCannonId = cannonId;
        this.automaticOpenPending = true;
        this.automaticLoadPending = true;
        this.automaticClosePending = false;
        this.automaticBreechOpenedByLoader = false;
        // consumePending stays false until the load phase inserts a cartridge, so a failed load
        // ends the cycle without removing a round.
        this.consumePending = false;
        this.loadingLocked = true;
        sync();
        syncAnimationStart();
        return true;
    }

    @Override
    public ResourceLocation requiredBreechId() {
        return ResourceLocation.fromNamespaceAndPath("create_fire_control", "mz_cannon_breech");
    }

    public boolean insertRound() {
        return insertRound(LoaderAmmunition.standardCartridge());
    }

    public boolean insertRound(ItemStack cartridge) {
        if (!LoaderAmmunition.isSupported(cartridge))
            return false;
        // The count check also guarantees a clear bit among the low 24 for the search below.
        if (this.loadingLocked || this.getSlotCount() >= MAX_LOADED)
            return false;
        // Picks the lowest free slot: with slots 0b0111 the masked complement ends in ...1000,
        // giving index 3.
        int emptySlot = Integer.numberOfTrailingZeros(~this.slots & 0xFFFFFF);
        this.slots |= 1 << emptySlot;
        ammunition.insert(1 << emptySlot, cartridge);
        sync();
        return true;
    }

    private void consumeFinishedRound(long now) {
        // Runs at most once per cycle because it clears consumePending before removing the round.
        if (this.consumePending && now >= this.playUntilTick) {
            this.consumePending = false;
            consumeRound();
        }
    }

    public void consumeRound() {
        if (this.slots == 0)
            return;
        // Clears the lowest set bit, e.g. 0b0110 becomes 0b0100, then passes the remaining mask to
        // the ammunition store.
        this.slots &= this.slots - 1;
        ammunition.retain(this.slots);
        // An empty magazine resets the wheel and lifts the loading lock; otherwise the wheel steps
        // forward, wrapping from 23 to 0.
        if (this.slots == 0) {
            this.wheelIndex = 0;
            this.loadingLocked = false;
        } else
            this.wheelIndex = (this.wheelIndex + 1) % MAX_LOADED;
        sync();
    }

    public int getWheelIndex() {
        return this.wheelIndex;
    }

    public float getWheelSwingDegrees() {
        // Swing is 0 outside a cycle, otherwise it rises linearly to 15 degrees over 30.4 ticks
        // from animStartTick, which the animation predicate sets; e.g. 15.2 ticks in gives 7.5
        // degrees.
        if (this.level == null || this.level.getGameTime() >= this.playUntilTick)
            return 0f;
        float ticks = this.level.getGameTime() - this.animStartTick;
        float rampTicks = 30.4f;
        return 15.0f * Math.min(1.0f, ticks / rampTicks);
    }

    private void sync() {
        setChanged();
        if (this.level != null && !this.level.isClientSide()) {
            // Flag 3 notifies neighbours and sends the normal block update to clients.
            this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), 3);
            // For a loader inside a Sable server sub-level, the data packet is also sent straight
            // to each player tracking that sub-level.
            SubLevel containing = Sable.HELPER.getContaining(this);
            if (containing instanceof ServerSubLevel subLevel) {
                ClientboundBlockEntityDataPacket packet = this.getUpdatePacket();
                for (UUID playerId : subLevel.getTrackingPlayers())
                    if (subLevel.getLevel().getPlayerByUUID(playerId) instanceof ServerPlayer player)
                        player.connection.send(packet);
            }
        }
    }

    private void syncAnimationStart() {
        if (!(this.level instanceof ServerLevel serverLevel))
            return;

        SubLevel containing = Sable.HELPER.getContaining(this);
        // The sub-level id is null for a loader in the main world.
        UUID subLevelId = containing == null ? null : containing.getUniqueId();
        MzLoaderAnimationPayload payload = new MzLoaderAnimationPayload(
                this.worldPosition, subLevelId, this.playUntilTick,
                this.slots, this.wheelIndex, this.consumePending
        );
        // Recipients are the sub-level's tracking players, or for a main-world loader the players
        // watching its chunk.
        if (containing instanceof ServerSubLevel subLevel) {
            for (UUID playerId : subLevel.getTrackingPlayers()) {
                if (subLevel.getLevel().getPlayerByUUID(playerId) instanceof ServerPlayer player)
                    sendAnimationIfSupported(player, payload);
            }
        } else {
            for (ServerPlayer player : serverLevel.getChunkSource().chunkMap
                    .getPlayers(new ChunkPos(this.worldPosition), false)) {
                sendAnimationIfSupported(player, payload);
            }
        }
    }

    private static void sendAnimationIfSupported(ServerPlayer player, MzLoaderAnimationPayload payload) {
        // Only clients that registered the payload channel get it; others still receive the plain
        // block updates.
        if (player.connection.hasChannel(MzLoaderAnimationPayload.TYPE))
            PacketDistributor.sendToPlayer(player, payload);
    }

    @Override
    public boolean isBusy() {
        return this.level != null && this.level.getGameTime() < this.playUntilTick;
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, MzLoaderBlockEntity be) {
        // Sub-level loaders are ticked through sable$tick instead, so each loader runs serverTick
        // through only one of the two paths.
        if (level.isClientSide() || Sable.HELPER.getContaining(be) != null)
            return;
        be.serverTick();
    }

    @Override
    public void sable$tick(ServerSubLevel subLevel) {
        if (!subLevel.getLevel().isClientSide())
            serverTick();
    }

    private void serverTick() {
        if (this.level == null)
            return;

        BlockPos pos = this.worldPosition;
        BlockState state = this.getBlockState();
        long now = this.level.getGameTime();
        MzLoaderAutomation.track(this);
        // When the bound mount's chunk is loaded and the binding no longer matches its target, a
        // breech this loader opened is closed, and then the binding and every pending phase are
        // dropped. playUntilTick and consumePending are left alone, so a playing animation still
        // ends and may still remove its round.
        if (cannonMountBinding != null && level.hasChunkAt(cannonMountBinding.pos())
                && !cannonMountBinding.isSameTarget(level)) {
            closeOwnedAutomaticBreech(automaticCannonId);
            cannonMountBinding = null;
            automaticOpenPending = false;
            automaticLoadPending = false;
            automaticClosePending = false;
            automaticCannonId = null;
            sync();
        }
        // Runs first so a round due for removal is gone before this tick's phases and redstone
        // check read slots.
        consumeFinishedRound(now);
        if (this.automaticOpenPending && now >= this.automaticOpenAtTick) {
            if (this.automaticCannonId != null) {
                // The open phase waits until the target cannon is available.
                boolean available = MzLoaderAutomation.isCannonAvailable(
                        this, this.automaticCannonId);
                if (available) {
                    this.automaticOpenPending = false;
                    this.automaticBreechOpenedByLoader =
                            MzLoaderAutomation.openBreechIfClosed(this, this.automaticCannonId);
                }} else
                this.automaticOpenPending = false;
            setChanged();
            if (!this.automaticOpenPending && now >= this.automaticLoadAtTick)
                //Defer the load phase to the next tick after the breech was opened.
                this.automaticPhaseProcessedTick = now;
        }
        // Load waits for the open phase and never shares its tick. E.g. with openDelayTicks 100
        // the open runs at start+100, past the load offset 88, so the load runs at start+101.
        if (this.automaticLoadPending && now >= this.automaticLoadAtTick && !this.automaticOpenPending
                && this.automaticPhaseProcessedTick != now) {
            UUID cannonId = this.automaticCannonId;
            //Check the target cannon before attempting to insert a cartridge.
            boolean available = cannonId != null
                    && MzLoaderAutomation.isCannonAvailable(this, cannonId);
            if (!available) {
                //Target unavailable: the load phase stays pending and is retried on a later tick.
                this.automaticPhaseProcessedTick = now;
            } else {
                // A successful insert arms the close phase for its scheduled tick and makes the
                // cycle remove a round when it ends.
                if (MzLoaderAutomation.insertCartridge(this, cannonId)) {
                    this.automaticLoadPending = false;
                    this.automaticClosePending = true;
                    this.consumePending = true;
                    sync();
                } else {
                    // On failure a close is due at once, but only if the loader opened the breech;
                    // otherwise the cannon is released now. This tick is marked processed, so that
                    // close runs on the next tick at the earliest.
                    this.automaticLoadPending = false;
                    this.automaticClosePending = this.automaticBreechOpenedByLoader;
                    this.automaticCloseAtTick = now;
                    if (!this.automaticClosePending)
                        this.automaticCannonId = null;
                    sync();
                }
                this.automaticPhaseProcessedTick = now;
            }
        }
        if (this.automaticClosePending && now >= this.automaticCloseAtTick
                && this.automaticPhaseProcessedTick != now) {
            UUID cannonId = this.automaticCannonId;
            // If closing fails the phase stays pending and is retried on a later tick.
            if (closeOwnedAutomaticBreech(cannonId)) {
                this.automaticClosePending = false;
                this.automaticCannonId = null;
                sync();
            }
            this.automaticPhaseProcessedTick = now;
        }
        MzLoaderAutomation.tickBoundLoader(this);

        boolean powered = level.hasNeighborSignal(pos);
        boolean powerStateChanged = !this.powerStateInitialized || powered != this.wasPowered;
        // Starts a manual cycle only on a rising edge after the first tick, when no cycle is
        // playing and a round is loaded; unlike the automatic path it always removes a round at
        // the end.
        if (this.powerStateInitialized && powered && !this.wasPowered && now >= this.playUntilTick && getSlotCount() > 0) {
            this.playUntilTick = now + ANIM_TICKS;
            this.consumePending = true;
            this.loadingLocked = true;
            setChanged();
            level.sendBlockUpdated(pos, state, state, 3);
            syncAnimationStart();
        }
        this.wasPowered = powered;
        this.powerStateInitialized = true;
        // The edge state is saved, so a change is marked dirty even when no cycle starts.
        if (powerStateChanged)
            setChanged();
    }

    private boolean closeOwnedAutomaticBreech(@Nullable UUID cannonId) {
        // Returns true without a call when the loader did not open the breech or has no cannon id;
        // otherwise only a successful close clears the ownership flag.
        if (this.automaticBreechOpenedByLoader && cannonId != null
                && !MzLoaderAutomation.closeBreechIfOpen(this, cannonId))
            return false;
        this.automaticBreechOpenedByLoader = false;
        return true;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Tick values are absolute game times, so a cycle in progress resumes on the same schedule
        // after a reload. detonating and automaticPhaseProcessedTick are not written and start
        // from their defaults.
        tag.putInt("Slots", this.slots);
        ammunition.save(tag);
        tag.putInt("WheelIndex", this.wheelIndex);
        tag.putBoolean("LoadingLocked", this.loadingLocked);
        tag.putLong("PlayUntilTick", this.playUntilTick);
        tag.putBoolean("WasPowered", this.wasPowered);
        tag.putBoolean("PowerStateInitialized", this.powerStateInitialized);
        tag.putBoolean("ConsumePending", this.consumePending);
        if (this.cannonMountBinding != null)
            tag.put("CannonMountBinding", this.cannonMountBinding.save());
        tag.putBoolean("AutomaticOpenPending", this.automaticOpenPending);
        tag.putLong("AutomaticOpenAtTick", this.automaticOpenAtTick);
        tag.putBoolean("AutomaticLoadPending", this.automaticLoadPending);
        tag.putLong("AutomaticLoadAtTick", this.automaticLoadAtTick);
        tag.putBoolean("AutomaticClosePending", this.automaticClosePending);
        tag.putLong("AutomaticCloseAtTick", this.automaticCloseAtTick);
        if (this.automaticCannonId != null)
            tag.putUUID("AutomaticCannon", this.automaticCannonId);
        tag.putBoolean("AutomaticBreechOpenedByLoader", this.automaticBreechOpenedByLoader);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Masks to the 24 slot bits before the ammunition store is loaded with that mask.
        this.slots = tag.getInt("Slots") & 0xFFFFFF;
        ammunition.load(tag, this.slots);
        this.wheelIndex = tag.getInt("WheelIndex") % MAX_LOADED;
        this.loadingLocked = tag.getBoolean("LoadingLocked");
        this.playUntilTick = readPlayUntilTick(tag);
        this.wasPowered = tag.getBoolean("WasPowered");
        // Data holding WasPowered without the init flag still counts as initialized, so the
        // remembered edge state is used.
        this.powerStateInitialized = tag.getBoolean("PowerStateInitialized") || tag.contains("WasPowered");
        this.consumePending = tag.getBoolean("ConsumePending");
        this.cannonMountBinding = BindingRef.load(tag, "CannonMountBinding");
        this.automaticOpenPending = tag.getBoolean("AutomaticOpenPending");
        this.automaticOpenAtTick = tag.getLong("AutomaticOpenAtTick");
        this.automaticLoadPending = tag.getBoolean("AutomaticLoadPending");
        this.automaticLoadAtTick = tag.getLong("AutomaticLoadAtTick");
        this.automaticClosePending = tag.getBoolean("AutomaticClosePending");
        this.automaticCloseAtTick = tag.getLong("AutomaticCloseAtTick");
        this.automaticCannonId = tag.hasUUID("AutomaticCannon") ? tag.getUUID("AutomaticCannon") : null;
        this.automaticBreechOpenedByLoader = tag.getBoolean("AutomaticBreechOpenedByLoader");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Sends the full saved state, so onDataPacket can read Slots, WheelIndex, PlayUntilTick
        // and ConsumePending from it.
        return this.saveWithoutMetadata(registries);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void onDataPacket(Connection net, ClientboundBlockEntityDataPacket pkt, HolderLookup.Provider registries) {
        // Captured before super, which loads the tag and overwrites playUntilTick; the old value
        // decides whether a new cycle began.
        long previousPlayUntilTick = this.playUntilTick;
        super.onDataPacket(net, pkt, registries);
        CompoundTag tag = pkt.getTag();
        if (tag != null) {
            long syncedPlayUntilTick = tag.getLong("PlayUntilTick");
            // A later end tick means a new cycle, e.g. a previous 1142 and a synced 1300; the same
            // end tick sent again leaves the running animation alone.
            boolean startsNewCycle = syncedPlayUntilTick > previousPlayUntilTick;
            this.slots = tag.getInt("Slots") & 0xFFFFFF;
            this.wheelIndex = tag.getInt("WheelIndex") % MAX_LOADED;
            this.playUntilTick = syncedPlayUntilTick;
            this.consumePendingClient = tag.getBoolean("ConsumePending");
            // A new cycle must rebuild the animation instead of treating an
            // already-loading controller as the previous synchronized cycle.
            if (startsNewCycle)
                this.animating = false;
        }
    }

    public void acceptAnimationSync(long untilTick, int syncedSlots, int syncedWheelIndex,
                                    boolean syncedConsumePending) {
        // Ignores payloads on the server, for cycles already over, and for cycles no newer than
        // the known one, such as one already applied from a block update.
        if (this.level == null || !this.level.isClientSide() || untilTick <= this.level.getGameTime())
            return;

        if (untilTick <= this.playUntilTick)
            return;

        this.slots = syncedSlots & 0xFFFFFF;
        // floorMod keeps the index in 0..23 even for a negative value.
        this.wheelIndex = Math.floorMod(syncedWheelIndex, MAX_LOADED);
        this.consumePendingClient = syncedConsumePending;
        this.playUntilTick = untilTick;
        this.animating = false;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, CONTROLLER, 0, this::predicate)
                .setSoundKeyframeHandler(event -> MzLoaderClientSound.play(event.getAnimatable())));
    }

    private <E extends GeoBlockEntity> PlayState predicate(AnimationState<E> event) {
        if (this.level == null || this.level.getGameTime() >= this.playUntilTick) {
            if (this.animating) {
                this.animating = false;
                // The synced slot state still reflects the round before it was consumed,
                // so advance the client mirror here without waiting for the next block update.
                if (this.level != null && this.level.isClientSide() && this.consumePendingClient) {
                    this.slots &= this.slots - 1;
                    this.wheelIndex = this.slots == 0 ? 0 : (this.wheelIndex + 1) % MAX_LOADED;
                    this.consumePendingClient = false;
                }
                // Only consume pending once per cycle; STOP can fire repeatedly while idle.
                this.consumePendingClient = false;
            }
            return PlayState.STOP;
        }

        if (!this.animating) {
            // Clip names run from MZ2_1 for wheel index 0 to MZ2_24 for index 23.
            this.currentAnimName = ANIM_LOAD + "_" + (getWheelIndex() + 1);
            this.animStartTick = this.level.getGameTime();
            // On the client, consumePending holds the value from the last loaded tag.
            this.consumePendingClient = this.consumePending;
            // Resets the controller so the clip plays from its first frame even when the same name
            // played last cycle.
            event.getController().forceAnimationReset();
            this.animating = true;
        }
        event.getController().setAnimation(RawAnimation.begin().thenPlay(this.currentAnimName));
        return PlayState.CONTINUE;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    static long readPlayUntilTick(CompoundTag tag) {
        // A null tag reads as 0, which leaves the loader idle at any positive game time.
        return tag == null ? 0L : tag.getLong("PlayUntilTick");
    }

}
