/*
 * Renders a ParticleBlood simulation each frame along several routes. Every entry point first
 * calls frame, which captures the camera, matrices and texture snapshot and refreshes the per-slot
 * alpha, visibility and water-contact caches. A collect method then fills sources with the drawn
 * slot indices: splats first, airborne slots from airStart on. The plain path sends splats to
 * drawSurfaces and airborne slots to drawAir, and passes whatever those refuse to drawOrdinary;
 * under the shader pipeline everything goes through drawShaderPass. target, builder, writer, the
 * region rectangle and partial are scratch shared by the emit helpers, so calls must stay on one
 * thread and inside one draw.
 */
package com.galvevo.extragore.particle.render;

import com.galvevo.extragore.compatibility.shader.common.ShaderPipeline;
import com.galvevo.extragore.compatibility.shader.common.layer.ShaderLayer;
import com.galvevo.extragore.compatibility.shader.common.layer.ShaderWaterDepth;
import com.galvevo.extragore.compatibility.shader.common.motion.ShaderMotion;
import com.galvevo.extragore.compatibility.shader.common.program.ShaderNativeParticleProgram;
import com.galvevo.extragore.compatibility.shader.common.program.ShaderParticleProgram;
import com.galvevo.extragore.particle.ParticleBlood;
import com.galvevo.extragore.particle.geometry.BloodGeometry;
import com.galvevo.extragore.particle.geometry.BloodGeometryCeiling;
import com.galvevo.extragore.particle.geometry.BloodGeometryLiquid;
import com.galvevo.extragore.particle.render.buffer.BloodAirBuffer;
import com.galvevo.extragore.particle.render.buffer.BloodAirRetainedBuffer;
import com.galvevo.extragore.particle.render.buffer.BloodSurfaceBuffer;
import com.galvevo.extragore.particle.render.buffer.BloodTrianglePair;
import com.galvevo.extragore.particle.render.buffer.BloodVertexBuffer;
import com.galvevo.extragore.particle.render.culling.BloodCaptureVolume;
import com.galvevo.extragore.particle.render.culling.BloodFrustum;
import com.galvevo.extragore.particle.render.culling.BloodRenderBounds;
import com.galvevo.extragore.particle.render.layer.BloodFabulousLayer;
import com.galvevo.extragore.particle.render.layer.BloodTranslucentLayer;
import com.galvevo.extragore.particle.render.parts.BloodLavaRendering;
import com.galvevo.extragore.particle.render.parts.BloodLiquidRendering;
import com.galvevo.extragore.particle.render.parts.BloodWaterSupport;
import com.galvevo.extragore.particle.render.state.BloodRenderActivity;
import com.galvevo.extragore.particle.render.state.BloodRenderOrder;
import com.galvevo.extragore.particle.render.state.BloodRenderWaterContact;
import com.galvevo.extragore.particle.render.state.BloodSurfaceSize;
import com.galvevo.extragore.particle.render.texture.BloodTextures;
import com.galvevo.extragore.particle.state.surface.BloodSurfaceLighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.slf4j.Logger;

/**
 * Draws one level's blood simulation. Settled splats live in retained surface slices, airborne
 * drops in instanced buffers, and the ordinary vertex path draws whatever those cannot; under
 * Oculus every pass goes through the shader pipeline's programs instead.
 */
public final class BloodRender {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** Half size of an airborne billboard per unit of simulated half size. */
    private static final float AIR_SCALE = 1.0F;
    /**
     * Lightmap value used instead of the world light for fullbright blood, and as the light key of
     * fullbright retained slices.
     */
    private static final int FULL_BRIGHT = 15728880;
    /**
     * Retained geometry is stored relative to an origin on this grid, so its floats stay precise;
     * leaving the grid cell re-anchors it.
     */
    private static final double ORIGIN_GRID = 512.0D;
    /**
     * Slots at or below this alpha fail drawn, so fully faded blood never reaches a buffer.
     */
    private static final float VISIBLE_ALPHA = 0.001F;

    /**
     * Largest simulation this renderer accepts; every per-slot array has this length, and frame
     * and prepareShaderSurfaces refuse a larger simulation.
     */
    private final int capacity;
    private final BloodRenderActivity activity = new BloodRenderActivity();
    private final BloodFrustum frustum = new BloodFrustum();
    private final BloodRenderBounds bounds;
    private final BloodRenderWaterContact waterContact;
    private final BloodRenderOrder order;
    private final BloodSurfaceSize sizes;
    private final BloodWaterSupport support;
    /**
     * Besides the lava clipping, it supplies the air scale that every airborne half size is
     * multiplied by.
     */
    private final BloodLavaRendering heat = new BloodLavaRendering(AIR_SCALE);
    private final BloodLiquidRendering liquid = new BloodLiquidRendering();
    private final BloodGeometryCeiling ceiling = new BloodGeometryCeiling();
    private final BloodTrianglePair pair = new BloodTrianglePair();
    private final BloodVertexBuffer vertices = new BloodVertexBuffer();
    /** 60-byte writer of the Oculus passes. */
    private final BloodVertexBuffer shaderVertices = new BloodVertexBuffer();
    private final BloodSurfaceBuffer groundSurfaces;
    private final BloodSurfaceBuffer waterSurfaces;
    /**
     * Twice the slot capacity, because a falling slot records two billboards, a trail and a blob.
     */
    private final BloodAirBuffer air;
    private final BloodAirRetainedBuffer retained;
    private final ShaderParticleProgram shaderParticles = new ShaderParticleProgram();
    private final ShaderNativeParticleProgram nativeWater = new ShaderNativeParticleProgram();
    /** With glass rendering, the blood that translucent terrain hides, drawn before that terrain. */
    private final ShaderNativeParticleProgram nativeGlass = new ShaderNativeParticleProgram(false);
    /**
     * Both buffers are created lazily on their first draw and released by close.
     */
    private VertexBuffer shaderBuffer;
    private VertexBuffer ordinaryBuffer;

    /**
     * Per-slot opacity and visibility cached by view. They are indexed by slot, not by draw
     * position.
     */
    private final float[] alpha;
    private final boolean[] visible;
    /** Retained air record of each slot, or -1 when the slot is drawn another way. */
    private final int[] records;
    /**
     * Slot indices of the current pass in draw order, filled by collect. scratch serves both to
     * reorder them and to list the retained surfaces to upload.
     */
    private final int[] sources;
    private final int[] scratch;
    /**
     * World bounds of one slot, the lower x, y, z in 0..2 and the upper in 3..5, filled by
     * bounds.worldBounds for region.
     */
    private final double[] box = new double[6];
    /**
     * Corner scratch for one polygon; 16 is the limit that every emitter clamps to.
     */
    private final float[] px = new float[16], py = new float[16], pz = new float[16];
    private final float[] pu = new float[16], pv = new float[16];
    /**
     * The first triangle of a pending model pair, kept so it can still be drawn alone when no
     * partner follows.
     */
    private final float[] tx = new float[3], ty = new float[3], tz = new float[3];
    private final float[] tu = new float[3], tv = new float[3];
    /**
     * Reused by light for every lookup.
     */
    private final BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
    /**
     * Reused by region for each projected box corner.
     */
    private final Vector4f corner = new Vector4f();

    /**
     * Infinity until configureLod runs, which keeps every slot at full detail and never hidden by
     * distance.
     */
    private double lodFull = Double.POSITIVE_INFINITY, lodFirst = Double.POSITIVE_INFINITY;
    private double lodSecond = Double.POSITIVE_INFINITY, lodHide = Double.POSITIVE_INFINITY;
    private boolean waterRendering = true;
    private boolean underwater;
    /**
     * Colour multiplied into floating water splats seen from below; setWaterView replaces it.
     */
    private int waterColor = 0x3F76E4;
    /**
     * Set once a complete preparation has run; preparingShaders reports its opposite.
     */
    private boolean prepared;
    private boolean reportedCapacity;
    /** Set while the draw runs inside the Fabulous layer, so the surfaces use its program. */
    private boolean fabulous;
    /**
     * Set while the glass pass writes: blood floating on water keeps no water sprite, so it gets no
     * depth margin there and the main pass alone draws it in front of the surface.
     */
    private boolean glassPass;
    /** Bumped by invalidateAppearance, so retained keys and air records are rebuilt. */
    private long appearance;

    // Per-frame view, set by frame().
    private final Matrix4f modelView = new Matrix4f();
    private final Matrix4f projection = new Matrix4f();
    private final Matrix4f clip = new Matrix4f();
    /**
     * Null while the textures are not ready; frame then declines every pass.
     */
    private BloodTextures.Snapshot snapshot;
    /**
     * Per-slot water membership from waterContact, or null while water rendering is off.
     */
    private boolean[] cachedWater;
    private double cameraX, cameraY, cameraZ;
    private float partial;
    private float rightX, rightY, rightZ, upX, upY, upZ;

    // Keys of the cached alpha and visibility.
    private ParticleBlood viewOwner;
    /**
     * viewOwner starting null already forces the first view call to rebuild every slot.
     */
    private long viewRevision = Long.MIN_VALUE, viewFrustum = Long.MIN_VALUE;
    /**
     * NaN never equals anything, so these keys differ from any camera position until view stores
     * real values.
     */
    private double viewX = Double.NaN, viewY = Double.NaN, viewZ = Double.NaN, viewHide = Double.NaN;

    // Retained origin and air records.
    private double originX, originY, originZ;
    /**
     * False until the first anchor; afterwards the origin only moves in steps of ORIGIN_GRID.
     */
    private boolean originSet;
    private ParticleBlood recordOwner;
    /**
     * recordAppearance holds appearance plus the snapshot generation, and records compares against
     * the same sum.
     */
    private long recordRevision = Long.MIN_VALUE, recordAppearance = Long.MIN_VALUE;

    // Current atlas rectangle and writer of the surface being emitted.
    private float regionU0, regionU1, regionV0, regionV1;
    /**
     * Non-null only while drawSurfaces writes a retained slice. patches, lava and vertex switch
     * between origin-relative and camera-relative positions, and between raw and atlas UVs, on it.
     */
    private BloodSurfaceBuffer target;
    /**
     * Quad builder of the ordinary and shader paths; it is null while retained slices are written.
     */
    private BufferBuilder builder;
    /**
     * Vertex writer of the emit helpers. drawShaderPass switches it to shaderVertices and puts
     * vertices back in its finally.
     */
    private BloodVertexBuffer writer = vertices;
    /** Start of the airborne part of sources: before it splats, from it drops, tails and trails. */
    private int airStart;
    /** Pixel rectangle and deepest NDC depth of the last region(). */
    private int regionX, regionY, regionWidth, regionHeight;
    /**
     * NDC depth of the farthest box corner, or 1 when the whole view is used.
     */
    private double regionDepth;

    /**
     * Every per-slot structure is allocated once at this capacity and never grows, which is why
     * larger simulations are refused later.
     */
    public BloodRender(int capacity) {
        this.capacity = capacity;
        bounds = new BloodRenderBounds(capacity);
        waterContact = new BloodRenderWaterContact(capacity, bounds);
        order = new BloodRenderOrder(capacity);
        sizes = new BloodSurfaceSize(capacity);
        support = new BloodWaterSupport(capacity);
        groundSurfaces = new BloodSurfaceBuffer(capacity);
        waterSurfaces = new BloodSurfaceBuffer(capacity);
        air = new BloodAirBuffer(capacity * 2);
        retained = new BloodAirRetainedBuffer(capacity);
        alpha = new float[capacity];
        visible = new boolean[capacity];
        records = new int[capacity];
        sources = new int[capacity];
        scratch = new int[capacity];
    }

    /** Atlas or profile changed: cached UVs and colours are rebuilt on the next frame. */
    public void invalidateAppearance() {
        // The bumped counter enters the key that retainedSurface passes to begin and the sum that
        // records compares, so both rebuild on their next use.
        appearance++;
        groundSurfaces.invalidate();
        waterSurfaces.invalidate();
        // Clearing the owner makes the next view recompute alpha and visibility for every slot.
        viewOwner = null;
    }

    /** Shaders reloaded or surfaces refreshed: every retained mesh, order and cache is rebuilt. */
    public void invalidate() {
        // Starts with the appearance reset, then drops the activity, order, bounds, size, water
        // and support caches and the writers' attachments. Clearing recordOwner rebuilds the air
        // records.
        invalidateAppearance();
        activity.clear();
        order.clear();
        bounds.clear();
        sizes.clear();
        waterContact.clear();
        support.clear();
        vertices.resetAttachments();
        shaderVertices.resetAttachments();
        recordOwner = null;
    }

    /**
     * Stored as given. detail interpolates between consecutive values, so they are expected in
     * rising order, and view notices a changed hide distance and rebuilds visibility.
     */
    public void configureLod(double full, double first, double second, double hide) {
        lodFull = full;
        lodFirst = first;
        lodSecond = second;
        lodHide = hide;
    }

    public boolean configureWaterRendering(boolean enabled) {
        // Returns true only when the setting changed, so callers can skip their own refresh
        // otherwise.
        if (waterRendering == enabled) return false;
        waterRendering = enabled;
        // The water pass and the water membership change meaning.
        waterContact.clear();
        order.clear();
        groundSurfaces.invalidate();
        waterSurfaces.invalidate();
        return true;
    }

    /**
     * Takes effect on the next frame and clears no cache.
     */
    public void setWaterView(boolean underwater, int rgb) {
        this.underwater = underwater;
        waterColor = rgb;
    }

    /** Oculus frame start: selects the terrain each settled splat deforms with. */
    public void prepareShaderSurfaces(ParticleBlood particles, Camera camera, float partialTick) {
        // Returns quietly without motion data or with an oversized simulation, the same capacity
        // limit that frame enforces.
        if (!ShaderMotion.available() || particles.size() > capacity) return;
        // Blood drawn this frame needs the terrain projection for its shadow and visibility replays.
        if (particles.size() > 0) ShaderMotion.requestProjection();
        // The writer's motion and deformation switches are set before the settled slots are
        // prepared through it.
        shaderVertices.shaderMotion(true);
        shaderVertices.deformation(true);
        // Only settled slots are prepared here.
        for (int i = 0; i < particles.size(); i++)
            if (particles.settled(i)) shaderVertices.prepareSurface(particles, i);
    }

    public boolean preparingShaders() {
        return !prepared;
    }

    /**
     * Builds the programs and GL objects ahead of the first draw; the run at the end of a frame
     * completes the preparation.
     */
    public void prepareShaderPrograms(ParticleBlood particles, boolean complete) {
        // Under the shader pipeline only the pipeline programs and the layer and water-depth
        // helpers are built; otherwise only the mod's own surface and air buffers.
        if (ShaderPipeline.active()) {
            ShaderInstance shader = ShaderPipeline.translucentShader();
            shaderParticles.available(shader);
            nativeWater.prepare(shader);
            // The glass program is built only when glass rendering is on, the same condition under
            // which the translucent passes use it.
            if (ShaderPipeline.glassRenderingEnabled()) nativeGlass.prepare(shader);
            ShaderLayer.prepare();
            ShaderWaterDepth.prepare();
        } else {
            // Retained surfaces need both the surface shader and buffer support; when either is
            // missing, drawPlain sends every splat down the ordinary path.
            if (BloodShaders.surface != null && BloodSurfaceBuffer.supported()) {
                groundSurfaces.prepareResources();
                waterSurfaces.prepareResources();
            }
            air.prepareResources();
            retained.prepareResources();
        }
        // Runs that are not complete build resources but leave preparingShaders true.
        if (complete) prepared = true;
    }

    public boolean prepareShaderWaterBeforeTranslucent(ParticleBlood particles, Camera camera, PoseStack pose,
                                                       float partialTick) {
        // A false return tells the caller that no depth copy is needed this frame.
        if (!frame(particles, camera, pose, RenderSystem.getProjectionMatrix(), partialTick)) return false;
        int count = waterRendering ? collectWater(particles) : 0;
        // Only the screen rectangle of the water blood is requested, measured on the main
        // framebuffer size.
        if (count > 0 && region(particles, count, mainWidth(), mainHeight())) {
            ShaderWaterDepth.request(regionX, regionY, regionWidth, regionHeight);
        }
        // Blood behind glass is tested against the translucent depth over the whole view.
        boolean glass = ShaderPipeline.glassRenderingEnabled() && collectMain(particles) > 0;
        if (glass) ShaderWaterDepth.request();
        // The depth helpers are prepared only when at least one copy was requested.
        if (count == 0 && !glass) return false;
        ShaderWaterDepth.prepare();
        ShaderLayer.prepare();
        return true;
    }

    public void renderShaderWaterBeforeTranslucent(ParticleBlood particles, Camera camera, PoseStack pose,
                                                   float partialTick) {
        // The glass pass is drawn first, then the water pass; completeBlood runs only if one of
        // them drew.
        if (!frame(particles, camera, pose, RenderSystem.getProjectionMatrix(), partialTick)) return;
        ShaderInstance nativeShader = ShaderPipeline.translucentShader();
        boolean drawn = false;
        // The main blood's fragments at or beyond the translucent depth; the later main pass,
        // tested against that depth, keeps the ones in front.
        int count = ShaderPipeline.glassRenderingEnabled() ? collectMain(particles) : 0;
        if (count > 0 && nativeReady(nativeGlass, nativeShader)) {
            try (ShaderPipeline.Scope scope = ShaderPipeline.beginNativeWater(nativeShader)) {
                drawShaderPass(particles, count, scope.shader(), nativeGlass);
            }
            drawn = true;
        }
        // collectWater overwrites sources and airStart, so it must run after the glass pass has
        // finished with them.
        count = waterRendering ? collectWater(particles) : 0;
        if (count > 0) {
            // Without the native program or a translucent depth copy, the water blood is drawn
            // through the pipeline's own begin with the water flag set.
            boolean native_ = nativeReady(nativeWater, nativeShader);
            try (ShaderPipeline.Scope scope = native_ ? ShaderPipeline.beginNativeWater(nativeShader)
                    : ShaderPipeline.begin(true)) {
                drawShaderPass(particles, count, scope.shader(), native_ ? nativeWater : null);
            }
            drawn = true;
        }
        if (drawn) ShaderWaterDepth.completeBlood();
    }

    /** The program is built from the pack's shader and the translucent depth copy is made. */
    private static boolean nativeReady(ShaderNativeParticleProgram program, ShaderInstance shader) {
        // A depth handle of 0 counts as not ready.
        return shader != null && program.available(shader) && ShaderPipeline.nativeWaterDepth() != 0;
    }

    /** Vanilla water pass: submerged blood is drawn before the translucent water covers it. */
    public void renderWaterBeforeTranslucent(ParticleBlood particles, Camera camera, PoseStack pose, float partialTick) {
        // frame is not even called when the pipeline is active or water rendering is off, so no
        // cache refreshes for this pass.
        if (ShaderPipeline.active() || !waterRendering
                || !frame(particles, camera, pose, RenderSystem.getProjectionMatrix(), partialTick)) return;
        // A plain scan of the cached membership runs before the sorted collect.
        if (!anyWater(particles)) return;
        int count = collectWater(particles);
        if (count == 0) return;
        // Passing main as false keeps the water drops in the instanced buffer, never in the
        // retained air records.
        drawPlain(particles, count, waterSurfaces, false);
    }

    public static RenderLevelStageEvent.Stage renderStage() {
        // Under Oculus blood is drawn as particles; in the plain game after translucent terrain,
        // which the glass layer captured.
        return ShaderPipeline.active() ? RenderLevelStageEvent.Stage.AFTER_PARTICLES
                : RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS;
    }

    /** With Fabulous transparency the main draw runs inside the Fabulous layer instead. */
    public static boolean deferFabulous() {
        // The deferral never applies while the shader pipeline is active.
        return Minecraft.m_91085_() && !ShaderPipeline.active();
    }

    public void render(ParticleBlood particles, Camera camera, PoseStack pose, float partialTick) {
        // Under the pipeline every slot goes through drawShaderPass inside a begin scope.
        // Otherwise drawPlain runs between the translucent layer's begin and end, and the finally
        // ends the layer even if drawing throws.
        if (!frame(particles, camera, pose, RenderSystem.getProjectionMatrix(), partialTick)) return;
        int count = collectMain(particles);
        if (count == 0) return;
        if (ShaderPipeline.active()) {
            try (ShaderPipeline.Scope scope = ShaderPipeline.begin(false)) {
                drawShaderPass(particles, count, scope.shader(), null);
            }
            return;
        }
        BloodTranslucentLayer.beginBlood();
        try {
            drawPlain(particles, count, groundSurfaces, true);
        } finally {
            BloodTranslucentLayer.endBlood();
        }
    }

    public void renderFabulous(ParticleBlood particles, Camera camera, PoseStack pose, float partialTick) {
        // The flags send both air buffers and drawSurfaces to their Fabulous programs for this
        // draw only. The finally clears them even when frame declines or drawing throws.
        Runnable draw = () -> {
            BloodAirBuffer.fabulous(true);
            BloodAirRetainedBuffer.fabulous(true);
            fabulous = true;
            try {
                if (!frame(particles, camera, pose, RenderSystem.getProjectionMatrix(), partialTick)) return;
                int count = collectMain(particles);
                if (count != 0) drawPlain(particles, count, groundSurfaces, true);
            } finally {
                BloodAirBuffer.fabulous(false);
                BloodAirRetainedBuffer.fabulous(false);
                fabulous = false;
            }
        };
        // Without a finished capture the blood is drawn as it is, unordered against the layers.
        if (BloodTranslucentLayer.fabulousReady()) BloodTranslucentLayer.renderFabulous(draw);
        else draw.run();
    }

    /**
     * Releases the GL objects and drops the frame state. Nulling the two vertex buffers lets their
     * lazy creation build them again.
     */
    public void close() {
        vertices.close();
        shaderVertices.close();
        groundSurfaces.close();
        waterSurfaces.close();
        air.close();
        retained.close();
        shaderParticles.close();
        nativeWater.close();
        nativeGlass.close();
        if (shaderBuffer != null) shaderBuffer.close();
        if (ordinaryBuffer != null) ordinaryBuffer.close();
        shaderBuffer = ordinaryBuffer = null;
        activity.clear();
        order.clear();
        waterContact.clear();
        support.clear();
        snapshot = null;
        cachedWater = null;
        viewOwner = recordOwner = null;
    }

    /**
     * Screen rectangle of the blood in front of translucent terrain. Sets the capture volume, which
     * nothing else sets, and returns false when no blood is on screen.
     */
    public boolean translucentBounds(ParticleBlood particles, Camera camera, PoseStack pose, Matrix4f projection,
                                     float partialTick, int viewWidth, int viewHeight, int[] region,
                                     BloodCaptureVolume volume) {
        // Uses the caller's projection instead of RenderSystem's, so the rectangle and volume
        // match the capture's view.
        if (!frame(particles, camera, pose, projection, partialTick)) return false;
        int count = collectMain(particles);
        if (count == 0 || !region(particles, count, viewWidth, viewHeight)) return false;
        // region receives x, y, width and height in pixels of the given view size.
        region[0] = regionX;
        region[1] = regionY;
        region[2] = regionWidth;
        region[3] = regionHeight;
        volume.set(projection, modelView, cameraX, cameraY, cameraZ, regionX, regionY, regionWidth, regionHeight,
                viewWidth, viewHeight, regionDepth);
        return true;
    }

    // ---- frame state ----------------------------------------------------------------------------

    private boolean frame(ParticleBlood particles, Camera camera, PoseStack pose, Matrix4f projection,
                          float partialTick) {
        // The snapshot is taken first; a null snapshot declines the frame just like an empty or
        // oversized simulation.
        snapshot = BloodTextures.snapshot();
        if (particles == null || particles.size() == 0 || particles.size() > capacity || snapshot == null)
            return false;
        // activity lists the slots whose alpha or position moves within a tick, and view uses that
        // list for its partial update.
        activity.refresh(particles);
        Vec3 view = camera.m_90583_();
        cameraX = view.f_82479_;
        cameraY = view.f_82480_;
        cameraZ = view.f_82481_;
        partial = partialTick;
        modelView.set(pose.m_85850_().m_252922_());
        this.projection.set(projection);
        // clip maps camera-relative positions straight to clip space for region.
        clip.set(projection).mul(modelView);
        frustum.set(modelView, projection);
        // The rows of the view rotation are the camera's right and up axes in the world.
        rightX = modelView.m00();
        rightY = modelView.m10();
        rightZ = modelView.m20();
        upX = modelView.m01();
        upY = modelView.m11();
        upZ = modelView.m21();
        float right = (float) Math.sqrt(rightX * rightX + rightY * rightY + rightZ * rightZ);
        float up = (float) Math.sqrt(upX * upX + upY * upY + upZ * upZ);
        // A degenerate matrix leaves the axes as read instead of dividing by zero.
        if (right > 0.0F && up > 0.0F) {
            rightX /= right; rightY /= right; rightZ /= right;
            upX /= up; upY /= up; upZ /= up;
        }
        // view must run before waterContact, which reads the fresh alpha and visible arrays.
        view(particles);
        cachedWater = waterRendering ? waterContact.refresh(particles, partial, heat, alpha, visible) : null;
        // anchor runs last, so a grid change invalidates the retained data before any pass
        // rebuilds it.
        anchor();
        return true;
    }

    /**
     * Alpha and visibility are rebuilt for every slot when the simulation, the view or the hide
     * distance changed; otherwise only the slots whose values move with the partial tick.
     */
    private void view(ParticleBlood particles) {
        // Any change of simulation, revision, frustum, camera position or hide distance forces the
        // full rebuild. The camera comparison is exact, so any movement counts.
        boolean all = viewOwner != particles || viewRevision != particles.revision()
                || viewFrustum != frustum.revision() || viewX != cameraX || viewY != cameraY
                || viewZ != cameraZ || viewHide != lodHide;
        if (all) {
            for (int i = 0; i < particles.size(); i++) {
                alpha[i] = alpha(particles, i);
                visible[i] = visible(particles, i);
            }
        } else {
            // Between such changes only the slots that activity reports are refreshed: alpha for
            // the fading ones, visibility for the moving ones. Every other slot keeps last frame's
            // values.
            for (int n = 0; n < activity.alphaCount(); n++) {
                int i = activity.alphaSource(n);
                alpha[i] = alpha(particles, i);
            }
            for (int n = 0; n < activity.movingCount(); n++) {
                int i = activity.movingSource(n);
                visible[i] = visible(particles, i);
            }
        }
        viewOwner = particles;
        viewRevision = particles.revision();
        viewFrustum = frustum.revision();
        viewX = cameraX;
        viewY = cameraY;
        viewZ = cameraZ;
        viewHide = lodHide;
    }

    /** Life, limit and distance fades times the base opacity; magic blood keeps no distance fade. */
    private float alpha(ParticleBlood particles, int i) {
        // Example: life 0.8, limit 1, distance fade 0.5 and base 1 give 0.4, while a magic slot at
        // the same point gives 0.8.
        float distanceFade = particles.magic(i) ? 1.0F : particles.distanceLodFade(i, partial);
        return particles.lifeAlpha(i, particles.age(i)) * particles.limitAlpha(i, partial) * distanceFade
                * particles.baseOpacityMultiplier(i);
    }

    private boolean visible(ParticleBlood particles, int i) {
        double dx = particles.x(i) - cameraX, dy = particles.y(i) - cameraY, dz = particles.z(i) - cameraZ;
        // Past the hide distance nothing is drawn; NaN distances never hide.
        if (dx * dx + dy * dy + dz * dz > lodHide * lodHide) return false;
        // Within the distance, bounds decides frustum visibility from the slot's world bounds at
        // the partial tick.
        return bounds.visible(frustum, particles, i, cameraX, cameraY, cameraZ, partial, heat);
    }

    private boolean anyWater(ParticleBlood particles) {
        if (cachedWater == null) return false;
        for (int i = 0; i < particles.size(); i++) if (cachedWater[i]) return true;
        return false;
    }

    /** Re-anchors the retained origin when the camera left its grid cell. */
    private void anchor() {
        // Example: camera x 700 gives an origin of 512, and x -10 gives -512, because floor puts
        // negative coordinates in the cell below.
        double x = Math.floor(cameraX / ORIGIN_GRID) * ORIGIN_GRID;
        double y = Math.floor(cameraY / ORIGIN_GRID) * ORIGIN_GRID;
        double z = Math.floor(cameraZ / ORIGIN_GRID) * ORIGIN_GRID;
        if (originSet && x == originX && y == originY && z == originZ) return;
        originX = x;
        originY = y;
        originZ = z;
        originSet = true;
        // Retained slices and air records are stored relative to the old origin, so both surface
        // buffers and the records are rebuilt.
        groundSurfaces.invalidate();
        waterSurfaces.invalidate();
        recordOwner = null;
    }

    /** Appends the drawn slots of one pass to sources from the given position; returns the new end. */
    private int collect(ParticleBlood particles, int pass, int into) {
        // order builds the pass's slot order from the camera position, alpha, visibility and water
        // membership; the last flag tells it that water rendering is off.
        int count = order.collect(particles, pass, underwater, cameraX, cameraY, cameraZ, partial, alpha, visible,
                cachedWater, !waterRendering);
        for (int n = 0; n < count; n++) {
            int i = order.index(n);
            // Only slots that pass drawn enter sources, so the returned end can lie below into
            // plus count.
            if (drawn(i)) sources[into++] = i;
        }
        return into;
    }

    /** GROUND then AIR. */
    private int collectMain(ParticleBlood particles) {
        // Ground slots fill sources from 0, and their end becomes airStart.
        airStart = collect(particles, BloodRenderOrder.GROUND, 0);
        // With no air candidates of either kind, the AIR pass is skipped and the sources end at
        // airStart.
        if (!activity.hasAirCandidates(false) && !activity.hasAirCandidates(true)) return airStart;
        return collect(particles, BloodRenderOrder.AIR, airStart);
    }

    /** The WATER pass, its splats moved ahead of its drops in their order. */
    private int collectWater(ParticleBlood particles) {
        int count = collect(particles, BloodRenderOrder.WATER, 0);
        // A stable partition through scratch: splats keep their order at the front and drops keep
        // theirs behind. Example: d1 s1 d2 s2 become s1 s2 d1 d2 with airStart 2.
        int settled = 0;
        for (int n = 0; n < count; n++) if (splat(particles, sources[n])) scratch[settled++] = sources[n];
        airStart = settled;
        for (int n = 0; n < count; n++) if (!splat(particles, sources[n])) scratch[settled++] = sources[n];
        System.arraycopy(scratch, 0, sources, 0, count);
        return count;
    }

    private static boolean splat(ParticleBlood particles, int i) {
        // A hanging ceiling tail is settled but drawn as a billboard, so it is grouped with the
        // drops.
        return particles.settled(i) && !BloodRenderOrder.hangingCeilingTail(particles, i);
    }

    private boolean drawn(int i) {
        return alpha[i] > VISIBLE_ALPHA && visible[i];
    }

    // ---- screen region --------------------------------------------------------------------------

    /**
     * Projects the bounds of the collected slots and keeps the pixel rectangle around them and the
     * deepest NDC depth they reach.
     */
    private boolean region(ParticleBlood particles, int count, int viewWidth, int viewHeight) {
        // A zero or negative view size yields no region.
        if (viewWidth <= 0 || viewHeight <= 0) return false;
        double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY, depth = -1.0D;
        boolean whole = false;
        // The loop ends at the first slot without bounds or with a corner behind the eye; the
        // whole view is then used with depth 1.
        for (int n = 0; n < count && !whole; n++) {
            int i = sources[n];
            if (!bounds.worldBounds(particles, i, partial, heat, box)) {
                whole = true;
                break;
            }
            for (int c = 0; c < 8; c++) {
                // Bits 0, 1 and 2 of c pick the lower or upper x, y and z bound, which covers all
                // eight corners.
                corner.set((float) (box[(c & 1) == 0 ? 0 : 3] - cameraX), (float) (box[(c & 2) == 0 ? 1 : 4] - cameraY),
                        (float) (box[(c & 4) == 0 ? 2 : 5] - cameraZ), 1.0F);
                clip.transform(corner);
                // A corner at or behind the eye has no screen position; the whole view is kept.
                if (!(corner.w > 1.0e-6F)) {
                    whole = true;
                    break;
                }
                // Perspective division gives NDC coordinates, which lie in [-1, 1] on screen;
                // depth keeps the largest z.
                double x = corner.x / corner.w, y = corner.y / corner.w, z = corner.z / corner.w;
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
                depth = Math.max(depth, z);
            }
        }
        if (whole) {
            regionX = regionY = 0;
            regionWidth = viewWidth;
            regionHeight = viewHeight;
            regionDepth = 1.0D;
            return true;
        }
        // A box wholly outside NDC on either axis yields no region, and so do NaN bounds, because
        // every comparison with NaN fails.
        if (!(maxX >= -1.0D && minX <= 1.0D && maxY >= -1.0D && minY <= 1.0D && depth >= -1.0D)) return false;
        // One pixel of margin around the projected box, clamped to the view.
        int x0 = Math.max(0, (int) Math.floor((Math.max(-1.0D, minX) * 0.5D + 0.5D) * viewWidth) - 1);
        int y0 = Math.max(0, (int) Math.floor((Math.max(-1.0D, minY) * 0.5D + 0.5D) * viewHeight) - 1);
        int x1 = Math.min(viewWidth, (int) Math.ceil((Math.min(1.0D, maxX) * 0.5D + 0.5D) * viewWidth) + 1);
        int y1 = Math.min(viewHeight, (int) Math.ceil((Math.min(1.0D, maxY) * 0.5D + 0.5D) * viewHeight) + 1);
        if (x1 <= x0 || y1 <= y0) return false;
        regionX = x0;
        regionY = y0;
        regionWidth = x1 - x0;
        regionHeight = y1 - y0;
        // Depth is held at or below 1.
        regionDepth = Math.min(1.0D, depth);
        return true;
    }

    private static int mainWidth() {
        return Minecraft.m_91087_().m_91385_().f_83917_;
    }

    private static int mainHeight() {
        return Minecraft.m_91087_().m_91385_().f_83918_;
    }

    // ---- plain drawing --------------------------------------------------------------------------

    /**
     * Draws the collected slots with the mod's programs: settled splats through the given retained
     * surfaces, airborne drops through the retained or instanced air buffers. What those cannot
     * take goes through the ordinary vertex path and the particle shader.
     */
    private void drawPlain(ParticleBlood particles, int count, BloodSurfaceBuffer surfaces, boolean main) {
        // The finally restores this captured state and undoes the helper switched on below, even
        // when a draw throws.
        GlState state = GlState.capture();
        Minecraft minecraft = Minecraft.m_91087_();
        try {
            RenderSystem.enableDepthTest();
            // Depth is tested but never written, so translucent blood does not hide blood drawn
            // after it.
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            BloodParticleBlend.apply();
            RenderSystem.setShaderTexture(0, BloodTextures.LOCATION);
            minecraft.f_91063_.m_109154_().m_109896_();
            // Splats the retained surfaces cannot take go through the ordinary path.
            int ordinarySplats = airStart;
            if (BloodShaders.surface != null && BloodSurfaceBuffer.supported()) {
                try {
                    drawSurfaces(particles, airStart, surfaces);
                    // Reached only when drawSurfaces did not throw, which means every splat was
                    // handled there.
                    ordinarySplats = 0;
                } catch (BloodSurfaceBuffer.CapacityException full) {
                    // A capacity overflow is logged once per renderer; the slices are invalidated
                    // and every splat goes to the ordinary path this frame.
                    if (!reportedCapacity) LOGGER.warn("Extra Gore blood surfaces exceed the retained budget", full);
                    reportedCapacity = true;
                    surfaces.invalidate();
                }
            }
            // drawAir returns where the ordinary path must resume: count when everything was
            // drawn, airStart when the air buffers failed.
            int rest = drawAir(particles, airStart, count, main);
            // The ordinary path draws sources [0, ordinarySplats) and [rest, count), and is
            // skipped when both ranges are empty.
            if (ordinarySplats > 0 || rest < count) drawOrdinary(particles, ordinarySplats, rest, count);
        } finally {
            minecraft.f_91063_.m_109154_().m_109891_();
            state.restore();
        }
    }

    private void drawSurfaces(ParticleBlood particles, int count, BloodSurfaceBuffer surfaces) {
        // Every splat slot goes through retainedSurface, and the ones it accepts are listed in
        // scratch for the upload.
        surfaces.beginFrame(particles.size());
        int drawn = 0;
        // target switches the emit helpers to retained mode. The finally clears it, so the
        // ordinary path never writes into a slice.
        target = surfaces;
        writer = vertices;
        builder = null;
        vertices.target(surfaces);
        try {
            for (int n = 0; n < count; n++) {
                int i = sources[n];
                if (retainedSurface(particles, i, surfaces)) scratch[drawn++] = i;
            }
        } finally {
            vertices.target(null);
            target = null;
        }
        if (drawn == 0) return;
        // The upload receives the camera position relative to the origin, which keeps the slice
        // values small.
        surfaces.upload(scratch, drawn, cameraX - originX, cameraY - originY, cameraZ - originZ);
        ShaderInstance shader = fabulous ? BloodShaders.surfaceFabulous : BloodShaders.surface;
        // The model-view is translated by the origin minus the camera, undoing the origin-relative
        // storage; the copy leaves the shared matrix untouched.
        ShaderParticleProgram.configure(shader, new Matrix4f(modelView).translate((float) (originX - cameraX),
                (float) (originY - cameraY), (float) (originZ - cameraZ)), projection);
        shader.m_173350_("BloodRecords", surfaces.texture());
        shader.m_173356_("BloodPartial").m_5985_(partial);
        // Settled splats are ordered against the captured translucent terrain like airborne drops.
        BloodTranslucentLayer.apply(shader);
        BloodFabulousLayer.apply(shader);
        shader.m_173363_();
        try {
            surfaces.draw();
        } finally {
            shader.m_173362_();
        }
    }

    /**
     * Rebuilds a retained slice when one of its keys changed and refreshes its per-frame records.
     * Returns false when the slot has nothing to draw.
     */
    private boolean retainedSurface(ParticleBlood particles, int i, BloodSurfaceBuffer surfaces) {
        // Inputs shared by both branches: the atlas regions, the slot's fixed variant, the
        // full-opacity colour, and an appearance key that changes with invalidateAppearance or a
        // new texture generation.
        int[] regions = snapshot.resolve(particles.groupId(i));
        int variant = variant(particles, i);
        int rgba = color(particles, i, 1.0F);
        // Example: appearance 2 with generation 5 gives key 67.
        long keyAppearance = appearance * 31L + snapshot.generation();
        double offset = particles.surfaceOffset(i);
        // A fluid surface with fluid 1 takes this water branch; any other fluid surface is drawn
        // as lava below.
        if (particles.fluidSurface(i) && particles.fluid(i) == 1) {
            BloodGeometryLiquid geometry = particles.liquidGeometry();
            double half = particles.halfSize(i);
            // A splat that was no water surface last tick, or had no size, starts where it is now.
            boolean previous = particles.previousFluidSurface(i) && particles.previousFluidHalfSize(i) > 0.0F;
            double previousX = previous ? particles.previousX(i) : particles.x(i);
            double previousZ = previous ? particles.previousZ(i) : particles.z(i);
            double previousHalf = previous ? particles.previousFluidHalfSize(i) : half;
            // support clips the footprint against the liquid geometry; false means nothing is left
            // to draw.
            if (!support.prepare(geometry, i, particles.particleId(i), previousX, previousZ, previousHalf,
                    particles.x(i), particles.z(i), half, previous, particles.surfaceRotation(i))) return false;
            atlas(regions[variant & 3]);
            int light = light(particles, i, particles.x(i), particles.surfaceY(i), particles.z(i));
            // begin returns true when the slice must be rebuilt, with the support revision serving
            // as the geometry key.
            if (surfaces.begin(i, particles.particleId(i), support.revision(), light, 1, 0.0D, 0.0D, 0.0D, 0.0D,
                    offset, false, keyAppearance)) {
                // water runs on both branches, so movement and fade update every frame without
                // rebuilding the mesh.
                int record = water(particles, i, surfaces, previousX, previousZ, previousHalf, half);
                vertices.surface(particles, i, originX, originY, originZ);
                vertices.style(style(i));
                vertices.mapping(record);
                surfaces.shade(1.0F);
                for (int patch = 0; patch < geometry.count(i); patch++) {
                    for (int part = 0; part < support.parts(geometry, i, patch); part++) {
                        int corners = support.clip(geometry, i, patch, part);
                        for (int v = 0; v < corners; v++) {
                            double x = support.x(v), z = support.z(v);
                            // Corners are written relative to the retained origin, each one's
                            // height taken from the liquid geometry at that point.
                            px[v] = (float) (x - originX);
                            py[v] = (float) (geometry.heightAt(i, patch, x, z) + offset - originY);
                            pz[v] = (float) (z - originZ);
                            // The UVs stay zero, and the slice is mapped by the record that water
                            // returned.
                            pu[v] = 0.0F;
                            pv[v] = 0.0F;
                        }
                        polygon(corners, rgba, light);
                    }
                }
                surfaces.end();
            } else {
                water(particles, i, surfaces, previousX, previousZ, previousHalf, half);
            }
            // Water records carry the fade; the style keeps the colour.
            surfaces.color(i, 0, rgba | 0xFF000000);
            return true;
        }
        boolean lava = particles.fluidSurface(i);
        // Lava splats take their geometry revision from the liquid geometry, ground splats from
        // the surface geometry.
        long revision = lava ? particles.liquidGeometry().revision(i) : particles.surfaceGeometry().revision(i);
        BloodSurfaceLighting lighting = particles.surfaceLighting();
        int fallback = light(particles, i, particles.x(i), particles.surfaceY(i), particles.z(i));
        // Fullbright splats use a fixed light key. The others combine the lighting revision with
        // the fallback light, so a change in either rebuilds the slice. Example: revision 3 with
        // fallback 100 gives 193.
        int lightKey = particles.fullbright(i) ? FULL_BRIGHT : (int) (lighting.revision(i) * 31L + fallback);
        double half = sizes.sample(particles, i);
        // The key covers geometry, light, size, wall span, surface rotation, offset, flip and
        // appearance; while it is unchanged, the stored mesh is kept.
        if (surfaces.begin(i, particles.particleId(i), revision, lightKey, 1, half, particles.wallBottomY(i),
                particles.wallTopY(i), particles.surfaceRotation(i), offset, particles.rotation(i) < Math.PI,
                keyAppearance)) {
            vertices.surface(particles, i, originX, originY, originZ);
            vertices.style(style(i));
            if (lava) lava(particles, i, regions[variant & 3], fallback, rgba, half);
            else patches(particles, i, regions, variant, fallback, rgba, half);
            surfaces.end();
        }
        // Unlike the water branch, this per-frame colour carries the cached alpha.
        surfaces.color(i, 0, color(particles, i, alpha[i]));
        return true;
    }

    private int water(ParticleBlood particles, int i, BloodSurfaceBuffer surfaces, double previousX,
                      double previousZ, double previousHalf, double half) {
        // fade evaluates alpha with partial set to 0 and then 1, which gives the opacity at the
        // start and end of the tick.
        float previousAlpha = fade(particles, i, 0.0F), currentAlpha = fade(particles, i, 1.0F);
        return surfaces.water(i, previousX - originX, previousZ - originZ, previousHalf,
                particles.x(i) - originX, particles.z(i) - originZ, half, particles.surfaceRotation(i),
                previousAlpha, currentAlpha, regionU0, regionU1, regionV0, regionV1);
    }

    private float fade(ParticleBlood particles, int i, float at) {
        // Temporarily overrides the shared partial field that alpha reads; the finally restores it
        // even if alpha throws.
        float previous = partial;
        partial = at;
        try {
            return alpha(particles, i);
        } finally {
            partial = previous;
        }
    }

    /** Style record of layer 0 of a slot, as BloodSurfaceBuffer places it. */
    private static int style(int i) {
        // Example: slot 3 gives record 7.
        return i * 2 + 1;
    }

    /** Patches of a ground, wall or ceiling splat, built by the surface geometry. */
    private void patches(ParticleBlood particles, int i, int[] regions, int variant, int fallback, int rgba,
                         double half) {
        BloodGeometry geometry = particles.surfaceGeometry();
        BloodSurfaceLighting lighting = particles.surfaceLighting();
        // Retained slices are written relative to the origin, ordinary quads relative to the
        // camera.
        double ox = target == null ? cameraX : originX;
        double oy = target == null ? cameraY : originY;
        double oz = target == null ? cameraZ : originZ;
        int count = geometry.count(i);
        geometry.prepareDraw(particles, i, ox, oy, oz, half);
        // pending holds one model triangle until a partner with the same light, region, colour and
        // shade arrives to form a quad.
        boolean pending = false;
        int pendingLight = 0, pendingRegion = 0, pendingRgba = 0;
        float pendingShade = 0.0F;
        for (int patch = 0; patch < count; patch++) {
            // spriteOffset shifts a patch to a neighbouring variant, and & 3 wraps it into the
            // four regions. Example: variant 3 with offset 2 gives index 1.
            int region = regions[(variant + geometry.spriteOffset(i, patch)) & 3];
            int light = particles.fullbright(i) ? FULL_BRIGHT : lighting.light(i, patch, fallback);
            float shade = lighting.shade(i, patch);
            byte kind = geometry.kind(i, patch);
            // Retained slices take the shade through the style; ordinary quads carry it.
            int patchRgba = target == null ? shaded(rgba, shade) : rgba;
            boolean triangle = !geometry.mapped(i, patch) && BloodGeometry.isModelTriangle(kind);
            // A pending triangle is flushed alone when the next patch cannot pair with it.
            if (pending && !(triangle && pendingLight == light && pendingRegion == region && pendingRgba == patchRgba
                    && pendingShade == shade)) {
                flushTriangle(pendingRgba, pendingLight);
                pending = false;
            }
            // The atlas and the retained mapping change only at the start of a new run, never for
            // a triangle that may join the pending one.
            if (!pending) {
                atlas(region);
                if (target != null) {
                    writer.mapping(target.planarMapping(i, patch, count, regionU0, regionU1, regionV0, regionV1));
                    target.shade(shade);
                }
            }
            // A mapped patch builds up to 16 pieces and emits each one with the plane marker
            // cleared.
            if (geometry.mapped(i, patch)) {
                writer.surface(-1, 0, 0.0D);
                for (int piece = 0; piece < 16; piece++)
                    if (geometry.buildMappedPiece(patch, piece)) emitGeometry(geometry, patchRgba, light);
                continue;
            }
            // Patches that yield no quad are skipped.
            if (!geometry.buildPreparedQuad(patch)) continue;
            if (triangle && geometry.vertexCount() == 3) {
                // Two model triangles of one quad are drawn as that quad.
                if (pending) {
                    for (int v = 0; v < 3; v++)
                        pair.second(v, geometry.x(v), geometry.y(v), geometry.z(v), geometry.u(v), geometry.v(v));
                    // When the two triangles do not form a quad, the first is drawn alone and the
                    // new one becomes pending.
                    if (pair.pair()) {
                        for (int v = 0; v < 4; v++) {
                            px[v] = pair.x(v); py[v] = pair.y(v); pz[v] = pair.z(v);
                            pu[v] = pair.u(v); pv[v] = pair.v(v);
                        }
                        writer.surface(-1, 0, 0.0D);
                        polygon(4, patchRgba, light);
                        pending = false;
                        continue;
                    }
                    flushTriangle(pendingRgba, pendingLight);
                }
                pair.begin();
                for (int v = 0; v < 3; v++) {
                    pair.first(v, geometry.x(v), geometry.y(v), geometry.z(v), geometry.u(v), geometry.v(v));
                    tx[v] = geometry.x(v); ty[v] = geometry.y(v); tz[v] = geometry.z(v);
                    tu[v] = geometry.u(v); tv[v] = geometry.v(v);
                }
                pending = true;
                pendingLight = light;
                pendingRegion = region;
                pendingRgba = patchRgba;
                pendingShade = shade;
                continue;
            }
            plane(particles, i, kind, geometry);
            emitGeometry(geometry, patchRgba, light);
        }
        // A triangle still pending at the end is drawn alone.
        if (pending) flushTriangle(pendingRgba, pendingLight);
    }

    /**
     * polygon with three corners writes one quad whose last corner repeats the third.
     */
    private void flushTriangle(int rgba, int light) {
        for (int v = 0; v < 3; v++) {
            px[v] = tx[v]; py[v] = ty[v]; pz[v] = tz[v]; pu[v] = tu[v]; pv[v] = tv[v];
        }
        writer.surface(-1, 0, 0.0D);
        polygon(3, rgba, light);
    }

    /** Marks the plane the following quads lie in, so coplanar layers keep their order. */
    private void plane(ParticleBlood particles, int i, byte kind, BloodGeometry geometry) {
        int axis, sign;
        switch (kind) {
            case BloodGeometry.TOP -> { axis = 1; sign = 1; }
            case BloodGeometry.CEILING -> { axis = 1; sign = -1; }
            case BloodGeometry.WEST -> { axis = 0; sign = -1; }
            case BloodGeometry.EAST -> { axis = 0; sign = 1; }
            case BloodGeometry.NORTH -> { axis = 2; sign = -1; }
            case BloodGeometry.SOUTH -> { axis = 2; sign = 1; }
            // Wall kinds take their side from the sign of the wall normal; a zero normal counts as
            // positive.
            case BloodGeometry.WALL_X, BloodGeometry.WALL_HANG_X -> {
                axis = 0; sign = particles.wallNormalX(i) < 0.0D ? -1 : 1; }
            case BloodGeometry.WALL_Z, BloodGeometry.WALL_HANG_Z -> {
                axis = 2; sign = particles.wallNormalZ(i) < 0.0D ? -1 : 1; }
            default -> { axis = -1; sign = 0; }
        }
        // Unknown kinds and empty geometry clear the marker with axis -1.
        if (axis < 0 || geometry.vertexCount() == 0) {
            writer.surface(-1, 0, 0.0D);
            return;
        }
        // The plane's position is the first corner's coordinate along that axis.
        float coordinate = axis == 0 ? geometry.x(0) : axis == 1 ? geometry.y(0) : geometry.z(0);
        writer.surface(axis, sign, coordinate);
    }

    private void emitGeometry(BloodGeometry geometry, int rgba, int light) {
        // Corners beyond the 16 scratch slots are dropped.
        int count = Math.min(16, geometry.vertexCount());
        for (int v = 0; v < count; v++) {
            px[v] = geometry.x(v); py[v] = geometry.y(v); pz[v] = geometry.z(v);
            pu[v] = geometry.u(v); pv[v] = geometry.v(v);
        }
        polygon(count, rgba, light);
    }

    /** Blood lying on lava, clipped to the sloped triangles of each lava cell. */
    private void lava(ParticleBlood particles, int i, int region, int light, int rgba, double half) {
        BloodGeometryLiquid geometry = particles.liquidGeometry();
        double ox = target == null ? cameraX : originX;
        double oy = target == null ? cameraY : originY;
        double oz = target == null ? cameraZ : originZ;
        double offset = particles.surfaceOffset(i);
        atlas(region);
        if (target != null)
            writer.mapping(target.planarMapping(i, 0, 1, regionU0, regionU1, regionV0, regionV1));
        writer.surface(-1, 0, 0.0D);
        // When heat.prepare refuses the footprint, nothing is written; the mapping and marker set
        // above stay in place.
        if (!heat.prepare(particles.x(i), particles.z(i), half, 0.0D)) return;
        int lit = particles.fullbright(i) ? FULL_BRIGHT : light;
        for (int patch = 0; patch < geometry.count(i); patch++) {
            for (int part = 0; part < heat.parts(geometry, i, patch); part++) {
                int triangles = heat.triangles(geometry, i, patch, part);
                for (int triangle = 0; triangle < triangles; triangle++) {
                    int count = Math.min(16, heat.clip(triangle));
                    for (int v = 0; v < count; v++) {
                        px[v] = (float) (heat.x(v) - ox);
                        py[v] = (float) (heat.y(v) + offset - oy);
                        pz[v] = (float) (heat.z(v) - oz);
                        // UVs are held to [0, 1] before vertex maps them into the region.
                        pu[v] = (float) clamp(heat.u(v));
                        pv[v] = (float) clamp(heat.v(v));
                    }
                    polygon(count, rgba, lit);
                }
            }
        }
    }

    /** Water surface footprint on the CPU, for the ordinary path. */
    private void waterFootprint(ParticleBlood particles, int i, int region, int light, int rgba) {
        BloodGeometryLiquid geometry = particles.liquidGeometry();
        boolean previous = particles.previousFluidSurface(i);
        double half = particles.halfSize(i);
        // Unlike the retained path, the previous position and size are passed as stored, and
        // liquid interpolates them by the partial tick.
        if (!liquid.prepare(geometry, i, particles.previousX(i), particles.previousZ(i),
                particles.previousFluidHalfSize(i), particles.x(i), particles.z(i), half, previous, partial,
                particles.surfaceRotation(i))) return;
        atlas(region);
        writer.surface(-1, 0, 0.0D);
        double offset = particles.surfaceOffset(i);
        for (int patch = 0; patch < geometry.count(i); patch++) {
            for (int part = 0; part < liquid.parts(geometry, i, patch); part++) {
                for (int tile = 0; tile < liquid.tiles(geometry, i, patch); tile++) {
                    int count = Math.min(16, liquid.clip(geometry, i, patch, part, tile));
                    for (int v = 0; v < count; v++) {
                        double x = liquid.x(v), z = liquid.z(v);
                        px[v] = (float) (x - cameraX);
                        py[v] = (float) (geometry.heightAt(i, patch, x, z) + offset - cameraY);
                        pz[v] = (float) (z - cameraZ);
                        pu[v] = (float) clamp(liquid.u(v));
                        pv[v] = (float) clamp(liquid.v(v));
                    }
                    polygon(count, rgba, light);
                }
            }
        }
    }

    /**
     * Writes a convex polygon as quads: a fan split in pairs of triangles, the last one repeating
     * its final corner.
     */
    private void polygon(int count, int rgba, int light) {
        // Example: 5 corners give the quads (0,1,2,3) and (0,3,4,4), 3 corners give (0,1,2,2), and
        // fewer than 3 write nothing.
        for (int first = 1; first + 1 < count; first += 2) {
            int third = Math.min(first + 2, count - 1);
            vertex(0, rgba, light);
            vertex(first, rgba, light);
            vertex(first + 1, rgba, light);
            vertex(third, rgba, light);
        }
    }

    private void vertex(int v, int rgba, int light) {
        // Retained slices keep footprint UVs; their mapping record places them in the atlas.
        float u = target != null ? pu[v] : regionU0 + (regionU1 - regionU0) * pu[v];
        float w = target != null ? pv[v] : regionV0 + (regionV1 - regionV0) * pv[v];
        // For ordinary quads, pu 0.5 in a region spanning 0.2 to 0.4 gives u 0.3.
        writer.vertexPacked(builder, px[v], py[v], pz[v], u, w, rgba, light);
    }

    /**
     * Sets the shared rectangle that vertex, water and the retained mapping read.
     */
    private void atlas(int region) {
        regionU0 = snapshot.u0()[region];
        regionU1 = snapshot.u1()[region];
        regionV0 = snapshot.v0()[region];
        regionV1 = snapshot.v1()[region];
    }

    private static double clamp(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    // ---- airborne -------------------------------------------------------------------------------

    /**
     * Draws the airborne part of the sources through the retained and instanced buffers and
     * returns the position from which the ordinary path must draw the rest (count when none).
     */
    private int drawAir(ParticleBlood particles, int start, int count, boolean main) {
        // With no airborne slots there is nothing to draw and nothing left over.
        if (start == count) return count;
        boolean instanced = air.prepareResources();
        // Without instancing support, everything from start on goes to the ordinary path.
        if (!instanced) return start;
        // Retained records are used only in the main pass.
        boolean retainedReady = main && retained.prepareResources();
        if (retainedReady) {
            records(particles);
            retained.begin();
        }
        air.begin();
        int retainedCount = 0;
        for (int n = start; n < count; n++) {
            int i = sources[n];
            // Slots with a record only report this frame's alpha and detail; every other slot is
            // recorded as instanced billboards.
            if (retainedReady && records[i] >= 0) {
                retained.recordVisible(records[i], alpha[i], detail(particles, i));
                retainedCount++;
            } else {
                billboards(particles, i, null);
            }
        }
        // A fresh pose carries the frame's model-view for both buffers.
        PoseStack pose = new PoseStack();
        pose.m_85850_().m_252922_().set(modelView);
        // With no retained slot, the retained draw is skipped and counts as done.
        boolean drawnRetained = retainedCount == 0 || retained.draw(pose, (float) (cameraX - originX),
                (float) (cameraY - originY), (float) (cameraZ - originZ), rightX, rightY, rightZ, upX, upY, upZ,
                partial);
        if (!drawnRetained) {
            // The retained records were refused: their drops go through the instanced buffer.
            for (int n = start; n < count; n++) {
                int i = sources[n];
                if (records[i] >= 0) billboards(particles, i, null);
            }
        }
        // A failed instanced draw returns start, which hands every airborne slot to the ordinary
        // path.
        if (!air.draw(pose)) return start;
        return count;
    }

    /**
     * Rebuilds the retained air records once per simulation revision: one per round drop that
     * moves on a straight line between ticks; trails, tails and squashed drops stay instanced.
     */
    private void records(ParticleBlood particles) {
        // The cache key is the simulation, its revision, and appearance plus the texture
        // generation.
        if (recordOwner == particles && recordRevision == particles.revision() && recordAppearance == appearance
                + snapshot.generation()) return;
        retained.beginRecords();
        for (int i = 0; i < particles.size(); i++) {
            records[i] = -1;
            // Slots skipped here keep -1: settled ones, falling trails, any non-unit billboard
            // scale at either end of the tick, and drops whose block-update scale changes within
            // the tick.
            if (particles.settled(i) || particles.ceilingFallingLength(i) > 1.0e-6F
                    || particles.billboardScaleX(i, 0.0F) != 1.0F || particles.billboardScaleX(i, 1.0F) != 1.0F
                    || particles.billboardScaleY(i, 0.0F) != 1.0F || particles.billboardScaleY(i, 1.0F) != 1.0F
                    || particles.blockUpdateDropScale(i, 0.0F) != particles.blockUpdateDropScale(i, 1.0F)) continue;
            int[] regions = snapshot.resolve(particles.groupId(i));
            int region = regions[variant(particles, i) & 3];
            int rgb = tinted(particles, i);
            double floor = particles.billboardFloorY(i);
            float rotation = particles.rotation(i);
            // The record holds the previous position relative to the origin and the tick's
            // displacement. Size, UVs, colour, rotation, age, lifetime and light are fixed at the
            // current tick, and a non-finite floor is stored as NaN.
            records[i] = retained.record((float) (particles.previousX(i) - originX),
                    (float) (particles.previousY(i) - originY), (float) (particles.previousZ(i) - originZ),
                    particles.halfSize(i) * heat.airScale() * particles.blockUpdateDropScale(i, 1.0F),
                    (float) (particles.x(i) - particles.previousX(i)), (float) (particles.y(i) - particles.previousY(i)),
                    (float) (particles.z(i) - particles.previousZ(i)),
                    Double.isFinite(floor) ? (float) (floor - originY) : Float.NaN,
                    snapshot.u0()[region], snapshot.u1()[region], snapshot.v0()[region], snapshot.v1()[region],
                    (rgb >> 16 & 255) / 255.0F, (rgb >> 8 & 255) / 255.0F, (rgb & 255) / 255.0F, 1.0F,
                    (float) Math.cos(rotation), (float) Math.sin(rotation), particles.age(i), particles.lifetime(i),
                    0.0F, light(particles, i, particles.x(i), particles.y(i), particles.z(i)));
        }
        recordOwner = particles;
        recordRevision = particles.revision();
        recordAppearance = appearance + snapshot.generation();
    }

    /**
     * 1 within the full-quality distance, halving by the first reduction and reaching 0 at the
     * second.
     */
    private float detail(ParticleBlood particles, int i) {
        double dx = particles.x(i) - cameraX, dy = particles.y(i) - cameraY, dz = particles.z(i) - cameraZ;
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // The negated test also gives full detail for a NaN distance.
        if (!(distance > lodFull)) return 1.0F;
        // Example with full 16, first 32 and second 64: distance 24 gives 0.75, 48 gives 0.25, and
        // 64 or more gives 0.
        if (distance < lodFirst) return (float) (1.0D - 0.5D * (distance - lodFull) / (lodFirst - lodFull));
        if (distance < lodSecond) return (float) (0.5D - 0.5D * (distance - lodFirst) / (lodSecond - lodFirst));
        return 0.0F;
    }

    /**
     * Records the billboards of one airborne slot: a drop, a falling trail with its blob, or a
     * hanging ceiling tail. With a builder they are written as ordinary quads instead.
     */
    private void billboards(ParticleBlood particles, int i, BufferBuilder out) {
        // The region, colour and flip are shared by every shape the slot emits.
        int[] regions = snapshot.resolve(particles.groupId(i));
        int region = regions[variant(particles, i) & 3];
        int rgba = color(particles, i, alpha[i]);
        boolean flip = particles.rotation(i) < Math.PI;
        // Writer tags are set only for builder output; the instanced buffer takes none.
        if (out != null) {
            // Deformation anchors a hanging tail to its ceiling; a drop has none.
            if (particles.settled(i)) writer.tail(particles, i, cameraX, cameraY, cameraZ);
            else writer.air();
        }
        if (particles.settled(i)) {
            int light = light(particles, i, particles.x(i), particles.surfaceY(i), particles.z(i));
            // A hanging tail is drawn only when the ceiling geometry returns a quad for this view,
            // lit at the surface height.
            if (ceiling.hanging(particles.x(i), particles.surfaceY(i), particles.z(i), particles.ceilingTailLength(i),
                    particles.ceilingTailHalfWidth(i), flip, cameraX, cameraY, cameraZ, rightX, rightZ))
                ceilingQuad(region, rgba, light, out);
            return;
        }
        // Airborne positions are interpolated between ticks by the partial tick.
        double x = lerp(particles.previousX(i), particles.x(i));
        double y = lerp(particles.previousY(i), particles.y(i));
        double z = lerp(particles.previousZ(i), particles.z(i));
        int light = light(particles, i, x, y, z);
        float falling = particles.ceilingFallingLength(i);
        // A falling ceiling drop is drawn as a trail plus a blob instead of a round billboard.
        if (falling > 1.0e-6F) {
            if (ceiling.trail(x, y, z, falling, particles.ceilingFallingHalfWidth(i), flip, cameraX, cameraY, cameraZ,
                    rightX, rightZ)) ceilingQuad(region, rgba, light, out);
            if (ceiling.blob(x, y, z, particles.ceilingFallingBlobHalfSize(i), flip, cameraX, cameraY, cameraZ,
                    rightX, rightZ)) ceilingQuad(region, rgba, light, out);
            return;
        }
        // The size uses the block-update scale at the partial tick, unlike the retained records,
        // which use the value at the tick's end.
        float half = particles.halfSize(i) * heat.airScale() * particles.blockUpdateDropScale(i, partial);
        float halfX = half * particles.billboardScaleX(i, partial);
        float halfY = half * particles.billboardScaleY(i, partial);
        // Example: with floor 64 and halfY 0.1, y is lifted to at least 64.1 below.
        double floor = particles.billboardFloorY(i);
        // A drop resting on its bounce floor is lifted so it does not sink into it.
        if (Double.isFinite(floor)) y = Math.max(y, floor + Math.abs(halfY));
        float rotation = particles.rotation(i);
        float cos = (float) Math.cos(rotation), sin = (float) Math.sin(rotation);
        // The right and up axes are turned in the view plane by the slot's rotation and scaled by
        // the half sizes; at rotation 0, a runs along right and b along up.
        float ax = (rightX * cos + upX * sin) * halfX, ay = (rightY * cos + upY * sin) * halfX;
        float az = (rightZ * cos + upZ * sin) * halfX;
        float bx = (upX * cos - rightX * sin) * halfY, by = (upY * cos - rightY * sin) * halfY;
        float bz = (upZ * cos - rightZ * sin) * halfY;
        // The centre is made camera-relative in double before the cast to float.
        billboard((float) (x - cameraX), (float) (y - cameraY), (float) (z - cameraZ), ax, ay, az, bx, by, bz,
                snapshot.u0()[region], snapshot.u1()[region], snapshot.v0()[region], snapshot.v1()[region],
                rgba, light, out);
    }

    /** A ceiling quad from BloodGeometryCeiling: corners top-left, bottom-left, bottom-right, top-right. */
    private void ceilingQuad(int region, int rgba, int light, BufferBuilder out) {
        // The centre is the midpoint of corners 0 and 2. Right is half of top-right minus
        // top-left, and up is half of top-left minus bottom-left.
        float cx = (ceiling.x(0) + ceiling.x(2)) * 0.5F, cy = (ceiling.y(0) + ceiling.y(2)) * 0.5F;
        float cz = (ceiling.z(0) + ceiling.z(2)) * 0.5F;
        // Ceiling UVs are fractions of the region that are mapped into it: corners 0 and 3 give u,
        // corners 0 and 1 give v.
        float du = snapshot.u1()[region] - snapshot.u0()[region], dv = snapshot.v1()[region] - snapshot.v0()[region];
        billboard(cx, cy, cz, (ceiling.x(3) - ceiling.x(0)) * 0.5F, (ceiling.y(3) - ceiling.y(0)) * 0.5F,
                (ceiling.z(3) - ceiling.z(0)) * 0.5F, (ceiling.x(0) - ceiling.x(1)) * 0.5F,
                (ceiling.y(0) - ceiling.y(1)) * 0.5F, (ceiling.z(0) - ceiling.z(1)) * 0.5F,
                snapshot.u0()[region] + du * ceiling.u(0), snapshot.u0()[region] + du * ceiling.u(3),
                snapshot.v0()[region] + dv * ceiling.v(0), snapshot.v0()[region] + dv * ceiling.v(1), rgba, light, out);
    }

    /**
     * One billboard around a camera-relative centre: right and up are half extents. u0/v0 sit at
     * the left and top edges.
     */
    private void billboard(float x, float y, float z, float rx, float ry, float rz, float ux, float uy, float uz,
                           float u0, float u1, float v0, float v1, int rgba, int light, BufferBuilder out) {
        if (out == null) {
            // The overlay layer stays transparent.
            air.recordBillboard(x, y, z, rx, ry, rz, ux, uy, uz, u0, u1, v0, v1, rgba, 0, light);
            return;
        }
        // Corners go top-left, bottom-left, bottom-right, top-right, the same order ceilingQuad
        // reads.
        writer.vertexPacked(out, x - rx + ux, y - ry + uy, z - rz + uz, u0, v0, rgba, light);
        writer.vertexPacked(out, x - rx - ux, y - ry - uy, z - rz - uz, u0, v1, rgba, light);
        writer.vertexPacked(out, x + rx - ux, y + ry - uy, z + rz - uz, u1, v1, rgba, light);
        writer.vertexPacked(out, x + rx + ux, y + ry + uy, z + rz + uz, u1, v0, rgba, light);
    }

    // ---- ordinary vertex path -------------------------------------------------------------------

    /**
     * Draws sources [0, splats) as splats and [airFrom, airTo) as billboards with the particle
     * shader through a quad builder, the splat quads in camera distance order.
     */
    private void drawOrdinary(ParticleBlood particles, int splats, int airFrom, int airTo) {
        ShaderInstance shader = GameRenderer.m_172829_();
        // Without the particle shader nothing is drawn, and the leftover slots are skipped this
        // frame.
        if (shader == null) return;
        BufferBuilder out = Tesselator.m_85913_().m_85915_();
        // writer, builder and target select ordinary mode for the emit helpers; the finally clears
        // builder.
        writer = vertices;
        builder = out;
        target = null;
        try {
            if (splats > 0) {
                // The ground order covers exactly the quads of this batch, so drops get their own.
                out.m_166779_(VertexFormat.Mode.QUADS, vertices.format());
                vertices.begin();
                vertices.beginGroundSorting();
                try {
                    // This three-argument splat writes the slot; it is not the static splat test.
                    for (int n = 0; n < splats; n++) splat(particles, sources[n], vertices);
                    vertices.flush(out);
                    // Quads are camera-relative, so the camera sits at the origin.
                    vertices.sortGround(0.0D, 0.0D, 0.0D);
                    vertices.applyGroundSorting(out);
                    drawBatch(out, shader);
                } finally {
                    // The sorting state is released even when the draw throws.
                    vertices.releaseGroundSorting();
                }
            }
            if (airTo > airFrom) {
                out.m_166779_(VertexFormat.Mode.QUADS, vertices.format());
                vertices.begin();
                // Airborne slots are written unsorted, in source order.
                for (int n = airFrom; n < airTo; n++) billboards(particles, sources[n], out);
                vertices.flush(out);
                drawBatch(out, shader);
            }
        } finally {
            builder = null;
        }
    }

    private void drawBatch(BufferBuilder out, ShaderInstance shader) {
        // One dynamic buffer is created lazily and reused for every ordinary batch, uploaded and
        // then drawn with the frame's matrices.
        if (ordinaryBuffer == null) ordinaryBuffer = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
        ordinaryBuffer.m_85921_();
        try {
            ordinaryBuffer.m_231221_(out.m_231175_());
            ordinaryBuffer.m_253207_(modelView, projection, shader);
        } finally {
            VertexBuffer.m_85931_();
        }
    }

    /** One splat written camera-relative: water, lava or surface patches. */
    private void splat(ParticleBlood particles, int i, BloodVertexBuffer out) {
        int[] regions = snapshot.resolve(particles.groupId(i));
        int variant = variant(particles, i);
        // The colour carries the cached alpha directly, since ordinary quads have no per-frame
        // colour record.
        int rgba = color(particles, i, alpha[i]);
        int light = light(particles, i, particles.x(i), particles.surfaceY(i), particles.z(i));
        // The writer's surface state is set camera-relative before any footprint is written.
        out.surface(particles, i, cameraX, cameraY, cameraZ);
        if (particles.fluidSurface(i) && particles.fluid(i) == 1) {
            atlas(regions[variant & 3]);
            // Under Oculus the water sprite lets the blood program sample the water behind it.
            if (!glassPass) out.waterSprite(regionU0, regionV0, regionU1, regionV1);
            waterFootprint(particles, i, regions[variant & 3], light, rgba);
        } else if (particles.fluidSurface(i)) {
            // Lava and patches take their half size from the sampled surface size.
            lava(particles, i, regions[variant & 3], light, rgba, sizes.sample(particles, i));
        } else {
            patches(particles, i, regions, variant, light, rgba, sizes.sample(particles, i));
        }
    }

    // ---- Oculus passes --------------------------------------------------------------------------

    /**
     * Writes sources [0, count) in the 60-byte shader format and draws them with the blood program
     * derived from the pack's particle shader, or with a native program before translucent terrain.
     */
    private void drawShaderPass(ParticleBlood particles, int count, ShaderInstance shader,
                                ShaderNativeParticleProgram nativePass) {
        // Motion is always on in this pass; deformation is on only when motion data is available.
        shaderVertices.shaderMotion(true);
        shaderVertices.deformation(ShaderMotion.available());
        shaderVertices.released(particles);
        BufferBuilder out = Tesselator.m_85913_().m_85915_();
        writer = shaderVertices;
        builder = out;
        target = null;
        // glassPass is set only for the glass program, so the splat writer skips the water sprite
        // there.
        glassPass = nativePass == nativeGlass;
        out.m_166779_(VertexFormat.Mode.QUADS, shaderVertices.format());
        shaderVertices.begin();
        try {
            for (int n = 0; n < count; n++) {
                int i = sources[n];
                // Settled splats become surface quads and the rest become billboards, in collected
                // order, all in one QUADS batch.
                if (splat(particles, i)) splat(particles, i, shaderVertices);
                else billboards(particles, i, out);
            }
            shaderVertices.flush(out);
        } finally {
            // writer and glassPass are restored even if writing throws, so the plain path finds
            // vertices again.
            builder = null;
            writer = vertices;
            glassPass = false;
        }
        if (shaderBuffer == null) shaderBuffer = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
        RenderSystem.setShaderTexture(0, BloodTextures.LOCATION);
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.f_91063_.m_109154_().m_109896_();
        // Splats are seen from both sides, also floating on water from below; the scope restores it.
        RenderSystem.disableCull();
        try {
            shaderBuffer.m_85921_();
            shaderBuffer.m_231221_(out.m_231175_());
            // Native passes come first, then the derived blood program, and last the plain shader
            // draw when neither applies.
            if (nativePass != null) {
                nativePass.draw(shaderBuffer, modelView, projection, shader, cameraX, cameraY, cameraZ);
            } else if (shaderParticles.available(shader)) {
                shaderParticles.draw(shaderBuffer, modelView, projection, shader, cameraX, cameraY, cameraZ);
            } else {
                shaderBuffer.m_253207_(modelView, projection, shader);
            }
        } finally {
            VertexBuffer.m_85931_();
            minecraft.f_91063_.m_109154_().m_109891_();
        }
    }

    // ---- appearance -----------------------------------------------------------------------------

    /** Texture variant 0..3 of a slot, fixed for its lifetime. */
    private static int variant(ParticleBlood particles, int i) {
        // Example: particle id 6 gives variant 2.
        return (int) (particles.particleId(i) & 3L);
    }

    /** The profile colour, tinted by the water when a floating splat is seen from below. */
    private int tinted(ParticleBlood particles, int i) {
        int rgb = particles.rgb(i);
        // Only water splats seen from underwater are tinted.
        if (!underwater || !particles.fluidSurface(i) || particles.fluid(i) != 1) return rgb;
        // Each channel is multiplied by the water channel over 255: red 200 under a water red of
        // 128 gives 100.
        int r = (rgb >> 16 & 255) * (waterColor >> 16 & 255) / 255;
        int g = (rgb >> 8 & 255) * (waterColor >> 8 & 255) / 255;
        int b = (rgb & 255) * (waterColor & 255) / 255;
        return r << 16 | g << 8 | b;
    }

    /** Packs the slot's colour with the given alpha, red in the low byte. */
    private int color(ParticleBlood particles, int i, float opacity) {
        int rgb = tinted(particles, i);
        // Opacity is clamped and truncated: 0.5 gives alpha 127.
        int a = (int) (Math.max(0.0F, Math.min(1.0F, opacity)) * 255.0F);
        // Channels come out reversed: red in the low byte, blue in bits 16 to 23, alpha on top.
        return (rgb >> 16 & 255) | (rgb >> 8 & 255) << 8 | (rgb & 255) << 16 | a << 24;
    }

    private static int shaded(int rgba, float shade) {
        // Scales the three colour bytes and keeps alpha: shade 0.5 turns red 200 into 100.
        float s = Math.max(0.0F, Math.min(1.0F, shade));
        int r = (int) ((rgba & 255) * s), g = (int) ((rgba >> 8 & 255) * s), b = (int) ((rgba >> 16 & 255) * s);
        return r | g << 8 | b << 16 | (rgba & 0xFF000000);
    }

    /** Lightmap coordinates at a world position; fullbright blood ignores the world light. */
    private int light(ParticleBlood particles, int i, double x, double y, double z) {
        if (particles.fullbright(i)) return FULL_BRIGHT;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // With no level loaded the light is 0.
        if (level == null) return 0;
        position.m_122169_(x, y, z);
        return level.m_46749_(position) ? LevelRenderer.m_109541_(level, position) : 0;
    }

    private double lerp(double previous, double current) {
        // Uses the frame's partial tick: partial 0.25 from 10 to 14 gives 11.
        return previous + (current - previous) * partial;
    }

    /**
     * State the blood draw changes. The blend functions are put back directly, because
     * BloodParticleBlend sets them past RenderSystem's cache.
     */
    private record GlState(boolean blend, int sourceRgb, int destinationRgb, int sourceAlpha, int destinationAlpha,
                           int equationRgb, int equationAlpha, boolean depthTest, int depthFunction,
                           boolean depthMask, boolean cull) {
        static GlState capture() {
            // Read straight from GL rather than from RenderSystem, so state set around its cache
            // is seen too.
            return new GlState(GL11.glIsEnabled(GL11.GL_BLEND), GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB),
                    GL11.glGetInteger(GL14.GL_BLEND_DST_RGB), GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA),
                    GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA), GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB),
                    GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA), GL11.glIsEnabled(GL11.GL_DEPTH_TEST),
                    GL11.glGetInteger(GL11.GL_DEPTH_FUNC), GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK),
                    GL11.glIsEnabled(GL11.GL_CULL_FACE));
        }

        void restore() {
            // The remaining flags go through RenderSystem, so the state it tracks matches what is
            // restored.
            GL14.glBlendFuncSeparate(sourceRgb, destinationRgb, sourceAlpha, destinationAlpha);
            GL20.glBlendEquationSeparate(equationRgb, equationAlpha);
            if (blend) RenderSystem.enableBlend();
            else RenderSystem.disableBlend();
            if (depthTest) RenderSystem.enableDepthTest();
            else RenderSystem.disableDepthTest();
            RenderSystem.depthFunc(depthFunction);
            RenderSystem.depthMask(depthMask);
            if (cull) RenderSystem.enableCull();
            else RenderSystem.disableCull();
        }
    }
}
