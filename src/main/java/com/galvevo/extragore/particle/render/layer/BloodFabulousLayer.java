/*
 * Builds a float texture that packs depth data for the blood effect, three scene-sized groups
 * stacked vertically, when the level renderer's four layer targets exist and no external shader
 * pipeline is running. prepare checks its inputs, creates or reuses the texture, binds one opaque,
 * four peel and four native depth textures to depthShader, and draws inside the region. It also
 * records the peel and native color ids. apply then hands these to another shader, or zeros when
 * prepare has not succeeded since the last end. All state is static; close and setDepthShader drop
 * the texture and vertex array, which ensureTarget rebuilds on demand.
 */
package com.galvevo.extragore.particle.render.layer;

import com.galvevo.extragore.compatibility.shader.common.ShaderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.ShaderInstance;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;

public final class BloodFabulousLayer {
    private static final int LAYERS = 4;
    private static final String[] NATIVE_DEPTHS = {"ItemDepth", "ParticleDepth", "WeatherDepth", "CloudDepth"};
    private static final String[] NATIVE_COLORS = {"BloodItemColor", "BloodParticleColor", "BloodWeatherColor", "BloodCloudColor"};
    /**
     * Texture ids from m_83975_ cached by prepare for apply; zeroed by end.
     */
    private static final int[] terrainColors = new int[LAYERS];
    private static final int[] nativeColors = new int[LAYERS];
    /**
     * Owned here and released through BloodTranslucentLayer.releaseTarget in close; null until
     * ensureTarget runs.
     */
    private static TextureTarget depths;
    private static ShaderInstance depthShader;
    /**
     * Zero means none; generated together with depths so close frees both.
     */
    private static int vertexArray;
    private static int sceneHeight;
    private static boolean prepared;

    private BloodFabulousLayer() {}

    /**
     * The old texture, vertex array and cached ids are discarded before the new shader is stored.
     */
    public static void setDepthShader(ShaderInstance shader) { close(); depthShader = shader; }

    public static boolean available() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (depthShader == null || !Minecraft.m_91085_() || ShaderPipeline.active()
                || ShaderPipeline.shadowPass() || minecraft.f_91073_ == null || minecraft.f_91060_ == null) return false;
        // With a main height of 1000 and a limit of 2048, 1000 exceeds 2048 / 3 = 682, so the
        // 3000-high stack is refused.
        RenderTarget main = minecraft.m_91385_(); int maximum = GL11.glGetInteger(GL11.GL_MAX_TEXTURE_SIZE);
        // The depth target stacks three scene-sized groups vertically
        if (!validTarget(main, main) || main.f_83915_ > maximum || main.f_83916_ > maximum / 3) return false;
        // All four native targets must also match the main target's size.
        for (int i = 0; i < LAYERS; i++) if (!validTarget(nativeTarget(i), main)) return false;
        return true;
    }

    public static void prepareTargets() {
        if (!available()) return;
        // Restoring the captured state undoes the texture-unit change and any binding done while
        // allocating.
        BloodTranslucentLayer.State state = BloodTranslucentLayer.State.capture();
        try {
            RenderSystem.activeTexture(GL13.GL_TEXTURE0);
            ensureTarget(Minecraft.m_91087_().m_91385_());
        } finally { state.restore(); }
    }

    public static boolean prepare(RenderTarget opaque, TextureTarget[] peels, int[] region) {
        // Clearing first means any early return leaves apply in its zero fallback.
        end();
        if (!available() || peels == null || peels.length != LAYERS || region == null || region.length < 4) return false;
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        // region is x, y, width, height; the long sums avoid int overflow, so x 10 with width 1910
        // fits a 1920-wide target but 1911 does not.
        if (!validTarget(opaque, main) || region[0] < 0 || region[1] < 0 || region[2] <= 0 || region[3] <= 0
                || region[0] + (long) region[2] > main.f_83915_ || region[1] + (long) region[3] > main.f_83916_) return false;
        for (TextureTarget peel : peels) if (!validTarget(peel, main)) return false;
        // Nine units are used: OpaqueDepth plus four TerrainDepth and four native depth samplers.
        BloodTranslucentLayer.State state = BloodTranslucentLayer.State.capture(9);
        try {
            RenderSystem.activeTexture(GL13.GL_TEXTURE0); ensureTarget(main); RenderSystem.disableScissor();
            // The viewport spans the whole stacked texture; the scissor below limits what is
            // written.
            depths.m_83947_(false); RenderSystem.viewport(0, 0, depths.f_83915_, depths.f_83916_);
            RenderSystem.disableDepthTest(); RenderSystem.depthMask(false); RenderSystem.disableCull();
            RenderSystem.disablePolygonOffset(); GL11.glDisable(GL11.GL_STENCIL_TEST); RenderSystem.colorMask(true, true, true, true);
            depthShader.m_173350_("OpaqueDepth", opaque.m_83980_());
            for (int i = 0; i < LAYERS; i++) {
                depthShader.m_173350_("TerrainDepth" + i, peels[i].m_83980_());
                terrainColors[i] = peels[i].m_83975_();
                RenderTarget target = nativeTarget(i); depthShader.m_173350_(NATIVE_DEPTHS[i], target.m_83980_());
                nativeColors[i] = target.m_83975_();
            }
            sceneHeight = main.f_83916_; depthShader.m_173356_("SceneHeight").m_142617_(sceneHeight); depthShader.m_173363_();
            try {
                RenderSystem.disableBlend();
                // Unbinding sampler objects on units 0 to 8 lets each bound texture's own
                // parameters apply.
                if (BloodTranslucentLayer.State.samplers()) for (int i = 0; i < 9; i++) GL33.glBindSampler(i, 0);
                GlStateManager._glBindVertexArray(vertexArray);
                // One fullscreen triangle per stacked group, clipped to the region
                for (int group = 0; group < 3; group++) {
                    // Each group shifts y by one scene height, so with sceneHeight 1080 and region
                    // y 100, group 2 starts at 2260.
                    RenderSystem.enableScissor(region[0], region[1] + group * sceneHeight, region[2], region[3]);
                    GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
                }
            } finally { depthShader.m_173362_(); }
            // Only reached after the draws finish without throwing.
            prepared = true; return true;
        } finally { state.restore(); }
    }

    public static void apply(ShaderInstance shader) {
        // Shaders without the BloodFabulousEnabled uniform are left unchanged.
        Uniform enabled = shader.m_173348_("BloodFabulousEnabled"); if (enabled == null) return;
        // When not prepared, SceneHeight is sent as 1 and every sampler as 0.
        enabled.m_142617_(prepared ? 1 : 0); shader.m_173356_("SceneHeight").m_142617_(prepared ? sceneHeight : 1);
        shader.m_173350_("BloodFabulousDepths", prepared ? depths.m_83975_() : 0);
        for (int i = 0; i < LAYERS; i++) {
            shader.m_173350_("BloodLayerColor" + i, prepared ? terrainColors[i] : 0);
            shader.m_173350_(NATIVE_COLORS[i], prepared ? nativeColors[i] : 0);
        }
    }

    /**
     * Forgets per-frame results only; the texture and vertex array survive for reuse.
     */
    public static void end() { prepared = false; sceneHeight = 0; Arrays.fill(terrainColors, 0); Arrays.fill(nativeColors, 0); }

    public static void close() {
        end(); BloodTranslucentLayer.releaseTarget(depths); depths = null;
        // Deleted only when one was generated.
        if (vertexArray != 0) GL30.glDeleteVertexArrays(vertexArray);
        vertexArray = 0;
    }

    /**
     * Null until a target exists or after close.
     */
    static RenderTarget ownedDepthTarget() { return depths; }

    private static void ensureTarget(RenderTarget main) {
        // Reused only when widths match and height is exactly triple, so a 1920x1080 main needs
        // 1920x3240.
        if (depths != null && depths.f_83915_ == main.f_83915_ && depths.f_83916_ == main.f_83916_ * 3) return;
        close(); depths = BloodTranslucentLayer.createTarget(main.f_83915_, main.f_83916_ * 3, false);
        RenderSystem.bindTexture(depths.m_83975_());
        // Storage is reallocated as RGBA32F with no initial data, replacing the format
        // createTarget gave it.
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA32F, depths.f_83915_, depths.f_83916_, 0, GL11.GL_RGBA, GL11.GL_FLOAT, (ByteBuffer)null);
        depths.m_83947_(false); depths.m_83949_(); vertexArray = GL30.glGenVertexArrays();
    }

    private static boolean validTarget(RenderTarget target, RenderTarget main) {
        // Requires f_83919_ set, positive sizes equal to main's, and nonzero ids from both
        // m_83980_ and m_83975_.
        return target != null && target.f_83919_ && target.f_83915_ > 0 && target.f_83916_ > 0
                && target.f_83915_ == main.f_83915_ && target.f_83916_ == main.f_83916_ && target.m_83980_() > 0 && target.m_83975_() > 0;
    }

    private static RenderTarget nativeTarget(int index) {
        LevelRenderer renderer = Minecraft.m_91087_().f_91060_;
        return switch (index) {
            case 0 -> renderer.m_109829_();
            case 1 -> renderer.m_109830_();
            case 2 -> renderer.m_109831_();
            case 3 -> renderer.m_109832_();
            // Only indices 0 to 3, matching LAYERS, are accepted.
            default -> throw new IllegalArgumentException("Unknown Fabulous layer");
        };
    }
}
