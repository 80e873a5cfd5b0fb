/*
 * Serves as the game's start activity. The native library is loaded when the class initialises.
 * onCreate sets up Security and Flurry, builds a GraphicsManager sized to the display, hands it a
 * new GLSurfaceView to set up, and makes that view the content. It then starts the Facebook,
 * Google and analytics drivers and the cross-promotion sync. Later lifecycle calls, activity
 * results and saved state go to the same static drivers. On pause, stop and destroy they run
 * before the superclass; on create, start and resume they run after it.
 */
package com.telvavan.tabletennis;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import com.telvavan.crosspromo.CrossPromotionUtil;
import com.telvavan.hengine.AnalyticsDriver;
import com.telvavan.hengine.FacebookDriver;
import com.telvavan.hengine.FlurryUtil;
import com.telvavan.hengine.GoogleDriver;
import com.telvavan.hengine.GraphicsManager;
import com.telvavan.util.Security;

/**
 * The start: loads the engine, shows its GL view and forwards the lifecycle to the drivers.
 */
public class TableTennisActivity extends Activity
{
    /**
     * Cross-promotion syncs under this game id.
     */
    static final String GAME_ID = "tabletennis";

    static
    {
        // Loads the hengine library. If it can't be found, UnsatisfiedLinkError is thrown and the
        // class fails to initialise.
        System.loadLibrary("hengine");
    }

    GraphicsManager mGraphicsManager;

    @Override
    protected void onCreate(Bundle aSavedInstanceState)
    {
        super.onCreate(aSavedInstanceState);
        Security.init(this);
        FlurryUtil.flurryEventInit();

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The graphics manager gets the display's size in pixels as it is at creation time.
        mGraphicsManager = new GraphicsManager(metrics.widthPixels, metrics.heightPixels);
        GLSurfaceView view = new GLSurfaceView(this);
        // The graphics manager sets up the view before it is attached as the content view.
        mGraphicsManager.init(view);
        setContentView(view);

        FacebookDriver.onCreate(this, aSavedInstanceState);
        GoogleDriver.onCreate(this, aSavedInstanceState);
        AnalyticsDriver.onCreate(this);

        // Sync failures are logged as warnings under the tag HEngine. Each click sends a
        // CrossPromotion event with Yes or No, "Version" and the promo version.
        CrossPromotionUtil.registerListener(new CrossPromotionUtil.CrossPromotionListener()
        {
            public void onSyncFailure(String aString)
            {
                Log.w("HEngine", "Cross promotion sync failed: " + aString);
            }

            public void onClick(boolean aYes, int aPromoVersion)
            {
                AnalyticsDriver.createEvent("CrossPromotion", aYes ? "Yes" : "No", "Version", aPromoVersion);
            }
        });
        // The sync starts only after the listener is registered, so its failures get reported.
        CrossPromotionUtil.sync(this, GAME_ID);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        GoogleDriver.onStart();
        AnalyticsDriver.onStart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        mGraphicsManager.onResume();
        FacebookDriver.onResume();
        GoogleDriver.onResume();
        // The promo is offered on every resume. Its display frequency and display count decide
        // whether a dialog opens.
        CrossPromotionUtil.show(this);
    }

    @Override
    protected void onPause()
    {
        // Graphics are paused first, and super.onPause runs last.
        mGraphicsManager.onPause();
        FacebookDriver.onPause();
        GoogleDriver.onPause();
        AnalyticsDriver.onPause();
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        GoogleDriver.onStop();
        AnalyticsDriver.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        // Graphics are shut down before the drivers and before super.onDestroy.
        mGraphicsManager.shutdown();
        FacebookDriver.onDestroy();
        GoogleDriver.onDestroy();
        AnalyticsDriver.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData)
    {
        super.onActivityResult(aRequestCode, aResultCode, aData);
        // Every activity result goes to both drivers, Facebook first.
        FacebookDriver.onActivityResult(this, aRequestCode, aResultCode, aData);
        GoogleDriver.onActivityResult(this, aRequestCode, aResultCode, aData);
    }

    @Override
    protected void onSaveInstanceState(Bundle aOutState)
    {
        super.onSaveInstanceState(aOutState);
        FacebookDriver.onSaveInstanceState(aOutState);
        GoogleDriver.onSaveInstanceState(aOutState);
    }
}
