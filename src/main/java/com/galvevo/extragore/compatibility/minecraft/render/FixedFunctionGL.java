/*
 * Wraps fixed-function GL11 calls so each can also be reported to BlockEntityCapture. Matrix,
 * capability, depth, alpha, blend, texture and color calls record a numbered command only while
 * compiling() is true, and they always forward to GL11. Each record holds an int argument and a
 * nullable float array. Display-list calls notify capture on every call, and glCallList and the
 * immediate-mode begin, vertex, texcoord and end calls skip the driver when capture reports
 * suppression. Double-precision variants are narrowed to float for the record but passed to GL
 * unchanged.
 */
package com.galvevo.extragore.compatibility.minecraft.render;

import java.nio.FloatBuffer;

import org.lwjgl.opengl.GL11;

/**
 * Mirrors every state mutation that may affect geometry emitted during a block entity draw.
 */
public final class FixedFunctionGL {

    private FixedFunctionGL() {
    }

    /**
     * Opcode 0 carries the mode in the int slot and has no float payload; every recorded call
     * follows this shape of opcode, one int and a nullable float array.
     */
    public static void glMatrixMode(int mode) {
        if (BlockEntityCapture.compiling()) {
            BlockEntityCapture.command(0, mode, null);
        }
        GL11.glMatrixMode(mode);
    }

    public static void glPushMatrix() {
        if (BlockEntityCapture.compiling()) {
            BlockEntityCapture.command(1, 0, null);
        }
        GL11.glPushMatrix();
    }

    public static void glPopMatrix() {
        if (BlockEntityCapture.compiling()) {
            BlockEntityCapture.command(2, 0, null);
        }
        GL11.glPopMatrix();
    }

    public static void glLoadIdentity() {
        if (BlockEntityCapture.compiling()) {
            BlockEntityCapture.command(3, 0, null);
        }
        GL11.glLoadIdentity();
    }

    public static void glTranslatef(float x, float y, float z) {
        if (BlockEntityCapture.compiling()) {
            BlockEntityCapture.command(4, 0, new float[] { x, y, z });
        }
        GL11.glTranslatef(x, y, z);
    }

    /**
     * The record holds float-narrowed values while GL receives the full doubles, so recorded and
     * live translations can differ at float precision.
     */
    public static void glTranslated(double x, double y, double z) {
        if (BlockEntityCapture.compiling()) {
            BlockEntityCapture.command(4, 0, new float[] { (float) x, (float) y, (float) z });
        }
        GL11.glTranslated(x, y, z);
    }

    public static void glScalef(float x, float y, float z) {
        if (BlockEntityCapture.compiling()) {
            BlockEntityCapture.command(5, 0, new float[] { x, y, z });
        }
        GL11.glScalef(x, y, z);
    }

    public static void glScaled(double x, double y, double z) {
        if (BlockEntityCapture.compiling()) {
            BlockEntityCapture.command(5, 0, new float[] { (float) x, (float) y, (float) z });
        }
        GL11.glScaled(x, y, z);
    }

    public static void glRotatef(float angle, float x, float y, float z) {
        if (BlockEntityCapture.compiling()) {
            BlockEntityCapture.command(6, 0, new float[] { angle, x, y, z });
        }
        GL11.glRotatef(angle, x, y, z);
    }

    public static void glRotated(double angle, double x, double y, double z) {
        if (BlockEntityCapture.compiling()) {
            BlockEntityCapture.command(6, 0,
                    new float[] { (float) angle, (float) x, (float) y, (float) z });
        }
        GL11.glRotated(angle, x, y, z);
    }

    public static void glEnable(int capability) {
        if (BlockEntityCapture.compiling()) {
            BlockEntityCapture.command(10, capability, null);
        }
        GL11.glEnable(capability);
    }

    public static void glDisable(int capability) {
        if (BlockEntityCapture.compiling()) {
            BlockEntityCapture.command(11, capability, null);
        }
        GL11.glDisable(capability);
    }

    /**
     * The flag is encoded as 1 for true and 0 for false in the int slot.
     */
    public static void glDepthMask(boolean flag) {
        if (BlockEntityCapture.compiling()) {
            BlockEntityCapture.command(12, flag ? 1 : 0, null);
        }
        GL11.glDepthMask(flag);
    }

    public static void glDepthFunc(int function) {
        if (BlockEntityCapture.compiling()) {
            BlockEntityCapture.command(13, function, null);
        }
        GL11.glDepthFunc(function);
    }

    public static void glAlphaFunc(int function, float reference) {
        if (BlockEntityCapture.compiling()) {
            BlockEntityCapture.command(14, function, new float[] { reference });
        }
        GL11.glAlphaFunc(function, reference);
    }

    /**
     * The destination factor travels as a float; GL enum values such as 771 fit exactly (771
     * becomes 771.0f), so it can be cast back without loss.
     */
    public static void glBlendFunc(int source, int destination) {
        if (BlockEntityCapture.compiling()) {
            BlockEntityCapture.command(15, source, new float[] { destination });
        }
        GL11.glBlendFunc(source, destination);
    }

    public static void glColor4f(float red, float green, float blue, float alpha) {
        // color(alpha) runs whether or not a list is compiling, so capture always sees the latest
        // alpha; only alpha is recorded, never the RGB components.
        BlockEntityCapture.color(alpha);
        if (BlockEntityCapture.compiling()) {
            BlockEntityCapture.command(16, 0, new float[] { alpha });
        }
        GL11.glColor4f(red, green, blue, alpha);
    }

    public static void glColor3f(float red, float green, float blue) {
        // Recorded as alpha 1, matching glColor3's effect on the current alpha.
        BlockEntityCapture.color(1f);
        if (BlockEntityCapture.compiling()) {
            BlockEntityCapture.command(16, 0, new float[] { 1f });
        }
        GL11.glColor3f(red, green, blue);
    }

    public static void glNewList(int list, int mode) {
        // Capture learns of the new list before GL opens it.
        BlockEntityCapture.newList(list, mode);
        GL11.glNewList(list, mode);
    }

    public static void glEndList() {
        // GL closes the list before capture is told, which is the reverse of glNewList's order.
        GL11.glEndList();
        BlockEntityCapture.endList();
    }

    public static void glCallList(int list) {
        // Every call is reported, even when the real draw is then withheld by suppressDraw().
        BlockEntityCapture.callList(list);
        if (!BlockEntityCapture.suppressDraw())
            GL11.glCallList(list);
    }

    public static void glDeleteLists(int list, int range) {
        BlockEntityCapture.deleteLists(list, range);
        GL11.glDeleteLists(list, range);
    }

    public static void glBindTexture(int target, int texture) {
        if (BlockEntityCapture.compiling()) {
            // Only GL_TEXTURE_2D binds become opcode 9; other targets are flagged through
            // unsupported() but are still bound on the live context.
            if (target == GL11.GL_TEXTURE_2D) {
                BlockEntityCapture.command(9, texture, null);
            } else {
                BlockEntityCapture.unsupported();
            }
        }
        GL11.glBindTexture(target, texture);
    }

    public static void glMultMatrix(FloatBuffer matrix) {
        // The 16 matrix values are copied before GL11 consumes the buffer.
        if (BlockEntityCapture.compiling())
            BlockEntityCapture.command(7, 0, copy(matrix));
        GL11.glMultMatrix(matrix);
    }

    public static void glLoadMatrix(FloatBuffer matrix) {
        if (BlockEntityCapture.compiling())
            BlockEntityCapture.command(8, 0, copy(matrix));
        GL11.glLoadMatrix(matrix);
    }

    public static void glBegin(int mode) {
        // Suppression is checked after beginImmediate, so the begin call itself sees whatever
        // state beginImmediate leaves.
        BlockEntityCapture.beginImmediate(mode);
        if (!BlockEntityCapture.immediateSuppressed())
            GL11.glBegin(mode);
    }

    public static void glEnd() {
        // Suppression is read before endImmediate runs, so glEnd follows the state that held for
        // the primitive's vertices.
        boolean suppressed = BlockEntityCapture.immediateSuppressed();
        if (!suppressed)
            GL11.glEnd();
        BlockEntityCapture.endImmediate();
    }

    public static void glVertex3f(float x, float y, float z) {
        BlockEntityCapture.vertex(x, y, z);
        if (!BlockEntityCapture.immediateSuppressed())
            GL11.glVertex3f(x, y, z);
    }

    public static void glVertex3d(double x, double y, double z) {
        BlockEntityCapture.vertex((float) x, (float) y, (float) z);
        if (!BlockEntityCapture.immediateSuppressed())
            GL11.glVertex3d(x, y, z);
    }

    public static void glVertex2f(float x, float y) {
        // The two-component vertex is recorded with z = 0.
        BlockEntityCapture.vertex(x, y, 0f);
        if (!BlockEntityCapture.immediateSuppressed())
            GL11.glVertex2f(x, y);
    }

    public static void glTexCoord2f(float x, float y) {
        BlockEntityCapture.coordinate(x, y);
        if (!BlockEntityCapture.immediateSuppressed())
            GL11.glTexCoord2f(x, y);
    }

    public static void glTexCoord2d(double x, double y) {
        BlockEntityCapture.coordinate((float) x, (float) y);
        if (!BlockEntityCapture.immediateSuppressed())
            GL11.glTexCoord2d(x, y);
    }

    /**
     * duplicate() shares the contents but has its own position, so reading here leaves the
     * caller's position where GL11 expects it; fewer than 16 remaining floats raise
     * BufferUnderflowException.
     */
    private static float[] copy(FloatBuffer matrix) {
        float[] values = new float[16];
        matrix.duplicate().get(values);
        return values;
    }
}
