/*
 * Keeps blood particle quads on the GPU between frames. Each source writes its quads through
 * begin, vertex and end into its own CPU buffer, and normally only slices whose bytes changed are
 * copied into one shared vertex buffer. Per-source colors, scales and mapping records live in a
 * float array that is mirrored into an RGBA32F texture, where only changed rows are sent again. A
 * frame runs beginFrame, then begin, the setters, vertex and end for each source whose keys
 * changed, then one upload variant, and finally draw. The upload packs dirty slices, rebuilds
 * indices in source order or in camera distance order, and syncs the record texture. Vertex slots
 * and record blocks come in power-of-two sizes from bucketed free lists or an append tail, and
 * compact repacks both when they fragment or reach their budgets.
 */
package com.galvevo.extragore.particle.render.buffer;

import com.galvevo.extragore.particle.geometry.BloodGeometry;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.BitSet;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;

/**
 * Retained surface geometry for blood particles.
 *
 * <p>Each source owns one slice of a shared vertex buffer. Slices are kept
 * between frames and only reuploaded when their bytes change. Style and
 * mapping records live in one RGBA32F texture of {@code WIDTH} texels per row,
 * four records per texel row group.</p>
 */
public final class BloodSurfaceBuffer implements AutoCloseable {
  /** Bytes per vertex: position, UV, color, light, mapping and style. */
  public static final int STRIDE = 36;
  /**
   * Texels per texture row; each record spans four RGBA texels.
   */
  private static final int WIDTH = 512;
  /**
   * 512 / 4 = 128 records per texture row; record counts become row counts by rounding up with
   * this.
   */
  private static final int RECORDS_PER_ROW = WIDTH / 4;
  /**
   * Sixteen floats per record, the four components of its four texels, so record r starts at float
   * r * 16 of records.
   */
  private static final int RECORD_FLOATS = 16;
  /**
   * Tells whether an int read back from the native-order vertex buffer already equals the packed
   * color, or has to be byte-reversed before comparing.
   */
  private static final boolean LITTLE_ENDIAN = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
  /**
   * One retained slice per source index; null until begin first touches the source, and nulled
   * again when the population shrinks below it.
   */
  private final Entry[] entries;
  /**
   * Vertex budget in vertices; one slot, the append tail and one CPU buffer must each stay within
   * it.
   */
  private final int vertexLimit;
  /**
   * Record budget in records, bounding mapTail and the size of records.
   */
  private final int recordLimit;
  /**
   * Released vertex slots grouped by power-of-two capacity, reused by take before the tail grows;
   * freeMaps does the same for record blocks.
   */
  private final FreeSlots freeVertices = new FreeSlots();
  private final FreeSlots freeMaps = new FreeSlots();
  /**
   * Texture rows whose floats changed since the last record upload; bit y covers floats y * 2048
   * through y * 2048 + 2047.
   */
  private final BitSet dirtyRows = new BitSet();
  /**
   * CPU copy of every record, kept at a power-of-two record count of at least 128 so whole texture
   * rows can be copied from it.
   */
  private float[] records;
  /**
   * Scratch for one run of dirty texture rows; starts at one row and grows to a power of two for
   * longer runs.
   */
  private FloatBuffer row = BufferUtils.createFloatBuffer(WIDTH * 4);
  /**
   * CPU index list, rewritten only when indices change; it only grows during uploads, and
   * beginFrame(0) shrinks it back to 1024.
   */
  private IntBuffer indices = BufferUtils.createIntBuffer(1024);
  /**
   * Source, offset and count at each position of the last upload; any difference at a position
   * forces new indices.
   */
  private int[] previousOrder = new int[0];
  private int[] previousOffsets = new int[0];
  private int[] previousCounts = new int[0];
  /**
   * -1 makes the next upload count as changed whatever its active count.
   */
  private int previousCount = -1;
  private int indexCount;
  /**
   * End of the used vertex range; new slots append here when no freed slot of their size exists.
   */
  private int vertexTail;
  /**
   * End of the used record range; it starts after record 0 and the two pivot records of every
   * source.
   */
  private int mapTail;
  /**
   * Byte size of the GPU vertex buffer storage; 0 until first allocated.
   */
  private int vertexBytes;
  /**
   * Byte size of the last index upload, reported by gpuBufferBytes.
   */
  private int gpuIndexBytes;
  private int textureHeight;
  /**
   * Active source count set by beginFrame; begin, surfaceScale and the mapping calls reject
   * sources at or beyond it.
   */
  private int population;
  private int vertexBuffer;
  private int indexBuffer;
  private int texture;
  /**
   * GL_MAX_TEXTURE_SIZE, queried once and reused by checkTextureSize.
   */
  private int textureLimit;
  private int vertexArray;
  /**
   * Set once the attribute layout is recorded in the vertex array, so later draws skip that setup.
   */
  private boolean formatReady;
  /**
   * Entry between begin and end; while non-null, beginFrame, prepareResources and the uploads
   * throw.
   */
  private Entry writing;
  /**
   * Vertex count the entry held before this write, or 0 if it was incomplete; vertices below it
   * are compared with their retained bytes.
   */
  private int writingVertices;
  /**
   * Sources with dirty nonempty slices in vertex-offset order; uploadCount says how many are valid
   * and lets the next upload reuse the list.
   */
  private int[] uploadOrder = new int[0];
  /**
   * 256 KiB buffer into which adjacent slices are copied so one glBufferSubData covers all of
   * them.
   */
  private ByteBuffer staging;
  /**
   * Buffer being sent, either an entry's own data or staging; releaseUpload restores its limit.
   */
  private ByteBuffer uploadData;
  private int uploadOffset;
  private int uploadCount;
  /**
   * Record indices written as floats into each following vertex; 0 is never a mapping record, and
   * compact leaves 0 unshifted.
   */
  private int mapping;
  private int style;
  /**
   * Packed gray that replaces the vertex color while style is nonzero; -1 is opaque white until
   * shade is called.
   */
  private int styleShade = -1;
  /**
   * Face code of the quads being written: axis * 2 plus 1 for the positive side, or -1 for no
   * plane.
   */
  private byte surfaceFace = -1;
  private double surfacePlane;
  /**
   * Camera position of the last sorted upload; clearOrder sets NaN, which equals no coordinate, so
   * the next sorted upload always sorts.
   */
  private double orderCameraX;
  private double orderCameraY;
  private double orderCameraZ;
  /**
   * Per-quad distance order for sorted uploads, created on demand with room for the whole vertex
   * budget in quads.
   */
  private BloodDistanceOrder quadOrder;
  /**
   * Ascending copy of the caller's order used by the sorted upload.
   */
  private int[] sortedSources = new int[0];
  /**
   * Whether the last upload was sorted; switching modes forces new indices.
   */
  private boolean cameraOrder;
  /**
   * Set when vertex offsets moved or storage was reset, so the next upload rewrites indices even
   * for an identical source sequence.
   */
  private boolean indicesDirty;
  /**
   * False until the first vertex upload; before it there is no buffer content to orphan.
   */
  private boolean verticesUploaded;
  private boolean closed;

  /**
   * Upload calls that sent vertex bytes or indices to the GPU.
   */
  private long uploads;
  /**
   * Times the whole vertex buffer was orphaned because every nonempty slice was rewritten anyway.
   */
  private long streamOrphans;
  /** Counter-based capture identity for per-quad order metadata. */
  private long orderCapture;

  /** Whether this device supports the float texture used for the records. */
  public static boolean supported() {
    // Float textures come either from the ARB extension or from core OpenGL 3.0.
    var candidate = GL.getCapabilities();
    return candidate.GL_ARB_texture_float || candidate.OpenGL30;
  }

  /** Creates a buffer for up to the given number of retained sources. */
  public BloodSurfaceBuffer(int quadLimit) {
    // Default budgets: 128 MiB of vertex data and 64 MiB of records.
    this(quadLimit, 128 * 1024 * 1024, 64 * 1024 * 1024);
  }

  /**
   * Budgets are given in bytes and rounded down to powers of two before becoming vertex and record
   * counts.
   */
  BloodSurfaceBuffer(int quadLimit, int vertexByteLimit, int recordByteLimit) {
    // The smallest budgets allowed are one eight-vertex slot and one texture row of records.
    if (quadLimit < 1 || quadLimit > 66561 || vertexByteLimit < STRIDE * 8 ||
         recordByteLimit < RECORDS_PER_ROW * RECORD_FLOATS * 4)
      throw new IllegalArgumentException("Invalid retained surface capacity");
    entries = new Entry[quadLimit];
    // Budgets are upper bounds, not preallocations; storage grows on demand.
    vertexLimit = Integer.highestOneBit(vertexByteLimit) / STRIDE;
    // With the default budgets the vertex limit is 2^27 / 36 = 3728270 vertices and the record
    // limit 2^26 / 64 = 1048576 records.
    recordLimit = Integer.highestOneBit(recordByteLimit) / (RECORD_FLOATS * 4);
    // Record 0 plus two pivot records per source are reserved; for a quadLimit of 1000 the first
    // free record is 2001.
    mapTail = quadLimit * 2 + 1;
    if (mapTail > recordLimit) throw new CapacityException(
      "Retained surface styles exceed record budget");
    // A tail of 2001 records pads to 2048 records, 32768 floats.
    records = new float[recordSize(mapTail)];
  }

  /**
   * Rounds up to the next power of two: 5 gives 8, 8 stays 8, 1 stays 1.
   */
  private static int powerOfTwo(int value) {
    if (value < 1 || value > 1 << 30) throw new IllegalArgumentException(
      "Invalid retained surface size");
    return value == 1 ? 1 : Integer.highestOneBit(value - 1) << 1;
  }

  /**
   * Pads to at least one texture row, so even 3 records take 128 * 16 = 2048 floats.
   */
  private int recordSize(int records) {
    if (records < 0 || records > recordLimit) throw new CapacityException(
      "Retained surface records exceed budget");
    int padded = powerOfTwo(Math.max(RECORDS_PER_ROW, records));
    return Math.multiplyExact(padded, RECORD_FLOATS);
  }

  /**
   * Capacities are powers of two, so the bucket is their exponent: 8 maps to 3, 64 to 6.
   */
  private static int bucket(int capacity) {
    return Integer.numberOfTrailingZeros(capacity);
  }

  /**
   * Pops the most recently released offset of exactly this capacity, or returns -1 so the caller
   * appends at the tail.
   */
  private static int take(FreeSlots slots, int capacity) {
    int candidate = bucket(capacity);
    if (slots.counts[candidate] == 0) return -1;
    return slots.offsets[candidate][--slots.counts[candidate]];
  }

  /**
   * Zero capacity means nothing was owned. A full bucket doubles its array, so a bucket of 8 grows
   * to 16 on the ninth release.
   */
  private static void release(FreeSlots slots, int capacity, int offset) {
    if (capacity == 0) return;
    int candidate = bucket(capacity);
    int count = slots.counts[candidate];
    int[] offsets = slots.offsets[candidate];
    if (offsets == null) slots.offsets[candidate] = offsets = new int[8];
    else if (count == offsets.length) slots.offsets[candidate] = offsets = Arrays.copyOf(offsets,
      count * 2);
    offsets[count] = offset;
    slots.counts[candidate] = count + 1;
  }

  /**
   * Prepares one frame for the given number of sources. Sources beyond it
   * release their slices; a population of zero resets all storage.
   */
  public void beginFrame(int count) {
    if (closed) throw new IllegalStateException("Closed retained surface buffer");
    if (writing != null) throw new IllegalStateException("Unfinished retained surface");
    if (count < 0 || count > entries.length)
      throw new IllegalArgumentException("Invalid retained population");

    // Any buffer left from an interrupted upload gets its full limit back before slices are
    // written again.
    releaseUpload();

    // Nothing was alive and nothing will be, so only the order state is reset.
    if (count == 0 && population == 0) {
      clearOrder();
      return;
    }

    // Release the slices of sources beyond the new population.
    for (int i = count; i < population; i++) {
      var candidate = entries[i];
      if (candidate == null) continue;
      release(freeVertices, candidate.capacity, candidate.offset);
      release(freeMaps, candidate.mapCapacity, candidate.mapOffset);
      entries[i] = null;
    }
    population = count;

    if (count == 0) {
      clearOrder();
      // With no sources, offsets restart at 0 and the free lists are emptied instead of reused.
      vertexTail = 0;
      // Back to the reserved pivot records only.
      mapTail = entries.length * 2 + 1;
      freeVertices.clear();
      freeMaps.clear();

      // Reset the style records to zero and mark their rows for upload.
      int required = recordSize(mapTail);
      // Reuses the array when its padded size is unchanged, otherwise replaces it with a zeroed
      // one.
      if (records.length != required) records = new float[required];
      else Arrays.fill(records, 0F);
      dirtyRows.clear();
      // Whole rows, rounded up: 2001 reserved records need 16 rows.
      int defaults = (mapTail + RECORDS_PER_ROW - 1) / RECORDS_PER_ROW;
      dirtyRows.set(0, defaults);

      // Do not retain a large index allocation across an empty frame.
      if (indices.capacity() != 1024) indices = BufferUtils.createIntBuffer(1024);
      // Makes the next upload treat its source sequence as changed.
      previousCount = -1;
      indexCount = 0;
      indicesDirty = true;
    }
  }

  /**
   * Called by beginFrame and by close; once closed it drops quadOrder and empties every order
   * array.
   */
  private void clearOrder() {
    // Advance the capture generation so retained quad order is rebuilt, then
    // shrink the order arrays.
    orderCapture++;
    // Outside close the arrays keep room for initialQuadCapacity entries.
    int target = closed ? 0 : initialQuadCapacity();
    if (closed) quadOrder = null;
    else if (quadOrder != null) quadOrder.clear(target);
    int expected = Math.min(entries.length, target);
    if (sortedSources.length > expected) sortedSources = Arrays.copyOf(sortedSources, expected);
    if (previousOrder.length > expected) {
      previousOrder = Arrays.copyOf(previousOrder, expected);
      previousOffsets = Arrays.copyOf(previousOffsets, expected);
      previousCounts = Arrays.copyOf(previousCounts, expected);
    }
    if (uploadOrder.length > expected) uploadOrder = Arrays.copyOf(uploadOrder, expected);
    // Forgets the remembered upload list so the next upload rescans its sources.
    uploadCount = 0;
    cameraOrder = false;
    orderCameraZ = orderCameraY = orderCameraX = Double.NaN;
  }

  /**
   * Quads that fit in 64 KiB of vertices: 65536 / (36 * 4) = 455 with the default budget.
   */
  private int initialQuadCapacity() {
    return Math.min(1 << 16, vertexLimit * STRIDE) / (STRIDE * 4);
  }

  /**
   * Preallocates order storage for initialQuadCapacity quads and sources so the first uploads need
   * not grow it.
   */
  private void prepareOrder() {
    int crossing = initialQuadCapacity();
    if (quadOrder == null) quadOrder = new BloodDistanceOrder(vertexLimit / 4);
    quadOrder.reserve(crossing);
    int expected = Math.min(entries.length, crossing);
    if (sortedSources.length < expected) sortedSources = Arrays.copyOf(sortedSources, expected);
    if (previousOrder.length < expected) {
      previousOrder = Arrays.copyOf(previousOrder, expected);
      previousOffsets = Arrays.copyOf(previousOffsets, expected);
      previousCounts = Arrays.copyOf(previousCounts, expected);
    }
    if (uploadOrder.length < expected) uploadOrder = Arrays.copyOf(uploadOrder, expected);
  }

  /** Starts a slice unless the retained one still matches every key. */
  public boolean begin(int source, long identity, long revision, int light, int layers,
    double half, double bottom, double top, double rotation, double surfaceOffset, boolean flip,
    long animation) {
    if (closed || writing != null)
      throw new IllegalStateException("Retained surface is not ready");
    if (source < 0 || source >= population)
      throw new IndexOutOfBoundsException("Invalid retained source");

    var entry = entries[source];
    if (entry == null) entries[source] = entry = new Entry();
    // Every key must match exactly; a NaN key never equals itself, so such a source is rebuilt on
    // each call. On false nothing is being written, so vertex calls would throw.
    if (entry.complete && entry.identity == identity && entry.revision == revision &&
         entry.light == light && entry.layers == layers && entry.half == half &&
         entry.bottom == bottom && entry.top == top && entry.rotation == rotation &&
         entry.surfaceOffset == surfaceOffset && entry.flip == flip &&
         entry.animation == animation) return false;

    // Only a complete slice has retained bytes worth comparing against.
    writingVertices = entry.complete ? entry.count : 0;
    // A new identity marks the slice dirty up front; other key changes make it dirty only when
    // vertex finds changed bytes.
    entry.dirty |= !entry.complete || entry.identity != identity;
    // Order depends on the identity and surface offset, not on the animation key.
    entry.orderDirty |= !entry.complete || entry.identity != identity ||
      entry.surfaceOffset != surfaceOffset;
    // Records of the old identity are released; the mapping calls allocate fresh ones.
    if (entry.identity != identity) {
      release(freeMaps, entry.mapCapacity, entry.mapOffset);
      entry.mapCapacity = 0;
    }
    // Set again by mapping, planarMapping or water during this write; end releases the records if
    // none was called.
    entry.mapped = false;
    entry.complete = false;
    entry.identity = identity;
    entry.revision = revision;
    entry.light = light;
    entry.layers = layers;
    entry.half = half;
    entry.bottom = bottom;
    entry.top = top;
    entry.rotation = rotation;
    entry.surfaceOffset = surfaceOffset;
    entry.flip = flip;
    entry.animation = animation;
    entry.count = 0;
    // Rewinds to byte 0 but keeps the old bytes for comparison; vertex relies on the position
    // being count * STRIDE.
    if (entry.data != null) entry.data.clear();
    writing = entry;
    // Per-write state returns to no style, no mapping, white shade and no plane.
    style = 0;
    mapping = 0;
    styleShade = -1;
    surfaceFace = -1;
    surfacePlane = 0D;
    return true;
  }

  /**
   * Completes the slice: checks whole quads, drops unused records, and sizes the GPU slot to a
   * power of two of at least 8 vertices.
   */
  public void end() {
    var entry = writing;
    if (entry == null) throw new IllegalStateException("No retained surface is being written");
    writing = null;
    // writing is already cleared, so after this exception the entry stays incomplete and any
    // upload listing it throws.
    if ((entry.count & 3) != 0) throw new IllegalStateException("Incomplete retained surface quad");
    // A new count alters indices and depth order even if each written vertex matched.
    if (entry.count != writingVertices) {
      entry.orderDirty = true;
      entry.dirty = true;
    }
    if (!entry.mapped && entry.mapCapacity != 0) {
      release(freeMaps, entry.mapCapacity, entry.mapOffset);
      entry.mapCapacity = 0;
    }
    // 20 vertices need a 32-vertex slot; 0 vertices need none.
    int required = entry.count == 0 ? 0 : powerOfTwo(Math.max(8, entry.count));
    // A slot of 64 is kept for any need from 16 to 64 vertices and replaced below or above that,
    // for example by 8 for 4 vertices.
    if (required > entry.capacity || required < entry.capacity / 4) {
      entry.orderDirty = true;
      entry.dirty = true;
      release(freeVertices, entry.capacity, entry.offset);
      entry.capacity = 0;
      if (required != 0) {
        if (required > vertexLimit) throw new CapacityException(
          "Retained surface exceeds vertex budget");
        // The old slot was released just before, but its size differs, so it sits in another
        // bucket.
        int reusableOffset = take(freeVertices, required);
        if (reusableOffset < 0) {
          // Compaction repacks the other slots; this entry's capacity is 0 now, so it is appended
          // after them.
          if ((long) vertexTail + required > vertexLimit) compact(true);
          if ((long) vertexTail + required > vertexLimit) throw new CapacityException(
            "Retained surfaces exceed vertex budget");
          reusableOffset = vertexTail;
          vertexTail += required;
        }
        entry.offset = reusableOffset;
        entry.capacity = required;
      }
      // The CPU buffer shrinks once it holds more than four times the slot: with 0 vertices it is
      // dropped, otherwise the written bytes move into a buffer of exactly the slot size.
      if (entry.data != null && entry.data.capacity() / STRIDE > Math.max(8, required) * 4) {
        if (required == 0) {
          entry.data = null;
          entry.faces = null;
          entry.planes = null;
        } else {
          ByteBuffer smaller = BufferUtils.createByteBuffer(Math.multiplyExact(required, STRIDE));
          entry.data.position(0).limit(entry.count * STRIDE);
          smaller.put(entry.data);
          entry.data = smaller;
          entry.faces = Arrays.copyOf(entry.faces, required / 4);
          entry.planes = Arrays.copyOf(entry.planes, required / 4);
        }
      }
    }
    entry.complete = true;
  }

  /**
   * Record index written as a float into the style slot of following vertices; nonzero also swaps
   * in the shade color.
   */
  public void style(int record) {
    style = record;
  }

  /**
   * Record index written as a float into the mapping slot of following vertices.
   */
  public void mapping(int record) {
    mapping = record;
  }

  /**
   * Sets the axis, side and plane of the quads that follow; an axis of -1
   * marks quads without a plane. Call after {@link #begin}.
   */
  public void surface(int axis, int sign, double coordinate) {
    // A plane needs axis 0 to 2, side -1 or 1 and a finite coordinate; axis -1 skips these checks.
    if (axis != -1 && (axis < 0 || axis > 2 || sign != -1 && sign != 1 || !Double.isFinite(
      coordinate))) throw new IllegalArgumentException("Invalid retained surface layer plane");
    // Axis 1 with side -1 gives 2, axis 2 with side 1 gives 5; the low bit is the side.
    surfaceFace = axis < 0 ? -1 : (byte)(axis * 2 + (sign > 0 ? 1 : 0));
    surfacePlane = coordinate;
  }

  /**
   * Writes the bytes of rgba, lowest first, as 0..1 floats into slots 0 to 3 of the pivot record;
   * 0x80FF0000 stores 0, 0, 1 and about 0.5.
   */
  public void color(int particle, int layer, int rgba) {
    // Pivot records start at record 1, so record 0 is never written here.
    int at = pivotRow(particle, layer);
    put(at, (rgba & 0xff) / 255F);
    put(at + 1, ((rgba >>> 8) & 0xff) / 255F);
    put(at + 2, ((rgba >>> 16) & 0xff) / 255F);
    put(at + 3, (rgba >>> 24) / 255F);
  }

  /** Stores the surface scale in both layer records of a source. */
  public void surfaceScale(int source, float scale) {
    if (source < 0 || source >= population || !Float.isFinite(scale) || scale <= 0F)
      throw new IllegalArgumentException("Invalid retained surface scale");
    // Slot 4 of each pivot record, right after the four color slots.
    put(pivotRow(source, 0) + 4, scale);
    put(pivotRow(source, 1) + 4, scale);
  }

  /**
   * Stores the geometry's mapping parameters and atlas rectangle for one patch
   * and returns its record.
   */
  public int mapping(BloodGeometry geometry, int source, int layer, float u0, float u1, float v0,
    float v1) {
    // Only the entry being written may take records, and the layer must be one the geometry
    // reports for this source.
    var entry = writing;
    if (entry == null || source < 0 || source >= population || entry != entries[source] ||
         layer < 0 || layer >= geometry.count(source))
      throw new IllegalArgumentException("Invalid retained mapping");
    // Reserves a power-of-two block of at least eight records, one per layer: 5 layers take 8, 12
    // take 16.
    int row = mappingRecord(entry, layer, geometry.count(source), 8);
    int at = row * RECORD_FLOATS;
    // Slots 0 to 6 hold the geometry's parameters; slot 7 is 0 here and 1 in planarMapping
    // records.
    for (int i = 0; i < 7; i++) put(at + i, geometry.mapParameter(source, layer, i));
    put(at + 7, 0F);
    atlas(at, u0, u1, v0, v1);
    return row;
  }

  /** Stores only the atlas rectangle of a planar patch. */
  public int planarMapping(int source, int ordinal, int count, float u0, float u1, float v0,
    float v1) {
    // Same block sizing as mapping, with the layer count supplied by the caller.
    var entry = writing;
    if (entry == null || source < 0 || source >= population || entry != entries[source] ||
         ordinal < 0 || ordinal >= count)
      throw new IllegalArgumentException("Invalid retained planar mapping");
    int row = mappingRecord(entry, ordinal, count, 8);
    int at = row * RECORD_FLOATS;
    // Slots 0 to 6 keep whatever values they held.
    put(at + 7, 1F);
    atlas(at, u0, u1, v0, v1);
    return row;
  }

  /**
   * Stores the previous and current water parameters, the atlas rectangle and
   * the rotation's cosine and sine, and returns the negated record.
   */
  public int water(int source, double prevX, double prevZ, double prevHalf, double x, double z,
    double half, double rotation, float prevAlpha, float alpha, float u0, float u1, float v0,
    float v1) {
    // Works outside begin/end too, but during a write only for the source being written.
    if (source < 0 || source >= population || entries[source] == null || writing != null &&
         writing != entries[source])
      throw new IllegalArgumentException("Invalid retained water mapping");
    if (prevHalf <= 0D || half <= 0D || !Double.isFinite(prevX) || !Double.isFinite(prevZ) ||
         !Double.isFinite(prevHalf) || !Double.isFinite(x) || !Double.isFinite(z) ||
         !Double.isFinite(half) || !Double.isFinite(rotation) || !Float.isFinite(prevAlpha) ||
         !Float.isFinite(alpha)) throw new IllegalArgumentException("Invalid retained water parameters");
    // One record per source holds all water values.
    int index = mappingRecord(entries[source], 0, 1, 1);
    int row = index * RECORD_FLOATS;
    put(row, (float)prevX);
    put(row + 1, (float)prevZ);
    put(row + 2, (float)prevHalf);
    put(row + 3, prevAlpha);
    put(row + 4, (float)x);
    put(row + 5, (float)z);
    put(row + 6, (float)half);
    put(row + 7, alpha);
    atlas(row, u0, u1, v0, v1);
    put(row + 12, (float)Math.cos(rotation));
    put(row + 13, (float)Math.sin(rotation));
    // The negative value keeps its sign when compact shifts mapping slots.
    return -index;
  }

  /**
   * Stores origin and size: u0 0.25 and u1 0.5 become 0.25 and 0.25.
   */
  private void atlas(int row, float u0, float u1, float v0, float v1) {
    put(row + 8, u0);
    put(row + 9, u1 - u0);
    put(row + 10, v0);
    put(row + 11, v1 - v0);
  }

  /**
   * Grows the entry's record block when needed and returns the record of the given layer; blocks
   * never shrink here.
   */
  private int mappingRecord(Entry entry, int layer, int count, int requiredCount) {
    int required = powerOfTwo(Math.max(requiredCount, count));
    entry.mapped = true;
    // A too-small block is released whole and replaced, so earlier layer records are not carried
    // over.
    if (entry.mapCapacity < required) {
      release(freeMaps, entry.mapCapacity, entry.mapOffset);
      entry.mapCapacity = 0;
      if (required > recordLimit) throw new CapacityException(
        "Retained mapping exceeds record budget");
      int reusableOffset = take(freeMaps, required);
      if (reusableOffset < 0) {
        // Compaction skips this entry because its capacity is 0 now, then the block is appended
        // after the repacked ones.
        if ((long) mapTail + required > recordLimit) compact(true);
        if ((long) mapTail + required > recordLimit) throw new CapacityException(
          "Retained mappings exceed record budget");
        reusableOffset = mapTail;
        mapTail += required;
      }
      entry.mapOffset = reusableOffset;
      entry.mapCapacity = required;
      // records grows to the padded size of the new tail; put marks texture rows as values arrive.
      if ((long) mapTail * RECORD_FLOATS > records.length) records = Arrays.copyOf(records,
        recordSize(mapTail));
    }
    // Layer 3 of a block at 2040 is record 2043.
    return entry.mapOffset + layer;
  }

  /**
   * Writes one record float and marks its row dirty; the bit comparison treats 0 and -0 as
   * different and all NaNs as equal.
   */
  private void put(int index, float value) {
    // Unchanged values leave their texture row clean.
    if (Float.floatToIntBits(records[index]) == Float.floatToIntBits(value)) return;
    records[index] = value;
    // 2048 floats per row: float 2080, record 130, lands in row 1.
    dirtyRows.set(index / (WIDTH * 4));
  }

  /**
   * Source 3, layer 1 is record 8, float 128.
   */
  private int pivotRow(int source, int layer) {
    return (source * 2 + layer + 1) * RECORD_FLOATS;
  }

  /**
   * Appends one vertex, rewriting its 36 bytes only when they differ from the retained ones, and
   * updates dirty and orderDirty.
   */
  public void vertex(float x, float y, float z, float u, float v, int rgba, int light) {
    var entry = writing;
    if (entry == null) throw new IllegalStateException("Vertex outside retained surface");
    if (entry.count >= vertexLimit) throw new CapacityException("Retained surface exceeds vertex budget");
    int needed = Math.multiplyExact(entry.count + 1, STRIDE);
    // end leaves data at least count vertices long, so growth only happens past the retained
    // vertices and only written bytes must be copied.
    if (entry.data == null || entry.data.capacity() < needed) {
      int capacity = powerOfTwo(Math.max(8, entry.count + 1));
      if (capacity > vertexLimit) throw new CapacityException(
        "Retained surface exceeds vertex budget");
      var next = BufferUtils.createByteBuffer(Math.multiplyExact(capacity, STRIDE));
      if (entry.data != null) {
        // flip limits the copy to the written bytes, since position is count * STRIDE.
        entry.data.flip();
        next.put(entry.data);
      }
      entry.data = next;
      entry.faces = entry.faces == null ?
        new byte[capacity / 4] : Arrays.copyOf(entry.faces, capacity / 4);
      entry.planes = entry.planes == null ?
        new double[capacity / 4] : Arrays.copyOf(entry.planes, capacity / 4);
    }
    // Face and plane are stored per quad, taken at its first vertex.
    if ((entry.count & 3) == 0) {
      int quad = entry.count / 4;
      // A quad beyond the previous count or on another plane changes the depth order.
      entry.orderDirty |= entry.count >= writingVertices || entry.faces[quad] != surfaceFace ||
        entry.planes[quad] != surfacePlane;
      entry.faces[quad] = surfaceFace;
      entry.planes[quad] = surfacePlane;
    }

    var target = entry.data;
    // Styled vertices carry the shade color instead of their own.
    int shaderRgba = style == 0 ? rgba : styleShade;
    int index = entry.count * STRIDE;
    // Compare against the retained vertex so unchanged bytes are not reuploaded.
    boolean geometryDirty = (!entry.dirty || !entry.orderDirty) &&
      (entry.count >= writingVertices || target.getInt(index) !=
      Float.floatToRawIntBits(x) || target.getInt(index + 4) != Float.floatToRawIntBits(y) ||
      target.getInt(index + 8) != Float.floatToRawIntBits(z));
    // Position changes invalidate the depth order.
    entry.orderDirty |= geometryDirty;
    // The position comparison above is skipped when both flags are already set, since it could
    // change neither. A difference in UV, color, light or record slots marks the slice dirty
    // without touching the order.
    boolean changed = entry.dirty || geometryDirty ||
      target.getInt(index + 12) != Float.floatToRawIntBits(u) ||
      target.getInt(index + 16) != Float.floatToRawIntBits(v) ||
      target.getInt(index + 20) != (LITTLE_ENDIAN ? shaderRgba :
      Integer.reverseBytes(shaderRgba)) ||
      (target.getShort(index + 24) & 0xFFFF) != (light & 0xFFFF) ||
      (target.getShort(index + 26) & 0xFFFF) != light >>> 16 ||
      target.getFloat(index + 28) != mapping ||
      target.getFloat(index + 32) != style;
    if (changed) {
      // Relative puts write at index and leave the position at the next vertex.
      target.putFloat(x).putFloat(y).putFloat(z).putFloat(u).putFloat(v);
      // Lowest byte first, matching the four normalized color bytes of attribute 2.
      target.put((byte)shaderRgba).put((byte)(shaderRgba >>> 8)).put((byte)(shaderRgba >>> 16))
        .put((byte)(shaderRgba >>> 24));
      target.putShort((short)(light & 0xFFFF)).putShort((short)(light >>> 16));
      target.putFloat(mapping).putFloat(style);
      entry.dirty = true;
    } else target.position(index + STRIDE);
    entry.count++;
  }

  /** Sets the opaque gray color used for vertices written with a style. */
  public void shade(float opacity) {
    // Non-finite opacity counts as 1; others are clamped to 0..1.
    float clamped = Math.max(0F, Math.min(1F, Float.isFinite(opacity) ? opacity : 1F));
    // Truncates: 0.5 gives 127.
    int channel = (int)(255F * clamped);
    // Alpha is the top byte, so 0.5 gives 0xFF7F7F7F.
    styleShade = 0xFF000000 | channel | channel << 8 | channel << 16;
  }

  /**
   * Repacks vertex slots and record blocks end to end in source order; force repacks at once,
   * otherwise only when a tail exceeds twice the live size and a floor.
   */
  private void compact(boolean force) {
    long targetVertex = 0, targetRecord = 0;
    // Live sizes are the summed slot and block capacities of present entries.
    for (int i = 0; i < population; i++) if (entries[i] != null) {
      targetVertex += entries[i].capacity;
      targetRecord += entries[i].mapCapacity;
    }

    // With 10000 live vertices repacking starts once the tail passes 65536; with 50000 live, past
    // 100000.
    if (force || vertexTail > Math.max(65_536L, targetVertex * 2L)) {
      freeVertices.clear();
      vertexTail = 0;
      for (int i = 0; i < population; i++) {
        var entry = entries[i];
        if (entry == null) continue;
        // The GPU copy is now at the wrong place, so every slice is resent and indices rebuilt.
        entry.offset = vertexTail;
        vertexTail = Math.addExact(vertexTail, entry.capacity);
        entry.dirty = true;
      }
      indicesDirty = true;
    }

    // The first records hold the per-source style pairs and stay in place.
    int baseRows = entries.length * 2 + 1;
    // Same rule for records, with a floor of 4096 beyond the reserved ones.
    if (force || mapTail > baseRows + Math.max(4096L, targetRecord * 2L)) {
      freeMaps.clear();
      // Sized for exactly the reserved and live records, padded by recordSize.
      var next = new float[recordSize(Math.toIntExact(baseRows + targetRecord))];
      System.arraycopy(records, 0, next, 0, baseRows * RECORD_FLOATS);
      mapTail = baseRows;
      for (int i = 0; i < population; i++) {
        var entry = entries[i];
        if (entry == null || entry.mapCapacity == 0) continue;
        System.arraycopy(records, entry.mapOffset * RECORD_FLOATS, next,
          mapTail * RECORD_FLOATS, entry.mapCapacity * RECORD_FLOATS);
        // Each nonzero mapping slot moves by the block's shift and keeps its sign: with a block
        // moved from 3000 to 2001, 3000 becomes 2001 and -3000 becomes -2001.
        int shift = mapTail - entry.mapOffset;
        for (int vertex = 0; vertex < entry.count; vertex++) {
          int slot = vertex * STRIDE + 28;
          float value = entry.data.getFloat(slot);
          if (value != 0F)
            entry.data.putFloat(slot, value + (value > 0F ? shift : -shift));
        }
        // The mapping of the entry being written moves with its records.
        if (entry == writing && mapping != 0) mapping += mapping > 0 ? shift : -shift;
        entry.mapOffset = mapTail;
        mapTail = Math.addExact(mapTail, entry.mapCapacity);
        // The mapping floats changed, so the slice is resent.
        entry.dirty = true;
      }
      records = next;
      dirtyRows.clear();
      // Every row up to the new tail is sent again.
      dirtyRows.set(0, (mapTail + RECORDS_PER_ROW - 1) / RECORDS_PER_ROW);
    }
  }

  /** Uploads the slices in the given order without depth sorting. */
  public void upload(int[] order, int activeCount) {
    // Indices follow the caller's order slice by slice.
    upload(order, activeCount, false, false, 0D, 0D, 0D);
  }

  /**
   * Creates the GL objects, reserves order storage and uploads pending records
   * ahead of the first upload.
   */
  public void prepareResources() {
    if (closed || writing != null) throw new IllegalStateException("Retained surface is not ready");
    prepareOrder();
    // The texture check may compact, and throws if even compacted records do not fit.
    if (textureLimit == 0) textureLimit = GL11.glGetInteger(GL11.GL_MAX_TEXTURE_SIZE);
    checkTextureSize(textureLimit);
    // Bindings are read first and restored in finally, so callers keep their vertex array and
    // array buffer.
    int priorArray = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
    int priorBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
    try {
      if (vertexArray == 0) vertexArray = GL30.glGenVertexArrays();
      GL30.glBindVertexArray(vertexArray);
      allocateBuffers();
      if (vertexBytes == 0) {
        // Starts at 64 KiB, or the whole budget if smaller; uploads grow it as slices arrive.
        vertexBytes = Math.min(1 << 16, vertexLimit * STRIDE);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vertexBuffer);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, vertexBytes, GL15.GL_DYNAMIC_DRAW);
      }
      prepareFormat();
      // Same size as the largest merged span packUpload builds.
      if (staging == null) staging = BufferUtils.createByteBuffer(1 << 18);
      uploadRecords();
    } finally {
      GL30.glBindVertexArray(priorArray);
      GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, priorBuffer);
    }
  }

  private void allocateBuffers() {
    if (vertexBuffer == 0) vertexBuffer = GL15.glGenBuffers();
    if (indexBuffer == 0) indexBuffer = GL15.glGenBuffers();
  }

  /** Uploads the slices with their quads sorted by distance to the camera. */
  public void upload(int[] order, int activeCount, double cameraX, double cameraY, double cameraZ) {
    // Sources are sorted ascending, then their quads are ordered by distance from the camera.
    upload(order, activeCount, true, false, cameraX, cameraY, cameraZ);
  }

  /** Like the sorted upload, but the sources must already be strictly ascending. */
  public void uploadAscending(int[] order, int activeCount, double cameraX, double cameraY,
    double cameraZ) {
    // Skips the copy and sort; a source not greater than its predecessor throws.
    upload(order, activeCount, true, true, cameraX, cameraY, cameraZ);
  }

  private void upload(int[] order, int activeCount, boolean depthSort, boolean preorder,
    double cameraX, double cameraY, double cameraZ) {
    // Bindings are saved before the vertex array is made and restored after, even on failure.
    int priorArray = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
    int priorBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
    if (vertexArray == 0) vertexArray = GL30.glGenVertexArrays();
    GL30.glBindVertexArray(vertexArray);
    try {
      uploadBound(order, activeCount, depthSort, preorder, cameraX, cameraY, cameraZ);
    } finally {
      // Restores the limit of whatever buffer an exception left mid-upload.
      releaseUpload();
      GL30.glBindVertexArray(priorArray);
      GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, priorBuffer);
    }
  }

  private void uploadBound(int[] order, int activeCount, boolean depthSort, boolean preorder,
    double cameraX, double cameraY, double cameraZ) {
    if (closed || writing != null) throw new IllegalStateException("Retained surface is not ready");
    // Repacks before offsets are compared, so any move shows up as changed offsets.
    compact(false);

    if (textureLimit == 0) textureLimit = GL11.glGetInteger(GL11.GL_MAX_TEXTURE_SIZE);
    checkTextureSize(textureLimit);

    // Sorts a copy; the caller's array is left as is.
    if (depthSort && !preorder) {
      if (sortedSources.length < activeCount)
        sortedSources = new int[powerOfTwo(activeCount)];
      System.arraycopy(order, 0, sortedSources, 0, activeCount);
      Arrays.sort(sortedSources, 0, activeCount);
      order = sortedSources;
    }

    // Compare the source sequence with the previous upload.
    boolean changed = activeCount != previousCount || cameraOrder != depthSort;
    boolean geometryChanged = false;
    // Fresh arrays hold zeros, so the change is forced rather than compared.
    if (previousOrder.length < activeCount) {
      int ids = powerOfTwo(activeCount);
      previousOrder = new int[ids];
      previousOffsets = new int[ids];
      previousCounts = new int[ids];
      changed = true;
    }
    int requiredIndices = 0;
    int nonempty = 0;
    for (int i = 0; i < activeCount; i++) {
      if (preorder && i > 0 && order[i] <= order[i - 1]) throw new IllegalArgumentException(
        "Retained surface sources must be strictly ascending");
      var entry = entries[order[i]];
      // Every listed source must have finished begin/end, this frame or earlier.
      if (entry == null || !entry.complete) throw new IllegalStateException(
        "Missing retained surface");
      geometryChanged |= entry.orderDirty;
      // Unsorted indices depend only on source, offset and count per position, so these decide
      // whether they can be kept.
      changed |= previousOrder[i] != order[i] || previousOffsets[i] != entry.offset ||
        previousCounts[i] != entry.count;
      previousOrder[i] = order[i];
      previousOffsets[i] = entry.offset;
      previousCounts[i] = entry.count;
      // Six indices per quad: a 20-vertex slice adds 30.
      requiredIndices = Math.addExact(requiredIndices, (entry.count / 4) * 6);
      if (entry.count != 0) nonempty++;
    }
    previousCount = activeCount;

    allocateBuffers();
    GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vertexBuffer);
    int required = Math.multiplyExact(vertexTail, STRIDE);
    // Grows when the tail does not fit; shrinks when a buffer over 64 KiB is less than a quarter
    // used.
    boolean reallocated = required > vertexBytes || vertexBytes > 1 << 16 && required < vertexBytes / 4;
    if (reallocated) {
      // A tail of 2000 vertices needs 72000 bytes and gets 131072.
      vertexBytes = powerOfTwo(Math.max(1 << 16, required));
      GL15.glBufferData(GL15.GL_ARRAY_BUFFER, vertexBytes, GL15.GL_DYNAMIC_DRAW);
      // glBufferData discards old contents, so every slice, active or not, must be sent again.
      for (var entry : entries) if (entry != null) entry.dirty = true;
    }

    int streaming = collectUploads(order, activeCount, nonempty, !changed);
    // When every nonempty slice is rewritten anyway, orphan the small buffer.
    if (!reallocated && verticesUploaded && streaming > 1 && streaming == nonempty &&
         vertexBytes <= 1 << 20) {
      // Fresh storage replaces the old; inactive slices are marked dirty too because their GPU
      // bytes are gone.
      GL15.glBufferData(GL15.GL_ARRAY_BUFFER, vertexBytes, GL15.GL_DYNAMIC_DRAW);
      for (var entry : entries) if (entry != null) entry.dirty = true;
      streamOrphans++;
    }
    boolean uploaded = streaming > 0;
    // Each pass sends one slice or one run of adjacent slices and clears their dirty flags.
    for (int first = 0, next; first < streaming; first = next) {
      next = packUpload(first, streaming);
      // Offsets are in vertices, so the byte offset is offset * 36.
      GL15.glBufferSubData(GL15.GL_ARRAY_BUFFER, (long) uploadOffset * STRIDE, uploadData);
      verticesUploaded = true;
      finishUpload(first, next);
    }

    // Unsorted indices change only with the source sequence, or after compaction or reset.
    boolean indicesChanged = changed || indicesDirty;
    if (depthSort) {
      // Quads are recaptured when sources, positions or offsets changed, or when no order exists
      // yet.
      boolean ordersChanged = changed || geometryChanged || indicesDirty ||
        quadOrder == null;
      if (quadOrder == null) quadOrder = new BloodDistanceOrder(vertexLimit / 4);
      if (ordersChanged) {
        // Entries captured by the previous rebuild hold this value as orderCapture, so only they
        // may keep their quads; clearOrder advances it to break that match.
        long captureId = orderCapture++;
        quadOrder.begin();
        for (int i = 0; i < activeCount; i++) {
          var entry = entries[order[i]];
          // Position of this source's first quad in the new order.
          int entryOffset = quadOrder.count();
          // Keep the quads of an unchanged source captured at the same
          // position in the previous order.
          if (!entry.orderDirty && entry.orderCapture == captureId &&
               entry.orderStart == entryOffset && entry.orderOffset == entry.offset)
            quadOrder.retain(entry.count / 4);
          else for (int quadVertex = 0; quadVertex < entry.count; quadVertex += 4) {
            int quad = quadVertex / 4;
            int face = entry.faces[quad];
            // Each quad passes its first vertex, its bytes, the source identity, axis (face / 2,
            // or -1), side (-1 for even faces, 1 for odd) and plane.
            quadOrder.add(entry.offset + quadVertex, entry.data, quadVertex * STRIDE, STRIDE,
              entry.identity, face < 0 ? -1 : face / 2, (face & 1) == 0 ? -1 : 1,
              entry.planes[quad], entry.surfaceOffset);
          }
          entry.orderCapture = orderCapture;
          entry.orderStart = entryOffset;
          entry.orderOffset = entry.offset;
          entry.orderDirty = false;
        }
      }
      // Resorts only after a rebuild or camera move; the sort's return value decides whether
      // indices are rewritten.
      if (ordersChanged || cameraX != orderCameraX || cameraY != orderCameraY ||
           cameraZ != orderCameraZ) indicesChanged |= quadOrder.sort(cameraX, cameraY, cameraZ);
    }
    if (indicesChanged) {
      // Index storage only grows here; beginFrame(0) shrinks it.
      if (indices.capacity() < requiredIndices)
        indices = BufferUtils.createIntBuffer(powerOfTwo(requiredIndices));
      indices.clear();
      if (depthSort) {
        // Sorted: each quad's first vertex comes from quadOrder.
        for (int i = 0; i < quadOrder.count(); i++) putQuadIndices(quadOrder.first(i));
      } else for (int i = 0; i < activeCount; i++) {
        var entry = entries[order[i]];
        // Unsorted: slices in the given order, quads in vertex order.
        for (int vertex = 0; vertex < entry.count; vertex += 4) putQuadIndices(entry.offset + vertex);
      }
      indices.flip();
      GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
      GL15.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, indices, GL15.GL_DYNAMIC_DRAW);
      // Four bytes per unsigned int index.
      gpuIndexBytes = indices.remaining() * 4;
      indicesDirty = false;
      // draw uses this count, not the buffer size.
      indexCount = requiredIndices;
      // An index upload counts as an upload too.
      uploaded = true;
    }

    // Remembered so the next upload can tell whether the mode or camera changed.
    cameraOrder = depthSort;
    orderCameraX = cameraX;
    orderCameraY = cameraY;
    orderCameraZ = cameraZ;

    if (uploaded) uploads++;
    // Records sync on every upload and return early when nothing changed.
    uploadRecords();
  }

  /**
   * Two triangles sharing the diagonal from vertex 0 to 2: base 40 gives 40, 41, 42, 40, 42, 43.
   */
  private void putQuadIndices(int base) {
    indices.put(base).put(base + 1).put(base + 2).put(base).put(base + 2).put(base + 3);
  }

  /**
   * Lists dirty nonempty slices of the active sources and sorts them by offset unless already
   * ascending, so packUpload can merge neighbours.
   */
  private int collectUploads(int[] order, int activeCount) {
    if (uploadOrder.length < activeCount) uploadOrder = new int[powerOfTwo(activeCount)];
    int count = 0, previous = -1;
    boolean ascending = true;
    for (int i = 0; i < activeCount; i++) {
      var entry = entries[order[i]];
      // Empty slices have nothing to upload.
      if (!entry.dirty || entry.count == 0) continue;
      uploadOrder[count++] = order[i];
      ascending &= entry.offset >= previous;
      previous = entry.offset;
    }
    if (!ascending) sortUploads(0, count - 1);
    uploadCount = count;
    return count;
  }

  /**
   * With an unchanged source sequence, a previous list as long as the nonempty count whose entries
   * are all still dirty already holds every nonempty slice, so it is reused.
   */
  private int collectUploads(int[] order, int activeCount, int nonempty, boolean sameShape) {
    if (sameShape && uploadCount == nonempty) {
      boolean allDirty = true;
      for (int i = 0; i < uploadCount; i++) if (!entries[uploadOrder[i]].dirty) {
        allDirty = false;
        break;
      }
      // Reuse the previous list only while every entry in it is still dirty.
      if (allDirty) return uploadCount;
    }
    return collectUploads(order, activeCount);
  }

  /**
   * In-place quicksort of uploadOrder by offset; recursing on the smaller part and looping on the
   * larger keeps stack depth logarithmic.
   */
  private void sortUploads(int low, int high) {
    while (low < high) {
      int left = low, right = high, pivot = entries[uploadOrder[(low + high) >>> 1]].offset;
      while (left <= right) {
        while (entries[uploadOrder[left]].offset < pivot) left++;
        while (entries[uploadOrder[right]].offset > pivot) right--;
        if (left <= right) {
          int swap = uploadOrder[left];
          uploadOrder[left++] = uploadOrder[right];
          uploadOrder[right--] = swap;
        }
      }
      if (right - low < high - left) {
        if (low < right) sortUploads(low, right);
        low = left;
      } else {
        if (left < high) sortUploads(left, high);
        high = right;
      }
    }
  }

  /**
   * Groups slices from from whose slots touch end to end, while the span through the last one's
   * count stays within 256 KiB; returns the index after the group.
   */
  private int packUpload(int from, int count) {
    var firstEntry = entries[uploadOrder[from]];
    int firstBytes = firstEntry.count * STRIDE;
    var last = firstEntry;
    uploadOffset = firstEntry.offset;
    int next = from + 1;
    for (; next < count; next++) {
      var entry = entries[uploadOrder[next]];
      // Slots touch when one starts where the previous capacity ends, even if that slice fills
      // less than its slot.
      if (entry.offset != last.offset + last.capacity || (long)(entry.offset - uploadOffset +
           entry.count) * STRIDE > 1 << 18) break;
      last = entry;
    }

    // A lone slice is sent from its own buffer, whatever its size.
    if (next == from + 1) {
      uploadData = firstEntry.data;
      uploadData.position(0).limit(firstBytes);
      return next;
    }
    if (staging == null) staging = BufferUtils.createByteBuffer(1 << 18);
    staging.clear();
    for (int i = from; i < next; i++) {
      var entry = entries[uploadOrder[i]];
      entry.data.position(0).limit(entry.count * STRIDE);
      // Each slice goes at its offset relative to the first; gaps between a count and the next
      // slot are sent too, but no index refers to them.
      staging.position((entry.offset - uploadOffset) * STRIDE);
      staging.put(entry.data);
      // Full limit again so vertex can write past count later.
      entry.data.position(0).limit(entry.data.capacity());
    }
    staging.flip();
    uploadData = staging;
    return next;
  }

  /**
   * Clears the group's flags and restores the buffer limit even if clearing throws.
   */
  private void finishUpload(int first, int next) {
    try {
      for (int i = first; i < next; i++) entries[uploadOrder[i]].dirty = false;
    } finally {
      releaseUpload();
    }
  }

  /**
   * Undoes the limit set by packUpload; vertex writes need an entry buffer's full capacity.
   */
  private void releaseUpload() {
    if (uploadData == null) return;
    uploadData.limit(uploadData.capacity());
    uploadData = null;
  }

  /**
   * Height is the row count rounded up to a power of two: 2001 records need 16 rows and keep 16,
   * 2100 need 17 and get 32.
   */
  private void checkTextureSize(int maximum) {
    int height = powerOfTwo(Math.max(1, (mapTail + RECORDS_PER_ROW - 1) / RECORDS_PER_ROW));
    if (WIDTH <= maximum && height <= maximum) return;

    // Compaction may shrink the record range enough to fit.
    compact(true);
    height = powerOfTwo(Math.max(1, (mapTail + RECORDS_PER_ROW - 1) / RECORDS_PER_ROW));
    if (WIDTH <= maximum && height <= maximum) return;

    // Reached only when even a forced compaction leaves the texture too tall for the device.
    throw new CapacityException("Retained surface data exceeds texture limit");
  }

  /**
   * Mirrors records into the texture, reallocating it when its height changes and otherwise
   * sending only dirty rows.
   */
  private void uploadRecords() {
    int height = powerOfTwo(Math.max(1, (mapTail + RECORDS_PER_ROW - 1) / RECORDS_PER_ROW));
    // Only rows whose records changed are uploaded.
    if (texture != 0 && textureHeight == height && dirtyRows.isEmpty()) return;

    // Uploads use texture unit 2; the active unit and that unit's binding are restored afterwards.
    int priorActive = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
    GL13.glActiveTexture(GL13.GL_TEXTURE2);
    int priorTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
    int priorUnpack = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
    int priorRowLength = GL11.glGetInteger(GL11.GL_UNPACK_ROW_LENGTH);
    int priorSkipRows = GL11.glGetInteger(GL11.GL_UNPACK_SKIP_ROWS);
    int priorSkipPixels = GL11.glGetInteger(GL11.GL_UNPACK_SKIP_PIXELS);
    int priorAlignment = GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT);
    int priorSwapBytes = GL11.glGetInteger(GL11.GL_UNPACK_SWAP_BYTES);
    try {
      // Use default unpack state; the previous state is restored afterwards.
      GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
      GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
      GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
      GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
      GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);
      GL11.glPixelStorei(GL11.GL_UNPACK_SWAP_BYTES, GL11.GL_FALSE);
      if (texture == 0) texture = GL11.glGenTextures();
      GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
      // New storage starts with undefined contents, so every row in use is sent again.
      if (textureHeight != height) {
        textureHeight = height;
        // Exact float records: nearest filtering, no mipmaps.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA32F, WIDTH, height, 0, GL11.GL_RGBA,
          GL11.GL_FLOAT, (ByteBuffer)null);
        dirtyRows.set(0, (mapTail + RECORDS_PER_ROW - 1) / RECORDS_PER_ROW);
      }
      int rows;
      // Each pass sends one run of consecutive dirty rows, at most 32.
      for (int y = dirtyRows.nextSetBit(0); y >= 0; y = dirtyRows.nextSetBit(rows)) {
        rows = packRecords(y);
        GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, y, WIDTH, rows - y, GL11.GL_RGBA,
          GL11.GL_FLOAT, row);
      }
      dirtyRows.clear();
    } finally {
      GL11.glPixelStorei(GL11.GL_UNPACK_SWAP_BYTES, priorSwapBytes);
      GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, priorAlignment);
      GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, priorSkipPixels);
      GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, priorSkipRows);
      GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, priorRowLength);
      GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, priorUnpack);
      // The binding was read on unit 2, so it is restored while unit 2 is still active, before the
      // active unit itself.
      GL11.glBindTexture(GL11.GL_TEXTURE_2D, priorTexture);
      GL13.glActiveTexture(priorActive);
    }
  }

  /**
   * Copies a run of dirty rows starting at first into row and returns the row after the run.
   */
  private int packRecords(int first) {
    // Runs stop at a clean row or after 32 rows, 65536 floats or 256 KiB.
    int last = Math.min(dirtyRows.nextClearBit(first), first + 32);
    int values = (last - first) * WIDTH * 4;
    if (row.capacity() < values) row = BufferUtils.createFloatBuffer(powerOfTwo(values));
    row.clear().limit(values);
    int offset = first * WIDTH * 4;
    // A run reaching past the end of records is padded with zeros.
    int copied = Math.min(values, records.length - offset);
    row.put(records, offset, copied);
    while (row.hasRemaining()) row.put(0F);
    row.flip();
    return last;
  }

  public int textureHeight() {
    return textureHeight;
  }

  /**
   * Estimated heap bytes of the arrays owned here, plus quadOrder's own estimate.
   */
  public long heapBytes() {
    long bytes = (long)records.length * Float.BYTES;
    bytes += ((long)previousOrder.length + previousOffsets.length + previousCounts.length +
      uploadOrder.length + sortedSources.length + freeVertices.counts.length +
      freeMaps.counts.length) * Integer.BYTES;
    if (quadOrder != null) bytes += quadOrder.heapBytes();
    // faces count one byte per quad, planes eight.
    for (var entry : entries) if (entry != null) bytes += (entry.faces == null ? 0 :
      entry.faces.length) + (entry.planes == null ? 0 : entry.planes.length * 8L);
    for (int[] values : freeVertices.offsets) if (values != null) bytes += values.length * 4L;
    for (int[] values : freeMaps.offsets) if (values != null) bytes += values.length * 4L;
    return bytes;
  }

  /** Off-heap bytes retained by upload scratch buffers and per-source vertices. */
  public long nativeBytes() {
    // row floats, index ints and staging bytes are native memory.
    long total = (long)row.capacity() * Float.BYTES + indices.capacity() * 4L + (staging == null ?
      0L : staging.capacity());
    // An uploadData that is staging or an entry's buffer is already counted; only another buffer
    // is added.
    boolean currentCounted = uploadData == null || uploadData == staging;
    for (var entry : entries) if (entry != null && entry.data != null) {
      total += entry.data.capacity();
      currentCounted |= entry.data == uploadData;
    }
    if (!currentCounted) total += uploadData.capacity();
    return total;
  }

  /** Capacity in the retained vertex and index buffers actually allocated on the GPU. */
  public long gpuBufferBytes() {
    // Zero for objects not yet created.
    return (vertexBuffer == 0 ? 0L : vertexBytes) + (indexBuffer == 0 ? 0L : gpuIndexBytes);
  }

  public long gpuTextureBytes() {
    // 16 bytes per texel: 2048 rows take 512 * 2048 * 16 = 16 MiB.
    return texture == 0 ? 0L : (long)WIDTH * textureHeight * 4L * Float.BYTES;
  }

  public long uploads() {
    return uploads;
  }

  public int texture() {
    return texture;
  }

  /**
   * Draws the indices of the last upload through the element buffer recorded in the vertex array.
   */
  public void draw() {
    int priorArray = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
    int priorBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
    GL30.glBindVertexArray(vertexArray);
    try {
      prepareFormat();
      // Unsigned int indices starting at byte 0 of the element buffer.
      GL11.glDrawElements(GL11.GL_TRIANGLES, indexCount, GL11.GL_UNSIGNED_INT, 0L);
    } finally {
      GL30.glBindVertexArray(priorArray);
      GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, priorBuffer);
    }
  }

  private void prepareFormat() {
    if (formatReady) return;
    // element-array binding is part of VAO state; array binding is transient
    GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vertexBuffer);
    // Five attributes: position, UV, color, light, and the mapping and style pair.
    for (int i = 0; i < 5; i++) GL20.glEnableVertexAttribArray(i);
    GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, STRIDE, 0L);
    GL20.glVertexAttribPointer(1, 2, GL11.GL_FLOAT, false, STRIDE, 12L);
    // Color bytes are normalized to 0..1.
    GL20.glVertexAttribPointer(2, 4, GL11.GL_UNSIGNED_BYTE, true, STRIDE, 20L);
    // Light stays integer: two shorts read without float conversion.
    GL30.glVertexAttribIPointer(3, 2, GL11.GL_SHORT, STRIDE, 24L);
    // Mapping and style slots form one two-float attribute.
    GL20.glVertexAttribPointer(4, 2, GL11.GL_FLOAT, false, STRIDE, 28L);
    // Bound while the vertex array is bound, so it is stored in that array's state.
    GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
    formatReady = true;
  }

  /** Forces one source to be rebuilt before its slice is next used. */
  public void invalidate(int source) {
    // begin compares revision, so the next begin for this source mismatches unless it passes
    // Long.MIN_VALUE itself.
    if (entries[source] != null) entries[source].revision = Long.MIN_VALUE;
  }

  /** Forces every populated source to rebuild its retained mesh. */
  public void invalidate() {
    for (var entry : entries) if (entry != null) entry.revision = Long.MIN_VALUE;
    // Also makes the next upload rewrite indices.
    previousCount = -1;
  }

  @Override
  public void close() {
    // Repeated calls return at once.
    if (closed) return;
    closed = true;
    if (vertexArray != 0) GL30.glDeleteVertexArrays(vertexArray);
    if (vertexBuffer != 0) GL15.glDeleteBuffers(vertexBuffer);
    if (indexBuffer != 0) GL15.glDeleteBuffers(indexBuffer);
    if (texture != 0) GL11.glDeleteTextures(texture);
    gpuIndexBytes = 0;
    texture = indexBuffer = vertexBuffer = vertexArray = 0;
    Arrays.fill(entries, null);
    // With closed set, clearOrder drops quadOrder and empties the order arrays.
    clearOrder();
    uploadData = null;
    staging = null;
    uploadOrder = new int[0];
  }

  /**
   * Thrown when a slot, record block, tail or texture would exceed its budget.
   */
  public static final class CapacityException extends RuntimeException {
    private CapacityException(String message) {
      super(message);
    }
  }

  /**
   * Released offsets, one stack per power-of-two capacity.
   */
  private static final class FreeSlots {
    /**
     * 31 buckets cover exponents 0 to 30, the range powerOfTwo returns.
     */
    final int[][] offsets = new int[31][];
    final int[] counts = new int[31];

    /**
     * Keeps the arrays and drops their contents.
     */
    void clear() {
      Arrays.fill(counts, 0);
    }
  }

  /**
   * Retained state of one source: its CPU vertex copy, GPU slot, record block, begin keys and
   * order bookkeeping.
   */
  private static final class Entry {
    /**
     * Vertex bytes in upload layout; while writing, its position is the write cursor.
     */
    private ByteBuffer data;
    /**
     * Face code per quad; planes holds the matching plane coordinate.
     */
    private byte[] faces;
    private double[] planes;
    /**
     * Starts at Long.MIN_VALUE, the same value invalidate writes into revision.
     */
    private long identity = Long.MIN_VALUE;
    private long revision = Long.MIN_VALUE;
    private long animation;
    /**
     * Capture generation when its quads were last added to quadOrder; orderStart and orderOffset
     * record their position there and the slot offset then.
     */
    private long orderCapture;
    /**
     * Slot start in vertices within the shared buffer; capacity is a power of two of at least 8,
     * or 0.
     */
    private int offset;
    private int capacity;
    /**
     * Vertices written, a multiple of 4 after end.
     */
    private int count;
    /**
     * First record of the block; mapCapacity is its power-of-two size, or 0.
     */
    private int mapOffset;
    private int mapCapacity;
    private int light;
    private int layers;
    private int orderStart;
    private int orderOffset;
    private double half;
    private double bottom;
    private double top;
    private double rotation;
    private double surfaceOffset;
    private boolean flip;
    /**
     * CPU bytes not yet sent to the GPU at the current offset.
     */
    private boolean dirty;
    /**
     * Set by end, cleared by begin.
     */
    private boolean complete;
    /**
     * A record call reserved records during the current write.
     */
    private boolean mapped;
    /**
     * Its quads must be added to quadOrder again.
     */
    private boolean orderDirty;
  }
}
