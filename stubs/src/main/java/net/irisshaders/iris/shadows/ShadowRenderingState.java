// Stand-in for Oculus (Iris API, stubs/): written from the mod's calls, not Oculus's code.
package net.irisshaders.iris.shadows;

public class ShadowRenderingState {
    private static boolean renderingShadows;

    public static boolean areShadowsCurrentlyBeingRendered() {
        return renderingShadows;
    }
}
