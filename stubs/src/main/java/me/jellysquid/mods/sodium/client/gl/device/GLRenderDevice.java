// Stand-in for Embeddium (stubs/): written from the mod's calls, not Embeddium's code.
package me.jellysquid.mods.sodium.client.gl.device;

import me.jellysquid.mods.sodium.client.gl.tessellation.GlIndexType;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL32;

/** Embeddium's render device: command lists that issue their commands at once on the current context. */
public class GLRenderDevice {
    public static CommandList createCommandList() {
        return tessellation -> {
            tessellation.bind();
            return new DrawCommandList() {
                @Override
                public void multiDrawElementsBaseVertex(MultiDrawBatch batch, GlIndexType indexType) {
                    GL32.glMultiDrawElementsBaseVertex(GL11.GL_TRIANGLES, batch.elementCounts(), indexType.getFormatId(),
                            batch.elementPointers(), batch.baseVertices());
                }

                @Override
                public void close() {
                    GL30.glBindVertexArray(0);
                }
            };
        };
    }
}
