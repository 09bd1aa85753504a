// Stand-in for Oculus (Iris API, stubs/): written from the mod's calls, not Oculus's code.
package net.irisshaders.iris.gl.program;

import com.google.common.collect.ImmutableSet;

/** Builds a GL program from a pack's sources; program is its GL id. */
public class ProgramBuilder {
    private final int program;

    private ProgramBuilder(int program) {
        this.program = program;
    }

    /** Not stood in: Oculus's shader preprocessing and compiling cannot be had here. */
    public static ProgramBuilder begin(String name, String vertexSource, String geometrySource, String fragmentSource,
            ImmutableSet<Integer> reservedTextureUnits) {
        throw new UnsupportedOperationException("Oculus program building is not part of the stand-in");
    }
}
