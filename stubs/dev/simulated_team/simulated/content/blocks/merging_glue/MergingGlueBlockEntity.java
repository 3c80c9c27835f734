// Stand-in for Simulated's MergingGlueBlockEntity (not served by any registry): only the members this mod calls.
package dev.simulated_team.simulated.content.blocks.merging_glue;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

/**
 * Glue that merges two sub-levels when paired with a partner; one of the pair controls the merge.
 * The stand-in keeps the pairing only; no merge is carried out.
 */
public class MergingGlueBlockEntity extends BlockEntity implements BlockEntitySubLevelActor {
    private @Nullable MergingGlueBlockEntity partnerGlue;
    private boolean controller;

    public MergingGlueBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public @Nullable MergingGlueBlockEntity getPartnerGlue() {
        return partnerGlue;
    }

    public boolean isController() {
        return controller;
    }

    /** Pairs this glue with {@code partner}, this one controlling the merge if {@code controller}. */
    public void pair(@Nullable MergingGlueBlockEntity partner, boolean controller) {
        this.partnerGlue = partner;
        this.controller = controller;
    }

    public void tick() {
    }
}
