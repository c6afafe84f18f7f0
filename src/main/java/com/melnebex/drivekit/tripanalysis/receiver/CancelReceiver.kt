/*
 * Cancels the current trip with the USER reason whenever any broadcast reaches this receiver,
 * without reading the intent's action or extras.
 */
package com.melnebex.drivekit.tripanalysis.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.melnebex.drivekit.tripanalysis.service.recorder.CancelTrip
import com.melnebex.drivekit.tripanalysis.service.recorder.RecorderStateManager

class CancelReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        RecorderStateManager.sdkState.cancelTrip(CancelTrip.USER)
    }
}
