/*
 * Rewrites GLSL shader source text to add a thermal view switched on by an int uniform. patch
 * finds voxy_emitFragment, takes the last vec4 output declared before it (preferring one at
 * location 0), puts the uniform just above that output, and adds a branch at the start of the
 * function that writes a grey thermal colour and returns. patchTaa adds the uniform at the top and
 * makes the named vec2 function return zero while the uniform is enabled. Both return the source
 * unchanged when it is null, already holds the uniform, or has no matching anchor.
 */
package com.ralnevan.stabilizedturret.client;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VoxyThermalShaderPatcher {
    /**
     * First choice: an output declared at location 0.
     */
    private static final Pattern COLOR_OUTPUT = Pattern.compile(
            "layout\\s*\\(\\s*location\\s*=\\s*0\\s*\\)\\s*out\\s+vec4\\s+(\\w+)\\s*;",
            Pattern.CASE_INSENSITIVE);
    /**
     * Fallback: any vec4 output, with or without a layout qualifier.
     */
    private static final Pattern ANY_OUTPUT = Pattern.compile(
            "(?:layout\\s*\\([^;]*?\\)\\s*)?out\\s+vec4\\s+(\\w+)\\s*;",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern EMIT_FUNCTION = Pattern.compile(
            "void\\s+voxy_emitFragment\\s*\\(\\s*VoxyFragmentParameters\\s+parameters\\s*\\)\\s*\\{",
            Pattern.CASE_INSENSITIVE);

    private static final String UNIFORM = "uniform int createFireControlThermalEnabled;";

    public static String patch(String source, boolean opaque) {
        // The uniform's text marks a source that is already patched, so a second call adds
        // nothing.
        if (source == null || source.contains(UNIFORM)) return source;
        Matcher emitMatcher = EMIT_FUNCTION.matcher(source);
        if (!emitMatcher.find()) return source;
        Output output = findLastOutputBefore(COLOR_OUTPUT, source, emitMatcher.start());
        if (output == null) output = findLastOutputBefore(ANY_OUTPUT, source, emitMatcher.start());
        if (output == null) return source;

        // The output sits before the emit function, so inserting here shifts the function body by
        // the uniform line's length.
        String withUniform = source.substring(0, output.start())
                + UNIFORM + "\n" + source.substring(output.start());
        // The uniform line was inserted before the emit function, so shift its body offset by that length.
        int insertAt = emitMatcher.end() + UNIFORM.length() + 1;
        // Luma with Rec. 709 weights, scaled to 40%: grey 0.5 becomes 0.2, while fragments whose
        // lightmap x is 0.90 or more turn white; opaque forces alpha to 1.
        String direct = "\n    if (createFireControlThermalEnabled != 0) {\n"
                + "        vec4 thermal_base = parameters.sampledColour * parameters.tinting;\n"
                + "        if (thermal_base.a < 0.1) discard;\n"
                + "        float thermal_gray = dot(max(thermal_base.rgb, vec3(0.0)), vec3(0.2126, 0.7152, 0.0722));\n"
                + "        thermal_base.rgb = vec3(clamp(thermal_gray * 0.40, 0.0, 1.0));\n"
                + "        float thermal_source = step(0.90, parameters.lightMap.x);\n"
                + "        thermal_base.rgb = mix(thermal_base.rgb, vec3(1.0), thermal_source);\n"
                + "        " + output.name() + " = vec4(thermal_base.rgb, "
                + (opaque ? "1.0" : "thermal_base.a") + ");\n"
                + "        return;\n    }";
        return withUniform.substring(0, insertAt) + direct + withUniform.substring(insertAt);
    }

    public static String patchTaa(String source, String functionName) {
        if (source == null || source.contains(UNIFORM)) return source;
        Matcher function = Pattern.compile("vec2\\s+" + Pattern.quote(functionName) + "\\s*\\(\\s*\\)\\s*\\{")
                .matcher(source);
        if (!function.find()) return source;
        return UNIFORM + "\n" + source.substring(0, function.end())
                + "\n    if (createFireControlThermalEnabled != 0) return vec2(0.0);\n"
                + source.substring(function.end());
    }

    private static Output findLastOutputBefore(Pattern pattern, String source, int limit) {
        Matcher matcher = pattern.matcher(source);
        Output result = null;
        // Stops at the first match at or past the limit and keeps the last one before it: outputs
        // at offsets 100 and 300 with the function at 250 give 100.
        while (matcher.find() && matcher.start() < limit) {
            result = new Output(matcher.start(), matcher.group(1));
        }
        return result;
    }

    private record Output(int start, String name) {}

    private VoxyThermalShaderPatcher() {
    }
}
