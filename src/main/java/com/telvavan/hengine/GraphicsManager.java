/*
 * Configures a GLSurfaceView with an RGB_565 surface, a custom EGL context factory and config
 * chooser, and a RendererImpl sized to the default dimensions. It also forwards pause and resume
 * to the view. Static fields hold the ES2 flag and the renderer string.
 */
package com.telvavan.hengine;

import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

public class GraphicsManager
{
    /**
     * Created in the constructor, before any view exists, so init can attach it.
     */
    RendererImpl    mRenderer;
    GLSurfaceView   mGLSurfaceView;

    /**
     * Static, so the value is shared across instances; stays false until setUseES2Context is
     * called.
     */
    private static boolean mUseES2Context = false;
    private static String  mRendererString = "Not available";

    public GraphicsManager(int aDefaultWidth, int aDefaultHeight)
    {
        mRenderer        = new RendererImpl(aDefaultWidth, aDefaultHeight);
    }

    public void init(GLSurfaceView aGLSurfaceView)
    {
        mGLSurfaceView = aGLSurfaceView;

        SurfaceHolder holder = aGLSurfaceView.getHolder();
        holder.setFormat(PixelFormat.RGB_565);
        aGLSurfaceView.setEGLContextFactory(new ContextFactory());
        // GLSurfaceView needs the context factory and config chooser set before setRenderer, so
        // these calls must stay ahead of it.
        aGLSurfaceView.setEGLConfigChooser(new ConfigChooser());
        
        aGLSurfaceView.setRenderer(mRenderer);
    }

    public void shutdown()
    {
    }

    public void onPause()
    {
        // Needs init to have run, since mGLSurfaceView is set only there.
        mGLSurfaceView.onPause();

        FlurryUtil.flurryEventReportRenderer();
    }

    public void onResume()
    {
        mGLSurfaceView.onResume();
    }

    public GLSurfaceView getView()
    {
        return mGLSurfaceView;
    }

    public static void setUseES2Context(boolean aUseES2Context)
    {
        mUseES2Context = aUseES2Context;
    }

    public static boolean useES2Context()
    {
        return mUseES2Context;
    }

    public static void setRendererString(String aRendererString)
    {
        mRendererString = aRendererString;
    }

    public static String getRendererString()
    {
        return mRendererString;
    }
}
