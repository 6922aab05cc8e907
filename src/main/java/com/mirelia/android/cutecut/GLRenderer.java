/*
 * Sets up EGL10 so that OpenGL ES 2 can draw into the SurfaceTexture passed to the constructor.
 * initGL must run first, on the thread that will draw, because it makes the context current on
 * that thread. swapBuffers then presents frames, and destoryGL releases the context and window
 * surface. Each setup step that fails throws a RuntimeException carrying the EGL error string.
 */
package com.mirelia.android.cutecut;

import android.graphics.SurfaceTexture;
import android.opengl.GLUtils;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

public class GLRenderer {
    /**
     * These are declared here for use with the EGL10 calls below: the first as the renderable-type
     * value, the second as the context attribute key.
     */
    private static final int EGL_OPENGL_ES2_BIT = 4;
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    private EGL10 egl;
    private EGLDisplay eglDisplay = EGL10.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL10.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL10.EGL_NO_SURFACE;
    private GL gl;
    private SurfaceTexture surfaceTexture;
    public GLRenderer(SurfaceTexture st) {
        this.surfaceTexture = st;
    }

    /**
     * Uses the egl and eglDisplay that initGL stored, so it must follow initGL. It destroys the
     * context and then the surface, and resets both handles to their NO_ markers.
     */
    public void destoryGL() {
        egl.eglDestroyContext(eglDisplay, eglContext);
        egl.eglDestroySurface(eglDisplay, eglSurface);

        eglContext = EGL10.EGL_NO_CONTEXT;
        eglSurface = EGL10.EGL_NO_SURFACE;
    }

    public void initGL() {
        egl = (EGL10)EGLContext.getEGL();
        eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        if (eglDisplay == EGL10.EGL_NO_DISPLAY)
            throw new RuntimeException("eglGetdisplay failed : " + GLUtils.getEGLErrorString(egl.eglGetError()));

        int[] version = new int[2];
        if (!egl.eglInitialize(eglDisplay, version))
            throw new RuntimeException("eglInitialize failed : " + GLUtils.getEGLErrorString(egl.eglGetError()));

        // Requests 8 bits for each of red, green, blue and alpha (a 32-bit buffer), ES 2 rendering
        // and window-surface support. Only the first matching config is taken.
        int[] configAttribs = {
                EGL10.EGL_BUFFER_SIZE, 32,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT,
                EGL10.EGL_NONE
        };

        int[] numConfigs = new int[1];
        EGLConfig[] eglConfigs = new EGLConfig[1];
        if (!egl.eglChooseConfig(eglDisplay, configAttribs, eglConfigs, 1, numConfigs))
            throw new RuntimeException("eglChooseConfig failed : " + GLUtils.getEGLErrorString(egl.eglGetError()));

        // The context asks for client version 2, and the window surface wraps the SurfaceTexture.
        // Both results are checked together before anything is made current.
        eglContext = egl.eglCreateContext(eglDisplay, eglConfigs[0], EGL10.EGL_NO_CONTEXT, new int[]{ EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE });
        eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfigs[0], surfaceTexture, null);
        if (eglSurface == EGL10.EGL_NO_SURFACE || eglContext == EGL10.EGL_NO_CONTEXT) {
            if (egl.eglGetError() == EGL10.EGL_BAD_NATIVE_WINDOW)
                throw new RuntimeException("eglCreateWindowSurface returned  EGL_BAD_NATIVE_WINDOW. ");
            throw new RuntimeException("eglCreateWindowSurface failed : " + GLUtils.getEGLErrorString(egl.eglGetError()));
        }

        // Binds the context and surface to the calling thread for both drawing and reading.
        if (!egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext))
            throw new RuntimeException("eglMakeCurrent failed : " + GLUtils.getEGLErrorString(egl.eglGetError()));

        gl = eglContext.getGL();
    }

    /**
     * Presents the back buffer to the SurfaceTexture; the boolean result is not checked.
     */
    public void swapBuffers() {
        egl.eglSwapBuffers(eglDisplay, eglSurface);
    }
}
