/*
 * Invokes the visible method of the external modeling library's native visual by name through this
 * interface; @Pseudo lets the mixin apply without the target class at build time.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Invoker;

@Pseudo
@Mixin(targets = "qwxon.qmodeling.client.render.WorkspaceNativeVisual", remap = false)
public interface QModelingNativeVisualThermalAccess {
    @Invoker("visible")
    void createFireControl$setThermalVisible(boolean value);
}
