/*
 * Replays a shader pack's particle shadow vertex program over a particle vertex buffer with
 * transform feedback, so each vertex's shadow clip-space position lands in a GPU buffer next to
 * the shadow depth texture. capture runs during the shadow terrain pass. It compiles and caches a
 * rewritten copy of the pipeline's shadow-particle vertex shader, keyed by that program and the
 * terrain program then bound, and on request loads it with the shadow matrices and the pass's
 * texture bindings. prepare later feeds the caller's bound vertex buffer through it and returns
 * the feedback buffer, vertex count and depth texture, or an empty Result. The class's state is
 * static: beginFrame clears the per-frame capture, while a pipeline change or reset frees the GL
 * objects.
 */
package com.galvevo.extragore.compatibility.shader.common.shadow;

import com.galvevo.extragore.compatibility.shader.common.ShaderAdapters;
import com.galvevo.extragore.compatibility.shader.common.motion.ShaderGpuMotion;
import com.galvevo.extragore.compatibility.shader.common.motion.ShaderMotion;
import com.galvevo.extragore.compatibility.shader.common.program.ShaderAssets;
import com.galvevo.extragore.compatibility.shader.common.program.ShaderUniforms;
import com.galvevo.extragore.mixin.compatibility.oculus.OculusShadowTargetsAccessor;
import com.galvevo.extragore.particle.BloodParticleHandler;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.jellysquid.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.pipeline.programs.ShaderKey;
import net.irisshaders.iris.shadows.ShadowRenderTargets;
import net.irisshaders.iris.shadows.ShadowRenderingState;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL32;
import org.lwjgl.opengl.GL33;
import org.lwjgl.system.MemoryStack;

public final class ShaderShadows {
	/**
	 * STRIDE is the byte size of one particle vertex read by prepare: position at 0, UV at 12,
	 * color bytes at 20, light shorts at 24 and four clip floats at 28, so bytes 44 to 59 are not
	 * read.
	 */
	private static final int STRIDE = 60, WARNING_LIMIT = 128;
	private static final Pattern POSITION = Pattern.compile("\\bin\\s+vec3\\s+iris_Position\\s*;");
	private static final Pattern MAIN = Pattern.compile("\\bvoid\\s+main\\s*\\(\\s*(?:void\\s*)?\\)");
	/**
	 * Any match in the comment-free source makes vertex() reject the program.
	 */
	private static final Pattern UNSAFE = Pattern.compile(
			"\\b(gl_(VertexID|InstanceID|PrimitiveID|DrawID|BaseVertex|BaseInstance)(ARB|EXT)?|buffer|atomic_uint"
					+ "|imageStore|imageAtomic\\w*)\\b");
	/**
	 * Kept in insertion order so the oldest message can be evicted once WARNING_LIMIT is reached.
	 */
	private static final Set<String> WARNED = new LinkedHashSet<>();
	/**
	 * Keys whose replay failed to build; capture skips them instead of recompiling every frame.
	 */
	private static final Set<Long> UNSUPPORTED = new HashSet<>();
	/**
	 * Keyed by particle program id in the high 32 bits and terrain program id in the low 32 bits.
	 */
	private static final Map<Long, Projection> PROJECTIONS = new HashMap<>();
	/**
	 * Passes already precompiled in the current ShaderAdapters generation, compared by identity.
	 */
	private static final Set<TerrainRenderPass> PREPARED_PASSES = Collections.newSetFromMap(new IdentityHashMap<>());
	private static Object pipeline;
	private static Projection projection;
	/**
	 * capacity is the largest vertex count the feedback buffer has been sized for; it only grows.
	 */
	private static int vao, feedback, capacity, depthTexture, depthSampler;
	private static boolean captured;
	private static long captures, replays, preparedGeneration = Long.MIN_VALUE;
	private ShaderShadows() { }

	/**
	 * Output of prepare: the feedback buffer holding one 16-byte vec4 per vertex, the vertex count
	 * and the depth texture; NONE, all zeros, signals failure.
	 */
	public record Result(int buffer, int vertexCount, int depthTexture) {
		public boolean available() { return buffer != 0 && vertexCount > 0 && depthTexture != 0; }
	}

	private static final Result NONE = new Result(0, 0, 0);

	public static long captures() { return captures; }
	public static long replays() { return replays; }

	/**
	 * Lets the next capture run again; compiled programs survive.
	 */
	public static void beginFrame() {
		captured = false;
		depthTexture = 0;
	}

	/**
	 * Created once with fixed parameters and reused until reset deletes it; 0 without sampler
	 * object support.
	 */
	public static int depthSampler() {
		if (!samplersAvailable()) return 0;
		if (depthSampler == 0) {depthSampler = GL33.glGenSamplers(); GL33.glSamplerParameteri(depthSampler, 10241, 9728);
			GL33.glSamplerParameteri(depthSampler, 10240, 9728); GL33.glSamplerParameteri(depthSampler, 10242, 33071);
				GL33.glSamplerParameteri(depthSampler, 10243, 33071); GL33.glSamplerParameteri(depthSampler, 34892, 0);}
		return depthSampler;
	}

	/**
	 * At most one capture succeeds per frame, since captured blocks later calls until beginFrame.
	 */
	public static void capture(TerrainRenderPass pass, Matrix4fc shadowProjection, Matrix4fc shadowView) {
		if (!ShadowRenderingState.areShadowsCurrentlyBeingRendered() || captured || !samplersAvailable()) return;
		if (BloodParticleHandler.preparingShaders() && !BloodParticleHandler.shaderPreparationAllowed()) return;
		Object next = Iris.getPipelineManager().getPipelineNullable();
		if (!(next instanceof IrisRenderingPipeline iris)) return;
		// A different pipeline object invalidates the compiled replays, so the GL objects are
		// freed before adopting it.
		if (pipeline != next) {reset(); pipeline = next;} long generation = ShaderAdapters.generation();
		if (preparedGeneration != generation) {PREPARED_PASSES.clear(); preparedGeneration = generation;}
		boolean requested = ShaderMotion.projectionRequested();
		// Without a projection request the call only precompiles, once per pass, and only while
		// preparation is allowed.
		if (!requested && (!BloodParticleHandler.shaderPreparationAllowed() || PREPARED_PASSES.contains(pass))) return;
		// The bound terrain program is the uniform source; the pass is marked before the early
		// returns below, so a pass lacking targets or a particle shader is not retried this
		// generation.
		int source = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM); if (source == 0) return; PREPARED_PASSES.add(pass); boolean bound = false;
		try{ShadowRenderTargets targets = ((OculusShadowTargetsAccessor) iris).shadowTargets(); if (targets == null) return;
			ShaderInstance nativeShader = iris.getShaderMap().getShader(ShaderKey.SHADOW_PARTICLES); if (nativeShader == null) return;
			// Example: particle program 5 and terrain program 7 give (5 << 32) | 7 = 21474836487;
			// the mask stops sign extension of the low half.
			long key = ((long) nativeShader.m_108943_() << 32) | (source & 0xFFFFFFFFL); if (UNSUPPORTED.contains(key)) return;
			// The key is marked unsupported before the exception reaches the outer catch, which
			// logs it.
			Projection prepared = PROJECTIONS.get(key); if (prepared == null) {try{prepared = new Projection(nativeShader.m_108943_(), source); PROJECTIONS.put(key, prepared);}
				catch (RuntimeException failure){UNSUPPORTED.add(key); throw failure;}}
			// bound makes finally restore the terrain program once the replay has been made
			// current.
			if (!requested) return; projection = prepared; GL20.glUseProgram(projection.id); bound = true; projection.uniforms.copy();
			matrix(projection.modelViewLocation, shadowView); matrix(projection.projectionLocation, shadowProjection);
			matrix(projection.modelViewInverseLocation, projection.inverseView.set(shadowView).invert());
			matrix(projection.projectionInverseLocation, projection.inverseProjection.set(shadowProjection).invert());
			// The chunk offset is zeroed, and the normal matrix is the inverse transpose of the
			// view's upper-left 3x3.
			GL20.glUniform3f(projection.chunkOffsetLocation, 0F, 0F, 0F); int normal = projection.normalLocation;
			if (normal >= 0) try (MemoryStack stack = MemoryStack.stackPush()) {
				GL20.glUniformMatrix3fv(normal, false, projection.inverseNormal.set(shadowView).invert().transpose().get(stack.mallocFloat(9)));}
			// Bindings are read while the terrain pass still holds them so prepare can rebind
			// them; a zero depth id counts as no capture.
			projection.captureTextures(); depthTexture = targets.getDepthTextureNoTranslucents().getTextureId();
			captured = depthTexture != 0; if (captured) captures++;
		} catch (RuntimeException failure) {warn(failure); captured = false;
		} finally { if (bound) GL20.glUseProgram(source); }
	}

	public static Result prepare(double originX, double originY, double originZ) {
		return prepare(originX, originY, originZ, GL11.GL_FLOAT);
	}

	/**
	 * An integer slot4Type makes attribute 4's current value be saved and restored through the
	 * integer entry points, so it is not converted to float.
	 */
	public static Result prepare(double originX, double originY, double originZ, int slot4Type) {
		if (!captured || projection == null || depthTexture == 0 || !samplersAvailable()) return NONE;
		// Skip while a transform feedback is already active.
		if (GL.getCapabilities().OpenGL40 && GL11.glGetBoolean(36388)) return NONE;
		// Attribute 0 must come from a buffer with the 60-byte stride at offset 0, or the layout
		// below would not match.
		int input = GL20.glGetVertexAttribi(0, GL15.GL_VERTEX_ATTRIB_ARRAY_BUFFER_BINDING);
		if (input == 0 || GL20.glGetVertexAttribi(0, GL20.GL_VERTEX_ATTRIB_ARRAY_STRIDE) != STRIDE || GL20.glGetVertexAttribPointer(0,
				GL20.GL_VERTEX_ATTRIB_ARRAY_POINTER) != 0L) return NONE;
		// Bindings changed below are saved here and restored in finally.
		int previousArray = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
		int previousVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
		int previousProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
		int previousFeedback = GL11.glGetInteger(GL30.GL_TRANSFORM_FEEDBACK_BUFFER_BINDING);
		int previousIndexed = GL30.glGetIntegeri(GL30.GL_TRANSFORM_FEEDBACK_BUFFER_BINDING, 0);
		long previousStart = GL32.glGetInteger64i(GL30.GL_TRANSFORM_FEEDBACK_BUFFER_START, 0);
		long previousSize = GL32.glGetInteger64i(GL30.GL_TRANSFORM_FEEDBACK_BUFFER_SIZE, 0);
		boolean discarded = GL11.glIsEnabled(GL30.GL_RASTERIZER_DISCARD), begun = false;
		// Drawing with arrays enabled can leave current generic attribute values undefined, so
		// those of attributes 1 to 4 are saved; attribute 3 is always read as integers.
		float[][] current = new float[5][4]; int[] light = new int[4], clip = new int[4];
		// Relies on the int and uint vector enums forming contiguous ranges.
		boolean signedClip = slot4Type == GL11.GL_INT || (slot4Type >= GL20.GL_INT_VEC2 && slot4Type <= GL20.GL_INT_VEC4);
		boolean unsignedClip = slot4Type == GL11.GL_UNSIGNED_INT
				|| (slot4Type >= GL30.GL_UNSIGNED_INT_VEC2 && slot4Type <= GL30.GL_UNSIGNED_INT_VEC4);
		try (MemoryStack stack = MemoryStack.stackPush()){FloatBuffer floats = stack.mallocFloat(4); IntBuffer ints = stack.mallocInt(4);
			for (int index = 1; index < 5; index++) {if (index == 3) {GL30.glGetVertexAttribIiv(index, GL20.GL_CURRENT_VERTEX_ATTRIB, ints);
					ints.get(0, light);} else if (index == 4 && (signedClip || unsignedClip)) {if (unsignedClip)
						 GL30.glGetVertexAttribIuiv(index, GL20.GL_CURRENT_VERTEX_ATTRIB, ints);
					else GL30.glGetVertexAttribIiv(index, GL20.GL_CURRENT_VERTEX_ATTRIB, ints); ints.get(0, clip);} else {
				GL20.glGetVertexAttribfv(index, GL20.GL_CURRENT_VERTEX_ATTRIB, floats); floats.get(0, current[index]);}}}
		// The whole buffer is replayed: 6000 bytes gives 100 vertices, while 6001 bytes, or over
		// 4,000,000 vertices, returns NONE.
		try {GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, input);long bytes = GL32.glGetBufferParameteri64(GL15.GL_ARRAY_BUFFER,
					GL15.GL_BUFFER_SIZE); if (bytes <= 0 || bytes % STRIDE != 0 || bytes / STRIDE > 4_000_000) return NONE;
			int count = (int) (bytes / STRIDE); if (vao == 0) {vao = GL30.glGenVertexArrays(); feedback = GL15.glGenBuffers();}
			// Locations 0 to 4 match the attribute names bound in Projection.
			GL30.glBindVertexArray(vao); attribute(0, 3, GL11.GL_FLOAT, false, 0L); attribute(1, 2, GL11.GL_FLOAT, false, 12L);
			attribute(2, 4, GL11.GL_UNSIGNED_BYTE, true, 20L); GL30.glVertexAttribIPointer(3, 2, GL11.GL_SHORT, STRIDE, 24L);
			GL20.glEnableVertexAttribArray(3); attribute(4, 4, GL11.GL_FLOAT, false, 28L); GL15.glBindBuffer(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, feedback);
			// Example: 100 vertices after an earlier 250 still allocate 4000 bytes but bind only
			// the first 1600.
			capacity = Math.max(capacity, count); GL15.glBufferData(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, (long) capacity * 16L, GL15.GL_STREAM_DRAW);
			GL30.glBindBufferRange(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, 0, feedback, 0L, (long) count * 16L); GL20.glUseProgram(projection.id);
			projection.drawUniforms(); ShaderMotion.prepareGpu();
			try (TextureScope ignored = projection.bindTextures()) {GL20.glUniform4f(projection.origin, (float) originX, (float) originY, (float) originZ, 0F);
				// Discard keeps the points off screen, each point yields one feedback record, and
				// begun lets finally end feedback if the draw throws.
				GL11.glEnable(GL30.GL_RASTERIZER_DISCARD); GL30.glBeginTransformFeedback(GL11.GL_POINTS); begun = true;
				GL11.glDrawArrays(GL11.GL_POINTS, 0, count); GL30.glEndTransformFeedback(); begun = false;} replays++;
			return new Result(feedback, count, depthTexture);
		} catch (RuntimeException failure) {warn(failure); return NONE;}
		finally {if (begun) GL30.glEndTransformFeedback(); if (!discarded) GL11.glDisable(GL30.GL_RASTERIZER_DISCARD); GL20.glUseProgram(previousProgram);
			if (previousIndexed != 0 && previousSize > 0) GL30.glBindBufferRange(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, 0, previousIndexed, previousStart, previousSize);
			else GL30.glBindBufferBase(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, 0, previousIndexed); GL15.glBindBuffer(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, previousFeedback);
			GL30.glBindVertexArray(previousVao); GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, previousArray);
			// Values go back through the same typed entry points used to read them.
			for (int index = 1; index < 5; index++) if (index == 3) GL30.glVertexAttribI4i(index, light[0], light[1], light[2], light[3]);
				else if (index == 4 && unsignedClip) GL30.glVertexAttribI4ui(index, clip[0], clip[1], clip[2], clip[3]);
				else if (index == 4 && signedClip) GL30.glVertexAttribI4i(index, clip[0], clip[1], clip[2], clip[3]);
				else GL20.glVertexAttrib4f(index, current[index][0], current[index][1], current[index][2], current[index][3]);}
	}

	private static void attribute(int index, int size, int type, boolean normalized, long offset) {
		GL20.glVertexAttribPointer(index, size, type, normalized, STRIDE, offset);
		GL20.glEnableVertexAttribArray(index);
	}

	private static boolean samplersAvailable() {
		return GL.getCapabilities().OpenGL33 || GL.getCapabilities().GL_ARB_sampler_objects;
	}

	/**
	 * Deletes each cached program, the vertex array, feedback buffer and sampler, and zeroes the
	 * ids so later calls recreate them.
	 */
	public static void reset() {
		for (Projection program : PROJECTIONS.values()) program.close();
		PROJECTIONS.clear();
		PREPARED_PASSES.clear();
		preparedGeneration = Long.MIN_VALUE;
		if (vao != 0) GL30.glDeleteVertexArrays(vao);
		if (feedback != 0) GL15.glDeleteBuffers(feedback);
		if (depthSampler != 0) GL33.glDeleteSamplers(depthSampler);
		projection = null;
		pipeline = null;
		depthSampler = 0;
		depthTexture = 0;
		capacity = 0;
		feedback = 0;
		vao = 0;
		captured = false;
		UNSUPPORTED.clear();
	}


	/**
	 * A negative location means the replay lacks that uniform, so the upload is skipped.
	 */
	private static void matrix(int location, Matrix4fc matrix) {
		if (location >= 0) try (MemoryStack stack = MemoryStack.stackPush())
		{GL20.glUniformMatrix4fv(location, false, matrix.get(stack.mallocFloat(16)));}
	}

	private static void warn(RuntimeException failure) {
		String reason = failure.getMessage(); if (recordWarning(reason))
		LogUtils.getLogger().warn("Extra Gore could not replay native shader shadows. It will keep"
				+ " ordinary lightmap shading: {}", reason);
	}

	/**
	 * Returns true for an unseen message; at 128 entries the oldest is dropped, so it may be
	 * logged again later.
	 */
	static boolean recordWarning(String reason) {
		if (WARNED.contains(reason)) return false;
		if (WARNED.size() >= WARNING_LIMIT) WARNED.remove(WARNED.iterator().next());
		WARNED.add(reason);
		return true;
	}

	/**
	 * Rewrites a native shadow vertex source for replay, or throws IllegalArgumentException when
	 * it cannot.
	 */
	static String vertex(String source) {
		if (source == null || source.length() > 1_048_576) throw new IllegalArgumentException(
				"Unavailable or oversized shadow vertex program");
		// Comments are blanked in a copy used only for checks, so commented-out code cannot cause
		// a rejection; the rewrite edits the original.
		String clean = source.replaceAll("(?s)/\\*.*?\\*/", " ").replaceAll("(?m)//[^\\r\\n]*", " ");
		// Token pasting could build identifiers the checks never see.
		if (clean.contains("##")) throw new IllegalArgumentException(
				"Shadow vertex program uses token concatenation");
		if (UNSAFE.matcher(clean).find()) throw new IllegalArgumentException(
				"Shadow vertex program has unsupported side effects or draw identities");
		// Checked on the original text because the rewrite inserts these names.
		if (source.contains("BloodShadow") || source.contains("extragore_shadow"))
			throw new IllegalArgumentException("Reserved shadow replay identifier");
		// Exactly one main is required because the rewrite renames it.
		Matcher main = MAIN.matcher(clean); if (!main.find() || main.find())
			throw new IllegalArgumentException("Unknown native shadow entry point");
		Matcher position = POSITION.matcher(source); if (!position.find())
			throw new IllegalArgumentException("Unknown native shadow particle position input");
		String declaration = position.group();
		// Example: in vec3 iris_Position; becomes in vec3 BloodShadowPosition; plus a prototype of
		// extragore_shadow_position, and each later iris_Position becomes a call to it.
		source = source.replace(declaration, "in vec3 BloodShadowPosition;\nvec3 extragore_shadow_position();");
		source = source.replaceAll("\\biris_Position\\b", "extragore_shadow_position()");
		// void main() and void main(void) both become void extragore_shadow_native_main().
		source = MAIN.matcher(source).replaceAll("void extragore_shadow_native_main()");
		// Example: in vec4 mc_Entity; becomes const vec4 mc_Entity = vec4(-1.0);, so no such
		// attribute is needed.
		source = source.replaceAll("\\bin\\s+(vec[234]|float)\\s+mc_Entity\\s*;", "const $1 mc_Entity = $1(-1.0);");
		return source + ShaderAssets.source("compatibility/common/shadow_replay.glsl").replace(
				"${GPU_MOTION}", ShaderGpuMotion.source());
	}

	/**
	 * One compiled replay per PROJECTIONS key, with its uniform locations, sampler records and two
	 * reserved texture units.
	 */
	private static final class Projection {
		final int nativeProgram, uniformSource, id, origin, feedbackLocation, hostsLocation, colorModulator,
				textureMatrix, modelViewLocation, projectionLocation, modelViewInverseLocation,
				projectionInverseLocation, chunkOffsetLocation, normalLocation;
		final Matrix4f inverseView = new Matrix4f(), inverseProjection = new Matrix4f();
		final Matrix3f inverseNormal = new Matrix3f();
		final ShaderUniforms uniforms;
		final ArrayList<Texture> textures = new ArrayList<>();
		final int feedbackUnit, hostsUnit;

		/**
		 * Any failure throws, and finally deletes the partly built program and the shader.
		 */
		Projection(int nativeProgram, int uniformSource) {
			this.nativeProgram = nativeProgram;
			this.uniformSource = uniformSource;
			int program = 0, shader = 0;
			try (MemoryStack stack = MemoryStack.stackPush()) {
				// Only vertex and fragment stages are accepted, and only the vertex source is
				// kept.
				IntBuffer attached = stack.mallocInt(GL20.glGetProgrami(nativeProgram, GL20.GL_ATTACHED_SHADERS));
				GL20.glGetAttachedShaders(nativeProgram, null, attached);
				String source = null;
				for (int i = 0; i < attached.remaining(); i++) {int kind = GL20.glGetShaderi(attached.get(i),
						GL20.GL_SHADER_TYPE); if (kind == GL20.GL_VERTEX_SHADER)
					source = GL20.glGetShaderSource(attached.get(i)); else if (kind !=
							GL20.GL_FRAGMENT_SHADER) throw new IllegalStateException("Unsupported shadow geometry stage");}
				if (source == null) throw new IllegalStateException("No native shadow vertex program");
				shader = GL20.glCreateShader(GL20.GL_VERTEX_SHADER); GL20.glShaderSource(shader, vertex(source)); GL20.glCompileShader(shader);
				if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE)
					throw new IllegalStateException(GL20.glGetShaderInfoLog(shader));
				// Locations are fixed before linking to match prepare's vertex array: 0 position,
				// 1 UV, 2 color, 3 light, 4 clip.
				program = GL20.glCreateProgram(); GL20.glAttachShader(program, shader); String[] inputs = {
						"BloodShadowPosition", "iris_UV0", "iris_Color", "iris_UV2", "BloodShadowClip"};
				for (int i = 0; i < inputs.length; i++) GL20.glBindAttribLocation(program, i, inputs[i]);
				// gl_Position is the only captured output, so each vertex writes one vec4.
				GL30.glTransformFeedbackVaryings(program, new CharSequence[]{"gl_Position"}, GL30.GL_INTERLEAVED_ATTRIBS);
				GL20.glLinkProgram(program); if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == GL11.GL_FALSE)
					throw new IllegalStateException(GL20.glGetProgramInfoLog(program));
				IntBuffer size = stack.mallocInt(1), type = stack.mallocInt(1);
				// An active input outside the five bound names would get no data in prepare.
				for (int i = 0; i < GL20.glGetProgrami(program, GL20.GL_ACTIVE_ATTRIBUTES); i++) {
					String name = GL20.glGetActiveAttrib(program, i, size, type);
					if (!Set.of(inputs).contains(name)) throw new IllegalStateException("Unsupported shadow attribute: " + name);}
				for (int i = 0; i < GL20.glGetProgrami(program, GL20.GL_ACTIVE_UNIFORMS); i++) {
					// Blood-prefixed uniforms belong to the replay and are set here, not taken
					// from the terrain program.
					String name = GL20.glGetActiveUniform(program, i, size, type); if (name.startsWith("Blood")) continue;
					int from = GL20.glGetUniformLocation(uniformSource, name);
					// Other uniforms must exist in the terrain program, except engine uniforms
					// this class sets itself.
					if (from < 0 && !Set.of("iris_ModelViewMat", "iris_ProjMat", "iris_ModelViewMatInverse",
							"iris_ProjMatInverse", "iris_NormalMat", "iris_ChunkOffset", "iris_ColorModulator",
							"iris_TextureMat").contains(name))
					 throw new IllegalStateException("Native shadow uniform unavailable during terrain capture: " + name);
					// These two must have the exact shapes drawUniforms writes.
					if ((name.equals("iris_ColorModulator") && (type.get(0) != GL20.GL_FLOAT_VEC4 || size.get(0) != 1))
							|| (name.equals("iris_TextureMat") && (type.get(0) != GL20.GL_FLOAT_MAT4 || size.get(0) != 1)))
						throw new IllegalStateException("Unexpected native engine uniform type: " + name);
					// Each uniform must be numeric or a single sampler; samplers are recorded with
					// their replay location and target.
					int target = textureTarget(type.get(0)); if (target == 0 && !numericUniform(type.get(0)))
						throw new IllegalStateException("Unsupported shadow sampler type: " + type.get(0));
					if (target != 0) {if (size.get(0) != 1) throw new IllegalStateException("Shadow sampler arrays are unsupported");
						textures.add(new Texture(GL20.glGetUniformLocation(program, name), target));}}
				// Zeroing program hands ownership to id, so finally keeps it.
				id = program; uniforms = new ShaderUniforms(uniformSource, id);
				origin = GL20.glGetUniformLocation(id, "BloodMotionOrigin");
				feedbackLocation = GL20.glGetUniformLocation(id, "BloodMotionFeedback");
				hostsLocation = GL20.glGetUniformLocation(id, "BloodMotionHosts");
				colorModulator = GL20.glGetUniformLocation(id, "iris_ColorModulator");
				textureMatrix = GL20.glGetUniformLocation(id, "iris_TextureMat");
				modelViewLocation = GL20.glGetUniformLocation(id, "iris_ModelViewMat");
				projectionLocation = GL20.glGetUniformLocation(id, "iris_ProjMat");
				modelViewInverseLocation = GL20.glGetUniformLocation(id, "iris_ModelViewMatInverse");
				projectionInverseLocation = GL20.glGetUniformLocation(id, "iris_ProjMatInverse");
				chunkOffsetLocation = GL20.glGetUniformLocation(id, "iris_ChunkOffset");
				normalLocation = GL20.glGetUniformLocation(id, "iris_NormalMat");
				// Example: 80 units reserves unit 79 for feedback and 78 for hosts.
				int units = GL11.glGetInteger(GL20.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS);
				feedbackUnit = units - 1;
				hostsUnit = units - 2; program = 0;
			} finally {if (program != 0) GL20.glDeleteProgram(program); if (shader != 0) GL20.glDeleteShader(shader);}
		}

		/**
		 * Reads the render system's current color and texture matrix at draw time.
		 */
		void drawUniforms() {
			if (colorModulator >= 0) {float[] color = RenderSystem.getShaderColor();
				GL20.glUniform4f(colorModulator, color[0], color[1], color[2], color[3]);}
			if (textureMatrix >= 0) try (MemoryStack stack = MemoryStack.stackPush()) {
				GL20.glUniformMatrix4fv(textureMatrix, false, RenderSystem.getTextureMatrix().get(
						stack.mallocFloat(16)));}
		}

		/**
		 * Records each sampler's unit and what is bound there now; units at or above hostsUnit are
		 * refused so they cannot collide with the reserved ones.
		 */
		void captureTextures() {
			int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
			try { for (Texture texture : textures) {
				texture.unit = GL20.glGetUniformi(id, texture.location);
				if (texture.unit < 0 || texture.unit >= hostsUnit)
					throw new IllegalStateException("Native shadow sampler leaves no replay texture units");
				GL13.glActiveTexture(GL13.GL_TEXTURE0 + texture.unit);
				texture.texture = GL11.glGetInteger(binding(texture.target));
				texture.sampler = GL11.glGetInteger(GL33.GL_SAMPLER_BINDING);}
			} finally {GL13.glActiveTexture(active);}
		}

		/**
		 * On failure the partly filled scope is closed before rethrowing.
		 */
		TextureScope bindTextures() {
			TextureScope result = new TextureScope();
			try {for (Texture texture : textures) result.bind(texture.unit, texture.target, texture.texture,
					texture.sampler); result.bind(feedbackUnit, GL31.GL_TEXTURE_BUFFER, ShaderMotion.feedbackTexture(), 0);
				result.bind(hostsUnit, GL31.GL_TEXTURE_BUFFER, ShaderMotion.hostTexture(), 0);
				GL20.glUniform1i(feedbackLocation, feedbackUnit);
				GL20.glUniform1i(hostsLocation, hostsUnit); return result;
			} catch (RuntimeException failure) {result.close(); throw failure;}
		}

		/**
		 * The shader was already flagged for deletion in the constructor.
		 */
		void close() { GL20.glDeleteProgram(id); }
	}

	/**
	 * location and target are fixed at build; unit, texture and sampler are refreshed on each
	 * capture.
	 */
	private static final class Texture {
		final int location, target; int unit, texture, sampler;
		Texture(int location, int target) { this.location = location; this.target = target; }
	}

	private static final class TextureScope implements AutoCloseable {
		final int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE); final ArrayList<int[]> changed = new ArrayList<>();

		/**
		 * The unit's previous texture and sampler are saved before being replaced.
		 */
		void bind(int unit, int target, int texture, int sampler) {
			GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
			changed.add(new int[]{unit, target, GL11.glGetInteger(binding(target)),
					GL11.glGetInteger(GL33.GL_SAMPLER_BINDING)});
			GL11.glBindTexture(target, texture); GL33.glBindSampler(unit, sampler);
		}

		/**
		 * Walking backwards leaves a unit bound twice in its state from before the first bind.
		 */
		public void close() {
			for (int i = changed.size() - 1; i >= 0; i--) {int[] state = changed.get(i); GL13.glActiveTexture(GL13.GL_TEXTURE0 + state[0]);
				GL11.glBindTexture(state[1], state[2]); GL33.glBindSampler(state[0], state[3]);} GL13.glActiveTexture(active);
		}
	}

	/**
	 * Returns 0 for a type that is not a sampler.
	 */
	private static int textureTarget(int type) {
		return switch (type) {
			case GL20.GL_SAMPLER_1D, GL20.GL_SAMPLER_1D_SHADOW -> GL11.GL_TEXTURE_1D;
			case GL20.GL_SAMPLER_2D, GL20.GL_SAMPLER_2D_SHADOW, GL30.GL_INT_SAMPLER_2D,
					GL30.GL_UNSIGNED_INT_SAMPLER_2D -> GL11.GL_TEXTURE_2D;
			case GL20.GL_SAMPLER_3D, GL30.GL_INT_SAMPLER_3D, GL30.GL_UNSIGNED_INT_SAMPLER_3D -> GL12.GL_TEXTURE_3D;
			case GL20.GL_SAMPLER_CUBE, GL30.GL_SAMPLER_CUBE_SHADOW -> GL13.GL_TEXTURE_CUBE_MAP;
			case GL30.GL_SAMPLER_2D_ARRAY, GL30.GL_SAMPLER_2D_ARRAY_SHADOW -> GL30.GL_TEXTURE_2D_ARRAY;
			// sampler, int sampler and unsigned int sampler buffers
			case 36290, 36304, 36312
                    -> GL31.GL_TEXTURE_BUFFER;
			default -> 0;
		};
	}

	/**
	 * The ranges also take in int and bool vectors.
	 */
	private static boolean numericUniform(int type) {
		return type == GL11.GL_FLOAT || type == GL11.GL_INT || type == GL11.GL_UNSIGNED_INT
				|| (type >= GL20.GL_FLOAT_VEC2 && type <= GL20.GL_BOOL_VEC4)
				|| (type >= GL20.GL_FLOAT_MAT2 && type <= GL20.GL_FLOAT_MAT4)
				|| (type >= GL21.GL_FLOAT_MAT2x3 && type <= GL21.GL_FLOAT_MAT4x3)
				|| (type >= GL30.GL_UNSIGNED_INT_VEC2 && type <= GL30.GL_UNSIGNED_INT_VEC4);
	}

	/**
	 * Targets not produced by textureTarget throw.
	 */
	private static int binding(int target) {
		return switch (target) {
			case GL11.GL_TEXTURE_1D -> GL11.GL_TEXTURE_BINDING_1D;
			case GL11.GL_TEXTURE_2D -> GL11.GL_TEXTURE_BINDING_2D;
			case GL12.GL_TEXTURE_3D -> GL12.GL_TEXTURE_BINDING_3D;
			case GL13.GL_TEXTURE_CUBE_MAP -> GL13.GL_TEXTURE_BINDING_CUBE_MAP;
			case GL30.GL_TEXTURE_2D_ARRAY -> GL30.GL_TEXTURE_BINDING_2D_ARRAY;
			case GL31.GL_TEXTURE_BUFFER -> GL31.GL_TEXTURE_BINDING_BUFFER;
			default -> throw new IllegalStateException("Unsupported native shadow texture target");
		};
	}
}
