// Stand-in for Oculus (Iris API, stubs/): written from the mod's calls, not Oculus's code.
package net.irisshaders.iris.shadows;

/** Whether the shadow pass is being rendered; the pipeline sets it around its shadow pass. */
public class ShadowRenderingState {
    private static boolean renderingShadows;

    public static boolean areShadowsCurrentlyBeingRendered() {
        return renderingShadows;
    }

    public static void setRenderingShadows(boolean rendering) {
        renderingShadows = rendering;
    }
}
