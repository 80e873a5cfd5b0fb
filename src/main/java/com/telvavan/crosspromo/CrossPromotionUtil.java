/*
 * Runs a cross-promotion feature: a background sync downloads a promotion description as JSON,
 * keeps the entry only when its gameId matches the caller's, and caches that promotion's image in
 * a private file. Later, show() opens a translucent dialog with that image and yes/no buttons. The
 * two paths share state only through one SharedPreferences file, which holds check and display
 * timing, display counts, the promo version and the store URL. That lets sync and show run in any
 * order and across app restarts, but show has nothing to display until one sync has fully
 * downloaded an image. Listener callbacks from either path are posted through the Handler created
 * in registerListener.
 */
package com.telvavan.crosspromo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telvavan.tabletennis.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class CrossPromotionUtil {
    /**********************************
     * Constants
     **********************************/
    private static long DAY_IN_MILLISECONDS = 86400000;
    /**
     * Check interval used until a sync stores the server's checkFrequency: one day, 24 × 60 × 60 ×
     * 1000 = 86,400,000 ms.
     */
    private static long DEFAULT_CHECK_FREQ = DAY_IN_MILLISECONDS;
    /**
     * Name of the private app file that DownloadImage writes and getCrossPromotionBitmap reads;
     * each new promo version overwrites it.
     */
    private static String CACHED_IMAGE_FILE = "clapfootPromoImage";

    /**
     * Default address of the promotion JSON; SyncThread uses it unless the crosspromo.url system
     * property is set.
     */
    private static String PROMO_JSON_URL = "https://promo-host.example/crosspromo/tennis_promo.json";

    /**
     * All promotion state lives in this one preferences file, written by the sync thread and read
     * on the main thread, so these keys are the only link between sync and show.
     */
    private static String PROMO_PREF_FILENAME = "clapfootpromopref";
    /**
     * Time in ms of the last sync that passed shouldCheckForPromo; it is written before the
     * download, so a failed download still waits a full check interval.
     */
    private static String PROMO_PREF_TIME_CHECKED = "timeChecked";
    /**
     * Time in ms the promo dialog was last closed; reset to 0 for each new image so the new promo
     * can show at once.
     */
    private static String PROMO_PREF_TIME_DISPLAYED = "timeDisplayed";
    /**
     * How many times the current promo has been closed; compared with displayCount in
     * shouldDisplayImage.
     */
    private static String PROMO_PREF_CURRENT_DISPLAY_COUNT = "currentDisplayCount";
    /**
     * Server check interval in ms (the JSON's seconds times 1000).
     */
    private static String PROMO_PREF_CHECK_FREQ = "checkFrequency";
    /**
     * True once an image has been fully written to CACHED_IMAGE_FILE; nothing here sets it back to
     * false.
     */
    private static String PROMO_PREF_IS_IMAGE_CACHED = "isImageCached";
    /**
     * Version of the last promo image downloaded; a larger version from the server triggers a new
     * download.
     */
    private static String PROMO_PREF_VERSION = "promoVersion";
    /**
     * This key, displayCount and storeURL are written together with the image by DownloadImage,
     * not at sync time, so they describe the image on disk.
     */
    private static String PROMO_PREF_DISPLAY_FREQ = "displayFrequency";
    private static String PROMO_PREF_DISPLAY_COUNT = "displayCount";
    /**
     * Store address opened by activatePromo when the user accepts the promo.
     */
    private static String PROMO_PREF_STORE_URL = "storeURL";

    /**********************************
     * Global Variables
     **********************************/
    private static Dialog msCurrentDialog = null;
    /**
     * Listener and handler are set together by registerListener; logError and logClick post only
     * when both are non-null.
     */
    private static CrossPromotionListener msPromoListener = null;

    /**
     * Set by the first OpenHttpConnection so the keep-alive property is configured at most once
     * per process.
     */
    private static boolean mHttpURLConnectionInitialized = false;
    /**
     * Connection currently open, shared between OpenHttpConnection and CloseHttpConnection; both
     * downloads run only inside SyncThread's lock, so one download uses it at a time.
     */
    private static HttpURLConnection mConnection = null;
    private static Handler msHandler = null;

    /*********************************
     * CrossPromotionListener interface. Applications can register an
     * instance of this interface to receive updates from the cross
     * promotion system.
     *********************************/
    public interface CrossPromotionListener {
        /**
         * Function for receiving error reports
         *
         * @param aString  human-readable string describing the error
         */
        public void onSyncFailure(String aString);

        /**
         * Function for receiving reports of user clicks on the image
         *
         * @param aYes  true if user clicked the yes button
         *
         * @param aPromoVersion version of promotion that was clicked
         */
        public void onClick(boolean aYes, int aPromoVersion);
    }

    /***********************************
     * Internal class representing a promotion
     ***********************************/
    private static class CrossPromotionInfo {
        /**
         * Set only in the constructor; the frequencies are held in milliseconds while the JSON
         * gives seconds.
         */
        private int mDisplayCount;
        private long mDisplayFrequency;
        private long mCheckFrequency;
        private int mPromoVersion;
        private String mImageURL;
        private String mStoreURL;

        public CrossPromotionInfo(int aPromoVersion,
                                  int aDisplayCount,
                                  long aCheckFrequencySecs,
                                  long aDisplayFrequencySecs,
                                  String aImageURL,
                                  String aStoreURL) {
            mDisplayCount = aDisplayCount;
            mPromoVersion = aPromoVersion;
            // Seconds to milliseconds in long arithmetic: a JSON checkFrequency of 3600 becomes
            // 3,600,000 ms.
            mCheckFrequency = aCheckFrequencySecs * 1000;
            mDisplayFrequency = aDisplayFrequencySecs * 1000;
            mImageURL = aImageURL;
            mStoreURL = aStoreURL;
        }

        public int getPromoVersion() { return mPromoVersion; }
        public int getDisplayCount() { return mDisplayCount; }
        public long getCheckFrequencyMs() { return mCheckFrequency; }
        public long getDisplayFrequencyMs() { return mDisplayFrequency; }
        public String getImageURL() { return mImageURL; }
        public String getStoreURL() { return mStoreURL; }
    }

    /***********************************
     * Internal class used to send errors from non-main thread to
     * main thread for processing by listener
     ***********************************/
    private static class LogErrorRunnable implements Runnable {
        private String mMessage;
        public LogErrorRunnable(String aMessage) {
            mMessage = aMessage;
        }
        public void run() {
            // msPromoListener is read when this runs, not when it is posted, so an error posted
            // before registerListener(null) is dropped.
            if (msPromoListener != null) { msPromoListener.onSyncFailure(mMessage); }
        }
    }

    /***********************************
     * Internal class used to send click actions from main thread
     * to listener
     ***********************************/
    private static class LogClickRunnable implements Runnable {
        /**
         * Captured when the click happens, so the listener gets the version stored at that moment.
         */
        private boolean mYes;
        private int mPromoVersion;

        public LogClickRunnable(boolean aYes, int aPromoVersion) {
            mYes = aYes;
            mPromoVersion = aPromoVersion;
        }
        public void run() {
            // As in LogErrorRunnable, the listener is read when the handler runs this, so a click
            // posted before the listener is cleared is dropped.
            if (msPromoListener != null) { msPromoListener.onClick(mYes, mPromoVersion); }
        }

    }

    /***********************************
     * Internal class used to start synchronization tasks in a
     * background thread
     ***********************************/
    private static class SyncRunnable implements Runnable {
        private Context mContext;
        private String mGameId;

        public SyncRunnable(Context aContext, String aGameId) {
            mContext = aContext;
            mGameId = aGameId;
        }
        /**
         * Runs on the UI thread via runOnUiThread; only the network check happens here, and the
         * HTTP work moves to a new SyncThread so the UI thread does not wait on the download.
         */
        public void run() {
            // With no connected network no thread starts and no check time is recorded, so the
            // next sync may check at once.
            if (!isNetworkAvailable(mContext)) {
                return;
            }

            SyncThread thread = new SyncThread(mContext, mGameId);
            thread.start();
        }
    }

    /***********************************
     * Internal class used to show promo in main thread
     ***********************************/
    private static class ShowRunnable implements Runnable {
        /**
         * The dialog created from this activity keeps it as its owner, which the duplicate check
         * below compares against.
         */
        private Activity mActivity;

        public ShowRunnable(Activity aActivity) {
            mActivity = aActivity;
        }
        public void run() {
            // One promo dialog at a time for an activity: finishDialog closes the one in
            // msCurrentDialog.
            if (msCurrentDialog != null && msCurrentDialog.getOwnerActivity() == mActivity) { return; }
            // The network check gates the display even though the image itself is read from the
            // local file.
            if (!isNetworkAvailable(mActivity)) { return; }
            // shouldDisplayImage requires a cached image, a display count not yet used up and the
            // display interval passed.
            if (!shouldDisplayImage(mActivity)) { return; }
            // Null when the file is missing or cannot be decoded; then no dialog appears and no
            // display is counted.
            Bitmap bitmap = getCrossPromotionBitmap(mActivity);
            if (bitmap != null) {
                createShowDialog(mActivity, bitmap);
            }
        }
    }

    /***********************************
     * Internal class used to synchronize with server in a background
     * thread
     ***********************************/
    private static class SyncThread extends Thread {
        private Context mContext;
        private String mGameId;
        /**
         * Static, so it is one lock for all SyncThreads: overlapping sync calls run one after
         * another, and the later one then usually fails shouldCheckForPromo because the first
         * already stored the check time.
         */
        private static Object syncLock = new Object();

        public SyncThread(Context aContext, String aGameId) {
            mContext = aContext;
            mGameId = aGameId;
        }
        public void run() {
            synchronized(syncLock) {
                // shouldCheckForPromo records the current time when it returns true, before
                // anything is downloaded.
                if (!shouldCheckForPromo(mContext)) { return; }
                // The crosspromo.url system property points the sync at another promo server.
                JSONObject json = DownloadJSON(System.getProperty("crosspromo.url", PROMO_JSON_URL));
                // Null on a non-200 response or any download or parse error; the check time is
                // already stored, so the next attempt waits a full check interval.
                if (json == null) {
                    return;
                }
                // Null if fileVersion is missing, the gameId differs from mGameId or a needed
                // field is missing.
                CrossPromotionInfo crossPromoInfo = getCrossPromotionInfo(json, mGameId);
                if (crossPromoInfo == null) {
                    logError("Error reading JSON");
                    return;
                }
                // The check interval is stored for every valid entry, before the version test, so
                // it changes even when no new image is needed.
                storePromoSettings(mContext, crossPromoInfo);
                // No download when displayCount is 0 or less or the stored version is not older
                // than the server's.
                if (!shouldDownloadImage(mContext, crossPromoInfo)) { return; }

                DownloadImage(mContext, crossPromoInfo);
            }
        }
    }

    /***********************************
     * Internal functions
     ***********************************/

    /**
     * log an error
     */
    private static void logError(String aMessage) {
        // Runs on the sync thread; posting to msHandler moves the callback onto the thread that
        // called registerListener. Errors raised before a listener is registered are lost, not
        // queued.
        if (msPromoListener == null || msHandler == null) { return; }
        msHandler.post(new LogErrorRunnable(aMessage));
    }

    private static void logClick(boolean aYes, int aPromoVersion) {
        // Called on the main thread from the dialog's click handlers; it still posts, so onClick
        // runs after the click handler returns.
        if (msPromoListener == null || msHandler == null) { return; }
        msHandler.post(new LogClickRunnable(aYes, aPromoVersion));
    }

    /**
     * Opens an HTTP connection for downloading.
     */
    private static InputStream OpenHttpConnection(String urlString)
        throws IOException
    {
        if (!mHttpURLConnectionInitialized) {
            // Build.VERSION.SDK is the API level as a string; before Froyo (API 8) HTTP keep-alive
            // is turned off for every connection in the process.
            if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
                System.setProperty("http.keepAlive", "false");
            }
            mHttpURLConnectionInitialized = true;
        }

        InputStream in = null;
        int response = -1;
        URL url = new URL(urlString);
        URLConnection conn = url.openConnection();

        // A URL whose connection is not HTTP is rejected before anything is stored in mConnection.
        if (!(conn instanceof HttpURLConnection))
            throw new IOException("Not an HTTP connection");

        try {
            // Kept in the static field so the caller's finally block can disconnect it through
            // CloseHttpConnection after this method returns or throws.
            mConnection = (HttpURLConnection)conn;
            mConnection.setAllowUserInteraction(false);
            mConnection.setInstanceFollowRedirects(true);
            mConnection.setRequestMethod("GET");
            mConnection.connect();
            response = mConnection.getResponseCode();
            // Redirects are followed first, so a redirect ending in 200 gives a stream; any other
            // final code returns null, which callers treat as failure.
            if (response == HttpURLConnection.HTTP_OK)
                in = mConnection.getInputStream();
            else {
                Log.d("CrossPromotionUtil", "Error: unexpected HTTP response code: "+response);
            }
        }
        catch (Exception ex)
        {
            // Any failure while connecting, runtime exceptions included, leaves as an IOException
            // carrying the original text; mConnection stays set for CloseHttpConnection.
            throw new IOException("Error connecting: " + ex.toString());
        }
        return in;
    }

    private static void CloseHttpConnection() {
        // Does nothing when no connection is open; clearing the field lets the next
        // OpenHttpConnection start fresh.
        if (mConnection != null) {
            mConnection.disconnect();
            mConnection = null;
        }
    }

    /**
     * Downloads an image from a url and saves it to a private file
     * so it can be read later by getCrossPromotionBitmap
     */
    private static void DownloadImage(Context aContext, CrossPromotionInfo aCrossPromoInfo)
    {
        InputStream in;
        Log.d("CrossPromotionUtil", "Downloading promo image from "+aCrossPromoInfo.getImageURL()+"...");
        try {
            in = OpenHttpConnection(aCrossPromoInfo.getImageURL());
            // A non-200 response is reported here and an exception in the catch below, with the
            // same message to the listener.
            if (in == null) {
                Log.d("CrossPromotionUtil", "...failed to download image");
                logError("Error downloading image");
                return;
            }
            OutputStream outputStream = aContext.openFileOutput(CACHED_IMAGE_FILE,
                                                                Context.MODE_PRIVATE);
            // Copies in 1 KB chunks until read returns -1 at end of stream.
            byte[] byteBuffer = new byte[1024];
            int amtRead = 0;
            try {
                while ((amtRead = in.read(byteBuffer)) != -1) {
                    outputStream.write(byteBuffer, 0, amtRead);
                }
            } finally {
                // The file is closed also when the read fails partway.
                outputStream.flush();
                outputStream.close();
                in.close();
            }

            // update preferences to indicate that image was successfully stored
            SharedPreferences prefs = aContext.getSharedPreferences(PROMO_PREF_FILENAME, Context.MODE_PRIVATE);
            // Reached only after the whole stream was copied; an exception jumps to the catch with
            // the stored version still lower than the server's, so shouldDownloadImage asks for
            // the image again on the next due sync.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(PROMO_PREF_IS_IMAGE_CACHED, true);
            editor.putInt(PROMO_PREF_VERSION, aCrossPromoInfo.getPromoVersion());
            editor.putLong(PROMO_PREF_DISPLAY_FREQ, aCrossPromoInfo.getDisplayFrequencyMs());
            editor.putInt(PROMO_PREF_DISPLAY_COUNT, aCrossPromoInfo.getDisplayCount());
            editor.putString(PROMO_PREF_STORE_URL, aCrossPromoInfo.getStoreURL());
            // Resetting the shown count and last display time to 0 makes the new promo eligible on
            // the next show: the elapsed time from 0 is the whole current clock, larger than any
            // display interval.
            editor.putInt(PROMO_PREF_CURRENT_DISPLAY_COUNT, 0);
            editor.putLong(PROMO_PREF_TIME_DISPLAYED, 0);
            Log.d("CrossPromotionUtil", "...Image download complete");
            // commit writes before returning; this runs on the sync thread, not the UI thread.
            editor.commit();
        } catch (IOException e) {
            Log.d("CrossPromotionUtil", "...failed to download image");
            logError ("Error downloading image");
            e.printStackTrace();
        }
        finally {
            CloseHttpConnection();
        }
    }

    /**
     * Downloads JSON from url and returns an object representation.
     */
    private static JSONObject DownloadJSON(String aURL) {
        InputStream in;
        BufferedReader br;
        JSONObject json = null;
        String line;

        try {
            in = OpenHttpConnection(aURL);
            // A non-200 response returns null without a listener report, unlike DownloadImage.
            if (in == null) {
                return null;
            }
            br = new BufferedReader(new InputStreamReader(in));
            StringBuilder sb = new StringBuilder();
            while ((line = br.readLine()) != null) {
                // Line breaks are put back so the text handed to JSONObject keeps its line
                // structure.
                sb.append(line + "\n");
            }
            // JSONObject throws on malformed text; the catch reports it to the listener and json
            // stays null.
            json = new JSONObject(sb.toString());
            br.close();
            in.close();
        }
        catch (Exception ex) {
            logError("Error downloading JSON ("+ex.toString() + ")");
            ex.printStackTrace();
        }
        finally {
            // The connection is disconnected on every path, the early return above included.
            CloseHttpConnection();
        }
        return json;
    }

    /**
     * Retrieves a Bitmap object representing the cached promotion.
     * Returns null if the image was not retrieved from the server
     * yet.
     */
    private static Bitmap getCrossPromotionBitmap(Context aContext) {
        Bitmap bitmap = null;
        try {
            // A missing file makes openFileInput throw FileNotFoundException, an IOException, so
            // the method returns null instead of failing.
            InputStream fis = aContext.openFileInput(CACHED_IMAGE_FILE);
            if (fis == null) {
                return null;
            }
            // decodeStream returns null for data it cannot decode, which is logged below.
            bitmap = BitmapFactory.decodeStream(fis);
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (bitmap == null) {
            Log.d("CrossPromotionUtil", "Error: failed to create bitmap from cached image file");
        }
        return bitmap;
    }

    /**
     * Reads JSON into a CrossPromotionInfo Structure. Returns
     * null if format is invalid or no listing for this game was
     * found in the given JSON
     */
    private static CrossPromotionInfo getCrossPromotionInfo(JSONObject aPromoJSON, String aGameId) {
        CrossPromotionInfo promoInfo = null;

        Log.d("CrossPromotionUtil", "Reading JSON stream for game: "+aGameId);
        int promoVersion = 0;
        int displayCount = 0;
        long checkFreq = 0;
        long displayFreq = 0;
        String imageURL = null;
        String storeURL = null;

        String fileVersion = null;
        try {
            // getString throws when the key is absent, leaving fileVersion null; the value is only
            // logged, not compared.
            fileVersion = aPromoJSON.getString("fileVersion");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (fileVersion == null) {
            Log.d("CrossPromotionUtil", "Error: failed to read 'fileVersion' from JSON");
            return promoInfo;
        }
        Log.d("CrossPromotionUtil", "    fileVersion: " + fileVersion);

        try {
            // The JSON holds one game's entry at its top level; a different gameId returns null,
            // which SyncThread reports as "Error reading JSON".
            String gameId = aPromoJSON.getString("gameId");
            if (gameId.equals(aGameId)) {
                promoVersion = aPromoJSON.getInt("promoVersion");
                // Out-of-range values are only logged and the object is still built with them;
                // later checks decide, such as shouldDownloadImage refusing a displayCount of 0 or
                // less.
                if (promoVersion <= 0) { Log.d("CrossPromotionUtil", "Error: invalid 'promoVersion' value"); }
                Log.d("CrossPromotionUtil", "    Promo version: " + promoVersion);

                displayCount = aPromoJSON.getInt("displayCount");
                if (displayCount < 0) { Log.d("CrossPromotionUtil", "Error: invalid 'displayCount' value"); }
                Log.d("CrossPromotionUtil", "    Display Count: " + displayCount);

                // checkFrequency and displayFrequency are in seconds here and become milliseconds
                // in the constructor.
                checkFreq = aPromoJSON.getLong("checkFrequency");
                if (checkFreq <= 0) { Log.d("CrossPromotionUtil", "Error: invalid 'checkFreq' value"); }
                Log.d("CrossPromotionUtil", "    Check Frequency: " + checkFreq);

                displayFreq = aPromoJSON.getLong("displayFrequency");
                if (displayFreq <= 0) { Log.d("CrossPromotionUtil", "Error: invalid 'displayFrequency' value"); }
                Log.d("CrossPromotionUtil", "    Display Frequency: " + displayFreq);

                // Keys are lowercase imageurl and storeurl, unlike the camel-case keys above; any
                // missing key throws and makes the method return null.
                imageURL = aPromoJSON.getString("imageurl");
                if (imageURL == null) { Log.d("CrossPromotionUtil", "Error: 'imageurl' not found in JSON"); }
                Log.d("CrossPromotionUtil", "    Image URL: " + imageURL);

                storeURL = aPromoJSON.getString("storeurl");
                if (storeURL == null) { Log.d("CrossPromotionUtil", "Error: 'storeurl' not found in JSON"); }
                Log.d("CrossPromotionUtil", "    Store URL: " + storeURL);

                promoInfo = new CrossPromotionInfo(promoVersion,
                                                   displayCount,
                                                   checkFreq,
                                                   displayFreq,
                                                   imageURL,
                                                   storeURL);
            }
        } catch (Exception e) {
            // Any exception before the constructor leaves promoInfo null, so a partly read entry
            // is never returned.
            e.printStackTrace();
        }

        if (promoInfo == null) {
            Log.d("CrossPromotionUtil", "Error: failed to retrieve promotion info for this game");
        }

        return promoInfo;
    }

    /**
     * Returns true if the check frequency has elapsed since the last
     * check, and records the current time as the last check time.
     */
    private static boolean shouldCheckForPromo(Context aContext) {
        SharedPreferences prefs = aContext.getSharedPreferences(PROMO_PREF_FILENAME, Context.MODE_PRIVATE);
        // Before the first successful sync no frequency is stored and the one-day default applies.
        long checkFreq = prefs.getLong(PROMO_PREF_CHECK_FREQ, DEFAULT_CHECK_FREQ);
        long curTime = System.currentTimeMillis();
        // 0 when never checked, so the first call sees an elapsed time equal to the whole clock
        // and passes.
        long lastTimeCheckedMs = prefs.getLong(PROMO_PREF_TIME_CHECKED, 0);
        long elapsedTime = (curTime - lastTimeCheckedMs);
        // Strictly greater: with a one-day interval and a check at time T, a call at T +
        // 86,400,000 is still too soon and T + 86,400,001 passes. A clock moved backward gives a
        // negative elapsed time, which fails.
        if ( elapsedTime > checkFreq) {
            Log.d("CrossPromotionUtil", "Enough time has passed... promo should be checked (elapsedTime="+elapsedTime/1000+" secs)");
            SharedPreferences.Editor editor = prefs.edit();
            // Recorded at decision time, so a sync that later fails still counts as a check.
            editor.putLong(PROMO_PREF_TIME_CHECKED, curTime);
            editor.commit();
            return true;
        } else {
            Log.d("CrossPromotionUtil", "Too soon to check for promo (elapsedTime="+elapsedTime/1000+" secs)");
            return false;
        }
    }

    /**
     * shouldDownloadImage returns true if the game has not downloaded
     * the most recent version of the image.
     */
    private static boolean shouldDownloadImage(Context aContext, CrossPromotionInfo aCrossPromoInfo) {
        SharedPreferences prefs = aContext.getSharedPreferences(PROMO_PREF_FILENAME, Context.MODE_PRIVATE);
        // Tested before the version, so a promo switched off with displayCount 0 is not fetched
        // even when its version is new.
        if ( aCrossPromoInfo.getDisplayCount() <= 0) {
            Log.d("CrossPromotionUtil", "Display count is 0 so don't download any promo");
            return false;
        }

        int lastPromoVersionDownloaded = prefs.getInt(PROMO_PREF_VERSION, 0);
        // Example: stored version 3 and server version 4 downloads; server version 3 or 2 does
        // not. The default 0 makes any positive version new.
        if ( lastPromoVersionDownloaded >= aCrossPromoInfo.getPromoVersion() ) {
            Log.d("CrossPromotionUtil", "No new version found (current version is "+lastPromoVersionDownloaded+")");
            return false;
        } else {
            return true;
        }
    }

    /**
     * shouldDisplayImage returns true if there is an image to be
     * displayed and the last time it was displayed has passed the
     * display frequency.
     */
    private static boolean shouldDisplayImage(Context aContext) {
        SharedPreferences prefs = aContext.getSharedPreferences(PROMO_PREF_FILENAME, Context.MODE_PRIVATE);

        // False until DownloadImage completes once.
        boolean imageCached = prefs.getBoolean(PROMO_PREF_IS_IMAGE_CACHED, false);
        if ( !imageCached ) {
            Log.d("CrossPromotionUtil", "No image cached.. promo will not be displayed");
            return false;
        }

        int curDisplayCount = prefs.getInt(PROMO_PREF_CURRENT_DISPLAY_COUNT, 0);
        int displayCount = prefs.getInt(PROMO_PREF_DISPLAY_COUNT, 0);
        // Example: displayCount 3 and curDisplayCount 3 hide the promo until a new version resets
        // the count; a displayCount of 0, also the default, hides it whatever the count.
        if ( curDisplayCount >= displayCount) {
            Log.d("CrossPromotionUtil", "Display count limit reached ("+curDisplayCount+").. promo will not be displayed");
            return false;
        }

        long lastTimeDisplayedMs = prefs.getLong(PROMO_PREF_TIME_DISPLAYED, 0);
        long displayFrequency = prefs.getLong(PROMO_PREF_DISPLAY_FREQ, 0);
        long elapsedTime = (System.currentTimeMillis() - lastTimeDisplayedMs);
        // Not strict, unlike the check interval: with a display interval of 3600 s (3,600,000 ms)
        // the promo shows once exactly 3,600,000 ms have passed since it was last closed.
        if ( elapsedTime < displayFrequency) {
            Log.d("CrossPromotionUtil", "Not enough time has passed... promo will not be displayed (elapsedTime="+elapsedTime/1000+" secs)");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Stores the promo settings to Prefs
     */
    private static void storePromoSettings(Context aContext, CrossPromotionInfo aCrossPromoInfo) {
        SharedPreferences prefs = aContext.getSharedPreferences(PROMO_PREF_FILENAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Only the check interval is saved at sync time; the display settings are written with the
        // image they belong to in DownloadImage.
        editor.putLong(PROMO_PREF_CHECK_FREQ, aCrossPromoInfo.getCheckFrequencyMs());
        editor.commit();
    }

    /**
     * Cleanup function called whenever the promo dialog is
     * cleared.
     */
    private static void finishDialog(Context aContext) {
        // Every way of closing the dialog ends here: cancel, the no button, the yes button and a
        // tap on the image. Each close counts as one display and restarts the display interval.
        SharedPreferences prefs = aContext.getSharedPreferences(PROMO_PREF_FILENAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        long timeDisplayed = System.currentTimeMillis();
        editor.putLong(PROMO_PREF_TIME_DISPLAYED, timeDisplayed);
        int curDisplayCount = prefs.getInt(PROMO_PREF_CURRENT_DISPLAY_COUNT, 0);
        editor.putInt(PROMO_PREF_CURRENT_DISPLAY_COUNT, curDisplayCount + 1);
        editor.commit();
        Log.d("CrossPromotionUtil", "Saving preferences: timeDisplayed="+timeDisplayed+" curDisplayCount="+(curDisplayCount+1));

        // Expects msCurrentDialog to be the open dialog. dismiss, unlike cancel, does not call the
        // OnCancelListener, so a button close is counted once; clearing the field lets
        // ShowRunnable open the next dialog.
        msCurrentDialog.dismiss();
        msCurrentDialog = null;
    }

    /**
     * activatePromo performs the action when a user clicks on a promo.
     */
    private static void activatePromo(Context aContext) {
        SharedPreferences prefs = aContext.getSharedPreferences(PROMO_PREF_FILENAME, Context.MODE_PRIVATE);

        // An absent or empty URL skips both the store launch and the click report, but the dialog
        // still closes and counts as shown.
        String storeURL = prefs.getString(PROMO_PREF_STORE_URL, null);
        if (storeURL != null &&
            storeURL.length() > 0) {
            // ACTION_VIEW lets the system pick an app that handles the URL, such as a browser.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(storeURL));
            aContext.startActivity(browserIntent);
            // -1 is reported if no version is stored.
            logClick(true, prefs.getInt(PROMO_PREF_VERSION, -1));
        }
        finishDialog(aContext);
    }

    /**
     * Show the promo image given a bitmap.
     */
    private static void createShowDialog(Activity aActivity, Bitmap aBitmap) {
        Log.d("CrossPromotionUtil", "Showing Promo Image");
        // Stored in the static field so finishDialog can close it; the owner activity is what
        // ShowRunnable compares to avoid a second dialog.
        msCurrentDialog = new Dialog(aActivity, android.R.style.Theme_Translucent_NoTitleBar);
        msCurrentDialog.setOwnerActivity(aActivity);
        // requestFeature has to come before setContentView below.
        msCurrentDialog.getWindow().requestFeature( Window.FEATURE_NO_TITLE);

        // The back key cancels the dialog; routing it through finishDialog makes a cancel count as
        // a display too.
        msCurrentDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    Dialog promoDialog = (Dialog)dialog;
                    finishDialog(promoDialog.getContext());
                }
            });

        Display display = aActivity.getWindowManager().getDefaultDisplay();
        int displayHeight = display.getHeight();
        // 80% of the screen height in pixels: a 1280-pixel display gives a 1024-pixel image.
        int promoHeight = (int)(displayHeight*0.8f);

        // Promo image
        ImageView imageView = new ImageView(aActivity);
        imageView.setImageBitmap(aBitmap);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                             promoHeight));
        // Tapping the image acts like the yes button.
        imageView.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) { activatePromo(v.getContext()); }
            });

        // Yes/No Buttons
        ImageButton yesButton = new ImageButton(aActivity);
        yesButton.setBackgroundColor(Color.TRANSPARENT);
        yesButton.setImageResource(R.drawable.crosspromo_yes);
        yesButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                                ViewGroup.LayoutParams.WRAP_CONTENT));
        yesButton.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) { activatePromo( v.getContext()); }
            });

        ImageButton noButton = new ImageButton(aActivity);
        noButton.setBackgroundColor(Color.TRANSPARENT);
        noButton.setImageResource(R.drawable.crosspromo_no);
        noButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                               ViewGroup.LayoutParams.WRAP_CONTENT));
        noButton.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    // The no button reports a click with aYes false and closes the dialog without
                    // opening the store.
                    SharedPreferences prefs = v.getContext().getSharedPreferences(PROMO_PREF_FILENAME, Context.MODE_PRIVATE);
                    logClick(false, prefs.getInt(PROMO_PREF_VERSION, -1));
                    finishDialog(v.getContext());
                }
            });

        LinearLayout buttonLayout = new LinearLayout(aActivity);
        buttonLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                                ViewGroup.LayoutParams.WRAP_CONTENT));
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.setGravity(Gravity.CENTER);
        // No is added first, so it sits left of yes.
        buttonLayout.addView(noButton);
        buttonLayout.addView(yesButton);

        // Pack Everything into One Dialog
        LinearLayout dialogLayout = new LinearLayout(aActivity);
        dialogLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                                ViewGroup.LayoutParams.WRAP_CONTENT));
        dialogLayout.setGravity(Gravity.CENTER);
        dialogLayout.setOrientation(LinearLayout.VERTICAL);
        dialogLayout.addView(imageView);
        dialogLayout.addView(buttonLayout);

        msCurrentDialog.setContentView(dialogLayout);
        msCurrentDialog.show();
    }

    /**
     * Returns true if there is a network connection available
     */
    private static boolean isNetworkAvailable(Context aContext) {
        ConnectivityManager connMgr = (ConnectivityManager) aContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // A null active network, such as with every radio off, means no network.
        return (networkInfo == null) ? false : networkInfo.isConnected();
    }

    /**********************************
     * Public Interface Functions
     **********************************/

    /**
     * Synchronizes the application with the server. If a network is
     * available, network retrieval occurs in another thread.
     *
     * @param aActivity current activity
     * @param aGameId identifier for current game
     */
    public static void sync(Activity aActivity, String aGameId) {
        // Posted to the UI thread, so it can be called from any thread; SyncRunnable then starts
        // the background download.
        aActivity.runOnUiThread(new SyncRunnable(aActivity, aGameId));
    }

    /**
     * Display the cross promotion if applicable. If we are not connected
     * to a network, then we do nothing.
     *
     * @param aActivity current activity
     */
    public static void show(Activity aActivity) {
        // The dialog is built on the UI thread; nothing appears if the network is down, the promo
        // is not due, or a dialog for this activity is already open.
        aActivity.runOnUiThread(new ShowRunnable(aActivity));
    }

    /**
     * Registers CrossPromotionListener to be notified of events
     *
     * @param aListener instance of listener
     */
    public static void registerListener(CrossPromotionListener aListener) {
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one, usually the main thread, and callbacks then run there. null clears both
        // fields and stops all callbacks.
        if (aListener != null) {
            msHandler = new Handler();
        } else {
            msHandler = null;
        }
        msPromoListener = aListener;
    }

}
