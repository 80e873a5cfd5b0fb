// Stand-in for the Facebook SDK's Graph request, answered on the main looper by a Graph held in
// memory: GRAPH maps a graph path (without its leading slash) to its JSON, filled by a test or a run.
// GET answers what is stored for the path, or an error response when nothing is; DELETE of an id
// removes the object with that id from the stored "data" arrays. FQL is not evaluated: "fql" answers
// what is stored for it. LAST_PARAMETERS keeps the parameters of the last request answered.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Request {
    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public static final Map<String, String> GRAPH = new HashMap<String, String>();
    public static Bundle LAST_PARAMETERS;

    private final String mGraphPath;
    private final Bundle mParameters;
    private final HttpMethod mHttpMethod;
    private final Callback mCallback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        mGraphPath = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
        mParameters = parameters;
        mHttpMethod = httpMethod;
        mCallback = callback;
    }

    public static Request newMeRequest(Session session, final GraphUserCallback callback) {
        return new Request(session, "me", null, HttpMethod.GET, new Callback() {
            public void onCompleted(Response response) {
                GraphObject me = response.getGraphObject();
                callback.onCompleted(me == null ? null : new GraphUser(me.getInnerJSONObject()), response);
            }
        });
    }

    public void executeAsync() {
        // Nothing is sent over a network: the answer comes only when a test idles the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                complete();
            }
        });
    }

    void complete() {
        LAST_PARAMETERS = mParameters;
        Response response = execute();
        if (mCallback != null) {
            mCallback.onCompleted(response);
        }
    }

    private Response execute() {
        try {
            if (mHttpMethod == HttpMethod.DELETE) {
                boolean deleted = false;
                for (Map.Entry<String, String> entry : GRAPH.entrySet()) {
                    JSONObject stored = new JSONObject(entry.getValue());
                    JSONArray data = stored.optJSONArray("data");
                    if (data == null) {
                        continue;
                    }
                    JSONArray kept = new JSONArray();
                    for (int i = 0; i < data.length(); ++i) {
                        if (mGraphPath.equals(data.getJSONObject(i).optString("id"))) {
                            deleted = true;
                        } else {
                            kept.put(data.get(i));
                        }
                    }
                    entry.setValue(stored.put("data", kept).toString());
                }
                if (deleted) {
                    return new Response(new GraphObject(new JSONObject().put("success", true)), null);
                }
            } else if (GRAPH.containsKey(mGraphPath)) {
                return new Response(new GraphObject(new JSONObject(GRAPH.get(mGraphPath))), null);
            }
        } catch (JSONException e) {
            return new Response(null, new FacebookRequestError(e.toString()));
        }
        return new Response(null, new FacebookRequestError("Unsupported request: " + mHttpMethod + " " + mGraphPath));
    }
}
