/*
 * Reconstructs, on the client, what hurt a living entity and predicts how hard a player's melee
 * hit would land. source() returns a given DamageSource or rebuilds one from nearby moving
 * projectiles, swinging living entities or thrown potions. kind(s) maps a source to a
 * BloodDamageKind by its type name and flags, and the wider kind() adds status bytes, a cached
 * kind and world probes for falling blocks, lightning, cactus, area clouds and potion colors. The
 * effect probes share the synced POTION_COLOR key and the EFFECT_COLORS cache, which is filled
 * lazily per effect. attackDamage stands alone: it rebuilds the attacker's attribute on a scratch
 * copy, then applies the target's reductions.
 */
package com.galvevo.extragore.event;

import com.galvevo.extragore.pack.BloodDamageKind;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.enchantment.EnchantmentHelper;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityAreaEffectCloud;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.IProjectile;
import net.minecraft.entity.SharedMonsterAttributes;
import net.minecraft.entity.ai.attributes.AttributeMap;
import net.minecraft.entity.ai.attributes.AttributeModifier;
import net.minecraft.entity.ai.attributes.IAttributeInstance;
import net.minecraft.entity.effect.EntityLightningBolt;
import net.minecraft.entity.item.EntityFallingBlock;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.projectile.EntityArrow;
import net.minecraft.entity.projectile.EntityFireball;
import net.minecraft.entity.projectile.EntityLargeFireball;
import net.minecraft.entity.projectile.EntityPotion;
import net.minecraft.entity.projectile.EntitySmallFireball;
import net.minecraft.entity.projectile.EntityThrowable;
import net.minecraft.entity.projectile.EntityWitherSkull;
import net.minecraft.init.Blocks;
import net.minecraft.init.MobEffects;
import net.minecraft.inventory.EntityEquipmentSlot;
import net.minecraft.item.ItemStack;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.potion.Potion;
import net.minecraft.potion.PotionEffect;
import net.minecraft.potion.PotionUtils;
import net.minecraft.util.CombatRules;
import net.minecraft.util.DamageSource;
import net.minecraft.util.EntityDamageSource;
import net.minecraft.util.EntityDamageSourceIndirect;
import net.minecraft.util.EnumParticleTypes;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.Vec3d;
import net.minecraftforge.common.ISpecialArmor;
import net.minecraftforge.fml.common.ObfuscationReflectionHelper;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/** Client-side damage source and damage kind inference. */
@SideOnly(Side.CLIENT)
public final class BloodClientContext {
  /**
   * Reads the static DataParameter from EntityLivingBase by field name, passing null as the
   * instance. Every potion-color check below reads the entity's data manager with this key, and a
   * value of 0 is treated as no color.
   */
  private static final DataParameter<Integer> POTION_COLOR = ObfuscationReflectionHelper
      .getPrivateValue(EntityLivingBase.class, null, "field_184633_f");
  /**
   * Memo for effectColors, keyed by Potion identity. Each entry is built on the first request and
   * reused afterwards.
   */
  private static final java.util.Map<Potion, java.util.Set<Integer>> EFFECT_COLORS = new java.util.IdentityHashMap<>();

  private BloodClientContext() {
  }

  /** Predicts the armor-aware melee damage the attacker would deal to the target. */
  public static float attackDamage(EntityPlayer attacker, EntityLivingBase target) {
    // Each early 0 means the method declines to estimate. That happens when the target fails the
    // first state test here, wears any ISpecialArmor piece, carries a synced potion color that its
    // client-side effect list does not reproduce, or is a non-player with the MobEffects entry
    // checked below.
    if (target.field_70172_ad > target.field_70771_an / 2 || target.func_184585_cz())
      return 0;
    for (ItemStack armor : target.func_184193_aE())
      if (armor.func_77973_b() instanceof ISpecialArmor)
        return 0;
    if (target.func_184212_Q().func_187225_a(POTION_COLOR) != 0
        && target.func_184212_Q().func_187225_a(POTION_COLOR) != PotionUtils
            .func_185181_a(target.func_70651_bq()))
      return 0;
    if (!(target instanceof EntityPlayer) && target.func_70644_a(MobEffects.field_76444_x))
      return 0;
    IAttributeInstance base = attacker.func_110148_a(SharedMonsterAttributes.field_111264_e);
    if (base == null)
      return 0;
    // The attacker's attribute is rebuilt in a fresh AttributeMap from its base value and
    // modifiers, so the additions below never touch the attacker's real attribute.
    IAttributeInstance attr = new AttributeMap()
        .func_111150_b(SharedMonsterAttributes.field_111264_e);
    attr.func_111128_a(base.func_111125_b());
    for (AttributeModifier m : base.func_111122_c())
      attr.func_111121_a(m);
    for (EntityEquipmentSlot es : EntityEquipmentSlot.values())
      for (AttributeModifier m : attacker
          .func_184582_a(es).func_111283_C(es).get(SharedMonsterAttributes.field_111264_e.func_111108_a())) {
        // Removing by the modifier's id before adding keeps a modifier already copied from the
        // base instance from being applied twice; the item's current modifier replaces it.
        attr.func_188479_b(m.func_111167_a());
        attr.func_111121_a(m);
      }
    for (PotionEffect pe : attacker.func_70651_bq()) {
      if (pe.func_76459_b() <= 0)
        continue;
      Potion p = pe.func_188419_a();
      AttributeModifier pm = p.func_111186_k().get(SharedMonsterAttributes.field_111264_e);
      if (pm != null) {
        attr.func_188479_b(pm.func_111167_a());
        // The effect's modifier is re-created with the amount func_111183_a gives for this
        // effect's amplifier, so higher levels scale the bonus. Effects with no remaining
        // duration, or no modifier for this attribute, are skipped.
        attr.func_111121_a(new AttributeModifier(pm.func_111167_a(), pm.func_111166_b(),
            p.func_111183_a(pe.func_76458_c(), pm), pm.func_111169_c()));
      }
    }
    float str = attacker.func_184825_o(0.5F);
    // Scales the attribute value by the charge str. At str 0.5 the factor is 0.2 + 0.25 * 0.8 =
    // 0.4, so an attribute of 7.0 gives 2.8; at str 1 the full 7.0 is kept.
    float dmg = (float) attr.func_111126_e() * (0.2F + str * str * 0.8F);
    // The extra 1.5x applies only when str exceeds 0.9 and every listed attacker test passes. For
    // example, 7.0 at full charge becomes 10.5.
    if (str > 0.9F && attacker.field_70143_R > 0 && !attacker.field_70122_E
        && !attacker.func_70617_f_() && !attacker.func_70090_H()
        && !attacker.func_70644_a(MobEffects.field_76440_q) && !attacker.func_184218_aH()
        && !attacker.func_70051_ag())
      dmg *= 1.5F;
    // The held item's enchantment bonus against the target's func_70668_bt is added after the 1.5x
    // step, so it is not multiplied, and it is scaled by str.
    dmg += EnchantmentHelper.func_152377_a(attacker.func_184614_ca(),
        target.func_70668_bt()) * str;
    // CombatRules reduces the sum using the target's func_70658_aO and the value of its
    // field_189429_h attribute.
    dmg = CombatRules.func_189427_a(dmg, target.func_70658_aO(),
        (float) target.func_110148_a(SharedMonsterAttributes.field_189429_h)
            .func_111126_e());
    PotionEffect pe = target.func_70660_b(MobEffects.field_76429_m);
    // Each level of this effect removes 20%. Amplifier 0 keeps 0.8, amplifier 1 keeps 0.6, and
    // amplifier 4 or above floors the damage at 0.
    if (pe != null && pe.func_76459_b() > 0)
      dmg *= Math.max(0, 1 - 0.2F * (pe.func_76458_c() + 1));
    // Sums the enchantment levels on the target's armor for a player source; CombatRules applies
    // the sum only when it is positive.
    int prot = EnchantmentHelper.func_77508_a(target.func_184193_aE(),
        DamageSource.func_76365_a(attacker));
    if (prot > 0)
      dmg = CombatRules.func_188401_b(dmg, prot);
    // func_110139_bj is subtracted last and the result is clamped at 0. A NaN or infinite result
    // from any step collapses to 0.
    dmg = Math.max(0, dmg - target.func_110139_bj());
    return Float.isFinite(dmg) ? dmg : 0;
  }

  /**
   * Type names are checked before the remaining flags, so a listed name decides the kind even when
   * a later flag would say otherwise; only the func_94541_c flag outranks them. Names not listed
   * fall through to the flag tests, where any EntityDamageSource ends as IMPACT.
   */
  public static BloodDamageKind kind(@Nullable DamageSource s) {
    if (s == null)
      return BloodDamageKind.UNKNOWN;
    if (s.func_94541_c())
      return BloodDamageKind.EXPLOSION;
    String t = s.func_76355_l();
    if (t != null)
      switch (t) {
        case "explosion":
        case "explosion.player":
        case "fireworks":
          return BloodDamageKind.EXPLOSION;
        case "inFire":
        case "onFire":
        case "lava":
        case "hotFloor":
          return BloodDamageKind.FIRE;
        case "drown":
          return BloodDamageKind.DROWNING;
        case "inWall":
        case "cramming":
          return BloodDamageKind.SUFFOCATION;
        case "cactus":
          return BloodDamageKind.CACTUS;
        case "fall":
        case "flyIntoWall":
        case "anvil":
        case "fallingBlock":
          return BloodDamageKind.FALL;
        case "lightningBolt":
          return BloodDamageKind.LIGHTNING;
        case "outOfWorld":
          return BloodDamageKind.VOID;
        case "magic":
        case "indirectMagic":
        case "wither":
        case "dragonBreath":
        case "starve":
          return BloodDamageKind.EFFECTS;
        default:
      }
    if (s.func_76347_k())
      return BloodDamageKind.FIRE;
    // An EntityDamageSource with func_180139_w set is taken as IMPACT before the func_82725_o test
    // could call it EFFECTS.
    if (s instanceof EntityDamageSource && ((EntityDamageSource) s).func_180139_w())
      return BloodDamageKind.IMPACT;
    if (s.func_82725_o())
      return BloodDamageKind.EFFECTS;
    // Any other entity-based source, or one with func_76352_a set, still counts as IMPACT;
    // everything left is UNKNOWN.
    return s instanceof EntityDamageSource || s.func_76352_a() ? BloodDamageKind.IMPACT
        : BloodDamageKind.UNKNOWN;
  }

  /**
   * Tests run in priority order and the first hit wins: status bytes 36, 37 and 33 first, then the
   * source's own kind, then the cached kind, then probes of the world around e. A cached IMPACT or
   * UNKNOWN is not trusted and goes on to the world probes, so a falling block overlapping e turns
   * an earlier IMPACT into FALL.
   */
  public static BloodDamageKind kind(EntityLivingBase e, byte status, boolean approximateFall,
      BloodDamageKind cached, @Nullable DamageSource s) {
    if (status == 36)
      return BloodDamageKind.DROWNING;
    if (status == 37)
      return BloodDamageKind.FIRE;
    if (status == 33)
      return BloodDamageKind.IMPACT;
    BloodDamageKind sourceKind = kind(s);
    if (sourceKind != BloodDamageKind.UNKNOWN)
      return sourceKind;
    if (cached != BloodDamageKind.UNKNOWN && cached != BloodDamageKind.IMPACT)
      return cached;
    if (e.field_70163_u < -64)
      return BloodDamageKind.VOID;
    if (approximateFall
        || (e.func_184613_cA() && e.field_70123_F) || fallingBlock(e))
      return BloodDamageKind.FALL;
    if (nearLightning(e))
      return BloodDamageKind.LIGHTNING;
    if (e.func_70094_T())
      return BloodDamageKind.SUFFOCATION;
    if (touchingCactus(e))
      return BloodDamageKind.CACTUS;
    if (harmfulEffects(e) || harmfulCloud(e))
      return BloodDamageKind.EFFECTS;
    // Last probe: the client's own EntityPlayerSP with a func_71024_bL().func_75116_a() of 0 is
    // classed as EFFECTS. Other entities skip this test.
    if (e instanceof EntityPlayerSP && ((EntityPlayerSP) e).func_71024_bL().func_75116_a() == 0)
      return BloodDamageKind.EFFECTS;
    return BloodDamageKind.UNKNOWN;
  }

  /**
   * A non-null attack is returned unchanged. Otherwise a source is rebuilt in three passes: moving
   * projectiles touching e, then a swinging living entity nearby, then a thrown potion with an
   * instant harmful effect. A null result means no pass matched.
   */
  @Nullable
  public static DamageSource source(EntityLivingBase e, @Nullable DamageSource attack) {
    if (attack != null)
      return attack;
    // Projectile pass: candidates must overlap e's box grown by 0.15, must not be an EntityPotion,
    // and must be an IProjectile or an EntityFireball.
    AxisAlignedBB box = e.func_174813_aQ().func_186662_g(0.15D);
    Entity proj = null;
    double best = Double.POSITIVE_INFINITY;
    for (Entity c : e.field_70170_p.func_72839_b(e, box))
      if (!c.field_70128_L
          && !(c instanceof EntityPotion)
          && (c instanceof IProjectile
              || c instanceof EntityFireball)
          && c.func_174813_aQ().func_72326_a(box)) {
        double speed = c.field_70159_w * c.field_70159_w + c.field_70181_x * c.field_70181_x
            + c.field_70179_y * c.field_70179_y;
        // The squared velocity must reach 1.0E-4, which is a speed of at least 0.01, so nearly
        // stationary projectiles are skipped.
        if (!Double.isFinite(speed) || speed < 1.0E-4D)
          continue;
        // The candidate with the smallest func_70068_e wins. Because the comparison is strict, a
        // tie keeps the earlier candidate.
        double d = c.func_70068_e(e);
        if (d < best) {
          best = d;
          proj = c;
        }
      }
    if (proj != null) {
      // How the owner is found depends on the projectile type; other IProjectile types get no
      // owner here.
      Entity owner = proj instanceof EntityArrow ? ((EntityArrow) proj).field_70250_c
          : (proj instanceof EntityThrowable
              ? ((EntityThrowable) proj).func_85052_h()
              : (proj instanceof EntityFireball
                  ? ((EntityFireball) proj).field_70235_a
                  : null));
      // Fireballs and wither skulls get sources from DamageSource factories. Every other
      // projectile gets an indirect source named extragore.clientProjectile with func_76349_b
      // applied. That name matches no case in kind(), which then decides by flags and type.
      if (proj instanceof EntitySmallFireball || proj instanceof EntityLargeFireball)
        return DamageSource.func_76362_a((EntityFireball) proj, owner);
      if (proj instanceof EntityWitherSkull)
        return owner instanceof EntityLivingBase
            ? DamageSource.func_76358_a((EntityLivingBase) owner)
            : DamageSource.field_76376_m;
      return new EntityDamageSourceIndirect("extragore.clientProjectile", proj, owner).func_76349_b();
    }
    // Melee pass: living entities within e's box grown by 3 are considered, except e itself, the
    // client's field_71439_g entity, dead entities and players that pass func_175149_v. A
    // candidate also needs field_82175_bq set, a finite func_70068_e of at most 16, and
    // func_70685_l toward e.
    EntityLivingBase attacker = null;
    best = Double.POSITIVE_INFINITY;
    for (EntityLivingBase c : e.field_70170_p.func_72872_a(EntityLivingBase.class,
        e.func_174813_aQ().func_186662_g(3.0D)))
      if (c != e
          && c != Minecraft.func_71410_x().field_71439_g && !c.field_70128_L
          && c.field_82175_bq
          && !(c instanceof EntityPlayer
              && ((EntityPlayer) c).func_175149_v())) {
        double d = c.func_70068_e(e);
        if (Double.isFinite(d) && d <= 16.0D && d < best && c.func_70685_l(e)) {
          // Only count swinging entities that are roughly facing the target
          Vec3d delta = e.func_174813_aQ().func_189972_c().func_178788_d(c.func_174824_e(1.0F));
          // The facing test takes the dot product of c's func_70040_Z with the unit vector from
          // c's func_174824_e point to e's box center, and 0.65 or more passes. A near-zero offset
          // passes outright because it has no direction.
          if (delta.func_189985_c() <= 1.0E-6D
              || c.func_70040_Z().func_72430_b(delta.func_72432_b()) >= 0.65D) {
            best = d;
            attacker = c;
          }
        }
      }
    // Players get a player source and other entities a mob source, so kind() later sees an
    // entity-based source.
    if (attacker != null)
      return attacker instanceof EntityPlayer
          ? DamageSource.func_76365_a((EntityPlayer) attacker)
          : DamageSource.func_76358_a(attacker);
    // Potion pass: the first live EntityPotion within e's box expanded by 4, 2, 4, with
    // func_70068_e under 16 and carrying e's instant harmful effect, yields an indirect source
    // with its func_85052_h as owner.
    for (EntityPotion p : e.field_70170_p.func_72872_a(EntityPotion.class,
        e.func_174813_aQ().func_72314_b(4, 2, 4)))
      if (!p.field_70128_L && p.func_70068_e(e) < 16)
        for (PotionEffect pe : PotionUtils.func_185189_a(p.func_184543_l()))
          if (instantHarm(pe.func_188419_a(), e))
            return DamageSource.func_76354_b(p, p.func_85052_h());
    return null;
  }

  /**
   * True for any effect with remaining duration that is one of the two MobEffects entries checked
   * here or e's instant harmful effect. Failing that, the synced POTION_COLOR is matched against
   * the precomputed mixed colors of those two entries, which covers effects missing from the
   * client's list.
   */
  private static boolean harmfulEffects(EntityLivingBase e) {
    for (PotionEffect pe : e.func_70651_bq()) {
      Potion p = pe.func_188419_a();
      if (pe.func_76459_b() > 0
          && (p == MobEffects.field_76436_u || p == MobEffects.field_82731_v
              || instantHarm(p, e)))
        return true;
    }
    int color = e.func_184212_Q().func_187225_a(POTION_COLOR);
    return color != 0
        && (effectColors(MobEffects.field_76436_u).contains(color)
            || effectColors(MobEffects.field_82731_v).contains(color));
  }

  /**
   * The effect chosen depends on e.func_70662_br(), the same choice instantHarm makes, so a color
   * that harms one kind of entity is ignored for the other.
   */
  static boolean harmfulInstantColor(EntityLivingBase e, int color) {
    return color != 0 && effectColors(
        e.func_70662_br() ? MobEffects.field_76432_h : MobEffects.field_76433_i).contains(color);
  }

  private static boolean instantHarm(Potion p, EntityLivingBase e) {
    return p == (e.func_70662_br() ? MobEffects.field_76432_h
        : MobEffects.field_76433_i);
  }

  /** Particle colors that can result from mixing the given effect with any other single effect. */
  private static java.util.Set<Integer> effectColors(Potion harmful) {
    java.util.Set<Integer> r = EFFECT_COLORS.get(harmful);
    if (r != null)
      return r;
    // Mixes harmful with every other registered Potion at amplifiers 0 to 3 each, giving 16 pairs
    // per potion, and collects each mixed color. The plain color of every other potion is then
    // removed so that a lone unrelated effect never matches. Harmful's own color is added for the
    // case where it is the only effect.
    r = new java.util.HashSet<>();
    for (Potion other : Potion.field_188414_b) {
      if (other == harmful)
        continue;
      for (int i = 0; i < 4; i++)
        for (int j = 0; j < 4; j++)
          r.add(PotionUtils.func_185181_a(java.util.Arrays.asList(
              new PotionEffect(harmful, 1, i), new PotionEffect(other, 1, j))));
    }
    for (Potion other : Potion.field_188414_b)
      if (other != harmful)
        r.remove(other.func_76401_j());
    r.add(harmful.func_76401_j());
    EFFECT_COLORS.put(harmful, r);
    return r;
  }

  /**
   * A cloud overlapping e's box counts only if it is live, not func_184497_n, and e's horizontal
   * position lies inside its func_184490_j radius; vertical distance is not checked. Dragon-breath
   * particles match at once; otherwise the cloud color goes through harmfulInstantColor.
   */
  private static boolean harmfulCloud(EntityLivingBase e) {
    for (EntityAreaEffectCloud c : e.field_70170_p.func_72872_a(
        EntityAreaEffectCloud.class, e.func_174813_aQ())) {
      double r = c.func_184490_j(), dx = e.field_70165_t - c.field_70165_t,
          dz = e.field_70161_v - c.field_70161_v;
      if (c.field_70128_L || c.func_184497_n() || dx * dx + dz * dz > r * r)
        continue;
      if (c.func_184493_l() == EnumParticleTypes.DRAGON_BREATH)
        return true;
      if (harmfulInstantColor(e, c.func_184492_k()))
        return true;
    }
    return false;
  }

  /**
   * A live falling block overlapping e's box grown by 0.15 counts only while its field_70181_x is
   * below -0.05, so resting or rising blocks are ignored.
   */
  private static boolean fallingBlock(EntityLivingBase e) {
    AxisAlignedBB b = e.func_174813_aQ().func_186662_g(0.15D);
    for (EntityFallingBlock f : e.field_70170_p.func_72872_a(
        EntityFallingBlock.class, b))
      if (!f.field_70128_L && f.field_70181_x < -0.05D
          && f.func_174813_aQ().func_72326_a(b))
        return true;
    return false;
  }

  /**
   * Each live EntityLightningBolt in the world's field_73007_j list covers a box 3 out on each
   * horizontal side, 3 below and 9 above it. Any overlap with e's box is a hit.
   */
  private static boolean nearLightning(EntityLivingBase e) {
    for (Entity w : e.field_70170_p.field_73007_j)
      if (w instanceof EntityLightningBolt && !w.field_70128_L
          && e.func_174813_aQ().func_72326_a(new AxisAlignedBB(w.field_70165_t - 3,
              w.field_70163_u - 3, w.field_70161_v - 3, w.field_70165_t + 3,
              w.field_70163_u + 9, w.field_70161_v + 3)))
        return true;
    return false;
  }

  /**
   * Scans block cells around e's box grown by 0.05, with x and z clamped to 1.5 of e's position
   * and at most four layers from the box bottom. For example, a box from x 10.2 to 10.8 grows to
   * 10.15 to 10.85 and covers only column 10.
   */
  private static boolean touchingCactus(EntityLivingBase e) {
    AxisAlignedBB box = e.func_174813_aQ().func_186662_g(0.05D);
    int minX = MathHelper.func_76128_c(Math.max(box.field_72340_a,
        e.field_70165_t - 1.5D)),
        maxX = MathHelper.func_76128_c(Math.min(box.field_72336_d,
            e.field_70165_t + 1.5D)),
        minY = MathHelper.func_76128_c(box.field_72338_b),
        maxY = Math.min(MathHelper.func_76128_c(box.field_72337_e), minY + 3),
        minZ = MathHelper.func_76128_c(Math.max(box.field_72339_c,
            e.field_70161_v - 1.5D)),
        maxZ = MathHelper.func_76128_c(Math.min(box.field_72334_f,
            e.field_70161_v + 1.5D));
    BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
    for (int x = minX; x <= maxX; x++)
      for (int y = minY; y <= maxY; y++)
        for (int z = minZ; z <= maxZ; z++) {
          p.func_181079_c(x, y, z);
          // func_175667_e is tested before the block state is read, so positions that fail it are
          // skipped.
          if (e.field_70170_p.func_175667_e(p)
              && e.field_70170_p.func_180495_p(p)
                  .func_177230_c() == Blocks.field_150434_aF)
            return true;
        }
    return false;
  }
}
