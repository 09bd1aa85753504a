/*
 * The constructor snapshots the GL program, array-buffer, framebuffer, matrix-mode and
 * active-texture bindings along with the lightmap coordinates. It saves GlStateManager's cached
 * fields through a shared RenderState, pushes the GL attribute and matrix stacks, binds a shared
 * offscreen framebuffer and sets a fixed baseline state. close() ends capture and unwinds all of
 * this in reverse, so the probe belongs in try-with-resources. Because the layout snapshot is
 * static and rejects nested saves, only one probe may be open at a time.
 */
package com.galvevo.extragore.compatibility.minecraft.render;

import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.shader.Framebuffer;

import org.lwjgl.opengl.EXTFramebufferObject;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;

/**
 * Preserves the rendering state outside a block entity while its surface geometry is isolated.
 */
public final class RenderProbe implements AutoCloseable {

    /**
     * The 1×1 framebuffer is created lazily, shared by all probes and freed by release().
     */
    private static Framebuffer target;

    private final int program;
    private final int arrayBuffer;
    private final int framebuffer;
    private final int mode;
    private final int active;
    private final float lightX;
    private final float lightY;
    /**
     * The layout is built once by reflection and then reused, so it acts as a single snapshot
     * slot.
     */
    private static RenderState layout;

    public RenderProbe() {
        program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        arrayBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        // The binding is read only when OpenGlHelper.func_148822_b() holds; otherwise 0 is
        // recorded.
        framebuffer = OpenGlHelper.func_148822_b()
                ? GL11.glGetInteger(EXTFramebufferObject.GL_FRAMEBUFFER_BINDING_EXT) : 0;
        mode = GL11.glGetInteger(GL11.GL_MATRIX_MODE);
        active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        lightX = OpenGlHelper.lastBrightnessX;
        lightY = OpenGlHelper.lastBrightnessY;
        // This throw comes before any push or bind, so a failed construction leaves nothing to
        // unwind.
        if (!OpenGlHelper.func_148822_b())
            throw new IllegalStateException("Generic surface probes require framebuffer isolation");
        if (layout == null)
            layout = new RenderState(GlStateManager.class,
                    "net.minecraft.client.renderer.GlStateManager$");
        layout.save();
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
        GL11.glPushClientAttrib(GL11.GL_CLIENT_ALL_ATTRIB_BITS);
        if (OpenGlHelper.func_148822_b()) {
            if (target == null)
                target = new Framebuffer(1, 1, true);
            target.func_147610_a(true);
        }
        // Modelview is pushed and reset, projection is pushed but kept, and the texture matrices
        // of units 0 and 1 are pushed and reset; the constructor ends on unit 0 with modelview
        // active.
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glPushMatrix();
        GL11.glLoadIdentity();
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glPushMatrix();
        GlStateManager.func_179138_g(GL13.GL_TEXTURE0);
        GL11.glMatrixMode(GL11.GL_TEXTURE);
        GL11.glPushMatrix();
        GL11.glLoadIdentity();
        GlStateManager.func_179138_g(GL13.GL_TEXTURE1);
        GL11.glPushMatrix();
        GL11.glLoadIdentity();
        GlStateManager.func_179138_g(GL13.GL_TEXTURE0);
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        // These GlStateManager calls install a baseline with GL_LEQUAL, true, GL_GREATER at 0.1
        // and an all-ones color; the caller's values come back in close().
        GlStateManager.func_179126_j();
        GlStateManager.func_179143_c(GL11.GL_LEQUAL);
        GlStateManager.func_179132_a(true);
        GlStateManager.func_179098_w();
        GlStateManager.func_179141_d();
        GlStateManager.func_179092_a(GL11.GL_GREATER, 0.1f);
        GlStateManager.func_179084_k();
        GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
    }

    public static void release() {
        if (target != null) {
            // After the framebuffer is deleted and the field set to null, the next probe creates a
            // fresh one.
            target.func_147608_a();
            target = null;
        }
    }

    @Override
    public void close() {
        // Capture ends before any state is unwound.
        BlockEntityCapture.end();
        // The pops run in the reverse order of the constructor's pushes, unit 1's texture matrix
        // first and modelview last.
        GL13.glActiveTexture(GL13.GL_TEXTURE1);
        GL11.glMatrixMode(GL11.GL_TEXTURE);
        GL11.glPopMatrix();
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL11.glPopMatrix();
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glPopMatrix();
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glPopMatrix();
        GL11.glPopClientAttrib();
        if (OpenGlHelper.func_148822_b())
            OpenGlHelper.func_153171_g(OpenGlHelper.field_153198_e, framebuffer);
        GL11.glPopAttrib();
        GL13.glActiveTexture(active);
        GL11.glMatrixMode(mode);
        // The program is switched only when it differs from the saved one.
        if (GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM) != program)
            GL20.glUseProgram(program);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, arrayBuffer);
        // The saved GlStateManager fields are written back after the direct GL calls above, which
        // do not touch those fields.
        layout.restore();
        OpenGlHelper.lastBrightnessX = lightX;
        OpenGlHelper.lastBrightnessY = lightY;
    }
}
