/*
 * Captures where an OptiFine terrain shader moves each vertex, by running the same vertices
 * through a copy of its program with transform feedback. When OptiFine links a terrain program,
 * linked builds a clone that shares its shaders and records gl_Position. For each terrain layer,
 * beginTerrainLayer and preparedTerrainLayer hand a Replay to the registered TerrainListener,
 * whose add and submit calls draw the collected quads as points through the clone into one
 * FrameFeedback buffer per frame. The captured clip-space positions are read back in mesh order
 * through resolve, or exposed on the GPU through prepareGpu, positionTexture and feedbackIndex.
 * All state is static, and the frame and generation counters decide whether a capture still
 * belongs to the current frame and shader setup.
 */
package com.galvevo.extragore.compatibility.optifine;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.entity.Entity;
import net.minecraft.util.BlockRenderLayer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.ContextCapabilities;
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
import org.lwjgl.opengl.GL43;
import org.lwjgl.opengl.GLContext;

/** Runs OptiFine terrain vertices through their shader program with transform feedback to capture the displaced positions. */
public final class BloodShaderMotion {
    private BloodShaderMotion(){}

    public static final int VERTEX_BYTES = 56; // Size of one OptiFine terrain vertex.
    /**
     * Capacity per replay and per frame; 16,384 vertices exactly fill a 128 by 128 texture, and
     * the feedback buffer holds 16,384 vec4 values of 16 bytes each, which is why the upload code
     * works in rows of 128.
     */
    public static final int MAX_VERTICES = 16_384;
    /**
     * Identifiers that depend on the original draw call or that write GPU storage; replaySafe
     * searches for them after removing comments. The optional ARB or EXT suffix covers extension
     * spellings, and imageAtomic\w* matches every imageAtomic function name.
     */
    private static final Pattern NON_REPLAYABLE = Pattern.compile(
            "\\b(gl_(VertexID|InstanceID|PrimitiveID|DrawID|BaseVertex|BaseInstance)(ARB|EXT)?|"
                    + "buffer|atomic_uint|imageStore|imageAtomic\\w*)\\b");
    private static final Logger LOG = LogManager.getLogger("ExtraGore shader motion");
    /**
     * Feedback clones keyed by the OptiFine source program id; terrainLayer looks them up with the
     * id read from the activeProgramID field.
     */
    private static final Map<Integer, Program> PROGRAMS = new HashMap<>();
    /**
     * Reasons already logged by report, so each distinct message appears once until reset clears
     * the set.
     */
    private static final Set<String> REPORTED = new HashSet<>();
    /**
     * Scratch buffers shared by every Uniform.copy; 16 entries fit the largest case, a 4x4 matrix.
     */
    private static final IntBuffer INTEGER = BufferUtils.createIntBuffer(16);
    private static final FloatBuffer FLOATS = BufferUtils.createFloatBuffer(16);
    /**
     * Resolved once when the class loads; a null value turns region handling off, or for
     * WORLD_STATE the whole replay.
     */
    private static final java.lang.reflect.Method REGION_MODE = regionMode();
    private static final java.lang.reflect.Field[] WORLD_STATE = worldState();
    private static final FloatBuffer CHUNK_MATRIX = chunkMatrix();
    /**
     * Set by beginTerrainLayer and consumed by preparedTerrainLayer; a null pendingCamera means no
     * layer is waiting.
     */
    private static BlockRenderLayer pendingLayer;
    private static Entity pendingCamera;
    private static double pendingPartialTicks;
    private static TerrainListener listener;
    /**
     * Reused for every layer; its GL objects persist until reset.
     */
    private static Replay replay;
    private static FrameFeedback feedbackFrame;
    /**
     * frame and generation together stamp a FrameFeedback capture; a change in either makes that
     * capture stale for every reader.
     */
    private static long frame;
    private static long generation;
    /**
     * Number of Program entries whose usable flag is set; every place that changes usable adjusts
     * it too.
     */
    private static int usablePrograms;
    /**
     * Last value seen by active, used only to detect transitions.
     */
    private static boolean shaderState;
    /**
     * True while the listener runs, so a terrain layer rendered from inside the callback does not
     * start a nested replay.
     */
    private static boolean inCallback;

    /**
     * Set by useBufferTextures; decides whether upload binds a buffer texture or copies rows into
     * a 2D texture.
     */
    private static boolean bufferTextures;

    @FunctionalInterface
    public interface TerrainListener { void onTerrainLayer(BlockRenderLayer layer, Replay replay); }
    /** Sets the callback that receives each captured terrain layer. */
    public static void setTerrainListener(TerrainListener value) { listener = value; }
    /** Counter advanced at every solid terrain layer. */
    public static long frame(){ return frame; }
    /** Changes whenever shader state, linked programs or captured feedback become invalid. */
    public static long generation(){ return generation; }

    /**
     * Any RuntimeException from the capability query counts as lacking OpenGL 3.0, which the
     * transform feedback calls here need.
     */
    private static boolean capable(){
        try { return GLContext.getCapabilities().OpenGL30; }
        catch (RuntimeException unavailable){ return false; }
    }

    /**
     * Every change of the shader flag bumps generation, so feedback captured under the other state
     * no longer matches.
     */
    private static boolean active(){
        boolean next = BloodShaderCompatibility.shadersActive();
        if (next != shaderState){ shaderState = next; ++generation; }
        return next;
    }

    /**
     * Also refreshes the shader flag through active, so calling it can bump generation.
     */
    public static boolean available(){ return active() && usablePrograms != 0; }

    /** Called after OptiFine links a shader program; prepares a feedback clone for terrain programs. */
    public static void linked(int source, Object optifineProgram){
        // Nothing is removed or cleared when the context lacks OpenGL 3.0 or the arguments are
        // invalid.
        if (!capable() || source <= 0 || optifineProgram == null) return;
        // Holds a program not yet owned by PROGRAMS; the finally block deletes it on any early
        // exit or failure.
        int clone = 0;
        // Label used by report if getName cannot be read.
        String name = "terrain";
        try {
            java.lang.reflect.Method getName = optifineProgram.getClass().getMethod("getName");
            name = String.valueOf(getName.invoke(optifineProgram));
            // Non-terrain programs are ignored, and any clone already stored for this id is kept.
            if (!terrainProgram(name)) return;
            // Relinking invalidates captured feedback, and the previous clone for this id is
            // removed and deleted before any later step can fail.
            ++generation;
            Program old = PROGRAMS.remove(source);
            if (old != null){ if (old.usable) --usablePrograms; GL20.glDeleteProgram(old.id); }
            // A source that failed to link is left without a clone.
            if (GL20.glGetProgrami(source, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) return;
            int instances = ((Number)optifineProgram.getClass().getMethod("getCountInstances").invoke(optifineProgram)).intValue();
            // Replay draws each vertex once, so a program reporting more than one instance is
            // refused.
            if (instances > 1) throw new UnsupportedOperationException("instanced terrain shader");
            int count = GL20.glGetProgrami(source, GL20.GL_ATTACHED_SHADERS);
            // Bounds the buffer that receives the attached shader list.
            if (count < 1 || count > 16) throw new UnsupportedOperationException("unknown shader stages");
            IntBuffer attached = BufferUtils.createIntBuffer(count);
            GL20.glGetAttachedShaders(source, null, attached);
            int vertex = 0;
            // Exactly one vertex shader plus any number of fragment shaders is accepted; a second
            // vertex shader or any other stage reaches the else branch and throws.
            for (int i = 0; i < count; ++i){
                int shader = attached.get(i);
                int type = GL20.glGetShaderi(shader, GL20.GL_SHADER_TYPE);
                if (type == GL20.GL_VERTEX_SHADER && vertex == 0) vertex = shader;
                else if (type != GL20.GL_FRAGMENT_SHADER) throw new UnsupportedOperationException("additional vertex processing stage");
            }
            if (vertex == 0) throw new UnsupportedOperationException("missing vertex shader");
            int sourceLength = GL20.glGetShaderi(vertex, GL20.GL_SHADER_SOURCE_LENGTH);
            // Empty source or source longer than 1,048,576 characters is refused before it is
            // fetched.
            if (sourceLength <= 0 || sourceLength > 1_048_576) throw new UnsupportedOperationException("unknown vertex source");
            String code = GL20.glGetShaderSource(vertex, sourceLength);
            if (!replaySafe(vertex, code)) throw new UnsupportedOperationException(
                    "active vertex code requires original draw identities or writable GPU storage");
            // The clone attaches the same shader objects, so it runs the same compiled code
            // without compiling anything again.
            clone = GL20.glCreateProgram();
            for (int i = 0; i < count; ++i) GL20.glAttachShader(clone, attached.get(i));
            // Keep the source program's attribute locations in the clone.
            int attributes = GL20.glGetProgrami(source, GL20.GL_ACTIVE_ATTRIBUTES);
            // At least 1, so the name query always gets a usable buffer length.
            int maxName = Math.max(1, GL20.glGetProgrami(source, GL20.GL_ACTIVE_ATTRIBUTE_MAX_LENGTH));
            for (int i = 0; i < attributes; ++i){
                String attribute = GL20.glGetActiveAttrib(source, i, maxName);
                int location = GL20.glGetAttribLocation(source, attribute);
                if (location >= 0) GL20.glBindAttribLocation(clone, location, attribute);
            }
            // Capture each vertex's clip-space position.
            GL30.glTransformFeedbackVaryings(clone, new CharSequence[]{"gl_Position"}, GL30.GL_INTERLEAVED_ATTRIBS);
            // The attribute bindings and the feedback varying only take effect at this link.
            GL20.glLinkProgram(clone);
            if (GL20.glGetProgrami(clone, GL20.GL_LINK_STATUS) == GL11.GL_FALSE)
                throw new UnsupportedOperationException("feedback link: " + GL20.glGetProgramInfoLog(clone, 2048));
            // The Program constructor validates attributes and uniforms and may throw; clone is
            // still nonzero then and gets deleted in finally.
            Program program = new Program(source, clone, name);
            PROGRAMS.put(source, program);
            ++usablePrograms;
            LOG.info("Shader-following surfaces ready: {}", name);
            // Ownership has passed to PROGRAMS, so finally must not delete it.
            clone = 0;
        } catch (ReflectiveOperationException | RuntimeException failure){
            // The failure is logged once per distinct message, and the id simply has no clone.
            report(name + ": " + failure.getMessage());
        } finally { if (clone != 0) GL20.glDeleteProgram(clone); }
    }

    /**
     * Accepts any name starting with gbuffers_terrain plus four exact names; linked ignores every
     * other program.
     */
    static boolean terrainProgram(String name){
        return name != null && (name.startsWith("gbuffers_terrain") || name.equals("gbuffers_water")
                || name.equals("gbuffers_textured_lit") || name.equals("gbuffers_textured")
                || name.equals("gbuffers_basic"));
    }

    /**
     * Rejects vertex code that relies on draw identities or writable GPU storage. Matching tokens are
     * renamed and the shader recompiled; if it still compiles, they only appear in inactive code.
     */
    static boolean replaySafe(int vertex, String source){
        // Source that failed to compile, or is too long, counts as unsafe.
        if (source == null || source.length() > 1_048_576
                || GL20.glGetShaderi(vertex, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) return false;
        // Joins backslash-continued lines for both CRLF and LF endings, so a token split across
        // lines is seen whole.
        String logical = source.replace("\\\r\n", "").replace("\\\n", "");
        // Comments become spaces so tokens inside them do not count; the block-comment match is
        // lazy and may span lines.
        String visible = logical.replaceAll("(?s)/\\*.*?\\*/|//[^\\r\\n]*", " ");
        // Token pasting could assemble a name that the scan cannot see.
        if (visible.contains("##")) return false;
        // No suspicious token in the remaining text, so no probe compile is needed.
        if (!NON_REPLAYABLE.matcher(visible).find()) return true;

        // The marker grows until it does not occur in the source, so renamed tokens cannot collide
        // with existing names.
        String marker = "extragoreReplayUnsupported";
        while (logical.contains(marker)) marker += "X";
        // Renames every match, for example gl_VertexID to extragoreReplayUnsupported_gl_VertexID;
        // a renamed name used in active code is undeclared and the probe fails to compile, while
        // matches inside comments or disabled preprocessor blocks leave it compiling.
        Matcher tokens = NON_REPLAYABLE.matcher(logical);
        StringBuffer probeSource = new StringBuffer(logical.length());
        while (tokens.find())
            tokens.appendReplacement(probeSource, java.util.regex.Matcher.quoteReplacement(marker + "_" + tokens.group()));
        tokens.appendTail(probeSource);
        // A probe shader that cannot be created counts as unsafe; a created probe is always
        // deleted.
        int probe = GL20.glCreateShader(GL20.GL_VERTEX_SHADER);
        if (probe == 0) return false;
        try {
            GL20.glShaderSource(probe, probeSource.toString());
            GL20.glCompileShader(probe);
            return GL20.glGetShaderi(probe, GL20.GL_COMPILE_STATUS) != GL11.GL_FALSE;
        } finally { GL20.glDeleteShader(probe); }
    }

    /** Releases all GL objects and invalidates captured state. */
    public static void reset(){
        // The generation bump makes anyone holding old feedback indices or textures see them as
        // stale.
        ++generation;
        // GL objects are deleted only with a usable context; the Java references are dropped
        // either way.
        if (capable()){
            for (Program program : PROGRAMS.values()) GL20.glDeleteProgram(program.id);
            if (replay != null) replay.destroy();
            if (feedbackFrame != null) feedbackFrame.destroy();
        }
        PROGRAMS.clear();
        REPORTED.clear();
        usablePrograms = 0;
        pendingLayer = null;
        pendingCamera = null;
        replay = null;
        feedbackFrame = null;
    }

    /**
     * Reads two public static fields by name; a null result disables terrainLayer entirely.
     */
    private static java.lang.reflect.Field[] worldState(){
        try {
            Class<?> shaders = Class.forName("net.optifine.shaders.Shaders", false,
                    BloodShaderMotion.class.getClassLoader());
            return new java.lang.reflect.Field[]{
                    shaders.getField("isRenderingWorld"), shaders.getField("activeProgramID")};
        } catch (ReflectiveOperationException | SecurityException absent){ return null; }
    }

    /**
     * Looks up a static isRenderRegions method on the class named Config; null means region mode
     * is treated as off.
     */
    private static java.lang.reflect.Method regionMode(){
        try {
            return Class.forName("Config", false, BloodShaderMotion.class.getClassLoader())
                    .getMethod("isRenderRegions");
        } catch (ReflectiveOperationException | SecurityException absent){ return null; }
    }

    /**
     * Builds a column-major matrix that scales each axis by 1.000001 and translates by 8·scale −
     * 8, so x maps to 1.000001·x + 0.000008 and the point at −8 stays fixed. submit applies it
     * only when render regions are off.
     */
    private static FloatBuffer chunkMatrix(){
        FloatBuffer matrix = BufferUtils.createFloatBuffer(16);
        float scale = 1.000001F;
        matrix.put(0, scale).put(5, scale).put(10, scale).put(15, 1f);
        float offset = 8F * scale - 8F;
        matrix.put(12, offset).put(13, offset).put(14, offset);
        return matrix;
    }

    // Remembers the layer being rendered until OptiFine has prepared it.
    public static void beginTerrainLayer(BlockRenderLayer layer, double partialTicks, Entity camera){
        // frame advances once per SOLID layer, which starts a new capture in
        // FrameFeedback.prepare.
        if (layer == BlockRenderLayer.SOLID) ++frame;
        // Refreshes the shader flag so a toggle bumps generation before this layer's capture
        // starts.
        active();
        pendingLayer = layer; pendingPartialTicks = partialTicks; pendingCamera = camera;
    }

    /**
     * Clearing here means a prepared notification arriving after the layer ended is ignored.
     */
    public static void endTerrainLayer(){ pendingLayer = null; pendingCamera = null; }

    /** Called once OptiFine has prepared a terrain layer; runs the pending replay for it. */
    public static void preparedTerrainLayer(BlockRenderLayer layer){
        // Acts only for the most recently begun layer and only once, since the pending values are
        // cleared before the replay runs.
        if (pendingLayer != layer || pendingCamera == null) return;
        Entity camera = pendingCamera; double partialTicks = pendingPartialTicks;
        pendingLayer = null; pendingCamera = null;
        terrainLayer(layer, partialTicks, camera);
    }

    private static void terrainLayer(BlockRenderLayer layer, double partialTicks, Entity camera){
        // Skips when shaders are off, no listener is set, a callback is already running or the
        // shadow pass is active.
        if (!active() || !capable() || listener == null || camera == null
                || inCallback || BloodShaderCompatibility.shadowPass()) return;
        try {
            // Runs only while the isRenderingWorld field is true; the activeProgramID field then
            // selects the clone.
            if (WORLD_STATE == null || !WORLD_STATE[0].getBoolean(null)) return;
            int source = WORLD_STATE[1].getInt(null);
            Program program = PROGRAMS.get(source);
            if (program == null || !program.usable) return;
            // Skip while another transform feedback is active (GL_TRANSFORM_FEEDBACK_ACTIVE).
            ContextCapabilities caps = GLContext.getCapabilities();
            // The active-state query is only made where OpenGL 4.0 or ARB_transform_feedback2 is
            // reported; otherwise the check is skipped.
            if ((caps.OpenGL40 || caps.GL_ARB_transform_feedback2)
                    && GL11.glGetBoolean(36388)) return;
            if (replay == null) replay = new Replay();
            // Region mode changes how Replay.add offsets positions and whether submit applies
            // CHUNK_MATRIX.
            boolean regions = REGION_MODE != null && Boolean.TRUE.equals(REGION_MODE.invoke(null));
            replay.begin(program, camera, partialTicks, regions);
            // The finally block closes the replay, so add and submit return -1 outside the
            // listener call even if the listener keeps a reference.
            inCallback = true;
            try { listener.onTerrainLayer(layer, replay); }
            finally { inCallback = false; replay.open = false; }
        } catch (ReflectiveOperationException | RuntimeException failure){
            report("terrain replay unavailable: " + failure.getMessage());
        }
    }

    /** Makes this frame's captured positions available as a texture. */
    public static boolean prepareGpu(){ return feedbackFrame != null && feedbackFrame.upload(); }

    /**
     * Both OpenGL 3.1 and EXT_gpu_shader4 must be reported.
     */
    public static boolean bufferTexturesSupported(){
        ContextCapabilities caps = GLContext.getCapabilities();
        return caps.OpenGL31 && caps.GL_EXT_gpu_shader4;
    }

    /** Chooses a buffer texture instead of a 2D float texture for the captured positions. */
    public static void useBufferTextures(boolean enabled){ bufferTextures = enabled; }
    /**
     * Target to bind positionTexture with, following the same flag that upload uses.
     */
    public static int positionTextureTarget(){
        return bufferTextures ? GL31.GL_TEXTURE_BUFFER : GL11.GL_TEXTURE_2D;
    }
    /**
     * Returns 0 before the first capture; texels follow feedback slot order, so callers index them
     * through feedbackIndex.
     */
    public static int positionTexture(){
        return feedbackFrame == null ? 0 : bufferTextures
                ? feedbackFrame.bufferTexture : feedbackFrame.texture;
    }
    /**
     * Maps a mesh-order vertex index, which is submit's return plus add's return, to its feedback
     * slot; -1 when the capture is stale or the index is out of range. Example with base 0:
     * batches of group A at 0..3, group B at 4..7 and A again at 8..11 are drawn A first, so mesh
     * vertex 4 maps to slot 8.
     */
    public static int feedbackIndex(int vertex){
        return feedbackFrame != null && feedbackFrame.capturedFrame == frame
                && feedbackFrame.capturedGeneration == generation
                && vertex >= 0 && vertex < feedbackFrame.vertices ? feedbackFrame.source[vertex] : -1;
    }

    /**
     * Copies all captured clip-space positions, in mesh order, into the given buffer. The first call
     * of a frame reads them back from the GPU.
     */
    public static boolean resolve(FloatBuffer clipOutput){
        // False when copy rejects the target or the capture is stale or empty; the target must be
        // direct with room for four floats per captured vertex.
        return feedbackFrame != null && feedbackFrame.copy(0, feedbackFrame.vertices, clipOutput);
    }

    private static void report(String reason){ if (REPORTED.add(reason))
        LOG.info("Shader-following surfaces use their normal geometry: {}", reason); }

    /** Collects the vertices of one terrain layer and replays them through the shader with transform feedback. */
    public static final class Replay {
        /**
         * Staging copy of every accepted vertex in add order, uploaded whole by submit.
         */
        private final ByteBuffer vertices = BufferUtils.createByteBuffer(MAX_VERTICES * VERTEX_BYTES);
        /**
         * Preallocated scratch for the modelview matrix and the saved generic attribute values, so
         * submit allocates no buffers.
         */
        private final FloatBuffer model = BufferUtils.createFloatBuffer(16);
        private final FloatBuffer entityValue = BufferUtils.createFloatBuffer(4);
        private final FloatBuffer midValue = BufferUtils.createFloatBuffer(4);
        private final FloatBuffer tangentValue = BufferUtils.createFloatBuffer(4);
        /**
         * drawStarts and drawCounts are refilled for each group; MAX_VERTICES / 4 entries suffice
         * because every batch holds at least four vertices.
         */
        private final DrawPlan draws = new DrawPlan();
        private final IntBuffer drawStarts = BufferUtils.createIntBuffer(MAX_VERTICES / 4);
        private final IntBuffer drawCounts = BufferUtils.createIntBuffer(MAX_VERTICES / 4);
        private Program program;
        /**
         * vao and input are created by the first submit and kept until destroy.
         */
        private int vertexCount, vao, input;
        private double cameraX, cameraY, cameraZ;
        /**
         * open is true only during the listener call; finished is set once submit passes its
         * checks, so each layer submits at most once.
         */
        private boolean open, finished, regions;

        private Replay(){}

        /**
         * Resets collection for a new layer and fixes the camera position that each chunk group is
         * translated against.
         */
        private void begin(Program value, Entity camera, double partialTicks, boolean regions){
            this.regions = regions;
            program = value; vertices.clear(); vertexCount = 0; draws.clear(); finished = false; open = true;
            // Each axis interpolates linearly from the first named field to the second by
            // partialTicks; 0.25 between 10 and 14 gives 11.
            cameraX = camera.field_70142_S + (camera.field_70165_t - camera.field_70142_S) * partialTicks;
            cameraY = camera.field_70137_T + (camera.field_70163_u - camera.field_70137_T) * partialTicks;
            cameraZ = camera.field_70136_U + (camera.field_70161_v - camera.field_70136_U) * partialTicks;
        }

        /**
         * Copies a batch of whole quads from the caller's buffer and returns the index of its first
         * vertex, or -1 if the batch was rejected.
         */
        public int add(ByteBuffer native56, int count, int x, int y, int z){
            // Only whole quads that still fit are accepted.
            if (!open || finished || count <= 0 || count % 4 != 0 || count > MAX_VERTICES - vertexCount
                    || native56 == null || native56.remaining() < count * VERTEX_BYTES) return -1;
            // Index of the batch's first vertex among this layer's vertices, which is also its
            // first index in the input buffer.
            int base = vertexCount;
            // Copy only this batch; the caller's position and limit are restored afterwards.
            int position = native56.position(), limit = native56.limit();
            try {
                native56.limit(position + count * VERTEX_BYTES);
                // The relative put advances vertices' own position, which is where the next batch
                // will be written.
                vertices.put(native56);
            } finally { native56.limit(limit); native56.position(position); }
            if (regions){
                // With render regions, fold the chunk's offset within its region into the positions.
                int regionX = x >> 8 << 8, regionY = y >> 8 << 8, regionZ = z >> 8 << 8;
                for (int i = base; i < base + count; ++i){
                    int at = i * VERTEX_BYTES;
                    // Absolute get and put leave the buffer position untouched, so the next batch
                    // still lands after this one.
                    vertices.putFloat(at, vertices.getFloat(at) + (x - regionX));
                    vertices.putFloat(at + 4, vertices.getFloat(at + 4) + (y - regionY));
                    vertices.putFloat(at + 8, vertices.getFloat(at + 8) + (z - regionZ));
                }
                // The group is then keyed by region, with y set to 0.
                x = regionX; y = 0; z = regionZ;
            }
            // Batches with the same key share one draw, and a batch that starts where the group's
            // last batch ends is merged into it.
            draws.add(base, count, x, y, z);
            vertexCount += count;
            return base;
        }

        /** Runs the collected vertices through the clone into this frame's feedback buffer; returns the first output index or -1. */
        public int submit(){
            // Returns -1 without touching GL state when closed, already submitted or empty.
            if (!open || finished || vertexCount == 0) return -1;
            if (feedbackFrame == null) feedbackFrame = new FrameFeedback();
            // Starts a fresh capture if frame or generation moved; otherwise this layer is
            // appended after the vertices already captured this frame.
            feedbackFrame.prepare();
            // Refuses the whole layer when the frame buffer lacks room; with 16,000 vertices
            // captured only 384 more fit.
            if (vertexCount > MAX_VERTICES - feedbackFrame.vertices) return -1;
            int base = feedbackFrame.vertices;
            int priorProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
            // Uniforms are mirrored from the program current now, so the replay runs only when
            // that is this clone's source and the clone still exists.
            if (priorProgram != program.source || !GL20.glIsProgram(program.id)) return -1;
            // From here the replay counts as submitted even if the draw fails.
            finished = true;
            // The current modelview is the base for every group's translation.
            model.clear(); GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, model);
            // Bindings and state changed below are recorded here and restored in the finally
            // block.
            int priorVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
            int priorArray = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
            int priorFeedback = GL11.glGetInteger(GL30.GL_TRANSFORM_FEEDBACK_BUFFER_BINDING);
            // Indexed binding 0 is saved separately from the generic binding because
            // glBindBufferRange changes both.
            int priorIndexed = GL30.glGetInteger(GL30.GL_TRANSFORM_FEEDBACK_BUFFER_BINDING, 0);
            long priorStart = 0, priorSize = 0;
            if (priorIndexed != 0){
                // 64-bit queries are used where OpenGL 3.2 is reported; otherwise the values are
                // read as 32-bit ints.
                if (GLContext.getCapabilities().OpenGL32){
                    priorStart = GL32.glGetInteger64(
                            GL30.GL_TRANSFORM_FEEDBACK_BUFFER_START, 0);
                    priorSize = GL32.glGetInteger64(
                            GL30.GL_TRANSFORM_FEEDBACK_BUFFER_SIZE, 0);
                } else {
                    priorStart = GL30.glGetInteger(GL30.GL_TRANSFORM_FEEDBACK_BUFFER_START, 0);
                    priorSize = GL30.glGetInteger(GL30.GL_TRANSFORM_FEEDBACK_BUFFER_SIZE, 0);
                    if (priorStart < 0 || priorSize < 0) return -1; // Overflowed values cannot be restored.
                }
            }
            int priorClientTexture = GL11.glGetInteger(GL13.GL_CLIENT_ACTIVE_TEXTURE);
            int priorMatrixMode = GL11.glGetInteger(GL11.GL_MATRIX_MODE);
            // Records whether rasterizer discard was already on, so finally disables it only if it
            // was off before.
            boolean discard = GL11.glIsEnabled(GL30.GL_RASTERIZER_DISCARD);
            boolean feedback = false, pushed = false;
            // Current generic attribute values are not vertex array object state, and drawing from
            // enabled arrays can change them, so the values at the clone's attribute locations are
            // saved and restored.
            saveAttribute(program.entity, entityValue);
            saveAttribute(program.mid, midValue);
            saveAttribute(program.tangent, tangentValue);
            GL11.glPushAttrib(GL11.GL_CURRENT_BIT); // Current colour, normal and texture coordinates.
            try {
                // A vertex array object of its own keeps the pointer setup apart from the
                // caller's.
                if (vao == 0){ vao = GL30.glGenVertexArrays(); input = GL15.glGenBuffers(); }
                GL30.glBindVertexArray(vao);
                GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, input);
                // flip limits the upload to the bytes written by add.
                vertices.flip();
                // Stream usage, since the data is replaced at each submit.
                GL15.glBufferData(GL15.GL_ARRAY_BUFFER, vertices, GL15.GL_STREAM_DRAW);
                pointers(program);
                if (feedbackFrame.output == 0) feedbackFrame.output = GL15.glGenBuffers();
                GL15.glBindBuffer(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, feedbackFrame.output);
                // The first submission of a frame allocates room for all MAX_VERTICES vec4 values;
                // later ones write into the same buffer at an offset.
                if (feedbackFrame.vertices == 0)
                    GL15.glBufferData(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, MAX_VERTICES * 16L,
                            GL15.GL_STREAM_READ);
                // The range starts at base·16 bytes, one vec4 per vertex; with 40 vertices already
                // captured this submit writes from byte 640.
                GL30.glBindBufferRange(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, 0,
                        feedbackFrame.output, base * 16L, vertexCount * 16L);
                // The clone must be current before copying, because glUniform calls write to the
                // current program.
                GL20.glUseProgram(program.id);
                // Mirror the source program's uniform values into the clone.
                for (Uniform uniform : program.uniforms) uniform.copy(program.source);
                GL11.glMatrixMode(GL11.GL_MODELVIEW);
                // Pushing keeps the per-group matrix loads from leaking out; pushed lets finally
                // pop only when the push happened.
                GL11.glPushMatrix(); pushed = true;
                // No fragments are needed; only the feedback output is used.
                GL11.glEnable(GL30.GL_RASTERIZER_DISCARD);
                // Points capture each vertex exactly once in draw order, which the slot mapping
                // below relies on.
                GL30.glBeginTransformFeedback(GL11.GL_POINTS);
                feedback = true;
                // One draw per chunk offset, covering all of its batches.
                for (int group = 0; group < draws.groups; ++group){
                    // Each group starts from the saved modelview, translated by its origin minus
                    // the interpolated camera position.
                    model.position(0); GL11.glLoadMatrix(model);
                    GL11.glTranslatef((float)(draws.x[group] - cameraX), (float)(draws.y[group] - cameraY),
                            (float)(draws.z[group] - cameraZ));
                    if (!regions){ CHUNK_MATRIX.position(0); GL11.glMultMatrix(CHUNK_MATRIX); }
                    drawStarts.clear(); drawCounts.clear();
                    for (int batch = draws.first[group]; batch >= 0; batch = draws.next[batch]){
                        drawStarts.put(draws.starts[batch]);
                        drawCounts.put(draws.counts[batch]);
                    }
                    drawStarts.flip(); drawCounts.flip();
                    // A single batch uses glDrawArrays; several go through one glMultiDrawArrays
                    // call.
                    if (drawStarts.remaining() == 1) GL11.glDrawArrays(GL11.GL_POINTS, drawStarts.get(0), drawCounts.get(0));
                    else GL14.glMultiDrawArrays(GL11.GL_POINTS, drawStarts, drawCounts);
                }
                GL30.glEndTransformFeedback(); feedback = false;
                // destination[slot] becomes the mesh index of the vertex written to that slot, and
                // source is its inverse, from mesh index to slot.
                draws.append(feedbackFrame.destination, base);
                for (int vertex = base; vertex < base + vertexCount; ++vertex)
                    feedbackFrame.source[feedbackFrame.destination[vertex]] = vertex;
                // The frame's count grows only after a complete draw, so a failed submit leaves
                // earlier captures intact.
                feedbackFrame.vertices += vertexCount;
                // Kept so read can disable these programs if their output proves non-finite; at
                // most MAX_VERTICES / 4 submissions fit, as each has at least four vertices.
                feedbackFrame.programs[feedbackFrame.submissions++] = program;
                return base;
            } catch (RuntimeException failure){
                // A program that failed once is not replayed again.
                if (program.usable){ program.usable = false; --usablePrograms; ++generation; }
                report(program.name + ": replay failed: " + failure.getMessage()); return -1;
            } finally {
                // Ends feedback only if an exception left it running.
                if (feedback) GL30.glEndTransformFeedback();
                if (!discard) GL11.glDisable(GL30.GL_RASTERIZER_DISCARD);
                if (pushed){ GL11.glMatrixMode(GL11.GL_MODELVIEW); GL11.glPopMatrix(); }
                GL11.glMatrixMode(priorMatrixMode);
                // Restores the program that was current, which the checks above showed to be the
                // source program.
                GL20.glUseProgram(priorProgram);
                // A saved range is rebound as a range; otherwise the plain base binding is
                // restored, including 0.
                if (priorIndexed != 0 && priorSize > 0)
                    GL30.glBindBufferRange(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, 0, priorIndexed, priorStart, priorSize);
                else GL30.glBindBufferBase(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, 0, priorIndexed);
                GL15.glBindBuffer(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, priorFeedback);
                GL30.glBindVertexArray(priorVao);
                GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, priorArray);
                GL13.glClientActiveTexture(priorClientTexture);
                restoreAttribute(program.entity, entityValue);
                restoreAttribute(program.mid, midValue);
                restoreAttribute(program.tangent, tangentValue);
                GL11.glPopAttrib();
            }
        }

        /**
         * Locations below 1 are skipped on both save and restore.
         */
        private static void saveAttribute(int location, FloatBuffer value){
            if (location <= 0) return;
            value.clear(); GL20.glGetVertexAttrib(location, GL20.GL_CURRENT_VERTEX_ATTRIB, value);
        }
        private static void restoreAttribute(int location, FloatBuffer value){
            if (location > 0) GL20.glVertexAttrib4f(location, value.get(0), value.get(1), value.get(2), value.get(3));
        }

        /**
         * Deletes the vertex array and input buffer; the next submit would create them again.
         */
        private void destroy(){
            if (vao != 0) GL30.glDeleteVertexArrays(vao);
            if (input != 0) GL15.glDeleteBuffers(input);
            input = 0; vao = 0;
        }
    }

    /**
     * One frame's transform feedback capture: submit appends slots to output, upload and read
     * handle only the slots added since their last call, and every query checks the frame and
     * generation stamps.
     */
    private static final class FrameFeedback {
        /**
         * captured holds feedback values in slot order as fetched from the GPU; ordered holds them
         * rearranged into mesh order.
         */
        private final FloatBuffer captured = BufferUtils.createFloatBuffer(MAX_VERTICES * 4);
        private final FloatBuffer ordered = BufferUtils.createFloatBuffer(MAX_VERTICES * 4);
        /**
         * destination maps slot to mesh index; source maps mesh index to slot.
         */
        private final int[] destination = new int[MAX_VERTICES];
        private final int[] source = new int[MAX_VERTICES];
        private final Program[] programs = new Program[MAX_VERTICES / 4];
        /**
         * MIN_VALUE stamps never match a real frame and generation, so the first prepare always
         * starts fresh.
         */
        private long capturedFrame = Long.MIN_VALUE, capturedGeneration = Long.MIN_VALUE;
        /**
         * output is the feedback buffer; vertices counts captured slots, and resolved and uploaded
         * count how many of them read and upload have handled.
         */
        private int output, texture, bufferTexture, vertices, resolved, submissions, uploaded;

        void prepare(){
            // Same frame and generation keeps appending; otherwise program references and counters
            // are cleared so slots restart at 0.
            if (capturedFrame == frame && capturedGeneration == generation) return;
            // Start a new capture for this frame.
            Arrays.fill(programs, 0, submissions, null);
            uploaded = 0; submissions = 0; resolved = 0; vertices = 0;
            capturedFrame = frame; capturedGeneration = generation;
        }

        boolean upload(){
            // Stale or empty captures are refused.
            if (!active() || vertices == 0 || capturedFrame != frame
                    || capturedGeneration != generation) return false;
            try {
                // The buffer texture is created once and reads output directly, so nothing is
                // copied and uploaded is not tracked.
                if (bufferTextures){
                    // A buffer texture reads the feedback buffer directly.
                    if (bufferTexture == 0) bufferTexture = createBufferTexture(output);
                    return bufferTexture != 0;
                }
                // Nothing new since the last upload.
                if (uploaded == vertices && texture != 0) return true;
                // Copy only the rows added since the last upload, straight from the feedback buffer.
                int firstRow = uploaded / 128, lastRow = (vertices + 127) / 128;
                // The feedback buffer is the pixel unpack source, so the copy stays on the GPU and
                // texels follow slot order.
                texture = uploadFloatTexture(texture, 128, 128, null, output,
                        firstRow, lastRow - firstRow);
                uploaded = vertices;
                return true;
            } catch (RuntimeException unsupported){
                report("GPU feedback texture unavailable: " + unsupported.getMessage());
                return false;
            }
        }

        boolean copy(int first, int count, FloatBuffer target){
            // All checks run before any read; first > vertices - count also catches ranges running
            // past the end.
            if (target == null || !target.isDirect() || first < 0 || count <= 0
                    || first > vertices - count || target.remaining() < count * 4
                    || !active() || capturedFrame != frame || capturedGeneration != generation) return false;
            // Fetches from the GPU only the slots added since the last read.
            if (!read()) return false;
            // Slices ordered to the requested vertices, four floats each; clear in finally
            // restores its full range.
            ordered.position(first * 4).limit((first + count) * 4);
            try { target.put(ordered); }
            finally { ordered.clear(); }
            return true;
        }

        private boolean read(){
            // Nothing new to read.
            if (resolved == vertices) return true;
            int previous = GL11.glGetInteger(GL30.GL_TRANSFORM_FEEDBACK_BUFFER_BINDING);
            try {
                GL15.glBindBuffer(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, output);
                captured.clear();
                // Only the unread tail is fetched, starting at byte resolved·16.
                captured.limit((vertices - resolved) * 4);
                GL15.glGetBufferSubData(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, resolved * 16L, captured);
                for (int source = resolved; source < vertices; ++source){
                    // at is this slot's mesh position in ordered; from is its offset in the
                    // fetched tail.
                    int at = destination[source] * 4, from = (source - resolved) * 4;
                    for (int component = 0; component < 4; ++component){
                        float value = captured.get(from + component);
                        // Non-finite output disables the programs of this frame.
                        if (!Float.isFinite(value))
                            throw new UnsupportedOperationException("non finite transformed vertex");
                        ordered.put(at + component, value);
                    }
                }
                // Marks every captured slot as read, so later copies skip the GPU.
                resolved = vertices;
                return true;
            } catch (RuntimeException failure){
                // All programs submitted this frame are disabled, not just the one that produced
                // the value.
                for (int i = 0; i < submissions; ++i){
                    Program program = programs[i];
                    if (program.usable){ program.usable = false; --usablePrograms; }
                }
                // Bumping generation makes this capture stale for every reader.
                ++generation; report("deferred terrain replay failed: " + failure.getMessage());
                return false;
            } finally { GL15.glBindBuffer(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, previous); }
        }

        void destroy(){
            if (output != 0) GL15.glDeleteBuffers(output);
            if (texture != 0) GL11.glDeleteTextures(texture);
            if (bufferTexture != 0) GL11.glDeleteTextures(bufferTexture);
            bufferTexture = 0; texture = 0; output = 0;
        }
    }

    /** Creates a buffer texture that reads the feedback buffer as RGBA32F texels. */
    static int createBufferTexture(int output){
        // Saves and restores the buffer-texture binding; on failure the new texture is deleted and
        // the exception rethrown.
        int previous = GL11.glGetInteger(GL31.GL_TEXTURE_BINDING_BUFFER), texture = 0;
        try {
            texture = GL11.glGenTextures();
            GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, texture);
            // RGBA32F matches one vec4 position per slot, so texel i is slot i.
            GL31.glTexBuffer(GL31.GL_TEXTURE_BUFFER, GL30.GL_RGBA32F, output);
            return texture;
        } catch (RuntimeException failure){
            if (texture != 0) GL11.glDeleteTextures(texture);
            throw failure;
        } finally { GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, previous); }
    }

    /**
     * Pixel unpack settings that could change how rows are read from the source.
     */
    private static final int[] UNPACK_PARAMETERS = {
            GL11.GL_UNPACK_ALIGNMENT, GL11.GL_UNPACK_ROW_LENGTH, GL11.GL_UNPACK_SKIP_ROWS,
            GL11.GL_UNPACK_SKIP_PIXELS, GL12.GL_UNPACK_IMAGE_HEIGHT, GL12.GL_UNPACK_SKIP_IMAGES,
            GL11.GL_UNPACK_SWAP_BYTES, GL11.GL_UNPACK_LSB_FIRST};
    /**
     * Saved values of UNPACK_PARAMETERS, restored in the finally block.
     */
    private static final int[] UNPACK_STATE = new int[UNPACK_PARAMETERS.length];

    /** Uploads a whole RGBA float texture, creating it when texture is 0. */
    static int uploadFloatTexture(int texture, int width, int height, FloatBuffer pixels, int pixelBuffer){
        // Whole-texture form, covering rows 0 to height.
        return uploadFloatTexture(texture, width, height, pixels, pixelBuffer, 0, height);
    }

    static int uploadFloatTexture(int texture, int width, int height, FloatBuffer pixels,
                                  int pixelBuffer, int firstRow, int rows){
        // Works on unit 0 so only that unit's 2D binding changes; the previous unit is restored
        // last.
        int previousActive = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        // Save the bindings and unpack state that the upload changes.
        int previousTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int previousBuffer = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
        for (int i = 0; i < UNPACK_PARAMETERS.length; ++i)
            UNPACK_STATE[i] = GL11.glGetInteger(UNPACK_PARAMETERS[i]);
        // Only a texture created here is deleted on failure; a caller's texture survives.
        boolean created = texture == 0;
        try {
            // Tightly packed rows: alignment 1, every other unpack setting 0.
            for (int i = 0; i < UNPACK_PARAMETERS.length; ++i)
                GL11.glPixelStorei(UNPACK_PARAMETERS[i], i == 0 ? 1 : 0);
            if (created){
                texture = GL11.glGenTextures();
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
                // Allocate storage without a pixel buffer bound.
                GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
                // Storage for width × height RGBA32F texels; 128 × 128 holds MAX_VERTICES
                // positions.
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA32F,
                        width, height, 0, GL11.GL_RGBA, GL11.GL_FLOAT, (ByteBuffer)null);
            } else GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
            // With no client pixels the pixel buffer is the source and the last argument becomes a
            // byte offset into it: row r starts at r × width × 16 bytes.
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, pixels == null ? pixelBuffer : 0);
            if (pixels == null) GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, firstRow,
                    width, rows, GL11.GL_RGBA, GL11.GL_FLOAT, (long)firstRow * width * 16L);
            else GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0,
                    width, height, GL11.GL_RGBA, GL11.GL_FLOAT, pixels);
            return texture;
        } catch (RuntimeException failure){
            if (created && texture != 0) GL11.glDeleteTextures(texture);
            throw failure;
        } finally {
            for (int i = 0; i < UNPACK_PARAMETERS.length; ++i)
                GL11.glPixelStorei(UNPACK_PARAMETERS[i], UNPACK_STATE[i]);
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, previousBuffer);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, previousTexture);
            GL13.glActiveTexture(previousActive);
        }
    }

    /** Groups captured batches by chunk offset, merging batches that directly follow each other. */
    static final class DrawPlan {
        /**
         * starts and counts describe batches in the input buffer; next links the batches of one
         * group in insertion order, with -1 ending a list.
         */
        final int[] starts = new int[MAX_VERTICES / 4];
        final int[] counts = new int[MAX_VERTICES / 4];
        final int[] next = new int[MAX_VERTICES / 4];
        final int[] x = new int[MAX_VERTICES / 4], y = new int[MAX_VERTICES / 4], z = new int[MAX_VERTICES / 4];
        /**
         * Each group's list head and tail; -1 marks an empty list.
         */
        final int[] first = new int[MAX_VERTICES / 4], last = new int[MAX_VERTICES / 4];
        int groups, batches;

        void clear(){ batches = 0; groups = 0; }

        /**
         * Linear search for a group with the same origin. Example: adds (0,4,A) and (4,8,A) merge
         * into one batch covering 0..12, while (0,4,A), (4,4,B), (8,4,A) leave two batches in A
         * and one in B.
         */
        void add(int base, int count, int chunkX, int chunkY, int chunkZ){
            int group = 0;
            while (group < groups && (x[group] != chunkX || y[group] != chunkY || z[group] != chunkZ)) ++group;
            if (group == groups){ x[group] = chunkX; y[group] = chunkY; z[group] = chunkZ; first[group] = last[group] = -1; ++groups; }
            int previous = last[group];
            // Merges only with the group's last batch, and only when that batch ends exactly at
            // base.
            if (previous >= 0 && starts[previous] + counts[previous] == base){ counts[previous] += count; return; }
            if (previous < 0) first[group] = batches;
            else next[previous] = batches;
            last[group] = batches;
            starts[batches] = base; counts[batches] = count; next[batches++] = -1;
        }

        /**
         * Walks groups and batches in the order submit draws them, so cursor follows the slot each
         * vertex lands in, and stores base plus its input index. With base 100 and the three-batch
         * example, slots 104 to 107 get mesh indices 108 to 111.
         */
        void append(int[] destination, int base){
            int cursor = base;
            for (int group = 0; group < groups; ++group)
                for (int batch = first[group]; batch >= 0; batch = next[batch])
                    for (int vertex = starts[batch], end = vertex + counts[batch]; vertex < end; ++vertex)
                        destination[cursor++] = base + vertex;
        }
    }

    /**
     * Describes the 56-byte vertex: position as three floats at 0, colour as four unsigned bytes
     * at 12, unit 0 coordinates as two floats at 16, unit 1 as two shorts at 24, normal as bytes
     * at 28, mc_midTexCoord at 32, at_tangent at 40 and mc_Entity at 48; the enables and pointers
     * go into the bound vertex array object.
     */
    private static void pointers(Program program){
        GL11.glEnableClientState(GL11.GL_VERTEX_ARRAY);
        GL11.glVertexPointer(3, GL11.GL_FLOAT, VERTEX_BYTES, 0L);
        GL11.glEnableClientState(GL11.GL_COLOR_ARRAY);
        GL11.glColorPointer(4, GL11.GL_UNSIGNED_BYTE, VERTEX_BYTES, 12L);
        GL11.glEnableClientState(GL11.GL_NORMAL_ARRAY);
        GL11.glNormalPointer(GL11.GL_BYTE, VERTEX_BYTES, 28L);
        GL13.glClientActiveTexture(GL13.GL_TEXTURE0);
        GL11.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
        GL11.glTexCoordPointer(2, GL11.GL_FLOAT, VERTEX_BYTES, 16L);
        GL13.glClientActiveTexture(GL13.GL_TEXTURE1);
        GL11.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
        GL11.glTexCoordPointer(2, GL11.GL_SHORT, VERTEX_BYTES, 24L);
        // Leaves unit 0 as the client active texture; submit restores the caller's choice
        // afterwards.
        GL13.glClientActiveTexture(GL13.GL_TEXTURE0);
        if (program.entity >= 0){ GL20.glEnableVertexAttribArray(program.entity); GL20.glVertexAttribPointer(program.entity, 3, GL11.GL_SHORT, false, VERTEX_BYTES, 48L); }
        if (program.mid >= 0){ GL20.glEnableVertexAttribArray(program.mid); GL20.glVertexAttribPointer(program.mid, 2, GL11.GL_FLOAT, false, VERTEX_BYTES, 32L); }
        if (program.tangent >= 0){ GL20.glEnableVertexAttribArray(program.tangent); GL20.glVertexAttribPointer(program.tangent, 4, GL11.GL_SHORT, false, VERTEX_BYTES, 40L); }
    }

    /**
     * Pairs a source program with its clone and the uniforms to mirror; usable turns false once a
     * replay or read-back fails and never turns true again.
     */
    private static final class Program {
        final int source, id, entity, mid, tangent;
        final String name;
        final List<Uniform> uniforms = new ArrayList<>();
        boolean usable = true;

        Program(int source, int id, String name){
            this.source = source; this.id = id; this.name = name;
            // Uniform blocks are refused, since only plain uniforms are mirrored.
            if (GLContext.getCapabilities().OpenGL31
                    && GL20.glGetProgrami(id, GL31.GL_ACTIVE_UNIFORM_BLOCKS) != 0)
                throw new UnsupportedOperationException("uniform blocks");
            int attributes = GL20.glGetProgrami(id, GL20.GL_ACTIVE_ATTRIBUTES);
            int maxName = Math.max(1, GL20.glGetProgrami(id, GL20.GL_ACTIVE_ATTRIBUTE_MAX_LENGTH));
            for (int i = 0; i < attributes; ++i){
                String attribute = GL20.glGetActiveAttrib(id, i, maxName);
                int type = GL20.glGetActiveAttribType(id, i);
                // Every active attribute must be a single float vec2 to vec4 and one of the eight
                // listed names, the ones pointers supplies.
                if (GL20.glGetActiveAttribSize(id, i) != 1 || type < GL20.GL_FLOAT_VEC2
                        || type > GL20.GL_FLOAT_VEC4 || (!attribute.equals("mc_Entity")
                        && !attribute.equals("mc_midTexCoord") && !attribute.equals("at_tangent")
                        && !attribute.equals("gl_Vertex") && !attribute.equals("gl_Normal")
                        && !attribute.equals("gl_Color") && !attribute.equals("gl_MultiTexCoord0")
                        && !attribute.equals("gl_MultiTexCoord1")))
                    throw new UnsupportedOperationException("unknown terrain attribute " + attribute);
            }
            // -1 when the clone does not use the attribute; pointers then skips it.
            entity = GL20.glGetAttribLocation(id, "mc_Entity");
            mid = GL20.glGetAttribLocation(id, "mc_midTexCoord");
            tangent = GL20.glGetAttribLocation(id, "at_tangent");
            int count = GL20.glGetProgrami(id, GL20.GL_ACTIVE_UNIFORMS);
            maxName = Math.max(1, GL20.glGetProgrami(id, GL20.GL_ACTIVE_UNIFORM_MAX_LENGTH));
            // Where the driver can tell, copy only uniforms that the vertex stage reads.
            ContextCapabilities caps = GLContext.getCapabilities();
            // Stage queries need OpenGL 4.3 or ARB_program_interface_query; without them every
            // uniform is copied.
            boolean stageQueries = caps.OpenGL43 || caps.GL_ARB_program_interface_query;
            IntBuffer property = stageQueries ? BufferUtils.createIntBuffer(1) : null;
            IntBuffer referenced = stageQueries ? BufferUtils.createIntBuffer(1) : null;
            if (property != null) property.put(0, GL43.GL_REFERENCED_BY_VERTEX_SHADER);
            int uniformCount = 0;
            for (int i = 0; i < count; ++i){
                String uniform = GL20.glGetActiveUniform(id, i, maxName);
                if (uniform.startsWith("gl_")) continue; // Built-in uniforms are set by the driver.
                int type = GL20.glGetActiveUniformType(id, i);
                int size = GL20.glGetActiveUniformSize(id, i);
                // Samplers are always copied.
                boolean copyUniform = !stageQueries || sampler(type)
                        || vertexUniform(id, uniform, property, referenced);
                // Each uniform may have 1 to 1024 elements, and all active elements together at
                // most 2048.
                if (size < 1 || size > 1024 || uniformCount + size > 2048)
                    throw new UnsupportedOperationException("uniform array limit");
                for (int element = 0; element < size; ++element){
                    // Array names may be reported with or without a trailing [0].
                    String key = size == 1 ? uniform : uniform.contains("[0]")
                            ? uniform.replaceFirst("\\[0\\]", "[" + element + "]") : uniform + "[" + element + "]";
                    // Example: size 3 named light[0] or light yields keys light[0] to light[2];
                    // each key is looked up in the clone, then in the source by the same name.
                    int destination = GL20.glGetUniformLocation(id, key);
                    if (destination < 0) continue; // Element is not active in the clone.
                    int origin = GL20.glGetUniformLocation(source, key);
                    // An element active in the clone but missing from the source makes the whole
                    // clone unusable, even for uniforms that would not be copied.
                    if (origin < 0) throw new UnsupportedOperationException("unavailable uniform " + key);
                    Uniform value = new Uniform(origin, destination, type);
                    ++uniformCount;
                    // Uniforms the vertex stage does not read are checked and counted but not
                    // mirrored.
                    if (copyUniform) uniforms.add(value);
                }
            }
        }
    }

    /**
     * A uniform counts as read by the vertex stage unless the query returns a zero flag; an
     * unknown index or a failed query also counts as read.
     */
    private static boolean vertexUniform(int program, String name,
                                         IntBuffer property, IntBuffer referenced){
        try {
            int index = GL43.glGetProgramResourceIndex(
                    program, GL43.GL_UNIFORM, name);
            if (index == GL31.GL_INVALID_INDEX) return true;
            // Preset to true so a query that writes nothing leaves the uniform copied.
            referenced.put(0, GL11.GL_TRUE);
            GL43.glGetProgramResource(program, GL43.GL_UNIFORM, index,
                    property, null, referenced);
            return referenced.get(0) != 0;
        } catch (RuntimeException unavailable){
            return true;
        }
    }

    /** Copies one uniform value from the source program into the clone whenever it changes. */
    private static final class Uniform {
        /**
         * kind selects the get and set calls: 0 float scalars and vectors, 1 int, bool and sampler
         * values, 2 unsigned ints, 3 float matrices. components is the count of values read, e.g.
         * GL_FLOAT_VEC3 − GL_FLOAT_VEC2 + 2 = 3, or 6 for a 2x3 matrix.
         */
        final int source, destination, type, components, kind;
        /**
         * Raw bits of the last value sent, compared on each copy.
         */
        private final int[] previous = new int[16];
        private boolean initialized;

        Uniform(int source, int destination, int type){
            this.source = source; this.destination = destination; this.type = type;
            if (type != GL11.GL_FLOAT && (type < GL20.GL_FLOAT_VEC2 || type > GL20.GL_FLOAT_VEC4)){
                if (type == GL11.GL_INT || type == GL20.GL_BOOL || (type >= GL20.GL_INT_VEC2 && type <= GL20.GL_INT_VEC4)
                        || (type >= GL20.GL_BOOL_VEC2 && type <= GL20.GL_BOOL_VEC4) || sampler(type)){
                    kind = 1; components = type >= GL20.GL_INT_VEC2 && type <= GL20.GL_INT_VEC4 ? type - GL20.GL_INT_VEC2 + 2
                            : type >= GL20.GL_BOOL_VEC2 && type <= GL20.GL_BOOL_VEC4 ? type - GL20.GL_BOOL_VEC2 + 2 : 1;
                } else if (type == GL11.GL_UNSIGNED_INT
                        || (type >= GL30.GL_UNSIGNED_INT_VEC2 && type <= GL30.GL_UNSIGNED_INT_VEC4)){
                    kind = 2;
                    components = type == GL11.GL_UNSIGNED_INT ? 1 : type - GL30.GL_UNSIGNED_INT_VEC2 + 2;
                } else {
                    kind = 3;
                    switch(type){
                        case GL20.GL_FLOAT_MAT2: components = 4; break;
                        case GL20.GL_FLOAT_MAT3: components = 9; break;
                        case GL20.GL_FLOAT_MAT4: components = 16; break;
                        case GL21.GL_FLOAT_MAT2x3: case GL21.GL_FLOAT_MAT3x2:
                        components = 6; break;
                        case GL21.GL_FLOAT_MAT2x4: case GL21.GL_FLOAT_MAT4x2:
                        components = 8; break;
                        case GL21.GL_FLOAT_MAT3x4: case GL21.GL_FLOAT_MAT4x3:
                        components = 12; break;
                        // Any other type makes the Program constructor throw, so linked keeps no
                        // clone for that source.
                        default: throw new UnsupportedOperationException("uniform type 0x" + Integer.toHexString(type));
                    }
                }
            } else { kind = 0; components = type == GL11.GL_FLOAT ? 1 : type - GL20.GL_FLOAT_VEC2 + 2; }
        }

        void copy(int program){
            if (kind == 0 || kind == 3){
                // Reads the source program's value into the shared buffer; the limit restricts
                // change detection and the set call to this type's components.
                FLOATS.clear(); GL20.glGetUniform(program, source, FLOATS); FLOATS.limit(components);
                // Unchanged values are not sent again, since the clone keeps its uniform values
                // between replays.
                if (!changedFloats()) return;
                if (kind == 0) switch(components){
                    case 1: GL20.glUniform1(destination, FLOATS); break;
                    case 2: GL20.glUniform2(destination, FLOATS); break;
                    case 3: GL20.glUniform3(destination, FLOATS); break;
                    case 4: GL20.glUniform4(destination, FLOATS); break;
                    default: throw new AssertionError(components);
                }
                else switch(type){
                    case GL20.GL_FLOAT_MAT2: GL20.glUniformMatrix2(destination, false, FLOATS); break;
                    case GL20.GL_FLOAT_MAT3: GL20.glUniformMatrix3(destination, false, FLOATS); break;
                    case GL20.GL_FLOAT_MAT4: GL20.glUniformMatrix4(destination, false, FLOATS); break;
                    case GL21.GL_FLOAT_MAT2x3: GL21.glUniformMatrix2x3(destination, false, FLOATS); break;
                    case GL21.GL_FLOAT_MAT3x2: GL21.glUniformMatrix3x2(destination, false, FLOATS); break;
                    case GL21.GL_FLOAT_MAT2x4: GL21.glUniformMatrix2x4(destination, false, FLOATS); break;
                    case GL21.GL_FLOAT_MAT4x2: GL21.glUniformMatrix4x2(destination, false, FLOATS); break;
                    case GL21.GL_FLOAT_MAT3x4: GL21.glUniformMatrix3x4(destination, false, FLOATS); break;
                    case GL21.GL_FLOAT_MAT4x3: GL21.glUniformMatrix4x3(destination, false, FLOATS); break;
                    default: throw new AssertionError(type);
                }
                return;
            }
            INTEGER.clear();
            // Unsigned values use the unsigned getter; bools and samplers are read and set as
            // ints.
            if (kind == 2) GL30.glGetUniformu(program, source, INTEGER);
            else GL20.glGetUniform(program, source, INTEGER);
            INTEGER.limit(components);
            if (!changedIntegers()) return;
            if (kind == 2) switch(components){
                case 1: GL30.glUniform1u(destination, INTEGER); break;
                case 2: GL30.glUniform2u(destination, INTEGER); break;
                case 3: GL30.glUniform3u(destination, INTEGER); break;
                case 4: GL30.glUniform4u(destination, INTEGER); break;
                default: throw new AssertionError(components);
            } else switch(components){
                case 1: GL20.glUniform1(destination, INTEGER); break;
                case 2: GL20.glUniform2(destination, INTEGER); break;
                case 3: GL20.glUniform3(destination, INTEGER); break;
                case 4: GL20.glUniform4(destination, INTEGER); break;
                default: throw new AssertionError(components);
            }
        }

        private boolean changedFloats(){
            // Compares raw float bits, so 0.0 and −0.0 differ; the first call always sends because
            // initialized starts false.
            boolean changed = !initialized;
            for (int i = 0; i < components; ++i){
                int value = Float.floatToRawIntBits(FLOATS.get(i));
                changed |= previous[i] != value;
                previous[i] = value;
            }
            initialized = true;
            return changed;
        }

        private boolean changedIntegers(){
            // Same rule for integer values, with the first call always sending.
            boolean changed = !initialized;
            for (int i = 0; i < components; ++i){
                int value = INTEGER.get(i);
                changed |= previous[i] != value;
                previous[i] = value;
            }
            initialized = true;
            return changed;
        }
    }

    // Float, integer and unsigned integer sampler types.
    private static boolean sampler(int type){ switch(type){
        // Samplers take kind 1 in Uniform, so their int values are mirrored like other ints, and
        // they are copied whatever the stage query reports.
        case 35677: case 35678: case 35679: case 35680: case 35681: case 35682: case 35683: case 35684:
        case 36288: case 36289: case 36290: case 36291: case 36292: case 36293:
        case 36297: case 36298: case 36299: case 36300: case 36301: case 36302: case 36303: case 36304:
        case 36305: case 36306: case 36307: case 36308: case 36309: case 36310: case 36311: case 36312:
            return true;
        default:
            return false;
    } }
}
