/*
 * Gives out a single, lazily built Volley request queue for the whole application.
 */
package com.melnebex.networking;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/** The one Volley queue of the application. */
public class VolleyManager {
    private static VolleyManager instance;
    private final Context context;
    private final RequestQueue requestQueue;

    private VolleyManager(Context context) {
        this.context = context;
        requestQueue = Volley.newRequestQueue(context);
    }

    public static synchronized VolleyManager getInstance(Context context) {
        // Any context is reduced to the application context, so activities share one queue and are
        // not kept alive by it. A different application context replaces both the instance and its
        // queue. The method is synchronized so two threads cannot build two queues.
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new VolleyManager(appContext);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
