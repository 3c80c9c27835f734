/*
 * Pseudo mixin on Iris's GlShader. It rewrites the source text handed to safeShaderSource inside
 * createShader by passing it through ShaderPackSableMaskPatcher. @Pseudo lets the game start
 * without Iris loaded. require = 0 means no error is raised if the call site is not found. In
 * those cases the hook simply does not apply.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.StabilizedTurret;
import com.ralnevan.stabilizedturret.client.ShaderPackSableMaskPatcher;

import java.util.concurrent.atomic.AtomicBoolean;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.gl.shader.GlShader", remap = false)
public abstract class IrisFinalThermalShaderMixin {
    /**
     * compareAndSet on this flag lets only the first changed source log the message, even if
     * shaders are compiled from several threads.
     */
    @Unique
    private static final AtomicBoolean createFireControl$loggedSableMask = new AtomicBoolean();

    /**
     * 在 Iris 提交着色器源码前，用 {@link ShaderPackSableMaskPatcher} 修补源码；
     * 首次修补生效时记录一次日志。
     */
    @ModifyArg(method = "createShader", require = 0, at = @At(value = "INVOKE",
            target = "Lnet/irisshaders/iris/gl/shader/ShaderWorkarounds;safeShaderSource(ILjava/lang/CharSequence;)V",
            remap = false), index = 1)
    private static CharSequence createFireControl$patchFinalIrisSource(CharSequence source) {
        // A null source is passed through untouched, without reaching the patcher.
        if (source == null) return null;

        String src = source.toString();
        String patched = ShaderPackSableMaskPatcher.patch(src);
        // The log line is written only when the patcher produced different text, not when it
        // returned the source unchanged.
        if (patched != null && !patched.equals(src)
                && createFireControl$loggedSableMask.compareAndSet(false, true)) {
            StabilizedTurret.LOGGER.info(
                    "Applied shader-pack-only Sable thermal mask to final Iris GlShader");
        }
        return patched;
    }
}
