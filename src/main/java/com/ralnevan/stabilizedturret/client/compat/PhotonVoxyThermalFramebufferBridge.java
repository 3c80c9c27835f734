/*
 * Redirects drawing into a given scene texture while borrowing the depth attachment, and the
 * stencil attachment when that is a texture, from whichever draw framebuffer is currently bound.
 * begin creates or reuses one private framebuffer, checks that it is complete, saves the bound
 * framebuffer and the blend state of draw buffer 0, and then binds it. end restores that saved
 * state and detaches the textures. Calls must pair begin with end, and the active flag refuses a
 * nested begin; release closes any open scope and deletes the framebuffer.
 */
package com.ralnevan.stabilizedturret.client.compat;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL14C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL40C;
import org.lwjgl.opengl.GL45C;

public final class PhotonVoxyThermalFramebufferBridge {
    private static int framebuffer;
    private static int previousDrawFramebuffer;
    private static boolean active;
    private static boolean blend;
    private static int srcRgb;
    private static int dstRgb;
    private static int srcAlpha;
    private static int dstAlpha;
    private static int equationRgb;
    private static int equationAlpha;

    public static boolean begin(int sceneTexture, boolean translucent) {
        // An open scope or a zero texture name returns false before any GL state is read or
        // changed, so the current target stays bound.
        if (active || sceneTexture == 0) return false;
        int source = GL11C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING);
        // The default framebuffer (0) and renderbuffer depth attachments are rejected, because the
        // depth object is attached again later by texture name.
        if (source == 0 || attachment(source, GL30C.GL_DEPTH_ATTACHMENT, GL30C.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE)
            != GL11C.GL_TEXTURE) return false;
        int depth = attachment(source, GL30C.GL_DEPTH_ATTACHMENT, GL30C.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME);
        // Depth and scene texture must match in width and height at mip level 0; for example, a
        // 1920x1080 depth with a 960x540 scene texture returns false before the private
        // framebuffer is created or changed.
        if (GL45C.glGetTextureLevelParameteri(depth, 0, GL11C.GL_TEXTURE_WIDTH)
            != GL45C.glGetTextureLevelParameteri(sceneTexture, 0, GL11C.GL_TEXTURE_WIDTH)
            || GL45C.glGetTextureLevelParameteri(depth, 0, GL11C.GL_TEXTURE_HEIGHT)
            != GL45C.glGetTextureLevelParameteri(sceneTexture, 0, GL11C.GL_TEXTURE_HEIGHT)) return false;
        // Created lazily on first successful use, then reused until release deletes it.
        if (framebuffer == 0) framebuffer = GL45C.glCreateFramebuffers();
        GL45C.glNamedFramebufferTexture(framebuffer, GL30C.GL_COLOR_ATTACHMENT0, sceneTexture, 0);
        GL45C.glNamedFramebufferTexture(framebuffer, GL30C.GL_DEPTH_ATTACHMENT, depth, 0);
        if (attachment(source, GL30C.GL_STENCIL_ATTACHMENT, GL30C.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE)
            == GL11C.GL_TEXTURE) {
            int stencil = attachment(source, GL30C.GL_STENCIL_ATTACHMENT, GL30C.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME);
            GL45C.glNamedFramebufferTexture(framebuffer, GL30C.GL_STENCIL_ATTACHMENT, stencil, 0);
        }
        GL45C.glNamedFramebufferDrawBuffer(framebuffer, GL30C.GL_COLOR_ATTACHMENT0);
        // When the framebuffer is incomplete, the borrowed textures are detached again so that it
        // holds no references to them.
        if (GL45C.glCheckNamedFramebufferStatus(framebuffer, GL30C.GL_DRAW_FRAMEBUFFER)
            != GL30C.GL_FRAMEBUFFER_COMPLETE) {
            detach();
            return false;
        }
        previousDrawFramebuffer = source;
        blend = GL30C.glIsEnabledi(GL11C.GL_BLEND, 0);
        srcRgb = GL30C.glGetIntegeri(GL40C.GL_BLEND_SRC_RGB, 0);
        dstRgb = GL30C.glGetIntegeri(GL40C.GL_BLEND_DST_RGB, 0);
        srcAlpha = GL30C.glGetIntegeri(GL40C.GL_BLEND_SRC_ALPHA, 0);
        dstAlpha = GL30C.glGetIntegeri(GL40C.GL_BLEND_DST_ALPHA, 0);
        equationRgb = GL30C.glGetIntegeri(GL20C.GL_BLEND_EQUATION_RGB, 0);
        equationAlpha = GL30C.glGetIntegeri(GL20C.GL_BLEND_EQUATION_ALPHA, 0);
        GL30C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, framebuffer);
        // Translucent color uses ordinary alpha blending, while alpha accumulates as src +
        // dst*(1-srcAlpha); for example, 0.5 drawn over 0.5 gives 0.75. Opaque drawing turns
        // blending off.
        if (translucent) {
            GL30C.glEnablei(GL11C.GL_BLEND, 0);
            GL40C.glBlendEquationSeparatei(0, GL14C.GL_FUNC_ADD, GL14C.GL_FUNC_ADD);
            GL40C.glBlendFuncSeparatei(
                0,
                GL11C.GL_SRC_ALPHA, GL11C.GL_ONE_MINUS_SRC_ALPHA,
                GL11C.GL_ONE, GL11C.GL_ONE_MINUS_SRC_ALPHA);
        } else {
            GL30C.glDisablei(GL11C.GL_BLEND, 0);
        }
        active = true;
        return true;
    }

    public static void end() {
        if (!active) return;
        // Rebinds the framebuffer saved in begin, then reapplies the saved factors, equations and
        // enable flag for draw buffer 0.
        GL30C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, previousDrawFramebuffer);
        GL40C.glBlendFuncSeparatei(0, srcRgb, dstRgb, srcAlpha, dstAlpha);
        GL40C.glBlendEquationSeparatei(0, equationRgb, equationAlpha);
        if (blend) GL30C.glEnablei(GL11C.GL_BLEND, 0);
        else GL30C.glDisablei(GL11C.GL_BLEND, 0);
        detach();
        active = false;
    }

    /**
     * Calling end first restores the state of any open scope before the framebuffer is deleted.
     */
    public static void release() {
        end();
        if (framebuffer != 0) {
            GL30C.glDeleteFramebuffers(framebuffer);
            framebuffer = 0;
        }
    }

    private static int attachment(int source, int attachment, int parameter) {
        return GL45C.glGetNamedFramebufferAttachmentParameteri(source, attachment, parameter);
    }

    /**
     * Attaching name 0 empties each slot, including stencil even when nothing was attached there.
     */
    private static void detach() {
        GL45C.glNamedFramebufferTexture(framebuffer, GL30C.GL_COLOR_ATTACHMENT0, 0, 0);
        GL45C.glNamedFramebufferTexture(framebuffer, GL30C.GL_DEPTH_ATTACHMENT, 0, 0);
        GL45C.glNamedFramebufferTexture(framebuffer, GL30C.GL_STENCIL_ATTACHMENT, 0, 0);
    }

    private PhotonVoxyThermalFramebufferBridge() {
    }
}
