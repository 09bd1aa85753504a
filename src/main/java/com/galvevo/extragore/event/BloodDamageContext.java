/*
 * Records the struck entity and its damage source at the moment of a hit, then later turns that
 * Snapshot and the health numbers into a BloodDamageEvent. capture classifies the source through
 * BloodDamageClassifier. Only for IMPACT and EXPLOSION does it run direction, which finds where
 * the hit came from, which way it travelled and which third of the target's box it struck, using a
 * ray-box slab test. Every vector read from an entity goes through finite or normalize, so
 * non-finite or near-zero values become null or Vec3.f_82478_ before they can reach the event.
 */
package com.galvevo.extragore.event;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

public final class BloodDamageContext {
    /**
     * This is the smallest health drop that still yields an event: pre 10.0 and post 9.99995 give
     * 0.00005, which is rejected.
     */
    private static final float DAMAGE_EPS = 1.0E-4F;

    private BloodDamageContext() {}

    @Nullable
    public static Snapshot capture(LivingEntity target, @Nullable DamageSource source, float attackStrength) {
        // No snapshot is made unless the target exists, its m_9236_() has f_46443_ set, and its
        // entity type has a registry key.
        if (target == null || !target.m_9236_().f_46443_) return null;
        ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
        if (type == null) return null;
        AABB bounds = target.m_20191_();
        BloodDamageKind kind = BloodDamageClassifier.classify(source);
        // Other kinds get no direction, so their snapshot holds HIT_Y_BAND_UNKNOWN, a null source
        // position and look, and Vec3.f_82478_ as source motion.
        Directional directional = kind == BloodDamageKind.IMPACT || kind == BloodDamageKind.EXPLOSION
                ? direction(source, bounds) : null;
        // The reference point is taken from m_20227_(0.6D). Yaw uses f_20883_ unless it is exactly
        // 0.0, in which case m_146908_() is used instead.
        return new Snapshot(target.m_9236_().m_46472_().m_135782_(), type,
                target instanceof Player, new Vec3(target.m_20185_(), target.m_20227_(0.6D), target.m_20189_()),
                target.m_20205_(), target.m_20206_(), kind, bounds,
                directional == null ? BloodDamageEvent.HIT_Y_BAND_UNKNOWN : directional.band,
                directional == null ? null : directional.position,
                directional == null ? null : directional.look,
                directional == null ? Vec3.f_82478_ : directional.motion,
                motion(target),
                nonNegative(target.f_19789_),
                target.m_20096_(), target.f_19862_, target.f_19863_,
                target.f_20883_ != 0.0F ? target.f_20883_ : target.m_146908_(),
                source != null && source.m_269533_(DamageTypeTags.f_268524_), attackStrength);
    }

    public record Snapshot(ResourceLocation dimension, ResourceLocation entityType, boolean player,
                           Vec3 position, float width, float height, BloodDamageKind kind, AABB bounds,
                           byte hitYBand, @Nullable Vec3 sourcePosition, @Nullable Vec3 sourceLookDirection,
                           Vec3 sourceMotion, Vec3 targetMotion, float fallDistance,
                           boolean onGround, boolean horizontalCollision, boolean verticalCollision,
                           float targetYaw, boolean projectile, float attackStrength) {
        @Nullable
        public BloodDamageEvent create(float pre, float post, float max, long seed) {
            // Any ordering other than 0 <= post <= pre <= max is rejected, because damage is
            // derived as pre minus post.
            if (!Float.isFinite(pre) || !Float.isFinite(post) || !Float.isFinite(max)
                    || max <= 0.0F || pre < 0.0F || pre > max
                    || post < 0.0F || post > pre || !finite(position)) return null;
            float damage = pre - post;
            // After this point, the lethal melee rule may raise damage. For example, pre 3, post
            // 0, IMPACT, no projectile flag and attackStrength 7 give damage 7, while a projectile
            // hit keeps 3.
            if (!Float.isFinite(damage) || damage <= DAMAGE_EPS) return null;
            // A lethal melee hit clamps health at zero, so the swing strength stands in for the lost amount.
            if (post == 0.0F && kind == BloodDamageKind.IMPACT && !projectile
                    && Float.isFinite(attackStrength) && attackStrength > damage) damage = attackStrength;
            // The event's direction fields need numbers, so a missing look becomes Vec3.f_82478_
            // there. The Context keeps the null, so the two source fields stay null together.
            Vec3 look = sourceLookDirection == null ? Vec3.f_82478_ : sourceLookDirection;
            BloodDamageEvent.Context context = new BloodDamageEvent.Context(bounds,
                    pre, hitYBand, sourcePosition, sourceLookDirection, sourceMotion, targetMotion,
                    fallDistance, onGround, horizontalCollision, verticalCollision, targetYaw);
            BloodDamageEvent event = new BloodDamageEvent(dimension, entityType, player,
                    position.f_82479_, position.f_82480_, position.f_82481_, look.f_82479_, look.f_82480_,
                    look.f_82481_, width, height, post, max, damage, kind, seed, context);
            // The event repeats its own range checks, including those of the Context, and a failed
            // check yields null rather than an exception.
            return event.valid() ? event : null;
        }
    }

    @Nullable
    private static Directional direction(@Nullable DamageSource source, AABB bounds) {
        if (source == null) return null;
        // Sources are tried in order: first the m_7640_ entity, then the m_7639_ entity for any
        // position, band, look or velocity still missing, and finally source.m_7270_() as a last
        // position.
        Entity immediate = source.m_7640_();
        Entity responsible = source.m_7639_();
        Vec3 position = null;
        Vec3 look = null;
        Vec3 velocity = Vec3.f_82478_;
        Vec3 target = bounds.m_82399_();
        byte band = BloodDamageEvent.HIT_Y_BAND_UNKNOWN;

        if (immediate != null) {
            position = reference(immediate);
            velocity = motion(immediate);
            if (immediate instanceof LivingEntity) {
                // For a living immediate entity, the band ray runs along its m_20154_() vector,
                // while look points from its reference point to the box centre.
                band = verticalHitBand(bounds, position, normalize(immediate.m_20154_()));
                look = toward(position, target, immediate.m_20154_());
            } else {
                // A non-living entity with no usable velocity leaves look null and band unknown
                // here, so the responsible entity or the final fallback must supply them.
                look = normalize(velocity);
                if (look != null && position != null) {
                    // Worked example: reach 0.5 gives an approach of 0.325, while reach 0.2 gives
                    // 0.13, which is raised to the 0.18 floor.
                    double reach = Math.max(immediate.m_20205_(), immediate.m_20206_());
                    // Step back along the motion by an amount scaled to the entity's size.
                    double approach = Double.isFinite(reach)
                            ? Math.max(0.18D, reach * 0.65D)
                            : 0.18D;
                    // The band ray is cast from this stepped-back point rather than from the
                    // entity's current point.
                    position = position.m_82546_(look.m_82490_(approach));
                    band = verticalHitBand(bounds, position, look);
                }
            }
        }

        if (responsible != null) {
            if (position == null) position = reference(responsible);
            if (band == BloodDamageEvent.HIT_Y_BAND_UNKNOWN)
                band = verticalHitBand(bounds, position, normalize(responsible.m_20154_()));
            if (look == null) {
                look = toward(position, target, responsible.m_20154_());
                if (look == null) look = normalize(motion(responsible));
            }
            // A velocity whose squared length is at or below 1e-6 counts as absent and is taken
            // from the responsible entity.
            if (velocity.m_82556_() <= 1.0E-6D) velocity = motion(responsible);
        }

        if (position == null && finite(source.m_7270_())) position = source.m_7270_();
        // As a last resort, look aims from position at the box centre. If position equals the
        // centre, look stays null and no direction is returned.
        if (look == null) look = toward(position, target, null);
        if (position == null || look == null) return null;
        if (band == BloodDamageEvent.HIT_Y_BAND_UNKNOWN) band = verticalHitBand(bounds, position, look);
        return new Directional(position, look, velocity, band);
    }

    /**
     * Whenever this is built, position and look are both non-null, which matches the Context rule
     * that both are present or both null.
     */
    private record Directional(Vec3 position, Vec3 look, Vec3 motion, byte band) {}

    @Nullable
    private static Vec3 reference(Entity entity) {
        // Living entities use m_20188_() for the height and other entities use m_20227_(0.5D). A
        // non-finite point becomes null.
        Vec3 point = new Vec3(entity.m_20185_(), entity instanceof LivingEntity
                ? entity.m_20188_() : entity.m_20227_(0.5D), entity.m_20189_());
        return finite(point) ? point : null;
    }

    private static Vec3 motion(Entity entity) {
        Vec3 value = entity.m_20184_();
        return finite(value) ? value : Vec3.f_82478_;
    }

    @Nullable
    private static Vec3 toward(@Nullable Vec3 source, Vec3 target, @Nullable Vec3 fallback) {
        // The direction from source to target is preferred. If source is null or too close to
        // target for normalize, the fallback is normalized instead.
        Vec3 direction = source == null ? null : normalize(target.m_82546_(source));
        return direction != null ? direction : normalize(fallback);
    }

    @Nullable
    private static Vec3 normalize(@Nullable Vec3 vector) {
        if (!finite(vector)) return null;
        double lengthSq = vector.m_82556_();
        // A squared length at or below 1e-6, meaning a length up to 0.001, counts as no direction.
        if (!Double.isFinite(lengthSq) || lengthSq <= 1.0E-6D) return null;
        return vector.m_82490_(1.0D / Math.sqrt(lengthSq));
    }

    public static byte verticalHitBand(AABB bounds, @Nullable Vec3 reference, @Nullable Vec3 direction) {
        double hitY = rayY(bounds, reference, direction);
        // If the given direction misses the box, the ray is retried from the same reference, aimed
        // straight at the box centre.
        if (!Double.isFinite(hitY) && reference != null) {
            hitY = rayY(bounds, reference, toward(reference, bounds.m_82399_(), null));
        }
        if (!Double.isFinite(hitY)) return BloodDamageEvent.HIT_Y_BAND_UNKNOWN;
        // Worked example: a box from 1 to 3 between f_82289_ and f_82292_ with hitY 1.5 gives a
        // fraction of 0.25, which is LOW, and hitY 2.5 gives 0.75, which is HIGH. The 1e-6 floor
        // prevents division by zero on a flat box.
        double fraction = Math.max(0.0D, Math.min(1.0D,
                (hitY - bounds.f_82289_) / Math.max(1.0E-6D, bounds.f_82292_ - bounds.f_82289_)));
        return fraction < 1.0D / 3.0D ? BloodDamageEvent.HIT_Y_BAND_LOW : fraction < 2.0D / 3.0D
                ? BloodDamageEvent.HIT_Y_BAND_MID : BloodDamageEvent.HIT_Y_BAND_HIGH;
    }

    private static double rayY(AABB bounds, @Nullable Vec3 origin, @Nullable Vec3 direction) {
        if (!finite(origin)) return Double.NaN;
        Vec3 ray = normalize(direction);
        if (ray == null) return Double.NaN;
        // near is the latest entry parameter across the three axes and far is the earliest exit,
        // so a hit needs far >= near. near is clamped at 0 so that an origin inside the box hits
        // at its own height. Example: origin (0, 2, -5), ray (0, 0, 1) and a box spanning
        // -0.5..0.5, 1..3, -0.5..0.5 give near 4.5, far 5.5 and hitY 2.
        double near = Math.max(0.0D,
                Math.max(near(origin.f_82479_, ray.f_82479_, bounds.f_82288_, bounds.f_82291_),
                        Math.max(near(origin.f_82480_, ray.f_82480_, bounds.f_82289_, bounds.f_82292_),
                                near(origin.f_82481_, ray.f_82481_, bounds.f_82290_, bounds.f_82293_))));
        double far = Math.min(far(origin.f_82479_, ray.f_82479_, bounds.f_82288_, bounds.f_82291_),
                Math.min(far(origin.f_82480_, ray.f_82480_, bounds.f_82289_, bounds.f_82292_),
                        far(origin.f_82481_, ray.f_82481_, bounds.f_82290_, bounds.f_82293_)));
        return Double.isFinite(near) && far >= near ? origin.f_82480_ + ray.f_82480_ * near : Double.NaN;
    }

    private static double near(double origin, double direction, double min, double max) {
        // A ray parallel to this axis never crosses its planes. Inside the slab this axis sets no
        // limit, and outside it forces near to positive infinity, so rayY reports a miss.
        if (Math.abs(direction) <= 1.0E-8D) {
            return origin >= min && origin <= max
                    ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
        }
        return Math.min((min - origin) / direction, (max - origin) / direction);
    }

    private static double far(double origin, double direction, double min, double max) {
        if (Math.abs(direction) <= 1.0E-8D) {
            return origin >= min && origin <= max ? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY;
        }
        return Math.max((min - origin) / direction, (max - origin) / direction);
    }

    private static float nonNegative(float value) {
        // Non-finite input becomes 0, and negative values are raised to 0.
        return Float.isFinite(value) ? Math.max(0.0F, value) : 0.0F;
    }

    private static boolean finite(@Nullable Vec3 value) {
        return value != null && Double.isFinite(value.f_82479_) && Double.isFinite(value.f_82480_)
                && Double.isFinite(value.f_82481_);
    }
}
