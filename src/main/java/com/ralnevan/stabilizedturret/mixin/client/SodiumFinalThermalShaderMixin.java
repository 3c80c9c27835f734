/*
 * Rewrites Sodium shader source as each GlShader is constructed. The value returned by
 * ParsedShader.src() is replaced with ThermalHighlightShaderPatcher's output. Sources are left
 * alone while a shader pack is in use or when the program looks like an Iris program. When the
 * patcher returns null or an unchanged string, the original source is kept and a one-time
 * diagnostic may be logged. Four static AtomicBoolean flags make every info or warning message
 * appear at most once per run, even when shaders compile on several threads.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.StabilizedTurret;
import com.ralnevan.stabilizedturret.client.ThermalHighlightShaderPatcher;
import com.ralnevan.stabilizedturret.client.ThermalRenderMode;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;

/**
 * Patches the parsed GLSL source handed to Sodium's GlShader constructor with the
 * thermal highlight code, unless a shader pack is in use or the program comes from Iris.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.gl.shader.GlShader", remap = false)
public abstract class SodiumFinalThermalShaderMixin {
    /**
     * The four flags latch through compareAndSet: the first caller to flip a flag from false to
     * true logs, and every later caller sees true and stays silent.
     */
    @Unique
    private static final AtomicBoolean createFireControl$loggedVertex = new AtomicBoolean();
    @Unique
    private static final AtomicBoolean createFireControl$loggedFragment = new AtomicBoolean();
    @Unique
    private static final AtomicBoolean createFireControl$loggedUnmatchedVertex = new AtomicBoolean();
    @Unique
    private static final AtomicBoolean createFireControl$loggedUnmatchedFragment = new AtomicBoolean();

    @ModifyExpressionValue(
            method = {"<init>"},
            require = 0,
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/caffeinemc/mods/sodium/client/gl/shader/ShaderParser$ParsedShader;src()Ljava/lang/String;",
                    remap = false
            )
    )
    private String createFireControl$patchFinalSource(
            String source,
            @Coerce Object shaderType,
            ResourceLocation name,
            @Coerce Object parsedShader
    ) {
        // The shader-pack check comes first, so with a pack active no source is inspected at all.
        if (ThermalRenderMode.isShaderPackInUseNow() || createFireControl$isExternalIrisProgram(source, name)) {
            return source;
        }
        String patched = ThermalHighlightShaderPatcher.patch(source);
        // A null or identical result means the patcher found nothing to change. Returning the
        // original source keeps the shader compiling as Sodium wrote it.
        if (patched == null || patched.equals(source)) {
            createFireControl$logUnmatchedCandidate(source);
            return source;
        }
        // The patcher's output is recognised by the flat output it declares for the heat value.
        // That marker identifies a patched vertex stage.
        if (patched.contains("flat out vec2 createFireControlThermalHeat")
                && createFireControl$loggedVertex.compareAndSet(false, true)) {
            StabilizedTurret.LOGGER.info("Applied final Sodium thermal marker patch to terrain vertex shader");
        }
        // The matching flat input identifies a patched fragment stage, so each stage gets its own
        // one-time log line.
        if (patched.contains("flat in vec2 createFireControlThermalHeat")
                && createFireControl$loggedFragment.compareAndSet(false, true)) {
            StabilizedTurret.LOGGER.info("Applied final Sodium thermal white-hot patch to terrain fragment shader");
        }
        return patched;
    }

    /**
     * Detects programs named in the Iris namespace or whose source carries
     * Iris-specific markers; those are left unpatched.
     */
    @Unique
    private static boolean createFireControl$isExternalIrisProgram(String source, ResourceLocation name) {
        // A null name skips the namespace test and falls through to the source markers.
        if (name != null && "iris".equals(name.getNamespace())) {
            return true;
        }
        if (source == null) {
            return false;
        }
        // Any single marker is enough. For example, a source that declares "in vec2 light_levels;"
        // is treated as an Iris program even when its name is in another namespace.
        return source.contains("iris_")
                || source.contains("gl_MultiTexCoord1")
                || source.contains("gbuffer_data_")
                || source.contains("colortex")
                || source.contains("out vec2 light_levels;")
                || source.contains("in vec2 light_levels;");
    }

    /**
     * Logs once per stage when a lighting-related shader was not matched by the patcher.
     */
    @Unique
    private static void createFireControl$logUnmatchedCandidate(String source) {
        // Sources that mention none of the three lighting identifiers are not candidates and
        // produce no warning.
        if (source == null
                || !(source.contains("u_LightTex")
                || source.contains("light_levels")
                || source.contains("gl_MultiTexCoord1"))) {
            return;
        }
        // A candidate containing gl_Position is reported as a vertex stage. Otherwise, one
        // containing fragColor or base_color is reported as a fragment stage.
        if (source.contains("gl_Position") && createFireControl$loggedUnmatchedVertex.compareAndSet(false, true)) {
            StabilizedTurret.LOGGER.warn(
                    "Final Sodium thermal vertex candidate was not matched (vColor={}, lightLevels={}, multiTex={}, length={})",
                    source.contains("v_Color"),
                    source.contains("light_levels"),
                    source.contains("gl_MultiTexCoord1"),
                    source.length()
            );
        } else if ((source.contains("fragColor") || source.contains("base_color"))
                && createFireControl$loggedUnmatchedFragment.compareAndSet(false, true)) {
            // Only booleans and the length are logged, never the source text, so the warning shows
            // which markers were present without dumping the shader.
            StabilizedTurret.LOGGER.warn(
                    "Final Sodium thermal fragment candidate was not matched (vColor={}, lightLevels={}, baseColor={}, length={})",
                    source.contains("v_Color"),
                    source.contains("light_levels"),
                    source.contains("base_color"),
                    source.length()
            );
        }
    }
}
