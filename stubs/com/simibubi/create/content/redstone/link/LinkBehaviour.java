// Stand-in for Create's LinkBehaviour (not served by any registry): only the members this mod calls.
package com.simibubi.create.content.redstone.link;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;

import org.apache.commons.lang3.tuple.Pair;

/** A wireless redstone link slot pair on a block entity; by default it neither sends nor listens. */
public class LinkBehaviour extends BlockEntityBehaviour implements IRedstoneLinkable {
    protected Couple<RedstoneLinkNetworkHandler.Frequency> frequency =
            Couple.create(RedstoneLinkNetworkHandler.Frequency.EMPTY, RedstoneLinkNetworkHandler.Frequency.EMPTY);

    protected LinkBehaviour(SmartBlockEntity be, Pair<?, ?> slots) {
        super(be);
    }

    @Override
    public int getTransmittedStrength() {
        return 0;
    }

    @Override
    public void setReceivedStrength(int power) {
    }

    @Override
    public boolean isListening() {
        return false;
    }

    @Override
    public boolean isAlive() {
        return !blockEntity.isRemoved();
    }

    @Override
    public Couple<RedstoneLinkNetworkHandler.Frequency> getNetworkKey() {
        return frequency;
    }

    @Override
    public BlockPos getLocation() {
        return getPos();
    }
}
