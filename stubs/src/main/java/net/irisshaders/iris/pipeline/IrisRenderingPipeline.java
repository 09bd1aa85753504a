// Stand-in for Oculus (Iris API, stubs/): written from the mod's calls, not Oculus's code.
package net.irisshaders.iris.pipeline;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.common.collect.ImmutableSet;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.vertex.PoseStack;

import javax.annotation.Nullable;

import me.jellysquid.mods.sodium.client.render.SodiumWorldRenderer;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.DefaultTerrainRenderPasses;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;

import net.irisshaders.iris.gl.IrisRenderSystem;
import net.irisshaders.iris.gl.program.Program;
import net.irisshaders.iris.gl.program.ProgramBuilder;
import net.irisshaders.iris.pathways.FullScreenQuadRenderer;
import net.irisshaders.iris.pipeline.programs.ExtendedShader;
import net.irisshaders.iris.pipeline.programs.ShaderKey;
import net.irisshaders.iris.pipeline.programs.ShaderMap;
import net.irisshaders.iris.shaderpack.programs.ProgramSet;
import net.irisshaders.iris.shaderpack.programs.ProgramSource;
import net.irisshaders.iris.shadows.ShadowRenderTargets;
import net.irisshaders.iris.shadows.ShadowRenderingState;
import net.irisshaders.iris.targets.RenderTargets;
import net.irisshaders.iris.uniforms.custom.CustomUniforms;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.system.MemoryStack;

/**
 * A shader pack's pipeline. It builds the pack's programs through ProgramBuilder, and plays the level
 * frame the level renderer hands it: beginLevelRendering (the gbuffers target bound and cleared), the
 * shadow pass (terrain from the sun through Embeddium into the shadow map), the gbuffers terrain,
 * beginTranslucents (the deferred passes, then depthtex1), the translucent terrain, the particles,
 * finalizeLevelRendering (the composite passes, then final to the screen). Terrain programs read
 * Embeddium's chunk vertices: their iris_Position and iris_Color inputs are decoded from a_PosId and
 * a_Color. Mixins hook its frame methods and read its private fields. Plain: one sun direction, one
 * colortex, no pack options, dimensions, entities, sky or weather programs.
 */
public class IrisRenderingPipeline implements ShaderRenderingPipeline, RenderTargetStateListener {
    /** Toward the sun, in world axes. */
    private static final Vector3f SUN = new Vector3f(0.3F, 0.85F, 0.45F).normalize();
    /**
     * Fixed here, unlike Iris, which reads the pack's shadowMapResolution and uses 1024 only when
     * the pack sets none.
     */
    private static final int SHADOW_RESOLUTION = 1024;
    /** Blocks the shadow map reaches from the camera, and the sun's distance in its view. */
    private static final float SHADOW_DISTANCE = 48.0F, SUN_DISTANCE = 128.0F;
    /** The stand-in frame's sky, which colortex0 starts with. */
    private static final float[] SKY = {0.47F, 0.65F, 1.0F};
    /** Samplers the passes may read, on the units of their order. */
    private static final String[] SAMPLERS = {"colortex0", "depthtex0", "depthtex1", "shadowtex0", "shadowtex1"};
    private static final Pattern CHUNK_INPUT = Pattern.compile("\\bin\\s+(vec3|vec4|vec2|ivec2)\\s+(iris_\\w+)\\s*;");
    private static final Pattern MAIN = Pattern.compile("\\bvoid\\s+main\\s*\\(\\s*\\)");

    private RenderTargets renderTargets;
    @Nullable
    private final ShadowRenderTargets shadowRenderTargets;
    private final CompositeRenderer deferredRenderer;
    private final CompositeRenderer compositeRenderer;
    private final ShaderMap shaderMap = new ShaderMap();
    private final List<Program> programs = new ArrayList<>();
    @Nullable
    private final Program terrain, water, shadowTerrain, finalPass;
    private final CustomUniforms customUniforms;
    private final Matrix4f gbufferModelView = new Matrix4f(), gbufferProjection = new Matrix4f();
    private final Matrix4f shadowModelView = new Matrix4f(), shadowProjection = new Matrix4f();
    private final Vector3f shadowLightPosition = new Vector3f();
    private WorldRenderingPhase phase = WorldRenderingPhase.NONE;
    private boolean renderingLevel;
    private boolean mainBound;

    public IrisRenderingPipeline(ProgramSet set, CustomUniforms.Builder customUniforms) {
        this.customUniforms = customUniforms.build();
        terrain = chunkProgram(first(set.getGbuffersTerrain(), set.getGbuffersTexturedLit(), set.getGbuffersTextured()));
        water = chunkProgram(first(set.getGbuffersWater(), set.getGbuffersTerrain(), set.getGbuffersTexturedLit(),
                set.getGbuffersTextured()));
        shadowTerrain = chunkProgram(set.getShadow());
        shadowRenderTargets = shadowTerrain == null ? null : new ShadowRenderTargets(SHADOW_RESOLUTION);
        first(set.getGbuffersParticlesTrans(), set.getGbuffersParticles(), set.getGbuffersTexturedLit(), set.getGbuffersTextured())
                .ifPresent(source -> shaderMap.put(ShaderKey.PARTICLES_TRANSLUCENT, shader(source)));
        set.getShadow().ifPresent(source -> shaderMap.put(ShaderKey.SHADOW_PARTICLES, shader(source)));
        deferredRenderer = new CompositeRenderer(this, passes(set.getDeferred()));
        compositeRenderer = new CompositeRenderer(this, passes(set.getComposite()));
        finalPass = set.getCompositeFinal().filter(ProgramSource::isValid)
                .map(source -> build(source, source.getVertexSource().orElseThrow())).orElse(null);
    }

    @SafeVarargs
    private static Optional<ProgramSource> first(Optional<ProgramSource>... chain) {
        for (Optional<ProgramSource> source : chain) if (source.filter(ProgramSource::isValid).isPresent()) return source;
        return Optional.empty();
    }

    private Program build(ProgramSource source, String vertex) {
        Program program = ProgramBuilder.begin(source.getName(), vertex, source.getGeometrySource().orElse(null),
                source.getFragmentSource().orElseThrow(), ImmutableSet.of()).build();
        programs.add(program);
        return program;
    }

    private ExtendedShader shader(ProgramSource source) {
        return new ExtendedShader(source.getName(), build(source, source.getVertexSource().orElseThrow()).getProgramId(), this);
    }

    @Nullable
    private Program chunkProgram(Optional<ProgramSource> source) {
        return source.filter(ProgramSource::isValid).map(s -> build(s, chunkVertex(s.getVertexSource().orElseThrow()))).orElse(null);
    }

    private List<Program> passes(ProgramSource[] sources) {
        List<Program> passes = new ArrayList<>();
        for (ProgramSource source : sources) {
            if (source != null && source.isValid()) passes.add(build(source, source.getVertexSource().orElseThrow()));
        }
        return passes;
    }

    /**
     * A vertex program for Embeddium's chunk vertices: its iris_Position (camera-relative) and
     * iris_Color inputs become values its own main fills from a_PosId, a_Color and u_RegionOffset
     * before the pack's main runs. Not stood in: other inputs on terrain.
     */
    static String chunkVertex(String source) {
        StringBuilder inputs = new StringBuilder("in uvec4 a_PosId;\nin vec4 a_Color;\nuniform vec3 u_RegionOffset;\n");
        StringBuilder decode = new StringBuilder();
        Matcher input = CHUNK_INPUT.matcher(source);
        StringBuilder body = new StringBuilder();
        while (input.find()) {
            String name = input.group(2);
            if (name.equals("iris_Position")) {
                decode.append("    uint section = a_PosId.w >> 8u;\n    iris_Position = vec3(a_PosId.xyz) / 2048.0 - 8.0")
                        .append(" + vec3(uvec3(section >> 5u, section >> 3u, section) & uvec3(7u, 3u, 7u)) * 16.0 + u_RegionOffset;\n");
            } else if (name.equals("iris_Color")) {
                decode.append("    iris_Color = a_Color;\n");
            } else {
                throw new UnsupportedOperationException("Terrain input " + name + " is not stood in");
            }
            input.appendReplacement(body, input.group(1) + " " + name + ";");
        }
        input.appendTail(body);
        String code = MAIN.matcher(body).replaceFirst("void iris_packMain()");
        int version = code.indexOf('\n', code.indexOf("#version")) + 1;
        return code.substring(0, version) + inputs + code.substring(version)
                + "\nvoid main() {\n" + decode + "    iris_packMain();\n}\n";
    }

    public ShaderMap getShaderMap() {
        return shaderMap;
    }

    public RenderTargets getRenderTargets() {
        return renderTargets;
    }

    /** The level renderer's view (camera-relative, rotation only) and projection, before the frame begins. */
    public void captureFrame(Matrix4f modelView, Matrix4f projection) {
        gbufferModelView.set(modelView);
        gbufferProjection.set(projection);
        shadowModelView.setLookAt(SUN.x * SUN_DISTANCE, SUN.y * SUN_DISTANCE, SUN.z * SUN_DISTANCE, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F);
        shadowProjection.setOrtho(-SHADOW_DISTANCE, SHADOW_DISTANCE, -SHADOW_DISTANCE, SHADOW_DISTANCE, 0.05F, 2.0F * SUN_DISTANCE);
        gbufferModelView.transformDirection(new Vector3f(SUN).mul(100.0F), shadowLightPosition);
    }

    /** The gbuffers target (sized as the main target) is bound and cleared to the sky. */
    public void beginLevelRendering() {
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        if (renderTargets == null || renderTargets.getWidth() != main.f_83915_ || renderTargets.getHeight() != main.f_83916_) {
            if (renderTargets != null) renderTargets.destroy();
            renderTargets = new RenderTargets(main.f_83915_, main.f_83916_);
        }
        renderTargets.bindGbuffer();
        GL11.glClearColor(SKY[0], SKY[1], SKY[2], 1.0F);
        GL11.glClearDepth(1.0D);
        GL11.glDepthMask(true);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        renderingLevel = true;
        mainBound = true;
        phase = WorldRenderingPhase.TERRAIN_SOLID;
    }

    /** Terrain seen from the sun, through Embeddium, into the shadow map: solid, then shadowtex1, then translucent. */
    public void renderShadows(double cameraX, double cameraY, double cameraZ) {
        if (shadowRenderTargets == null) return;
        ShadowRenderingState.setRenderingShadows(true);
        try {
            shadowRenderTargets.bindAndClear();
            PoseStack pose = new PoseStack();
            pose.m_85850_().m_252922_().set(shadowModelView);
            SodiumWorldRenderer sodium = SodiumWorldRenderer.instance();
            sodium.drawChunkLayer(RenderType.solid(), pose, cameraX, cameraY, cameraZ, shadowProjection);
            shadowRenderTargets.copyNoTranslucents();
            sodium.drawChunkLayer(RenderType.m_110466_(), pose, cameraX, cameraY, cameraZ, shadowProjection);
        } finally {
            ShadowRenderingState.setRenderingShadows(false);
            renderTargets.bindGbuffer();
        }
    }

    /** The program Embeddium draws this terrain pass with, 0 for its own; the pipeline's uniforms are set on it once bound. */
    public int getTerrainProgram(TerrainRenderPass pass) {
        Program program = ShadowRenderingState.areShadowsCurrentlyBeingRendered() ? shadowTerrain
                : pass == DefaultTerrainRenderPasses.TRANSLUCENT ? water : terrain;
        return program == null ? 0 : program.getProgramId();
    }

    /** The deferred passes, then depthtex1 from depthtex0, then the gbuffers target again for the translucent terrain. */
    public void beginTranslucents() {
        deferredRenderer.renderAll();
        renderTargets.copyNoTranslucents();
        renderTargets.bindGbuffer();
        phase = WorldRenderingPhase.TERRAIN_TRANSLUCENT;
    }

    /** The composite passes, then final into the main target (colortex0 is copied there without a final program). */
    public void finalizeLevelRendering() {
        compositeRenderer.renderAll();
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        if (finalPass != null) {
            GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, main.f_83920_);
            GL11.glViewport(0, 0, main.f_83917_, main.f_83918_);
            boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST), blend = GL11.glIsEnabled(GL11.GL_BLEND);
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDisable(GL11.GL_BLEND);
            GlStateManager._glUseProgram(finalPass.getProgramId());
            applyUniforms(finalPass.getProgramId());
            bindSamplers(finalPass.getProgramId());
            FullScreenQuadRenderer.INSTANCE.renderQuad();
            IrisRenderSystem.unbindAllSamplers();
            GlStateManager._glUseProgram(0);
            if (depth) GL11.glEnable(GL11.GL_DEPTH_TEST);
            if (blend) GL11.glEnable(GL11.GL_BLEND);
        } else {
            renderTargets.bindGbuffer();
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, main.f_83920_);
            GL30.glBlitFramebuffer(0, 0, renderTargets.getWidth(), renderTargets.getHeight(), 0, 0, main.f_83915_, main.f_83916_,
                    GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
            GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, main.f_83920_);
        }
        renderingLevel = false;
        phase = WorldRenderingPhase.NONE;
    }

    /** Sets the frame's uniforms that the bound program declares, and the pack's custom uniforms. */
    public void applyUniforms(int program) {
        // Only these six matrices and shadowLightPosition are set, along with the pack's custom
        // uniforms. Iris also sets its many other standard uniforms, such as cameraPosition,
        // sunPosition and frameTimeCounter.
        Matrix4f[] matrices = {gbufferModelView, new Matrix4f(gbufferModelView).invert(), gbufferProjection,
                new Matrix4f(gbufferProjection).invert(), shadowModelView, shadowProjection};
        String[] names = {"gbufferModelView", "gbufferModelViewInverse", "gbufferProjection", "gbufferProjectionInverse",
                "shadowModelView", "shadowProjection"};
        try (MemoryStack stack = MemoryStack.stackPush()) {
            FloatBuffer buffer = stack.mallocFloat(16);
            for (int i = 0; i < names.length; i++) {
                int location = GL20.glGetUniformLocation(program, names[i]);
                if (location >= 0) GL20.glUniformMatrix4fv(location, false, matrices[i].get(buffer));
            }
        }
        int light = GL20.glGetUniformLocation(program, "shadowLightPosition");
        if (light >= 0) GL20.glUniform3f(light, shadowLightPosition.x, shadowLightPosition.y, shadowLightPosition.z);
        customUniforms.apply(program);
    }

    /** Binds the targets the bound pass program samples, through Oculus's render system; a sampler2DShadow compares. */
    public void bindSamplers(int program) {
        for (int unit = 0; unit < SAMPLERS.length; unit++) {
            int location = GL20.glGetUniformLocation(program, SAMPLERS[unit]);
            if (location < 0) continue;
            int texture = switch (unit) {
                case 0 -> renderTargets.getColorTexture();
                case 1 -> renderTargets.getDepthTexture();
                case 2 -> renderTargets.getDepthTextureNoTranslucents().getTextureId();
                case 3 -> shadowRenderTargets == null ? 0 : shadowRenderTargets.getDepthTexture().getTextureId();
                default -> shadowRenderTargets == null ? 0 : shadowRenderTargets.getDepthTextureNoTranslucents().getTextureId();
            };
            IrisRenderSystem.bindTextureToUnit(GL11.GL_TEXTURE_2D, unit, texture);
            boolean compare = shadowRenderTargets != null && GL31.glGetActiveUniformsi(program,
                    GL31.glGetUniformIndices(program, SAMPLERS[unit]), GL31.GL_UNIFORM_TYPE) == GL20.GL_SAMPLER_2D_SHADOW;
            IrisRenderSystem.bindSamplerToUnit(unit, compare ? shadowRenderTargets.getCompareSampler() : 0);
            GL20.glUniform1i(location, unit);
        }
    }

    @Override
    public boolean shouldOverrideShaders() {
        return renderingLevel && mainBound;
    }

    @Override
    public WorldRenderingPhase getPhase() {
        return phase;
    }

    @Override
    public void setPhase(WorldRenderingPhase phase) {
        this.phase = phase;
    }

    @Override
    public RenderTargetStateListener getRenderTargetStateListener() {
        return this;
    }

    /** While the level is drawn, binding the main target binds the gbuffers target instead. */
    @Override
    public void setIsMainBound(boolean bound) {
        mainBound = bound;
        if (bound && renderingLevel) renderTargets.bindGbuffer();
    }

    /** Every program through Program.destroyInternal, then the targets. */
    public void destroy() {
        programs.forEach(Program::destroyInternal);
        programs.clear();
        if (renderTargets != null) renderTargets.destroy();
        if (shadowRenderTargets != null) shadowRenderTargets.destroy();
    }
}
