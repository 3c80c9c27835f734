/*
 * Mixin invoker that lets other code call MouseHandler's private onMove with a window handle and
 * cursor coordinates.
 */
package com.ralnevan.stabilizedturret.copypoly.mixin.client;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(MouseHandler.class)
public interface EditorMouseHandlerInvoker {

	@Invoker("onMove")
	void fireControl$polyhedronOnMove(long window, double x, double y);
}
