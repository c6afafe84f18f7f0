/*
 * Looks for a connected hands-free device among a given list of bonded devices. start asks the
 * adapter for a headset profile proxy, and the answer arrives later in onServiceConnected. That
 * method picks a match, closes the proxy and reports the result through the callback.
 */
package com.melnebex.drivekit.tripanalysis.service.phonecall

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import com.melnebex.drivekit.core.DriveKit

interface DeviceSearchCallback {
    fun onDeviceFound(bluetoothDevice: BluetoothDevice)
    fun onNoDeviceFound()
}

/** Finds which of the bonded devices the headset profile has connected. */
class BluetoothDeviceSearch(
    private val bondedDevices: List<BluetoothDevice>,
    private val callback: DeviceSearchCallback
) : BluetoothProfile.ServiceListener {

    @SuppressLint("MissingPermission")
    fun start() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val context = DriveKit.applicationContext
        // No adapter, no context or a refused proxy request ends the search at once with
        // onNoDeviceFound, since no service callback follows a refused request.
        if (adapter == null || context == null || !adapter.getProfileProxy(context, this, BluetoothProfile.HEADSET)) {
            callback.onNoDeviceFound()
        }
    }

    @SuppressLint("MissingPermission")
    override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
        val connected = proxy.connectedDevices
        // The order of bondedDevices decides, so with two connected matches the earlier one in
        // that list wins.
        val device = bondedDevices.firstOrNull { it in connected }
        BluetoothAdapter.getDefaultAdapter()?.closeProfileProxy(profile, proxy)
        if (device != null) callback.onDeviceFound(device) else callback.onNoDeviceFound()
    }

    override fun onServiceDisconnected(profile: Int) {}
}
