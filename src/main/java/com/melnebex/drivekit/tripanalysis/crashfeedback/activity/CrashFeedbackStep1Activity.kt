/*
 * Builds a crash feedback screen in code: a question, a countdown, three answer buttons and, when
 * a roadside assistance number is set, a dial button. The activity registers itself as the crash
 * feedback listener in onCreate and unregisters in onDestroy. While registered, progress ticks
 * update the countdown and a timeout closes the screen. Each answer sends feedback and closes the
 * screen once the send result arrives, whatever its status.
 */
package com.melnebex.drivekit.tripanalysis.crashfeedback.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.melnebex.R
import com.melnebex.drivekit.tripanalysis.DriveKitTripAnalysis
import com.melnebex.drivekit.tripanalysis.DriveKitTripAnalysisUI
import com.melnebex.drivekit.tripanalysis.model.crashdetection.CrashFeedbackStatus
import com.melnebex.drivekit.tripanalysis.model.crashdetection.CrashUserFeedbackListener
import com.melnebex.drivekit.tripanalysis.service.crashdetection.feedback.CrashFeedbackSeverity
import com.melnebex.drivekit.tripanalysis.service.crashdetection.feedback.CrashFeedbackType
import com.melnebex.drivekit.tripanalysis.service.crashdetection.feedback.DKCrashFeedbackListener

/** Opened by the crash notification: the driver says whether there was a crash and how bad it was. */
class CrashFeedbackStep1Activity : Activity(), DKCrashFeedbackListener {
    /**
     * The only view kept as a field, because onProgress rewrites its text.
     */
    private lateinit var countdown: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout is built in code. The ids below are what let tests or other code find each
        // view.
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        layout.addView(TextView(this).apply { setText(R.string.dk_crash_feedback_question) })
        countdown = TextView(this).apply { id = R.id.dk_crash_feedback_countdown }
        layout.addView(countdown)
        // Each answer pairs a feedback type with a severity: NO_CRASH with NONE, and a confirmed
        // crash with MINOR or CRITICAL.
        answer(layout, R.id.dk_crash_feedback_no_crash, R.string.dk_crash_feedback_no_crash, CrashFeedbackType.NO_CRASH, CrashFeedbackSeverity.NONE)
        answer(layout, R.id.dk_crash_feedback_minor, R.string.dk_crash_feedback_minor, CrashFeedbackType.CRASH_CONFIRMED, CrashFeedbackSeverity.MINOR)
        answer(layout, R.id.dk_crash_feedback_critical, R.string.dk_crash_feedback_critical, CrashFeedbackType.CRASH_CONFIRMED, CrashFeedbackSeverity.CRITICAL)
        // The call button is added only when a number was given to DriveKitTripAnalysisUI.
        DriveKitTripAnalysisUI.roadsideAssistanceNumber?.let { number ->
            layout.addView(Button(this).apply {
                id = R.id.dk_crash_feedback_call
                setText(R.string.dk_crash_feedback_call_assistance)
                // ACTION_DIAL only opens the dialer with the number filled in. It does not place
                // the call.
                setOnClickListener { startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number"))) }
            })
        }
        setContentView(layout)
        // From here on, progress and timeout reach this activity until onDestroy clears the
        // listener.
        DriveKitTripAnalysis.setCrashFeedbackListener(this)
    }

    private fun answer(layout: LinearLayout, viewId: Int, label: Int, type: CrashFeedbackType, severity: CrashFeedbackSeverity) {
        layout.addView(Button(this).apply {
            id = viewId
            setText(label)
            setOnClickListener {
                // Feedback is sent with the tapped button's type and severity.
                DriveKitTripAnalysis.sendUserFeedback(type, severity, object : CrashUserFeedbackListener {
                    override fun onFeedbackSent(status: CrashFeedbackStatus) {
                        // The screen closes for every status, FAILED included. runOnUiThread moves
                        // finish onto the main thread if the result arrives on another thread.
                        runOnUiThread { finish() }
                    }
                })
            }
        })
    }

    override fun onProgress(progress: Int, timeout: Int) {
        // Shows what remains. For example, timeout 60 and progress 15 display 45.
        runOnUiThread { countdown.text = (timeout - progress).toString() }
    }

    override fun timeoutReached() {
        // A timeout closes the screen without sending any answer.
        runOnUiThread { finish() }
    }

    override fun onDestroy() {
        // Cleared before super.onDestroy so the module no longer calls into this activity once it
        // is gone.
        DriveKitTripAnalysis.setCrashFeedbackListener(null)
        super.onDestroy()
    }
}
