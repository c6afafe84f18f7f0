/*
 * Runs a crash feedback session as a foreground service. onStartCommand stores the crash from the
 * intent and goes foreground only when a feedback notification is configured. It then reports the
 * crash, starts feedback and the timer, and parks a thread on the manager's lock; once that lock
 * is notified, the thread stops the service.
 */
package com.melnebex.drivekit.tripanalysis.service.crashdetection.feedback

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.melnebex.drivekit.tripanalysis.TripAnalysisConfig
import com.melnebex.drivekit.tripanalysis.model.crashdetection.DKCrashInfo
import kotlin.concurrent.thread

class CrashFeedbackService : Service() {

    private var thread: Thread? = null
    /**
     * Clears the waiter so a later start can spawn a new one, then leaves the foreground, stops
     * the service and resets the feedback session.
     */
    private fun releaseAndStop() {
        thread = null
        stopForeground(true)
        stopSelf()
        CrashFeedbackManager.resetFeedbackSession()
    }

    override fun onBind(intent: Intent?): IBinder? = null


    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        CrashFeedbackManager.setPendingCrash(intent?.getSerializableExtra("crashDetectionResponseExtra") as DKCrashInfo?)
        // Null when no notification is configured, which leads to the stop branch below.
        val isInForeground = TripAnalysisConfig.crashFeedbackConfig?.notification?.let {
            val notification = CrashFeedbackManager.createCrashNotification(this)
            startForeground(it.notificationId, notification)
            true
        }

        if (isInForeground == true) {
            val crashInfo = CrashFeedbackManager.getPendingCrash()
            if (crashInfo != null) {
                TripAnalysisConfig.tripListener?.crashDetected(crashInfo)
                CrashFeedbackManager.startFeedback()

                if (thread == null) {
                    // Waits until the feedback session notifies the lock, then stops the service
                    thread = thread {
                        synchronized(CrashFeedbackManager.getNotifyLock()) {
                            (CrashFeedbackManager.getNotifyLock() as Object).wait()
                            releaseAndStop()
                        }
                    }
                }
                CrashFeedbackManager.startElapsedTimer()
            } else {
                releaseAndStop()
            }
        } else {
            releaseAndStop()
        }
        // On a sticky restart the intent may be null, and the extra cast then yields null.
        return START_STICKY
    }
}
