package com.galvevo.extragore.compatibility.shader.common.program;

import com.galvevo.extragore.compatibility.shader.common.ShaderAdapters;
import com.galvevo.extragore.compatibility.shader.common.layer.ShaderColorTarget;
import com.galvevo.extragore.compatibility.shader.common.shadow.ShaderShadows;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.logging.LogUtils;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryStack;

/**
 * Draws blood through a program derived from the native Oculus particle program: the native
 * vertex stage is kept and extended with the blood inputs, and the fragment stage is the blood
 * fallback as the current adapter merges it with the native one.
 */
public final class ShaderParticleProgram implements AutoCloseable {
    /**
     * Matches "void main()" or "void main(void)" followed by a body. Group 1 is only the name.
     */
    private static final Pattern MAIN = Pattern.compile("\\bvoid\\s+(main)\\s*\\(\\s*(?:void\\s*)?\\)\\s*\\{");
    /** Name the native vertex main gets; particle_vertex_main.glsl calls it. */
    private static final String NATIVE_MAIN = "extragore_particle_main";
    /** Outputs of particle.fsh: colour on draw buffer 0, layer distances on draw buffer 1. */
    private static final String COLOR_OUTPUT = "BloodFragColor";
    private static final String DISTANCE_OUTPUT = "BloodFragDistance";
    /** Vertex slots of BloodVertexBuffer.SHADER_FORMAT that carry BloodClip and BloodWaterSprite. */
    private static final int CLIP_SLOT = 4;
    private static final int SPRITE_SLOT = 5;
    /** First location past the six elements of the blood format, for the shadow replay output. */
    private static final int SHADOW_SLOT = 6;

    /**
     * Keyed by instance identity. Each shader holds four variant slots chosen by variant().
     */
    private final Map<ShaderInstance, Program[]> programs = new IdentityHashMap<>();

    /**
     * May compile and cache a program as a side effect.
     */
    public boolean available(ShaderInstance shader) {
        return shader != null && program(shader).id != 0;
    }

    /**
     * Draws the bound blood buffer (BloodVertexBuffer.SHADER_FORMAT) with the blood program of the
     * given native shader. The caller has bound the buffer and opened the Oculus particle phase.
     */
    public void draw(
            VertexBuffer buffer,
            Matrix4f modelView,
            Matrix4f projection,
            ShaderInstance shader,
            double originX,
            double originY,
            double originZ) {
        var program = program(shader);
        if (program.id == 0) {
            throw new IllegalStateException("Native particle adapter unavailable");
        }
        try (var ignored = ShaderNativeTextures.begin()) {
            configure(shader, modelView, projection);
            shader.m_173363_();
            try (var target = ShaderColorTarget.begin()) {
                GlStateManager._glUseProgram(program.id);
                program.uniforms.copy();
                // The shadow replay reads the bound buffer and restores the program it finds.
                var shadow = ShaderShadows.prepare(originX, originY, originZ, program.slot4Type);
                try (var pack = program.blood.packSamplers.bind();
                     var textures = program.blood.bindTextures(shadow);
                     // Sprite first: the clip input may take location 5 and would cover the sprite there.
                     var sprite = ClipInput.bind(SPRITE_SLOT, program.sprite, program.slot5Type);
                     var clip = ClipInput.bind(program.clip, program.slot4Type);
                     var shadowClip = new ShadowInput(program.shadow, shadow)) {
                    program.blood.apply(modelView, projection, textures);
                    program.blood.motionOrigin.vector((float) originX, (float) originY, (float) originZ, 0.0F);
                    buffer.m_166882_();
                }
            } finally {
                // Runs even when drawing throws, so the shader's own program is current again.
                GlStateManager._glUseProgram(shader.m_108943_());
                shader.m_173362_();
            }
        }
    }

    /**
     * Sets a shader's vanilla uniforms the way a vanilla draw would. For a native shader, the
     * values that ShaderUniforms.copy mirrors into the blood program are then those of this draw.
     */
    public static void configure(ShaderInstance shader, Matrix4f modelView, Matrix4f projection) {
        shader.m_173350_("Sampler0", RenderSystem.getShaderTexture(0));
        shader.m_173350_("Sampler2", RenderSystem.getShaderTexture(2));
        if (shader.f_173308_ != null) shader.f_173308_.m_5679_(modelView);
        if (shader.f_173309_ != null) shader.f_173309_.m_5679_(projection);
        if (shader.f_173312_ != null) shader.f_173312_.m_5941_(RenderSystem.getShaderColor());
        if (shader.f_173315_ != null) shader.f_173315_.m_5985_(RenderSystem.getShaderFogStart());
        if (shader.f_173316_ != null) shader.f_173316_.m_5985_(RenderSystem.getShaderFogEnd());
        if (shader.f_173317_ != null) shader.f_173317_.m_5941_(RenderSystem.getShaderFogColor());
        if (shader.f_202432_ != null) shader.f_202432_.m_142617_(RenderSystem.getShaderFogShape().m_202324_());
        RenderSystem.setupShaderLights(shader);
    }

    /**
     * Renames the native main to extragore_particle_main and appends a main that calls it from a
     * line of its own, after a line declaring BloodClip. ShaderFragment.vertex replaces both lines.
     */
    static String wrapVertex(String nativeVertex) {
        var source = ShaderNativeParticleProgram.clean(nativeVertex);
        if (source.contains(NATIVE_MAIN)) {
            throw new IllegalArgumentException("Native particle vertex reserves the blood entry");
        }
        var main = MAIN.matcher(source);
        if (!main.find()) {
            throw new IllegalArgumentException("Native particle vertex main unavailable");
        }
        int start = main.start(1);
        int end = main.end(1);
        if (main.find()) {
            throw new IllegalArgumentException("Multiple native particle vertex main functions");
        }
        return source.substring(0, start) + NATIVE_MAIN + source.substring(end)
                + "\nin vec4 BloodClip;\nvoid main() {\n    " + NATIVE_MAIN + "();\n}\n";
    }

    /**
     * Slot 0 to 3: bit 1 says a uniform provider is present, bit 0 that native water sampling is
     * ready.
     */
    static int variant(int provider, boolean waterSampling) {
        return (provider != 0 ? 2 : 0) | (waterSampling ? 1 : 0);
    }

    /**
     * Attribute types that occupy exactly one location: scalars and vectors of float, int, uint,
     * and double up to dvec2.
     */
    static boolean singleLocationAttribute(int glType) {
        return switch (glType) {
            case GL11.GL_FLOAT, GL20.GL_FLOAT_VEC2, GL20.GL_FLOAT_VEC3, GL20.GL_FLOAT_VEC4,
                    GL11.GL_INT, GL20.GL_INT_VEC2, GL20.GL_INT_VEC3, GL20.GL_INT_VEC4,
                    GL11.GL_UNSIGNED_INT, GL30.GL_UNSIGNED_INT_VEC2, GL30.GL_UNSIGNED_INT_VEC3,
                    GL30.GL_UNSIGNED_INT_VEC4, GL11.GL_DOUBLE, 36860 -> true;
            default -> false;
        };
    }

    /**
     * Returns preferred when it is free, otherwise the first free location from 4 up (0 to 3 are
     * always bound to the particle inputs), and marks it occupied.
     */
    static int reserveAttribute(boolean[] occupied, int preferred) {
        int location = preferred >= 0 && preferred < occupied.length && !occupied[preferred] ? preferred : -1;
        for (int i = CLIP_SLOT; location < 0 && i < occupied.length; i++) {
            if (!occupied[i]) {
                location = i;
            }
        }
        if (location < 0) {
            throw new IllegalStateException("No free vertex attribute for blood inputs");
        }
        occupied[location] = true;
        return location;
    }

    private Program program(ShaderInstance shader) {
        var variants = programs.get(shader);
        if (variants == null) {
            // At most two shaders are cached; a third closes every cached program first.
            if (programs.size() >= 2) {
                close();
            }
            variants = new Program[4];
            programs.put(shader, variants);
        }
        int source = shader.m_108943_();
        for (var previous : variants) {
            if (previous != null && (previous.source != source || previous.generation != ShaderAdapters.generation())) {
                close(variants);
                break;
            }
        }
        var adapter = ShaderAdapters.current();
        int provider = adapter.fogUniformSource();
        int variant = variant(provider, adapter.nativeWaterSamplingReady());
        var previous = variants[variant];
        // The fragment depends on the adapter's surface lighting, so the contract is matched with it.
        if (previous != null && previous.provider == provider && previous.contract.matches(true)) {
            return previous;
        }
        if (previous != null) {
            previous.close();
            variants[variant] = null;
        }
        var before = Contract.capture();
        Program result;
        try {
            result = create(source, provider);
        } catch (RuntimeException failure) {
            LogUtils.getLogger().warn("Extra Gore could not adapt the native particle program", failure);
            // Cached as an id-0 placeholder so later frames do not recompile on every call.
            result = new Program(source, 0, -1, -1, -1, GL11.GL_FLOAT, GL11.GL_FLOAT, provider, null, null);
        }
        // A build that changed the adapter's state leaves every other variant stale.
        if (!before.matches(true)) {
            close(variants);
        }
        variant = variant(result.provider, result.contract.waterSampling());
        if (variants[variant] != null) {
            variants[variant].close();
        }
        variants[variant] = result;
        return result;
    }

    /**
     * When the adapter's merge of the native fragment fails to build, the adapter is told and the
     * plain fallback is built instead.
     */
    private static Program create(int source, int provider) {
        String[] stages = sources(source);
        String adapted = ShaderFragment.fragment(stages[1]);
        try {
            return create(source, provider, stages[0], adapted);
        } catch (RuntimeException failure) {
            String fallback = ShaderFragment.fragment();
            if (adapted.equals(fallback)) {
                throw failure;
            }
            LogUtils.getLogger().warn("Extra Gore fell back to plain blood lighting under this shader pack: {}",
                    failure.getMessage());
            ShaderAdapters.current().particleFragmentFailed();
            return create(source, ShaderAdapters.current().fogUniformSource(), stages[0], fallback);
        }
    }

    private static Program create(int source, int provider, String nativeVertex, String fragmentSource) {
        int vertex = 0;
        int fragment = 0;
        int candidate = 0;
        try (var stack = MemoryStack.stackPush()) {
            vertex = ShaderNativeParticleProgram.compile(GL20.GL_VERTEX_SHADER,
                    ShaderAdapters.current().particleVertex(ShaderFragment.vertex(nativeVertex)));
            fragment = ShaderNativeParticleProgram.compile(GL20.GL_FRAGMENT_SHADER, fragmentSource);
            candidate = GL20.glCreateProgram();
            GL20.glAttachShader(candidate, vertex);
            GL20.glAttachShader(candidate, fragment);

            var occupied = new boolean[GL11.glGetInteger(GL20.GL_MAX_VERTEX_ATTRIBS)];
            IntBuffer size = stack.mallocInt(1);
            IntBuffer type = stack.mallocInt(1);
            int slot4Type = GL11.GL_FLOAT;
            int slot5Type = GL11.GL_FLOAT;
            int count = GL20.glGetProgrami(source, GL20.GL_ACTIVE_ATTRIBUTES);
            for (int i = 0; i < count; i++) {
                String name = GL20.glGetActiveAttrib(source, i, size, type);
                int location = GL20.glGetAttribLocation(source, name);
                if (location < 0 || name.startsWith("gl_")) {
                    continue;
                }
                if (size.get(0) != 1 || !singleLocationAttribute(type.get(0))) {
                    throw new IllegalStateException("Unsupported native particle attribute: " + name);
                }
                if (location < 4 && !name.equals(ShaderFragment.input(location))) {
                    throw new IllegalStateException("Unsupported native particle attribute mapping: " + name);
                }
                occupied[location] = true;
                if (location == CLIP_SLOT) {
                    slot4Type = type.get(0);
                }
                if (location == SPRITE_SLOT) {
                    slot5Type = type.get(0);
                }
                GL20.glBindAttribLocation(candidate, location, name);
            }
            for (int i = 0; i < 4; i++) {
                GL20.glBindAttribLocation(candidate, i, ShaderFragment.input(i));
                if (i < occupied.length) {
                    occupied[i] = true;
                }
            }
            int clip = reserveAttribute(occupied, CLIP_SLOT);
            GL20.glBindAttribLocation(candidate, clip, "BloodClip");
            int sprite = reserveAttribute(occupied, SPRITE_SLOT);
            GL20.glBindAttribLocation(candidate, sprite, "BloodWaterSprite");
            int shadow = reserveAttribute(occupied, SHADOW_SLOT);
            GL20.glBindAttribLocation(candidate, shadow, "BloodShadowClip");
            GL30.glBindFragDataLocation(candidate, 0, COLOR_OUTPUT);
            GL30.glBindFragDataLocation(candidate, 1, DISTANCE_OUTPUT);
            GL20.glLinkProgram(candidate);
            if (GL20.glGetProgrami(candidate, GL20.GL_LINK_STATUS) == 0) {
                throw new IllegalStateException(GL20.glGetProgramInfoLog(candidate));
            }
            // The driver may ignore requested bindings, so they are checked after linking.
            int spriteLocation = GL20.glGetAttribLocation(candidate, "BloodWaterSprite");
            int shadowLocation = GL20.glGetAttribLocation(candidate, "BloodShadowClip");
            if (GL30.glGetFragDataLocation(candidate, COLOR_OUTPUT) != 0
                    || GL20.glGetAttribLocation(candidate, "BloodClip") != clip
                    || spriteLocation >= 0 && spriteLocation != sprite
                    || shadowLocation >= 0 && shadowLocation != shadow) {
                throw new IllegalStateException("Native particle wrapper locations changed");
            }
            var result = new Program(source, candidate, clip, sprite, shadow, slot4Type, slot5Type, provider,
                    new ShaderUniforms(source, candidate, provider), new ShaderFragment.Uniforms(candidate));
            GL20.glDetachShader(candidate, vertex);
            GL20.glDetachShader(candidate, fragment);
            candidate = 0;
            return result;
        } finally {
            if (candidate != 0) {
                GL20.glDeleteProgram(candidate);
            }
            if (vertex != 0) {
                GL20.glDeleteShader(vertex);
            }
            if (fragment != 0) {
                GL20.glDeleteShader(fragment);
            }
        }
    }

    /** The native vertex and fragment sources; any other stage is refused. */
    private static String[] sources(int program) {
        String vertex = null;
        String fragment = null;
        try (var stack = MemoryStack.stackPush()) {
            var attached = stack.mallocInt(GL20.glGetProgrami(program, GL20.GL_ATTACHED_SHADERS));
            GL20.glGetAttachedShaders(program, null, attached);
            for (int i = 0; i < attached.remaining(); i++) {
                int stage = attached.get(i);
                int kind = GL20.glGetShaderi(stage, GL20.GL_SHADER_TYPE);
                if (kind == GL20.GL_VERTEX_SHADER) {
                    vertex = GL20.glGetShaderSource(stage);
                } else if (kind == GL20.GL_FRAGMENT_SHADER) {
                    fragment = GL20.glGetShaderSource(stage);
                } else {
                    throw new IllegalStateException("Unsupported native particle geometry stage");
                }
            }
        }
        if (vertex == null || fragment == null) {
            throw new IllegalStateException("Native particle sources unavailable");
        }
        return new String[] {vertex, fragment};
    }

    @Override
    public void close() {
        for (var variants : programs.values()) {
            close(variants);
        }
        programs.clear();
    }

    private static void close(Program[] variants) {
        for (int i = 0; i < variants.length; i++) {
            if (variants[i] != null) {
                variants[i].close();
                variants[i] = null;
            }
        }
    }

    /**
     * The adapter state a blood program is built from. matches(false) compares the adapter
     * generation and the water sampling readiness; matches(true) also the surface lighting
     * readiness, which only the adapter's particleFragment reads.
     */
    static final class Contract {
        private final long generation;
        private final boolean waterSampling;
        private final boolean surfaceLighting;

        private Contract(long generation, boolean waterSampling, boolean surfaceLighting) {
            this.generation = generation;
            this.waterSampling = waterSampling;
            this.surfaceLighting = surfaceLighting;
        }

        static Contract capture() {
            var adapter = ShaderAdapters.current();
            return new Contract(ShaderAdapters.generation(), adapter.nativeWaterSamplingReady(),
                    adapter.nativeSurfaceLightingReady());
        }

        boolean matches(boolean lighting) {
            var now = capture();
            return generation == now.generation && waterSampling == now.waterSampling
                    && (!lighting || surfaceLighting == now.surfaceLighting);
        }

        boolean waterSampling() {
            return waterSampling;
        }
    }

    /**
     * Feeds a vertex slot of the bound vertex array (4 for BloodClip, 5 for BloodWaterSprite) to
     * the reserved attribute location. When the location differs from the slot, the slot's array
     * is switched off so the native attribute there, of type glType, reads a zero generic value of
     * its own kind. close() puts back both attributes as they were.
     */
    static final class ClipInput implements AutoCloseable {
        private final int slot;
        private final int type;
        private final boolean slotEnabled;
        private final AttributeState previous;
        private final float[] slotFloats = new float[4];
        private final int[] slotInts = new int[4];

        private ClipInput(int slot, int location, int glType) {
            this.slot = slot;
            this.type = glType;
            if (location < 0 || location == slot) {
                slotEnabled = false;
                previous = null;
                return;
            }
            slotEnabled = GL20.glGetVertexAttribi(slot, GL20.GL_VERTEX_ATTRIB_ARRAY_ENABLED) != 0;
            previous = new AttributeState(location);
            try (var stack = MemoryStack.stackPush()) {
                FloatBuffer floats = stack.mallocFloat(4);
                IntBuffer ints = stack.mallocInt(4);
                if (signed(glType)) {
                    GL30.glGetVertexAttribIiv(slot, GL20.GL_CURRENT_VERTEX_ATTRIB, ints);
                    ints.get(0, slotInts);
                } else if (unsigned(glType)) {
                    GL30.glGetVertexAttribIuiv(slot, GL20.GL_CURRENT_VERTEX_ATTRIB, ints);
                    ints.get(0, slotInts);
                }
                GL20.glGetVertexAttribfv(slot, GL20.GL_CURRENT_VERTEX_ATTRIB, floats);
                floats.get(0, slotFloats);
            }
            if (slotEnabled) {
                int array = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
                GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER,
                        GL20.glGetVertexAttribi(slot, GL20.GL_VERTEX_ATTRIB_ARRAY_BUFFER_BINDING));
                GL20.glVertexAttribPointer(location,
                        GL20.glGetVertexAttribi(slot, GL20.GL_VERTEX_ATTRIB_ARRAY_SIZE),
                        GL20.glGetVertexAttribi(slot, GL20.GL_VERTEX_ATTRIB_ARRAY_TYPE),
                        GL20.glGetVertexAttribi(slot, GL20.GL_VERTEX_ATTRIB_ARRAY_NORMALIZED) != 0,
                        GL20.glGetVertexAttribi(slot, GL20.GL_VERTEX_ATTRIB_ARRAY_STRIDE),
                        GL20.glGetVertexAttribPointer(slot, GL20.GL_VERTEX_ATTRIB_ARRAY_POINTER));
                GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, array);
                GL20.glEnableVertexAttribArray(location);
            } else {
                // Without an array the blood input reads the slot's float generic value.
                GL20.glDisableVertexAttribArray(location);
                GL20.glVertexAttrib4f(location, slotFloats[0], slotFloats[1], slotFloats[2], slotFloats[3]);
            }
            GL20.glDisableVertexAttribArray(slot);
            generic(slot, glType, new float[4], new int[4]);
        }

        static ClipInput bind(int location, int glType) {
            return bind(CLIP_SLOT, location, glType);
        }

        static ClipInput bind(int slot, int location, int glType) {
            return new ClipInput(slot, location, glType);
        }

        private static boolean signed(int glType) {
            return glType == GL11.GL_INT || glType >= GL20.GL_INT_VEC2 && glType <= GL20.GL_INT_VEC4;
        }

        private static boolean unsigned(int glType) {
            return glType == GL11.GL_UNSIGNED_INT
                    || glType >= GL30.GL_UNSIGNED_INT_VEC2 && glType <= GL30.GL_UNSIGNED_INT_VEC4;
        }

        private static void generic(int index, int glType, float[] floats, int[] ints) {
            if (signed(glType)) {
                GL30.glVertexAttribI4i(index, ints[0], ints[1], ints[2], ints[3]);
            } else if (unsigned(glType)) {
                GL30.glVertexAttribI4ui(index, ints[0], ints[1], ints[2], ints[3]);
            } else {
                GL20.glVertexAttrib4f(index, floats[0], floats[1], floats[2], floats[3]);
            }
        }

        @Override
        public void close() {
            if (previous == null) {
                return;
            }
            generic(slot, type, slotFloats, slotInts);
            if (slotEnabled) {
                GL20.glEnableVertexAttribArray(slot);
            }
            previous.restore();
        }
    }

    /**
     * Feeds the shadow replay's output, one vec4 per vertex of the bound buffer, to the
     * BloodShadowClip attribute; without a replay the attribute reads zero, which the fragment
     * stage takes as "no shadow position". close() puts the attribute back.
     */
    private static final class ShadowInput implements AutoCloseable {
        private final AttributeState previous;

        ShadowInput(int location, ShaderShadows.Result shadow) {
            previous = new AttributeState(location);
            if (shadow.available()) {
                int array = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
                GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, shadow.buffer());
                GL20.glVertexAttribPointer(location, 4, GL11.GL_FLOAT, false, 16, 0L);
                GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, array);
                GL20.glEnableVertexAttribArray(location);
            } else {
                GL20.glDisableVertexAttribArray(location);
                GL20.glVertexAttrib4f(location, 0.0F, 0.0F, 0.0F, 0.0F);
            }
        }

        @Override
        public void close() {
            previous.restore();
        }
    }

    /** Array setup and float generic value of one attribute of the bound vertex array. */
    private static final class AttributeState {
        private final int location;
        private final boolean enabled;
        private final int buffer;
        private final int size;
        private final int type;
        private final int stride;
        private final boolean normalized;
        private final boolean integer;
        private final long pointer;
        private final float[] value = new float[4];

        AttributeState(int location) {
            this.location = location;
            enabled = GL20.glGetVertexAttribi(location, GL20.GL_VERTEX_ATTRIB_ARRAY_ENABLED) != 0;
            buffer = GL20.glGetVertexAttribi(location, GL20.GL_VERTEX_ATTRIB_ARRAY_BUFFER_BINDING);
            size = GL20.glGetVertexAttribi(location, GL20.GL_VERTEX_ATTRIB_ARRAY_SIZE);
            type = GL20.glGetVertexAttribi(location, GL20.GL_VERTEX_ATTRIB_ARRAY_TYPE);
            stride = GL20.glGetVertexAttribi(location, GL20.GL_VERTEX_ATTRIB_ARRAY_STRIDE);
            normalized = GL20.glGetVertexAttribi(location, GL20.GL_VERTEX_ATTRIB_ARRAY_NORMALIZED) != 0;
            integer = GL20.glGetVertexAttribi(location, GL30.GL_VERTEX_ATTRIB_ARRAY_INTEGER) != 0;
            pointer = GL20.glGetVertexAttribPointer(location, GL20.GL_VERTEX_ATTRIB_ARRAY_POINTER);
            try (var stack = MemoryStack.stackPush()) {
                FloatBuffer floats = stack.mallocFloat(4);
                GL20.glGetVertexAttribfv(location, GL20.GL_CURRENT_VERTEX_ATTRIB, floats);
                floats.get(0, value);
            }
        }

        void restore() {
            int array = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, buffer);
            if (buffer != 0 && integer) {
                GL30.glVertexAttribIPointer(location, size, type, stride, pointer);
            } else if (buffer != 0) {
                GL20.glVertexAttribPointer(location, size, type, normalized, stride, pointer);
            }
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, array);
            if (enabled) {
                GL20.glEnableVertexAttribArray(location);
            } else {
                GL20.glDisableVertexAttribArray(location);
            }
            GL20.glVertexAttrib4f(location, value[0], value[1], value[2], value[3]);
        }
    }

    private static final class Program {
        final int source;
        final int id;
        final int clip;
        final int sprite;
        final int shadow;
        final int slot4Type;
        final int slot5Type;
        final int provider;
        final long generation;
        final Contract contract;
        final ShaderUniforms uniforms;
        final ShaderFragment.Uniforms blood;

        Program(int source, int id, int clip, int sprite, int shadow, int slot4Type, int slot5Type, int provider,
                ShaderUniforms uniforms, ShaderFragment.Uniforms blood) {
            this.source = source;
            this.id = id;
            this.clip = clip;
            this.sprite = sprite;
            this.shadow = shadow;
            this.slot4Type = slot4Type;
            this.slot5Type = slot5Type;
            this.provider = provider;
            this.uniforms = uniforms;
            this.blood = blood;
            generation = ShaderAdapters.generation();
            contract = Contract.capture();
        }

        void close() {
            if (id != 0) {
                GL20.glDeleteProgram(id);
            }
        }
    }
}
