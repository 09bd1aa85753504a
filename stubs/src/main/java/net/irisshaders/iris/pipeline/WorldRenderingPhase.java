// Stand-in for Oculus (Iris API, stubs/): written from the mod's calls, not Oculus's code.
package net.irisshaders.iris.pipeline;

/** What the level frame is drawing; the stand-in's pipeline sets these. */
public enum WorldRenderingPhase {
    /**
     * Only four phases here; Iris has many more.
     */
    NONE,
    TERRAIN_SOLID,
    TERRAIN_TRANSLUCENT,
    PARTICLES
}
