/*
 * Records and replays fixed-function OpenGL work issued while a block entity renders, turning
 * supported draws into quads relative to the entity origin for a BloodRendererCapture. Between
 * begin and end, buffer draws and immediate-mode vertices are either stored as commands in the
 * list being compiled or emitted at once using GL state read into a Replay. callList replays
 * stored lists through a Replay that applies each command in order. All state is static and shares
 * scratch objects, so captures cannot nest. Anything outside the supported subset calls
 * unsupported, which invalidates the compiling list and rejects the capture.
 */
package com.galvevo.extragore.compatibility.minecraft.render;

import com.galvevo.extragore.compatibility.optifine.BloodShaderCompatibility;
import com.galvevo.extragore.particle.model.BloodRendererCapture;
import com.galvevo.extragore.particle.model.BloodRendererMaterials;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.texture.ITextureObject;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.client.renderer.vertex.VertexFormatElement;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.util.vector.Matrix4f;
import org.lwjgl.util.vector.Vector3f;

/** Captures only the canonical fixed-function display-list commands emitted by a TESR. */
public final class BlockEntityCapture {

  /**
   * Budgets are the total cached lists, the stored commands across all lists (also the per-capture
   * replay cap), the commands per list, and the quads per list or per buffer call.
   */
  private static final int MAX_LISTS = 2048;
  private static final int MAX_COMMANDS = 65536;
  private static final int MAX_LIST_COMMANDS = 4096;
  private static final int MAX_LIST_QUADS = 256;
  /**
   * The map is access-ordered, so the first key iterated is the least recently used list, which
   * endList evicts first.
   */
  private static final LinkedHashMap<Integer, DisplayList> lists =
      new LinkedHashMap<Integer, DisplayList>(128, 0.75F, true);
  /**
   * These scratch objects are shared by every call, and their contents last only until the next
   * operation overwrites them.
   */
  private static final FloatBuffer scratch = BufferUtils.createFloatBuffer(16);
  private static final Matrix4f matrix = new Matrix4f();
  private static final Matrix4f inverse = new Matrix4f();
  private static final float[] transformed = new float[16];
  /**
   * Holds one quad as 4 vertices of 8 ints each: x, y and z float bits; a color with alpha in the
   * top byte and white below; u and v float bits; 1 if the color came from the vertex, else 0; and
   * an unused zero.
   */
  private static final int[] quad = new int[32];
  private static BloodRendererCapture capture;
  private static BloodRendererMaterials materials;
  private static DisplayList compiling;
  private static int compilingId;
  /**
   * Sum of the command counts of the lists in the map, kept in step on every put and remove.
   */
  private static int totalCommands;
  /**
   * Commands replayed since begin. Capping this at MAX_COMMANDS bounds lists that call each other.
   */
  private static int replayWork;
  /**
   * True for probe captures, where draws are recorded but the real drawing is suppressed.
   */
  private static boolean cold;
  private static boolean immediate;
  private static boolean immediateColor;
  private static int immediateMode;
  private static int immediateCount;
  /**
   * Shader program that was current at begin. A draw under this program still gets a policy,
   * instead of the -1 given to other programs.
   */
  private static int inheritedShader;
  private static float immediateU;
  private static float immediateV;
  private static float immediateAlpha = 1F;
  private static final int[] immediateVertices = new int[8 * 1024];
  private static Replay immediateState;

  /**
   * Opens a capture at the given offset from the current modelview. The inverse of that translated
   * matrix later maps each draw's modelview into the entity's local space. A singular matrix
   * rejects the capture at once, since draws then have no inverse to be mapped with.
   */
  public static void begin(
      BloodRendererCapture target,
      BloodRendererMaterials resolver,
      double x,
      double y,
      double z,
      boolean probe) {
    if (capture != null) throw new IllegalStateException("Nested block entity capture");
    capture = target;
    materials = resolver;
    cold = probe;
    inheritedShader = BloodShaderCompatibility.inheritedSurfaceProgram();
    replayWork = 0;
    scratch.clear();
    GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, scratch);
    matrix.load(scratch);
    matrix.translate(new Vector3f((float) x, (float) y, (float) z));
    target.begin();
    if (Matrix4f.invert(matrix, inverse) == null) target.reject();
  }

  /**
   * Clears only the capture fields. A list still compiling and an open immediate block keep their
   * state.
   */
  public static void end() {
    capture = null;
    materials = null;
    cold = false;
    inheritedShader = 0;
  }

  public static boolean compiling() {
    return compiling != null;
  }

  /**
   * Probe captures skip the real draw, except while a list is compiling.
   */
  public static boolean suppressDraw() {
    return capture != null && cold && compiling == null;
  }

  public static void unsupported() {
    if (compiling != null) compiling.valid = false;
    if (capture != null) capture.reject();
  }

  /**
   * Starts recording id, first dropping any earlier list under that id along with its command
   * count. A nested compile is unsupported. A mode other than compile or compile-and-execute
   * yields a list that is stored but rejects whenever it is replayed.
   */
  public static void newList(int id, int mode) {
    if (compiling != null) {
      unsupported();
      return;
    }
    DisplayList old = lists.remove(Integer.valueOf(id));
    if (old != null) totalCommands -= old.commands.size();
    compilingId = id;
    compiling = new DisplayList();
    if (mode != GL11.GL_COMPILE && mode != GL11.GL_COMPILE_AND_EXECUTE)
      compiling.valid = false;
  }

  /**
   * Evicts least recently used lists until there is room for one more list and its commands, then
   * stores the compiled list. An invalid list is stored as well, so a later callList of its id
   * rejects the capture.
   */
  public static void endList() {
    if (compiling == null) return;
    while (!lists.isEmpty()
        && (lists.size() == MAX_LISTS
            || totalCommands + compiling.commands.size() > MAX_COMMANDS)) {
      DisplayList removed = lists.remove(lists.keySet().iterator().next());
      totalCommands -= removed.commands.size();
    }
    lists.put(Integer.valueOf(compilingId), compiling);
    totalCommands += compiling.commands.size();
    compiling = null;
  }

  /**
   * A negative range, or one above 32768, clears every list instead of looping. Otherwise each id
   * from first to first+range-1 is removed.
   */
  public static void deleteLists(int first, int range) {
    if (range < 0 || range > 32768) {
      lists.clear();
      totalCommands = 0;
      return;
    }
    for (int i = 0; i < range; i++) {
      DisplayList removed = lists.remove(Integer.valueOf(first + i));
      if (removed != null) totalCommands -= removed.commands.size();
    }
  }

  /**
   * Commands are only kept while compiling; outside a list, draws read the live GL state instead.
   * Once a list holds 4096 commands, any further command invalidates it.
   */
  public static void command(int op, int value, float[] values) {
    if (compiling == null) return;
    if (compiling.commands.size() == MAX_LIST_COMMANDS) {
      compiling.valid = false;
      return;
    }
    compiling.commands.add(new Command(op, value, values, null));
  }

  /**
   * Inside a compile, the call is stored as op 20 and expanded at replay time. Otherwise one
   * Replay starts from the live GL state and carries state changes through the nested lists in
   * order.
   */
  public static void callList(int id) {
    if (compiling != null) {
      command(20, id, null);
      return;
    }
    if (capture == null) return;
    Replay state = new Replay();
    state.read();
    replay(id, state, 0);
  }

  /**
   * Rejects when the list is missing or invalid, when nesting reaches 16, or when the replay
   * budget runs out. Op 20 recurses into another list, op 21 emits a stored quad, and any other op
   * updates the replay state.
   */
  private static void replay(int id, Replay state, int depth) {
    DisplayList list = lists.get(Integer.valueOf(id));
    if (list == null || !list.valid || depth >= 16) {
      capture.reject();
      return;
    }
    for (Command command : list.commands) {
      if (++replayWork > MAX_COMMANDS) {
        capture.reject();
        return;
      }
      if (command.op == 20) replay(command.value, state, depth + 1);
      else if (command.op == 21) emit(command.vertices, state);
      else state.apply(command);
    }
  }

  /**
   * Captures the buffer's contents from vertex 0 before they are drawn, then tells the caller
   * whether to skip the real draw.
   */
  public static boolean beforeDraw(BufferBuilder buffer) {
    if (compiling != null || capture != null)
      buffer(buffer, 0, buffer.func_178989_h());
    return suppressDraw();
  }

  public static void buffer(BufferBuilder buffer, int first, int end) {
    buffer(buffer, first, end, false);
  }

  public static void fastBuffer(BufferBuilder buffer, int first, int end) {
    buffer(buffer, first, end, true);
  }

  /**
   * GL mode 7 (quads) maps directly, and mode 4 (triangles) becomes quads that repeat their last
   * vertex. Strips and fans (5, 6) are unsupported, while any other mode is ignored without a
   * rejection.
   */
  private static void buffer(BufferBuilder buffer, int first, int end, boolean fast) {
    if (compiling == null && capture == null) return;
    int mode = buffer.func_178979_i();
    int primitive = mode == 7 ? 4 : mode == 4 ? 3 : 0;
    if (primitive == 0) {
      if (mode == 5 || mode == 6) unsupported();
      return;
    }
    // The range must hold whole primitives, at most 256 of them. For example, 1000 quad vertices
    // are 250 quads and pass, while 1028 are 257 quads and fail.
    if (first < 0
        || end < first
        || (end - first) % primitive != 0
        || (end - first) / primitive > MAX_LIST_QUADS) {
      unsupported();
      return;
    }
    VertexFormat format = buffer.func_178973_g();
    int stride = format.func_177338_f(), p = -1, u = -1, c = -1;
    // Finds the byte offsets of a float position with at least three components, the first float
    // UV set with two, and a four-byte unsigned color. A later matching element replaces an
    // earlier one.
    for (int i = 0; i < format.func_177345_h(); i++) {
      VertexFormatElement e = format.func_177348_c(i);
      if (e.func_177375_c() == VertexFormatElement.EnumUsage.POSITION
          && e.func_177367_b() == VertexFormatElement.EnumType.FLOAT
          && e.func_177370_d() >= 3) p = format.func_181720_d(i);
      if (e.func_177375_c() == VertexFormatElement.EnumUsage.UV
          && e.func_177369_e() == 0
          && e.func_177367_b() == VertexFormatElement.EnumType.FLOAT
          && e.func_177370_d() >= 2) u = format.func_181720_d(i);
      if (e.func_177375_c() == VertexFormatElement.EnumUsage.COLOR
          && e.func_177367_b() == VertexFormatElement.EnumType.UBYTE
          && e.func_177370_d() == 4) c = format.func_181720_d(i);
    }
    // Duplicating the buffer lets the absolute reads leave the builder's own position and order
    // untouched.
    ByteBuffer bytes = buffer.func_178966_f().duplicate().order(ByteOrder.nativeOrder());
    // Position and UV are required. The long product keeps a large end from overflowing past the
    // capacity check.
    if (p < 0 || u < 0 || stride <= 0 || (long) end * stride > bytes.capacity()) {
      unsupported();
      return;
    }
    // Outside a compile the quads are emitted now, so the GL state is read once for the whole
    // buffer.
    Replay state = compiling == null ? new Replay() : null;
    if (state != null) {
      state.read();
      // The fast path binds the block atlas and forces textured, standard alpha blending onto the
      // read state, so policy sees those settings.
      if (fast) {
        ITextureObject atlas =
            Minecraft.func_71410_x().func_110434_K().func_110581_b(TextureMap.field_110575_b);
        if (atlas == null) {
          unsupported();
          return;
        }
        atlas.func_110552_b();
        state.textured = true;
        state.blend = true;
        state.sourceBlend = GL11.GL_SRC_ALPHA;
        state.destinationBlend = GL11.GL_ONE_MINUS_SRC_ALPHA;
      }
    }
    for (int index = first; index < end; index += primitive) {
      Arrays.fill(quad, 0);
      for (int j = 0; j < primitive; j++) {
        int source = (index + j) * stride;
        int target = j * 8;
        quad[target] = bytes.getInt(source + p);
        quad[target + 1] = bytes.getInt(source + p + 4);
        quad[target + 2] = bytes.getInt(source + p + 8);
        // Only the vertex alpha byte is kept and RGB is forced to white. Without a color element,
        // alpha is 255 and the flag is 0, so emit later scales it by the current color.
        quad[target + 3] =
            c < 0
                ? -1
                : (bytes.get(source + c + 3) & 0xFF) << 24 | 0xFFFFFF;
        quad[target + 6] = c < 0 ? 0 : 1;
        quad[target + 4] = bytes.getInt(source + u);
        quad[target + 5] = bytes.getInt(source + u + 4);
      }
      // A triangle fills three slots, so copying vertex 2 into slot 3 makes a degenerate quad.
      if (primitive == 3) System.arraycopy(quad, 16, quad, 24, 8);
      if (compiling != null) {
        // The quad counter increments even when the check fails. Once 256 quads or the command cap
        // are reached, the list is invalidated and the rest of the buffer is dropped.
        if (compiling.quads++ >= MAX_LIST_QUADS
            || compiling.commands.size() >= MAX_LIST_COMMANDS) {
          compiling.valid = false;
          return;
        }
        compiling.commands.add(new Command(21, 0, null, quad.clone()));
      } else emit(quad, state);
    }
  }

  public static void beginImmediate(int mode) {
    if (immediate) {
      unsupported();
      return;
    }
    immediate = true;
    immediateMode = mode;
    immediateCount = 0;
    immediateColor = false;
    immediateU = 0;
    immediateV = 0;
    // Live state is read here only when quads will be emitted directly; inside a compile the
    // vertices become commands instead.
    immediateState = compiling == null && capture != null ? new Replay() : null;
    if (immediateState != null) immediateState.read();
  }

  public static boolean immediateSuppressed() {
    return immediate && suppressDraw();
  }

  public static void coordinate(float u, float v) {
    if (immediate) {
      immediateU = u;
      immediateV = v;
    }
  }

  public static void color(float alpha) {
    if (immediate) {
      immediateAlpha = alpha;
      immediateColor = true;
    }
  }

  public static void vertex(float x, float y, float z) {
    if (!immediate || compiling == null && capture == null) return;
    // At most 1024 vertices fit, since each takes 8 of the array's 8192 ints.
    if (immediateCount == 1024) {
      unsupported();
      return;
    }
    int i = immediateCount++ * 8;
    immediateVertices[i] = Float.floatToRawIntBits(x);
    immediateVertices[i + 1] = Float.floatToRawIntBits(y);
    immediateVertices[i + 2] = Float.floatToRawIntBits(z);
    // The stored alpha only counts if color was called since beginImmediate. For example, alpha
    // 0.5 puts round(127.5) = 128 in the top byte.
    immediateVertices[i + 3] =
        ((immediateColor
                        ? Math.max(0, Math.min(255, Math.round(immediateAlpha * 255F)))
                        : 255)
                    << 24)
            | 0xFFFFFF;
    immediateVertices[i + 4] = Float.floatToRawIntBits(immediateU);
    immediateVertices[i + 5] = Float.floatToRawIntBits(immediateV);
    immediateVertices[i + 6] = immediateColor ? 1 : 0;
    immediateVertices[i + 7] = 0;
  }

  public static void endImmediate() {
    if (!immediate) return;
    if (compiling == null && capture == null) {
      immediate = false;
      immediateState = null;
      return;
    }
    // Each primitive becomes a quad, repeating the last vertex where needed. For quads and
    // triangles, a partial trailing primitive rejects the capture, yet the whole ones are still
    // emitted. Strips alternate vertex order to keep winding (index 2 gives 0,1,2 and index 3
    // gives 2,1,3). Fans and polygons pivot on vertex 0, and quad strips take 0,1,3,2 for each
    // pair. Any other mode emits nothing.
    if (immediateMode == GL11.GL_QUADS || immediateMode == GL11.GL_TRIANGLES) {
      int size = immediateMode == GL11.GL_QUADS ? 4 : 3;
      if (immediateCount % size != 0) unsupported();
      for (int index = 0; index + size <= immediateCount; index += size)
        immediateQuad(index, index + 1, index + 2, index + size - 1);
    } else if (immediateMode == GL11.GL_TRIANGLE_STRIP)
      for (int index = 2; index < immediateCount; index++)
        immediateQuad(index - 2 + (index & 1), index - 1 - (index & 1), index, index);
    else if (immediateMode == GL11.GL_TRIANGLE_FAN || immediateMode == GL11.GL_POLYGON)
      for (int index = 2; index < immediateCount; index++)
        immediateQuad(0, index - 1, index, index);
    else if (immediateMode == GL11.GL_QUAD_STRIP)
      for (int index = 2; index + 1 < immediateCount; index += 2)
        immediateQuad(index - 2, index - 1, index + 1, index);
    immediate = false;
    immediateState = null;
  }

  /**
   * Copies four stored vertices into the shared quad. It then records a copy into the compiling
   * list, under the same caps as buffer, or emits it with the state read at beginImmediate.
   */
  private static void immediateQuad(int a, int b, int c, int d) {
    System.arraycopy(immediateVertices, a * 8, quad, 0, 8);
    System.arraycopy(immediateVertices, b * 8, quad, 8, 8);
    System.arraycopy(immediateVertices, c * 8, quad, 16, 8);
    System.arraycopy(immediateVertices, d * 8, quad, 24, 8);
    if (compiling != null) {
      if (compiling.quads++ >= MAX_LIST_QUADS
          || compiling.commands.size() >= MAX_LIST_COMMANDS) {
        compiling.valid = false;
        return;
      }
      compiling.commands.add(new Command(21, 0, null, quad.clone()));
    } else emit(quad, immediateState);
  }

  /**
   * Makes the draw's modelview relative to the capture origin (inverse times model) and passes it
   * on with the vertices and the material for the state's policy. An invalid replay state rejects
   * the capture instead of emitting.
   */
  private static void emit(int[] values, Replay state) {
    if (capture == null || !state.valid) {
      if (capture != null) capture.reject();
      return;
    }
    Matrix4f.mul(inverse, state.model, matrix);
    scratch.clear();
    matrix.store(scratch);
    scratch.flip();
    scratch.get(transformed);
    int[] packed = values;
    // Vertices are copied before editing, because stored list quads are reused on every replay.
    // Alpha is scaled by the current color only on vertices without their own color; for example,
    // 255 at alpha 0.5 becomes 128. UVs are passed through the 2D part of the texture matrix.
    if (state.alpha != 1F || !state.textureIdentity()) {
      packed = values.clone();
      for (int i = 0; i < 4; i++) {
        int offset = i * 8;
        packed[offset + 3] =
            ((Math.min(
                            255,
                            Math.max(
                                0,
                                Math.round(
                                    (packed[offset + 3] >>> 24)
                                        * (packed[offset + 6] == 0
                                            ? state.alpha
                                            : 1F)))))
                        << 24)
                | 0xFFFFFF;
        float u = Float.intBitsToFloat(packed[offset + 4]),
            v = Float.intBitsToFloat(packed[offset + 5]);
        packed[offset + 4] =
            Float.floatToRawIntBits(
                state.texture.m00 * u + state.texture.m10 * v + state.texture.m30);
        packed[offset + 5] =
            Float.floatToRawIntBits(
                state.texture.m01 * u + state.texture.m11 * v + state.texture.m31);
      }
    }
    capture.add(materials.material(state.policy()), packed, transformed);
  }

  /**
   * A recorded list. When valid is false, any replay of the list rejects the capture.
   */
  private static final class DisplayList {
    final ArrayList<Command> commands = new ArrayList<Command>();
    int quads;
    boolean valid = true;
  }

  /**
   * Op 20 calls the list given by value, and op 21 holds one quad in vertices. Any other op is a
   * state change applied by Replay.apply.
   */
  private static final class Command {
    final int op, value;
    final float[] values;
    final int[] vertices;

    Command(int op, int value, float[] values, int[] vertices) {
      this.op = op;
      this.value = value;
      this.values = values;
      this.vertices = vertices;
    }
  }

  /**
   * Copy of the GL state that decides how a quad is captured, advanced as replayed commands are
   * applied.
   */
  private static final class Replay {
    final Matrix4f model = new Matrix4f(), texture = new Matrix4f();
    final ArrayList<Matrix4f> modelStack = new ArrayList<Matrix4f>(),
        textureStack = new ArrayList<Matrix4f>();
    int mode = GL11.GL_MODELVIEW,
        depthFunction,
        alphaFunction,
        sourceBlend,
        destinationBlend,
        shader;
    boolean valid = true,
        depth,
        depthMask,
        blend,
        alphaTest,
        textured,
        offset,
        logic;
    float alpha = 1F, alphaReference;

    /**
     * Loads both matrices, the current alpha, and the depth, alpha test, blend, texture, polygon
     * offset, logic op and shader program state from GL.
     */
    void read() {
      scratch.clear();
      GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, scratch);
      model.load(scratch);
      scratch.clear();
      GL11.glGetFloat(GL11.GL_TEXTURE_MATRIX, scratch);
      texture.load(scratch);
      scratch.clear();
      GL11.glGetFloat(GL11.GL_CURRENT_COLOR, scratch);
      alpha = scratch.get(3);
      mode = GL11.glGetInteger(GL11.GL_MATRIX_MODE);
      depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
      depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
      depthFunction = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
      alphaTest = GL11.glIsEnabled(GL11.GL_ALPHA_TEST);
      alphaFunction = GL11.glGetInteger(GL11.GL_ALPHA_TEST_FUNC);
      alphaReference = GL11.glGetFloat(GL11.GL_ALPHA_TEST_REF);
      blend = GL11.glIsEnabled(GL11.GL_BLEND);
      sourceBlend = GL11.glGetInteger(GL11.GL_BLEND_SRC);
      destinationBlend = GL11.glGetInteger(GL11.GL_BLEND_DST);
      textured = GL11.glIsEnabled(GL11.GL_TEXTURE_2D);
      offset = GL11.glIsEnabled(GL11.GL_POLYGON_OFFSET_FILL);
      logic = GL11.glIsEnabled(GL11.GL_COLOR_LOGIC_OP);
      shader = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
    }

    /**
     * Returns 0 unless depth test, depth writes, LEQUAL and texturing are on, polygon offset and
     * logic op are off, and blending is off or standard alpha. A different shader, or an alpha
     * test other than greater or greater-equal, gives -1. Otherwise the cutoff byte decides:
     * GREATER 0.1 gives floor(25.5)+1 = 26 and GEQUAL 0.5 gives ceil(127.5) = 128, both returned
     * as is. No test or a cutoff up to 1 gives 1, and any other cutoff gives -1.
     */
    int policy() {
      if (!depth
          || !depthMask
          || depthFunction != GL11.GL_LEQUAL
          || offset
          || logic
          || !textured
          || blend && (sourceBlend != GL11.GL_SRC_ALPHA
              || destinationBlend != GL11.GL_ONE_MINUS_SRC_ALPHA)) return 0;
      if (shader != 0 && shader != inheritedShader) return -1;
      if (!alphaTest || alphaFunction == GL11.GL_ALWAYS) return 1;
      if (alphaFunction != GL11.GL_GREATER && alphaFunction != GL11.GL_GEQUAL) return -1;
      int reference =
          alphaFunction == GL11.GL_GREATER
                  ? (int) Math.floor(alphaReference * 255F) + 1
                  : (int) Math.ceil(alphaReference * 255F);
      return reference <= 1
          ? 1
          : reference == 26 || reference == 128
              ? reference
              : -1;
    }

    /**
     * Checks only the entries that affect 2D texture coordinates and the projective row.
     */
    boolean textureIdentity() {
      return texture.m00 == 1F
          && texture.m11 == 1F
          && texture.m10 == 0F
          && texture.m01 == 0F
          && texture.m30 == 0F
          && texture.m31 == 0F
          && texture.m03 == 0F
          && texture.m13 == 0F
          && texture.m33 == 1F;
    }

    /**
     * Matrix ops act on the matrix of the current mode, and under any other mode they invalidate
     * the state. Push keeps at most 32 copies and popping an empty stack invalidates. Rotate takes
     * degrees, 7 multiplies by a 16-float matrix and 8 loads one, and 9 does nothing. 10 and 11
     * enable and disable the tracked capabilities, and an unknown op invalidates.
     */
    void apply(Command command) {
      float[] v = command.values;
      int i = command.value;
      Matrix4f current = mode == GL11.GL_MODELVIEW ? model : mode == GL11.GL_TEXTURE ? texture : null;
      ArrayList<Matrix4f> stack = mode == GL11.GL_MODELVIEW ? modelStack : textureStack;
      switch (command.op) {
        case 0:
          mode = i;
          break;
        case 1:
          if (current != null && stack.size() < 32) stack.add(new Matrix4f(current));
          else valid = false;
          break;
        case 2:
          if (current != null && !stack.isEmpty()) current.load(stack.remove(stack.size() - 1));
          else valid = false;
          break;
        case 3:
          if (current == null) valid = false;
          else current.setIdentity();
          break;
        case 4:
          if (current == null) valid = false;
          else current.translate(new Vector3f(v[0], v[1], v[2]));
          break;
        case 5:
          if (current == null) valid = false;
          else current.scale(new Vector3f(v[0], v[1], v[2]));
          break;
        case 6:
          if (current == null) valid = false;
          else
            current.rotate(
                (float) Math.toRadians(v[0]), new Vector3f(v[1], v[2], v[3]));
          break;
        case 7:
          if (current == null) valid = false;
          else {
            scratch.clear();
            scratch.put(v).flip();
            Matrix4f value = new Matrix4f();
            value.load(scratch);
            Matrix4f.mul(current, value, current);
          }
          break;
        case 8:
          if (current == null) valid = false;
          else {
            scratch.clear();
            scratch.put(v).flip();
            current.load(scratch);
          }
          break;
        case 9:
          break;
        case 10:
        case 11:
          boolean on = command.op == 10;
          if (i == GL11.GL_DEPTH_TEST) depth = on;
          else if (i == GL11.GL_ALPHA_TEST) alphaTest = on;
          else if (i == GL11.GL_TEXTURE_2D) textured = on;
          else if (i == GL11.GL_BLEND) blend = on;
          else if (i == GL11.GL_POLYGON_OFFSET_FILL) offset = on;
          else if (i == GL11.GL_COLOR_LOGIC_OP) logic = on;
          break;
        case 12:
          depthMask = i != 0;
          break;
        case 13:
          depthFunction = i;
          break;
        case 14:
          alphaFunction = i;
          alphaReference = v[0];
          break;
        case 15:
          sourceBlend = i;
          destinationBlend = (int) v[0];
          break;
        case 16:
          alpha = v[0];
          break;
        default:
          valid = false;
      }
    }
  }
}
