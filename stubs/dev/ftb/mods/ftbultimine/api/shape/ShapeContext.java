// Stand-in for dev.ftb.mods.ftbultimine.api.shape.ShapeContext (host/library code not served by any registry): only the members this mod calls.
package dev.ftb.mods.ftbultimine.api.shape;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

public record ShapeContext(ServerPlayer player, BlockPos origPos, Direction face, BlockState origState, int maxBlocks) {
}
