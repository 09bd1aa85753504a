/*
 * Connects the blood particle renderer to an optional shader-pack loader that it reaches only
 * through reflection. Access resolves every reflective handle once, when the class initializes. It
 * stays null when the loader's classes are missing or do not match, and the query methods then
 * return false, zero or null. Scope does the actual work: begin captures the current OpenGL and
 * render state, switches the loader's pipeline into its particle phase and picks a shader, and
 * close puts all of it back. The static isolatedBlood and submergedFromAir flags hold for the
 * lifetime of a scope and return to their earlier values on close, so scopes nest when closed in
 * reverse order.
 */
package com.galvevo.extragore.compatibility.shader.common;

import com.galvevo.extragore.ModConfigurationClient;
import com.galvevo.extragore.compatibility.shader.common.layer.ShaderColorTarget;
import com.galvevo.extragore.compatibility.shader.common.layer.ShaderWaterDepth;
import com.galvevo.extragore.compatibility.shader.common.motion.ShaderMotion;
import com.galvevo.extragore.particle.state.liquid.BloodLiquidUtil;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.material.FogType;
import net.minecraftforge.fml.ModList;

import org.lwjgl.opengl.GL;
import org.lwjgl.system.MemoryStack;

import static org.lwjgl.opengl.GL11.GL_BLEND;
import static org.lwjgl.opengl.GL11.GL_COLOR_WRITEMASK;
import static org.lwjgl.opengl.GL11.GL_CULL_FACE;
import static org.lwjgl.opengl.GL11.GL_DEPTH_FUNC;
import static org.lwjgl.opengl.GL11.GL_DEPTH_TEST;
import static org.lwjgl.opengl.GL11.GL_DEPTH_WRITEMASK;
import static org.lwjgl.opengl.GL11.glGetBoolean;
import static org.lwjgl.opengl.GL11.glGetBooleanv;
import static org.lwjgl.opengl.GL11.glGetInteger;
import static org.lwjgl.opengl.GL11.glIsEnabled;
import static org.lwjgl.opengl.GL13.GL_ACTIVE_TEXTURE;
import static org.lwjgl.opengl.GL14.GL_BLEND_DST_ALPHA;
import static org.lwjgl.opengl.GL14.GL_BLEND_DST_RGB;
import static org.lwjgl.opengl.GL14.GL_BLEND_SRC_ALPHA;
import static org.lwjgl.opengl.GL14.GL_BLEND_SRC_RGB;
import static org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER;
import static org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER_BINDING;
import static org.lwjgl.opengl.GL20.GL_CURRENT_PROGRAM;
import static org.lwjgl.opengl.GL30.GL_DRAW_FRAMEBUFFER;
import static org.lwjgl.opengl.GL30.GL_DRAW_FRAMEBUFFER_BINDING;
import static org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER;
import static org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER_BINDING;
import static org.lwjgl.opengl.GL30.GL_VERTEX_ARRAY_BINDING;

public final class ShaderPipeline {
    /**
     * Null means the loader could not be found or reflected; the query methods below test for that
     * before using it.
     */
    private static final Access ACCESS = Access.load();
    /**
     * Latches after the first logged failure, so a reflective call that fails every frame logs a
     * single warning; nothing clears it.
     */
    private static boolean reportedFailure;

    /**
     * Written by Scope's constructor and restored by Scope.close; outside any scope they hold
     * whatever the outermost scope found, which starts as false.
     */
    private static boolean isolatedBlood, submergedFromAir;

    public static boolean isolatedBlood() {
        return isolatedBlood;
    }

    public static boolean submergedFromAir() {
        return submergedFromAir;
    }

    public static boolean waterRenderingEnabled() {
        return ModConfigurationClient.WATER_RENDERING_ENABLED.get();
    }

    public static boolean glassRenderingEnabled() {
        return ModConfigurationClient.GLASS_RENDERING_ENABLED.get();
    }

    public static boolean translucentRenderingEnabled() {
        return waterRenderingEnabled() || glassRenderingEnabled();
    }

    public static int nativeWaterDepth() {
        return ShaderWaterDepth.texture();
    }

    /**
     * True on OpenGL 4.0 or with ARB_draw_buffers_blend, either of which gives per-draw-buffer
     * blend state; Scope takes the isolated water path only when this holds.
     */
    public static boolean canIsolate() {
        var capabilities = GL.getCapabilities();
        return capabilities.OpenGL40 || capabilities.GL_ARB_draw_buffers_blend;
    }

    /**
     * Scratch position reused by {@link #underwater()}.
     */
    private static final BlockPos.MutableBlockPos cameraPosition = new BlockPos.MutableBlockPos();

    private ShaderPipeline() {
    }

    /**
     * Motion tracking needs both the reflected loader and the embeddium mod; without either,
     * motionChanged and the close step become no-ops.
     */
    private static boolean motionPresent() {
        return ACCESS != null && ModList.get().isLoaded("embeddium");
    }

    public static void motionChanged(BlockPos position) {
        if (motionPresent()) ShaderMotion.changed(position);
    }

    public static void motionReset() {
        motionClose();
    }

    /**
     * Without Access there is no state object, so the targets are cleared directly. Otherwise
     * state.reset runs the same resetTargets callback and also marks the state clean, so the next
     * inactive poll does not repeat it.
     */
    public static void motionClose() {
        if (ACCESS == null) {
            resetTargets();
        } else {
            ACCESS.state.reset();
        }
        if (motionPresent()) ShaderMotion.close();
    }

    private static void resetTargets() {
        ShaderAdapters.clear();
        ShaderColorTarget.reset();
    }

    public static boolean active() {
        return currentPipeline() != null;
    }

    /**
     * Yields the loader's pipeline only when a pack is in use and the pipeline is a
     * ShaderRenderingPipeline. A reflective failure is logged once and treated as no pipeline.
     */
    private static Object currentPipeline() {
        if (ACCESS == null) return null;
        try {
            return ACCESS.state.current();
        } catch (ReflectiveOperationException failure) {
            report(failure);
            return null;
        }
    }

    /**
     * The camera's fog type is checked first. Otherwise the block at the camera counts as
     * underwater only when BloodLiquidUtil reports material 1 there and the camera's height is
     * below the block's base plus the value the fluid state returns; a null level or a failed
     * level check gives false.
     */
    public static boolean underwater() {
        var minecraft = Minecraft.m_91087_();
        var camera = minecraft.f_91063_.m_109153_();
        if (camera.m_167685_() == FogType.WATER) return true;

        var level = minecraft.f_91073_;
        if (level == null) return false;
        var position = camera.m_90583_();
        // Fills the shared scratch position instead of allocating one per call; at is that same
        // object.
        var at = cameraPosition.m_122169_(position.f_82479_, position.f_82480_, position.f_82481_);
        if (!level.m_46749_(at)) return false;
        var state = level.m_8055_(at);
        var fluid = state.m_60819_();
        return BloodLiquidUtil.material(state, level, at) == 1
                && position.f_82480_ < at.m_123342_() + fluid.m_76155_(level, at);
    }

    /**
     * Reads the private renderTargets field and asks it for the depth texture id, returning 0 when
     * no pipeline is active or on failure. RuntimeException is caught as well, because Field.get
     * throws IllegalArgumentException for a ShaderRenderingPipeline that is not an instance of the
     * class declaring the field.
     */
    public static int sceneDepthTexture() {
        var pipeline = currentPipeline();
        if (pipeline == null) return 0;
        try {
            var targets = ACCESS.renderTargets.get(pipeline);
            return (int) ACCESS.sceneDepth.invoke(targets);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            report(failure);
            return 0;
        }
    }

    public static int opaqueDepthTexture() {
        var pipeline = currentPipeline();
        if (pipeline == null) return 0;
        try {
            var targets = ACCESS.renderTargets.get(pipeline);
            // This call returns a texture object, not an id, so a second reflective call fetches
            // its id.
            var texture = ACCESS.opaqueDepth.invoke(targets);
            return (int) ACCESS.depthTextureId.invoke(texture);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            report(failure);
            return 0;
        }
    }

    public static boolean shadowPass() {
        if (ACCESS == null) return false;
        try {
            // Invoked on the API instance captured at load time; the cast unboxes the Boolean
            // result.
            return (boolean) ACCESS.shadow.invoke(ACCESS.api);
        } catch (ReflectiveOperationException failure) {
            report(failure);
            return false;
        }
    }

    public static ShaderInstance translucentShader() {
        if (ACCESS == null) return null;
        try {
            // The reflected method is static, hence the null receiver.
            return (ShaderInstance) ACCESS.translucentShader.invoke(null);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            report(failure);
            return null;
        }
    }

    public static Scope begin(boolean beforeWater) {
        return begin(beforeWater, null);
    }

    public static Scope begin(boolean beforeWater, ShaderInstance isolatedWaterShader) {
        return begin(beforeWater, isolatedWaterShader, false);
    }

    /**
     * Forces beforeWater on and uses the given shader as is. Because nativeWater rules out
     * isolation, both static flags end up false for this scope.
     */
    public static Scope beginNativeWater(ShaderInstance nativeShader) {
        return begin(true, nativeShader, true);
    }

    /**
     * Unlike currentPipeline, this checks neither whether a pack is in use nor the pipeline's
     * type. A reflective failure is rethrown as IllegalStateException.
     */
    private static Scope begin(boolean beforeWater, ShaderInstance isolatedWaterShader, boolean nativeWater) {
        try {
            return new Scope(ACCESS.pipeline(), beforeWater, isolatedWaterShader, nativeWater);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Could not enter Oculus blood rendering", failure);
        }
    }

    private static void report(Exception failure) {
        if (!reportedFailure) {
            reportedFailure = true;
            LogUtils.getLogger().warn("Extra Gore could not access the optional Oculus particle pipeline", failure);
        }
    }

    /**
     * Snapshot of everything a particle draw may change: pipeline phase and main-bound flag,
     * framebuffer, program, vertex array and buffer bindings, blend, depth, cull and color-mask
     * state, and the shader with its first three textures. Open it in try-with-resources so close
     * always runs.
     */
    public static final class Scope implements AutoCloseable {
        private final Object pipeline, oldPhase;
        private final boolean previousIsolation, previousSubmergedFromAir;
        private final boolean mainBound, blend, depth, depthWrite, cull;
        private final boolean red, green, blue, alpha;
        private final int drawTarget, readTarget, program, activeTexture, depthFunction, vertexArray, arrayBuffer;
        private final int sourceRgb, destinationRgb, sourceAlpha, destinationAlpha, texture0, texture1, texture2;
        private final ShaderInstance previousShader, shader;
        /**
         * Makes any second close a no-op.
         */
        private boolean closed;

        private Scope(Object pipeline, boolean beforeWater, ShaderInstance isolatedWaterShader, boolean nativeWater) throws ReflectiveOperationException {
            this.pipeline = pipeline;
            previousIsolation = isolatedBlood;
            previousSubmergedFromAir = submergedFromAir;
            // All earlier state is captured before anything is changed, so the failure path below
            // can call close and restore a consistent snapshot.
            oldPhase = ACCESS.getPhase.invoke(pipeline);
            mainBound = (boolean) ACCESS.overrides.invoke(pipeline);
            drawTarget = glGetInteger(GL_DRAW_FRAMEBUFFER_BINDING);
            readTarget = glGetInteger(GL_READ_FRAMEBUFFER_BINDING);
            program = glGetInteger(GL_CURRENT_PROGRAM);
            activeTexture = glGetInteger(GL_ACTIVE_TEXTURE);
            depthFunction = glGetInteger(GL_DEPTH_FUNC);
            vertexArray = glGetInteger(GL_VERTEX_ARRAY_BINDING);
            arrayBuffer = glGetInteger(GL_ARRAY_BUFFER_BINDING);
            blend = glIsEnabled(GL_BLEND);
            depth = glIsEnabled(GL_DEPTH_TEST);
            cull = glIsEnabled(GL_CULL_FACE);
            depthWrite = glGetBoolean(GL_DEPTH_WRITEMASK);
            sourceRgb = glGetInteger(GL_BLEND_SRC_RGB);
            destinationRgb = glGetInteger(GL_BLEND_DST_RGB);
            sourceAlpha = glGetInteger(GL_BLEND_SRC_ALPHA);
            destinationAlpha = glGetInteger(GL_BLEND_DST_ALPHA);
            // Reads the four color-mask flags into a 4-byte stack buffer; try-with-resources pops
            // the stack frame afterwards.
            try (var stack = MemoryStack.stackPush()) {
                var channels = stack.malloc(4);
                glGetBooleanv(GL_COLOR_WRITEMASK, channels);
                red = channels.get(0) != 0;
                green = channels.get(1) != 0;
                blue = channels.get(2) != 0;
                alpha = channels.get(3) != 0;
            }
            previousShader = RenderSystem.getShader();
            texture0 = RenderSystem.getShaderTexture(0);
            texture1 = RenderSystem.getShaderTexture(1);
            texture2 = RenderSystem.getShaderTexture(2);
            // Water from air means water rendering is on, this is the pre-water pass and the
            // camera is not underwater. Isolation further needs a non-native scope, a supplied
            // shader and per-buffer blending support.
            boolean waterFromAir = waterRenderingEnabled() && beforeWater && !underwater();
            boolean isolatedWater = waterFromAir && !nativeWater && isolatedWaterShader != null && canIsolate();
            ShaderInstance selected;
            try {
                // The phase switch, the following call and the shader choice all sit inside the
                // try. Any failure, including a null shader, therefore restores the captured state
                // through close before being rethrown.
                ACCESS.setPhase.invoke(pipeline, ACCESS.particles);
                Minecraft.m_91087_().m_91385_().m_83947_(false);
                boolean early = waterFromAir && !isolatedWater;
                // Native or isolated water uses the supplied shader. Water from air without
                // isolation, for example when per-buffer blending is missing, uses the
                // GameRenderer shader. Every other case asks the loader for its translucent
                // particle shader.
                selected = nativeWater || isolatedWater ? isolatedWaterShader : early
                        ? GameRenderer.m_172829_()
                        : (ShaderInstance) ACCESS.translucentShader.invoke(null);
                if (selected == null)
                    throw new IllegalStateException("Oculus did not provide a particle shader");
            } catch (ReflectiveOperationException | RuntimeException failure) {
                close();
                throw failure;
            }
            shader = selected;
            // Example: a post-water scope with glass off, water on and the camera underwater gives
            // true. A pre-water scope is isolated only when isolatedWater is true.
            isolatedBlood = isolatedWater || !beforeWater && (glassRenderingEnabled()
                    || waterRenderingEnabled() && underwater());
            submergedFromAir = isolatedWater;
        }

        public ShaderInstance shader() {
            return shader;
        }

        @Override
        public void close() {
            if (closed) return;

            closed = true;
            // The static flags go back first, ahead of the reflective calls that may fail.
            isolatedBlood = previousIsolation;
            submergedFromAir = previousSubmergedFromAir;
            try {
                ACCESS.setPhase.invoke(pipeline, oldPhase);
                // Hands the value captured from shouldOverrideShaders at open to the listener's
                // setIsMainBound.
                ACCESS.mainBound.invoke(ACCESS.listener.invoke(pipeline), mainBound);
            } catch (ReflectiveOperationException failure) {
                report(failure);
            } finally {
                // Restore the captured GL and render state even when switching the phase back failed.
                GlStateManager._glBindFramebuffer(GL_DRAW_FRAMEBUFFER, drawTarget);
                GlStateManager._glBindFramebuffer(GL_READ_FRAMEBUFFER, readTarget);
                GlStateManager._glBindVertexArray(vertexArray);
                GlStateManager._glBindBuffer(GL_ARRAY_BUFFER, arrayBuffer);
                RenderSystem.setShader(() -> previousShader);
                // The raw program bind follows setShader, so the GL program binding ends as it was
                // captured at open.
                GlStateManager._glUseProgram(program);
                RenderSystem.setShaderTexture(0, texture0);
                RenderSystem.setShaderTexture(1, texture1);
                RenderSystem.setShaderTexture(2, texture2);
                RenderSystem.activeTexture(activeTexture);
                RenderSystem.depthMask(depthWrite);
                RenderSystem.depthFunc(depthFunction);
                RenderSystem.colorMask(red, green, blue, alpha);
                RenderSystem.blendFuncSeparate(
                        sourceRgb,
                        destinationRgb,
                        sourceAlpha,
                        destinationAlpha
                );
                if (blend) RenderSystem.enableBlend();
                else RenderSystem.disableBlend();
                if (depth) RenderSystem.enableDepthTest();
                else RenderSystem.disableDepthTest();
                if (cull) RenderSystem.enableCull();
                else RenderSystem.disableCull();
            }
        }
    }

    /**
     * Every handle is found by class and member name. If any one is missing, construction aborts
     * and load returns null.
     */
    private static final class Access {
        final Object api, particles;
        final Class<?> shaderPipeline;
        final Method inUse, shadow, manager, pipeline, getPhase, setPhase, overrides, translucentShader, listener, mainBound;
        final Method opaqueDepth, sceneDepth, depthTextureId;
        final Field renderTargets;
        final ShaderPipelineState state;

        Access() throws ReflectiveOperationException {
            var loader = ShaderPipeline.class.getClassLoader();
            // Classes are looked up with initialize set to false, so no static initializers run
            // here.
            var apiType = Class.forName("net.irisshaders.iris.api.v0.IrisApi", false, loader);
            api = apiType.getMethod("getInstance").invoke(null);
            inUse = apiType.getMethod("isShaderPackInUse");
            shadow = apiType.getMethod("isRenderingShadowPass");
            var iris = Class.forName("net.irisshaders.iris.Iris", false, loader);
            manager = iris.getMethod("getPipelineManager");
            // The pipeline type comes from getPipelineNullable's declared return type, and
            // getPhase, setPhase and getRenderTargetStateListener are looked up on that type.
            pipeline = manager.getReturnType().getMethod("getPipelineNullable");
            var worldPipeline = pipeline.getReturnType();
            shaderPipeline = Class.forName("net.irisshaders.iris.pipeline.ShaderRenderingPipeline", false, loader);
            var irisPipeline = Class.forName("net.irisshaders.iris.pipeline.IrisRenderingPipeline", false, loader);
            renderTargets = irisPipeline.getDeclaredField("renderTargets");
            // A private field that cannot be made accessible throws here, so load logs the failure
            // and returns null.
            if (!renderTargets.trySetAccessible())
                throw new IllegalAccessException("Oculus render targets unavailable");
            opaqueDepth = renderTargets.getType().getMethod("getDepthTextureNoTranslucents");
            sceneDepth = renderTargets.getType().getMethod("getDepthTexture");
            depthTextureId = opaqueDepth.getReturnType().getMethod("getTextureId");
            overrides = shaderPipeline.getMethod("shouldOverrideShaders");
            getPhase = worldPipeline.getMethod("getPhase");
            var phase = getPhase.getReturnType();
            // PARTICLES is read as a static field of getPhase's return type and later passed to
            // setPhase.
            particles = phase.getField("PARTICLES").get(null);
            setPhase = worldPipeline.getMethod("setPhase", phase);
            listener = worldPipeline.getMethod("getRenderTargetStateListener");
            mainBound = listener.getReturnType().getMethod("setIsMainBound", boolean.class);
            translucentShader = Class
                    .forName("net.irisshaders.iris.pipeline.programs.ShaderAccess", false, loader)
                    .getMethod("getParticleTranslucentShader");
            // Passes resetTargets as the cleanup, so adapters and color targets are cleared
            // whenever the state finds no active pipeline.
            state = new ShaderPipelineState(
                    api,
                    inUse,
                    manager,
                    pipeline,
                    shaderPipeline,
                    ShaderPipeline::resetTargets
            );
        }

        Object pipeline() throws InvocationTargetException {
            return state.pipeline();
        }

        static Access load() {
            try {
                return new Access();
            } catch (ClassNotFoundException absent) {
                return null;
            } catch (ReflectiveOperationException | LinkageError unavailable) {
                LogUtils.getLogger().warn("Extra Gore could not initialize optional Oculus shader support", unavailable);
                return null;
            }
        }
    }
}
