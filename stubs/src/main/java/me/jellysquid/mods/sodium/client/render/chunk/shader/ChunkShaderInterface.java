// Stand-in for Embeddium (stubs/): written from the mod's calls, not Embeddium's code.
package me.jellysquid.mods.sodium.client.render.chunk.shader;

import org.joml.Matrix4fc;

/** The chunk program's uniforms; the stand-in has no chunk program to send them to. */
public class ChunkShaderInterface {
    /** Mixins hook the call to this in DefaultChunkRenderer.render. */
    public void setModelViewMatrix(Matrix4fc matrix) {
    }
}
