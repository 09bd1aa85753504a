// Stand-in for Oculus (Iris API, stubs/): written from the mod's calls, not Oculus's code.
package net.irisshaders.iris.gl.program;

import com.google.common.collect.ImmutableSet;

import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL32;

/**
 * Builds a GL program from a pack's sources; program is its GL id, made when the build begins. The
 * sources are compiled as they are (the stand-in pack is written in the form Oculus gives its
 * programs), the vertex inputs get their fixed locations, and the shaders stay attached.
 */
public class ProgramBuilder {
    /** Vertex inputs and their locations: the entity and particle layout, then the chunk layout. */
    private static final String[] INPUTS = {"iris_Position", "iris_UV0", "iris_Color", "iris_UV2", "a_PosId", "a_Color"};
    private static final int[] LOCATIONS = {0, 1, 2, 3, 0, 1};

    private final String name;
    private final int program;

    private ProgramBuilder(String name, int program) {
        this.name = name;
        this.program = program;
    }

    /** Not stood in: the reserved texture units; the stand-in's passes bind their own. */
    public static ProgramBuilder begin(String name, String vertexSource, String geometrySource, String fragmentSource,
            ImmutableSet<Integer> reservedTextureUnits) {
        int program = GL20.glCreateProgram();
        attach(program, name, GL20.GL_VERTEX_SHADER, vertexSource);
        if (geometrySource != null) attach(program, name, GL32.GL_GEOMETRY_SHADER, geometrySource);
        attach(program, name, GL20.GL_FRAGMENT_SHADER, fragmentSource);
        for (int i = 0; i < INPUTS.length; i++) GL20.glBindAttribLocation(program, LOCATIONS[i], INPUTS[i]);
        return new ProgramBuilder(name, program);
    }

    public Program build() {
        GL20.glLinkProgram(program);
        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == 0) {
            String log = GL20.glGetProgramInfoLog(program);
            GL20.glDeleteProgram(program);
            throw new IllegalStateException("Shader pack program " + name + " did not link: " + log);
        }
        return new Program(program);
    }

    private static void attach(int program, String name, int type, String source) {
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == 0) {
            String log = GL20.glGetShaderInfoLog(shader);
            GL20.glDeleteShader(shader);
            GL20.glDeleteProgram(program);
            // A failed compile throws IllegalStateException here, unlike Iris, which reports it
            // with its own ShaderCompileException.
            throw new IllegalStateException("Shader pack program " + name + " did not compile: " + log);
        }
        GL20.glAttachShader(program, shader);
        // Freed with the program; attached shaders are what the mod reads the sources back from.
        GL20.glDeleteShader(shader);
    }
}
