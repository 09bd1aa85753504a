// Stand-in for Oculus (Iris API, stubs/): written from the mod's calls, not Oculus's code.
package net.irisshaders.iris.shaderpack.programs;

import java.util.Optional;

/** One program of a pack, by name, with its GLSL sources (null when the pack has none). */
public class ProgramSource {
    private final String name;
    private final String vertexSource;
    private final String geometrySource;
    private final String fragmentSource;

    public ProgramSource(String name, String vertexSource, String geometrySource, String fragmentSource) {
        this.name = name;
        this.vertexSource = vertexSource;
        this.geometrySource = geometrySource;
        this.fragmentSource = fragmentSource;
    }

    public String getName() {
        return name;
    }

    public Optional<String> getVertexSource() {
        return Optional.ofNullable(vertexSource);
    }

    public Optional<String> getGeometrySource() {
        return Optional.ofNullable(geometrySource);
    }

    public Optional<String> getFragmentSource() {
        return Optional.ofNullable(fragmentSource);
    }

    /** A program can be built only from both a vertex and a fragment source. */
    public boolean isValid() {
        return vertexSource != null && fragmentSource != null;
    }
}
