/*
 * Sends finished trips to the trip endpoint and handles the outcomes. postTrip queues a Volley
 * request when the post carries an account. notifyTripAnalysed records a validity flag and
 * broadcasts the result inside the app. saveTripForRepost stores a trip as JSON in private storage
 * and then schedules a delayed, network-constrained WorkManager job that receives the filename.
 */
package com.melnebex.drivekit.tripanalysis.networking

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.melnebex.drivekit.core.DriveKit
import com.melnebex.drivekit.core.DriveKitLog
import com.melnebex.drivekit.core.DriveKitSharedPreferencesUtils
import com.melnebex.drivekit.networking.PostRequest
import com.melnebex.drivekit.networking.utils.VolleyManager
import com.melnebex.drivekit.tripanalysis.TripAnalysisEndpoints
import com.melnebex.drivekit.tripanalysis.entity.PostGeneric
import com.melnebex.drivekit.tripanalysis.entity.PostGenericResponse
import com.melnebex.drivekit.tripanalysis.service.repost.RepostWorker
import com.google.gson.GsonBuilder
import java.io.FileOutputStream
import java.util.Date
import java.util.HashMap
import java.util.concurrent.TimeUnit

object TripPostManager {

    @JvmStatic
    fun saveTripForRepost(post: PostGeneric) {
        // The millisecond timestamp keeps names distinct, and the same name becomes a work tag,
        // linking the file to its job.
        val filename = "trip_" + Date().time
        val tripJson =
            GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create().toJson(post)
        try {
            val fileOutputStream: FileOutputStream =
                DriveKit.applicationContext!!.openFileOutput(filename, Context.MODE_PRIVATE)
            fileOutputStream.use { it.write(tripJson.toByteArray()) }
            // Scheduled only after the write succeeds; any exception skips the repost and is only
            // logged.
            scheduleRepost(filename)
        } catch (error: Exception) {
            DriveKitLog.e("DriveKit Trip Analysis", "Failed to save trip for repost")
        }
    }

    @JvmStatic
    fun postTrip(
            post: PostGeneric,
            responseListener: Response.Listener<PostGenericResponse>,
            errorListener: Response.ErrorListener,
            configurationErrorListener: ConfigurationErrorListener) {

        // Without an account no request is made, and the caller gets onConfigurationError instead.
        if (post.account != null) {

            val headers = HashMap<String, String>()

            DriveKitSharedPreferencesUtils.getString("drivekit-token")?.let {
                headers["Authorization"] = it
            }

            val request =
                    PostRequest(
                            TripAnalysisEndpoints.getPostTripUrl(),
                            PostGenericResponse::class.java,
                            responseListener,
                            errorListener,
                            post,
                            headers)

            // 60-second timeout with one retry at the same timeout.
            request.retryPolicy =
                    DefaultRetryPolicy(
                            60000,
                            1,
                            1.0f)
            // Tagging by end date lets queued requests for this trip be cancelled through Volley's
            // cancelAll with that tag.
            request.tag = post.itineraryData.endDate

            VolleyManager.getInstance(DriveKit.applicationContext!!).addToRequestQueue(request)

        } else {
            configurationErrorListener.onConfigurationError()
        }
    }

    @JvmStatic
    fun notifyTripAnalysed(post: PostGeneric, response: PostGenericResponse) {

        // check valid trip

        var isValid = true
        // Any comment with error code 21 clears the flag; the loop keeps going, but later matches
        // change nothing.
        for (comment in response.comments) {
            if (comment.errorCode == 21) {
                DriveKitSharedPreferencesUtils.setBoolean(
                        "drivekit-is-valid", false)
                isValid = false
            }
        }
        // The flag is set to true only when no comment had that code, so each analysed trip
        // overwrites the previous value.
        if (isValid) {
            DriveKitSharedPreferencesUtils.setBoolean("drivekit-is-valid", true)
        }

        // Sent through LocalBroadcastManager, so only receivers registered in this app process get
        // the response and the original post.
        val intent = Intent("com.melnebex.sdk.TRIP_ANALYSED")
        intent.putExtra("postRequestResponseExtra", response)
        intent.putExtra("postRequestDataExtra", post)
        try {
            LocalBroadcastManager.getInstance(DriveKit.applicationContext!!).sendBroadcast(intent)
        } catch (error: Exception) {
            DriveKitLog.e("DriveKit Trip Analysis", "Failed to send trip broadcast")
        }
    }

    @JvmStatic
    fun scheduleRepost(filename: String) {
        // The job waits for a connected network of any type.
        val constraints =
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

        // The filename is passed to the worker under this exact key.
        val inputData = workDataOf("repostFilenemaExtra" to filename)

        val repostRequest =
                OneTimeWorkRequest.Builder(RepostWorker::class.java)
                        .setConstraints(constraints)
                        .setInputData(inputData)
                        .setInitialDelay(
                                15L,
                                TimeUnit.MINUTES)
                        .addTag("drivekit-repost-trip-worker-tag")
                        .addTag(filename)
                        .build()

        WorkManager.getInstance().enqueue(repostRequest)
    }

    /**
     * Callback used by postTrip when the post has no account.
     */
    interface ConfigurationErrorListener {
        fun onConfigurationError()
    }
}
