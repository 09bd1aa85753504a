/*
 * Tests how ShaderNativeShadowSource.fragment turns a pack's deferred pass into a replay that
 * writes the shadow visibility it sees. The call takes the pass source, the set of primary shadow
 * sampler names and the scene depth uniform's name. It returns the rewritten source together with
 * the name of its new output. Passes it cannot rewrite make it throw IllegalArgumentException.
 */
package com.galvevo.extragore.compatibility.shader.generic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

class ShaderNativeShadowSourceTest {
    /**
     * Declares two shadow samplers on one line, with only shadowtex0 passed as primary. It samples
     * shadowtex0 both by texture and by textureGather, so both lookup wrappers are exercised.
     */
    private static final String DEFERRED = """
            #version 330 core
            #extension GL_ARB_shading_language_packing : enable
            uniform sampler2DShadow shadowtex0, shadowtex1;
            uniform sampler2D colortex0;
            in vec2 texcoord;
            layout(location = 0) out vec4 outColor0;
            /* DRAWBUFFERS:0 */
            float shadowAt(vec3 p) {
                return texture(shadowtex0, p) * textureGather(shadowtex0, p.xy, p.z).x + texture(shadowtex1, p);
            }
            void main() {
                outColor0 = texture(colortex0, texcoord) * shadowAt(vec3(texcoord, 0.5));
            }
            """;

    @Test
    void deferredPassWritesTheShadowVisibilityItSees() {
        var rewritten = ShaderNativeShadowSource.fragment(DEFERRED, Set.of("shadowtex0"), "ExtraGoreNativeSceneDepth");
        String source = rewritten.source();
        assertEquals("ExtraGoreNativeVisibility", rewritten.outputName());
        // The new depth uniform and visibility output are inserted directly after the #extension
        // line, keeping the header directives ahead of every declaration.
        assertTrue(source.contains("enable\nuniform sampler2D ExtraGoreNativeSceneDepth;\nout vec4 ExtraGoreNativeVisibility;"),
                source);
        // Every lookup through the primary sampler is counted; the other shadow map is left alone.
        assertTrue(source.contains("return extragore_shadow_seen(texture(shadowtex0, p)) * "
                + "extragore_shadow_gathered(textureGather(shadowtex0, p.xy, p.z)).x + texture(shadowtex1, p);"));
        // The pack's output is a plain global now, and its main runs inside the replay's entry.
        assertTrue(source.contains("vec4 outColor0;") && !source.contains("out vec4 outColor0"));
        assertTrue(source.contains("void extragore_shadow_source_main() {"));
        // Scene depth is read at the exact texel under this fragment's window position, at mip
        // level 0.
        assertTrue(source.contains("float depth = texelFetch(ExtraGoreNativeSceneDepth, ivec2(gl_FragCoord.xy), 0).r;"));
        // The DRAWBUFFERS directive is dropped along with the pack's own output.
        assertFalse(source.contains("DRAWBUFFERS"));
    }

    @Test
    void unsupportedDeferredPassesAreRefused() {
        Set<String> primary = Set.of("shadowtex0");
        // Refused, in order: a #version 120 pass, the primary sampler handed to another function,
        // no lookup through the primary sampler at all, and a second entry spelled main(void).
        for (String source : new String[] {
                DEFERRED.replace("#version 330 core", "#version 120"),
                DEFERRED.replace("shadowAt(vec3(texcoord, 0.5))", "shadowAt(vec3(texcoord, 0.5)) + lookup(shadowtex0)"),
                DEFERRED.replace("texture(shadowtex0, p) * textureGather(shadowtex0, p.xy, p.z).x", "1.0"),
                DEFERRED + "void main(void) {}\n"}) {
            // The source itself is the failure message, so a failure shows which case was
            // accepted.
            assertThrows(IllegalArgumentException.class,
                    () -> ShaderNativeShadowSource.fragment(source, primary, "ExtraGoreNativeSceneDepth"), source);
        }
    }
}
