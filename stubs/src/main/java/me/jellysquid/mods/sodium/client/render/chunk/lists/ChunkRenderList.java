// Stand-in for Embeddium (stubs/): written from the mod's calls, not Embeddium's code.
package me.jellysquid.mods.sodium.client.render.chunk.lists;

import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;
import me.jellysquid.mods.sodium.client.render.chunk.region.RenderRegion;
import me.jellysquid.mods.sodium.client.util.iterator.ByteIterator;

/** The visible sections of one region that have geometry, in the order they were added. */
public class ChunkRenderList {
    private final RenderRegion region;
    private final byte[] sections = new byte[256];
    private int size;

    public ChunkRenderList(RenderRegion region) {
        this.region = region;
    }

    public RenderRegion getRegion() {
        return region;
    }

    public void add(RenderSection section) {
        sections[size++] = (byte) section.getSectionIndex();
    }

    /** Null when no section has geometry. */
    public ByteIterator sectionsWithGeometryIterator(boolean reverse) {
        if (size == 0) return null;
        return new ByteIterator() {
            private int next = 0;

            @Override
            public boolean hasNext() {
                return next < size;
            }

            @Override
            public int nextByteAsInt() {
                int index = reverse ? size - 1 - next : next;
                next++;
                return Byte.toUnsignedInt(sections[index]);
            }
        };
    }
}
