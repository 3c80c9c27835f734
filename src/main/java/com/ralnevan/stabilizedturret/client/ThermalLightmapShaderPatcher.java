/*
 * Rewrites GLSL shader source so that surfaces flagged through their light coordinates get a
 * raised, near-white brightness floor. In most vertex shapes a flag and a heat level are decoded
 * from the light coordinate into the flat varying createFireControlThermalHeat; the entity shape
 * instead encodes them in lightMapColor as values of 2 or more. The matching fragment shader reads
 * them back and lifts the color. patch recognises each shader shape by text snippets and applies
 * the first matching branch, splicing code after an anchor and declaring the varying before the
 * enclosing main.
 */
package com.ralnevan.stabilizedturret.client;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ThermalLightmapShaderPatcher {

    /**
     * Matches only a main with an empty parameter list, written () or (void). The \b stops
     * identifiers that merely end in "void" from matching.
     */
    private static final Pattern MAIN_PATTERN =
        Pattern.compile("\\bvoid\\s+main\\s*\\(\\s*(?:void\\s*)?\\)");
    /**
     * Every branch that changes the text also inserts this string, through a declaration or the
     * entity block. Finding it in the source makes patch return its input, so a second call does
     * nothing.
     */
    private static final String MARKER = "create_fire_control_thermal_heat_v1";
    /**
     * These anchors are matched as exact text, spacing included. A shader line that differs by one
     * space falls through to the looser checks later in patch, or is returned unchanged.
     */
    private static final String VANILLA_TERRAIN_LIGHT =
        "vertexColor = Color * minecraft_sample_lightmap(Sampler2, UV2);";
    private static final String VANILLA_ENTITY_LIGHT =
        "lightMapColor = texelFetch(Sampler2, UV2 / 16, 0);";
    private static final String SODIUM_LIGHT =
        "v_Color = _vert_color * texture(u_LightTex, _vert_tex_light_coord);";
    private static final String VANILLA_TERRAIN_COLOR =
        "vec4 color = texture(Sampler0, texCoord0) * vertexColor * ColorModulator;";
    private static final String SODIUM_COLOR =
        "color *= v_Color;";
    private static final String IRIS_LIGHT_LEVELS_OUT = "out vec2 light_levels;";
    private static final String IRIS_LIGHT_LEVELS_IN = "in vec2 light_levels;";
    private static final String IRIS_LIGHT_LEVEL_ASSIGNMENT = "light_levels = clamp(";
    private static final String IRIS_BASE_COLOR = "vec4 base_color =";
    /**
     * Declares the heat varying on the vertex side. The flat qualifier turns off interpolation, so
     * the 0-or-1 flag is not blended across a triangle.
     */
    private static final String VARYING_OUT = """
        // create_fire_control_thermal_heat_v1
        flat out vec2 createFireControlThermalHeat;

        """;
    private static final String VARYING_IN = """
        // create_fire_control_thermal_heat_v1
        flat in vec2 createFireControlThermalHeat;

        """;
    /**
     * This is the fragment-side declaration for the branches that use SODIUM_WHITE_HOT_FLOOR,
     * which also reads the enable uniform declared here.
     */
    private static final String SODIUM_VARYING_IN = """
        // create_fire_control_thermal_heat_v1
        flat in vec2 createFireControlThermalHeat;

        uniform float createFireControlThermalEnabled;

        """;
    /**
     * x is 1 when UV2.x is at least 247.5 and 0 otherwise. y maps UV2.y from 8..248 onto 0..1 and
     * clamps it, so a UV2.y of 128 gives 0.5 and anything from 248 upward gives 1.
     */
    private static final String VANILLA_DECODE = """
            createFireControlThermalHeat = vec2(
                step(247.5, float(UV2.x)),
                clamp((float(UV2.y) - 8.0) / 240.0, 0.0, 1.0)
            );
        """;
    /**
     * Carries the heat to the fragment stage inside lightMapColor. A flagged vertex with level 0.5
     * gets rgb (2.5, 2.5, 2.5), and the fragment side detects this as a channel of 1.5 or more;
     * unflagged vertices keep the fetched value.
     */
    private static final String VANILLA_ENTITY_SIGNAL = """
            // create_fire_control_thermal_heat_v1
            float createFireControlEntityHeatMarker =
                step(247.5, float(UV2.x));
            float createFireControlEntityHeatLevel =
                clamp((float(UV2.y) - 8.0) / 240.0, 0.0, 1.0);
            float createFireControlEntityHeatSignal =
                2.0 + createFireControlEntityHeatLevel;
            lightMapColor.rgb = mix(
                lightMapColor.rgb,
                vec3(createFireControlEntityHeatSignal),
                createFireControlEntityHeatMarker
            );
        """;
    /**
     * Multiplying the normalized coordinate by 256 lets the same thresholds be reused, so 0.5
     * becomes 128 and decodes to a level of 0.5.
     */
    private static final String SODIUM_DECODE = """
            vec2 createFireControlThermalCoordinate =
                _vert_tex_light_coord * 256.0;
            createFireControlThermalHeat = vec2(
                step(247.5, createFireControlThermalCoordinate.x),
                clamp(
                    (createFireControlThermalCoordinate.y - 8.0) / 240.0,
                    0.0,
                    1.0
                )
            );
        """;
    /**
     * The floor runs from 0.62 at level 0 to 1.0 at level 1; for example, level 0.5 gives 0.81, so
     * any color channel below 0.81 is raised to it when the flag is set. From level 0.97 the floor
     * ramps toward 4.0, reaching it at 0.999. When the flag is 0, the final mix leaves color
     * unchanged.
     */
    private static final String WHITE_HOT_FLOOR = """
            float createFireControlThermalFloor = mix(
                0.62,
                1.0,
                createFireControlThermalHeat.y
            );
            float createFireControlFullHeat = smoothstep(
                0.97,
                0.999,
                createFireControlThermalHeat.y
            );
            createFireControlThermalFloor = mix(
                createFireControlThermalFloor,
                4.0,
                createFireControlFullHeat
            );
            color.rgb = mix(
                color.rgb,
                max(color.rgb, vec3(createFireControlThermalFloor)),
                createFireControlThermalHeat.x
            );
        """;
    /**
     * Gates the flag with the enable uniform by rewriting the single line of WHITE_HOT_FLOOR that
     * is the flag followed by a newline. If that line's layout changes, replace finds no match and
     * the gate silently disappears.
     */
    private static final String SODIUM_WHITE_HOT_FLOOR = WHITE_HOT_FLOOR
        .replace(
            "createFireControlThermalHeat.x\n",
            "createFireControlThermalHeat.x * createFireControlThermalEnabled\n"
        );
    private static final String VANILLA_ENTITY_WHITE_HOT_FLOOR = """
            // create_fire_control_thermal_heat_v1
            float createFireControlEntityHeatSignal = max(
                max(lightMapColor.r, lightMapColor.g),
                lightMapColor.b
            );
            float createFireControlEntityHeatMarker =
                step(1.5, createFireControlEntityHeatSignal);
            float createFireControlEntityHeatLevel = clamp(
                createFireControlEntityHeatSignal - 2.0,
                0.0,
                1.0
            );
            color.rgb = mix(
                color.rgb,
                color.rgb / max(createFireControlEntityHeatSignal, 1.0),
                createFireControlEntityHeatMarker
            );
            float createFireControlEntityThermalFloor = mix(
                0.62,
                1.0,
                createFireControlEntityHeatLevel
            );
            float createFireControlEntityFullHeat = smoothstep(
                0.97,
                0.999,
                createFireControlEntityHeatLevel
            );
            createFireControlEntityThermalFloor = mix(
                createFireControlEntityThermalFloor,
                4.0,
                createFireControlEntityFullHeat
            );
            color.rgb = mix(
                color.rgb,
                max(color.rgb, vec3(createFireControlEntityThermalFloor)),
                createFireControlEntityHeatMarker
            );
        """;
    /**
     * Performs the same decode as VANILLA_DECODE, but reads the light coordinate from
     * gl_MultiTexCoord1.
     */
    private static final String IRIS_COORDINATE_DECODE = """
            createFireControlThermalHeat = vec2(
                step(247.5, float(gl_MultiTexCoord1.x)),
                clamp(
                    (float(gl_MultiTexCoord1.y) - 8.0) / 240.0,
                    0.0,
                    1.0
                )
            );
        """;
    /**
     * Applies the arithmetic of WHITE_HOT_FLOOR to base_color instead of color.
     */
    private static final String WHITE_HOT_BASE_COLOR = """
            float createFireControlThermalFloor = mix(
                0.62,
                1.0,
                createFireControlThermalHeat.y
            );
            float createFireControlFullHeat = smoothstep(
                0.97,
                0.999,
                createFireControlThermalHeat.y
            );
            createFireControlThermalFloor = mix(
                createFireControlThermalFloor,
                4.0,
                createFireControlFullHeat
            );
            base_color.rgb = mix(
                base_color.rgb,
                max(base_color.rgb, vec3(createFireControlThermalFloor)),
                createFireControlThermalHeat.x
            );
        """;

    private ThermalLightmapShaderPatcher() {
    }

    /**
     * Returns its input when nothing matches, or when an anchor or an enclosing main is missing.
     * The exact-text shapes are tried before the looser checks on bare names such as v_Color, and
     * the first match returns, so a source that fits several shapes receives only one patch.
     */
    public static String patch(String source) {
        if (source == null || source.contains(MARKER)) return source;

        // The lighting statement is split so the decode can follow it. String.replace rewrites
        // every occurrence, not only the first.
        if (source.contains(SODIUM_LIGHT)) {
            return insertBeforeContainingMain(
                source,
                source.replace(
                    SODIUM_LIGHT,
                    """
                        vec4 createFireControlThermalLight = texture(u_LightTex, _vert_tex_light_coord);
                            v_Color = _vert_color * createFireControlThermalLight;
                        """ + SODIUM_DECODE
                ),
                "vec2 createFireControlThermalCoordinate",
                VARYING_OUT
            );
        }

        if (source.contains(VANILLA_TERRAIN_LIGHT)) {
            return insertBeforeContainingMain(
                source,
                source.replace(
                    VANILLA_TERRAIN_LIGHT,
                    """
                        vec4 createFireControlThermalLight = minecraft_sample_lightmap(Sampler2, UV2);
                            vertexColor = Color * createFireControlThermalLight;
                        """ + VANILLA_DECODE
                ),
                "vec4 createFireControlThermalLight",
                VARYING_OUT
            );
        }

        // No varying is added in the entity vertex shape: the signal block follows each lightmap
        // fetch and travels in the existing lightMapColor output.
        if (source.contains(VANILLA_ENTITY_LIGHT)
            && source.contains("out vec4 lightMapColor;")) {
            return source.replace(
                VANILLA_ENTITY_LIGHT,
                VANILLA_ENTITY_LIGHT + "\n" + VANILLA_ENTITY_SIGNAL
            );
        }

        // The extra checks require a v_Color input and a fragColor output before the floor is
        // appended after the color line.
        if (source.contains(SODIUM_COLOR)
            && source.contains("in vec4 v_Color;")
            && source.contains("out vec4 fragColor")) {
            return insertBeforeContainingMain(
                source,
                source.replace(
                    SODIUM_COLOR,
                    SODIUM_COLOR + "\n" + SODIUM_WHITE_HOT_FLOOR
                ),
                "float createFireControlThermalFloor",
                SODIUM_VARYING_IN
            );
        }

        // Because the floor follows this line, it works on the color after the vertexColor and
        // ColorModulator multiplications.
        if (source.contains(VANILLA_TERRAIN_COLOR)
            && source.contains("in vec4 vertexColor;")
            && source.contains("out vec4 fragColor")) {
            return insertBeforeContainingMain(
                source,
                source.replace(
                    VANILLA_TERRAIN_COLOR,
                    VANILLA_TERRAIN_COLOR + "\n" + WHITE_HOT_FLOOR
                ),
                "float createFireControlThermalFloor",
                VARYING_IN
            );
        }

        // The largest channel of lightMapColor is the signal: 1.5 or more sets the flag, and the
        // level is the signal minus 2. A signal of 2.5 therefore decodes to level 0.5 and first
        // divides color by 2.5, after which the same floor as WHITE_HOT_FLOOR is applied.
        if (source.contains("in vec4 lightMapColor;")
            && source.contains("out vec4 fragColor")
            && source.contains("vec4 color = texture(Sampler0, texCoord0)")) {
            // Inserting before the last fragColor assignment lets the adjusted color reach the
            // output. With no such assignment, the source is left as is.
            int finalColor = source.lastIndexOf("fragColor =");
            if (finalColor < 0) return source;
            return source.substring(0, finalColor)
                + """
                    // create_fire_control_thermal_heat_v1
                    float createFireControlEntityHeatSignal = max(
                        max(lightMapColor.r, lightMapColor.g),
                        lightMapColor.b
                    );
                    float createFireControlEntityHeatMarker =
                        step(1.5, createFireControlEntityHeatSignal);
                    float createFireControlEntityHeatLevel = clamp(
                        createFireControlEntityHeatSignal - 2.0,
                        0.0,
                        1.0
                    );
                    color.rgb = mix(
                        color.rgb,
                        color.rgb / max(createFireControlEntityHeatSignal, 1.0),
                        createFireControlEntityHeatMarker
                    );
                    float createFireControlEntityThermalFloor = mix(
                        0.62,
                        1.0,
                        createFireControlEntityHeatLevel
                    );
                    float createFireControlEntityFullHeat = smoothstep(
                        0.97,
                        0.999,
                        createFireControlEntityHeatLevel
                    );
                    createFireControlEntityThermalFloor = mix(
                        createFireControlEntityThermalFloor,
                        4.0,
                        createFireControlEntityFullHeat
                    );
                    color.rgb = mix(
                        color.rgb,
                        max(color.rgb, vec3(createFireControlEntityThermalFloor)),
                        createFireControlEntityHeatMarker
                    );
                """
                + source.substring(finalColor);
        }

        // Looser vertex fallback: the decode goes after the first statement in main that mentions
        // v_Color.
        if (source.contains("gl_Position")
            && source.contains("v_Color")
            && source.contains("_vert_tex_light_coord")) {
            String body = insertAfterStatementInMain(source, "v_Color", SODIUM_DECODE);
            // An equal string means no insertion point was found, so nothing is patched.
            if (body.equals(source)) return source;
            return insertBeforeContainingMain(
                source,
                body,
                "vec2 createFireControlThermalCoordinate",
                VARYING_OUT
            );
        }

        // The inserted floor reads and writes color, so vec4 color must be declared before the
        // first v_Color statement in main for the shader to compile.
        if (source.contains("fragColor")
            && source.contains("v_Color")
            && source.contains("vec4 color")) {
            String body = insertAfterStatementInMain(
                source,
                "v_Color",
                SODIUM_WHITE_HOT_FLOOR
            );
            if (body.equals(source)) return source;
            return insertBeforeContainingMain(
                source,
                body,
                "float createFireControlThermalFloor",
                SODIUM_VARYING_IN
            );
        }

        // The decode goes after the light_levels assignment, which is taken to end at its first
        // semicolon.
        if (source.contains(IRIS_LIGHT_LEVELS_OUT)
            && source.contains(IRIS_LIGHT_LEVEL_ASSIGNMENT)
            && source.contains("gl_MultiTexCoord1")) {
            String body = insertAfterStatement(
                source,
                IRIS_LIGHT_LEVEL_ASSIGNMENT,
                IRIS_COORDINATE_DECODE
            );
            if (body.equals(source)) return source;
            return insertBeforeContainingMain(
                source,
                body,
                "createFireControlThermalHeat = vec2",
                VARYING_OUT
            );
        }

        // The floor is applied to base_color right after the statement that computes it.
        if (source.contains(IRIS_LIGHT_LEVELS_IN)
            && source.contains(IRIS_BASE_COLOR)) {
            String body = insertAfterStatement(
                source,
                IRIS_BASE_COLOR,
                WHITE_HOT_BASE_COLOR
            );
            if (body.equals(source)) return source;
            return insertBeforeContainingMain(
                source,
                body,
                "float createFireControlThermalFloor",
                VARYING_IN
            );
        }
        return source;
    }

    /**
     * Searches the whole text, not only main, and takes the first occurrence of statementStart.
     * The statement is taken to end at the next semicolon, and the insertion goes on a new line
     * after it.
     */
    private static String insertAfterStatement(String source, String statementStart, String insertion) {
        int start = source.indexOf(statementStart);
        if (start < 0) return source;
        int end = source.indexOf(';', start);
        if (end < 0) return source;
        int insertionPoint = end + 1;
        return source.substring(0, insertionPoint) + "\n" + insertion + source.substring(insertionPoint);
    }

    /**
     * Unlike insertAfterStatement, the search for token starts at the first main, so global
     * declarations that mention it are skipped. The first occurrence after that point wins, and
     * any missing piece returns the source unchanged.
     */
    private static String insertAfterStatementInMain(
        String source,
        String token,
        String insertion
    ) {
        int main = findMain(source);
        if (main < 0) return source;
        int tokenIndex = source.indexOf(token, main);
        if (tokenIndex < 0) return source;
        int end = source.indexOf(';', tokenIndex);
        if (end < 0) return source;
        int insertionPoint = end + 1;
        return source.substring(0, insertionPoint)
            + "\n"
            + insertion
            + source.substring(insertionPoint);
    }

    /**
     * Places the declaration directly before the main() of body that encloses bodyToken, so it
     * stays at global scope and ahead of its first use. Returns the unpatched source if the token
     * is absent or not inside a main, as body's code would not compile without the declaration.
     */
    private static String insertBeforeContainingMain(
        String source,
        String body,
        String bodyToken,
        String declaration
    ) {
        // Each caller passes a token taken from its own inserted block, so the declaration lands
        // before the main that received the new code.
        int token = body.indexOf(bodyToken);
        if (token < 0) return source;
        int main = findContainingMain(body, token);
        if (main < 0) return source;
        return body.substring(0, main) + declaration + body.substring(main);
    }

    // Finds the last main() declared before bodyPosition whose braces enclose that position.
    private static int findContainingMain(String source, int bodyPosition) {
        Matcher matcher = MAIN_PATTERN.matcher(source);
        int candidate = -1;
        // The loop stops at the first main starting at or after bodyPosition, which leaves
        // candidate as the nearest main before it.
        while (matcher.find()) {
            if (matcher.start() >= bodyPosition) break;
            candidate = matcher.start();
        }
        if (candidate < 0) return -1;

        // An opening brace past bodyPosition means the position lies in the signature, before the
        // body.
        int openBrace = source.indexOf('{', candidate);
        if (openBrace < 0 || openBrace > bodyPosition) return -1;
        // Counts every brace character alike, including any inside comments, to find the brace
        // that closes main's body.
        int depth = 0;
        for (int index = openBrace; index < source.length(); index++) {
            char character = source.charAt(index);
            if (character == '{') {
                depth++;
            } else if (character == '}') {
                depth--;
                if (depth == 0) {
                    // For a body opening at 10 and closing at 50, a position of 30 returns
                    // candidate, while 60 lies past main and returns -1.
                    return bodyPosition < index ? candidate : -1;
                }
            }
        }
        return -1;
    }

    /**
     * Only the first main in the text is considered.
     */
    private static int findMain(String source) {
        Matcher matcher = MAIN_PATTERN.matcher(source);
        return matcher.find() ? matcher.start() : -1;
    }
}
