// Stand-in for Embeddium (stubs/): written from the mod's calls, not Embeddium's code.
package me.jellysquid.mods.sodium.client.render.chunk;

import java.util.Iterator;

import me.jellysquid.mods.sodium.client.gl.device.CommandList;
import me.jellysquid.mods.sodium.client.gl.device.DrawCommandList;
import me.jellysquid.mods.sodium.client.gl.device.MultiDrawBatch;
import me.jellysquid.mods.sodium.client.gl.tessellation.GlIndexType;
import me.jellysquid.mods.sodium.client.gl.tessellation.GlTessellation;
import me.jellysquid.mods.sodium.client.render.chunk.data.SectionRenderDataStorage;
import me.jellysquid.mods.sodium.client.render.chunk.data.SectionRenderDataUnsafe;
import me.jellysquid.mods.sodium.client.render.chunk.lists.ChunkRenderList;
import me.jellysquid.mods.sodium.client.render.chunk.lists.ChunkRenderListIterable;
import me.jellysquid.mods.sodium.client.render.chunk.region.RenderRegion;
import me.jellysquid.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import me.jellysquid.mods.sodium.client.render.chunk.vertex.format.ChunkVertexType;
import me.jellysquid.mods.sodium.client.render.viewport.CameraTransform;
import me.jellysquid.mods.sodium.client.util.iterator.ByteIterator;

/**
 * Draws a pass region by region: the region's offset from the camera is set, the sections of the
 * region that hold geometry in the pass go into one batch, and the batch is drawn with one command.
 * The mod's mixins hook render, fillCommandBuffer and executeDrawBatch.
 */
public class DefaultChunkRenderer extends ShaderChunkRenderer {
    private final MultiDrawBatch batch = new MultiDrawBatch();

    public DefaultChunkRenderer(ChunkVertexType vertexType) {
        super(vertexType);
    }

    public void render(ChunkRenderMatrices matrices, CommandList commandList, ChunkRenderListIterable renderLists, TerrainRenderPass renderPass,
            CameraTransform camera) {
        super.begin(renderPass);
        shader.setProjectionMatrix(matrices.projection());
        shader.setModelViewMatrix(matrices.modelView());
        Iterator<ChunkRenderList> lists = renderLists.iterator(renderPass.isReverseOrder());
        while (lists.hasNext()) {
            ChunkRenderList list = lists.next();
            RenderRegion region = list.getRegion();
            SectionRenderDataStorage storage = region.getStorage(renderPass);
            if (storage == null) continue;
            fillCommandBuffer(batch, region, storage, list, camera, renderPass, true);
            if (batch.isEmpty()) continue;
            shader.setRegionOffset((float) (region.getOriginX() - camera.x), (float) (region.getOriginY() - camera.y),
                    (float) (region.getOriginZ() - camera.z));
            executeDrawBatch(commandList, region.getTessellation(renderPass), batch);
        }
        super.end(renderPass);
    }

    /** Puts the list's sections whose slice mask is not empty into the batch. */
    private static void fillCommandBuffer(MultiDrawBatch batch, RenderRegion region, SectionRenderDataStorage storage, ChunkRenderList list,
            CameraTransform camera, TerrainRenderPass pass, boolean useBlockFaceCulling) {
        batch.clear();
        ByteIterator sections = list.sectionsWithGeometryIterator(pass.isReverseOrder());
        if (sections == null) return;
        while (sections.hasNext()) {
            long data = storage.getDataPointer(sections.nextByteAsInt());
            // The camera and useBlockFaceCulling arguments go unused in this stub, so each section
            // with a non-empty mask is added whole, as one draw. Embeddium, when face culling is
            // on, adds only the slices for the faces that can point toward the camera.
            if (SectionRenderDataUnsafe.getSliceMask(data) != 0) {
                batch.add(SectionRenderDataUnsafe.getBaseVertex(data), SectionRenderDataUnsafe.getElementCount(data));
            }
        }
    }

    private static void executeDrawBatch(CommandList commandList, GlTessellation tessellation, MultiDrawBatch batch) {
        try (DrawCommandList drawCommandList = commandList.beginTessellating(tessellation)) {
            drawCommandList.multiDrawElementsBaseVertex(batch, GlIndexType.UNSIGNED_INT);
        }
    }
}
