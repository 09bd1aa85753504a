/*
 * Makes blood particle vertices follow host surfaces that ShaderMotion deforms, by attaching each
 * vertex to a triangle of a nearby host quad. For each particle, selectHosts builds a world
 * bounding box, either from liquid patches or from a per-index cached box of dry surface geometry,
 * and asks ShaderMotion to prepare or find the host quads it overlaps. begin and tail then set the
 * local-to-world origin and, for wall and ceiling particles, store anchor bindings that released
 * later uses to carry detached particles. subdivide splits a vertex quad through ShaderPartition
 * or falls back to per-corner or rim-edge bindings. transform and transformPiece then write one
 * result into clip and x/y/z, which callers read through the accessors before the next call.
 */
package com.galvevo.extragore.compatibility.shader.common.motion;

import com.galvevo.extragore.compatibility.shader.common.ShaderAdapters;
import com.galvevo.extragore.particle.ParticleBlood;
import com.galvevo.extragore.particle.geometry.BloodGeometry;
import com.galvevo.extragore.particle.geometry.BloodGeometryLiquid;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joml.Vector4f;

public final class ShaderAttachments {
   /**
    * Maximum distance from a host triangle's plane at which bind accepts a point (compared
    * squared, 0.002025); also the base rejection margin in selectWaterCandidates.
    */
   private static final double SURFACE_DISTANCE = 0.045;
   /**
    * Output of the last transform call: either an interpolated clip-space position plus offset,
    * or, for GPU-ready hosts, a feedback slot with two barycentric weights; it is zeroed when
    * nothing attaches.
    */
   private final Vector4f clip = new Vector4f();
   private final Vector4f offset = new Vector4f();
   /**
    * Scratch barycentric weights (a, b, c) shared by bind, the rim projections and transformPiece.
    */
   private final double[] weights = new double[3];
   /**
    * Anchor bindings of wall and ceiling particles keyed by particle id; begin fills them and
    * released consumes them.
    */
   private final Long2ObjectOpenHashMap<ShaderAttachments.Release> releases = new Long2ObjectOpenHashMap();
   /**
    * Host quads that ShaderMotion.find returned for the current particle's padded bounds; an empty
    * list makes transform return vertices unchanged.
    */
   private final List<ShaderMotion.HostQuad> hosts = new ArrayList<>();
   /**
    * Subset of hosts near the current vertex quad, rebuilt by subdivide when tiledWater is set.
    */
   private final List<ShaderMotion.HostQuad> waterCandidates = new ArrayList<>();
   /**
    * Scratch x0, x1, z0, z1 window written by paddedWaterBounds.
    */
   private final double[] waterBounds = new double[4];
   private final ShaderAttachments.DryBounds dryBounds = new ShaderAttachments.DryBounds();
   /**
    * Set when the liquid geometry covers the padded water window; patches are then clipped to that
    * window and subdivide works on waterCandidates instead of all hosts.
    */
   private boolean tiledWater;
   /**
    * owner, resetGeneration and generation identify the simulation state the caches belong to;
    * select resets everything when any of them changes.
    */
   private ParticleBlood owner;
   private long resetGeneration;
   private long generation;
   /**
    * World origin of the current particle; local vertex coordinates plus this origin give world
    * positions.
    */
   private double ox;
   private double oy;
   private double oz;
   /**
    * Particle bounds accumulated by point; they start inverted at plus and minus infinity so the
    * first point sets them.
    */
   private double minX;
   private double minY;
   private double minZ;
   private double maxX;
   private double maxY;
   private double maxZ;
   /**
    * Horizontal wall normal of the current particle, zero when it is not on a wall; bind uses it
    * to accept hanging attachments.
    */
   private double nx;
   private double nz;
   /**
    * Vertical extent of the particle's wall; a positive value lets bind attach points below a
    * vertical host triangle and skips its box test.
    */
   private double hangingReach;
   /**
    * Ceiling anchor position used by tail.
    */
   private double tailX;
   private double tailY;
   private double tailZ;
   /**
    * Transformed local position returned by x(), y() and z().
    */
   private double resultX;
   private double resultY;
   private double resultZ;
   /**
    * When set, transform binds every vertex to tailBinding instead of searching per vertex.
    */
   private boolean tail;
   private ShaderAttachments.Binding binding;
   private ShaderAttachments.Binding tailBinding;
   /**
    * Shared scratch binding returned by bind, bindCorner and bindFallbackRim; the next such call
    * overwrites it, so callers that keep a result copy it.
    */
   private final ShaderAttachments.Binding search = new ShaderAttachments.Binding();
   /**
    * Particle id to index map built by released; missing ids read as -1.
    */
   private final Long2IntOpenHashMap positions = new Long2IntOpenHashMap();
   private final ShaderPartition partition = new ShaderPartition();
   /**
    * Host quad each of the four corners bound to, or null, handed to ShaderPartition.fallbackRim.
    */
   private final ShaderPartition.Host[] fallbackHosts = new ShaderPartition.Host[4];
   /**
    * Bound attachment points of the four corners, three values per corner.
    */
   private final double[] fallbackPoints = new double[12];
   private ShaderMotion.HostQuad fallbackHost;
   /**
    * Sign of the rim result: positive binds vertices to fallbackEdge of fallbackHost, zero binds
    * each vertex through bindCorner, negative makes transform leave vertices unchanged.
    */
   private int fallbackMode;
   private int fallbackEdge;
   /**
    * Raw float bits of the four corner positions from the last cached subdivide call, compared by
    * sameSource.
    */
   private final int[] previousSource = new int[12];
   private final ShaderMotion.LayoutSnapshot previousLayout = new ShaderMotion.LayoutSnapshot();
   private long previousFrame;
   private long previousGeneration;
   private boolean previousValid;
   private boolean previousResult;
   /**
    * Per-corner bindings from subdivideSource, reused by bindCorner while cornerFrame and
    * cornerGeneration match ShaderMotion; a null quad marks a corner that found no host.
    */
   private final ShaderAttachments.Binding[] cornerBindings = new ShaderAttachments.Binding[]{
      new ShaderAttachments.Binding(), new ShaderAttachments.Binding(), new ShaderAttachments.Binding(), new ShaderAttachments.Binding()
   };
   /**
    * Raw double bits of the four world corner positions, so bindCorner can match a vertex to a
    * corner exactly.
    */
   private final long[] cornerSource = new long[12];
   private long cornerFrame;
   private long cornerGeneration;
   private boolean cornerBindingsValid;

   /**
    * Clears per-quad state and also every cache tied to the owner (partition, releases, id map,
    * dry bounds); setting owner to null makes the next select start over.
    */
   public void reset() {
      this.clear();
      this.partition.reset();
      this.releases.clear();
      this.positions.clear();
      this.dryBounds.clear();
      this.owner = null;
   }

   /**
    * Drops only the per-particle and per-quad state; releases and dry bounds survive, unlike
    * reset.
    */
   public void clear() {
      this.previousValid = false;
      this.clearCornerBindings();
      this.previousLayout.clear();
      this.hosts.clear();
      this.waterCandidates.clear();
      this.tiledWater = false;
      this.tail = false;
      this.tailBinding = this.binding = null;
      this.fallbackHost = null;
      this.fallbackMode = 0;
      Arrays.fill(this.fallbackHosts, null);
      this.clip.zero();
      this.partition.clear();
   }

   /**
    * Heap estimate of the dry bounds cache arrays.
    */
   public long dryBoundsBytes() {
      return this.dryBounds.heapBytes();
   }

   /**
    * Cached state is valid for one simulation, one ShaderMotion generation and one simulation
    * reset generation; any mismatch calls reset, which also discards pending releases.
    */
   private void select(ParticleBlood simulation) {
      long current = ShaderMotion.generation();
      if (this.owner == simulation && this.generation == current && this.resetGeneration == simulation.resetGeneration()) {
         return;
      } else {
         this.reset();
         this.owner = simulation;
         this.resetGeneration = simulation.resetGeneration();
         this.generation = current;
      }
   }

   /**
    * Computes the same padded bounds as begin but only lets ShaderMotion prepare them; hosts stays
    * empty.
    */
   public void prepare(ParticleBlood simulation, int i) {
      this.selectHosts(simulation, i, true);
   }

   /**
    * When ShaderMotion is unavailable only clear runs, so hosts stays empty and later transforms
    * are identities.
    */
   private void selectHosts(ParticleBlood simulation, int i, boolean prepareOnly) {
      this.clear();
      if (ShaderMotion.available()) {
         this.select(simulation);
         this.nx = simulation.wall(i) ? simulation.wallNormalX(i) : 0.0;
         this.nz = simulation.wall(i) ? simulation.wallNormalZ(i) : 0.0;
         // Clamped at zero so a wall whose top lies below its bottom never enables hanging
         // attachment.
         this.hangingReach = simulation.wall(i) ? Math.max(0.0, simulation.wallTopY(i) - simulation.wallBottomY(i)) : 0.0;
         this.minZ = this.minY = this.minX = Double.POSITIVE_INFINITY;
         this.maxZ = this.maxY = this.maxX = Double.NEGATIVE_INFINITY;
         // Zero takes the dry path; fluid value 1 is the one that gets water padding, matching
         // paddedWaterBounds.
         byte fluid = simulation.fluidSurface(i) ? simulation.fluid(i) : 0;
         if (fluid != 0) {
            BloodGeometryLiquid geometry = simulation.liquidGeometry();
            // Without tiled coverage the window is unbounded, so the clipping below keeps each
            // patch whole.
            double lowX = Double.NEGATIVE_INFINITY;
            double highX = Double.POSITIVE_INFINITY;
            double lowZ = Double.NEGATIVE_INFINITY;
            double highZ = Double.POSITIVE_INFINITY;
            float padding = fluid == 1 ? ShaderAdapters.current().waterSurfacePadding() : 0.0F;
            if (paddedWaterBounds(simulation, i, padding, this.waterBounds)
               && geometry.covers(i, this.waterBounds[0], this.waterBounds[1], this.waterBounds[2], this.waterBounds[3])) {
               lowX = this.waterBounds[0];
               highX = this.waterBounds[1];
               lowZ = this.waterBounds[2];
               highZ = this.waterBounds[3];
               this.tiledWater = true;
            }

            // Clip each liquid patch to the padded water window and grow the bounds by its height range
            for (int p = 0; p < geometry.count(i); p++) {
               double x0 = Math.max(lowX, geometry.minX(i, p));
               double x1 = Math.min(highX, geometry.maxX(i, p));
               double z0 = Math.max(lowZ, geometry.minZ(i, p));
               double z1 = Math.min(highZ, geometry.maxZ(i, p));
               // Patches with no area after clipping are skipped; for example a patch spanning x 0
               // to 1 clipped to a window of 0.5 to 2 keeps x0 = 0.5 and x1 = 1.
               if (x1 > x0 && z1 > z0) {
                  // The lowest and highest of the four corner heights give the vertical span,
                  // added as two opposite box corners.
                  double low = Math.min(
                     Math.min(geometry.h00(i, p), geometry.h01(i, p)), Math.min(geometry.h10(i, p), geometry.h11(i, p))
                  );
                  double high = Math.max(
                     Math.max(geometry.h00(i, p), geometry.h01(i, p)), Math.max(geometry.h10(i, p), geometry.h11(i, p))
                  );
                  this.point(x0, low, z0);
                  this.point(x1, high, z1);
               }
            }
         } else {
            // Dry bounds come from a cache keyed by index, particle id and geometry revision, so
            // unchanged geometry is not rescanned.
            this.dryBounds.select(simulation.surfaceGeometry(), i, simulation.particleId(i));
            this.minX = this.dryBounds.minX;
            this.minY = this.dryBounds.minY;
            this.minZ = this.dryBounds.minZ;
            this.maxX = this.dryBounds.maxX;
            this.maxY = this.dryBounds.maxY;
            this.maxZ = this.dryBounds.maxZ;
         }

         // Skips the host query when no point was added (bounds still infinite) or the box is
         // inverted.
         if (Double.isFinite(this.minX) && !(this.minX > this.maxX)) {
            if (prepareOnly) {
               // Both queries pad the box by 0.04 on every side.
               ShaderMotion.prepare(
                  this.minX - 0.04,
                  this.minY - 0.04,
                  this.minZ - 0.04,
                  this.maxX + 0.04,
                  this.maxY + 0.04,
                  this.maxZ + 0.04,
                  fluid
               );
            } else {
               ShaderMotion.find(
                  this.minX - 0.04,
                  this.minY - 0.04,
                  this.minZ - 0.04,
                  this.maxX + 0.04,
                  this.maxY + 0.04,
                  this.maxZ + 0.04,
                  fluid,
                  this.hosts
               );
            }
         }
      }
   }

   /**
    * Writes x0, x1, z0, z1 of the padded water window into result. Returns false for non-water
    * particles or non-positive or non-finite padding. ParticleBlood builds the liquid support over
    * this window.
    */
   public static boolean paddedWaterBounds(ParticleBlood simulation, int i, float padding, double[] result) {
      if (simulation.fluidSurface(i) && simulation.fluid(i) == 1 && padding > 0.0F && Float.isFinite(padding)) {
         double angle = simulation.surfaceRotation(i);
         // Half-width factor of the axis-aligned box around a square rotated by the angle; at 45
         // degrees it is about 1.414, so half size 0.5 with padding 0.1 gives radius 0.6 * 1.414,
         // about 0.849.
         double extent = Math.abs(Math.cos(angle)) + Math.abs(Math.sin(angle));
         // With no previous fluid surface the previous values fall back to the current ones, so
         // the window is just the current box.
         double previousHalf = simulation.previousFluidSurface(i) ? simulation.previousFluidHalfSize(i) : simulation.halfSize(i);
         double currentHalf = simulation.halfSize(i);
         double previousX = simulation.previousFluidSurface(i) ? simulation.previousX(i) : simulation.x(i);
         double previousZ = simulation.previousFluidSurface(i) ? simulation.previousZ(i) : simulation.z(i);
         double previousRadius = (previousHalf + padding) * extent;
         double currentRadius = (currentHalf + padding) * extent;
         // The window is the union of the previous and current boxes, so it spans the particle's
         // motion over the step.
         double x0 = Math.min(previousX - previousRadius, simulation.x(i) - currentRadius);
         double x1 = Math.max(previousX + previousRadius, simulation.x(i) + currentRadius);
         double z0 = Math.min(previousZ - previousRadius, simulation.z(i) - currentRadius);
         double z1 = Math.max(previousZ + previousRadius, simulation.z(i) + currentRadius);
         result[0] = x0;
         result[1] = x1;
         result[2] = z0;
         result[3] = z1;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Binds against found hosts, so it must precede transform, subdivide and the piece methods for
    * the particle; the origin is stored after selectHosts because clear leaves it untouched.
    */
   public void begin(ParticleBlood simulation, int i, double x, double y, double z) {
      this.selectHosts(simulation, i, false);
      this.ox = x;
      this.oy = y;
      this.oz = z;
      if (!ShaderMotion.gpuMotion()) {
         // Without GPU motion the CPU-side deformation is resolved now so sampled bindings read
         // current data.
         ShaderMotion.resolve();
      }

      if (simulation.wall(i) || simulation.ceiling(i)) {
         // Ceiling particles anchor at their surface height, wall particles at their own y.
         double anchorY = simulation.ceiling(i) ? simulation.surfaceY(i) : simulation.y(i);
         ShaderAttachments.Binding anchor = this.bind(simulation.x(i), anchorY, simulation.z(i));
         if (anchor != null) {
            long id = simulation.particleId(i);
            ShaderAttachments.Release release = this.releases.get(id);
            if (release == null) {
               // A copy is stored because bind returns the shared scratch binding that later calls
               // overwrite.
               this.releases.put(id, new ShaderAttachments.Release(id, anchor.copy()));
            } else {
               // An existing entry is updated in place with the latest anchor.
               release.binding.set(anchor);
            }
         }
      }
   }

   /**
    * For ceiling particles every vertex then follows one copied binding at the ceiling anchor; any
    * other particle is cleared, leaving hosts empty so transform is an identity and canSubdivide
    * is false.
    */
   public void tail(ParticleBlood simulation, int i, double x, double y, double z) {
      this.begin(simulation, i, x, y, z);
      if (simulation.ceiling(i)) {
         this.tailX = simulation.x(i);
         this.tailY = simulation.surfaceY(i);
         this.tailZ = simulation.z(i);
         this.tailBinding = this.bind(this.tailX, this.tailY, this.tailZ);
         if (this.tailBinding != null) {
            // Copied so later binds through the scratch binding cannot change the tail attachment.
            this.tailBinding = this.tailBinding.copy();
         }

         this.tail = true;
      } else {
         this.clear();
      }
   }

   /**
    * Walks the pending releases once per call: entries with an invalid host or a missing particle
    * are dropped, settled particles stay only while on a wall or ceiling, and unsettled ones are
    * dropped after an optional shift.
    */
   public void released(ParticleBlood simulation) {
      this.previousValid = false;
      this.clearCornerBindings();
      if (!ShaderMotion.available()) {
         // Without ShaderMotion all state, including releases, is discarded.
         this.reset();
      } else {
         this.select(simulation);
         if (this.releases.isEmpty()) {
            return;
         }

         this.positions.clear();
         // Missing ids then read as -1, which the loop treats as a vanished particle.
         this.positions.defaultReturnValue(-1);

         // One pass maps every current particle id to its index, so each release looks up its
         // particle in constant time.
         for (int i = 0; i < simulation.size(); i++) {
            this.positions.put(simulation.particleId(i), i);
         }

         ObjectIterator<ShaderAttachments.Release> iterator = this.releases.values().iterator();

         while (iterator.hasNext()) {
            ShaderAttachments.Release release = iterator.next();
            if (!release.binding.quad.valid()) {
               iterator.remove();
            } else {
               int index = this.positions.get(release.id);
               if (index < 0) {
                  iterator.remove();
               } else if (simulation.settled(index)) {
                  // Settled wall and ceiling entries are kept so begin can refresh their binding.
                  if (!simulation.wall(index) && !simulation.ceiling(index)) {
                     iterator.remove();
                  }
               } else {
                  // The particle has detached: carry it along with the host's last deformation
                  iterator.remove();
                  // Only dry particles are shifted, and only when the host was resolved this
                  // frame, the sampled clip is finite with nonzero w, and the displacement passes
                  // safe.
                  if (simulation.fluid(index) == 0) {
                     ShaderMotion.resolve();
                     if (release.binding.quad.valid() && release.binding.quad.resolvedFrame == ShaderMotion.frame()) {
                        release.binding.sample(this.clip);
                        if (release.binding.safe()
                           && this.clip.isFinite()
                           && !(Math.abs(this.clip.w) < 1.0E-8)) {
                           simulation.shiftReleasedParticle(index, release.binding.dx, release.binding.dy, release.binding.dz);
                        }
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Starts from the unchanged input and zero clip, so any failed step leaves the vertex where it
    * was; tail uses the tail binding, a positive fallbackMode the rim edge, otherwise the corner
    * cache or a fresh bind.
    */
   public void transform(float x, float y, float z) {
      this.clip.zero();
      this.resultX = x;
      this.resultY = y;
      this.resultZ = z;
      if (!this.hosts.isEmpty() && this.fallbackMode >= 0) {
         double wx = x + this.ox;
         double wy = y + this.oy;
         double wz = z + this.oz;
         this.binding = this.tail ? this.tailBinding : (this.fallbackMode > 0 ? this.bindFallbackRim(wx, wy, wz) : this.bindCorner(wx, wy, wz));
         if (this.binding != null && this.binding.quad.ready()) {
            // GPU-ready hosts return a feedback reference in clip and leave the position
            // untouched.
            if (this.gpuBinding(this.binding)) {
               return;
            }

            this.binding.sample(this.clip);
            // The vertex's offset from its attachment point is converted into a clip-space offset
            // and added, so the vertex keeps its distance from the surface.
            this.binding.quad.clipOffset(wx - this.binding.px, wy - this.binding.py, wz - this.binding.pz, this.offset);
            this.clip.add(this.offset);
            // The world position moves by the host displacement at the attachment point, then the
            // origin is removed again.
            this.resultX = wx + this.binding.dx - this.ox;
            this.resultY = wy + this.binding.dy - this.oy;
            this.resultZ = wz + this.binding.dz - this.oz;
            // Non-finite clip, near-zero w, or an unsafe displacement restore the original vertex
            // and zero the clip.
            if (!this.clip.isFinite() || Math.abs(this.clip.w) < 1.0E-8 || !this.binding.safe()) {
               this.clip.zero();
               this.resultX = (double)x;
               this.resultY = (double)y;
               this.resultZ = (double)z;
            }
         }
      }
   }

   /**
    * Subdivision needs hosts and is not used for tail attachments.
    */
   public boolean canSubdivide() {
      return !this.tail && !this.hosts.isEmpty();
   }

   /**
    * Uses waterCandidates for tiled water and all hosts otherwise; the result is cached with the
    * frame, generation, corner bits and host layout.
    */
   public boolean subdivide(float[] vertices) {
      List<ShaderMotion.HostQuad> selected = this.tiledWater ? this.waterCandidates : this.hosts;
      // Reuse the previous result when the same quad is subdivided again within the same frame
      if (this.previousValid
         && this.previousFrame == ShaderMotion.frame()
         && this.previousGeneration == ShaderMotion.generation()
         && this.sameSource(vertices)
         && this.previousLayout.matches(selected)) {
         // A cached success clears the fallback state; a cached failure clears the partition so no
         // stale pieces remain.
         if (this.previousResult) {
            this.fallbackMode = 0;
            this.fallbackHost = null;
         } else {
            this.partition.clear();
         }

         return this.previousResult;
      } else {
         this.previousValid = false;
         if (this.tiledWater) {
            selectWaterCandidates(this.hosts, this.waterCandidates, vertices, this.ox, this.oy, this.oz);
         }

         this.clearCornerBindings();
         boolean result = this.subdivideSource(vertices, selected);
         // Results are cached only for non-tail quads with between 1 and 64 selected hosts.
         if (!this.tail && !selected.isEmpty() && selected.size() <= 64) {
            for (int v = 0; v < 4; v++) {
               for (int axis = 0; axis < 3; axis++) {
                  // Vertices use a stride of five floats with the position in the first three; raw
                  // bits make the comparison exact.
                  this.previousSource[v * 3 + axis] = Float.floatToRawIntBits(vertices[v * 5 + axis]);
               }
            }

            this.previousLayout.capture(selected);
            this.previousFrame = ShaderMotion.frame();
            this.previousGeneration = ShaderMotion.generation();
            this.previousResult = result;
            this.previousValid = true;
         }

         return result;
      }
   }

   /**
    * Bitwise comparison of the four corner positions with the cached ones, so 0.0 and -0.0 count
    * as different.
    */
   private boolean sameSource(float[] vertices) {
      for (int v = 0; v < 4; v++) {
         for (int axis = 0; axis < 3; axis++) {
            if (this.previousSource[v * 3 + axis] != Float.floatToRawIntBits(vertices[v * 5 + axis])) {
               return false;
            }
         }
      }

      return true;
   }

   /**
    * Keeps each host whose box lies within a margin of the quad's world box on every axis; an axis
    * with non-finite or inverted bounds is not tested, and a host with a non-finite rejection
    * condition is kept.
    */
   static <H extends ShaderPartition.Host> void selectWaterCandidates(List<H> available, List<H> selected, float[] vertices, double ox, double oy, double oz) {
      selected.clear();
      double minX = Double.POSITIVE_INFINITY;
      double minY = Double.POSITIVE_INFINITY;
      double minZ = Double.POSITIVE_INFINITY;
      double maxX = Double.NEGATIVE_INFINITY;
      double maxY = Double.NEGATIVE_INFINITY;
      double maxZ = Double.NEGATIVE_INFINITY;

      // World box of the four corners, using the five-float vertex stride.
      for (int v = 0; v < 4; v++) {
         minX = Math.min(minX, (double)vertices[v * 5] + ox);
         maxX = Math.max(maxX, (double)vertices[v * 5] + ox);
         minY = Math.min(minY, (double)vertices[v * 5 + 1] + oy);
         maxY = Math.max(maxY, (double)vertices[v * 5 + 1] + oy);
         minZ = Math.min(minZ, (double)vertices[v * 5 + 2] + oz);
         maxZ = Math.max(maxZ, (double)vertices[v * 5 + 2] + oz);
      }

      for (H host : available) {
         boolean outside = false;

         for (int axis = 0; axis < 3; axis++) {
            double min = host.minimum(axis);
            double max = host.maximum(axis);
            double low = axis == 0 ? minX : (axis == 1 ? minY : minZ);
            double high = axis == 0 ? maxX : (axis == 1 ? maxY : maxZ);
            if (Double.isFinite(min + max + low + high) && !(min > max)) {
               double magnitude = Math.max(1.0, Math.max(Math.max(Math.abs(min), Math.abs(max)), Math.max(Math.abs(low), Math.abs(high))));
               // Widen the rejection margin by the rounding error expected at this magnitude
               double margin = SURFACE_DISTANCE + 2.0E-10 * (max - min) + 32768.0 * Math.ulp(magnitude);
               if (high < min - margin || low > max + margin) {
                  double condition = host.rejectionCondition();
                  if (!Double.isFinite(condition)) {
                     break;
                  }

                  // A second test widens the margin by the host's rejection condition before the
                  // host is finally dropped.
                  margin += 32768.0 * Math.ulp(magnitude) * (condition - 1.0);
                  if (high < min - margin || low > max + margin) {
                     outside = true;
                     break;
                  }
               }
            }
         }

         if (!outside) {
            selected.add(host);
         }
      }
   }

   /**
    * Tries a full partition first; if that fails it binds each corner, asks fallbackRim for a rim
    * edge, and may try rim subdivision.
    */
   private boolean subdivideSource(float[] vertices, List<ShaderMotion.HostQuad> selected) {
      this.fallbackMode = 0;
      this.fallbackHost = null;
      if (this.partition.subdivide(vertices, this.ox, this.oy, this.oz, selected, this.tiledWater)) {
         return true;
      } else {
         for (int v = 0; v < 4; v++) {
            double x = (double)vertices[v * 5] + this.ox;
            double y = (double)vertices[v * 5 + 1] + this.oy;
            double z = (double)vertices[v * 5 + 2] + this.oz;
            this.cornerSource[v * 3] = Double.doubleToRawLongBits(x);
            this.cornerSource[v * 3 + 1] = Double.doubleToRawLongBits(y);
            this.cornerSource[v * 3 + 2] = Double.doubleToRawLongBits(z);

            // Find an earlier corner at the exact same position so its binding can be reused
            int prior;
            for (prior = 0; prior < v; prior++) {
               if (this.cornerSource[prior * 3] == this.cornerSource[v * 3]
                  && this.cornerSource[prior * 3 + 1] == this.cornerSource[v * 3 + 1]
                  && this.cornerSource[prior * 3 + 2] == this.cornerSource[v * 3 + 2]) {
                  break;
               }
            }

            ShaderAttachments.Binding found;
            if (prior == v) {
               found = this.bind(x, y, z);
            } else if (this.cornerBindings[prior].quad == null) {
               found = null;
            } else {
               // Copied through the scratch binding because cornerBindings[v].set reads from it.
               this.search.set(this.cornerBindings[prior]);
               found = this.search;
            }

            if (found != null) {
               this.cornerBindings[v].set(found);
            }

            this.fallbackHosts[v] = found == null ? null : found.quad;
            if (found != null) {
               this.fallbackPoints[v * 3] = found.px;
               this.fallbackPoints[v * 3 + 1] = found.py;
               this.fallbackPoints[v * 3 + 2] = found.pz;
            }
         }

         // Stamps let bindCorner reject these bindings once the frame or generation moves on.
         this.cornerFrame = ShaderMotion.frame();
         this.cornerGeneration = ShaderMotion.generation();
         this.cornerBindingsValid = true;
         // A positive rim encodes corner (rim - 1) / 4 and edge (rim - 1) % 4; for example rim 7
         // selects corner 1, edge 2.
         int rim = ShaderPartition.fallbackRim(this.fallbackHosts, this.fallbackPoints);
         this.fallbackMode = Integer.signum(rim);
         if (rim > 0) {
            this.fallbackHost = (ShaderMotion.HostQuad)this.fallbackHosts[(rim - 1) / 4];
            this.fallbackEdge = (rim - 1) % 4;
         } else if (rim < 0 && this.partition.subdivideRims(vertices, this.ox, this.oy, this.oz, selected)) {
            return true;
         }

         return false;
      }
   }

   /**
    * A null quad marks each slot unbound; the flag makes bindCorner search afresh.
    */
   private void clearCornerBindings() {
      this.cornerBindingsValid = false;

      for (ShaderAttachments.Binding corner : this.cornerBindings) {
         corner.quad = null;
      }
   }

   /**
    * A vertex that equals a corner bit for bit reuses that corner's binding, or gets null if the
    * corner failed; any other vertex is bound by a full search.
    */
   private ShaderAttachments.Binding bindCorner(double x, double y, double z) {
      if (this.cornerBindingsValid && (this.cornerFrame != ShaderMotion.frame() || this.cornerGeneration != ShaderMotion.generation())) {
         this.clearCornerBindings();
      }

      if (this.cornerBindingsValid) {
         long xb = Double.doubleToRawLongBits(x);
         long yb = Double.doubleToRawLongBits(y);
         long zb = Double.doubleToRawLongBits(z);

         for (int v = 0; v < 4; v++) {
            if (this.cornerSource[v * 3] == xb && this.cornerSource[v * 3 + 1] == yb && this.cornerSource[v * 3 + 2] == zb) {
               ShaderAttachments.Binding corner = this.cornerBindings[v];
               if (corner.quad == null) {
                  return null;
               }

               this.search.set(corner);
               return this.search;
            }
         }
      }

      return this.bind(x, y, z);
   }

   /**
    * Projects the point onto the chosen rim edge; edges 0 and 1 use triangle (0, 1, 2), edges 2
    * and 3 use (0, 2, 3), and the attachment point is the weighted sum of the three host
    * positions.
    */
   private ShaderAttachments.Binding bindFallbackRim(double x, double y, double z) {
      if (this.fallbackHost != null && this.fallbackHost.ready() && ShaderPartition.edgeWeights(this.fallbackHost, this.fallbackEdge, x, y, z, this.weights)) {
         int b = this.fallbackEdge < 2 ? 1 : 2;
         int c = this.fallbackEdge < 2 ? 2 : 3;
         double px = this.weights[0] * this.fallbackHost.position(0, 0)
            + this.weights[1] * this.fallbackHost.position(b, 0)
            + this.weights[2] * this.fallbackHost.position(c, 0);
         double py = this.weights[0] * this.fallbackHost.position(0, 1)
            + this.weights[1] * this.fallbackHost.position(b, 1)
            + this.weights[2] * this.fallbackHost.position(c, 1);
         double pz = this.weights[0] * this.fallbackHost.position(0, 2)
            + this.weights[1] * this.fallbackHost.position(b, 2)
            + this.weights[2] * this.fallbackHost.position(c, 2);
         this.search.set(this.fallbackHost, 0, b, c, this.weights[0], this.weights[1], this.weights[2], px, py, pz);
         return this.search;
      } else {
         return null;
      }
   }

   /**
    * The piece accessors delegate to the partition filled by the last successful subdivide.
    */
   public int pieces() {
      return this.partition.pieces();
   }

   public int pieceSize(int piece) {
      return this.partition.pieceSize(piece);
   }

   public int pieceSource(int piece) {
      return this.partition.pieceSource(piece);
   }

   public double pieceWeightB(int piece, int vertex) {
      return this.partition.pieceWeightB(piece, vertex);
   }

   public double pieceWeightC(int piece, int vertex) {
      return this.partition.pieceWeightC(piece, vertex);
   }

   /**
    * Like transform, but host, triangle and edge come from the partition piece; weights come from
    * edge projection, rim projection or plain barycentric weights, and a failed projection leaves
    * the vertex unchanged.
    */
   public void transformPiece(int piece, float x, float y, float z) {
      this.clip.zero();
      this.resultX = x;
      this.resultY = y;
      this.resultZ = z;
      ShaderMotion.HostQuad quad = (ShaderMotion.HostQuad)this.partition.attachmentHost(piece);
      if (quad != null) {
         int triangle = this.partition.attachmentTriangle(piece);
         int b = triangle == 0 ? 1 : 2;
         int c = triangle == 0 ? 2 : 3;
         double wx = (double)x + this.ox;
         double wy = (double)y + this.oy;
         double wz = (double)z + this.oz;
         ShaderGeometry.Basis basis = quad.triangle(triangle);
         double ax = basis.ax;
         double ay = basis.ay;
         double az = basis.az;
         int edge = this.partition.attachmentEdge(piece);
         boolean projected = edge >= 0
            ? ShaderPartition.edgeWeights(quad, edge, wx, wy, wz, this.weights)
            : (
               this.partition.rimAttachment(piece)
                  ? ShaderPartition.rimWeights(basis, wx - ax, wy - ay, wz - az, this.weights)
                  : basis.weights(wx - ax, wy - ay, wz - az, this.weights)
            );
         if (projected) {
            if (quad.gpuReady()) {
               // Same encoding as gpuBinding: feedback slot times two plus 1 for triangle 0 or
               // plus 2 for triangle 1.
               this.clip.set((float)(quad.feedbackIndex * 2 + (b == 1 ? 1 : 2)), (float)this.weights[1], (float)this.weights[2], 0.0F);
            } else {
               double ux = basis.ux;
               double uy = basis.uy;
               double uz = basis.uz;
               double vx = basis.vx;
               double vy = basis.vy;
               double vz = basis.vz;
               // The attachment point is rebuilt from the triangle basis as a + wb * u + wc * v.
               this.search
                  .set(
                     quad,
                     0,
                     b,
                     c,
                     this.weights[0],
                     this.weights[1],
                     this.weights[2],
                     ax + this.weights[1] * ux + this.weights[2] * vx,
                     ay + this.weights[1] * uy + this.weights[2] * vy,
                     az + this.weights[1] * uz + this.weights[2] * vz
                  );
               this.search.sample(this.clip);
               quad.clipOffset(wx - this.search.px, wy - this.search.py, wz - this.search.pz, this.offset);
               this.clip.add(this.offset);
               this.resultX = wx + this.search.dx - this.ox;
               this.resultY = wy + this.search.dy - this.oy;
               this.resultZ = wz + this.search.dz - this.oz;
               if (!this.clip.isFinite() || Math.abs(this.clip.w) < 1.0E-8 || !this.search.safe()) {
                  this.clip.zero();
                  this.resultX = (double)x;
                  this.resultY = (double)y;
                  this.resultZ = (double)z;
               }
            }
         }
      }
   }

   /**
    * Returns the closest attachment over both triangles, (0, 1, 2) and (0, 2, 3), of every ready
    * host, or null; the result is the shared scratch binding.
    */
   private ShaderAttachments.Binding bind(double x, double y, double z) {
      ShaderAttachments.Binding best = null;
      double bestDistance = Double.POSITIVE_INFINITY;

      for (ShaderMotion.HostQuad quad : this.hosts) {
         // The host box test is skipped when hanging attachment is enabled, because hanging points
         // may lie outside it.
         if (quad.ready()
            && (this.hangingReach > 0.0 || !ShaderGeometry.outside(x, y, z, quad.minX, quad.minY, quad.minZ, quad.maxX, quad.maxY, quad.maxZ))) {
            for (int triangle = 0; triangle < 2; triangle++) {
               int a = 0;
               int b = triangle == 0 ? 1 : 2;
               int c = triangle == 0 ? 2 : 3;
               ShaderGeometry.Basis basis = quad.triangle(triangle);
               double ax = basis.ax;
               double ay = basis.ay;
               double az = basis.az;
               double ux = basis.ux;
               double uy = basis.uy;
               double uz = basis.uz;
               double vx = basis.vx;
               double vy = basis.vy;
               double vz = basis.vz;
               if (basis.weights(x - ax, y - ay, z - az, this.weights)) {
                  double wa = this.weights[0];
                  double wb = this.weights[1];
                  double wc = this.weights[2];
                  // Rebuilds the point on the triangle's plane from the weights.
                  double planeX = wa * ax + wb * quad.position(b, 0) + wc * quad.position(c, 0);
                  double planeY = wa * ay + wb * quad.position(b, 1) + wc * quad.position(c, 1);
                  double planeZ = wa * az + wb * quad.position(b, 2) + wc * quad.position(c, 2);
                  double planeDistance = squared(x - planeX, y - planeY, z - planeZ);
                  // Only points within the surface distance of the triangle plane can attach
                  if (!(planeDistance > SURFACE_DISTANCE * SURFACE_DISTANCE)) {
                     // Small negative weights down to -1e-5 still count as inside, so points on
                     // shared edges attach to either triangle.
                     boolean inside = wa >= -1.0E-5 && wb >= -1.0E-5 && wc >= -1.0E-5;
                     if (!inside) {
                        if (!(this.hangingReach > 0.0)) {
                           continue;
                        }

                        // Hanging wall drops may attach below a vertical face facing the wall normal
                        double normalX = uy * vz - uz * vy;
                        double normalY = uz * vx - ux * vz;
                        double normalZ = ux * vy - uy * vx;
                        double normalLength = Math.sqrt(squared(normalX, normalY, normalZ));
                        if (!(normalLength > 1.0E-8)
                           || Math.abs(normalY) / normalLength > 0.05
                           || Math.abs(normalX * this.nx + normalZ * this.nz) / normalLength < 0.95) {
                           continue;
                        }

                        // The point is raised to the triangle's lowest vertex, never lowered; for
                        // example y 1.0, lowest vertex 1.3 and reach 0.25 give a rise of 0.3,
                        // above 0.26, so the triangle is rejected.
                        double closestY = Math.max(y, Math.min(Math.min(ay, quad.position(b, 1)), quad.position(c, 1)));
                        if (closestY - y > this.hangingReach + 0.01
                           || !basis.weights(x - ax, closestY - ay, z - az, this.weights)) {
                           continue;
                        }

                        wa = this.weights[0];
                        wb = this.weights[1];
                        wc = this.weights[2];
                        if (wa < -1.0E-5 || wb < -1.0E-5 || wc < -1.0E-5) {
                           continue;
                        }

                        planeX = wa * ax + wb * quad.position(b, 0) + wc * quad.position(c, 0);
                        planeY = wa * ay + wb * quad.position(b, 1) + wc * quad.position(c, 1);
                        planeZ = wa * az + wb * quad.position(b, 2) + wc * quad.position(c, 2);
                     }

                     // Distance is measured from the original point, so hanging candidates compete
                     // by their real gap; only a strictly smaller distance replaces the best.
                     double distance = squared(x - planeX, y - planeY, z - planeZ);
                     if (!(distance >= bestDistance)) {
                        bestDistance = distance;
                        this.search.set(quad, a, b, c, wa, wb, wc, planeX, planeY, planeZ);
                        best = this.search;
                     }
                  }
               }
            }
         }
      }

      return best;
   }

   /**
    * Grows the particle bounds to include the point.
    */
   private void point(double x, double y, double z) {
      this.minX = Math.min(this.minX, x);
      this.minY = Math.min(this.minY, y);
      this.minZ = Math.min(this.minZ, z);
      this.maxX = Math.max(this.maxX, x);
      this.maxY = Math.max(this.maxY, y);
      this.maxZ = Math.max(this.maxZ, z);
   }

   /**
    * Encodes the host's feedback slot as feedbackIndex * 2 + 1 for triangle (0, 1, 2) or + 2 for
    * (0, 2, 3); for example index 5 on the second triangle gives 12, with wb and wc in y and z and
    * w set to 0.
    */
   private boolean gpuBinding(ShaderAttachments.Binding value) {
      if (!value.quad.gpuReady()) {
         return false;
      } else {
         this.clip.set((float)(value.quad.feedbackIndex * 2 + (value.b == 1 ? 1 : 2)), (float)value.wb, (float)value.wc, 0.0F);
         return true;
      }
   }

   private static double squared(double x, double y, double z) {
      return x * x + y * y + z * z;
   }

   /**
    * The clip accessors read the result of the last transform or transformPiece call.
    */
   public float clipX() {
      return this.clip.x;
   }

   public float clipY() {
      return this.clip.y;
   }

   public float clipZ() {
      return this.clip.z;
   }

   public float clipW() {
      return this.clip.w;
   }

   /**
    * Transformed positions are narrowed to float on read.
    */
   public float x() {
      return (float)this.resultX;
   }

   public float y() {
      return (float)this.resultY;
   }

   public float z() {
      return (float)this.resultZ;
   }

   /**
    * A particle id with the copied binding of its wall or ceiling anchor.
    */
   private record Release(long id, ShaderAttachments.Binding binding) {
   }

   /**
    * Barycentric attachment to triangle (a, b, c) of a host quad, with the rest attachment point p
    * and the displacement d that sample computes.
    */
   private static final class Binding {
      ShaderMotion.HostQuad quad;
      int a;
      int b;
      int c;
      double wa;
      double wb;
      double wc;
      double px;
      double py;
      double pz;
      double dx;
      double dy;
      double dz;

      ShaderAttachments.Binding copy() {
         ShaderAttachments.Binding result = new ShaderAttachments.Binding();
         result.set(this);
         return result;
      }

      void set(ShaderAttachments.Binding other) {
         this.set(other.quad, other.a, other.b, other.c, other.wa, other.wb, other.wc, other.px, other.py, other.pz);
      }

      void set(ShaderMotion.HostQuad q, int a, int b, int c, double wa, double wb, double wc, double px, double py, double pz) {
         this.quad = q;
         this.a = a;
         this.b = b;
         this.c = c;
         this.wa = wa;
         this.wb = wb;
         this.wc = wc;
         this.px = px;
         this.py = py;
         this.pz = pz;
      }

      /**
       * Interpolates clip coordinates and deformed positions with the weights; for example weights
       * 0.5, 0.25, 0.25 over deformed x of 2, 4, 4 give 3, and with px 2.9 dx is 0.1.
       */
      void sample(Vector4f clip) {
         clip.set(
            (float)(this.wa * this.quad.clip(this.a, 0) + this.wb * this.quad.clip(this.b, 0) + this.wc * this.quad.clip(this.c, 0)),
            (float)(this.wa * this.quad.clip(this.a, 1) + this.wb * this.quad.clip(this.b, 1) + this.wc * this.quad.clip(this.c, 1)),
            (float)(this.wa * this.quad.clip(this.a, 2) + this.wb * this.quad.clip(this.b, 2) + this.wc * this.quad.clip(this.c, 2)),
            (float)(this.wa * this.quad.clip(this.a, 3) + this.wb * this.quad.clip(this.b, 3) + this.wc * this.quad.clip(this.c, 3))
         );
         this.dx = this.wa * this.quad.deformed(this.a, 0) + this.wb * this.quad.deformed(this.b, 0) + this.wc * this.quad.deformed(this.c, 0) - this.px;
         this.dy = this.wa * this.quad.deformed(this.a, 1) + this.wb * this.quad.deformed(this.b, 1) + this.wc * this.quad.deformed(this.c, 1) - this.py;
         this.dz = this.wa * this.quad.deformed(this.a, 2) + this.wb * this.quad.deformed(this.b, 2) + this.wc * this.quad.deformed(this.c, 2) - this.pz;
      }

      /**
       * Rejects non-finite displacements and any displacement longer than 4 units (squared 16).
       */
      boolean safe() {
         return Double.isFinite(this.dx)
            && Double.isFinite(this.dy)
            && Double.isFinite(this.dz)
            && ShaderAttachments.squared(this.dx, this.dy, this.dz) <= 16.0;
      }
   }

   /**
    * Direct-mapped cache of per-index bounding boxes of surface geometry, keyed by index, particle
    * identity and geometry revision; switching to another geometry object empties it. The slot
    * count is a power of two from 64 to 8192, so larger indices share slots and evict each other.
    */
   static final class DryBounds {
      private static final int CAPACITY = 8192;
      private int[] indices = new int[0];
      private long[] identities = new long[0];
      private long[] revisions = new long[0];
      private double[] values = new double[0];
      private BloodGeometry geometry;
      double minX;
      double minY;
      double minZ;
      double maxX;
      double maxY;
      double maxZ;

      /**
       * Slot index -1 marks an empty slot; dropping the geometry forces the next select to rebind.
       */
      void clear() {
         this.geometry = null;
         Arrays.fill(this.indices, -1);
      }

      /**
       * Counts four bytes per int and eight per long or double, without array headers.
       */
      long heapBytes() {
         return (long)this.indices.length * 4L + ((long)this.identities.length + this.revisions.length) * 8L + (long)this.values.length * 8L;
      }

      void select(BloodGeometry current, int index, long identity) {
         if (this.geometry != current) {
            this.clear();
            this.geometry = current;
         }

         // Grows only while below capacity; larger indices are masked into the existing slots.
         if (index >= this.indices.length && this.indices.length < CAPACITY) {
            this.grow(index);
         }

         // Direct-mapped cache slot; each slot stores six bound values
         int slot = index & this.indices.length - 1;
         int at = slot * 6;
         long revision = current.revision(index);
         // Recomputes on any mismatch of index, identity or revision; geometry with no parts
         // caches an infinite box that selectHosts then skips.
         if (this.indices[slot] != index || this.identities[slot] != identity || this.revisions[slot] != revision) {
            this.minZ = this.minY = this.minX = Double.POSITIVE_INFINITY;
            this.maxZ = this.maxY = this.maxX = Double.NEGATIVE_INFINITY;

            for (int p = 0; p < current.count(index); p++) {
               byte kind = current.kind(index, p);
               if (BloodGeometry.isModelTriangle(kind)) {
                  for (int v = 0; v < 3; v++) {
                     this.point(
                        current.triangleCoordinate(index, p, v, 0), current.triangleCoordinate(index, p, v, 1), current.triangleCoordinate(index, p, v, 2)
                     );
                  }
               } else {
                  // Non-triangle parts give a plane coordinate and t and s ranges, mapped to axes
                  // by kind.
                  double plane = current.plane(index, p);
                  double lt = current.minT(index, p);
                  double ht = current.maxT(index, p);
                  double ls = current.minS(index, p);
                  double hs = current.maxS(index, p);
                  // Kinds 0 and 7 put the plane on y with t on x and s on z; kinds 1, 8, 3 and 4
                  // put it on x with s on y and t on z; other kinds put it on z with t on x and s
                  // on y.
                  if (kind == 0 || kind == 7) {
                     this.point(lt, plane, ls);
                     this.point(ht, plane, hs);
                  } else if (kind == 1 || kind == 8 || kind == 3 || kind == 4) {
                     this.point(plane, ls, lt);
                     this.point(plane, hs, ht);
                  } else {
                     this.point(lt, ls, plane);
                     this.point(ht, hs, plane);
                  }
               }
            }

            this.indices[slot] = index;
            this.identities[slot] = identity;
            this.revisions[slot] = revision;
            this.values[at] = this.minX;
            this.values[at + 1] = this.minY;
            this.values[at + 2] = this.minZ;
            this.values[at + 3] = this.maxX;
            this.values[at + 4] = this.maxY;
            this.values[at + 5] = this.maxZ;
         } else {
            this.minX = this.values[at];
            this.minY = this.values[at + 1];
            this.minZ = this.values[at + 2];
            this.maxX = this.values[at + 3];
            this.maxY = this.values[at + 4];
            this.maxZ = this.values[at + 5];
         }
      }

      /**
       * Doubles from max(64, current length) until above the index or at 8192; for example index
       * 200 grows 64 to 128 to 256.
       */
      private void grow(int index) {
         int previous = this.indices.length;
         int capacity = Math.max(64, previous);

         while (capacity <= index && capacity < CAPACITY) {
            capacity *= 2;
         }

         this.indices = Arrays.copyOf(this.indices, capacity);
         // New slots are marked empty; copied entries keep their stored index, so the mismatch
         // check in select rejects any that land in the wrong slot.
         Arrays.fill(this.indices, previous, capacity, -1);
         this.identities = Arrays.copyOf(this.identities, capacity);
         this.revisions = Arrays.copyOf(this.revisions, capacity);
         this.values = Arrays.copyOf(this.values, capacity * 6);
      }

      /**
       * Grows the box being built to include the point.
       */
      private void point(double x, double y, double z) {
         this.minX = Math.min(this.minX, x);
         this.minY = Math.min(this.minY, y);
         this.minZ = Math.min(this.minZ, z);
         this.maxX = Math.max(this.maxX, x);
         this.maxY = Math.max(this.maxY, y);
         this.maxZ = Math.max(this.maxZ, z);
      }
   }
}
