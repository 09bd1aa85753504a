/*
 * Maps a DamageSource to one BloodDamageKind by testing its tags, exact damage types and
 * lowercased id string in a fixed priority order, where the first match wins. classify calls each
 * private helper in turn, so moving a check changes the kind given to a source that matches
 * several groups.
 */
package com.galvevo.extragore.event;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;

public final class BloodDamageClassifier {
    private BloodDamageClassifier() {}

    @Nonnull
    public static BloodDamageKind classify(@Nullable DamageSource source) {
        if (source == null) return BloodDamageKind.UNKNOWN;
        String damageId = normalizedDamageId(source);
        // Explosion is tested before everything else, so no later id or tag check can reclassify
        // an explosion source.
        if (source.m_269533_(DamageTypeTags.f_268415_) || isExplosionId(damageId)) return BloodDamageKind.EXPLOSION;
        // This is worked out before the id switch but is read only by the final fallback.
        boolean hasCarrier = hasCarrier(source);
        switch (damageId) {
            case "cactus", "sweetberrybush" -> { return BloodDamageKind.CACTUS; }
            case "inwall", "cramming" -> { return BloodDamageKind.SUFFOCATION; }
            case "drown", "dryout" -> { return BloodDamageKind.DROWNING; }
            case "lightningbolt" -> { return BloodDamageKind.LIGHTNING; }
            case "outofworld" -> { return BloodDamageKind.VOID; }
            default -> {}
        }

        if (source.m_269533_(DamageTypeTags.f_268549_) || isFallId(damageId)) return BloodDamageKind.FALL;
        if (source.m_276093_(DamageTypes.f_268566_) || source.m_276093_(DamageTypes.f_268511_)
                || source.m_276093_(DamageTypes.f_268464_))
            return BloodDamageKind.IMPACT;
        if (isThornsDamage(source, damageId)) return BloodDamageKind.IMPACT;
        if (isEffectsDamage(source, damageId)) return BloodDamageKind.EFFECTS;
        if (source.m_269533_(DamageTypeTags.f_268745_) || isFireId(damageId)) return BloodDamageKind.FIRE;
        // An unmatched source with an m_7639_ or m_7640_ entity, or with the f_268524_ tag,
        // becomes IMPACT. For example, an unlisted id with an attacking entity gives IMPACT, and
        // the same id with neither gives UNKNOWN.
        return hasCarrier ? BloodDamageKind.IMPACT : BloodDamageKind.UNKNOWN;
    }

    @Nonnull
    private static String normalizedDamageId(@Nonnull DamageSource source) {
        // Lowercasing with Locale.ROOT means the string switches do not depend on the default
        // locale.
        return source.m_19385_().toLowerCase(Locale.ROOT);
    }

    private static boolean isExplosionId(@Nonnull String damageId) {
        return switch (damageId) {
            case "badrespawnpoint", "explosion", "explosion.player", "fireworks" -> true;
            default -> false;
        };
    }

    private static boolean isFallId(@Nonnull String damageId) {
        return switch (damageId) {
            case "anvil", "fall", "fallingblock", "fallingstalactite", "flyintowall", "stalagmite" -> true;
            default -> false;
        };
    }

    private static boolean isThornsDamage(@Nonnull DamageSource source, @Nonnull String damageId) {
        return source.m_276093_(DamageTypes.f_268440_) || "thorns".equals(damageId);
    }

    private static boolean isEffectsDamage(@Nonnull DamageSource source, @Nonnull String damageId) {
        return source.m_276093_(DamageTypes.f_268515_) || source.m_276093_(DamageTypes.f_268530_) || switch (damageId) {
            case "dragonbreath", "freeze", "indirectmagic", "magic", "sonic_boom", "starve", "wither" -> true;
            default -> false;
        };
    }

    private static boolean isFireId(@Nonnull String damageId) {
        return "hotfloor".equals(damageId) || "infire".equals(damageId) || "lava".equals(damageId)
                || "onfire".equals(damageId);
    }

    /**
     * The tag f_268524_ tested here is the same one that BloodDamageContext.capture stores as the
     * projectile flag.
     */
    private static boolean hasCarrier(@Nonnull DamageSource source) {
        return source.m_7639_() != null || source.m_7640_() != null || source.m_269533_(DamageTypeTags.f_268524_);
    }
}
