/*
 * Turns each damage event on a handled target into a PacketBloodDamage carrying the health change,
 * a damage classification and, when it can be worked out, where the hit came from. onLivingDamage0
 * drops events that change no health, classifies the source, asks resolveDirectionalSource for a
 * source position, approach direction, motion and vertical hit band, may raise the reported damage
 * for mob melee on players, and hands the packet to ExtraGoreNetwork. The direction code is plain
 * geometry on entity positions and bounding boxes, with a ray-versus-box slab test deciding which
 * third of the target's height was struck. Subclasses only choose which targets count and
 * subscribe to the event.
 */
package com.galvevo.extragore.pack;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.Vec3d;
import net.minecraftforge.event.entity.living.LivingDamageEvent;

public abstract class AbstractBloodDamageSyncHandler {
    /**
     * The two fractions split the target box height into equal thirds: band 0 below one third,
     * band 1 below two thirds, band 2 above.
     */
    private static final double HIT_Y_BAND_LOW_THRESHOLD_FRACTION = 1.0 / 3.0;
    private static final double HIT_Y_BAND_HIGH_THRESHOLD_FRACTION = 2.0 / 3.0;
    /**
     * A non-living source's position is pulled back along its motion by the larger of this floor
     * and 0.65 times its larger dimension.
     */
    private static final double NON_LIVING_SOURCE_BACKTRACK_MIN = 0.18;
    private static final double NON_LIVING_SOURCE_BACKTRACK_SIZE_MULTIPLIER = 0.65;
    /**
     * Floor for the reported damage when a non-player living entity strikes a player.
     */
    private static final float PLAYER_ENTITY_IMPACT_BLOOD_MIN_DAMAGE = 4.0F;

    /**
     * Immutable bundle handed from resolveDirectionalSource to the packet; hitYBand is forced into
     * 0..2, or -1 meaning no band.
     */
    private static final class DirectionalSourceData {
        final Vec3d sourcePosition;
        final Vec3d sourceLookDirection;
        final Vec3d sourceMotion;
        final byte hitYBand;

        DirectionalSourceData(Vec3d sourcePosition, Vec3d sourceLookDirection, Vec3d sourceMotion, byte hitYBand) {
            this.sourcePosition = sourcePosition;
            this.sourceLookDirection = sourceLookDirection;
            this.sourceMotion = sourceMotion;
            this.hitYBand = sanitizeHitYBand(hitYBand);
        }
    }

    protected abstract boolean handlesTarget(@Nonnull EntityLivingBase target);

    protected final void onLivingDamage0(LivingDamageEvent event) {
        EntityLivingBase target = event.getEntityLiving();
        // No packet is built when the target or its field_70170_p is null, or when field_72995_K
        // is true.
        if (target == null || target.field_70170_p == null || target.field_70170_p.field_72995_K) {
            return;
        }

        if (!handlesTarget(target)) {
            return;
        }

        DamageSource source = event.getSource();
        // Negative amounts count as zero, and anything up to 0.0001 counts as no damage.
        float actualDamage = Math.max(0.0F, event.getAmount());
        if (actualDamage <= 0.0001F) {
            return;
        }

        // maxHealth is floored at 1, and it serves as the upper bound for both preHealth and
        // postHealth.
        float maxHealth = Math.max(1.0F, target.func_110138_aP());
        float preHealth = MathHelper.func_76131_a(target.func_110143_aJ(), 0.0F, maxHealth);
        float postHealth = MathHelper.func_76131_a(preHealth - actualDamage, 0.0F, maxHealth);

        // A hit that leaves postHealth less than 1.0e-4 below preHealth sends nothing, so hits
        // that do not change the recorded health draw no blood.
        if (postHealth + 1.0e-4F >= preHealth) {
            return;
        }

        BloodDamageKind kind = BloodDamageClassifier.classify(source);
        DirectionalSourceData directionalData = resolveDirectionalSource(source, target);
        // Only the damage field may be raised; the three health values stay as measured.
        float syncedDamage = adjustSyncedBloodDamage(target, source, kind, directionalData, actualDamage);
        // Without directional data the shorter constructor is used, so the receiver gets no source
        // position, direction or band.
        PacketBloodDamage packet = directionalData != null
            ? new PacketBloodDamage(
                target.func_145782_y(),
                kind,
                preHealth,
                postHealth,
                maxHealth,
                syncedDamage,
                directionalData.hitYBand,
                directionalData.sourcePosition,
                directionalData.sourceLookDirection,
                directionalData.sourceMotion
            )
            : new PacketBloodDamage(
                target.func_145782_y(),
                kind,
                preHealth,
                postHealth,
                maxHealth,
                syncedDamage
            );

        ExtraGoreNetwork.sendBloodDamage(target, packet);
    }

    private static float adjustSyncedBloodDamage(@Nonnull EntityLivingBase target, @Nullable DamageSource source, @Nonnull BloodDamageKind kind, @Nullable DirectionalSourceData directionalData, float actualDamage) {
        // Example: a 2.5 mob melee hit on a player is reported as 4.0, while a 6.0 hit stays 6.0;
        // every other case reports the measured damage.
        if (!shouldSimulateGoldenSwordImpact(target, source, kind, directionalData)) {
            return actualDamage;
        }

        // Keep health sync correct, but lift the reported hit amount so normal weapons like a Golden Sword draw blood.
        return Math.max(actualDamage, PLAYER_ENTITY_IMPACT_BLOOD_MIN_DAMAGE);
    }

    private static boolean shouldSimulateGoldenSwordImpact(@Nonnull EntityLivingBase target, @Nullable DamageSource source, @Nonnull BloodDamageKind kind, @Nullable DirectionalSourceData directionalData) {
        if (!(target instanceof EntityPlayer)) {
            return false;
        }

        // Requires an IMPACT classification and resolved directional data, so undirected hits and
        // other kinds are never raised.
        if (source == null || directionalData == null || kind != BloodDamageKind.IMPACT) {
            return false;
        }

        if (source.func_76352_a()) {
            return false;
        }

        // Passes when either the entity resolveDirectionalSource calls immediate or the one it
        // calls trueSource is living but not a player.
        return isNonPlayerLiving(source.func_76364_f()) || isNonPlayerLiving(source.func_76346_g());
    }

    private static boolean isNonPlayerLiving(@Nullable Entity entity) {
        return entity instanceof EntityLivingBase && !(entity instanceof EntityPlayer);
    }

    @Nullable
    private static DirectionalSourceData resolveDirectionalSource(@Nullable DamageSource source, @Nonnull EntityLivingBase target) {
        if (source == null) {
            return null;
        }

        // The immediate entity is tried first; trueSource only fills whatever the immediate entity
        // left unset.
        Entity immediate = source.func_76364_f();
        Entity trueSource = source.func_76346_g();

        Vec3d sourcePosition = null;
        Vec3d sourceLookDirection = null;
        // Motion starts as zero rather than null so the squared-length check below also works when
        // there is no immediate entity.
        Vec3d sourceMotion = new Vec3d(0.0D, 0.0D, 0.0D);
        // -1 marks the band as unknown; each later step fills it only while it is still -1.
        byte hitYBand = -1;

        if (immediate != null) {
            sourcePosition = getImpactReferencePosition(immediate);
            Vec3d immediateMotion = getEntityMotion(immediate);
            sourceMotion = immediateMotion;

            // Projectiles and other non-living sources do not have a reliable look direction at hit time.
            // Use their current motion vector instead so the receiver can shift blood onto the struck side.
            if (!(immediate instanceof EntityLivingBase)) {
                Vec3d motionDirection = normalizeOrNull(immediateMotion);
                // A non-living source with almost no motion leaves direction and band unset here,
                // for trueSource or the final fallback to supply.
                if (motionDirection != null) {
                    sourceLookDirection = motionDirection;
                    // Use a small contact estimate instead of the full visual size so arrows and other long
                    // projectiles do not compute a hit band from a source many blocks behind the target.
                    sourcePosition = sourcePosition.func_178788_d(motionDirection.func_186678_a(getNonLivingSourceBacktrack(immediate)));
                    hitYBand = resolveVerticalHitYBand(target, sourcePosition, motionDirection);
                }
            } else {
                // For a living source the band is aimed along its func_70040_Z vector, while the
                // stored direction runs from its reference position to the target centre, using
                // func_70040_Z only when the two points coincide.
                hitYBand = resolveVerticalHitYBand(target, sourcePosition, normalizeOrNull(immediate.func_70040_Z()));
                sourceLookDirection = resolveLivingImpactDirection(sourcePosition, immediate, target);
            }
        }

        if (trueSource != null) {
            if (sourcePosition == null) {
                sourcePosition = getImpactReferencePosition(trueSource);
            }

            if (hitYBand == -1) {
                hitYBand = resolveVerticalHitYBand(target, sourcePosition, normalizeOrNull(trueSource.func_70040_Z()));
            }

            if (sourceLookDirection == null) {
                sourceLookDirection = resolveLivingImpactDirection(sourcePosition, trueSource, target);

                if (sourceLookDirection == null) {
                    Vec3d trueMotionDirection = normalizeOrNull(getEntityMotion(trueSource));
                    if (trueMotionDirection != null) {
                        sourceLookDirection = trueMotionDirection;
                    }
                }
            }

            // The true source's motion is used only when the immediate motion is essentially zero,
            // squared length at most 1e-6.
            if (sourceMotion.func_189985_c() <= 1.0e-6D) {
                sourceMotion = getEntityMotion(trueSource);
            }
        }

        if (sourceLookDirection == null && sourcePosition != null) {
            // Last resort: aim from the source position at the target centre.
            sourceLookDirection = normalizeOrNull(getTargetCenter(target).func_178788_d(sourcePosition));
        }

        if (hitYBand == -1 && sourcePosition != null && sourceLookDirection != null) {
            hitYBand = resolveVerticalHitYBand(target, sourcePosition, sourceLookDirection);
        }

        // A position and a direction are both required; motion may be zero and the band may stay
        // -1.
        if (sourcePosition == null || sourceLookDirection == null) {
            return null;
        }

        return new DirectionalSourceData(
            sourcePosition,
            sourceLookDirection,
            sourceMotion,
            hitYBand
        );
    }

    @Nullable
    private static Vec3d resolveLivingImpactDirection(@Nullable Vec3d sourcePosition, @Nonnull Entity source, @Nonnull EntityLivingBase target) {
        // Example: a source at (0, 1.6, 0) and a target centre at (3, 1.6, 4) give the direction
        // (0.6, 0, 0.8).
        if (sourcePosition != null) {
            Vec3d sourceToTarget = normalizeOrNull(getTargetCenter(target).func_178788_d(sourcePosition));
            if (sourceToTarget != null) {
                return sourceToTarget;
            }
        }

        return normalizeOrNull(source.func_70040_Z());
    }

    private static double getNonLivingSourceBacktrack(@Nonnull Entity entity) {
        // Example: a larger dimension of 0.5 gives a pull-back of 0.325; 0.2 gives 0.13, raised to
        // the 0.18 floor.
        double size = Math.max(entity.field_70130_N, entity.field_70131_O);
        return Math.max(NON_LIVING_SOURCE_BACKTRACK_MIN, size * NON_LIVING_SOURCE_BACKTRACK_SIZE_MULTIPLIER);
    }

    @Nonnull
    private static Vec3d getImpactReferencePosition(@Nonnull Entity entity) {
        // Living entities are measured at field_70163_u plus func_70047_e, others at field_70163_u
        // plus half of field_70131_O.
        double y = entity.field_70163_u + (entity instanceof EntityLivingBase ? entity.func_70047_e() : (entity.field_70131_O * 0.5D));
        return new Vec3d(entity.field_70165_t, y, entity.field_70161_v);
    }

    @Nonnull
    private static Vec3d getEntityMotion(@Nonnull Entity entity) {
        return new Vec3d(entity.field_70159_w, entity.field_70181_x, entity.field_70179_y);
    }

    @Nonnull
    private static Vec3d getTargetCenter(@Nonnull EntityLivingBase target) {
        AxisAlignedBB boundingBox = target.func_174813_aQ();
        return new Vec3d(
            (boundingBox.field_72340_a + boundingBox.field_72336_d) * 0.5D,
            (boundingBox.field_72338_b + boundingBox.field_72337_e) * 0.5D,
            (boundingBox.field_72339_c + boundingBox.field_72334_f) * 0.5D
        );
    }

    private static byte resolveVerticalHitYBand(@Nonnull EntityLivingBase target, @Nullable Vec3d sourcePosition, @Nullable Vec3d sourceLookDirection) {
        AxisAlignedBB boundingBox = getTargetBoundingBox(target);
        Vec3d impactPosition = findRayBoxIntersection(sourcePosition, sourceLookDirection, boundingBox);
        // If the given direction misses the box, the ray is retried aimed straight at the box
        // centre; only when both fail is the band -1.
        if (impactPosition == null && sourcePosition != null) {
            impactPosition = findRayBoxIntersection(
                sourcePosition,
                normalizeOrNull(getTargetCenter(target).func_178788_d(sourcePosition)),
                boundingBox
            );
        }

        return impactPosition != null ? yToHitYBand(boundingBox, impactPosition.field_72448_b) : -1;
    }

    @Nonnull
    private static AxisAlignedBB getTargetBoundingBox(@Nonnull EntityLivingBase target) {
        return target.func_174813_aQ();
    }

    @Nullable
    private static Vec3d findRayBoxIntersection(@Nullable Vec3d origin, @Nullable Vec3d direction, @Nonnull AxisAlignedBB boundingBox) {
        if (origin == null) {
            return null;
        }

        Vec3d normalizedDirection = normalizeOrNull(direction);
        if (normalizedDirection == null) {
            return null;
        }

        // An origin already inside the box is itself the impact point, so its own height sets the
        // band.
        if (isInsideBox(origin, boundingBox)) {
            return origin;
        }

        // Slab method: interval keeps the range of ray distances lying inside every slab clipped
        // so far, starting at zero so points behind the origin are excluded.
        double[] interval = new double[] { 0.0D, Double.POSITIVE_INFINITY };
        if (failsRayAxisClip(origin.field_72450_a, normalizedDirection.field_72450_a, boundingBox.field_72340_a, boundingBox.field_72336_d, interval)) {
            return null;
        }
        if (failsRayAxisClip(origin.field_72448_b, normalizedDirection.field_72448_b, boundingBox.field_72338_b, boundingBox.field_72337_e, interval)) {
            return null;
        }
        if (failsRayAxisClip(origin.field_72449_c, normalizedDirection.field_72449_c, boundingBox.field_72339_c, boundingBox.field_72334_f, interval)) {
            return null;
        }

        // The entry distance is taken, giving the first point where the ray meets the box surface.
        double distance = interval[0] >= 0.0D ? interval[0] : interval[1];
        if (distance < 0.0D || Double.isNaN(distance) || Double.isInfinite(distance)) {
            return null;
        }

        return new Vec3d(
            origin.field_72450_a + (normalizedDirection.field_72450_a * distance),
            origin.field_72448_b + (normalizedDirection.field_72448_b * distance),
            origin.field_72449_c + (normalizedDirection.field_72449_c * distance)
        );
    }

    private static boolean failsRayAxisClip(double origin, double direction, double min, double max, @Nonnull double[] interval) {
        // A ray almost parallel to this axis never crosses the slab, so it fails only when the
        // origin lies outside it.
        if (Math.abs(direction) <= 1.0e-8D) {
            return !(origin >= min && origin <= max);
        }

        // Example: origin -2, direction 1, slab 0..1 gives distances 2 and 3; from origin 3 with
        // direction -1 the raw 3 and 2 are swapped into 2 and 3.
        double nearDistance = (min - origin) / direction;
        double farDistance = (max - origin) / direction;
        if (nearDistance > farDistance) {
            double swap = nearDistance;
            nearDistance = farDistance;
            farDistance = swap;
        }

        interval[0] = Math.max(interval[0], nearDistance);
        interval[1] = Math.min(interval[1], farDistance);
        // Fails once the ranges stop overlapping or the whole overlap lies behind the origin.
        return !(interval[1] >= interval[0] && interval[1] >= 0.0D);
    }

    private static boolean isInsideBox(@Nonnull Vec3d position, @Nonnull AxisAlignedBB boundingBox) {
        return position.field_72450_a >= boundingBox.field_72340_a && position.field_72450_a <= boundingBox.field_72336_d
            && position.field_72448_b >= boundingBox.field_72338_b && position.field_72448_b <= boundingBox.field_72337_e
            && position.field_72449_c >= boundingBox.field_72339_c && position.field_72449_c <= boundingBox.field_72334_f;
    }

    private static byte yToHitYBand(@Nonnull AxisAlignedBB boundingBox, double y) {
        // Height is floored at 1e-6 to avoid dividing by zero, and the fraction is held to 0..1 so
        // points past the box edges map to band 0 or 2. Example: a box from 64 to 65.8 with y 65.0
        // gives about 0.56, band 1; y 65.5 gives about 0.83, band 2.
        double height = Math.max(1.0e-6D, boundingBox.field_72337_e - boundingBox.field_72338_b);
        double fraction = Math.max(0.0D, Math.min(1.0D, (y - boundingBox.field_72338_b) / height));
        if (fraction < HIT_Y_BAND_LOW_THRESHOLD_FRACTION) {
            return 0;
        }
        if (fraction < HIT_Y_BAND_HIGH_THRESHOLD_FRACTION) {
            return 1;
        }
        return 2;
    }

    private static byte sanitizeHitYBand(byte hitYBand) {
        // Any value outside 0..2 collapses to -1.
        return hitYBand >= 0 && hitYBand <= 2 ? hitYBand : -1;
    }

    @Nullable
    private static Vec3d normalizeOrNull(@Nullable Vec3d vector) {
        if (vector == null) {
            return null;
        }

        double lengthSquared = vector.func_189985_c();
        // Vectors of length 0.001 or less count as having no direction, so callers fall back to
        // other estimates.
        if (lengthSquared <= 1.0e-6D) {
            return null;
        }

        return vector.func_186678_a(1.0D / Math.sqrt(lengthSquared));
    }
}
