/*
 * Mixin accessor for the static DATA_HEALTH_ID synced data key of LivingEntity. The body runs only
 * if Mixin did not replace it, and then it throws.
 */
package com.galvevo.extragore.mixin.damage;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LivingEntity.class)
public interface LivingEntityHealthAccessor {
    @Accessor("DATA_HEALTH_ID")
    static EntityDataAccessor<Float> healthAccessor() {
        throw new AssertionError("Client health accessor was not transformed");
    }
}
