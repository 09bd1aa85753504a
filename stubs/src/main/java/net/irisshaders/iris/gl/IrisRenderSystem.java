// Stand-in for Oculus (Iris API, stubs/): written from the mod's calls, not Oculus's code.
package net.irisshaders.iris.gl;

import java.util.Arrays;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL33;

/** Texture and sampler binds by unit; samplers keeps the sampler bound to each unit. */
public class IrisRenderSystem {
    /** GL 3.3 guarantees at least 48 combined texture units. */
    private static int[] samplers = new int[48];

    /** Binds without changing the active unit. */
    public static void bindTextureToUnit(int target, int unit, int texture) {
        int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
        GL11.glBindTexture(target, texture);
        GL13.glActiveTexture(active);
    }

    public static void bindSamplerToUnit(int unit, int sampler) {
        GL33.glBindSampler(unit, sampler);
        samplers[unit] = sampler;
    }

    public static void unbindAllSamplers() {
        for (int unit = 0; unit < samplers.length; unit++) {
            if (samplers[unit] != 0) GL33.glBindSampler(unit, 0);
        }
        Arrays.fill(samplers, 0);
    }
}
