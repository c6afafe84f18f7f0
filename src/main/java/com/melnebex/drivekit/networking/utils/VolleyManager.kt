package com.melnebex.drivekit.networking.utils

import android.content.Context
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

class VolleyManager private constructor(context: Context) {

    private val requestQueue: RequestQueue = Volley.newRequestQueue(context.applicationContext)

    fun <T> addToRequestQueue(request: Request<T>) {
        requestQueue.add(request)
    }

    companion object {
        private var instance: VolleyManager? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): VolleyManager =
            instance ?: VolleyManager(context).also { instance = it }
    }
}
