/*
 * Invoker interface that exposes four QModeling workspace getters under prefixed names, so code
 * can cast a workspace object to this type to read its render revision, animation slot, playback
 * state and rendered parts.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Invoker;

@Pseudo
@Mixin(targets = "qwxon.qmodeling.block.entity.WorkspaceBlockEntity", remap = false)
public interface QModelingThermalWorkspaceAccess {
    @Invoker("getFlywheelRenderRevision")
    long createFireControl$thermalRevision();

    @Invoker("getRenderableAnimationSlot")
    int createFireControl$thermalAnimationSlot();

    @Invoker("isAnimationPlaying")
    boolean createFireControl$thermalAnimationPlaying();

    /**
     * The element type is unknown here, so callers get List<?> and must inspect each element
     * themselves.
     */
    @Invoker("getRenderedPartsView")
    List<?> createFireControl$thermalParts();
}
