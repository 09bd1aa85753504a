// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package com.mojang.blaze3d.vertex;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import org.lwjgl.opengl.GL11;

/** Named elements in attribute order; offsets and the vertex size follow from the element sizes. */
public class VertexFormat {
    private final ImmutableMap<String, VertexFormatElement> elementMapping;
    private final ImmutableList<VertexFormatElement> elements;
    private final int[] offsets;
    private final int vertexSize;

    public VertexFormat(ImmutableMap<String, VertexFormatElement> elementMapping) {
        this.elementMapping = elementMapping;
        this.elements = elementMapping.values().asList();
        this.offsets = new int[elements.size()];
        int offset = 0;
        for (int i = 0; i < elements.size(); i++) {
            offsets[i] = offset;
            offset += elements.get(i).getByteSize();
        }
        this.vertexSize = offset;
    }

    /** getElements */
    public ImmutableList<VertexFormatElement> m_86023_() {
        return elements;
    }

    /** getElementAttributeNames */
    public ImmutableList<String> m_166911_() {
        return elementMapping.keySet().asList();
    }

    /** getVertexSize */
    public int m_86020_() {
        return vertexSize;
    }

    /** Byte offset of the first element equal to the given one, or -1. */
    public int getOffset(VertexFormatElement element) {
        int index = elements.indexOf(element);
        return index < 0 ? -1 : offsets[index];
    }

    public enum Mode {
        TRIANGLES(GL11.GL_TRIANGLES, 3),
        /**
         * Only TRIANGLES and QUADS exist in this stub. Minecraft's Mode also has line, strip and
         * fan modes.
         */
        QUADS(GL11.GL_TRIANGLES, 4);

        public final int asGLMode;
        public final int primitiveLength;

        Mode(int asGLMode, int primitiveLength) {
            this.asGLMode = asGLMode;
            this.primitiveLength = primitiveLength;
        }
    }
}
