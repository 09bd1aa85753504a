// Stand-in for Oculus (Iris API, stubs/): written from the mod's calls, not Oculus's code.
package net.irisshaders.iris.targets;

/** The pipeline's main depth textures (read by reflection). */
public class RenderTargets {
    private final DepthTexture depthTexture;
    private final DepthTexture noTranslucents;

    public RenderTargets(DepthTexture depthTexture, DepthTexture noTranslucents) {
        this.depthTexture = depthTexture;
        this.noTranslucents = noTranslucents;
    }

    public int getDepthTexture() {
        return depthTexture.getTextureId();
    }

    public DepthTexture getDepthTextureNoTranslucents() {
        return noTranslucents;
    }
}
