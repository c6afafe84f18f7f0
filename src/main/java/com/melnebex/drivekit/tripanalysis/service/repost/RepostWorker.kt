/*
 * Reposts a stored trip in the background: the worker takes a file name from its input data, loads
 * the saved PostGeneric and sends it through TripPostManager. When ReverseGeocoder reports that
 * city and address are needed, it first fills in the departure and arrival city and address by
 * reverse geocoding. The worker registers itself as the error, response and configuration
 * listener, so the outcome of the request comes back to it. A failure schedules another repost of
 * the same file, and a success deletes the file and reports the analysed trip.
 */
package com.melnebex.drivekit.tripanalysis.service.repost

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.android.volley.Response
import com.android.volley.VolleyError
import com.melnebex.drivekit.core.DriveKit
import com.melnebex.drivekit.core.DriveKitLog
import com.melnebex.drivekit.core.geocoder.DKAddress
import com.melnebex.drivekit.core.geocoder.DKLocation
import com.melnebex.drivekit.core.geocoder.DKReverseGeocoderListener
import com.melnebex.drivekit.core.geocoder.ReverseGeocoder
import com.melnebex.drivekit.tripanalysis.entity.PostGeneric
import com.melnebex.drivekit.tripanalysis.entity.PostGenericResponse
import com.melnebex.drivekit.tripanalysis.networking.PostGenericStorage
import com.melnebex.drivekit.tripanalysis.networking.TripPostManager
import java.io.File

class RepostWorker(private val appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams), Response.ErrorListener,
    Response.Listener<PostGenericResponse>, TripPostManager.ConfigurationErrorListener {

    /**
     * Kept so the response callbacks know which stored file to delete or reschedule.
     */
    private var repostFilename: String? = null
    /**
     * The post currently being sent; it is set before each postTrip call because onResponse reads
     * it with !!.
     */
    private var pendingPost: PostGeneric? = null

    override fun doWork(): Result {
        // When the key is absent or no post is stored under the name, nothing is sent and the
        // worker still returns success.
        repostFilename = inputData.getString("repostFilenemaExtra")
        repostFilename?.let {
            PostGenericStorage.getPostGeneric(it)?.let { postGeneric ->
                if (ReverseGeocoder.hasReverseGeocodeNeeded(
                        postGeneric.itineraryData.departureCity,
                        postGeneric.itineraryData.departureAddress,
                        postGeneric.itineraryData.arrivalCity,
                        postGeneric.itineraryData.arrivalAddress
                    )
                ) {
                    // Departure is the first route point and arrival the last; both coordinate
                    // lists must be non-empty, since first() and last() throw otherwise.
                    val locations = listOf(
                        DKLocation(
                            postGeneric.route.latitude.first().toDouble(),
                            postGeneric.route.longitude.first().toDouble()
                        ),
                        DKLocation(
                            postGeneric.route.latitude.last().toDouble(),
                            postGeneric.route.longitude.last().toDouble()
                        )
                    )
                    ReverseGeocoder.getAddresses(
                        appContext, locations, AddressListener(
                            postGeneric, this
                        )
                    )
                } else {
                    pendingPost = postGeneric
                    TripPostManager.postTrip(
                        postGeneric,
                        this,
                        this,
                        this
                    )
                }
            }
        }

        return Result.success()
    }

    override fun onConfigurationError() {
        DriveKitLog.e("DriveKit Trip Analysis", "DriveKit is not correctly configured to repost trip")
    }

    override fun onErrorResponse(error: VolleyError) {
        error.localizedMessage?.let { message ->
            DriveKitLog.e("DriveKit Trip Analysis", message)
        }
        repostFilename?.let {
            TripPostManager.scheduleRepost(it)
        }
    }

    override fun onResponse(postResponse: PostGenericResponse) {
        repostFilename?.let {
            val applicationContext = DriveKit.applicationContext!!
            // Deletes the file of that name in the app's files directory once the server has
            // accepted the trip.
            val filePath = File(applicationContext.filesDir, it)
            filePath.delete()
            TripPostManager.notifyTripAnalysed(pendingPost!!, postResponse)
        }

    }

    /**
     * Receives the geocoded addresses, copies them into the post's itinerary and then sends the
     * post with the worker as listener, so the outcome follows the same path as a direct post.
     */
    class AddressListener(private val generic: PostGeneric, private val worker: RepostWorker) :
        DKReverseGeocoderListener {
        override fun onResponse(addresses: List<DKAddress>) {

            // Indexes follow the order of the locations list built in doWork: 0 is departure and 1
            // is arrival.
            val departureAddress = addresses[0]
            val arrivalAddress = addresses[1]

            generic.itineraryData.departureCity = departureAddress?.city
            generic.itineraryData.departureAddress = departureAddress?.address
            generic.itineraryData.arrivalCity = arrivalAddress?.city
            generic.itineraryData.arrivalAddress = arrivalAddress?.address

            worker.pendingPost = generic
            TripPostManager.postTrip(
                generic,
                worker,
                worker,
                worker
            )
        }

    }
}
