package com.google.android.gles_jni;

/**
 * Stand-ins for Android's EGL and GL bindings, which EGL10 makes when it loads: the real ones bind a
 * GL driver's natives, and no GL device is here. Tests hand the engine classes a stand-in EGL10.
 */
public class EGLImpl
{
}

/**
 * Same package and names as the platform classes, so these take their place on the test classpath.
 */
class GLImpl
{
}
