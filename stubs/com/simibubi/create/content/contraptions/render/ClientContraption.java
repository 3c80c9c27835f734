// Stand-in for Create's ClientContraption (not served by any registry): only the members this mod calls.
package com.simibubi.create.content.contraptions.render;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.function.Function;

import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.foundation.virtualWorld.VirtualRenderWorld;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * The client's render data of a contraption: which blocks it draws and which of its block
 * entities. The stand-in has no render world.
 */
public class ClientContraption {
    private final Contraption contraption;
    public final List<BlockEntity> renderedBlockEntityView = new ArrayList<>();
    public final BitSet shouldRenderBlockEntities = new BitSet();

    public ClientContraption(Contraption contraption) {
        this.contraption = contraption;
    }

    public VirtualRenderWorld getRenderLevel() {
        return null;
    }

    public RenderedBlocks getRenderedBlocks() {
        return new RenderedBlocks(pos -> {
            StructureTemplate.StructureBlockInfo info = contraption.getBlocks().get(pos);
            return info == null ? Blocks.AIR.defaultBlockState() : info.state();
        }, new ArrayList<>(contraption.getBlocks().keySet()));
    }

    /** The state drawn at each local position, and the positions drawn. */
    public record RenderedBlocks(Function<BlockPos, BlockState> lookup, Iterable<BlockPos> positions) {
    }
}
