/*
 * Estimates how much health a local melee swing would remove, returning 0 when a gate fails or an
 * input is not finite. estimate checks the hit gates and copies the attacker's Attributes.f_22281_
 * instance. It re-applies each equipment slot's and each active effect's modifiers to that copy.
 * The copy's value then goes through raw for cooldown, critical and enchantment scaling, and
 * through mitigate for armor, resistance, protection and absorption. The helpers take plain
 * values, so prepare can run them without entities.
 */
package com.galvevo.extragore.event;

import javax.annotation.Nullable;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

/** Client-side estimate of the damage a vanilla melee swing would deal. */
public final class BloodAttackStrength {
    private BloodAttackStrength() {}

    /** Runs the estimate helpers once with fixed inputs. */
    static void prepare() {
        // Results are discarded; amplifier -1 skips the resistance step, while protection 1 runs
        // the protection step.
        float amount = raw(1.0, EnchantmentHelper.m_44833_(
                ItemStack.f_41583_, MobType.f_21640_), 1.0f, false);
        mitigate(amount, 1.0f, 0.0f, -1, 1, 0.0f,
                false, false, false, false);
    }

    /**
     * Estimates only an outgoing vanilla melee swing. Unknown or non-finite
     * state returns zero.
     */
    public static float estimate(Player attacker, LivingEntity target) {
        // Returns 0 for a self-hit, a null side, attacker and target in different levels, an
        // attacker level whose f_46443_ flag is false, or an attacker whose m_5833_() is true.
        if (attacker == null || target == null || attacker == target
                || !attacker.m_9236_().f_46443_
                || attacker.m_9236_() != target.m_9236_()
                || attacker.m_5833_()) return 0.0f;

        DamageSource source = attacker.m_269291_().m_269075_(attacker);
        if (!canEstimateHit(target.f_19802_,
                source.m_269533_(DamageTypeTags.f_273918_),
                target.m_21275_(source))) return 0.0f;

        // The replacements below modify only this copy, never the attacker's real attribute; a
        // null or non-finite instance ends the estimate.
        AttributeInstance damage = detachedCopy(
                attacker.m_21051_(Attributes.f_22281_));
        if (damage == null) return 0.0f;

        // Modifiers are swapped in by identifier, so one already on the copy is replaced rather
        // than counted twice; any non-finite modifier makes the estimate 0.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            for (AttributeModifier modifier : attacker.m_6844_(slot)
                    .m_41638_(slot).get(Attributes.f_22281_)) {
                if (!replaceModifier(damage, modifier)) return 0.0f;
            }
        }
        for (MobEffectInstance effect : attacker.m_21220_()) {
            AttributeModifier template = effect.m_19544_()
                    .m_19485_().get(Attributes.f_22281_);
            if (template != null) {
                // The effect's modifier is rebuilt with the amount m_7048_ derives from the
                // amplifier, keeping the template's other fields.
                double amount = effect.m_19544_().m_7048_(
                        effect.m_19564_(), template);
                if (!replaceModifier(damage, new AttributeModifier(
                        template.m_22209_(), template.m_22214_(), amount,
                        template.m_22217_()))) return 0.0f;
            }
        }

        float cooldown = attacker.m_36403_(0.5f);
        // Vanilla's critical hit conditions.
        boolean critical = cooldown > 0.9f && attacker.f_19789_ > 0.0f
                && !attacker.m_20096_() && !attacker.m_6147_()
                && !attacker.m_20069_()
                && !attacker.m_21023_(MobEffects.f_19610_)
                && !attacker.m_20159_() && !attacker.m_20142_();
        float amount = raw(damage.m_22135_(), EnchantmentHelper.m_44833_(
                attacker.m_21205_(), target.m_6336_()), cooldown, critical);
        if (amount <= 0.0f) return 0.0f;

        MobEffectInstance resistance = target.m_21124_(MobEffects.f_19606_);
        // Absorption is only taken into account for player targets.
        float absorption = target instanceof Player ? target.m_6103_() : 0.0f;
        // A missing resistance effect is passed as -1, which mitigate treats as no resistance.
        return mitigate(amount, target.m_21230_(),
                (float) target.m_21133_(Attributes.f_22285_),
                resistance == null ? -1 : resistance.m_19564_(),
                EnchantmentHelper.m_44856_(target.m_6168_(), source),
                absorption,
                source.m_269533_(DamageTypeTags.f_268490_),
                source.m_269533_(DamageTypeTags.f_268437_),
                source.m_269533_(DamageTypeTags.f_268630_),
                source.m_269533_(DamageTypeTags.f_268413_));
    }

    /** Reproduces the vanilla invulnerability and blocking hit gates. */
    static boolean canEstimateHit(int invulnerableTicks,
            boolean bypassCooldown, boolean blocked) {
        // Example: 15 invulnerable ticks pass only with the bypass tag, 10 or fewer pass without
        // it, and a blocked hit never passes.
        return !blocked && (invulnerableTicks <= 10 || bypassCooldown);
    }

    /** Copies the instance with a no-op change listener, or null if any value is not finite. */
    @Nullable
    static AttributeInstance detachedCopy(@Nullable AttributeInstance source) {
        // Rejects the instance when its m_22115_ value or any modifier's m_22218_ amount is not
        // finite.
        if (source == null || !Double.isFinite(source.m_22115_())) return null;
        for (AttributeModifier modifier : source.m_22122_()) {
            if (!Double.isFinite(modifier.m_22218_())) return null;
        }
        AttributeInstance copy = new AttributeInstance(
                source.m_22099_(), value -> {});
        copy.m_22102_(source);
        return copy;
    }

    /** Replaces one simulated modifier by its identifier. */
    static boolean replaceModifier(AttributeInstance copy,
            AttributeModifier modifier) {
        if (modifier == null || !Double.isFinite(modifier.m_22218_())) {
            return false;
        }
        copy.m_22120_(modifier.m_22209_());
        copy.m_22118_(modifier);
        return true;
    }

    static float raw(double attackDamage, float enchantmentDamage,
            float cooldown, boolean critical) {
        if (!Double.isFinite(attackDamage) || !Float.isFinite(enchantmentDamage)
                || !Float.isFinite(cooldown) || attackDamage < 0.0f) return 0.0f;
        // Example: damage 7 at cooldown 0.5 gives factor 0.2 + 0.25 * 0.8 = 0.4 and base 2.8, and
        // with 1.25 enchantment damage the result is 3.425. At full cooldown, a critical gives 7 *
        // 1.5 + 1.25 = 11.75.
        float strength = Math.max(0.0f, Math.min(1.0f, cooldown));
        double base = attackDamage * (0.2f + strength * strength * 0.8f);
        // The 1.5 multiplier also needs strength above 0.9, and enchantment damage scales linearly
        // with strength, not squared.
        double amount = base * (critical && strength > 0.9f ? 1.5f : 1.0f)
                + enchantmentDamage * strength;
        return positiveFinite(amount);
    }

    static float mitigate(float amount, float armor, float toughness,
            int resistanceAmplifier, int protection, float absorption,
            boolean bypassArmor, boolean bypassEffects,
            boolean bypassResistance, boolean bypassEnchantments) {
        if (!Float.isFinite(amount) || amount <= 0.0f
                || !Float.isFinite(armor) || !Float.isFinite(toughness)
                || !Float.isFinite(absorption) || armor < 0.0f
                || toughness < 0.0f || absorption < 0.0f) return 0.0f;
        if (!bypassArmor) amount = CombatRules.m_19272_(amount, armor, toughness);
        // bypassEffects skips both resistance and protection.
        if (!bypassEffects) {
            // Each resistance level removes a fifth: amount 10 with amplifier 1 becomes 10 * 15 /
            // 25 = 6, and amplifier 4 or more gives 0.
            if (!bypassResistance && resistanceAmplifier >= 0) {
                amount = (float) Math.max(
                        amount * (25.0 - (resistanceAmplifier + 1.0) * 5.0)
                                / 25.0,
                        0.0);
            }
            if (!bypassEnchantments && protection > 0) {
                amount = CombatRules.m_19269_(amount, protection);
            }
        }
        // Absorption is subtracted last, and any result at or below zero becomes 0.
        return positiveFinite((double) amount - absorption);
    }

    private static float positiveFinite(double amount) {
        // Values above Float.MAX_VALUE are rejected too, so the cast never yields infinity.
        return Double.isFinite(amount) && amount > 0.0
                && amount <= Float.MAX_VALUE ? (float) amount : 0.0f;
    }
}
