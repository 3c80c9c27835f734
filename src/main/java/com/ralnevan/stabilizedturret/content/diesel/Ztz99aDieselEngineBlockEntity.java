/*
 * One block entity serves both the engine's controller cell and its two output cells, which play
 * different roles. On the server the controller registers itself in a shared weak set so it can be
 * looked up by position and sub-level. It also keeps retrying removal of leftover grid cells until
 * a pass finishes with every chunk loaded. Once the controller has its left and right speeds,
 * applyKineticSpeeds and each output cell's own server tick pull the matching side's speed into
 * that output cell, which generates rotation only through its outward face. On the client the
 * controller advances a looping animation clock and ticks the sound manager.
 */
package com.ralnevan.stabilizedturret.content.diesel;

import com.ralnevan.stabilizedturret.client.Ztz99aDieselSoundManager;
import com.ralnevan.stabilizedturret.content.turbine.GasTurbineBlockEntity;
import com.ralnevan.stabilizedturret.registry.ModBlockEntities;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public final class Ztz99aDieselEngineBlockEntity extends GasTurbineBlockEntity {

    /**
     * Server-side controllers that are currently initialized; weak keys do not keep an entity
     * alive, and every access synchronizes on the set itself.
     */
    private static final Set<Ztz99aDieselEngineBlockEntity> LOADED = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Speed this output cell generates, before the sign for direction is applied; it is synced to
     * clients but not saved to disk.
     */
    private float outputSpeed;
    /**
     * Controller-only animation clock in ticks, wrapped every 80 ticks; the previous value is kept
     * for interpolation between ticks.
     */
    private float modelAnimationTicks;
    private float previousModelAnimationTicks;
    /**
     * True once a cleanup pass has finished with every chunk loaded; layoutCleanupTicks counts the
     * ticks between retries.
     */
    private boolean compactLayoutReady;
    private int layoutCleanupTicks;

    public Ztz99aDieselEngineBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.ZTZ99A_DIESEL_ENGINE.get(), pos, state);
    }

    @Override
    public void initialize() {
        super.initialize();
        // Only the server-side controller registers and runs the first cleanup pass; a false
        // result leaves tick to retry.
        if (level != null && !level.isClientSide && isControlPart()) {
            synchronized (LOADED) {
                LOADED.add(this);
            }
            compactLayoutReady = ((Ztz99aDieselEngineBlock) getBlockState().getBlock()).removeLegacyModelCells(level,
                    worldPosition,
                    getBlockState().getValue(Ztz99aDieselEngineBlock.FACING));
        }
    }

    @Override
    public void remove() {
        synchronized (LOADED) {
            LOADED.remove(this);
        }

        super.remove();
    }

    /**
     * Finds the one loaded controller on the player's server and dimension at pos whose containing
     * sub-level id equals subLevelId, where null means the entity is in no sub-level. It returns
     * null if nothing matches or if two different entities match, so an ambiguous lookup never
     * picks one; the loop iterates a copy of the set.
     */
    @Nullable
    public static Ztz99aDieselEngineBlockEntity findLoadedForSettings(ServerPlayer player, BlockPos pos, @Nullable UUID subLevelId) {
        Ztz99aDieselEngineBlockEntity match = null;

        synchronized (LOADED) {
            for (Ztz99aDieselEngineBlockEntity engine : Set.copyOf(LOADED)) {
                if (engine.isRemoved()
                        || engine.level == null
                        || engine.level.getServer() != player.getServer()
                        || !engine.level.dimension().equals(player.level().dimension())
                        || !engine.worldPosition.equals(pos)) {
                    continue;
                }

                SubLevel containing = Sable.HELPER.getContaining(engine);
                UUID candidateId = containing == null ? null : containing.getUniqueId();
                if (!Objects.equals(subLevelId, candidateId)) {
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

    @Override
    public boolean isControlPart() {
        return getBlockState().getValue(Ztz99aDieselEngineBlock.PART).isController();
    }

    @Nullable
    public Ztz99aDieselEngineBlockEntity controller() {
        if (isControlPart()) {
            return this;
        }

        if (level == null) {
            return null;
        }

        // A non-controller cell resolves its controller from its own part and facing. It gets null
        // if that chunk is unloaded, if no controller entity stands there, or if that controller
        // faces another way.
        BlockPos pos = Ztz99aDieselEngineBlock.controllerPos(worldPosition, getBlockState());
        if (!level.hasChunkAt(pos)) {
            return null;
        }

        return level.getBlockEntity(pos) instanceof Ztz99aDieselEngineBlockEntity engine
                && engine.isControlPart()
                && engine.getBlockState().getValue(Ztz99aDieselEngineBlock.FACING)
                == getBlockState().getValue(Ztz99aDieselEngineBlock.FACING)
                ? engine
                : null;
    }

    @Override
    protected void tickClientSound() {
        if (!isControlPart()) {
            return;
        }

        // The previous value is copied before advancing so interpolation spans exactly one tick,
        // and the clock only moves while the engine is enabled.
        previousModelAnimationTicks = modelAnimationTicks;
        if (isEngineEnabled()) {
            modelAnimationTicks++;
        }

        float cycle = 80.0F;
        // Both values drop by the same cycle so their difference, and with it the interpolated
        // time, stays continuous across the wrap: 79 and 80 become -1 and 0.
        if (modelAnimationTicks >= cycle) {
            modelAnimationTicks -= cycle;
            previousModelAnimationTicks -= cycle;
        }

        Ztz99aDieselSoundManager.tick(this);
    }

    public float getModelAnimationSeconds(float partialTicks) {
        // Interpolates the last two tick values and converts to seconds at 20 ticks per second;
        // previous 10, current 11 and partialTicks 0.5 give 10.5 / 20 = 0.525 s, and one cycle
        // lasts 4 s.
        return (previousModelAnimationTicks + (modelAnimationTicks - previousModelAnimationTicks) * partialTicks) / 20.0F;
    }

    @Override
    public void tick() {
        super.tick();
        if (level != null && !level.isClientSide && isControlPart() && !compactLayoutReady) {
            // An incomplete cleanup is retried once every 20 ticks rather than every tick.
            if (++layoutCleanupTicks >= 20) {
                layoutCleanupTicks = 0;
                compactLayoutReady = ((Ztz99aDieselEngineBlock) getBlockState().getBlock()).removeLegacyModelCells(level,
                        worldPosition,
                        getBlockState().getValue(Ztz99aDieselEngineBlock.FACING));
            }
        }
        // Output cells are the only other cells with this entity, so each one re-reads its side's
        // speed from the controller on every server tick.
        if (level != null && !level.isClientSide && !isControlPart()) {
            refreshOutput();
        }
    }

    @Override
    protected void applyKineticSpeeds(float left, float right) {
        super.applyKineticSpeeds(left, right);
        if (level == null) {
            return;
        }

        // Offsets are taken from this entity's own position, so on the controller they reach its
        // two output cells, which then pull the new speeds at once instead of waiting for their
        // own tick.
        for (Ztz99aDieselEnginePart part : Ztz99aDieselEnginePart.values()) {
            if (part.isOutput()) {
                BlockPos pos = worldPosition.offset(Ztz99aDieselEngineBlock.offset(part,
                        getBlockState().getValue(Ztz99aDieselEngineBlock.FACING)));
                if (level.hasChunkAt(pos)
                        && level.getBlockEntity(pos) instanceof Ztz99aDieselEngineBlockEntity port) {
                    port.refreshOutput();
                }
            }
        }
    }

    private void refreshOutput() {
        Ztz99aDieselEngineBlockEntity control = controller();
        // The x < 0 output cell takes the controller's left speed and the other takes the right;
        // with no reachable controller the cell falls to zero.
        float requested = control == null
                ? 0.0F
                : getBlockState().getValue(Ztz99aDieselEngineBlock.PART).x < 0
                        ? control.getCurrentLeftSpeed()
                        : control.getCurrentRightSpeed();

        // Any source feeding this cell from the network is dropped so the cell only generates;
        // once a source has been dropped, rotation is regenerated even if the speed is unchanged.
        boolean hadSource = hasSource();
        if (hadSource) {
            detachKinetics();
            removeSource();
        }

        // Otherwise a change under 0.001 is ignored so float noise does not resend data every
        // tick; for example, 32.0 to 32.0005 is skipped.
        if (Math.abs(requested - outputSpeed) < 0.001F && !hadSource) {
            return;
        }

        outputSpeed = requested;
        updateGeneratedRotation();
        setChanged();
        sendData();
    }

    @Override
    public float getGeneratedSpeed() {
        // The controller generates nothing itself; output speed is converted relative to the
        // facing's left direction, so both output cells share one sign convention on the common
        // axis.
        if (isControlPart()) {
            return 0.0F;
        }

        Direction left = getBlockState().getValue(Ztz99aDieselEngineBlock.FACING).getCounterClockWise();
        return convertToDirection(outputSpeed, left);
    }

    @Override
    public float getOutputModifier(Direction direction) {
        return direction == Ztz99aDieselEngineBlock.outputDirection(getBlockState()) ? 1.0F : 0.0F;
    }

    @Override
    public float propagateRotationTo(KineticBlockEntity target, net.minecraft.world.level.block.state.BlockState sourceState,
                                     net.minecraft.world.level.block.state.BlockState targetState,
                                     BlockPos offset, boolean axes, boolean cogs) {
        // Only axial shaft-to-shaft links carry rotation, and the offset to the neighbour is
        // snapped to the nearest direction, which must be the output face.
        return axes ? getOutputModifier(Direction.getNearest(offset.getX(), offset.getY(), offset.getZ())) : 0.0F;
    }

    @Override
    public float calculateEngineLoad() {
        // Output cells report their own load through the superclass.
        if (!isControlPart()) {
            return super.calculateEngineLoad();
        }

        // The controller reports the larger of its two output cells' loads, so 0.3 and 0.7 give
        // 0.7; output cells in unloaded chunks count as zero.
        float load = 0.0F;
        if (level == null) {
            return load;
        }

        for (Ztz99aDieselEnginePart part : Ztz99aDieselEnginePart.values()) {
            if (part.isOutput()) {
                BlockPos pos = worldPosition.offset(Ztz99aDieselEngineBlock.offset(part,
                        getBlockState().getValue(Ztz99aDieselEngineBlock.FACING)));
                if (level.hasChunkAt(pos)
                        && level.getBlockEntity(pos) instanceof Ztz99aDieselEngineBlockEntity port) {
                    load = Math.max(load, port.calculateEngineLoad());
                }
            }
        }
        return load;
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean packet) {
        super.write(tag, registries, packet);
        // Output speed travels only in client sync packets.
        if (packet) {
            tag.putFloat("OutputSpeed", outputSpeed);
        }
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean packet) {
        super.read(tag, registries, packet);
        // After a disk load the speed starts at zero, and the output cell's next server tick
        // recomputes it from the controller.
        outputSpeed = packet ? tag.getFloat("OutputSpeed") : 0.0F;
    }
}
