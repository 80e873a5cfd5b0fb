package com.telvavan.crosspromo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A promo server on 127.0.0.1 at a free port, which the crosspromo.url property points the game at:
 * it serves what is put in mFiles by path (404 for the rest) and records each path asked for.
 */
public class PromoServer
{
    public static final String JSON_PATH = "/promo.json";
    public static final String IMAGE_PATH = "/promo.png";
    public static final String STORE_URL = "market://details?id=com.telvavan.other";

    public final Map<String, byte[]> mFiles = new ConcurrentHashMap<String, byte[]>();
    public final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());
    private final HttpServer mServer;

    public PromoServer() throws IOException
    {
        // Port 0 lets the system pick a free port, read back through getAddress.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", new HttpHandler()
        {
            public void handle(HttpExchange aExchange) throws IOException
            {
                String path = aExchange.getRequestURI().getPath();
                // Every path is recorded, including those that get a 404.
                mRequests.add(path);
                byte[] body = mFiles.get(path);
                // A length of -1 tells HttpExchange that no body follows.
                aExchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null)
                {
                    aExchange.getResponseBody().write(body);
                }
                aExchange.close();
            }
        });
        mServer.start();
        // A real PNG, so the game can decode it into a bitmap. The relative path needs the tests
        // to run from the module root.
        mFiles.put(IMAGE_PATH, Files.readAllBytes(Paths.get("src/main/res/drawable/crosspromo_yes_normal.png")));
        System.setProperty("crosspromo.url", "http://127.0.0.1:" + mServer.getAddress().getPort() + JSON_PATH);
    }

    /** Serves a promo JSON for aGameId, checked every hour, shown at most aDisplayCount times, each hour. */
    public void servePromo(String aGameId, int aPromoVersion, int aDisplayCount)
    {
        // Frequencies are in seconds, 3600 being one hour. The image URL carries this server's
        // port.
        String json = "{\"fileVersion\":\"1\",\"gameId\":\"" + aGameId + "\",\"promoVersion\":" + aPromoVersion
            + ",\"displayCount\":" + aDisplayCount + ",\"checkFrequency\":3600,\"displayFrequency\":3600"
            + ",\"imageurl\":\"http://127.0.0.1:" + mServer.getAddress().getPort() + IMAGE_PATH + "\""
            + ",\"storeurl\":\"" + STORE_URL + "\"}";
        mFiles.put(JSON_PATH, json.getBytes());
    }

    public void stop()
    {
        mServer.stop(0);
        System.clearProperty("crosspromo.url");
    }

    /** Waits for the sync threads that are running, then hands what they posted to the main looper. */
    public static void awaitSync() throws InterruptedException
    {
        // Sync threads are found by class name, so the class must stay a nested class named
        // SyncThread. A thread that has already finished is joined at once.
        for (Thread thread : Thread.getAllStackTraces().keySet())
        {
            if (thread.getClass().getName().endsWith("$SyncThread"))
            {
                thread.join();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
