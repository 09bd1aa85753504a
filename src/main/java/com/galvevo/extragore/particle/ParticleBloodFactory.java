/*
 * Works out how much blood one damage event produces and how that blood looks. create reads the
 * entity's profile from BloodEntityConfig and scales it by the hit box extents, health and damage
 * through BloodHitScaling. It then rounds the exact count and builds the burst sizing, the
 * appearance and the spray emission from the same values into one Resolved. Callers can use
 * visibleFrom to drop hits beyond the hide distance before doing any of that work. prepare runs a
 * fixed sample hit through create and one emission sample, so the first real hit does not pay that
 * setup cost.
 */
package com.galvevo.extragore.particle;

import com.galvevo.extragore.ModConfigurationClient;
import com.galvevo.extragore.event.BloodDamageEvent;
import com.galvevo.extragore.event.BloodDamageKind;
import com.galvevo.extragore.event.BloodHitScaling;
import com.galvevo.extragore.event.BloodHitSpray;
import com.galvevo.extragore.json.BloodBrightnessMode;
import com.galvevo.extragore.json.BloodEntityConfig;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

/** Turns a blood damage event into the burst, appearance and emission the simulation spawns. */
public final class ParticleBloodFactory {
    /**
     * create builds all three parts from the same profile and scaling, so a Resolved always
     * describes one hit.
     */
    public record Resolved(ParticleBlood.Burst burst, ParticleBlood.Appearance appearance,
                           ParticleBlood.Emission emission) { }

    private ParticleBloodFactory() {}

    /**
     * A hit is visible when its body box lies within the LOD hide distance of the viewer; blood
     * spawned farther away would never be drawn.
     */
    public static boolean visibleFrom(BloodDamageEvent event, double x, double y, double z) {
        AABB box = event.context().bounds();
        // Distance to the nearest point of the box, so a hit on a large body counts from its
        // closest side.
        double dx = Math.max(0.0D, Math.max(box.f_82288_ - x, x - box.f_82291_));
        double dy = Math.max(0.0D, Math.max(box.f_82289_ - y, y - box.f_82292_));
        double dz = Math.max(0.0D, Math.max(box.f_82290_ - z, z - box.f_82293_));
        // The hide distance is read on every call, so a changed setting applies to the next hit,
        // and comparing squared lengths avoids a square root. Example: axis gaps of 3, 4 and 0
        // with hide 5 give 25 <= 25, which still counts as visible.
        double hide = ModConfigurationClient.LOD_HIDE_BLOCKS.get();
        return dx * dx + dy * dy + dz * dz <= hide * hide;
    }

    /** Returns null when the entity's profile and the hit scaling leave no visible blood. */
    public static Resolved create(BloodDamageEvent event) {
        BloodEntityConfig.Values values = BloodEntityConfig.getValues(event.entityType());
        AABB box = event.context().bounds();
        // The box extents on each axis enter the scaling together with the health left after the
        // hit, the maximum health and the damage.
        BloodHitScaling.Resolved scaled = BloodHitScaling.resolve(box.f_82291_ - box.f_82288_,
                box.f_82292_ - box.f_82289_, box.f_82293_ - box.f_82290_, values,
                event.postHitHealth(), event.maxHealth(), event.damage());
        // A null scaling means the profile leaves this hit without blood, so no burst is built.
        if (scaled == null) return null;
        // Rounded like the count everywhere else: 2.5 gives 3 particles, 0.49 none.
        int count = (int) Math.round(scaled.countExact());
        if (count <= 0) return null;
        ParticleBlood.Burst burst = new ParticleBlood.Burst(count, scaled.scaleMin(), scaled.scaleMax(),
                values.lifeMin(), values.lifeMax(), values.dripChance(), values.viscosity());
        // FULLBRIGHT is the only brightness mode that sets the flag; every other mode leaves the
        // blood lit by the world light.
        ParticleBlood.Appearance appearance = new ParticleBlood.Appearance(values.rgb(),
                values.brightness() == BloodBrightnessMode.FULLBRIGHT, values.groupId(), values.style(),
                values.amalgamation());
        // The spray reads the same scaled values as the burst, so its emission matches the
        // particle count.
        return new Resolved(burst, appearance, BloodHitSpray.create(event, scaled, values));
    }

    /**
     * Runs one resolve and one spray sample for a plain hit while shaders are prepared, so the
     * first real hit finds the scaling and spray settings built and their code loaded.
     */
    public static void prepare() {
        // A fixed sample event of kind IMPACT; the blood it resolves is never handed to the
        // simulation.
        BloodDamageEvent sample = new BloodDamageEvent(new ResourceLocation("minecraft", "overworld"),
                new ResourceLocation("minecraft", "player"), true, 0.0D, 1.08D, 0.0D, 0.0D, 0.0D, 1.0D,
                0.6F, 1.8F, 10.0F, 20.0F, 10.0F, BloodDamageKind.IMPACT, 0L);
        Resolved resolved = create(sample);
        // The sample goes into a throwaway Spawn that is then discarded, and a profile that yields
        // no blood skips the sample entirely.
        if (resolved != null) resolved.emission().sample(0, 1, new ParticleBlood.Spawn());
    }
}
