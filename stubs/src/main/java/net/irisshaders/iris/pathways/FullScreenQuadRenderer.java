// Stand-in for Oculus (Iris API, stubs/): written from the mod's calls, not Oculus's code.
package net.irisshaders.iris.pathways;

public class FullScreenQuadRenderer {
    public static final FullScreenQuadRenderer INSTANCE = new FullScreenQuadRenderer();

    /** Not stood in: Oculus's quad buffers and vertex layout cannot be had here. */
    public void renderQuad() {
        throw new UnsupportedOperationException("The Oculus full-screen quad is not part of the stand-in");
    }
}
