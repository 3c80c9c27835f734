/*
 * Block entity for a loader with up to 13 rounds, kept as bits of a slot mask with each slot's
 * cartridge stored in LoaderAmmunition. Rounds fill the lowest empty bit and are consumed from the
 * highest. A cycle starts from a rising redstone edge, which plays the animation and consumes a
 * round at the insert tick, or from startAutomaticCycle. The automatic cycle schedules open, load
 * and close breech phases that serverTick carries out through MzLoaderAutomation. Server state
 * reaches clients as block-entity packets plus a separate animation payload, and the client plays
 * the GeckoLib animation while game time is before playUntilTick.
 */
package com.ralnevan.stabilizedturret.content.loader;

import com.ralnevan.stabilizedturret.client.Type10LoaderClientSound;
import com.ralnevan.stabilizedturret.content.controller.BindingRef;
import com.ralnevan.stabilizedturret.network.Type10LoaderAnimationPayload;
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

public class Type10LoaderBlockEntity extends BlockEntity implements GeoBlockEntity, BlockEntitySubLevelActor,
		CannonAutoLoader {
	public static final int MAX_LOADED = 13;
	/**
	 * Low 13 bits set (8191); slot operations mask with it so stray higher bits from saved or
	 * synced data are dropped.
	 */
	public static final int SLOT_MASK = (1 << MAX_LOADED) - 1;
	public static final String ANIMATION_NAME = "animation";
	private static final RawAnimation LOAD_ANIMATION = RawAnimation.begin().thenPlay(ANIMATION_NAME);
	/**
	 * Tick offsets from the start of one 88-tick cycle: the breech opens at 20, the round goes in
	 * at 53 and the breech closes at 72.
	 */
	public static final int ANIM_TICKS = 88;
	public static final int OPEN_BREECH_TICKS = 20;
	public static final int INSERT_TICKS = 53;
	public static final int CLOSE_BREECH_TICKS = 72;

	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	private int slots;
	private final LoaderAmmunition ammunition = new LoaderAmmunition();
	/**
	 * One-based number of the slot being cycled, from highestSlotNumber; it only travels to
	 * clients for the animation.
	 */
	private int cycleSlot;
	/**
	 * Set when any cycle starts and blocks insertRound until consumeRound empties the loader.
	 */
	private boolean loadingLocked;
	/**
	 * Detonation latch used by MzLoaderDetonation; it is not saved, so it resets on reload.
	 */
	private boolean detonating;
	private boolean wasPowered;
	private boolean powerStateInitialized;
	private long playUntilTick;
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
	private boolean automaticBreechOpenedByLoader;
	/**
	 * Game tick in which an automatic phase last ran; the load and close phases skip that tick, so
	 * neither runs in the same tick as the other or as a late breech opening.
	 */
	private long automaticPhaseProcessedTick = Long.MIN_VALUE;
	/**
	 * Client-side flag that the animation controller has already been reset for the current
	 * playback.
	 */
	private boolean animating;

	public Type10LoaderBlockEntity(BlockPos pos, BlockState state) {
		super(ModBlockEntities.TYPE_10_LOADER.get(), pos, state);
	}

	@Override
	public void setLevel(Level level) {
		super.setLevel(level);
		if (!level.isClientSide()) {
			MzLoaderAutomation.track(this);
		}
	}

	public int getSlots() {
		return this.slots;
	}

	public boolean isAnimationPlaying() {
		return this.level != null && this.level.getGameTime() < this.playUntilTick;
	}

	@Override
	public int getSlotCount() {
		return Integer.bitCount(this.slots);
	}

	@Override
	public int getApfsdsCount() {
		return this.ammunition.standardCount(this.slots);
	}

	@Override
	public ItemStack getNextCartridge() {
		// Returns the cartridge under the highest set bit, which is the one consumeHighestSlot
		// removes next.
		return this.ammunition.cartridge(Integer.highestOneBit(this.slots));
	}

	/**
	 * Sets the lowest empty bit. Example: slots 0b0101 gives empty ...1010, lowest bit 0b0010,
	 * result 0b0111. When all 13 are full, empty is 0 and slots come back unchanged.
	 */
	public static int insertIntoFirstEmptySlot(int slots) {
		int empty = ~slots & SLOT_MASK;
		return (slots | Integer.lowestOneBit(empty)) & SLOT_MASK;
	}

	/**
	 * Clears the highest set bit, e.g. 0b0111 becomes 0b0011; an empty mask stays 0.
	 */
	public static int consumeHighestSlot(int slots) {
		slots &= SLOT_MASK;
		return slots & ~Integer.highestOneBit(slots);
	}

	/**
	 * One-based index of the highest set bit: 0b0100 gives 32 - 29 = 3, and an empty mask gives 0.
	 */
	public static int highestSlotNumber(int slots) {
		return Integer.SIZE - Integer.numberOfLeadingZeros(slots & SLOT_MASK);
	}

	public boolean insertRound() {
		return insertRound(LoaderAmmunition.standardCartridge());
	}

	public boolean insertRound(ItemStack cartridge) {
		if (!LoaderAmmunition.isSupported(cartridge)) {
			return false;
		}
		// Refuses while a cycle has locked loading, while any phase is busy, or when full.
		if (this.loadingLocked || this.isBusy() || this.getSlotCount() >= MAX_LOADED) {
			return false;
		}
		int previousSlots = this.slots;
		this.slots = insertIntoFirstEmptySlot(this.slots);
		// XOR of the old and new masks isolates the single new bit, which is the key the cartridge
		// is stored under.
		this.ammunition.insert(this.slots ^ previousSlots, cartridge);
		this.sync();
		return true;
	}

	private void consumeRound() {
		this.slots = consumeHighestSlot(this.slots);
		// Drops stored cartridges whose bits are no longer set.
		this.ammunition.retain(this.slots);
		if (this.slots == 0) {
			this.loadingLocked = false;
		}
		this.sync();
	}

	@Override
	public boolean beginDetonation() {
		// Refuses a second detonation while one is in progress, and refuses on an empty loader.
		if (this.detonating || this.slots == 0) {
			return false;
		}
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
		return this.cannonMountBinding;
	}

	@Override
	public void bindCannonMount(BindingRef binding) {
		this.cannonMountBinding = binding;
		this.sync();
	}

	@Override
	public ResourceLocation requiredBreechId() {
		return ResourceLocation.fromNamespaceAndPath("create_fire_control", "type_10_cannon_breech");
	}

	@Override
	public boolean isBusy() {
		// A non-null automaticCannonId keeps the loader busy until the close phase clears it, even
		// after the animation has ended.
		return this.isAnimationPlaying()
				|| this.consumePending
				|| this.automaticOpenPending
				|| this.automaticLoadPending
				|| this.automaticClosePending
				|| this.automaticCannonId != null;
	}

	@Override
	public boolean startAutomaticCycle(UUID cannonId) {
		return this.startAutomaticCycle(cannonId, OPEN_BREECH_TICKS);
	}

	@Override
	public boolean startAutomaticCycle(UUID cannonId, int openDelayTicks) {
		// Server only, needs a cannon id, an idle loader and at least one round.
		if (this.level == null || this.level.isClientSide() || cannonId == null || this.isBusy()
				|| this.slots == 0) {
			return false;
		}
		long now = this.level.getGameTime();
		this.cycleSlot = highestSlotNumber(this.slots);
		this.playUntilTick = now + ANIM_TICKS;
		this.loadingLocked = true;
		// Only the open time follows openDelayTicks, and negative delays clamp to 0; load and
		// close keep fixed offsets. Example: with a delay of 60 the open runs at now+60, after the
		// load tick now+53, so the load falls to a later tick through automaticPhaseProcessedTick.
		this.automaticOpenAtTick = now + Math.max(0, openDelayTicks);
		this.automaticLoadAtTick = now + INSERT_TICKS;
		this.automaticCloseAtTick = now + CLOSE_BREECH_TICKS;
		this.automaticCannonId = cannonId;
		this.automaticOpenPending = true;
		this.automaticLoadPending = true;
		// Close is only scheduled by the load phase once it knows whether a cartridge went in.
		this.automaticClosePending = false;
		this.automaticBreechOpenedByLoader = false;
		this.consumePending = false;
		this.sync();
		this.syncAnimationStart();
		return true;
	}

	/**
	 * Marks the chunk dirty and sends a block update; when the loader sits inside a Sable
	 * sub-level, the update packet is also sent directly to each player tracking that sub-level.
	 */
	private void sync() {
		this.setChanged();
		if (this.level == null || this.level.isClientSide()) {
			return;
		}
		this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), Block.UPDATE_ALL);
		if (!(Sable.HELPER.getContaining(this) instanceof ServerSubLevel subLevel)) {
			return;
		}
		for (java.util.UUID trackingPlayer : subLevel.getTrackingPlayers()) {
			if (subLevel.getLevel().getPlayerByUUID(trackingPlayer) instanceof ServerPlayer serverPlayer) {
				serverPlayer.connection.send(this.getUpdatePacket());
			}
		}
	}

	/**
	 * The payload carries the sub-level id, or null in the plain world. Recipients are the
	 * sub-level's tracking players or else the players watching the chunk, never both.
	 */
	private void syncAnimationStart() {
		if (!(this.level instanceof ServerLevel serverLevel)) {
			return;
		}
		SubLevel subLevel = Sable.HELPER.getContaining(this);
		Type10LoaderAnimationPayload payload = new Type10LoaderAnimationPayload(
				this.worldPosition,
				subLevel == null ? null : subLevel.getUniqueId(),
				this.playUntilTick,
				this.slots,
				this.cycleSlot);
		if (subLevel instanceof ServerSubLevel serverSubLevel) {
			for (java.util.UUID trackingPlayer : serverSubLevel.getTrackingPlayers()) {
				if (serverSubLevel.getLevel().getPlayerByUUID(trackingPlayer) instanceof ServerPlayer serverPlayer) {
					sendAnimation(serverPlayer, payload);
				}
			}
			return;
		}
		for (ServerPlayer serverPlayer : serverLevel.getChunkSource().chunkMap.getPlayers(new ChunkPos(this.worldPosition), false)) {
			sendAnimation(serverPlayer, payload);
		}
	}

	private static void sendAnimation(ServerPlayer serverPlayer, Type10LoaderAnimationPayload payload) {
		// Sent only to clients that have registered the payload channel.
		if (serverPlayer.connection.hasChannel(Type10LoaderAnimationPayload.TYPE)) {
			PacketDistributor.sendToPlayer(serverPlayer, payload);
		}
	}

	/**
	 * Loaders inside a sub-level are skipped here because sable$tick drives them, so serverTick
	 * runs once per tick either way.
	 */
	public static void serverTick(Level level, BlockPos position, BlockState state, Type10LoaderBlockEntity blockEntity) {
		if (level.isClientSide() || Sable.HELPER.getContaining(blockEntity) != null) {
			return;
		}
		blockEntity.serverTick();
	}

	@Override
	public void sable$tick(ServerSubLevel subLevel) {
		if (!subLevel.getLevel().isClientSide()) {
			this.serverTick();
		}
	}

	private void serverTick() {
		if (this.level == null) {
			return;
		}
		long now = this.level.getGameTime();
		// Re-registers with MzLoaderAutomation every tick.
		MzLoaderAutomation.track(this);
		// The binding is dropped only when its chunk is loaded and the target no longer matches,
		// so an unloaded chunk does not clear it. Dropping it also closes a breech this loader
		// opened and cancels all pending automatic phases.
		if (this.cannonMountBinding != null
				&& this.level.hasChunkAt(this.cannonMountBinding.pos())
				&& !this.cannonMountBinding.isSameTarget(this.level)) {
			this.closeOwnedAutomaticBreech(this.automaticCannonId);
			this.cannonMountBinding = null;
			this.automaticOpenPending = false;
			this.automaticLoadPending = false;
			this.automaticClosePending = false;
			this.automaticCannonId = null;
			this.sync();
		}
		// playUntilTick is start + 88, so this fires at start + 53. Example: start 1000, until
		// 1088, consume at 1053.
		if (this.consumePending && now >= this.playUntilTick - ANIM_TICKS + INSERT_TICKS) {
			this.consumePending = false;
			this.consumeRound();
		}
		if (this.automaticOpenPending && now >= this.automaticOpenAtTick) {
			// While the cannon is unavailable the open stays pending and is retried each tick; the
			// load phase waits because it requires the open to be done.
			if (this.automaticCannonId != null && MzLoaderAutomation.isCannonAvailable(this, this.automaticCannonId)) {
				this.automaticOpenPending = false;
				// Records whether this loader opened the breech, so the close phase only reverses
				// its own opening.
				this.automaticBreechOpenedByLoader =
						MzLoaderAutomation.openBreechIfClosed(this, this.automaticCannonId);
				// If loading is already due, defer it to a later tick so it does not run in the tick the breech was opened.
				if (now >= this.automaticLoadAtTick) {
					this.automaticPhaseProcessedTick = now;
				}
			}
			this.setChanged();
		}
		if (this.automaticLoadPending && now >= this.automaticLoadAtTick
				&& !this.automaticOpenPending
				&& this.automaticPhaseProcessedTick != now) {
			if (this.automaticCannonId != null && MzLoaderAutomation.isCannonAvailable(this, this.automaticCannonId)) {
				this.automaticLoadPending = false;
				// On success the close waits for automaticCloseAtTick and a round is consumed. On
				// failure the breech closes at once if the loader opened it; otherwise the cycle
				// ends.
				if (MzLoaderAutomation.insertCartridge(this, this.automaticCannonId)) {
					this.automaticClosePending = true;
					this.consumeRound();
				} else {
					this.automaticClosePending = this.automaticBreechOpenedByLoader;
					this.automaticCloseAtTick = now;
					if (!this.automaticClosePending) {
						this.automaticCannonId = null;
					}
					this.sync();
				}
			}
			// Set even when the cannon was unavailable, which keeps the close phase out of this
			// tick.
			this.automaticPhaseProcessedTick = now;
		}
		if (this.automaticClosePending && now >= this.automaticCloseAtTick
				&& this.automaticPhaseProcessedTick != now) {
			// If closing fails the phase stays pending and is retried next tick.
			if (this.closeOwnedAutomaticBreech(this.automaticCannonId)) {
				this.automaticClosePending = false;
				this.automaticCannonId = null;
				this.sync();
			}
			this.automaticPhaseProcessedTick = now;
		}
		MzLoaderAutomation.tickBoundLoader(this);
		boolean powered = this.level.hasNeighborSignal(this.worldPosition);
		// Marks the entity dirty on its first tick and on every power change so the saved
		// wasPowered matches the level.
		boolean changed = !this.powerStateInitialized || powered != this.wasPowered;
		// Fires only on a rising edge, and never on the very first tick after placement, when
		// powerStateInitialized is still false.
		if (this.powerStateInitialized && powered && !this.wasPowered && !this.isBusy() && this.slots != 0) {
			this.cycleSlot = highestSlotNumber(this.slots);
			this.playUntilTick = now + ANIM_TICKS;
			this.consumePending = true;
			this.loadingLocked = true;
			this.sync();
			this.syncAnimationStart();
		}
		this.wasPowered = powered;
		this.powerStateInitialized = true;
		if (changed) {
			this.setChanged();
		}
	}

	/**
	 * Returns true with nothing to do when the loader did not open the breech or no cannon is
	 * given. It returns false only when a close attempt fails, keeping the ownership flag so a
	 * retry can close it.
	 */
	private boolean closeOwnedAutomaticBreech(@Nullable UUID cannonId) {
		if (this.automaticBreechOpenedByLoader && cannonId != null
				&& !MzLoaderAutomation.closeBreechIfOpen(this, cannonId)) {
			return false;
		}
		this.automaticBreechOpenedByLoader = false;
		return true;
	}

	@Override
	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.saveAdditional(tag, registries);
		tag.putInt("Slots", this.slots);
		this.ammunition.save(tag);
		tag.putInt("CycleSlot", this.cycleSlot);
		tag.putBoolean("LoadingLocked", this.loadingLocked);
		tag.putLong("PlayUntilTick", this.playUntilTick);
		tag.putBoolean("WasPowered", this.wasPowered);
		tag.putBoolean("PowerStateInitialized", this.powerStateInitialized);
		tag.putBoolean("ConsumePending", this.consumePending);
		if (this.cannonMountBinding != null) {
			tag.put("CannonMountBinding", this.cannonMountBinding.save());
		}
		tag.putBoolean("AutomaticOpenPending", this.automaticOpenPending);
		tag.putLong("AutomaticOpenAtTick", this.automaticOpenAtTick);
		tag.putBoolean("AutomaticLoadPending", this.automaticLoadPending);
		tag.putLong("AutomaticLoadAtTick", this.automaticLoadAtTick);
		tag.putBoolean("AutomaticClosePending", this.automaticClosePending);
		tag.putLong("AutomaticCloseAtTick", this.automaticCloseAtTick);
		if (this.automaticCannonId != null) {
			tag.putUUID("AutomaticCannon", this.automaticCannonId);
		}
		tag.putBoolean("AutomaticBreechOpenedByLoader", this.automaticBreechOpenedByLoader);
	}

	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.loadAdditional(tag, registries);
		// Saved values are masked and clamped like synced ones, and loadingLocked is kept only
		// while rounds remain.
		this.slots = tag.getInt("Slots") & SLOT_MASK;
		this.ammunition.load(tag, this.slots);
		this.cycleSlot = Math.clamp(tag.getInt("CycleSlot"), 0, MAX_LOADED);
		this.loadingLocked = this.slots != 0 && tag.getBoolean("LoadingLocked");
		this.playUntilTick = tag.getLong("PlayUntilTick");
		this.wasPowered = tag.getBoolean("WasPowered");
		this.powerStateInitialized = tag.getBoolean("PowerStateInitialized");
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
		// Sends the full saved state, so clients also receive playUntilTick and slots.
		return this.saveWithoutMetadata(registries);
	}

	@Override
	public ClientboundBlockEntityDataPacket getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}

	@Override
	public void onDataPacket(
			Connection connection, ClientboundBlockEntityDataPacket packet, HolderLookup.Provider registries) {
		// A packet that pushes playUntilTick later means a new cycle started, so animating is
		// cleared and the predicate restarts the animation from the start.
		long previous = this.playUntilTick;
		super.onDataPacket(connection, packet, registries);
		if (this.playUntilTick > previous) {
			this.animating = false;
		}
	}

	/**
	 * Client only; payloads that have already expired or do not extend the known end are ignored,
	 * so a late or duplicate payload cannot restart playback.
	 */
	public void acceptAnimationSync(long untilTick, int syncedSlots, int syncedCycleSlot) {
		if (this.level == null || !this.level.isClientSide()
				|| untilTick <= this.level.getGameTime()
				|| untilTick <= this.playUntilTick) {
			return;
		}
		this.slots = syncedSlots & SLOT_MASK;
		this.cycleSlot = Math.clamp(syncedCycleSlot, 0, MAX_LOADED);
		this.playUntilTick = untilTick;
		this.animating = false;
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		controllers.add(new AnimationController<>(this, "loader", 0, this::predicate)
				.setSoundKeyframeHandler(event -> Type10LoaderClientSound.play(event.getAnimatable())));
	}

	/**
	 * Resets the controller once at the first frame of each playback, then keeps the load
	 * animation running until game time reaches playUntilTick, when it stops and clears the flag.
	 */
	private <E extends GeoBlockEntity> PlayState predicate(AnimationState<E> event) {
		if (this.isAnimationPlaying()) {
			if (!this.animating) {
				event.getController().forceAnimationReset();
				this.animating = true;
			}
			event.getController().setAnimation(LOAD_ANIMATION);
			return PlayState.CONTINUE;
		}
		this.animating = false;
		return PlayState.STOP;
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}
}
