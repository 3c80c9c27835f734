// Stand-in for Create's KineticBlockEntity (not served by any registry): only the members this mod calls.
package com.simibubi.create.content.kinetics.base;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A block entity that turns. The stand-in holds its speed, source, network id and the stress and
 * capacity of its network as set; it does not propagate rotation between neighbours.
 */
public class KineticBlockEntity extends SmartBlockEntity {
    public BlockPos source;
    public Long network;
    public SequenceContext sequenceContext;
    protected float speed;
    protected float capacity;
    protected float stress;
    protected boolean overStressed;

    public KineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Rotation speed in rpm along the positive axis direction, 0 while overstressed. */
    public float getSpeed() {
        return overStressed ? 0 : getTheoreticalSpeed();
    }

    public float getTheoreticalSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public boolean hasSource() {
        return source != null;
    }

    public void setSource(BlockPos source) {
        this.source = source;
    }

    /** Drops the source; without it the block stops turning. */
    public void removeSource() {
        source = null;
        setSpeed(0);
    }

    public boolean hasNetwork() {
        return network != null;
    }

    public void setNetwork(Long networkIn) {
        network = networkIn;
    }

    /** Joins the kinetic network of the neighbours; the stand-in has no network graph. */
    public void attachKinetics() {
    }

    /** Leaves the kinetic network; the stand-in has no network graph. */
    public void detachKinetics() {
    }

    public void validateKinetics() {
    }

    /** How often the speed flickered lately; the stand-in never flickers. */
    public int getFlickerScore() {
        return 0;
    }

    /** Multiplier of the speed passed out through the given face. */
    public float getOutputModifier(Direction face) {
        return 1;
    }

    /**
     * Speed multiplier towards a connected neighbour that is not connected in the usual way; 0
     * means no such connection.
     */
    public float propagateRotationTo(KineticBlockEntity target, BlockState stateFrom, BlockState stateTo,
            BlockPos diff, boolean connectedViaAxes, boolean connectedViaCogs) {
        return 0;
    }

    /** Speed along an axis turned into the speed seen facing the given direction. */
    public static float convertToDirection(float axisSpeed, Direction d) {
        return d.getAxisDirection() == Direction.AxisDirection.POSITIVE ? axisSpeed : -axisSpeed;
    }

    /** Rpm to degrees per tick: 360 degrees / 60 seconds / 20 ticks. */
    public static float convertToAngular(float speed) {
        return speed * 3 / 10f;
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        tag.putFloat("Speed", speed);
        if (network != null) tag.putLong("Network", network);
        if (source != null) tag.put("Source", NbtUtils.writeBlockPos(source));
        tag.putFloat("Stress", stress);
        tag.putFloat("Capacity", capacity);
        tag.putBoolean("Overstressed", overStressed);
        super.write(tag, registries, clientPacket);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        speed = tag.getFloat("Speed");
        network = tag.contains("Network") ? tag.getLong("Network") : null;
        source = NbtUtils.readBlockPos(tag, "Source").orElse(null);
        stress = tag.getFloat("Stress");
        capacity = tag.getFloat("Capacity");
        overStressed = tag.getBoolean("Overstressed");
        super.read(tag, registries, clientPacket);
    }

    /** The sequenced-gearshift instruction this block is being driven by. */
    public static final class SequenceContext {
    }
}
