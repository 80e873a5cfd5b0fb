/*
 * Takes the context factory, config chooser and renderer out of the GLSurfaceView the started game
 * shows, and drives them with a proxy that stands in for EGL and GL. The proxy records each
 * context creation, config choice and context destruction in mEglCalls, offers two configs, and
 * answers "Test GPU" to any other call. The test checks the ES1 and ES2 context attributes and
 * that the chooser picks the 565 config. It also checks that the context is destroyed only after
 * the engine's renderer shutdown, and that the renderer reports the surface size to the engine and
 * the GPU name to Flurry.
 */
package com.telvavan.hengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;
import com.telvavan.tabletennis.StartedGame;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class GraphicsTest extends StartedGame
{
    /**
     * The EGL calls in the order they were made, compared at the end against the expected list.
     */
    private final List<String> mEglCalls = new ArrayList<String>();
    /**
     * Two distinct empty configs that the proxy tells apart only by identity.
     */
    private final EGLConfig mRgb888 = new EGLConfig() {};
    private final EGLConfig mRgb565 = new EGLConfig() {};

    /** Stands in for the GL device: EGL offers an RGB 888 and an RGB 565 config, GL names its renderer. */
    private <T> T device(Class<T> aType)
    {
        // A dynamic proxy implements the given interface; any method not matched below returns
        // "Test GPU", which is how the renderer string is supplied.
        return aType.cast(Proxy.newProxyInstance(aType.getClassLoader(), new Class<?>[] {aType}, new InvocationHandler()
        {
            public Object invoke(Object aProxy, Method aMethod, Object[] aArgs)
            {
                switch (aMethod.getName())
                {
                    case "eglCreateContext":
                        // aArgs[3] is the context attribute list, which is null for an ES1 context
                        // and prints as "create null".
                        mEglCalls.add("create " + Arrays.toString((int[]) aArgs[3]));
                        return null;
                    case "eglDestroyContext":
                        // Snapshots the engine calls made so far, which shows whether destruction
                        // came after rendererShutdown.
                        mEglCalls.add("destroy after " + EngineShadows.CALLS);
                        return true;
                    case "eglChooseConfig":
                        mEglCalls.add("choose " + Arrays.toString((int[]) aArgs[1]));
                        ((int[]) aArgs[4])[0] = 2;
                        if (aArgs[2] != null)
                        {
                            ((EGLConfig[]) aArgs[2])[0] = mRgb888;
                            ((EGLConfig[]) aArgs[2])[1] = mRgb565;
                        }
                        return true;
                    case "eglGetConfigAttrib":
                        int attribute = (Integer) aArgs[2];
                        ((int[]) aArgs[3])[0] = aArgs[1] == mRgb888 ? 8 : attribute == EGL10.EGL_GREEN_SIZE ? 6 : 5;
                        return true;
                    default:
                        return "Test GPU";
                }
            }
        }));
    }

    @Test
    public void viewRunsThroughTheContextFactoryConfigChooserAndRenderer()
    {
        // The engine view is expected to be the first child of the content frame.
        GLSurfaceView view = (GLSurfaceView) ((ViewGroup) mActivity.findViewById(android.R.id.content)).getChildAt(0);
        // The private GLSurfaceView fields are read by reflection to reach the objects the game
        // installed.
        GLSurfaceView.EGLContextFactory factory = ReflectionHelpers.getField(view, "mEGLContextFactory");
        GLSurfaceView.EGLConfigChooser chooser = ReflectionHelpers.getField(view, "mEGLConfigChooser");
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
        assertTrue(factory instanceof ContextFactory);
        EGL10 egl = device(EGL10.class);

        // setUseES2Context is a global switch; it is set back to false below so later code starts
        // again from ES1.
        GraphicsManager.setUseES2Context(false);
        factory.createContext(egl, null, null);
        GraphicsManager.setUseES2Context(true);
        factory.createContext(egl, null, null);
        assertSame(mRgb565, chooser.chooseConfig(egl, null));
        factory.destroyContext(egl, null, null);
        GraphicsManager.setUseES2Context(false);
        // In EGL constants, 12440 is EGL_CONTEXT_CLIENT_VERSION and 12344 is EGL_NONE. The choose
        // list asks for red 5 (12324), green 6 (12323), blue 5 (12322), depth 16 (12325) and
        // renderable type 12352 with the ES2 bit 4. Two identical choose entries are expected.
        assertEquals(Arrays.asList("create null", "create [12440, 2, 12344]",
                                   "choose [12324, 5, 12323, 6, 12322, 5, 12325, 16, 12352, 4, 12344]",
                                   "choose [12324, 5, 12323, 6, 12322, 5, 12325, 16, 12352, 4, 12344]",
                                   "destroy after [Engine.rendererShutdown]"), mEglCalls);

        // Surface creation is expected to hand the engine the display size as "WxH".
        renderer.onSurfaceCreated(device(GL10.class), mRgb565);
        DisplayMetrics metrics = mActivity.getResources().getDisplayMetrics();
        assertEquals(metrics.widthPixels + "x" + metrics.heightPixels, EngineShadows.last("Engine.surfaceCreated"));
        // A pause and resume is expected to make the renderer report the GPU string to Flurry as
        // the latest event.
        mController.pause().resume();
        FlurryAgent.Event report = FlurryAgent.EVENTS.get(FlurryAgent.EVENTS.size() - 1);
        assertEquals("Reporting Renderer", report.mName);
        assertEquals("Test GPU", report.mParameters.get("Renderer"));
    }
}
