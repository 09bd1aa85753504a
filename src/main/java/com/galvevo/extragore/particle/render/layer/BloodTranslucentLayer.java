/*
 * Orders blood particles against translucent terrain by depth peeling: the opaque depth inside a
 * blood region is copied, then the translucent terrain pass is replayed once per layer into four
 * color-and-depth targets, with each layer given the previous layer's depth (the opaque copy for
 * the first). renderTerrain is the entry point; it observes the pass through beginDraw and the
 * nativeTerrain* hooks, copies the opaque depth up front or at the first relevant batch, and then
 * runs captureLayers. Without fabulous transparency beginBlood composes the depths into an RGBA32F
 * scene target and apply hands every captured texture to programs; with fabulous transparency
 * renderFabulous passes them to BloodFabulousLayer. All state is static and shared by these calls,
 * and a generation counter marks each target lifetime, which a one-second native preparation
 * window uses to run a one-pixel capture ahead of play. State snapshots GL state so the capture
 * paths put back what they change.
 */
package com.galvevo.extragore.particle.render.layer;

import com.galvevo.extragore.ModConfigurationClient;
import com.galvevo.extragore.compatibility.shader.common.ShaderPipeline;
import com.galvevo.extragore.particle.BloodParticleHandler;
import com.galvevo.extragore.particle.ParticleBlood;
import com.galvevo.extragore.particle.render.BloodRender;
import com.galvevo.extragore.particle.render.culling.BloodCaptureVolume;
import com.galvevo.extragore.particle.render.culling.BloodEmbeddiumMeshBounds;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.GameShuttingDownEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;
import org.lwjgl.system.MemoryStack;

/**
 * Orders translucent blood against translucent terrain. The opaque depth is captured once, then the
 * translucent terrain pass is drawn into four layer targets, each peeled behind the previous one.
 */
@Mod.EventBusSubscriber(modid = "extragore", value = Dist.CLIENT)
public final class BloodTranslucentLayer {
    /**
     * Number of peel layers; the two name arrays below and the loop in apply need one entry per
     * layer, so raising it means adding names as well.
     */
    private static final int LAYERS = 4;
    /**
     * Sampler uniform names that apply binds to each layer's depth texture, indexed by layer.
     */
    private static final String[] LAYER_DEPTH_NAMES = {
            "BloodLayerDepth0",
            "BloodLayerDepth1",
            "BloodLayerDepth2",
            "BloodLayerDepth3"
    };
    /**
     * Sampler uniform names that apply binds to each layer's color texture, indexed by layer.
     */
    private static final String[] LAYER_COLOR_NAMES = {
            "BloodLayerColor0",
            "BloodLayerColor1",
            "BloodLayerColor2",
            "BloodLayerColor3"
    };
    /**
     * Peel targets sized to the main target, whose depth textures are given DEPTH_COMPONENT32F
     * storage in ensureTargets; null until ensureTargets runs and again after close.
     */
    private static final TextureTarget[] layers = new TextureTarget[LAYERS];
    /**
     * Running counts from createTarget and releaseTarget, only ever incremented and reported
     * through resources().
     */
    private static long targetAllocations;
    private static long targetReleases;

    /** Screen region (x, y, width, height) that is copied, cleared and composed. */
    private static final int[] region = new int[4];
    /** Volume covered by the blood, used to classify native terrain batches. */
    private static final BloodCaptureVolume captureVolume = new BloodCaptureVolume();
    /** Copy of the main target's depth before translucent terrain is drawn. */
    private static TextureTarget opaque;
    /**
     * Copy of the terrain target's depth, taken after the observed pass has drawn; only allocated
     * without fabulous transparency and sampled by beginBlood.
     */
    private static TextureTarget translucent;
    /** RGBA32F composition target; not allocated with fabulous transparency. */
    private static TextureTarget scene;
    /**
     * Main target whose opaque depth was last copied; compared by identity to tell whether a
     * capture belongs to the current main target.
     */
    private static RenderTarget capturedMain;
    /**
     * Main target waiting for a lazy opaque copy; beginDraw consumes it at the first relevant
     * batch.
     */
    private static RenderTarget pendingMain;
    private static ShaderInstance shader;
    /**
     * Layer index being drawn, read by beginDraw during draw.run() to pick the layer target and
     * its depth source.
     */
    private static int layer;
    /**
     * Attribute-less vertex array for the composition triangle; zero when not allocated.
     */
    private static int vertexArray;
    /**
     * Incremented once per captureLayers call and passed to BloodTranslucentProgram.begin with
     * every draw of that pass.
     */
    private static long passSerial;
    /**
     * Advanced by every close, so a value stored in preparedNativeGeneration goes stale whenever
     * the targets are released or reallocated.
     */
    private static long generation;
    /** Generation whose native preparation succeeded. */
    private static long preparedNativeGeneration = Long.MIN_VALUE;
    /**
     * System.nanoTime value one second after the current window opened.
     */
    private static long nativePreparationDeadline;
    /**
     * Partial tick saved by beginFrame and used when bounding the particles in renderTerrain.
     */
    private static float partial;
    /**
     * capturing is set inside captureLayers; valid means the last capture finished without a
     * failed scope; prepared means beginBlood composed; failed means a scope could not begin and
     * the remaining layers are skipped.
     */
    private static boolean capturing, valid, prepared, failed;
    /**
     * observingNative is set while a terrain pass runs under observation; terrainHooksSeen turns
     * true once beginDraw is reached and switches the opaque copy to lazy mode until the next
     * close.
     */
    private static boolean observingNative, terrainHooksSeen;
    /**
     * Fabulous flag that goes with pendingMain for the lazy copy.
     */
    private static boolean pendingFabulous;
    /**
     * Set inside prepareNativeTerrain; enables prepareProgram and lets beginDraw record
     * preparation progress.
     */
    private static boolean preparingNative;
    /**
     * Relevance of the latest batch reported while observing; reset to true after each beginDraw,
     * so a batch with no report counts as relevant.
     */
    private static boolean nativeBatchRelevant = true;
    /**
     * Set when a batch reached beginDraw during preparation.
     */
    private static boolean preparationDrawn;
    /**
     * Set when a capture scope began during preparation.
     */
    private static boolean preparationCaptured;
    /**
     * Window flags: active between beginNativePreparation and endNativePreparation; complete once
     * done, timed out or failed; timed out and failed both block reuse of an earlier success.
     */
    private static boolean nativePreparationActive;
    private static boolean nativePreparationComplete;
    private static boolean nativePreparationTimedOut;
    private static boolean nativePreparationFailed;
    private BloodTranslucentLayer() {}

    /**
     * Releases every target and all capture state and advances generation before the program is
     * swapped, so the new shader starts on fresh targets.
     */
    public static void setShader(ShaderInstance value) {
        close();
        shader = value;
    }

    /**
     * Uses the client's main target and its fabulous setting; the overload below takes them as
     * arguments.
     */
    public static void beginFrame(float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        beginFrame(partialTick, minecraft.m_91385_(), Minecraft.m_91085_());
    }

    static void beginFrame(float partialTick, RenderTarget main, boolean fabulous) {
        // Capture is available only for a main target with depth, non-zero f_83915_, f_83916_,
        // f_83917_ and f_83918_ sizes, glass rendering enabled and no external shader pipeline.
        boolean available = main != null
                && main.f_83919_
                && main.f_83915_ > 0
                && main.f_83916_ > 0
                && main.f_83917_ > 0
                && main.f_83918_ > 0
                && ModConfigurationClient.GLASS_RENDERING_ENABLED.get()
                && !ShaderPipeline.active();

        if (opaque != null && (!available || !targetsMatch(main, fabulous))) {
            // Targets no longer fit the main target; release them with GL state preserved.
            State state = State.capture();
            try {
                // Unit 0 is made active for the release; restore afterwards rebinds the textures
                // of units 0 to 2 and the saved active unit.
                RenderSystem.activeTexture(GL13.GL_TEXTURE0);
                close();
            } finally {
                state.restore();
            }
        } else if (available) {
            // The targets still fit, so they are kept and only last frame's capture flags are
            // dropped; unlike invalidate, this keeps the capture volume.
            resetCapture();
        } else {
            // Capture is unavailable; drop any transient capture state.
            invalidate();
        }
        partial = partialTick;
    }

    /**
     * Returns the current capture target lifetime, advanced each time the targets are closed.
     */
    public static long generation() {
        return generation;
    }

    /**
     * Estimates active capture storage with fixed-format assumptions.
     */
    public static Resources resources() {
        // Starts from the allocation counters with no targets; each targetResources call adds one
        // live target.
        Resources result = new Resources(0, 0L, 0, 0L, targetAllocations, targetReleases);
        // Opaque and translucent count 4 color bytes and 8 depth bytes with stencil; without
        // stencil their depth format is not counted, so depthBytes 0 moves them to the unsized
        // totals. For 1920 by 1080 with stencil that is 2,073,600 pixels times 12, or 24,883,200
        // bytes.
        result = targetResources(result, opaque, 4,
                opaque != null && opaque.isStencilEnabled() ? 8 : 0);
        result = targetResources(result, translucent, 4,
                translucent != null && translucent.isStencilEnabled() ? 8 : 0);
        // Scene is RGBA32F, four 4-byte floats, with no depth attachment.
        result = targetResources(result, scene, 16, 0);
        // Each layer counts a 4-byte color estimate plus the 4-byte DEPTH_COMPONENT32F depth set
        // in ensureTargets.
        for (TextureTarget target : layers) {
            result = targetResources(result, target, 4, 4);
        }
        return targetResources(result, BloodFabulousLayer.ownedDepthTarget(), 16, 0);
    }

    private static Resources targetResources(Resources resources, RenderTarget target,
                                             int colorBytes, int depthBytes) {
        // Absent targets and targets without a positive f_83920_ framebuffer id add nothing.
        if (target == null || target.f_83920_ <= 0) {
            return resources;
        }
        // A target with depth but depthBytes 0 is counted as unsized depth: its pixels go to the
        // unsized totals instead of the byte estimate.
        return resources.addTarget(target.f_83915_, target.f_83916_, colorBytes,
                target.f_83919_ ? depthBytes : 0,
                target.f_83919_ && depthBytes == 0);
    }

    /**
     * Resource usage of the capture targets.
     *
     * @param targetCount retained offscreen target count
     * @param explicitTextureBytes bytes of targets with a known format
     * @param unsizedDepthTextures depth attachments whose format is not counted
     * @param unsizedDepthPixels their pixels, excluded from explicit-byte estimates
     * @param allocations cumulative capture target allocations since class initialization
     * @param releases cumulative capture target releases since class initialization
     */
    public record Resources(int targetCount, long explicitTextureBytes,
                            int unsizedDepthTextures, long unsizedDepthPixels,
                            long allocations, long releases) {
        public Resources addTarget(int width, int height, int colorBytes, int depthBytes,
                                   boolean unsizedDepth) {
            // Widened to long before multiplying so large sizes cannot overflow int; 1920 by 1080
            // gives 2,073,600 pixels, and with 4 plus 4 bytes adds 16,588,800 explicit bytes. The
            // counters are carried over unchanged.
            long pixels = (long) width * (long) height;
            return new Resources(
                    targetCount + 1,
                    explicitTextureBytes + pixels * (colorBytes + depthBytes),
                    unsizedDepthTextures + (unsizedDepth ? 1 : 0),
                    unsizedDepthPixels + (unsizedDepth ? pixels : 0L),
                    allocations,
                    releases);
        }
    }

    /**
     * Allocates the capture targets for the current main target, plus the fabulous targets when
     * fabulous transparency is active.
     */
    public static void prepareTargets() {
        Minecraft minecraft = Minecraft.m_91087_();
        RenderTarget main = minecraft.m_91385_();
        // Nothing is allocated without a shader, when capture is not eligible, or when the main
        // target lacks depth or has an empty f_83915_ or f_83916_ size.
        if (shader == null || !eligible()
                || !main.f_83919_
                || main.f_83915_ <= 0
                || main.f_83916_ <= 0) {
            return;
        }
        boolean fabulous = Minecraft.m_91085_();
        // Reallocates only when the current targets do not match; the fabulous targets are handled
        // by BloodFabulousLayer after this.
        ensureTargets(main, fabulous);
        if (fabulous) {
            BloodFabulousLayer.prepareTargets();
        }
    }

    /**
     * Prepares the translucent capture program while native preparation is running.
     */
    public static boolean prepareProgram() {
        // Only does work inside prepareNativeTerrain's observed draw; the result tells the caller
        // whether preparation ran.
        if (!preparingNative) {
            return false;
        }
        BloodTranslucentProgram.prepare();
        return true;
    }

    /**
     * Starts a native preparation window. It is already complete when this generation was
     * prepared successfully and the targets still match.
     */
    public static void beginNativePreparation() {
        Minecraft minecraft = Minecraft.m_91087_();
        RenderTarget main = minecraft.m_91385_();
        boolean fabulous = Minecraft.m_91085_();
        // With fabulous transparency the terrain depth comes from the f_91060_.m_109828_() target
        // instead of the main target.
        RenderTarget terrain = fabulous ? minecraft.f_91060_.m_109828_() : main;
        boolean available = shader != null && eligible() && preparationTargetsAvailable(main, terrain);
        // Opens the window, or keeps the open one, before checking whether this generation was
        // already prepared.
        beginNativePreparation(available, System.nanoTime());
        // A successful earlier preparation of this generation completes the window at once, but
        // only while the current targets still fit; a mismatch leaves it open for another attempt.
        if (available && preparedNativeGeneration == generation
                && !nativePreparationFailed
                && !nativePreparationTimedOut) {
            nativePreparationComplete = targetsMatch(main, fabulous);
        }
    }

    /**
     * Keeps the first deadline of an active window. Unavailable capture completes immediately.
     */
    static void beginNativePreparation(boolean available, long now) {
        // Only the first call of a window resets the flags and sets the deadline, so repeated
        // begins before endNativePreparation cannot extend the timeout.
        if (!nativePreparationActive) {
            nativePreparationActive = true;
            nativePreparationFailed = false;
            nativePreparationTimedOut = false;
            nativePreparationComplete = false;
            // One second in nanoseconds.
            nativePreparationDeadline = now + 1_000_000_000L;
        }
        // Unavailable capture completes the window without clearing the active flag.
        if (!available) {
            nativePreparationComplete = true;
        }
    }

    public static boolean nativePreparationComplete() {
        return nativePreparationComplete(System.nanoTime());
    }

    static boolean nativePreparationComplete(long now) {
        // With no open window there is nothing to wait for.
        if (!nativePreparationActive) {
            return true;
        }
        // Subtracting before comparing keeps the test right if nanoTime wraps; a deadline of
        // 5_000_000_000 and now of 6_000_000_000 give 1_000_000_000, which is at least zero, so
        // the window times out and completes.
        if (!nativePreparationComplete && now - nativePreparationDeadline >= 0L) {
            nativePreparationTimedOut = true;
            nativePreparationComplete = true;
        }
        return nativePreparationComplete;
    }

    /**
     * Marks the current preparation window as failed and complete.
     */
    public static void failNativePreparation() {
        // The failed flag stops beginNativePreparation and prepareNativeTerrain from treating an
        // earlier success as completion until a new window resets it.
        nativePreparationFailed = true;
        nativePreparationComplete = true;
    }

    public static void endNativePreparation() {
        // Only clears the active flag; the other window flags stay as they are until the next
        // window starts.
        nativePreparationActive = false;
    }

    private static boolean preparationTargetsAvailable(RenderTarget main, RenderTarget terrain) {
        // Both targets need depth and non-zero f_83915_ and f_83916_ sizes; unlike beginFrame, the
        // f_83917_ and f_83918_ sizes are not checked.
        return main != null
                && terrain != null
                && main.f_83919_
                && terrain.f_83919_
                && main.f_83915_ > 0
                && main.f_83916_ > 0
                && terrain.f_83915_ > 0
                && terrain.f_83916_ > 0;
    }

    /**
     * Draws a terrain pass. The translucent pass is used for native preparation while shaders are
     * being prepared, and otherwise captured into the layer targets when blood is on screen.
     */
    public static void renderTerrain(RenderType type, PoseStack pose, Matrix4f projection, Runnable draw) {
        Minecraft minecraft = Minecraft.m_91087_();
        ParticleBlood particles = BloodParticleHandler.simulation();
        BloodRender renderer = BloodParticleHandler.renderer();
        RenderTarget main = minecraft.m_91385_();
        boolean fabulous = Minecraft.m_91085_();
        RenderTarget terrain = fabulous ? minecraft.f_91060_.m_109828_() : main;
        // The m_110466_() pass is routed to native preparation while BloodParticleHandler reports
        // shader preparation, unless a capture, observation or preparation is already running.
        if (type == RenderType.m_110466_()
                && !capturing && !observingNative && !preparingNative
                && eligible() && BloodParticleHandler.preparingShaders()) {
            // When preparation is not yet allowed, the terrain still draws normally.
            if (!BloodParticleHandler.shaderPreparationAllowed()) {
                draw.run();
                return;
            }
            // The composition step depends on the mode: fabulous hands the captured targets to
            // BloodFabulousLayer, otherwise beginBlood composes them.
            prepareNativeTerrain(main, terrain, fabulous, draw,
                    () -> fabulous ? BloodFabulousLayer.prepare(opaque, layers, region) : beginBlood());
            return;
        }
        // Any true condition draws the pass unchanged: another render type, a nested call, no
        // shader, particles or renderer, missing depth, an empty size, a draw framebuffer other
        // than main's without fabulous, or translucentBounds returning false.
        boolean bypass = type != RenderType.m_110466_() || capturing || observingNative
                || shader == null || !eligible() || particles == null || particles.size() == 0
                || renderer == null || terrain == null || !terrain.f_83919_
                || !main.f_83919_
                || main.f_83915_ <= 0 || main.f_83916_ <= 0
                || (!fabulous && GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING) != main.f_83920_)
                || !renderer.translucentBounds(particles, minecraft.f_91063_.m_109153_(), pose,
                projection, partial, main.f_83917_, main.f_83918_, region, captureVolume);
        // translucentBounds is evaluated last, so region and captureVolume are only refreshed once
        // every cheaper check has passed.
        if (bypass) {
            draw.run();
            return;
        }
        // The pass is drawn once under observation; the layers are captured only if the opaque
        // depth was copied for this main target, so a lazy pass with no relevant batch draws the
        // terrain once and stops.
        if (drawNativeTerrain(main, fabulous, draw)) {
            captureLayers(main, terrain, fabulous, draw);
        }
    }

    /**
     * Runs one preparation capture with a one-pixel region and composes it, so that the capture
     * programs are prepared before gameplay. The terrain is always drawn.
     */
    static void prepareNativeTerrain(RenderTarget main, RenderTarget terrain, boolean fabulous,
                                     Runnable draw, BooleanSupplier composition) {
        // Uses the current time for the deadline check.
        prepareNativeTerrain(main, terrain, fabulous, draw, composition, System.nanoTime());
    }

    static void prepareNativeTerrain(RenderTarget main, RenderTarget terrain, boolean fabulous,
                                     Runnable draw, BooleanSupplier composition, long now) {
        // A success recorded for this generation completes the window while the targets still fit;
        // a mismatch clears completion so preparation runs again.
        if (nativePreparationActive && preparedNativeGeneration == generation
                && main != null
                && !nativePreparationFailed
                && !nativePreparationTimedOut) {
            nativePreparationComplete = targetsMatch(main, fabulous);
        }
        // Closed or finished windows and nested calls just draw the terrain.
        if (!nativePreparationActive || nativePreparationComplete(now)
                || capturing || observingNative || preparingNative) {
            draw.run();
            return;
        }
        // Disabled glass rendering, unusable targets or an already prepared matching generation
        // end the window without a capture.
        if (!ModConfigurationClient.GLASS_RENDERING_ENABLED.get()
                || !preparationTargetsAvailable(main, terrain)
                || (preparedNativeGeneration == generation && targetsMatch(main, fabulous))) {
            nativePreparationComplete = true;
            draw.run();
            return;
        }
        // Drops any earlier capture and clears the capture volume before observing.
        invalidate();
        preparationCaptured = false;
        observingNative = true;
        preparingNative = true;
        preparationDrawn = false;
        pendingMain = null;
        nativeBatchRelevant = true;
        try {
            // The terrain is drawn once under observation; prepareProgram works during this draw,
            // and beginDraw sets preparationDrawn when a batch reaches the hooks.
            draw.run();
        } finally {
            preparingNative = false;
            observingNative = false;
            pendingMain = null;
            nativeBatchRelevant = true;
        }
        if (!preparationDrawn) {
            // No terrain batch reached the hooks; wait for a later pass within the deadline.
            return;
        }
        // Twelve texture units are saved instead of the default three, so bindings on units 3 to
        // 11 are restored as well.
        State state = State.capture(12);
        ShaderInstance previousShader = RenderSystem.getShader();
        int[] previousRegion = region.clone();
        int previousLayer = layer;
        boolean success = false;
        try {
            // A one-pixel region at the origin keeps the preparation capture small while still
            // running the opaque copy, the layer loop and the composition.
            region[0] = 0;
            region[1] = 0;
            region[2] = 1;
            region[3] = 1;
            // Set again so beginDraw records preparationCaptured during the layer loop.
            preparingNative = true;
            captureOpaque(main, fabulous);
            captureLayers(main, terrain, fabulous, draw);
            // Composition runs only when no layer failed and at least one capture scope began.
            if (valid && preparationCaptured) {
                success = composition.getAsBoolean();
            }
        } catch (RuntimeException unavailable) {
            // Preparation failures keep the fallback rendering; Errors still propagate.
            LogUtils.getLogger().warn("Extra Gore could not finish preparing native transparency draws"
                            + " during loading. It will keep the existing rendering fallback.",
                    unavailable);
        } finally {
            try {
                // The preparation capture is dropped afterwards; only preparedNativeGeneration
                // keeps its result.
                invalidate();
                BloodFabulousLayer.end();
            } finally {
                // This inner finally still resets every flag and restores the saved layer, region,
                // shader and GL state if invalidate or end throws.
                terrainHooksSeen |= preparationDrawn;
                failed = false;
                preparationCaptured = false;
                preparationDrawn = false;
                preparingNative = false;
                nativePreparationComplete = true;
                // A failed or empty preparation completes the window but stays marked failed, so
                // later calls in this window draw without retrying.
                nativePreparationFailed = !success;
                if (success) {
                    // Recording the generation lets later windows skip preparation until close
                    // advances it.
                    preparedNativeGeneration = generation;
                }
                layer = previousLayer;
                System.arraycopy(previousRegion, 0, region, 0, region.length);
                RenderSystem.setShader(() -> previousShader);
                state.restore();
            }
        }
    }

    /**
     * Runs the terrain pass under observation. Before any hook has been seen, the opaque depth is
     * copied up front; afterwards it is copied when the first relevant batch begins drawing.
     *
     * @return whether the opaque depth was captured for this main target
     */
    static boolean drawNativeTerrain(RenderTarget main, boolean fabulous, Runnable draw) {
        // Lazy mode is used once any hook has been seen since the last close; before that no hook
        // may fire, so the copy is made up front.
        boolean lazy = terrainHooksSeen;
        // Clears the previous results so a skipped or failed pass leaves nothing usable.
        prepared = false;
        valid = false;
        capturedMain = null;
        if (!lazy) {
            captureOpaque(main, fabulous);
        }
        // Only lazy mode leaves a pending target for beginDraw to copy.
        pendingMain = lazy ? main : null;
        pendingFabulous = fabulous;
        nativeBatchRelevant = true;
        observingNative = true;
        try {
            draw.run();
            // Eager mode reports success once the up-front copy returned; lazy mode succeeds only
            // when a relevant batch copied this main target.
            return !lazy || capturedMain == main;
        } finally {
            // Observation ends even if the draw throws, so later batches are not treated as
            // observed.
            observingNative = false;
            pendingMain = null;
            nativeBatchRelevant = true;
        }
    }

    private static void captureOpaque(RenderTarget main, boolean fabulous) {
        // ensureTargets may call close, which clears capturedMain, so capturedMain is set only
        // after the copy.
        ensureTargets(main, fabulous);
        // Framebuffer bindings and the scissor flag are saved because copyDepth rebinds both
        // framebuffers and GL applies the scissor test to blits.
        int drawFramebuffer = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int readFramebuffer = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        try {
            RenderSystem.disableScissor();
            copyDepth(main, opaque, region);
            capturedMain = main;
        } finally {
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawFramebuffer);
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFramebuffer);
            if (scissor) {
                GlStateManager._enableScissorTest();
            } else {
                GlStateManager._disableScissorTest();
            }
        }
    }

    /**
     * Draws the translucent terrain pass once per layer into that layer's target, restricted to
     * the blood region.
     */
    private static void captureLayers(RenderTarget main, RenderTarget terrain, boolean fabulous,
                                      Runnable draw) {
        State state = State.capture();
        try {
            RenderSystem.disableScissor();
            // Only the non-fabulous path has a translucent target; its copy holds the terrain
            // depth after the observed pass.
            if (!fabulous) {
                copyDepth(terrain, translucent, region);
            }
            capturing = true;
            failed = false;
            // New serial for this pass, handed to every scope begun in it.
            passSerial++;
            // Stops at the first failed scope; the static layer field is what beginDraw reads
            // during draw.run(), and it ends one past the last drawn index.
            for (layer = 0; layer < LAYERS && !failed; layer++) {
                // Each iteration limits writes to the blood region and resets the masks, viewport,
                // stencil and polygon offset the previous terrain draw may have changed.
                RenderSystem.enableScissor(region[0], region[1], region[2], region[3]);
                RenderSystem.depthMask(true);
                RenderSystem.colorMask(true, true, true, true);
                // Clears color to transparent black and depth to 1.0, limited by the scissor to
                // the blood region.
                clearLayer(layers[layer]);
                RenderSystem.viewport(0, 0, main.f_83917_, main.f_83918_);
                GL11.glDisable(GL11.GL_STENCIL_TEST);
                RenderSystem.disablePolygonOffset();
                draw.run();
            }
            // A capture counts as valid only when no scope failed.
            valid = !failed;
        } finally {
            try {
                // The program's pass is ended before capturing is cleared, and state is restored
                // even if ending throws.
                BloodTranslucentProgram.endPass();
            } finally {
                capturing = false;
                state.restore();
            }
        }
    }

    /** Whether a finished capture of the current main target can be used by the fabulous layer. */
    public static boolean fabulousReady() {
        // Requires a finished capture of the current main target and an available fabulous layer.
        return valid
                && !capturing
                && capturedMain == Minecraft.m_91087_().m_91385_()
                && BloodFabulousLayer.available();
    }

    /**
     * Runs the given draw with the fabulous layer prepared from the captured targets, restoring
     * GL state afterwards.
     */
    public static void renderFabulous(Runnable draw) {
        if (!fabulousReady()) {
            return;
        }
        // Twelve texture units are saved, as in preparation.
        State state = State.capture(12);
        ShaderInstance previousShader = RenderSystem.getShader();
        try {
            // If the fabulous layer cannot be prepared the draw is skipped, but the finally block
            // still ends the layer and restores state.
            if (!BloodFabulousLayer.prepare(opaque, layers, region)) {
                return;
            }
            Minecraft.m_91087_().m_91385_().m_83947_(true);
            draw.run();
        } finally {
            BloodFabulousLayer.end();
            RenderSystem.setShader(() -> previousShader);
            state.restore();
        }
    }

    public static boolean capturing() {
        return capturing;
    }

    /**
     * Terrain batches only need classifying while a pass is observed or captured.
     */
    public static boolean nativeTerrainClassificationNeeded() {
        return observingNative || capturing;
    }

    public static boolean nativeTerrainTransformMatches(Matrix4fc projection, Matrix4fc modelView) {
        return captureVolume.matches(projection, modelView);
    }

    public static boolean nativeTerrainCameraMatches(double x, double y, double z) {
        return captureVolume.matchesCamera(x, y, z);
    }

    /**
     * Returns whether the mesh bounds, moved by the given offset, intersect the capture volume.
     */
    public static boolean nativeTerrainIntersects(BloodEmbeddiumMeshBounds bounds,
                                                  double offsetX, double offsetY, double offsetZ) {
        return bounds.intersects(captureVolume, offsetX, offsetY, offsetZ);
    }

    public static boolean nativeTerrainIntersects(double minX, double minY, double minZ, double maxX,
                                                  double maxY, double maxZ) {
        return captureVolume.intersects(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Records a batch's relevance while observing. Unsupported batches count as relevant. During
     * capture only relevant batches are drawn.
     */
    public static boolean nativeTerrainRelevant(boolean supported, boolean relevant) {
        // Unsupported batches are forced relevant; supported false with relevant false gives true.
        relevant |= !supported;
        // While observing, the value decides whether beginDraw performs the pending opaque copy.
        if (observingNative) nativeBatchRelevant = relevant;
        // Outside a capture every batch draws; during capture only relevant ones do.
        return !capturing || relevant;
    }

    /**
     * Tests a batch's bounds against the capture volume; unsupported batches are always relevant.
     */
    public static boolean nativeTerrainBounds(boolean supported,
                                              double minX, double minY, double minZ,
                                              double maxX, double maxY, double maxZ) {
        // An unsupported batch skips the intersection test.
        return nativeTerrainRelevant(supported, !supported
                || nativeTerrainIntersects(minX, minY, minZ, maxX, maxY, maxZ));
    }

    /**
     * Called before a translucent terrain draw. While observing, the first relevant batch triggers
     * the pending opaque depth copy. While capturing, binds the current layer and begins the
     * capture program; a null result means no capture for this draw.
     */
    public static BloodTranslucentProgram.Scope beginDraw() {
        if (observingNative) {
            // An irrelevant batch leaves the pending copy for a later batch, and the flag is reset
            // so the next batch counts as relevant unless reported otherwise.
            RenderTarget main = nativeBatchRelevant ? pendingMain : null;
            nativeBatchRelevant = true;
            // The pending target is cleared before copying, so one observed pass copies at most
            // once.
            if (main != null) {
                pendingMain = null;
            }
            if (main != null) {
                captureOpaque(main, pendingFabulous);
            }
            // Any batch, relevant or not, switches later passes to lazy copying.
            terrainHooksSeen = true;
            if (preparingNative) {
                preparationDrawn = true;
            }
        }
        // Outside a capture, or after a failure in this pass, the batch draws without a capture
        // program.
        if (!capturing || failed) {
            return null;
        }
        // Calls m_83947_(false) on the current layer target so this batch draws into it.
        layers[layer].m_83947_(false);
        // Layer 0 gets the opaque depth twice plus the first-layer flag; a later layer gets the
        // previous layer's depth, so layer 2 peels against layers[1].
        BloodTranslucentProgram.Scope scope = BloodTranslucentProgram.begin(
                opaque.m_83980_(),
                layer == 0 ? opaque.m_83980_() : layers[layer - 1].m_83980_(),
                layer == 0,
                passSerial);
        // A null scope fails the rest of the pass: later batches get null and captureLayers stops
        // after this layer.
        if (scope == null) {
            failed = true;
        } else if (preparingNative) {
            preparationCaptured = true;
        }
        return scope;
    }

    /**
     * Draws one full-screen triangle into the scene target, clipped to the blood region, combining
     * the captured depths. Only used without fabulous transparency.
     */
    public static boolean beginBlood() {
        // Cleared first so every early return leaves compositionActive false.
        prepared = false;
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        // Composition needs the non-fabulous path, a finished capture of the current main target,
        // a translucent copy of the same size, and main's framebuffer bound for drawing.
        if (Minecraft.m_91085_()
                || !valid || capturing || !eligible()
                || capturedMain != main
                || main.f_83915_ != translucent.f_83915_ || main.f_83916_ != translucent.f_83916_
                || GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING) != main.f_83920_) {
            return false;
        }
        State state = State.capture();
        try {
            // The scissor limits the triangle to the blood region.
            RenderSystem.enableScissor(region[0], region[1], region[2], region[3]);
            scene.m_83947_(false);
            RenderSystem.viewport(0, 0, main.f_83917_, main.f_83918_);
            // Depth testing, depth writes and culling are off so the triangle fills the scissored
            // region whatever the depth buffer holds.
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.disablePolygonOffset();
            GL11.glDisable(GL11.GL_STENCIL_TEST);
            RenderSystem.colorMask(true, true, true, true);
            // Samplers get the opaque copy, the terrain copy taken after translucent terrain, and
            // the live main depth.
            shader.m_173350_("OpaqueDepth", opaque.m_83980_());
            shader.m_173350_("TranslucentDepth", translucent.m_83980_());
            shader.m_173350_("SceneDepth", main.m_83980_());
            shader.m_173363_();
            // Blending is off so the scene target receives the shader output unchanged.
            RenderSystem.disableBlend();
            // Sampler objects on units 0 to 2 are unbound so the textures' own parameters apply;
            // restore below puts the saved bindings back.
            if (State.samplers()) {
                for (int i = 0; i < 3; i++) {
                    GL33.glBindSampler(i, 0);
                }
            }
            // Three vertices from the attribute-less array make one triangle.
            GlStateManager._glBindVertexArray(vertexArray);
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
            shader.m_173362_();
            // Set only after the draw, so a throw leaves the composition inactive.
            prepared = true;
            return true;
        } finally {
            state.restore();
        }
    }

    /**
     * Whether the composition from {@link #beginBlood()} is currently active.
     */
    public static boolean compositionActive() {
        return prepared;
    }

    /**
     * Binds the captured textures to a program that declares the blood translucency uniform, or
     * empty samplers when no composition is active.
     */
    public static void apply(ShaderInstance program) {
        // Programs without this uniform are left untouched.
        Uniform enabled = program.m_173348_("BloodTranslucentEnabled");
        if (enabled == null) {
            return;
        }
        // When no composition is active, the flag is 0 and every sampler below gets texture 0.
        enabled.m_142617_(prepared ? 1 : 0);
        program.m_173350_("BloodDepths", prepared ? scene.m_83975_() : 0);
        for (int i = 0; i < LAYERS; i++) {
            program.m_173350_(LAYER_DEPTH_NAMES[i], prepared ? layers[i].m_83980_() : 0);
            program.m_173350_(LAYER_COLOR_NAMES[i], prepared ? layers[i].m_83975_() : 0);
        }
    }

    public static void endBlood() {
        // Ends the composition seen by apply; the targets are kept.
        prepared = false;
    }

    /** Drops the current capture and clears the capture volume. */
    public static void invalidate() {
        try {
            resetCapture();
        } finally {
            // The volume is cleared even when ending the pass throws.
            captureVolume.clear();
        }
    }

    /** Drops the current capture state without releasing the targets. */
    private static void resetCapture() {
        try {
            // Ending the pass can throw; the volume is cleared before rethrowing, and the finally
            // still drops every flag so no capture stays marked usable.
            BloodTranslucentProgram.endPass();
        } catch (RuntimeException | Error failure) {
            captureVolume.clear();
            throw failure;
        } finally {
            prepared = false;
            valid = false;
            capturing = false;
            pendingMain = null;
            capturedMain = null;
        }
    }

    public static void close() {
        // Capture state is dropped before the targets it refers to are released.
        invalidate();
        // If this generation had completed preparation in an open window, completion is withdrawn
        // so the next generation is prepared again.
        if (nativePreparationActive && preparedNativeGeneration == generation
                && !nativePreparationFailed
                && !nativePreparationTimedOut) {
            nativePreparationComplete = false;
        }
        // Makes preparedNativeGeneration stale for whatever targets are allocated next.
        generation++;
        // The next observed pass copies the opaque depth up front again.
        terrainHooksSeen = false;
        // Each target is released and then nulled; releaseTarget ignores null, so close can run
        // when nothing is allocated.
        releaseTarget(opaque);
        releaseTarget(translucent);
        releaseTarget(scene);
        scene = null;
        translucent = null;
        opaque = null;
        for (int i = 0; i < LAYERS; i++) {
            releaseTarget(layers[i]);
            layers[i] = null;
        }
        // The program and the fabulous layer are closed together with the targets they sample.
        BloodTranslucentProgram.close();
        BloodFabulousLayer.close();
        if (vertexArray != 0) {
            // The composition triangle has no attributes; the array is recreated with the targets.
            GL30.glDeleteVertexArrays(vertexArray);
        }
        vertexArray = 0;
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        // Only client level unloads release the targets.
        if (event.getLevel() instanceof ClientLevel) {
            close();
        }
    }

    @SubscribeEvent
    public static void shutdown(GameShuttingDownEvent event) {
        close();
    }

    private static boolean eligible() {
        // With fabulous transparency, capture also needs the fabulous layer to be available.
        return ModConfigurationClient.GLASS_RENDERING_ENABLED.get()
                && !ShaderPipeline.active()
                && !ShaderPipeline.shadowPass()
                && (!Minecraft.m_91085_() || BloodFabulousLayer.available());
    }

    private static void ensureTargets(RenderTarget main, boolean fabulous) {
        // Returns early when the targets match, so a per-frame call costs only the comparison.
        if (targetsMatch(main, fabulous)) {
            return;
        }
        State state = State.capture();
        try {
            RenderSystem.activeTexture(GL13.GL_TEXTURE0);
            // close releases everything and advances generation before the new set is built at
            // main's size.
            close();
            opaque = target(main);
            // Fabulous transparency allocates neither the translucent copy, the scene target nor
            // the vertex array; scene being null is what targetsMatch uses to tell the modes
            // apart.
            if (!fabulous) {
                translucent = target(main);
                scene = createTarget(main.f_83915_, main.f_83916_, false);
                RenderSystem.bindTexture(scene.m_83975_());
                // Replaces scene's color storage with RGBA32F at the same size; the null buffer
                // only allocates.
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA32F,
                        main.f_83915_, main.f_83916_, 0, GL11.GL_RGBA, GL11.GL_FLOAT, (ByteBuffer) null);
                vertexArray = GL30.glGenVertexArrays();
            }
            for (int i = 0; i < LAYERS; i++) {
                layers[i] = createTarget(main.f_83915_, main.f_83916_, true);
                RenderSystem.bindTexture(layers[i].m_83980_());
                // Gives each layer's depth texture 32-bit float depth storage at main's size.
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_DEPTH_COMPONENT32F,
                        main.f_83915_, main.f_83916_, 0, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, (ByteBuffer) null);
            }
        } finally {
            state.restore();
        }
    }

    private static boolean targetsMatch(RenderTarget main, boolean fabulous) {
        // Targets match when the opaque copy has main's f_83915_ and f_83916_ size and stencil
        // setting and the fabulous mode is unchanged.
        return opaque != null
                && opaque.f_83915_ == main.f_83915_ && opaque.f_83916_ == main.f_83916_
                && opaque.isStencilEnabled() == main.isStencilEnabled()
                // Switching fabulous transparency on or off requires reallocation.
                && (scene == null) == fabulous;
    }

    private static TextureTarget target(RenderTarget main) {
        TextureTarget target = createTarget(main.f_83915_, main.f_83916_, true);
        if (main.isStencilEnabled()) {
            // Match the main target so depth blits can carry stencil as well.
            target.enableStencil();
        }
        return target;
    }

    static TextureTarget createTarget(int width, int height, boolean useDepth) {
        // Counts each target made through this helper.
        TextureTarget target = new TextureTarget(width, height, useDepth, Minecraft.f_91002_);
        targetAllocations++;
        return target;
    }

    /**
     * Frees the target's GL storage and counts the release.
     */
    static void releaseTarget(TextureTarget target) {
        // Null targets are ignored and not counted.
        if (target == null) {
            return;
        }
        target.m_83930_();
        targetReleases++;
    }

    /** Blits depth, and stencil when both targets have it, inside the given region. */
    static void copyDepth(RenderTarget source, RenderTarget destination, int[] region) {
        // Reads from source and draws into destination; callers save and restore these bindings.
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, source.f_83920_);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, destination.f_83920_);
        // Stencil joins the blit only when both targets have it.
        int mask = GL11.GL_DEPTH_BUFFER_BIT
                | (source.isStencilEnabled() && destination.isStencilEnabled()
                ? GL11.GL_STENCIL_BUFFER_BIT : 0);
        // The region's x, y, width and height become blit corners; (10, 20, 30, 40) copies x 10 to
        // 40 and y 20 to 60 to the same place.
        int x = region[0];
        int y = region[1];
        int right = x + region[2];
        int top = y + region[3];
        // Same rectangle on both sides with nearest filtering, which GL requires for depth and
        // stencil blits.
        GL30.glBlitFramebuffer(x, y, right, top, x, y, right, top, mask, GL11.GL_NEAREST);
    }

    static void clearLayer(RenderTarget target) {
        // m_83931_ sets the target's clear color; the explicit clear below then runs under the
        // caller's scissor, so only the blood region is touched.
        target.m_83931_(0.0F, 0.0F, 0.0F, 0.0F);
        target.m_83947_(false);
        RenderSystem.clearColor(0.0F, 0.0F, 0.0F, 0.0F);
        int mask = GL11.GL_COLOR_BUFFER_BIT;
        // Depth is cleared to 1.0 only for targets that have depth.
        if (target.f_83919_) {
            RenderSystem.clearDepth(1.0D);
            mask |= GL11.GL_DEPTH_BUFFER_BIT;
        }
        RenderSystem.clear(mask, Minecraft.f_91002_);
    }

    /**
     * Snapshot of the GL state the capture paths change: framebuffers, program, vertex array,
     * active unit, texture and sampler bindings for the first N units, viewport, scissor, masks,
     * clear values, blend, depth, cull, polygon offset and stencil.
     */
    record State(int draw, int read, int program, int array, int activeTexture,
                 int[] textures, int[] samplerBindings, int[] viewport, int[] scissorBox,
                 boolean[] color, float[] clearColor, double clearDepth,
                 int sourceRgb, int destinationRgb, int sourceAlpha, int destinationAlpha,
                 int equationRgb, int equationAlpha, int depthFunction, boolean depthMask,
                 boolean blend, boolean depth, boolean cull, boolean scissor,
                 boolean offset, boolean stencil) {
        /**
         * Three units, covering units 0 to 2.
         */
        static State capture() {
            return capture(3);
        }

        static State capture(int textureUnits) {
            // Stack buffers are freed when the block exits, so their values are copied into arrays
            // first.
            try (MemoryStack stack = MemoryStack.stackPush()) {
                IntBuffer viewport = stack.mallocInt(4);
                IntBuffer scissorBox = stack.mallocInt(4);
                GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, scissorBox);
                ByteBuffer colors = stack.malloc(4);
                FloatBuffer clear = stack.mallocFloat(4);
                GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
                GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, colors);
                GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, clear);
                // The active unit is saved before the loop switches units and reselected after it.
                int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
                int[] textures = new int[textureUnits];
                int[] samplerBindings = new int[textureUnits];
                for (int i = 0; i < textureUnits; i++) {
                    RenderSystem.activeTexture(GL13.GL_TEXTURE0 + i);
                    textures[i] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
                    // Sampler bindings are read only when sampler objects exist; otherwise 0 is
                    // stored.
                    samplerBindings[i] = samplers() ? GL11.glGetInteger(GL33.GL_SAMPLER_BINDING) : 0;
                }
                RenderSystem.activeTexture(active);
                return new State(
                        GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING),
                        GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING),
                        GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM),
                        GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING),
                        active,
                        textures,
                        samplerBindings,
                        new int[]{viewport.get(0), viewport.get(1), viewport.get(2), viewport.get(3)},
                        new int[]{scissorBox.get(0), scissorBox.get(1), scissorBox.get(2), scissorBox.get(3)},
                        new boolean[]{
                                colors.get(0) != 0,
                                colors.get(1) != 0,
                                colors.get(2) != 0,
                                colors.get(3) != 0
                        },
                        new float[]{clear.get(0), clear.get(1), clear.get(2), clear.get(3)},
                        GL11.glGetDouble(GL11.GL_DEPTH_CLEAR_VALUE),
                        GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB),
                        GL11.glGetInteger(GL14.GL_BLEND_DST_RGB),
                        GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA),
                        GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA),
                        GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB),
                        GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA),
                        GL11.glGetInteger(GL11.GL_DEPTH_FUNC),
                        GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK),
                        GL11.glIsEnabled(GL11.GL_BLEND),
                        GL11.glIsEnabled(GL11.GL_DEPTH_TEST),
                        GL11.glIsEnabled(GL11.GL_CULL_FACE),
                        GL11.glIsEnabled(GL11.GL_SCISSOR_TEST),
                        GL11.glIsEnabled(GL11.GL_POLYGON_OFFSET_FILL),
                        GL11.glIsEnabled(GL11.GL_STENCIL_TEST));
            }
        }

        void restore() {
            // Textures and samplers are restored unit by unit before the saved active unit is
            // reselected.
            for (int i = 0; i < textures.length; i++) {
                RenderSystem.activeTexture(GL13.GL_TEXTURE0 + i);
                RenderSystem.bindTexture(textures[i]);
                if (samplers()) {
                    GL33.glBindSampler(i, samplerBindings[i]);
                }
            }
            RenderSystem.activeTexture(activeTexture);
            GlStateManager._glUseProgram(program);
            GlStateManager._glBindVertexArray(array);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
            RenderSystem.viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
            RenderSystem.colorMask(color[0], color[1], color[2], color[3]);
            RenderSystem.clearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
            RenderSystem.clearDepth(clearDepth);
            RenderSystem.blendFuncSeparate(
                    sourceRgb, destinationRgb, sourceAlpha, destinationAlpha);
            GL20.glBlendEquationSeparate(equationRgb, equationAlpha);
            RenderSystem.depthFunc(depthFunction);
            RenderSystem.depthMask(depthMask);
            if (blend) {
                RenderSystem.enableBlend();
            } else {
                RenderSystem.disableBlend();
            }
            if (depth) {
                RenderSystem.enableDepthTest();
            } else {
                RenderSystem.disableDepthTest();
            }
            if (cull) {
                RenderSystem.enableCull();
            } else {
                RenderSystem.disableCull();
            }
            // Box and enable flag are restored separately because captureLayers and beginBlood
            // change both.
            GlStateManager._scissorBox(scissorBox[0], scissorBox[1], scissorBox[2], scissorBox[3]);
            if (scissor) {
                GlStateManager._enableScissorTest();
            } else {
                GlStateManager._disableScissorTest();
            }
            if (offset) {
                RenderSystem.enablePolygonOffset();
            } else {
                RenderSystem.disablePolygonOffset();
            }
            if (stencil) {
                GL11.glEnable(GL11.GL_STENCIL_TEST);
            } else {
                GL11.glDisable(GL11.GL_STENCIL_TEST);
            }
        }

        static boolean samplers() {
            // Sampler objects are core in OpenGL 3.3 and otherwise need the ARB extension.
            return GL.getCapabilities().OpenGL33
                    || GL.getCapabilities().GL_ARB_sampler_objects;
        }
    }
}
