/*
 * Records the primitives that render calls push through a MultiBufferSource into comparable
 * snapshots and BloodGeometryModels, optionally forwarding every call to a real downstream buffer.
 * A pass runs begin, then render code gets consumers through m_6299_ or wrap. Each consumer is a
 * per-key Stream that packs finished triangles and quads into shared scratch arrays, and finish
 * copies them into an immutable Snapshot. Snapshots can be compared within small tolerances,
 * intersected, or fed quad by quad to the Materials callback to build a model. Any problem during
 * a pass sets a shared failed flag, and finish then returns an invalid snapshot instead of partial
 * data.
 */
package com.galvevo.extragore.particle.model;

import com.galvevo.extragore.particle.geometry.model.BloodGeometryModel;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Bounded capture source that records quad and triangle primitives emitted through render types. */
public final class BloodRendererCapture implements MultiBufferSource {
  /**
   * Cached per class, so the reflective scan below runs at most once for each buffer-source type
   * seen.
   */
  private static final ClassValue<Boolean> OBSERVABLE_BUFFERS = new ClassValue<>() {
    @Override
    protected Boolean computeValue(Class<?> type) {
      // A type that is not a BufferSource cannot have its accessor proven, so it is rejected
      // outright.
      if (!MultiBufferSource.BufferSource.class.isAssignableFrom(type)) return false;
      boolean observable = false;
      try {
        // getMethods lists public methods including inherited ones, so a VertexConsumer
        // x(RenderType) instance method declared by any subclass is found here.
        for (Method method : type.getMethods()) {
          if (Modifier.isStatic(method.getModifiers())
            || method.getReturnType() != VertexConsumer.class
            || method.getParameterCount() != 1
            || method.getParameterTypes()[0] != RenderType.class)
            continue;
          // One matching accessor declared outside BufferSource, such as an override, rejects the
          // whole type.
          if (method.getDeclaringClass() != MultiBufferSource.BufferSource.class) return false;
          observable = true;
        }
      } catch (SecurityException inaccessible) {
        return false;
      }
      // False when no matching instance accessor was found at all.
      return observable;
    }
  };

  /** Public materials receive the builder, Minecraft render type, local face, and packed quad data. */
  @FunctionalInterface
  public interface Materials {
    void add(BloodGeometryModel.Builder builder, RenderType type, int localFace, int[] vertices);
  }

  @FunctionalInterface
  interface PrimitiveMaterials {
    /**
     * Same as Materials but keyed by an arbitrary stream key, so streams created through stream()
     * need not carry a RenderType.
     */
    void add(BloodGeometryModel.Builder builder, Object type, int localFace, int[] vertices);
  }

  /**
   * Capacity limits; exceeding either during a pass marks the capture failed rather than
   * truncating it.
   */
  public static final int MAX_STREAMS = 32;
  public static final int MAX_QUADS = 256;
  /**
   * Ints per stored quad: four corners of eight ints each, holding x, y, z at 0..2, packed color
   * at 3, u and v at 4..5, with 6 and 7 left zero.
   */
  private static final int QUAD_STRIDE = 32;
  /**
   * Tolerances used by sameComponent for positions and texture coordinates; colors and the padding
   * slots must match bit for bit.
   */
  private static final float POSITION_EPSILON = 0.00003f;
  private static final float UV_EPSILON = 0.000001f;

  /** True when the buffers are a BufferSource whose buffer accessor is not overridden. */
  public static boolean observesBuffers(MultiBufferSource buffers) {
    return buffers != null && observesBuffersType(buffers.getClass());
  }

  /** Returns true only when every declared buffer accessor is proven to come from BufferSource. */
  static boolean observesBuffersType(Class<?> type) {
    return OBSERVABLE_BUFFERS.get(type);
  }

  /** Finished, self-contained capture snapshot. */
  public static final class Snapshot {
    /**
     * Returned for every failed or rejected capture; complete is false, so it never equals or
     * intersects anything and its fingerprint is zero.
     */
    private static final Snapshot INVALID = new Snapshot(new int[0], new int[0], new Object[0], false);

    /**
     * QUAD_STRIDE ints per quad, parallel to faces and types by quad index.
     */
    private final int[] data;
    private final int[] faces;
    private final Object[] types;
    private final long fingerprint;
    private final boolean complete;

    private Snapshot(int[] data, int[] faces, Object[] types, boolean complete) {
      this.data = data;
      this.faces = faces;
      this.types = types;
      this.complete = complete;
      // Each quad is hashed alone from its type's identity hash, its face and its 32 ints, then
      // folded into the running value, so the result depends on quad order and exact bits; two
      // snapshots that same() accepts within tolerance can still differ here, and identity hashes
      // make it meaningful only within one run.
      long value = 0xcbf29ce484222325L;
      for (int q = 0; q < faces.length; q++) {
        long state = mix(0xcbf29ce484222325L, System.identityHashCode(types[q]));
        state = mix(state, faces[q]);
        for (int i = 0; i < QUAD_STRIDE; i++) state = mix(state, data[q * QUAD_STRIDE + i]);
        value = mix(value, state);
      }
      fingerprint = complete ? value : 0L;
    }

    public boolean complete() {
      return complete;
    }

    public int quadCount() {
      return faces.length;
    }

    public long fingerprint() {
      return fingerprint;
    }

    /**
     * Compares against the first count entries of the capture's scratch arrays in the same order,
     * with types compared by identity and ints through sameComponent's tolerances.
     */
    private boolean same(int[] values, int[] localFaces, Object[] quadTypes, int count) {
      if (!complete || faces.length != count) return false;
      for (int q = 0; q < count; q++) {
        if (faces[q] != localFaces[q] || types[q] != quadTypes[q]) return false;
        for (int i = 0; i < QUAD_STRIDE; i++)
          if (!sameComponent(data[q * QUAD_STRIDE + i], values[q * QUAD_STRIDE + i], i)) return false;
      }
      return true;
    }

    /**
     * Compares quad left of this snapshot with quad right of other under the same rules as same.
     */
    private boolean sameQuad(int left, Snapshot other, int right) {
      if (types[left] != other.types[right] || faces[left] != other.faces[right]) return false;
      for (int i = 0; i < QUAD_STRIDE; i++)
        if (!sameComponent(data[left * QUAD_STRIDE + i], other.data[right * QUAD_STRIDE + i], i))
          return false;
      return true;
    }
  }

  /**
   * Always held in the Object-keyed form; the public constructor adapts a Materials to it.
   */
  private final PrimitiveMaterials materials;
  /**
   * Reused by every stable call, which clears it first.
   */
  private final BloodGeometryModel.Builder builder = new BloodGeometryModel.Builder();
  private final Stream[] streams = new Stream[MAX_STREAMS];
  /**
   * Keys parallel to streams; lookup is by identity, so each distinct key object gets its own
   * Stream.
   */
  private final Object[] streamTypes = new Object[MAX_STREAMS];
  /**
   * Scratch storage for the pass in progress, also reused by intersection; finish and intersection
   * copy out what they keep, then null types so no render type stays referenced.
   */
  private final Object[] types = new Object[MAX_QUADS];
  private final int[] data = new int[MAX_QUADS * QUAD_STRIDE];
  private final int[] faces = new int[MAX_QUADS];
  /**
   * One-quad buffer handed to Materials.add and overwritten for every quad, so a callback must
   * copy anything it keeps.
   */
  private final int[] packed = new int[QUAD_STRIDE];
  /**
   * Marks quads of the second snapshot already paired, so each pairs with at most one quad of the
   * first.
   */
  private final boolean[] matched = new boolean[MAX_QUADS];
  /**
   * Position transform for the pass; localNormal holds its inverse transpose for normals.
   */
  private final Matrix4f local = new Matrix4f();
  private final Matrix3f localNormal = new Matrix3f();
  private final VertexConsumer discard = new Discard();
  private MultiBufferSource downstream;
  private CpuBufferSource cpuBuffers;
  private int streamCount;
  private int count;
  private boolean active;
  private boolean failed;
  private boolean transform;

  public BloodRendererCapture(Materials materials) {
    Objects.requireNonNull(materials, "materials");
    // Keys reaching this adapter are cast to RenderType, so a non-RenderType key would throw
    // ClassCastException here.
    this.materials = (builder, type, face, vertices) ->
      materials.add(builder, (RenderType) type, face, vertices);
  }

  BloodRendererCapture(PrimitiveMaterials materials, boolean nonpublic) {
    this.materials = Objects.requireNonNull(materials, "materials");
  }

  /**
   * Starts a pass. A non-null {@code toLocal} transforms captured positions and normals into local
   * space.
   */
  public MultiBufferSource begin(MultiBufferSource downstream, Matrix4f toLocal) {
    // A second begin before finish or cancel would overwrite the running pass's scratch arrays.
    if (active) throw new IllegalStateException("Nested renderer capture");
    this.downstream = downstream;
    active = true;
    failed = false;
    // Streams from earlier passes stay allocated; stream() resets each one when it is reused for a
    // new key.
    streamCount = 0;
    count = 0;
    transform = toLocal != null;
    if (transform) {
      local.set(toLocal);
      // Normals use the inverse transpose so they stay perpendicular under non-uniform scale.
      localNormal.set(toLocal).invert().transpose();
      // A non-finite matrix fails the pass up front; calls still proceed and finish returns the
      // invalid snapshot.
      if (!local.isFinite() || !localNormal.isFinite()) failed = true;
    }
    return this;
  }

  /** Buffer source that records into this capture; its batches are never drawn. */
  public MultiBufferSource.BufferSource cpuBuffers() {
    // Without downstream buffers there is nothing to draw into, so these buffers only record.
    if (!active || downstream != null)
      throw new IllegalStateException("CPU buffers require an active capture without downstream buffers");
    // Created once and kept across passes; it always routes back to this capture.
    if (cpuBuffers == null) cpuBuffers = new CpuBufferSource(this);
    return cpuBuffers;
  }

  @Override
  public VertexConsumer m_6299_(RenderType type) {
    // The downstream consumer is fetched first so drawing still happens, then recording is layered
    // on top.
    return wrap(type, downstream == null ? null : downstream.m_6299_(type));
  }

  /** Follows capture streams to the consumer they forward to. */
  public static VertexConsumer unwrap(VertexConsumer consumer) {
    // Stops at a stream with no delegate or one that delegates to itself, returning that stream.
    while (consumer instanceof Stream stream && stream.delegate != null && stream.delegate != consumer)
      consumer = stream.delegate;
    return consumer;
  }

  /**
   * Wraps a public render type and its immediate delegate. Only QUADS and TRIANGLES are recorded;
   * other modes pass straight through to the delegate.
   */
  public VertexConsumer wrap(RenderType type, VertexConsumer delegate) {
    // Outside a pass nothing is recorded and no failure is noted; a null delegate becomes the
    // discard sink so callers never get null.
    if (!active) return delegate == null ? discard : delegate;
    if (type == null) {
      // A missing render type cannot be keyed, so the pass is failed.
      failed = true;
      return delegate == null ? discard : delegate;
    }
    VertexFormat.Mode mode = type.m_173186_();
    // Other modes, such as lines, are still drawn but neither recorded nor treated as failure.
    if (mode != VertexFormat.Mode.QUADS && mode != VertexFormat.Mode.TRIANGLES) {
      return delegate == null ? discard : delegate;
    }
    return stream(type, delegate, mode == VertexFormat.Mode.TRIANGLES ? 3 : 4);
  }

  /** Low-level recorder for primitives of the given size under an arbitrary stream key. */
  VertexConsumer stream(Object type, VertexConsumer delegate, int primitiveSize) {
    // The delegate is still returned on failure so drawing continues.
    if (!active || type == null || primitiveSize != 3 && primitiveSize != 4) {
      failed = true;
      return delegate == null ? discard : delegate;
    }
    // A key already seen this pass returns the same Stream rebound to the new delegate, keeping
    // any half-built primitive; its primitive size is not changed.
    for (int i = 0; i < streamCount; i++) {
      if (streamTypes[i] == type) {
        streams[i].delegate = delegate;
        return streams[i];
      }
    }
    // Keys beyond MAX_STREAMS cannot be tracked, so the pass fails.
    if (streamCount == MAX_STREAMS) {
      failed = true;
      return delegate == null ? discard : delegate;
    }
    Stream stream = streams[streamCount];
    // Stream objects are allocated lazily and reused in later passes.
    if (stream == null) streams[streamCount] = stream = new Stream();
    streamTypes[streamCount++] = type;
    stream.reset(type, delegate, primitiveSize);
    return stream;
  }

  /** Aborts a pass and discards everything captured so far. */
  public void cancel() {
    // Dropping delegates and keys releases the references taken during the pass.
    for (int i = 0; i < streamCount; i++) {
      streams[i].delegate = null;
      streams[i].type = null;
      streamTypes[i] = null;
    }
    Arrays.fill(types, 0, count, null);
    failed = false;
    active = false;
    downstream = null;
    streamCount = 0;
    count = 0;
  }

  public Snapshot finish() {
    return finish(null);
  }

  /** Finishes a capture, unbinds its delegates, and optionally preserves an unchanged snapshot. */
  public Snapshot finish(Snapshot previous) {
    if (!active) throw new IllegalStateException("Renderer capture is not active");
    for (int i = 0; i < streamCount; i++) {
      // A stream stopped mid-primitive leaves data that cannot form a quad, so the whole pass is
      // invalid.
      if (streams[i].corner != 0) failed = true;
      streams[i].delegate = null;
      streams[i].type = null;
      streamTypes[i] = null;
    }
    active = false;
    downstream = null;
    if (failed) {
      Arrays.fill(types, 0, count, null);
      return Snapshot.INVALID;
    }
    // A previous snapshot that matches within tolerance is returned itself, keeping its identity
    // and fingerprint so callers can detect no change; otherwise the first count quads are copied
    // out.
    Snapshot result = previous != null && previous.same(data, faces, types, count)
      ? previous
      : new Snapshot(Arrays.copyOf(data, count * QUAD_STRIDE), Arrays.copyOf(faces, count),
        Arrays.copyOf(types, count), true);
    // Drops render type references; data and faces are simply overwritten by the next pass.
    Arrays.fill(types, 0, count, null);
    return result;
  }

  /**
   * Intersects two complete snapshots by render type, local face, and vertex data; quads may match
   * in any order. When first, second and previous are the same snapshot, previous is returned.
   */
  public Snapshot intersection(Snapshot first, Snapshot second, Snapshot previous) {
    // The result is assembled in the same scratch arrays a pass records into.
    if (active) throw new IllegalStateException("Cannot intersect an active renderer capture");
    if (first == null || second == null || !first.complete || !second.complete) return Snapshot.INVALID;
    // Work is skipped only when all three are one object; first == second alone still runs the
    // matching loop.
    if (first == second && first == previous) return previous;
    Arrays.fill(matched, false);
    count = 0;
    for (int q = 0; q < first.faces.length; q++) {
      // Tries the same index in second, then the first unpaired equal quad. Example: first A,B,C
      // against second C,A: A misses index 0 and pairs at 1, B pairs nowhere, C is past second's
      // end at 2 and pairs at 0, giving A,C in first's order.
      int index = q < second.faces.length && !matched[q] && first.sameQuad(q, second, q) ? q : -1;
      for (int i = 0; index < 0 && i < second.faces.length; i++)
        if (!matched[i] && first.sameQuad(q, second, i)) index = i;
      if (index < 0) continue;
      matched[index] = true;
      System.arraycopy(first.data, q * QUAD_STRIDE, data, count * QUAD_STRIDE, QUAD_STRIDE);
      faces[count] = first.faces[q];
      types[count] = first.types[q];
      ++count;
    }
    // Preference order: previous if unchanged, then first itself when every quad matched, else a
    // fresh copy.
    Snapshot result = previous != null && previous.same(data, faces, types, count)
      ? previous
      : count == first.faces.length
      ? first
      : new Snapshot(Arrays.copyOf(data, count * QUAD_STRIDE), Arrays.copyOf(faces, count),
        Arrays.copyOf(types, count), true);
    Arrays.fill(types, 0, count, null);
    return result;
  }

  /**
   * Builds a model from the quads present in both snapshots and returns previous when that model is
   * unchanged. The model may contain zero quads.
   */
  public BloodGeometryModel stable(Snapshot first, Snapshot second, BloodGeometryModel previous) {
    // Incomplete input yields the UNSUPPORTED model rather than an empty one.
    if (first == null || second == null || !first.complete || !second.complete)
      return BloodGeometryModel.UNSUPPORTED;
    builder.clear();
    // When both arguments are one snapshot every quad pairs with itself, so matched is neither
    // cleared nor consulted.
    if (first != second) Arrays.fill(matched, false);
    for (int q = 0; q < first.faces.length; q++) {
      // Same pairing rule as intersection: same index first, then the first unpaired equal quad of
      // second.
      int index = first != second && (q >= second.faces.length || matched[q] || !first.sameQuad(q, second, q))
        ? -1
        : q;
      for (int i = 0; index < 0 && i < second.faces.length; i++)
        if (!matched[i] && first.sameQuad(q, second, i)) {
          index = i;
          break;
        }
      if (index < 0) continue;
      if (first != second) matched[index] = true;
      System.arraycopy(first.data, q * QUAD_STRIDE, packed, 0, QUAD_STRIDE);
      // Quads reach Materials in first's order with the key as stored.
      materials.add(builder, first.types[q], first.faces[q], packed);
    }
    BloodGeometryModel model = builder.finish();
    return sameModel(model, previous) ? previous : model;
  }

  /**
   * Exact float equality on each quad's four corner positions in order; any difference in the
   * three flags, the count or a face means a new model, and nothing else the model holds is
   * compared.
   */
  private static boolean sameModel(BloodGeometryModel model, BloodGeometryModel previous) {
    if (previous == null || model.rawComplete() != previous.rawComplete()
      || model.complete() != previous.complete()
      || model.unsupportedFaces() != previous.unsupportedFaces()
      || model.quadCount() != previous.quadCount()) return false;
    for (int q = 0; q < model.quadCount(); q++) {
      if (model.quadFace(q) != previous.quadFace(q)) return false;
      for (int v = 0; v < 4; v++)
        if (model.quadX(q, v) != previous.quadX(q, v)
          || model.quadY(q, v) != previous.quadY(q, v)
          || model.quadZ(q, v) != previous.quadZ(q, v)) return false;
    }
    return true;
  }

  /**
   * Per-key recorder: forwards each call to its delegate when bound and, unless the pass has
   * failed, stages the current primitive in quad before committing it to the capture's scratch
   * arrays.
   */
  private final class Stream implements VertexConsumer {
    private final int[] quad = new int[QUAD_STRIDE];
    private Object type;
    private VertexConsumer delegate;
    /**
     * Index of the vertex being built, from 0 to primitiveSize - 1.
     */
    private int corner;
    private int primitiveSize;
    /**
     * Packed color for the current vertex, -1 when none was given; defaultRgba replaces it while
     * defaultColor is set.
     */
    private int rgba = -1;
    private int defaultRgba = -1;
    private boolean position;
    private boolean defaultColor;
    /**
     * Normal of the primitive's first vertex, used only as an orientation hint for face().
     */
    private float nx;
    private float ny;
    private float nz;

    private void reset(Object streamType, VertexConsumer nextDelegate, int size) {
      type = streamType;
      delegate = nextDelegate;
      primitiveSize = size;
      corner = 0;
      position = false;
      defaultColor = false;
      rgba = -1;
      defaultRgba = -1;
      nx = ny = nz = 0f;
      Arrays.fill(quad, 0);
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
      // Forwarding comes first, so drawing proceeds even after the capture has failed.
      if (delegate != null) delegate.m_5483_(x, y, z);
      if (failed) return this;
      // Applies the affine matrix in double precision, column-major with m30..m32 as translation.
      if (transform) {
        double px = local.m00() * x + local.m10() * y + local.m20() * z + local.m30();
        double py = local.m01() * x + local.m11() * y + local.m21() * z + local.m31();
        double pz = local.m02() * x + local.m12() * y + local.m22() * z + local.m32();
        x = px;
        y = py;
        z = pz;
      }
      float fx = (float) x;
      float fy = (float) y;
      float fz = (float) z;
      // Rejecting infinities and NaN keeps comparisons and face classification meaningful.
      if (!Float.isFinite(fx) || !Float.isFinite(fy) || !Float.isFinite(fz)) {
        failed = true;
        return this;
      }
      // Eight ints per corner, so corner 2 writes its position at 16..18.
      int offset = corner * 8;
      quad[offset] = Float.floatToRawIntBits(fx);
      quad[offset + 1] = Float.floatToRawIntBits(fy);
      quad[offset + 2] = Float.floatToRawIntBits(fz);
      position = true;
      return this;
    }

    @Override
    public void m_5954_(
      float x,
      float y,
      float z,
      float r,
      float g,
      float b,
      float a,
      float u,
      float v,
      int overlay,
      int light,
      float nx,
      float ny,
      float nz) {
      // The delegate receives the whole vertex in one call.
      VertexConsumer target = delegate;
      if (target != null)
        target.m_5954_(x, y, z, r, g, b, a, u, v, overlay, light, nx, ny, nz);
      // The interface's default implementation then replays the vertex through this stream's
      // per-element methods; clearing delegate keeps it from receiving the vertex twice, and
      // finally restores it even on an exception.
      delegate = null;
      try {
        VertexConsumer.super.m_5954_(x, y, z, r, g, b, a, u, v, overlay, light, nx, ny, nz);
      } finally {
        delegate = target;
      }
    }

    @Override
    public VertexConsumer misc(VertexFormatElement element, int... values) {
      // Extra elements are forwarded only, never recorded.
      if (delegate != null) delegate.misc(element, values);
      return this;
    }

    @Override
    public int applyBakedLighting(int light, ByteBuffer data) {
      return delegate == null ? VertexConsumer.super.applyBakedLighting(light, data)
        : delegate.applyBakedLighting(light, data);
    }

    @Override
    public void applyBakedNormals(Vector3f normal, ByteBuffer data, Matrix3f normalMatrix) {
      if (delegate == null) VertexConsumer.super.applyBakedNormals(normal, data, normalMatrix);
      else delegate.applyBakedNormals(normal, data, normalMatrix);
    }

    @Override
    public VertexConsumer m_6122_(int r, int g, int b, int a) {
      if (delegate != null) delegate.m_6122_(r, g, b, a);
      // Only alpha is kept and red, green and blue are forced to full; for example a = 128 packs
      // to 0x80ffffff.
      rgba = (a & 0xff) << 24 | 0x00ffffff;
      return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
      if (delegate != null) delegate.m_7421_(u, v);
      if (failed) return this;
      // Non-finite texture coordinates fail the pass.
      if (!Float.isFinite(u) || !Float.isFinite(v)) failed = true;
      quad[corner * 8 + 4] = Float.floatToRawIntBits(u);
      quad[corner * 8 + 5] = Float.floatToRawIntBits(v);
      return this;
    }

    @Override
    public VertexConsumer m_7122_(int overlayU, int overlayV) {
      if (delegate != null) delegate.m_7122_(overlayU, overlayV);
      return this;
    }

    @Override
    public VertexConsumer m_7120_(int lightU, int lightV) {
      if (delegate != null) delegate.m_7120_(lightU, lightV);
      return this;
    }

    @Override
    public VertexConsumer m_5601_(float x, float y, float z) {
      if (delegate != null) delegate.m_5601_(x, y, z);
      // Only the first vertex's normal is kept.
      if (corner != 0) return this;
      // Direction only, so no translation; the inverse transpose from begin keeps it perpendicular
      // to the transformed surface.
      if (transform) {
        float tx = localNormal.m00() * x + localNormal.m10() * y + localNormal.m20() * z;
        float ty = localNormal.m01() * x + localNormal.m11() * y + localNormal.m21() * z;
        float tz = localNormal.m02() * x + localNormal.m12() * y + localNormal.m22() * z;
        x = tx;
        y = ty;
        z = tz;
      }
      nx = x;
      ny = y;
      nz = z;
      return this;
    }

    @Override
    public void m_5752_() {
      if (delegate != null) delegate.m_5752_();
      // Ending a vertex that never got a position fails the pass.
      if (failed) return;
      if (!position) {
        failed = true;
        return;
      }
      quad[corner * 8 + 3] = defaultColor ? defaultRgba : rgba;
      position = false;
      rgba = -1;
      // The primitive is committed only after its last vertex; until then corner stays nonzero,
      // which finish treats as failure.
      if (++corner < primitiveSize) return;
      // A triangle fills corners 0..2; copying corner 2 (ints 16..23) into corner 3 (24..31)
      // stores it as a quad with a repeated last vertex, so every stored primitive shares one
      // layout.
      if (primitiveSize == 3) System.arraycopy(quad, 16, quad, 24, 8);
      corner = 0;
      // Full scratch arrays fail the pass instead of dropping the quad.
      if (count == MAX_QUADS) {
        failed = true;
        return;
      }
      // A primitive with no area (face -1) is dropped without failing the pass.
      int face = face(quad, nx, ny, nz);
      if (face >= 0) {
        System.arraycopy(quad, 0, BloodRendererCapture.this.data, count * QUAD_STRIDE, QUAD_STRIDE);
        BloodRendererCapture.this.faces[count] = face;
        BloodRendererCapture.this.types[count] = type;
        ++count;
      }
      // Cleared so unset slots of the next primitive read as zero.
      Arrays.fill(quad, 0);
      nx = ny = nz = 0f;
    }

    @Override
    public void m_7404_(int r, int g, int b, int a) {
      if (delegate != null) delegate.m_7404_(r, g, b, a);
      // Overrides each vertex's own color until m_141991_ clears the flag; as in m_6122_, only
      // alpha survives.
      defaultColor = true;
      defaultRgba = (a & 0xff) << 24 | 0x00ffffff;
    }

    @Override
    public void m_141991_() {
      if (delegate != null) delegate.m_141991_();
      defaultColor = false;
    }
  }

  /**
   * BufferSource that records into the capture and never draws: lookups go to the capture and the
   * batch-ending overrides do nothing.
   */
  private static final class CpuBufferSource extends MultiBufferSource.BufferSource {
    /**
     * None of the overrides below touch the builder or the empty map handed to the superclass.
     */
    private static final BufferBuilder UNUSED_BUILDER = new BufferBuilder(1);

    private final BloodRendererCapture capture;

    private CpuBufferSource(BloodRendererCapture capture) {
      super(UNUSED_BUILDER, Map.of());
      this.capture = capture;
    }

    @Override
    public VertexConsumer m_6299_(RenderType type) {
      return capture.m_6299_(type);
    }

    @Override
    public void m_109911_() {}

    @Override
    public void m_109912_(RenderType type) {}

    @Override
    public void m_173043_() {}
  }

  /**
   * Sink returned wherever no delegate exists, so callers can keep chaining on a non-null
   * consumer.
   */
  private static final class Discard implements VertexConsumer {
    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
      return this;
    }

    @Override
    public VertexConsumer m_6122_(int r, int g, int b, int a) {
      return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
      return this;
    }

    @Override
    public VertexConsumer m_7122_(int u, int v) {
      return this;
    }

    @Override
    public VertexConsumer m_7120_(int u, int v) {
      return this;
    }

    @Override
    public VertexConsumer m_5601_(float x, float y, float z) {
      return this;
    }

    @Override
    public void m_5752_() {}

    @Override
    public void m_7404_(int r, int g, int b, int a) {}

    @Override
    public void m_141991_() {}
  }

  /**
   * Classifies a quad by the dominant axis of its normal: 0/1 for -Y/+Y, 2/3 for -Z/+Z, 4/5 for
   * -X/+X, or -1 when it has no area.
   */
  private static int face(int[] quad, float hintX, float hintY, float hintZ) {
    double ax = Float.intBitsToFloat(quad[8]) - Float.intBitsToFloat(quad[0]);
    double ay = Float.intBitsToFloat(quad[9]) - Float.intBitsToFloat(quad[1]);
    double az = Float.intBitsToFloat(quad[10]) - Float.intBitsToFloat(quad[2]);
    double bx = Float.intBitsToFloat(quad[16]) - Float.intBitsToFloat(quad[0]);
    double by = Float.intBitsToFloat(quad[17]) - Float.intBitsToFloat(quad[1]);
    double bz = Float.intBitsToFloat(quad[18]) - Float.intBitsToFloat(quad[2]);
    // Cross product of the edges v0→v1 and v0→v2.
    double x = ay * bz - az * by;
    double y = az * bx - ax * bz;
    double z = ax * by - ay * bx;
    // The negated comparison sends NaN down this branch too; when the first three vertices are
    // collinear the normal is retried from edges v0→v2 and v0→v3.
    if (!(x * x + y * y + z * z > 1e-20)) {
      ax = bx;
      ay = by;
      az = bz;
      bx = Float.intBitsToFloat(quad[24]) - Float.intBitsToFloat(quad[0]);
      by = Float.intBitsToFloat(quad[25]) - Float.intBitsToFloat(quad[1]);
      bz = Float.intBitsToFloat(quad[26]) - Float.intBitsToFloat(quad[2]);
      x = ay * bz - az * by;
      y = az * bx - ax * bz;
      z = ax * by - ay * bx;
      if (!(x * x + y * y + z * z > 1e-20)) return -1;
    }
    // The hint flips the normal when they point opposite ways; a non-finite or all-zero hint
    // leaves it unchanged.
    if (Float.isFinite(hintX + hintY + hintZ) && x * hintX + y * hintY + z * hintZ < 0) {
      x = -x;
      y = -y;
      z = -z;
    }
    double absX = Math.abs(x);
    double absY = Math.abs(y);
    double absZ = Math.abs(z);
    // Ties favor Y, then Z. Example: normal (0, 0, 2) gives absY 0 < absZ 2, then absZ ≥ absX with
    // z > 0, so face 3; normal (1, 1, 0) ties X and Y and gives face 1.
    if (absY >= absX && absY >= absZ) return y < 0 ? 0 : 1;
    if (absZ >= absX) return z < 0 ? 2 : 3;
    return x < 0 ? 4 : 5;
  }

  /**
   * Bit equality first; otherwise component & 7 picks the slot within a corner, so positions
   * (0..2) and UVs (4..5) get their epsilon while color and padding (3, 6, 7) must match exactly.
   * Example: 1.0f against 1.00002f passes as a position but fails as a UV.
   */
  private static boolean sameComponent(int left, int right, int component) {
    if (left == right) return true;
    int field = component & 7;
    float epsilon = field < 3 ? POSITION_EPSILON : field == 4 || field == 5 ? UV_EPSILON : 0f;
    return epsilon > 0f
      && Math.abs(Float.intBitsToFloat(left) - Float.intBitsToFloat(right)) <= epsilon;
  }

  private static long mix(long value, long input) {
    // Xor, then multiply by a fixed odd constant; the product wraps modulo 2^64 as Java long
    // arithmetic does.
    return (value ^ input) * 0x100000001b3L;
  }
}
