// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.client.renderer.block.model;

import me.jellysquid.mods.sodium.client.model.quad.BakedQuadView;

import net.minecraft.core.Direction;

/**
 * Four vertices of eight ints each (BLOCK layout: x y z colour u v light normal). Embeddium's
 * view of it, which its mixin adds in the game, is part of the class.
 */
public class BakedQuad implements BakedQuadView {
    protected final int[] vertices;
    protected final int tintIndex;
    protected final Direction direction;
    private final boolean shade;
    private final boolean hasAmbientOcclusion;

    /** The stand-in's quads have no texture, so they carry no sprite. */
    public BakedQuad(int[] vertices, int tintIndex, Direction direction, boolean shade) {
        this(vertices, tintIndex, direction, shade, true);
    }

    /** Forge: with the ambient occlusion flag */
    public BakedQuad(int[] vertices, int tintIndex, Direction direction, boolean shade, boolean hasAmbientOcclusion) {
        this.vertices = vertices;
        this.tintIndex = tintIndex;
        this.direction = direction;
        this.shade = shade;
        this.hasAmbientOcclusion = hasAmbientOcclusion;
    }

    /** getVertices */
    public int[] m_111303_() {
        return vertices;
    }

    /** isTinted */
    public boolean m_111304_() {
        return tintIndex != -1;
    }

    /** getTintIndex */
    public int m_111305_() {
        return tintIndex;
    }

    /** getDirection */
    public Direction m_111306_() {
        return direction;
    }

    /** isShade */
    public boolean m_111307_() {
        return shade;
    }

    /** Forge */
    @Override
    public boolean hasAmbientOcclusion() {
        return hasAmbientOcclusion;
    }

    /** Embeddium: the face whose light the quad takes, its direction. */
    @Override
    public Direction getLightFace() {
        return direction;
    }

    /** Embeddium */
    @Override
    public boolean hasShade() {
        return shade;
    }
}
