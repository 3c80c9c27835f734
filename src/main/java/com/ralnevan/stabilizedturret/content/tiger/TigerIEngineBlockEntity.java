/*
 * Models a three-block engine whose center (controller) block drives two generator sub-entities,
 * one for each side output, and each of those is its own kinetic source with its own network id.
 * On the server, initialize registers the controller in a weak set and builds the ports. tick then
 * advances both ports and sends their speeds and load to clients when these change, while
 * applyKineticSpeeds passes the requested left and right speeds on to the ports. resolvePortSource
 * lets neighbour lookups see a port in place of the controller. Clients never hold ports; they
 * read speeds and load from the fields synced in update packets.
 */
package com.ralnevan.stabilizedturret.content.tiger;

import com.ralnevan.stabilizedturret.client.TigerISoundManager;
import com.ralnevan.stabilizedturret.content.turbine.GasTurbineBlockEntity;
import com.ralnevan.stabilizedturret.mixin.TigerITorqueAccessor;
import com.ralnevan.stabilizedturret.registry.ModBlockEntities;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.api.stress.BlockStressValues;
import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import org.jetbrains.annotations.Nullable;

public final class TigerIEngineBlockEntity extends GasTurbineBlockEntity {
   /**
    * Server-side controllers that are currently loaded, held weakly so that a dropped entity does
    * not stay reachable through this set; every access synchronizes on the set itself.
    */
   private static final Set<TigerIEngineBlockEntity> LOADED =
         Collections.newSetFromMap(new WeakHashMap<>());
   /**
    * Ports exist only on the server controller; ensurePorts creates them lazily and rebuilds them
    * when the facing changes.
    */
   private Port leftPort;
   private Port rightPort;
   /**
    * The facing the current ports were built for; when it differs from the block state,
    * ensurePorts rebuilds the ports.
    */
   private Direction portsFacing;
   /**
    * Cleared only in remove(), after which Port.getGeneratedSpeed returns 0 and port() returns
    * null.
    */
   private boolean portsActive = true;
   /**
    * These three fields are set on the server in tick and carried to clients in update packets, so
    * client rendering and sound can read them without ports.
    */
   private float leftVisualSpeed;
   private float rightVisualSpeed;
   private float clientLoad;

   public TigerIEngineBlockEntity(BlockPos pos, BlockState state) {
      super(ModBlockEntities.TIGER_I_ENGINE.get(), pos, state);
   }

   public void initialize() {
      super.initialize();
      // Outer parts and client copies neither register in LOADED nor own ports.
      if (this.level != null && !this.level.isClientSide && this.isControlPart()) {
         synchronized (LOADED) {
            LOADED.add(this);
         }
         TigerIEngineBlock.clearLegacyOutputs(this.level, this.worldPosition,
               this.getBlockState().getValue(TigerIEngineBlock.FACING));
         this.ensurePorts();
      }
   }

   public void remove() {
      // portsActive is cleared before the ports are removed, so they report zero speed while they
      // detach.
      this.portsActive = false;
      this.removePorts();
      synchronized (LOADED) {
         LOADED.remove(this);
      }
      if (this.level != null && this.level.isClientSide) {
         TigerISoundManager.remove(this);
      }
      super.remove();
   }

   /**
    * Finds the loaded controller at pos on the player's server and dimension whose containing
    * sub-level id equals subLevelId, where null means not inside a sub-level. It iterates over a
    * copy of the set and returns null when nothing matches or when two different engines match, so
    * an ambiguous position never resolves to an arbitrary engine.
    */
   @Nullable
   public static TigerIEngineBlockEntity findLoadedForSettings(ServerPlayer player, BlockPos pos,
         @Nullable UUID subLevelId) {
      TigerIEngineBlockEntity match = null;
      synchronized (LOADED) {
         for (TigerIEngineBlockEntity engine : Set.copyOf(LOADED)) {
            if (engine.isRemoved() || engine.level == null
                  || engine.level.getServer() != player.getServer()
                  || !engine.level.dimension().equals(player.level().dimension())
                  || !engine.worldPosition.equals(pos)) {
               continue;
            }
            SubLevel containing = Sable.HELPER.getContaining(engine);
            if (!Objects.equals(subLevelId, containing == null ? null : containing.getUniqueId())) {
               continue;
            }
            if (match != null && match != engine) {
               return null;
            }
            match = engine;
         }
      }
      return match;
   }

   public boolean isControlPart() {
      return this.getBlockState().getValue(TigerIEngineBlock.PART).isController();
   }

   /**
    * Resolves the center block from an outer part. It returns null when the chunk there is not
    * loaded, or when the block there is not a controller with the same facing, for example after
    * the multiblock is half broken.
    */
   @Nullable
   public TigerIEngineBlockEntity controller() {
      if (this.isControlPart()) {
         return this;
      }
      if (this.level == null) {
         return null;
      }
      BlockPos pos = TigerIEngineBlock.controllerPos(this.worldPosition, this.getBlockState());
      if (!this.level.hasChunkAt(pos)) {
         return null;
      }
      return this.level.getBlockEntity(pos) instanceof TigerIEngineBlockEntity engine
            && engine.isControlPart()
            && engine.getBlockState().getValue(TigerIEngineBlock.FACING)
                  == this.getBlockState().getValue(TigerIEngineBlock.FACING)
            ? engine
            : null;
   }

   protected void tickClientSound() {
      if (this.isControlPart()) {
         TigerISoundManager.tick(this);
      }
   }

   /**
    * Runs on the server controller only. ensurePorts comes first because the facing may have
    * changed, and the owner ticks both ports here itself. A packet is sent only when a port speed
    * changes or the load moves by more than 0.0001.
    */
   public void tick() {
      super.tick();
      if (this.level == null || this.level.isClientSide || !this.isControlPart()) {
         return;
      }
      this.ensurePorts();
      this.leftPort.tick();
      this.rightPort.tick();

      float left = this.leftPort.getSpeed();
      float right = this.rightPort.getSpeed();
      float load = this.calculateEngineLoad();
      if (left != this.leftVisualSpeed || right != this.rightVisualSpeed
            || Math.abs(load - this.clientLoad) > 0.0001F) {
         this.leftVisualSpeed = left;
         this.rightVisualSpeed = right;
         this.clientLoad = load;
         this.sendData();
      }
   }

   /**
    * After the base class handles the speeds, the server controller forwards each side's requested
    * speed to its own port.
    */
   protected void applyKineticSpeeds(float left, float right) {
      super.applyKineticSpeeds(left, right);
      if (this.level == null || this.level.isClientSide || !this.isControlPart()) {
         return;
      }
      this.ensurePorts();
      this.leftPort.applyRequested(left);
      this.rightPort.applyRequested(right);
   }

   /**
    * Ports are rebuilt only when they are missing or the facing changed; the old pair is removed
    * first so it detaches before the replacements exist. The left port takes the counter-clockwise
    * side of facing and the right port the clockwise side, and setLevel precedes initialize so
    * both initialize against the owner's level.
    */
   private void ensurePorts() {
      Direction facing = this.getBlockState().getValue(TigerIEngineBlock.FACING);
      if (this.leftPort != null && this.portsFacing == facing) {
         return;
      }

      this.removePorts();
      this.portsFacing = facing;
      this.leftPort = new Port(this, facing.getCounterClockWise());
      this.rightPort = new Port(this, facing.getClockWise());
      this.leftPort.setLevel(this.level);
      this.rightPort.setLevel(this.level);
      this.leftPort.initialize();
      this.rightPort.initialize();
   }

   private void removePorts() {
      if (this.leftPort != null) {
         this.leftPort.remove();
      }
      if (this.rightPort != null) {
         this.rightPort.remove();
      }
      this.leftPort = null;
      this.rightPort = null;
   }

   /**
    * Returns null on the client, for an outer part, after remove(), or for a direction off the
    * side axis. For example, with facing north the side axis is X: west returns the left port,
    * east returns the right port, and north returns null.
    */
   @Nullable
   public Port port(Direction output) {
      if (!this.portsActive || this.level == null || this.level.isClientSide
            || !this.isControlPart()) {
         return null;
      }
      if (output.getAxis() != this.getBlockState().getValue(TigerIEngineBlock.FACING)
            .getClockWise().getAxis()) {
         return null;
      }

      this.ensurePorts();
      return output == this.portsFacing.getCounterClockWise() ? this.leftPort : this.rightPort;
   }

   /**
    * When source is a controller and neighbour is exactly one block away, the port for that
    * direction is returned, or null if that direction is not a side output. Otherwise the block
    * entity at source is returned unchanged. For example, source (0,0,0) and neighbour (1,0,0)
    * give a difference of distance 1, nearest direction EAST.
    */
   public static BlockEntity resolvePortSource(Level level, BlockPos source, BlockPos neighbour) {
      BlockEntity block = level.getBlockEntity(source);
      if (block instanceof TigerIEngineBlockEntity engine && engine.isControlPart()) {
         BlockPos diff = neighbour.subtract(source);
         if (diff.distManhattan(BlockPos.ZERO) == 1) {
            return engine.port(Direction.getNearest(diff.getX(), diff.getY(), diff.getZ()));
         }
      }
      return block;
   }

   /**
    * On the client, any direction other than the left side reads the right speed; on the server,
    * the live port is read, or 0 when port() returns null.
    */
   public float halfShaftSpeed(Direction output) {
      boolean left = (output == this.getBlockState().getValue(TigerIEngineBlock.FACING)
            .getCounterClockWise());
      if (this.level != null && this.level.isClientSide) {
         return left ? this.leftVisualSpeed : this.rightVisualSpeed;
      }
      Port port = this.port(output);
      return port == null ? 0.0F : port.getSpeed();
   }

   /**
    * The controller block generates nothing itself; all rotation comes from its two ports.
    */
   public float getGeneratedSpeed() {
      return 0.0F;
   }

   public float getOutputModifier(Direction direction) {
      return 0.0F;
   }

   /**
    * Only axis connections are considered, and getOutputModifier always returns 0, so the engine
    * block itself passes no rotation to neighbours.
    */
   public float propagateRotationTo(KineticBlockEntity target, BlockState sourceState,
         BlockState targetState, BlockPos offset, boolean axes, boolean cogs) {
      return axes ? this.getOutputModifier(
            Direction.getNearest(offset.getX(), offset.getY(), offset.getZ())) : 0.0F;
   }

   /**
    * On the server this is the higher of the two port loads. When leftPort is null the ports have
    * not been built yet, and the result is 0.
    */
   public float calculateEngineLoad() {
      if (this.level == null) return 0.0F;
      if (this.level.isClientSide) return this.clientLoad;
      return this.leftPort == null ? 0.0F : Math.max(this.leftPort.load(), this.rightPort.load());
   }

   /**
    * The port speeds and load are written only to packets, never to saved data; after a reload the
    * server rebuilds them from the ports on the next tick.
    */
   protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean packet) {
      super.write(tag, registries, packet);
      if (packet) {
         tag.putFloat("LeftPortSpeed", this.leftVisualSpeed);
         tag.putFloat("RightPortSpeed", this.rightVisualSpeed);
         tag.putFloat("PortLoad", this.clientLoad);
      }
   }

   protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean packet) {
      super.read(tag, registries, packet);
      if (packet) {
         this.leftVisualSpeed = tag.getFloat("LeftPortSpeed");
         this.rightVisualSpeed = tag.getFloat("RightPortSpeed");
         this.clientLoad = tag.getFloat("PortLoad");
      }
   }

   /**
    * A generator that shares the owner's block entity type, position and state, and serves one
    * side output. Ids count up from Long.MIN_VALUE and skip any id already present in the owner
    * level's network map, so each port starts a network of its own.
    */
   public static final class Port extends GeneratingKineticBlockEntity {
      private static final AtomicLong IDS = new AtomicLong(Long.MIN_VALUE);
      private final TigerIEngineBlockEntity owner;
      public final Direction output;
      private final long id;
      private float requested;

      Port(TigerIEngineBlockEntity owner, Direction output) {
         super(ModBlockEntities.TIGER_I_ENGINE.get(), owner.getBlockPos(),
               owner.getBlockState());
         this.owner = owner;
         this.output = output;
         long candidate;
         do {
            candidate = IDS.incrementAndGet();
         } while (TigerITorqueAccessor.tigerI$networks()
               .getOrDefault(owner.getLevel(), Map.of()).containsKey(candidate));
         this.id = candidate;
      }

      /**
       * If the port has picked up a source, it is detached and the source is removed so that the
       * port keeps generating by itself. The update is skipped only when the new value is within
       * 0.001 of the stored one and no source was cleared.
       */
      void applyRequested(float value) {
         boolean transientSource = this.hasSource();
         if (transientSource) {
            this.detachKinetics();
            this.removeSource();
         }
         if (Math.abs(value - this.requested) < 0.001F && !transientSource) {
            return;
         }

         this.requested = value;
         this.updateGeneratedRotation();
      }

      /**
       * The requested value is converted against the owner's left-side direction for both ports,
       * and the result is 0 once the owner is inactive.
       */
      public float getGeneratedSpeed() {
         return this.owner.portsActive
               ? KineticBlockEntity.convertToDirection(this.requested,
                     this.owner.portsFacing.getCounterClockWise())
               : 0.0F;
      }

      public Long createNetworkId() {
         return this.id;
      }

      /**
       * Capacity equals the configured stress capacity of Create's creative motor, and the value
       * is also recorded in lastCapacityProvided.
       */
      public float calculateAddedStressCapacity() {
         return this.lastCapacityProvided =
               (float) BlockStressValues.getCapacity(AllBlocks.CREATIVE_MOTOR.get());
      }

      /**
       * Stress divided by capacity, clamped to 0..1. For example, stress 64 with capacity 256
       * gives 0.25, and no capacity gives 0.
       */
      public float load() {
         return this.capacity > 0.0F
               ? Mth.clamp(this.stress / this.capacity, 0.0F, 1.0F)
               : 0.0F;
      }

      /**
       * A port is live only while its owner is active, not removed, still the block entity at its
       * position, and still holding this exact port on one side.
       */
      public boolean isLivePort() {
         return this.owner.portsActive && !this.owner.isRemoved()
               && this.owner.getLevel().getBlockEntity(this.owner.getBlockPos()) == this.owner
               && (this.owner.leftPort == this || this.owner.rightPort == this);
      }

      /**
       * Ports do no syncing or saving of their own; the owner carries their state in its own
       * packet fields.
       */
      public void sendData() {
      }

      public void setChanged() {
      }

      /**
       * The inherited flicker score is capped at 120.
       */
      public int getFlickerScore() {
         return Math.min(super.getFlickerScore(), 120);
      }
   }
}
