/*
 * Builds the blood particle texture atlas from default variant images and custom images, and
 * rebuilds it on client resource reloads and whenever the config reload revision changes. Each
 * request gets a generation number and is queued through client-thread tasks, with at most one
 * preparation running at a time and only the newest waiting request kept. Preparation reads, pads
 * and packs images on the preparation executor; apply uploads the result only if its generation is
 * still the latest, then publishes a Snapshot of UV bounds and variant choices. Image memory
 * belongs to Prepared until the upload takes it, and failure paths close it while the previously
 * published atlas stays registered.
 */
package com.galvevo.extragore.particle.render.texture;

import com.galvevo.extragore.json.BloodEntityConfig;
import com.galvevo.extragore.particle.BloodParticleHandler;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.MemoryCacheImageInputStream;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.SpriteLoader;
import net.minecraft.client.renderer.texture.Stitcher;
import net.minecraft.client.renderer.texture.StitcherException;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.metadata.animation.AnimationMetadataSection;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;

import org.slf4j.Logger;

/** Blood particle atlas built from default and custom textures; on failure the last valid atlas stays in use. */
public final class BloodTextures {
  public static final ResourceLocation LOCATION =
      new ResourceLocation("extragore", "textures/atlas/blood.png");
  private static final Logger LOGGER = LogUtils.getLogger();
  /**
   * Caps each atlas side and also sets the total pixel budget used when admitting images, 4096 ×
   * 4096 = 16,777,216 pixels.
   */
  private static final int MAX_ATLAS_SIZE = 4096;
  /**
   * requested is the generation counter: a request stays current only while its generation equals
   * requested, so any newer request makes older ones stale.
   */
  private static final AtomicLong requested = new AtomicLong(), uploads = new AtomicLong();
  /**
   * outstanding counts requests whose completion chain has not yet finished, which is what
   * pending() reports.
   */
  private static final AtomicInteger outstanding = new AtomicInteger(), liveAtlases = new AtomicInteger();
  private static volatile Snapshot published;
  /**
   * Starts at Long.MIN_VALUE so the first tick with a textures directory set sees a changed
   * revision and requests a build.
   */
  private static volatile long observedRevision = Long.MIN_VALUE;
  private static volatile boolean closed;
  /**
   * queued and preparing are read and written inside tasks passed to the client executor and in
   * close, which keeps at most one preparation in flight.
   */
  private static Request queued;
  private static boolean preparing;
  private static OwnedAtlas owned;

  private BloodTextures() {}

  public static Snapshot snapshot() { return published; }
  public static long requestCount() { return requested.get(); }
  public static long uploadCount() { return uploads.get(); }
  public static boolean pending() { return outstanding.get() != 0; }
  public static int liveAtlasCount() { return liveAtlases.get(); }

  /** Requests a rebuild when the config reload revision has changed and a textures directory is set. */
  public static void tick() {
    if (closed) return;
    long revision = BloodEntityConfig.reloadRevision();
    if (revision == observedRevision || BloodEntityConfig.getTexturesDirectory() == null) return;
    Minecraft mc = Minecraft.m_91087_();
    // Passes a null barrier, so the prepared result goes straight to apply without waiting on a
    // reload barrier.
    request(mc.m_91098_(), null, Util.m_183991_(), mc);
  }

  public static void registerReloadListener(RegisterClientReloadListenersEvent event) {
    // Returns the future from request, so a resource reload does not finish until this atlas has
    // been applied or dropped.
    event.registerReloadListener((barrier, resources, prepProfiler, applyProfiler, prepExecutor, applyExecutor) ->
        request(resources, barrier, prepExecutor, applyExecutor));
  }

  private static CompletableFuture<Void> request(
      ResourceManager resources, PreparableReloadListener.PreparationBarrier barrier,
      Executor prepareExecutor, Executor applyExecutor) {
    if (closed) return CompletableFuture.completedFuture(null);
    observedRevision = BloodEntityConfig.reloadRevision();
    long generation = requested.incrementAndGet();
    outstanding.incrementAndGet();
    CompletableFuture<Prepared> ready = new CompletableFuture<>();
    // With a barrier, the prepared value passes through barrier::m_6769_ before apply; ready is
    // completed by startNext, or with null when the request is superseded or closed.
    CompletableFuture<Prepared> prepared = barrier == null ? ready : ready.thenCompose(barrier::m_6769_);
    CompletableFuture<Void> completed = prepared.thenAcceptAsync(BloodTextures::apply, applyExecutor)
        .whenComplete((ignored, failure) -> {
          // apply never ran on failure, so any prepared value still owns its images and is closed
          // here; outstanding is decremented on both paths.
          if (failure != null) ready.thenAccept(value -> { if (value != null) value.close(); });
          outstanding.decrementAndGet();
        });
    Minecraft.m_91087_().execute(() -> {
      // A newer request has already raised requested, so this one completes with null and apply
      // returns at once on null.
      if (closed || generation != requested.get()) { ready.complete(null); return; }
      // Only one request waits at a time: an older waiting request is released with null before
      // being replaced.
      if (queued != null) queued.ready.complete(null);
      File directory = BloodEntityConfig.getTexturesDirectory();
      // Clamps the mip level to 0..4; for example 6 becomes 4 and -1 becomes 0.
      int mip = Math.max(0, Math.min(4, Minecraft.m_91087_().f_91066_.m_232119_().m_231551_()));
      int maximum = Math.min(MAX_ATLAS_SIZE, RenderSystem.maxSupportedTextureSize());
      queued = new Request(generation, resources, directory == null ? null : directory.toPath(),
          mip, maximum, prepareExecutor, ready);
      startNext();
    });
    return completed;
  }

  private static void startNext() {
    // Returns while a preparation runs, so requests are prepared one after another; the completion
    // handler calls startNext again.
    if (preparing || queued == null || closed) return;
    Request request = queued; queued = null; preparing = true;
    CompletableFuture.supplyAsync(() -> prepare(request), request.executor).whenComplete((prepared, failure) -> {
      // After close, a finished preparation is freed instead of handed on.
      if (closed) { if (prepared != null) prepared.close(); request.ready.complete(null); return; }
      Minecraft.m_91087_().execute(() -> {
        // Back on the client thread, clears the flag before starting the next queued request; on
        // failure prepared is null, so apply does nothing.
        preparing = false;
        if (failure != null) LOGGER.warn("Could not prepare blood textures. The last valid atlas is still in use.", failure);
        request.ready.complete(prepared);
        startNext();
      });
    });
  }

  private static Prepared prepare(Request request) {
    // Every SpriteContents created is added here, so the finally block can close them all unless
    // the result was committed.
    List<Region> regions = new ArrayList<>();
    boolean committed = false;
    try {
      BloodEntityConfig.restoreDefaultTextures();
      BloodTextureFiles.Loaded files = BloodTextureFiles.load(request.directory,
          warning -> LOGGER.warn("Blood textures: {}", warning));
      // List position 0 holds the missing sprite with index -1, then one default region per
      // variant.
      regions.add(new Region(-1, MissingTextureAtlasSprite.m_246104_()));
      for (int id = 0; id < BloodTextureFiles.VARIANTS; id++) regions.add(new Region(id, bundled(request.resources, id, request.mip)));
      // If resource-pack defaults cannot be packed, each is swapped for the bundled copy; set
      // returns the old region, whose contents are closed.
      if (!fallbacksFit(regions, request)) {
        LOGGER.warn("Blood textures: resource pack defaults exceed the bounded atlas. Using bundled defaults.");
        for (int id = 0; id < BloodTextureFiles.VARIANTS; id++) regions.set(id + 1, new Region(id, bundled(null, id, request.mip))).contents.close();
      }
      long totalPixels = 0L;
      for (Region region : regions) totalPixels += (long) region.contents.m_246492_() * region.contents.m_245330_();
      int skipped = 0;
      for (BloodTextureFiles.Entry entry : files.entries()) {
        int alignedWidth = align(entry.width(), request.mip), alignedHeight = align(entry.height(), request.mip);
        long pixels = (long) alignedWidth * alignedHeight;
        // Custom images larger than the maximum side, or that would push the running total past
        // the pixel budget, are skipped and counted.
        if (alignedWidth > request.maximum || alignedHeight > request.maximum
            || totalPixels + pixels > MAX_ATLAS_SIZE * (long) MAX_ATLAS_SIZE) { skipped++; continue; }
        NativeImage padded = new NativeImage(alignedWidth, alignedHeight, true);
        // The padded image is closed in finally unless a Region now holds it.
        boolean owned = false;
        try {
          // Centers the image in its aligned box; width 37 aligned to 40 gives offsetX = (40 - 37)
          // / 2 = 1.
          int offsetX = (alignedWidth - entry.width()) / 2, offsetY = (alignedHeight - entry.height()) / 2;
          for (int y = 0; y < entry.height(); y++) for (int x = 0; x < entry.width(); x++) {
            int argb = entry.pixels()[y * entry.width() + x];
            // NativeImage stores ABGR: swap the red and blue channels.
            int abgr = (argb & 0xFF00FF00) | ((argb >>> 16) & 0xFF) | ((argb & 0xFF) << 16);
            padded.m_84988_(x + offsetX, y + offsetY, abgr);
          }
          // Custom ids are shifted by 4 so they occupy their own slots in the Snapshot arrays.
          regions.add(new Region(entry.id() + 4, contents("custom_" + entry.id(), padded)));
          owned = true; totalPixels += pixels;
        } finally { if (!owned) padded.close(); }
      }
      // Retries packing, dropping one custom image per failure, until packing succeeds or no
      // candidate is left.
      while (true) {
        SpriteLoader.Preparations atlas;
        try {
          List<SpriteContents> sprites = new ArrayList<>(regions.size());
          for (Region region : regions) sprites.add(region.contents);
          atlas = new SpriteLoader(LOCATION, request.maximum, 0, 0)
              .m_261295_(sprites, request.mip, Runnable::run);
          atlas.f_244415_().join();
        } catch (RuntimeException packingFailure) {
          // Drop the largest custom image and try to pack again.
          int largest = -1; long largestPixels = -1L;
          // Only list positions from 5 on are candidates for dropping; if none exist, the packing
          // failure is rethrown.
          for (int index = 5; index < regions.size(); index++) {
            SpriteContents contents = regions.get(index).contents;
            long pixels = (long) contents.m_246492_() * contents.m_245330_();
            if (pixels > largestPixels) { largestPixels = pixels; largest = index; }
          }
          if (largest < 0) throw packingFailure;
          regions.remove(largest).contents.close();
          skipped++;
          continue;
        }
        if (skipped != 0) LOGGER.warn("Blood textures: {} custom images exceeded the bounded atlas. Affected variants use their defaults.", skipped);
        Prepared prepared = new Prepared(request.generation, atlas, regions, files.resolver(), files.entries().size());
        // Set only once Prepared holds the regions, so the finally block does not close images it
        // now owns.
        committed = true;
        return prepared;
      }
    } catch (Exception failure) {
      // Wraps checked and runtime failures so supplyAsync completes exceptionally and startNext
      // logs the warning.
      throw new IllegalStateException("Blood atlas preparation failed", failure);
    } finally { if (!committed) for (Region region : regions) region.contents.close(); }
  }

  /**
   * A null resource manager reads only the copy packaged with the mod classes.
   */
  private static SpriteContents bundled(ResourceManager resources, int id, int mip) throws IOException {
    String path = "textures/particle/default_" + id + ".png";
    NativeImage raw;
    if (resources == null) raw = readBundled(path);
    else try (InputStream stream = resources.m_215595_(new ResourceLocation("extragore", path))) {
      raw = readBounded(stream);
    } catch (IOException | RuntimeException failure) {
      LOGGER.warn("Blood textures: using bundled default_{} after resource image failure: {}", id, failure.toString());
      raw = readBundled(path);
    }
    // The decoded source is closed after its pixels are copied; the padded image passes into the
    // SpriteContents.
    try (NativeImage source = raw) {
      int width = align(raw.m_84982_(), mip), height = align(raw.m_85084_(), mip);
      NativeImage padded = new NativeImage(width, height, true);
      boolean owned = false;
      try {
        int offsetX = (width - raw.m_84982_()) / 2, offsetY = (height - raw.m_85084_()) / 2;
        for (int y = 0; y < raw.m_85084_(); y++) for (int x = 0; x < raw.m_84982_(); x++)
          padded.m_84988_(x + offsetX, y + offsetY, raw.m_84985_(x, y));
        SpriteContents contents = contents("default_" + id, padded); owned = true; return contents;
      } finally { if (!owned) padded.close(); }
    }
  }

  private static boolean fallbacksFit(List<Region> regions, Request request) {
    // Trial stitch of the missing sprite and defaults at the current maximum and mip level; a
    // StitcherException means they do not fit.
    Stitcher<SpriteContents> stitcher = new Stitcher<>(request.maximum, request.maximum, request.mip);
    long totalPixels = 0L;
    for (Region region : regions) {
      SpriteContents contents = region.contents;
      totalPixels += (long) contents.m_246492_() * contents.m_245330_();
      if (contents.m_246492_() > request.maximum || contents.m_245330_() > request.maximum
          || totalPixels > MAX_ATLAS_SIZE * (long) MAX_ATLAS_SIZE) return false;
      stitcher.m_246099_(contents);
    }
    try { stitcher.m_118193_(); return true; } catch (StitcherException ignored) { return false; }
  }

  private static NativeImage readBundled(String path) throws IOException {
    try (InputStream stream = BloodTextures.class.getResourceAsStream("/assets/extragore/" + path)) {
      if (stream == null) throw new IOException("Bundled blood default is missing: " + path);
      return readBounded(stream);
    }
  }

  private static NativeImage readBounded(InputStream stream) throws IOException {
    // Reads at most 8 MiB plus one byte; receiving that extra byte proves the input exceeds the
    // limit.
    byte[] bytes = stream.readNBytes(8 * 1024 * 1024 + 1);
    if (bytes.length > 8 * 1024 * 1024) throw new IOException("Compressed image exceeds the size limit");
    try (MemoryCacheImageInputStream buffered = new MemoryCacheImageInputStream(new ByteArrayInputStream(bytes))) {
      Iterator<ImageReader> iterator = ImageIO.getImageReaders(buffered);
      if (!iterator.hasNext()) throw new IOException("Unsupported image");
      ImageReader reader = iterator.next();
      try {
        // Only the header is read to check dimensions (each side 1..2048) before the full decode
        // from the same bytes.
        reader.setInput(buffered, true, true);
        int width = reader.getWidth(0), height = reader.getHeight(0);
        if (width < 1 || height < 1 || width > 2048 || height > 2048)
          throw new IOException("Image dimensions exceed blood texture limits");
      } finally { reader.dispose(); }
    }
    return NativeImage.m_85058_(new ByteArrayInputStream(bytes));
  }

  /**
   * Rounds up to a multiple of 2^mip; for example 37 with mip 2 uses block 4 and gives 40.
   */
  private static int align(int value, int mip) { int block = 1 << mip; return ((value + block - 1) / block) * block; }
  private static SpriteContents contents(String path, NativeImage image) {
    return new SpriteContents(new ResourceLocation("extragore", "blood_runtime/" + path),
        new FrameSize(image.m_84982_(), image.m_85084_()), image, AnimationMetadataSection.f_119012_);
  }

  private static void apply(Prepared prepared) {
    if (prepared == null) return;
    // A result overtaken by a newer request, or arriving after close, is freed without uploading.
    if (closed || prepared.generation != requested.get()) { prepared.close(); return; }
    OwnedAtlas atlas = new OwnedAtlas();
    try {
      atlas.m_247065_(prepared.atlas);
      Snapshot snapshot = new Snapshot(prepared);
      Minecraft.m_91087_().m_91097_().m_118495_(LOCATION, atlas);
      // transferred stops Prepared.close from freeing images the atlas now uses; owned and
      // published change only after registration succeeds.
      prepared.transferred = true; owned = atlas; published = snapshot; uploads.incrementAndGet();
    } catch (RuntimeException uploadFailure) {
      // On upload failure the new atlas and prepared images are released, and the previous
      // snapshot stays published.
      atlas.close(); atlas.m_117964_(); prepared.close();
      LOGGER.warn("Could not upload blood textures. The previous atlas is still in use.", uploadFailure);
      return;
    }
    // Reached only after a successful publish.
    BloodParticleHandler.texturesReloaded();
  }

  public static void close() {
    // Setting closed makes every later path in request, startNext and apply release its result
    // instead of using it.
    closed = true; published = null;
    if (queued != null) { queued.ready.complete(null); queued = null; }
    if (owned != null) { Minecraft.m_91087_().m_91097_().m_118513_(LOCATION); owned = null; }
  }

  private record Request(long generation, ResourceManager resources, Path directory, int mip, int maximum,
      Executor executor, CompletableFuture<Prepared> ready) {}
  /**
   * index is -1 for the missing sprite, the variant id for defaults, and custom id + 4 for custom
   * images.
   */
  private record Region(int index, SpriteContents contents) {}
  private static final class OwnedAtlas extends TextureAtlas {
    private boolean disposed;
    OwnedAtlas() { super(LOCATION); liveAtlases.incrementAndGet(); }
    @Override public void close() {
      // The disposed flag makes repeated close calls decrement liveAtlases only once.
      if (disposed) return; disposed = true; try { m_118329_(); } finally { liveAtlases.decrementAndGet(); }
    }
  }
  private static final class Prepared implements AutoCloseable {
    final long generation; final SpriteLoader.Preparations atlas; final List<Region> regions;
    final BloodTextureFiles.Resolver resolver; final int customCount;
    boolean transferred, disposed;
    Prepared(long generation, SpriteLoader.Preparations atlas, List<Region> regions,
        BloodTextureFiles.Resolver resolver, int customCount) {
      // List.copyOf copies the list itself; the SpriteContents are shared and freed by close.
      this.generation = generation; this.atlas = atlas; this.regions = List.copyOf(regions);
      this.resolver = resolver; this.customCount = customCount;
    }
    @Override public void close() {
      // Does nothing after the atlas has taken the images or after an earlier close.
      if (disposed || transferred) return; disposed = true;
      for (Region region : regions) region.contents.close();
    }
  }

  /**
   * Holds per-region UV bounds indexed by region index, with defaults at the variant id and custom
   * images at id + 4, plus cached variant choices per group.
   */
  public static final class Snapshot {
    private final long generation;
    private final int width, height;
    private final float[] u0, u1, v0, v1;
    private final boolean[] admitted;
    private final int[] defaults = new int[BloodTextureFiles.VARIANTS];
    private final BloodTextureFiles.Resolver resolver;
    private final Map<String, int[]> families = new HashMap<>();

    private Snapshot(Prepared prepared) {
      generation = prepared.generation; width = prepared.atlas.f_243669_(); height = prepared.atlas.f_244632_();
      int length = prepared.customCount + 4;
      u0 = new float[length]; u1 = new float[length]; v0 = new float[length]; v1 = new float[length];
      admitted = new boolean[length];
      for (Region region : prepared.regions) {
        // The missing sprite is skipped; custom images dropped during packing leave admitted
        // false.
        int id = region.index; if (id < 0) continue;
        TextureAtlasSprite sprite = prepared.atlas.f_243807_().get(region.contents.m_246162_());
        u0[id] = sprite.m_118409_(); u1[id] = sprite.m_118410_(); v0[id] = sprite.m_118411_(); v1[id] = sprite.m_118412_();
        admitted[id] = true;
      }
      // Limits the resolver to custom ids whose region made it into the atlas.
      resolver = prepared.resolver.retaining(id ->
          id >= 0 && id + 4 < admitted.length && admitted[id + 4]);
      for (int variant = 0; variant < BloodTextureFiles.VARIANTS; variant++) {
        // A resolved custom id 2 becomes region 6; if region 6 is not admitted, the variant's own
        // default region is used.
        int resolved = resolver.resolve(null, variant) + 4;
        defaults[variant] = resolved >= 4 && resolved < admitted.length && admitted[resolved] ? resolved : variant;
      }
    }
    public long generation() { return generation; }
    public int width() { return width; }
    public int height() { return height; }
    public float[] u0() { return u0; }
    public float[] u1() { return u1; }
    public float[] v0() { return v0; }
    public float[] v1() { return v1; }
    /**
     * synchronized guards the families map, which is filled lazily on lookup.
     */
    public synchronized int[] resolve(String groupId) {
      if (groupId == null || groupId.isBlank()) return defaults;
      String key = groupId.trim(); int[] cached = families.get(key); if (cached != null) return cached;
      int[] gallery = new int[BloodTextureFiles.VARIANTS]; for (int variant = 0; variant < BloodTextureFiles.VARIANTS; variant++) {
        int region = resolver.resolve(key, variant) + 4;
        gallery[variant] = region >= 4 && region < admitted.length && admitted[region] ? region : defaults[variant];
      }
      // A result equal to defaults reuses the defaults array instead of keeping a copy.
      if (Arrays.equals(gallery, defaults)) gallery = defaults;
      // The cache stops growing at 4096 groups; later groups are computed on each call without
      // being stored.
      if (families.size() < 4096) families.put(key, gallery); return gallery;
    }
  }
}
