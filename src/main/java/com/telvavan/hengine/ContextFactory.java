package com.telvavan.hengine;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

// Creates an OpenGL ES 2 context when the graphics manager asks for one
class ContextFactory implements GLSurfaceView.EGLContextFactory {
    /**
     * EGL attribute key for the requested client API version, paired with 2 below.
     */
    private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
        // The list must end with EGL_NONE or EGL reads past the requested attributes.
        int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
        // A null attribute list gives the default context version, used when ES2 is not wanted.
        int[] attrib_list_es1 = null;

        return egl.eglCreateContext( display, eglConfig, EGL10.EGL_NO_CONTEXT,
                                     GraphicsManager.useES2Context() ? attrib_list : attrib_list_es1 );
    }
    public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
        // Shut the native renderer down before its context is destroyed.
        NativeLibrary.nativeRendererShutdown();
        egl.eglDestroyContext( display, context );
    }
};
