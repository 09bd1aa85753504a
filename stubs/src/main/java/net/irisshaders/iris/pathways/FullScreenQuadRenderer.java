// Stand-in for Oculus (Iris API, stubs/): written from the mod's calls, not Oculus's code.
package net.irisshaders.iris.pathways;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

public class FullScreenQuadRenderer {
    public static final FullScreenQuadRenderer INSTANCE = new FullScreenQuadRenderer();
    private int vertexArray;

    /**
     * Draws a quad over the unit square: position (x, y, 0) in attribute 0, texture coordinates
     * in attribute 1. The caller's vertex array stays bound afterwards.
     */
    public void renderQuad() {
        int previous = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        if (vertexArray == 0) {
            int array = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
            vertexArray = GL30.glGenVertexArrays();
            GL30.glBindVertexArray(vertexArray);
            int buffer = GL15.glGenBuffers();
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, buffer);
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, new float[] {
                    0, 0, 0, 0, 0,  1, 0, 0, 1, 0,  0, 1, 0, 0, 1,  1, 1, 0, 1, 1}, GL15.GL_STATIC_DRAW);
            GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 20, 0L);
            GL20.glVertexAttribPointer(1, 2, GL11.GL_FLOAT, false, 20, 12L);
            GL20.glEnableVertexAttribArray(0);
            GL20.glEnableVertexAttribArray(1);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, array);
        }
        GL30.glBindVertexArray(vertexArray);
        GL11.glDrawArrays(GL11.GL_TRIANGLE_STRIP, 0, 4);
        GL30.glBindVertexArray(previous);
    }
}
