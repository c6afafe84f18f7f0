/*
 * Converts Android BluetoothDevice objects into BluetoothData values and checks whether the app
 * holds the Bluetooth permissions required on the running Android version, reading the context
 * from DriveKit.
 */
package com.melnebex.drivekit.tripanalysis.bluetooth

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.melnebex.drivekit.core.DriveKit

internal object BluetoothUtils {

    fun toBluetoothData(bluetoothDevice: BluetoothDevice): BluetoothData {
        return BluetoothData(bluetoothDevice.address, bluetoothDevice.name)
    }

    /**
     * The list follows the set's iteration order, and an empty set gives an empty list.
     */
    fun toBluetoothDataList(set: Set<BluetoothDevice>): List<BluetoothData> {
        val bluetoothDataList = mutableListOf<BluetoothData>()
        set.forEach { bluetoothDevice ->
            bluetoothDataList.add(toBluetoothData(bluetoothDevice))
        }
        return bluetoothDataList
    }

    fun hasBluetoothPermissions(): Boolean {
        // Before Android 12 (API 31), the scan and connect runtime permissions do not exist, so
        // the check passes. DriveKit.applicationContext must already be set, or the !! throws.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Apps targeting API 30 or lower still need the legacy BLUETOOTH permission
            if (DriveKit.applicationContext!!.applicationInfo.targetSdkVersion <= Build.VERSION_CODES.R
                && DriveKit.applicationContext!!.checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                false
            } else {
                ContextCompat.checkSelfPermission(DriveKit.applicationContext!!, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(DriveKit.applicationContext!!, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
            }
        } else {
            true
        }

    }
}
