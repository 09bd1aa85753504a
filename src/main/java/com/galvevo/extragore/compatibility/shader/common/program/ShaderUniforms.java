/*
 * Mirrors uniform values from a source program into a destination program built to match it. The
 * constructor walks every active destination uniform, expanding arrays into per-element names, and
 * pairs each with the same name in the source. When the source lacks it, it is taken from an
 * optional fog program after its type and array length are checked. Names starting with "Blood"
 * are excluded from this fallback. Uniform blocks are paired by name and their sizes and member
 * layouts compared, any mismatch throwing UnsupportedOperationException. copyTerrainPass then
 * copies paired values, writing only those changed since the last copy, and gives each destination
 * block the value read from its source block.
 */
package com.galvevo.extragore.compatibility.shader.common.program;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.system.MemoryStack;

public final class ShaderUniforms {
	/**
	 * Scratch buffers shared by every Uniform; 16 slots hold the largest component count any type
	 * here maps to.
	 */
	private static final FloatBuffer FLOATS = BufferUtils.createFloatBuffer(16);
	private static final IntBuffer INTEGER = BufferUtils.createIntBuffer(16);
	private final int source;
	private final int destination;
	private final int fogSource;
	/**
	 * uniforms holds all source pairs, terrainUniforms the subset named "u_RegionOffset", and
	 * blocks pairs of source and destination block indices.
	 */
	private final List<Uniform> uniforms = new ArrayList<>();
	private final List<Uniform> terrainUniforms = new ArrayList<>();
	private final List<Uniform> fogUniforms = new ArrayList<>();
	private final List<int[]> blocks = new ArrayList<>();
	/**
	 * The pass id of the last copy; 0 marks a full copy.
	 */
	private long terrainPass;

	public ShaderUniforms(int source, int destination) {
		this(source, destination, 0);
	}

	public ShaderUniforms(int source, int destination, int fogSource) {
		this.source = source;
		this.destination = destination;
		this.fogSource = fogSource;
		int count = GL20.glGetProgrami(destination, 35718);
		int max = Math.max(1, GL20.glGetProgrami(destination, 35719));
		int total = 0;
		IntBuffer sizes = BufferUtils.createIntBuffer(1), types = BufferUtils.createIntBuffer(1);
		for (int i = 0; i < count; i++) {
			String name = GL20.glGetActiveUniform(destination, i, max, sizes, types);
			int type = types.get(0), size = sizes.get(0);
			// Each uniform may have 1 to 1024 elements and all together at most 4096, so four
			// arrays of 1024 fit but any further uniform throws.
			if (size < 1 || size > 1024 || total + size > 4096) throw new UnsupportedOperationException("Shader uniform limit");
			total += size;
			for (int e = 0; e < size; e++) {
				String key = size == 1 ? name : name.contains("[0]") ? name.replace("[0]", "[" + e + "]") : name + "[" + e + "]";
				int to = GL20.glGetUniformLocation(destination, key), from = GL20.glGetUniformLocation(source, key);
				if (to >= 0 && from >= 0) {
					Uniform uniform = new Uniform(from, to, type);
					uniforms.add(uniform);
					if (key.equals("u_RegionOffset")) terrainUniforms.add(uniform);
				} else if (to >= 0 && fogSource != 0 && !key.startsWith("Blood")) {
					int fogLocation = GL20.glGetUniformLocation(fogSource, key);
					if (fogLocation < 0 || sampler(type)) throw new UnsupportedOperationException("Native fog uniform unavailable: " + key);
					// The index is looked up by the base name, so the type and length checks apply
					// to the whole fog array, which must be at least as long as the destination's.
					int index = GL31.glGetUniformIndices(fogSource, name);
					if (index == GL31.GL_INVALID_INDEX || GL31.glGetActiveUniformsi(fogSource, index, GL31.GL_UNIFORM_TYPE) != type) throw new UnsupportedOperationException("Native fog uniform type changed: " + key);
					if (GL31.glGetActiveUniformsi(fogSource, index, GL31.GL_UNIFORM_SIZE) < size) throw new UnsupportedOperationException("Native fog uniform array shortened: " + name);
					fogUniforms.add(new Uniform(fogLocation, to, type));
				}
			}
		}
		count = GL20.glGetProgrami(destination, GL31.GL_ACTIVE_UNIFORM_BLOCKS);
		for (int i = 0; i < count; i++) {
			String name = GL31.glGetActiveUniformBlockName(destination, i);
			int from = GL31.glGetUniformBlockIndex(source, name);
			// Every destination block must exist in the source under the same name, or
			// construction fails.
			if (from == GL31.GL_INVALID_INDEX) throw new UnsupportedOperationException("Unknown native uniform block " + name);
			validateBlock(source, from, destination, i, name);
			blocks.add(new int[] { from, i });
		}
	}

	private static void validateBlock(int source, int fromBlock, int destination, int toBlock, String name) {
		int sourceBytes = GL31.glGetActiveUniformBlocki(source, fromBlock, GL31.GL_UNIFORM_BLOCK_DATA_SIZE);
		int destinationBytes = GL31.glGetActiveUniformBlocki(destination, toBlock, GL31.GL_UNIFORM_BLOCK_DATA_SIZE);
		// Equal byte sizes alone are not enough, so each member's layout is compared next.
		if (sourceBytes != destinationBytes) throw new UnsupportedOperationException("Native uniform block size changed: " + name);
		int count = GL31.glGetActiveUniformBlocki(destination, toBlock, GL31.GL_UNIFORM_BLOCK_ACTIVE_UNIFORMS);
		// The member count is bounded before it sizes the stack allocation.
		if (count < 0 || count > 4096) throw new UnsupportedOperationException("Native uniform block member limit: " + name);
		try (MemoryStack stack = MemoryStack.stackPush()) {
			IntBuffer indices = stack.mallocInt(count);
			GL31.glGetActiveUniformBlockiv(destination, toBlock, GL31.GL_UNIFORM_BLOCK_ACTIVE_UNIFORM_INDICES, indices);
			int[] properties = new int[] { GL31.GL_UNIFORM_TYPE, GL31.GL_UNIFORM_SIZE, GL31.GL_UNIFORM_OFFSET, GL31.GL_UNIFORM_ARRAY_STRIDE, GL31.GL_UNIFORM_MATRIX_STRIDE, GL31.GL_UNIFORM_IS_ROW_MAJOR };
			for (int member = 0; member < count; member++) {
				int to = indices.get(member);
				String memberName = GL31.glGetActiveUniformName(destination, to);
				int from = GL31.glGetUniformIndices(source, memberName);
				// A member must exist in the source and belong to the matching source block, not
				// just to some block there.
				if (from == GL31.GL_INVALID_INDEX || GL31.glGetActiveUniformsi(source, from, GL31.GL_UNIFORM_BLOCK_INDEX) != fromBlock) {
					throw new UnsupportedOperationException("Unknown native uniform block member: " + memberName);
				}
				for (int property : properties) {
					if (GL31.glGetActiveUniformsi(source, from, property) != GL31.glGetActiveUniformsi(destination, to, property)) {
						throw new UnsupportedOperationException("Native uniform block layout changed: " + memberName);
					}
				}
			}
		}
	}

	public void copy() {
		copyTerrainPass(0);
	}

	/**
	 * copy passes 0, which always copies everything; copyTerrainPass(7) copies all, a second
	 * copyTerrainPass(7) only the terrain subset, and any other pass copies all again. Writes go
	 * through glUniform calls, which target the program in use, so the destination must be
	 * current.
	 */
	public void copyTerrainPass(long pass) {
		// Repeated calls within the same terrain pass only refresh the region offset
		for (Uniform uniform : pass != 0 && terrainPass == pass ? terrainUniforms : uniforms) uniform.copy(source);
		// Fog values and block bindings are refreshed on every call, whatever the pass.
		for (Uniform uniform : fogUniforms) uniform.copy(fogSource);
		for (int[] block : blocks) GL31.glUniformBlockBinding(destination, block[1], GL31.glGetActiveUniformBlocki(source, block[0], 35391));
		terrainPass = pass;
	}

	/**
	 * kind selects how a value is read and written: 0 as float vectors, 1 as signed ints, 2 as
	 * unsigned ints, 3 as float matrices; components is the number of scalars in one element.
	 */
	private static final class Uniform {
		final int source, destination, type, components, kind;
		/**
		 * Raw bits of the last written element, compared on each copy so unchanged values cause no
		 * GL write.
		 */
		private final int[] previous = new int[16];
		private boolean initialized;
		Uniform(int source, int destination, int type) {
			this.source = source;
			this.destination = destination;
			this.type = type;
			if (type == 5126 || (type >= 35664 && type <= 35666)) {
				kind = 0;
				// Vector codes are consecutive, so 35664 gives 2 components and 35666 gives 4;
				// 5126 alone gives 1.
				components = type == 5126 ? 1 : type - 35664 + 2;
			} else if (type == 5124 || type == 35670 || (type >= 35667 && type <= 35669) || (type >= 35671 && type <= 35673) || sampler(type)) {
				kind = 1;
				// Both vector ranges start at 2 components; scalar codes and samplers take 1.
				components = type >= 35667 && type <= 35669 ? type - 35667 + 2 : type >= 35671 && type <= 35673 ? type - 35671 + 2 : 1;
			} else if (type == 5125 || (type >= 36294 && type <= 36296)) {
				kind = 2;
				components = type == 5125 ? 1 : type - 36294 + 2;
			} else {
				// Unknown type codes throw here, at construction, rather than during a copy.
				kind = 3;
				components = switch (type) {
					case 35674 -> 4;
					case 35675 -> 9;
					case 35676 -> 16;
					case 35685, 35687 -> 6;
					case 35686, 35689 -> 8;
					case 35688, 35690 -> 12;
					default -> throw new UnsupportedOperationException("uniform type 0x" + Integer.toHexString(type));
				};
			}
		}

		void copy(int program) {
			if (kind == 0 || kind == 3) {
				FLOATS.clear();
				GL20.glGetUniformfv(program, source, FLOATS);
				// LWJGL derives the element count from the buffer's remaining length, so limiting
				// it to components writes exactly one element.
				FLOATS.limit(components);
				if (!changedFloats()) return;
				if (kind == 0) {
					switch (components) {
						case 1 -> GL20.glUniform1fv(destination, FLOATS);
						case 2 -> GL20.glUniform2fv(destination, FLOATS);
						case 3 -> GL20.glUniform3fv(destination, FLOATS);
						case 4 -> GL20.glUniform4fv(destination, FLOATS);
						default -> throw new AssertionError(components);
					}
				} else {
					switch (type) {
						case 35674 -> GL20.glUniformMatrix2fv(destination, false, FLOATS);
						case 35675 -> GL20.glUniformMatrix3fv(destination, false, FLOATS);
						case 35676 -> GL20.glUniformMatrix4fv(destination, false, FLOATS);
						case 35685 -> GL21.glUniformMatrix2x3fv(destination, false, FLOATS);
						case 35686 -> GL21.glUniformMatrix2x4fv(destination, false, FLOATS);
						case 35687 -> GL21.glUniformMatrix3x2fv(destination, false, FLOATS);
						case 35688 -> GL21.glUniformMatrix3x4fv(destination, false, FLOATS);
						case 35689 -> GL21.glUniformMatrix4x2fv(destination, false, FLOATS);
						case 35690 -> GL21.glUniformMatrix4x3fv(destination, false, FLOATS);
						default -> throw new AssertionError(type);
					}
				}
				return;
			}
			INTEGER.clear();
			if (kind == 2) GL30.glGetUniformuiv(program, source, INTEGER);
			else GL20.glGetUniformiv(program, source, INTEGER);
			INTEGER.limit(components);
			if (!changedIntegers()) return;
			if (kind == 2) {
				switch (components) {
					case 1 -> GL30.glUniform1uiv(destination, INTEGER);
					case 2 -> GL30.glUniform2uiv(destination, INTEGER);
					case 3 -> GL30.glUniform3uiv(destination, INTEGER);
					case 4 -> GL30.glUniform4uiv(destination, INTEGER);
					default -> throw new AssertionError(components);
				}
			} else {
				switch (components) {
					case 1 -> GL20.glUniform1iv(destination, INTEGER);
					case 2 -> GL20.glUniform2iv(destination, INTEGER);
					case 3 -> GL20.glUniform3iv(destination, INTEGER);
					case 4 -> GL20.glUniform4iv(destination, INTEGER);
					default -> throw new AssertionError(components);
				}
			}
		}

		private boolean changedFloats() {
			// The first copy always writes, because the zero-filled previous array would otherwise
			// match values that are all zero.
			boolean changed = !initialized;
			for (int i = 0; i < components; i++) {
				// Comparing raw bits means -0.0 after 0.0 counts as a change, while a NaN with
				// identical bits does not.
				int value = Float.floatToRawIntBits(FLOATS.get(i));
				changed |= previous[i] != value;
				previous[i] = value;
			}
			initialized = true;
			return changed;
		}

		private boolean changedIntegers() {
			boolean changed = !initialized;
			for (int i = 0; i < components; i++) {
				int value = INTEGER.get(i);
				changed |= previous[i] != value;
				previous[i] = value;
			}
			initialized = true;
			return changed;
		}
	}

	/**
	 * The type codes copied as sampler units; the fog fallback rejects them.
	 */
	private static boolean sampler(int type) {
		return switch (type) {
			case 35677, 35678, 35679, 35680, 35681, 35682, 35683, 35684, 36288, 36289, 36290, 36291, 36292, 36293,
				36297, 36298, 36299, 36300, 36301, 36302, 36303, 36304, 36305, 36306, 36307, 36308, 36309, 36310,
				36311, 36312, 36876, 36877, 36878, 36879, 37128, 37129, 37130, 37131, 37132, 37133 -> true;
			default -> false;
		};
	}
}
