/*
 * Lists stored trip files in the app files directory, reads each back into a PostGeneric with
 * Gson, and reposts them one at a time through TripPostManager. Each answer drives the next step.
 * Success deletes the file and reports the analysis, while failure reschedules that file. Either
 * way the pass moves to the next index, but a configuration error ends it at once.
 */
package com.melnebex.drivekit.tripanalysis.networking

import com.android.volley.Response
import com.android.volley.VolleyError
import com.google.gson.GsonBuilder
import com.melnebex.drivekit.core.DriveKit
import com.melnebex.drivekit.core.DriveKitLog
import com.melnebex.drivekit.tripanalysis.entity.PostGeneric
import com.melnebex.drivekit.tripanalysis.entity.PostGenericResponse
import com.melnebex.drivekit.tripanalysis.listener.CheckRepostListener
import java.io.File

/** The trip_<ms> files TripPostManager.saveTripForRepost writes. */
object PostGenericStorage {

    /**
     * Forwards every call to the wrapped listener through delegation.
     */
    class CheckRepostListenerAdapter(listener: CheckRepostListener) : CheckRepostListener by listener

    /**
     * Names are sorted as text, so files with digit counts of equal length come oldest first; for
     * example, trip_999 still sorts after trip_1000. Null when there is no context or the
     * directory cannot be listed.
     */
    fun listRepostFiles(): List<String>? =
        DriveKit.applicationContext?.filesDir?.list { _, name -> name.startsWith("trip_") }?.sorted()

    fun getPostGeneric(filename: String): PostGeneric? = try {
        // Without a context the !! throws, and the catch below turns that into a logged null.
        val json = File(DriveKit.applicationContext!!.filesDir, filename).readText()
        // A new Gson is built per read, with the same date pattern PostRequest uses.
        GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create().fromJson(json, PostGeneric::class.java)
    } catch (e: Exception) {
        DriveKitLog.e("DriveKit Trip Analysis", "Cannot read stored trip $filename: $e")
        // Null makes repostTrips skip this file and leave it on disk.
        null
    }

    /** Posts files[index] and then the next ones; a file is deleted once analysed, else rescheduled. */
    fun repostTrips(files: List<String>, index: Int, listener: CheckRepostListenerAdapter) {
        // Also reached at once for an empty list, so the listener hears the end even when nothing
        // was posted.
        if (index >= files.size) {
            listener.onCheckRepostFinished()
            return
        }
        val filename = files[index]
        // An unreadable file stays on disk and the pass moves straight on.
        val post = getPostGeneric(filename) ?: return repostTrips(files, index + 1, listener)
        val next = object : Response.Listener<PostGenericResponse>, Response.ErrorListener,
            TripPostManager.ConfigurationErrorListener {
            override fun onResponse(response: PostGenericResponse) {
                // The file is deleted before the analysis is reported, so anything that lists
                // files afterwards no longer sees it.
                File(DriveKit.applicationContext!!.filesDir, filename).delete()
                TripPostManager.notifyTripAnalysed(post, response)
                repostTrips(files, index + 1, listener)
            }

            override fun onErrorResponse(error: VolleyError?) {
                // The file stays on disk and is rescheduled, and the pass still continues with the
                // next file.
                TripPostManager.scheduleRepost(filename)
                repostTrips(files, index + 1, listener)
            }

            // Ends the pass without trying the remaining files.
            override fun onConfigurationError() = listener.onCheckRepostFinished()
        }
        // One object serves as success, error and configuration listener for this file.
        TripPostManager.postTrip(post, next, next, next)
    }
}
