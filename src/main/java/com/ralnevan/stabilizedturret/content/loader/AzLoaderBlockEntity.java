package com.ralnevan.stabilizedturret.content.loader;

import com.ralnevan.stabilizedturret.client.AzLoaderClientSound;
import com.ralnevan.stabilizedturret.content.controller.BindingRef;
import com.ralnevan.stabilizedturret.network.AzLoaderAnimationPayload;
import com.ralnevan.stabilizedturret.registry.ModBlockEntities;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;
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
import net.minecraft.world.level.block.Block;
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

/**
 * AZ auto-loader: a 24-slot wheel stored as a bit mask. A loading cycle is started by a
 * redstone rising edge or by an automatic cannon cycle; the front round is consumed once
 * the cycle has finished ({@code playUntilTick}).
 */
public class AzLoaderBlockEntity extends BlockEntity implements GeoBlockEntity, BlockEntitySubLevelActor, CannonAutoLoader {
    /** Saved-data version; data saved with any other version is discarded on load. */
    private static final int STATE_VERSION = 1;
    public static final String CONTROLLER = "loader";
    /** Base name of the loading animations. */
    public static final String ANIM_LOAD = "AZ";
    /** Wheel capacity in rounds. */
    public static final int MAX_LOADED = 24;
    /** Mask covering all 24 wheel slots. */
    private static final int SLOT_MASK = 0xFFFFFF;

    /**
     * Length of one loading cycle in game ticks.
     */
    public static final int ANIM_TICKS = 134;

    /** Default tick into the cycle at which the automatic cycle opens the breech. */
    public static final int OPEN_BREECH_TICKS = 40;
    /** Tick into the cycle at which the automatic cycle inserts the cartridge. */
    public static final int INSERT_TICKS = 102;
    /** Tick into the cycle at which the automatic cycle closes the breech. */
    public static final int CLOSE_BREECH_TICKS = 120;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /** Redstone state from last tick, for the rising-edge detect (fire only on low→high). */
    private boolean wasPowered;
    /**
     * Stays false until the first tick has recorded the redstone state.
     */
    private boolean powerStateInitialized;
    /** Persistent 24-bit presence mask: 1 = a shell sits at that slot. */
    private int slots;
    /** Tracks which occupied slots hold annihilation cartridges; all others are standard. */
    private final LoaderAmmunition ammunition = new LoaderAmmunition();
    /** Persistent 24-bit casing mask, set for every slot a round is inserted into. */
    private int casingSlots;
    /** Blocks inserting rounds; set when a cycle starts and cleared once the wheel is empty. */
    private boolean loadingLocked;
    /** Set while a detonation is in progress. */
    private boolean detonating;
    /** Game-tick when the loading animation finishes. While {@code level.getGameTime() < playUntilTick} a cycle is running (can't start another). */
    private long playUntilTick;
    /** Server-side: the front round is consumed once the current cycle has finished. */
    private boolean consumePending;
    /** Current wheel position (0..23); selects the loading animation. */
    private int wheelIndex;
    /** Optional binding to a cannon mount. */
    @Nullable
    private BindingRef cannonMountBinding;
    /** Scheduled phases of the automatic cycle. */
    private boolean automaticOpenPending;
    private long automaticOpenAtTick;
    private boolean automaticLoadPending;
    private long automaticLoadAtTick;
    private boolean automaticClosePending;
    private long automaticCloseAtTick;
    @Nullable
    private UUID automaticCannonId;
    /** True when this loader opened the cannon breech and has to close it again. */
    private boolean automaticBreechOpenedByLoader;
    /**
     * No real game tick equals this, so the first phase check is never skipped.
     */
    private long automaticPhaseProcessedTick = Long.MIN_VALUE;

    // ---- Client-only mirror (not persisted): what the animation controller / render read. ----
    private boolean animating;
    private String currentAnimName = ANIM_LOAD;
    private boolean consumePendingClient;

    public AzLoaderBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.AZ_LOADER.get(), pos, state);
    }

    @Override
    public void setLevel(Level level) {
        super.setLevel(level);
        if (!level.isClientSide) {
            // Registration happens only on the server; serverTick registers again every tick.
            MzLoaderAutomation.track(this);
        }
    }

    /** Occupied-slot mask. */
    public int getSlots() {
        return slots;
    }

    @Override
    public int getSlotCount() {
        return Integer.bitCount(slots);
    }

    @Override
    public int getApfsdsCount() {
        return ammunition.standardCount(slots);
    }

    @Override
    public ItemStack getNextCartridge() {
        // lowestOneBit selects the front slot. An empty wheel gives 0, which yields an empty
        // stack.
        return ammunition.cartridge(Integer.lowestOneBit(slots));
    }

    /** Casing-present mask. */
    public int getCasingSlots() {
        return casingSlots;
    }

    /** Current wheel position. */
    public int getWheelIndex() {
        return wheelIndex;
    }

    @Override
    public boolean beginDetonation() {
        // Refuses when the wheel is empty or a detonation is already running.
        if (detonating || slots == 0)
            return false;
        detonating = true;
        return true;
    }

    @Override
    public void cancelDetonation() {
        detonating = false;
    }

    @Override
    @Nullable
    public BindingRef getCannonMountBinding() {
        return cannonMountBinding;
    }

    @Override
    public void bindCannonMount(BindingRef binding) {
        cannonMountBinding = binding;
        sync();
    }

    /** Starts an automatic cycle with the default breech-open delay. */
    @Override
    public boolean startAutomaticCycle(UUID cannonId) {
        return startAutomaticCycle(cannonId, OPEN_BREECH_TICKS);
    }

    /** Starts an automatic cycle that opens the breech after the given delay. */
    @Override
    public boolean startAutomaticCycle(UUID cannonId, int openDelayTicks) {
        // A finished cycle whose round removal has not run yet this tick removes that round first.
        if (level != null && !level.isClientSide) consumeFinishedRound(level.getGameTime());
        // Only one cycle or automatic sequence may run at a time, and only with rounds loaded.
        if (level == null || level.isClientSide || cannonId == null || level.getGameTime() < playUntilTick
                || isBusy() || slots == 0 || automaticOpenPending || automaticLoadPending
                || automaticClosePending || automaticCannonId != null) {
            return false;
        }
        long now = level.getGameTime();
        // Example: now = 1000 gives playUntilTick 1134, open 1040, insert 1102, close 1120. The
        // close phase is only armed after a successful insert.
        playUntilTick = now + ANIM_TICKS;
        // A negative delay is clamped, so the breech opens on the first tick after the start.
        automaticOpenAtTick = now + Math.max(0, openDelayTicks);
        automaticLoadAtTick = now + INSERT_TICKS;
        automaticCloseAtTick = now + CLOSE_BREECH_TICKS;
        automaticCannonId = cannonId;
        automaticOpenPending = true;
        automaticLoadPending = true;
        automaticClosePending = false;
        automaticBreechOpenedByLoader = false;
        // The front round is consumed only after a successful insertion sets this again.
        consumePending = false;
        // Blocks insertRound until consumption empties the wheel.
        loadingLocked = true;
        sync();
        syncAnimationStart();
        return true;
    }

    @Override
    public ResourceLocation requiredBreechId() {
        return ResourceLocation.fromNamespaceAndPath("create_fire_control", "az_cannon_breech");
    }

    @Override
    public boolean isBusy() {
        return level != null && level.getGameTime() < playUntilTick;
    }

    /**
     * Inserts a standard cartridge at the lowest empty slot. No-op when full or while
     * loading is locked.
     */
    public boolean insertRound() {
        return insertRound(LoaderAmmunition.standardCartridge());
    }

    /** Accepts only standard and annihilation cartridges. */
    public boolean insertRound(ItemStack cartridge) {
        if (!LoaderAmmunition.isSupported(cartridge))
            return false;
        if (loadingLocked || getSlotCount() >= MAX_LOADED)
            return false;

        // The index must be read before slots changes. After the insert, the same call would
        // return the next empty slot, and the ammunition and casing bits would land on the wrong
        // slot.
        int emptySlot = firstEmptySlot(slots);
        slots = insertIntoFirstEmptySlot(slots);
        ammunition.insert(1 << emptySlot, cartridge);
        casingSlots |= 1 << emptySlot;
        sync();
        return true;
    }

    /** The front round leaves the wheel once the cycle has finished. */
    private void consumeFinishedRound(long now) {
        if (consumePending && now >= playUntilTick) {
            consumePending = false;
            consumeRound();
        }
    }

    private void consumeRound() {
        if (slots == 0)
            return;
        slots = consumeFrontSlot(slots);
        // Keeps the annihilation flags a subset of the occupied slots.
        ammunition.retain(slots);
        if (slots == 0) {
            wheelIndex = advanceWheelIndex(wheelIndex, slots);
            // Insertion unlocks only once the wheel is empty.
            loadingLocked = false;
        } else
            wheelIndex = advanceWheelIndex(wheelIndex, slots);
        sync();
    }

    static int firstEmptySlot(int occupiedSlots) {
        // Returns the index of the lowest clear bit within the 24 slots. Example: 0b0111 gives 3.
        // A full wheel masks to 0 and gives 32, so callers must check capacity first, as
        // insertRound does.
        return Integer.numberOfTrailingZeros(~occupiedSlots & SLOT_MASK);
    }

    static int insertIntoFirstEmptySlot(int occupiedSlots) {
        return occupiedSlots | (1 << firstEmptySlot(occupiedSlots));
    }

    static int consumeFrontSlot(int occupiedSlots) {
        // Clears the lowest set bit, which is the front round. Example: 0b1011 becomes 0b1010. An
        // empty mask stays 0.
        return occupiedSlots == 0 ? 0 : occupiedSlots & (occupiedSlots - 1);
    }

    /** Advances the wheel by one slot, or resets it once the wheel is empty. */
    static int advanceWheelIndex(int currentWheelIndex, int remainingSlots) {
        // Example: 23 wraps to 0. Any index becomes 0 once the wheel is empty.
        return remainingSlots == 0 ? 0 : (currentWheelIndex + 1) % MAX_LOADED;
    }

    static String animationNameForWheelIndex(int currentWheelIndex) {
        // Example: wheel index 0 gives "AZ_1" and 23 gives "AZ_24". floorMod keeps a negative
        // index in range, so -1 gives "AZ_24".
        return ANIM_LOAD + "_" + (Math.floorMod(currentWheelIndex, MAX_LOADED) + 1);
    }

    private void sync() {
        setChanged();
        if (level != null && !level.isClientSide) {
            // This covers clients of the plain level. Players tracking a sub-level get the data
            // packet sent directly below.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
            SubLevel sub = Sable.HELPER.getContaining(this);
            if (sub instanceof ServerSubLevel serverSubLevel) {
                ClientboundBlockEntityDataPacket packet = getUpdatePacket();
                for (UUID trackerId : serverSubLevel.getTrackingPlayers()) {
                    if (serverSubLevel.getLevel().getPlayerByUUID(trackerId) instanceof ServerPlayer player)
                        player.connection.send(packet);
                }
            }
        }
    }

    private void syncAnimationStart() {
        if (!(level instanceof ServerLevel serverLevel)) return;

        SubLevel sub = Sable.HELPER.getContaining(this);
        UUID subLevelId = sub == null ? null : sub.getUniqueId();
        AzLoaderAnimationPayload payload = new AzLoaderAnimationPayload(worldPosition, subLevelId, playUntilTick, slots, casingSlots, wheelIndex, consumePending);

        if (sub instanceof ServerSubLevel serverSubLevel) {
            for (UUID trackerId : serverSubLevel.getTrackingPlayers()) {
                if (serverSubLevel.getLevel().getPlayerByUUID(trackerId) instanceof ServerPlayer player)
                    sendAnimationIfSupported(player, payload);
            }
        } else {
            // Outside a sub-level, the payload goes to players watching this chunk.
            List<ServerPlayer> players = serverLevel.getChunkSource().chunkMap.getPlayers(new ChunkPos(worldPosition), false);
            for (ServerPlayer player : players) {
                sendAnimationIfSupported(player, payload);
            }
        }
    }

    private static void sendAnimationIfSupported(ServerPlayer player, AzLoaderAnimationPayload payload) {
        // Skip connections that have not registered the animation payload channel.
        if (player.connection.hasChannel(AzLoaderAnimationPayload.TYPE)) {
            PacketDistributor.sendToPlayer(player, payload);
        }
    }

    // ---- Tick + redstone trigger --------------------------------------------------------

    public static void serverTick(Level level, BlockPos pos, BlockState state, AzLoaderBlockEntity be) {
        // Loaders inside a sub-level are ticked through sable$tick instead.
        if (!level.isClientSide && Sable.HELPER.getContaining(be) == null)
            be.serverTick();
    }

    /**
     * Entry point for loaders inside a sub-level, since serverTick skips them.
     */
    public void sable$tick(ServerSubLevel subLevel) {
        if (!subLevel.getLevel().isClientSide)
            serverTick();
    }

    private void serverTick() {
        if (level == null)
            return;
        long now = level.getGameTime();
        MzLoaderAutomation.track(this);
        // The binding is dropped only while its chunk is loaded, so an unloaded target never
        // unbinds the loader. The owned breech is closed before automaticCannonId is cleared,
        // because the close call needs that id.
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

        consumeFinishedRound(now);

        // Open phase: waits until the bound cannon is available.
        if (automaticOpenPending && now >= automaticOpenAtTick) {
            if (automaticCannonId != null) {
                boolean cannonAvailable = MzLoaderAutomation.isCannonAvailable(this, automaticCannonId);
                if (cannonAvailable) {
                    automaticOpenPending = false;
                    automaticBreechOpenedByLoader = MzLoaderAutomation.openBreechIfClosed(this, automaticCannonId);
                }
            } else
                automaticOpenPending = false;
            setChanged();
            // Marks this tick as used when the open phase finishes at or after the load time. The
            // load phase then waits one tick instead of running in the same tick.
            if (!automaticOpenPending && now >= automaticLoadAtTick)
                automaticPhaseProcessedTick = now;
        }
        // Load phase: on a failed insertion the breech is closed right away if this loader opened it.
        if (automaticLoadPending && now >= automaticLoadAtTick && !automaticOpenPending
                && automaticPhaseProcessedTick != now) {
            UUID request = automaticCannonId;
            boolean cannonAvailable = request != null && MzLoaderAutomation.isCannonAvailable(this, request);
            // If the cannon is not available, the load stays pending and is retried on a later
            // tick.
            if (!cannonAvailable) {
                automaticPhaseProcessedTick = now;
            } else if (MzLoaderAutomation.insertCartridge(this, request)) {
                automaticLoadPending = false;
                automaticClosePending = true;
                // The round leaves the wheel at playUntilTick, not at insertion.
                consumePending = true;
                sync();
            } else {
                automaticLoadPending = false;
                // On a failed insertion no round is scheduled for consumption. The breech closes
                // this tick only if this loader opened it; otherwise the cycle ends here and the
                // cannon is released.
                automaticClosePending = automaticBreechOpenedByLoader;
                automaticCloseAtTick = now;
                if (!automaticClosePending)
                    automaticCannonId = null;
                sync();
            }
            if (cannonAvailable)
                automaticPhaseProcessedTick = now;
        }
        // The close retries every tick until it succeeds, and never in the same tick as the load
        // phase.
        if (automaticClosePending && now >= automaticCloseAtTick && automaticPhaseProcessedTick != now) {
            UUID request = automaticCannonId;
            if (closeOwnedAutomaticBreech(request)) {
                automaticClosePending = false;
                automaticCannonId = null;
                sync();
            }
            // Set even when closing failed, so the next attempt comes on a later tick.
            automaticPhaseProcessedTick = now;
        }
        MzLoaderAutomation.tickBoundLoader(this);

        boolean powered = level.hasNeighborSignal(worldPosition);
        // The first tick after a load only records the power state, so it never starts a cycle.
        boolean stateChanged = !powerStateInitialized || powered != wasPowered;
        // Fires only on a low-to-high edge when no cycle is running and the wheel holds at least
        // one round.
        if (powerStateInitialized && powered && !wasPowered && now >= playUntilTick && slots != 0) {
            playUntilTick = now + ANIM_TICKS;
            consumePending = true;
            loadingLocked = true;
            sync();
            syncAnimationStart();
        }
        wasPowered = powered;
        powerStateInitialized = true;
        if (stateChanged)
            setChanged();
    }

    /** Closes the breech if this loader opened it; returns false when closing failed. */
    private boolean closeOwnedAutomaticBreech(@Nullable UUID request) {
        // Returns true without touching the cannon when this loader did not open the breech or no
        // cannon id is given.
        if (automaticBreechOpenedByLoader && request != null
                && !MzLoaderAutomation.closeBreechIfOpen(this, request))
            return false;
        automaticBreechOpenedByLoader = false;
        return true;
    }

    // ---- Persistence --------------------------------------------------------------------

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("AzStateVersion", STATE_VERSION);
        tag.putInt("Slots", slots);
        ammunition.save(tag);
        tag.putInt("CasingSlots", casingSlots);
        tag.putInt("WheelIndex", wheelIndex);
        tag.putBoolean("LoadingLocked", loadingLocked);
        tag.putLong("PlayUntilTick", playUntilTick);
        tag.putBoolean("WasPowered", wasPowered);
        tag.putBoolean("PowerStateInitialized", powerStateInitialized);
        tag.putBoolean("ConsumePending", consumePending);
        if (cannonMountBinding != null)
            tag.put("CannonMountBinding", cannonMountBinding.save());
        tag.putBoolean("AutomaticOpenPending", automaticOpenPending);
        tag.putLong("AutomaticOpenAtTick", automaticOpenAtTick);
        tag.putBoolean("AutomaticLoadPending", automaticLoadPending);
        tag.putLong("AutomaticLoadAtTick", automaticLoadAtTick);
        tag.putBoolean("AutomaticClosePending", automaticClosePending);
        tag.putLong("AutomaticCloseAtTick", automaticCloseAtTick);
        if (automaticCannonId != null)
            tag.putUUID("AutomaticCannon", automaticCannonId);
        tag.putBoolean("AutomaticBreechOpenedByLoader", automaticBreechOpenedByLoader);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Data saved with a different state version is reset.
        if (tag.getInt("AzStateVersion") != STATE_VERSION) {
            slots = 0;
            ammunition.retain(slots);
            casingSlots = 0;
            wheelIndex = 0;
            loadingLocked = false;
            playUntilTick = 0;
            wasPowered = false;
            powerStateInitialized = false;
            consumePending = false;
            return;
        }

        // Drops any bits above the 24 slots.
        slots = tag.getInt("Slots") & SLOT_MASK;
        // Must follow slots, since annihilation flags are masked to occupied slots.
        ammunition.load(tag, slots);
        casingSlots = tag.getInt("CasingSlots") & SLOT_MASK;
        // floorMod keeps the index within 0..23 even for negative stored values.
        wheelIndex = Math.floorMod(tag.getInt("WheelIndex"), MAX_LOADED);
        loadingLocked = tag.getBoolean("LoadingLocked");
        playUntilTick = tag.getLong("PlayUntilTick");
        wasPowered = tag.getBoolean("WasPowered");
        // Saves that hold WasPowered but lack this flag count as initialized. That stops a powered
        // loader from firing on load.
        powerStateInitialized = tag.getBoolean("PowerStateInitialized") || tag.contains("WasPowered");
        consumePending = tag.getBoolean("ConsumePending");
        cannonMountBinding = BindingRef.load(tag, "CannonMountBinding");
        automaticOpenPending = tag.getBoolean("AutomaticOpenPending");
        automaticOpenAtTick = tag.getLong("AutomaticOpenAtTick");
        automaticLoadPending = tag.getBoolean("AutomaticLoadPending");
        automaticLoadAtTick = tag.getLong("AutomaticLoadAtTick");
        automaticClosePending = tag.getBoolean("AutomaticClosePending");
        automaticCloseAtTick = tag.getLong("AutomaticCloseAtTick");
        automaticCannonId = tag.hasUUID("AutomaticCannon") ? tag.getUUID("AutomaticCannon") : null;
        automaticBreechOpenedByLoader = tag.getBoolean("AutomaticBreechOpenedByLoader");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The update tag is the full save, so onDataPacket can read the same keys.
        return saveWithoutMetadata(registries);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void onDataPacket(Connection net, ClientboundBlockEntityDataPacket pkt, HolderLookup.Provider registries) {
        // Read before super, so the check below compares against the value held before this
        // packet.
        long previousPlayUntilTick = playUntilTick;
        super.onDataPacket(net, pkt, registries);
        // Full sync delivers the slot mask + authoritative playUntilTick; only a newer cycle
        // restarts the animation.
        CompoundTag tag = pkt.getTag();
        if (tag == null)
            return;
        long syncedPlayUntilTick = tag.getLong("PlayUntilTick");
        slots = tag.getInt("Slots") & SLOT_MASK;
        casingSlots = tag.getInt("CasingSlots") & SLOT_MASK;
        wheelIndex = Math.floorMod(tag.getInt("WheelIndex"), MAX_LOADED);
        playUntilTick = syncedPlayUntilTick;
        consumePendingClient = tag.getBoolean("ConsumePending");
        // A later end tick means a new cycle. Clearing animating makes the predicate start a fresh
        // clip.
        if (syncedPlayUntilTick > previousPlayUntilTick) {
            animating = false;
        }
    }

    /** Client side: applies an animation-start sync if it announces a newer, still running cycle. */
    public void acceptAnimationSync(long syncedPlayUntilTick, int syncedSlots, int syncedCasingSlots, int syncedWheelIndex, boolean syncedConsumePending) {
        // Drops announcements for cycles that have already ended or are no older than the one
        // already known. This makes the packet order between this payload and full syncs
        // irrelevant.
        if (level == null || !level.isClientSide || syncedPlayUntilTick <= level.getGameTime()
                || syncedPlayUntilTick <= playUntilTick)
            return;
        slots = syncedSlots & SLOT_MASK;
        casingSlots = syncedCasingSlots & SLOT_MASK;
        wheelIndex = Math.floorMod(syncedWheelIndex, MAX_LOADED);
        consumePendingClient = syncedConsumePending;
        playUntilTick = syncedPlayUntilTick;
        animating = false;
    }

    // ---- GeckoLib ----------------------------------------------------------------------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A transition length of 0 makes clips start and stop without blending.
        controllers.add(new AnimationController<>(this, CONTROLLER, 0, this::predicate)
                .setSoundKeyframeHandler(event -> {
                    AzLoaderClientSound.play(event.getAnimatable());
                }));
    }

    private <E extends GeoBlockEntity> PlayState predicate(AnimationState<E> event) {
        if (level != null && level.getGameTime() < playUntilTick) {
            if (!animating) {
                // A fresh clip begins at the wheel's current slot.
                currentAnimName = animationNameForWheelIndex(wheelIndex);
                consumePendingClient = consumePending;
                // Forces a restart so the clip replays even when the name has not changed, for
                // example AZ_1 again after the wheel resets.
                event.getController().forceAnimationReset();
                animating = true;
            }
            event.getController().setAnimation(RawAnimation.begin().thenPlay(currentAnimName));
            return PlayState.CONTINUE;
        }
        if (animating) {
            animating = false;
            // At the end of the clip the client predicts the consumption. The next server sync
            // overwrites slots and wheelIndex.
            if (level != null && level.isClientSide
                    && consumePendingClient && slots != 0) {
                // Local prediction; the server-owned mask is authoritative.
                slots = consumeFrontSlot(slots);
                wheelIndex = advanceWheelIndex(wheelIndex, slots);
            }
            consumePendingClient = false;
        }
        return PlayState.STOP;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
