// Stand-in for Embeddium (stubs/): written from the mod's calls, not Embeddium's code.
package me.jellysquid.mods.sodium.client.render.chunk.shader;

import org.joml.Matrix4fc;
import org.lwjgl.opengl.GL20;
import org.lwjgl.system.MemoryStack;

/** The chunk program's uniforms, set on the program while it is bound; the matrices' names are the program's. */
public class ChunkShaderInterface {
    /**
     * Embeddium's interface also binds the block and light textures and sets up fog, but this stub
     * sets only these three uniforms.
     */
    private final int modelView;
    private final int projection;
    private final int regionOffset;

    public ChunkShaderInterface(int program, String modelViewName, String projectionName) {
        modelView = GL20.glGetUniformLocation(program, modelViewName);
        projection = GL20.glGetUniformLocation(program, projectionName);
        regionOffset = GL20.glGetUniformLocation(program, "u_RegionOffset");
    }

    public void setProjectionMatrix(Matrix4fc matrix) {
        set(projection, matrix);
    }

    /** Mixins hook the call to this in DefaultChunkRenderer.render. */
    public void setModelViewMatrix(Matrix4fc matrix) {
        set(modelView, matrix);
    }

    /** The region's origin relative to the camera. */
    public void setRegionOffset(float x, float y, float z) {
        GL20.glUniform3f(regionOffset, x, y, z);
    }

    private static void set(int location, Matrix4fc matrix) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            GL20.glUniformMatrix4fv(location, false, matrix.get(stack.mallocFloat(16)));
        }
    }
}
