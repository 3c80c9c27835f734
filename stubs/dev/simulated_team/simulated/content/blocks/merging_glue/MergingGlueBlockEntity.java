// Stand-in for Simulated's MergingGlueBlockEntity (not served by any registry): only the members this mod calls.
package dev.simulated_team.simulated.content.blocks.merging_glue;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

/**
 * Glue that merges two sub-levels when paired with a partner; one of the pair controls the merge.
 * The controller weighs the two bodies to choose which one the other is merged into; the stand-in carries out no merge.
 */
public class MergingGlueBlockEntity extends BlockEntity implements BlockEntitySubLevelActor {
    private @Nullable MergingGlueBlockEntity partnerGlue;
    private boolean controller;
    /** Whether this glue's body is the lighter one, to be merged into its partner's. */
    private boolean mergesIntoPartner;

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

    /** The controller of a pair compares the masses of the two bodies: the lighter is merged into the heavier. */
    public void tick() {
        if (!controller || partnerGlue == null) return;
        if (!(Sable.HELPER.getContaining(partnerGlue) instanceof ServerSubLevel partnerBody)
                || !(Sable.HELPER.getContaining(this) instanceof ServerSubLevel ownBody)) return;
        double partnerMass = partnerBody.getMassTracker().getMass();
        double ownMass = ownBody.getMassTracker().getMass();
        mergesIntoPartner = partnerMass > ownMass;
    }
}
