/*
 * Tests the source rewriting around a shader pack's native particle program and, where OpenGL is
 * available, compiles what it produces. The string-only checks cover how ShaderFragment.vertex
 * wraps the native vertex stage, which inputs ShaderParticleProgram refuses, how reserveAttribute
 * hands out attribute slots, and how variant numbers the program variants. The last test makes a
 * 64 by 64 Window, links the native program and builds both blood particle programs from it. It
 * then compiles every wrapped and asset shader, so any GLSL error surfaces with its info log and
 * full source.
 */
package com.galvevo.extragore.compatibility.shader.common.program;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvevo.extragore.compatibility.shader.common.motion.ShaderGpuMotion;
import com.galvevo.extragore.compatibility.shader.common.shadow.ShaderShadows;
import com.galvevo.extragore.compatibility.shader.generic.ShaderNativeShadowSource;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

import net.minecraft.client.renderer.ShaderInstance;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

class ShaderParticleProgramTest {
    /** A pack particle program as Oculus hands it over. */
    private static final String NATIVE_VERTEX = """
            #version 330 core
            in vec3 iris_Position;
            in vec2 iris_UV0;
            in vec4 iris_Color;
            in ivec2 iris_UV2;
            uniform mat4 iris_ModelViewMat;
            uniform mat4 iris_ProjMat;
            out vec2 texcoord;
            out vec4 glcolor;
            out vec2 lmcoord;
            // void main() in a comment is not an entry point
            void main() {
                gl_Position = iris_ProjMat * iris_ModelViewMat * vec4(iris_Position, 1.0);
                texcoord = iris_UV0;
                glcolor = iris_Color;
                lmcoord = vec2(iris_UV2) / 256.0;
            }
            """;
    /**
     * outColor0 is the output name the fragment wrappers below are given, and the alpha discard
     * stays inside the native code they wrap.
     */
    private static final String NATIVE_FRAGMENT = """
            #version 330 core
            uniform sampler2D gtexture;
            uniform sampler2D lightmap;
            in vec2 texcoord;
            in vec4 glcolor;
            in vec2 lmcoord;
            layout(location = 0) out vec4 outColor0;
            void main() {
                vec4 color = texture(gtexture, texcoord) * glcolor;
                if (color.a < 0.1) discard;
                outColor0 = color * texture(lightmap, lmcoord);
            }
            """;

    @Test
    void wrappedVertexRunsTheNativeStageInsideTheBloodEntry() {
        String vertex = ShaderFragment.vertex(NATIVE_VERTEX);
        // GLSL requires #version ahead of everything but comments and whitespace, so the wrapper
        // must keep it first.
        assertTrue(vertex.startsWith("#version 330 core"), vertex);
        assertTrue(vertex.contains("void extragore_particle_main() {"));
        // The blood inputs sit right before BloodClip, and the entry calls the native stage first.
        assertTrue(vertex.contains(ShaderGpuMotion.source() + ShaderAssets.source("compatibility/common/host_footprint.glsl")
                + "in vec4 BloodClip;"));
        // The new main runs the renamed native stage before it computes the blood position, so the
        // native outputs are already written when the blood code continues.
        assertTrue(vertex.contains("void main() {\n    extragore_particle_main();\n    vec3 position ="));
        // With a limit of -1, split keeps trailing empty parts, so the number of pieces minus one
        // is the number of matches. Exactly one match means the commented text in the input does
        // not survive as a second void main().
        assertEquals(1, vertex.split("void main\\(\\)", -1).length - 1);
        // What the wrapper cannot place is refused.
        assertThrows(IllegalArgumentException.class, () -> ShaderParticleProgram.wrapVertex("void f() {}"));
        // Two entries, even when one is spelled main(void), leave the wrapper no single stage to
        // rename.
        assertThrows(IllegalArgumentException.class,
                () -> ShaderParticleProgram.wrapVertex("void main() {}\nvoid main(void) {}"));
        // A source that already declares extragore_particle_main would clash with the name the
        // native entry is renamed to.
        assertThrows(IllegalArgumentException.class,
                () -> ShaderParticleProgram.wrapVertex("void extragore_particle_main();\nvoid main() {}"));
    }

    @Test
    void bloodInputsTakeFreeAttributeLocations() {
        // Slots 0 to 3 are taken, so the first request from slot 4 gets 4.
        boolean[] occupied = new boolean[8];
        occupied[0] = occupied[1] = occupied[2] = occupied[3] = true;
        assertEquals(4, ShaderParticleProgram.reserveAttribute(occupied, 4));
        // A native attribute on slot 5 moves the sprite input past it, never onto the particle inputs.
        occupied[5] = true;
        // reserveAttribute scans upward from the requested slot, returns the first free slot and
        // marks it taken. Slot 4 was marked by the call above and slot 5 is native, so 6 comes
        // back; the next call then gets 7.
        assertEquals(6, ShaderParticleProgram.reserveAttribute(occupied, 5));
        assertEquals(7, ShaderParticleProgram.reserveAttribute(occupied, 6));
        // With slots 4 to 7 all taken, no slot is left at or past 4, so the call throws.
        assertThrows(IllegalStateException.class, () -> ShaderParticleProgram.reserveAttribute(occupied, 4));
        // For these inputs, the boolean sets the low bit of the variant and the first argument, 0
        // or 9, sets the high bit: (0, false) = 0, (0, true) = 1, (9, false) = 2, (9, true) = 3.
        assertArrayEquals(new int[] {0, 1, 2, 3}, new int[] {ShaderParticleProgram.variant(0, false),
                ShaderParticleProgram.variant(0, true), ShaderParticleProgram.variant(9, false),
                ShaderParticleProgram.variant(9, true)});
    }

    /** Compiles every wrapped program and asset shader on Mesa's OpenGL, when a context can be made. */
    @Test
    void wrappedAndAssetShadersCompile() throws ReflectiveOperationException {
        Window window;
        try {
            // Making a Window needs a display and native GL libraries. Without them the
            // constructor throws or fails to link, and aborting reports the test as skipped rather
            // than failed.
            window = new Window(64, 64);
        } catch (RuntimeException | LinkageError unavailable) {
            Assumptions.abort("No OpenGL context: " + unavailable);
            // abort always throws, but the compiler cannot see that, so this return keeps window
            // definitely assigned below.
            return;
        }
        // The window is used as a resource, so it is closed when the block ends, whether the
        // checks pass or fail.
        try (window) {
            // The four attribute names are bound to locations 0 to 3 in the order given.
            int nativeProgram = link(NATIVE_VERTEX, NATIVE_FRAGMENT, "iris_Position", "iris_UV0", "iris_Color", "iris_UV2");
            ShaderInstance shader = new ShaderInstance("particle", nativeProgram, DefaultVertexFormat.f_85813_,
                    List.of(), List.of());
            // Both blood programs are built from the linked native shader and closed when this
            // block ends, and available must report true for each.
            try (var blood = new ShaderParticleProgram(); var early = new ShaderNativeParticleProgram()) {
                assertTrue(blood.available(shader), "blood particle program");
                assertTrue(early.available(shader), "blood program before water");
            }
            String wrapped = ShaderNativeParticleProgram.fragment(NATIVE_FRAGMENT, "outColor0");
            // The refraction variant is derived from the already wrapped fragment, not from the
            // native one, and is compiled on its own.
            compile(GL20.GL_FRAGMENT_SHADER, ShaderNativeParticleProgram.refractionFragment(wrapped, "outColor0"));
            String motion = ShaderGpuMotion.source();
            // The vertex asset carries a ${GPU_MOTION} placeholder, which is not GLSL, so the
            // motion source is substituted before linking.
            link(ShaderAssets.source("compatibility/common/layer.vsh").replace("${GPU_MOTION}", motion),
                    ShaderAssets.source("compatibility/common/layer.fsh"));
            link(ShaderAssets.source("compatibility/common/layer_fog_depth.vsh"),
                    ShaderAssets.source("compatibility/common/layer_fog_depth.fsh"));
            link(ShaderAssets.source("compatibility/common/shadow_owner.vsh"),
                    ShaderAssets.source("compatibility/common/shadow_owner.fsh"));
            // A pack's deferred pass, replayed for the shadow visibility it sees.
            String deferred = """
                    #version 330 core
                    uniform sampler2DShadow shadowtex0;
                    uniform sampler2D colortex0;
                    in vec2 texcoord;
                    layout(location = 0) out vec4 outColor0;
                    float shadowAt(vec3 p) {
                        return texture(shadowtex0, p) * 0.5 + textureOffset(shadowtex0, p, ivec2(1, 0)) * 0.5;
                    }
                    void main() {
                        vec4 color = texture(colortex0, texcoord);
                        outColor0 = color * shadowAt(vec3(texcoord, color.a));
                    }
                    """;
            // Shared vertex stage for the replays. It maps position from 0..1 to clip space -1..1
            // and passes its xy on as texcoord, the input the deferred source reads.
            String quad = """
                    #version 330 core
                    in vec3 position;
                    out vec2 texcoord;
                    void main() {
                        texcoord = position.xy;
                        gl_Position = vec4(position * 2.0 - 1.0, 1.0);
                    }
                    """;
            // A translucent pass with the blood ordering entry, and a composite vertex stage drawn
            // as the underwater layer's full-screen triangle, assembled as the layer classes do.
            compile(GL20.GL_FRAGMENT_SHADER, NATIVE_FRAGMENT.replace("void main()", "void extragore_native_translucent()")
                    + ShaderAssets.source("compatibility/common/native_translucent_fragment.glsl")
                    .replace("${SAMPLERS}", "uniform sampler2D BloodRefractionLayer, BloodRefractionDistances;\n")
                    .replace("${PRIMARY_OUTPUT}", "outColor0"));
            // Renaming the native main frees the name main for the wrapper asset appended after
            // it.
            compile(GL20.GL_VERTEX_SHADER, quad.replace("void main()", "void extragore_water_layer_native_main()")
                    + ShaderAssets.source("compatibility/common/underwater_vertex_wrapper.glsl"));
            // vertex is a non-public static method of ShaderShadows, so it is reached by
            // reflection. invoke with a null target works only because the method is static.
            Method shadowReplay = ShaderShadows.class.getDeclaredMethod("vertex", String.class);
            shadowReplay.setAccessible(true);
            compile(GL20.GL_VERTEX_SHADER, (String) shadowReplay.invoke(null, NATIVE_VERTEX));
            // Only shadowtex0 is named as the primary shadow sampler, and the scene depth arrives
            // through the uniform named last.
            var visibility = ShaderNativeShadowSource.fragment(deferred, Set.of("shadowtex0"), "ExtraGoreNativeSceneDepth");
            int replay = link(quad, visibility.source());
            // A location of -1 would mean the depth uniform is absent or inactive in the rewritten
            // shader. The visibility output must sit at fragment location 0.
            assertTrue(GL20.glGetUniformLocation(replay, "ExtraGoreNativeSceneDepth") >= 0);
            assertEquals(0, GL30.glGetFragDataLocation(replay, visibility.outputName()));
        }
    }

    /**
     * Attribute bindings only take effect at link time, so they are set after the shaders are
     * attached and before glLinkProgram. A failed link fails the test with the program's info log.
     */
    private static int link(String vertex, String fragment, String... attributes) {
        int program = GL20.glCreateProgram();
        GL20.glAttachShader(program, compile(GL20.GL_VERTEX_SHADER, vertex));
        GL20.glAttachShader(program, compile(GL20.GL_FRAGMENT_SHADER, fragment));
        for (int i = 0; i < attributes.length; i++) GL20.glBindAttribLocation(program, i, attributes[i]);
        GL20.glLinkProgram(program);
        assertTrue(GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) != 0, GL20.glGetProgramInfoLog(program));
        return program;
    }

    /**
     * A failed compile fails the test with the driver's log followed by the full source, so the
     * line numbers in the log can be matched against the text.
     */
    private static int compile(int type, String source) {
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        assertTrue(GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) != 0, GL20.glGetShaderInfoLog(shader) + source);
        return shader;
    }
}
