// Stand-in for Embeddium (stubs/): written from the mod's calls, not Embeddium's code.
package me.jellysquid.mods.sodium.client.gl.tessellation;

import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * A vertex array over one vertex buffer in the compact chunk format (see ChunkMeshFormats) and the
 * shared quad index buffer: attribute 0 is the position and section id as four unsigned shorts,
 * attribute 1 the colour as four normalized bytes.
 */
public class GlTessellation {
    private final int vertexArray;

    public GlTessellation(int vertexBuffer, int stride, int indexBuffer) {
        vertexArray = GL30.glGenVertexArrays();
        GL30.glBindVertexArray(vertexArray);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vertexBuffer);
        GL20.glEnableVertexAttribArray(0);
        GL30.glVertexAttribIPointer(0, 4, GL20.GL_UNSIGNED_SHORT, stride, 0L);
        GL20.glEnableVertexAttribArray(1);
        GL20.glVertexAttribPointer(1, 4, GL20.GL_UNSIGNED_BYTE, true, stride, 8L);
        GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
        GL30.glBindVertexArray(0);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
    }

    public void bind() {
        GL30.glBindVertexArray(vertexArray);
    }

    public void delete() {
        GL30.glDeleteVertexArrays(vertexArray);
    }
}
