/*
 * Recovers a 4x4 projection matrix and its inverse from captured clip coordinates of fixed probe
 * points, and packs matrices and per-vertex water data into float buffers. calibrate reads eight
 * clip vectors of four floats each from the given offset, in PROBES order. putMatrix and
 * putWaterContext append to the target buffer at its position and advance it.
 */
package com.galvevo.extragore.compatibility.shader.common.motion;

import com.galvevo.extragore.compatibility.shader.common.program.ShaderAssets;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector4f;

/**
 * Validates and formats the data exchanged with the GPU motion shader code.
 */
public final class ShaderGpuMotion {
    static final int PROBE_COUNT = 8;

    /**
     * Probes 1 to 3 each differ from probe 0 by 2 along a single axis, which lets calibrate read
     * matrix columns directly; probes 4 to 7 only verify the result.
     */
    static final float[][] PROBES = {
            {0.0f, 0.0f, -0.125f},
            {2.0f, 0.0f, -0.125f},
            {0.0f, 2.0f, -0.125f},
            {0.0f, 0.0f, -2.125f},
            {2.0f, -1.0f, -6.0f},
            {-2.0f, 1.0f, -8.0f},
            {0.5f, -0.5f, -3.0f},
            {-1.5f, 1.5f, -5.0f}
    };

    private ShaderGpuMotion() {
    }

    /**
     * Solves the projection matrix from the first four captured probes and accepts it only when
     * the remaining probes agree with the resulting matrix.
     */
    static boolean calibrate(FloatBuffer values, int offset, Matrix4f matrix, Matrix4f inverse) {
        final var clip = new Vector4f[PROBE_COUNT];
        for (var i = 0; i < PROBE_COUNT; i++) {
            final var base = offset + i * 4;
            clip[i] = new Vector4f(values.get(base), values.get(base + 1), values.get(base + 2), values.get(base + 3));
            if (!clip[i].isFinite()) return false;
        }

        // Probe 1 minus probe 0 equals the matrix times (2,0,0,0), so half of it is column 0; y
        // works the same way, and probe 0 minus probe 3 gives column 2. Since probe 0 has
        // z=-0.125, column 3 is its clip value plus 0.125 times column 2.
        final var xColumn = new Vector4f(clip[1]).sub(clip[0]).mul(0.5f);
        final var yColumn = new Vector4f(clip[2]).sub(clip[0]).mul(0.5f);
        final var zColumn = new Vector4f(clip[0]).sub(clip[3]).mul(0.5f);
        matrix.setColumn(0, xColumn);
        matrix.setColumn(1, yColumn);
        matrix.setColumn(2, zColumn);
        matrix.setColumn(3, new Vector4f(zColumn).mul(0.125f).add(clip[0]));
        if (!matrix.isFinite() || Math.abs(matrix.determinant()) < 1.0e-12f) return false;

        for (var i = 4; i < PROBE_COUNT; i++) {
            final var probe = PROBES[i];
            final var predicted = matrix.transform(new Vector4f(probe[0], probe[1], probe[2], 1.0f));
            for (var axis = 0; axis < 4; axis++) {
                // The tolerance is relative with a floor of 1: a predicted value of 50 allows an
                // error of 0.005, and any value up to 1 allows 0.0001.
                final var tolerance = 1.0e-4f * Math.max(1.0f,
                        Math.max(Math.abs(predicted.get(axis)), Math.abs(clip[i].get(axis))));
                if (Math.abs(predicted.get(axis) - clip[i].get(axis)) > tolerance) return false;
            }
        }

        inverse.set(matrix).invert();
        return inverse.isFinite();
    }

    static void putMatrix(FloatBuffer target, Matrix4fc matrix) {
        final var position = target.position();
        // The indexed JOML get leaves the buffer position unchanged, so the position is advanced
        // by the 16 floats written.
        matrix.get(position, target);
        target.position(position + 16);
    }

    static void putWaterContext(FloatBuffer target, ByteBuffer data, int stride) {
        // Signed normalized bytes of the four quad vertices, followed by their packed light values.
        for (var vertex = 0; vertex < 4; vertex++) {
            for (var axis = 0; axis < 4; axis++) {
                target.put(Math.max(-1.0f, data.get(vertex * stride + 24 + axis) / 127.0f));
            }
        }
        for (var vertex = 0; vertex < 4; vertex++) {
            for (var axis = 0; axis < 3; axis++) {
                target.put(Math.max(-1.0f, data.get(vertex * stride + 28 + axis) / 127.0f));
            }
            final var block = data.getShort(vertex * stride + 16) & 0xffff;
            final var sky = data.getShort(vertex * stride + 18) & 0xffff;
            // Light is packed as block + sky * 256, so block 240 and sky 15 give 4080; either
            // value above 255 is written as -1.
            target.put(block <= 255 && sky <= 255 ? block + sky * 256 : -1.0f);
        }
    }

    public static String source() {
        return ShaderAssets.source("compatibility/common/gpu_motion.glsl");
    }

}
