// Stand-in for Embeddium (stubs/): written from the mod's calls, not Embeddium's code.
package me.jellysquid.mods.sodium.client.render.chunk.shader;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/** The chunk program's uniforms. */
public class ChunkShaderInterface {
    private final Matrix4f projection = new Matrix4f();
    private final Matrix4f modelView = new Matrix4f();

    public void setProjectionMatrix(Matrix4fc matrix) {
        projection.set(matrix);
    }

    public void setModelViewMatrix(Matrix4fc matrix) {
        modelView.set(matrix);
    }
}
