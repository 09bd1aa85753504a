/*
 * Snapshots the GL program, vertex array, array buffer, active texture unit and the 2D texture
 * bound on the first N units, then puts them back after an instanced draw. restore uses the unit
 * count from the last capture.
 */
package com.galvevo.extragore.particle.render.buffer;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.ProgramManager;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/** Saves and restores program, vertex array, array buffer and texture units around one instanced draw. */
final class BloodAirDrawState {
    private final int[] textures = new int[12];
    private int vertexArray;
    private int arrayBuffer;
    private int program;
    private int activeTexture;
    private int textureUnits;

    /**
     * units must be 0 to 12, the size of textures. Each unit is made active to read its binding,
     * then the original active unit is selected again.
     */
    void capture(int units) {
        if (units < 0 || units > textures.length)
            throw new IllegalArgumentException("Invalid air shader texture count");
        vertexArray = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        arrayBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        textureUnits = units;
        for (int unit = 0; unit < textureUnits; ++unit) {
            GlStateManager._activeTexture(GL13.GL_TEXTURE0 + unit);
            textures[unit] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        }
        GlStateManager._activeTexture(activeTexture);
    }

    void restore() {
        // The saved program goes back through ProgramManager.m_85578_. The active unit is restored
        // last, so later binds target the caller's unit.
        ProgramManager.m_85578_(program);
        GL30.glBindVertexArray(vertexArray);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, arrayBuffer);
        for (int unit = 0; unit < textureUnits; ++unit) {
            GlStateManager._activeTexture(GL13.GL_TEXTURE0 + unit);
            GlStateManager._bindTexture(textures[unit]);
        }
        GlStateManager._activeTexture(activeTexture);
    }

    long heapBytes() {
        // Twelve ints of four bytes each, 48 bytes.
        return textures.length * 4L;
    }
}
