// Stand-in for Oculus (Iris API, stubs/): written from the mod's calls, not Oculus's code.
package net.irisshaders.iris.gl.program;

import org.lwjgl.opengl.GL20;

/** A linked GL program. */
public class Program {
    private final int programId;

    public Program(int programId) {
        this.programId = programId;
    }

    public int getProgramId() {
        return programId;
    }

    public void destroyInternal() {
        GL20.glDeleteProgram(programId);
    }
}
