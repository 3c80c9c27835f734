// Stand-in for Create's IControlContraption (not served by any registry): only the members this mod calls.
package com.simibubi.create.content.contraptions;

import net.minecraft.core.BlockPos;

/** A block (entity) that drives a controlled contraption. */
public interface IControlContraption {
    boolean isAttachedTo(AbstractContraptionEntity contraption);

    void attach(ControlledContraptionEntity contraption);

    void onStall();

    boolean isValid();

    BlockPos getBlockPosition();
}
