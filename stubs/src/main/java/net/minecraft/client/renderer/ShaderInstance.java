// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;

/**
 * A linked GL program with its declared uniforms and samplers (sampler i uses texture unit i). The
 * resource form reads assets/<namespace>/shaders/core/<path>.json and the GLSL it names, binds the
 * attribute locations in vertex format order, links, and keeps the declared uniforms and samplers
 * the program really uses.
 */
public class ShaderInstance implements AutoCloseable {
    private static final AbstractUniform DUMMY_UNIFORM = new AbstractUniform();

    private final String name;
    private final int programId;
    private final Map<String, Uniform> uniformMap = new HashMap<>();
    private final List<Uniform> uniforms;
    private final List<String> samplerNames;
    private final Map<String, Object> samplerMap = new LinkedHashMap<>();
    /** MODEL_VIEW_MATRIX, PROJECTION_MATRIX, COLOR_MODULATOR, FOG_START, FOG_END, FOG_COLOR, FOG_SHAPE */
    @Nullable
    public final Uniform f_173308_;
    @Nullable
    public final Uniform f_173309_;
    @Nullable
    public final Uniform f_173312_;
    @Nullable
    public final Uniform f_173315_;
    @Nullable
    public final Uniform f_173316_;
    @Nullable
    public final Uniform f_173317_;
    @Nullable
    public final Uniform f_202432_;

    /** Forge: the shader described by assets/<namespace>/shaders/core/<path>.json */
    public ShaderInstance(ResourceProvider resourceProvider, ResourceLocation shaderLocation, VertexFormat vertexFormat)
            throws IOException {
        this(Loaded.load(resourceProvider, shaderLocation, vertexFormat), vertexFormat);
    }

    private ShaderInstance(Loaded loaded, VertexFormat vertexFormat) {
        this(loaded.name, loaded.program, vertexFormat, loaded.uniforms, loaded.samplers);
    }

    /** Wraps a linked program: the uniforms get their locations from it. The format is bound at linking. */
    public ShaderInstance(String name, int programId, VertexFormat vertexFormat, List<Uniform> uniforms,
            List<String> samplerNames) {
        this.name = name;
        this.programId = programId;
        this.uniforms = List.copyOf(uniforms);
        this.samplerNames = List.copyOf(samplerNames);
        for (Uniform uniform : this.uniforms) {
            uniformMap.put(uniform.getName(), uniform);
            if (programId != 0) uniform.setLocation(GL20.glGetUniformLocation(programId, uniform.getName()));
        }
        f_173308_ = m_173348_("ModelViewMat");
        f_173309_ = m_173348_("ProjMat");
        f_173312_ = m_173348_("ColorModulator");
        f_173315_ = m_173348_("FogStart");
        f_173316_ = m_173348_("FogEnd");
        f_173317_ = m_173348_("FogColor");
        f_202432_ = m_173348_("FogShape");
    }

    public String getName() {
        return name;
    }

    /** getId */
    public int m_108943_() {
        return programId;
    }

    /** getUniform */
    @Nullable
    public Uniform m_173348_(String name) {
        return uniformMap.get(name);
    }

    /** safeGetUniform: setters of an unknown name go nowhere */
    public AbstractUniform m_173356_(String name) {
        Uniform uniform = m_173348_(name);
        return uniform == null ? DUMMY_UNIFORM : uniform;
    }

    /** setSampler: a texture id (Integer), a RenderTarget (its colour texture) or an AbstractTexture */
    public void m_173350_(String name, Object texture) {
        samplerMap.put(name, texture);
    }

    /** apply: binds the program, the sampler textures to their units and uploads changed uniforms. */
    public void m_173363_() {
        int previousUnit = GlStateManager._getActiveTexture();
        GlStateManager._glUseProgram(programId);
        for (int unit = 0; unit < samplerNames.size(); unit++) {
            String sampler = samplerNames.get(unit);
            Object value = samplerMap.get(sampler);
            if (value == null) continue;
            int texture = value instanceof RenderTarget target ? target.m_83975_()
                    : value instanceof AbstractTexture abstractTexture ? abstractTexture.getId()
                    : value instanceof Integer id ? id : -1;
            if (texture == -1) continue;
            GlStateManager._activeTexture(GL13.GL_TEXTURE0 + unit);
            GlStateManager._bindTexture(texture);
            GL20.glUniform1i(GL20.glGetUniformLocation(programId, sampler), unit);
        }
        GlStateManager._activeTexture(previousUnit);
        for (Uniform uniform : uniforms) uniform.upload();
    }

    /** m_173363_ under the name the mod's mixins target */
    public void apply() {
        m_173363_();
    }

    /** m_173362_ under the name the mod's mixins target */
    public void clear() {
        m_173362_();
    }

    /** clear: unbinds the program and the sampler textures. */
    public void m_173362_() {
        GlStateManager._glUseProgram(0);
        int previousUnit = GlStateManager._getActiveTexture();
        for (int unit = 0; unit < samplerNames.size(); unit++) {
            if (samplerMap.get(samplerNames.get(unit)) == null) continue;
            GlStateManager._activeTexture(GL13.GL_TEXTURE0 + unit);
            GlStateManager._bindTexture(0);
        }
        GlStateManager._activeTexture(previousUnit);
    }

    @Override
    public void close() {
        GL20.glDeleteProgram(programId);
    }

    /** A linked program with the uniforms and samplers of its JSON that it actually uses. */
    private record Loaded(String name, int program, List<Uniform> uniforms, List<String> samplers) {
        static Loaded load(ResourceProvider provider, ResourceLocation location, VertexFormat format) throws IOException {
            JsonObject json;
            try (Reader reader = new InputStreamReader(provider.m_215595_(new ResourceLocation(location.getNamespace(),
                    "shaders/core/" + location.getPath() + ".json")), StandardCharsets.UTF_8)) {
                json = JsonParser.parseReader(reader).getAsJsonObject();
            }
            // Only vertex, fragment, uniforms and samplers are read from the JSON; Minecraft also
            // reads the blend mode and applies it along with the shader.
            int vertex = compile(provider, GL20.GL_VERTEX_SHADER, json.get("vertex").getAsString(), ".vsh");
            int fragment = compile(provider, GL20.GL_FRAGMENT_SHADER, json.get("fragment").getAsString(), ".fsh");
            int program = GL20.glCreateProgram();
            GL20.glAttachShader(program, vertex);
            GL20.glAttachShader(program, fragment);
            List<String> attributes = format.m_166911_();
            for (int i = 0; i < attributes.size(); i++) GL20.glBindAttribLocation(program, i, attributes.get(i));
            GL20.glLinkProgram(program);
            GL20.glDeleteShader(vertex);
            GL20.glDeleteShader(fragment);
            if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == 0) {
                String log = GL20.glGetProgramInfoLog(program);
                GL20.glDeleteProgram(program);
                throw new IOException("Could not link shader " + location + ": " + log);
            }
            List<Uniform> uniforms = new ArrayList<>();
            JsonArray declared = json.has("uniforms") ? json.getAsJsonArray("uniforms") : new JsonArray();
            for (JsonElement element : declared) {
                JsonObject entry = element.getAsJsonObject();
                String name = entry.get("name").getAsString();
                if (GL20.glGetUniformLocation(program, name) < 0) continue;
                uniforms.add(uniform(name, entry.get("type").getAsString(), entry.get("count").getAsInt(),
                        entry.getAsJsonArray("values")));
            }
            List<String> samplers = new ArrayList<>();
            JsonArray samplerList = json.has("samplers") ? json.getAsJsonArray("samplers") : new JsonArray();
            for (JsonElement element : samplerList) {
                String name = element.getAsJsonObject().get("name").getAsString();
                if (GL20.glGetUniformLocation(program, name) >= 0) samplers.add(name);
            }
            return new Loaded(location.toString(), program, uniforms, samplers);
        }

        private static int compile(ResourceProvider provider, int type, String name, String extension) throws IOException {
            ResourceLocation source = new ResourceLocation(name);
            String text;
            try (InputStream stream = provider.m_215595_(new ResourceLocation(source.getNamespace(),
                    "shaders/core/" + source.getPath() + extension))) {
                text = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            }
            int shader = GL20.glCreateShader(type);
            // The text is compiled as read, whereas Minecraft first expands #moj_import lines, so
            // a source that uses them fails to compile here.
            GL20.glShaderSource(shader, text);
            GL20.glCompileShader(shader);
            if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == 0) {
                String log = GL20.glGetShaderInfoLog(shader);
                GL20.glDeleteShader(shader);
                throw new IOException("Could not compile " + name + extension + ": " + log);
            }
            return shader;
        }

        /** JSON types: int and float with 1 to 4 values, matrix4x4; an int starts at its first value. */
        private static Uniform uniform(String name, String type, int count, JsonArray values) {
            int kind = switch (type) {
                case "int" -> Uniform.UT_INT1 + count - 1;
                case "float" -> Uniform.UT_FLOAT1 + count - 1;
                // Minecraft also accepts matrix2x2 and matrix3x3; here they throw
                // IllegalArgumentException.
                case "matrix4x4" -> Uniform.UT_MAT4;
                default -> throw new IllegalArgumentException("Unknown uniform type " + type);
            };
            Uniform uniform = new Uniform(name, kind, count);
            float[] initial = new float[count];
            // Missing values stay 0: count 3 with the single value 0.5 gives 0.5, 0, 0, where
            // Minecraft repeats a lone value across all three and rejects other mismatched counts.
            for (int i = 0; i < Math.min(count, values == null ? 0 : values.size()); i++)
                initial[i] = values.get(i).getAsFloat();
            if (kind <= Uniform.UT_INT4) uniform.m_142617_((int) initial[0]);
            else uniform.m_5941_(initial);
            return uniform;
        }
    }
}
