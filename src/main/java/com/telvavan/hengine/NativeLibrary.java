package com.telvavan.hengine;

/**
 * The engine's native entry points that the Java side calls: the renderer's life and each frame.
 */
public class NativeLibrary
{
    /**
     * Bodies are in the "hengine" library; TableTennisActivity must load it before any call.
     */
    public static native void nativeOnSurfaceCreated(int aDefaultWidth, int aDefaultHeight);
    public static native void nativeOnSurfaceChanged(int aWidth, int aHeight);
    public static native void nativeOnDrawFrame();
    public static native void nativeRendererShutdown();
}
