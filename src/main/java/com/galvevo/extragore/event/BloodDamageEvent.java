/*
 * Holds one hit's result as an immutable record: the place and entity hit, health after the hit
 * and its maximum, the damage, kind and seed, and a Context with the box, motion and collision
 * state captured at impact. The 16-argument constructor passes a null Context, and the compact
 * constructor replaces any null with a default built from the position and size, so context is
 * never null. valid() checks the top-level fields and then passes the post-hit and max health to
 * Context.valid, and BloodDamageContext discards events that fail.
 */
package com.galvevo.extragore.event;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public record BloodDamageEvent(ResourceLocation dimension, ResourceLocation entityType, boolean player, double x,
                               double y, double z, double directionX, double directionY, double directionZ, float width, float height,
                               float postHitHealth, float maxHealth, float damage, BloodDamageKind kind, long seed,
                               Context context) {
    /**
     * This is the upper limit that extent applies to width, height and each side of the box.
     */
    private static final double MAX_DIMENSION = 10_000.0D;
    private static final double DIRECTION_LENGTH_SQR_EPS = 1.0E-12D;
    /**
     * Band codes are UNKNOWN when no band could be found, and otherwise LOW to HIGH for the third
     * of the box height that was struck. Context.valid accepts only values from -1 to 2.
     */
    public static final byte HIT_Y_BAND_UNKNOWN = -1;
    public static final byte HIT_Y_BAND_LOW = 0;
    public static final byte HIT_Y_BAND_MID = 1;
    public static final byte HIT_Y_BAND_HIGH = 2;

    public BloodDamageEvent(ResourceLocation dimension, ResourceLocation entityType, boolean player,
                            double x, double y, double z, double directionX, double directionY, double directionZ,
                            float width, float height, float postHitHealth, float maxHealth, float damage,
                            BloodDamageKind kind, long seed) {
        this(dimension, entityType, player, x, y, z, directionX, directionY, directionZ, width, height,
                postHitHealth, maxHealth, damage, kind, seed, null);
    }

    public BloodDamageEvent {
        context = context == null
                ? defaults(x, y, z, width, height, postHitHealth, maxHealth, damage) : context;
    }

    public record Context(AABB bounds, float preHitHealth, byte hitYBand,
                          @Nullable Vec3 sourcePosition, @Nullable Vec3 sourceLookDirection,
                          @Nullable Vec3 sourceMotion, @Nullable Vec3 targetMotion,
                          float fallDistance, boolean onGround, boolean horizontalCollision,
                          boolean verticalCollision, float targetYaw) {
        public Context(AABB bounds, float preHitHealth, byte hitYBand,
                       @Nullable Vec3 sourcePosition, @Nullable Vec3 sourceLookDirection,
                       @Nullable Vec3 sourceMotion, @Nullable Vec3 targetMotion,
                       float fallDistance, boolean onGround, boolean horizontalCollision,
                       boolean verticalCollision) {
            // This constructor leaves targetYaw at 0.0.
            this(bounds, preHitHealth, hitYBand, sourcePosition, sourceLookDirection, sourceMotion,
                    targetMotion, fallDistance, onGround, horizontalCollision, verticalCollision, 0.0F);
        }

        private boolean valid(float postHitHealth, float maxHealth) {
            // The box must be finite with each side in (0, 10000], and post <= pre <= max must
            // hold. Source position and look must be both null or both finite with a squared look
            // length above 1e-12, and fall distance must be finite and non-negative.
            return bounds != null && finite(bounds.f_82288_, bounds.f_82289_, bounds.f_82290_)
                    && finite(bounds.f_82291_, bounds.f_82292_, bounds.f_82293_)
                    && extent(bounds.f_82291_ - bounds.f_82288_) && extent(bounds.f_82292_ - bounds.f_82289_)
                    && extent(bounds.f_82293_ - bounds.f_82290_) && Float.isFinite(preHitHealth)
                    && preHitHealth >= postHitHealth && preHitHealth <= maxHealth
                    && hitYBand >= HIT_Y_BAND_UNKNOWN && hitYBand <= HIT_Y_BAND_HIGH
                    && (sourcePosition == null && sourceLookDirection == null
                    || finite(sourcePosition) && finite(sourceLookDirection)
                    && sourceLookDirection.m_82556_() > DIRECTION_LENGTH_SQR_EPS
                    && Double.isFinite(sourceLookDirection.m_82556_()))
                    && finite(sourceMotion) && finite(targetMotion) && Float.isFinite(fallDistance)
                    && fallDistance >= 0.0F && Float.isFinite(targetYaw);
        }
    }

    private static Context defaults(double x, double y, double z, float width, float height,
                                    float postHitHealth, float maxHealth, float damage) {
        // The default box is centred on x and z, with y sitting 60% of the way up it: y 10 and
        // height 2 give a box from 8.8 to 10.8.
        double minY = y - height * 0.6D;
        // Pre-hit health is rebuilt as post plus damage, capped at max: post 4, damage 3 and max
        // 20 give 7, while post 18 and damage 5 give 20.
        return new Context(new AABB(x - width * 0.5D, minY, z - width * 0.5D,
                x + width * 0.5D, minY + height, z + width * 0.5D),
                Math.min(maxHealth, postHitHealth + damage), HIT_Y_BAND_UNKNOWN,
                null, null, Vec3.f_82478_, Vec3.f_82478_, 0.0F, false, false, false);
    }

    public boolean valid() {
        // Damage must be strictly positive and post-hit health must lie between 0 and max, and the
        // Context then checks its box and pre-hit health against these values.
        return dimension != null && entityType != null && kind != null && finite(x, y, z)
                && finite(directionX, directionY, directionZ) && Float.isFinite(width) && extent(width)
                && Float.isFinite(height) && extent(height) && Float.isFinite(maxHealth) && maxHealth > 0.0F
                && Float.isFinite(postHitHealth) && postHitHealth >= 0.0F && postHitHealth <= maxHealth
                && Float.isFinite(damage) && damage > 0.0F && context.valid(postHitHealth, maxHealth);
    }

    private static boolean extent(double value) {
        return Double.isFinite(value) && value > 0.0D && value <= MAX_DIMENSION;
    }

    private static boolean finite(Vec3 vector) {
        return vector != null && finite(vector.f_82479_, vector.f_82480_, vector.f_82481_);
    }

    private static boolean finite(double x, double y, double z) {
        return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z);
    }
}
