/*
 * Sends a Volley request whose body is a form-parameter map, adds app identity headers and, if
 * asked, an authorization header, and hands the JSON reply to a JSONObject listener. Volley first
 * decodes the raw bytes to a string in parseNetworkResponse. Then deliverResponse parses it and
 * chooses between the success and error listeners. Transport failures go straight to the error
 * listener through deliverError.
 */
package com.weldalia.shellynb.volley;

import com.weldalia.shellynb.activities.MainActivity;
import com.weldalia.shellynb.utils.Utils;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomJsonRequest extends StringRequest {

    private final Response.Listener<JSONObject> listener;
    private final Response.ErrorListener errorListener;
    private final Map<String, String> params;
    private final boolean authorisation;
    /**
     * Set in the constructor, so the logged time also covers the wait in the queue and any
     * retries.
     */
    private long requestStart;

    public CustomJsonRequest(int method, String url, Map<String, String> params,
                             Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, boolean authorisation) {
        // Null listeners are passed up because deliverResponse and deliverError below are
        // overridden to call this class's own listeners instead.
        super(method, url, null, null);

        this.listener = listener;
        this.errorListener = errorListener;
        this.params = params;
        this.authorisation = authorisation;
        requestStart = System.currentTimeMillis();
    }

    @Override
    public Map<String, String> getParams() {
        // Returned as given, so the caller's map is the request body and a null map means no form
        // parameters.
        return params;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        try {
            // Decodes the bytes with the charset named in the response headers; any failure here
            // becomes a ParseError for the error listener.
            String responseString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // The cache entry comes from the response's own cache headers.
            return Response.success(responseString, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(String response) {
        try {
            JSONObject parsedResponse = new JSONObject(response);
            JSONObject data = parsedResponse.optJSONObject("data");
            Utils.logData("Response " + (!parsedResponse.optBoolean("isok") ? "NOT " : "") + "OK" +
                    (data == null ? ", no data." : ", dataLen: " + data.length()) + " in " +
                    (System.currentTimeMillis() - requestStart) + "ms.");
            // A reply carrying all four token fields is treated as a token grant and passed whole,
            // without looking at isok. Otherwise an isok reply passes its data object. Anything
            // else becomes a VolleyError whose message is the errors value as text, or "null" when
            // that key is absent.
            if (parsedResponse.has("access_token") && parsedResponse.has("refresh_token") && parsedResponse.has("token_type") && parsedResponse.has("expires_in"))
                listener.onResponse(parsedResponse);
            // A "data" that is no object, such as the event log's array, is read from the whole
            // response.
            else if (parsedResponse.optBoolean("isok"))
                listener.onResponse(data != null ? data : parsedResponse);
            else
                errorListener.onErrorResponse(new VolleyError(String.valueOf(parsedResponse.opt("errors")), null));
        } catch (JSONException e) {
            // Reached when the body does not parse as a JSON object, for example a top-level array
            // or non-JSON text.
            errorListener.onErrorResponse(new ParseError(e));
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        Utils.logData("JSON ERROR!!!!!1");
        errorListener.onErrorResponse(error);
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        // Built as token type, a space, then the token, but only sent when authorisation is true.
        String authHeader = Utils.getAccessTokenType() + " " + Utils.getAccessToken();

        headers.put("user-agent", MainActivity.userAgent);
        headers.put("x-requested-with", MainActivity.packageName);
        if (authorisation)
            headers.put("authorization", authHeader);

        return headers;
    }
}
