/*
 * Holds one process-wide Volley queue and builds the app's requests for it. init must run first:
 * it creates the queue over an HurlStack with a custom socket factory and keeps the context used
 * for the connectivity check. sendRequest wraps each call in a CustomJsonRequest with the
 * configured timeout and retry count, logs it and adds it to that queue.
 */
package com.weldalia.shellynb.volley;

import android.content.Context;

import com.weldalia.shellynb.Constants;
import com.weldalia.shellynb.utils.Utils;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyVolley {
    private static RequestQueue mRequestQueue;
    private static Context mContext;

    private MyVolley() {}

    public static void init(Context context) {
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext(),
                new HurlStack(null, new Tls12SocketFactory()));
        mContext = context;
    }

    public static RequestQueue getRequestQueue() {
        // Throws when init has not run. requestJSONArray reaches this directly, while sendRequest
        // returns earlier because its context is then null.
        if (mRequestQueue != null) {
            return mRequestQueue;
        } else {
            throw new IllegalStateException("RequestQueue not initialized");
        }
    }

    public static void sendRequest(int method, final String url, final Map<String, String> params, final Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, final boolean authorisation) {
        // With no context or no network the request is dropped silently and neither listener is
        // ever called.
        if (mContext == null || !Utils.isConnectedToAnyNetwork(mContext)) {
            return;
        }

        CustomJsonRequest request = new CustomJsonRequest(method, url, params, listener, errorListener, authorisation);
        request.setTag(System.currentTimeMillis());
        // The timeout and retry limit come from Constants; the default backoff multiplier grows
        // the timeout on each retry.
        request.setRetryPolicy(new DefaultRetryPolicy(Constants.VOLLEY_CONNECT_TIMEOUT, Constants.VOLLEY_CONNECT_RETRY_LIMIT, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Any method other than POST is logged as GET, even if it is not one.
        Utils.logData("Performing a " + (Request.Method.POST == method ? "POST" : "GET") + " request to " + url + " with " +
                (params == null || params.size() <= 0 ? "no params" : "params " + params.toString()) +
                ", and " +
                (!authorisation ? "no " : "") +
                "authorisation");
        getRequestQueue().add(request);
    }

    public static void requestJSONArray(String url, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        // A plain GET for a top-level JSON array, with none of the custom headers, logging, retry
        // policy or connectivity check that sendRequest adds.
        JsonArrayRequest req = new JsonArrayRequest(url, listener, errorListener);
        getRequestQueue().add(req);
    }
}
