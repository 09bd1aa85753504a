/*
 * Reads and overwrites the binding field of GlStateManager's nested TextureState class through a
 * generated getter and setter.
 */
package com.galvevo.extragore.mixin.compatibility.oculus;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "com.mojang.blaze3d.platform.GlStateManager$TextureState")
public interface NativeTextureCacheAccessor {
    @Accessor("binding")
    int binding();

    @Accessor("binding")
    void binding(int binding);
}
