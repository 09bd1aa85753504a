/*
 * Redirects drawing into a caller's color and depth textures by attaching both to one shared,
 * lazily created draw framebuffer, and puts back the previous framebuffer binding, color write
 * mask and depth write mask on close. begin returns null, with no state changed, unless both
 * textures are nonzero, distinct, equal in size, absent from the given sampled-texture array and
 * stencil testing is off. A non-null result must be closed. samplerLocations lists locations of
 * sampler uniforms, sampledTextures maps such locations to the texture bound as 2D on each unit,
 * and currentColorTexture reports the single-level texture behind the bound framebuffer's first
 * draw buffer.
 */
package com.galvevo.extragore.compatibility.shader.common.program;

import com.mojang.blaze3d.platform.GlStateManager;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL32;
import org.lwjgl.system.MemoryStack;

public final class ShaderSceneColorTarget implements AutoCloseable {
	/**
	 * Shared by all instances and created by the first begin that passes its checks; close only
	 * detaches the textures, and reset alone deletes it.
	 */
	private static int framebuffer;
	/**
	 * These initializers run before begin binds anything, so they capture exactly the state close
	 * must restore.
	 */
	private final int previous = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
	private final boolean depthWrite = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
	private final boolean[] mask = new boolean[4];
	private boolean closed;

	private ShaderSceneColorTarget() {
		try (MemoryStack stack = MemoryStack.stackPush()) {
			ByteBuffer channels = stack.malloc(4);
			// Reads draw buffer 0's four write flags into stack memory, one byte per channel;
			// index 3 is the channel begin later switches off.
			GL30.glGetBooleani_v(GL30.GL_COLOR_WRITEMASK, 0, channels);
			for (int i = 0; i < 4; i++) mask[i] = channels.get(i) != 0;
		}
	}

	static ShaderSceneColorTarget begin(int color, int depth, int[] sampledTextures) {
		// Every rejection here happens before any binding, so a null result leaves GL state
		// exactly as it was.
		if (color == 0 || depth == 0 || color == depth || GL11.glIsEnabled(GL11.GL_STENCIL_TEST))
			return null;
		// Refuses a target that appears among the sampled textures, so the draw never reads a
		// texture it is writing.
		for (int sampled : sampledTextures)
			if (sampled == color || sampled == depth) return null;
		if (!matchingSize(color, depth)) return null;
		ShaderSceneColorTarget target = new ShaderSceneColorTarget();
		boolean complete = false;
		try {
			if (framebuffer == 0) framebuffer = GlStateManager.glGenFramebuffers();
			GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, framebuffer);
			GL32.glFramebufferTexture(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, color, 0);
			GL32.glFramebufferTexture(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, depth, 0);
			GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
			// Returning null here still runs the finally block, which detaches both textures and
			// rebinds the previous framebuffer.
			if (GL30.glCheckFramebufferStatus(GL30.GL_DRAW_FRAMEBUFFER) != GL30.GL_FRAMEBUFFER_COMPLETE) return null;
			// Only alpha and depth writes are disabled; the depth attachment still takes part in
			// depth testing.
			GL30.glColorMaski(0, true, true, true, false);
			GL11.glDepthMask(false);
			complete = true;
			return target;
		} finally {
			// The flag is set only on the successful path, so any early return or exception closes
			// the half-built target.
			if (!complete) target.close();
		}
	}

	static int currentColorTexture() {
		// The default framebuffer has no texture attachments, so 0 is returned.
		if (GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING) == 0) return 0;
		int output = GL11.glGetInteger(GL20.GL_DRAW_BUFFER0);
		// The draw buffer must name a color attachment below the implementation's maximum; any
		// other value, such as none, yields 0.
		if (output < GL30.GL_COLOR_ATTACHMENT0 || output >= GL30.GL_COLOR_ATTACHMENT0 + GL11.glGetInteger(GL30.GL_MAX_COLOR_ATTACHMENTS)) return 0;
		// Only a plain texture at level 0, not a cube face and not layered, is reported;
		// renderbuffers and other attachments yield 0.
		if (GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER, output, GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE) != GL11.GL_TEXTURE
			|| GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER, output, GL30.GL_FRAMEBUFFER_ATTACHMENT_TEXTURE_LEVEL) != 0
			|| GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER, output, GL30.GL_FRAMEBUFFER_ATTACHMENT_TEXTURE_CUBE_MAP_FACE) != 0
			|| GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER, output, GL32.GL_FRAMEBUFFER_ATTACHMENT_LAYERED) != 0)
			return 0;
		return GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER, output, GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME);
	}


	static void sampledTextures(int program, int[] locations, int[] textures) {
		// The active unit is switched per sampler and put back in finally, even when a unit is out
		// of range and the method throws.
		int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
		try {
			int limit = GL11.glGetInteger(GL20.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS);
			for (int i = 0; i < locations.length; i++) {
				int unit = GL20.glGetUniformi(program, locations[i]);
				if (unit < 0 || unit >= limit) throw new IllegalStateException("Invalid native particle sampler unit");
				GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
				// Only the 2D binding of each unit is read, and results are written at the same
				// index as the location.
				textures[i] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
			}
		} finally {
			GL13.glActiveTexture(active);
		}
	}

	static int[] samplerLocations(int program) {
		ArrayList<Integer> locations = new ArrayList<>();
		try (MemoryStack stack = MemoryStack.stackPush()) {
			IntBuffer size = stack.mallocInt(1), type = stack.mallocInt(1);
			int count = GL20.glGetProgrami(program, 35718);
			for (int i = 0; i < count; i++) {
				String name = GL20.glGetActiveUniform(program, i, size, type);
				// Only uniforms of these four type codes are kept; every other uniform is skipped.
				if (type.get(0) != 35678 && type.get(0) != 35682 && type.get(0) != 36298 && type.get(0) != 36306) continue;
				for (int element = 0; element < size.get(0); element++) {
					// Builds one name per array element: for "tex[0]" with size 3 the keys are
					// "tex[0]", "tex[1]" and "tex[2]"; a name without "[0]" gets the index
					// appended.
					String key = size.get(0) == 1 ? name : name.contains("[0]") ? name.replace("[0]", "[" + element + "]") : name + "[" + element + "]";
					int location = GL20.glGetUniformLocation(program, key);
					// Elements without a location are dropped, so the result can be shorter than
					// the summed array sizes.
					if (location >= 0) locations.add(location);
				}
			}
		}
		return locations.stream().mapToInt(Integer::intValue).toArray();
	}

	private static boolean matchingSize(int color, int depth) {
		int previousTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
		try {
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, color);
			int width = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
			int height = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, depth);
			// A texture with no level 0 reports width 0, so the check fails instead of matching
			// two empty textures.
			return width > 0 && height > 0
				&& width == GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH)
				&& height == GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
		} finally {
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, previousTexture);
		}
	}

	@Override
	public void close() {
		// Repeated calls do nothing, so the finally in begin and a later caller close cannot
		// restore state twice.
		if (closed) return;
		closed = true;
		try {
			// If reset ran while this target was open, the framebuffer is already gone and
			// detaching is skipped.
			if (framebuffer != 0) {
				GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, framebuffer);
				GL32.glFramebufferTexture(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, 0, 0);
				GL32.glFramebufferTexture(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, 0, 0);
			}
		} finally {
			// Restoring in finally means the binding and masks come back even if detaching fails.
			GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previous);
			GL30.glColorMaski(0, mask[0], mask[1], mask[2], mask[3]);
			GL11.glDepthMask(depthWrite);
		}
	}

	public static void reset() {
		if (framebuffer != 0) GlStateManager._glDeleteFramebuffers(framebuffer);
		framebuffer = 0;
	}
}
