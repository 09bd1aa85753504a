// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package com.mojang.blaze3d.shaders;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL20;

/** One named uniform: values are kept here and sent to the program by upload(). */
public class Uniform extends AbstractUniform {
    public static final int UT_INT1 = 0;
    public static final int UT_INT2 = 1;
    public static final int UT_INT3 = 2;
    public static final int UT_INT4 = 3;
    public static final int UT_FLOAT1 = 4;
    public static final int UT_FLOAT2 = 5;
    public static final int UT_FLOAT3 = 6;
    public static final int UT_FLOAT4 = 7;
    /**
     * The game numbers 8 and 9 as 2x2 and 3x3 matrices and gives UT_MAT4 the value 10.
     */
    public static final int UT_MAT4 = 8;

    private final String name;
    private final int type;
    private final int[] ints;
    private final float[] floats;
    private int location = -1;
    private boolean dirty = true;

    public Uniform(String name, int type, int count) {
        this.name = name;
        this.type = type;
        this.ints = type <= UT_INT4 ? new int[count] : null;
        this.floats = type <= UT_INT4 ? null : new float[count];
    }

    public String getName() {
        return name;
    }

    public void setLocation(int location) {
        this.location = location;
    }

    @Override
    public void m_5985_(float value) {
        put(0, value);
    }

    @Override
    public void m_5889_(float x, float y, float z) {
        put(0, x);
        put(1, y);
        put(2, z);
    }

    /** m_5889_ under the name the mod's mixins target */
    public void set(float x, float y, float z) {
        m_5889_(x, y, z);
    }

    /** set(float[]) */
    public void m_5941_(float[] values) {
        if (floats == null) return;
        System.arraycopy(values, 0, floats, 0, Math.min(values.length, floats.length));
        dirty = true;
    }

    @Override
    public void m_142617_(int value) {
        if (ints != null) ints[0] = value;
        else floats[0] = value;
        dirty = true;
    }

    /** set(Matrix4f) */
    public void m_5679_(Matrix4f matrix) {
        if (floats == null || floats.length < 16) return;
        matrix.get(floats);
        dirty = true;
    }

    /**
     * Casts into an int uniform, where the game's float setters fill only float uniforms;
     * m_142617_ likewise fills floats here.
     */
    private void put(int index, float value) {
        if (ints != null) ints[index] = (int) value;
        else floats[index] = value;
        dirty = true;
    }

    /** Sends the values to the bound program when they changed and a location is known. */
    public void upload() {
        if (!dirty || location < 0) return;
        dirty = false;
        switch (type) {
            case UT_INT1 -> GL20.glUniform1iv(location, ints);
            case UT_INT2 -> GL20.glUniform2iv(location, ints);
            case UT_INT3 -> GL20.glUniform3iv(location, ints);
            case UT_INT4 -> GL20.glUniform4iv(location, ints);
            case UT_FLOAT1 -> GL20.glUniform1fv(location, floats);
            case UT_FLOAT2 -> GL20.glUniform2fv(location, floats);
            case UT_FLOAT3 -> GL20.glUniform3fv(location, floats);
            case UT_FLOAT4 -> GL20.glUniform4fv(location, floats);
            case UT_MAT4 -> GL20.glUniformMatrix4fv(location, false, floats);
            // The game only logs a warning for an unknown type instead of throwing.
            default -> throw new IllegalStateException("Unknown uniform type " + type);
        }
    }
}
