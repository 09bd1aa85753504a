// Stand-in for Embeddium (stubs/): written from the mod's calls, not Embeddium's code.
package me.jellysquid.mods.sodium.client.render;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.PoseStack;

import me.jellysquid.mods.sodium.client.gl.device.CommandList;
import me.jellysquid.mods.sodium.client.gl.device.GLRenderDevice;
import me.jellysquid.mods.sodium.client.render.chunk.ChunkRenderMatrices;
import me.jellysquid.mods.sodium.client.render.chunk.DefaultChunkRenderer;
import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;
import me.jellysquid.mods.sodium.client.render.chunk.compile.ChunkBuildBuffers;
import me.jellysquid.mods.sodium.client.render.chunk.compile.ChunkBuildOutput;
import me.jellysquid.mods.sodium.client.render.chunk.data.BuiltSectionMeshParts;
import me.jellysquid.mods.sodium.client.render.chunk.lists.ChunkRenderList;
import me.jellysquid.mods.sodium.client.render.chunk.region.RenderRegion;
import me.jellysquid.mods.sodium.client.render.chunk.region.RenderRegionManager;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.DefaultTerrainRenderPasses;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.material.DefaultMaterials;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.material.Material;
import me.jellysquid.mods.sodium.client.render.chunk.vertex.format.ChunkMeshFormats;
import me.jellysquid.mods.sodium.client.render.chunk.vertex.format.ChunkVertexEncoder;
import me.jellysquid.mods.sodium.client.render.viewport.CameraTransform;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;

import org.joml.Matrix4f;

/**
 * Embeddium's level renderer, to which the level renderer hands its chunk layers. The sections
 * around the camera's section (as many as the vanilla stand-in keeps) are built into the compact
 * vertex format, each pass's mesh through ChunkBuildBuffers.createMesh, and uploaded region by
 * region through RenderRegionManager.uploadMeshes; a layer is drawn through the default chunk
 * renderer, regions and their sections near to far (the translucent pass reverses both). Plain: no
 * occlusion or frustum culling, no build threads, no quad sorting, one slice a section.
 */
public class SodiumWorldRenderer {
    private static final int RADIUS = 2;
    private static SodiumWorldRenderer instance;

    private final DefaultChunkRenderer chunkRenderer = new DefaultChunkRenderer(ChunkMeshFormats.COMPACT);
    private final RenderRegionManager regions = new RenderRegionManager(ChunkMeshFormats.COMPACT);
    private final CommandList commandList = GLRenderDevice.createCommandList();
    private final List<RenderSection> sections = new ArrayList<>();
    private final Map<RenderSection, RenderRegion> sectionRegions = new LinkedHashMap<>();
    @Nullable
    private ClientLevel builtLevel;
    @Nullable
    private BlockPos builtCenter;
    private boolean dirty = true;

    public SodiumWorldRenderer() {
        instance = this;
    }

    /** The level renderer's, made with it. */
    public static SodiumWorldRenderer instance() {
        return instance;
    }

    /** Every section is built again on the next frame, from new regions. */
    public void reload() {
        clear();
        dirty = true;
    }

    private void clear() {
        regions.delete();
        sections.clear();
        sectionRegions.clear();
    }

    /** The sections holding this block are built again (the stand-in builds all of them again). */
    public void scheduleRebuildForBlockArea(BlockPos pos) {
        dirty = true;
    }

    /** Draws one chunk layer of the level (solid or translucent) from the camera at (x, y, z). */
    public void drawChunkLayer(RenderType layer, PoseStack pose, double x, double y, double z, Matrix4f projection) {
        Minecraft minecraft = Minecraft.m_91087_();
        update(minecraft.f_91073_, x, y, z);
        boolean translucent = layer == RenderType.m_110466_();
        TerrainRenderPass pass = translucent ? DefaultTerrainRenderPasses.TRANSLUCENT : DefaultTerrainRenderPasses.SOLID;
        // The translucent layer's output: the Fabulous translucent target while it exists.
        RenderTarget target = translucent ? minecraft.f_91060_.m_109828_() : null;
        if (target != null) target.m_83947_(false);
        List<ChunkRenderList> lists = renderLists(x, y, z);
        List<ChunkRenderList> farToNear = new ArrayList<>(lists);
        Collections.reverse(farToNear);
        chunkRenderer.render(new ChunkRenderMatrices(projection, pose.m_85850_().m_252922_()), commandList,
                reverse -> (reverse ? farToNear : lists).iterator(), pass, new CameraTransform(x, y, z));
        if (target != null) minecraft.m_91385_().m_83947_(false);
    }

    /** One list a region, regions and their sections ordered near to far. */
    private List<ChunkRenderList> renderLists(double x, double y, double z) {
        Map<RenderRegion, ChunkRenderList> lists = new LinkedHashMap<>();
        List<RenderSection> order = new ArrayList<>(sections);
        order.sort(Comparator.comparingDouble(section -> distance(section, x, y, z)));
        for (RenderSection section : order) {
            RenderRegion region = sectionRegions.get(section);
            lists.computeIfAbsent(region, ChunkRenderList::new).add(section);
        }
        return new ArrayList<>(lists.values());
    }

    private static double distance(RenderSection section, double x, double y, double z) {
        double dx = (section.getChunkX() << 4) + 8 - x, dy = (section.getChunkY() << 4) + 8 - y, dz = (section.getChunkZ() << 4) + 8 - z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** Builds and uploads the sections around the camera when blocks, level or camera section changed. */
    private void update(@Nullable ClientLevel level, double x, double y, double z) {
        BlockPos center = new BlockPos((int) Math.floor(x) >> 4, (int) Math.floor(y) >> 4, (int) Math.floor(z) >> 4);
        if (!dirty && level == builtLevel && center.equals(builtCenter)) return;
        clear();
        dirty = false;
        builtLevel = level;
        builtCenter = center;
        if (level == null) return;
        Map<RenderRegion, List<ChunkBuildOutput>> built = new LinkedHashMap<>();
        for (int sx = center.m_123341_() - RADIUS; sx <= center.m_123341_() + RADIUS; sx++) {
            for (int sz = center.m_123343_() - RADIUS; sz <= center.m_123343_() + RADIUS; sz++) {
                if (!level.m_46749_(new BlockPos(sx << 4, 0, sz << 4))) continue;
                for (int sy = center.m_123342_() - RADIUS; sy <= center.m_123342_() + RADIUS; sy++) {
                    ChunkBuildOutput output = build(level, new RenderSection(sx, sy, sz));
                    if (output == null) continue;
                    RenderRegion region = regions.createForChunk(sx, sy, sz);
                    built.computeIfAbsent(region, ignored -> new ArrayList<>()).add(output);
                    sections.add(output.render);
                    sectionRegions.put(output.render, region);
                }
            }
        }
        built.forEach((region, outputs) -> regions.uploadMeshes(commandList, region, outputs));
    }

    /** One section's meshes, or null when it has no faces in any pass. */
    @Nullable
    private static ChunkBuildOutput build(ClientLevel level, RenderSection section) {
        ChunkBuildBuffers buffers = new ChunkBuildBuffers(ChunkMeshFormats.COMPACT);
        ChunkVertexEncoder.Vertex vertex = new ChunkVertexEncoder.Vertex();
        Map<TerrainRenderPass, BuiltSectionMeshParts> meshes = new LinkedHashMap<>();
        try {
            for (Material material : List.of(DefaultMaterials.SOLID, DefaultMaterials.TRANSLUCENT)) {
                TerrainRenderPass pass = material.pass;
                LevelRenderer.sectionFaces(level, section.getChunkX() << 4, section.getChunkY() << 4, section.getChunkZ() << 4,
                        material == DefaultMaterials.TRANSLUCENT, (x, y, z, argb, normalX, normalY, normalZ) -> {
                            vertex.x = x;
                            vertex.y = y;
                            vertex.z = z;
                            vertex.color = argb & 0xFF00FF00 | argb >> 16 & 255 | (argb & 255) << 16;
                            buffers.push(material, vertex, section.getSectionIndex());
                        });
                BuiltSectionMeshParts mesh = buffers.createMesh(pass);
                if (mesh != null) meshes.put(pass, mesh);
            }
        } finally {
            buffers.destroy();
        }
        return meshes.isEmpty() ? null : new ChunkBuildOutput(section, meshes);
    }
}
