/*
 * Wraps another VertexConsumer and buffers vertices four at a time. Each vertex is built from the
 * chained setters and committed by m_5752_. Every fourth commit splits the buffered quad into
 * triangles 0-1-2 and 2-3-0, drops any whose area is zero or not finite, and forwards the rest to
 * the delegate. A vertex needs position, uv and light, and colour unless the inherited f_85824_
 * flag is set; otherwise m_5752_ throws. finish and verifyQuadBoundary throw if a vertex or a quad
 * was left half built, so callers can check batch and entry boundaries.
 */
package com.galvevo.extragore.particle.render;

import com.mojang.blaze3d.vertex.DefaultedVertexConsumer;
import com.mojang.blaze3d.vertex.VertexConsumer;

import javax.annotation.Nonnull;

import net.minecraft.client.renderer.texture.OverlayTexture;

import org.jetbrains.annotations.NotNull;

final class BloodRenderVertexConsumer extends DefaultedVertexConsumer {
    private static final int QUAD_VERTEX_COUNT = 4;
    /**
     * Compared with the squared length of the edge cross product, which is four times the squared
     * triangle area.
     */
    private static final double TRIANGLE_AREA_EPSILON = 1.0e-20;
    /**
     * Every forwarded vertex gets this fixed upward normal; normals passed to m_5601_ are
     * discarded.
     */
    private static final float NORMAL_X = 0.0F;
    private static final float NORMAL_Y = 1.0F;
    private static final float NORMAL_Z = 0.0F;

    private final VertexConsumer delegate;

    /**
     * Per-slot storage for the quad being assembled; slots 0 to quadVertex-1 hold committed
     * vertices.
     */
    private final double[] x = new double[QUAD_VERTEX_COUNT];
    private final double[] y = new double[QUAD_VERTEX_COUNT];
    private final double[] z = new double[QUAD_VERTEX_COUNT];
    private final int[] red = new int[QUAD_VERTEX_COUNT];
    private final int[] green = new int[QUAD_VERTEX_COUNT];
    private final int[] blue = new int[QUAD_VERTEX_COUNT];
    private final int[] alpha = new int[QUAD_VERTEX_COUNT];
    private final float[] u = new float[QUAD_VERTEX_COUNT];
    private final float[] v = new float[QUAD_VERTEX_COUNT];
    private final int[] overlay = new int[QUAD_VERTEX_COUNT];
    private final int[] light = new int[QUAD_VERTEX_COUNT];

    /**
     * Number of vertices committed to the current quad, from 0 to 3; it returns to 0 on flush.
     */
    private int quadVertex;
    private double currentX;
    private double currentY;
    private double currentZ;
    private int currentRed;
    private int currentGreen;
    private int currentBlue;
    private int currentAlpha;
    private float currentU;
    private float currentV;
    private int currentOverlay = OverlayTexture.f_118083_;
    private int currentLight;
    /**
     * Flags for the vertex under construction; m_5752_ checks them and resetCurrentVertex clears
     * them.
     */
    private boolean positionSet;
    private boolean colorSet;
    private boolean uvSet;
    private boolean overlaySet;
    private boolean lightSet;

    BloodRenderVertexConsumer(@Nonnull VertexConsumer delegate) {
        this.delegate = delegate;
    }

    @Override
    @NotNull
    public VertexConsumer m_5483_(double x, double y, double z) {
        // Setting position twice before committing is rejected rather than silently overwriting
        // the first value.
        if (this.positionSet) {
            throw new IllegalStateException("Blood render vertex position was set twice");
        }
        this.currentX = x;
        this.currentY = y;
        this.currentZ = z;
        this.positionSet = true;
        return this;
    }

    @Override
    @NotNull
    public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
        // While the inherited f_85824_ flag is set, colour comes from the inherited f_85825_ to
        // f_85828_ fields and explicit colour is refused.
        if (this.f_85824_) {
            throw new IllegalStateException("Blood render vertex cannot override the default color");
        }
        this.currentRed = red;
        this.currentGreen = green;
        this.currentBlue = blue;
        this.currentAlpha = alpha;
        this.colorSet = true;
        return this;
    }

    @Override
    @NotNull
    public VertexConsumer m_7421_(float u, float v) {
        this.currentU = u;
        this.currentV = v;
        this.uvSet = true;
        return this;
    }

    @Override
    @NotNull
    public VertexConsumer m_7122_(int u, int v) {
        // The two ints are packed into one, the low 16 bits from the first argument; light below
        // is packed the same way.
        this.currentOverlay = pack(u, v);
        this.overlaySet = true;
        return this;
    }

    @Override
    @NotNull
    public VertexConsumer m_7120_(int u, int v) {
        this.currentLight = pack(u, v);
        this.lightSet = true;
        return this;
    }

    @Override
    @NotNull
    public VertexConsumer m_5601_(float x, float y, float z) {
        // The normal is ignored because NORMAL_X/Y/Z are always emitted instead.
        return this;
    }

    @Override
    public void m_5752_() {
        // Overlay is optional and falls back to OverlayTexture.f_118083_; colour may only be
        // missing when the default-colour flag supplies it.
        if (!this.positionSet || !this.uvSet || !this.lightSet || (!this.colorSet && !this.f_85824_)) {
            throw new IllegalStateException("Blood render vertex is incomplete");
        }

        int index = this.quadVertex;
        this.x[index] = this.currentX;
        this.y[index] = this.currentY;
        this.z[index] = this.currentZ;
        if (this.colorSet) {
            this.red[index] = this.currentRed;
            this.green[index] = this.currentGreen;
            this.blue[index] = this.currentBlue;
            this.alpha[index] = this.currentAlpha;
        } else {
            this.red[index] = this.f_85825_;
            this.green[index] = this.f_85826_;
            this.blue[index] = this.f_85827_;
            this.alpha[index] = this.f_85828_;
        }
        this.u[index] = this.currentU;
        this.v[index] = this.currentV;
        this.overlay[index] = this.overlaySet
            ? this.currentOverlay
            : OverlayTexture.f_118083_;
        this.light[index] = this.currentLight;

        // The setter flags are cleared before the slot index advances, so the next vertex starts
        // empty.
        this.resetCurrentVertex();
        this.quadVertex++;
        // The fourth commit triggers the flush, which also sets quadVertex back to 0.
        if (this.quadVertex == QUAD_VERTEX_COUNT) {
            this.flushQuad();
        }
    }

    /**
     * Expected at the end of a batch: any set flag or a partly filled quad throws.
     */
    void finish() {
        if (this.positionSet || this.colorSet || this.uvSet || this.overlaySet || this.lightSet) {
            throw new IllegalStateException("Blood render batch contains an unfinished vertex");
        }
        if (this.quadVertex != 0) {
            throw new IllegalStateException("Blood render batch contains an incomplete quad");
        }
    }

    void verifyQuadBoundary() {
        if (this.positionSet
                || this.colorSet
                || this.uvSet
                || this.overlaySet
                || this.lightSet
                || this.quadVertex != 0) {
            throw new IllegalStateException("Blood render entry contains an incomplete quad");
        }
    }

    /**
     * Splitting along the 0-2 diagonal emits up to six vertices per quad; a quad whose four points
     * lie on one line emits none.
     */
    private void flushQuad() {
        this.emitTriangle(0, 1, 2);
        this.emitTriangle(2, 3, 0);
        this.quadVertex = 0;
    }

    private void emitTriangle(int first, int second, int third) {
        if (this.isTriangleDegenerate(first, second, third)) {
            return;
        }
        this.emitVertex(first);
        this.emitVertex(second);
        this.emitVertex(third);
    }

    /**
     * The cross product of edges AB and AC has length equal to twice the triangle area. For points
     * (0,0,0), (1,0,0) and (2,0,0) it is zero, so the triangle is dropped.
     */
    private boolean isTriangleDegenerate(int first, int second, int third) {
        double abX = this.x[second] - this.x[first];
        double abY = this.y[second] - this.y[first];
        double abZ = this.z[second] - this.z[first];
        double acX = this.x[third] - this.x[first];
        double acY = this.y[third] - this.y[first];
        double acZ = this.z[third] - this.z[first];

        double crossX = abY * acZ - abZ * acY;
        double crossY = abZ * acX - abX * acZ;
        double crossZ = abX * acY - abY * acX;

        double areaSquared = crossX * crossX + crossY * crossY + crossZ * crossZ;
        return !Double.isFinite(areaSquared) || areaSquared <= TRIANGLE_AREA_EPSILON;
    }

    /**
     * Integer colour channels become 0..1 floats: 255 gives 1.0 and 128 gives about 0.502.
     * Positions are narrowed from double to float.
     */
    private void emitVertex(int index) {
        this.delegate.m_5954_((float) this.x[index],
            (float) this.y[index],
            (float) this.z[index],
            this.red[index] / 255.0F,
            this.green[index] / 255.0F,
            this.blue[index] / 255.0F,
            this.alpha[index] / 255.0F,
            this.u[index],
            this.v[index],
            this.overlay[index],
            this.light[index],
            NORMAL_X,
            NORMAL_Y,
            NORMAL_Z);
    }

    private void resetCurrentVertex() {
        this.positionSet = false;
        this.colorSet = false;
        this.uvSet = false;
        this.overlaySet = false;
        this.lightSet = false;
        // Overlay is reset to its default so a vertex without an overlay call does not inherit the
        // previous one.
        this.currentOverlay = OverlayTexture.f_118083_;
    }

    /**
     * Each half keeps only 16 bits: low 0xF0 and high 0x0A give 0x000A00F0, and bits above 0xFFFF
     * are dropped.
     */
    private static int pack(int low, int high) {
        return (low & 0xFFFF) | ((high & 0xFFFF) << 16);
    }
}
