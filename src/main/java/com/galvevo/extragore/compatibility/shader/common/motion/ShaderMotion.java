/*
 * Captures the block and fluid geometry around queried boxes into per-block cells of quads encoded
 * in the 40-byte terrain vertex layout, then replays those quads through the vertex stage of
 * whichever terrain program the shader pack has bound, using transform feedback to record each
 * vertex's gl_Position. beginFrame advances the frame counter and drops stale cells, find and
 * prepare fill the cache, terrain is invoked during main and shadow terrain passes to append
 * cached quads and run the replay, and resolve reads the feedback buffer back to turn clip
 * positions into world-space deformed positions. Each main replay also draws eight probe vertices
 * whose output calibrates the projection used for that inverse. prepareGpu instead exposes the
 * feedback and per-quad host data as texture buffers for GPU-side consumers. All state is static
 * and keyed by the frame counter, so per-frame fields hold meaning only while their stamp equals
 * the current frame.
 */
package com.galvevo.extragore.compatibility.shader.common.motion;

import com.galvevo.extragore.compatibility.shader.common.ShaderAdapters;
import com.galvevo.extragore.compatibility.shader.common.ShaderPipeline;
import com.galvevo.extragore.compatibility.shader.common.layer.ShaderWaterDepthProgram;
import com.galvevo.extragore.compatibility.shader.common.program.ShaderUniforms;
import com.galvevo.extragore.compatibility.shader.common.shadow.ShaderNativeShadow;
import com.galvevo.extragore.compatibility.shader.common.shadow.ShaderShadowOwners;
import com.galvevo.extragore.compatibility.shader.common.shadow.ShaderShadows;
import com.galvevo.extragore.compatibility.shader.generic.ShaderAmbient;
import com.galvevo.extragore.particle.BloodParticleHandler;
import com.galvevo.extragore.particle.motion.BloodCollision;
import com.galvevo.extragore.particle.state.liquid.BloodLiquidUtil;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import me.jellysquid.mods.sodium.client.model.light.LightMode;
import me.jellysquid.mods.sodium.client.model.light.LightPipelineProvider;
import me.jellysquid.mods.sodium.client.model.light.data.HashLightDataCache;
import me.jellysquid.mods.sodium.client.model.light.data.QuadLightData;
import me.jellysquid.mods.sodium.client.model.quad.BakedQuadView;
import me.jellysquid.mods.sodium.client.model.quad.properties.ModelQuadOrientation;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.DefaultTerrainRenderPasses;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.material.DefaultMaterials;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.material.Material;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.material.parameters.AlphaCutoffParameter;
import me.jellysquid.mods.sodium.client.render.chunk.vertex.format.ChunkVertexEncoder;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.api.v0.IrisApi;
import net.irisshaders.iris.compat.sodium.impl.block_context.BlockContextHolder;
import net.irisshaders.iris.compat.sodium.impl.vertex_format.terrain_xhfp.XHFPTerrainVertex;
import net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings;
import net.irisshaders.iris.shadows.ShadowRenderingState;
import net.minecraft.CrashReport;
import net.minecraft.CrashReportCategory;
import net.minecraft.ReportedException;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.ChunkRenderTypeSet;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.client.model.lighting.ForgeModelBlockRenderer;
import net.minecraftforge.common.ForgeConfig;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

import org.embeddedt.embeddium.api.model.EmbeddiumBakedModelExtension;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL32;
import org.lwjgl.opengl.GL40;
import org.lwjgl.system.MemoryUtil;

import static org.lwjgl.opengl.GL11.GL_BYTE;
import static org.lwjgl.opengl.GL11.GL_FLOAT;
import static org.lwjgl.opengl.GL11.GL_INT;
import static org.lwjgl.opengl.GL11.GL_POINTS;
import static org.lwjgl.opengl.GL11.GL_SHORT;
import static org.lwjgl.opengl.GL11.GL_UNSIGNED_BYTE;
import static org.lwjgl.opengl.GL11.GL_UNSIGNED_INT;
import static org.lwjgl.opengl.GL11.GL_UNSIGNED_SHORT;
import static org.lwjgl.opengl.GL11.glBindTexture;
import static org.lwjgl.opengl.GL11.glDisable;
import static org.lwjgl.opengl.GL11.glDrawArrays;
import static org.lwjgl.opengl.GL11.glEnable;
import static org.lwjgl.opengl.GL11.glGenTextures;
import static org.lwjgl.opengl.GL11.glGetBoolean;
import static org.lwjgl.opengl.GL11.glGetInteger;
import static org.lwjgl.opengl.GL11.glIsEnabled;
import static org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER;
import static org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER_BINDING;
import static org.lwjgl.opengl.GL15.GL_STREAM_DRAW;
import static org.lwjgl.opengl.GL15.GL_STREAM_READ;
import static org.lwjgl.opengl.GL15.glBindBuffer;
import static org.lwjgl.opengl.GL15.glBufferData;
import static org.lwjgl.opengl.GL15.glGenBuffers;
import static org.lwjgl.opengl.GL20.GL_ACTIVE_ATTRIBUTES;
import static org.lwjgl.opengl.GL20.GL_ACTIVE_ATTRIBUTE_MAX_LENGTH;
import static org.lwjgl.opengl.GL20.GL_ATTACHED_SHADERS;
import static org.lwjgl.opengl.GL20.GL_COMPILE_STATUS;
import static org.lwjgl.opengl.GL20.GL_CURRENT_PROGRAM;
import static org.lwjgl.opengl.GL20.GL_CURRENT_VERTEX_ATTRIB;
import static org.lwjgl.opengl.GL20.GL_FLOAT_VEC2;
import static org.lwjgl.opengl.GL20.GL_FLOAT_VEC4;
import static org.lwjgl.opengl.GL20.GL_FRAGMENT_SHADER;
import static org.lwjgl.opengl.GL20.GL_INT_VEC2;
import static org.lwjgl.opengl.GL20.GL_INT_VEC4;
import static org.lwjgl.opengl.GL20.GL_LINK_STATUS;
import static org.lwjgl.opengl.GL20.GL_SHADER_TYPE;
import static org.lwjgl.opengl.GL20.GL_VERTEX_ATTRIB_ARRAY_ENABLED;
import static org.lwjgl.opengl.GL20.GL_VERTEX_SHADER;
import static org.lwjgl.opengl.GL20.glAttachShader;
import static org.lwjgl.opengl.GL20.glCompileShader;
import static org.lwjgl.opengl.GL20.glCreateProgram;
import static org.lwjgl.opengl.GL20.glCreateShader;
import static org.lwjgl.opengl.GL20.glDeleteProgram;
import static org.lwjgl.opengl.GL20.glDeleteShader;
import static org.lwjgl.opengl.GL20.glDisableVertexAttribArray;
import static org.lwjgl.opengl.GL20.glEnableVertexAttribArray;
import static org.lwjgl.opengl.GL20.glGetActiveAttrib;
import static org.lwjgl.opengl.GL20.glGetAttribLocation;
import static org.lwjgl.opengl.GL20.glGetProgramInfoLog;
import static org.lwjgl.opengl.GL20.glGetProgrami;
import static org.lwjgl.opengl.GL20.glGetShaderSource;
import static org.lwjgl.opengl.GL20.glGetShaderi;
import static org.lwjgl.opengl.GL20.glGetUniformLocation;
import static org.lwjgl.opengl.GL20.glGetVertexAttribi;
import static org.lwjgl.opengl.GL20.glLinkProgram;
import static org.lwjgl.opengl.GL20.glShaderSource;
import static org.lwjgl.opengl.GL20.glUniform3f;
import static org.lwjgl.opengl.GL20.glUseProgram;
import static org.lwjgl.opengl.GL20.glVertexAttribPointer;
import static org.lwjgl.opengl.GL30.GL_INTERLEAVED_ATTRIBS;
import static org.lwjgl.opengl.GL30.GL_RASTERIZER_DISCARD;
import static org.lwjgl.opengl.GL30.GL_RGBA32F;
import static org.lwjgl.opengl.GL30.GL_TRANSFORM_FEEDBACK_BUFFER;
import static org.lwjgl.opengl.GL30.GL_TRANSFORM_FEEDBACK_BUFFER_BINDING;
import static org.lwjgl.opengl.GL30.GL_TRANSFORM_FEEDBACK_BUFFER_SIZE;
import static org.lwjgl.opengl.GL30.GL_TRANSFORM_FEEDBACK_BUFFER_START;
import static org.lwjgl.opengl.GL30.GL_UNSIGNED_INT_VEC2;
import static org.lwjgl.opengl.GL30.GL_UNSIGNED_INT_VEC4;
import static org.lwjgl.opengl.GL30.GL_VERTEX_ARRAY_BINDING;
import static org.lwjgl.opengl.GL30.glVertexAttribIPointer;
import static org.lwjgl.opengl.GL31.GL_COPY_READ_BUFFER;
import static org.lwjgl.opengl.GL31.GL_TEXTURE_BINDING_BUFFER;
import static org.lwjgl.opengl.GL31.GL_TEXTURE_BUFFER;

/**
 * Holds only static state and issues OpenGL calls, so every entry point must run on the thread
 * that owns the GL context; the private constructor blocks instantiation.
 */
public final class ShaderMotion {
    /**
     * Caps both the non-empty and the empty cell maps, and is reused in Collector as the per-cell
     * quad limit.
     */
    private static final int MAX_CELLS = 256;
    /**
     * Global quad budget: the sum of quads in CELLS, the length of each submitted list and the
     * LayoutSnapshot capacity all stay at or below it.
     */
    private static final int MAX_QUADS = 4096;
    /**
     * Bytes per encoded vertex; the attribute offsets in attributes() run from 0 to 36, with the
     * last four-byte attribute ending exactly at 40.
     */
    private static final int STRIDE = 40;
    /**
     * At most this many main-pass replays per frame, each of which records its own probe and
     * projection slot.
     */
    private static final int MAX_PROJECTIONS = 16;
    /**
     * First feedback vertex of the probe region. Main-pass quads occupy vertices 0 to 4 ×
     * MAX_QUADS − 1, which is 0 to 16383, so probes start right after them.
     */
    private static final int PROBE_FIRST = 1 << 14;
    /**
     * Shadow quads follow the probe region: 16 projections × 8 probe vertices = 128 slots, so
     * shadow output begins at vertex 16512.
     */
    private static final int SHADOW_FIRST = PROBE_FIRST + 128;
    /**
     * Total feedback vertices, 16512 + 4 × 4096 = 32896; each is one vec4 of 16 bytes, giving a
     * 526336-byte feedback buffer.
     */
    private static final int FEEDBACK_VERTICES = SHADOW_FIRST + MAX_QUADS * 4;
    /**
     * Matches identifiers whose value depends on the original draw call or that write GPU storage;
     * replaySafe rejects vertex shaders that still use one in active code.
     */
    private static final Pattern UNSAFE = Pattern.compile(
            "\\b(gl_(VertexID|InstanceID|PrimitiveID|DrawID|BaseVertex|BaseInstance)(ARB|EXT)?|" +
                    "buffer|atomic_uint|imageStore|imageAtomic\\w*)\\b");
    /**
     * Non-empty cells keyed by packed block position; quadCount mirrors the total of their quad
     * lists and must be adjusted on every insert and removal.
     */
    private static final Long2ObjectLinkedOpenHashMap<Cell> CELLS = new Long2ObjectLinkedOpenHashMap<>();
    /**
     * Cache of captured positions that produced no quads, so they are not recaptured each frame;
     * insertion order lets removeFirst evict the oldest entry once it holds MAX_CELLS.
     */
    private static final Long2ObjectLinkedOpenHashMap<Cell> EMPTY_CELLS = new Long2ObjectLinkedOpenHashMap<>();
    /**
     * Positions whose capture threw, consulted in find before retrying; cleared every frame, on
     * block changes and on clear.
     */
    private static final ShaderHostFailures FAILED_CELLS = new ShaderHostFailures();
    /**
     * Enables the capture-attempt and empty-cache-hit counters below.
     */
    private static final boolean PROFILE = Boolean.getBoolean("extragore.shaderTopologyStats");
    private static long captureAttempts;
    private static long emptyCacheHits;
    /**
     * Replay programs keyed by the host program id; failed builds are stored as id-0 placeholders
     * so they are not rebuilt on every pass.
     */
    private static final Map<Integer, ReplayProgram> PROGRAMS = new HashMap<>();
    /**
     * Bitmask per terrain pass: bit 1 once seen in the main pass, bit 2 once seen in the shadow
     * pass; emptied when the adapter generation or water/glass options change.
     */
    private static final Map<TerrainRenderPass, Integer> PREPARED_PASSES = new IdentityHashMap<>();
    /**
     * Reasons already logged, so each distinct warning is written once until close.
     */
    private static final Set<String> WARNED = new HashSet<>();
    /**
     * Vertex upload staging: room for MAX_QUADS quads of four vertices plus the eight probe
     * vertices, 40 × 4 × 4096 + 320 = 655680 bytes.
     */
    private static final ByteBuffer INPUT = BufferUtils.createByteBuffer(STRIDE * 4 * MAX_QUADS + STRIDE * 8);
    private static final ByteBuffer PROBE_INPUT = projectionVertices();
    /**
     * Readback target covering the main-pass quads and all probe slots, (16384 + 128) × 4 floats;
     * the shadow region is never read back.
     */
    private static final FloatBuffer OUTPUT = BufferUtils.createFloatBuffer((PROBE_FIRST + MAX_PROJECTIONS * 8) * 4);
    private static final Projection[] PROJECTIONS = new Projection[MAX_PROJECTIONS];

    static {
        for (int i = 0; i < PROJECTIONS.length; i++) PROJECTIONS[i] = new Projection();
    }

    /**
     * 48 floats per quad as written by prepareGpu: four vertices of four floats, then 32 floats of
     * water context or zeros.
     */
    private static final FloatBuffer HOST_DATA =
            BufferUtils.createFloatBuffer(MAX_QUADS * 48);
    /**
     * When set, gpuMotion reports false so consumers rely on the positions resolved on the CPU.
     */
    private static final boolean CPU_REFERENCE = Boolean.getBoolean("extragore.shaderCpuReference");
    /**
     * Quads replayed in the main pass this frame; a quad's list index equals its feedbackIndex and
     * its slot in the feedback buffer.
     */
    private static final List<HostQuad> SUBMITTED = new ArrayList<>();
    /**
     * Quads replayed in the shadow pass this frame; the index is shadowIndex, offset by
     * SHADOW_FIRST in the feedback buffer.
     */
    private static final List<HostQuad> SHADOW_SUBMITTED = new ArrayList<>();
    private static final ReplayLayout REPLAY = new ReplayLayout(MAX_QUADS);
    /**
     * Reused by find; neighbor sampling uses its own FINGERPRINT_POSITION so a capture inside find
     * cannot overwrite it.
     */
    private static final BlockPos.MutableBlockPos QUERY_POSITION = new BlockPos.MutableBlockPos();
    private static final BlockPos.MutableBlockPos FINGERPRINT_POSITION = new BlockPos.MutableBlockPos();
    /**
     * Neighborhood sampler used for cell fingerprints; beginFrame opens a begin/end bracket around
     * its stale-cell checks, and changed and clear call end before touching cells.
     */
    private static final ShaderNeighborhoodCache FINGERPRINTS = new ShaderNeighborhoodCache(
            ShaderMotion::sampleNeighbor);
    /**
     * World and pipeline the cached state belongs to; a change of either triggers close in
     * beginFrame.
     */
    private static ClientLevel world;
    private static Object pipeline;
    private static BloodLiquidUtil liquids;
    /**
     * Incremented once per beginFrame; most per-quad and per-cell frame stamps compare against it.
     */
    private static long frame;
    /**
     * Incremented by clear so holders of earlier quads can tell the cache was dropped.
     */
    private static long generation;
    private static long nextHostIdentity;
    /**
     * resolve skips its work when it already ran in this frame for this many submitted quads.
     */
    private static long resolvedFrame = Long.MIN_VALUE;
    private static int resolvedCount;
    /**
     * Sum of quad list sizes over CELLS.
     */
    private static int quadCount;
    /**
     * GL objects created lazily by replay and prepareGpu and deleted by close; a non-zero
     * feedbackBuffer is what gpuMotion checks.
     */
    private static int vao;
    private static int inputBuffer;
    private static int feedbackBuffer;
    private static int feedbackTexture;
    private static int hostBuffer;
    private static int hostTexture;
    /**
     * Frame and quad count of the last host-data upload; a later submission in the same frame
     * triggers another upload.
     */
    private static long hostDataFrame = Long.MIN_VALUE;
    /**
     * Frame in which the feedback buffer storage was last allocated; storage is reallocated once
     * per frame.
     */
    private static long feedbackFrame = Long.MIN_VALUE;
    private static long readbacks;
    private static int hostDataCount;
    private static int projectionCount;
    private static int shadowOwnerCount;
    /**
     * Program whose attribute pointers are currently configured on the shared vao.
     */
    private static ReplayProgram vaoProgram;
    private static Vec3 camera = Vec3.f_82478_;
    /**
     * Reentrancy guard held while resolve reads back, also checked by terrain.
     */
    private static boolean resolving;
    private static boolean projectionRequested;
    private static boolean fancyMaterials;
    /**
     * Generation and options PREPARED_PASSES was built for.
     */
    private static long preparedGeneration = Long.MIN_VALUE;
    private static int preparedOptions = -1;

    private ShaderMotion() {
    }

    /**
     * Requires both named mods, an active shader pack, a loaded client level and no shadow pass in
     * progress, so main-pass work is skipped while shadows are being drawn.
     */
    public static boolean available() {
        return ModList.get().isLoaded("oculus") && ModList.get().isLoaded("embeddium") &&
                IrisApi.getInstance().isShaderPackInUse() &&
                !ShadowRenderingState.areShadowsCurrentlyBeingRendered() &&
                Minecraft.m_91087_().f_91073_ != null;
    }

    public static long frame() {
        return frame;
    }

    public static long generation() {
        return generation;
    }

    public static long readbacks() {
        return readbacks;
    }

    /**
     * True once replay has created the feedback buffer, unless the CPU reference property is set.
     */
    public static boolean gpuMotion() {
        return !CPU_REFERENCE && feedbackBuffer != 0;
    }

    public static int feedbackTexture() {
        return feedbackTexture;
    }

    public static int hostTexture() {
        return hostTexture;
    }

    public static int shadowOwnerCount() {
        return shadowOwnerCount;
    }

    /**
     * Two floats per shadow quad, matching what shadowOwnerDescriptors writes.
     */
    public static int shadowOwnerDescriptorCapacity() {
        return MAX_QUADS * 2;
    }

    /**
     * Writes a pair per shadow quad whose ownership was captured this frame: the feedback vertex
     * index of its first shadow vertex and its cell's owner id. For shadowIndex 3 that is 16512 +
     * 12 = 16524. The target needs room for two floats per SHADOW_SUBMITTED entry, which
     * shadowOwnerDescriptorCapacity covers; the number of pairs is returned and the buffer is
     * flipped for reading.
     */
    public static int shadowOwnerDescriptors(FloatBuffer target) {
        target.clear();
        int count = 0;
        for (HostQuad quad : SHADOW_SUBMITTED) {
            if (!quad.valid() || quad.ownerCapturedFrame != frame ||
                    quad.cell.ownerFrame != frame) continue;
            target.put(SHADOW_FIRST + quad.shadowIndex * 4).put(quad.cell.shadowOwner);
            count++;
        }
        target.flip();
        return count;
    }

    /**
     * Makes terrain run the probe draw in the next main pass even when no cells are cached.
     */
    public static void requestProjection() {
        projectionRequested = true;
    }

    public static boolean projectionRequested() {
        return projectionRequested;
    }

    /**
     * Feedback vertex index of the first probe, or −1 until a main-pass replay has run this frame.
     */
    public static int projectionProbe() {
        return projectionCount > 0 ? PROBE_FIRST : -1;
    }

    /**
     * Inverse of the projection-view matrix recorded by the first main-pass replay; the slot keeps
     * its previous value until a replay overwrites it.
     */
    public static Matrix4fc projectionInverse() {
        return PROJECTIONS[0].canonicalInverse;
    }

    /**
     * Remembers which quads were submitted, by identity and readiness, so a caller can tell
     * whether the submitted layout is unchanged since it last captured. A count of −1 means
     * nothing was captured, so matches fails for any list.
     */
    public static final class LayoutSnapshot {
        private ShaderPartition.Host[] hosts = new ShaderPartition.Host[0];
        private boolean[] ready = new boolean[0];
        private int count = -1;

        /**
         * Also fails whenever GPU motion is off, so a snapshot is never treated as current on the
         * CPU path.
         */
        public boolean matches() {
            return ShaderMotion.gpuMotion() && matches(ShaderMotion.SUBMITTED);
        }

        public void capture() {
            capture(ShaderMotion.SUBMITTED);
        }

        /**
         * Compares by reference and by ready(), so a quad that becomes resolved or invalid counts
         * as a change even if the list holds the same objects.
         */
        boolean matches(List<? extends ShaderPartition.Host> current) {
            if (count != current.size()) return false;
            for (int i = 0; i < count; i++)
                if (hosts[i] != current.get(i) || ready[i] != current.get(i).ready()) return false;
            return true;
        }

        /**
         * Grows the arrays only when the list is longer; when it is shorter, the trailing old
         * references are nulled so they don't keep removed quads reachable. Lists above MAX_QUADS
         * are rejected.
         */
        void capture(List<? extends ShaderPartition.Host> current) {
            int next = current.size();
            if (next > MAX_QUADS) throw new IllegalArgumentException("Shader layout exceeds replay capacity");
            if (hosts.length < next) {
                hosts = new ShaderPartition.Host[next];
                ready = new boolean[next];
            } else if (count > next) {
                Arrays.fill(hosts, next, count, null);
            }
            count = next;
            for (int i = 0; i < count; i++) {
                hosts[i] = current.get(i);
                ready[i] = hosts[i].ready();
            }
        }

        public void clear() {
            if (count > 0) Arrays.fill(hosts, 0, count, null);
            count = -1;
        }
    }

    /**
     * Uploads per-quad host data for the main-pass quads into a texture buffer and, on first use,
     * wraps the feedback buffer and host buffer as RGBA32F buffer textures. It does nothing before
     * a replay has created the feedback buffer or recorded a probe this frame, and skips the
     * upload when the same frame and quad count were already uploaded.
     */
    public static void prepareGpu() {
        if (feedbackBuffer == 0 || projectionCount == 0 ||
                (hostDataFrame == frame && hostDataCount == SUBMITTED.size())) return;
        // Saved so the finally block can restore the host's buffer and texture bindings.
        int previousBuffer = glGetInteger(GL_TEXTURE_BUFFER);
        int previousTexture = glGetInteger(GL_TEXTURE_BINDING_BUFFER);
        try {
            // Both textures and the host buffer are created together and attached to their buffers
            // once; later uploads only replace the buffer data.
            if (feedbackTexture == 0) {
                feedbackTexture = glGenTextures();
                hostTexture = glGenTextures();
                hostBuffer = glGenBuffers();
                glBindBuffer(GL_TEXTURE_BUFFER, hostBuffer);
                glBindTexture(GL_TEXTURE_BUFFER, feedbackTexture);
                GL31.glTexBuffer(GL_TEXTURE_BUFFER, GL_RGBA32F, feedbackBuffer);
                glBindTexture(GL_TEXTURE_BUFFER, hostTexture);
                GL31.glTexBuffer(GL_TEXTURE_BUFFER, GL_RGBA32F, hostBuffer);
            }
            HOST_DATA.clear();
            for (HostQuad quad : SUBMITTED) {
                // Each vertex writes its camera-relative position and one extra float that depends
                // on the vertex: vertex 0 the probe index, vertex 1 the coverage class (2 for
                // fluid type 1, 1 for native coverage, else 0), vertex 2 the first shadow feedback
                // vertex if shadow-replayed this frame, vertex 3 the cell's shadow owner if
                // captured this frame.
                for (int v = 0; v < 4; v++) {
                    HOST_DATA.put((float) (quad.position(v, 0) - camera.f_82479_));
                    HOST_DATA.put((float) (quad.position(v, 1) - camera.f_82480_));
                    HOST_DATA.put((float) (quad.position(v, 2) - camera.f_82481_));
                    HOST_DATA.put(v == 1 ? (quad.fluidType == 1 ? 2F :
                            nativeSurfaceCoverage(quad.material) ? 1F : 0F) :
                            v == 2 ? (quad.shadowFrame == frame ? SHADOW_FIRST + quad.shadowIndex * 4F : 0F) :
                            v == 3 ? (quad.ownerCapturedFrame == frame && quad.cell.ownerFrame == frame ?
                                    quad.cell.shadowOwner : 0F) : quad.probeIndex);
                }
                // Fluid type 1 quads append 32 floats of water context taken from their encoded
                // vertices; all other quads pad with zeros so every quad keeps a fixed 48-float
                // slot.
                if (quad.fluidType == 1) ShaderGpuMotion.putWaterContext(HOST_DATA, quad.vertices, STRIDE);
                else for (int i = 0; i < 32; i++) HOST_DATA.put(0F);
            }
            // A single zero-filled entry keeps the uploaded buffer non-empty.
            if (SUBMITTED.isEmpty())
                for (int i = 0; i < 48; i++)
                    HOST_DATA.put(0F);
            HOST_DATA.flip();
            glBindBuffer(GL_TEXTURE_BUFFER, hostBuffer);
            glBufferData(GL_TEXTURE_BUFFER, HOST_DATA, GL_STREAM_DRAW);
            // Recorded only after a successful upload, so a failed attempt is retried on the next
            // call.
            hostDataFrame = frame;
            hostDataCount = SUBMITTED.size();
        } finally {
            glBindBuffer(GL_TEXTURE_BUFFER, previousBuffer);
            glBindTexture(GL_TEXTURE_BUFFER, previousTexture);
        }
    }

    /**
     * Starts a frame: skips shadow passes, tears everything down when shader motion is
     * unavailable, resets state when the level or pipeline changes, then advances frame, resets
     * per-frame lists and counters and prunes stale cached cells.
     */
    public static void beginFrame(ClientLevel level, Camera view) {
        // The mod check comes first so the shadow rendering state class is only touched when
        // oculus is loaded; during a shadow pass the frame must not advance.
        if (ModList.get().isLoaded("oculus") && ShadowRenderingState.areShadowsCurrentlyBeingRendered()) return;
        if (!available()) {
            // Only closes when something is held, so repeated frames without a shader pack do no
            // GL work.
            if (world != null || pipeline != null) close();
            return;
        }
        Object next = Iris.getPipelineManager().getPipelineNullable();
        // Cached geometry and programs belong to one level and one pipeline, so a change of either
        // discards them.
        if (world != level || pipeline != next) {
            close();
            world = level;
            pipeline = next;
            liquids = new BloodLiquidUtil(level);
        }
        // Captured materials depend on the fancy graphics setting, so cached geometry is dropped when it changes.
        boolean nextFancy = ItemBlockRenderTypes.isFancy();
        if (fancyMaterials != nextFancy) {
            clear();
            fancyMaterials = nextFancy;
        }
        // Per-frame state is reset after the increment, so stamps from the previous frame no
        // longer match frame.
        frame++;
        FAILED_CELLS.clear();
        projectionCount = 0;
        projectionRequested = false;
        camera = view.m_90583_();
        liquids.beginTick();
        SUBMITTED.clear();
        SHADOW_SUBMITTED.clear();
        shadowOwnerCount = 0;
        // Forces the next resolve to read back again.
        resolvedFrame = Long.MIN_VALUE;
        resolvedCount = 0;
        FINGERPRINTS.begin();
        try {
            // A cell is dropped when it was not queried for more than 120 frames, its chunk is no
            // longer loaded, its block state is a different instance, or its neighborhood
            // fingerprint changed; removed cells are invalidated so quads held elsewhere report
            // invalid, and quadCount loses their quads.
            for (Iterator<Cell> iterator = CELLS.values().iterator(); iterator.hasNext(); ) {
                Cell cell = iterator.next();
                if (frame - cell.touched > 120 || !level.m_46749_(cell.position) ||
                        cell.state != level.m_8055_(cell.position) || cell.changed()) {
                    cell.invalidate();
                    quadCount -= cell.quads.size();
                    iterator.remove();
                }
            }
            // Same pruning for empty cells, which contribute nothing to quadCount.
            for (Iterator<Cell> iterator = EMPTY_CELLS.values().iterator(); iterator.hasNext(); ) {
                Cell cell = iterator.next();
                if (frame - cell.touched > 120 || !level.m_46749_(cell.position) ||
                        cell.state != level.m_8055_(cell.position) || cell.changed()) {
                    cell.invalidate();
                    iterator.remove();
                }
            }
        } finally {
            FINGERPRINTS.end();
        }
    }

    /**
     * Combines 27 neighbor samples, the cell and every block within one step on each axis, with
     * the identity of the model data. 29791 is 31 cubed, matching the three 31-steps folded into
     * each sample.
     */
    private static int fingerprint(BlockPos pos, ModelData modelData) {
        int hash = 1;
        for (int dy = -1; dy <= 1; dy++)
            for (int dz = -1; dz <= 1; dz++)
                for (int dx = -1; dx <= 1; dx++)
                    hash = 29791 * hash + FINGERPRINTS.sample(
                            pos.m_123341_() + dx, pos.m_123342_() + dy, pos.m_123343_() + dz);
        return 31 * hash + System.identityHashCode(modelData);
    }

    /**
     * Hashes the block state's identity with its block and sky light levels, so a state swap or
     * light change at any neighbor alters the cell fingerprint.
     */
    private static int sampleNeighbor(int x, int y, int z) {
        BlockPos at = FINGERPRINT_POSITION.m_122178_(x, y, z);
        int hash = System.identityHashCode(world.m_8055_(at));
        hash = 31 * hash + world.m_45517_(LightLayer.BLOCK, at);
        return 31 * hash + world.m_45517_(LightLayer.SKY, at);
    }

    /**
     * Drops every cached cell, empty or not, within two blocks on each axis of the changed
     * position, a 5×5×5 cube; a change at (10, 64, 10) drops a cell at (12, 62, 8) but not one at
     * (13, 64, 10). Failure records are cleared so blocked positions get another attempt.
     */
    public static void changed(BlockPos position) {
        FINGERPRINTS.end();
        FAILED_CELLS.clear();
        for (Iterator<Cell> iterator = CELLS.values().iterator(); iterator.hasNext(); ) {
            Cell cell = iterator.next();
            if (Math.abs(cell.position.m_123341_() - position.m_123341_()) <= 2 &&
                    Math.abs(cell.position.m_123342_() - position.m_123342_()) <= 2 &&
                    Math.abs(cell.position.m_123343_() - position.m_123343_()) <= 2) {
                cell.invalidate();
                quadCount -= cell.quads.size();
                iterator.remove();
            }
        }
        for (Iterator<Cell> iterator = EMPTY_CELLS.values().iterator(); iterator.hasNext(); ) {
            Cell cell = iterator.next();
            if (Math.abs(cell.position.m_123341_() - position.m_123341_()) <= 2 &&
                    Math.abs(cell.position.m_123342_() - position.m_123342_()) <= 2 &&
                    Math.abs(cell.position.m_123343_() - position.m_123343_()) <= 2) {
                cell.invalidate();
                iterator.remove();
            }
        }
    }

    /**
     * Fills the cache for the box without collecting quads.
     */
    public static void prepare(double minX, double minY, double minZ, double maxX, double maxY, double maxZ,
                               byte fluidType) {
        find(minX, minY, minZ, maxX, maxY, maxZ, fluidType, null);
    }

    public static List<HostQuad> find(double minX, double minY, double minZ, double maxX, double maxY, double maxZ,
                                      byte fluidType) {
        List<HostQuad> result = new ArrayList<>();
        find(minX, minY, minZ, maxX, maxY, maxZ, fluidType, result);
        return result;
    }

    /**
     * Ensures cells exist for every block the box touches and, when result is non-null, collects
     * their quads of the given fluid type that overlap the box. The block range is widened by
     * 0.003 and by one extra block downward, then clamped to the world's height. A box from (0.2,
     * 64.5, 0.2) to (0.8, 64.5, 0.8) covers x and z 0 and y 63 to 64, a volume of 2; boxes
     * spanning more than 512 blocks are ignored.
     */
    static void find(double minX, double minY, double minZ, double maxX, double maxY, double maxZ,
                               byte fluidType, List<HostQuad> result) {
        if (result != null) result.clear();
        // A single finite check on the sum rejects any NaN or infinite bound; inverted bounds also
        // leave the result empty.
        if (!available() || world == null || !Double.isFinite(minX + minY + minZ + maxX + maxY + maxZ) ||
                minX > maxX || minY > maxY || minZ > maxZ) return;
        int x0 = Mth.m_14107_(minX - 0.003);
        int x1 = Mth.m_14107_(maxX + 0.003);
        int y0 = Math.max(world.m_141937_(), Mth.m_14107_(minY - 0.003) - 1);
        int y1 = Math.min(world.m_151558_() - 1, Mth.m_14107_(maxY + 0.003));
        int z0 = Mth.m_14107_(minZ - 0.003);
        int z1 = Mth.m_14107_(maxZ + 0.003);
        long volume = (long) (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1);
        // volume < 1 happens when the clamped y range is empty, such as a box entirely below the
        // world.
        if (volume < 1 || volume > 512) return;
        for (int y = y0; y <= y1; y++)
            for (int z = z0; z <= z1; z++)
                for (int x = x0; x <= x1; x++) {
                    BlockPos pos = QUERY_POSITION.m_122178_(x, y, z);
                    // Unloaded positions are skipped without caching anything.
                    if (!world.m_46749_(pos)) continue;
                    long key = pos.m_121878_();
                    Cell cell = CELLS.get(key);
                    // Lookup order: a non-empty cell, then the empty-cell cache; a hit in either
                    // only refreshes touched.
                    if (cell == null) {
                        Cell empty = EMPTY_CELLS.get(key);
                        if (empty != null) {
                            empty.touched = frame;
                            if (PROFILE) emptyCacheHits++;
                            continue;
                        }
                        BlockState state = world.m_8055_(pos);
                        // Air is skipped, as are blocks that neither render as a model nor hold a
                        // fluid, so nothing is cached for them.
                        if (state.m_60795_() || state.m_60799_() != RenderShape.MODEL &&
                                state.m_60819_().m_76178_()) continue;
                        // Evicts one stale cell when either budget is full, then rechecks; if
                        // nothing could be evicted the position stays uncaptured for now.
                        if (CELLS.size() >= MAX_CELLS || quadCount >= MAX_QUADS) evictUnused();
                        // A position that failed before is retried only when its failure record no
                        // longer blocks it for the current state, model data and quad count.
                        if (CELLS.size() >= MAX_CELLS || quadCount >= MAX_QUADS ||
                                FAILED_CELLS.contains(key) && FAILED_CELLS.blocked(key, state,
                                        world.getModelDataManager().getAt(new ChunkPos(pos)).get(pos), quadCount)) continue;
                        // capture receives an immutable copy because QUERY_POSITION is reused on
                        // the next iteration while the cell keeps its position.
                        cell = capture(pos.m_7949_());
                        if (cell == null) continue;
                        // Empty captures go to the empty cache; when full, its oldest inserted
                        // entry is invalidated and removed.
                        if (cell.quads.isEmpty()) {
                            if (EMPTY_CELLS.size() >= MAX_CELLS)
                                EMPTY_CELLS.removeFirst().invalidate();
                            EMPTY_CELLS.put(key, cell);
                            continue;
                        }
                        CELLS.put(key, cell);
                        quadCount += cell.quads.size();
                    }
                    // Every touched cell, found or freshly captured, is stamped so pruning and
                    // eviction keep it.
                    cell.touched = frame;
                    if (result == null) continue;
                    for (HostQuad quad : cell.quads) {
                        // The quad filter uses 0.004, slightly looser than the 0.003 used for the
                        // block range, so quads lying exactly on the box faces are kept.
                        if (quad.fluidType != fluidType || quad.maxX < minX - 0.004 ||
                                quad.minX > maxX + 0.004 || quad.maxY < minY - 0.004 ||
                                quad.minY > maxY + 0.004 || quad.maxZ < minZ - 0.004 ||
                                quad.minZ > maxZ + 0.004) continue;
                        result.add(quad);
                    }
                }
    }

    /**
     * Evicts the single least recently touched non-empty cell; cells touched in this or the
     * previous frame are never chosen. At frame 10, cells touched at 9 or 10 are kept and of cells
     * touched at 4 and 7 the one at 4 is removed; if every cell is recent, nothing is evicted.
     */
    private static void evictUnused() {
        Cell oldest = null;
        for (Cell cell : CELLS.values()) {
            if (cell.touched >= frame - 1) continue;
            if (oldest == null || cell.touched < oldest.touched) oldest = cell;
        }
        if (oldest == null) return;
        oldest.invalidate();
        quadCount -= oldest.quads.size();
        CELLS.remove(oldest.position.m_121878_());
    }

    /**
     * Builds a cell by rendering its model, layer by layer, and its fluid into Collectors that
     * append encoded quads. Any RuntimeException, including a leftover partial quad or a budget
     * check in Collector, is logged once per reason and recorded in FAILED_CELLS with the cell's
     * capacity flag and the current quad count; the cell is then invalidated and null returned.
     */
    private static Cell capture(BlockPos pos) {
        if (PROFILE) captureAttempts++;
        Cell cell = new Cell(pos, world.m_8055_(pos));
        // Air cells are returned with no quads so find caches them as empty.
        if (cell.state.m_60795_()) return cell;
        try {
            BlockRenderDispatcher dispatcher = Minecraft.m_91087_().m_91289_();
            if (cell.state.m_60799_() == RenderShape.MODEL) {
                BakedModel model = dispatcher.m_110910_(cell.state);
                ModelData base = cell.modelData == null ? ModelData.EMPTY : cell.modelData;
                ModelData data = model.getModelData(world, pos, cell.state, base);
                // The random source is seeded from the state and position, so repeated getQuads
                // calls for this cell see the same seed.
                RandomSource random = RandomSource.m_216335_(cell.state.m_60726_(pos));
                ChunkRenderTypeSet layers = model.getRenderTypes(cell.state, random, data);
                // Iris block type overrides take precedence over the model's own render types.
                Map<Holder.Reference<Block>, ChunkRenderTypeSet> overrides =
                        WorldRenderingSettings.INSTANCE.getBlockTypeIds();
                if (overrides != null) {
                    ChunkRenderTypeSet selected = overrides.get(ForgeRegistries.BLOCKS.getDelegateOrThrow(
                            cell.state.m_60734_()));
                    if (selected != null) layers = selected;
                }
                for (RenderType layer : layers) {
                    // Per layer the lighting of every quad that can be emitted is computed first,
                    // then tessellation feeds the same collector, which looks that lighting up by
                    // quad identity.
                    Collector collector = new Collector(cell, layer, (byte) 0);
                    collector.nativeQuads(model, data, layer);
                    PoseStack pose = new PoseStack();
                    // The pose is translated to section-local coordinates, each axis masked to
                    // 0–15, because the encoder stores positions relative to the 16-block section
                    // and Collector adds the section origin back.
                    pose.m_252880_(pos.m_123341_() & 15, pos.m_123342_() & 15, pos.m_123343_() & 15);
                    RandomSource source = RandomSource.m_216335_(cell.state.m_60726_(pos));
                    // The direct path is taken only for the plain dispatcher and model renderer;
                    // otherwise the dispatcher's batched rendering feeds the collector through
                    // putBulkData.
                    if (directModelCapture(dispatcher)) {
                        try {
                            collector.renderModel(dispatcher.m_110910_(cell.state), data,
                                    layer, pose, source);
                        } catch (Throwable unavailable) {
                            CrashReport report = CrashReport.m_127521_(unavailable, "Tesselating block in world");
                            CrashReportCategory category = report.m_127514_("Block being tesselated");
                            CrashReportCategory.m_178950_(category, world, pos, cell.state);
                            throw new ReportedException(report);
                        }
                    } else {
                        dispatcher.renderBatched(cell.state, pos, world, pose, collector, true, source, data,
                                layer);
                    }
                    // A non-zero count means fewer than four vertices arrived for the last quad,
                    // so the capture is rejected.
                    if (collector.count != 0) throw new UnsupportedOperationException("Incomplete model quad");
                }
            }
            // The fluid is captured separately with its own material when the liquid helper
            // reports a non-zero type and the state actually holds a fluid.
            byte fluid = BloodLiquidUtil.material(cell.state, world, pos);
            if (fluid != 0 && !cell.state.m_60819_().m_76178_()) {
                Collector collector = new Collector(cell, ItemBlockRenderTypes.m_109287_(cell.state.m_60819_()), fluid);
                dispatcher.m_234363_(pos, world, collector, cell.state, cell.state.m_60819_());
                if (collector.count != 0) throw new UnsupportedOperationException("Incomplete liquid quad");
            }
        } catch (RuntimeException unavailable) {
            warn("Host geometry unavailable: " + unavailable.getClass().getSimpleName());
            FAILED_CELLS.record(pos.m_121878_(), cell.state, cell.modelData, cell.capacityLimited, quadCount);
            cell.invalidate();
            return null;
        }
        return cell;
    }

    /**
     * Only the exact vanilla dispatcher, with the vanilla model renderer or Forge's renderer while
     * the experimental light pipeline is off, is reproduced by renderModel; subclasses or the
     * experimental pipeline go through renderBatched.
     */
    private static boolean directModelCapture(BlockRenderDispatcher dispatcher) {
        if (dispatcher.getClass() != BlockRenderDispatcher.class) return false;
        Class<?> type = dispatcher.m_110937_().getClass();
        return type == ModelBlockRenderer.class || type == ForgeModelBlockRenderer.class &&
                !ForgeConfig.CLIENT.experimentalForgeLightPipelineEnabled.get();
    }

    /**
     * Drops all cached geometry and per-frame results while keeping GL objects and programs.
     * Invalidating each cell first makes quads held by callers report invalid, and bumping
     * generation lets them detect the reset. The frame stamps for resolve, host upload and
     * feedback storage are reset so the next call redoes that work.
     */
    public static void clear() {
        FINGERPRINTS.end();
        FAILED_CELLS.clear();
        for (Cell cell : CELLS.values()) cell.invalidate();
        for (Cell cell : EMPTY_CELLS.values()) cell.invalidate();
        EMPTY_CELLS.clear();
        CELLS.clear();
        SUBMITTED.clear();
        SHADOW_SUBMITTED.clear();
        quadCount = 0;
        generation++;
        shadowOwnerCount = 0;
        ShaderShadowOwners.invalidate();
        projectionCount = 0;
        projectionRequested = false;
        resolvedFrame = Long.MIN_VALUE;
        resolvedCount = 0;
        hostDataFrame = Long.MIN_VALUE;
        hostDataCount = 0;
        feedbackFrame = Long.MIN_VALUE;
    }

    /**
     * Full teardown: clears the cache, deletes every replay program and GL object and forgets the
     * level and pipeline, then resets the other shader helpers; it must run with the GL context
     * current.
     */
    public static void close() {
        clear();
        for (ReplayProgram program : PROGRAMS.values())
            if (program.id != 0) GL20.glDeleteProgram(program.id);
        PROGRAMS.clear();
        PREPARED_PASSES.clear();
        preparedGeneration = Long.MIN_VALUE;
        preparedOptions = -1;
        WARNED.clear();
        if (vao != 0) GL30.glDeleteVertexArrays(vao);
        if (inputBuffer != 0) GL15.glDeleteBuffers(inputBuffer);
        if (feedbackBuffer != 0) GL15.glDeleteBuffers(feedbackBuffer);
        if (hostBuffer != 0) GL15.glDeleteBuffers(hostBuffer);
        if (feedbackTexture != 0) GL11.glDeleteTextures(feedbackTexture);
        if (hostTexture != 0) GL11.glDeleteTextures(hostTexture);
        // Zeroing the ids makes replay and prepareGpu recreate them and makes gpuMotion report
        // false.
        feedbackBuffer = inputBuffer = vao = hostTexture = feedbackTexture = hostBuffer = 0;
        vaoProgram = null;
        world = null;
        pipeline = null;
        liquids = null;
        ShaderShadows.reset();
        ShaderAmbient.reset();
        ShaderNativeShadow.reset();
        ShaderShadowOwners.reset();
    }

    /**
     * Logs at info level only the first time a given reason string is seen.
     */
    private static void warn(String reason) {
        if (WARNED.add(reason))
            LogUtils.getLogger().info("Extra Gore shader surface fallback: {}", reason);
    }

    /**
     * One block position's captured quads plus the state and fingerprint they were captured under;
     * once invalid, its quads never become valid again and a new Cell takes its place.
     */
    private static final class Cell {
        final BlockPos position;
        final BlockState state;
        final ModelData modelData;
        final int fingerprint;
        final List<HostQuad> quads = new ArrayList<>();
        /**
         * Frame of the last query; pruning uses a 120-frame limit and terrain replays only cells
         * touched within 2 frames.
         */
        long touched = frame;
        /**
         * Game tick of the last fingerprint check, so changed() recomputes at most once per tick.
         */
        long checkedTick;
        /**
         * Frame in which shadowOwner was assigned; the id is meaningful only while this equals
         * frame.
         */
        long ownerFrame = Long.MIN_VALUE;
        int shadowOwner;
        boolean valid = true;
        /**
         * Set when capture stopped at the global quad budget, and passed to the failure record.
         */
        boolean capacityLimited;
        /**
         * Built lazily from quads on the first terrain pass and dropped on invalidate.
         */
        ReplayGroups replayGroups;

        Cell(BlockPos position, BlockState state) {
            this.position = position;
            this.state = state;
            modelData = world.getModelDataManager().getAt(new ChunkPos(position)).get(position);
            fingerprint = ShaderMotion.fingerprint(position, modelData);
            checkedTick = world.m_46467_();
        }

        /**
         * Returns false without sampling when already checked this tick; otherwise rehashes the
         * neighborhood and compares with the capture-time fingerprint, so two calls in one tick
         * cost a single rehash.
         */
        boolean changed() {
            long tick = world.m_46467_();
            if (checkedTick == tick) return false;
            checkedTick = tick;
            return fingerprint != ShaderMotion.fingerprint(position,
                    world.getModelDataManager().getAt(new ChunkPos(position)).get(position));
        }

        /**
         * Groups are built once per cell and reused; null means the cell has no quads for that
         * pass.
         */
        ReplayGroup replayGroup(TerrainRenderPass pass) {
            if (replayGroups == null) replayGroups = new ReplayGroups(quads);
            return replayGroups.find(pass);
        }

        void invalidate() {
            valid = false;
            replayGroups = null;
        }
    }

    // True for materials drawn without alpha cutoff, fragment discard or reverse ordering.
    static boolean nativeSurfaceCoverage(Material material) {
        return material != null && material.pass != null &&
                material.alphaCutoff == AlphaCutoffParameter.ZERO &&
                !material.pass.supportsFragmentDiscard() && !material.pass.isReverseOrder();
    }

    /**
     * A captured quad in world coordinates with the replay outputs for it. positions hold the
     * absolute corners decoded from the encoded vertices, clip the four gl_Position values from
     * the feedback buffer, and deformed those clip positions mapped back to world space by
     * resolve. The frame stamps say which outputs belong to the current frame: capturedFrame for
     * main replay, resolvedFrame for readback, shadowFrame and ownerCapturedFrame for the shadow
     * pass.
     */
    public static final class HostQuad implements ShaderPartition.Host {
        final Cell cell;
        final Material material;
        final byte fluidType;
        final ByteBuffer vertices;
        final double[] positions = new double[12];
        final double[] deformed = new double[12];
        final float[] clip = new float[16];
        final Matrix4f projectionView = new Matrix4f();
        final Matrix4f resolvedProjection = new Matrix4f();
        double minX;
        double minY;
        double minZ;
        double maxX;
        double maxY;
        double maxZ;
        long capturedFrame = Long.MIN_VALUE;
        long resolvedFrame = Long.MIN_VALUE;
        long shadowFrame = Long.MIN_VALUE;
        long ownerCapturedFrame = Long.MIN_VALUE;
        /**
         * Index in SUBMITTED this frame, which is also the quad's slot in the feedback buffer.
         */
        int feedbackIndex;
        /**
         * How many steps the vertex order was rotated when encoding, 0 to 3.
         */
        int orientationShift;
        /**
         * Feedback vertex index of the probe recorded by the replay that included this quad.
         */
        int probeIndex;
        int shadowIndex;
        private ShaderGeometry.Basis triangle0;
        private ShaderGeometry.Basis triangle1;
        private double rejectionCondition;
        private boolean rejectionConditionKnown;
        /**
         * Unique per quad, increasing from 1, and fixed for the quad's lifetime.
         */
        private final long topologyIdentity = ++nextHostIdentity;

        HostQuad(Cell cell, Material material, byte fluidType, ByteBuffer vertices) {
            this.cell = cell;
            this.material = material;
            this.fluidType = fluidType;
            this.vertices = vertices;
        }

        @Override
        public double position(int vertex, int axis) {
            return positions[vertex * 3 + axis];
        }

        @Override
        public double minimum(int axis) {
            return axis == 0 ? minX : axis == 1 ? minY : minZ;
        }

        @Override
        public double maximum(int axis) {
            return axis == 0 ? maxX : axis == 1 ? maxY : maxZ;
        }

        public double deformed(int vertex, int axis) {
            return deformed[vertex * 3 + axis];
        }

        public float clip(int vertex, int axis) {
            return clip[vertex * 4 + axis];
        }

        @Override
        public boolean immutablePosition() {
            return true;
        }

        @Override
        public long topologyIdentity() {
            return topologyIdentity;
        }

        /**
         * Triangle 0 uses vertices 0, 1, 2 and triangle 1 uses 0, 2, 3; each basis is built once
         * and cached, which holds because positions never change.
         */
        @Override
        public ShaderGeometry.Basis triangle(int triangle) {
            ShaderGeometry.Basis basis = triangle == 0 ? triangle0 : triangle1;
            if (basis == null) {
                int b = triangle == 0 ? 1 : 2, c = triangle == 0 ? 2 : 3;
                basis = new ShaderGeometry.Basis().set(
                        position(0, 0), position(0, 1), position(0, 2),
                        position(b, 0), position(b, 1), position(b, 2),
                        position(c, 0), position(c, 1), position(c, 2));
                if (triangle == 0) triangle0 = basis; else triangle1 = basis;
            }
            return basis;
        }

        /**
         * The interface default is evaluated once and cached for the same reason.
         */
        @Override
        public double rejectionCondition() {
            if (!rejectionConditionKnown) {
                rejectionCondition = ShaderPartition.Host.super.rejectionCondition();
                rejectionConditionKnown = true;
            }
            return rejectionCondition;
        }

        public boolean valid() {
            return cell.valid;
        }

        /**
         * Usable this frame either through a CPU readback or, on the GPU path, because it was
         * replayed this frame.
         */
        @Override
        public boolean ready() {
            return valid() && (resolvedFrame == frame || gpuReady());
        }

        boolean gpuReady() {
            return capturedFrame == frame && ShaderMotion.gpuMotion() && valid();
        }

        public int orientationShift() {
            return orientationShift;
        }

        public boolean alternateDiagonal() {
            return false;
        }

        /**
         * Maps a direction into clip space with w = 0, so the matrix translation is ignored; uses
         * the calibrated projection when the quad was resolved this frame and the replay's
         * projection-view otherwise.
         */
        public Vector4f clipOffset(double dx, double dy, double dz, Vector4f out) {
            return (resolvedFrame == frame ? resolvedProjection : projectionView)
                    .transform(out.set((float) dx, (float) dy, (float) dz, 0F));
        }
    }

    /**
     * Receives tessellated vertices, groups every four into a quad, optionally adjusts fluid top
     * heights, and encodes the quad in the terrain vertex format with a block context for the
     * captured state. Lighting always comes from the precomputed table rather than from values the
     * caller passes.
     */
    private static final class Collector implements VertexConsumer {
        final Cell cell;
        final Material material;
        final byte fluidType;
        /**
         * Scratch vertices for the quad being assembled; count is the index of the one being
         * filled.
         */
        final ChunkVertexEncoder.Vertex[] vertices = new ChunkVertexEncoder.Vertex[4];
        final XHFPTerrainVertex encoder = new XHFPTerrainVertex();
        int count;
        /**
         * Starting vertex of the current model quad, set only while emitNativeQuad runs.
         */
        int modelOrientation;
        final Map<BakedQuad, NativeQuad> nativeQuads = new IdentityHashMap<>();
        // Lighting and starting vertex of each quad, computed for the current model and layer.
        private record NativeQuad(QuadLightData light, int start) {
        }

        Collector(Cell cell, RenderType layer, byte fluidType) {
            this.cell = cell;
            this.fluidType = fluidType;
            // Block layers use the layer's material; fluids use the fluid state's material.
            material = fluidType == 0 ? DefaultMaterials.forRenderLayer(layer) :
                    DefaultMaterials.forFluidState(cell.state.m_60819_());
            for (int i = 0; i < 4; i++) vertices[i] = new ChunkVertexEncoder.Vertex();
            // The context carries the section-local position, the block state or the fluid's block
            // form, a value that differs between block and fluid captures, and the light emission.
            BlockContextHolder context = new BlockContextHolder(WorldRenderingSettings.INSTANCE.getBlockStateIds());
            context.setLocalPos(cell.position.m_123341_() & 15, cell.position.m_123342_() & 15,
                    cell.position.m_123343_() & 15);
            context.set(fluidType == 0 ? cell.state : cell.state.m_60819_().m_76188_(),
                    fluidType == 0 ? (short) -1 : (short) 1,
                    (byte) cell.state.getLightEmission(world, cell.position));
            encoder.iris$setContextHolder(context);
        }

        /**
         * Computes lighting and a starting vertex for every quad of the model in this layer, using
         * the light pipeline over a hash cache of the world. Smooth lighting applies only when the
         * static Minecraft check and the model's occlusion flag both pass and either the model
         * allows occlusion with light emission or the block emits none.
         */
        void nativeQuads(BakedModel model, ModelData data, RenderType layer) {
            HashLightDataCache lightCache = new HashLightDataCache(world);
            LightPipelineProvider lighters = new LightPipelineProvider(lightCache);
            boolean smooth = Minecraft.m_91086_() && model.useAmbientOcclusion(cell.state, layer) &&
                    (((EmbeddiumBakedModelExtension) model).useAmbientOcclusionWithLightEmission(cell.state, layer) ||
                            cell.state.getLightEmission(world, cell.position) == 0);
            boolean generalReorient = true;
            // Faces 0 to 5 are the six directions and face 6 the unculled quads; the directions
            // come first so generalReorient reflects every visible side before the unculled list
            // is handled.
            for (int face = 0; face <= 6; face++) {
                Direction side = face == 6 ? null : Direction.values()[face];
                List<BakedQuad> list = model.getQuads(cell.state, side,
                        RandomSource.m_216335_(cell.state.m_60726_(cell.position)), data, layer);
                // Culled sides are skipped here exactly as in tessellation, so only quads that can
                // be emitted get entries.
                if (list.isEmpty() || side != null && !Block.m_152444_(cell.state, world, cell.position,
                        side, cell.position.m_121945_(side))) continue;
                int flags = -1;
                // Reorientation is kept only if every quad in the list has the same flags, bit 1
                // for occlusion and bit 2 for shade; one quad with flags 3 and another with 1
                // disables it.
                boolean reorient = side != null || generalReorient;
                for (BakedQuad quad : list) {
                    int next = (quad.hasAmbientOcclusion() ? 1 : 0) | (quad.m_111307_() ? 2 : 0);
                    if (flags >= 0 && next != flags) reorient = false;
                    flags = next;
                }
                // Mixed AO/shade flags on any side also disable reorientation of the unculled quads.
                if (side != null && !reorient) generalReorient = false;
                for (BakedQuad quad : list) {
                    BakedQuadView view = (BakedQuadView) quad;
                    QuadLightData light = new QuadLightData();
                    LightMode mode = smooth && view.hasAmbientOcclusion() ? LightMode.SMOOTH : LightMode.FLAT;
                    lighters.getLighter(mode).calculate(view, cell.position, light, side, view.getLightFace(),
                            view.hasShade());
                    // With reorientation the quad starts at the vertex chosen by brightness,
                    // otherwise at vertex 0.
                    int start = reorient ?
                            ModelQuadOrientation.orientByBrightness(light.br, light.lm).getVertexIndex(0) : 0;
                    // Keyed by identity, so emitNativeQuad only accepts the exact quad objects
                    // seen here.
                    nativeQuads.put(quad, new NativeQuad(light, start));
                }
            }
        }

        /**
         * Tessellates the model directly: applies the state's position offset, then for each side
         * reseeds the random source, fetches the side's quads and emits them when the face is not
         * culled, and finally emits the unculled quads with the same seed.
         */
        void renderModel(BakedModel model, ModelData data, RenderType layer, PoseStack pose, RandomSource random) {
            long seed = cell.state.m_60726_(cell.position);
            if (Minecraft.m_91086_() && cell.state.getLightEmission(world, cell.position) == 0)
                model.useAmbientOcclusion(cell.state, layer);
            Vec3 offset = cell.state.m_60824_(world, cell.position);
            pose.m_85837_(offset.f_82479_, offset.f_82480_, offset.f_82481_);
            for (Direction side : Direction.values()) {
                random.m_188584_(seed);
                List<BakedQuad> quads = model.getQuads(cell.state, side, random, data, layer);
                if (!quads.isEmpty() && Block.m_152444_(cell.state, world, cell.position, side,
                        cell.position.m_121945_(side))) emitQuads(pose.m_85850_(), quads);
            }
            random.m_188584_(seed);
            emitQuads(pose.m_85850_(), model.getQuads(cell.state, null, random, data, layer));
        }

        /**
         * Tinted quads take the block color for their tint index, split into 0–1 channels; for
         * 0x80FF40 that is 0.502, 1.0 and 0.251. Alpha is 1 and the overlay is the default.
         */
        private void emitQuads(PoseStack.Pose pose, List<BakedQuad> quads) {
            BlockColors colors = Minecraft.m_91087_().m_91298_();
            for (BakedQuad quad : quads) {
                float r = 1F;
                float g = 1F;
                float b = 1F;
                if (quad.m_111304_()) {
                    int color = colors.m_92577_(cell.state, world, cell.position, quad.m_111305_());
                    r = (color >> 16 & 255) / 255F;
                    g = (color >> 8 & 255) / 255F;
                    b = (color & 255) / 255F;
                }
                emitNativeQuad(pose, quad, r, g, b, 1F, OverlayTexture.f_118083_, true);
            }
        }

        /**
         * Entry point for the batched path; the brightness and light arrays from the caller are
         * ignored in favour of the precomputed ones.
         */
        @Override
        public void putBulkData(PoseStack.Pose pose, BakedQuad quad, float[] brightness, float r, float g, float b,
                                float alpha, int[] lights, int overlay, boolean color) {
            emitNativeQuad(pose, quad, r, g, b, alpha, overlay, color);
        }

        /**
         * Looks up the precomputed lighting and start vertex, then lets the default implementation
         * emit the four vertices. A quad missing from the table means the model returned other
         * objects than during nativeQuads, which aborts the capture. modelOrientation is reset in
         * finally so fluid quads and later calls start at 0.
         */
        private void emitNativeQuad(PoseStack.Pose pose, BakedQuad quad, float r, float g, float b, float alpha,
                                    int overlay, boolean color) {
            NativeQuad nativeQuad = nativeQuads.get(quad);
            if (nativeQuad == null) throw new UnsupportedOperationException("Changing model quad identity");
            modelOrientation = nativeQuad.start();
            try {
                VertexConsumer.super.putBulkData(pose, quad, nativeQuad.light().br, r, g, b, alpha,
                        nativeQuad.light().lm, overlay, color);
            } finally {
                modelOrientation = 0;
            }
        }

        /**
         * Stores the position into the vertex being filled; it is section-local because of the
         * pose translation.
         */
        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            ChunkVertexEncoder.Vertex v = vertices[count];
            v.x = (float) x;
            v.y = (float) y;
            v.z = (float) z;
            return this;
        }

        /**
         * Packs the channels with red in the low byte and alpha in the high byte.
         */
        @Override
        public VertexConsumer m_6122_(int r, int g, int b, int a) {
            vertices[count].color = r | g << 8 | b << 16 | a << 24;
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            vertices[count].u = u;
            vertices[count].v = v;
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            return this;
        }

        /**
         * Packs the two light values into one int, the first in the low 16 bits.
         */
        @Override
        public VertexConsumer m_7120_(int u, int v) {
            vertices[count].light = u | v << 16;
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            return this;
        }

        /**
         * A fixed color is rejected, which aborts capture of the cell.
         */
        @Override
        public void m_7404_(int r, int g, int b, int a) {
            throw new UnsupportedOperationException("Default model color");
        }

        @Override
        public void m_141991_() {
        }

        /**
         * Completes a vertex; every fourth call finishes a quad. A cell may hold at most MAX_CELLS
         * quads, and the global budget counts cached quads plus this cell's: with quadCount 4090
         * and 6 quads already in the cell, 4096 reaches MAX_QUADS and capture fails with
         * capacityLimited set.
         */
        @Override
        public void m_5752_() {
            if (++count != 4) return;
            count = 0;
            if (cell.quads.size() >= MAX_CELLS) throw new UnsupportedOperationException("Host quad budget");
            if (quadCount + cell.quads.size() >= MAX_QUADS) {
                cell.capacityLimited = true;
                throw new UnsupportedOperationException("Host quad budget");
            }
            int start = modelOrientation;
            // For fluid quads that span more than 0.9 in x and z and sit above the block's bottom,
            // a top surface, vertex heights are replaced by the corner heights the liquid helper
            // samples at the block center, provided it reports the same fluid type.
            if (fluidType != 0) {
                float lowX = Float.POSITIVE_INFINITY, highX = Float.NEGATIVE_INFINITY;
                float lowZ = Float.POSITIVE_INFINITY, highZ = Float.NEGATIVE_INFINITY, lowY = Float.POSITIVE_INFINITY;
                for (ChunkVertexEncoder.Vertex vertex : vertices) {
                    lowX = Math.min(lowX, vertex.x);
                    highX = Math.max(highX, vertex.x);
                    lowZ = Math.min(lowZ, vertex.z);
                    highZ = Math.max(highZ, vertex.z);
                    lowY = Math.min(lowY, vertex.y);
                }
                if (highX - lowX > .9F && highZ - lowZ > .9F && lowY > (cell.position.m_123342_() & 15) + .001F) {
                    BloodCollision.Fluid sampled = new BloodCollision.Fluid();
                    liquids.fluidAt(cell.position.m_123341_() + .5, cell.position.m_123342_() + .5,
                            cell.position.m_123343_() + .5, sampled);
                    if (sampled.type == fluidType) {
                        for (ChunkVertexEncoder.Vertex v : vertices) {
                            // A vertex in the east or south half of the block takes that corner's
                            // height; heights are world values, so the section base y is
                            // subtracted along with a 0.001 drop. For a block at y 70, section
                            // base 64, and a height of 70.875, y becomes 6.874.
                            boolean east = v.x - (cell.position.m_123341_() & 15) > .5F;
                            boolean south = v.z - (cell.position.m_123343_() & 15) > .5F;
                            v.y = (float) ((east ? (south ? sampled.h11 : sampled.h10) : (south ? sampled.h01 : sampled.h00)) -
                                    (cell.position.m_123342_() & ~15) - .001F);
                        }
                        // An alternate diagonal rotates the start by one vertex.
                        if (sampled.alternateDiagonal) start = 1;
                    }
                }
            }
            // Each quad owns its own direct buffer; vertices are written rotated by start, so
            // start 1 writes vertices 1, 2, 3, 0.
            ByteBuffer encoded = BufferUtils.createByteBuffer(STRIDE * 4);
            long pointer = MemoryUtil.memAddress(encoded);
            for (int n = 0; n < 4; n++)
                pointer = encoder.write(pointer, material, vertices[(n + start) & 3], 0);
            HostQuad quad = new HostQuad(cell, material, fluidType, encoded);
            quad.orientationShift = start;
            quad.minZ = quad.minY = quad.minX = Double.POSITIVE_INFINITY;
            quad.maxZ = quad.maxY = quad.maxX = Double.NEGATIVE_INFINITY;
            for (int n = 0; n < 4; n++) {
                for (int axis = 0; axis < 3; axis++) {
                    int origin = (axis == 0 ? cell.position.m_123341_() : axis == 1 ?
                            cell.position.m_123342_() : cell.position.m_123343_()) & ~15;
                    // Positions are decoded back from the encoded shorts so they match the
                    // quantized values the GPU sees: short / 2048 − 8 plus the section origin. A
                    // short of 20480 in a section at 64 gives 64 + 10 − 8 = 66.
                    quad.positions[n * 3 + axis] = origin + (encoded.getShort(n * STRIDE + axis * 2) & 0xFFFF)
                            / 2048.0 - 8;
                }
                quad.minX = Math.min(quad.minX, quad.position(n, 0));
                quad.maxX = Math.max(quad.maxX, quad.position(n, 0));
                quad.minY = Math.min(quad.minY, quad.position(n, 1));
                quad.maxY = Math.max(quad.maxY, quad.position(n, 1));
                quad.minZ = Math.min(quad.minZ, quad.position(n, 2));
                quad.maxZ = Math.max(quad.maxZ, quad.position(n, 2));
            }
            cell.quads.add(quad);
        }
    }

    /**
     * Called while a terrain pass has its shader program bound. It builds or reuses a replay
     * program for that host program, appends every cached quad for this pass not yet replayed this
     * frame to INPUT and replays them; the main pass also appends the probe vertices. Shadow
     * passes proceed even though available() excludes them, while main passes stop after
     * MAX_PROJECTIONS replays.
     */
    public static void terrain(TerrainRenderPass pass, org.joml.Matrix4fc projection, org.joml.Matrix4fc modelView) {
        boolean shadow = ShadowRenderingState.areShadowsCurrentlyBeingRendered();
        if (world == null || resolving || !shadow && (!available() || projectionCount >= MAX_PROJECTIONS)) return;
        // While shader preparation is under way, passes run only when preparation is currently
        // allowed.
        if (BloodParticleHandler.preparingShaders() && !BloodParticleHandler.shaderPreparationAllowed()) return;
        long nextGeneration = ShaderAdapters.generation();
        int options = (ShaderPipeline.waterRenderingEnabled() ? 1 : 0) |
                (ShaderPipeline.glassRenderingEnabled() ? 2 : 0);
        // A new adapter generation or different water/glass options mean every pass must be
        // prepared again.
        if (preparedGeneration != nextGeneration || preparedOptions != options) {
            PREPARED_PASSES.clear();
            preparedGeneration = nextGeneration;
            preparedOptions = options;
        }
        int prepared = PREPARED_PASSES.getOrDefault(pass, 0);
        int kind = shadow ? 2 : 1;
        boolean first = (prepared & kind) == 0;
        // Without cells or a probe request there is nothing to replay; the pass then continues
        // only to prepare programs: on its first sighting of this kind, or for the water pass
        // while preparation is running.
        boolean active = !CELLS.isEmpty() || projectionRequested;
        // The main translucent pass is observed as the water program when water or glass rendering is enabled.
        boolean water = !shadow && pass == DefaultTerrainRenderPasses.TRANSLUCENT && options != 0;
        if (!active && (!BloodParticleHandler.shaderPreparationAllowed() ||
                !first && (!water || !BloodParticleHandler.preparingShaders()))) return;
        int source = glGetInteger(GL_CURRENT_PROGRAM);
        // No program bound means there is no shader to replay.
        if (source == 0) return;
        if (water) {
            ShaderAdapters.current().observeWater(source);
            if (first) ShaderWaterDepthProgram.prepareNativeProgram(source);
        }
        ReplayProgram program = PROGRAMS.get(source);
        // A program that cannot be replayed is cached as unusable and logged once, so later passes
        // return at the id check without retrying.
        if (program == null) {
            try {
                program = new ReplayProgram(source);
            } catch (RuntimeException unsupported) {
                warn(unsupported.getMessage());
                program = ReplayProgram.unusable(source);
            }
            PROGRAMS.put(source, program);
        }
        // Marked only after the program is cached, so preparation for this pass kind happens once
        // per generation and options.
        if (first) PREPARED_PASSES.put(pass, prepared | kind);
        if (!active || program.id == 0) return;
        List<HostQuad> submitted = shadow ? SHADOW_SUBMITTED : SUBMITTED;
        int initial = submitted.size();
        // The matrices of this pass are set before appending, since append copies the
        // projection-view into each main-pass quad.
        REPLAY.matrices(projection, modelView);
        INPUT.clear();
        for (Cell cell : CELLS.values()) {
            // Invalid cells and cells not queried within the last 2 frames are skipped.
            if (!cell.valid || frame - cell.touched > 2) continue;
            ReplayGroup group = cell.replayGroup(pass);
            if (group != null) group.append(INPUT, REPLAY, submitted, shadow, frame,
                    cell.position.m_123341_(), cell.position.m_123342_(), cell.position.m_123343_(),
                    MAX_QUADS);
        }
        // Nothing to replay unless the projection probe is still needed.
        if (submitted.size() == initial && (shadow || !projectionRequested || projectionCount > 0)) return;
        // The probe is placed right after this pass's quads; replay draws it at that offset.
        if (!shadow) {
            PROBE_INPUT.clear();
            INPUT.put(PROBE_INPUT);
        }
        INPUT.flip();
        // Shadow ownership requires a single fragment stage that leaves depth unmodified.
        boolean ownershipSafe = shadow && program.shadowDepthSafe &&
                ShaderShadowOwners.rasterDepthUnmodified();
        // On failure the entries appended in this call are removed, so list indices keep matching
        // feedback slots and the quads are picked again in a later pass.
        if (!replay(program, initial, submitted, shadow, ownershipSafe)) submitted.subList(initial, submitted.size()).clear();
    }

    /**
     * Splits a cell's quads by terrain pass, in the order each pass first appears, so terrain can
     * fetch one pass's quads with a linear scan over a few groups.
     */
    static final class ReplayGroups {
        private final ReplayGroup[] groups;

        ReplayGroups(List<HostQuad> source) {
            List<TerrainRenderPass> passes = new ArrayList<>();
            for (HostQuad quad : source) {
                boolean found = false;
                for (TerrainRenderPass pass : passes) {
                    if (pass == quad.material.pass) {
                        found = true;
                        break;
                    }
                }
                if (!found) passes.add(quad.material.pass);
            }
            groups = new ReplayGroup[passes.size()];
            for (int i = 0; i < groups.length; i++)
                groups[i] = new ReplayGroup(source, passes.get(i));
        }

        ReplayGroup find(TerrainRenderPass pass) {
            for (ReplayGroup group : groups)
                if (group.pass == pass) return group;
            return null;
        }

        /**
         * Bytes held by the concatenated vertex caches built so far.
         */
        long cachedBytes() {
            long bytes = 0L;
            for (ReplayGroup group : groups)
                if (group.vertices != null) bytes += group.vertices.length;
            return bytes;
        }
    }

    /**
     * A cell's quads for one pass in capture order, plus a lazily built concatenation of their
     * encoded vertices.
     */
    static final class ReplayGroup {
        private final TerrainRenderPass pass;
        private final HostQuad[] quads;
        private byte[] vertices;

        ReplayGroup(List<HostQuad> source, TerrainRenderPass pass) {
            this.pass = pass;
            int count = 0;
            for (HostQuad quad : source) if (quad.material.pass == pass) count++;
            quads = new HostQuad[count];
            int next = 0;
            for (HostQuad quad : source)
                if (quad.material.pass == pass) quads[next++] = quad;
        }

        /**
         * Appends the quads not yet replayed this frame in this pass kind, stopping at limit,
         * records each one's index and section origin, and copies their vertices into input in the
         * same order. Main-pass quads also get a copy of the replay's projection-view. Because
         * capturedFrame and shadowFrame are only set after a successful replay, quads from a
         * failed replay are selected again later.
         */
        void append(ByteBuffer input, ReplayLayout layout, List<HostQuad> submitted, boolean shadow,
                    long frame, int x, int y, int z, int limit) {
            int initial = submitted.size();
            for (HostQuad quad : quads) {
                if ((shadow ? quad.shadowFrame : quad.capturedFrame) == frame ||
                        submitted.size() >= limit) continue;
                int index = submitted.size();
                layout.region(index, x, y, z);
                if (shadow) quad.shadowIndex = index;
                else {
                    quad.feedbackIndex = index;
                    quad.projectionView.set(layout.projectionView);
                }
                submitted.add(quad);
            }
            int selected = submitted.size() - initial;
            if (selected == 0) return;
            // When every quad is selected and there is more than one, the concatenated bytes are
            // built once and copied in a single put; single-quad groups never build the cache.
            if (selected == quads.length && selected > 1) {
                if (vertices == null) {
                    vertices = new byte[quads.length * 4 * STRIDE];
                    for (int i = 0; i < quads.length; i++) {
                        ByteBuffer source = quads[i].vertices;
                        // Each quad buffer's position is reset after reading so it stays at 0 for
                        // the next reader.
                        source.position(0).limit(4 * STRIDE);
                        source.get(vertices, i * 4 * STRIDE, 4 * STRIDE);
                        source.position(0);
                    }
                }
                input.put(vertices);
                return;
            }
            // Partial selection: the skip test and the count limit mirror the selection loop, so
            // the bytes follow exactly the quads added to submitted.
            int copied = 0;
            for (int i = 0; i < quads.length && copied < selected; i++) {
                HostQuad quad = quads[i];
                if ((shadow ? quad.shadowFrame : quad.capturedFrame) == frame) continue;
                if (vertices == null) {
                    quad.vertices.position(0).limit(4 * STRIDE);
                    input.put(quad.vertices);
                    quad.vertices.position(0);
                } else {
                    input.put(vertices, i * 4 * STRIDE, 4 * STRIDE);
                }
                copied++;
            }
        }
    }

    // Section origin of each submitted quad and the matrices of the current replay.
    static final class ReplayLayout {
        final Matrix4f projectionView = new Matrix4f();
        final Matrix4f inverse = new Matrix4f();
        private final int[] origins;

        ReplayLayout(int capacity) {
            origins = new int[capacity * 3];
        }

        /**
         * Multiplies projection by model-view and keeps its inverse for the projection slot
         * recorded in replay.
         */
        void matrices(org.joml.Matrix4fc projection, org.joml.Matrix4fc modelView) {
            projectionView.set(projection).mul(modelView);
            inverse.set(projectionView).invert();
        }

        /**
         * Stores the section origin; & ~15 floors toward negative infinity, so x = −1 gives −16
         * and x = 17 gives 16.
         */
        void region(int index, int x, int y, int z) {
            int offset = index * 3;
            origins[offset] = x & ~15;
            origins[offset + 1] = y & ~15;
            origins[offset + 2] = z & ~15;
        }

        int origin(int index, int axis) {
            return origins[index * 3 + axis];
        }

        /**
         * Returns the end of the run of consecutive indices sharing start's origin; with origins
         * A, A, B and start 0 it returns 2. replay issues one draw per run with a single region
         * uniform.
         */
        int end(int start, int size) {
            int offset = start * 3, end = start + 1;
            int x = origins[offset], y = origins[offset + 1], z = origins[offset + 2];
            while (end < size) {
                int next = end * 3;
                if (origins[next] != x || origins[next + 1] != y || origins[next + 2] != z) break;
                end++;
            }
            return end;
        }
    }

    /**
     * canonicalInverse comes from the replay matrices, while nativeProjection and nativeInverse
     * are calibrated from the probe output in resolve; valid is false when calibration fails.
     */
    private static final class Projection {
        final Matrix4f canonicalInverse = new Matrix4f();
        final Matrix4f nativeProjection = new Matrix4f();
        final Matrix4f nativeInverse = new Matrix4f();
        boolean valid;
    }

    /**
     * Encodes the eight probe points in the same vertex layout as captured quads, with positions
     * stored as (p + 8) × 2048 to mirror the decoding in Collector and the remaining attributes
     * filled with fixed values at the offsets attributes() declares.
     */
    private static ByteBuffer projectionVertices() {
        ByteBuffer result = BufferUtils.createByteBuffer(STRIDE * 8);
        for (int i = 0; i < 8; i++) {
            int offset = i * STRIDE;
            for (int axis = 0; axis < 3; axis++)
                result.putShort(offset + axis * 2, (short) ((ShaderGpuMotion.PROBES[i][axis] + 8F) * 2048F));
            result.putInt(offset + 8, 0xFFFFFFFF);
            for (int uv : new int[]{12, 14, 20, 22}) result.putShort(offset + uv, (short) 0x8000);
            result.putShort(offset + 16, (short) 240).putShort(offset + 18, (short) 240);
            result.put(offset + 24, (byte) 127).put(offset + 27, (byte) 127).put(offset + 29, (byte) 127);
            result.putShort(offset + 32, (short) 0xFFFF).putShort(offset + 34, (short) 0xFFFF);
        }
        return result;
    }

    /**
     * Runs the replay program over INPUT with rasterization discarded and transform feedback
     * capturing one gl_Position per vertex, drawn as points. Main passes write from slot first
     * onward and then draw the eight probe vertices into the next probe slot; shadow passes write
     * into the region after the probes. Returns false when transform feedback is already active or
     * any step throws, and in every case restores the host's program, bindings, attribute values
     * and discard state.
     */
    private static boolean replay(ReplayProgram program, int first, List<HostQuad> submitted,
                                  boolean shadow, boolean ownershipSafe) {
        // The GL 4.0 query tells whether the host is in the middle of transform feedback, in which
        // case starting another is not attempted.
        if (GL.getCapabilities().OpenGL40 && glGetBoolean(GL40.GL_TRANSFORM_FEEDBACK_BUFFER_ACTIVE)) return false;
        // Host bindings, including the indexed feedback binding with its range, are saved for the
        // finally block.
        int priorVao = glGetInteger(GL_VERTEX_ARRAY_BINDING);
        int priorArray = glGetInteger(GL_ARRAY_BUFFER_BINDING);
        int priorFeedback = glGetInteger(GL_TRANSFORM_FEEDBACK_BUFFER_BINDING);
        int priorIndexed = GL30.glGetIntegeri(GL_TRANSFORM_FEEDBACK_BUFFER_BINDING, 0);
        long priorStart = GL32.glGetInteger64i(GL_TRANSFORM_FEEDBACK_BUFFER_START, 0);
        long priorSize = GL32.glGetInteger64i(GL_TRANSFORM_FEEDBACK_BUFFER_SIZE, 0);
        boolean discarded = glIsEnabled(GL_RASTERIZER_DISCARD);
        boolean begun = false;
        try {
            // Checked while the host's vertex array is still bound, so it sees the host's enabled
            // arrays.
            program.attributeState.validateNativeConstants();
            if (vao == 0) {
                vao = GL30.glGenVertexArrays();
                inputBuffer = GL15.glGenBuffers();
                feedbackBuffer = GL15.glGenBuffers();
            }
            GL30.glBindVertexArray(vao);
            glBindBuffer(GL_ARRAY_BUFFER, inputBuffer);
            glBufferData(GL_ARRAY_BUFFER, INPUT, GL_STREAM_DRAW);
            // The vao is shared, so attribute pointers are reconfigured only when the program
            // changes, after disabling the previous program's arrays.
            if (vaoProgram != program) {
                if (vaoProgram != null) vaoProgram.attributeState.disable();
                program.attributes();
                vaoProgram = program;
            }
            // Constant attributes read their current value rather than an array; the current
            // values of all attributes are captured so restore can put them back after the draw.
            program.attributeState.disableConstants();
            program.attributeState.capture();
            glBindBuffer(GL_TRANSFORM_FEEDBACK_BUFFER, feedbackBuffer);
            // Storage is allocated once per frame at FEEDBACK_VERTICES × 16 bytes; later replays
            // in the same frame write disjoint ranges of it.
            if (feedbackFrame != frame) {
                glBufferData(GL_TRANSFORM_FEEDBACK_BUFFER, FEEDBACK_VERTICES * 16L,
                        GL_STREAM_READ);
                feedbackFrame = frame;
            }
            glUseProgram(program.id);
            program.uniforms.copy();
            glEnable(GL_RASTERIZER_DISCARD);
            if (submitted.size() > first) {
                // Each quad is 4 vertices × 16 bytes = 64 bytes. Shadow output starts at
                // SHADOW_FIRST × 16; with first = 10 the shadow range begins at 264192 + 640 =
                // 264832.
                GL30.glBindBufferRange(GL_TRANSFORM_FEEDBACK_BUFFER, 0, feedbackBuffer,
                        (shadow ? SHADOW_FIRST * 16L : 0L) + first * 64L,
                        (submitted.size() - first) * 64L);
                GL30.glBeginTransformFeedback(GL_POINTS);
                begun = true;
                // One draw per run of quads sharing a section; the region uniform is the section
                // origin relative to the camera, and the vertex offset counts from index first
                // because INPUT begins there.
                for (int start = first; start < submitted.size(); ) {
                    int end = REPLAY.end(start, submitted.size());
                    glUniform3f(program.region, (float) (REPLAY.origin(start, 0) - camera.f_82479_),
                            (float) (REPLAY.origin(start, 1) - camera.f_82480_),
                            (float) (REPLAY.origin(start, 2) - camera.f_82481_));
                    glDrawArrays(GL_POINTS, (start - first) * 4, (end - start) * 4);
                    start = end;
                }
                GL30.glEndTransformFeedback();
                begun = false;
            }
            // Shadow quads are stamped, and when ownership is safe each cell gets one owner id per
            // frame, numbered from 1 in replay order. Host data is marked stale so prepareGpu
            // uploads the new shadow indices.
            if (shadow) {
                for (int q = first; q < submitted.size(); q++) {
                    HostQuad quad = submitted.get(q);
                    quad.shadowFrame = frame;
                    quad.ownerCapturedFrame = ownershipSafe ? frame : Long.MIN_VALUE;
                    if (ownershipSafe && quad.cell.ownerFrame != frame) {
                        quad.cell.ownerFrame = frame;
                        quad.cell.shadowOwner = ++shadowOwnerCount;
                    }
                }
                ShaderShadowOwners.invalidate();
                hostDataFrame = Long.MIN_VALUE;
                return true;
            }
            // The probe slot for this replay: with two earlier replays it starts at vertex 16384 +
            // 16 = 16400 and occupies 8 × 16 = 128 bytes.
            int probe = PROBE_FIRST + projectionCount * 8;
            GL30.glBindBufferRange(GL_TRANSFORM_FEEDBACK_BUFFER, 0, feedbackBuffer,
                    probe * 16L, 128L);
            // Probe points use a zero region offset.
            glUniform3f(program.region, 0F, 0F, 0F);
            GL30.glBeginTransformFeedback(GL_POINTS);
            begun = true;
            // The probe vertices follow this pass's quads in INPUT.
            glDrawArrays(GL_POINTS, (SUBMITTED.size() - first) * 4, 8);
            GL30.glEndTransformFeedback();
            begun = false;
            PROJECTIONS[projectionCount].canonicalInverse.set(REPLAY.inverse);
            projectionCount++;
            // Quads are marked captured only after the probe draw, so each knows which projection
            // slot calibrates it.
            for (int q = first; q < SUBMITTED.size(); q++) {
                HostQuad quad = SUBMITTED.get(q);
                quad.probeIndex = probe;
                quad.capturedFrame = frame;
            }
            return true;
        } catch (RuntimeException failure) {
            warn("Replay failed: " + failure.getMessage());
            return false;
        } finally {
            // Ends feedback if an exception left it running, before anything else is restored.
            if (begun) GL30.glEndTransformFeedback();
            program.attributeState.restore();
            if (!discarded) glDisable(GL_RASTERIZER_DISCARD);
            glUseProgram(program.source);
            // A prior range binding is restored with its range; otherwise the base binding,
            // possibly 0.
            if (priorIndexed != 0 && priorSize > 0L)
                GL30.glBindBufferRange(GL_TRANSFORM_FEEDBACK_BUFFER, 0, priorIndexed,
                        priorStart, priorSize);
            else
                GL30.glBindBufferBase(GL_TRANSFORM_FEEDBACK_BUFFER, 0, priorIndexed);
            glBindBuffer(GL_TRANSFORM_FEEDBACK_BUFFER, priorFeedback);
            GL30.glBindVertexArray(priorVao);
            glBindBuffer(GL_ARRAY_BUFFER, priorArray);
        }
    }

    /**
     * Reads the main-pass feedback back to the CPU and fills clip and deformed for every quad
     * replayed this frame. It returns early when already resolved for this frame and count, when
     * unavailable, before any replay or with nothing submitted, and when called reentrantly. If no
     * captured quad is still unresolved, only the memo is updated.
     */
    public static void resolve() {
        if (resolvedFrame == frame && resolvedCount == SUBMITTED.size() || !available() ||
                feedbackBuffer == 0 || SUBMITTED.isEmpty() || resolving) return;
        boolean pending = false;
        for (HostQuad quad : SUBMITTED)
            pending |= quad.capturedFrame == frame && quad.resolvedFrame != frame;
        if (!pending) {
            resolvedFrame = frame;
            resolvedCount = SUBMITTED.size();
            return;
        }
        resolving = true;
        int previous = glGetInteger(GL_COPY_READ_BUFFER);
        try {
            glBindBuffer(GL_COPY_READ_BUFFER, feedbackBuffer);
            // Reads from offset 0 up to the last used probe slot, which covers every main-pass
            // quad; with 2 projections that is (16384 + 16) × 4 floats.
            OUTPUT.clear().limit((PROBE_FIRST + projectionCount * 8) * 4);
            GL15.glGetBufferSubData(GL_COPY_READ_BUFFER, 0, OUTPUT);
            readbacks++;
            // Each projection slot is calibrated from its eight probe outputs.
            for (int i = 0; i < projectionCount; i++) {
                Projection projection = PROJECTIONS[i];
                projection.valid = ShaderGpuMotion.calibrate(OUTPUT, (PROBE_FIRST + i * 8) * 4,
                        projection.nativeProjection, projection.nativeInverse);
            }
            Vector4f point = new Vector4f();
            for (HostQuad quad : SUBMITTED) {
                if (quad.capturedFrame != frame || !quad.valid()) continue;
                // The quad's projection slot is (probeIndex − PROBE_FIRST) / 8, so probe 16400
                // maps to slot 2; quads whose slot failed calibration stay unresolved.
                Projection projection = PROJECTIONS[(quad.probeIndex - PROBE_FIRST) / 8];
                if (!projection.valid) continue;
                quad.resolvedProjection.set(projection.nativeProjection);
                boolean valid = true;
                for (int v = 0; v < 4; v++) {
                    // Each quad's vertices start at feedbackIndex × 4, each vertex 4 floats:
                    // feedbackIndex 5, vertex 2 begins at float (20 + 2) × 4 = 88.
                    int base = (quad.feedbackIndex * 4 + v) * 4;
                    for (int axis = 0; axis < 4; axis++) {
                        float value = OUTPUT.get(base + axis);
                        quad.clip[v * 4 + axis] = value;
                        valid &= Float.isFinite(value);
                    }
                    // Clip coordinates are mapped back with the calibrated inverse, divided by w
                    // and offset by the camera to give world positions; w near zero or any
                    // non-finite value leaves the quad unresolved.
                    projection.nativeInverse.transform(point.set(quad.clip[v * 4], quad.clip[v * 4 + 1],
                            quad.clip[v * 4 + 2], quad.clip[v * 4 + 3]));
                    valid &= Float.isFinite(point.w) && Math.abs(point.w) > 1e-10F;
                    quad.deformed[v * 3] = point.x / point.w + camera.f_82479_;
                    quad.deformed[v * 3 + 1] = point.y / point.w + camera.f_82480_;
                    quad.deformed[v * 3 + 2] = point.z / point.w + camera.f_82481_;
                    for (int axis = 0; axis < 3; axis++) valid &= Double.isFinite(quad.deformed[v * 3 + axis]);
                }
                if (valid) quad.resolvedFrame = frame;
            }
            // The memo is updated even if some quads were skipped, so they are not retried this
            // frame unless more quads are submitted.
            resolvedFrame = frame;
            resolvedCount = SUBMITTED.size();
        } finally {
            glBindBuffer(GL_COPY_READ_BUFFER, previous);
            resolving = false;
        }
    }

    /**
     * A copy of a host terrain program's vertex stage alone, linked to capture gl_Position through
     * transform feedback, together with the uniform copier and attribute state needed to replay
     * with the host's inputs. An id of 0 marks a host program that cannot be replayed.
     */
    private static final class ReplayProgram {
        final int source;
        final int id;
        final int region;
        final ShaderUniforms uniforms;
        final AttributeState attributeState;
        final boolean shadowDepthSafe;

        /**
         * Placeholder for a host program that cannot be replayed; the boolean only separates this
         * constructor from the building one.
         */
        private ReplayProgram(int source, boolean unused) {
            this.source = source;
            region = 0;
            id = 0;
            uniforms = null;
            attributeState = null;
            shadowDepthSafe = false;
        }

        static ReplayProgram unusable(int source) {
            return new ReplayProgram(source, true);
        }

        /**
         * Accepts host programs with 1 to 8 attached shaders made of vertex and fragment stages
         * only; any other stage type is rejected. The first vertex shader is checked with
         * replaySafe and attached to a new program that binds each host attribute to its host
         * location, captures gl_Position interleaved and must link and expose u_RegionOffset. Any
         * failure throws, and the finally block deletes the half-built program.
         */
        ReplayProgram(int source) {
            this.source = source;
            int next = 0;
            try {
                int count = glGetProgrami(source, GL_ATTACHED_SHADERS);
                if (count < 1 || count > 8) throw new UnsupportedOperationException("Unavailable terrain shader stages");
                IntBuffer attached = BufferUtils.createIntBuffer(count);
                GL20.glGetAttachedShaders(source, null, attached);
                int vertex = 0, fragments = 0;
                boolean fragmentDepthSafe = true;
                for (int i = 0; i < count; i++) {
                    int type = glGetShaderi(attached.get(i), GL_SHADER_TYPE);
                    if (type == GL_VERTEX_SHADER && vertex == 0) vertex = attached.get(i);
                    else if (type == GL_FRAGMENT_SHADER) {
                        fragments++;
                        try {
                            fragmentDepthSafe &= ShaderShadowOwners.fragmentDepthUnmodified(
                                    glGetShaderSource(attached.get(i)));
                        } catch (RuntimeException unavailable) {
                            fragmentDepthSafe = false;
                        }
                    } else throw new UnsupportedOperationException("Additional terrain processing stage");
                }
                shadowDepthSafe = fragments == 1 && fragmentDepthSafe;
                if (vertex == 0) throw new UnsupportedOperationException("No terrain vertex program");
                String code = glGetShaderSource(vertex);
                if (!replaySafe(code))
                    throw new UnsupportedOperationException("Terrain program requires original draw IDs or writable GPU storage");
                next = glCreateProgram();
                // The host's shader object is attached as is; GL lets one shader belong to several
                // programs.
                glAttachShader(next, vertex);
                int attributes = glGetProgrami(source, GL_ACTIVE_ATTRIBUTES);
                // Binding the host's attribute locations keeps the relinked program reading the
                // same attribute slots as the host.
                for (int i = 0; i < attributes; i++) {
                    String name = glGetActiveAttrib(source, i,
                            Math.max(1, glGetProgrami(source, GL_ACTIVE_ATTRIBUTE_MAX_LENGTH)),
                            BufferUtils.createIntBuffer(1), BufferUtils.createIntBuffer(1));
                    int location = glGetAttribLocation(source, name);
                    if (location >= 0) GL20.glBindAttribLocation(next, location, name);
                }
                GL30.glTransformFeedbackVaryings(next, new CharSequence[]{"gl_Position"},
                        GL_INTERLEAVED_ATTRIBS);
                glLinkProgram(next);
                if (glGetProgrami(next, GL_LINK_STATUS) == 0)
                    throw new UnsupportedOperationException("Terrain replay link failed: " +
                            glGetProgramInfoLog(next));
                region = glGetUniformLocation(next, "u_RegionOffset");
                if (region < 0) throw new UnsupportedOperationException("Unknown terrain coordinate layout");
                attributeState = validateAttributes(next);
                uniforms = new ShaderUniforms(source, next);
                // Ownership passes to the field; clearing next keeps finally from deleting the
                // finished program.
                id = next;
                next = 0;
            } finally {
                if (next != 0) glDeleteProgram(next);
            }
        }

        /**
         * Rejects any active attribute outside the supported set or declared as an array, and
         * sorts each into float (0), signed int (1) or unsigned int (2) by its GL type; the vector
         * type ranges rely on the contiguous GL enum values for vec2 to vec4.
         */
        private static AttributeState validateAttributes(int program) {
            int count = glGetProgrami(program, GL_ACTIVE_ATTRIBUTES);
            int[] locations = new int[count];
            int[] kinds = new int[count];
            boolean[] constants = new boolean[count];
            Set<String> supported = Set.of("a_PosId", "a_Color", "a_TexCoord", "a_LightCoord",
                    "mc_midTexCoord", "at_tangent", "iris_Normal", "mc_Entity", "at_midBlock");
            IntBuffer size = BufferUtils.createIntBuffer(1);
            IntBuffer type = BufferUtils.createIntBuffer(1);
            for (int i = 0; i < count; i++) {
                String name = glGetActiveAttrib(program, i,
                        Math.max(1, glGetProgrami(program, GL_ACTIVE_ATTRIBUTE_MAX_LENGTH)), size, type);
                // A scalar int blockEntityId is accepted and treated as a constant attribute.
                constants[i] = name.equals("blockEntityId") && type.get(0) == GL_INT;
                if (!supported.contains(name) && !constants[i] || size.get(0) != 1)
                    throw new UnsupportedOperationException("Unknown terrain attribute " + name);
                locations[i] = glGetAttribLocation(program, name);
                int valueType = type.get(0);
                if (valueType == GL_FLOAT || valueType >= GL_FLOAT_VEC2 && valueType <= GL_FLOAT_VEC4) kinds[i] = 0;
                else if (valueType == GL_INT || valueType >= GL_INT_VEC2 && valueType <= GL_INT_VEC4) kinds[i] = 1;
                else if (valueType == GL_UNSIGNED_INT || valueType >= GL_UNSIGNED_INT_VEC2 && valueType <= GL_UNSIGNED_INT_VEC4) kinds[i] = 2;
                else throw new UnsupportedOperationException("Unknown terrain attribute type: " + name);
            }
            return new AttributeState(locations, kinds, constants);
        }

        /**
         * a_PosId and a_LightCoord are fed as integers; the others convert to float, normalized
         * where the flag is set.
         */
        void attributes() {
            // Layout of the 40-byte encoded terrain vertex.
            attribute("a_PosId", 4, GL_UNSIGNED_SHORT, false, true, 0);
            attribute("a_Color", 4, GL_UNSIGNED_BYTE, true, false, 8);
            attribute("a_TexCoord", 2, GL_UNSIGNED_SHORT, false, false, 12);
            attribute("a_LightCoord", 2, GL_UNSIGNED_SHORT, false, true, 16);
            attribute("mc_midTexCoord", 2, GL_UNSIGNED_SHORT, false, false, 20);
            attribute("at_tangent", 4, GL_BYTE, true, false, 24);
            attribute("iris_Normal", 3, GL_BYTE, true, false, 28);
            attribute("mc_Entity", 2, GL_SHORT, false, false, 32);
            attribute("at_midBlock", 4, GL_BYTE, false, false, 36);
        }

        private void attribute(String name, int size, int type, boolean normalized, boolean integer,
                               long offset) {
            int location = glGetAttribLocation(id, name);
            // Attributes the replay program does not use are skipped.
            if (location < 0) return;
            glEnableVertexAttribArray(location);
            if (integer) glVertexAttribIPointer(location, size, type, STRIDE, offset);
            else glVertexAttribPointer(location, size, type, normalized, STRIDE, offset);
        }
    }

    /**
     * Per-attribute location, kind and constant flag from validateAttributes, plus the four
     * components of each current attribute value stored as raw int bits so float and integer
     * values share one array.
     */
    private static final class AttributeState {
        final int[] locations;
        final int[] kinds;
        final int[] values;
        final boolean[] constants;
        final FloatBuffer floats = BufferUtils.createFloatBuffer(4);
        final IntBuffer integers = BufferUtils.createIntBuffer(4);
        int captured;

        AttributeState(int[] locations, int[] kinds, boolean[] constants) {
            this.locations = locations;
            this.kinds = kinds;
            this.constants = constants;
            values = new int[locations.length * 4];
        }

        /**
         * If the host's bound vertex array feeds a constant attribute from an array, the replay
         * could not reproduce it, so the replay is refused.
         */
        void validateNativeConstants() {
            for (int i = 0; i < locations.length; i++) {
                if (constants[i] && locations[i] >= 0 &&
                        glGetVertexAttribi(locations[i], GL_VERTEX_ATTRIB_ARRAY_ENABLED) != 0)
                    throw new UnsupportedOperationException("Terrain blockEntityId requires an unrecorded vertex array");
            }
        }

        /**
         * With the array disabled in the replay vao, the shader reads the attribute's current
         * value instead.
         */
        void disableConstants() {
            for (int i = 0; i < locations.length; i++)
                if (constants[i] && locations[i] >= 0) glDisableVertexAttribArray(locations[i]);
        }

        /**
         * Used when another program takes over the shared vao.
         */
        void disable() {
            for (int location : locations)
                if (location >= 0) glDisableVertexAttribArray(location);
        }

        /**
         * Saves the current value of each attribute at a location above 0, using the getter that
         * matches its kind; captured tracks how far it got so restore only touches saved entries.
         */
        void capture() {
            captured = 0;
            for (int i = 0; i < locations.length; i++) {
                int location = locations[i];
                if (location > 0) {
                    if (kinds[i] == 0) {
                        floats.clear();
                        GL20.glGetVertexAttribfv(location, GL_CURRENT_VERTEX_ATTRIB, floats);
                        for (int component = 0; component < 4; component++)
                            values[i * 4 + component] = Float.floatToRawIntBits(floats.get(component));
                    } else {
                        integers.clear();
                        if (kinds[i] == 2)
                            GL30.glGetVertexAttribIuiv(location, GL_CURRENT_VERTEX_ATTRIB, integers);
                        else GL30.glGetVertexAttribIiv(location, GL_CURRENT_VERTEX_ATTRIB, integers);
                        for (int component = 0; component < 4; component++)
                            values[i * 4 + component] = integers.get(component);
                    }
                }
                captured = i + 1;
            }
        }

        /**
         * Writes back each saved value with the setter for its kind and resets captured, so a
         * second restore does nothing.
         */
        void restore() {
            for (int i = 0; i < captured; i++) {
                int location = locations[i];
                if (location > 0) {
                    int offset = i * 4, x = values[offset], y = values[offset + 1];
                    int z = values[offset + 2], w = values[offset + 3];
                    if (kinds[i] == 2) GL30.glVertexAttribI4ui(location, x, y, z, w);
                    else if (kinds[i] == 1) GL30.glVertexAttribI4i(location, x, y, z, w);
                    else GL20.glVertexAttrib4f(location, Float.intBitsToFloat(x), Float.intBitsToFloat(y),
                            Float.intBitsToFloat(z), Float.intBitsToFloat(w));
                }
            }
            captured = 0;
        }
    }

    /**
     * Decides whether a vertex shader can be replayed. Sources that are null or over 1 << 20
     * characters fail, comments are stripped before the scan, and a source with no unsafe match
     * passes without compiling. The compile check below passes, for example, when gl_VertexID only
     * appears inside an #ifdef block whose macro is not defined.
     */
    private static boolean replaySafe(String source) {
        if (source == null || source.length() > 1 << 20) return false;
        String visible = source.replaceAll("(?s)/\\*.*?\\*/|//[^\\r\\n]*", " ");
        // A macro may hide an unsupported identifier from the original-source scan.
        if (visible.contains("##")) return false;
        if (!UNSAFE.matcher(visible).find()) return true;
        // Replace each match with an unknown identifier; the shader only compiles if none of them was really used.
        String marker = "extraGoreUnsupportedReplay";
        while (source.contains(marker)) marker += "X";
        // Matches are replaced in the original source, comments included, so the probe compiles
        // with the same preprocessing as the host shader.
        String probeSource = UNSAFE.matcher(source).replaceAll(marker);
        int probe = glCreateShader(GL_VERTEX_SHADER);
        try {
            glShaderSource(probe, probeSource);
            glCompileShader(probe);
            return glGetShaderi(probe, GL_COMPILE_STATUS) != 0;
        } finally {
            // The probe shader is deleted whatever the compile result.
            glDeleteShader(probe);
        }
    }
}
