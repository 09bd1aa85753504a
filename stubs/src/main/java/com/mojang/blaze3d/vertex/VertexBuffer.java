// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * GPU-side vertices with their own vertex array, drawn as indexed primitives. Attribute i of the
 * format is fed to location i: floats as they are, colours and normals normalized, integer UVs
 * and integer generic elements as integers.
 */
public class VertexBuffer implements AutoCloseable {
    protected VertexFormat.Mode mode = VertexFormat.Mode.TRIANGLES;
    protected int indexType = GL11.GL_UNSIGNED_INT;
    protected int indexCount;
    private final Usage usage;
    private int vertexBufferId;
    private int indexBufferId;
    private int arrayObjectId;
    private VertexFormat format;

    public VertexBuffer(Usage usage) {
        this.usage = usage;
        vertexBufferId = GL15.glGenBuffers();
        indexBufferId = GL15.glGenBuffers();
        arrayObjectId = GL30.glGenVertexArrays();
    }

    /** bind */
    public void m_85921_() {
        GL30.glBindVertexArray(arrayObjectId);
    }

    /** unbind */
    public static void m_85931_() {
        GL30.glBindVertexArray(0);
    }

    /** upload: replaces the vertices and indices; the buffer must be bound */
    public void m_231221_(BufferBuilder.RenderedBuffer rendered) {
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vertexBufferId);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, rendered.vertexData(), usage.id);
        if (format != rendered.format()) {
            format = rendered.format();
            setupAttributes(format);
        }
        // This stub always uploads one explicit unsigned-int index per drawn vertex and keeps the
        // RenderedBuffer alive. Minecraft can instead use a shared sequential index buffer or
        // short indices, and it releases the RenderedBuffer after upload.
        int[] indices = rendered.indices();
        GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
        GL15.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, indices, usage.id);
        mode = rendered.mode();
        indexType = GL11.GL_UNSIGNED_INT;
        indexCount = indices.length;
    }

    private static void setupAttributes(VertexFormat format) {
        List<VertexFormatElement> elements = format.m_86023_();
        int stride = format.m_86020_(), offset = 0;
        for (int location = 0; location < elements.size(); location++) {
            VertexFormatElement element = elements.get(location);
            VertexFormatElement.Type type = element.getType();
            boolean floating = type == VertexFormatElement.Type.FLOAT;
            switch (element.getUsage()) {
                case PADDING -> GL20.glDisableVertexAttribArray(location);
                case COLOR, NORMAL -> pointer(location, element, true, stride, offset);
                default -> {
                    if (floating) pointer(location, element, false, stride, offset);
                    else {
                        GL20.glEnableVertexAttribArray(location);
                        // Non-float POSITION and GENERIC elements take the integer pointer here.
                        // In Minecraft only UV switches to the integer path, and those two usages
                        // are always fed through the non-normalized float pointer.
                        GL30.glVertexAttribIPointer(location, element.getCount(), type.getGlType(), stride, offset);
                    }
                }
            }
            offset += element.getByteSize();
        }
    }

    private static void pointer(int location, VertexFormatElement element, boolean normalized, int stride, int offset) {
        GL20.glEnableVertexAttribArray(location);
        GL20.glVertexAttribPointer(location, element.getCount(), element.getType().getGlType(), normalized, stride, offset);
    }

    /** draw: the bound vertex array's indices with the bound program */
    public void m_166882_() {
        GL11.glDrawElements(mode.asGLMode, indexCount, indexType, 0L);
    }

    /** m_166882_ under the name the mod's mixins target */
    public void draw() {
        m_166882_();
    }

    /**
     * drawWithShader: the shader gets the given matrices, RenderSystem's shader textures as
     * Sampler0..11, colour, fog and lights, then draws this (bound) buffer.
     */
    public void m_253207_(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
        // This stub sets fewer uniforms than Minecraft. Minecraft also fills the texture matrix,
        // inverse view rotation, glint alpha, game time, screen size and line width, and it defers
        // the call when it is off the render thread.
        for (int unit = 0; unit < 12; unit++) shader.m_173350_("Sampler" + unit, RenderSystem.getShaderTexture(unit));
        if (shader.f_173308_ != null) shader.f_173308_.m_5679_(modelView);
        if (shader.f_173309_ != null) shader.f_173309_.m_5679_(projection);
        if (shader.f_173312_ != null) shader.f_173312_.m_5941_(RenderSystem.getShaderColor());
        if (shader.f_173315_ != null) shader.f_173315_.m_5985_(RenderSystem.getShaderFogStart());
        if (shader.f_173316_ != null) shader.f_173316_.m_5985_(RenderSystem.getShaderFogEnd());
        if (shader.f_173317_ != null) shader.f_173317_.m_5941_(RenderSystem.getShaderFogColor());
        if (shader.f_202432_ != null) shader.f_202432_.m_142617_(RenderSystem.getShaderFogShape().m_202324_());
        RenderSystem.setupShaderLights(shader);
        shader.m_173363_();
        m_166882_();
        shader.m_173362_();
    }

    @Override
    public void close() {
        if (vertexBufferId != 0) GL15.glDeleteBuffers(vertexBufferId);
        if (indexBufferId != 0) GL15.glDeleteBuffers(indexBufferId);
        if (arrayObjectId != 0) GL30.glDeleteVertexArrays(arrayObjectId);
        vertexBufferId = indexBufferId = arrayObjectId = 0;
    }

    public enum Usage {
        STATIC(GL15.GL_STATIC_DRAW),
        DYNAMIC(GL15.GL_DYNAMIC_DRAW);

        final int id;

        Usage(int id) {
            this.id = id;
        }
    }
}
