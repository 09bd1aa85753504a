// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package com.mojang.blaze3d.vertex;

import com.google.common.collect.ImmutableMap;

/**
 * Declares only the vertex elements and formats its callers use, fewer than Minecraft's
 * DefaultVertexFormat, which also holds formats such as POSITION_TEX and NEW_ENTITY.
 */
public class DefaultVertexFormat {
    /** ELEMENT_POSITION */
    public static final VertexFormatElement f_85804_ =
            new VertexFormatElement(0, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.POSITION, 3);
    /** ELEMENT_COLOR */
    public static final VertexFormatElement f_85805_ =
            new VertexFormatElement(0, VertexFormatElement.Type.UBYTE, VertexFormatElement.Usage.COLOR, 4);
    /** ELEMENT_UV0 (texture) */
    public static final VertexFormatElement f_85806_ =
            new VertexFormatElement(0, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.UV, 2);
    /** ELEMENT_UV1 (overlay) */
    public static final VertexFormatElement ELEMENT_UV1 =
            new VertexFormatElement(1, VertexFormatElement.Type.SHORT, VertexFormatElement.Usage.UV, 2);
    /** ELEMENT_UV2 (lightmap) */
    public static final VertexFormatElement f_85808_ =
            new VertexFormatElement(2, VertexFormatElement.Type.SHORT, VertexFormatElement.Usage.UV, 2);
    public static final VertexFormatElement ELEMENT_NORMAL =
            new VertexFormatElement(0, VertexFormatElement.Type.BYTE, VertexFormatElement.Usage.NORMAL, 3);
    public static final VertexFormatElement ELEMENT_PADDING =
            new VertexFormatElement(0, VertexFormatElement.Type.BYTE, VertexFormatElement.Usage.PADDING, 1);
    /** 32 bytes */
    public static final VertexFormat BLOCK = new VertexFormat(ImmutableMap.<String, VertexFormatElement>builder()
            .put("Position", f_85804_).put("Color", f_85805_).put("UV0", f_85806_).put("UV2", f_85808_)
            .put("Normal", ELEMENT_NORMAL).put("Padding", ELEMENT_PADDING).build());
    /** POSITION: 12 bytes */
    public static final VertexFormat f_85814_ = new VertexFormat(ImmutableMap.of("Position", f_85804_));
    /** 16 bytes */
    public static final VertexFormat POSITION_COLOR = new VertexFormat(ImmutableMap.of("Position", f_85804_, "Color", f_85805_));
    /** PARTICLE: 28 bytes */
    public static final VertexFormat f_85813_ = new VertexFormat(ImmutableMap.<String, VertexFormatElement>builder()
            .put("Position", f_85804_).put("UV0", f_85806_).put("Color", f_85805_).put("UV2", f_85808_).build());
}
