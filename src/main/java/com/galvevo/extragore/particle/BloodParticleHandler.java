/*
 * Owns the client-side blood particle simulation (ParticleBlood), its block and model collision
 * (BloodVisualCollision) and its renderer (BloodRender) for the current client level. One static
 * instance is built lazily by current() for f_91073_ and is replaced when that level changes. Each
 * client tick refreshes configuration, sets up collision, updates the water view and advances
 * particles; damage events arrive through receive and spawn bursts. With a shader pipeline, static
 * per-frame state connects beginShaderFrame, the two before-translucent water calls and
 * endShaderFrame; otherwise render draws at RenderLevelStageEvent stages. preparingShaders holds
 * back rendering and the loading screen until contact data and shader programs are ready.
 */
package com.galvevo.extragore.particle;

import com.galvevo.extragore.ModConfigurationClient;
import com.galvevo.extragore.compatibility.shader.common.ShaderPipeline;
import com.galvevo.extragore.event.BloodClientDamage;
import com.galvevo.extragore.event.BloodDamageEvent;
import com.galvevo.extragore.json.BloodBrightnessMode;
import com.galvevo.extragore.json.BloodEntityConfig;
import com.galvevo.extragore.particle.common.BloodConfigurationCache;
import com.galvevo.extragore.particle.common.BloodMagicBlinkingMode;
import com.galvevo.extragore.particle.common.BloodSurfaceQuality;
import com.galvevo.extragore.particle.motion.BloodVisualCollision;
import com.galvevo.extragore.particle.render.BloodLoadingScreen;
import com.galvevo.extragore.particle.render.BloodRender;
import com.galvevo.extragore.particle.render.texture.BloodTextures;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.GraphicsStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.extensions.common.IClientFluidTypeExtensions;
import net.minecraftforge.event.GameShuttingDownEvent;
import net.minecraftforge.event.TagsUpdatedEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "extragore", value = Dist.CLIENT)
public final class BloodParticleHandler {
    /**
     * The single live handler, or null before the first level, between levels and after release.
     * Every static accessor checks it for null, and most also compare its level with f_91073_.
     */
    private static BloodParticleHandler active;
    /**
     * Reused pose that holds a copy of the frame's two top-pose matrices taken in
     * beginShaderFrame, so the later water pass does not rely on the caller's PoseStack still
     * being in the same state.
     */
    private static final PoseStack shaderWaterPose = new PoseStack();
    /**
     * Level, camera and partial tick captured by beginShaderFrame for the shader water calls;
     * endShaderFrame clears the level and camera.
     */
    private static ClientLevel shaderFrameLevel;
    private static Camera shaderFrameCamera;
    private static float shaderFramePartial;
    /**
     * Set when a non-shadow frame begins with a level; cleared by
     * renderShaderWaterBeforeTranslucent or endShaderFrame, so the water render runs at most once
     * per frame.
     */
    private static boolean shaderWaterPending;
    /**
     * Keeps prepareShaderWaterBeforeTranslucent to one effective run per frame; beginShaderFrame
     * and endShaderFrame reset it.
     */
    private static boolean shaderWaterPrepared;
    /**
     * Result of the renderer's water preparation; the water render is skipped while it is false.
     */
    private static boolean shaderWaterCandidates;

    private final ClientLevel level;
    private final ParticleBlood particles;
    private final BloodVisualCollision collision;
    private final BloodRender renderer;
    /**
     * Takes applyConfiguration as its callback; updateConfiguration passes it the config revision,
     * graphics mode and shader state on every tick and spawn.
     */
    private final BloodConfigurationCache configuration = new BloodConfigurationCache(this::applyConfiguration);
    /**
     * Mutable position reused by updateWaterView for the camera's block.
     */
    private final BlockPos.MutableBlockPos cameraPosition = new BlockPos.MutableBlockPos();
    /**
     * Counts bursts resolved for this handler only; it starts again at zero whenever current()
     * builds a new handler.
     */
    private long receivedBursts;
    /**
     * Long.MIN_VALUE marks "not prepared". prepareShaderPrograms copies
     * collision.modelGeneration() here, and any mismatch keeps preparingShaders() true.
     */
    private long preparedSimulationGeneration = Long.MIN_VALUE;
    private boolean shadersActive;

    /**
     * Particles and renderer share the 8192 capacity. updateConfiguration runs last because its
     * callback configures particles, renderer and collision, so all three must already exist.
     */
    private BloodParticleHandler(ClientLevel level) {
        this.level = level;
        particles = new ParticleBlood(8192);
        renderer = new BloodRender(particles.capacity());
        collision = new BloodVisualCollision(level);
        updateConfiguration();
    }

    /**
     * Returns null when there is no client level. When the level has changed, the old handler is
     * released first (ending any shader frame and closing motion) before a new one is built.
     */
    private static BloodParticleHandler current() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return null;
        if (active == null || active.level != level) {
            release();
            active = new BloodParticleHandler(level);
        }
        return active;
    }

    /**
     * Drops the event without a handler or f_91074_, when it is invalid, from another dimension,
     * or not visible from the camera entity; with no camera entity the visibility check is
     * skipped.
     */
    public static void receive(BloodDamageEvent event) {
        BloodParticleHandler handler = current();
        Minecraft minecraft = Minecraft.m_91087_();
        Entity camera = minecraft.m_91288_();
        if (handler == null || minecraft.f_91074_ == null || event == null || !event.valid() ||
                !handler.level.m_46472_().m_135782_().equals(event.dimension()) ||
                camera != null && !ParticleBloodFactory.visibleFrom(event,
                        camera.m_20185_(), camera.m_20186_(), camera.m_20189_())) return;
        // Events the factory cannot resolve are dropped and not counted.
        ParticleBloodFactory.Resolved resolved = ParticleBloodFactory.create(event);
        if (resolved == null) return;
        // spawn refreshes configuration before adding particles. Its return value is ignored here.
        handler.spawn(resolved.burst(), resolved.appearance(), resolved.emission(),
                event.entityType().toString());
        // Counts each resolved event once, whatever spawn returned.
        handler.receivedBursts++;
    }

    /**
     * Handles only tag updates caused by a received client packet. It queues invalidateSurfaces on
     * the client executor instead of running it inline.
     */
    @SubscribeEvent
    public static void tagsUpdated(TagsUpdatedEvent event) {
        if (event.getUpdateCause() != TagsUpdatedEvent.UpdateCause.CLIENT_PACKET_RECEIVED) return;
        Minecraft.m_91087_().execute(BloodParticleHandler::invalidateSurfaces);
    }

    /**
     * A texture reload only invalidates the renderer's appearance data; surfaces and collision
     * models stay as they are.
     */
    public static void texturesReloaded() {
        if (active != null) active.renderer.invalidateAppearance();
    }

    /**
     * Resets the shader motion data before the renderer drops all its prepared state.
     */
    public static void shadersReloaded() {
        ShaderPipeline.motionReset();
        if (active != null) active.renderer.invalidate();
    }

    /**
     * Runs on the client executor and affects only a handler that still belongs to f_91073_ at
     * that point. Each entity id is mapped to its configured colour, a fullbright flag (true only
     * for FULLBRIGHT) and a group id.
     */
    public static void profileReloaded() {
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.execute(() -> {
            BloodParticleHandler handler = active;
            if (handler != null && handler.level == minecraft.f_91073_) {
                boolean changed = handler.particles.applyProfile(entity -> {
                    BloodEntityConfig.Values values = BloodEntityConfig.getValues(new ResourceLocation(entity));
                    return new ParticleBlood.ProfileAppearance(values.rgb(),
                            values.brightness() == BloodBrightnessMode.FULLBRIGHT, values.groupId());
                }, handler.collision);
                // The appearance cache is rebuilt only when applyProfile reports that some
                // particle changed.
                if (!changed) return;
                handler.renderer.invalidateAppearance();
            }
        });
    }

    /**
     * The motion reset happens even with no handler. With a handler, the renderer, collision model
     * cache and the surfaces of live particles are all re-derived.
     */
    public static void invalidateSurfaces() {
        ShaderPipeline.motionReset();
        if (active != null) {
            active.renderer.invalidate();
            active.collision.invalidateModels();
            active.particles.refreshSurfaces();
        }
    }

    /**
     * Motion changes are reported for any update in the current client level, but collision sees
     * the update only if the handler belongs to that same level.
     */
    public static void surfaceUpdated(ClientLevel level, BlockPos pos, BlockState newState, int flags) {
        if (level == Minecraft.m_91087_().f_91073_) ShaderPipeline.motionChanged(pos);
        if (active != null && active.level == level) active.collision.surfaceUpdated(pos, newState, flags);
    }

    /**
     * When the handler owns the block entity's level, the collision model observer receives every
     * render argument in place of the direct call. Otherwise m_6922_ is called directly.
     */
    public static <T extends BlockEntity> void renderBlockEntity(BlockEntityRenderer<T> renderer, T entity,
                                                                 float partial, PoseStack pose,
                                                                 MultiBufferSource buffers,
                                                                 int light, int overlay) {
        if (active != null && active.level == entity.m_58904_()) {
            active.collision.models().observeRenderer(renderer, entity, partial, pose, buffers,
                    light, overlay);
        } else {
            renderer.m_6922_(entity, partial, pose, buffers, light, overlay);
        }
    }

    /**
     * With no handler the consumer is returned unchanged. Unlike renderBlockEntity, this does not
     * compare levels.
     */
    public static VertexConsumer observeVertices(RenderType type, VertexConsumer vertices) {
        return active == null ? vertices : active.collision.models().wrapRendererVertices(type, vertices);
    }

    /** The F3 screen's particle count includes the blood alive. */
    @SubscribeEvent
    public static void debugText(CustomizeGuiOverlayEvent.DebugText event) {
        if (active != null) BloodDebugOverlay.addParticleCount(event.getLeft(), active.particles.size());
    }

    /**
     * These accessors check only for a handler and not its level. They return null, or 0 for the
     * counter, when there is none.
     */
    public static ParticleBlood simulation() {
        return active == null ? null : active.particles;
    }

    public static BloodRender renderer() {
        return active == null ? null : active.renderer;
    }

    public static BloodVisualCollision collision() {
        return active == null ? null : active.collision;
    }

    public static long receivedBursts() {
        return active == null ? 0 : active.receivedBursts;
    }

    /**
     * shadersActive is stored before configuration.update, because applyConfiguration reads it to
     * choose the particle limit.
     */
    private void updateConfiguration() {
        Minecraft minecraft = Minecraft.m_91087_();
        shadersActive = ShaderPipeline.active();
        configuration.update(ModConfigurationClient.configurationRevision(),
                minecraft.f_91066_.m_232060_().m_231551_(), shadersActive);
        // The LOD viewer is reset on every call, to the camera entity's position or to NaN when
        // the camera is missing or in another level.
        Entity camera = minecraft.m_91288_();
        if (camera != null && camera.m_9236_() == level) {
            particles.setDistanceLodViewer(camera.m_20185_(), camera.m_20186_(), camera.m_20189_());
        } else {
            particles.setDistanceLodViewer(Double.NaN, Double.NaN, Double.NaN);
        }
    }

    /**
     * Reads every client setting and passes it to the particles, renderer and collision. Some
     * setters report a change, and that starts extra work further down.
     */
    private void applyConfiguration() {
        Entity camera = Minecraft.m_91087_().m_91288_();
        double viewerX = Double.NaN, viewerY = Double.NaN, viewerZ = Double.NaN;
        if (camera != null && camera.m_9236_() == level) {
            viewerX = camera.m_20185_();
            viewerY = camera.m_20186_();
            viewerZ = camera.m_20189_();
        }
        // All four LOD distances, in blocks, go to both the simulation and the renderer so they
        // use the same levels of detail.
        double full = ModConfigurationClient.LOD_FULL_QUALITY_BLOCKS.get();
        double first = ModConfigurationClient.LOD_FIRST_REDUCTION_BLOCKS.get();
        double second = ModConfigurationClient.LOD_SECOND_REDUCTION_BLOCKS.get();
        double hide = ModConfigurationClient.LOD_HIDE_BLOCKS.get();
        particles.setDistanceLod(viewerX, viewerY, viewerZ, full, first, second, hide);
        renderer.configureLod(full, first, second, hide);
        // If configureWaterRendering returns true, the current shader frame's water state is
        // dropped so no pass works from state that no longer matches.
        if (renderer.configureWaterRendering(ModConfigurationClient.WATER_RENDERING_ENABLED.get())) {
            endShaderFrame();
        }
        // The limit depends on shadersActive, which updateConfiguration set just before this
        // callback.
        int limit = ModConfigurationClient.getBloodParticleLimit(shadersActive);
        float fade = ModConfigurationClient.PARTICLE_START_FADE.get().floatValue();
        particles.setParticleLimit(limit);
        // Update quality resolves with true for any graphics mode other than FAST, so FANCY and
        // FABULOUS both count.
        BloodSurfaceQuality quality = ModConfigurationClient.UPDATE_QUALITY.get()
                .resolve(Minecraft.m_91087_().f_91066_.m_232060_().m_231551_() != GraphicsStatus.FAST);
        particles.setSurfaceQuality(quality);
        particles.setSurfaceRotation(
                ModConfigurationClient.GROUND_SURFACE_ROTATION.get(),
                ModConfigurationClient.WATER_SURFACE_ROTATION.get());
        collision.models().configureQuality(quality);
        collision.configureModelGroundEdges(true);
        // Surfaces of live particles are recomputed only when the passable-block collision setting
        // actually changed.
        if (collision.configurePassableBlockCollision(
                ModConfigurationClient.PASSABLE_BLOCK_COLLISION.get()))
            particles.refreshSurfaces();
        // Fancy water requires exactly FANCY, so FABULOUS turns it off, unlike the quality check
        // above.
        particles.setFancyWater(Minecraft.m_91087_().f_91066_.m_232060_().m_231551_() == GraphicsStatus.FANCY);
        particles.setFadeStart(fade);
        particles.setMagicBlinkingMode(ModConfigurationClient.MAGIC_BLINKING_MODE.get());
        particles.setLiquidExpansion(ModConfigurationClient.isLiquidBloodExpansionEnabled());
        particles.setClottedShrinking(ModConfigurationClient.isClottedShrinkingEnabled());
        particles.setGroundSpread(ModConfigurationClient.GROUND_SPREAD_MIN.get().floatValue(),
                ModConfigurationClient.GROUND_SPREAD_MAX.get().floatValue());
        particles.setWaterSpread(ModConfigurationClient.WATER_SPREAD_MIN.get().floatValue(),
                ModConfigurationClient.WATER_SPREAD_MAX.get().floatValue());
        particles.setGroundEdgeContinuation(ModConfigurationClient.isGroundEdgeContinuationEnabled());
        particles.setAmalgamation(ModConfigurationClient.GROUND_AMALGAMATION.get(),
                ModConfigurationClient.WATER_AMALGAMATION.get(),
                ModConfigurationClient.WALL_AMALGAMATION.get());
        particles.setDripping(ModConfigurationClient.STANDARD_DRIP.get(),
                ModConfigurationClient.BLOCK_EDGE_DRIP.get(),
                ModConfigurationClient.CEILING_DRIP.get());
        particles.setCeilingStick(ModConfigurationClient.CEILING_STICK.get());
        particles.setHotBlocks(ModConfigurationClient.HOT_BLOCKS_ENABLED.get());
        particles.setHotJumpFrequency(ModConfigurationClient.HOT_JUMP_FREQUENCY_PERCENT.get());
        particles.setWallStretch(ModConfigurationClient.WALL_STRETCH_MIN.get().floatValue(),
                ModConfigurationClient.WALL_STRETCH_MAX.get().floatValue());
        particles.setWallSlideSpeed(ModConfigurationClient.getWallSlideSpeedPerTick());
        collision.configureWall(ModConfigurationClient.WALL_BLOCK_LIST_MODE.get(),
                ModConfigurationClient.WALL_BLOCK_LIST.get());
        collision.configureCeiling(ModConfigurationClient.CEILING_BLOCK_LIST_MODE.get(),
                ModConfigurationClient.CEILING_BLOCK_LIST.get());
        // Hot-block state of live particles is refreshed only when the hot filter changed.
        boolean hotFilterChanged = collision.configureHot(
                ModConfigurationClient.HOT_BLOCKS_ENABLED.get(),
                ModConfigurationClient.HOT_BLOCK_LIST.get());
        if (hotFilterChanged) particles.refreshHotBlocks();
    }

    /**
     * Acts only in the END phase. Textures tick even without a level or while paused, and a
     * missing level releases the handler.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        BloodTextures.tick();
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            release();
            return;
        }
        // current() is non-null here because f_91073_ was checked above. It is called before the
        // pause check so a level change still swaps handlers while paused.
        BloodParticleHandler handler = current();
        if (minecraft.m_91104_()) return;
        handler.updateConfiguration();
        Camera camera = minecraft.f_91063_.m_109153_();
        // Motion population is set from the particle count before beginTick, then the water view
        // is updated before particles tick with this collision state.
        handler.collision.configureMotionPopulation(handler.particles.size());
        handler.collision.beginTick();
        handler.updateWaterView(camera);
        handler.particles.tick(handler.collision);
    }

    /**
     * Computes whether the camera is underwater and the tint to use, then hands both to the
     * renderer.
     */
    private void updateWaterView(Camera camera) {
        BlockPos.MutableBlockPos at = cameraPosition.m_122169_(camera.m_90583_().f_82479_,
                camera.m_90583_().f_82480_, camera.m_90583_().f_82481_);
        boolean underwater = ShaderPipeline.underwater();
        // Default water tint, replaced by the fluid's own tint when the camera is in a loaded fluid block.
        int waterColor = 0x3F76E4;
        if (underwater && level.m_46749_(at)) {
            FluidState fluid = level.m_6425_(at);
            if (!fluid.m_76178_()) {
                // The mask drops the alpha byte, so a tint of 0xFF3F76E4 becomes 0x3F76E4.
                waterColor = IClientFluidTypeExtensions.of(fluid).getTintColor(fluid, level, at) & 0x00FFFFFF;
            }
        }
        renderer.setWaterView(underwater, waterColor);
    }

    /**
     * Skipped during the shadow pass, while shaders are still preparing, or when the handler
     * belongs to another level.
     */
    public static void prepareShaderSurfaces(ClientLevel level, Camera camera, float partial) {
        if (active == null || active.level != level || ShaderPipeline.shadowPass() || preparingShaders()) return;
        active.updateWaterView(camera);
        active.renderer.prepareShaderSurfaces(active.particles, camera, partial);
    }

    /**
     * Shadow passes are ignored so they do not overwrite the main frame's state. A null level
     * leaves nothing pending for the water calls.
     */
    public static void beginShaderFrame(ClientLevel level, Camera camera, PoseStack pose, float partial) {
        if (ShaderPipeline.shadowPass()) return;
        shaderFrameLevel = level;
        shaderFrameCamera = camera;
        shaderFramePartial = partial;
        shaderWaterPose.m_85850_().m_252922_().set(pose.m_85850_().m_252922_());
        shaderWaterPose.m_85850_().m_252943_().set(pose.m_85850_().m_252943_());
        shaderWaterPending = level != null;
        shaderWaterCandidates = false;
        shaderWaterPrepared = false;
    }

    /**
     * Only false without a client level, or once a matching handler has recorded the current model
     * generation and its renderer has finished preparing. For example, right after joining, with
     * no handler yet, this is true.
     */
    public static boolean preparingShaders() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        return level != null && (active == null || active.level != level ||
                active.preparedSimulationGeneration != active.collision.modelGeneration() ||
                active.renderer.preparingShaders());
    }

    /**
     * Allowed with no screen or any other screen. Under a BloodLoadingScreen, allowed only once it
     * reports presented().
     */
    public static boolean shaderPreparationAllowed() {
        Screen screen = Minecraft.m_91087_().f_91080_;
        return !(screen instanceof BloodLoadingScreen loading) || loading.presented();
    }

    /**
     * Opens the blood loading screen only while preparing, when m_91265_() is null and no screen
     * is open, so it never replaces an existing screen.
     */
    public static void beginShaderLoading() {
        if (!preparingShaders()) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.m_91265_() == null && minecraft.f_91080_ == null) {
            minecraft.m_91152_(new BloodLoadingScreen(null));
        }
    }

    /**
     * Runs nothing during the shadow pass, before the loading screen is presented, or for a
     * handler of another level.
     */
    public static void prepareShaderPrograms(boolean complete) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (active == null || active.level != minecraft.f_91073_ ||
                ShaderPipeline.shadowPass() || !shaderPreparationAllowed()) return;
        // Runs once per model generation. Without f_91074_ it returns before recording the
        // generation, so a later call tries again.
        if (active.preparedSimulationGeneration != active.collision.modelGeneration()) {
            if (minecraft.f_91074_ == null) return;
            BloodClientDamage.prepare(minecraft.f_91074_);
            ParticleBloodFactory.prepare();
            active.collision.prepareContact(minecraft.f_91074_.m_20097_());
            active.preparedSimulationGeneration = active.collision.modelGeneration();
        }
        // complete is passed through to the renderer unchanged.
        active.renderer.prepareShaderPrograms(active.particles, complete);
    }

    /**
     * Returning while preparingShaders() is true leaves the prepared flag unset, so a later call
     * in the same frame can still try.
     */
    public static void prepareShaderWaterBeforeTranslucent() {
        if (ShaderPipeline.shadowPass() || !shaderWaterPending || shaderWaterPrepared || preparingShaders()) return;
        // Marked as prepared before the level and pipeline checks, so a frame that fails them does
        // not retry.
        shaderWaterPrepared = true;
        if (active == null || active.level != shaderFrameLevel ||
                shaderFrameLevel != Minecraft.m_91087_().f_91073_ || !ShaderPipeline.active()) return;
        active.updateWaterView(shaderFrameCamera);
        shaderWaterCandidates = active.renderer.prepareShaderWaterBeforeTranslucent(active.particles,
                shaderFrameCamera, shaderWaterPose, shaderFramePartial);
    }

    /**
     * Clears the pending flag first, so the render is attempted at most once per frame even when
     * the checks below fail.
     */
    public static void renderShaderWaterBeforeTranslucent() {
        if (ShaderPipeline.shadowPass() || !shaderWaterPending) return;
        shaderWaterPending = false;
        // Draws only if preparation found candidates and the frame's level is still the handler's
        // and the current level.
        if (!shaderWaterCandidates || active == null || active.level != shaderFrameLevel ||
                shaderFrameLevel != Minecraft.m_91087_().f_91073_ || !ShaderPipeline.active()) return;
        active.updateWaterView(shaderFrameCamera);
        active.renderer.renderShaderWaterBeforeTranslucent(active.particles, shaderFrameCamera,
                shaderWaterPose, shaderFramePartial);
    }

    /**
     * Leaves the copied pose and partial tick in place; beginShaderFrame overwrites them. Shadow
     * passes cannot end the main frame.
     */
    public static void endShaderFrame() {
        if (ShaderPipeline.shadowPass()) return;
        shaderWaterPending = false;
        shaderWaterCandidates = false;
        shaderWaterPrepared = false;
        shaderFrameLevel = null;
        shaderFrameCamera = null;
    }

    /**
     * Returns early during preparation only when a shader pipeline is active; without shaders,
     * drawing goes ahead.
     */
    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (active == null || active.level != Minecraft.m_91087_().f_91073_ || ShaderPipeline.shadowPass()) return;
        if (preparingShaders() && ShaderPipeline.active()) return;
        // The two stage checks are independent, so both passes run in one event when renderStage()
        // is AFTER_CUTOUT_BLOCKS.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS) {
            active.updateWaterView(event.getCamera());
            active.renderer.renderWaterBeforeTranslucent(active.particles, event.getCamera(),
                    event.getPoseStack(), event.getPartialTick());
        }
        // When deferFabulous() is true, the main pass is skipped here and renderFabulous draws it
        // instead.
        if (event.getStage() == BloodRender.renderStage() && !BloodRender.deferFabulous())
            active.renderer.render(active.particles, event.getCamera(),
                    event.getPoseStack(), event.getPartialTick());
    }

    /**
     * Does nothing unless the main pass is deferred, which matches the check in render.
     */
    public static void renderFabulous(Camera camera, PoseStack pose, float partial) {
        if (active == null || active.level != Minecraft.m_91087_().f_91073_ || !BloodRender.deferFabulous()) return;
        active.updateWaterView(camera);
        active.renderer.renderFabulous(active.particles, camera, pose, partial);
    }

    /**
     * Motion is closed when any client level unloads, but the handler is released only for its own
     * level.
     */
    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ClientLevel) ShaderPipeline.motionClose();
        if (active != null && event.getLevel() == active.level) release();
    }

    /**
     * Textures are closed even if release throws.
     */
    @SubscribeEvent
    public static void shutdown(GameShuttingDownEvent event) {
        try {
            release();
        } finally {
            BloodTextures.close();
        }
    }

    /**
     * Ending the frame and closing motion happen even with no handler. active is cleared before
     * teardown, so the static accessors stop returning the old parts.
     */
    private static void release() {
        endShaderFrame();
        ShaderPipeline.motionClose();
        if (active == null) return;
        BloodParticleHandler previous = active;
        active = null;
        previous.particles.clear();
        previous.collision.invalidateModels();
        previous.renderer.close();
    }

    /**
     * Refreshes configuration so the limits and LOD viewer match the current camera, then returns
     * particles.spawn's result.
     */
    private int spawn(ParticleBlood.Burst burst, ParticleBlood.Appearance appearance,
                      ParticleBlood.Emission emission, String entityId) {
        updateConfiguration();
        return particles.spawn(burst, appearance, emission, collision, entityId);
    }

}
