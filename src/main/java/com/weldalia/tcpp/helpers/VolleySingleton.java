/*
 * Holds one process-wide Volley request queue, created lazily from the application context on the
 * first getInstance call and reused for every request added afterwards.
 */
package com.weldalia.tcpp.helpers;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

public final class VolleySingleton
{
    private static final VolleySingleton ourInstance = new VolleySingleton();
    private RequestQueue mRequestQueue = null;
    private static Context mContext;

    private VolleySingleton()
    {
    }


    public static VolleySingleton getInstance(Context context)
    {
        // Only the first call's context is used; later contexts are ignored once the queue exists.
        if (ourInstance.mRequestQueue == null)
            return ourInstance.init(context.getApplicationContext());
        else return ourInstance;
    }

    private VolleySingleton init(Context context)
    {
        mContext = context;
        mRequestQueue = getRequestQueue();
        return this;
    }

    private RequestQueue getRequestQueue()
    {
        if (mRequestQueue == null)
        {
            // mContext is set only in init, so getInstance must run before this.
            mRequestQueue = Volley.newRequestQueue(mContext.getApplicationContext());
        }
        return mRequestQueue;
    }


    public void addToRequestQueue(StringRequest request)
    {
        getRequestQueue().add(request);
    }
}
