// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package com.mojang.blaze3d.platform;

import java.nio.IntBuffer;

import org.lwjgl.PointerBuffer;
import org.lwjgl.egl.EGL;
import org.lwjgl.egl.EGL10;
import org.lwjgl.egl.EGL12;
import org.lwjgl.egl.EGL14;
import org.lwjgl.egl.EGL15;
import org.lwjgl.egl.EGLCapabilities;
import org.lwjgl.opengl.GL;
import org.lwjgl.system.JNI;
import org.lwjgl.system.MemoryStack;

/**
 * The game's window without a display: an OpenGL 3.2 core context made current on this thread
 * through EGL's surfaceless platform (Mesa). Drawing goes to render targets, never to a screen.
 */
public final class Window implements AutoCloseable {
    private static final int EGL_PLATFORM_SURFACELESS_MESA = 0x31DD;
    private final long display;
    private final long context;
    private final int width;
    private final int height;

    /**
     * Takes only a size and opens no window, where the game's constructor takes an event handler,
     * screen manager, display data and titles and opens a GLFW window.
     */
    public Window(int width, int height) {
        this.width = width;
        this.height = height;
        EGLCapabilities client = EGL.getCapabilities();
        // LWJGL's wrapper rejects a null native display, so the entry point is called directly.
        display = JNI.callPPP(EGL_PLATFORM_SURFACELESS_MESA, 0L, 0L, client.eglGetPlatformDisplay);
        if (display == EGL10.EGL_NO_DISPLAY) throw new IllegalStateException("No surfaceless EGL display");
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer major = stack.mallocInt(1), minor = stack.mallocInt(1);
            if (!EGL10.eglInitialize(display, major, minor)) throw failure("eglInitialize");
            EGL.createDisplayCapabilities(display, major.get(0), minor.get(0));
            if (!EGL12.eglBindAPI(EGL14.EGL_OPENGL_API)) throw failure("eglBindAPI");
            IntBuffer attributes = stack.ints(EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT,
                    EGL12.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_BIT, EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8,
                    EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_NONE);
            PointerBuffer configs = stack.mallocPointer(1);
            IntBuffer count = stack.mallocInt(1);
            if (!EGL10.eglChooseConfig(display, attributes, configs, count) || count.get(0) == 0)
                throw failure("eglChooseConfig");
            IntBuffer version = stack.ints(EGL15.EGL_CONTEXT_MAJOR_VERSION, 3, EGL15.EGL_CONTEXT_MINOR_VERSION, 2,
                    EGL15.EGL_CONTEXT_OPENGL_PROFILE_MASK, EGL15.EGL_CONTEXT_OPENGL_CORE_PROFILE_BIT,
                    EGL10.EGL_NONE);
            context = EGL10.eglCreateContext(display, configs.get(0), EGL10.EGL_NO_CONTEXT, version);
            if (context == EGL10.EGL_NO_CONTEXT) throw failure("eglCreateContext");
        }
        if (!EGL10.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, context))
            throw failure("eglMakeCurrent");
        GL.createCapabilities();
    }

    private static IllegalStateException failure(String call) {
        return new IllegalStateException(call + " failed: EGL error 0x" + Integer.toHexString(EGL10.eglGetError()));
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public void close() {
        EGL10.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        EGL10.eglDestroyContext(display, context);
        GL.setCapabilities(null);
    }
}
