// Stand-in for Oculus (Iris API, stubs/): written from the mod's calls, not Oculus's code.
package net.irisshaders.iris.shadows;

import net.irisshaders.iris.targets.DepthTexture;

public class ShadowRenderTargets {
    private final DepthTexture depthTexture;
    private final DepthTexture noTranslucents;

    public ShadowRenderTargets(DepthTexture depthTexture, DepthTexture noTranslucents) {
        this.depthTexture = depthTexture;
        this.noTranslucents = noTranslucents;
    }

    public DepthTexture getDepthTexture() {
        return depthTexture;
    }

    public DepthTexture getDepthTextureNoTranslucents() {
        return noTranslucents;
    }
}
