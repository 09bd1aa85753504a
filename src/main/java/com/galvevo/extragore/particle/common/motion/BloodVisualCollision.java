/*
 * Resolves client-side movement of a blood particle against block surfaces. Each block on the path
 * is grouped as an owner that can offer its raw collision faces and, when it renders a model,
 * model faces that replace the overlapping raw faces. move gathers the world collision boxes, lets
 * collectOwners claim the boxes each owner explains, and may first sweep a diagonal move to find
 * the earliest hit cohort, which can attach the particle. It then recovers outward and resolves
 * the axes in Y, X, Z order, and falls back to the particle's vanilla move when surfaces cannot be
 * gathered. Owner collision snapshots are shared through a static cache that holds one game tick
 * of one level under a lock, while each owner lazily caches its own per-face geometry.
 * findSurfaceBelow reuses the same gathering and single-axis resolution to probe downward without
 * moving the particle.
 */
package com.galvevo.extragore.particle.common.motion;

import com.galvevo.extragore.particle.ParticleBlood;
import com.galvevo.extragore.particle.blocksupport.PistonSupport;
import com.galvevo.extragore.particle.common.MathUtil;
import com.galvevo.extragore.particle.common.SurfaceLookup;
import com.galvevo.extragore.particle.common.SurfaceLookup.ModelRects;
import com.galvevo.extragore.particle.common.geometry.BloodGeometry;
import com.galvevo.extragore.particle.common.geometry.BloodGeometry.BlockScan;
import com.galvevo.extragore.particle.common.geometry.BloodGeometry.FaceRect;
import com.galvevo.extragore.particle.common.surface.BloodSurfaceAttach;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/***
 * Client-side collision for blood particles. Each block owner near the move offers its raw collision
 * faces and, where the block renders a model, the model faces that replace them; moves are resolved
 * against these surfaces and may attach the particle to the surface it hits.
 */
@OnlyIn(Dist.CLIENT)
public final class BloodVisualCollision {
    /** Tolerance for treating two face planes as the same plane. */
    private static final double COVER_PLANE_EPS = 0.003;
    /** Tangential expansion of cover rectangles before they are subtracted. */
    private static final double COVER_RANGE_EPS = 0.001;

    /**
     * Key of the per-tick owner snapshot cache: the packed block position, the two block states
     * and the game tick. The states are compared by reference, so two distinct state objects with
     * equal contents give different keys.
     */
    private record OwnerBoxCacheKey(long pos, BlockState baseState, BlockState actualState, long tick) {
        @Override
        public int hashCode() {
            // The hash uses identity hashes for the states so that it agrees with equals, which
            // compares the states with ==.
            int h = Long.hashCode(pos);
            h = 31 * h + System.identityHashCode(baseState);
            h = 31 * h + System.identityHashCode(actualState);
            h = 31 * h + Long.hashCode(tick);
            return h;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other)
                return true;
            if (!(other instanceof OwnerBoxCacheKey key))
                return false;
            // The cheap long fields are compared first, and then the states by reference.
            return pos == key.pos && tick == key.tick && baseState == key.baseState && actualState == key.actualState;
        }
    }

    /** Limits for the owner scan and the per-tick owner box cache. */
    private static final int MAX_OWNER_SCAN = 4096;
    /**
     * Once this many snapshots are stored in the current tick, new keys are no longer stored, but
     * an existing key may still be overwritten.
     */
    private static final int MAX_OWNER_BOX_SNAPSHOTS_PER_TICK = 2048;
    /**
     * Guards OWNER_BOX_CACHE together with ownerBoxCacheLevel and ownerBoxCacheTick; every read or
     * write of these three happens inside a synchronized block on this object.
     */
    private static final Object OWNER_BOX_CACHE_LOCK = new Object();
    private static final Map<OwnerBoxCacheKey, OwnerCollisionSnapshot> OWNER_BOX_CACHE = new HashMap<>();
    /**
     * The level the cache currently belongs to. The weak reference lets a discarded level be
     * collected; once it is cleared, no live level compares equal to it and the next access resets
     * the cache.
     */
    private static WeakReference<Level> ownerBoxCacheLevel = new WeakReference<>(null);
    /**
     * Starts at Long.MIN_VALUE so that the first lookup treats the cache as stale and resets it.
     */
    private static long ownerBoxCacheTick = Long.MIN_VALUE;

    private BloodVisualCollision() {}

    /** Surface contact selected by the movement pipeline. */
    public record SurfaceContact(
            @Nullable BlockPos ownerPosition,
            Direction face,
            double plane,
            Vec3 point,
            ParticleBlood.StickMode mode,
            boolean attachmentAttempted) {
        /**
         * Shorter constructor used by axis resolution, outward recovery and the ground fallback.
         * Only SweptOutcome.block records whether an attachment was tried.
         */
        private SurfaceContact(
                @Nullable BlockPos ownerPosition,
                Direction face,
                double plane,
                Vec3 point,
                ParticleBlood.StickMode mode) {
            this(ownerPosition, face, plane, point, mode, false);
        }
    }

    /** Requested and actual displacement of one move, with the contacts of the blocked axes. */
    public record MoveResult(
            double requestedDeltaX,
            double requestedDeltaY,
            double requestedDeltaZ,
            double actualDeltaX,
            double actualDeltaY,
            double actualDeltaZ,
            boolean collidedX,
            boolean collidedY,
            boolean collidedZ,
            boolean attached,
            @Nullable SurfaceContact contactX,
            @Nullable SurfaceContact contactY,
            @Nullable SurfaceContact contactZ) {
        /**
         * Canonical constructor: a contact is kept only for an axis whose collided flag is true.
         * Callers can therefore pass a fallback contact freely, and an uncollided axis still
         * reports null.
         */
        public MoveResult {
            contactX = collidedX ? contactX : null;
            contactY = collidedY ? contactY : null;
            contactZ = collidedZ ? contactZ : null;
        }

        /**
         * With deriveCollisions set, each collided flag is recomputed as a difference of more than
         * 1e-7 between the requested and moved values, and the colX/colY/colZ arguments are
         * ignored. For example, a requested X of 0.5 with a moved X of 0.3 marks X collided.
         */
        private MoveResult(
                double requestedX,
                double requestedY,
                double requestedZ,
                double movedX,
                double movedY,
                double movedZ,
                boolean colX,
                boolean colY,
                boolean colZ,
                @Nullable SurfaceContact contactX,
                @Nullable SurfaceContact contactY,
                @Nullable SurfaceContact contactZ,
                boolean attached,
                boolean deriveCollisions) {
            this(requestedX, requestedY, requestedZ,
                    movedX, movedY, movedZ,
                    deriveCollisions ? Math.abs(requestedX - movedX) > 1e-7 : colX,
                    deriveCollisions ? Math.abs(requestedY - movedY) > 1e-7 : colY,
                    deriveCollisions ? Math.abs(requestedZ - movedZ) > 1e-7 : colZ,
                    attached, contactX, contactY, contactZ);
        }

        /**
         * Result for a plain move with no contacts. The flags are derived from the displacement,
         * so any axis the particle did not fully travel counts as collided.
         */
        private static MoveResult moved(
                double requestedX,
                double requestedY,
                double requestedZ,
                double movedX,
                double movedY,
                double movedZ) {
            return new MoveResult(requestedX, requestedY, requestedZ,
                    movedX, movedY, movedZ,
                    false, false, false,
                    null, null, null, false, true);
        }

        /**
         * Result for a move that ended in attachment. The displacement is zero and every collided
         * flag is false, so no contacts survive.
         */
        private static MoveResult attached(double requestedX, double requestedY, double requestedZ) {
            return new MoveResult(requestedX, requestedY, requestedZ,
                    0.0, 0.0, 0.0,
                    false, false, false,
                    null, null, null, true, false);
        }
    }

    /** --- Public entry point ------------------------------------------ */

    /**
     * Finds the upward-facing surface a small probe at (x, z) hits while moving down from startY
     * to endY, without moving the particle.
     *
     * <p>When no model or raw top is found by the axis test, a physical top at or below
     * {@code physicalFallbackMaxY} may be returned instead.</p>
     */
    @Nullable
    public static SurfaceContact findSurfaceBelow(
            ParticleBlood particle,
            double x,
            double startY,
            double z,
            double endY,
            double physicalFallbackMaxY) {
        // Without a particle or its level there is nothing to query.
        if (particle == null || particle.getParticleLevel() == null)
            return null;
        // The probe must be finite and must move down by more than 1e-7. For example, startY 64.0
        // and endY 64.0 return null.
        if (!Double.isFinite(x) || !Double.isFinite(startY) || !Double.isFinite(z)
                || !Double.isFinite(endY) || !Double.isFinite(physicalFallbackMaxY)
                || endY >= startY - 1e-7)
            return null;

        Level level = particle.getParticleLevel();
        // Builds a tiny probe 5e-4 wide on X and Z and 5e-4 tall, with its bottom at startY and
        // centred on (x, z).
        AABB bb = new AABB(x - TRACE_POINT_HALF, startY, z - TRACE_POINT_HALF,
                x + TRACE_POINT_HALF, startY + TRACE_POINT_HEIGHT, z + TRACE_POINT_HALF);
        // Negative, because endY is below startY.
        double wantedY = endY - startY;
        // Box covering the probe over its whole downward path; it bounds both the collision query
        // and the owner scan.
        AABB swept = bb.m_82363_(0.0, wantedY, 0.0);
        try {
            List<AABB> raw = blockCollisionBoxes(level, swept);
            // A copy is made because collectOwners removes the boxes it claims from the list it
            // receives. raw itself stays complete for the physical fallback.
            List<AABB> unmatched = new ArrayList<>(raw);
            // owners is null when no block scan could be created; the model pass is then skipped
            // and only the physical fallback runs.
            List<OwnerSurfaces> owners = collectOwners(particle, level, swept, unmatched);
            if (owners != null) {
                // The model pass counts only when it stops the probe on an upward face, i.e. when
                // the resolved delta is shorter than wantedY by more than 1e-7.
                AxisResult model = resolveAxis(particle, bb, wantedY, Direction.Axis.Y, owners, unmatched);
                if (model.contact != null && model.contact.face() == Direction.UP
                        && Math.abs(model.delta - wantedY) > 1e-7)
                    return model.contact;
            }
            // Reached when no owner list exists or the model pass found no upward stop.
            return tracePhysicalGroundFallback(particle, bb, wantedY, raw, owners, physicalFallbackMaxY);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Selects the nearest physical top face below the probe.
     *
     * <p>Tops above {@code physicalFallbackMaxY}, tops of a model owner that renders no matching top,
     * and tops under the wall the particle is stuck to are skipped.</p>
     */
    @Nullable
    private static SurfaceContact tracePhysicalGroundFallback(
            ParticleBlood particle,
            AABB bb,
            double wantedY,
            List<AABB> rawBoxes,
            @Nullable List<OwnerSurfaces> owners,
            double physicalFallbackMaxY) {
        // delta holds the nearest stop found so far, starting at the full requested drop, so each
        // later top must be strictly nearer to replace it.
        double delta = wantedY;
        SurfaceContact result = null;
        for (AABB raw : rawBoxes) {
            if (raw == null)
                continue;
            // Attributes the raw box to the first owner holding an equal collision box; unclaimed
            // boxes have no owner and produce a contact with a null position.
            OwnerSurfaces owner = physicalOwner(owners, raw);
            // Blood stuck to this owner does not fall back onto its raw top.
            if (particle.stuckPos != null && particle.stuckPos.equals(owner == null ? null : owner.pos))
                continue;
            FaceRect top = rawFace(raw, Direction.UP);
            // Skips tops above the height cap by more than 1e-7, and tops whose rectangle has no
            // positive-area overlap with the probe footprint.
            if (top.plane() > physicalFallbackMaxY + 1e-7 || !tangentOverlap(bb, Direction.UP, top))
                continue;
            if (lacksMatchingRenderedPhysicalTop(owner, bb, top)
                    || continuesAttachedWallBelow(particle, bb, owner, top.plane()))
                continue;

            // axisLimit gives the negative drop from the probe bottom to this top, and isStricter
            // keeps it only when it is nearer than the best so far. With the probe bottom at 65.0,
            // tops at 63.0 and 64.0 and wantedY -3, the tops give -2.0 and -1.0, and the 64.0 top
            // wins in either order.
            double limit = axisLimit(bb, Direction.UP, top.plane(), delta);
            if (!isStricter(wantedY, delta, limit))
                continue;
            delta = limit;
            result = new SurfaceContact(owner == null ? null : owner.pos,
                    Direction.UP,
                    top.plane(),
                    contactPoint(bb, Direction.UP, top),
                    ParticleBlood.StickMode.COLLISION);
        }
        // null when every raw top was skipped or none lies within the drop.
        return result;
    }

    /**
     * True when a model-eligible owner renders no top face at the physical top's plane over the probe.
     */
    private static boolean lacksMatchingRenderedPhysicalTop(
            @Nullable OwnerSurfaces owner,
            AABB bb,
            FaceRect top) {
        // Owners that are not model-eligible never veto a physical top.
        if (owner == null || !owner.modelEligible)
            return false;
        List<FaceRect> modelTops = owner.modelRects(Direction.UP);
        // A model-eligible owner with no upward model rectangles, or whose model failed to load,
        // renders no top at all, so its physical top is rejected.
        if (modelTops == null || modelTops.isEmpty())
            return true;
        // A rendered top matches when its plane lies within COVER_PLANE_EPS of the physical plane
        // and it overlaps the probe footprint with positive area.
        for (FaceRect model : modelTops) {
            if (model != null
                    && Math.abs(model.plane() - top.plane()) <= COVER_PLANE_EPS
                    && tangentOverlap(bb, Direction.UP, model))
                return false;
        }
        return true;
    }

    /**
     * True when the model wall the particle is stuck to continues just below the physical top.
     */
    private static boolean continuesAttachedWallBelow(
            ParticleBlood particle,
            AABB bb,
            @Nullable OwnerSurfaces owner,
            double physicalTopPlane) {
        // Applies only to a particle stuck on a side wall of a model-eligible owner; a particle
        // stuck on a top or bottom face, or not stuck, never continues a wall.
        if (particle == null || owner == null || !owner.modelEligible
                || particle.stuckFace == null || particle.stuckFace.m_122434_() == Direction.Axis.Y)
            return false;
        List<FaceRect> wall = owner.exposedModelRects(particle, particle.stuckFace);
        if (wall == null || wall.isEmpty())
            return false;
        // Horizontal centre of the probe box.
        double centerX = (bb.f_82288_ + bb.f_82291_) * 0.5;
        double centerZ = (bb.f_82290_ + bb.f_82293_) * 0.5;
        double wallPlane;
        double tangent;
        if (particle.stuckFace.m_122434_() == Direction.Axis.X) {
            // Recovers the wall plane by stepping back from the centre by surfaceOffset against
            // the stuck face's X direction; tangent is the other horizontal coordinate, used as
            // the along-wall position.
            wallPlane = centerX - particle.stuckFace.m_122429_() * particle.surfaceOffset;
            tangent = centerZ;
        } else {
            // The same recovery for a wall facing along Z, with X as the along-wall coordinate.
            wallPlane = centerZ - particle.stuckFace.m_122431_() * particle.surfaceOffset;
            tangent = centerX;
        }
        // Samples one probe height below the physical top, so a wall rectangle that reaches under
        // the top edge counts as continuing.
        double probeY = physicalTopPlane - TRACE_POINT_HEIGHT;
        for (FaceRect rect : wall) {
            // The wall rectangle must lie on the recovered plane within COVER_PLANE_EPS and
            // contain the tangent and the sample height, each with 1e-7 slack.
            if (rect != null && Math.abs(rect.plane() - wallPlane) <= COVER_PLANE_EPS
                    && tangent > rect.pMin() - 1e-7 && tangent < rect.pMax() + 1e-7
                    && probeY > rect.qMin() - 1e-7 && probeY < rect.qMax() + 1e-7)
                return true;
        }
        return false;
    }

    @Nullable
    private static OwnerSurfaces physicalOwner(@Nullable List<OwnerSurfaces> owners, AABB raw) {
        // Returns the first owner whose collision boxes include a box equal to raw within 1e-7, or
        // null when there is none or no owner list.
        if (owners == null || raw == null)
            return null;
        for (OwnerSurfaces owner : owners) {
            if (owner != null && containsMatching(owner.collisionBoxes, raw))
                return owner;
        }
        return null;
    }

    /**
     * Sweeps one particle move against the client surfaces it could cross.
     */
    public static MoveResult move(
            ParticleBlood particle,
            double dx,
            double dy,
            double dz,
            boolean allowSweptAttachment) {
        // The original request is kept because dx, dy and dz are later overwritten with the swept
        // allowance.
        double requestedX = dx;
        double requestedY = dy;
        double requestedZ = dz;
        // With no particle nothing moves. Since the flags are derived, every nonzero axis of the
        // request is reported as collided.
        if (particle == null)
            return MoveResult.moved(requestedX, requestedY, requestedZ, 0.0, 0.0, 0.0);
        double originX = particle.posX;
        double originY = particle.posY;
        double originZ = particle.posZ;

        // Without collision the particle uses the plain vanilla move.
        if (!particle.getCanCollide() || particle.getParticleLevel() == null) {
            particle.vanillaMove(dx, dy, dz);
            return measureVanillaMoveResult(particle, originX, originY, originZ, dx, dy, dz);
        }

        Level level = particle.getParticleLevel();
        AABB startBB = particle.m_107277_();
        // The box grown along the whole displacement bounds the collision query and the owner
        // scan.
        AABB swept = startBB.m_82363_(dx, dy, dz);

        List<AABB> raw;
        List<OwnerSurfaces> owners;
        // Any failure while gathering surfaces falls back to the vanilla move.
        try {
            raw = blockCollisionBoxes(level, swept);
        } catch (Throwable t) {
            particle.vanillaMove(dx, dy, dz);
            return measureVanillaMoveResult(particle, originX, originY, originZ, dx, dy, dz);
        }

        // collectOwners removes the boxes it claims from raw. From here on, raw holds only boxes
        // that no owner explains, and these are tested whole by the sweep and the axis resolution.
        owners = collectOwners(particle, level, swept, raw);
        // A null owner list means the block scan could not be created, so the vanilla move is
        // used.
        if (owners == null) {
            particle.vanillaMove(dx, dy, dz);
            return measureVanillaMoveResult(particle, originX, originY, originZ, dx, dy, dz);
        }

        // Counts the axes whose component exceeds 1e-7 in magnitude; only moves along two or three
        // axes are swept.
        int activeAxes = (Math.abs(dx) > 1e-7 ? 1 : 0)
                + (Math.abs(dy) > 1e-7 ? 1 : 0)
                + (Math.abs(dz) > 1e-7 ? 1 : 0);
        SweptOutcome swept_result;
        // Single-axis moves skip the sweep. missed keeps the full deltas with blocked false, so
        // the per-axis branch below runs.
        if (activeAxes >= 2) {
            // Diagonal moves are swept first so the earliest face along the path is found.
            swept_result = trySweptCollision(
                    particle, startBB, dx, dy, dz, owners, raw, allowSweptAttachment);
        } else {
            swept_result = SweptOutcome.missed(dx, dy, dz);
        }
        // The surface attachment has already handled the particle, so no position or motion is
        // written here and the result carries zero displacement.
        if (swept_result.attached)
            return MoveResult.attached(requestedX, requestedY, requestedZ);
        // The deltas now hold the swept allowance, which equals the request when the sweep was not
        // blocked.
        dx = swept_result.allowedX;
        dy = swept_result.allowedY;
        dz = swept_result.allowedZ;

        // Axes are resolved in Y, X, Z order.
        AABB bb = startBB;
        AxisResult sy;
        AxisResult sx;
        AxisResult sz;
        RecoveryResult outwardY;
        RecoveryResult outwardX;
        RecoveryResult outwardZ;
        try {
            // After a blocked sweep, the swept allowance is applied directly and taken as each
            // axis's result; only outward recovery then runs.
            if (swept_result.blocked) {
                bb = startBB.m_82386_(dx, dy, dz);
                sy = new AxisResult(dy, swept_result.contactY);
                sx = new AxisResult(dx, swept_result.contactX);
                sz = new AxisResult(dz, swept_result.contactZ);
                // Recovery here uses the signs of the original request, because a blocked axis may
                // have an allowance of zero. A zero Y request still checks the top face when the
                // particle is on the ground.
                outwardY = recoverOutwardMismatch(particle, bb, requestedY, Direction.Axis.Y, owners);
                bb = bb.m_82386_(0.0, outwardY.delta, 0.0);
                outwardX = recoverOutwardMismatch(particle, bb, requestedX, Direction.Axis.X, owners);
                bb = bb.m_82386_(outwardX.delta, 0.0, 0.0);
                outwardZ = recoverOutwardMismatch(particle, bb, requestedZ, Direction.Axis.Z, owners);
                bb = bb.m_82386_(0.0, 0.0, outwardZ.delta);
            } else {
                // Each axis first recovers outward onto a replacing model face, then resolves the move.
                outwardY = recoverOutwardMismatch(particle, bb, dy, Direction.Axis.Y, owners);
                bb = bb.m_82386_(0.0, outwardY.delta, 0.0);
                sy = resolveAxis(particle, bb, dy, Direction.Axis.Y, owners, raw);
                // Each axis moves the box before the next axis is resolved, so X sees the Y-moved
                // box and Z sees both.
                bb = bb.m_82386_(0.0, sy.delta, 0.0);

                outwardX = recoverOutwardMismatch(particle, bb, dx, Direction.Axis.X, owners);
                bb = bb.m_82386_(outwardX.delta, 0.0, 0.0);
                sx = resolveAxis(particle, bb, dx, Direction.Axis.X, owners, raw);
                bb = bb.m_82386_(sx.delta, 0.0, 0.0);

                outwardZ = recoverOutwardMismatch(particle, bb, dz, Direction.Axis.Z, owners);
                bb = bb.m_82386_(0.0, 0.0, outwardZ.delta);
                sz = resolveAxis(particle, bb, dz, Direction.Axis.Z, owners, raw);
                bb = bb.m_82386_(0.0, 0.0, sz.delta);
            }
        } catch (Throwable t) {
            particle.vanillaMove(requestedX, requestedY, requestedZ);
            return measureVanillaMoveResult(particle, originX, originY, originZ, requestedX, requestedY, requestedZ);
        }

        // Place the particle at the resolved box.
        particle.m_107264_((bb.f_82288_ + bb.f_82291_) * 0.5,
                bb.f_82289_,
                (bb.f_82290_ + bb.f_82293_) * 0.5);
        double velX = particle.motionX;
        double velY = particle.motionY;
        double velZ = particle.motionZ;
        // The actual displacement includes the outward recovery as well as the axis delta.
        double actualX = outwardX.delta + sx.delta;
        double actualY = outwardY.delta + sy.delta;
        double actualZ = outwardZ.delta + sz.delta;
        // The collided flags compare the request with the axis delta alone, so recovery travel
        // does not count. In the blocked-sweep branch the axis delta is the swept allowance, so an
        // axis the sweep shortened reports a collision.
        boolean col_x = Math.abs(requestedX - sx.delta) > 1e-7;
        boolean col_y = Math.abs(requestedY - sy.delta) > 1e-7;
        // Y velocity is kept as is; X and Z velocity are zeroed on collision.
        boolean col_z = Math.abs(requestedZ - sz.delta) > 1e-7;
        particle.motionX = col_x ? 0.0 : velX;
        particle.motionY = velY;
        particle.motionZ = col_z ? 0.0 : velZ;
        // The ground flag is set only when Y was cut short while moving down; a blocked upward
        // move clears it.
        particle.setOnGroundFlag(col_y && requestedY < 0.0);
        // Push the corrected motion back to the vanilla particle state.
        particle.syncToVanillaMotionOnly();

        // For each axis the contact is taken from axis resolution, then from the sweep, then from
        // outward recovery. deriveCollisions is false, so the explicit flags decide which contacts
        // the canonical constructor keeps.
        return new MoveResult(requestedX, requestedY, requestedZ,
                actualX, actualY, actualZ,
                col_x, col_y, col_z,
                sx.contact != null ? sx.contact : (swept_result.contactX != null ? swept_result.contactX : outwardX.contact),
                sy.contact != null ? sy.contact : (swept_result.contactY != null ? swept_result.contactY : outwardY.contact),
                sz.contact != null ? sz.contact : (swept_result.contactZ != null ? swept_result.contactZ : outwardZ.contact),
                false, false);
    }

    /**
     * Measures the real displacement of a vanilla move from the saved origin; the collided flags
     * are then derived from any shortfall against the request.
     */
    private static MoveResult measureVanillaMoveResult(
            ParticleBlood particle,
            double originX,
            double originY,
            double originZ,
            double dx,
            double dy,
            double dz) {
        return MoveResult.moved(dx, dy, dz,
                particle.posX - originX,
                particle.posY - originY,
                particle.posZ - originZ);
    }

    /** --- Owner collection -------------------------------------------- */

    @Nullable
    private static OwnerCollisionSnapshot ownerCollisionBoxes(Level level, BlockPos pos, BlockState base) {
        // The world position must be an immutable copy, because it is stored in the cache key and
        // in the owner.
        if (level == null || pos == null || base == null)
            return null;
        // A block-state check that throws leaves the snapshot uncached.
        boolean cacheable = false;
        try {
            // States with block entities are not cached.
            cacheable = !base.m_155947_();
        } catch (Throwable ignored) {}
        // The game tick is part of the key, so an entry is only reused within the tick that stored
        // it.
        long tick = level.m_46467_();
        // Both state slots of the key hold the same base state.
        OwnerBoxCacheKey key = cacheable ? new OwnerBoxCacheKey(pos.m_121878_(), base, base, tick) : null;
        if (key != null) {
            synchronized (OWNER_BOX_CACHE_LOCK) {
                // Resetting before the lookup discards entries from another tick or level, so a
                // stale snapshot is never returned.
                resetOwnerBoxCacheGeneration(level, tick);
                OwnerCollisionSnapshot cached = OWNER_BOX_CACHE.get(key);
                if (cached != null)
                    return cached;
            }
        }
        // The snapshot is computed outside the lock; the lock is taken again only to store it.
        List<AABB> out = new ArrayList<>();
        try {
            // The block cell grown by just over one block on each side. For a block at (10, 64,
            // 10) it spans about 8.9999999 to 12.0000001 on each axis, and shape boxes wholly
            // outside it are dropped.
            AABB modelDependencyArea = new AABB(pos).m_82400_(1.0000001);
            // Queries the collision shape with the empty collision context, so the result does not
            // depend on any entity.
            VoxelShape shape = base.m_60742_(level, pos, CollisionContext.m_82749_());
            if (!shape.m_83281_()) {
                for (AABB raw : shape.m_83299_()) {
                    // Shape boxes are relative to the block, so they are translated to world
                    // coordinates before the area test.
                    AABB world = raw.m_82386_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
                    if (world.m_82381_(modelDependencyArea))
                        out.add(world);
                }
            }
        } catch (Throwable t) {
            // A failed shape query gives null, and collectOwner then skips this block.
            return null;
        }
        List<AABB> collisionBoxes;
        if (out.isEmpty()) {
            collisionBoxes = Collections.emptyList();
        } else {
            // Null boxes are dropped and the result is made immutable, so cached snapshots cannot
            // be changed by callers.
            List<AABB> clean = new ArrayList<>(out.size());
            for (AABB box : out) {
                if (box != null)
                    clean.add(box);
            }
            collisionBoxes = List.copyOf(clean);
        }
        // Authorization boxes start as the collision boxes and gain each box of the model carrier
        // shape not already present within 1e-7.
        List<AABB> authorizationBoxes = new ArrayList<>(collisionBoxes);
        try {
            // A failing or null carrier shape leaves the authorization boxes equal to the
            // collision boxes.
            VoxelShape carrier = SurfaceLookup.getModelSurfaceCarrierShape(level, pos, base);
            if (carrier != null) {
                AABB modelDependencyArea = new AABB(pos).m_82400_(1.0000001);
                for (AABB raw : carrier.m_83299_()) {
                    if (raw == null)
                        continue;
                    AABB world = raw.m_82386_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
                    if (world.m_82381_(modelDependencyArea) && !containsMatching(authorizationBoxes, world))
                        authorizationBoxes.add(world);
                }
            }
        } catch (Throwable ignored) {}
        List<AABB> modelAuthorizationBoxes = authorizationBoxes.isEmpty()
                ? Collections.emptyList()
                : List.copyOf(authorizationBoxes);
        // The stored state is the base state itself; this method produces no other state.
        OwnerCollisionSnapshot result = new OwnerCollisionSnapshot(base, collisionBoxes, modelAuthorizationBoxes);
        if (key != null) {
            synchronized (OWNER_BOX_CACHE_LOCK) {
                // Re-reads the tick; if time moved on while the snapshot was computed, the key is
                // stale and the snapshot is returned without being stored.
                long now = level.m_46467_();
                resetOwnerBoxCacheGeneration(level, now);
                // Stores the snapshot while the tick holds fewer than the cap, or when it replaces
                // an entry with the same key.
                if (now == tick && (OWNER_BOX_CACHE.size() < MAX_OWNER_BOX_SNAPSHOTS_PER_TICK
                        || OWNER_BOX_CACHE.containsKey(key))) {
                    OWNER_BOX_CACHE.put(key, result);
                }
            }
        }
        return result;
    }

    private static void resetOwnerBoxCacheGeneration(Level level, long tick) {
        // The cache is kept when both the level reference and the tick match; any change clears
        // every entry first. Callers must hold OWNER_BOX_CACHE_LOCK.
        if (ownerBoxCacheLevel.get() == level && ownerBoxCacheTick == tick)
            return;
        OWNER_BOX_CACHE.clear();
        ownerBoxCacheLevel = new WeakReference<>(level);
        ownerBoxCacheTick = tick;
    }

    /** Returns the world-space block collision boxes that intersect the query box. */
    private static List<AABB> blockCollisionBoxes(Level level, AABB swept) {
        // Collects the boxes of every non-empty shape the level reports for the query, with no
        // entity, keeping only those that intersect it. Boxes are world-space, as the level
        // returns them.
        List<AABB> out = new ArrayList<>();
        for (VoxelShape shape : level.m_186434_(null, swept)) {
            if (shape == null || shape.m_83281_())
                continue;
            for (AABB raw : shape.m_83299_()) {
                if (raw != null && raw.m_82381_(swept))
                    out.add(raw);
            }
        }
        return out;
    }

    /** Collects candidate owners and removes the raw boxes they claim from {@code unmatched}. */
    @Nullable
    private static List<OwnerSurfaces> collectOwners(
            ParticleBlood particle,
            Level level,
            AABB swept,
            List<AABB> unmatched) {
        // Prepares a cursor over the block positions the swept box touches, with a 1e-7 margin and
        // at most MAX_OWNER_SCAN positions. A null scan is passed on as null, and callers treat
        // that as having no owner data.
        BlockScan scan = BloodGeometry.createBlockScan(swept, 1e-7, MAX_OWNER_SCAN);
        if (scan == null)
            return null;
        List<OwnerSurfaces> out = new ArrayList<>();
        // Slightly grown copy of the swept box; an owner's envelope must meet it to be kept.
        AABB signedDisplacementBox = swept.m_82400_(1e-7);
        // The scan itself is the mutable cursor; each advance moves it to the next position, which
        // collectOwner reads.
        while (scan.advance()) {
            collectOwner(particle, level, swept, signedDisplacementBox, unmatched, scan, out);
        }
        return out;
    }

    /**
     * Adds the owner at the cursor when its raw boxes match the broad query exactly or its model
     * is rendered, and its envelope reaches the swept box.
     */
    private static void collectOwner(
            ParticleBlood particle,
            Level level,
            AABB swept,
            AABB signedDisplacementBox,
            List<AABB> unmatched,
            BlockPos.MutableBlockPos scan,
            List<OwnerSurfaces> out) {
        // Skip positions outside the build height or in unloaded chunks.
        if (level.m_151570_(scan) || !level.m_46749_(scan))
            return;

        BlockState base;
        try {
            // Air is skipped; a failing state read skips the position.
            base = level.m_8055_(scan);
            if (base.m_60795_())
                return;
        } catch (Throwable t) {
            return;
        }

        // The scan position keeps changing, so an immutable copy is kept for the owner and the
        // cache key.
        BlockPos pos = scan.m_7949_();
        OwnerCollisionSnapshot collisionSnapshot = ownerCollisionBoxes(level, pos, base);
        // A block that gives no snapshot or has neither collision nor carrier boxes cannot own any
        // surface.
        if (collisionSnapshot == null || collisionSnapshot.modelAuthorizationBoxes.isEmpty())
            return;

        // The owner keeps all of its collision boxes, including any outside the swept box.
        List<AABB> raw = new ArrayList<>(collisionSnapshot.collisionBoxes);
        List<AABB> authorizedAndOverlapping = new ArrayList<>();
        // These are the block's own boxes inside the swept region; each must match a box from the
        // world query.
        for (AABB box : collisionSnapshot.collisionBoxes) {
            if (box != null && box.m_82381_(swept))
                authorizedAndOverlapping.add(box);
        }
        // null when any of the block's overlapping boxes is missing from unmatched. The owner is
        // then rejected, since its shape disagrees with what the world reported or another owner
        // already claimed that box. No overlapping boxes give an empty, non-null list.
        List<Integer> matched = matchingIndices(unmatched, authorizedAndOverlapping);
        if (!authorizedAndOverlapping.isEmpty() && matched == null)
            return;

        for (AABB box : authorizedAndOverlapping) {
            if (!containsMatching(raw, box))
                raw.add(box);
        }
        boolean moving = false;
        try {
            // A block the piston support reports as moving is never treated as a model owner.
            moving = PistonSupport.getMovingInfo(level, pos, 1.0f, particle) != null;
        } catch (Throwable ignored) {}
        BlockState state = collisionSnapshot.actualState != null ? collisionSnapshot.actualState : base;
        boolean model = false;
        if (!moving) {
            try {
                model = SurfaceLookup.usesModelRendering(state);
            } catch (Throwable ignored) {}
        }
        // True when the block has collision boxes inside the swept region and all of them matched
        // the world query.
        boolean rawAuthorized = !authorizedAndOverlapping.isEmpty();
        // Blocks with no matched raw boxes and no rendered model contribute nothing.
        if (!rawAuthorized && !model)
            return;
        // The render seed from the state and position is passed on to the model-rectangle lookup.
        long seed = state.m_60726_(pos);
        OwnerSurfaces owner = new OwnerSurfaces(pos, raw,
                collisionSnapshot.modelAuthorizationBoxes,
                state, model, rawAuthorized, seed);
        // Skip owners whose envelope misses the swept box.
        if (!owner.modelEnvelope.m_82400_(1e-7).m_82381_(signedDisplacementBox))
            return;
        // Accepted owners claim their matched boxes below; a block rejected above leaves its boxes
        // in unmatched.
        out.add(owner);
        // The indices are sorted ascending, so removing from the end keeps the earlier ones valid:
        // for [2, 5], index 5 is removed before 2. The int cast selects removal by index, not by
        // value.
        if (matched != null) {
            for (int i = matched.size() - 1; i >= 0; i--)
                unmatched.remove((int) matched.get(i));
        }
    }

    /** --- Swept two-phase choice ---------------------------------------------------- */

    /** Maximum blocked passes inside one sweep. */
    private static final int MAX_SWEPT_PASSES = 4;
    /** Hits whose times of impact lie within this tolerance are handled as one cohort. */
    private static final double SWEEP_TOI_EPS = 1e-6;
    /**
     * Minimum length of a time interval or slab thickness that still counts as real overlap.
     */
    private static final double SWEEP_INTERVAL_EPS = 1e-9;
    /** Half width and height of the small probe box used by findSurfaceBelow. */
    private static final double TRACE_POINT_HALF = 2.5e-4;
    private static final double TRACE_POINT_HEIGHT = 5e-4;

    /** Aggregated sweep decision for one cohort of earliest hits. */
    private static final class SweptOutcome {
        /**
         * Set only by the attached factory; an attached outcome ends the whole move at once.
         */
        final boolean attached;
        boolean blocked;
        double allowedX;
        double allowedY;
        double allowedZ;
        /**
         * Time of impact as a fraction of the step's displacement; it stays 1.0 unless a hit sets
         * it.
         */
        double toi = 1.0;
        /**
         * Axis flags that show which axes at least one cohort hit blocked.
         */
        boolean blockX;
        boolean blockY;
        boolean blockZ;
        @Nullable
        SurfaceContact contactX;
        @Nullable
        SurfaceContact contactY;
        @Nullable
        SurfaceContact contactZ;

        private SweptOutcome(double allowedX, double allowedY, double allowedZ, boolean attached) {
            this.allowedX = allowedX;
            this.allowedY = allowedY;
            this.allowedZ = allowedZ;
            this.attached = attached;
        }

        static SweptOutcome missed(double dx, double dy, double dz) {
            return new SweptOutcome(dx, dy, dz, false);
        }

        static SweptOutcome attached(double dx, double dy, double dz) {
            return new SweptOutcome(dx, dy, dz, true);
        }

        /**
         * Merges one hit into the outcome. Per axis, the allowance drops to the hit's limit when
         * that is strictly nearer, and this hit's contact replaces the axis contact. A limit equal
         * within 1e-7 fills the contact only when none is set, so the first hit in cohort order
         * wins ties.
         */
        void block(AABB start, SweptHit hit, double dx, double dy, double dz, boolean attachmentAttempted) {
            if (start == null || hit == null)
                return;
            blocked = true;
            SurfaceContact contact = new SurfaceContact(
                    hit.owner, hit.face, hit.rect.plane(), hit.point, hit.mode, attachmentAttempted);
            switch (hit.face.m_122434_()) {
                case X: {
                    blockX = true;
                    // With dx 0.5 and a west face 0.2 ahead of the box, the limit is 0.2 and
                    // replaces an allowance of 0.5.
                    double limit = sweptNormalLimit(start, hit.face, hit.rect.plane(), dx);
                    if (isStricter(dx, allowedX, limit)) {
                        allowedX = limit;
                        contactX = contact;
                    } else if (contactX == null && Math.abs(limit - allowedX) <= 1e-7) {
                        contactX = contact;
                    }
                    break;
                }
                case Y: {
                    blockY = true;
                    double limit = sweptNormalLimit(start, hit.face, hit.rect.plane(), dy);
                    if (isStricter(dy, allowedY, limit)) {
                        allowedY = limit;
                        contactY = contact;
                    } else if (contactY == null && Math.abs(limit - allowedY) <= 1e-7) {
                        contactY = contact;
                    }
                    break;
                }
                case Z: {
                    blockZ = true;
                    double limit = sweptNormalLimit(start, hit.face, hit.rect.plane(), dz);
                    if (isStricter(dz, allowedZ, limit)) {
                        allowedZ = limit;
                        contactZ = contact;
                    } else if (contactZ == null && Math.abs(limit - allowedZ) <= 1e-7) {
                        contactZ = contact;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Signed gap from the side of the starting box that meets this face to the face plane, clamped
     * into the range between zero and delta. With the box bottom at 1.2, an up face at 1.0 and
     * delta -0.5, the gap is -0.2 and the limit -0.2. A face already passed gives 0, never a
     * reversal.
     */
    private static double sweptNormalLimit(AABB bb, Direction face, double plane, double delta) {
        double gap = switch (face) {
            case UP -> plane - bb.f_82289_;
            case DOWN -> plane - bb.f_82292_;
            case EAST -> plane - bb.f_82288_;
            case WEST -> plane - bb.f_82291_;
            case SOUTH -> plane - bb.f_82290_;
            case NORTH -> plane - bb.f_82293_;
        };
        if (delta > 0)
            return Math.max(0.0, Math.min(delta, gap));
        if (delta < 0)
            return Math.min(0.0, Math.max(delta, gap));
        // With no movement on this axis nothing can be allowed.
        return 0.0;
    }

    /** Repeats the sweep step up to MAX_SWEPT_PASSES times, dropping each blocked axis. */
    private static SweptOutcome trySweptCollision(
            ParticleBlood particle,
            AABB initial,
            double requestedX,
            double requestedY,
            double requestedZ,
            List<OwnerSurfaces> owners,
            List<AABB> unmatched,
            boolean allowAttachment) {
        // Only the blocked flag and contacts are collected in total; its allowance is replaced at
        // the end by the accumulated movement.
        SweptOutcome total = SweptOutcome.missed(0.0, 0.0, 0.0);
        AABB current = initial;
        double remainX = requestedX;
        double remainY = requestedY;
        double remainZ = requestedZ;
        double movedX = 0.0;
        double movedY = 0.0;
        double movedZ = 0.0;

        for (int pass = 0; pass < MAX_SWEPT_PASSES; pass++) {
            SweptOutcome step = trySweptCollisionStep(
                    particle, current, remainX, remainY, remainZ,
                    owners, unmatched, allowAttachment);
            // A successful attachment in any pass ends the sweep and reports the full request as
            // attached.
            if (step.attached)
                return SweptOutcome.attached(requestedX, requestedY, requestedZ);
            // When nothing is hit, the rest of the remaining displacement is taken in full.
            if (!step.blocked) {
                movedX += remainX;
                movedY += remainY;
                movedZ += remainZ;
                remainX = 0.0;
                remainY = 0.0;
                remainZ = 0.0;
                break;
            }

            // The step's impact time is clamped to [0, 1] before scaling.
            double toi = Math.max(0.0, Math.min(1.0, step.toi));
            // Blocked axes move exactly their allowance, and free axes move in proportion to the
            // impact time. With remain (0.4, -0.8, 0), toi 0.5 and Y blocked at -0.35, the box
            // advances by (0.2, -0.35, 0).
            double advanceX = step.blockX ? step.allowedX : remainX * toi;
            double advanceY = step.blockY ? step.allowedY : remainY * toi;
            double advanceZ = step.blockZ ? step.allowedZ : remainZ * toi;
            movedX += advanceX;
            movedY += advanceY;
            movedZ += advanceZ;
            current = current.m_82386_(advanceX, advanceY, advanceZ);
            total.blocked = true;
            // A later pass overwrites an axis contact only when that axis is blocked again with a
            // contact.
            if (step.blockX && step.contactX != null)
                total.contactX = step.contactX;
            if (step.blockY && step.contactY != null)
                total.contactY = step.contactY;
            if (step.blockZ && step.contactZ != null)
                total.contactZ = step.contactZ;

            // Blocked axes stop and free axes keep their unswept fraction. Continuing the example,
            // remainX becomes 0.2 and remainY 0, so the next pass sweeps only X.
            double residual = Math.max(0.0, 1.0 - toi);
            remainX = step.blockX ? 0.0 : remainX * residual;
            remainY = step.blockY ? 0.0 : remainY * residual;
            remainZ = step.blockZ ? 0.0 : remainZ * residual;
            if (!(step.blockX || step.blockY || step.blockZ)) {
                movedX += remainX;
                movedY += remainY;
                movedZ += remainZ;
                remainX = 0.0;
                remainY = 0.0;
                remainZ = 0.0;
                break;
            }
        }

        // Any travel still left when the pass limit is reached is included in the allowance as it
        // stands.
        total.allowedX = movedX + remainX;
        total.allowedY = movedY + remainY;
        total.allowedZ = movedZ + remainZ;
        return total;
    }

    /** One sweep over the supplied displacement; {@link #trySweptCollision} repeats it after switching axes. */
    private static SweptOutcome trySweptCollisionStep(
            ParticleBlood particle,
            AABB initial,
            double requestedX,
            double requestedY,
            double requestedZ,
            List<OwnerSurfaces> owners,
            List<AABB> unmatched,
            boolean allowAttachment) {
        // One face per active axis, chosen by the sign of the displacement, so a diagonal move
        // tests at most three face orientations.
        Direction[] signedFaces = new Direction[3];
        int faceCount = 0;
        if (Math.abs(requestedX) > 1e-7)
            signedFaces[faceCount++] = movementFace(Direction.Axis.X, requestedX);
        if (Math.abs(requestedY) > 1e-7)
            signedFaces[faceCount++] = movementFace(Direction.Axis.Y, requestedY);
        if (Math.abs(requestedZ) > 1e-7)
            signedFaces[faceCount++] = movementFace(Direction.Axis.Z, requestedZ);
        if (faceCount == 0)
            return SweptOutcome.missed(requestedX, requestedY, requestedZ);

        List<SweptHit> hits = new ArrayList<>();
        for (OwnerSurfaces owner : owners) {
            if (owner == null)
                continue;
            for (int faceIndex = 0; faceIndex < faceCount; faceIndex++) {
                Direction sweptFace = signedFaces[faceIndex];
                List<FaceRect> rawRects = owner.rawRects(sweptFace);
                FaceSubstitution substitution = owner.substitution(sweptFace);
                // A substitution exists only for a model-eligible owner whose model loaded. Its
                // exposed model rectangles are swept as MODEL hits, and raw fragments are swept
                // only where no model rectangle replaced their raw rectangle.
                if (substitution != null) {
                    List<FaceRect> exposedModel = owner.exposedModelRects(particle, sweptFace);
                    if (exposedModel != null) {
                        for (FaceRect model : exposedModel) {
                            addSweptHit(hits, initial, requestedX, requestedY, requestedZ,
                                    owner.pos, sweptFace, model, ParticleBlood.StickMode.MODEL);
                        }
                    }
                    // The fragment lists in exposedRaw use the same indices as rawRects, so
                    // replacedRaw[i] applies to exposedRaw.get(i).
                    if (owner.rawAuthorized && hasUnreplacedRaw(substitution.replacedRaw)) {
                        List<List<FaceRect>> exposedRaw = owner.exposedRawRects(particle, sweptFace);
                        for (int i = 0; i < rawRects.size(); i++) {
                            if (!substitution.replacedRaw[i]) {
                                for (FaceRect raw : exposedRaw.get(i)) {
                                    addSweptHit(hits, initial, requestedX, requestedY, requestedZ,
                                            owner.pos, sweptFace, raw, ParticleBlood.StickMode.COLLISION);
                                }
                            }
                        }
                    }
                } else if (owner.rawAuthorized) {
                    List<List<FaceRect>> exposedRaw = owner.exposedRawRects(particle, sweptFace);
                    for (List<FaceRect> fragments : exposedRaw) {
                        for (FaceRect raw : fragments) {
                            addSweptHit(hits, initial, requestedX, requestedY, requestedZ,
                                    owner.pos, sweptFace, raw, ParticleBlood.StickMode.COLLISION);
                        }
                    }
                }
            }
        }
        // Boxes no owner claimed are swept as whole faces, with no cover subtraction and no owner,
        // so they can block but never attach.
        for (AABB raw : unmatched) {
            if (raw == null)
                continue;
            for (int faceIndex = 0; faceIndex < faceCount; faceIndex++) {
                Direction sweptFace = signedFaces[faceIndex];
                addSweptHit(hits, initial, requestedX, requestedY, requestedZ,
                        null, sweptFace, rawFace(raw, sweptFace), ParticleBlood.StickMode.COLLISION);
            }
        }
        if (hits.isEmpty())
            return SweptOutcome.missed(requestedX, requestedY, requestedZ);

        // The earliest impact time among all hits.
        double firstToi = Double.POSITIVE_INFINITY;
        for (SweptHit hit : hits) {
            if (hit != null && hit.toi < firstToi)
                firstToi = hit.toi;
        }
        // The first impact time clearly later than the earliest one; it bounds how far contact
        // points of the cohort may be sampled.
        double exclusiveLimit = Double.POSITIVE_INFINITY;
        for (SweptHit hit : hits) {
            if (hit != null && hit.toi > firstToi + SWEEP_TOI_EPS && hit.toi < exclusiveLimit)
                exclusiveLimit = hit.toi;
        }

        // The cohort is every hit within SWEEP_TOI_EPS of the earliest. With times 0.30, 0.3000005
        // and 0.6, the first two form the cohort and 0.6 becomes the exclusive limit.
        List<SweptHit> cohort = new ArrayList<>();
        for (SweptHit hit : hits) {
            if (hit == null || hit.toi > firstToi + SWEEP_TOI_EPS)
                continue;
            // Contact points are sampled no later than just before the next distinct hit, or up to
            // the hit's own exit time when there is none.
            double sampleLimit = Double.isInfinite(exclusiveLimit)
                    ? hit.exitToi
                    : Math.max(hit.toi, exclusiveLimit - SWEEP_TOI_EPS);
            hit.point = sweptContactPoint(initial, requestedX, requestedY, requestedZ,
                    hit.face, hit.rect, hit.toi, hit.exitToi, sampleLimit);
            cohort.add(hit);
        }
        // Sort order for the cohort: earlier impact, then faster approach along the face axis,
        // then side faces before top and bottom, then face order, then the outer plane, then hits
        // with an owner before those without, then owner x, y and z. Every tie is broken by fixed
        // data, so the order is repeatable.
        cohort.sort((left, right) -> {
            int cmp = Double.compare(left.toi, right.toi);
            if (cmp != 0)
                return cmp;
            cmp = -Double.compare(left.impact, right.impact);
            if (cmp != 0)
                return cmp;
            boolean leftHorizontal = left.face.m_122434_() != Direction.Axis.Y;
            boolean rightHorizontal = right.face.m_122434_() != Direction.Axis.Y;
            if (leftHorizontal != rightHorizontal)
                return leftHorizontal ? -1 : 1;
            cmp = Integer.compare(left.face.ordinal(), right.face.ordinal());
            if (cmp != 0)
                return cmp;
            double leftOutward = left.face.m_122421_() == Direction.AxisDirection.POSITIVE ? 1.0 : -1.0;
            double rightOutward = right.face.m_122421_() == Direction.AxisDirection.POSITIVE ? 1.0 : -1.0;
            // plane times outward grows toward the face's outer side, so the outermost of two
            // parallel planes comes first.
            cmp = -Double.compare(left.rect.plane() * leftOutward, right.rect.plane() * rightOutward);
            if (cmp != 0)
                return cmp;
            if (left.owner == null && right.owner != null)
                return 1;
            if (left.owner != null && right.owner == null)
                return -1;
            if (left.owner != null) {
                cmp = Integer.compare(left.owner.m_123341_(), right.owner.m_123341_());
                if (cmp != 0)
                    return cmp;
                cmp = Integer.compare(left.owner.m_123342_(), right.owner.m_123342_());
                if (cmp != 0)
                    return cmp;
                return Integer.compare(left.owner.m_123343_(), right.owner.m_123343_());
            }
            return 0;
        });
        SweptOutcome result = SweptOutcome.missed(requestedX, requestedY, requestedZ);
        // The step's impact time is the earliest hit time, clamped to [0, 1].
        result.toi = Math.max(0.0, Math.min(1.0, firstToi));
        // Hits already applied; a later hit behind one of them on the same face is skipped.
        List<SweptHit> attachmentBlockers = new ArrayList<>();
        for (SweptHit cohortHit : cohort) {
            if (isBehindOutwardBlocker(cohortHit, attachmentBlockers))
                continue;
            boolean attachmentAttempted = false;
            // Attachment is tried only when allowed and only for hits with an owner. Model hits go
            // through the prepared-surface path, and raw hits through the resolved-surface path.
            if (allowAttachment && cohortHit.owner != null) {
                BloodSurfaceAttach.AttachResult attach = cohortHit.mode == ParticleBlood.StickMode.MODEL
                        ? BloodSurfaceAttach.tryAttachToPreparedSurfaceWithResult(
                                particle, cohortHit.mode, cohortHit.owner, cohortHit.face,
                                cohortHit.rect.plane(), cohortHit.point)
                        : BloodSurfaceAttach.tryAttachToResolvedSurfaceWithResult(
                                particle, cohortHit.mode, cohortHit.owner, cohortHit.face,
                                cohortHit.rect.plane(), cohortHit.point);
                // Attaching ends the step at once; remaining cohort hits are not applied.
                if (attach == BloodSurfaceAttach.AttachResult.ATTACHED)
                    return SweptOutcome.attached(requestedX, requestedY, requestedZ);
                // Any result other than MISSED is recorded as an attempt on the contact, even
                // though the hit then only blocks.
                attachmentAttempted = attach != BloodSurfaceAttach.AttachResult.MISSED;
            }
            result.block(initial, cohortHit, requestedX, requestedY, requestedZ, attachmentAttempted);
            attachmentBlockers.add(cohortHit);
        }
        return result;
    }

    /**
     * True when an earlier applied hit on the same face lies further out than this one by more
     * than 1e-7 and its rectangle contains this hit's contact point, with 1e-7 slack. The inner
     * surface is then shadowed by the outer one.
     */
    private static boolean isBehindOutwardBlocker(SweptHit hit, List<SweptHit> blockers) {
        double hitOutward = hit.face.m_122421_() == Direction.AxisDirection.POSITIVE ? 1.0 : -1.0;
        double hitPlane = hit.rect.plane() * hitOutward;
        double hitP = BloodGeometry.localP(hit.face, hit.point);
        double hitQ = BloodGeometry.localQ(hit.face, hit.point);
        for (SweptHit blocker : blockers) {
            if (blocker == null || blocker.face != hit.face)
                continue;
            double blockerPlane = blocker.rect.plane() * hitOutward;
            if (hitPlane < blockerPlane - 1e-7
                    && hitP >= blocker.rect.pMin() - 1e-7
                    && hitP <= blocker.rect.pMax() + 1e-7
                    && hitQ >= blocker.rect.qMin() - 1e-7
                    && hitQ <= blocker.rect.qMax() + 1e-7)
                return true;
        }
        return false;
    }

    /**
     * Adds a hit only when the rectangle exists and the moving box reaches it from its outer side
     * during the move.
     */
    private static void addSweptHit(
            List<SweptHit> hits,
            AABB bb,
            double dx,
            double dy,
            double dz,
            @Nullable BlockPos owner,
            Direction sweptFace,
            @Nullable FaceRect rect,
            ParticleBlood.StickMode mode) {
        if (rect == null)
            return;
        SweptFaceContact time = sweptFaceContact(bb, dx, dy, dz, sweptFace, rect);
        if (time == null)
            return;
        // The speed along the face's axis, used to sort the cohort so that the faster-approached
        // face comes first.
        double impact = switch (sweptFace.m_122434_()) {
            case X -> Math.abs(dx);
            case Y -> Math.abs(dy);
            case Z -> Math.abs(dz);
        };
        hits.add(new SweptHit(owner, sweptFace, rect, time.point(), mode, time.toi(), time.exitToi(), impact));
    }

    /**
     * Time of impact of the moving box against one face rectangle, or null when the box does not
     * reach the face from its outer side within this move.
     */
    @Nullable
    private static SweptFaceContact sweptFaceContact(
            AABB bb,
            double dx,
            double dy,
            double dz,
            Direction face,
            FaceRect rect) {
        // The box is handled as a centre point with half extents, so the sweep becomes a ray
        // through an enlarged target.
        double cx = (bb.f_82288_ + bb.f_82291_) * 0.5;
        double cy = (bb.f_82289_ + bb.f_82292_) * 0.5;
        double cz = (bb.f_82290_ + bb.f_82293_) * 0.5;
        double hx = (bb.f_82291_ - bb.f_82288_) * 0.5;
        double hy = (bb.f_82292_ - bb.f_82289_) * 0.5;
        double hz = (bb.f_82293_ - bb.f_82290_) * 0.5;
        // Component of the move along the face's outward direction; it is negative only when the
        // box travels into the face.
        double normalVelocity = dx * face.m_122429_()
                + dy * face.m_122430_()
                + dz * face.m_122431_();
        // No contact when the move does not go into the face.
        if (normalVelocity >= -1e-7)
            return null;

        double normalCenter = switch (face.m_122434_()) {
            case X -> cx;
            case Y -> cy;
            case Z -> cz;
        };
        double normalHalf = switch (face.m_122434_()) {
            case X -> hx;
            case Y -> hy;
            case Z -> hz;
        };
        double outward = face.m_122421_() == Direction.AxisDirection.POSITIVE ? 1.0 : -1.0;
        // Positive when the box centre lies outside the plane. Subtracting the half size gives the
        // gap from the box side; a gap below -1e-7 means the box is already past the plane and
        // cannot hit it from outside.
        double signedDistance = (normalCenter - rect.plane()) * outward;
        double contactDistance = signedDistance - normalHalf;
        if (contactDistance < -1e-7)
            return null;
        // Time at which the box side reaches the plane, judged on the normal axis alone.
        double normalToi = Math.max(0.0, contactDistance / -normalVelocity);

        double minX;
        double maxX;
        double minY;
        double maxY;
        double minZ;
        double maxZ;
        // The rectangle is widened by the box half extents on its two in-plane axes and given a
        // thickness of twice the half extent along the normal. A centre path through this slab is
        // the same as the box touching the rectangle; p and q pair with axes as in rawFace.
        switch (face.m_122434_()) {
            case X:
                minX = rect.plane() - hx;
                maxX = rect.plane() + hx;
                minY = rect.qMin() - hy;
                maxY = rect.qMax() + hy;
                minZ = rect.pMin() - hz;
                maxZ = rect.pMax() + hz;
                break;
            case Y:
                minX = rect.pMin() - hx;
                maxX = rect.pMax() + hx;
                minY = rect.plane() - hy;
                maxY = rect.plane() + hy;
                minZ = rect.qMin() - hz;
                maxZ = rect.qMax() + hz;
                break;
            case Z:
                minX = rect.pMin() - hx;
                maxX = rect.pMax() + hx;
                minY = rect.qMin() - hy;
                maxY = rect.qMax() + hy;
                minZ = rect.plane() - hz;
                maxZ = rect.plane() + hz;
                break;
            default:
                return null;
        }

        // Running [entry, exit] time interval, narrowed by each axis in turn.
        double[] interval = new double[] {0.0, 1.0};
        if (rejectSweepAxis(cx, dx, minX, maxX, interval)
                || rejectSweepAxis(cy, dy, minY, maxY, interval)
                || rejectSweepAxis(cz, dz, minZ, maxZ, interval))
            return null;
        // A box that overlaps at the start has a negative entry time, which is clipped to 0.
        double toi = Math.max(0.0, interval[0]);
        // Hits later than the move allows, or whose contact window is shorter than
        // SWEEP_INTERVAL_EPS, are dropped.
        if (toi > 1.0 + 1e-6 || interval[1] - toi <= SWEEP_INTERVAL_EPS)
            return null;
        // Reject overlaps that only begin after the normal-axis contact time.
        if (toi > normalToi + SWEEP_TOI_EPS)
            return null;
        // The initial point may sample up to the exit time; the cohort later recomputes it with a
        // tighter bound.
        Vec3 point = sweptContactPoint(bb, dx, dy, dz, face, rect, toi, interval[1], interval[1]);
        return new SweptFaceContact(toi, interval[1], point);
    }

    private static Vec3 sweptContactPoint(
            AABB bb,
            double dx,
            double dy,
            double dz,
            Direction face,
            FaceRect rect,
            double toi,
            double exitToi,
            double maximumSampleToi) {
        // Smallest dimension of the box; the sampling step scales with it.
        double size = Math.min(bb.f_82291_ - bb.f_82288_,
                Math.min(bb.f_82292_ - bb.f_82289_, bb.f_82293_ - bb.f_82290_));
        double magnitude = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Samples a quarter of the box size past the contact, turned into a time along the move,
        // capped at half the remaining contact window. With size 0.1, move length 1.0, toi 0.4 and
        // limit 0.6, the step is min(0.1, 0.025) and the sample time 0.425.
        double sampleDistance = Math.max(SWEEP_INTERVAL_EPS, size * 0.25);
        double sampleToi = sampleDistance / Math.max(magnitude, SWEEP_INTERVAL_EPS);
        double upperLimit = Math.max(toi, Math.min(exitToi, maximumSampleToi));
        double sampleTime = toi
                + Math.min((upperLimit - toi) * 0.5, sampleToi);
        AABB overlap = bb.m_82386_(dx * sampleTime, dy * sampleTime, dz * sampleTime);
        // Moving slightly past the impact lets the box overlap the rectangle, so the midpoint of
        // the overlap is a point on the touched region and not on an edge.
        return contactPoint(overlap, face, rect);
    }

    /**
     * Narrows the time interval by one axis and returns true when no time within it remains.
     */
    private static boolean rejectSweepAxis(double start, double velocity, double min, double max, double[] interval) {
        // A slab thinner than SWEEP_INTERVAL_EPS can never be entered.
        if (max - min <= SWEEP_INTERVAL_EPS)
            return true;
        // On an axis without motion, the centre must already lie strictly inside the slab, with
        // the epsilon on both sides; otherwise no time overlaps.
        if (Math.abs(velocity) <= 1e-7)
            return !(start > min + SWEEP_INTERVAL_EPS && start < max - SWEEP_INTERVAL_EPS);
        // Entry and exit times for this slab; they are swapped when the velocity is negative. With
        // start 0, velocity 2 and slab [0.5, 1.5], the times are 0.25 and 0.75.
        double first = (min - start) / velocity;
        double second = (max - start) / velocity;
        if (first > second) {
            double swap = first;
            first = second;
            second = swap;
        }
        if (first > interval[0])
            interval[0] = first;
        if (second < interval[1])
            interval[1] = second;
        // Rejects once the latest entry exceeds the earliest exit by more than the epsilon.
        return interval[0] > interval[1] + SWEEP_INTERVAL_EPS;
    }

    /**
     * Clamps a single-axis move against each owner's exposed model faces and its exposed raw faces
     * that the model does not replace, then against unmatched raw boxes.
     */
    private static AxisResult resolveAxis(
            ParticleBlood particle,
            AABB bb,
            double requested,
            Direction.Axis axis,
            List<OwnerSurfaces> owners,
            List<AABB> unmatched) {
        // A negligible request is returned unchanged with no contact.
        if (Math.abs(requested) <= 1e-7)
            return new AxisResult(requested, null);
        // The one face that a move along this axis in this direction can run into.
        Direction face = movementFace(axis, requested);
        double allowed = requested;
        SurfaceContact contact = null;
        for (OwnerSurfaces owner : owners) {
            // An owner whose envelope face does not overlap the box tangentially cannot block this
            // move, so its face lists are never built.
            if (!tangentOverlap(bb, face, rawFace(owner.modelEnvelope, face)))
                continue;
            List<FaceRect> raw = owner.rawRects(face);
            FaceSubstitution substitution = owner.substitution(face);
            // Raw fragments are needed only for an authorized owner that has no model
            // substitution, or whose model left some raw rectangle unreplaced.
            boolean needsRaw = owner.rawAuthorized
                    && (substitution == null || hasUnreplacedRaw(substitution.replacedRaw));
            List<List<FaceRect>> rawExposed = needsRaw
                    ? owner.exposedRawRects(particle, face)
                    : Collections.emptyList();
            // Quick check that at least one exposed raw fragment lies under the box before the
            // indexed loop below runs.
            boolean rawCandidate = false;
            for (List<FaceRect> fragments : rawExposed) {
                for (FaceRect fragment : fragments) {
                    if (tangentOverlap(bb, face, fragment)) {
                        rawCandidate = true;
                        break;
                    }
                }
                if (rawCandidate)
                    break;
            }
            boolean[] replacedRaw = substitution != null ? substitution.replacedRaw : null;
            // Exposed model faces of this owner.
            if (substitution != null) {
                List<FaceRect> modelRects = owner.exposedModelRects(particle, face);
                if (modelRects != null) {
                    for (FaceRect model : modelRects) {
                        if (model == null || !tangentOverlap(bb, face, model))
                            continue;
                        // axisLimit returns the current allowance for a plane the box is already
                        // past, so isStricter rejects it and such faces never block.
                        double limit = axisLimit(bb, face, model.plane(), allowed);
                        if (!isStricter(requested, allowed, limit))
                            continue;
                        Vec3 point = contactPoint(bb, face, model);
                        allowed = limit;
                        contact = new SurfaceContact(
                                owner.pos,
                                face,
                                model.plane(),
                                point,
                                ParticleBlood.StickMode.MODEL);
                    }
                }
            }
            // Exposed raw fragments whose raw rectangle the model does not replace.
            if (owner.rawAuthorized && rawCandidate) {
                // Index i pairs each raw rectangle with its exposed fragments and its replaced
                // flag.
                for (int i = 0; i < raw.size(); i++) {
                    if (replacedRaw != null && replacedRaw[i])
                        continue;
                    for (FaceRect rect : rawExposed.get(i)) {
                        if (!tangentOverlap(bb, face, rect))
                            continue;
                        double limit = axisLimit(bb, face, rect.plane(), allowed);
                        if (!isStricter(requested, allowed, limit))
                            continue;
                        allowed = limit;
                        contact = new SurfaceContact(
                                owner.pos,
                                face,
                                rect.plane(),
                                contactPoint(bb, face, rect),
                                ParticleBlood.StickMode.COLLISION);
                    }
                }
            }
        }
        // Boxes no owner claimed can still block, as whole raw faces with no owner.
        for (AABB raw : unmatched) {
            if (raw == null)
                continue;
            FaceRect rect = rawFace(raw, face);
            if (!tangentOverlap(bb, face, rect))
                continue;
            double limit = axisLimit(bb, face, rect.plane(), allowed);
            if (!isStricter(requested, allowed, limit))
                continue;
            allowed = limit;
            contact = new SurfaceContact(null, face, rect.plane(), contactPoint(bb, face, rect),
                    ParticleBlood.StickMode.COLLISION);
        }
        // allowed equals the request when no face is nearer, and contact is then null.
        return new AxisResult(allowed, contact);
    }

    /** Plane tolerance and extra travel allowed for outward recovery. */
    private static final double RECOVERY_TOUCH_EPS = 0.003;

    /**
     * Moves the box outward onto a model face when it rests on a raw face that the model replaces
     * and the model face lies further out.
     */
    private static RecoveryResult recoverOutwardMismatch(
            ParticleBlood particle,
            AABB bb,
            double requested,
            Direction.Axis axis,
            List<OwnerSurfaces> owners) {
        // Uses the face that the requested move runs into.
        Direction face;
        if (Math.abs(requested) > 1e-7) {
            face = movementFace(axis, requested);
        } else if (axis == Direction.Axis.Y && particle.isOnGroundFlag()) {
            face = Direction.UP;
        } else {
            return RecoveryResult.NONE;
        }
        // Coordinate of the box side that meets this face.
        double currentPlane = boundaryCoord(bb, face);
        // Outward travel is limited to the box thickness plus RECOVERY_TOUCH_EPS; for a box 0.1
        // thick that is 0.103.
        double maximumTravel = axisSize(bb, axis) + RECOVERY_TOUCH_EPS;
        double faceOutward = face.m_122421_() == Direction.AxisDirection.POSITIVE ? 1.0 : -1.0;
        double bestDistance = Double.POSITIVE_INFINITY;
        SurfaceContact best = null;

        for (OwnerSurfaces owner : owners) {
            FaceSubstitution substitution = owner.substitution(face);
            List<FaceRect> modelRects = owner.exposedModelRects(particle, face);
            if (substitution == null || modelRects == null || modelRects.isEmpty())
                continue;
            // Owners whose model replaced no raw rectangle on this face need no recovery.
            if (hasNoReplacedRaw(substitution.replacedRaw))
                continue;
            List<FaceRect> rawRects = owner.rawRects(face);
            List<List<FaceRect>> rawExposed = owner.exposedRawRects(particle, face);
            // Only proceed when the box touches some exposed raw fragment of this owner.
            boolean coveredRaw = false;
            // The box must touch some exposed raw fragment of this owner within RECOVERY_TOUCH_EPS
            // and overlap it tangentially.
            for (List<FaceRect> fragments : rawExposed) {
                for (FaceRect raw : fragments) {
                    double overlap = (currentPlane - raw.plane()) * faceOutward;
                    if (tangentOverlap(bb, face, raw) && Math.abs(overlap) <= RECOVERY_TOUCH_EPS) {
                        coveredRaw = true;
                        break;
                    }
                }
                if (coveredRaw)
                    break;
            }
            if (!coveredRaw)
                continue;
            for (int i = 0; i < rawRects.size(); i++) {
                if (!substitution.replacedRaw[i])
                    continue;
                for (FaceRect raw : rawExposed.get(i)) {
                    if (!tangentOverlap(bb, face, raw))
                        continue;
                    for (FaceRect model : modelRects) {
                        if (!projectedOverlap(raw, model) || !tangentOverlap(bb, face, model))
                            continue;
                        // Only model faces lying further out than the replaced raw face they
                        // overlap are targets.
                        double distance = (model.plane() - raw.plane()) * faceOutward;
                        if (distance <= 1e-7)
                            continue;
                        double rawOverlap = (currentPlane - raw.plane()) * faceOutward;
                        // The box boundary must already lie on the raw plane.
                        if (Math.abs(rawOverlap) > RECOVERY_TOUCH_EPS)
                            continue;
                        // With a raw top at 1.0, a model top at 1.0625 and the box bottom at
                        // 1.001, the raw overlap is 0.001 and the outward distance 0.0615. That is
                        // within 0.103, so the box moves up 0.0615.
                        double outwardDistance = (model.plane() - currentPlane) * faceOutward;
                        if (outwardDistance <= 1e-7 || outwardDistance > maximumTravel)
                            continue;
                        Vec3 point = contactPoint(bb, face, model);
                        if (outwardDistance < bestDistance) {
                            bestDistance = outwardDistance;
                            best = new SurfaceContact(
                                    owner.pos,
                                    face,
                                    model.plane(),
                                    point,
                                    ParticleBlood.StickMode.MODEL);
                        }
                    }
                }
            }
        }

        // The nearest target wins. Its distance is signed by the face direction, so recovery from
        // an up face moves the box up and from a down face moves it down.
        return best == null ? RecoveryResult.NONE : new RecoveryResult(bestDistance * faceOutward, best);
    }

    /**
     * The side of the box that touches a plane of this face: the bottom for an up face, the top
     * for a down face, and the matching sides for the others.
     */
    private static double boundaryCoord(AABB bb, Direction face) {
        return switch (face) {
            case UP -> bb.f_82289_;
            case DOWN -> bb.f_82292_;
            case EAST -> bb.f_82288_;
            case WEST -> bb.f_82291_;
            case SOUTH -> bb.f_82290_;
            default -> bb.f_82293_;
        };
    }

    /**
     * Extent of the box along one axis.
     */
    private static double axisSize(AABB bb, Direction.Axis axis) {
        return switch (axis) {
            case X -> bb.f_82291_ - bb.f_82288_;
            case Y -> bb.f_82292_ - bb.f_82289_;
            default -> bb.f_82293_ - bb.f_82290_;
        };
    }

    /**
     * Removes from each model rectangle the parts covered by the outward cover rectangles that
     * BloodSurfaceAttach gives for the owner and plane. Covers are fetched once per plane, within
     * COVER_PLANE_EPS, and reused; the flattened pieces are returned as an immutable list.
     */
    private static List<FaceRect> subtractModelCovers(
            ParticleBlood particle,
            OwnerSurfaces owner,
            Direction face,
            List<FaceRect> modelRects) {
        if (modelRects == null || modelRects.isEmpty())
            return Collections.emptyList();
        List<FaceRect> out = new ArrayList<>();
        List<PlaneCovers> coverCache = new ArrayList<>();
        for (FaceRect rect : modelRects) {
            if (rect == null)
                continue;
            List<FaceRect> pieces = new ArrayList<>(1);
            pieces.add(rect);
            List<FaceRect> covers = null;
            for (PlaneCovers cached : coverCache) {
                if (Math.abs(cached.plane - rect.plane()) <= COVER_PLANE_EPS) {
                    covers = cached.rects;
                    break;
                }
            }
            if (covers == null) {
                covers = new ArrayList<>(BloodSurfaceAttach.getOutwardCoverRectangles(
                        particle, ParticleBlood.StickMode.MODEL, owner.pos, face, rect.plane()));
                coverCache.add(new PlaneCovers(rect.plane(), covers));
            }
            pieces = subtractCovers(rect, pieces, covers);
            out.addAll(pieces);
        }
        return List.copyOf(out);
    }

    /** Exposed fragments of each raw rectangle, one list per input rectangle. */
    private static List<List<FaceRect>> subtractRawCovers(
            ParticleBlood particle,
            OwnerSurfaces owner,
            Direction face,
            List<FaceRect> rawRects) {
        if (rawRects == null || rawRects.isEmpty())
            return Collections.emptyList();
        // One entry per raw rectangle, with an empty list for a null rectangle, so the indices
        // stay aligned with rawRects and replacedRaw.
        List<List<FaceRect>> out = new ArrayList<>(rawRects.size());
        List<PlaneCovers> coverCache = new ArrayList<>();
        for (FaceRect rect : rawRects) {
            if (rect == null) {
                out.add(Collections.emptyList());
                continue;
            }
            List<FaceRect> covers = null;
            for (PlaneCovers cached : coverCache) {
                if (Math.abs(cached.plane - rect.plane()) <= COVER_PLANE_EPS) {
                    covers = cached.rects;
                    break;
                }
            }
            if (covers == null) {
                // The owner's own opposite raw faces cover this face.
                covers = new ArrayList<>(owner.rawRects(face.m_122424_()));
                // So do neighbouring surfaces on the same plane.
                covers.addAll(BloodSurfaceAttach.getNeighborOutwardCoverRectangles(
                        particle, ParticleBlood.StickMode.COLLISION, owner.pos, face, rect.plane()));
                coverCache.add(new PlaneCovers(rect.plane(), covers));
            }
            List<FaceRect> pieces = new ArrayList<>(1);
            pieces.add(rect);
            pieces = subtractCovers(rect, pieces, covers);
            out.add(List.copyOf(pieces));
        }
        return List.copyOf(out);
    }

    /**
     * Subtracts every cover on the rectangle's plane, within COVER_PLANE_EPS, from all current
     * pieces; each subtraction may split a piece into several. The input list is returned
     * unchanged when there is nothing to subtract, and the loop stops once no piece remains.
     */
    private static List<FaceRect> subtractCovers(FaceRect rect, List<FaceRect> pieces, List<FaceRect> covers) {
        if (rect == null || pieces == null || pieces.isEmpty() || covers == null || covers.isEmpty())
            return pieces;
        for (FaceRect cover : covers) {
            if (cover == null || Math.abs(cover.plane() - rect.plane()) > COVER_PLANE_EPS)
                continue;
            // Each cover is widened by COVER_RANGE_EPS on both in-plane axes and placed on the
            // rectangle's own plane, so thin seams along shared edges are removed too.
            FaceRect clipped = new FaceRect(
                    rect.plane(),
                    cover.pMin() - COVER_RANGE_EPS,
                    cover.pMax() + COVER_RANGE_EPS,
                    cover.qMin() - COVER_RANGE_EPS,
                    cover.qMax() + COVER_RANGE_EPS);
            List<FaceRect> next = new ArrayList<>(pieces.size() + 3);
            for (FaceRect piece : pieces)
                BloodGeometry.subtractFaceRectangle(piece, clipped, next, 1e-7);
            pieces = next;
            if (pieces.isEmpty())
                break;
        }
        return pieces;
    }

    private static FaceSubstitution buildSubstitution(
            OwnerSurfaces owner,
            Direction face,
            List<FaceRect> rawRects,
            List<FaceRect> physicalAuthorizationRects,
            List<FaceRect> modelRects) {
        // One flag per raw rectangle index, set when some model rectangle overlaps it in
        // projection.
        boolean[] replaced = new boolean[rawRects.size()];
        if (modelRects.isEmpty()) {
            // An empty model face replaces every raw rectangle.
            for (int i = 0; i < replaced.length; i++)
                replaced[i] = true;
            // The model defines this face but supplies no rectangles, so every raw rectangle is
            // marked replaced and no surface remains.
            return new FaceSubstitution(replaced, Collections.emptyList());
        }
        List<FaceRect> out = new ArrayList<>();
        for (FaceRect model : modelRects) {
            if (model == null)
                continue;
            // Model faces outside the owner envelope are skipped; the rest are clipped to it.
            if (normalPlaneUnauthorized(owner, face, model.plane()))
                continue;
            FaceRect clipped = clipToOwnerEnvelope(owner, face, model);
            if (clipped == null)
                continue;
            // A clipped model rectangle is kept as a surface only when its projection overlaps
            // some authorization rectangle of the same face.
            boolean physicallyAuthorized = false;
            for (FaceRect physical : physicalAuthorizationRects) {
                if (projectedOverlap(clipped, physical)) {
                    physicallyAuthorized = true;
                    break;
                }
            }
            // Replacement is marked whether or not the model rectangle was authorized.
            for (int i = 0; i < rawRects.size(); i++) {
                if (projectedOverlap(clipped, rawRects.get(i)))
                    replaced[i] = true;
            }
            // A model rectangle without an authorizing box may still replace an overlapping raw
            // rectangle, but it is not kept as a surface itself.
            if (physicallyAuthorized && doesNotContainRect(out, clipped.plane(), clipped.pMin(), clipped.pMax(),
                    clipped.qMin(), clipped.qMax())) {
                out.add(clipped);
            }
        }
        return new FaceSubstitution(replaced, out);
    }

    /**
     * True when some raw rectangle kept its raw face; a null array gives false.
     */
    private static boolean hasUnreplacedRaw(boolean[] replaced) {
        if (replaced == null)
            return false;
        for (boolean value : replaced) {
            if (!value)
                return true;
        }
        return false;
    }

    /**
     * True when no raw rectangle was replaced; a null array gives true.
     */
    private static boolean hasNoReplacedRaw(boolean[] replaced) {
        if (replaced == null)
            return true;
        for (boolean value : replaced) {
            if (value)
                return false;
        }
        return true;
    }

    /**
     * Intersects the rectangle's p and q ranges with the owner envelope on the two in-plane axes,
     * using the same axis pairing as rawFace; the plane is left unchanged.
     */
    @Nullable
    private static FaceRect clipToOwnerEnvelope(OwnerSurfaces owner, Direction face, FaceRect rect) {
        double minP;
        double maxP;
        double minQ;
        double maxQ;
        switch (face.m_122434_()) {
            case X:
                minP = owner.modelEnvelope.f_82290_;
                maxP = owner.modelEnvelope.f_82293_;
                minQ = owner.modelEnvelope.f_82289_;
                maxQ = owner.modelEnvelope.f_82292_;
                break;
            case Y:
                minP = owner.modelEnvelope.f_82288_;
                maxP = owner.modelEnvelope.f_82291_;
                minQ = owner.modelEnvelope.f_82290_;
                maxQ = owner.modelEnvelope.f_82293_;
                break;
            default:
                minP = owner.modelEnvelope.f_82288_;
                maxP = owner.modelEnvelope.f_82291_;
                minQ = owner.modelEnvelope.f_82289_;
                maxQ = owner.modelEnvelope.f_82292_;
                break;
        }
        double clippedMinP = Math.max(rect.pMin(), minP);
        double clippedMaxP = Math.min(rect.pMax(), maxP);
        double clippedMinQ = Math.max(rect.qMin(), minQ);
        double clippedMaxQ = Math.min(rect.qMax(), maxQ);
        // A clip of width 1e-7 or less on either in-plane axis leaves no surface.
        if (clippedMaxP - clippedMinP <= 1e-7 || clippedMaxQ - clippedMinQ <= 1e-7)
            return null;
        return new FaceRect(rect.plane(), clippedMinP, clippedMaxP, clippedMinQ, clippedMaxQ);
    }

    /**
     * False when the list already holds a rectangle equal within 1e-7 on the plane and all four
     * bounds, so duplicate model rectangles are stored once.
     */
    private static boolean doesNotContainRect(
            List<FaceRect> rects,
            double plane,
            double minP,
            double maxP,
            double minQ,
            double maxQ) {
        for (FaceRect rect : rects) {
            if (rect == null)
                continue;
            if (Math.abs(rect.plane() - plane) <= 1e-7
                    && Math.abs(rect.pMin() - minP) <= 1e-7
                    && Math.abs(rect.pMax() - maxP) <= 1e-7
                    && Math.abs(rect.qMin() - minQ) <= 1e-7
                    && Math.abs(rect.qMax() - maxQ) <= 1e-7) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the plane lies outside the envelope's range on the face's normal axis by more than
     * 1e-7.
     */
    private static boolean normalPlaneUnauthorized(OwnerSurfaces owner, Direction face, double plane) {
        double min;
        double max;
        switch (face) {
            case UP:
            case DOWN:
                min = owner.modelEnvelope.f_82289_;
                max = owner.modelEnvelope.f_82292_;
                break;
            case EAST:
            case WEST:
                min = owner.modelEnvelope.f_82288_;
                max = owner.modelEnvelope.f_82291_;
                break;
            default:
                min = owner.modelEnvelope.f_82290_;
                max = owner.modelEnvelope.f_82293_;
                break;
        }
        return plane < min - 1e-7 || plane > max + 1e-7;
    }

    /**
     * Positive-area overlap, over 1e-7, on both in-plane axes; the planes are not compared.
     */
    private static boolean projectedOverlap(FaceRect a, FaceRect b) {
        return a != null && b != null
                && Math.min(a.pMax(), b.pMax()) - Math.max(a.pMin(), b.pMin()) > 1e-7
                && Math.min(a.qMax(), b.qMax()) - Math.max(a.qMin(), b.qMin()) > 1e-7;
    }

    /**
     * The obstacle face met by a box moving along the axis: moving toward positive X meets a west
     * face, moving down meets an up face, and moving toward positive Z meets a north face.
     */
    private static Direction movementFace(Direction.Axis axis, double delta) {
        return switch (axis) {
            case X -> delta > 0 ? Direction.WEST : Direction.EAST;
            case Y -> delta > 0 ? Direction.DOWN : Direction.UP;
            default -> delta > 0 ? Direction.NORTH : Direction.SOUTH;
        };
    }

    /**
     * True when the candidate does not point against the request and is nearer than the current
     * allowance by more than 1e-7. With request 0.5 and current 0.5, a candidate of 0.2 passes and
     * -0.1 fails.
     */
    private static boolean isStricter(double requested, double current, double candidate) {
        if (requested > 0) {
            return candidate >= 0
                    && candidate < current - 1e-7;
        }
        return candidate <= 0
                && candidate > current + 1e-7;
    }

    /** Returns the signed distance from the box to the plane, or the given value when the box already lies past the plane. */
    private static double axisLimit(AABB bb, Direction face, double plane, double requested) {
        // For an up face at 1.0, a box bottom at 1.2 gives -0.2, while a bottom at 0.8 is already
        // below the plane and returns the given value unchanged.
        return switch (face) {
            case UP -> bb.f_82289_ < plane - 1e-7
                    ? requested : plane - bb.f_82289_;
            case DOWN -> bb.f_82292_ > plane + 1e-7
                    ? requested : plane - bb.f_82292_;
            case EAST -> bb.f_82288_ < plane - 1e-7
                    ? requested : plane - bb.f_82288_;
            case WEST -> bb.f_82291_ > plane + 1e-7
                    ? requested : plane - bb.f_82291_;
            case SOUTH -> bb.f_82290_ < plane - 1e-7
                    ? requested : plane - bb.f_82290_;
            case NORTH -> bb.f_82293_ > plane + 1e-7
                    ? requested : plane - bb.f_82293_;
        };
    }

    /** Positive-measure tangent overlap: edge-only or corner-only contact is not blocking. */
    private static boolean tangentOverlap(AABB bb, Direction face, FaceRect r) {
        // Strict comparisons mean that boxes sharing only an edge or corner with the rectangle do
        // not overlap.
        return switch (face.m_122434_()) {
            case X -> bb.f_82293_ > r.pMin() && bb.f_82290_ < r.pMax()
                    && bb.f_82292_ > r.qMin() && bb.f_82289_ < r.qMax();
            case Y -> bb.f_82291_ > r.pMin() && bb.f_82288_ < r.pMax()
                    && bb.f_82293_ > r.qMin() && bb.f_82290_ < r.qMax();
            default -> bb.f_82291_ > r.pMin() && bb.f_82288_ < r.pMax()
                    && bb.f_82292_ > r.qMin() && bb.f_82289_ < r.qMax();
        };
    }

    /**
     * Picks the middle of the overlap between the box and the rectangle on both in-plane axes.
     */
    private static Vec3 contactPoint(AABB bb, Direction face, FaceRect r) {
        double p;
        double q;
        switch (face.m_122434_()) {
            case X:
                p = overlapMidpoint(bb.f_82290_, bb.f_82293_, r.pMin(), r.pMax());
                q = overlapMidpoint(bb.f_82289_, bb.f_82292_, r.qMin(), r.qMax());
                break;
            case Y:
                p = overlapMidpoint(bb.f_82288_, bb.f_82291_, r.pMin(), r.pMax());
                q = overlapMidpoint(bb.f_82290_, bb.f_82293_, r.qMin(), r.qMax());
                break;
            default:
                p = overlapMidpoint(bb.f_82288_, bb.f_82291_, r.pMin(), r.pMax());
                q = overlapMidpoint(bb.f_82289_, bb.f_82292_, r.qMin(), r.qMax());
                break;
        }
        // The point lies on the rectangle's own plane.
        return BloodGeometry.pointFromFaceCoordinates(face, r.plane(), p, q);
    }

    /**
     * Midpoint of the overlap of the two ranges, or the box centre clamped into the rectangle when
     * they do not overlap. A box range of [0.2, 0.4] and a rectangle range of [0.3, 1.0] give
     * 0.35.
     */
    private static double overlapMidpoint(double bbMin, double bbMax, double rectMin, double rectMax) {
        double min = Math.max(bbMin, rectMin);
        double max = Math.min(bbMax, rectMax);
        if (max > min)
            return (min + max) * 0.5;
        double position = (bbMin + bbMax) * 0.5;
        return MathUtil.clamp(position, rectMin, rectMax);
    }

    /** Converts one face of a box into a face rectangle. */
    private static FaceRect rawFace(AABB bb, Direction face) {
        // Plane and in-plane ranges for each face of the box. The up and down faces use the top
        // and bottom of the box as their plane, and each side face uses the matching side.
        return switch (face) {
            case UP -> new FaceRect(bb.f_82292_, bb.f_82288_, bb.f_82291_, bb.f_82290_, bb.f_82293_);
            case DOWN -> new FaceRect(bb.f_82289_, bb.f_82288_, bb.f_82291_, bb.f_82290_, bb.f_82293_);
            case EAST -> new FaceRect(bb.f_82291_, bb.f_82290_, bb.f_82293_, bb.f_82289_, bb.f_82292_);
            case WEST -> new FaceRect(bb.f_82288_, bb.f_82290_, bb.f_82293_, bb.f_82289_, bb.f_82292_);
            case SOUTH -> new FaceRect(bb.f_82293_, bb.f_82288_, bb.f_82291_, bb.f_82289_, bb.f_82292_);
            default -> new FaceRect(bb.f_82290_, bb.f_82288_, bb.f_82291_, bb.f_82289_, bb.f_82292_);
        };
    }

    /** Returns each expected box's original raw-list index, or null when not exactly matched. */
    @Nullable
    private static List<Integer> matchingIndices(List<AABB> raw, List<AABB> expected) {
        // Each expected box takes the first unused raw box equal to it within 1e-7, so duplicates
        // need separate matches. The indices are sorted ascending for removal from the end; empty
        // expected input gives an empty list.
        List<Integer> out = new ArrayList<>();
        boolean[] used = new boolean[raw.size()];
        for (AABB want : expected) {
            int found = -1;
            for (int i = 0; i < raw.size(); i++) {
                if (used[i] || !MathUtil.aabbEquals(raw.get(i), want, 1e-7))
                    continue;
                found = i;
                break;
            }
            if (found < 0)
                return null;
            used[found] = true;
            out.add(found);
        }
        out.sort(null);
        return out;
    }

    /** Whether a box matching {@code wanted} is already in the list. */
    private static boolean containsMatching(List<AABB> boxes, AABB wanted) {
        // Equality is checked within 1e-7.
        for (AABB box : boxes) {
            if (MathUtil.aabbEquals(box, wanted, 1e-7))
                return true;
        }
        return false;
    }

    /** --- Small result records ---------------------------------------------------------- */

    private record OwnerCollisionSnapshot(
            BlockState actualState,
            List<AABB> collisionBoxes,
            List<AABB> modelAuthorizationBoxes) {}

    /**
     * Entry time, exit time and a contact point for one face rectangle.
     */
    private record SweptFaceContact(double toi, double exitToi, Vec3 point) {}

    /**
     * One candidate impact in a sweep step. The point is not final, because the cohort recomputes
     * it with a tighter sampling bound.
     */
    private static final class SweptHit {
        @Nullable
        final BlockPos owner;
        final Direction face;
        final FaceRect rect;
        Vec3 point;
        final ParticleBlood.StickMode mode;
        final double toi;
        final double exitToi;
        final double impact;

        SweptHit(
                @Nullable BlockPos owner,
                Direction face,
                FaceRect rect,
                Vec3 point,
                ParticleBlood.StickMode mode,
                double toi,
                double exitToi,
                double impact) {
            this.owner = owner;
            this.face = face;
            this.rect = rect;
            this.point = point;
            this.mode = mode;
            this.toi = toi;
            this.exitToi = exitToi;
            this.impact = impact;
        }
    }

    /**
     * Allowed delta on one axis and the contact that limited it, if any.
     */
    private record AxisResult(double delta, @Nullable SurfaceContact contact) {}

    /**
     * Outward shift applied before an axis is resolved, with the model face it lands on.
     */
    private record RecoveryResult(double delta, @Nullable SurfaceContact contact) {
        static final RecoveryResult NONE = new RecoveryResult(0.0, null);
    }

    /** Per-face model/raw replacement decision. */
    private record FaceSubstitution(boolean[] replacedRaw, List<FaceRect> modelRects) {}

    /**
     * Cover rectangles fetched for one plane, reused for rectangles within COVER_PLANE_EPS of it.
     */
    private record PlaneCovers(double plane, List<FaceRect> rects) {}

    /**
     * Surfaces of one block owner; face geometry is computed lazily and cached per face.
     */
    private static final class OwnerSurfaces {
        /**
         * The claimed world position, used as the owner in every contact and attachment call.
         */
        final BlockPos pos;
        final List<AABB> collisionBoxes;
        final List<AABB> modelAuthorizationBoxes;
        /**
         * The state used for model lookup and the envelope offset.
         */
        final BlockState renderState;
        final boolean modelEligible;
        /**
         * True when the owner's boxes in the swept region all matched the world query, so its raw
         * faces may block.
         */
        final boolean rawAuthorized;
        final long seed;
        /**
         * The offset block cell grown to cover every authorization box; it bounds model rectangles
         * and filters owners.
         */
        final AABB modelEnvelope;
        /**
         * Set after the first model load, successful or not, so the load runs at most once per
         * owner.
         */
        boolean modelCacheLoaded;
        /**
         * The substitution and exposed-model caches may hold null values, so their readers test
         * containsKey and do not treat null as a miss.
         */
        final EnumMap<Direction, List<FaceRect>> modelCache = new EnumMap<>(Direction.class);
        final EnumMap<Direction, List<FaceRect>> rawCache = new EnumMap<>(Direction.class);
        final EnumMap<Direction, List<FaceRect>> authorizationCache = new EnumMap<>(Direction.class);
        final EnumMap<Direction, FaceSubstitution> substitutionCache = new EnumMap<>(Direction.class);
        final EnumMap<Direction, List<FaceRect>> exposedModelCache = new EnumMap<>(Direction.class);
        final EnumMap<Direction, List<List<FaceRect>>> exposedRawCache = new EnumMap<>(Direction.class);

        OwnerSurfaces(
                BlockPos pos,
                List<AABB> collisionBoxes,
                List<AABB> modelAuthorizationBoxes,
                BlockState renderState,
                boolean modelEligible,
                boolean rawAuthorized,
                long seed) {
            this.pos = pos;
            this.collisionBoxes = collisionBoxes;
            this.modelAuthorizationBoxes = modelAuthorizationBoxes;
            this.renderState = renderState;
            this.modelEligible = modelEligible;
            this.rawAuthorized = rawAuthorized;
            this.seed = seed;
            // Owners that are not model-eligible, or whose offset lookup fails or is null, use no
            // offset.
            Vec3 offset = BloodGeometry.ZERO;
            if (modelEligible) {
                try {
                    offset = SurfaceLookup.getModelOffset(renderState, pos);
                    if (offset == null)
                        offset = BloodGeometry.ZERO;
                } catch (Throwable ignored) {}
            }
            // The envelope starts from the (model-offset) block cell and grows to cover every
            // authorization box.
            double minX = pos.m_123341_() + offset.f_82479_;
            double minY = pos.m_123342_() + offset.f_82480_;
            double minZ = pos.m_123343_() + offset.f_82481_;
            double maxX = minX + 1.0;
            double maxY = minY + 1.0;
            double maxZ = minZ + 1.0;
            for (AABB box : modelAuthorizationBoxes) {
                if (box == null)
                    continue;
                minX = Math.min(minX, box.f_82288_);
                minY = Math.min(minY, box.f_82289_);
                minZ = Math.min(minZ, box.f_82290_);
                maxX = Math.max(maxX, box.f_82291_);
                maxY = Math.max(maxY, box.f_82292_);
                maxZ = Math.max(maxZ, box.f_82293_);
            }
            this.modelEnvelope = new AABB(minX, minY, minZ, maxX, maxY, maxZ);
        }

        /**
         * One rectangle per non-null collision box, in box order; its indices are shared with
         * exposedRawRects and replacedRaw.
         */
        List<FaceRect> rawRects(Direction face) {
            List<FaceRect> cached = rawCache.get(face);
            if (cached != null)
                return cached;
            List<FaceRect> rects = new ArrayList<>();
            for (AABB box : collisionBoxes) {
                if (box != null)
                    rects.add(rawFace(box, face));
            }
            rawCache.put(face, rects);
            return rects;
        }

        List<FaceRect> authorizationRects(Direction face) {
            List<FaceRect> cached = authorizationCache.get(face);
            if (cached != null)
                return cached;
            List<FaceRect> rects = new ArrayList<>();
            for (AABB box : modelAuthorizationBoxes) {
                if (box != null)
                    rects.add(rawFace(box, face));
            }
            authorizationCache.put(face, rects);
            return rects;
        }

        /**
         * Cached by face only, so the particle passed on the first call decides which covers are
         * subtracted.
         */
        List<List<FaceRect>> exposedRawRects(ParticleBlood particle, Direction face) {
            List<List<FaceRect>> cached = exposedRawCache.get(face);
            if (cached != null)
                return cached;
            List<List<FaceRect>> exposed = subtractRawCovers(
                    particle, this, face, rawRects(face));
            exposedRawCache.put(face, exposed);
            return exposed;
        }

        @Nullable
        FaceSubstitution substitution(Direction face) {
            // containsKey is used so that a stored null, meaning no model face, is not recomputed.
            if (substitutionCache.containsKey(face))
                return substitutionCache.get(face);
            List<FaceRect> model = modelRects(face);
            FaceSubstitution result = model == null ? null
                    : buildSubstitution(this, face, rawRects(face), authorizationRects(face), model);
            substitutionCache.put(face, result);
            return result;
        }

        @Nullable
        List<FaceRect> exposedModelRects(ParticleBlood particle, Direction face) {
            if (exposedModelCache.containsKey(face))
                return exposedModelCache.get(face);
            FaceSubstitution substitution = substitution(face);
            List<FaceRect> exposed = substitution == null ? null
                    : subtractModelCovers(particle, this, face, substitution.modelRects);
            exposedModelCache.put(face, exposed);
            return exposed;
        }

        /**
         * Loads the model rectangles of all faces once; null when the owner is not
         * model-eligible or loading failed.
         */
        @Nullable
        List<FaceRect> modelRects(Direction face) {
            // Owners that are not model-eligible report no model faces, and therefore no
            // substitution on any face.
            if (!modelEligible)
                return null;
            if (modelCacheLoaded)
                return modelCache.get(face);
            try {
                // All six faces are loaded together. On failure, every face is stored as null,
                // which behaves like a non-model owner for the rest of the move.
                ModelRects rects = SurfaceLookup.getAllModelRectangles(pos, renderState, seed);
                for (Direction geometricFace : Direction.values())
                    modelCache.put(geometricFace, rects.get(geometricFace));
            } catch (Throwable t) {
                for (Direction geometricFace : Direction.values())
                    modelCache.put(geometricFace, null);
            }
            modelCacheLoaded = true;
            return modelCache.get(face);
        }
    }
}
