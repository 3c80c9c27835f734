// Stand-in for com.cbc_terminal_ballistics.state.TemporaryBlockPassage (host/library code not served by any registry): only the members this mod calls.
package com.cbc_terminal_ballistics.state;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/** Blocks that a penetrating round passes for the rest of a tick: taken out of the level and put back when its tick ends. */
public final class TemporaryBlockPassage {
    private record Phased(ServerLevel level, BlockPos pos, BlockState state, CompoundTag data) {
    }

    private static final List<Phased> PHASED = new ArrayList<>();
    private static boolean listening;

    public static synchronized void phaseForThisTick(ServerLevel level, BlockPos pos, BlockState state) {
        if (!listening) {
            NeoForge.EVENT_BUS.addListener(LevelTickEvent.Post.class, event -> restore(event.getLevel()));
            listening = true;
        }
        BlockEntity blockEntity = level.getBlockEntity(pos);
        CompoundTag data = blockEntity == null ? null : blockEntity.saveWithoutMetadata(level.registryAccess());
        PHASED.add(new Phased(level, pos.immutable(), state, data));
        level.removeBlock(pos, false);
    }

    private static synchronized void restore(Object level) {
        PHASED.removeIf(phased -> {
            if (phased.level() != level) return false;
            phased.level().setBlock(phased.pos(), phased.state(), 3);
            BlockEntity blockEntity = phased.level().getBlockEntity(phased.pos());
            if (blockEntity != null && phased.data() != null) blockEntity.loadWithComponents(phased.data(), phased.level().registryAccess());
            return true;
        });
    }

    private TemporaryBlockPassage() {
    }
}
