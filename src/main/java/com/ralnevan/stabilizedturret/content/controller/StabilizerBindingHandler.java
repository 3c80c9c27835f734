/*
 * Runs wrench-driven binding sessions that link a stabilizer controller, a cannon auto-loader or a
 * folding-magazine rack to target blocks. A wrench click on a source stores a per-player
 * PendingBinding in PENDING. Later wrench clicks bind targets to that source, renew the expiry and
 * resend the candidate list to the client. The tick handler ends a session when it expires, when
 * the player leaves the source's dimension or puts the wrench away, and it refreshes the
 * candidates every 40 ticks. Every path that drops a session closes its BindingSourceLease. Bound
 * swivel bearings can only be disassembled with a sneaking wrench click.
 */
package com.ralnevan.stabilizedturret.content.controller;

import com.ralnevan.stabilizedturret.client.ClientBindingState;
import com.ralnevan.stabilizedturret.content.bearing.custom.CustomBearingEntity;
import com.ralnevan.stabilizedturret.content.bearing.custom.CustomBearings;
import com.ralnevan.stabilizedturret.content.display.ConnectedDisplayBlockEntity;
import com.ralnevan.stabilizedturret.content.iff.IffTransponderBlockEntity;
import com.ralnevan.stabilizedturret.content.loader.CannonAutoLoader;
import com.ralnevan.stabilizedturret.content.loader.MzLoaderAutomation;
import com.ralnevan.stabilizedturret.content.magazine.FoldingMagazineBlockEntity;
import com.ralnevan.stabilizedturret.content.magazine.FoldingMagazineLaunches;
import com.ralnevan.stabilizedturret.content.magazine.FoldingMagazineSpaceBlock;
import com.ralnevan.stabilizedturret.network.BindingSessionPayload;
import com.simibubi.create.AllItems;
import com.simibubi.create.content.contraptions.actors.seat.SeatBlock;
import com.simibubi.create.content.contraptions.bearing.MechanicalBearingBlockEntity;

import dev.ryanhcode.sable.Sable;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlock;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.link_block.SwivelBearingPlateBlock;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.link_block.SwivelBearingPlateBlockEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "create_fire_control")
public final class StabilizerBindingHandler {
	/**
	 * Timeout counted in game ticks, about ten minutes at the standard 20 ticks per second; each
	 * successful bind pushes the expiry forward by this amount again.
	 */
	private static final long BINDING_TIMEOUT_TICKS = 12000L;
	/**
	 * Translation key prefix; magazineMessage appends a suffix such as "bound", "unbound" or
	 * "select_magazine".
	 */
	private static final String MAGAZINE_MESSAGE = "message.create_fire_control.folding_magazine.";
	/**
	 * At most one session per player UUID; put replaces an entry, so callers close the old entry's
	 * lease before replacing it with a different lease.
	 */
	private static final Map<UUID, PendingBinding> PENDING = new HashMap<>();
	/**
	 * Holds the player's position only while bindingPayloadFor builds a payload, so candidate
	 * searches measure from the player; when unset they fall back to the source block's centre.
	 */
	private static final ThreadLocal<Vec3> BINDING_OBSERVER = new ThreadLocal<>();

	private StabilizerBindingHandler() {
	}

	@SubscribeEvent
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		// containsKey lets the common case, a player with no session, return before any other
		// work.
		if (!(event.getEntity() instanceof ServerPlayer player) || !PENDING.containsKey(player.getUUID()))
			return;

		PendingBinding pending = PENDING.get(player.getUUID());
		if (pending == null)
			return;

		// Cancel once expired, out of the source's dimension, or no wrench is held
		if (pending.expiresAt() < player.level().getGameTime() || !pending.source().isInDimension(player.level())
				|| (!AllItems.WRENCH.isIn(player.getMainHandItem()) && !AllItems.WRENCH.isIn(player.getOffhandItem()))) {
			// Silent cancel: the inactive packet is still sent, but no chat message.
			cancelBinding(player, false);
			return;
		}

		// Refresh throttle: for example, tickCount 80 resends candidates and 81 to 119 return
		// here, so the client list updates every two seconds.
		if (player.tickCount % 40 != 0)
			return;
		// Rack sessions are checked through validRack (chunk loaded, same target, still a rack)
		// rather than by resolving the source.
		if (pending.kind() == BindingKind.AIRCRAFT_RACK) {
			if (validRack(player.serverLevel(), pending.source()))
				sendRackCandidates(player, pending.source());
			else
				cancelBinding(player, false);
			return;
		}
		// If the source block was broken or replaced, resolve no longer yields a controller or
		// loader and the session is dropped.
		Object source = pending.source().resolve(player.level());
		if (source instanceof StabilizerControllerBlockEntity
				|| source instanceof CannonAutoLoader)
			sendCandidates(player, bindingPayloadFor(player, source));
		else
			cancelBinding(player, false);
	}

	@SubscribeEvent
	public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		// No inactive packet is sent here because the player is leaving; only the lease needs
		// closing.
		if (event.getEntity() instanceof ServerPlayer player) {
			PendingBinding pending = PENDING.remove(player.getUUID());
			if (pending != null)
				pending.lease().close();
		}
	}

	/**
	 * Lowest priority, and cancelled events are not received, so bindings are invalidated only for
	 * breaks that no other handler cancelled.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onBlockBroken(BlockEvent.BreakEvent event) {
		if (!(event.getLevel() instanceof Level level) || level.isClientSide())
			return;

		ControllerTracker.invalidateBindingsAt(level, event.getPos());
		ConnectedDisplayBlockEntity.invalidateBindingsAt(level, event.getPos());
	}

	/**
	 * Highest priority so wrench clicks are intercepted before the clicked block's own use logic
	 * runs. The client branch mirrors the server's decisions so the client does not act on clicks
	 * the server will consume.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
		Level level = event.getLevel();
		BlockPos clickedPos = event.getPos();
		boolean wrench = AllItems.WRENCH.isIn(event.getItemStack());

		if (level.isClientSide()) {
			// On the client, any wrench click is consumed while the client thinks a session is
			// active, because the server makes the final decision.
			if (wrench && (level.getBlockEntity(clickedPos) instanceof StabilizerControllerBlockEntity
					|| level.getBlockEntity(clickedPos) instanceof CannonAutoLoader || ClientBindingState.isActive()
					|| selectsRack(event))) {
				consume(event);
				return;
			}
			if (!isBearingPart(level, clickedPos))
				return;
			// Holding a block item lets the player place blocks against bearing parts as usual.
			if (event.getItemStack().getItem() instanceof BlockItem)
				return;

			boolean boundBearing = ControllerTracker.isBoundBearingFast(level, clickedPos);
			boolean emptyHand = event.getItemStack().isEmpty();
			boolean sneak = event.getEntity() != null && event.getEntity().isShiftKeyDown();

			if (emptyHand || wrench) {
				// A sneaking wrench click on a bound bearing is let through so that the server
				// branch can disassemble it.
				if (!boundBearing || (wrench && sneak)) {
					return;
				}
				consume(event);
			}
			return;
		}

		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		PendingBinding pending = PENDING.get(player.getUUID());
		// Clicking the controller that already owns the session toggles it off; clicking a
		// different controller starts a new session.
		if (wrench && level.getBlockEntity(clickedPos) instanceof StabilizerControllerBlockEntity controller) {
			// Any display-binding session of the player in AutoDefenseDisplayBindingHandler is
			// ended first.
			AutoDefenseDisplayBindingHandler.cancel(player);
			BindingRef controllerRef = BindingRef.capture(level, clickedPos);

			if (pending != null && pending.kind() == BindingKind.FIRE_CONTROL && pending.source().equals(controllerRef)) {
				cancelBinding(player, false);
				player.displayClientMessage(Component.translatable("message.create_fire_control.binding.cancelled"),
						true);
			} else {
				// The old entry is about to be overwritten by put, so its lease must be closed
				// here or nothing would close it.
				if (pending != null)
					pending.lease().close();
				PENDING.put(player.getUUID(), new PendingBinding(BindingKind.FIRE_CONTROL, controllerRef,
						level.getGameTime() + BINDING_TIMEOUT_TICKS, new BindingSourceLease(player.serverLevel(), controllerRef)));
				sendCandidates(player, bindingPayloadFor(player, controller));
				player.displayClientMessage(
						Component.translatable("message.create_fire_control.binding.select_module"), true);
			}
			consume(event);
			return;
		}

		// Same toggle-or-start logic as for controllers, but the session kind is CANNON_LOADER.
		if (wrench && level.getBlockEntity(clickedPos) instanceof CannonAutoLoader loader) {
			AutoDefenseDisplayBindingHandler.cancel(player);
			BindingRef loaderRef = BindingRef.capture(level, clickedPos);
			if (pending != null && pending.kind() == BindingKind.CANNON_LOADER
					&& pending.source().equals(loaderRef)) {
				cancelBinding(player, false);
				player.displayClientMessage(Component.translatable("message.create_fire_control.binding.cancelled"), true);
			} else {
				if (pending != null)
					pending.lease().close();
				PENDING.put(player.getUUID(), new PendingBinding(BindingKind.CANNON_LOADER, loaderRef,
						level.getGameTime() + BINDING_TIMEOUT_TICKS, new BindingSourceLease(player.serverLevel(), loaderRef)));
				sendCandidates(player, bindingPayloadFor(player, loader));
				player.displayClientMessage(Component.translatable("message.create_fire_control.loader_binding.select_mount"),
						true);
			}
			consume(event);
			return;
		}

		// Consumed up front, so a wrench click during a session never reaches the clicked block,
		// whatever the outcome.
		if (wrench && pending != null) {
			consume(event);
			// Checked again here because a click can arrive before the tick handler has seen the
			// expiry.
			if (pending.expiresAt() < level.getGameTime()) {
				cancelBinding(player, false);
				player.displayClientMessage(Component.translatable("message.create_fire_control.binding.cancelled"),
						true);
				return;
			}
			// In a rack session, a non-sneaking click on another rack switches to that rack; any
			// other click is treated as a magazine selection.
			if (pending.kind() == BindingKind.AIRCRAFT_RACK) {
				if (selectsRack(event)) selectRack(player, event, pending);
				else bindMagazine(player, event, pending);
				return;
			}
			if (pending.kind() == BindingKind.CANNON_LOADER) {
				if (pending.source().resolve(level) instanceof CannonAutoLoader loader) {
					// An unsupported block keeps the session open and resends candidates, so the
					// player can simply click again.
					if (!MzLoaderAutomation.isSupportedMount(level, clickedPos)) {
						sendCandidates(player, bindingPayloadFor(player, loader));
						player.displayClientMessage(Component.translatable("message.create_fire_control.loader_binding.invalid_mount"), true);
						return;
					}
					loader.bindCannonMount(BindingRef.capture(level, clickedPos));
					// Records are immutable, so the expiry is renewed by replacing the entry; the
					// same lease is reused and therefore stays open.
					PENDING.put(player.getUUID(), new PendingBinding(pending.kind(), pending.source(),
							level.getGameTime() + BINDING_TIMEOUT_TICKS, pending.lease()));
					sendCandidates(player, bindingPayloadFor(player, loader));
					player.displayClientMessage(Component.translatable("message.create_fire_control.loader_binding.success"), true);
					return;
				}
				cancelBinding(player, false);
				player.displayClientMessage(Component.translatable("message.create_fire_control.binding.cancelled"), true);
				return;
			}
			if (pending.source().resolve(level) instanceof StabilizerControllerBlockEntity controller) {
				BindingSlot detected = detectBindingSlot(level, clickedPos);
				if (detected == null) {
					sendCandidates(player, bindingPayloadFor(player, controller));
					player.displayClientMessage(
							Component.translatable("message.create_fire_control.binding.invalid_auto"), true);
					return;
				}
				BindingRef target = BindingRef.capture(level, clickedPos);
				// A swivel bearing has no fixed role: one with a Y rotation axis becomes YAW, and
				// any other axis becomes PITCH. For example, a bearing on a horizontal X axis
				// binds as PITCH.
				if (detected == BindingSlot.BEARING
						&& level.getBlockState(clickedPos).getBlock() instanceof SwivelBearingBlock bearingBlock) {
					BindingSlot defaultRole = bearingBlock.getRotationAxis(level.getBlockState(clickedPos)) == Direction.Axis.Y
							? BindingSlot.YAW
							: BindingSlot.PITCH;
					detected = defaultRole;
				}

				// Candidates are resent after binding so the new target appears as bound on the
				// client.
				controller.bind(detected, target);
				sendCandidates(player, bindingPayloadFor(player, controller));
				PENDING.put(player.getUUID(), new PendingBinding(pending.kind(), pending.source(),
						level.getGameTime() + BINDING_TIMEOUT_TICKS, pending.lease()));
				player.displayClientMessage(
						Component.translatable("message.create_fire_control.binding.success", detected.displayName()),
						true);
			} else {
				cancelBinding(player, false);
				player.displayClientMessage(Component.translatable("message.create_fire_control.binding.cancelled"),
						true);
			}
			return;
		}

		if (!isBearingPart(level, clickedPos))
			return;
		// With no session, only an empty hand or a wrench reaches the bearing protection; other
		// held items and block items pass through untouched.
		if (event.getItemStack().getItem() instanceof BlockItem || (!event.getItemStack().isEmpty() && !wrench))
			return;
		// Non-null only for a bearing that is bound and assembled; unbound bearings keep their
		// normal behaviour.
		SwivelBearingBlockEntity bearing = protectedBearing(level, clickedPos);
		if (bearing != null) {
			consume(event);
			if (wrench && player.isShiftKeyDown()) {
				bearing.disassemble();
				player.displayClientMessage(
						Component.translatable("message.create_fire_control.bearing.disassembled"), true);
			} else {
				player.displayClientMessage(Component.translatable("message.create_fire_control.bearing.disassemble_requires_wrench"),
						true);
			}
		}
	}

	/**
	 * Runs after onRightClickBlock and only sees clicks it did not cancel. On the server that
	 * handler cancels every wrench click while a session is pending, so here no session exists and
	 * null is passed.
	 */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void startRackBinding(PlayerInteractEvent.RightClickBlock event) {
		if (event.getEntity() instanceof ServerPlayer player
				&& AllItems.WRENCH.isIn(event.getItemStack())
				&& selectsRack(event)) selectRack(player, event, null);
	}

	private static boolean selectsRack(PlayerInteractEvent.RightClickBlock event) {
		// Sneaking never selects a rack, so a sneaking wrench click on a rack in a rack session
		// goes to bindMagazine.
		return !event.getEntity().isShiftKeyDown()
				&& FoldingMagazineLaunches.supportsRack(event.getLevel().getBlockState(event.getPos()));
	}

	private static boolean validRack(ServerLevel level, BindingRef rack) {
		// The chunk test comes first so the block state is only read at a loaded position.
		return level.hasChunkAt(rack.pos()) && rack.isSameTarget(level)
				&& FoldingMagazineLaunches.supportsRack(level.getBlockState(rack.pos()));
	}

	private static void selectRack(ServerPlayer player, PlayerInteractEvent.RightClickBlock event,
			PendingBinding pending) {
		// Consumed even when the permission check below fails, so the rack's own interaction does
		// not run.
		consume(event);
		ServerLevel level = player.serverLevel();
		if (!canEditMagazineLink(player, event.getPos())) return;
		BindingRef rack = BindingRef.capture(level, event.getPos());
		// Clicking the rack that owns the session ends it, with a cancel message.
		if (pending != null && rack.equals(pending.source())) {
			cancelBinding(player, true);
			return;
		}
		if (pending != null) pending.lease().close();
		PENDING.put(player.getUUID(), new PendingBinding(BindingKind.AIRCRAFT_RACK, rack,
				level.getGameTime() + BINDING_TIMEOUT_TICKS, new BindingSourceLease(level, rack)));
		sendRackCandidates(player, rack);
		magazineMessage(player, "select_magazine");
	}

	private static void bindMagazine(ServerPlayer player, PlayerInteractEvent.RightClickBlock event,
			PendingBinding pending) {
		ServerLevel level = player.serverLevel();
		BindingRef rack = pending.source();
		// The rack is revalidated on every click, since it may have been broken or made off-limits
		// since the session started.
		if (!validRack(level, rack) || !level.mayInteract(player, rack.pos())) {
			cancelBinding(player, true);
			return;
		}
		BlockPos clicked = event.getPos();
		if (!canEditMagazineLink(player, clicked)) return;
		// The clicked block and hit location are resolved to the magazine's anchor block; anything
		// that does not resolve to a FoldingMagazineBlockEntity only repeats the selection prompt.
		BlockPos anchor = FoldingMagazineSpaceBlock.anchor(level, clicked, player,
				event.getHitVec().getLocation());
		if (anchor == null
				|| !level.mayInteract(player, anchor)
				|| !(level.getBlockEntity(anchor) instanceof FoldingMagazineBlockEntity)) {
			magazineMessage(player, "select_magazine");
			return;
		}
		// toggleBinding returns whether the pair is now bound, which picks the "bound" or
		// "unbound" message.
		boolean bound = FoldingMagazineLaunches.toggleBinding(level,
				BindingRef.capture(level, anchor), rack);
		PENDING.put(player.getUUID(), new PendingBinding(pending.kind(), rack,
				level.getGameTime() + BINDING_TIMEOUT_TICKS, pending.lease()));
		sendRackCandidates(player, rack);
		magazineMessage(player, bound ? "bound" : "unbound");
	}

	private static boolean canEditMagazineLink(ServerPlayer player, BlockPos clicked) {
		// Needs build permission, reach to the block with an allowance of 1, and permission to
		// interact at that position.
		return player.mayBuild()
				&& player.canInteractWithBlock(clicked, 1)
				&& player.serverLevel().mayInteract(player, clicked);
	}

	private static void sendRackCandidates(ServerPlayer player, BindingRef rack) {
		ServerLevel level = player.serverLevel();
		// Already-bound doors are collected first so that they are listed even when the collector
		// does not reach them.
		Set<BoundTarget> bound = new HashSet<>();
		for (BindingRef door : FoldingMagazineLaunches.boundDoors(level, rack))
			bound.add(new BoundTarget(door.pos(), door.subLevelId()));
		// Insertion order keeps bound entries first, and an equal candidate found again by the
		// collector is not added twice.
		Set<BindingSessionPayload.Candidate> candidates = new LinkedHashSet<>();
		for (BoundTarget door : bound)
			candidates.add(new BindingSessionPayload.Candidate(door.pos(), door.subLevelId(), true));
		// The player position is projected out of any sub-level into world coordinates before it
		// is used as the search origin.
		Vec3 observer = Sable.HELPER.projectOutOfSubLevel(level, player.position());
		BindingCandidateCollector.collect(level, rack.pos(), observer, (pos, body) -> {
			if (level.getBlockEntity(pos) instanceof FoldingMagazineBlockEntity)
				candidates.add(new BindingSessionPayload.Candidate(pos, body,
						bound.contains(new BoundTarget(pos, body))));
		});
		sendCandidates(player, new BindingSessionPayload(true, List.copyOf(candidates)));
	}

	private static void magazineMessage(ServerPlayer player, String key) {
		player.displayClientMessage(Component.translatable(MAGAZINE_MESSAGE + key), true);
	}

	private static SwivelBearingBlockEntity protectedBearing(Level level, BlockPos pos) {
		return ControllerTracker.findBoundAssembledBearing(level, pos);
	}

	/** True if the block or block entity at this position is a swivel bearing piece. */
	private static boolean isBearingPart(Level level, BlockPos pos) {
		BlockEntity be = level.getBlockEntity(pos);
		return be instanceof SwivelBearingBlockEntity
			|| be instanceof SwivelBearingPlateBlockEntity
			|| level.getBlockState(pos).getBlock() instanceof SwivelBearingPlateBlock;
	}

	// -- Auto-role detection --------------------------------------------------

	static BindingSlot detectBindingSlot(Level level, BlockPos pos) {
		// Checks run in order and the first match wins. For example, a swivel bearing returns
		// BEARING before the mechanical-bearing check, and a createbigcannons block whose path
		// contains "mount" becomes CANNON_MOUNT before any later compat check.
		if (level.getBlockEntity(pos) instanceof SwivelBearingBlockEntity)
			return BindingSlot.BEARING;
		if (ElectroOpticalPodCompat.isPod(level, pos))
			return BindingSlot.POD;

		BlockState state = level.getBlockState(pos);
		// Every block registered under the "interiors" namespace counts as a seat; a block with no
		// registry key never matches here.
		if (state.getBlock() instanceof SeatBlock
				|| "interiors".equals(state.getBlockHolder().unwrapKey()
						.map(key -> key.location().getNamespace()).orElse("")))
			return BindingSlot.SEAT;
		BlockEntity blockEntity = level.getBlockEntity(pos);
		if (blockEntity != null && CannonMountCompat.isCannonMount(blockEntity))
			return BindingSlot.CANNON_MOUNT;

		ResourceLocation id = level.registryAccess().registryOrThrow(Registries.BLOCK).getKey(state.getBlock());
		if (id != null) {
			String namespace = id.getNamespace();
			String path = id.getPath();
			if ("create_flight_control".equals(namespace) && "forward_indicator".equals(path))
				return BindingSlot.FORWARD_INDICATOR;
			// Substring match, so any createbigcannons block path containing "mount" qualifies.
			if ("createbigcannons".equals(namespace) && path.contains("mount"))
				return BindingSlot.CANNON_MOUNT;
		}
		if (MianbaoBallisticMissileCompat.isBindingTarget(state))
			return BindingSlot.BALLISTIC_MISSILE_LAUNCHER;
		if (MianbaoMissileCompat.isLauncher(state))
			return BindingSlot.MISSILE_LAUNCHER;
		if (blockEntity instanceof MechanicalBearingBlockEntity)
			return BindingSlot.RADAR_BEARING;
		if (MianbaoAirDefenseCompat.isLauncher(state))
			return BindingSlot.AA_MISSILE_LAUNCHER;
		if (MianbaoAircraftCompat.isRack(state))
			return BindingSlot.AIRCRAFT_MISSILE_RACK;
		if (MianbaoRocketPodCompat.isPod(state))
			return BindingSlot.AIRCRAFT_ROCKET_POD;
		if (MianbaoCannonTurretPodCompat.isCannonTurret(level, pos))
			return BindingSlot.CANNON_TURRET_POD;
		if (MianbaoCountermeasureCompat.isLauncher(state))
			return BindingSlot.COUNTERMEASURE_LAUNCHER;
		if (MianbaoRemoteWeaponStationCompat.isStation(level, pos))
			return BindingSlot.REMOTE_WEAPON_STATION;
		if (MianbaoAircraftCompat.isRadar(state))
			return BindingSlot.AIRCRAFT_RADAR;
		if (blockEntity instanceof IffTransponderBlockEntity)
			return BindingSlot.IFF_TRANSPONDER;
		// The three controller terminal types are tried in turn, and the first type that matches
		// decides the slot.
		if (RemoteControllerCompat.isTerminal(level, pos, RemoteControllerCompat.Type.WIRELESS))
			return BindingSlot.WIRELESS_CONTROLLER_HUB;
		if (RemoteControllerCompat.isTerminal(level, pos, RemoteControllerCompat.Type.NORMAL))
			return BindingSlot.REMOTE_CONTROLLER_HUB;
		if (RemoteControllerCompat.isTerminal(level, pos, RemoteControllerCompat.Type.ADVANCED))
			return BindingSlot.TWEAKED_CONTROLLER_HUB;
		// null means the block is not bindable: the bind click reports invalid_auto, and the
		// candidate search skips the block.
		return null;
	}

	private static BindingSessionPayload bindingPayload(StabilizerControllerBlockEntity controller) {
		return new BindingSessionPayload(true, findBindingCandidates(controller));
	}

	private static BindingSessionPayload bindingPayloadFor(ServerPlayer player, Object source) {
		// Set before building and removed in finally, so an exception cannot leave a stale
		// observer for later searches on this thread.
		BINDING_OBSERVER.set(Sable.HELPER.projectOutOfSubLevel(player.level(), player.position()));
		try {
			// Every caller passes either a controller or a CannonAutoLoader, so the cast covers
			// the only other case.
			return source instanceof StabilizerControllerBlockEntity controller
					? bindingPayload(controller) : bindingPayload((CannonAutoLoader) source);
		} finally {
			BINDING_OBSERVER.remove();
		}
	}

	/**
	 * Entry point for custom bearing entities. It returns true when the click was handled,
	 * including cancellations and refusals, and false when there is no fire-control session or the
	 * bind did not take effect.
	 */
	public static boolean bindCustomBearing(ServerPlayer player, CustomBearingEntity bearing) {
		PendingBinding pending = PENDING.get(player.getUUID());
		if (pending == null || pending.kind() != BindingKind.FIRE_CONTROL) return false;
		Level level = player.level();
		if (pending.expiresAt() < level.getGameTime()
				|| !(pending.source().resolve(level) instanceof StabilizerControllerBlockEntity controller)) {
			// An expired session, or one whose controller is gone, is cancelled with a message,
			// and the click still counts as handled.
			cancelBinding(player, true);
			return true;
		}
		if (!bearing.fireControl().canBind()) {
			player.displayClientMessage(Component.translatable("message.create_fire_control.binding.custom_dynamic"), true);
			return true;
		}
		BindingRef ref = BindingRef.capture(bearing);
		BindingSlot role = bearing.fireControl().defaultRole();
		controller.bind(role, ref);
		// The bind is verified through hasBearingBinding; if it did not take effect, the session
		// is left unrenewed and false is returned.
		if (!controller.hasBearingBinding(ref)) return false;
		PENDING.put(player.getUUID(), new PendingBinding(pending.kind(), pending.source(),
				level.getGameTime() + BINDING_TIMEOUT_TICKS, pending.lease()));
		sendCandidates(player, bindingPayloadFor(player, controller));
		player.displayClientMessage(Component.translatable("message.create_fire_control.binding.success",
				role.displayName()), true);
		return true;
	}

	private static void sendCandidates(ServerPlayer player, BindingSessionPayload payload) {
		BindingSessionPayload.send(player, payload);
	}

	@SubscribeEvent
	public static void stop(ServerStoppingEvent event) {
		// The static map lives as long as the JVM, so it is emptied and its leases closed before a
		// later server in the same process can start.
		PENDING.values().forEach(pending -> pending.lease().close());
		PENDING.clear();
	}

	private static BindingSessionPayload bindingPayload(CannonAutoLoader loader) {
		return new BindingSessionPayload(true, findBindingCandidates(loader));
	}

	private static List<BindingSessionPayload.Candidate> findBindingCandidates(StabilizerControllerBlockEntity controller) {
		Level level = controller.getLevel();
		if (level == null) return List.of();
		Set<BoundTarget> boundTargets = new HashSet<>();
		// Custom bearings are left out of boundTargets because CustomBearings.bindingCandidates
		// lists them itself, using hasBearingBinding to mark their bound state.
		for (StabilizerControllerBlockEntity.BoundDevice device : controller.getBoundDevices()) {
			BindingRef ref = device.ref();
			if (!ref.isCustomBearing()) boundTargets.add(new BoundTarget(ref.pos(), ref.subLevelId()));
		}
		ArrayList<BindingSessionPayload.Candidate> candidates = new ArrayList<>(
				findBindingCandidates(level, controller.getBlockPos(), boundTargets, false));
		Vec3 observer = BINDING_OBSERVER.get();
		if (observer == null)
			observer = Sable.HELPER.projectOutOfSubLevel(level, controller.getBlockPos().getCenter());
		candidates.addAll(CustomBearings.bindingCandidates(level, observer,
				controller::hasBearingBinding));
		return List.copyOf(candidates);
	}

	private static List<BindingSessionPayload.Candidate> findBindingCandidates(CannonAutoLoader loader) {
		Level level = loader.getLevel();
		if (level == null) return List.of();
		Set<BoundTarget> boundTargets = new HashSet<>();
		// A loader has at most one mount binding, so the bound set holds zero or one entry.
		BindingRef binding = loader.getCannonMountBinding();
		if (binding != null) boundTargets.add(new BoundTarget(binding.pos(), binding.subLevelId()));
		return findBindingCandidates(level, loader.getBlockPos(), boundTargets, true);
	}

	private static List<BindingSessionPayload.Candidate> findBindingCandidates(Level level, BlockPos sourcePos,
			Set<BoundTarget> boundTargets, boolean cannonMountsOnly) {
		// Bound targets go in first, flagged true; the collector then adds nearby positions, and
		// equal candidates collapse because this is a set.
		LinkedHashSet<BindingSessionPayload.Candidate> candidates = new LinkedHashSet<>();
		for (BoundTarget bound : boundTargets)
			candidates.add(new BindingSessionPayload.Candidate(bound.pos(), bound.subLevelId(), true));
		Vec3 observer = BINDING_OBSERVER.get();
		if (observer == null) observer = Sable.HELPER.projectOutOfSubLevel(level, Vec3.atCenterOf(sourcePos));
		// The collector reports positions together with a sub-level id; loader searches keep only
		// supported mounts, and controller searches keep any block with a detected slot.
		BindingCandidateCollector.collect(level, sourcePos, observer, (pos, body) -> {
			if (cannonMountsOnly
					? !MzLoaderAutomation.isSupportedMount(level, pos)
					: detectBindingSlot(level, pos) == null) return;
			candidates.add(new BindingSessionPayload.Candidate(pos, body, boundTargets.contains(new BoundTarget(pos, body))));
		});
		return List.copyOf(candidates);
	}

	private static void consume(PlayerInteractEvent.RightClickBlock event) {
		// Cancelling stops further handling of the click, and SUCCESS tells the game the
		// interaction was handled.
		event.setCanceled(true);
		event.setCancellationResult(InteractionResult.SUCCESS);
	}

	static void cancelBinding(ServerPlayer player, boolean notify) {
		// Does nothing when the player has no session, so callers may call it freely.
		PendingBinding pending = PENDING.remove(player.getUUID());
		if (pending == null)
			return;
		pending.lease().close();
		// The inactive payload tells the client to clear its binding state, which
		// ClientBindingState reads during the client-side click handling.
		PacketDistributor.sendToPlayer(player, BindingSessionPayload.inactive());
		if (notify)
			player.displayClientMessage(Component.translatable("message.create_fire_control.binding.cancelled"), true);
	}

	/**
	 * expiresAt is an absolute game time; a renewal replaces the whole record but keeps the same
	 * lease.
	 */
	private record PendingBinding(BindingKind kind, BindingRef source, long expiresAt, BindingSourceLease lease) {
	}

	/**
	 * Lookup key for bound state: the same position in a different sub-level counts as a different
	 * target.
	 */
	private record BoundTarget(BlockPos pos, UUID subLevelId) {
		private BoundTarget {
			// Converts a possibly mutable position so that later changes to the caller's object
			// cannot alter a stored hash key.
			pos = pos.immutable();
		}
	}

	private enum BindingKind {
		FIRE_CONTROL, CANNON_LOADER, AIRCRAFT_RACK
	}
}
