/*
 * Renders blood into an off-screen framebuffer that holds a color image and a two-channel float
 * distance image, then blends that layer with a fullscreen triangle into the main target or into a
 * texture that a shader-pack program is about to read. beginFrame resets the per-frame flags and
 * prepare builds programs and images ahead of time. bind and release bracket blood draws and set
 * pending. compositeAfterAtmosphere, compositeBeforeTemporal and composite each try to consume
 * pending at a different point of the pack pipeline. The underwater and native-scene paths build
 * rewritten copies of pack programs (UnderwaterProgram), cache them per pack program id, and drop
 * them when ShaderAdapters.generation changes. All state is static, and most methods save and
 * restore the GL bindings they change.
 */
package com.galvevo.extragore.compatibility.shader.common.layer;

import com.galvevo.extragore.compatibility.shader.common.ShaderAdapter;
import com.galvevo.extragore.compatibility.shader.common.ShaderAdapters;
import com.galvevo.extragore.compatibility.shader.common.ShaderPipeline;
import com.galvevo.extragore.compatibility.shader.common.motion.ShaderGpuMotion;
import com.galvevo.extragore.compatibility.shader.common.motion.ShaderMotion;
import com.galvevo.extragore.compatibility.shader.common.program.ShaderAssets;
import com.galvevo.extragore.compatibility.shader.common.program.ShaderUniforms;
import com.galvevo.extragore.compatibility.shader.common.shadow.ShaderNativeShadow;
import com.galvevo.extragore.particle.BloodParticleHandler;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.material.FogType;

import org.lwjgl.opengl.ARBDrawBuffersBlend;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL32;
import org.lwjgl.opengl.GL33;
import org.lwjgl.opengl.GL40;
import org.lwjgl.system.MemoryStack;

/**
 * Off-screen blood layer: blood draws are captured into owned color and
 * distance images, which are then composited into the main target or into
 * shader-pack scene textures.
 */
public final class ShaderLayer {
  /**
   * The layer's own framebuffer. From allocate onward, color sits on attachment 0 and distances on
   * attachment 1. The depth attachment is borrowed per draw by bind or a refraction scope, and
   * release or close detaches it again.
   */
  private static int framebuffer;
  private static int color;
  /**
   * RG32F image cleared to 1.0 in every channel. Refraction scopes blend into it with GL_MIN, so
   * each pixel keeps the smallest value written to it.
   */
  private static int distances;
  private static int width;
  private static int height;
  private static int program;
  private static int vao;
  /**
   * Depth textures read from ShaderPipeline on each bind and sampled by the composites. Most
   * target checks refuse them as outputs so a texture is never read and written in one draw;
   * publishFogDepth instead requires its target to equal sceneDepth.
   */
  private static int sceneDepth;
  private static int opaqueDepth;
  /**
   * Set by bind once blood may be in the layer, and cleared by whichever composite path consumes
   * it first. composite() clears it unconditionally as the last fallback.
   */
  private static boolean pending;
  /**
   * True once the layer images were cleared this frame, so later binds keep adding blood instead
   * of wiping earlier batches. allocate resets it whenever the images are recreated.
   */
  private static boolean cleared;
  private static boolean drawing;
  /**
   * Captured at bind: true when water rendering is on and the pipeline reports underwater. It
   * selects the opaque depth for drawing and routes the underwater composite paths.
   */
  private static boolean immersed;
  /**
   * Starts true, so the first beginFrame with water rendering on does not reset ShaderColorTarget.
   * Any later change of either toggle does reset it.
   */
  private static boolean waterRendering = true;
  private static boolean glassRendering;
  /**
   * refractionPrepared means the images were cleared for refraction this frame. refractionReady
   * means a scope completed and its images may be sampled. refractionFailed blocks further scopes
   * until the next beginFrame.
   */
  private static boolean refractionPrepared;
  private static boolean refractionReady;
  private static boolean refractionFailed;
  /**
   * Scratch arrays for saving texture and sampler bindings, units 0–4 in compositeTo and units 0–2
   * in publishFogDepth. Neither method calls the other, so one array serves both.
   */
  private static final int[] previousTextures = new int[5];
  private static final int[] previousSamplers = new int[5];
  /**
   * Uniform locations of the composite program, looked up once per link in prepareProgram.
   */
  private static int layerSampler;
  private static int distanceSampler;
  private static int sceneSampler;
  private static int opaqueSampler;
  private static int projectionSampler;
  private static int projectionProbe;
  private static int canonicalInverse;
  private static int outputExponent;
  private static int outputScale;
  /**
   * A value of 0 selects an RGBA8 layer that is composited with exponent 1. Any other value
   * selects RGBA16F and reaches the shader as value/2.2, so 2 gives about 0.909.
   */
  private static int sceneColorExponent;
  private static int colorFormat;
  /**
   * The composite shader receives 1/scale, so a scale of 4 writes a quarter of the layer value. It
   * is reset to 1 whenever the exponent is 0.
   */
  private static float sceneColorScale = 1f;
  /**
   * The mode chosen when the layer is cleared. At most one of these two flags is true, and bind
   * discards the layer if the adapter stops supporting the chosen mode.
   */
  private static boolean transparencyLayer;
  private static boolean nativeSceneInputLayer;
  private static boolean observedNativeSceneInput;
  private static boolean samplersConfigured;
  /**
   * Counters exposed through getters. composites counts every layer draw; the other two count
   * which path consumed the layer.
   */
  private static long composites;
  private static long temporalComposites;
  /**
   * The adapter generation that the temporalSamplers cache belongs to. MIN_VALUE forces a clear on
   * first use.
   */
  private static long temporalGeneration = Long.MIN_VALUE;
  private static int temporalFramebuffer;
  /**
   * Maps a pack program id to its scene sampler location, or -1 when the adapter names no usable
   * sampler. The map is capped at 128 entries; programs not yet seen beyond that are skipped.
   */
  private static final Map<Integer, Integer> temporalSamplers = new HashMap<>();
  /**
   * Maps a pack program id to the draw-buffer slot the adapter reports as its atmosphere output. A
   * negative slot means the program has none.
   */
  private static final Map<Integer, Integer> atmosphereOutputs = new HashMap<>();
  private static long atmosphereGeneration = Long.MIN_VALUE;
  private static long atmosphereComposites;
  /**
   * Whether the last probed pack target accepted the HDR composite in atmosphereGeneration. bind
   * reads it to decide whether the next layer is HDR.
   */
  private static boolean atmosphereReady;
  /**
   * Fog depth program and its threshold uniform location, built lazily next to the composite
   * program.
   */
  private static int fogDepthProgram;
  private static int fogDepthThreshold;
  private static boolean fogDepthPublished;
  /**
   * Incremented by each non-shadow beginFrame. Captures stamped with an older frame count as stale
   * in canDraw and in the underwater checks.
   */
  private static long layerFrame;
  private static long underwaterGeneration = Long.MIN_VALUE;
  /**
   * Rewritten programs cached per pack program. A null value records that no rewrite applies, and
   * containsKey then stops retries. Each of these maps holds at most 128 entries.
   */
  private static final Map<Integer, UnderwaterProgram> underwaterPrograms = new HashMap<>();
  private static final Map<Integer, Integer> underwaterConsumers = new HashMap<>();
  private static final Map<Integer, Integer> atmosphereBloomOutputs = new HashMap<>();
  private static final Map<Integer, Integer> underwaterCorrectionSamplers = new HashMap<>();
  /**
   * Per-frame routing chosen by prepareUnderwaterLayer: the captured program, the pack program
   * that consumes it, and the textures behind its output slot and bloom slot.
   */
  private static UnderwaterProgram underwaterReady;
  private static int underwaterConsumer;
  private static int underwaterTarget;
  private static int atmosphereBloomTarget;
  /**
   * The pack program whose sampler receives the correction pass. A nonzero value makes the first
   * compositeUnderwater use phase 0 and leaves phase 1 to correctUnderwaterLayer.
   */
  private static int underwaterCorrectionSource;
  private static boolean underwaterCorrectionPending;
  private static boolean underwaterCorrectionDrawing;
  private static final Map<Integer, UnderwaterProgram> nativeScenePrograms = new HashMap<>();
  /**
   * The rewritten program currently swapped in by beginNativeSceneDraw. It stays set until
   * endNativeSceneDraw restores the pack program and bindings.
   */
  private static UnderwaterProgram nativeSceneDrawing;
  /**
   * The layerFrame in which the layer was composited as native scene input. beginNativeSceneDraw
   * only captures in that same frame unless early input mode applies.
   */
  private static long nativeSceneFrame = Long.MIN_VALUE;
  /**
   * The active texture unit saved before a native scene swap and restored by endNativeSceneDraw.
   */
  private static int nativeSceneActiveTexture;

  private ShaderLayer() {}

  public static int framebuffer() { return framebuffer; }
  public static int colorTexture() { return color; }
  public static boolean pending() { return pending; }
  /** True while the layer framebuffer is bound for blood draws. */
  public static boolean drawing() { return drawing; }

  /**
   * Returns 0 while blood is being drawn or before a scope has completed this frame, so callers
   * never sample images that are still render targets.
   */
  public static int refractionColor() {
    return refractionReady && !drawing ? color : 0;
  }

  public static int refractionDistances() {
    return refractionReady && !drawing ? distances : 0;
  }

  /**
   * The failed flag is only cleared by the next beginFrame, so beginRefraction refuses every
   * further scope in this frame.
   */
  public static void invalidateRefraction() {
    refractionFailed = true;
    refractionReady = false;
    refractionPrepared = false;
  }
  public static long composites() { return composites; }
  public static long temporalComposites() { return temporalComposites; }
  public static long atmosphereComposites() { return atmosphereComposites; }
  public static int sceneColorExponent() { return sceneColorExponent; }
  /**
   * Requires an atmosphere probe accepted in the current generation and a nonzero adapter
   * exponent. It also needs one of two cases: not underwater with FogType.NONE, or water fog with
   * water rendering enabled and adapter underwater support.
   */
  public static boolean nativeSceneReady() {
    ShaderAdapter adapter = ShaderAdapters.current();
    FogType fog = Minecraft.m_91087_().f_91063_.m_109153_().m_167685_();
    return atmosphereReady && atmosphereGeneration == ShaderAdapters.generation()
        && adapter.sceneColorExponent() != 0
        && (!ShaderPipeline.underwater() && fog == FogType.NONE
            || ShaderPipeline.waterRenderingEnabled() && fog == FogType.WATER
                && adapter.nativeUnderwater());
  }

  /**
   * Uses the same generation and readiness checks as nativeSceneReady, limited to the water-fog
   * case.
   */
  public static boolean nativeUnderwater() {
    return ShaderPipeline.waterRenderingEnabled() && atmosphereReady
        && atmosphereGeneration == ShaderAdapters.generation()
        && ShaderAdapters.current().nativeUnderwater()
        && Minecraft.m_91087_().f_91063_.m_109153_().m_167685_()
            == FogType.WATER;
  }

  /**
   * Exposed only while drawing under water or submerged from air. In those cases bind attached
   * another depth, the blood depth or the opaque depth, so the scene depth is free to sample.
   */
  public static int sceneDepth() {
    return drawing && (immersed || ShaderPipeline.submergedFromAir()) ? sceneDepth : 0;
  }

  /**
   * Shadow passes return at once, so per-frame state survives them.
   */
  public static void beginFrame() {
    if (ShaderPipeline.shadowPass()) return;
    // Restores any swapped-in pack program before the flags it depends on are reset.
    endNativeSceneDraw();
    boolean nextWaterRendering = ShaderPipeline.waterRenderingEnabled();
    boolean nextGlassRendering = ShaderPipeline.glassRenderingEnabled();
    if (waterRendering != nextWaterRendering || glassRendering != nextGlassRendering) {
      ShaderColorTarget.reset();
      waterRendering = nextWaterRendering;
      glassRendering = nextGlassRendering;
    }
    // Layer content, refraction, fog depth publication and underwater routing only live for one
    // frame and are all discarded here.
    nativeSceneFrame = Long.MIN_VALUE;
    drawing = false;
    cleared = false;
    pending = false;
    refractionFailed = false;
    refractionReady = false;
    refractionPrepared = false;
    fogDepthPublished = false;
    layerFrame++;
    underwaterReady = null;
    atmosphereBloomTarget = 0;
    underwaterTarget = 0;
    underwaterConsumer = 0;
    underwaterCorrectionDrawing = false;
    underwaterCorrectionPending = false;
    // A new adapter generation means new pack programs, so every rewritten copy is closed and
    // forgotten.
    if (underwaterGeneration != ShaderAdapters.generation()) {
      clearUnderwaterPrograms();
      underwaterGeneration = ShaderAdapters.generation();
    }
    ShaderAdapters.current().beginFrame();
  }

  /**
   * Compiles the layer programs and allocates the layer images ahead of the
   * first blood draw, restoring the GL bindings it touches.
   */
  public static void prepare() {
    // Warm-up is skipped while any capture, composite or program swap is in flight, because
    // allocate may delete and recreate images that are still bound.
    if (pending || drawing || refractionPrepared || refractionReady
        || underwaterCorrectionPending || underwaterCorrectionDrawing
        || nativeSceneDrawing != null || ShaderPipeline.shadowPass()) return;
    // Nothing is left to do once both programs exist and either the images exist or capture is
    // unsupported.
    if (program != 0 && fogDepthProgram != 0
        && (framebuffer != 0 || !ShaderWaterDepthProgram.captureSupported())) {
      return;
    }
    // Bindings saved here are restored in the finally block, even when compiling or allocating
    // throws.
    int previousProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
    int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
    int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
    int texture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
    int unpack = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
    // allocate reads sceneColorExponent to pick the format, and deleteImages and allocate
    // overwrite the correction source and cleared. All three are put back afterwards.
    int exponent = sceneColorExponent;
    int correctionSource = underwaterCorrectionSource;
    boolean previousCleared = cleared;
    try {
      prepareProgram();
      prepareFogDepthProgram();
      if (framebuffer != 0 || !ShaderWaterDepthProgram.captureSupported()) return;
      // Images are sized from the opaque depth texture. A missing texture or an empty size leaves
      // allocation to a later bind.
      int depth = ShaderPipeline.opaqueDepthTexture();
      if (depth == 0) return;
      GL11.glBindTexture(GL11.GL_TEXTURE_2D, depth);
      int nextWidth = GL11.glGetTexLevelParameteri(
          GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
      int nextHeight = GL11.glGetTexLevelParameteri(
          GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
      if (nextWidth <= 0 || nextHeight <= 0) return;
      // While a pixel unpack buffer is bound, the null data pointer of glTexImage2D is read as
      // offset 0 into that buffer. Unbinding it makes the call only allocate storage.
      GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
      // Forcing 1 makes allocate choose RGBA16F for the warm-up images.
      sceneColorExponent = 1;
      allocate(nextWidth, nextHeight);
    } finally {
      sceneColorExponent = exponent;
      underwaterCorrectionSource = correctionSource;
      cleared = previousCleared;
      GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, unpack);
      GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
      GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
      GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
      GlStateManager._glUseProgram(previousProgram);
    }
  }

  /**
   * Binds the layer framebuffer with the right depth attached, clearing the images on the first
   * bind after they were reset. Must be paired with release.
   */
  static void bind() {
    // The refraction result is about to be overwritten with blood.
    refractionReady = false;
    refractionPrepared = false;
    immersed = ShaderPipeline.waterRenderingEnabled() && ShaderPipeline.underwater();
    ShaderAdapter adapter = ShaderAdapters.current();
    // A layer cleared for native transparency or native scene input is dropped, content and all,
    // when the adapter no longer supports that mode or reports exponent 0. It is then cleared and
    // classified again below.
    if (cleared
        && (transparencyLayer && !adapter.nativeTransparency()
            || nativeSceneInputLayer && (!adapter.nativeSceneInput()
                || adapter.sceneColorExponent() == 0))) {
      cleared = false;
      pending = false;
    }
    if (!cleared) {
      FogType cameraFog = Minecraft.m_91087_().f_91063_.m_109153_().m_167685_();
      // The mode is fixed at the first bind after a clear. In air with FogType.NONE and an
      // accepted probe in this generation, the adapter exponent is used. Underwater without
      // nativeUnderwater, it is 0, and the layer later falls back to the main target.
      sceneColorExponent = atmosphereReady
          && atmosphereGeneration == ShaderAdapters.generation()
          && (!immersed && cameraFog == FogType.NONE || nativeUnderwater())
              ? ShaderAdapters.current().sceneColorExponent() : 0;
      sceneColorScale = sceneColorExponent == 0 ? 1f
          : ShaderAdapters.current().sceneColorScale();
      transparencyLayer = sceneColorExponent != 0
          && ShaderAdapters.current().nativeTransparency();
      nativeSceneInputLayer = sceneColorExponent != 0 && !transparencyLayer
          && adapter.nativeSceneInput();
    }
    sceneDepth = ShaderPipeline.sceneDepthTexture();
    opaqueDepth = ShaderPipeline.opaqueDepthTexture();
    int bloodDepth = ShaderWaterDepth.bloodDepth();
    // Depth priority: the ShaderWaterDepth blood depth if nonzero, else the scene depth in air,
    // else the opaque depth when immersed or submerged from air. A zero result throws before any
    // state changes.
    int depth = bloodDepth != 0 ? bloodDepth
        : !immersed && !ShaderPipeline.submergedFromAir() ? sceneDepth : opaqueDepth;
    if (depth == 0) throw new IllegalStateException("Native scene depth unavailable");

    // The layer size follows the chosen depth texture, so the color images and the depth
    // attachment match pixel for pixel.
    int oldTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
    int nextWidth, nextHeight;
    GL11.glBindTexture(GL11.GL_TEXTURE_2D, depth);
    try {
      nextWidth = GL11.glGetTexLevelParameteri(
          GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
      nextHeight = GL11.glGetTexLevelParameteri(
          GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
    } finally {
      GL11.glBindTexture(GL11.GL_TEXTURE_2D, oldTexture);
    }
    // Unbound around allocate for the same reason as in prepare.
    int unpack = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
    GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
    try {
      allocate(nextWidth, nextHeight);
    } finally {
      GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, unpack);
    }

    // The draw framebuffer is left bound to the layer on return. Neither bind nor release restores
    // the previous binding.
    GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, framebuffer);
    GL32.glFramebufferTexture(
        GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, depth, 0);
    try (MemoryStack stack = MemoryStack.stackPush()) {
      GL20.glDrawBuffers(stack.ints(GL30.GL_COLOR_ATTACHMENT0, GL30.GL_COLOR_ATTACHMENT1));
    }
    // An incomplete framebuffer throws before pending and drawing are set.
    if (GL30.glCheckFramebufferStatus(GL30.GL_DRAW_FRAMEBUFFER)
        != GL30.GL_FRAMEBUFFER_COMPLETE) {
      throw new IllegalStateException("Blood layer framebuffer incomplete");
    }

    if (!cleared) {
      // glClearBuffer respects the scissor test and the color write masks, so both are opened for
      // the clear. Scissor is restored afterwards; the masks are left fully open.
      boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
      GL11.glDisable(GL11.GL_SCISSOR_TEST);
      GL30.glColorMaski(0, true, true, true, true);
      GL30.glColorMaski(1, true, true, true, true);
      try (MemoryStack stack = MemoryStack.stackPush()) {
        // Color clears to transparent black and every distance channel to 1.
        GL30.glClearBufferfv(GL11.GL_COLOR, 0, stack.floats(0f, 0f, 0f, 0f));
        GL30.glClearBufferfv(GL11.GL_COLOR, 1, stack.floats(1f, 1f, 1f, 1f));
      } finally {
        if (scissor) GL11.glEnable(GL11.GL_SCISSOR_TEST);
      }
      cleared = true;
    }
    pending = true;
    drawing = true;
  }

  /**
   * Detaches the borrowed depth texture and leaves the layer framebuffer bound for drawing;
   * callers rebind their own target.
   */
  static void release() {
    drawing = false;
    if (framebuffer != 0) {
      GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, framebuffer);
      GL32.glFramebufferTexture(
          GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, 0, 0);
    }
  }

  /** Opens a refraction capture into the layer framebuffer, or returns null when unavailable. */
  public static RefractionScope beginRefraction() {
    // Returns null when translucency is off, or when blood already occupies or is drawing into the
    // layer. It also returns null when a scope failed this frame, capture is unavailable, the
    // camera is underwater without glass rendering, or stencil testing is on.
    if (!ShaderPipeline.translucentRenderingEnabled() || pending || drawing
        || refractionFailed || !ShaderWaterDepthProgram.captureAvailable()
        || ShaderPipeline.underwater() && !ShaderPipeline.glassRenderingEnabled()
        || GL11.glIsEnabled(GL11.GL_STENCIL_TEST)) {
      return null;
    }
    // The scope's field initializers snapshot the draw framebuffer, unpack buffer, depth mask and
    // both blend slots before bind changes anything. On failure, close restores them and, since
    // complete was never called, marks refraction failed for the frame.
    RefractionScope scope = new RefractionScope();
    try {
      scope.bind();
      return scope;
    } catch (RuntimeException failure) {
      scope.close();
      throw failure;
    }
  }

  /**
   * A scope that draws refraction geometry into the layer against the opaque depth. Callers call
   * complete after a successful draw and always call close, which restores the captured GL state.
   */
  public static final class RefractionScope implements AutoCloseable {
    private final int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
    private final int unpack = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
    private final boolean depthWrite = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
    private final BlendState colorBlend = new BlendState(0);
    private final BlendState depthBlend = new BlendState(1);
    private boolean closed;
    private boolean completed;

    private void bind() {
      // Refraction always tests against the opaque depth and forces the RGBA16F format, whatever
      // the blood mode.
      int depth = ShaderPipeline.opaqueDepthTexture();
      if (depth == 0) throw new IllegalStateException("Native refraction depth unavailable");
      int texture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
      int nextWidth;
      int nextHeight;
      try {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, depth);
        nextWidth = GL11.glGetTexLevelParameteri(
            GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
        nextHeight = GL11.glGetTexLevelParameteri(
            GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
      } finally {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
      }
      int exponent = sceneColorExponent;
      try {
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
        sceneColorExponent = 1;
        allocate(nextWidth, nextHeight);
      } finally {
        sceneColorExponent = exponent;
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, unpack);
      }

      GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, framebuffer);
      GL32.glFramebufferTexture(
          GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, depth, 0);
      try (MemoryStack stack = MemoryStack.stackPush()) {
        GL20.glDrawBuffers(stack.ints(GL30.GL_COLOR_ATTACHMENT0, GL30.GL_COLOR_ATTACHMENT1));
        if (GL30.glCheckFramebufferStatus(GL30.GL_DRAW_FRAMEBUFFER)
            != GL30.GL_FRAMEBUFFER_COMPLETE) {
          throw new IllegalStateException("Native refraction layer framebuffer incomplete");
        }
        // Premultiplied "over" blending on color attachment 0, so each draw covers earlier ones by
        // its alpha.
        colorBlend.set(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA, GL14.GL_FUNC_ADD);
        // Distances keep the nearest value per pixel.
        depthBlend.set(GL11.GL_ONE, GL11.GL_ONE, GL14.GL_MIN);
        // The images are cleared only once per frame, so several scopes accumulate into the same
        // images.
        if (!refractionPrepared) {
          boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
          GL11.glDisable(GL11.GL_SCISSOR_TEST);
          try {
            GL30.glClearBufferfv(GL11.GL_COLOR, 0, stack.floats(0f, 0f, 0f, 0f));
            GL30.glClearBufferfv(GL11.GL_COLOR, 1, stack.floats(1f, 1f, 1f, 1f));
          } finally {
            if (scissor) GL11.glEnable(GL11.GL_SCISSOR_TEST);
          }
          refractionPrepared = true;
        }
      }
      // The attached opaque depth is still tested, but no refraction draw writes to it.
      GL11.glDepthMask(false);
    }

    public void complete() { completed = true; }

    /**
     * Idempotent. Restores the framebuffer, depth mask and both blend slots, then publishes the
     * result; a scope closed without complete invalidates refraction for the rest of the frame.
     */
    @Override
    public void close() {
      if (closed) return;
      closed = true;
      if (framebuffer != 0) {
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, framebuffer);
        GL32.glFramebufferTexture(
            GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, 0, 0);
      }
      GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
      GL11.glDepthMask(depthWrite);
      depthBlend.close();
      colorBlend.close();
      refractionReady = completed && !refractionFailed;
      if (!completed) invalidateRefraction();
      // Resetting cleared makes the next blood bind clear the images, discarding the refraction
      // content.
      cleared = false;
    }
  }

  /**
   * Reuses the images when size and format are unchanged; otherwise deletes and recreates the
   * framebuffer and both images. For example, a layer allocated as RGBA8 with exponent 0 is
   * recreated as RGBA16F once the exponent becomes nonzero.
   */
  private static void allocate(int nextWidth, int nextHeight) {
    if (nextWidth <= 0 || nextHeight <= 0) {
      throw new IllegalStateException("Invalid native viewport");
    }
    int nextFormat = sceneColorExponent != 0 ? GL30.GL_RGBA16F : GL11.GL_RGBA8;
    if (framebuffer != 0 && width == nextWidth && height == nextHeight
        && colorFormat == nextFormat) {
      return;
    }
    deleteImages();
    width = nextWidth;
    height = nextHeight;
    colorFormat = nextFormat;
    // deleteImages zeroed every handle, so new ids are generated here. UnderwaterProgram.canDraw
    // compares these ids with its snapshot and rejects captures taken before the change.
    framebuffer = GlStateManager.glGenFramebuffers();
    color = image(colorFormat, GL11.GL_RGBA);
    distances = image(GL30.GL_RG32F, GL30.GL_RG);
    GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, framebuffer);
    GL32.glFramebufferTexture(
        GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, color, 0);
    GL32.glFramebufferTexture(
        GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT1, distances, 0);
    // Fresh images hold undefined content until the next bind clears them.
    cleared = false;
  }

  /**
   * Creates a width by height texture with storage only. Nearest filtering without mipmaps keeps
   * level 0 complete; the default minification filter expects mipmaps and would leave the texture
   * incomplete.
   */
  private static int image(int format, int channels) {
    int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
    int texture = GL11.glGenTextures();
    try {
      GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
      GL11.glTexParameteri(
          GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
      GL11.glTexParameteri(
          GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
      GL11.glTexParameteri(
          GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
      GL11.glTexParameteri(
          GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
      GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, format, width, height, 0,
          channels, GL11.GL_FLOAT, (ByteBuffer) null);
      return texture;
    } finally {
      GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
    }
  }

  /**
   * Drops every cache entry keyed by a pack program id and closes the rewritten copies. If that
   * program is swapped in for a native scene draw, the draw ends first so bindings are restored
   * before its copy is deleted.
   */
  public static void forgetTemporalProgram(int source) {
    if (nativeSceneDrawing != null && nativeSceneDrawing.source == source) {
      endNativeSceneDraw();
    }
    UnderwaterProgram nativeScene = nativeScenePrograms.remove(source);
    if (nativeScene != null) nativeScene.close();
    Integer consumer = temporalSamplers.remove(source);
    // In native input modes, a non-negative cached location means the readiness came from this
    // program, so the probe must run again.
    if (consumer != null && consumer >= 0 && (ShaderAdapters.current().nativeTransparency()
        || ShaderAdapters.current().nativeSceneInput())) {
      atmosphereReady = false;
    }
    if (atmosphereOutputs.remove(source) != null) atmosphereReady = false;
    UnderwaterProgram water = underwaterPrograms.remove(source);
    underwaterConsumers.remove(source);
    atmosphereBloomOutputs.remove(source);
    underwaterCorrectionSamplers.remove(source);
    if (underwaterCorrectionSource == source) underwaterCorrectionSource = 0;
    if (water != null) water.close();
    // Clears this frame's underwater routing when it pointed at the removed program.
    if (underwaterReady == water || underwaterConsumer == source) {
      underwaterReady = null;
      atmosphereBloomTarget = 0;
      underwaterTarget = 0;
      underwaterConsumer = 0;
      underwaterCorrectionPending = false;
    }
  }

  /**
   * Called while a pack program is current at the atmosphere stage. It first tries the separate
   * underwater layer, then a direct HDR composite into the program's atmosphere output.
   */
  public static void compositeAfterAtmosphere() {
    // The separate underwater path is taken only when the current program is the consumer chosen
    // by prepareUnderwaterLayer, with a capture from this frame and generation.
    if (pending && (immersed || ShaderAdapters.current().separateAtmosphereLayer())
        && underwaterReady != null && underwaterReady.capturedFrame == layerFrame
        && underwaterGeneration == ShaderAdapters.generation() && underwaterConsumer != 0
        && ShaderAdapters.current().separateUnderwaterLayer()
        && GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM) == underwaterConsumer) {
      try {
        if (compositeUnderwater(underwaterTarget, underwaterReady)) {
          // A correction pass is queued only if the rewritten program has a phase uniform and a
          // correction sampler was found. correctUnderwaterLayer then redraws with phase 1.
          underwaterCorrectionPending = underwaterReady.phaseLocation >= 0
              && underwaterCorrectionSource != 0;
          pending = false;
          atmosphereComposites++;
        } else {
          // Failure disables the underwater path, but pending stays set, so a later path can still
          // consume the layer.
          failUnderwaterLayer();
        }
      } catch (RuntimeException unavailable) {
        LogUtils.getLogger().warn("Extra Gore native underwater layer retained fallback: {}",
            unavailable.getMessage());
        failUnderwaterLayer();
      }
      // This branch returns whether or not it composited, so the generic atmosphere path never
      // runs for it.
      return;
    }

    // The generic path applies only to adapters with HDR scene color and neither native
    // transparency nor native scene input.
    if (ShaderAdapters.current().sceneColorExponent() == 0
        || ShaderAdapters.current().nativeTransparency()
        || ShaderAdapters.current().nativeSceneInput()
        || drawing) return;
    long generation = ShaderAdapters.generation();
    // Once this generation's probe has succeeded, more atmosphere programs are only inspected
    // while HDR blood is pending.
    if (atmosphereReady && atmosphereGeneration == generation
        && (!pending || sceneColorExponent == 0)) return;
    if (atmosphereGeneration != generation) {
      atmosphereOutputs.clear();
      atmosphereReady = false;
      atmosphereGeneration = generation;
    }
    int source = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
    if (source == 0) return;
    // Each program's slot comes from parsing its fragment source once. New programs beyond 128
    // cached entries are ignored.
    Integer slot = atmosphereOutputs.get(source);
    if (slot == null) {
      if (atmosphereOutputs.size() >= 128) return;
      slot = ShaderAdapters.current().atmosphereOutput(ShaderNativeShadow.fragmentSource(source));
      atmosphereOutputs.put(source, slot);
    }
    if (slot < 0) return;
    int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
    // The slot is resolved through the draw-buffer table to a color attachment, which must exist
    // and be a texture.
    int attachment = GL11.glGetInteger(GL20.GL_DRAW_BUFFER0 + slot);
    if (draw == 0 || attachment < GL30.GL_COLOR_ATTACHMENT0
        || attachment >= GL30.GL_COLOR_ATTACHMENT0
            + GL11.glGetInteger(GL30.GL_MAX_COLOR_ATTACHMENTS)
        || GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER,
            attachment, GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE)
            != GL11.GL_TEXTURE) {
      atmosphereReady = false;
      return;
    }
    int target = GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER,
        attachment, GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME);
    // Targets that are layer inputs, non-zero mip levels or layered attachments are refused and
    // withdraw readiness.
    if (target == 0 || target == color || target == distances
        || target == sceneDepth || target == opaqueDepth
        || GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER,
            attachment, GL30.GL_FRAMEBUFFER_ATTACHMENT_TEXTURE_LEVEL) != 0
        || GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER,
            attachment, GL32.GL_FRAMEBUFFER_ATTACHMENT_LAYERED) != 0) {
      atmosphereReady = false;
      return;
    }
    int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
    try {
      GL11.glBindTexture(GL11.GL_TEXTURE_2D, target);
      int format = GL11.glGetTexLevelParameteri(
          GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_INTERNAL_FORMAT);
      int targetWidth = GL11.glGetTexLevelParameteri(
          GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
      int targetHeight = GL11.glGetTexLevelParameteri(
          GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
      // Readiness is recorded from format and size even when nothing is composited, so later binds
      // can pick HDR mode. Only floating-point formats qualify.
      atmosphereReady = (format == GL30.GL_RGBA32F || format == GL30.GL_RGBA16F
          || format == GL30.GL_RGB32F || format == GL30.GL_RGB16F
          || format == GL30.GL_R11F_G11F_B10F) && targetWidth > 0 && targetHeight > 0;
      if (!atmosphereReady || !pending
          || immersed && !ShaderAdapters.current().nativeUnderwater()
          || sceneColorExponent == 0) return;
      // The composite needs a target exactly the layer's size and no rasterizer discard or stencil
      // test.
      if (targetWidth != width || targetHeight != height
          || GL11.glIsEnabled(GL30.GL_RASTERIZER_DISCARD)
          || GL11.glIsEnabled(GL11.GL_STENCIL_TEST)) {
        atmosphereReady = false;
        return;
      }
      // Success consumes the layer. Failure only withdraws readiness, leaving the blood pending
      // for the main-target fallback.
      if (compositeTo(target, true)) {
        pending = false;
        atmosphereComposites++;
      } else {
        atmosphereReady = false;
      }
    } finally {
      GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
    }
  }

  /**
   * Called just before a pack program reads the scene. It runs the underwater correction, prepares
   * the separate underwater layer, publishes fog depth, and may composite the layer into the
   * texture this program samples.
   */
  public static void compositeBeforeTemporal() {
    ShaderAdapter adapter = ShaderAdapters.current();
    boolean preparing = BloodParticleHandler.preparingShaders()
        && BloodParticleHandler.shaderPreparationAllowed();
    boolean nativeTransparency = adapter.nativeTransparency();
    boolean nativeSceneInput = adapter.nativeSceneInput();
    boolean nativeInput = nativeTransparency || nativeSceneInput;
    // When the adapter stops offering native scene input, cached samplers and readiness from that
    // mode no longer apply.
    if (observedNativeSceneInput && !nativeSceneInput) {
      temporalSamplers.clear();
      atmosphereReady = false;
    }
    observedNativeSceneInput = nativeSceneInput;
    long generation = ShaderAdapters.generation();
    int source = 0;
    String sourceFragment = null;
    // In native modes every program is passed to observeComposite, even when nothing is pending.
    if (nativeInput) {
      source = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
      sourceFragment = ShaderNativeShadow.fragmentSource(source);
      adapter.observeComposite(source, sourceFragment);
    }
    // The correction runs before the early exit, because it may draw phase 1 into this program's
    // input.
    if (underwaterReady != null && underwaterReady.phaseLocation >= 0
        && underwaterReady.capturedFrame == layerFrame
        && underwaterGeneration == generation && adapter.separateUnderwaterLayer()) {
      correctUnderwaterLayer(source, sourceFragment, adapter);
    }
    // Early exit when nothing is being prepared or pending and, in native modes, the probe is
    // current. An adapter with id "bsl" whose fogUniformSource is 0 never exits here.
    if (!preparing && !pending
        && (!ShaderAdapters.current().id().equals("bsl")
            || ShaderAdapters.current().fogUniformSource() != 0)
        && (!nativeInput || atmosphereReady && atmosphereGeneration == generation)) return;
    if (!nativeInput) {
      source = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
      sourceFragment = ShaderNativeShadow.fragmentSource(source);
      adapter.observeComposite(source, sourceFragment);
    }
    // True means an underwater consumer is now recorded and compositeAfterAtmosphere will
    // composite, so nothing else consumes the layer here.
    if (prepareUnderwaterLayer(source, sourceFragment, adapter, generation, preparing)) return;
    // Fog depth is published at most once per frame, only in air with FogType.NONE, using the
    // adapter's depth texture for this program.
    if (pending && (transparencyLayer || nativeSceneInputLayer)
        && !immersed && !drawing && !fogDepthPublished) {
      int nativeDepth = adapter.nativeDepthTexture(source);
      if (nativeDepth != 0
          && Minecraft.m_91087_().f_91063_.m_109153_().m_167685_()
              == FogType.NONE) {
        fogDepthPublished = publishFogDepth(nativeDepth, adapter.nativeWaterMaskTexture(),
            adapter.nativeWaterMaskThreshold());
      }
    }
    // The layer mode no longer matches the adapter, so the layer stays pending for composite().
    if (pending && transparencyLayer && !nativeTransparency) return;
    if (pending && nativeSceneInputLayer && !nativeSceneInput) return;
    if ((!pending && !nativeInput) || drawing || GL11.glIsEnabled(GL30.GL_RASTERIZER_DISCARD)
        || GL11.glIsEnabled(GL11.GL_STENCIL_TEST)) return;
    // A new generation invalidates every cached sampler location.
    if (generation != temporalGeneration) {
      temporalSamplers.clear();
      temporalGeneration = generation;
    }

    if (source == 0) return;
    // The location is cached per program; -1 means the program samples no scene texture the
    // adapter knows.
    Integer location = temporalSamplers.get(source);
    if (location == null) {
      if (temporalSamplers.size() >= 128) return;
      String sampler = ShaderAdapters.current().temporalSceneSampler(
          ShaderNativeShadow.fragmentSource(source));
      location = sampler == null ? -1 : samplerLocation(source, sampler);
      temporalSamplers.put(source, location);
    }
    if (location < 0) return;
    // The sampler uniform's value is the texture unit the program reads the scene from. Units
    // outside the combined limit are ignored.
    int unit = GL20.glGetUniformi(source, location);
    if (unit < 0 || unit >= GL11.glGetInteger(GL20.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS)) return;
    int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
    try {
      GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
      // The texture bound on that unit becomes the target. temporalTarget and the format checks
      // below read its parameters through this binding, so the unit must stay active.
      int target = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
      if (nativeInput) {
        if (atmosphereGeneration != generation) {
          atmosphereReady = false;
          atmosphereGeneration = generation;
        }
        // Native transparency accepts only RGBA float targets. Native scene input also accepts RGB
        // float and packed R11F_G11F_B10F.
        int format = GL11.glGetTexLevelParameteri(
            GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_INTERNAL_FORMAT);
        boolean acceptedFormat = format == GL30.GL_RGBA16F || format == GL30.GL_RGBA32F
            || !nativeTransparency && (format == GL30.GL_RGB16F
                || format == GL30.GL_RGB32F || format == GL30.GL_R11F_G11F_B10F);
        float exponent = nativeTransparency ? 1f : adapter.nativeSceneInputExponent();
        atmosphereReady = target != 0 && target != color && target != distances
            && target != sceneDepth && target != opaqueDepth && acceptedFormat
            && Float.isFinite(exponent) && exponent > 0f
            && GL11.glGetTexLevelParameteri(
                GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH) > 0
            && GL11.glGetTexLevelParameteri(
                GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT) > 0;
        // Composites only when the mode that cleared the layer matches the current input kind,
        // both layer and adapter are HDR, and, under water, the adapter supports native
        // underwater.
        if (atmosphereReady && pending
            && (nativeTransparency ? transparencyLayer : nativeSceneInputLayer)
            && sceneColorExponent != 0 && adapter.sceneColorExponent() != 0
            && (!immersed || adapter.nativeUnderwater())) {
          if (!temporalTarget(target)) {
            atmosphereReady = false;
            return;
          }
          if (compositeTo(target, true)) {
            pending = false;
            temporalComposites++;
            // Stamps this frame so beginNativeSceneDraw may swap in corrected programs.
            if (nativeSceneInput) nativeSceneFrame = layerFrame;
          } else {
            atmosphereReady = false;
          }
        }
        return;
      }
      // The non-native path composites with nativeScene false, so the layer's own exponent and
      // scale apply.
      if (!temporalTarget(target)) return;
      if (compositeTo(target)) {
        pending = false;
        temporalComposites++;
      }
    } finally {
      GL13.glActiveTexture(active);
    }
  }

  /** Swaps the current shader-pack program for its scene-corrected copy when one applies. */
  public static void beginNativeSceneDraw() {
    ShaderAdapter adapter = ShaderAdapters.current();
    boolean early = adapter.nativeScenePendingInput();
    // Capture needs an HDR layer and either immersion or early input mode. It also needs either a
    // scene-input composite in this frame or, in early mode, a pending scene-input layer; shader
    // preparation alone only builds the program.
    boolean capture = (immersed || early)
        && (nativeSceneFrame == layerFrame
            || early && pending && nativeSceneInputLayer)
        && sceneColorExponent != 0;
    boolean preparing = BloodParticleHandler.preparingShaders()
        && BloodParticleHandler.shaderPreparationAllowed();
    if (drawing || nativeSceneDrawing != null || !adapter.nativeSceneInput()
        || !capture && !preparing) return;
    int source = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
    if (source == 0) return;
    try {
      // Built once per program. Null is cached when the adapter returns no fragment for it.
      if (!nativeScenePrograms.containsKey(source)) {
        if (nativeScenePrograms.size() >= 128) return;
        String nativeFragment = ShaderNativeShadow.fragmentSource(source);
        String adapted = adapter.nativeSceneFragment(nativeFragment);
        UnderwaterProgram candidate = adapted == null ? null : new UnderwaterProgram(
            source, ShaderNativeShadow.vertexSource(source), adapted, true);
        if (candidate != null) {
          candidate.nativeScratchRgb8 = adapter.nativeSceneRgb8Output(nativeFragment);
        }
        nativeScenePrograms.put(source, candidate);
      }
      if (!capture) return;
      UnderwaterProgram scene = nativeScenePrograms.get(source);
      if (scene == null) return;
      scene.capture();
      // Draw buffer 0 must resolve to a float target, or an RGB8 target when the adapter allows
      // it, that the copy does not sample.
      int target = underwaterOutput(0, scene.nativeScratchRgb8);
      if (target == 0 || !scene.canDraw(target)) {
        throw new IllegalStateException("Native scene correction output aliases an input");
      }
      // In early mode, every other active draw buffer is checked the same way, because the copy
      // writes them while the layer is still an input.
      if (early) {
        int slots = GL11.glGetInteger(GL20.GL_MAX_DRAW_BUFFERS);
        for (int slot = 1; slot < slots; slot++) {
          if (GL11.glGetInteger(GL20.GL_DRAW_BUFFER0 + slot) != GL11.GL_NONE) {
            int other = underwaterOutput(slot);
            if (other == 0 || !scene.canDraw(other)) {
              throw new IllegalStateException("Native scene secondary output aliases an input");
            }
          }
        }
      }
      // The active unit and texture bindings are saved before the program switch, so
      // endNativeSceneDraw can undo both. Inputs are then bound with phase 2.
      nativeSceneActiveTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
      scene.saveBindings();
      nativeSceneDrawing = scene;
      GlStateManager._glUseProgram(scene.id);
      scene.bindInputs(2);
    } catch (RuntimeException unavailable) {
      // Any failure restores the pack program, tells the adapter, and caches null so this program
      // is not rebuilt.
      endNativeSceneDraw();
      ShaderAdapters.current().nativeSceneFragmentFailed();
      UnderwaterProgram failed = nativeScenePrograms.put(source, null);
      if (failed != null) failed.close();
      LogUtils.getLogger().warn("Extra Gore native scene correction unavailable: {}",
          unavailable.getMessage());
    }
  }

  /**
   * The field is cleared before restoring, so a throw during restore cannot leave it set. The
   * active unit and pack program are restored either way.
   */
  public static void endNativeSceneDraw() {
    UnderwaterProgram scene = nativeSceneDrawing;
    if (scene == null) return;
    nativeSceneDrawing = null;
    try {
      scene.restoreBindings();
    } finally {
      GL13.glActiveTexture(nativeSceneActiveTexture);
      GlStateManager._glUseProgram(scene.source);
    }
  }

  /**
   * Returns true only when an underwater consumer and its output textures have been recorded for
   * compositeAfterAtmosphere.
   */
  private static boolean prepareUnderwaterLayer(int source, String fragment,
      ShaderAdapter adapter, long generation, boolean preparing) {
    // Capturing needs pending HDR blood, either under water or with a separate atmosphere layer.
    // Preparation alone only builds programs.
    boolean capture = pending && (immersed || adapter.separateAtmosphereLayer())
        && sceneColorExponent != 0;
    if (drawing || source == 0 || !adapter.separateUnderwaterLayer()
        || !capture && !preparing) return false;
    if (underwaterGeneration != generation) {
      clearUnderwaterPrograms();
      underwaterGeneration = generation;
    }
    try {
      if (!underwaterPrograms.containsKey(source)) {
        if (underwaterPrograms.size() >= 128) return false;
        String waterFragment = adapter.underwaterLayerFragment(fragment);
        // Null caches programs the adapter does not rewrite for the water layer.
        underwaterPrograms.put(source, waterFragment == null ? null
            : new UnderwaterProgram(source, ShaderNativeShadow.vertexSource(source),
                waterFragment));
      }
      if (!capture) return false;
      UnderwaterProgram water = underwaterPrograms.get(source);
      // Each capturing program becomes the frame's underwaterReady, so a later consumer uses the
      // most recent capture.
      if (water != null) {
        water.capture();
        underwaterReady = water;
      }
      if (underwaterReady == null || underwaterReady.capturedFrame != layerFrame) return false;

      // The slot is the atmosphere output only for programs the adapter marks as underwater
      // consumers; any other program caches -1.
      Integer slot = underwaterConsumers.get(source);
      if (slot == null) {
        if (underwaterConsumers.size() >= 128) return false;
        slot = adapter.underwaterLayerConsumer(fragment)
            ? adapter.atmosphereOutput(fragment) : -1;
        underwaterConsumers.put(source, slot);
      }
      if (slot < 0) return false;
      // A consumer output that cannot be drawn disables the whole underwater path for this
      // generation.
      int target = underwaterOutput(slot);
      if (target == 0 || !underwaterReady.canDraw(target)) {
        failUnderwaterLayer();
        return false;
      }
      // A bloom slot needs its own target, distinct from the main one, and the rewritten program's
      // BloodWaterBloom output at location 1.
      int bloomSlot = atmosphereBloomOutputs.computeIfAbsent(source,
          key -> adapter.atmosphereBloomOutput(fragment));
      int bloomTarget = bloomSlot < 0 ? 0 : underwaterOutput(bloomSlot);
      if (bloomSlot >= 0 && (bloomTarget == 0 || bloomTarget == target
          || !underwaterReady.canDraw(bloomTarget)
          || GL30.glGetFragDataLocation(
              underwaterReady.id, "BloodWaterBloom") != 1)) {
        failUnderwaterLayer();
        return false;
      }
      underwaterConsumer = source;
      underwaterTarget = target;
      atmosphereBloomTarget = bloomTarget;
      return true;
    } catch (RuntimeException unavailable) {
      LogUtils.getLogger().warn("Extra Gore native underwater layer retained fallback: {}",
          unavailable.getMessage());
      failUnderwaterLayer();
      return false;
    }
  }

  private static int underwaterOutput(int slot) { return underwaterOutput(slot, false); }

  /**
   * Returns the texture behind draw buffer slot, or 0. It must be a level-0, non-layered texture
   * attachment that is not a layer input, in a float format or RGB8 when rgb8 is set, and sized
   * like the layer.
   */
  private static int underwaterOutput(int slot, boolean rgb8) {
    if (slot < 0 || slot >= GL11.glGetInteger(GL20.GL_MAX_DRAW_BUFFERS)
        || GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING) == 0
        || GL11.glIsEnabled(GL30.GL_RASTERIZER_DISCARD)
        || GL11.glIsEnabled(GL11.GL_STENCIL_TEST)) return 0;
    int attachment = GL11.glGetInteger(GL20.GL_DRAW_BUFFER0 + slot);
    if (attachment < GL30.GL_COLOR_ATTACHMENT0
        || attachment >= GL30.GL_COLOR_ATTACHMENT0
            + GL11.glGetInteger(GL30.GL_MAX_COLOR_ATTACHMENTS)
        || GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER,
            attachment, GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE)
            != GL11.GL_TEXTURE
        || GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER,
            attachment, GL30.GL_FRAMEBUFFER_ATTACHMENT_TEXTURE_LEVEL) != 0
        || GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER,
            attachment, GL32.GL_FRAMEBUFFER_ATTACHMENT_LAYERED) != 0) return 0;
    int target = GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER,
        attachment, GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME);
    if (target == 0 || target == color || target == distances
        || target == sceneDepth || target == opaqueDepth) return 0;
    int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
    try {
      GL11.glBindTexture(GL11.GL_TEXTURE_2D, target);
      int format = GL11.glGetTexLevelParameteri(
          GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_INTERNAL_FORMAT);
      // layerDimensions reads the texture bound just above on the active unit.
      return layerDimensions() && (format == GL30.GL_RGBA16F
          || format == GL30.GL_RGBA32F || format == GL30.GL_RGB16F
          || format == GL30.GL_RGB32F || format == GL30.GL_R11F_G11F_B10F
          || rgb8 && format == GL11.GL_RGB8) ? target : 0;
    } finally {
      GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
    }
  }

  /**
   * Draws the rewritten water program as one fullscreen triangle into target, and into the bloom
   * target on attachment 1 when one is recorded. All touched state is restored afterwards.
   */
  private static boolean compositeUnderwater(int target, UnderwaterProgram water) {
    // The correction draw requires underwaterCorrectionPending and the first draw requires
    // pending. The callers clear whichever flag applies after success.
    if (target == 0 || !water.canDraw(target) || drawing
        || (underwaterCorrectionDrawing ? !underwaterCorrectionPending : !pending)
        || !immersed && !ShaderAdapters.current().separateAtmosphereLayer()) return false;
    // The correction pass never writes bloom.
    int bloomTarget = underwaterCorrectionDrawing ? 0 : atmosphereBloomTarget;
    if (bloomTarget != 0 && (bloomTarget == target || !water.canDraw(bloomTarget))) {
      return false;
    }
    int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
    int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
    int oldProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
    int oldVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
    int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
    boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
    boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
    boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
    boolean depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
    try (MemoryStack stack = MemoryStack.stackPush();
         BlendState blend = new BlendState(0);
         BlendState bloomBlend = bloomTarget == 0 ? null : new BlendState(1)) {
      IntBuffer viewport = stack.mallocInt(4);
      GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
      water.saveBindings();
      try {
        // The scratch framebuffer is created once and shared with compositeTo and publishFogDepth;
        // each user detaches its attachments before returning.
        if (temporalFramebuffer == 0) temporalFramebuffer = GlStateManager.glGenFramebuffers();
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, temporalFramebuffer);
        GL32.glFramebufferTexture(GL30.GL_DRAW_FRAMEBUFFER,
            GL30.GL_COLOR_ATTACHMENT0, target, 0);
        if (bloomTarget != 0) {
          GL32.glFramebufferTexture(GL30.GL_DRAW_FRAMEBUFFER,
              GL30.GL_COLOR_ATTACHMENT1, bloomTarget, 0);
          GL20.glDrawBuffers(stack.ints(GL30.GL_COLOR_ATTACHMENT0, GL30.GL_COLOR_ATTACHMENT1));
        } else {
          GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
        }
        if (GL30.glCheckFramebufferStatus(GL30.GL_DRAW_FRAMEBUFFER)
            != GL30.GL_FRAMEBUFFER_COMPLETE) return false;
        RenderSystem.viewport(0, 0, width, height);
        GlStateManager._glUseProgram(water.id);
        GlStateManager._glBindVertexArray(water.vao);
        // Phase 1 is the correction pass. Phase 0 is a first pass that will be corrected later;
        // phase 2 is a first pass with no correction source.
        water.bindInputs(underwaterCorrectionDrawing ? 1 : underwaterCorrectionSource != 0 ? 0 : 2);
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        GL11.glDisable(GL11.GL_CULL_FACE);
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        GL11.glDepthMask(false);
        blend.set(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA, GL14.GL_FUNC_ADD);
        // Alpha writes are masked after BlendState.set, which opens all channels, so the target
        // keeps its alpha.
        GL30.glColorMaski(0, true, true, true, false);
        if (bloomBlend != null) {
          bloomBlend.set(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA, GL14.GL_FUNC_ADD);
          GL30.glColorMaski(1, true, true, true, false);
        }
        // No vertex buffers are bound and the constructor refused user attributes, so the three
        // positions come from the vertex shader alone.
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
        composites++;
        return true;
      } finally {
        // Targets are detached so the scratch framebuffer never keeps pack textures between uses.
        if (temporalFramebuffer != 0) {
          GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, temporalFramebuffer);
          GL32.glFramebufferTexture(GL30.GL_DRAW_FRAMEBUFFER,
              GL30.GL_COLOR_ATTACHMENT0, 0, 0);
          if (bloomTarget != 0) {
            GL32.glFramebufferTexture(GL30.GL_DRAW_FRAMEBUFFER,
                GL30.GL_COLOR_ATTACHMENT1, 0, 0);
          }
        }
        water.restoreBindings();
        GL13.glActiveTexture(active);
        GlStateManager._glBindVertexArray(oldVao);
        GlStateManager._glUseProgram(oldProgram);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
        RenderSystem.viewport(viewport.get(0), viewport.get(1), viewport.get(2), viewport.get(3));
        if (depth) GL11.glEnable(GL11.GL_DEPTH_TEST); else GL11.glDisable(GL11.GL_DEPTH_TEST);
        if (cull) GL11.glEnable(GL11.GL_CULL_FACE); else GL11.glDisable(GL11.GL_CULL_FACE);
        if (scissor) GL11.glEnable(GL11.GL_SCISSOR_TEST); else GL11.glDisable(GL11.GL_SCISSOR_TEST);
        GL11.glDepthMask(depthMask);
      }
    }
  }

  /**
   * Runs on a program that may sample the underwater output. It records the program as the
   * correction source and, when a correction is queued, redraws the layer into the texture that
   * program reads.
   */
  private static void correctUnderwaterLayer(int source, String fragment,
      ShaderAdapter adapter) {
    if (source == 0 || drawing || !immersed) return;
    Integer location = underwaterCorrectionSamplers.get(source);
    if (location == null) {
      if (underwaterCorrectionSamplers.size() >= 128) return;
      String sampler = adapter.underwaterLayerCorrectionSampler(fragment);
      location = sampler == null ? -1 : samplerLocation(source, sampler);
      underwaterCorrectionSamplers.put(source, location);
    }
    if (location < 0) return;
    // A sampler unit outside the combined limit disables the underwater path.
    int unit = GL20.glGetUniformi(source, location);
    if (unit < 0 || unit >= GL11.glGetInteger(GL20.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS)) {
      failUnderwaterLayer();
      return;
    }
    int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
    try {
      GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
      int target = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
      int format = GL11.glGetTexLevelParameteri(
          GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_INTERNAL_FORMAT);
      // The texture bound on that unit must be float, layer-sized, not sRGB, and not sampled by
      // the rewritten program.
      if (((format != GL30.GL_RGBA16F && format != GL30.GL_RGBA32F
              && format != GL30.GL_RGB16F && format != GL30.GL_RGB32F
              && format != GL30.GL_R11F_G11F_B10F)
          || !temporalTarget(target)
          || !underwaterReady.canDraw(target))) {
        failUnderwaterLayer();
        return;
      }
      // Recorded even without a queued correction, so the next first pass uses phase 0.
      underwaterCorrectionSource = source;
      if (!underwaterCorrectionPending) return;
      // The flag switches compositeUnderwater to phase 1 and to the correction pending check. The
      // finally block always clears it.
      underwaterCorrectionDrawing = true;
      if (compositeUnderwater(target, underwaterReady)) {
        underwaterCorrectionPending = false;
      } else {
        failUnderwaterLayer();
        return;
      }
    } catch (RuntimeException unavailable) {
      LogUtils.getLogger().warn("Extra Gore native underwater correction disabled: {}",
          unavailable.getMessage());
      failUnderwaterLayer();
    } finally {
      underwaterCorrectionDrawing = false;
      GL13.glActiveTexture(active);
    }
  }

  /**
   * Tells the adapter the underwater layer failed, then drops every rewritten program, including
   * the native scene copies.
   */
  private static void failUnderwaterLayer() {
    ShaderAdapters.current().underwaterLayerFailed();
    clearUnderwaterPrograms();
  }

  /**
   * Ends any native scene draw first, then closes and forgets every rewritten program, the
   * per-program caches and this frame's underwater routing.
   */
  private static void clearUnderwaterPrograms() {
    endNativeSceneDraw();
    if (!nativeScenePrograms.isEmpty()) {
      for (UnderwaterProgram scene : nativeScenePrograms.values()) {
        if (scene != null) scene.close();
      }
    }
    nativeScenePrograms.clear();
    nativeSceneFrame = Long.MIN_VALUE;
    underwaterReady = null;
    atmosphereBloomTarget = 0;
    underwaterTarget = 0;
    underwaterConsumer = 0;
    underwaterCorrectionSource = 0;
    underwaterCorrectionDrawing = false;
    underwaterCorrectionPending = false;
    if (!underwaterPrograms.isEmpty()) {
      for (UnderwaterProgram water : underwaterPrograms.values()) {
        if (water != null) water.close();
      }
    }
    underwaterPrograms.clear();
    underwaterConsumers.clear();
    atmosphereBloomOutputs.clear();
    underwaterCorrectionSamplers.clear();
  }

  /** Returns the location of a non-array 2D sampler uniform with the given name, or -1. */
  private static int samplerLocation(int source, String name) {
    // Only active uniforms are searched, so an inactive, array or non-2D sampler yields -1.
    try (MemoryStack stack = MemoryStack.stackPush()) {
      IntBuffer size = stack.mallocInt(1);
      IntBuffer type = stack.mallocInt(1);
      int count = GL20.glGetProgrami(source, GL20.GL_ACTIVE_UNIFORMS);
      for (int i = 0; i < count; i++) {
        String uniform = GL20.glGetActiveUniform(source, i, size, type);
        if (uniform.equals(name) && size.get(0) == 1 && type.get(0) == GL20.GL_SAMPLER_2D) {
          return GL20.glGetUniformLocation(source, name);
        }
      }
      return -1;
    }
  }

  /** Rejects layer-owned textures, sRGB formats, and targets not sized like the layer. */
  private static boolean temporalTarget(int target) {
    if (target == 0 || target == color || target == distances
        || target == sceneDepth || target == opaqueDepth) return false;
    // Parameters are read from the texture bound on the active unit, so the caller must have
    // target bound there. A layer with width 0 rejects every target.
    int format = GL11.glGetTexLevelParameteri(
        GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_INTERNAL_FORMAT);
    if (format == GL21.GL_SRGB || format == GL21.GL_SRGB8
        || format == GL21.GL_SRGB_ALPHA || format == GL21.GL_SRGB8_ALPHA8) return false;
    return width > 0 && height > 0
        && GL11.glGetTexLevelParameteri(
            GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH) == width
        && GL11.glGetTexLevelParameteri(
            GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT) == height;
  }

  /**
   * The last fallback into the main target. pending is cleared before drawing, so a failed draw is
   * not retried this frame.
   */
  public static void composite() {
    if (!pending) return;
    pending = false;
    // Nothing is drawn when f_91073_ is null or during a shadow pass, but the layer is still
    // consumed.
    if (Minecraft.m_91087_().f_91073_ == null || ShaderPipeline.shadowPass()) return;
    compositeTo(0);
  }

  private static boolean compositeTo(int target) {
    return compositeTo(target, false);
  }

  /**
   * Draws the layer into target, where 0 means the main target, with premultiplied blending, and
   * restores every binding and toggle it changes. It returns false on an incomplete framebuffer or
   * an invalid exponent.
   */
  private static boolean compositeTo(int target, boolean nativeScene) {
    int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
    int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
    int oldProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
    int oldVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
    int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
    // Sampler objects on units 0–4 are unbound for the draw so the textures' own nearest filtering
    // applies, then restored in the finally block.
    boolean samplerObjects = GL.getCapabilities().OpenGL33
        || GL.getCapabilities().GL_ARB_sampler_objects;
    boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
    boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
    boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
    boolean depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
    try (MemoryStack stack = MemoryStack.stackPush();
         BlendState blend = new BlendState(0)) {
      IntBuffer viewport = stack.mallocInt(4);
      GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
      // Units 0-3 hold 2D textures; unit 4 holds the motion feedback buffer texture.
      for (int i = 0; i < previousTextures.length; i++) {
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + i);
        previousTextures[i] = GL11.glGetInteger(
            i == 4 ? GL31.GL_TEXTURE_BINDING_BUFFER : GL11.GL_TEXTURE_BINDING_2D);
        if (samplerObjects) {
          previousSamplers[i] = GL11.glGetInteger(GL33.GL_SAMPLER_BINDING);
          GL33.glBindSampler(i, 0);
        }
      }
      try {
        prepareProgram();
        // Target 0 goes through the client's own target binding call. Other targets are attached
        // to the scratch framebuffer and drawn with the layer's viewport.
        if (target == 0) {
          Minecraft.m_91087_().m_91385_().m_83947_(true);
        } else {
          if (temporalFramebuffer == 0) temporalFramebuffer = GlStateManager.glGenFramebuffers();
          GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, temporalFramebuffer);
          GL32.glFramebufferTexture(GL30.GL_DRAW_FRAMEBUFFER,
              GL30.GL_COLOR_ATTACHMENT0, target, 0);
          GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
          if (GL30.glCheckFramebufferStatus(GL30.GL_DRAW_FRAMEBUFFER)
              != GL30.GL_FRAMEBUFFER_COMPLETE) return false;
          RenderSystem.viewport(0, 0, width, height);
        }
        GlStateManager._glUseProgram(program);
        GlStateManager._glBindVertexArray(vao);
        for (int i = 0; i < previousTextures.length; i++) {
          GL13.glActiveTexture(GL13.GL_TEXTURE0 + i);
          int bindTarget = i == 4 ? GL31.GL_TEXTURE_BUFFER : GL11.GL_TEXTURE_2D;
          int texture;
          switch (i) {
            case 0 -> texture = color;
            case 1 -> texture = distances;
            case 2 -> texture = sceneDepth;
            case 3 -> texture = opaqueDepth;
            default -> texture = ShaderMotion.feedbackTexture();
          }
          GL11.glBindTexture(bindTarget, texture);
        }
        // Sampler units are uniform values stored in the program, so they are set once per link.
        if (!samplersConfigured) {
          GL20.glUniform1i(layerSampler, 0);
          GL20.glUniform1i(distanceSampler, 1);
          GL20.glUniform1i(sceneSampler, 2);
          GL20.glUniform1i(opaqueSampler, 3);
          GL20.glUniform1i(projectionSampler, 4);
          samplersConfigured = true;
        }
        // Only the main-target composite enables the projection probe; other targets send -1.
        GL20.glUniform1i(projectionProbe,
            target == 0 ? ShaderMotion.projectionProbe() : -1);
        FloatBuffer inverse = stack.mallocFloat(16);
        ShaderMotion.projectionInverse().get(inverse);
        GL20.glUniformMatrix4fv(canonicalInverse, false, inverse);
        // A native scene-input composite uses the adapter's input exponent, and other native
        // composites use 1. Otherwise, sceneColorExponent 3 gives 3/2.2, about 1.36, and 0 gives
        // 1.
        float exponent = nativeScene && !transparencyLayer
            && ShaderAdapters.current().nativeSceneInput()
            ? ShaderAdapters.current().nativeSceneInputExponent()
            : !nativeScene && sceneColorExponent != 0 ? sceneColorExponent / 2.2f : 1f;
        // A non-finite or non-positive exponent aborts before drawing.
        if (!Float.isFinite(exponent) || exponent <= 0f) return false;
        GL20.glUniform1f(outputExponent, exponent);
        GL20.glUniform1f(outputScale,
            !nativeScene && sceneColorExponent != 0 ? 1f / sceneColorScale : 1f);
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        GL11.glDisable(GL11.GL_CULL_FACE);
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        GL11.glDepthMask(false);
        blend.set(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA, GL14.GL_FUNC_ADD);
        // External targets keep their alpha, except in the native transparency case, where alpha
        // is blended too.
        if (target != 0 && (!nativeScene || !transparencyLayer)) {
          GL30.glColorMaski(0, true, true, true, false);
        }
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
        composites++;
        return true;
      } finally {
        // The target is detached from the scratch framebuffer before bindings are restored.
        if (target != 0 && temporalFramebuffer != 0) {
          GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, temporalFramebuffer);
          GL32.glFramebufferTexture(GL30.GL_DRAW_FRAMEBUFFER,
              GL30.GL_COLOR_ATTACHMENT0, 0, 0);
        }
        for (int i = 0; i < previousTextures.length; i++) {
          GL13.glActiveTexture(GL13.GL_TEXTURE0 + i);
          GL11.glBindTexture(i == 4 ? GL31.GL_TEXTURE_BUFFER : GL11.GL_TEXTURE_2D,
              previousTextures[i]);
          if (samplerObjects) GL33.glBindSampler(i, previousSamplers[i]);
        }
        GL13.glActiveTexture(active);
        GlStateManager._glBindVertexArray(oldVao);
        GlStateManager._glUseProgram(oldProgram);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
        RenderSystem.viewport(viewport.get(0), viewport.get(1), viewport.get(2), viewport.get(3));
        if (depth) GL11.glEnable(GL11.GL_DEPTH_TEST); else GL11.glDisable(GL11.GL_DEPTH_TEST);
        if (cull) GL11.glEnable(GL11.GL_CULL_FACE); else GL11.glDisable(GL11.GL_CULL_FACE);
        if (scissor) GL11.glEnable(GL11.GL_SCISSOR_TEST); else GL11.glDisable(GL11.GL_SCISSOR_TEST);
        GL11.glDepthMask(depthMask);
      }
    }
  }

  /**
   * Draws the fog depth program into the shader pack's scene depth texture,
   * using the layer images and the pack's water mask; returns whether it drew.
   */
  static boolean publishFogDepth(int nativeDepth, int waterMask, float waterThreshold) {
    // The depth target must be the scene depth captured at bind and differ from every layer input
    // and the water mask. The threshold must lie in [0, 1].
    if (nativeDepth == 0 || nativeDepth != sceneDepth || nativeDepth == opaqueDepth
        || nativeDepth == color || nativeDepth == distances || waterMask == 0
        || waterMask == nativeDepth || waterMask == opaqueDepth
        || waterMask == color || waterMask == distances
        || color == 0 || distances == 0 || width <= 0 || height <= 0
        || !Float.isFinite(waterThreshold) || waterThreshold < 0f || waterThreshold > 1f
        || GL11.glIsEnabled(GL30.GL_RASTERIZER_DISCARD) || GL11.glIsEnabled(GL11.GL_STENCIL_TEST)) {
      return false;
    }

    int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
    int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
    int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
    int oldProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
    int oldVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
    int function = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
    boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
    boolean mask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
    boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
    boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
    boolean offset = GL11.glIsEnabled(GL11.GL_POLYGON_OFFSET_FILL);
    boolean samplers = GL.getCapabilities().OpenGL33 || GL.getCapabilities().GL_ARB_sampler_objects;
    try (MemoryStack stack = MemoryStack.stackPush()) {
      IntBuffer viewport = stack.mallocInt(4);
      GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
      // Only units 0–2 are used here, so only those are saved.
      for (int i = 0; i < 3; i++) {
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + i);
        previousTextures[i] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        if (samplers) {
          previousSamplers[i] = GL11.glGetInteger(GL33.GL_SAMPLER_BINDING);
          GL33.glBindSampler(i, 0);
        }
      }
      try {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, nativeDepth);
        // The depth target must have depth bits and the water mask alpha bits, and both must match
        // the layer size.
        if (GL11.glGetTexLevelParameteri(
            GL11.GL_TEXTURE_2D, 0, GL14.GL_TEXTURE_DEPTH_SIZE) == 0
            || !layerDimensions()) return false;
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, waterMask);
        if (GL11.glGetTexLevelParameteri(
            GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_ALPHA_SIZE) == 0
            || !layerDimensions()) return false;
        prepareProgram();
        prepareFogDepthProgram();
        if (temporalFramebuffer == 0) temporalFramebuffer = GlStateManager.glGenFramebuffers();
        // The scratch framebuffer holds only a depth attachment, so read and draw buffers are set
        // to none for it to be complete.
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, temporalFramebuffer);
        GL11.glReadBuffer(GL11.GL_NONE);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, temporalFramebuffer);
        GL32.glFramebufferTexture(GL30.GL_DRAW_FRAMEBUFFER,
            GL30.GL_DEPTH_ATTACHMENT, nativeDepth, 0);
        GL11.glDrawBuffer(GL11.GL_NONE);
        if (GL30.glCheckFramebufferStatus(GL30.GL_DRAW_FRAMEBUFFER)
            != GL30.GL_FRAMEBUFFER_COMPLETE) return false;
        RenderSystem.viewport(0, 0, width, height);
        GlStateManager._glUseProgram(fogDepthProgram);
        GlStateManager._glBindVertexArray(vao);
        for (int i = 0; i < 3; i++) {
          GL13.glActiveTexture(GL13.GL_TEXTURE0 + i);
          GL11.glBindTexture(GL11.GL_TEXTURE_2D,
              i == 0 ? color : i == 1 ? distances : waterMask);
        }
        GL20.glUniform1f(fogDepthThreshold, waterThreshold);
        // With LEQUAL testing and depth writes on, the pack depth changes only where the drawn
        // fragments pass against it.
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL11.glDepthFunc(GL11.GL_LEQUAL);
        GL11.glDepthMask(true);
        GL11.glDisable(GL11.GL_CULL_FACE);
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        GL11.glDisable(GL11.GL_POLYGON_OFFSET_FILL);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
        return true;
      } finally {
        if (temporalFramebuffer != 0) {
          GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, temporalFramebuffer);
          GL32.glFramebufferTexture(GL30.GL_DRAW_FRAMEBUFFER,
              GL30.GL_DEPTH_ATTACHMENT, 0, 0);
        }
        for (int i = 0; i < 3; i++) {
          GL13.glActiveTexture(GL13.GL_TEXTURE0 + i);
          GL11.glBindTexture(GL11.GL_TEXTURE_2D, previousTextures[i]);
          if (samplers) GL33.glBindSampler(i, previousSamplers[i]);
        }
        GL13.glActiveTexture(active);
        GlStateManager._glBindVertexArray(oldVao);
        GlStateManager._glUseProgram(oldProgram);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
        RenderSystem.viewport(viewport.get(0), viewport.get(1), viewport.get(2), viewport.get(3));
        if (depth) GL11.glEnable(GL11.GL_DEPTH_TEST); else GL11.glDisable(GL11.GL_DEPTH_TEST);
        if (cull) GL11.glEnable(GL11.GL_CULL_FACE); else GL11.glDisable(GL11.GL_CULL_FACE);
        if (scissor) GL11.glEnable(GL11.GL_SCISSOR_TEST); else GL11.glDisable(GL11.GL_SCISSOR_TEST);
        if (offset) GL11.glEnable(GL11.GL_POLYGON_OFFSET_FILL);
        else GL11.glDisable(GL11.GL_POLYGON_OFFSET_FILL);
        GL11.glDepthFunc(function);
        GL11.glDepthMask(mask);
      }
    }
  }

  /**
   * Compares the texture bound on the active unit with the layer size.
   */
  private static boolean layerDimensions() {
    return GL11.glGetTexLevelParameteri(
        GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH) == width
        && GL11.glGetTexLevelParameteri(
            GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT) == height;
  }

  /**
   * The sampler units are fixed at link time to 0 for the layer, 1 for the distances and 2 for the
   * water mask, matching the units publishFogDepth binds.
   */
  private static void prepareFogDepthProgram() {
    if (fogDepthProgram != 0) return;
    int vertex = 0, fragment = 0, candidate = 0;
    try {
      vertex = compile(GL20.GL_VERTEX_SHADER,
          ShaderAssets.source("compatibility/common/layer_fog_depth.vsh"));
      fragment = compile(GL20.GL_FRAGMENT_SHADER,
          ShaderAssets.source("compatibility/common/layer_fog_depth.fsh"));
      candidate = GL20.glCreateProgram();
      GL20.glAttachShader(candidate, vertex);
      GL20.glAttachShader(candidate, fragment);
      GL20.glLinkProgram(candidate);
      if (GL20.glGetProgrami(candidate, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
        throw new IllegalStateException(GL20.glGetProgramInfoLog(candidate));
      }
      GlStateManager._glUseProgram(candidate);
      GL20.glUniform1i(GL20.glGetUniformLocation(candidate, "FogLayer"), 0);
      GL20.glUniform1i(GL20.glGetUniformLocation(candidate, "FogDistances"), 1);
      GL20.glUniform1i(GL20.glGetUniformLocation(candidate, "FogWaterMask"), 2);
      fogDepthThreshold = GL20.glGetUniformLocation(candidate, "FogWaterThreshold");
      fogDepthProgram = candidate;
      // Zeroing candidate after the handover makes the finally block delete the program only on
      // failure. The shaders are deleted in both cases, and the linked program keeps its code.
      candidate = 0;
    } finally {
      if (candidate != 0) GL20.glDeleteProgram(candidate);
      if (vertex != 0) GL20.glDeleteShader(vertex);
      if (fragment != 0) GL20.glDeleteShader(fragment);
    }
  }

  private static void prepareProgram() {
    if (program != 0) return;
    int vertex = 0, fragment = 0, candidate = 0;
    try {
      // The ${GPU_MOTION} marker in the vertex source is replaced with ShaderGpuMotion's source
      // before compiling.
      vertex = compile(GL20.GL_VERTEX_SHADER,
          ShaderAssets.source("compatibility/common/layer.vsh")
              .replace("${GPU_MOTION}", ShaderGpuMotion.source()));
      fragment = compile(GL20.GL_FRAGMENT_SHADER,
          ShaderAssets.source("compatibility/common/layer.fsh"));
      candidate = GL20.glCreateProgram();
      GL20.glAttachShader(candidate, vertex);
      GL20.glAttachShader(candidate, fragment);
      // BloodOutput must be bound to location 0 before linking for the binding to take effect.
      GL30.glBindFragDataLocation(candidate, 0, "BloodOutput");
      GL20.glLinkProgram(candidate);
      if (GL20.glGetProgrami(candidate, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
        throw new IllegalStateException(GL20.glGetProgramInfoLog(candidate));
      }
      layerSampler = GL20.glGetUniformLocation(candidate, "BloodLayer");
      distanceSampler = GL20.glGetUniformLocation(candidate, "BloodDistances");
      sceneSampler = GL20.glGetUniformLocation(candidate, "SceneDepth");
      opaqueSampler = GL20.glGetUniformLocation(candidate, "OpaqueDepth");
      projectionSampler = GL20.glGetUniformLocation(candidate, "BloodMotionFeedback");
      projectionProbe = GL20.glGetUniformLocation(candidate, "BloodProjectionProbe");
      canonicalInverse = GL20.glGetUniformLocation(candidate, "BloodCanonicalInverse");
      outputExponent = GL20.glGetUniformLocation(candidate, "BloodOutputExponent");
      outputScale = GL20.glGetUniformLocation(candidate, "BloodOutputScale");
      // A new link needs its sampler units set again, which compositeTo does on its next draw.
      samplersConfigured = false;
      program = candidate;
      candidate = 0;
      // An empty VAO serves the attributeless fullscreen triangle of both layer programs.
      vao = GL30.glGenVertexArrays();
    } finally {
      if (candidate != 0) GL20.glDeleteProgram(candidate);
      if (vertex != 0) GL20.glDeleteShader(vertex);
      if (fragment != 0) GL20.glDeleteShader(fragment);
    }
  }

  /**
   * The failed shader is deleted before its info log is thrown.
   */
  private static int compile(int kind, String source) {
    int shader = GL20.glCreateShader(kind);
    GL20.glShaderSource(shader, source);
    GL20.glCompileShader(shader);
    if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
      String error = GL20.glGetShaderInfoLog(shader);
      GL20.glDeleteShader(shader);
      throw new IllegalStateException(error);
    }
    return shader;
  }

  /**
   * Full teardown of programs, images, caches and flags. Generations return to MIN_VALUE, so the
   * next frames rebuild everything on demand.
   */
  public static void reset() {
    clearUnderwaterPrograms();
    underwaterGeneration = Long.MIN_VALUE;
    deleteImages();
    if (temporalFramebuffer != 0) GlStateManager._glDeleteFramebuffers(temporalFramebuffer);
    temporalFramebuffer = 0;
    temporalSamplers.clear();
    temporalGeneration = Long.MIN_VALUE;
    atmosphereOutputs.clear();
    atmosphereGeneration = Long.MIN_VALUE;
    atmosphereReady = false;
    sceneColorExponent = 0;
    sceneColorScale = 1f;
    observedNativeSceneInput = false;
    nativeSceneInputLayer = false;
    transparencyLayer = false;
    if (program != 0) GL20.glDeleteProgram(program);
    if (fogDepthProgram != 0) GL20.glDeleteProgram(fogDepthProgram);
    fogDepthProgram = 0;
    fogDepthPublished = false;
    if (vao != 0) GlStateManager._glDeleteVertexArrays(vao);
    opaqueDepth = sceneDepth = vao = program = 0;
    samplersConfigured = false;
    drawing = cleared = pending = false;
    refractionFailed = false;
  }

  /**
   * Also drops refraction and correction state, since both refer to these images.
   */
  private static void deleteImages() {
    refractionReady = false;
    refractionPrepared = false;
    underwaterCorrectionSource = 0;
    underwaterCorrectionDrawing = false;
    underwaterCorrectionPending = false;
    if (framebuffer != 0) GlStateManager._glDeleteFramebuffers(framebuffer);
    if (color != 0) GL11.glDeleteTextures(color);
    if (distances != 0) GL11.glDeleteTextures(distances);
    colorFormat = width = height = color = distances = framebuffer = 0;
  }

  /**
   * A compiled copy of a pack program (source) with an adapter-rewritten fragment stage. It is
   * either a fullscreen water pass whose vertex main is wrapped, or a native scene draw that
   * reuses the pack's geometry. It copies the source's uniforms and rebinds its 2D samplers plus
   * four layer inputs onto units starting at 0.
   */
  private static final class UnderwaterProgram implements AutoCloseable {
    /**
     * The order matches the units bindInputs uses after the pack samplers: layer color, distances,
     * scene depth, opaque depth.
     */
    private static final String[] INPUTS = {
        "BloodWaterLayer", "BloodWaterDistances", "BloodWaterSceneDepth",
        "BloodWaterOpaqueDepth"};
    /**
     * source is the pack program id, and id is the rewritten copy; close deletes only the copy.
     */
    final int source;
    final int id;
    final int vao;
    final int scaleLocation;
    final int phaseLocation;
    final int activeLocation;
    final int maximumUnits;
    final ShaderUniforms uniforms;
    final ArrayList<WaterSampler> samplers = new ArrayList<>();
    final int[] inputLocations = new int[INPUTS.length];
    final int[] oldTextures;
    final int[] oldSamplers;
    /**
     * The layerFrame of the last successful capture. MIN_VALUE means no capture is valid.
     */
    long capturedFrame = Long.MIN_VALUE;
    /**
     * Set for native scene copies when the adapter allows an RGB8 scratch output.
     */
    boolean nativeScratchRgb8;
    /**
     * Snapshot of layer image ids and size taken at capture. canDraw compares them so a
     * reallocated layer invalidates the capture.
     */
    int capturedColor;
    int capturedDistances;
    int capturedScene;
    int capturedOpaque;
    int capturedWidth;
    int capturedHeight;

    UnderwaterProgram(int source, String vertexSource, String fragmentSource) {
      this(source, vertexSource, fragmentSource, false);
    }

    UnderwaterProgram(int source, String vertexSource, String fragmentSource,
        boolean nativeDraw) {
      this.source = source;
      // Capture reads GL_SAMPLER_BINDING, so sampler objects are required, along with
      // ShaderPipeline.canIsolate.
      if (!GL.getCapabilities().OpenGL33
          && !GL.getCapabilities().GL_ARB_sampler_objects
          || !ShaderPipeline.canIsolate()) {
        throw new IllegalStateException("Native water replay state unavailable");
      }
      // Sources are capped at 1 MiB of vertex text and 2 MiB of fragment text before any regex
      // runs.
      if (vertexSource == null || vertexSource.length() > 1048576
          || fragmentSource.length() > 2097152) {
        throw new IllegalStateException("Native water compiler source unavailable");
      }
      // Comments are replaced with spaces, so a main inside a comment is not counted.
      String vertexText = vertexSource.replaceAll("(?s)/\\*.*?\\*/|//[^\\r\\n]*", " ");
      String renamedMain = "extragore_water_layer_native_main";
      Pattern mainPattern = Pattern.compile(
          "\\bvoid\\s+main\\s*\\(\\s*(?:void\\s*)?\\)\\s*\\{");
      // The pattern matches void main() or void main(void) with its opening brace. The renamed
      // name must not already occur in the source.
      Matcher main = mainPattern.matcher(vertexText);
      // Exactly one main entry point is required.
      if (vertexText.contains(renamedMain) || !main.find() || main.find()) {
        throw new IllegalStateException("Native water vertex entry unavailable");
      }
      // For the water pass, the pack main is renamed and the wrapper source is appended. Native
      // scene copies keep the vertex stage unchanged.
      if (!nativeDraw) {
        vertexText = mainPattern.matcher(vertexText).replaceFirst("void " + renamedMain + "() {")
            + ShaderAssets.source("compatibility/common/underwater_vertex_wrapper.glsl");
      }
      int vertex = 0, fragment = 0, candidate = 0;
      try (MemoryStack stack = MemoryStack.stackPush()) {
        vertex = ShaderLayer.compile(GL20.GL_VERTEX_SHADER, vertexText);
        fragment = ShaderLayer.compile(GL20.GL_FRAGMENT_SHADER, fragmentSource);
        candidate = GL20.glCreateProgram();
        GL20.glAttachShader(candidate, vertex);
        GL20.glAttachShader(candidate, fragment);
        // Native draws reuse the pack's vertex arrays, so each source attribute keeps its location
        // in the copy.
        if (nativeDraw) {
          IntBuffer attributeSize = stack.mallocInt(1);
          IntBuffer attributeType = stack.mallocInt(1);
          for (int i = 0; i < GL20.glGetProgrami(source, GL20.GL_ACTIVE_ATTRIBUTES); i++) {
            String name = GL20.glGetActiveAttrib(source, i, attributeSize, attributeType);
            int location = GL20.glGetAttribLocation(source, name);
            if (location >= 0 && !name.startsWith("gl_")) {
              GL20.glBindAttribLocation(candidate, location, name);
            }
          }
        } else {
          GL30.glBindFragDataLocation(candidate, 0, "BloodWaterOutput");
        }
        GL20.glLinkProgram(candidate);
        if (GL20.glGetProgrami(candidate, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
          throw new IllegalStateException(GL20.glGetProgramInfoLog(candidate));
        }
        IntBuffer size = stack.mallocInt(1);
        IntBuffer type = stack.mallocInt(1);
        // The water pass draws with an empty VAO, so any user attribute rejects the program.
        for (int i = 0; i < GL20.glGetProgrami(candidate, GL20.GL_ACTIVE_ATTRIBUTES); i++) {
          if (!nativeDraw && !GL20.glGetActiveAttrib(candidate, i, size, type).startsWith("gl_")) {
            throw new IllegalStateException("Native water vertex requires unmapped geometry");
          }
        }
        // Uniform blocks would need a buffer binding that capture does not copy, so they are
        // refused.
        if (GL20.glGetProgrami(candidate, GL31.GL_ACTIVE_UNIFORM_BLOCKS) != 0) {
          throw new IllegalStateException("Native water uniform blocks need a captured binding");
        }
        // All four layer inputs must be active in the rewritten fragment.
        for (int i = 0; i < INPUTS.length; i++) {
          inputLocations[i] = GL20.glGetUniformLocation(candidate, INPUTS[i]);
          if (inputLocations[i] < 0) {
            throw new IllegalStateException("Native water input unavailable: " + INPUTS[i]);
          }
        }
        scaleLocation = GL20.glGetUniformLocation(candidate, "BloodWaterScale");
        phaseLocation = GL20.glGetUniformLocation(candidate, "BloodWaterPhase");
        activeLocation = GL20.glGetUniformLocation(candidate, "BloodWaterActive");
        // The scale uniform is required. Phase and active are optional, and a location of -1 is
        // skipped in bindInputs.
        if (scaleLocation < 0) {
          throw new IllegalStateException("Native water storage scale unavailable");
        }
        // Arrays are expanded per element, with at most 64 elements. For example, "tint[0]" of
        // size 3 yields tint[0], tint[1] and tint[2]; a name without "[0]" gets the index
        // appended.
        for (int i = 0; i < GL20.glGetProgrami(candidate, GL20.GL_ACTIVE_UNIFORMS); i++) {
          String name = GL20.glGetActiveUniform(candidate, i, size, type);
          if (size.get(0) < 1 || size.get(0) > 64) {
            throw new IllegalStateException("Native water uniform array exceeds bounded capture");
          }
          for (int element = 0; element < size.get(0); element++) {
            String key = size.get(0) == 1 ? name
                : name.contains("[0]") ? name.replace("[0]", "[" + element + "]")
                    : name + "[" + element + "]";
            boolean owned = key.equals("BloodWaterScale")
                || key.equals("BloodWaterPhase")
                || key.equals("BloodWaterActive");
            for (String input : INPUTS) owned |= key.equals(input);
            if (owned) continue;
            int from = GL20.glGetUniformLocation(source, key);
            int to = GL20.glGetUniformLocation(candidate, key);
            if (from < 0 || to < 0) {
              throw new IllegalStateException("Native water runtime uniform unavailable: " + key);
            }
            // Sampler uniforms are recorded with both locations so capture can replay the source's
            // texture and sampler binding.
            if (type.get(0) == GL20.GL_SAMPLER_2D
                || type.get(0) == GL20.GL_SAMPLER_2D_SHADOW) {
              if (samplers.size() >= 64) {
                throw new IllegalStateException("Native water sampler limit");
              }
              samplers.add(new WaterSampler(from, to));
              continue;
            }
            // Uniforms other than samplers must be of the numeric types listed, or the program is
            // refused.
            if (!numericUniform(type.get(0))) {
              throw new IllegalStateException("Native water sampler target unsupported: " + key);
            }
          }
        }
        // Pack samplers plus the four inputs must fit the combined unit limit, because each gets
        // its own unit.
        maximumUnits = GL11.glGetInteger(GL20.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS);
        if (samplers.size() + INPUTS.length > maximumUnits) {
          throw new IllegalStateException("Native water exceeds the texture unit limit");
        }
        // One saved slot per unit this copy binds, used by saveBindings and restoreBindings.
        oldTextures = new int[samplers.size() + INPUTS.length];
        oldSamplers = new int[oldTextures.length];
        uniforms = new ShaderUniforms(source, candidate);
        vao = GL30.glGenVertexArrays();
        id = candidate;
        candidate = 0;
      } finally {
        if (candidate != 0) GL20.glDeleteProgram(candidate);
        if (vertex != 0) GL20.glDeleteShader(vertex);
        if (fragment != 0) GL20.glDeleteShader(fragment);
      }
    }

    /**
     * Snapshots the source's sampler bindings and uniform values into the copy and records the
     * current layer images. It throws when layer images are missing or the scale is not positive.
     */
    void capture() {
      // The capture stays invalid if anything below throws.
      capturedFrame = Long.MIN_VALUE;
      if (color == 0 || distances == 0 || sceneDepth == 0 || opaqueDepth == 0
          || !Float.isFinite(sceneColorScale) || sceneColorScale <= 0f) {
        throw new IllegalStateException("Native water layer inputs unavailable");
      }
      int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
      int previous = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
      try {
        // The texture and sampler are read from the unit the source program's uniform points at.
        // An unbound texture fails the capture.
        for (int i = 0; i < samplers.size(); i++) {
          WaterSampler sampler = samplers.get(i);
          int unit = GL20.glGetUniformi(source, sampler.from);
          if (unit < 0 || unit >= maximumUnits) {
            throw new IllegalStateException("Native water sampler unit unavailable");
          }
          GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
          sampler.texture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
          sampler.sampler = GL11.glGetInteger(GL33.GL_SAMPLER_BINDING);
          if (sampler.texture == 0) {
            throw new IllegalStateException("Native water texture unavailable");
          }
        }
        GlStateManager._glUseProgram(id);
        uniforms.copy();
        // Pack samplers get units 0 to n-1 and inputs follow. With 3 samplers, units 0–2 are pack
        // textures and 3–6 are layer color, distances, scene depth and opaque depth.
        for (int i = 0; i < samplers.size(); i++) {
          GL20.glUniform1i(samplers.get(i).to, i);
        }
        for (int i = 0; i < INPUTS.length; i++) {
          GL20.glUniform1i(inputLocations[i], samplers.size() + i);
        }
        // The copy receives the same 1/sceneColorScale factor as the composite program.
        GL20.glUniform1f(scaleLocation, 1f / sceneColorScale);
        capturedColor = color;
        capturedDistances = distances;
        capturedScene = sceneDepth;
        capturedOpaque = opaqueDepth;
        capturedWidth = width;
        capturedHeight = height;
        capturedFrame = layerFrame;
      } finally {
        GlStateManager._glUseProgram(previous);
        GL13.glActiveTexture(active);
      }
    }

    /**
     * A copy can draw only with a capture from this frame, unchanged layer images and size, and a
     * target that is neither a layer input nor any texture the copy samples.
     */
    boolean canDraw(int target) {
      if (capturedFrame != layerFrame || color != capturedColor
          || distances != capturedDistances || sceneDepth != capturedScene
          || opaqueDepth != capturedOpaque || width != capturedWidth
          || height != capturedHeight || target == 0 || target == color
          || target == distances || target == sceneDepth
          || target == opaqueDepth || GL11.glIsEnabled(GL30.GL_RASTERIZER_DISCARD)
          || GL11.glIsEnabled(GL11.GL_STENCIL_TEST)) return false;
      for (int i = 0; i < samplers.size(); i++) {
        if (samplers.get(i).texture == target) return false;
      }
      return true;
    }

    /**
     * Must be paired with restoreBindings. It saves the texture and sampler on every unit that
     * bindInputs will change.
     */
    void saveBindings() {
      for (int i = 0; i < oldTextures.length; i++) {
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + i);
        oldTextures[i] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        oldSamplers[i] = GL11.glGetInteger(GL33.GL_SAMPLER_BINDING);
      }
    }

    /**
     * Binds captured pack textures with their captured samplers, then the four layer inputs with
     * no sampler object. It also sets the active flag and phase when those uniforms exist.
     */
    void bindInputs(int phase) {
      if (activeLocation >= 0) GL20.glUniform1i(activeLocation, 1);
      if (phaseLocation >= 0) GL20.glUniform1i(phaseLocation, phase);
      for (int i = 0; i < oldTextures.length; i++) {
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + i);
        int texture = i < samplers.size() ? samplers.get(i).texture : switch (i - samplers.size()) {
          case 0 -> capturedColor;
          case 1 -> capturedDistances;
          case 2 -> capturedScene;
          default -> capturedOpaque;
        };
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL33.glBindSampler(i, i < samplers.size() ? samplers.get(i).sampler : 0);
      }
    }

    /**
     * Leaves the last unit active; callers restore the active unit themselves.
     */
    void restoreBindings() {
      for (int i = 0; i < oldTextures.length; i++) {
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + i);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, oldTextures[i]);
        GL33.glBindSampler(i, oldSamplers[i]);
      }
    }

    /**
     * Also invalidates the capture, so a closed program can never pass canDraw.
     */
    @Override
    public void close() {
      capturedFrame = Long.MIN_VALUE;
      GL20.glDeleteProgram(id);
      GlStateManager._glDeleteVertexArrays(vao);
    }

    /**
     * The scalar, vector and matrix types a rewritten program may take from its source.
     */
    private static boolean numericUniform(int type) {
      return switch (type) {
        case GL11.GL_INT, GL11.GL_UNSIGNED_INT, GL11.GL_FLOAT, GL20.GL_FLOAT_VEC2,
            GL20.GL_FLOAT_VEC3, GL20.GL_FLOAT_VEC4, GL20.GL_INT_VEC2,
            GL20.GL_INT_VEC3, GL20.GL_INT_VEC4, GL20.GL_BOOL,
            GL20.GL_BOOL_VEC2, GL20.GL_BOOL_VEC3, GL20.GL_BOOL_VEC4,
            GL20.GL_FLOAT_MAT2, GL20.GL_FLOAT_MAT3, GL20.GL_FLOAT_MAT4,
            GL21.GL_FLOAT_MAT2x3, GL21.GL_FLOAT_MAT2x4, GL21.GL_FLOAT_MAT3x2,
            GL21.GL_FLOAT_MAT3x4, GL21.GL_FLOAT_MAT4x2, GL21.GL_FLOAT_MAT4x3,
            GL30.GL_UNSIGNED_INT_VEC2, GL30.GL_UNSIGNED_INT_VEC3,
            GL30.GL_UNSIGNED_INT_VEC4 -> true;
        default -> false;
      };
    }
  }

  /**
   * One pack sampler uniform: its location in the source and in the copy, plus the texture and
   * sampler captured on its unit.
   */
  private static final class WaterSampler {
    final int from;
    final int to;
    int texture;
    int sampler;

    WaterSampler(int from, int to) {
      this.from = from;
      this.to = to;
    }
  }

  /**
   * Snapshot of blending and the color write mask for one draw buffer, restored by close. It uses
   * GL 4.0 indexed calls or the ARB_draw_buffers_blend equivalents.
   */
  public static final class BlendState implements AutoCloseable {
    final int slot;
    final int srcRgb, dstRgb, srcAlpha, dstAlpha;
    final int equationRgb, equationAlpha;
    final boolean enabled;
    final boolean[] mask = new boolean[4];

    /**
     * The blend enable, functions, equations and the four mask channels are read for this slot
     * only.
     */
    public BlendState(int slot) {
      this.slot = slot;
      enabled = GL30.glIsEnabledi(GL11.GL_BLEND, slot);
      srcRgb = GL30.glGetIntegeri(GL14.GL_BLEND_SRC_RGB, slot);
      dstRgb = GL30.glGetIntegeri(GL14.GL_BLEND_DST_RGB, slot);
      srcAlpha = GL30.glGetIntegeri(GL14.GL_BLEND_SRC_ALPHA, slot);
      dstAlpha = GL30.glGetIntegeri(GL14.GL_BLEND_DST_ALPHA, slot);
      equationRgb = GL30.glGetIntegeri(GL20.GL_BLEND_EQUATION_RGB, slot);
      equationAlpha = GL30.glGetIntegeri(GL20.GL_BLEND_EQUATION_ALPHA, slot);
      try (MemoryStack stack = MemoryStack.stackPush()) {
        ByteBuffer bytes = stack.malloc(4);
        GL30.glGetBooleani_v(GL11.GL_COLOR_WRITEMASK, slot, bytes);
        for (int i = 0; i < 4; i++) mask[i] = bytes.get(i) != 0;
      }
    }

    /**
     * Enables blending and opens all channels, using the same function and equation for color and
     * alpha. Callers that need alpha preserved mask it after this call.
     */
    void set(int src, int dst, int equation) {
      GL30.glEnablei(GL11.GL_BLEND, slot);
      GL30.glColorMaski(slot, true, true, true, true);
      function(src, dst, src, dst);
      equation(equation, equation);
    }

    private void function(int a, int b, int c, int d) {
      if (GL.getCapabilities().OpenGL40) {
        GL40.glBlendFuncSeparatei(slot, a, b, c, d);
      } else {
        ARBDrawBuffersBlend.glBlendFuncSeparateiARB(slot, a, b, c, d);
      }
    }

    private void equation(int a, int b) {
      if (GL.getCapabilities().OpenGL40) {
        GL40.glBlendEquationSeparatei(slot, a, b);
      } else {
        ARBDrawBuffersBlend.glBlendEquationSeparateiARB(slot, a, b);
      }
    }

    /**
     * Writes back every captured value, even if set was never called.
     */
    @Override
    public void close() {
      function(srcRgb, dstRgb, srcAlpha, dstAlpha);
      equation(equationRgb, equationAlpha);
      if (enabled) GL30.glEnablei(GL11.GL_BLEND, slot); else GL30.glDisablei(GL11.GL_BLEND, slot);
      GL30.glColorMaski(slot, mask[0], mask[1], mask[2], mask[3]);
    }
  }
}
