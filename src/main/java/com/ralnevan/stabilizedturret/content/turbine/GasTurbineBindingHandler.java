/*
 * Handles player interaction with turbine engines on the server event bus. Sneak-right-clicking an
 * engine with an empty hand opens its settings screen, with the payload chosen by block entity
 * type. A wrench click on an engine starts a binding session per player in PENDING and sends the
 * client nearby advanced or wireless terminals as candidates; a second wrench click on such a
 * terminal binds it to that engine. A session ends when it times out, when no wrench is held, when
 * the player leaves the source's dimension, when the same engine is clicked again, or on logout.
 */
package com.ralnevan.stabilizedturret.content.turbine;

import com.ralnevan.stabilizedturret.client.ClientBindingState;
import com.ralnevan.stabilizedturret.content.controller.BindingRef;
import com.ralnevan.stabilizedturret.content.controller.RemoteControllerCompat;
import com.ralnevan.stabilizedturret.content.diesel.Ztz99aDieselEngineBlock;
import com.ralnevan.stabilizedturret.content.diesel.Ztz99aDieselEngineBlockEntity;
import com.ralnevan.stabilizedturret.content.tiger.TigerIEngineBlock;
import com.ralnevan.stabilizedturret.content.tiger.TigerIEngineBlockEntity;
import com.ralnevan.stabilizedturret.network.BindingSessionPayload;
import com.ralnevan.stabilizedturret.network.OpenGasTurbinePayload;
import com.ralnevan.stabilizedturret.network.OpenTigerIEnginePayload;
import com.ralnevan.stabilizedturret.network.OpenZtz99aDieselEnginePayload;
import com.simibubi.create.AllItems;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3d;

@EventBusSubscriber(modid = "create_fire_control")
public final class GasTurbineBindingHandler {
  /**
   * 1200 ticks, which is 60 seconds at 20 ticks per second.
   */
  private static final long BINDING_TIMEOUT_TICKS = 20L * 60L;
  /**
   * Keyed by player UUID, so each player has at most one session at a time.
   */
  private static final Map<UUID, PendingBinding> PENDING = new HashMap<>();

  private GasTurbineBindingHandler() {}

  @SubscribeEvent
  public static void onPlayerTick(PlayerTickEvent.Post event) {
    if (!(event.getEntity() instanceof ServerPlayer player)) return;
    PendingBinding pending = PENDING.get(player.getUUID());
    if (pending == null) return;
    boolean wrench =
        AllItems.WRENCH.isIn(event.getEntity().getMainHandItem())
            || AllItems.WRENCH.isIn(event.getEntity().getOffhandItem());
    // The comparison is strict, so a session started at game time 100 (expiring at 1300) is
    // cancelled first at tick 1301.
    if (!wrench
        || pending.expiresAt() < player.level().getGameTime()
        || !pending.source().isInDimension(player.level())) cancel(player);
  }

  @SubscribeEvent
  public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
    // Logout only drops the entry and sends no payload, since the player is gone.
    if (event.getEntity() instanceof ServerPlayer player) PENDING.remove(player.getUUID());
  }

  /**
   * Highest priority lets this handler cancel the click before lower-priority listeners act on it.
   */
  @SubscribeEvent(priority = EventPriority.HIGHEST)
  public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
    Level level = event.getLevel();
    BlockPos pos = event.getPos();
    // Null when the clicked block belongs to no supported engine.
    BlockPos controllerPos = findTurbineBlockEntityPos(level, pos);
    boolean wrench = AllItems.WRENCH.isIn(event.getItemStack());

    if (!wrench) {
      // Without a wrench, only an empty-hand sneak click on an engine is handled; everything else
      // passes through.
      if (controllerPos == null
          || !event.getItemStack().isEmpty()
          || !event.getEntity().isShiftKeyDown()) return;
      // Consumed on both sides, so the block's own use action does not also run.
      consume(event);
      if (!level.isClientSide
          && event.getEntity() instanceof ServerPlayer player
          && level.getBlockEntity(controllerPos) instanceof GasTurbineBlockEntity turbine) {
        OpenGasTurbinePayload openPacket =
            new OpenGasTurbinePayload(
                controllerPos,
                turbine.hasValidAdvancedHub(),
                turbine.isEngineEnabled(),
                turbine.getControlSettings(),
                turbine.getTerminalType() == RemoteControllerCompat.Type.WIRELESS);
        PacketDistributor.sendToPlayer(
            player,
            turbine instanceof TigerIEngineBlockEntity
                ? OpenTigerIEnginePayload.from(
                    openPacket, BindingRef.capture(level, controllerPos).subLevelId())
                : turbine instanceof Ztz99aDieselEngineBlockEntity
                    ? OpenZtz99aDieselEnginePayload.from(
                        openPacket, BindingRef.capture(level, controllerPos).subLevelId())
                    : openPacket);
      }
      return;
    }

    // The client only swallows wrench clicks on engines, or any wrench click while its binding
    // state is active, so its behavior matches the server without the client deciding anything.
    if (level.isClientSide) {
      if (controllerPos != null) consume(event);
      else if (ClientBindingState.isActive()) consume(event);
      return;
    }

    if (!(event.getEntity() instanceof ServerPlayer player)) return;
    PendingBinding pending = PENDING.get(player.getUUID());
    if (controllerPos != null) {
      BindingRef source = BindingRef.capture(level, controllerPos);
      // Clicking the engine that started the session toggles the session off.
      if (pending != null && source.equals(pending.source())) {
        cancel(player);
        player.displayClientMessage(
            Component.translatable("message.create_fire_control.gas_turbine.binding_cancelled"),
            true);
      } else {
        // Clicking a different engine replaces any existing session and restarts the timeout.
        PENDING.put(player.getUUID(), new PendingBinding(source, level.getGameTime() + BINDING_TIMEOUT_TICKS));
        if (level.getBlockEntity(controllerPos) instanceof GasTurbineBlockEntity turbine) {
          BindingSessionPayload.send(player, bindingPayload(turbine));
        }
        player.displayClientMessage(
            Component.translatable("message.create_fire_control.gas_turbine.select_advanced_hub"),
            true);
      }
      consume(event);
      return;
    }
    // A wrench click on a non-engine block with no session is left untouched.
    if (pending == null) return;
    consume(event);
    // The session is dropped if it has expired or its source no longer resolves to a turbine, e.g.
    // after the engine was broken.
    if (pending.expiresAt() < level.getGameTime()
        || !(pending.source().resolve(level) instanceof GasTurbineBlockEntity turbine)) {
      cancel(player);
      player.displayClientMessage(
          Component.translatable("message.create_fire_control.gas_turbine.binding_cancelled"),
          true);
      return;
    }
    // An invalid target keeps the session open so the player can try another block.
    if (!RemoteControllerCompat.isTerminal(level, pos, RemoteControllerCompat.Type.ADVANCED)
        && !RemoteControllerCompat.isTerminal(level, pos, RemoteControllerCompat.Type.WIRELESS)) {
      player.displayClientMessage(
          Component.translatable("message.create_fire_control.gas_turbine.invalid_hub"), true);
      return;
    }
    // If binding fails, the session stays open and no message is sent.
    if (turbine.bindAdvancedHub(BindingRef.capture(level, pos))) {
      cancel(player);
      player.displayClientMessage(
          Component.translatable("message.create_fire_control.gas_turbine.binding_success"), true);
    }
  }

  /**
   * Marks the currently bound hub, then scans a 49-block cube around the engine's world position,
   * then every sub-level whose bounds come within 96 blocks. Candidates are capped at 1024 across
   * all scans.
   */
  private static BindingSessionPayload bindingPayload(GasTurbineBlockEntity turbine) {
    Level level = turbine.getLevel();
    // With no level, the session is still active but has no candidates.
    if (level == null) return new BindingSessionPayload(true, List.of());
    BindingRef bound = turbine.getAdvancedHub();
    Set<Target> bindingTargets = new HashSet<>();
    if (bound != null) {
      bindingTargets.add(new Target(bound.pos(), bound.subLevelId()));
    }

    LinkedHashSet<BindingSessionPayload.Candidate> candidates = new LinkedHashSet<>();
    // The engine's centre is projected out of any sub-level, so all distances are measured in
    // world space.
    Vec3 engineWorld = Sable.HELPER.projectOutOfSubLevel(level, Vec3.atCenterOf(turbine.getBlockPos()));
    BlockPos worldCenter = BlockPos.containing(engineWorld);
    // 49 cubed is 117,649 positions, under the 180,000 limit, so this scan always runs.
    scan(
        level,
        worldCenter.offset(-24, -24, -24),
        worldCenter.offset(24, 24, 24),
        engineWorld,
        null,
        bindingTargets,
        candidates,
        180000);
    SubLevelContainer container = SubLevelContainer.getContainer(level);
    if (container == null) return new BindingSessionPayload(true, List.copyOf(candidates));
    for (SubLevel subLevel : container.getAllSubLevels()) {
      // Once 1024 candidates are collected, the remaining sub-levels are skipped.
      if (subLevel == null || subLevel.isRemoved() || candidates.size() >= 1024) {
        continue;
      }
      BoundingBox3dc box = subLevel.boundingBox();
      // Clamping the engine point into the box gives the box's nearest point; the sub-level is
      // skipped if that point is more than 96 blocks away.
      double closestX = Math.max(box.minX(), Math.min(box.maxX(), engineWorld.x));
      double closestY = Math.max(box.minY(), Math.min(box.maxY(), engineWorld.y));
      double closestZ = Math.max(box.minZ(), Math.min(box.maxZ(), engineWorld.z));
      if (engineWorld.distanceToSqr(closestX, closestY, closestZ) > 96.0 * 96.0) continue;
      Vector3d localMin =
          new Vector3d(
              Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
      Vector3d localMax =
          new Vector3d(
              Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
      // Bits 0, 1 and 2 of corner pick max X, Y and Z, so the 8 values cover every corner. Each
      // corner is mapped into local space by the inverse pose and folded into an axis-aligned
      // local box.
      for (int corner = 0; corner < 8; corner++) {
        Vector3d world =
            new Vector3d(
                (corner & 1) == 0 ? box.minX() : box.maxX(),
                (corner & 2) == 0 ? box.minY() : box.maxY(),
                (corner & 4) == 0 ? box.minZ() : box.maxZ());
        subLevel.logicalPose().transformPositionInverse(world);
        localMin.min(world);
        localMax.max(world);
      }
      // Floor and ceil plus a one-block margin make sure blocks only partly inside the rotated box
      // are still scanned.
      BlockPos localMinPos =
          BlockPos.containing(
              Math.floor(localMin.x) - 1,
              Math.floor(localMin.y) - 1,
              Math.floor(localMin.z) - 1);
      // The limit passed below is 300,000 positions; a sub-level whose local box is larger is
      // skipped entirely.
      BlockPos localMaxPos =
          BlockPos.containing(
              Math.ceil(localMax.x) + 1, Math.ceil(localMax.y) + 1, Math.ceil(localMax.z) + 1);
      // Scan the sub-level's world bounds mapped into its local block space.
      scan(
          subLevel.getLevel(),
          localMinPos,
          localMaxPos,
          engineWorld,
          subLevel.getUniqueId(),
          bindingTargets,
          candidates,
          20 * 50 * 300);
    }
    return new BindingSessionPayload(true, List.copyOf(candidates));
  }

  /**
   * Stores an immutable position so equality and hashing match regardless of the caller's position
   * type.
   */
  private record Target(BlockPos pos, UUID subLevelId) {
    private Target {
      pos = pos.immutable();
    }
  }

  private static void scan(
      Level level,
      BlockPos minPos,
      BlockPos maxPos,
      Vec3 enginePosition,
      UUID subLevelId,
      Set<Target> bound,
      Set<BindingSessionPayload.Candidate> candidates,
      int maxChecks) {
    // Long arithmetic keeps large extents from overflowing int. Empty, inverted or oversized boxes
    // scan nothing.
    long width = (long) maxPos.getX() - minPos.getX() + 1L;
    long height = (long) maxPos.getY() - minPos.getY() + 1L;
    long depth = (long) maxPos.getZ() - minPos.getZ() + 1L;
    if (width <= 0L || height <= 0L || depth <= 0L || width * height * depth > maxChecks) return;
    BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    // Loops run y, then z, then x, and each one stops as soon as 1024 candidates exist.
    for (int y = minPos.getY();
        y <= maxPos.getY() && candidates.size() < 1024;
        y++) {
      for (int z = minPos.getZ();
          z <= maxPos.getZ() && candidates.size() < 1024;
          z++) {
        for (int x = minPos.getX();
            x <= maxPos.getX() && candidates.size() < 1024;
            x++) {
          pos.set(x, y, z);
          if (!RemoteControllerCompat.isTerminal(level, pos, RemoteControllerCompat.Type.ADVANCED)
              && !RemoteControllerCompat.isTerminal(
                  level, pos, RemoteControllerCompat.Type.WIRELESS)) continue;
          // Terminals inside a sub-level are projected to world space before the 96-block test, so
          // the reach is a world-space sphere even though the scan region is a box.
          Vec3 worldPos =
              Sable.HELPER.projectOutOfSubLevel(level, Vec3.atCenterOf(pos));
          if (worldPos.distanceToSqr(enginePosition) > 96.0 * 96.0) continue;
          // Copied because pos is mutated on every iteration.
          BlockPos immutable = pos.immutable();
          // The linked set drops duplicates and keeps scan order; the flag marks the hub that is
          // currently bound.
          candidates.add(
              new BindingSessionPayload.Candidate(
                  immutable, subLevelId, bound.contains(new Target(immutable, subLevelId))));
        }
      }
    }
  }

  public static BlockPos findTurbineBlockEntityPos(Level level, BlockPos pos) {
    BlockState state = level.getBlockState(pos);
    if (state.getBlock() instanceof TigerIEngineBlock) {
      return TigerIEngineBlock.controllerPos(pos, state);
    }
    if (state.getBlock() instanceof Ztz99aDieselEngineBlock) {
      return Ztz99aDieselEngineBlock.controllerPos(pos, state);
    }
    if (!(state.getBlock() instanceof GasTurbineBlock)) return null;
    Direction facing = state.getValue(GasTurbineBlock.FACING);
    // Each gas turbine part first moves to CENTER (NEGATIVE steps along facing, POSITIVE against
    // it), then one more step against facing; e.g. facing north, a CENTER block at z=10 gives
    // z=11.
    return (switch (state.getValue(GasTurbineBlock.PART)) {
          case NEGATIVE -> pos.relative(facing);
          case CENTER -> pos;
          case POSITIVE -> pos.relative(facing.getOpposite());
        })
        .relative(facing.getOpposite());
  }

  private static void consume(PlayerInteractEvent.RightClickBlock event) {
    event.setCanceled(true);
    // Cancelling with SUCCESS reports the click as handled instead of a pass.
    event.setCancellationResult(InteractionResult.SUCCESS);
  }

  /**
   * Removes the session and tells the client its binding session is inactive.
   */
  private static void cancel(ServerPlayer player) {
    PENDING.remove(player.getUUID());
    PacketDistributor.sendToPlayer(player, BindingSessionPayload.inactive());
  }

  /**
   * expiresAt is an absolute game time, not a tick countdown.
   */
  private record PendingBinding(BindingRef source, long expiresAt) {}
}
