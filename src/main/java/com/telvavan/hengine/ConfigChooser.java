/*
 * Picks the EGL config that GLSurfaceView creates its surface with. EGL is asked for configs with
 * at least 5/6/5 colour bits and a 16-bit depth buffer, renderable by ES 2 or ES 1 depending on
 * GraphicsManager.useES2Context(). The first config whose colour sizes are exactly 5, 6 and 5 is
 * returned, and the first listed config is the fallback. EGL is called twice: once to count the
 * matches, then to fill an array of that size.
 */
package com.telvavan.hengine;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

// Chooses an RGB 565 config with a depth buffer, ES2-renderable when the graphics manager asks for it
class ConfigChooser implements GLSurfaceView.EGLConfigChooser {
    /**
     * These are the bit values written after EGL_RENDERABLE_TYPE; only one of them is used per
     * call.
     */
    private static int EGL_OPENGL_ES_BIT = 1;
    private static int EGL_OPENGL_ES2_BIT = 4;

    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        // Sizes in eglChooseConfig are minimums, so configs with more bits per channel match too.
        // The list has to end with EGL_NONE.
        int[] attrib_list = { EGL10.EGL_RED_SIZE, 5, EGL10.EGL_GREEN_SIZE, 6, EGL10.EGL_BLUE_SIZE, 5,
                              EGL10.EGL_DEPTH_SIZE, 16,
                              EGL10.EGL_RENDERABLE_TYPE, GraphicsManager.useES2Context() ? EGL_OPENGL_ES2_BIT : EGL_OPENGL_ES_BIT,
                              EGL10.EGL_NONE };
        int[] num_config = new int[1];
        // With a null array and size 0, this call only writes the number of matches into
        // num_config[0].
        egl.eglChooseConfig( display, attrib_list, null, 0, num_config );
        if (num_config[0] <= 0) {
            // With no match, config choice fails here, and GLSurfaceView gets no surface.
            throw new IllegalArgumentException("No RGB 565 config matches");
        }
        EGLConfig[] configs = new EGLConfig[num_config[0]];
        egl.eglChooseConfig( display, attrib_list, configs, configs.length, num_config );

        // EGL lists deeper colour buffers first, so the exact 565 one is looked for.
        for (EGLConfig config : configs) {
            if (attrib(egl, display, config, EGL10.EGL_RED_SIZE) == 5
                && attrib(egl, display, config, EGL10.EGL_GREEN_SIZE) == 6
                && attrib(egl, display, config, EGL10.EGL_BLUE_SIZE) == 5) {
                return config;
            }
        }
        // When no match is exactly 565, the first listed config is returned, which may have deeper
        // colour.
        return configs[0];
    }

    private static int attrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute) {
        int[] value = new int[1];
        // A failed attribute query reads as 0, so such a config never counts as an exact 565
        // match.
        return egl.eglGetConfigAttrib( display, config, attribute, value ) ? value[0] : 0;
    }
};
