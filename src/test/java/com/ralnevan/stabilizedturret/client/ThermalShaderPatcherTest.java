/*
 * Exercises shader-source patchers as pure string transforms: each test feeds GLSL text in and
 * checks, by substring positions, where the patcher put its declarations and code. Most checks
 * chain indexOf results, so one assertion proves both that each piece is present and what order
 * the pieces are in. Patching a patcher's own output again, or patching a source it does not
 * match, is expected to return the same String instance (assertSame). That shows no rewrite
 * happened at all, not just that an equal copy was built.
 */
package com.ralnevan.stabilizedturret.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ThermalShaderPatcherTest {
    /**
     * Minimal terrain vertex stage with one lightmap lookup assigned to vertexColor inside main,
     * which is the line the lightmap patcher rewrites.
     */
    private static final String TERRAIN_VERTEX = """
            #version 150
            in vec4 Color;
            in ivec2 UV2;
            uniform sampler2D Sampler2;
            out vec4 vertexColor;

            void main() {
                gl_Position = vec4(0.0);
                vertexColor = Color * minecraft_sample_lightmap(Sampler2, UV2);
            }
            """;
    /**
     * Minimal terrain fragment stage: main computes color and then writes it to fragColor, and the
     * highlight patcher hooks in between and after those two statements.
     */
    private static final String TERRAIN_FRAGMENT = """
            #version 150
            uniform sampler2D Sampler0;
            uniform vec4 ColorModulator;
            in vec4 vertexColor;
            in vec2 texCoord0;
            out vec4 fragColor;

            void main() {
                vec4 color = texture(Sampler0, texCoord0) * vertexColor * ColorModulator;
                fragColor = color;
            }
            """;

    @Test
    void terrainShadersCarryTheHeatFromVertexToAWhiteHotFragment() {
        String vertex = ThermalLightmapShaderPatcher.patch(TERRAIN_VERTEX);
        // The varying is declared at global scope before main; the decode follows the light lookup inside main.
        int declaration = vertex.indexOf("flat out vec2 createFireControlThermalHeat;");
        int main = vertex.indexOf("void main()");
        int light = vertex.indexOf("vertexColor = Color * createFireControlThermalLight;");
        int decode = vertex.indexOf("step(247.5, float(UV2.x))");
        // Declaration is checked non-negative and each later index must be strictly larger, so
        // this one chain also proves that every other piece was found.
        assertTrue(declaration >= 0 && declaration < main && main < light && light < decode, vertex);
        // The lightmap is still sampled once.
        assertEquals(2, vertex.split("minecraft_sample_lightmap", -1).length, vertex);
        // A second pass must recognise its own output and hand back the identical instance.
        assertSame(vertex, ThermalLightmapShaderPatcher.patch(vertex));

        String fragment = ThermalHighlightShaderPatcher.patch(TERRAIN_FRAGMENT);
        int input = fragment.indexOf("flat in vec2 createFireControlThermalHeat;");
        int color = fragment.indexOf("vec4 color = texture(Sampler0, texCoord0)");
        int floor = fragment.indexOf("max(color.rgb, vec3(createFireControlThermalFloor))");
        int write = fragment.indexOf("fragColor = color;");
        int highlight = fragment.indexOf("create_fire_control_sable_white_hot_v1");
        // The final closing brace of this source is the one ending main, so the highlight is
        // required to land before the end of main.
        int end = fragment.lastIndexOf('}');
        assertTrue(input >= 0 && input < fragment.indexOf("void main()"), fragment);
        // Color is computed, then floored, then written, and only after the write does the
        // highlight block run.
        assertTrue(color < floor && floor < write && write < highlight && highlight < end, fragment);
        // Here the second pass only has to give equal text, not the same instance.
        assertEquals(fragment, ThermalHighlightShaderPatcher.patch(fragment));
    }

    @Test
    void otherLayoutsAndSourcesThatMatchNone() {
        // Sodium's fragment layout multiplies the marker by the enable uniform it declares.
        String sodium = ThermalLightmapShaderPatcher.patch("""
                in vec4 v_Color;
                out vec4 fragColor;
                void main() {
                    vec4 color = vec4(1.0);
                    color *= v_Color;
                    fragColor = color;
                }
                """);
        // The enable uniform must be declared and not only used, because GLSL rejects an
        // undeclared identifier in the multiplied expression checked next.
        assertTrue(sodium.contains("uniform float createFireControlThermalEnabled;"), sodium);
        assertTrue(sodium.contains("createFireControlThermalHeat.x * createFireControlThermalEnabled"), sodium);

        // The entity vertex stage encodes the heat into its lightmap output only when that is an output.
        String entity = "out vec4 lightMapColor;\nvoid main() {\n    lightMapColor = texelFetch(Sampler2, UV2 / 16, 0);\n}\n";
        // Only first positions are compared: the heat encode must come after the texelFetch
        // assignment to lightMapColor.
        String patchedEntity = ThermalLightmapShaderPatcher.patch(entity);
        assertTrue(patchedEntity.indexOf("2.0 + createFireControlEntityHeatLevel")
                > patchedEntity.indexOf("lightMapColor = texelFetch"), patchedEntity);
        String localEntity = entity.replace("out vec4 lightMapColor;", "vec4 lightMapColor;");
        // Without the out qualifier the variable is no stage output, and the patcher returns its
        // input untouched.
        assertSame(localEntity, ThermalLightmapShaderPatcher.patch(localEntity));

        // A main taking parameters is not the entry point, so the fallback inserts nothing.
        String notEntry = "out vec4 fragColor;\nvoid main(int pass) {\n    vec4 color = v_Color;\n    fragColor = color;\n}\n";
        assertSame(notEntry, ThermalLightmapShaderPatcher.patch(notEntry));
        // main(void) is the entry point too. A statement outside main leaves the source unpatched,
        // as the varying its code uses could not be declared.
        String voidMain = ThermalLightmapShaderPatcher.patch(TERRAIN_VERTEX.replace("main()", "main(void)"));
        int declared = voidMain.indexOf("flat out vec2 createFireControlThermalHeat;");
        // With main(void), the varying must still be declared at global scope ahead of the entry
        // point.
        assertTrue(declared >= 0 && declared < voidMain.indexOf("void main(void)"), voidMain);
        String helper = "in vec2 light_levels;\nvec4 shade() {\n    vec4 base_color = vec4(1.0);\n    return base_color;\n}\nvoid main() {\n}\n";
        // Same instance back: nothing was inserted, neither inside shade nor in the empty main.
        assertSame(helper, ThermalLightmapShaderPatcher.patch(helper));
        // A null source passes through as null rather than throwing.
        assertEquals(null, ThermalHighlightShaderPatcher.patch(null));
    }

    @Test
    void voxyAndShaderPackSourcesGetTheThermalBranchOnce() {
        // Fragment hook built around a voxy_emitFragment function with two layout outputs; the
        // first of these is the one the patcher writes.
        String voxy = """
                #version 460
                layout(location = 0) out vec4 outColour;
                layout(location = 1) out vec4 outNormal;
                void voxy_emitFragment(VoxyFragmentParameters parameters) {
                    outColour = parameters.sampledColour;
                }
                """;
        String opaque = VoxyThermalShaderPatcher.patch(voxy, true);
        // The expected text joins the uniform and the first output with one newline, so the
        // uniform sits directly above that declaration.
        assertTrue(opaque.contains("uniform int createFireControlThermalEnabled;\nlayout(location = 0) out vec4 outColour;"), opaque);
        // The thermal branch opens as the very first statement of the emit function body.
        assertTrue(opaque.contains("parameters) {\n    if (createFireControlThermalEnabled != 0) {"), opaque);
        // With the boolean true the thermal colour is written with alpha 1.0; with false, the next
        // check shows it keeps thermal_base's own alpha.
        assertTrue(opaque.contains("outColour = vec4(thermal_base.rgb, 1.0);"), opaque);
        assertTrue(VoxyThermalShaderPatcher.patch(voxy, false).contains("outColour = vec4(thermal_base.rgb, thermal_base.a);"));
        assertSame(opaque, VoxyThermalShaderPatcher.patch(opaque, true));
        // An output declared only after the emit function is not used.
        String late = "void voxy_emitFragment(VoxyFragmentParameters parameters) {\n}\nout vec4 colour;\n";
        // The output is declared only after the emit function, so nothing is patched and the same
        // instance comes back.
        assertSame(late, VoxyThermalShaderPatcher.patch(late, true));

        // patchTaa is told which function to patch by name; here the function is taaJitter.
        String taa = VoxyThermalShaderPatcher.patchTaa("vec2 taaJitter() {\n    return vec2(0.5);\n}\n", "taaJitter");
        assertTrue(taa.startsWith("uniform int createFireControlThermalEnabled;\n"), taa);
        // The zero-jitter return is placed ahead of the original return, so it comes first in the
        // function body.
        assertTrue(taa.indexOf("return vec2(0.0);") < taa.indexOf("return vec2(0.5);"), taa);

        String pack = """
                #version 330 core
                uniform int onSublevel;
                out vec4 _veil_fragColor;
                void main() {
                    vec4 base_color = texture(gtexture, texcoord);
                    if (onSublevel != 0) { vec4 base_color = vec4(1.0); }
                }
                """;
        // The mask patcher keys on the onSublevel uniform; the no-uniform case below returns its
        // input unchanged.
        String masked = ShaderPackSableMaskPatcher.patch(pack);
        // The new uniform follows the #version line directly, since GLSL requires #version to come
        // before anything else.
        assertTrue(masked.startsWith("#version 330 core\nuniform float SableSkyLightScale;\n"), masked);
        // Occurrences are pieces minus one. The source has two base_color declarations, and the
        // mask expression must appear exactly twice. The parentheses are escaped because split
        // takes a regex.
        assertEquals(2, masked.split("step\\(1.5, SableSkyLightScale\\)", -1).length - 1, masked);
        assertSame(masked, ShaderPackSableMaskPatcher.patch(masked));
        String withoutSublevel = pack.replace("uniform int onSublevel;", "");
        // With the onSublevel uniform removed, the source is handed back as the same instance.
        assertSame(withoutSublevel, ShaderPackSableMaskPatcher.patch(withoutSublevel));
    }
}
