// Stand-in for com.github.tartaricacid.touhoulittlemaid.entity.passive.SchedulePos (host/library code not served by any registry): only the members this mod calls.
package com.github.tartaricacid.touhoulittlemaid.entity.passive;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

public class SchedulePos {
    private BlockPos workPos;
    private BlockPos idlePos;
    private BlockPos sleepPos;
    private ResourceLocation dimension;
    private boolean configured;

    public void setHomeModeEnable(EntityMaid maid, BlockPos pos) {
        this.workPos = pos;
        this.idlePos = pos;
        this.sleepPos = pos;
        this.dimension = maid.level().dimension().location();
        this.configured = true;
    }

    /**
     * Does nothing in this stub, while Touhou Little Maid's version restricts the maid's roaming
     * to its current schedule position.
     */
    public void restrictTo(EntityMaid maid) {
    }

    public void setWorkPos(BlockPos workPos) {
        this.workPos = workPos;
    }

    public void setIdlePos(BlockPos idlePos) {
        this.idlePos = idlePos;
    }

    public void setSleepPos(BlockPos sleepPos) {
        this.sleepPos = sleepPos;
    }

    public void setDimension(ResourceLocation dimension) {
        this.dimension = dimension;
    }

    public void setConfigured(boolean configured) {
        this.configured = configured;
    }
}
