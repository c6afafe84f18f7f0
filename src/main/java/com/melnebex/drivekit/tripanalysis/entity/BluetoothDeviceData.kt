/*
 * Serializable MAC address and optional name of the Bluetooth device carried in a posted trip.
 */
package com.melnebex.drivekit.tripanalysis.entity

import java.io.Serializable

data class BluetoothDeviceData(val macAddress: String, val name: String?) : Serializable
