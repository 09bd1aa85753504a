// Stand-in for Embeddium (stubs/): written from the mod's calls, not Embeddium's code.
package me.jellysquid.mods.sodium.client.render.chunk.region;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import me.jellysquid.mods.sodium.client.gl.tessellation.GlTessellation;
import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;
import me.jellysquid.mods.sodium.client.render.chunk.data.BuiltSectionMeshParts;
import me.jellysquid.mods.sodium.client.render.chunk.data.SectionRenderDataStorage;
import me.jellysquid.mods.sodium.client.render.chunk.data.SectionRenderDataUnsafe;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;

import org.lwjgl.opengl.GL15;
import org.lwjgl.system.MemoryUtil;

/**
 * 8x4x8 sections (128x64x128 blocks) drawn together; x, y, z are region coordinates. Per pass, the
 * meshes of its sections lie one after another in one vertex buffer, and the pass's storage holds
 * where each section's vertices start.
 */
public class RenderRegion {
    private final int x;
    private final int y;
    private final int z;
    private final RenderSection[] sections = new RenderSection[256];
    private final Map<TerrainRenderPass, Arena> arenas = new HashMap<>();

    /** One pass's meshes by section index, their vertex buffer, vertex array and draw data. */
    private static final class Arena {
        final Map<Integer, BuiltSectionMeshParts> meshes = new TreeMap<>();
        final SectionRenderDataStorage storage = new SectionRenderDataStorage();
        final int vertexBuffer = GL15.glGenBuffers();
        GlTessellation tessellation;
    }

    public RenderRegion(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getOriginX() {
        return x << 7;
    }

    public int getOriginY() {
        return y << 6;
    }

    public int getOriginZ() {
        return z << 7;
    }

    /** The section at a local index, or null. */
    public RenderSection getSection(int index) {
        return sections[index];
    }

    void setSection(int index, RenderSection section) {
        sections[index] = section;
    }

    /** The pass's per-section draw data, or null when the region has none for it. */
    public SectionRenderDataStorage getStorage(TerrainRenderPass pass) {
        Arena arena = arenas.get(pass);
        return arena == null ? null : arena.storage;
    }

    /** The vertex array the pass's sections are drawn from, or null when the region has none for it. */
    public GlTessellation getTessellation(TerrainRenderPass pass) {
        Arena arena = arenas.get(pass);
        return arena == null ? null : arena.tessellation;
    }

    /** Replaces the pass's meshes of these sections (a null mesh removes it), then uploads the pass's vertices again. */
    void upload(TerrainRenderPass pass, Map<Integer, BuiltSectionMeshParts> changed, int stride, int indexBuffer) {
        Arena arena = arenas.computeIfAbsent(pass, ignored -> new Arena());
        changed.forEach((section, mesh) -> {
            BuiltSectionMeshParts old = mesh == null ? arena.meshes.remove(section) : arena.meshes.put(section, mesh);
            if (old != null) old.getVertexData().free();
            SectionRenderDataUnsafe.set(arena.storage.getDataPointer(section), 0, 0);
        });
        int bytes = 0;
        for (BuiltSectionMeshParts mesh : arena.meshes.values()) bytes += mesh.getVertexData().getDirectBuffer().remaining();
        ByteBuffer all = MemoryUtil.memAlloc(Math.max(bytes, 1));
        for (Map.Entry<Integer, BuiltSectionMeshParts> entry : arena.meshes.entrySet()) {
            ByteBuffer vertices = entry.getValue().getVertexData().getDirectBuffer();
            SectionRenderDataUnsafe.set(arena.storage.getDataPointer(entry.getKey()), all.position() / stride,
                    vertices.remaining() / stride);
            all.put(vertices.duplicate());
        }
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, arena.vertexBuffer);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, all.flip(), GL15.GL_STATIC_DRAW);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        MemoryUtil.memFree(all);
        if (arena.tessellation == null) arena.tessellation = new GlTessellation(arena.vertexBuffer, stride, indexBuffer);
    }

    void delete() {
        for (Arena arena : arenas.values()) {
            arena.meshes.values().forEach(mesh -> mesh.getVertexData().free());
            arena.storage.delete();
            if (arena.tessellation != null) arena.tessellation.delete();
            GL15.glDeleteBuffers(arena.vertexBuffer);
        }
        arenas.clear();
    }
}
