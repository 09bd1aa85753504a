// Stand-in for Oculus (Iris API, stubs/): written from the mod's calls, not Oculus's code.
package net.irisshaders.iris.pipeline;

public enum WorldRenderingPhase {
    NONE,
    PARTICLES
}
