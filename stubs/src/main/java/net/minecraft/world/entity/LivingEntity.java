// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    public static final EntityDataAccessor<Float> DATA_HEALTH_ID = new EntityDataAccessor<>(9);

    private final Map<Attribute, AttributeInstance> attributes = new LinkedHashMap<>();
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    protected float absorptionAmount;
    /**
     * Nothing here sets this, so climbing is always false, where Minecraft checks the block at the
     * entity's feet for ladders, vines and the like.
     */
    protected boolean onClimbable;
    /**
     * Nothing here sets this either, and the blocking check reads it for any source, where
     * Minecraft blocks only sources in front of the entity and not ones that pierce shields.
     */
    protected boolean blocking;

    public float f_20883_;

    public LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        // Every living entity gets these four at their default bases; Minecraft gives each entity
        // type its own list and bases, for example a player's base attack damage of 1, not 2.
        for (Attribute attribute : List.of(Attributes.MAX_HEALTH, Attributes.f_22281_, Attributes.ARMOR, Attributes.f_22285_))
            attributes.put(attribute, new AttributeInstance(attribute, instance -> {}));
        entityData.set(DATA_HEALTH_ID, (float) m_21133_(Attributes.MAX_HEALTH));
    }

    public float m_21223_() { return entityData.get(DATA_HEALTH_ID); }

    /** Stores the health, held to 0..max health. */
    public void setHealth(float health) { entityData.set(DATA_HEALTH_ID, Math.max(0.0F, Math.min(m_21233_(), health))); }

    /** Event 3 is the death: the health drops to 0. */
    @Override
    public void handleEntityEvent(byte id) {
        if (id == 3) setHealth(0.0F);
        else super.handleEntityEvent(id);
    }

    public float m_21233_() { return (float) m_21133_(Attributes.MAX_HEALTH); }

    @Override
    public boolean m_6084_() { return super.m_6084_() && m_21223_() > 0.0F; }

    @Nullable
    public AttributeInstance m_21051_(Attribute attribute) { return attributes.get(attribute); }

    public double m_21133_(Attribute attribute) {
        AttributeInstance instance = attributes.get(attribute);
        if (instance == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
        return instance.m_22135_();
    }

    public int m_21230_() { return (int) Math.floor(m_21133_(Attributes.ARMOR)); }

    public float m_6103_() { return absorptionAmount; }

    public Collection<MobEffectInstance> m_21220_() { return activeEffects.values(); }

    public boolean m_21023_(MobEffect effect) { return activeEffects.containsKey(effect); }

    @Nullable
    public MobEffectInstance m_21124_(MobEffect effect) { return activeEffects.get(effect); }

    public ItemStack m_6844_(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.f_41583_); }

    public ItemStack m_21205_() { return m_6844_(EquipmentSlot.MAINHAND); }

    public Iterable<ItemStack> m_6168_() {
        return List.of(m_6844_(EquipmentSlot.FEET), m_6844_(EquipmentSlot.LEGS), m_6844_(EquipmentSlot.CHEST), m_6844_(EquipmentSlot.HEAD));
    }

    public MobType m_6336_() { return MobType.f_21640_; }

    public boolean m_6147_() { return onClimbable; }

    /** True while a shield is raised. */
    public boolean m_21275_(DamageSource source) { return blocking; }

    protected Map<Attribute, AttributeInstance> attributes() { return attributes; }
}
