/*
 * Forwards the GLSurfaceView.Renderer callbacks, which run on the GL thread, to the native engine.
 * Surface creation passes the default size given at construction, a surface change passes the new
 * size, and each frame calls the native draw.
 */
package com.telvavan.hengine;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Hands the GL thread's surface and frame callbacks to the engine.
 */
class RendererImpl implements GLSurfaceView.Renderer
{
    /**
     * The same default size is passed on every onSurfaceCreated, including when a lost context is
     * recreated.
     */
    private int mDefaultWidth;
    private int mDefaultHeight;

    public RendererImpl(int aDefaultWidth, int aDefaultHeight)
    {
        mDefaultWidth  = aDefaultWidth;
        mDefaultHeight = aDefaultHeight;
    }

    public void onSurfaceCreated(GL10 aGL, EGLConfig aConfig)
    {
        // Kept for the renderer report that GraphicsManager.onPause sends.
        GraphicsManager.setRendererString(aGL.glGetString(GL10.GL_RENDERER));
        // The renderer string is stored before native setup runs.
        NativeLibrary.nativeOnSurfaceCreated(mDefaultWidth, mDefaultHeight);
    }

    public void onSurfaceChanged(GL10 aGL, int aWidth, int aHeight)
    {
        NativeLibrary.nativeOnSurfaceChanged(aWidth, aHeight);
    }

    public void onDrawFrame(GL10 aGL)
    {
        NativeLibrary.nativeOnDrawFrame();
    }
}
