/*
 * Injects a GLSL snippet into shader source so that fragments whose SableSkyLightScale is at least
 * 1.5 get their base colour replaced by a purple tone whose brightness follows the texture's
 * luminance. patch first checks that the source is eligible and not already patched. It then
 * declares the uniform after the #version line if it is absent, and finally appends the snippet
 * after every base_color assignment statement. The marker comment inside the snippet makes a
 * second call return the source unchanged.
 */
package com.ralnevan.stabilizedturret.client;

public final class ShaderPackSableMaskPatcher {
    private static final String MARKER = "create_fire_control_shader_pack_sable_mask_v1";
    private static final String BASE_COLOR_ASSIGNMENT = "vec4 base_color =";
    private static final String SABLE_UNIFORM = "uniform float SableSkyLightScale;";
    private static final String SABLE_FRAGMENT_TOKEN = "_veil_fragColor";
    private static final String SUBLEVEL_TOKEN = "uniform int onSublevel;";
    /**
     * step(1.5, ...) yields 1 at scales of 1.5 or more and 0 below, so the final mix leaves
     * base_color untouched below that threshold. Above it, luminance 0 maps to 0.72 and luminance
     * 1 maps to 1.0 in the red and blue channels, with green set to zero.
     */
    private static final String SOLID_MASK = """

            // create_fire_control_shader_pack_sable_mask_v1
            float createFireControlSableSolidMask =
                step(1.5, SableSkyLightScale);
            float createFireControlSableTextureDetail = clamp(
                dot(base_color.rgb, vec3(0.299, 0.587, 0.114)),
                0.0,
                1.0
            );
            float createFireControlSableMaskValue = mix(
                0.72,
                1.0,
                smoothstep(0.0, 1.0, createFireControlSableTextureDetail)
            );
            base_color.rgb = mix(
                base_color.rgb,
                vec3(
                    createFireControlSableMaskValue,
                    0.0,
                    createFireControlSableMaskValue
                ),
                createFireControlSableSolidMask
            );
        """;

    public static String patch(String source) {
        // A null source, an already patched source, or one lacking any of the three required
        // tokens is returned as it is.
        if (source == null || source.contains(MARKER)
                || !source.contains(BASE_COLOR_ASSIGNMENT)
                || !source.contains(SABLE_FRAGMENT_TOKEN)
                || !source.contains(SUBLEVEL_TOKEN)) {
            return source;
        }
        // Skipping an existing declaration keeps the uniform from being declared twice.
        String withUniform = source.contains(SABLE_UNIFORM)
                ? source
                : insertAfterVersion(source, SABLE_UNIFORM + '\n');
        return insertAfterEachStatement(withUniform, BASE_COLOR_ASSIGNMENT, SOLID_MASK);
    }

    private static String insertAfterVersion(String source, String insertion) {
        // The declaration goes right after the #version line because GLSL needs that directive
        // first. Without #version the declaration is prepended, and when #version ends the text
        // with no newline, a newline and the declaration are appended.
        int version = source.indexOf("#version");
        if (version < 0) return insertion + source;
        int lineEnd = source.indexOf('\n', version);
        if (lineEnd < 0) return source + '\n' + insertion;
        int insertionPoint = lineEnd + 1;
        return source.substring(0, insertionPoint) + insertion + source.substring(insertionPoint);
    }

    private static String insertAfterEachStatement(
            String source, String statementStart, String insertion) {
        StringBuilder result = new StringBuilder(source.length() + insertion.length());
        int copyFrom = 0;
        int searchFrom = 0;
        boolean matched = false;
        while (true) {
            int start = source.indexOf(statementStart, searchFrom);
            if (start < 0) break;
            // A statement is taken to end at the first semicolon after its start, and the search
            // resumes past that semicolon so each later assignment gets its own copy of the
            // snippet.
            int end = source.indexOf(';', start);
            if (end < 0) break;
            int insertionPoint = end + 1;
            result.append(source, copyFrom, insertionPoint);
            result.append(insertion);
            copyFrom = insertionPoint;
            searchFrom = insertionPoint;
            matched = true;
        }
        // If no assignment is followed by a semicolon, the original string is returned rather than
        // the empty builder.
        if (!matched) return source;
        result.append(source, copyFrom, source.length());
        return result.toString();
    }

    private ShaderPackSableMaskPatcher() {}
}
