/*
 * Runs a trip recording as a foreground service. onStartCommand builds the trip notification, with
 * an optional cancel action, and goes foreground. Only when the recorder is INACTIVE does it reset
 * the shared RecorderStateManager fields for a new trip and switch to STARTING. It then registers
 * location, GNSS, sensor, camera, access-right, crash-detection, beacon and Bluetooth hooks.
 * onDestroy removes most of those registrations again; state changes after STARTING are driven by
 * SdkState.
 */
package com.melnebex.drivekit.tripanalysis.service.recorder

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.location.GnssStatus
import android.location.GpsStatus
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.melnebex.drivekit.core.DriveKitLog
import com.melnebex.drivekit.tripanalysis.TripAnalysisConfig
import com.melnebex.drivekit.tripanalysis.receiver.CancelReceiver
import com.melnebex.drivekit.tripanalysis.service.crashdetection.CrashDetectionManager
import com.melnebex.drivekit.tripanalysis.service.phonecall.ProximityCallMonitor
import java.util.UUID

/**
 * The foreground service that records a trip: it shows the trip notification, feeds GPS fixes to
 * RecorderStateManager and holds the sensor, camera and access-right listeners while it runs.
 */
class RecorderService : Service() {

    private val manager = RecorderStateManager
    /**
     * Lazy, so the GnssStatus.Callback subclass is only created when first accessed, which the
     * code does only on API 24 and later, where that class exists.
     */
    private val gnssCallback by lazy {
        object : GnssStatus.Callback() {
            override fun onFirstFix(ttffMillis: Int) = manager.onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX)
            override fun onSatelliteStatusChanged(status: GnssStatus) =
                manager.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Without a configured notification the service cannot go foreground, so it stops itself
        // and asks not to be restarted.
        val notification = TripAnalysisConfig.tripNotification ?: return START_NOT_STICKY.also { stopSelf() }
        val builder = NotificationCompat.Builder(this, notification.channelId)
            .setSmallIcon(notification.iconId)
            .setContentTitle(notification.title)
            .setContentText(notification.content)
            .setContentIntent(notification.contentIntent)
            .setOngoing(true)
        if (notification.enableCancel) {
            // Request code 0 and an explicit intent mean every trip reuses the same broadcast to
            // CancelReceiver.
            val cancel = PendingIntent.getBroadcast(
                this, 0, Intent(this, CancelReceiver::class.java), PendingIntent.FLAG_IMMUTABLE
            )
            // A missing cancel icon id is passed as 0.
            builder.addAction(notification.cancelIconId ?: 0, notification.cancel, cancel)
        }
        startForeground(notification.notificationId ?: NOTIFICATION_ID, builder.build())

        // A repeated start command while a trip is under way only refreshes the notification and
        // leaves the trip state alone.
        if (manager.sdkState.state == State.INACTIVE) startTrip()
        return START_STICKY
    }

    private fun startTrip() {
        // All fields are reset before the switch to STARTING, so that state and later ones see a
        // fresh trip; bluetoothCheckCount starts at 1, not 0.
        manager.tripId = UUID.randomUUID().toString()
        manager.currentTrip = RecordedSensorData()
        manager.recorderState = RecorderState()
        manager.lastRecordTime = 0L
        manager.connectedBluetoothDevice = null
        manager.bluetoothCheckCount = 1
        manager.phoneCallMonitor = ProximityCallMonitor()
        manager.handleSdkStateChanged(StartingState())

        val locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        try {
            // Asks for fixes every 1000 ms with no minimum distance, delivered on the main looper
            // to the manager as LocationListener.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, manager, Looper.getMainLooper())
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locationManager.registerGnssStatusCallback(gnssCallback, Handler(Looper.getMainLooper()))
            } else {
                @Suppress("DEPRECATION")
                locationManager.addGpsStatusListener(manager)
            }
        } catch (e: SecurityException) {
            // Without location permission the registration throws; the trip then stays in STARTING
            // with no fixes, while the remaining listeners are still registered.
            DriveKitLog.e("DriveKit Trip Analysis", "No location permission: the trip gets no fix")
        }
        manager.registerSensorListeners()
        manager.registerCameraCallback()
        manager.registerAccessRightListener()
        // Crash detection is keyed on the tripId set above, so this call must follow the reset.
        CrashDetectionManager.start(manager.tripId)
        manager.scheduleBeaconValidation()
        manager.checkBluetoothDevices()
    }

    override fun onDestroy() {
        val locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        locationManager.removeUpdates(manager)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locationManager.unregisterGnssStatusCallback(gnssCallback)
        } else {
            @Suppress("DEPRECATION")
            locationManager.removeGpsStatusListener(manager)
        }
        manager.unregisterSensorListeners()
        manager.unregisterCameraCallback()
        manager.unregisterAccessRightListener()
        CrashDetectionManager.stop()
        manager.stopBeaconScan()
        // Dropping the share manager ends position sharing for this trip.
        manager.sharePositionManager = null
        super.onDestroy()
    }

    companion object {
        private const val NOTIFICATION_ID = 1
    }
}
