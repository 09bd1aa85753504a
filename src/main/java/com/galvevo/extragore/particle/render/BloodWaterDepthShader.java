/*
 * Cuts particles against translucent water by copying the scene's depth into a private depth
 * texture and then drawing particles with a GLSL program that samples that depth and an offscreen
 * color mask. A frame uses two paired phases. beginTranslucentLayerDepthCapture copies depth,
 * binds an offscreen framebuffer and clears its color, and endWaterDepthCapture restores the saved
 * GL state. beginParticleWaterCut installs the program, uploads uniforms and binds both textures
 * to units 2 and 3, and endParticleWaterCut undoes that. All GL objects and saved state are
 * static, so each begin must be matched by its end on the thread that owns the GL context, and
 * failures set sticky broken flags that switch the feature off.
 */
package com.galvevo.extragore.particle.render;

import com.galvevo.extragore.ExtraGore;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.resources.IReloadableResourceManager;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.client.shader.ShaderLinkHelper;
import net.minecraft.client.shader.ShaderManager;
import net.minecraftforge.client.resource.ISelectiveResourceReloadListener;
import net.minecraftforge.client.resource.VanillaResourceType;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.EXTFramebufferObject;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;

/**
 * Focused particle cut for translucent water.
 *
 * <p>Captures the scene depth into a shader-local depth texture and lets the
 * particle shader reject fragments that sit inside the translucent water volume.</p>
 *
 * <p>No LWJGL objects are created during static initialization.  The class is
 * largely self-inert until {@link #beginTranslucentLayerDepthCapture(Minecraft)}
 * runs.</p>
 */
@SideOnly(Side.CLIENT)
public final class BloodWaterDepthShader {
    /**
     * Program name passed to ShaderManager in ensureShader; the rest of the class only needs the
     * resulting program id and the named uniforms it looks up.
     */
    private static final String SHADER_PROGRAM = "extragore:blood_water_depth";

    /**
     * Acts only on reloads whose predicate accepts shader resources, so other reload types keep
     * the compiled program and its cached uniform locations.
     */
    private static final ISelectiveResourceReloadListener SHADER_RELOAD_LISTENER =
            (resourceManager, resourcePredicate) -> {
                if (resourcePredicate.test(VanillaResourceType.SHADERS)) {
                    onShaderResourcesReload(resourceManager);
                }
            };

    /**
     * Fixed units for the depth and mask textures; textureUnitIndex turns them into the sampler
     * values 2 and 3, which keeps them apart from the units handed to the diffuse and lightmap
     * samplers.
     */
    private static final int WATER_DEPTH_TEXTURE_UNIT = GL13.GL_TEXTURE2;
    private static final int WATER_MASK_TEXTURE_UNIT = GL13.GL_TEXTURE3;

    /**
     * Sent, after clamping at 0, to the DepthEpsilon and DepthSoftness uniforms; how they shape
     * the cut is decided by the shader.
     */
    private static final float DEFAULT_EYE_DEPTH_EPSILON = 0.001F;
    private static final float DEFAULT_EYE_DEPTH_SOFTNESS = 0.025F;
    // Wider cut band used for particles drawn on the water surface.
    private static final float SURFACE_OVERLAY_EYE_DEPTH_EPSILON = 0.075F;
    private static final float SURFACE_OVERLAY_EYE_DEPTH_SOFTNESS = 0.325F;
    /**
     * Front pair sent to SurfaceFrontEpsilon and SurfaceFrontSoftness; the five-argument
     * beginParticleWaterCut passes these as defaults, so even the two-argument overload sends
     * them.
     */
    private static final float SURFACE_OVERLAY_FRONT_EYE_DEPTH_EPSILON = 0.045F;
    private static final float SURFACE_OVERLAY_FRONT_EYE_DEPTH_SOFTNESS = 0.140F;
    /**
     * Package-visible front epsilon that warmUpParticleShader sends with a front softness of 0, in
     * place of the surface-overlay front pair.
     */
    static final float NO_FRONT_EYE_DEPTH_CUT = 1_000_000.0F;

    /**
     * Offscreen framebuffer and its two attachments, each 0 while unallocated; width and height
     * equal their size, or 0 after deleteFramebuffer. framebufferBroken is set on any allocation
     * failure and nothing in this class clears it.
     */
    private static int framebuffer;
    private static int colorTexture;
    private static int depthTexture;
    private static int width;
    private static int height;
    private static boolean framebufferBroken;

    /**
     * Set by the reload listener; while null, ensureShader falls back to the running Minecraft
     * instance's resource manager.
     */
    private static IResourceManager shaderResourceManager;
    private static ShaderManager shaderManager;
    /**
     * Linked program id, 0 until ensureShader succeeds, and its uniform locations, each held at -1
     * while no program is loaded.
     */
    private static int program;
    private static int diffuseSamplerUniform = -1;
    private static int lightmapSamplerUniform = -1;
    private static int waterDepthSamplerUniform = -1;
    private static int waterMaskSamplerUniform = -1;
    private static int screenSizeUniform = -1;
    private static int depthEpsilonUniform = -1;
    private static int depthSoftnessUniform = -1;
    private static int surfaceFrontEpsilonUniform = -1;
    private static int surfaceFrontSoftnessUniform = -1;
    private static int requireWaterMaskUniform = -1;
    private static int cullSurfaceBackfaceUniform = -1;
    private static int alphaReferenceUniform = -1;
    private static int fogEnabledUniform = -1;
    /**
     * Once set, ensureShader is not retried and beginParticleWaterCut returns false, until
     * onShaderResourcesReload clears it.
     */
    private static boolean shaderBroken;

    /**
     * GL state saved by captureDepthPassState and replayed by restoreDepthPassState; the values
     * are meaningful only while captureStateReady is true.
     */
    private static int previousFramebuffer;
    private static int previousCaptureProgram;
    private static int previousCaptureActiveTexture = GL13.GL_TEXTURE0;
    /**
     * Reusable direct buffers for glGet queries, each cleared before use so reads start at index
     * 0; 16 entries exceed the four values any query here returns.
     */
    private static final IntBuffer VIEWPORT_SCRATCH = BufferUtils.createIntBuffer(16);
    private static final FloatBuffer FLOAT_SCRATCH = BufferUtils.createFloatBuffer(16);
    private static final ByteBuffer BOOL_SCRATCH = BufferUtils.createByteBuffer(16);
    private static int previousViewportX;
    private static int previousViewportY;
    private static int previousViewportWidth;
    private static int previousViewportHeight;
    private static boolean previousBlendEnabled;
    private static boolean previousTexture2DEnabled;
    private static boolean previousAlphaEnabled;
    private static boolean previousCullEnabled;
    private static boolean previousDepthEnabled;
    private static boolean previousDepthMask;
    private static int previousDepthFunc;
    private static float previousDepthRangeNear;
    private static float previousDepthRangeFar;
    private static boolean previousColorMaskRed;
    private static boolean previousColorMaskGreen;
    private static boolean previousColorMaskBlue;
    private static boolean previousColorMaskAlpha;
    private static float previousClearRed;
    private static float previousClearGreen;
    private static float previousClearBlue;
    private static float previousClearAlpha;
    private static float previousClearDepth;
    private static float previousColorRed;
    private static float previousColorGreen;
    private static float previousColorBlue;
    private static float previousColorAlpha;
    private static int previousDepthUnitBinding;
    private static boolean previousDepthUnitTexture2DEnabled;
    /**
     * captureStateReady keeps restore from replaying fields a failed capture never filled;
     * captureActive makes endWaterDepthCapture a no-op unless a begin succeeded.
     */
    private static boolean captureStateReady;
    private static boolean captureActive;

    /**
     * Kept apart from the capture fields, so the particle pass saving its program, active unit and
     * unit 2/3 state never overwrites what the depth pass saved.
     */
    private static int previousParticleProgram;
    private static int previousActiveTexture = GL13.GL_TEXTURE0;
    private static int previousParticleDepthUnitBinding;
    private static int previousParticleMaskUnitBinding;
    private static boolean previousParticleDepthUnitTexture2DEnabled;
    private static boolean previousParticleMaskUnitTexture2DEnabled;
    private static boolean particleTextureStateReady;
    private static boolean shaderActive;
    private static boolean reloadListenerRegistered;

    private BloodWaterDepthShader() {
    }

    /**
     * A manager that is not reloadable is skipped without setting the flag, so a later call with a
     * reloadable manager can still register; repeated calls register only once.
     */
    public static void registerResourceReloadListener(IResourceManager resourceManager) {
        if (reloadListenerRegistered || !(resourceManager instanceof IReloadableResourceManager)) {
            return;
        }

        reloadListenerRegistered = true;
        ((IReloadableResourceManager) resourceManager).func_110542_a(SHADER_RELOAD_LISTENER);
    }

    /**
     * Ends an active particle cut first, so the program is not deleted while in use and the saved
     * units are put back. It then stores the new manager, drops the program and clears
     * shaderBroken, so the next ensureShader builds from the reloaded resources.
     */
    private static void onShaderResourcesReload(IResourceManager resourceManager) {
        if (shaderActive) {
            endParticleWaterCut();
        }

        shaderResourceManager = resourceManager;
        deleteShader();
        shaderBroken = false;
    }

    /**
     * Allocates or resizes the offscreen targets to the current window size without drawing
     * anything; returns false once the framebuffer has been marked broken.
     */
    public static boolean warmUpFramebuffer(Minecraft minecraft) {
        if (minecraft == null || framebufferBroken) {
            return false;
        }

        // Clamped to 1 so a zero dimension still gives a valid texture size, for example 0x0
        // becomes 1x1.
        int targetWidth = Math.max(1, minecraft.field_71443_c);
        int targetHeight = Math.max(1, minecraft.field_71440_d);
        return ensureFramebuffer(targetWidth, targetHeight);
    }

    /**
     * Checks shaderBroken first, so a failed load is not retried on every call; otherwise loads
     * the program if it is not already cached.
     */
    public static boolean warmUpShader() {
        return !shaderBroken && ensureShader();
    }

    /**
     * Runs one complete capture around the given work. The finally block restores state even when
     * the work throws, and the exception still reaches the caller; null work gives an empty
     * capture.
     */
    public static boolean warmUpDepthCapture(Minecraft minecraft, Runnable hiddenCaptureWork) {
        if (!beginTranslucentLayerDepthCapture(minecraft)) {
            return false;
        }

        try {
            if (hiddenCaptureWork != null) {
                hiddenCaptureWork.run();
            }
            return true;
        } finally {
            endWaterDepthCapture();
        }
    }

    /**
     * Uses the default band, no mask requirement, no backface cull, and NO_FRONT_EYE_DEPTH_CUT
     * with softness 0 as the front pair, then always ends the cut in finally.
     */
    public static boolean warmUpParticleShader(
            Minecraft minecraft,
            float alphaReference,
            Runnable hiddenDrawWork
    ) {
        if (!beginParticleWaterCut(minecraft, alphaReference, DEFAULT_EYE_DEPTH_EPSILON, DEFAULT_EYE_DEPTH_SOFTNESS, false, NO_FRONT_EYE_DEPTH_CUT, 0.0F, false)) {
            return false;
        }

        try {
            if (hiddenDrawWork != null) {
                hiddenDrawWork.run();
            }
            return true;
        } finally {
            endParticleWaterCut();
        }
    }

    /**
     * Starts the depth capture for the translucent layer.  Pair with
     * {@link #endWaterDepthCapture()}.
     */
    public static boolean beginTranslucentLayerDepthCapture(Minecraft minecraft) {
        return beginDepthCapture(minecraft);
    }

    /**
     * Saves every state it changes, copies the bound framebuffer's depth over the current viewport
     * into depthTexture, then binds the offscreen framebuffer with a full-size viewport and clears
     * only its color. Because depthTexture is also that framebuffer's depth attachment, draws made
     * before endWaterDepthCapture are depth-tested against the copied scene depth, and with the
     * depth mask on and LEQUAL they also write into it.
     */
    private static boolean beginDepthCapture(Minecraft minecraft) {
        if (minecraft == null || framebufferBroken) {
            return false;
        }

        int targetWidth = Math.max(1, minecraft.field_71443_c);
        int targetHeight = Math.max(1, minecraft.field_71440_d);
        if (!ensureFramebuffer(targetWidth, targetHeight)) {
            return false;
        }

        try {
            captureDepthPassState();
            useProgramSafe(0);
            GlStateManager.func_179138_g(WATER_DEPTH_TEXTURE_UNIT);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, depthTexture);
            // Copies depth, since the destination has a depth format. The region starts at the
            // saved viewport origin and is clamped to the texture: with a 1920x1080 texture and a
            // 1920x1200 viewport, only 1080 rows are copied.
            GL11.glCopyTexSubImage2D(
                    GL11.GL_TEXTURE_2D,
                    0,
                    0,
                    0,
                    previousViewportX,
                    previousViewportY,
                    Math.min(width, previousViewportWidth),
                    Math.min(height, previousViewportHeight)
            );
            // Puts back unit 2's previous binding, so the depth texture is bound to that unit only
            // during the particle pass.
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, previousDepthUnitBinding);

            EXTFramebufferObject.glBindFramebufferEXT(EXTFramebufferObject.GL_FRAMEBUFFER_EXT, framebuffer);
            GL11.glViewport(0, 0, width, height);
            // Every GlStateManager and GL11 change from here down to the clear is undone in
            // restoreDepthPassState from the saved fields.
            GlStateManager.func_179084_k();
            GlStateManager.func_179090_x();
            GlStateManager.func_179118_c();
            GlStateManager.func_179129_p();
            GlStateManager.func_179126_j();
            GlStateManager.func_179132_a(true);
            GL11.glDepthFunc(GL11.GL_LEQUAL);
            GL11.glDepthRange(0.0D, 1.0D);
            GL11.glColorMask(true, true, true, true);
            // Clearing to zero alpha means any pixel not drawn in this pass reads as all-zero when
            // colorTexture is later sampled as the mask.
            GL11.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
            GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
            // Only color is cleared; clearing depth would erase the scene depth just copied into
            // the attachment.
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
            captureActive = true;
            return true;
        } catch (Throwable t) {
            framebufferBroken = true;
            captureActive = false;
            restoreDepthPassState();
            return false;
        }
    }

    /**
     * Can be called without checking; the flag is cleared before restoring, so a second call
     * cannot replay the state twice.
     */
    public static void endWaterDepthCapture() {
        if (!captureActive) {
            return;
        }

        captureActive = false;
        restoreDepthPassState();
    }

    /**
     * Records each piece of state beginDepthCapture changes. Unit 2's enable flag and binding are
     * per-unit, so they are read between GlStateManager calls given the depth unit and then the
     * unit active on entry; the general enable flags are read before that, on the entry unit.
     */
    private static void captureDepthPassState() {
        previousFramebuffer = GL11.glGetInteger(EXTFramebufferObject.GL_FRAMEBUFFER_BINDING_EXT);
        previousCaptureProgram = getCurrentProgramSafe();
        previousCaptureActiveTexture = getActiveTextureSafe();

        // GL_VIEWPORT returns x, y, width and height in that order.
        VIEWPORT_SCRATCH.clear();
        GL11.glGetInteger(GL11.GL_VIEWPORT, VIEWPORT_SCRATCH);
        previousViewportX = VIEWPORT_SCRATCH.get(0);
        previousViewportY = VIEWPORT_SCRATCH.get(1);
        previousViewportWidth = VIEWPORT_SCRATCH.get(2);
        previousViewportHeight = VIEWPORT_SCRATCH.get(3);

        previousBlendEnabled = GL11.glIsEnabled(GL11.GL_BLEND);
        previousTexture2DEnabled = GL11.glIsEnabled(GL11.GL_TEXTURE_2D);
        previousAlphaEnabled = GL11.glIsEnabled(GL11.GL_ALPHA_TEST);
        previousCullEnabled = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        previousDepthEnabled = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        previousDepthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        previousDepthFunc = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);

        FLOAT_SCRATCH.clear();
        GL11.glGetFloat(GL11.GL_DEPTH_RANGE, FLOAT_SCRATCH);
        previousDepthRangeNear = FLOAT_SCRATCH.get(0);
        previousDepthRangeFar = FLOAT_SCRATCH.get(1);

        BOOL_SCRATCH.clear();
        GL11.glGetBoolean(GL11.GL_COLOR_WRITEMASK, BOOL_SCRATCH);
        // Color mask values come back as bytes; any nonzero byte means the channel was writable.
        previousColorMaskRed = BOOL_SCRATCH.get(0) != 0;
        previousColorMaskGreen = BOOL_SCRATCH.get(1) != 0;
        previousColorMaskBlue = BOOL_SCRATCH.get(2) != 0;
        previousColorMaskAlpha = BOOL_SCRATCH.get(3) != 0;

        FLOAT_SCRATCH.clear();
        GL11.glGetFloat(GL11.GL_COLOR_CLEAR_VALUE, FLOAT_SCRATCH);
        previousClearRed = FLOAT_SCRATCH.get(0);
        previousClearGreen = FLOAT_SCRATCH.get(1);
        previousClearBlue = FLOAT_SCRATCH.get(2);
        previousClearAlpha = FLOAT_SCRATCH.get(3);

        previousClearDepth = GL11.glGetFloat(GL11.GL_DEPTH_CLEAR_VALUE);

        FLOAT_SCRATCH.clear();
        GL11.glGetFloat(GL11.GL_CURRENT_COLOR, FLOAT_SCRATCH);
        previousColorRed = FLOAT_SCRATCH.get(0);
        previousColorGreen = FLOAT_SCRATCH.get(1);
        previousColorBlue = FLOAT_SCRATCH.get(2);
        previousColorAlpha = FLOAT_SCRATCH.get(3);

        GlStateManager.func_179138_g(WATER_DEPTH_TEXTURE_UNIT);
        previousDepthUnitTexture2DEnabled = GL11.glIsEnabled(GL11.GL_TEXTURE_2D);
        previousDepthUnitBinding = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        GlStateManager.func_179138_g(previousCaptureActiveTexture);
        // Set last, so a capture that throws partway is never treated as complete by
        // restoreDepthPassState.
        captureStateReady = true;
    }

    /**
     * With a full capture, replays the saved state; without one, it only turns the color mask back
     * on. Both branches then rebind the previous framebuffer, viewport, program and active unit.
     * If anything throws, a fallback tries just the framebuffer and active unit, and the finally
     * block clears captureStateReady so stale values are never replayed.
     */
    private static void restoreDepthPassState() {
        try {
            if (captureStateReady) {
                GL11.glColorMask(
                        previousColorMaskRed,
                        previousColorMaskGreen,
                        previousColorMaskBlue,
                        previousColorMaskAlpha
                );
                GL11.glClearColor(previousClearRed, previousClearGreen, previousClearBlue, previousClearAlpha);
                GL11.glClearDepth(previousClearDepth);
                GL11.glDepthRange(previousDepthRangeNear, previousDepthRangeFar);
                GL11.glDepthFunc(previousDepthFunc);
                GlStateManager.func_179132_a(previousDepthMask);

                if (previousBlendEnabled) {
                    GlStateManager.func_179147_l();
                } else {
                    GlStateManager.func_179084_k();
                }

                if (previousAlphaEnabled) {
                    GlStateManager.func_179141_d();
                } else {
                    GlStateManager.func_179118_c();
                }

                if (previousCullEnabled) {
                    GlStateManager.func_179089_o();
                } else {
                    GlStateManager.func_179129_p();
                }

                if (previousDepthEnabled) {
                    GlStateManager.func_179126_j();
                } else {
                    GlStateManager.func_179097_i();
                }

                // Unit 2 is restored first and the entry unit reselected afterwards, because
                // previousTexture2DEnabled was read on the entry unit and has to be applied there.
                GlStateManager.func_179138_g(WATER_DEPTH_TEXTURE_UNIT);
                if (previousDepthUnitTexture2DEnabled) {
                    GlStateManager.func_179098_w();
                } else {
                    GlStateManager.func_179090_x();
                }
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, previousDepthUnitBinding);
                GlStateManager.func_179138_g(previousCaptureActiveTexture);

                if (previousTexture2DEnabled) {
                    GlStateManager.func_179098_w();
                } else {
                    GlStateManager.func_179090_x();
                }
                GlStateManager.func_179131_c(previousColorRed, previousColorGreen, previousColorBlue, previousColorAlpha);
            } else {
                GL11.glColorMask(true, true, true, true);
            }

            // Runs in both branches, since a partial capture still needs the offscreen framebuffer
            // unbound and the viewport put back.
            EXTFramebufferObject.glBindFramebufferEXT(EXTFramebufferObject.GL_FRAMEBUFFER_EXT, previousFramebuffer);
            GL11.glViewport(
                    previousViewportX,
                    previousViewportY,
                    previousViewportWidth,
                    previousViewportHeight
            );
            useProgramSafe(previousCaptureProgram);
            GlStateManager.func_179138_g(previousCaptureActiveTexture);
        } catch (Throwable ignored) {
            try {
                EXTFramebufferObject.glBindFramebufferEXT(EXTFramebufferObject.GL_FRAMEBUFFER_EXT, previousFramebuffer);
                GlStateManager.func_179138_g(previousCaptureActiveTexture);
            } catch (Throwable ignoredInner) {
            }
        } finally {
            captureStateReady = false;
        }
    }

    /**
     * These accessors expose the private tuning constants, so callers can pass them to the longer
     * beginParticleWaterCut overloads.
     */
    public static float defaultEyeDepthEpsilon() {
        return DEFAULT_EYE_DEPTH_EPSILON;
    }

    public static float defaultEyeDepthSoftness() {
        return DEFAULT_EYE_DEPTH_SOFTNESS;
    }

    public static float surfaceOverlayEyeDepthEpsilon() {
        return SURFACE_OVERLAY_EYE_DEPTH_EPSILON;
    }

    public static float surfaceOverlayEyeDepthSoftness() {
        return SURFACE_OVERLAY_EYE_DEPTH_SOFTNESS;
    }

    public static float surfaceOverlayFrontEyeDepthEpsilon() {
        return SURFACE_OVERLAY_FRONT_EYE_DEPTH_EPSILON;
    }

    public static float surfaceOverlayFrontEyeDepthSoftness() {
        return SURFACE_OVERLAY_FRONT_EYE_DEPTH_SOFTNESS;
    }

    /**
     * Default band, no mask requirement, then the surface-overlay front pair through the next
     * overload.
     */
    public static boolean beginParticleWaterCut(Minecraft minecraft, float alphaReference) {
        return beginParticleWaterCut(minecraft, alphaReference, DEFAULT_EYE_DEPTH_EPSILON, DEFAULT_EYE_DEPTH_SOFTNESS, false);
    }

    public static boolean beginParticleWaterCut(
            Minecraft minecraft,
            float alphaReference,
            float eyeDepthEpsilon,
            float eyeDepthSoftness,
            boolean requireWaterMask
    ) {
        return beginParticleWaterCut(minecraft, alphaReference, eyeDepthEpsilon, eyeDepthSoftness, requireWaterMask, SURFACE_OVERLAY_FRONT_EYE_DEPTH_EPSILON, SURFACE_OVERLAY_FRONT_EYE_DEPTH_SOFTNESS);
    }

    /**
     * Forwards with cullSurfaceBackface set to false.
     */
    public static boolean beginParticleWaterCut(
            Minecraft minecraft,
            float alphaReference,
            float eyeDepthEpsilon,
            float eyeDepthSoftness,
            boolean requireWaterMask,
            float surfaceFrontEpsilon,
            float surfaceFrontSoftness
    ) {
        return beginParticleWaterCut(
                minecraft,
                alphaReference,
                eyeDepthEpsilon,
                eyeDepthSoftness,
                requireWaterMask,
                surfaceFrontEpsilon,
                surfaceFrontSoftness,
                false
        );
    }

    /**
     * Requires the offscreen textures to exist, through an earlier capture or warm-up, but not an
     * active capture; it samples whatever depthTexture and colorTexture last received. It saves
     * the program, active unit and unit 2/3 state, installs the program, sets every uniform, binds
     * depth to unit 2 and the mask to unit 3, and leaves the diffuse sampler's unit active.
     */
    public static boolean beginParticleWaterCut(
            Minecraft minecraft,
            float alphaReference,
            float eyeDepthEpsilon,
            float eyeDepthSoftness,
            boolean requireWaterMask,
            float surfaceFrontEpsilon,
            float surfaceFrontSoftness,
            boolean cullSurfaceBackface
    ) {
        if (minecraft == null || depthTexture == 0 || colorTexture == 0 || shaderBroken) {
            return false;
        }

        if (!ensureShader()) {
            return false;
        }

        try {
            previousParticleProgram = getCurrentProgramSafe();
            previousActiveTexture = getActiveTextureSafe();
            captureParticleTextureState();

            GL20.glUseProgram(program);
            // Samplers take unit indexes, not GL enums: GL_TEXTURE2 becomes 2.
            GL20.glUniform1i(diffuseSamplerUniform, textureUnitIndex(OpenGlHelper.field_77478_a));
            GL20.glUniform1i(lightmapSamplerUniform, textureUnitIndex(OpenGlHelper.field_77476_b));
            GL20.glUniform1i(waterDepthSamplerUniform, textureUnitIndex(WATER_DEPTH_TEXTURE_UNIT));
            GL20.glUniform1i(waterMaskSamplerUniform, textureUnitIndex(WATER_MASK_TEXTURE_UNIT));
            // The texture size, which after ensureFramebuffer equals the clamped window
            // dimensions.
            GL20.glUniform2f(screenSizeUniform, width, height);
            // Negative inputs are clamped before upload, for example -0.01 is sent as 0.
            GL20.glUniform1f(depthEpsilonUniform, Math.max(0.0F, eyeDepthEpsilon));
            GL20.glUniform1f(depthSoftnessUniform, Math.max(0.0F, eyeDepthSoftness));
            GL20.glUniform1f(surfaceFrontEpsilonUniform, Math.max(0.0F, surfaceFrontEpsilon));
            GL20.glUniform1f(surfaceFrontSoftnessUniform, Math.max(0.0F, surfaceFrontSoftness));
            GL20.glUniform1i(requireWaterMaskUniform, requireWaterMask ? 1 : 0);
            GL20.glUniform1i(cullSurfaceBackfaceUniform, cullSurfaceBackface ? 1 : 0);
            GL20.glUniform1f(alphaReferenceUniform, Math.max(0.0F, alphaReference));
            // Fog is sampled once at begin, so toggling fog during the cut is not seen by the
            // shader.
            GL20.glUniform1i(fogEnabledUniform, GL11.glIsEnabled(GL11.GL_FOG) ? 1 : 0);

            GlStateManager.func_179138_g(WATER_DEPTH_TEXTURE_UNIT);
            GlStateManager.func_179098_w();
            GlStateManager.func_179144_i(depthTexture);
            GlStateManager.func_179138_g(WATER_MASK_TEXTURE_UNIT);
            GlStateManager.func_179098_w();
            GlStateManager.func_179144_i(colorTexture);
            GlStateManager.func_179138_g(OpenGlHelper.field_77478_a);

            shaderActive = true;
            return true;
        } catch (Throwable t) {
            shaderBroken = true;
            restoreParticleTextureState();
            useProgramSafe(previousParticleProgram);
            return false;
        }
    }

    /**
     * No-op unless a begin succeeded. The program is restored first, falling back to program 0 if
     * that fails, then the unit 2/3 state and the active unit.
     */
    public static void endParticleWaterCut() {
        if (!shaderActive) {
            return;
        }

        shaderActive = false;
        try {
            GL20.glUseProgram(previousParticleProgram);
        } catch (Throwable ignored) {
            useProgramSafe(0);
        }
        restoreParticleTextureState();
    }

    /**
     * Same per-unit pattern as captureDepthPassState: read units 2 and 3, then return to the unit
     * saved in previousActiveTexture; the ready flag is set only after every read has succeeded.
     */
    private static void captureParticleTextureState() {
        GlStateManager.func_179138_g(WATER_DEPTH_TEXTURE_UNIT);
        previousParticleDepthUnitTexture2DEnabled = GL11.glIsEnabled(GL11.GL_TEXTURE_2D);
        previousParticleDepthUnitBinding = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);

        GlStateManager.func_179138_g(WATER_MASK_TEXTURE_UNIT);
        previousParticleMaskUnitTexture2DEnabled = GL11.glIsEnabled(GL11.GL_TEXTURE_2D);
        previousParticleMaskUnitBinding = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);

        GlStateManager.func_179138_g(previousActiveTexture);
        particleTextureStateReady = true;
    }

    /**
     * Without a saved state, both units are bound to 0 rather than left holding this class's
     * textures. If any call throws, the fallback selects the diffuse sampler's unit, and the ready
     * flag is always cleared.
     */
    private static void restoreParticleTextureState() {
        try {
            if (particleTextureStateReady) {
                GlStateManager.func_179138_g(WATER_DEPTH_TEXTURE_UNIT);
                if (previousParticleDepthUnitTexture2DEnabled) {
                    GlStateManager.func_179098_w();
                } else {
                    GlStateManager.func_179090_x();
                }
                GlStateManager.func_179144_i(previousParticleDepthUnitBinding);

                GlStateManager.func_179138_g(WATER_MASK_TEXTURE_UNIT);
                if (previousParticleMaskUnitTexture2DEnabled) {
                    GlStateManager.func_179098_w();
                } else {
                    GlStateManager.func_179090_x();
                }
                GlStateManager.func_179144_i(previousParticleMaskUnitBinding);
            } else {
                GlStateManager.func_179138_g(WATER_DEPTH_TEXTURE_UNIT);
                GlStateManager.func_179144_i(0);
                GlStateManager.func_179138_g(WATER_MASK_TEXTURE_UNIT);
                GlStateManager.func_179144_i(0);
            }
            GlStateManager.func_179138_g(previousActiveTexture);
        } catch (Throwable ignored) {
            try {
                GlStateManager.func_179138_g(OpenGlHelper.field_77478_a);
            } catch (Throwable ignoredInner) {
            }
        } finally {
            particleTextureStateReady = false;
        }
    }

    /**
     * Reuses the targets when all three ids are set and the size matches; otherwise deletes them
     * and rebuilds at the new size, so a resize from 854x480 to 1280x720 reallocates both
     * textures. Setup binds textures on unit 2 and binds the new framebuffer, so both bindings are
     * saved and restored. An incomplete status or any exception deletes everything and sets
     * framebufferBroken.
     */
    private static boolean ensureFramebuffer(int targetWidth, int targetHeight) {
        if (framebuffer != 0
                && depthTexture != 0
                && colorTexture != 0
                && width == targetWidth
                && height == targetHeight) {
            return true;
        }

        deleteFramebuffer();
        // Stored before allocation; every failure path calls deleteFramebuffer, which sets them
        // back to 0.
        width = targetWidth;
        height = targetHeight;

        int previousActiveTexture = getActiveTextureSafe();
        int previousBoundFramebuffer = 0;
        int previousDepthUnitBinding = 0;
        // Defaults the catch block uses if the state queries themselves throw.
        boolean previousDepthUnitTexture2DEnabled = true;
        try {
            previousBoundFramebuffer = GL11.glGetInteger(EXTFramebufferObject.GL_FRAMEBUFFER_BINDING_EXT);
            GlStateManager.func_179138_g(WATER_DEPTH_TEXTURE_UNIT);
            previousDepthUnitTexture2DEnabled = GL11.glIsEnabled(GL11.GL_TEXTURE_2D);
            previousDepthUnitBinding = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);

            framebuffer = EXTFramebufferObject.glGenFramebuffersEXT();
            colorTexture = GL11.glGenTextures();
            depthTexture = GL11.glGenTextures();

            GlStateManager.func_179138_g(WATER_DEPTH_TEXTURE_UNIT);
            setFramebufferTextureParameters(colorTexture);
            // Null data allocates RGBA8 storage without uploading anything; this texture later
            // serves as the mask.
            GL11.glTexImage2D(
                    GL11.GL_TEXTURE_2D,
                    0,
                    GL11.GL_RGBA8,
                    width,
                    height,
                    0,
                    GL11.GL_RGBA,
                    GL11.GL_UNSIGNED_BYTE,
                    (java.nio.ByteBuffer) null
            );

            setFramebufferTextureParameters(depthTexture);
            // Compare mode off makes the sampler return stored depth values instead of comparison
            // results.
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_COMPARE_MODE, GL11.GL_NONE);
            GL11.glTexImage2D(
                    GL11.GL_TEXTURE_2D,
                    0,
                    GL14.GL_DEPTH_COMPONENT24,
                    width,
                    height,
                    0,
                    GL11.GL_DEPTH_COMPONENT,
                    GL11.GL_FLOAT,
                    (java.nio.ByteBuffer) null
            );
            // Unbinds the texture before attaching, leaving unit 2 empty until its saved binding
            // is put back below.
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);

            EXTFramebufferObject.glBindFramebufferEXT(EXTFramebufferObject.GL_FRAMEBUFFER_EXT, framebuffer);
            EXTFramebufferObject.glFramebufferTexture2DEXT(
                    EXTFramebufferObject.GL_FRAMEBUFFER_EXT,
                    EXTFramebufferObject.GL_COLOR_ATTACHMENT0_EXT,
                    GL11.GL_TEXTURE_2D,
                    colorTexture,
                    0
            );
            EXTFramebufferObject.glFramebufferTexture2DEXT(
                    EXTFramebufferObject.GL_FRAMEBUFFER_EXT,
                    EXTFramebufferObject.GL_DEPTH_ATTACHMENT_EXT,
                    GL11.GL_TEXTURE_2D,
                    depthTexture,
                    0
            );

            // Status is read while the new framebuffer is still bound, since the check applies to
            // the current binding.
            int status = EXTFramebufferObject.glCheckFramebufferStatusEXT(EXTFramebufferObject.GL_FRAMEBUFFER_EXT);
            EXTFramebufferObject.glBindFramebufferEXT(EXTFramebufferObject.GL_FRAMEBUFFER_EXT, previousBoundFramebuffer);
            GlStateManager.func_179138_g(WATER_DEPTH_TEXTURE_UNIT);
            if (previousDepthUnitTexture2DEnabled) {
                GlStateManager.func_179098_w();
            } else {
                GlStateManager.func_179090_x();
            }
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, previousDepthUnitBinding);
            GlStateManager.func_179138_g(previousActiveTexture);

            if (status == EXTFramebufferObject.GL_FRAMEBUFFER_COMPLETE_EXT) {
                return true;
            }

            deleteFramebuffer();
            framebufferBroken = true;
            return false;
        } catch (Throwable t) {
            try {
                EXTFramebufferObject.glBindFramebufferEXT(EXTFramebufferObject.GL_FRAMEBUFFER_EXT, previousBoundFramebuffer);
            } catch (Throwable ignored) {
            }
            try {
                GlStateManager.func_179138_g(WATER_DEPTH_TEXTURE_UNIT);
                if (previousDepthUnitTexture2DEnabled) {
                    GlStateManager.func_179098_w();
                } else {
                    GlStateManager.func_179090_x();
                }
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, previousDepthUnitBinding);
                GlStateManager.func_179138_g(previousActiveTexture);
            } catch (Throwable ignored) {
            }
            deleteFramebuffer();
            framebufferBroken = true;
            return false;
        }
    }

    /**
     * Nearest filtering keeps depth and mask values from being blended across neighbouring texels,
     * and edge clamping keeps border samples on real pixels.
     */
    private static void setFramebufferTextureParameters(int texture) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
    }

    /**
     * Loads once and caches, returning true at once while program is nonzero. A false
     * OpenGlHelper.field_148824_g marks the shader broken without trying. Otherwise it builds a
     * ShaderManager and rejects a zero id, a failed link, or any of the thirteen uniforms being
     * absent (location -1). Only thrown exceptions are logged; the other failures are silent.
     */
    private static boolean ensureShader() {
        if (program != 0) {
            return true;
        }
        if (!OpenGlHelper.field_148824_g) {
            shaderBroken = true;
            return false;
        }

        try {
            IResourceManager resourceManager = shaderResourceManager;
            if (resourceManager == null) {
                Minecraft minecraft = Minecraft.func_71410_x();
                resourceManager = minecraft.func_110442_L();
            }

            // Make sure the static shader link helper exists before the program is loaded.
            ShaderLinkHelper.func_148076_a();

            shaderManager = new ShaderManager(resourceManager, SHADER_PROGRAM);
            program = shaderManager.func_147986_h();
            if (program == 0) {
                deleteShader();
                shaderBroken = true;
                return false;
            }

            // Checked after the id, because a nonzero id can still belong to a program that failed
            // to link.
            if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
                deleteShader();
                shaderBroken = true;
                return false;
            }

            diffuseSamplerUniform = GL20.glGetUniformLocation(program, "DiffuseSampler");
            lightmapSamplerUniform = GL20.glGetUniformLocation(program, "LightmapSampler");
            waterDepthSamplerUniform = GL20.glGetUniformLocation(program, "WaterDepthSampler");
            waterMaskSamplerUniform = GL20.glGetUniformLocation(program, "WaterMaskSampler");
            screenSizeUniform = GL20.glGetUniformLocation(program, "ScreenSize");
            depthEpsilonUniform = GL20.glGetUniformLocation(program, "DepthEpsilon");
            depthSoftnessUniform = GL20.glGetUniformLocation(program, "DepthSoftness");
            surfaceFrontEpsilonUniform = GL20.glGetUniformLocation(program, "SurfaceFrontEpsilon");
            surfaceFrontSoftnessUniform = GL20.glGetUniformLocation(program, "SurfaceFrontSoftness");
            requireWaterMaskUniform = GL20.glGetUniformLocation(program, "RequireWaterMask");
            cullSurfaceBackfaceUniform = GL20.glGetUniformLocation(program, "CullSurfaceBackface");
            alphaReferenceUniform = GL20.glGetUniformLocation(program, "AlphaRef");
            fogEnabledUniform = GL20.glGetUniformLocation(program, "FogEnabled");

            // GL also reports -1 for uniforms the compiler removed as unused, so a shader that
            // ignores any input is rejected here as well.
            if (diffuseSamplerUniform < 0
                    || lightmapSamplerUniform < 0
                    || waterDepthSamplerUniform < 0
                    || waterMaskSamplerUniform < 0
                    || screenSizeUniform < 0
                    || depthEpsilonUniform < 0
                    || depthSoftnessUniform < 0
                    || surfaceFrontEpsilonUniform < 0
                    || surfaceFrontSoftnessUniform < 0
                    || requireWaterMaskUniform < 0
                    || cullSurfaceBackfaceUniform < 0
                    || alphaReferenceUniform < 0
                    || fogEnabledUniform < 0) {
                deleteShader();
                shaderBroken = true;
                return false;
            }

            return true;
        } catch (Throwable t) {
            deleteShader();
            shaderBroken = true;
            ExtraGore.LOGGER.error("Could not load shader program " + SHADER_PROGRAM + '.', t);
            return false;
        }
    }

    /**
     * Each object is deleted in its own try, so one failing delete does not leave the others
     * allocated; ids are zeroed even on failure. Zeroing width and height also keeps
     * ensureFramebuffer's reuse check from matching.
     */
    private static void deleteFramebuffer() {
        if (framebuffer != 0) {
            try {
                EXTFramebufferObject.glDeleteFramebuffersEXT(framebuffer);
            } catch (Throwable ignored) {
            }
            framebuffer = 0;
        }
        if (colorTexture != 0) {
            try {
                GL11.glDeleteTextures(colorTexture);
            } catch (Throwable ignored) {
            }
            colorTexture = 0;
        }
        if (depthTexture != 0) {
            try {
                GL11.glDeleteTextures(depthTexture);
            } catch (Throwable ignored) {
            }
            depthTexture = 0;
        }
        width = 0;
        height = 0;
    }

    /**
     * When a ShaderManager exists, it is asked to release the program; a bare id is deleted
     * directly. Either way, program and every location go back to their unloaded values.
     */
    private static void deleteShader() {
        if (shaderManager != null) {
            try {
                shaderManager.func_147988_a();
            } catch (Throwable ignored) {
            }
            shaderManager = null;
        } else if (program != 0) {
            try {
                GL20.glDeleteProgram(program);
            } catch (Throwable ignored) {
            }
        }
        program = 0;
        diffuseSamplerUniform = -1;
        lightmapSamplerUniform = -1;
        waterDepthSamplerUniform = -1;
        waterMaskSamplerUniform = -1;
        screenSizeUniform = -1;
        depthEpsilonUniform = -1;
        depthSoftnessUniform = -1;
        surfaceFrontEpsilonUniform = -1;
        surfaceFrontSoftnessUniform = -1;
        requireWaterMaskUniform = -1;
        cullSurfaceBackfaceUniform = -1;
        alphaReferenceUniform = -1;
        fogEnabledUniform = -1;
    }

    /**
     * Converts a GL unit enum to its index, for example GL_TEXTURE3 gives 3; a value below
     * GL_TEXTURE0 gives 0.
     */
    private static int textureUnitIndex(int glTextureUnit) {
        return Math.max(0, glTextureUnit - GL13.GL_TEXTURE0);
    }

    /**
     * Returns 0 on failure, so a later restore falls back to unbinding the program.
     */
    private static int getCurrentProgramSafe() {
        try {
            return GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Falls back to the diffuse sampler's unit when the query fails.
     */
    private static int getActiveTextureSafe() {
        try {
            return GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        } catch (Throwable ignored) {
            return OpenGlHelper.field_77478_a;
        }
    }

    /**
     * Swallows failures, so restore paths can keep going after one GL call fails.
     */
    private static void useProgramSafe(int programId) {
        try {
            GL20.glUseProgram(programId);
        } catch (Throwable ignored) {
        }
    }
}
