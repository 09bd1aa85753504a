// Stand-in for Embeddium (stubs/): written from the mod's calls, not Embeddium's code.
package me.jellysquid.mods.sodium.client.render.chunk;

import org.joml.Matrix4fc;

public record ChunkRenderMatrices(Matrix4fc projection, Matrix4fc modelView) {
}
