package com.drariro.ds01.utils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.RequestFuture;
import com.drariro.ds01.R;
import com.drariro.ds01.utils.volleyEntry.TokenJsonRequest;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * Sends the app's signed requests on one Volley queue and hands the replies back with the
 * caller's tag.
 */
public class VolleyUtils {

    public interface OnHttpResult {
        void onSuccess(int tag, JSONObject result);

        /**
         * @param resId a string resource that tells the user what went wrong
         */
        void onError(int tag, int resId);
    }

    private static RequestQueue queue;

    private static synchronized RequestQueue getQueue() {
        if (queue == null) {
            queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
            queue.start();
        }
        return queue;
    }

    public static void post(String url, HashMap<String, String> param, final int tag, final OnHttpResult result) {
        getQueue().add(new TokenJsonRequest(Request.Method.POST, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                result.onSuccess(tag, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                result.onError(tag, R.string.commonError);
            }
        }, param));
    }

    /**
     * Sends the request and waits for its reply on the calling thread, which must not be the
     * main one.
     */
    public static JSONObject postAndWait(String url, HashMap<String, String> param) throws Exception {
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        getQueue().add(new TokenJsonRequest(Request.Method.POST, url, future, future, param));
        return future.get(30, TimeUnit.SECONDS);
    }
}
