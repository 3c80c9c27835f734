/*
 * While the thermal view is on, begin points colour attachment 0 of the bound draw framebuffer at
 * the thermal colour texture, and end puts the previous texture back. The static fields carry the
 * framebuffer and old texture between the two calls. A second begin does nothing until end has
 * run.
 */
package com.ralnevan.stabilizedturret.client.compat;

import com.ralnevan.stabilizedturret.client.ClientAimState;

/** Temporarily redirects the bound framebuffer's colour attachment to the thermal colour texture. */
public final class VoxyThermalFramebufferBridge {
	private static int framebuffer;
	private static int previousColorTexture;
	private static boolean active;

	public static void begin() {
		if (!ClientAimState.isThermal() || active) return;
		var targetTexture = IrisThermalFramebufferBridge.getColorTexture();
		if (targetTexture == 0) return;
		int current = org.lwjgl.opengl.GL11C.glGetInteger(
				org.lwjgl.opengl.GL45C.GL_DRAW_FRAMEBUFFER_BINDING);
		// Framebuffer 0 is the default framebuffer, whose attachments cannot be replaced with
		// textures.
		if (current == 0) return;
		int type = org.lwjgl.opengl.GL45C.glGetNamedFramebufferAttachmentParameteri(
				current,
				org.lwjgl.opengl.GL45C.GL_COLOR_ATTACHMENT0,
				org.lwjgl.opengl.GL45C.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE);
		if (type != org.lwjgl.opengl.GL45C.GL_TEXTURE) return;
		int old = org.lwjgl.opengl.GL45C.glGetNamedFramebufferAttachmentParameteri(
				current,
				org.lwjgl.opengl.GL45C.GL_COLOR_ATTACHMENT0,
				org.lwjgl.opengl.GL45C.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME);
		// Already pointing at the thermal texture: nothing is swapped, and active stays false, so
		// end does nothing.
		if (old == targetTexture) return;
		framebuffer = current;
		previousColorTexture = old;
		org.lwjgl.opengl.GL45C.glNamedFramebufferTexture(
				current,
				org.lwjgl.opengl.GL45C.GL_COLOR_ATTACHMENT0,
				targetTexture,
				0);
		active = true;
	}

	public static void end() {
		if (!active) return;
		org.lwjgl.opengl.GL45C.glNamedFramebufferTexture(
				framebuffer,
				org.lwjgl.opengl.GL45C.GL_COLOR_ATTACHMENT0,
				previousColorTexture,
				0);
		framebuffer = 0;
		previousColorTexture = 0;
		active = false;
	}

	private VoxyThermalFramebufferBridge() {
	}
}
