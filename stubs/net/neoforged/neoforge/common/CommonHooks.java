// Stand-in for NeoForge's net.neoforged.neoforge.common.CommonHooks (not served by any registry): only the hooks this mod calls.
package net.neoforged.neoforge.common;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.level.BlockEvent;

public class CommonHooks {
    private CommonHooks() {
    }

    /** Posts a break event for the block on the game bus and returns it; a cancelled one means the break is denied. */
    public static BlockEvent.BreakEvent fireBlockBreak(Level level, GameType gameType, ServerPlayer player, BlockPos pos,
            BlockState state) {
        return NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player));
    }
}
