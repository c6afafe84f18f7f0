package com.melnebex.drivekit.tripanalysis.bluetooth

import java.io.Serializable

/**
 * Equality compares the MAC and the name exactly, while BluetoothEventReceiver matches on the MAC
 * alone and ignores case.
 */
data class BluetoothData(val macAddress: String, val name: String?) : Serializable
