/*
 * Runs the lightmap heat patch from ThermalLightmapShaderPatcher first. Then, for fragment shaders
 * that read ColorModulator and write fragColor, it appends a block that lightens fragments whose
 * ColorModulator is raised above its usual range, and writes its own marker so a repeat call adds
 * nothing.
 */
package com.ralnevan.stabilizedturret.client;

public final class ThermalHighlightShaderPatcher {

    private static final String MARKER = "create_fire_control_sable_white_hot_v1";
    /**
     * With ColorModulator (1,1,1) the highlight factor is 0 and fragColor stays as it was. At a
     * largest channel of 3.5 the factor is 1, pulling the color 72% of the way toward gray 0.88.
     * When min(r,b) minus g reaches 3, as with (4,1,4), the result becomes a mask with equal red
     * and blue and zero green.
     */
    private static final String WHITE_HOT_FLOOR =
        """

            // create_fire_control_sable_white_hot_v1
            float createFireControlHighlightControl = max(
                max(ColorModulator.r, ColorModulator.g),
                ColorModulator.b
            );
            float createFireControlHighlight = smoothstep(
                1.5,
                3.5,
                createFireControlHighlightControl
            );
            float createFireControlShaderPackMarker = smoothstep(
                1.0,
                3.0,
                min(ColorModulator.r, ColorModulator.b)
                    - ColorModulator.g
            );
            vec3 createFireControlNativeHighlight = mix(
                fragColor.rgb,
                vec3(0.88),
                createFireControlHighlight * 0.72
            );
            float createFireControlShaderPackDetail = clamp(
                dot(fragColor.rgb, vec3(0.299, 0.587, 0.114)),
                0.0,
                1.0
            );
            float createFireControlShaderPackMaskValue = mix(
                0.72,
                1.0,
                smoothstep(0.0, 1.0, createFireControlShaderPackDetail)
            );
            fragColor.rgb = mix(
                createFireControlNativeHighlight,
                vec3(
                    createFireControlShaderPackMaskValue,
                    0.0,
                    createFireControlShaderPackMaskValue
                ),
                createFireControlShaderPackMarker
                    * createFireControlHighlight
            );
        """;

    private ThermalHighlightShaderPatcher() {
    }

    public static String patch(String source) {
        String patched = ThermalLightmapShaderPatcher.patch(source);
        // A null or already highlighted source comes back exactly as the lightmap patcher left it.
        if (patched == null || patched.contains(MARKER)) return patched;
        if (!patched.contains("ColorModulator")
            || !patched.contains("out vec4 fragColor")
            || !patched.contains("fragColor")) {
            return patched;
        }
        // The block lands just before the last closing brace in the text, so it runs at the end of
        // the function that closes last. Text with no brace keeps only the lightmap patch.
        int finalBrace = patched.lastIndexOf('}');
        if (finalBrace < 0) return patched;
        return patched.substring(0, finalBrace)
            + WHITE_HOT_FLOOR
            + patched.substring(finalBrace);
    }
}
