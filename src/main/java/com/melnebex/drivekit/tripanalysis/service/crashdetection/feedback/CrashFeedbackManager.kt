/*
 * Holds one crash feedback session as process-wide state: the crash awaiting an answer, a queue of
 * later crashes, two one-second timers and an alarm player. showFeedbackAlert switches position
 * sharing to crash mode for confirmed crashes during a trip, and starts CrashFeedbackService when
 * canDisplayAlert allows. The elapsed timer starts the progress countdown once an app listener
 * exists, and either timer at its limit calls sendTimeoutFeedback, which collects sensor data and
 * posts a NO_FEEDBACK report. resetFeedbackSession stops timers and alarm, then hands the oldest
 * queued crash to showFeedbackAlert.
 */
package com.melnebex.drivekit.tripanalysis.service.crashdetection.feedback

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.provider.Settings

import androidx.core.app.NotificationCompat

import com.melnebex.drivekit.core.DriveKit
import com.melnebex.drivekit.core.DriveKitLog
import com.melnebex.drivekit.core.networking.Method
import com.melnebex.drivekit.core.networking.NetworkingTaskManager
import com.melnebex.drivekit.tripanalysis.DriveKitTripAnalysis
import com.melnebex.drivekit.tripanalysis.TripAnalysisConfig
import com.melnebex.drivekit.tripanalysis.TripAnalysisEndpoints
import com.melnebex.drivekit.tripanalysis.model.crashdetection.CrashUserFeedbackListener
import com.melnebex.drivekit.tripanalysis.model.crashdetection.DKCrashAlert
import com.melnebex.drivekit.tripanalysis.model.crashdetection.DKCrashFeedbackConfig
import com.melnebex.drivekit.tripanalysis.model.crashdetection.DKCrashInfo
import com.melnebex.drivekit.tripanalysis.networking.PositionSharer
import com.melnebex.drivekit.tripanalysis.networking.PositionSharingMode
import com.melnebex.drivekit.tripanalysis.service.crashdetection.CrashStatus
import com.melnebex.drivekit.tripanalysis.service.fusedlocation.FusedLocationProvider
import com.melnebex.drivekit.tripanalysis.service.recorder.RecorderStateManager
import com.melnebex.drivekit.tripanalysis.service.recorder.State

import java.io.IOException
import java.util.Date
import java.util.Random
import java.util.Timer
import java.util.TimerTask

object CrashFeedbackManager {

    /**
     * Created by createCrashNotification for SOUND_AND_VIBRATION and released there before a
     * replacement is made; resetFeedbackSession only stops it.
     */
    private var alarmPlayer: MediaPlayer? = null

    /**
     * Crash the current session is about. collectSensorData uses its date to trim sensor samples,
     * and sendTimeoutFeedback does nothing while it is null.
     */
    private var pendingCrash: DKCrashInfo? = null
    fun getPendingCrash() = pendingCrash

    /**
     * Crashes waiting for the current session to end. resetFeedbackSession and
     * clearPendingFeedback change it while holding pendingListLock.
     */
    val pendingCrashes = mutableListOf<DKCrashInfo>()

    val pendingListLock = Any()
    /**
     * Monitor that FeedbackSendCallback and TimeoutFeedbackListener call notify() on after a send
     * completes, waking one thread waiting on this same object.
     */
    private val notifyLock = Any()
    fun getNotifyLock() = notifyLock

    var feedbackStarted = false

    /**
     * Makes the elapsed timer start the progress countdown only once. stopFeedbackTimers clears
     * it, so a later elapsed tick with a listener set starts a fresh countdown.
     */
    private var feedbackRequested = false
    /**
     * Seconds counted by the progress timer, from 0 up to timeoutSeconds.
     */
    private var progress = 0
    /**
     * Seconds counted by the elapsed timer, stopping at 360.
     */
    private var elapsedSeconds = 0
    /**
     * Assigned only by the start methods, so the cancel paths check isInitialized before calling
     * cancel.
     */
    private lateinit var progressTimer: Timer
    private lateinit var elapsedTimer: Timer
    /**
     * Length of the progress countdown in seconds, set by DriveKitTripAnalysis.setCrashFeedbackTimer.
     * resetFeedbackSession restores 60.
     */
    var timeoutSeconds = 60

    fun getFeedbackRequested() = feedbackRequested
    fun getElapsedSeconds() = elapsedSeconds
    fun getProgress() = progress

    fun setPendingCrash(crashInfo: DKCrashInfo?) {
        pendingCrash = crashInfo
    }

    fun setElapsedSeconds(value: Int) {
        elapsedSeconds = value
    }

    fun setProgress(value: Int) {
        progress = value
    }

    fun setFeedbackRequested() {
        feedbackRequested = true
    }

    /**
     * Stored globally; canDisplayAlert and createCrashNotification read it back, and while it is
     * null no alert or notification is produced.
     */
    fun setFeedbackConfig(config: DKCrashFeedbackConfig) {
        TripAnalysisConfig.crashFeedbackConfig = config
    }

    fun startFeedback() {
        feedbackStarted = true
    }

    /**
     * Two independent steps. A CONFIRMED crash during a running trip switches position sharing to
     * CRASH_DETECTED, creating a PositionSharer with the recorder's start mode if none exists,
     * even when the alert is then refused. Separately, canDisplayAlert decides whether the service
     * is started with the crash as an extra.
     */
    fun showFeedbackAlert(crash: DKCrashInfo) {
        if (crash.status == CrashStatus.CONFIRMED
            && DriveKitTripAnalysis.isTripRunning()) {
            if (RecorderStateManager.sharePositionManager == null) {
                RecorderStateManager.sharePositionManager =
                    PositionSharer(
                        RecorderStateManager.startMode
                    )
            }
            RecorderStateManager.sharePositionManager?.let {
                it.mode = PositionSharingMode.CRASH_DETECTED
                DriveKitLog.i("DriveKit Trip Analysis", "SharePosition running in ${PositionSharingMode.CRASH_DETECTED} mode")
            }
        }


        if (canDisplayAlert(crash)) {
            DriveKitLog.i(
                "DriveKit Trip Analysis",
                "Launch Crash Feedback: ${crash.crashId}"
            )
            val context = DriveKit.applicationContext
            val intent = Intent(context, CrashFeedbackService::class.java).apply {
                putExtra("crashDetectionResponseExtra", crash)
            }

            // From Android O a background start must be a foreground service start, and the
            // started service then has to call startForeground within a few seconds. The context
            // is assumed non-null by the !! calls.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                context!!.startForegroundService(intent)
            } else {
                context!!.startService(intent)
            }
        }
    }

    /**
     * Ticks every second on its own Timer thread, first tick immediately. Each tick first starts
     * the countdown if an app listener is registered and none is running, then counts. Example: if
     * the listener is set after 5 ticks, the countdown starts on the sixth; at 360 seconds the
     * tick calls sendTimeoutFeedback instead of counting.
     */
    fun startElapsedTimer() {
        val task = object : TimerTask() {
            override fun run() {
                if (DriveKitTripAnalysis.crashFeedbackListener != null && !getFeedbackRequested()) {
                    setFeedbackRequested()
                    startProgressTimer()
                }
                if (getElapsedSeconds() >= 360) {
                    sendTimeoutFeedback()
                } else {
                    setElapsedSeconds(getElapsedSeconds() + 1)
                }
            }
        }

        elapsedTimer = Timer().apply {
            scheduleAtFixedRate(task, 0, 1_000)
        }
    }

    /**
     * Reports the current progress and the limit to the app listener each second, starting at
     * once. With timeoutSeconds 60 the listener sees 0 through 60, 61 calls over about 60 seconds,
     * and the tick that reports 60 calls sendTimeoutFeedback.
     */
    fun startProgressTimer() {
        val task = object : TimerTask() {
            override fun run() {
                DriveKitTripAnalysis.crashFeedbackListener?.onProgress(getProgress(), timeoutSeconds)
                if (getProgress() >= timeoutSeconds) {
                    sendTimeoutFeedback()
                } else {
                    setProgress(getProgress() + 1)
                }
            }
        }

        progressTimer = Timer().apply {
            scheduleAtFixedRate(task, 0, 1_000)
        }
    }

    /**
     * Cancels only the countdown; the elapsed timer keeps running and its count is kept.
     */
    fun stopFeedbackTimers() {
        if (::progressTimer.isInitialized) {
            progressTimer.cancel()
        }
        feedbackRequested = false
        progress = 0
    }

    /**
     * Ends the session completely: both timers cancelled, timeout back to 60, counters zeroed,
     * alarm stopped and pendingCrash cleared. Then the oldest queued crash is removed and passed
     * to showFeedbackAlert, which may start the service for it.
     */
    fun resetFeedbackSession() {
        stopFeedbackTimers()
        if (::elapsedTimer.isInitialized) {
            elapsedTimer.cancel()
        }
        timeoutSeconds = 60
        elapsedSeconds = 0
        progress = 0
        // stop() leaves the player allocated; it is released in createCrashNotification when the
        // next player is created.
        alarmPlayer?.let {
            it.stop()
        }
        feedbackStarted = false

        pendingCrash = null
        if (pendingCrashes.isNotEmpty()) {
            synchronized(pendingListLock) {
                pendingCrashes.removeFirstOrNull()?.let { showFeedbackAlert(it) }
            }
        } else {
            DriveKitLog.i("DriveKit Trip Analysis", "Pending Crash Feedback list is empty")
        }
    }

    /**
     * Drops the current and all queued crashes without touching timers or the alarm.
     */
    fun clearPendingFeedback() {
        feedbackStarted = false
        pendingCrash = null
        synchronized (pendingListLock) {
            pendingCrashes.clear()
        }
    }

    /**
     * Hands the result to the listener directly when the trip has sensor samples, or later from
     * the last known location callback when it has none. In that case one fix becomes
     * single-element lists, and a null fix gives empty data.
     */
    fun collectSensorData(listener: SensorDataListener) {
        val sensorData = RecorderStateManager.currentTrip.getSensorData()
        if (sensorData.times.isEmpty()) {
            FusedLocationProvider().requestLastKnownLocation(object : FusedLocationProvider.LastKnownLocationListener {
                override fun onLastKnownLocationRetrieved(location: Location?) {
                    if (location == null) {
                        listener.onSensorDataBuilt(FeedbackSensorData())
                    } else {
                        val lat = listOf(location.latitude)
                        val long = listOf(location.longitude)
                        val speed = listOf(location.speed.toDouble())
                        val time = listOf(location.time.toDouble())
                        val crashSensorData = FeedbackSensorData(lat, long, speed, time)
                        listener.onSensorDataBuilt(crashSensorData)
                    }
                }
            })
        } else {
            // startTimestamp is in seconds and the crash date in milliseconds; delta is converted
            // to whole seconds to match times. Example: start 1000 s, crash at 1,030,500 ms gives
            // delta 30,500 and keeps samples from the first time of at least 30.0. Without a
            // pending crash delta is -1, which becomes 0 after integer division.
            val date = Date()
            date.time = sensorData.startTimestamp.toLong() * 1000
            val delta = pendingCrash?.let {
                (it.date.time - date.time).toInt()
            } ?: -1
            val index = sensorData.times.indexOfFirst { time -> time >= (delta / 1000).toDouble()}

            // Every list is cut at the same index so samples stay aligned; when no time reaches
            // the crash, index is -1 and all samples are kept.
            val lat = if (index != -1) sensorData.latitudes.subList(index, sensorData.latitudes.size) else sensorData.latitudes
            val long = if (index != -1) sensorData.longitudes.subList(index, sensorData.longitudes.size) else sensorData.longitudes
            val speed = if (index != -1) sensorData.speeds.subList(index, sensorData.speeds.size) else sensorData.speeds
            val time = if (index != -1) sensorData.times.subList(index, sensorData.times.size) else sensorData.times

            // tangage and roulis are truncated toward zero to Int and then narrowed to Short;
            // lacet keeps its type.
            val tangage = (if (index != -1) sensorData.tangage.subList(index, sensorData.tangage.size) else sensorData.tangage).map { it.toInt().toShort() }
            val roulis = (if (index != -1) sensorData.roulis.subList(index, sensorData.roulis.size) else sensorData.roulis).map { it.toInt().toShort() }
            val lacet = if (index != -1) sensorData.lacet.subList(index, sensorData.lacet.size) else sensorData.lacet

            val crashSensorData = FeedbackSensorData(
                lat,
                long,
                speed,
                time,
                tangage,
                roulis,
                lacet
            )
            listener.onSensorDataBuilt(crashSensorData)
        }
    }

    /**
     * Registers a response listener under an id built from the crash id, then queues a POST of
     * data to the feedback endpoint with the API key header. The response reaches
     * FeedbackSendCallback through CrashFeedbackRequestListener; the !! throws if no API key is
     * configured.
     */
    internal fun sendFeedback(crash: DKCrashInfo, data: CrashDetectionFeedbackData, feedbackListener: CrashUserFeedbackListener) {
        val callback = FeedbackSendCallback(crash, data, feedbackListener)

        val listenerId = "drivekit-post-crash-feedback-${data.crashId}"
        NetworkingTaskManager.registerRequestListener(listenerId,
        CrashFeedbackRequestListener(CrashDetectionFeedbackResponse::class.java, callback))

        val url = TripAnalysisEndpoints.getCrashFeedbackUrl()
        val headers = hashMapOf("MelneBex-API-Key" to DriveKit.config.apiKey!!)
        NetworkingTaskManager.addRequest(
            Method.POST,
            url, listenerId, headers, null, data, true)
    }

    /**
     * Reports NO_FEEDBACK through SensorDataSender, and TimeoutFeedbackListener then tells the app
     * the timeout was reached.
     */
    fun sendTimeoutFeedback() {
        pendingCrash?.let {
            collectSensorData(SensorDataSender(it, TimeoutFeedbackListener()))
        }
    }

    /**
     * Returns null when no notification config exists. On Android O and later a high-importance
     * channel is registered that bypasses Do Not Disturb, shows on the lock screen and vibrates
     * for the vibration modes. Android keeps a channel's settings from its first creation, so
     * later config changes to an existing channel id are ignored.
     */
    fun createCrashNotification(context: Context): Notification? {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            TripAnalysisConfig.crashFeedbackConfig?.notification?.let { alertConfig ->
                val channel = NotificationChannel(
                    alertConfig.channelId,
                    alertConfig.channelName,
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = alertConfig.message
                    setBypassDnd(true)
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                    when (alertConfig.crashAlert) {
                        DKCrashAlert.VIBRATION, DKCrashAlert.SOUND_AND_VIBRATION -> {
                            enableVibration(true)
                            vibrationPattern = longArrayOf(
                                0,
                                1000,
                                500,
                                1000
                            ) // Vibration pattern: 0ms delay, 1000ms vibrate, 500ms pause, 1000ms vibrate
                        }
                        else -> {}
                    }
                }
                notificationManager.createNotificationChannel(channel)
            }
        }

        // Vibration and sound are also set on the builder because devices before Android O read
        // them from the notification rather than the channel.
        TripAnalysisConfig.crashFeedbackConfig?.notification?.let {
            val builder = NotificationCompat.Builder(context, it.channelId)
                .setSmallIcon(it.icon)
                .setContentTitle(it.title)
                .setContentText(it.message)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setAutoCancel(false)
                .setContentIntent(createPendingIntent(context, it.activity, false))
                .setFullScreenIntent(createPendingIntent(context, it.activity, true), true)

            if (it.crashAlert == DKCrashAlert.SOUND_AND_VIBRATION
                || it.crashAlert == DKCrashAlert.VIBRATION) {
                builder.setVibrate(longArrayOf(0, 1000, 500, 1000))
            }

            if (it.crashAlert == DKCrashAlert.SOUND_AND_VIBRATION) {
                builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                try {
                    val alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                    alarmSound?.run {
                        // The previous player is released first so only one player holds the audio
                        // resources.
                        alarmPlayer?.release()
                        alarmPlayer = MediaPlayer()

                        val audioAttributes = AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build()

                        alarmPlayer?.let {
                            it.setDataSource(context, alarmSound)
                            it.setAudioAttributes(audioAttributes)
                            // Set before prepare(), which is synchronous and reports to them.
                            it.setOnPreparedListener { mediaPlayer -> startAlarmPlayback(mediaPlayer) }
                            it.setOnCompletionListener { mediaPlayer -> onPlaybackCompleted(mediaPlayer) }
                            try {
                                it.prepare()
                            } catch (e:IOException) {
                                e.printStackTrace()
                            }
                            // Looping makes the alarm sound repeat until resetFeedbackSession
                            // stops it.
                            it.isLooping = true
                        }
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
            return builder.build()
        }
        return null
    }

    private fun startAlarmPlayback(mediaPlayer: MediaPlayer) {
        mediaPlayer.let {
            it.seekTo(0)
            it.start()
        }
    }

    private fun onPlaybackCompleted(mediaPlayer: MediaPlayer) {
    }

    /**
     * A random action makes each Intent differ under filterEquals, so getActivity with request
     * code 0 creates a separate PendingIntent instead of returning an earlier one. The extra tells
     * the activity whether the full-screen intent launched it. From Android S a mutability flag is
     * mandatory.
     */
    private fun createPendingIntent(context: Context, activity: Class<*>, fullScreen: Boolean): PendingIntent {
        val intent = Intent(context, activity).apply {
            putExtra("fullScreenIntentExtra", fullScreen)
        }
        val flags = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            PendingIntent.FLAG_MUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }

        // Set unique action to prevent intent reuse
        intent.action = Random().nextInt().toString()
        return PendingIntent.getActivity(context, 0, intent, flags)
    }

    /**
     * Checks run in order and the first that fails logs its reason and returns false: no config,
     * unconfirmed crash, recorder still RUNNING, velocity below the configured threshold, crash
     * older than 600,000 ms. Example: a crash 11 minutes old gives 660,000 ms and is refused.
     */
    private fun canDisplayAlert(crash: DKCrashInfo): Boolean {
        val config = TripAnalysisConfig.crashFeedbackConfig
        return when {
            config == null -> {
                DriveKitLog.i(
                    "DriveKit Trip Analysis",
                    "Crash Feedback: canDisplayAlert returns false. Reason: config disabled"
                )
                false
            }
            crash.status == CrashStatus.UNCONFIRMED -> {
                DriveKitLog.i(
                    "DriveKit Trip Analysis",
                    "Crash Feedback: canDisplayAlert returns false. Reason: crash not confirmed"
                )
                false
            }
            RecorderStateManager.sdkState.state == State.RUNNING -> {
                DriveKitLog.i(
                    "DriveKit Trip Analysis",
                    "Crash Feedback: canDisplayAlert returns false. Reason: current recorder state is running"
                )
                false
            }
            crash.velocity < config.crashVelocityThreshold -> {
                DriveKitLog.i(
                    "DriveKit Trip Analysis",
                    "Crash Feedback: canDisplayAlert returns false. Reason: velocity ${crash.velocity} is less than ${config.crashVelocityThreshold}"
                )
                false
            }
            Date().time - crash.date.time > 600_000 -> {
                DriveKitLog.i(
                    "DriveKit Trip Analysis",
                    "Crash Feedback: canDisplayAlert returns false. Reason: crash too old"
                )
                false
            }
            else -> true
        }
    }

    /**
     * Receives collectSensorData's result, either before that call returns or later from the
     * location callback.
     */
    interface SensorDataListener {
        fun onSensorDataBuilt(sensorData: FeedbackSensorData)
    }
}
