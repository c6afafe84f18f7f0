/*
 * Implements the recorder as a state pattern. RecorderStateManager.sdkState holds the current
 * SdkState, and calls are sent to it, so the same call does different things per state. GPS points
 * enter through onTripPoint: STARTING and LOST switch to RUNNING and replay the point, and RUNNING
 * applies the speed and stop-timeout rules. finishTrip builds and posts the trip and switches to
 * STOPPING until an answer arrives, then stopRecording returns to INACTIVE. cancelTrip skips the
 * post.
 */
package com.melnebex.drivekit.tripanalysis.service.recorder

import android.content.Intent
import android.location.Location
import com.android.volley.Response
import com.android.volley.VolleyError
import com.melnebex.drivekit.core.DriveKit
import com.melnebex.drivekit.core.DriveKitLog
import com.melnebex.drivekit.core.DriveKitSharedPreferencesUtils
import com.melnebex.drivekit.tripanalysis.DriveKitTripAnalysis
import com.melnebex.drivekit.tripanalysis.TripAnalysisConfig
import com.melnebex.drivekit.tripanalysis.entity.Account
import com.melnebex.drivekit.tripanalysis.entity.CrashDetectionCallState
import com.melnebex.drivekit.tripanalysis.entity.ItineraryData
import com.melnebex.drivekit.tripanalysis.entity.PostGeneric
import com.melnebex.drivekit.tripanalysis.entity.PostGenericResponse
import com.melnebex.drivekit.tripanalysis.entity.Route
import com.melnebex.drivekit.tripanalysis.entity.TripPoint
import com.melnebex.drivekit.tripanalysis.networking.TripPostManager
import com.melnebex.drivekit.tripanalysis.service.autostart.AutoStartManager
import com.melnebex.drivekit.tripanalysis.service.crashdetection.CrashDetectionManager
import com.melnebex.drivekit.tripanalysis.service.phonecall.CallState
import java.util.Date

/**
 * One state of the recorder: INACTIVE → STARTING (service up, waiting for a fix) → RUNNING →
 * STOPPING (the trip is being posted) → INACTIVE, with LOST while GPS is gone. Each state answers
 * the calls that make sense in it; the others do nothing.
 */
abstract class SdkState(val state: State) {
    open fun startRecording(startMode: StartMode) {}
    open fun stop() {}
    open fun cancelTrip(reason: CancelTrip) {}
    open fun finishTrip() {}
    open fun onTripPoint(point: TripPoint, location: Location) {}
}

class InactiveState : SdkState(State.INACTIVE) {
    /**
     * Only INACTIVE starts a recording; in every other state startRecording is the empty default.
     */
    override fun startRecording(startMode: StartMode) = RecorderStateManager.startRecording(startMode)
}

/** A state that holds a trip: it can be stopped (posted) or cancelled. */
abstract class TripState(state: State) : SdkState(state) {
    /**
     * In trip states stop means finish and post; StartingState overrides it to stop without
     * posting.
     */
    override fun stop() = finishTrip()

    override fun cancelTrip(reason: CancelTrip) {
        // The last point is shared as cancelled before the manager cancels, and stopRecording
        // comes last so the state always ends INACTIVE.
        shareLastPoint(isFinished = false)
        RecorderStateManager.cancelTrip(reason)
        stopRecording()
    }

    override fun finishTrip() {
        // The post is built before the state changes. After the switch to STOPPING, further points
        // and stop calls do nothing.
        val post = buildPost()
        shareLastPoint(isFinished = true)
        // The last fix becomes the auto-start geozone; a trip with no fix sets none.
        RecorderStateManager.currentTrip.run { if (latitudes.isNotEmpty()) AutoStartManager.setGeozone(longitudes.last(), latitudes.last()) }
        RecorderStateManager.handleSdkStateChanged(StoppingState())
        // The post stays in preferences until TripSender gets an answer; every outcome removes it.
        DriveKitSharedPreferencesUtils.setSerializable("drivekit-temporary-trip", post)
        val sender = TripSender(post)
        // One TripSender handles success, request error and configuration error.
        TripPostManager.postTrip(post, sender, sender, sender)
    }
}

class StartingState : TripState(State.STARTING) {
    override fun stop() = stopRecording()

    override fun onTripPoint(point: TripPoint, location: Location) {
        // The state is switched before replaying the point, so the replay runs
        // RunningState.onTripPoint instead of recursing here; tripStarted fires only on this
        // transition.
        RecorderStateManager.handleSdkStateChanged(RunningState())
        TripAnalysisConfig.tripListener?.tripStarted(RecorderStateManager.startMode)
        RecorderStateManager.sdkState.onTripPoint(point, location)
    }
}

class RunningState : TripState(State.RUNNING) {
    override fun onTripPoint(point: TripPoint, location: Location) {
        val manager = RecorderStateManager
        TripAnalysisConfig.tripListener?.tripPoint(point)
        val calls = manager.phoneCallMonitor
        // Call state is refreshed with the fix time in seconds before crash detection reads it.
        calls?.updateCallState(location.time / 1000.0)
        // Crash detection gets NO_CALL when there is no monitor or it is IDLE. Otherwise it gets
        // CALLING with the current call's audio route name, which may be null.
        CrashDetectionManager.onLocationUpdate(
            point, location.altitude,
            if (calls == null || calls.state == CallState.IDLE) CrashDetectionCallState.NO_CALL
            else CrashDetectionCallState.CALLING(calls.currentCall?.audioSystem?.name),
            location.altitude
        )
        manager.sharePositionManager?.let {
            // Shares only when the manager reports its distance threshold reached; both distance
            // arguments get the trip distance truncated to whole meters.
            if (it.isThresholdReached(point.distance)) {
                it.sharePosition(Date(location.time), manager.recorderState.beacon, point.distance.toInt(),
                    point.distance.toInt(), point.latitude, point.longitude, false, false)
            }
        }
        // Speeds are km/h here. Over the maximum, the trip is cancelled. At or above STILL_SPEED,
        // or when lastRecordTime is still 0, the fix time is stored. Below that, the trip finishes
        // once stopTimeOut seconds have passed since the last stored time. For example, with
        // stopTimeOut 240 and a last moving fix at t, a slow fix at t + 240000 ms finishes it.
        if (point.speed > TripAnalysisConfig.autoCancelTripMaxSpeed) {
            cancelTrip(CancelTrip.HIGHSPEED)
        } else if (point.speed >= STILL_SPEED || manager.lastRecordTime == 0L) {
            manager.lastRecordTime = location.time
        } else if (location.time - manager.lastRecordTime >= TripAnalysisConfig.stopTimeOut * 1000L) {
            finishTrip()
        }
    }

    companion object {
        /** km/h under which the vehicle counts as standing still. */
        const val STILL_SPEED = 5.0
    }
}

class LostState : TripState(State.LOST) {
    override fun onTripPoint(point: TripPoint, location: Location) {
        // Any fix while LOST resumes RUNNING and is processed there, without a tripStarted call.
        RecorderStateManager.handleSdkStateChanged(RunningState())
        RecorderStateManager.sdkState.onTripPoint(point, location)
    }
}

/**
 * No overrides: while the post is pending every call is ignored, including new points and
 * startRecording.
 */
class StoppingState : SdkState(State.STOPPING)

/**
 * Copies the trip lists under the trip lock so addLocation cannot change them midway. The account
 * is null unless both userId and apiKey are set. The itinerary ends at start plus the last
 * timestamp; for example, start 1000.0 s and last timestamp 600.0 give 1600000 ms, and a trip with
 * no fix ends at its start.
 */
private fun buildPost(): PostGeneric {
    val manager = RecorderStateManager
    val trip = manager.currentTrip
    val config = DriveKit.config
    val start = (trip.startTime * 1000).toLong()
    return synchronized(trip) {
        PostGeneric(
            config.userId?.let { user -> config.apiKey?.let { Account(user, it) } },
            manager.tripId, manager.startMode.name, TripAnalysisConfig.vehicleId, manager.recorderState.beacon,
            manager.connectedBluetoothDevice, DriveKitTripAnalysis.getTripMetaData(),
            ItineraryData(Date(start), Date(start + ((trip.timestamps.lastOrNull() ?: 0.0) * 1000).toLong())),
            Route(
                trip.timestamps.toList(), trip.latitudes.toList(), trip.longitudes.toList(), trip.speeds.toList(),
                trip.accuracies.toList(), trip.headings.toList(), trip.elevations.toList(), trip.cameraInUse.toList(),
                trip.roll.toList(), trip.pitch.toList(), trip.yaw.toList(), trip.gyroRates.toList()
            ),
            manager.phoneCallMonitor?.callHistory?.toList()
        )
    }
}

/**
 * Shares the trip's last point once more, marked FINISHED or else CANCELED, with the arguments the
 * running state gives its points; its time is the trip's end as the post gives it.
 */
private fun shareLastPoint(isFinished: Boolean) {
    val manager = RecorderStateManager
    // Nothing is shared when no share manager is set or the trip has no fix.
    val sharer = manager.sharePositionManager ?: return
    val trip = manager.currentTrip
    synchronized(trip) {
        if (trip.latitudes.isEmpty()) return
        val distance = trip.distance.toInt()
        // Read under the trip lock, so the last timestamp, coordinates and distance all come from
        // the same fix.
        sharer.sharePosition(Date(manager.tripStartDate + (trip.timestamps.last() * 1000).toLong()), manager.recorderState.beacon,
            distance, distance, trip.latitudes.last(), trip.longitudes.last(), isFinished, !isFinished)
    }
}

/** Stops the recorder service and goes back to INACTIVE. */
internal fun stopRecording() {
    // stopService leads to RecorderService.onDestroy, which removes the listeners; the state
    // becomes INACTIVE even when there is no context.
    DriveKit.applicationContext?.let { it.stopService(Intent(it, RecorderService::class.java)) }
    RecorderStateManager.handleSdkStateChanged(InactiveState())
}

/** The answer to a trip post: analysed, saved for repost, or dropped when DriveKit lacks an account. */
private class TripSender(private val post: PostGeneric) : Response.Listener<PostGenericResponse>,
    Response.ErrorListener, TripPostManager.ConfigurationErrorListener {

    /**
     * All three answers remove the saved post and end with stopRecording, so STOPPING leads back
     * to INACTIVE once any answer arrives.
     */
    override fun onResponse(response: PostGenericResponse) {
        DriveKitSharedPreferencesUtils.remove("drivekit-temporary-trip")
        TripPostManager.notifyTripAnalysed(post, response)
        TripAnalysisConfig.tripListener?.tripFinished(post, response)
        stopRecording()
    }

    override fun onErrorResponse(error: VolleyError?) {
        DriveKitSharedPreferencesUtils.remove("drivekit-temporary-trip")
        // The temporary copy is dropped and the post is kept through saveTripForRepost instead.
        TripPostManager.saveTripForRepost(post)
        TripAnalysisConfig.tripListener?.tripSavedForRepost()
        stopRecording()
    }

    override fun onConfigurationError() {
        DriveKitLog.e("DriveKit Trip Analysis", "Trip not posted: DriveKit has no account")
        DriveKitSharedPreferencesUtils.remove("drivekit-temporary-trip")
        stopRecording()
    }
}
