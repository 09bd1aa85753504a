// Stand-in for Oculus (Iris API, stubs/): written from the mod's calls, not Oculus's code.
package net.irisshaders.iris.mixin;

import com.mojang.blaze3d.platform.GlStateManager;

/** Reads GlStateManager's private per-unit texture cache (Oculus does this with a mixin accessor). */
public interface GlStateManagerAccessor {
    static GlStateManager.TextureState[] getTEXTURES() {
        try {
            var field = GlStateManager.class.getDeclaredField("TEXTURES");
            field.setAccessible(true);
            return (GlStateManager.TextureState[]) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
