/*
 * Handles Bluetooth ACL connection broadcasts and matches the device's MAC against the user and
 * vehicle devices together. A match is passed to RecorderStateManager.
 */
package com.melnebex.drivekit.tripanalysis.receiver

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.IntentCompat
import com.melnebex.drivekit.core.DriveKitLog
import com.melnebex.drivekit.tripanalysis.TripAnalysisConfig
import com.melnebex.drivekit.tripanalysis.service.recorder.RecorderStateManager
import com.melnebex.drivekit.tripanalysis.service.recorder.StartMode

/** A configured Bluetooth device connecting is a potential trip start and, with auto start on, starts a trip. */
class BluetoothEventReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Other actions delivered to this receiver are ignored.
        if (intent.action != BluetoothDevice.ACTION_ACL_CONNECTED) return
        // IntentCompat reads the typed extra across API levels. A missing device ends handling.
        val device = IntentCompat.getParcelableExtra(intent, BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java) ?: return
        // Compared ignoring case, so the same address written in upper or lower case still
        // matches.
        if (TripAnalysisConfig.allBluetoothDevices.none { it.macAddress.equals(device.address, true) }) return
        DriveKitLog.i("DriveKit Trip Analysis", "Configured Bluetooth device connected")
        // The potential start check runs for every match, whatever the auto start setting.
        RecorderStateManager.checkPotentialTripStart(StartMode.BLUETOOTH)
        // Needs both autostart and vehicleAutoStart. Otherwise only the potential start is
        // signalled.
        if (TripAnalysisConfig.autoStartActivate) {
            RecorderStateManager.sdkState.startRecording(StartMode.BLUETOOTH)
        }
    }
}
