/*
 * Reports for a configured device whether it connected or not.
 */
package com.melnebex.drivekit.tripanalysis.bluetooth

interface BluetoothListener {
    fun onDeviceConnected(data: BluetoothData)
    fun onDeviceNotConnected(data: BluetoothData)
}
